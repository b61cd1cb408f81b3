/*
 * Binds the Java side to a native host: load pulls in three shared libraries once per process, and
 * the static native methods then pass surfaces, input, audio, motion, rendering, frame pacing,
 * overlay and device events to that host and read its status back. load must succeed before any
 * native method is called, because the natives resolve only against the loaded libraries. The one
 * shared state is the loaded profile name, guarded by the class lock since load is synchronized.
 */
package dev.daltavik.android;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The JNI surface of the native host. The host takes a Surface through
 * {@link #setSurface}, {@link #selftest} and {@link #start}.
 */
final class Native {
    /**
     * The private constructor keeps this a static-only holder.
     */
    private Native() {}

    /**
     * The profile whose libraries are loaded in this process. It is null until load first succeeds
     * and is never reset, so the first successful profile fixes the process for its whole life.
     */
    private static String loaded;

    /**
     * Loads the host, the profile library of the given game and the launcher. One
     * process runs one game: a load request for a different game is an error.
     */
    public static synchronized void load(String profileName) {
        // A repeat call for the same profile returns at once, so load is idempotent. A null
        // profileName throws NullPointerException here.
        if (profileName.equals(loaded)) return;
        // Any other name is refused once a profile is loaded, since the libraries already loaded
        // cannot be swapped out within the process.
        if (loaded != null) throw new IllegalStateException(
                "this process runs the host of " + loaded + ", not " + profileName);
        // A non-null result from Profile.missing becomes the exception text, and it is raised
        // before any library is loaded.
        String missing = Profile.missing(profileName, null);
        if (missing != null) throw new IllegalStateException(missing);
        try {
            // The libraries load in this fixed order. If a later one fails, the earlier ones stay
            // loaded but loaded stays null, so a retry with the same name runs all three loads
            // again.
            System.loadLibrary("nxhost");
            // The library name is the prefix plus the profile, e.g. profile "demo" loads
            // nxprofile_demo.
            System.loadLibrary("nxprofile_" + profileName);
            System.loadLibrary("nxlaunch");
        } catch (UnsatisfiedLinkError e) {
            // The link error is rethrown as IllegalStateException, so a caller sees one exception
            // type for both a refused profile and a failed load.
            throw new IllegalStateException("The host of " + profileName
                    + " cannot be loaded: " + e.getMessage());
        }
        // The profile is recorded only after all three loads succeed.
        loaded = profileName;
    }

    public static native void selftestEnv(String[] envp);

    public static native boolean setRumbleListener(Object listener);

    public static native void setSurface(Surface surface);

    public static native int selftest(Surface surface, int fps);

    public static native int start(String[] argv, String[] fds, String apphome, String xdata);

    public static native void lifecycle(int phase);
    public static native void audioInterrupt(boolean paused);
    public static native void audioRouteChanged();
    public static native void motionRotation(int rotation);
    public static native void motionSens(float sens);
    public static native boolean motionStart();
    public static native void motionStop();

    public static native int openLog(String name);
    public static native void touch(int pointer, int action, float x, float y);
    public static native boolean key(int keyCode, int action, boolean altGr);

    public static native boolean renderSet(int scalePct, int mode, int renderUnit);

    /** Passes the four packed graphics state values on to the host. */
    public static boolean graphicsSet(int[] dense) {
        // Only indices 0 to 3 are read, and any further elements are ignored. An array shorter
        // than four throws ArrayIndexOutOfBoundsException, and null throws NullPointerException.
        return graphicsStateSet(dense[0], dense[1], dense[2], dense[3]);
    }

    public static native boolean graphicsStateSet(int first, int second, int third, int fourth);
    public static native boolean graphicsModeSet(int internalX4, int renderUnit);
    public static native void drsSet(int colourSpace, int toneMapper);

    public static native String readiness(String[] args);
    public static native boolean overlaySet(int penX, ByteBuffer map, int w, int h, int stride);
    public static native int pinThreads();
    public static native boolean hasSelftest();

    public static native void frameGenSet(boolean enabled, int target, int mode, int level);

    public static native String frameGenStatus();

    public static native void fpsLimitSet(int fps);

    public static native boolean fps(float[] out);

    public static native void decoupleSet(boolean on);

    public static native void hold60Set(boolean on);

    public static native void fpsCapSet(int cap);

    public static native byte[] ctrlState();

    public static native int cheatSet(String cheat, boolean fix);
    public static native void ctrlButton(int button);

    public static native boolean axes(int handle, int[] indices, float[] values);

    public static native boolean padMotion(int handle, float gx, float gy, float gz, float ax, float ay, float az);

    public static native int overlayState();
    public static native String prepareStatus(); 
    public static native String skipStatus();
    public static native String fpsCapStatus();
    public static native void prepareSkip();
    public static native int paused();
    public static native void picturePlace(float rescale, float yTop);
    public static native void rumbleRoute(int handle, boolean vibrator);
    public static native void touchLayout(float bottomInset, float leftInset, float w, float h, float scale, float opacity);
    public static native void touchControlsEnable(boolean on);
    public static native int  touchControlsSet(float[] layout);
    public static native void touchControlsState(long[] mask, float[] axes);
    public static native void note(String s);
    public static native boolean hasInput();
    public static native int deviceAdded(int hintFd, String vidpid, boolean promoteToDflt_);
    public static native int devicePlayer(int hintFd);
    public static native void frameGenQuality(boolean high);
    public static native void deviceRemoved(int handle);
    public static native int deviceFirst(int hintFd, String vidpid);

    public static native int ndsrStatus();
}
