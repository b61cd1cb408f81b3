#!/bin/sh
# Zips the STAND-IN packer's assets (python/ and tools/ here; see stubs/native/nxpack.c, not the
# real packer) into <out>/pack/python.zip and <out>/pack/tools.zip, which PackNative unpacks. The
# build adds <out> to the test resources' assets (tools/android-resources.sh), not src/main/assets.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/stub-assets}
jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar
mkdir -p "$out/pack"
rm -f "$out/pack/python.zip" "$out/pack/tools.zip"
"$jar" --create --no-manifest --file "$out/pack/python.zip" -C "$here/python" .
"$jar" --create --no-manifest --file "$out/pack/tools.zip" -C "$here/tools" .
