/*
 * Finds out which GPU and GL driver the device has by making a GLES 2 context current on a 1×1
 * offscreen surface and reading its vendor, renderer and version strings. probe starts the work
 * once, on its own thread. runProbe then runs query, stores facts built from the vendor and
 * version through Prefs, sets done, and posts the caller's callback to the main thread. The three
 * strings are shared across threads through volatile fields and stay null when any step fails.
 */
package dev.daltavik.android;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Names the GPU by standing up a throwaway OpenGL ES context on a 1×1 PBuffer, reading
 * GL_VENDOR / GL_RENDERER / GL_VERSION and tearing it down again.
 *
 * <p>Runs at most once per process and stores what it learned via
 * {@link Prefs#rememberGlFacts}.
 */
final class GpuGl {
    private GpuGl() {}

    /**
     * Read and written only inside the synchronized probe, so the class lock guards it.
     */
    private static boolean started;
    /**
     * Written on the probe thread and read from any thread. They are null until query succeeds,
     * and stay null if it fails.
     */
    private static volatile String renderer, vendor, version;
    /**
     * Set only after the facts are stored and the strings written, so a reader that sees true also
     * sees the strings as they ended up.
     */
    private static volatile boolean done;

    public static String name() { return Readiness.gpuName(renderer); }
    public static boolean done() { return done; }

    /** Kick off a one-shot probe on a background thread; invoke {@code onDone} (on the main
     *  thread) once the probe has finished, whether or not it found anything. Does nothing
     *  if already started. */
    public static synchronized void probe(Context ctx, Runnable onDone) {
        if (started) return;   // one GLES context per process, no more
        started = true;
        // Application context only — this thread may outlive whatever activity called it.
        Context app = ctx.getApplicationContext();
        new Thread(() -> runProbe(app, onDone), "nx-gpu-gl").start();
    }

    /** Body of the {@link #probe} thread: query, remember the facts, then notify. */
    static void runProbe(Context app, Runnable onDone) {
        query();
        // Runs even when query found nothing, so the stored facts may be built from a null vendor
        // and version.
        Prefs.rememberGlFacts(app, Recommend.glFacts(vendor, version));
        done = true;
        Log.i("daltavik", "GLES: " + vendor + " / " + renderer + " / " + version);
        if (onDone != null)
            new Handler(Looper.getMainLooper()).post(onDone);
    }

    /** EGL PBuffer → GLES 2 context → {@code glGetString} → teardown, all best-effort: any
     *  failure leaves the fields null and {@link #probe}'s {@code onDone} still fires. */
    private static void query() {
        android.opengl.EGLDisplay dpy;
        android.opengl.EGLContext ctx;
        android.opengl.EGLSurface surf;
        try {
            dpy = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            // eglInitialize writes the major EGL version to ver[0] and the minor to ver[1]. An
            // early return here leaves all three strings null.
            if (dpy == android.opengl.EGL14.EGL_NO_DISPLAY ||
                !android.opengl.EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return;

            int[] cfgAttrs = {
                android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
                android.opengl.EGL14.EGL_NONE,
            };
            android.opengl.EGLConfig[] cfgs = new android.opengl.EGLConfig[1];
            int[] numCfg = new int[1];
            // Asks for at most one config that supports both GLES 2 and PBuffer surfaces. A
            // numCfg[0] of 0 means nothing matched.
            if (!android.opengl.EGL14.eglChooseConfig(dpy, cfgAttrs, 0, cfgs, 0, 1, numCfg, 0) ||
                numCfg[0] < 1) return;

            int[] ctxAttrs = { android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, android.opengl.EGL14.EGL_NONE };
            ctx = android.opengl.EGL14.eglCreateContext(dpy, cfgs[0], android.opengl.EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            if (ctx == android.opengl.EGL14.EGL_NO_CONTEXT) return;

            int[] surfAttrs = { android.opengl.EGL14.EGL_WIDTH, 1, android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE };
            // glGetString needs a current context, and a context needs a surface to be current on;
            // 1×1 is the smallest such surface.
            surf = android.opengl.EGL14.eglCreatePbufferSurface(dpy, cfgs[0], surfAttrs, 0);

            if (surf != android.opengl.EGL14.EGL_NO_SURFACE && android.opengl.EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) {
                vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                version = GLES20.glGetString(GLES20.GL_VERSION);
            }
            // Unbinds before destroying, and runs whether or not the strings were read, so the
            // context is released either way.
            android.opengl.EGL14.eglMakeCurrent(dpy, android.opengl.EGL14.EGL_NO_SURFACE,
                    android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT);
            if (surf != android.opengl.EGL14.EGL_NO_SURFACE)
                android.opengl.EGL14.eglDestroySurface(dpy, surf);
            android.opengl.EGL14.eglDestroyContext(dpy, ctx);
        } catch (RuntimeException e) {
            Log.w("daltavik", "GLES query: " + e);
        }
    }
}
