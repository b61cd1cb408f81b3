/*
 * Keeps the order in which keys get a shader check, one running at a time, plus static helpers
 * used around a check: parsing progress text, status and countdown texts, progress-bar scaling,
 * the time an interrupted check was last active, and a one-week skip record on disk. Every
 * instance method is synchronized on the instance. Keys go from queue to running through startNext
 * and leave running through ended, cancel, startFailed or playTakesLead. tried and cancelled only
 * grow, so enqueue refuses those keys for the life of the object.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shader-check queue and the pure helpers around it: progress
 * parsing, status texts and the skip record.
 *
 * These static scanners read the protocol files with regular
 * expressions instead of a JSON parser.
 */
final class SampleQueue {

    public SampleQueue() {}

    /** A progress report: phase, files done of total, files reused. */
    public static final class Progress {
        final String phase;
        final int done;
        final int total;
        final int reused;

        public Progress(String phase, int done, int total) {
            this(phase, done, total, 0);
        }

        /**
         * reused defaults to 0 through the three-argument constructor; runningText treats a
         * positive count as a resumed check.
         */
        public Progress(String phase, int done, int total, int reused) {
            this.phase = phase;
            this.done = done;
            this.total = total;
            this.reused = reused;
        }
    }

    static final String MARKER = ".building";
    static final String PROGRESS = "progress.json";
    static final String RESUME = "resume.json";
    static final String STOPPED = "stopped.json";
    static final String SEED = "seed";

    /**
     * All or nothing: every field present and numeric, or no progress
     * at all, so a torn write never reads as a partial progress.
     */
    public static Progress parse(String text) {
        if (text == null) {
            return null;
        }
        // Each field is searched anywhere in the text, in any order; a missing phase, done or
        // total gives null, while a missing reused reads as 0.
        Matcher phase = Pattern.compile("\"phase\"\\s*:\\s*\"(\\w+)\"").matcher(text);
        Matcher done = Pattern.compile("\"done\"\\s*:\\s*(\\d+)").matcher(text);
        Matcher total = Pattern.compile("\"total\"\\s*:\\s*(\\d+)").matcher(text);
        if (!(phase.find() && done.find() && total.find())) {
            return null;
        }
        Matcher reused = Pattern.compile("\"reused\"\\s*:\\s*(\\d+)").matcher(text);
        try {
            return new Progress(
                    phase.group(1),
                    Integer.parseInt(done.group(1)),
                    Integer.parseInt(total.group(1)),
                    reused.find() ? Integer.parseInt(reused.group(1)) : 0);
        } catch (NumberFormatException malformed) {
            // digits beyond int: treat as torn
            return null;
        }
    }

    /** The worker's "seed <done> <total>" protocol line. */
    public static Progress parseSeedLine(String line) {
        if (line == null) {
            return null;
        }
        // Only the exact trimmed form matches, so "seed 3 of 10" gives null, while " seed 3 10 "
        // gives phase seed, 3 of 10.
        Matcher seed = Pattern.compile("^seed (\\d+) (\\d+)$").matcher(line.trim());
        return seed.find()
                ? new Progress(SEED, Integer.parseInt(seed.group(1)), Integer.parseInt(seed.group(2)))
                : null;
    }

    /**
     * The latest sign of an interrupted check in the directory: the
     * newest of its protocol files' times and the stop record's own
     * stamp, or 0 when there is nothing to resume.
     */
    public static long interruptedAt(File dir) {
        long at = 0L;
        // Without a resume file the directory counts as not interrupted, whatever else is in it;
        // missing files among the four report lastModified 0 and drop out of the max.
        if (dir != null && new File(dir, RESUME).isFile()) {
            String[] names = {RESUME, STOPPED, PROGRESS, MARKER};
            for (int i = 0; i < 4; i++) {
                at = Math.max(at, new File(dir, names[i]).lastModified());
            }
            try {
                // At most 18 digits always fit a long, so parseLong cannot overflow here; a stamp
                // later than the file times wins.
                Matcher stamp = Pattern.compile("\"at_ms\"\\s*:\\s*(\\d{1,18})")
                        .matcher(new String(Files.readAllBytes(new File(dir, STOPPED).toPath()),
                                StandardCharsets.UTF_8));
                if (stamp.find()) {
                    at = Math.max(at, Long.parseLong(stamp.group(1)));
                }
            } catch (IOException | RuntimeException unreadable) {
                // no readable stop record: the file times stand
            }
        }
        return at;
    }

    /** The failure record, one file per key. */
    static final String SKIPPED = "skip";

    /** A skip record holds for a week. */
    static final long SKIP_MS = 7L * 24 * 3600 * 1000;

    public static java.io.File skipFile(java.io.File packs, String version) {
        return new java.io.File(packs, "shaders/.sample-skip-" + version + ".json");
    }

    public static boolean skipped(java.io.File packs, String version, String buildStamp, long now) {
        java.io.File file = skipFile(packs, version);
        // A missing record or one over 4096 bytes counts as no skip, and so does a read error
        // below.
        if (!file.isFile() || file.length() > 4096) {
            return false;
        }
        try {
            return skipHolds(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    buildStamp,
                    now);
        } catch (IOException unreadable) {
            return false;
        }
    }

    public static void writeSkip(
            java.io.File packs,
            String version,
            String why,
            long now,
            String payload,
            int done,
            int total) {
        java.io.File file = skipFile(packs, version);
        // The text is written to a sibling .tmp first and only then moved over the record; on
        // failure the temp is deleted and the existing record is not touched by this call.
        java.io.File temp = new java.io.File(file.getPath() + ".tmp");
        try {
            Files.write(
                    temp.toPath(),
                    skipText(why, now, payload, done, total).getBytes(StandardCharsets.UTF_8));
            Files.move(
                    temp.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException failed) {
            // best-effort must leave no half-file behind
            temp.delete();
        }
    }

    /** The one byte format, shared with skipHolds. */
    public static String skipText(String why, long now, String payload, int done, int total) {
        return "{\"kind\": \"sample-skip\", \"why\": \""
                + why
                + "\", \"at_ms\": "
                + now
                + ", \"apk\": \""
                + payload.replaceAll("[^0-9A-Za-z._+-]", "")
                + "\", \"done\": "
                + done
                + ", \"total\": "
                + total
                + "}\n";
    }

    /** True if the record still holds for this stamp: right stamp,
        written within a week, and not more than a day in the future. */
    public static boolean skipHolds(String text, String stamp, long now) {
        if (text == null || stamp == null) {
            return false;
        }
        Matcher at = Pattern.compile("\"at_ms\"\\s*:\\s*(\\d{1,18})").matcher(text);
        Matcher version = Pattern.compile("\"apk\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
        if (!(at.find() && version.find())
                || !version.group(1).equals(stamp.replaceAll("[^0-9A-Za-z._+-]", ""))) {
            return false;
        }
        long then = Long.parseLong(at.group(1));
        // Example with now at ten days: a record from four days ago holds, one from eight days ago
        // has aged out, one at now plus two days is rejected, and now plus twelve hours still
        // holds.
        return then <= now + 24L * 3600 * 1000 && (now - then) < SKIP_MS;
    }

    static final String RESUMING = "Resuming shader check";
    static final String WAITING_RESUME = "Waiting to resume shader check";

    // The check's fixed labels.
    static final String CHECKING = "Checking shaders";
    static final String UP_TO_DATE = "Shaders up to date";
    static final String WAITING = "Waiting to check shaders";
    static final String FAILED = "failed";
    static final String TRANSLATE = "translate";

    public static String runningText(Progress progress) {
        return runningText(progress, false);
    }

    public static String runningText(Progress progress, boolean resuming) {
        String label;
        // A resumed call or any reused files switch the label to RESUMING.
        if (!resuming && (progress == null || progress.reused <= 0)) {
            label = CHECKING;
        } else {
            label = RESUMING;
        }
        // With a known total the phase and count follow the label; seed 3 of 10 ends with "reading
        // the game's files 3 of 10", and other phases say translating instead.
        if (progress != null && progress.total > 0) {
            return label + " \u00b7 "
                    + (SEED.equals(progress.phase) ? "reading the game's files " : "translating ")
                    + progress.done + " of " + progress.total;
        }
        return label.concat("\u2026");
    }

    public static String waitingText(int ahead) {
        return waitingText(ahead, false);
    }

    public static String waitingText(int ahead, boolean resuming) {
        String label = resuming ? WAITING_RESUME : WAITING;
        // Both 0 and -1 read as next; ahead gives 0 for the queue's head when nothing runs, and 2
        // gives "Waiting to check shaders (2 ahead)".
        if (ahead <= 0) {
            return label.concat(" (next)");
        }
        return label + " (" + ahead + " ahead)";
    }

    /** Progress bar position out of 1000: the seed phase fills the first fifth. */
    public static int bar(Progress progress) {
        if (progress != null && progress.total > 0) {
            // The long product keeps done * 1000 from overflowing int, and done past total caps at
            // 1000. Example, 5 of 10: seed gives 500 / 5 = 100, other phases 500 * 4 / 5 + 200 =
            // 600, so seeding spans 0 to 200 and later phases 200 to 1000.
            int permille = Math.min(1000, (int) (progress.done * 1000L / progress.total));
            if (SEED.equals(progress.phase)) {
                return permille / 5;
            }
            return permille * 4 / 5 + 200;
        }
        return 0;
    }

    /** Start failures for one key before it is given up. */
    static final int MAX_START_FAILURES = 3;

    /** How long a failed check is held back before it resumes. */
    static final long BACKOFF_MS = 600_000L;

    /** How long after launch before a check may start. */
    static final long SETTLE_MS = 20_000;

    static final long RETRY_MS = 30_000L;

    public static long backoffLeft(long failedAt, long now) {
        // Only a positive failure time no more than BACKOFF_MS ahead of now counts. Example: a
        // failure four minutes ago leaves 360000 ms; eleven minutes ago leaves 0.
        if (failedAt > 0L && failedAt <= now + BACKOFF_MS) {
            return Math.max(0L, failedAt + BACKOFF_MS - now);
        }
        return 0L;
    }

    public static String backoffText(long left) {
        if (left <= 0L) {
            return "";
        }
        // Rounds up to whole minutes and shows at least 1: 61000 ms gives 2 min, 1 ms gives 1 min.
        return "Resumes in about " + Math.max(1L, (left + 59999L) / 60000L) + " min";
    }

    /** Why a check may not start now, or null when nothing holds it. */
    public static String holdReason(long sinceStart, boolean gameRuns, boolean packerBusy,
            boolean batteryOk, long now, long retryAt) {
        // The first matching condition wins, so a running game is reported even when the battery
        // is also low.
        if (gameRuns) {
            return "a game runs";
        }
        if (packerBusy) {
            return "the packer is busy";
        }
        if (sinceStart < SETTLE_MS) {
            return "the app has just started";
        }
        if (!batteryOk) {
            return "the battery is low";
        }
        if (now < retryAt) {
            return "waiting to try again";
        }
        return null;
    }

    /**
     * A key is never both queued and running: enqueue refuses running or queued keys, and every
     * path that clears running drops the key or puts it back in the queue.
     */
    private final Deque<String> queue = new ArrayDeque<>();
    private String running;
    private final Set<String> tried = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();
    /**
     * Implicated start failures per key; counts are never reset, so they add up across retries.
     */
    private final Map<String, Integer> failures = new HashMap<>();
    private boolean paused;

    public synchronized String startNext() {
        return startNext(apk -> true);
    }

    /** Starts the first queued key the filter accepts, or returns null. */
    public synchronized String startNext(Predicate<String> filter) {
        // Nothing starts while another key runs; running is cleared only by ended, cancel,
        // startFailed or playTakesLead.
        if (paused || running != null || queue.isEmpty()) {
            return null;
        }
        for (String apk : queue) {
            if (!filter.test(apk)) {
                continue;
            }
            // The loop returns right after removing, so the iterator never advances over the
            // changed deque; keys the filter rejects keep their place.
            queue.remove(apk);
            running = apk;
            return apk;
        }
        return null;
    }

    /** Returns true when this call enqueued. */
    public synchronized boolean enqueue(String apk) {
        // Repeated calls for one key enqueue it at most once.
        if (apk == null || tried.contains(apk) || cancelled.contains(apk) || apk.equals(running)
                || queue.contains(apk)) {
            return false;
        }
        queue.addLast(apk);
        return true;
    }

    /** Withdraws the key for good; true when it was the running one. */
    public synchronized boolean cancel(String apk) {
        if (apk == null) {
            return false;
        }
        // Recorded even for a key never queued, so a later enqueue of it is refused.
        cancelled.add(apk);
        queue.remove(apk);
        if (apk.equals(running)) {
            running = null;
            return true;
        }
        return false;
    }

    public synchronized boolean cancelled(String apk) {
        return cancelled.contains(apk);
    }

    /** The key's check is over: it counts as tried. */
    public synchronized void ended(String apk) {
        if (apk != null && apk.equals(running)) {
            running = null;
        }
        if (apk != null) {
            // Even a key that was not running is marked tried and dropped from the queue.
            tried.add(apk);
            queue.remove(apk);
        }
    }

    public synchronized boolean tried(String apk) {
        return tried.contains(apk);
    }

    /** One failed start of the running key. Counted failures past the
        limit put the key in tried like a success and return true;
        otherwise the key goes back to the head of the queue. */
    public synchronized boolean startFailed(String apk, boolean implicated) {
        if (apk == null || !apk.equals(running)) {
            return false;
        }
        running = null;
        // Example: the first two implicated failures requeue the key at the head; the third
        // reaches MAX_START_FAILURES, so the key goes to tried and true is returned.
        // Non-implicated failures always requeue.
        if (implicated && failures.merge(apk, 1, (a, b) -> a + b) >= MAX_START_FAILURES) {
            tried.add(apk);
            return true;
        }
        queue.addFirst(apk); // retried first
        return false;
    }

    /**
     * Puts the running key back at the head of the queue and returns
     * it, or null when none runs.
     */
    public synchronized String playTakesLead() {
        if (running == null) {
            return null;
        }
        String apk = running;
        running = null;
        // At the head, the key is the first that startNext offers again, provided the filter
        // accepts it.
        queue.addFirst(apk);
        return apk;
    }

    public synchronized String running() {
        return running;
    }

    public synchronized boolean isRunning(String apk) {
        return apk != null && apk.equals(running);
    }

    public synchronized boolean active(String apk) {
        return apk != null && (apk.equals(running) || queue.contains(apk));
    }

    /** Keys ahead of this one, the running one included; -1 when running or absent. */
    public synchronized int ahead(String apk) {
        if (apk == null || apk.equals(running)) {
            return -1;
        }
        int index = 0;
        for (String queued : queue) {
            if (queued.equals(apk)) {
                // Example: running X with queue A, B gives A 1 and B 2; with nothing running, A
                // gives 0.
                return index + (running != null ? 1 : 0);
            }
            index++;
        }
        return -1;
    }

    public synchronized boolean any() {
        return running != null || !queue.isEmpty();
    }

    /** The running key first, then the queue. */
    public synchronized List<String> order() {
        List<String> all = new ArrayList<>();
        if (running != null) {
            all.add(running);
        }
        all.addAll(queue);
        return all;
    }

    /** The running key and the queue in one string, to notice changes. */
    public synchronized String signature() {
        // Example: running X with queue A, B gives X|A,B, and an idle queue gives -|.
        return (running == null ? "-" : running) + "|" + String.join(",", queue);
    }

    public synchronized void pause() {
        // Pausing only stops startNext; a running key keeps running and enqueue still adds keys.
        paused = true;
    }

    public synchronized boolean paused() {
        return paused;
    }

    public synchronized void resume() {
        paused = false;
    }
}
