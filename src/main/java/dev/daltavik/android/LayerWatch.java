/*
 * Watches a game's shader layer folder while it runs and starts the background builder service
 * when requests wait. start launches a worker thread whose tick repeats every two seconds. Each
 * tick counts pending requests, discounts those the kept library covers, checks device pace and
 * quota, posts the label to the main thread and, when due, starts the service with its limits as
 * intent extras. The volatile counters publish tick's results to the getters on other threads.
 */
package dev.daltavik.android;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Set;

final class LayerWatch {
    static final String SERVICE = "dev.daltavik.android.LayerService";
    /**
     * A tick runs every 2 s and a new build at most every 5 s, or every 30 s after a run that
     * built nothing; quota is measured again once a minute.
     */
    static final long TICK_MS = 2000;
    static final long RETRY_MS = 5000;
    static final long RETRY_SLOW_MS = 30000;
    static final long QUOTA_EVERY_MS = 60000;
    /**
     * After this many empty runs in a row, the watch gives up and hides the label for the rest of
     * the session.
     */
    static final int MAX_EMPTY_RUNS = 5;

    /**
     * Verification waits until 2 minutes after start, then runs at most once a minute.
     */
    static final long VERIFY_AFTER_MS = 120000;
    static final long VERIFY_EVERY_MS = 60000;

    static final String EXTRA_PROCS = "procs";
    static final String EXTRA_WARM_OK = "warm_ok";
    static final String EXTRA_MAX_BYTES = "max_bytes";
    static final String EXTRA_KEPT = "kept";

    static final String EXTRA_SEED_DUMP = "seed_dump";
    static final String EXTRA_SEED_VERSION = "seed_version";
    static final String EXTRA_VERIFY = "verify";

    public interface Shown {
        void show(String text);
    }

    private final Context ctx;
    private final String titleId;
    private final File root;
    private final String version;
    private final Shown shown;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private HandlerThread workThread;
    private Handler work;

    private volatile boolean on;
    private long startedAt;
    private long lastStart;
    /**
     * Starting one period back makes the first measure call run at once, since the uptime is never
     * negative.
     */
    private long quotaAt = -QUOTA_EVERY_MS;
    private int emptyRuns;
    /**
     * Settled count at the last build start; it is reset to -1 when the queue empties.
     */
    private int lastSettled = -1;
    private boolean quotaNoted;
    private volatile boolean measuring;
    private volatile long used = 0;
    /**
     * Starts at 2 GiB until the first background measurement replaces it.
     */
    private volatile long quota = 2147483648L;
    /**
     * Shared by all instances together with the time of the last query; -1 means no query yet.
     */
    private static float lastHeadroom = Float.NaN;
    private static long headroomAt = -1;

    private LayerKept kept;
    private File keptFolder;

    private boolean seedAsked;


    public static boolean backgroundCalm(Context c) {
        return backgroundPause(c) == null;
    }

    public static String backgroundPause(Context c) {
        return pace(c, 0, Long.MAX_VALUE).pause;
    }

    /**
     * Queries the platform at most once per 10 s, asking for a 10-second forecast. NaN stands for
     * no PowerManager or a failed call.
     */
    @SuppressLint("NewApi")
    public static synchronized float headroom(Context c) {
        long now = SystemClock.elapsedRealtime();
        if (headroomAt >= 0 && now - headroomAt < 10000) return lastHeadroom;
        headroomAt = now;
        PowerManager pm = c.getSystemService(PowerManager.class);
        if (pm == null) return lastHeadroom = Float.NaN;
        try {
            return lastHeadroom = pm.getThermalHeadroom(10);
        } catch (RuntimeException e) {
            return lastHeadroom = Float.NaN;
        }
    }

    public LayerWatch(Context c, String titleId, File root, Shown shown) {
        this.ctx = c.getApplicationContext();
        this.titleId = titleId;
        this.root = root;
        this.shown = shown;
        this.version = "35ab6d63d120";
    }

    /**
     * Posted labels that arrive after stop are dropped, and a failing callback is logged, not
     * thrown.
     */
    private void showLabel(String text) {
        if (!on) return;
        try {
            shown.show(text);
        } catch (RuntimeException e) {
            Log.w("daltavik", "shader label: " + e);
        }
    }

    static void showLabel(LayerWatch watch, String label) { watch.showLabel(label); }

    private void keepFromWorker(File dir, String lib) {
        keepNow(dir, lib);
    }

    /**
     * The old library is always closed first, and one that fails ok is closed and dropped.
     * keptFolder, the parent of the opened folder, is what the service receives.
     */
    private void keepNow(File dir, String lib) {
        if (kept != null) kept.close();
        kept = dir == null ? null : new LayerKept(dir, lib);
        if (kept != null && !kept.ok()) {
            kept.close();
            kept = null;
        }
        keptFolder = kept != null ? dir.getParentFile() : null;
    }

    /**
     * Runs the disk scan on its own thread so ticks are not held up; the measuring flag prevents
     * overlapping scans and is cleared even when the scan throws.
     */
    private void measure(long now) {
        if (measuring || now - quotaAt < QUOTA_EVERY_MS) return;
        quotaAt = now;
        measuring = true;
        new Thread(() -> {
            try {
                long u = LayerGuard.usage(root, version);
                long q = LayerGuard.quota(root, version, u);
                used = u;
                quota = q;
                LayerGuard.noteFull(root, u, q);
            } finally {
                measuring = false;
            }
        }, "nxlayer-quota").start();
    }

    /**
     * A boot pack is judged as 150 pending with no backlog; otherwise the inputs match
     * backgroundPause.
     */
    public static String pauseReason(Context c, boolean bootPack) {
        return pace(c, bootPack ? 150 : 0, bootPack ? 0 : Long.MAX_VALUE).pause;
    }

    public static LayerGuard.Pace pace(Context c, int pending, long backlogMs) {
        BatteryManager bm = c.getSystemService(BatteryManager.class);
        int battery = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = bm != null && bm.isCharging();
        return LayerGuard.pace(thermal(c), headroom(c), battery, charging,
            pending, backlogMs);
    }

    public static int thermal(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        return pm == null ? 0 : pm.getCurrentThermalStatus();
    }

    /**
     * One pass of the loop on the worker thread; it schedules the next pass only at its end.
     */
    private void tick() {
        if (!on) return;
        long now = SystemClock.elapsedRealtime();
        Set<String> pend = LayerPending.pending(root, version);
        int pending = pend.size();
        int warm = 0;
        // Requests the kept library already verified count as warm: they leave pending and are
        // reported as verifying.
        if (kept != null && pending > 0) {
            Set<String> played = kept.verifyOnly(
                new File(root, "req"), LayerPending.requested(root),
                LayerPending.builtKeys(root, version));
            played.retainAll(pend);
            warm = played.size();
            pending -= warm;
        }
        verifyCount = warm;
        if (pending > 0) measure(now);
        LayerPending.clearStale(root, System.currentTimeMillis());
        String paused = null;
        LayerGuard.Pace pace = pending > 0 ? pace(ctx, pending, now - startedAt) : null;
        if (pace != null) paused = pace.pause;
        String note = pace == null ? null : pace.note;
        boolean quotaHit = pending > 0 && used > quota;
        // The quota note is written once per session, however many ticks stay over quota.
        if (quotaHit && !quotaNoted) {
            quotaNoted = true;
            Native.note("[RED] shader layer: it holds " + (used >> 20) + " MB, past its quota of "
                + (quota >> 20) + " MB (at least 2 GB, room for its whole library; never less than 1 GB free on the phone): no more shaders are built this run. "
                + "Free space, or Storage > Shader cache built while playing, or Import a library");
        }
        boolean gaveUp = emptyRuns >= MAX_EMPTY_RUNS;
        boolean building = LayerPending.building(root, System.currentTimeMillis());
        pendingCount = pending;
        builtCount = LayerPending.built(root, version);
        gaveUpFlag = gaveUp;
        // Quota overrides the device pause reason, and an empty queue publishes no reason.
        pausedText = pending == 0 ? null : (quotaHit ? LayerStatus.STORAGE : paused);
        long retrySpan = emptyRuns > 0 ? RETRY_SLOW_MS : RETRY_MS;
        // Countdown in whole seconds, rounded up and at least 1, shown only after an empty run.
        // For example, with a 30000 ms span and 12500 ms since the last start: (30000 - 12500 +
        // 999) / 1000 = 18 s.
        int retrySec = lastStart != 0 && !building && emptyRuns != 0
            ? (int) Math.max(1, (retrySpan - (now - lastStart) + 999) / 1000) : 0;
        // The layer counts as built once any start has happened or a build is running.
        String label = gaveUp ? null : LayerStatus.shown(
            Prefs.layerLabel(ctx, titleId), pending, pausedText,
            lastStart != 0 || building, building, retrySec, note);
        ui.post(() -> showLabel(label));
        if (LayerStatus.buildDue(pending, gaveUp, quotaHit, paused, building, now, lastStart, retrySpan)) {
            // A start that settles no more requests than the previous one counts as empty, and any
            // progress resets the streak.
            int settledNow = LayerPending.settled(root, version);
            if (lastStart != 0 && settledNow <= lastSettled) emptyRuns++;
            else emptyRuns = 0;
            lastStart = now;
            lastSettled = settledNow;
            // On the fifth empty run the service is not started, and gaveUp becomes true on the
            // next tick.
            if (emptyRuns < MAX_EMPTY_RUNS) {
                int procs = LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                    thermal(ctx), pending, headroom(ctx));
                try {
                    ctx.startService(new Intent()
                        .setComponent(new ComponentName(ctx, SERVICE))
                        .putExtra("game", titleId)
                        .putExtra("root", root.getPath())
                        .putExtra(EXTRA_MAX_BYTES, quota)
                        .putExtra(EXTRA_PROCS, procs)
                        .putExtra(EXTRA_WARM_OK, note != null)
                        .putExtra(EXTRA_KEPT, keptFolder == null ? null : keptFolder.getPath()));
                    Native.note("shader layer: " + pending + " requests, the packer is asked to build them ("
                        + procs + (procs == 1 ? " worker)" : " workers)"));
                } catch (RuntimeException e) {
                    Native.note("shader layer: the packer cannot be started: " + e);
                    // A failed start jumps straight to giving up instead of retrying.
                    emptyRuns = MAX_EMPTY_RUNS;
                }
            }
        } else if (pending == 0) {
            if (emptyRuns < MAX_EMPTY_RUNS) emptyRuns = 0;
            lastSettled = -1;
        }
        // Verification asks for one worker, and only when the kept library covers every pending
        // request, nothing is building, and the device shows neither a pause nor a note.
        if (verifyCount > 0 && pending == 0 && keptFolder != null && !building
            && now - startedAt >= VERIFY_AFTER_MS && now - lastVerify >= VERIFY_EVERY_MS
            && verifyCalm(ctx)) {
            lastVerify = now;
            try {
                ctx.startService(new Intent()
                    .setComponent(new ComponentName(ctx, SERVICE))
                    .putExtra("game", titleId)
                    .putExtra("root", root.getPath())
                    .putExtra(EXTRA_MAX_BYTES, quota)
                    .putExtra(EXTRA_PROCS, 1)
                    .putExtra(EXTRA_WARM_OK, false)
                    .putExtra(EXTRA_KEPT, keptFolder.getPath())
                    .putExtra(EXTRA_VERIFY, true));
                Native.note("shader layer: " + verifyCount
                    + " played shaders of the kept library to verify, the packer is asked for a few");
            } catch (RuntimeException ignored) {
            }
        }
        if (work != null) work.postDelayed(this::tick, TICK_MS);
    }

    private volatile int verifyCount;
    private long lastVerify;

    /**
     * Stricter than backgroundCalm, because a pace note also blocks verification.
     */
    public static boolean verifyCalm(Context c) {
        LayerGuard.Pace pace = pace(c, 0, Long.MAX_VALUE);
        return pace.pause == null && pace.note == null;
    }

    private volatile boolean gaveUpFlag;

    private volatile String pausedText;
    private volatile int pendingCount;
    private volatile int builtCount;

    public int pending() { return pendingCount; }

    public int verifying() { return verifyCount; }

    public int built() { return builtCount; }

    public boolean gaveUp() { return gaveUpFlag; }

    public String pausedReason() { return pausedText; }

    /**
     * Runs at most once per instance and needs a dump; the worker count assumes 150 pending.
     * Setting lastStart makes the loop wait one retry span before its own start.
     */
    public void seed(String dump, String version) {
        if (seedAsked || dump == null) return;
        seedAsked = true;
        try {
            ctx.startService(new Intent()
                .setComponent(new ComponentName(ctx, SERVICE))
                .putExtra("game", titleId)
                .putExtra("root", root.getPath())
                .putExtra(EXTRA_MAX_BYTES, quota)
                .putExtra(EXTRA_PROCS, LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                    thermal(ctx), 150, headroom(ctx)))
                .putExtra(EXTRA_WARM_OK, true)
                .putExtra(EXTRA_SEED_DUMP, dump)
                .putExtra(EXTRA_SEED_VERSION, version));
            lastStart = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            Native.note("shader layer: the starter set cannot be asked for: " + e);
        }
    }

    /**
     * While the loop runs, the change is handed to the worker thread, where tick reads kept;
     * before start it is applied directly.
     */
    public void keep(File dump, String version) {
        if (work != null) work.post(() -> keepFromWorker(dump, version));
        else keepNow(dump, version);
    }

    /**
     * Repeated calls do nothing while running. The stale-marker cleanup is posted before the first
     * tick, which is delayed by TICK_MS, so the cleanup runs first.
     */
    public void start() {
        if (on) return;
        on = true;
        startedAt = SystemClock.elapsedRealtime();
        LayerPending.selfPackage = ctx.getPackageName();
        workThread = new HandlerThread("nxlayer-watch");
        workThread.start();
        work = new Handler(workThread.getLooper());
        work.post(() -> {
            if (LayerPending.clearStale(root, System.currentTimeMillis()))
                Native.note("shader layer: the build marker of a stopped build is removed, builds start at once");
        });
        work.postDelayed(this::tick, TICK_MS);
    }

    /**
     * The close of kept is posted after the queue is cleared, and quitSafely still runs messages
     * already due, so the library is closed on the worker thread.
     */
    public void stop() {
        on = false;
        ui.removeCallbacksAndMessages(null);
        shown.show(null);
        if (work != null) {
            work.removeCallbacksAndMessages(null);
            work.post(() -> {
                if (kept != null) {
                    kept.close();
                    kept = null;
                }
            });
            workThread.quitSafely();
            work = null;
            workThread = null;
        } else {
            if (kept != null) {
                kept.close();
                kept = null;
            }
        }
    }
}
