/*
 * Runs pack scripts through the native runner behind an interface. create hands the context to
 * PackNative and returns an engine whose run blocks until the verb exits and whose interrupt asks
 * it to stop; INTERRUPTED is 130, the shell convention of 128 plus SIGINT's number. setenv records
 * each variable it sets in the process environment.
 */
package dev.daltavik.android;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runs the pack scripts and reports their exit codes. */
interface PackEngine {
    /** The conventional exit code of an interrupted verb. */
    int INTERRUPTED = 130;

    /** Run one verb to its exit code; blocks the caller. */
    int run(String script, String[] args, String cwd);

    /** Asks the running verb to stop. */
    void interrupt();

    /** True for engines that don't run the real scripts. */
    boolean simulated();

    /**
     * The real engine, backed by {@link PackNative}; the simulated {@link FakeEngine} where the
     * packer is not in this build (its library or assets missing). The one place that choice is made.
     */
    static PackEngine create(Context context) {
        // Set before the engine is returned, so it is in place before the first run.
        PackNative.context(context);
        if (!PackNative.present()) return new FakeEngine();
        return new PackEngine() {
            @Override
            public int run(String script, String[] args, String cwd) {
                return PackNative.packRun(script, args, cwd);
            }

            @Override
            public void interrupt() {
                PackNative.packInterrupt();
            }

            @Override
            public boolean simulated() {
                return false;
            }
        };
    }

    /** The variables set through {@link #setenv}, in the order they were set. */
    Map<String, String> ENV = new LinkedHashMap<>();

    /** Sets a process environment variable and records it in {@link #ENV}. */
    default void setenv(String key, String val) {
        // ENV is one map shared by all callers as an interface constant; writes hold its monitor.
        synchronized (ENV) {
            ENV.put(key, val);
        }
        try {
            // With overwrite true, a later call replaces the value. The entry is already recorded
            // in ENV if this throws.
            Os.setenv(key, val, true);
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }
}
