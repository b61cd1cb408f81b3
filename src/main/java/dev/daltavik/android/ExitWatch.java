/*
 * Records a game session in a small key=value file and, after the game process is gone, explains
 * how it ended. The game process calls game(), begin(), log() and stopped(), and its OnCrash
 * handler, to write last-exit.txt; the main process calls resume(), whose poll reads that record
 * every two seconds. Once the recorded pid is no longer a live ":game" process, end() joins
 * Android's ApplicationExitInfo with the log's tail, show() digests the log on a worker thread,
 * and the report is posted back to the main looper. The shared static fields carry state between
 * these steps; game() must run first so recordFile is set before anything writes.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps a record of the game session and, once its {@code :game} process has gone, explains why
 it ended and offers to share the log.

 <p>The game process writes the record itself: what is running, its pid, and its state. The main
 process re-checks that record on a short timer, reads Android's exit reason and the log's tail,
 digests the log and shows a report. A Java crash in the game process is written into the record
 and the log by {@link OnCrash}. See {@link ExitNotice} for the wording. */
final class ExitWatch {
    /** Main-thread handler for the re-checks and dialogs. */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The dialog that is up right now, if any. */
    private static AlertDialog showing;
    /**
     * How many times the check has waited for the system to record an exit reason, so it stops
     * after a few tries instead of checking forever.
     */
    private static int waits;

    /** The session record: where it lives and whether this process owns it. */
    private static volatile File recordFile;
    /**
     * Log directory used by the crash handler when no log has been named yet; set by game().
     */
    private static volatile File logDir;
    /**
     * Set only by begin(); log() and stopped() append to the record only when this is true.
     */
    private static volatile boolean owned;
    /**
     * Written as "title=" and used as the prefix of a log the crash handler has to start itself.
     */
    private static volatile String runId;
    /**
     * Written as "name=", flattened to one line by oneLine.
     */
    private static volatile String runName;

    /**
     * Whether {@link #stopped} has already run.
     */
    private static boolean stoppedOnce;

    /** The active re-check, if any. */
    private static Runnable poll;
    /**
     * Log rules and noise patterns, read from the assets once per process and reused.
     */
    private static List<LogDigest.Row> rules;

    /**
     * Loaded in the same locked step as rules and passed beside it to every LogDigest.
     */
    private static List<LogDigest.Row> noise;
    /**
     * A digest is being read, so a second check does not start another.
     */
    private static boolean digesting;
    /**
     * The running game's log file, once known.
     */
    private static volatile File runLog;

    /**
     * Only static members; never instantiated.
     */
    private ExitWatch() {
    }

    /**
     * True if a {@code :game} process with this pid is running right now.
     */
    public static boolean alive(Context c, int pid) {
        // A missing ActivityManager leaves procs null, which reads as not running.
        ActivityManager am = c.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                // Both the pid and the ":game" suffix must match, so a pid that now belongs to
                // some other process is not taken for the game.
                if (p.pid == pid
                        && p.processName != null
                        && p.processName.endsWith(":game")) return true;
            }
        }
        // Also reached when the list is unavailable, so callers treat the process as gone.
        return false;
    }

    /**
     * Opens in append mode, creating the file if needed; failures are swallowed so the crash path
     * never throws from here.
     */
    private static void append(File f, String text) {
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
            // A missing record only costs the explanation.
        }
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks and decodes it as UTF-8; the loop ends
     * when read returns -1.
     */
    private static String asset(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Takes ownership of the session record and writes it fresh for this process.
     */
    private static synchronized void begin() {
        // Set before writing, so later appends from log() and stopped() still go ahead even if
        // this write fails.
        owned = true;
        try {
            // Replaces the file wholesale, dropping any "shown=" or "state=" lines left by the
            // previous session.
            Files.write(
                    recordFile.toPath(),
                    ("v=1\ntitle="
                                    + runId
                                    + "\nname="
                                    + oneLine(runName)
                                    + "\npid="
                                    + Process.myPid()
                                    + "\nstart="
                                    + System.currentTimeMillis()
                                    + "\nstate=running\n")
                            .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
            // The record is only useful for an after-the-fact note.
        }
    }

    /**
     * One line saying why the session ended; null when the end cannot be explained.
     */
    public static String cause(Context c, Map<String, String> ex, boolean allowUnexplained) {
        // Only unwraps End.why, with the same null cases as end().
        End end = end(c, ex, allowUnexplained);
        return end == null ? null : end.why;
    }

    /**
     * Re-check the last session, and only if it has ended, read its log and explain it.
     *
     * @return true if the check should run again
     */
    private static boolean check(MainActivity activity) {
        // Returning false ends the poll while a dialog is up or a digest thread runs; resume()
        // starts a new one later.
        if ((showing != null && showing.isShowing()) || digesting) return false;
        Map<String, String> ex = read(activity);
        if (!ExitNotice.pending(ex)) return false;
        // Keep re-checking while the game process is still alive.
        int pid = (int) num(ex.get("pid"));
        if (pid > 0 && alive(activity, pid)) return true;
        // It has gone, but if Android has not recorded the reason yet then look again shortly.
        boolean wait = waits++ < 3;
        End end = end(activity, ex, wait);
        if (end != null) {
            show(activity, ex, end);
            return false;
        }
        // Unexplained but still within the allowed waits, so poll again.
        if (wait) return true;
        // It ended and there is nothing more to say: forget this session.
        shown(activity);
        return false;
    }

    /**
     * Digests the log's tail and writes the result beside the log; null without a log or when
     * reading fails.
     */
    public static LogDigest.Verdict digest(
            Context c, File log, Map<String, String> ex, End end) {
        // No log means no digest file and no verdict.
        if (log == null) return null;
        try {
            // Lazy load under the class lock, since this runs on the "exit-digest" thread and may
            // also be called from elsewhere.
            synchronized (ExitWatch.class) {
                if (rules == null) {
                    rules = LogDigest.rules(asset(c, "digest/log_rules.tsv"));
                    noise = LogDigest.noise(asset(c, "digest/log_noise.tsv"));
                }
            }
            LogDigest digest = new LogDigest(rules, noise);
            // Reads at most the last 2 MiB (2 × 1024 × 1024 = 2,097,152 bytes).
            digest.readTail(log, 2L * 1024 * 1024);
            LogDigest.Verdict verdict =
                    digest.verdict(ex, end.reason, end.status, end.desc, end.background);
            // Overwrites any earlier digest written for the same log.
            Files.write(
                    digestOf(log).toPath(),
                    digest.render(verdict).getBytes(StandardCharsets.UTF_8));
            return verdict;
        } catch (IOException | RuntimeException err) {
            // Explaining is strictly best-effort.
            return null;
        }
    }

    /** Where a log's digest sits beside it, so sharing the log also sends the reading. */
    public static File digestOf(File log) {
        // Strips only a trailing ".log": "run-a.log" becomes "run-a.digest.txt", while "notes"
        // becomes "notes.digest.txt".
        return new File(log.getParentFile(), log.getName().replaceFirst("\\.log$", "") + ".digest.txt");
    }

    /**
     * Why this session ended, if it did and we can say, from the exit reason Android has kept for
     * it and the tail of its own log. Null while the process still runs or when the end cannot be
     * explained.
     *
     * @param allowUnexplained when true, return null for a process that has gone but whose exit
     *     reason Android has not recorded, so the caller can look again later
     */
    public static End end(Context c, Map<String, String> ex, boolean allowUnexplained) {
        // A record that is not pending has nothing to explain.
        if (!ExitNotice.pending(ex)) return null;
        int pid = (int) num(ex.get("pid"));
        // A pid equal to the caller's own pid means the record belongs to this live process.
        if (pid == Process.myPid() || (pid > 0 && alive(c, pid))) return null;
        // Only an exit from this session's start on may explain it.
        ApplicationExitInfo info = exitInfo(c, pid, num(ex.get("start")) - 1000);
        // A record that ExitNotice.selfExplained accepts is explained now, without waiting for
        // Android.
        if (info == null && allowUnexplained && !ExitNotice.selfExplained(ex))
            return null; // keep looking
        // Android importance numbers grow as priority falls, so anything above IMPORTANCE_VISIBLE
        // means the game was not visible when it ended.
        boolean background = info != null
                && info.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        // With no exit info, reason -1, status 0 and desc null stand for "unknown".
        int reason = info == null ? -1 : info.getReason();
        int status = info == null ? 0 : info.getStatus();
        String desc = info == null ? null : info.getDescription();
        // Passes the last 32 KiB (32768 bytes) of the session's log, or an empty string when there
        // is none.
        String why = ExitNotice.cause(ex, reason, status, desc, background, tail(logOf(c, ex), 32 * 1024));
        // A null why means unexplained; check() then either waits or forgets the session.
        return why == null ? null : new End(why, reason, status, desc, background);
    }

    /**
     * Android's record of how this package's {@code :game} process with the given pid ended, or
     * null. Only exits from {@code since} on count.
     */
    public static ApplicationExitInfo exitInfo(Context c, int pid, long since) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        // pid <= 0 also covers the -1 that num returns.
        if (am == null || pid <= 0) return null;
        try {
            // Asks for up to four records for this pid and takes the first one that is a ":game"
            // process at or after since.
            for (ApplicationExitInfo e :
                    am.getHistoricalProcessExitReasons(c.getPackageName(), pid, 4))
                if (e.getProcessName() != null
                        && e.getProcessName().endsWith(":game")
                        && e.getTimestamp() >= since) return e;
        } catch (RuntimeException ignore) {
            // No reading is worth failing for.
        }
        return null;
    }

    /**
     * Sets up the session record for the game process and installs the crash handler; opens the
     * record if asked and not already owned.
     */
    public static void game(Context c, String id, String name, boolean opening) {
        // Fields are set before the handler is installed, so a crash right after sees the right
        // paths.
        recordFile = record(c);
        logDir = LogProvider.dir(c);
        runId = id;
        runName = name;
        // The instanceof test stops a second game() call from wrapping OnCrash in another OnCrash.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (!(prev instanceof OnCrash))
            Thread.setDefaultUncaughtExceptionHandler(new OnCrash(prev));
        // A process that already owns the record keeps its original start time and pid.
        if (opening && !owned) begin();
    }

    /**
     * Shares the log, with its digest if one was written.
     */
    private static void shareLogChoice(
            MainActivity activity, File log, File digest, DialogInterface d, int w) {
        // The digest is attached only if it was actually written; digest() may have failed.
        activity.shareLog(log, digest == null || !digest.isFile() ? null : digest);
    }

    /**
     * Opens the verdict's documentation link.
     */
    private static void openLinkChoice(
            MainActivity activity, String url, DialogInterface d, int w) {
        // The dialog arguments are unused.
        activity.openLink(url);
    }

    /** The "What it means" button (ModsUi$$ExternalSyntheticLambda1 id 3). */
    static void onMeaningClick(LogDigest.Verdict verdict, MainActivity activity,
            FixFinder.Fix fix, Map<String, String> ex, String docUrl, DialogInterface d, int w) {
        showMeaningDialog(verdict, activity, fix, ex, docUrl, d, w);
    }

    /** Shows the meaning of the verdict's matched rule (the "what it means" dialog). */
    private static void showMeaningDialog(
            LogDigest.Verdict verdict,
            MainActivity activity,
            FixFinder.Fix fix,
            Map<String, String> ex,
            String docUrl,
            DialogInterface d,
            int w) {
        // meaningMessage joins the meaning and the matched cause into one message.
        CharSequence msg = ExitNotice.meaningMessage(verdict.meaning, verdict.cause);
        // Shrink the matched cause so the meaning stays the primary read.
        if (verdict.cause != null
                && !verdict.cause.isEmpty()
                && verdict.meaning != null
                && !verdict.meaning.isEmpty()) {
            SpannableString s = new SpannableString(msg);
            // The cause starts two characters after the meaning.
            int causeEnd = verdict.meaning.length() + 2;
            // Skips the span when nothing follows the meaning.
            if (causeEnd < s.length()) {
                s.setSpan(
                        new RelativeSizeSpan(0.85f),
                        causeEnd,
                        s.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                msg = s;
            }
        }
        // OK only dismisses.
        AlertDialog.Builder sub =
                new PadFocus.Builder(activity)
                        .setTitle(ExitNotice.MEANING_TITLE())
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null);
        // FixOffer may add a fix button for the same verdict.
        FixOffer.add(activity, sub, fix, ex);
        // The link button appears only when the verdict has a documentation URL.
        if (docUrl != null)
            sub.setNegativeButton(
                    Tx.s(R.string.err_more_details),
                    (dialog, which) -> openLinkChoice(activity, docUrl, dialog, which));
        // Keeping the sub-dialog in showing makes check() hold off while it is up.
        showing = sub.show();
    }

    /** Shows the exit report, once the digest has been read. */
    private static void showExitDialog(
            MainActivity activity,
            File log,
            LogDigest.Verdict verdict,
            End end,
            Map<String, String> ex) {
        // Cleared before the activity check so a gone activity does not block every later check.
        digesting = false;
        // Nothing is shown and shown() is not called, so the record is still pending when the poll
        // resumes.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Marks the record before the dialog appears, so dismissing it never brings the report
        // back.
        shown(activity);
        // The digest path is derived even if no digest exists; shareLogChoice checks that it does.
        File digestFile = log == null ? null : digestOf(log);
        String docUrl = verdict == null ? null : verdict.docUrl();
        // LogDigest.likely takes a null verdict and falls back on end.why.
        String msg = LogDigest.likely(verdict, end.why);
        FixFinder.Fix fix = FixOffer.find(activity, verdict, ex);
        AlertDialog.Builder builder =
                new PadFocus.Builder(activity)
                        .setTitle(ExitNotice.TITLE())
                        .setMessage(ExitNotice.message((String) ex.get("name"), end.why, msg))
                        .setPositiveButton(android.R.string.ok, null);
        FixOffer.add(activity, builder, fix, ex);
        // Sharing is offered only when the session's log exists.
        if (log != null)
            builder.setNeutralButton(
                    Tx.s(R.string.common_share_log),
                    (d, w) -> shareLogChoice(activity, log, digestFile, d, w));
        // "What it means" is offered only when a digest rule matched.
        if (verdict != null && verdict.rule != null)
            builder.setNegativeButton(
                    Tx.s(R.string.err_what_it_means),
                    (d, w) -> showMeaningDialog(verdict, activity, fix, ex, docUrl, d, w));
        // check() sees this dialog and stops polling while it is up.
        showing = builder.show();
    }

    /** Digests the log off the main thread, then shows the report on it. */
    private static void digestAndShow(
            MainActivity activity, File log, Map<String, String> ex, End end) {
        // Runs on the "exit-digest" thread, so the file reads stay off the main thread.
        LogDigest.Verdict verdict = digest(activity, log, ex, end);
        // Dialogs must be built on the main thread; the verdict is handed over through the post.
        UI.post(() -> showExitDialog(activity, log, verdict, end, ex));
    }

    /** Throws a deliberate Java exception for crash testing. */
    /** The posted test crash (CoverUi$$ExternalSyntheticLambda0 id 2). */
    static void raiseTestCrash() {
        throwTestCrash();
    }

    private static void throwTestCrash() {
        // Nothing catches this, so it reaches the default handler, which is OnCrash once game()
        // has run.
        throw new IllegalStateException("DM_TEST_CRASH=java: a test crash on purpose");
    }

    /**
     * Remembers the running log for the crash handler and, when this process owns the record, adds
     * "log=" with the bare file name that logOf later resolves.
     */
    public static void log(File file) {
        runLog = file;
        if (owned) append(recordFile, "log=" + file.getName() + "\n");
    }

    /**
     * The game's log: the file the session named, in the log directory, or null.
     */
    public static File logOf(Context c, Map<String, String> ex) {
        String name = ex.get("log");
        // Also keeps the lookup inside LogProvider.dir.
        if (name == null || name.contains("/")) return null; // a bare file name, not a path
        File f = new File(LogProvider.dir(c), name);
        // A log that was deleted or is not a regular file yields null.
        return f.isFile() ? f : null;
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-digits, so "1234" gives 1234
     * while null or "abc" gives -1.
     */
    private static long num(String v) {
        try {
            return Long.parseLong(v);
        } catch (RuntimeException err) {
            return -1;
        }
    }

    /**
     * A null value becomes "null", and newlines become spaces so a value cannot start a new key
     * line.
     */
    private static String oneLine(String value) {
        return String.valueOf(value).replace('\n', ' ');
    }

    /**
     * Stop re-checking without forgetting anything; the record keeps waiting.
     */
    public static void pause() {
        // Cancels a pending postDelayed; waits and the record are left as they are.
        if (poll != null) UI.removeCallbacks(poll);
        poll = null;
    }

    /**
     * The last session's record, read as written.
     */
    public static Map<String, String> read(Context c) {
        // A missing file and a failed read both go to ExitNotice.parse(null), so callers get the
        // same result either way.
        File f = record(c);
        try {
            String body =
                    f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
            return ExitNotice.parse(body);
        } catch (IOException ignore) {
            return ExitNotice.parse(null);
        }
    }

    public static File record(Context c) {
        // A fixed name in the app's private files directory, where both the game process and the
        // main process can reach it.
        return new File(c.getFilesDir(), "last-exit.txt");
    }

    /**
     * The last session's cause, or null; marks a pending session as shown. See {@link
     * #cause(Context, Map, boolean)} and {@link ExitNotice}.
     */
    public static String restoredCause(Activity activity) {
        // Passes false, so this one-shot read never waits for Android's exit reason.
        Map<String, String> ex = read(activity);
        String cause = cause(activity, ex, false);
        // A pending record is marked shown even when no cause was found.
        if (ExitNotice.pending(ex)) shown(activity);
        return cause;
    }

    /**
     * Start looking, and keep looking until a verdict is out.
     */
    public static void resume(MainActivity activity) {
        // Only one poll runnable may exist; waits restarts at zero for a fresh three tries.
        pause();
        waits = 0;
        poll =
                new Runnable() {
                    @Override
                    public void run() {
                        // The runnable stops without rescheduling once the activity is going away.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        // Checks again every 2000 ms while check() asks for it.
                        if (check(activity)) UI.postDelayed(this, 2000);
                    }
                };
        // The first check runs on the next main-loop turn, not inside resume().
        UI.post(poll);
    }

    private static void show(MainActivity activity, Map<String, String> ex, End end) {
        // The log is resolved on the main thread before the worker starts.
        File log = logOf(activity, ex);
        // Set before the thread starts so the next poll tick returns early; showExitDialog clears
        // it.
        digesting = true;
        new Thread(
                        () -> digestAndShow(activity, log, ex, end),
                        "exit-digest")
                .start();
    }

    /**
     * The record was read; do not show it again.
     */
    public static void shown(Context c) {
        // Appended, so repeated calls just add duplicate lines.
        append(record(c), "shown=1\n");
    }

    /**
     * The app is stopping: record once that the session stopped, so it is not later read as a
     * session that ended unexpectedly.
     */
    public static synchronized void stopped() {
        // Later calls do nothing, even when the first call wrote nothing because the record was
        // not owned.
        if (stoppedOnce) return;
        stoppedOnce = true;
        // Only the owning process, once game() has set recordFile, marks the session stopped.
        if (owned && recordFile != null) append(recordFile, "state=stopped\n");
    }

    /**
     * The last {@code max} bytes of the file, decoded; empty when there is none.
     */
    public static String tail(File f, int max) {
        // Null gives an empty string, as a read failure does.
        if (f == null) return "";
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long len = in.length();
            // Example: with len 100000 and max 32768, reading starts at 67232; a 1000-byte file is
            // read whole from 0.
            long from = Math.max(0, len - max);
            // len - from never exceeds max, so the cast to int cannot overflow.
            byte[] b = new byte[(int) (len - from)];
            in.seek(from);
            in.readFully(b);
            // Starting mid-file can split a UTF-8 sequence; the decoder replaces the broken bytes
            // instead of failing.
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException ignore) {
            return "";
        }
    }

    /** Schedules a deliberate Java crash after ten seconds (DM_TEST_CRASH=java). */
    public static void testCrash(Handler ui) {
        // Throws on the thread of the given handler, 10000 ms later.
        ui.postDelayed(ExitWatch::throwTestCrash, 10000);
    }

    /**
     * What is known of how one session ended.
     */
    public static final class End {
        /**
         * Never null when built by end(); it is the line shown to the user.
         */
        final String why;
        /**
         * -1 when Android had no exit record.
         */
        final int reason;
        final int status;
        final String desc;
        final boolean background;

        /**
         * Plain holder; the fields are read directly by this file's code.
         */
        public End(String why, int reason, int status, String desc, boolean background) {
            this.why = why;
            this.reason = reason;
            this.status = status;
            this.desc = desc;
            this.background = background;
        }
    }

    /**
     * Records the first uncaught exception into the session's log and record, then hands it on to
     * the previous handler, or ends the process when there was none.
     */
    public static final class OnCrash implements Thread.UncaughtExceptionHandler {
        /**
         * May be null, in which case the handler ends the process itself.
         */
        private final Thread.UncaughtExceptionHandler prev;
        /**
         * Shared across all threads, so only the first crash is recorded.
         */
        private final AtomicBoolean once = new AtomicBoolean();

        public OnCrash(Thread.UncaughtExceptionHandler prev) {
            this.prev = prev;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                // The first crash keeps its log; a later one must not scribble over it.
                if (once.compareAndSet(false, true) && recordFile != null) {
                    // If the record is not yet open, it is written fresh so the crash lands in
                    // this process's own record.
                    if (!owned) begin();
                    StringWriter stack = new StringWriter();
                    error.printStackTrace(new PrintWriter(stack));
                    // Read once so the same file gets both the header and the crash block.
                    File log = runLog;
                    if (log == null) {
                        // No log yet: start one of our own for this run.
                        log =
                                new File(
                                        logDir,
                                        runId
                                                + "-"
                                                + new SimpleDateFormat(
                                                                "yyyyMMdd-HHmmss",
                                                                Locale.ROOT)
                                                        .format(new Date())
                                                + ".log");
                        // A one-line header marking a log the handler had to start itself.
                        append(
                                log,
                                "[nxlaunch] build 0.3.55-preview"
                                        + BuildKind.logNote(Prefs.buildKind())
                                        + " (15966b9a3fde): the game process crashed before its log started\n");
                        // Records the new log's name so logOf can find it from the main process.
                        append(recordFile, "log=" + log.getName() + "\n");
                    }
                    // The stack trace is formatted by ExitNotice.crashBlock with the thread's
                    // name.
                    append(
                            log,
                            ExitNotice.crashBlock(
                                    thread.getName(), stack.toString(), 60));
                    // "state=java" plus the exception line and the flattened thread name are what
                    // the main process reads back.
                    append(
                            recordFile,
                            "state=java\nexception="
                                    + ExitNotice.exceptionLine(
                                            error.getClass().getName(), error.getMessage())
                                    + "\nthread="
                                    + oneLine(thread.getName())
                                    + "\n");
                }
            } catch (Throwable e) {
                // Nothing to do with it: do not let recording a crash hide the one being recorded.
            } finally {
                // Always runs, even if recording failed, so the crash is still handled.
                if (prev != null) prev.uncaughtException(thread, error);
                // No earlier handler: end the process ourselves.
                else {
                    // System.exit(10) only runs if killProcess has not already ended the process.
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            }
        }
    }
}
