/*
 * A standalone screen that loads the native library for the first profile's title and opens a
 * timestamped log. It then starts the native graphics selftest once its SurfaceView's surface
 * exists. The test runs on a background thread with a 1 MiB stack request and reports its return
 * code back on the main thread through the ui Handler. Every later surface the holder creates or
 * resizes is passed to the native side with setSurface, and destroying it passes null. The running
 * flag lets only the first surfaceCreated start a run.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Runs the native graphics selftest on a surface of its own, writes it to a log of its own and shows the
 *  result on the screen. */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {
    /** Frames the selftest renders (about 10 s at 60 fps). */
    private static final int FRAMES = 600;

    /**
     * Main-thread handler: the selftest thread posts its result through it, and back handling
     * schedules the process kill with it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    /**
     * Set on the main thread when the first run starts, or when the log cannot be opened, and never
     * cleared, so a recreated surface does not start a second run.
     */
    private boolean running;

    @Override
    public void onCreate(Bundle st) {
        super.onCreate(st);
        Native.load(Profile.first().titleId);

        FrameLayout root = new FrameLayout(this);

        android.view.SurfaceView surface = new android.view.SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setShadowLayer(4f, 0, 0, 0xFF000000);
        status.setTextSize(20);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);

        // The touch controls are added last, so they cover the whole screen above the surface and
        // the status text.
        root.addView(new TouchControls(this, Native.hasInput()),
                new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        /* The run writes a log of its own. */
        java.io.File log = new java.io.File(LogProvider.dir(this),
                "selftest-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss",
                        java.util.Locale.ROOT).format(new java.util.Date()) + ".log");
        // A non-zero return leaves the failure text on screen and skips the device note and the
        // status text below.
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("FAIL: cannot open the log " + log);
            running = true;
            return;
        }
        Native.note("graphics selftest: daltavik 0.3.55-preview (15966b9a3fde)"
                + BuildKind.logNote(Prefs.buildKind()) + "; device "
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), " + Build.SUPPORTED_ABIS[0]);
        status.setText(Native.hasSelftest()
                ? Tx.s(R.string.ready_graphics_self_test_waiting_for)
                : Tx.s(R.string.ready_fail_this_host_has_no));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceCreated runs on the main thread, so reading and setting running here needs no
        // lock.
        if (running || !Native.hasSelftest()) {
            /* already running, or nothing to run: just hand the new surface on */
            Native.setSurface(holder.getSurface());
            return;
        }
        running = true;
        status.setText(Tx.s(R.string.ready_selftest_running, FRAMES, 10));
        // The native run blocks for FRAMES frames, so it runs off the main thread.
        new Thread(null, () -> {
            /* the selected GPU driver, if any, is handed to the selftest through DM_VK_DRIVER */
            GpuDriver.Info driver = GpuDriver.selected(this);
            Native.note("graphics selftest: GPU driver: "
                    + (driver == null ? "system" : driver.label() + " (" + driver.dir + ")"));
            // Always called before selftest, with an empty array when no driver is selected.
            Native.selftestEnv(driver == null ? new String[0]
                    : new String[] { "DM_VK_DRIVER=" + driver.dir.getPath() });
            // 0 means pass and turns the text green; any other value is shown in the fail text in
            // red.
            int rc = Native.selftest(holder.getSurface(), FRAMES);
            ui.post(() -> {
                status.setTextColor(rc == 0 ? 0xFF00FF00 : 0xFFFF0000);
                status.setText(Tx.s(rc == 0 ? R.string.ready_selftest_pass : R.string.ready_selftest_fail,
                        rc));
            });
        }, "nxselftest", 1024 * 1024).start();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (running) Native.setSurface(holder.getSurface());
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Passes null whenever the surface goes away, whether or not a run is going.
        Native.setSurface(null);
    }

    @Override
    public void onBackPressed() {
        /* leaving ends the whole process shortly after the Activity finishes */
        Native.note("graphics selftest: left by the user");
        finish();
        // The 300 ms delay lets finish() proceed before the process is killed, along with any
        // selftest thread still running.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    /** The delayed end of the process after leaving (CoverUi$$ExternalSyntheticLambda0). */
    static void endProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** The selftest thread's body (GpuGl$$ExternalSyntheticLambda0, default id). */
    static void runSelftest(SelftestActivity a, SurfaceHolder holder) {
        GpuDriver.Info driver = GpuDriver.selected(a);
        Native.note("graphics selftest: GPU driver: "
                + (driver == null ? "system" : driver.label() + " (" + driver.dir + ")"));
        Native.selftestEnv(driver == null ? new String[0]
                : new String[] { "DM_VK_DRIVER=" + driver.dir.getPath() });
        int rc = Native.selftest(holder.getSurface(), FRAMES);
        a.ui.post(new MainActivity$$ExternalSyntheticLambda36(a, rc, 2));
    }

    /** Shows the selftest's result code: 0 passes in green, anything else fails in red. */
    static void showResult(SelftestActivity a, int rc) {
        a.status.setTextColor(rc == 0 ? 0xFF00FF00 : 0xFFFF0000);
        a.status.setText(Tx.s(rc == 0 ? R.string.ready_selftest_pass : R.string.ready_selftest_fail, rc));
    }
}
