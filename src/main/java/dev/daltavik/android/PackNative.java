/*
 * Runs tool scripts in an embedded Python interpreter loaded through the native library nxpack.
 * context must be called first; the first packRun or repo call then goes through start. start
 * unpacks the Python runtime and the tool scripts from the APK assets into a versioned folder
 * under the app files directory, loads the library, starts Python and caches the folder in root.
 * packRun passes a snapshot of PackEngine.ENV as the environment to run0, and packInterrupt asks
 * the native side, from a separate thread, to stop the current tool.
 */
package dev.daltavik.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The packer: Python and the tool repo, unzipped from the APK assets and run in process.
 */
final class PackNative {

    private static final String TAG = "nxpack";

    /**
     * Only the application context is kept, and only the first call sets it, so later calls to
     * context do nothing; start throws if it is still null.
     */
    private static Context app;
    private static File root;
    /**
     * Set once the library is loaded; it is volatile because packInterrupt reads it without taking
     * the class lock that start holds.
     */
    private static volatile boolean loaded;

    private PackNative() {
    }

    public static synchronized void context(final Context context) {
        if (app == null) {
            app = context.getApplicationContext();
        }
    }

    /**
     * Starts Python with the given home folder; 0 on success.
     */
    public static native int init0(String root);

    /**
     * Interrupts the running tool; above 0 if one was running.
     */
    /** The interrupt thread's body (CoverUi$$ExternalSyntheticLambda0 id 6). */
    static void sendInterrupt() {
        Log.i(TAG, "interrupt: " + (interrupt0() > 0 ? "sent" : "no tool running"));
    }

    public static native int interrupt0();

    /**
     * Runs a tool script with its arguments and environment, writing to the log file; returns its code.
     */
    public static native int run0(String script, String[] argv, String[] envp, String log);

    public static int packRun(final String tool, final String[] argv, final String log) {
        final File pack;
        try {
            pack = start();
        } catch (final IOException | RuntimeException | UnsatisfiedLinkError e) {
            Log.e(TAG, "the packer did not start", e);
            log(log, "[RED] the packer did not start: " + e + "\n");
            return 1;
        }
        final String[] envp;
        // The map is copied under its own lock into KEY=VALUE strings, so the native run sees a
        // fixed snapshot even if the map changes during the run.
        synchronized (PackEngine.ENV) {
            envp = PackEngine.ENV.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        }
        return run0(new File(new File(pack, "repo"), tool).getPath(), argv, envp, log);
    }

    /**
     * Whether the packer is in this build: its assets are in the APK and its library loads.
     */
    public static synchronized boolean present() {
        if (loaded) {
            return true;
        }
        try {
            for (final String asset : new String[] {"pack/version.txt", "pack/python.zip", "pack/tools.zip"}) {
                app.getAssets().open(asset).close();
            }
            System.loadLibrary("nxpack");
            loaded = true;
            return true;
        } catch (final IOException | RuntimeException | UnsatisfiedLinkError e) {
            Log.i(TAG, "the packer is not in this build, the simulated engine stands in: " + e);
            return false;
        }
    }

    public static File repo() throws IOException {
        return new File(start(), "repo");
    }

    public static void packInterrupt() {
        if (!loaded) {
            return;
        }
        // interrupt0 runs on a daemon thread so the caller never blocks on the native side and the
        // thread cannot keep the process alive.
        final Thread cutting = new Thread(() -> Log.i(TAG, "interrupt: " + (interrupt0() > 0 ? "sent" : "no tool running")), "nxpack-interrupt");
        cutting.setDaemon(true);
        cutting.start();
    }

    /**
     * Unpacks the packer for its version once, drops older versions, loads the native
     * library and starts Python; returns the unpack folder.
     */
    private static synchronized File start() throws IOException {
        // Because the method is synchronized with an early return, concurrent first calls unpack
        // and start Python only once. root is set last, so a failed start is retried in full on
        // the next call.
        if (root != null) {
            return root;
        }
        if (app == null) {
            throw new IllegalStateException("PackNative.context not set");
        }
        final String version;
        try (BufferedReader points = new BufferedReader(new InputStreamReader(app.getAssets().open("pack/version.txt"), StandardCharsets.UTF_8))) {
            version = points.readLine().trim();
        }
        // The version names the unpack folder, so it must be exactly 16 lowercase hex digits; any
        // other first line is refused.
        if (!version.matches("[0-9a-f]{16}")) {
            throw new IOException("assets/pack/version.txt: " + version);
        }
        final File store = new File(app.getFilesDir(), "pack");
        final File unpack = new File(store, version);
        if (!unpack.isDirectory()) {
            final long began = System.nanoTime();
            // Unpacking goes to version.tmp, and the folder is renamed only after both zips are
            // written, so a folder named by the version is never half filled. A leftover tmp
            // folder from an interrupted start is cleared first.
            final File next = new File(store, version + ".tmp");
            Job.deleteTree(next);
            unzip("pack/python.zip", new File(next, "python"));
            unzip("pack/tools.zip", new File(next, "repo"));
            if (!next.renameTo(unpack)) {
                throw new IOException("cannot rename " + next + " to " + unpack);
            }
            Log.i(TAG, "unpacked the packer " + version + " in " + (System.nanoTime() - began) / 1_000_000 + " ms");
        }
        // Every other entry in the store, older versions included, is deleted once the current
        // version is in place.
        final File[] olds = store.listFiles();
        if (olds != null) {
            for (final File old : olds) {
                if (!old.getName().equals(version)) {
                    Job.deleteTree(old);
                }
            }
        }
        // loadLibrary runs at most once per process, while init0 is retried on each start that has
        // not yet succeeded.
        if (!loaded) {
            System.loadLibrary("nxpack");
            loaded = true;
        }
        final int code = init0(new File(unpack, "python").getPath());
        if (code != 0) {
            throw new IOException("Python did not start (home " + new File(unpack, "python") + ", dm_pack_init " + code + "; logcat has its reason)");
        }
        root = unpack;
        return unpack;
    }

    private static void log(final String file, final String text) {
        try {
            Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (final IOException log) {
            Log.w(TAG, "log " + file + ": " + log);
        }
    }

    /**
     * Unzips an asset into {@code into}, refusing entries that point outside it.
     */
    private static void unzip(final String asset, final File into) throws IOException {
        // The trailing separator makes the prefix check strict: with into at /x/python, an entry
        // resolving to /x/python2/a is refused, as is one resolving through ../a.
        final String above = into.getCanonicalPath() + File.separator;
        final byte[] buffer = new byte[65536];
        try (InputStream in = app.getAssets().open(asset); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                final File out = new File(into, entry.getName());
                if (!out.getCanonicalPath().startsWith(above)) {
                    throw new IOException(asset + ": entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream to = new FileOutputStream(out)) {
                        // Reads stop at the end of the current entry, so this loop copies exactly
                        // one file.
                        for (int read; (read = zip.read(buffer)) > 0; ) {
                            to.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }
}
