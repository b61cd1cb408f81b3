#!/bin/sh
# Builds the STAND-IN game runtime (see nxhost.c and nxlaunch.c; not the real runtime) into
# <out> (default target/native): libnxhost.so with every native of dev.daltavik.android.Native,
# libnxlaunch.so, and one libnxprofile_<title id>.so per title of Profile.java, linked to the
# tiny nxlaunch build, and libnxpack.so, the packer (nxpack.c). Tests put <out> on java.library.path.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
jdk=${JAVA_HOME:-$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)}
mkdir -p "$out"
gcc -shared -fPIC -O1 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libnxhost.so" "$here/nxhost.c" -lpthread
gcc -shared -fPIC -O1 -Wall -o "$out/libnxlaunch.so" "$here/nxlaunch.c"
# the packer's stand-in (nxpack.c) behind dev.daltavik.android.PackNative
gcc -shared -fPIC -O1 -Wall -Wno-format-truncation -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libnxpack.so" "$here/nxpack.c" -lpthread
# the emulator core's stand-in (yuzu_core.c) behind the front end's JNI bridge
gcc -shared -fPIC -O1 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libyuzu-android.so" "$here/yuzu_core.c" -lpthread
for id in $(grep -o 'new Profile("[0-9A-Fa-f]\{16\}"' "$here/../../src/main/java/dev/daltavik/android/Profile.java" | grep -o '[0-9A-Fa-f]\{16\}'); do
    ln -sf libnxlaunch.so "$out/libnxprofile_$id.so"
done
