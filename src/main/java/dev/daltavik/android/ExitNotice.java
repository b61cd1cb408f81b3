/*
 * Turns the end of a game run into a message for the user. parse reads the key=value exit record.
 * pending, runningPid and selfExplained inspect it. cause weighs the record's state against the
 * system exit kind, the exit status, a reason text and the run log to pick one of the texts.
 * message and meaningMessage wrap that text with the game's name, a likely cause and a share-log
 * hint. exceptionLine and crashBlock format crash lines in the "[RED] crash:" form.
 */
package dev.daltavik.android;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the message shown when a game stops unexpectedly, from the exit
 * record, the exit reason the system recorded and the log of the run.
 */
final class ExitNotice {
    /**
     * From UNKNOWN up, the values match the reason codes of Android's ApplicationExitInfo; NONE
     * lies outside them and reaches the default branch of cause.
     */
    static final int NONE = -1;
    static final int UNKNOWN = 0;
    static final int EXIT_SELF = 1;
    static final int SIGNALED = 2;
    static final int LOW_MEMORY = 3;
    static final int CRASH = 4;
    static final int CRASH_NATIVE = 5;
    static final int ANR = 6;
    static final int INITIALIZATION_FAILURE = 7;
    static final int PERMISSION_CHANGE = 8;
    static final int EXCESSIVE_RESOURCE_USAGE = 9;
    static final int USER_REQUESTED = 10;
    static final int USER_STOPPED = 11;
    static final int DEPENDENCY_DIED = 12;
    static final int OTHER = 13;
    static final int FREEZER = 14;
    static final int PACKAGE_STATE_CHANGE = 15;
    static final int PACKAGE_UPDATED = 16;

    private ExitNotice() {
    }

    public static boolean memoryKill(int kind, String journal) {
        if (kind == LOW_MEMORY) return true;
        // Besides the LOW_MEMORY kind, the text counts when it holds any of these markers,
        // ignoring case. cause passes its origin here, not the log.
        String text = journal == null ? "" : journal.toLowerCase(Locale.ROOT);
        return text.contains("lmk") || text.contains("low memory")
                || text.contains("lowmemory") || text.contains("oom");
    }

    /**
     * The message followed by the meaning as its own paragraph; the meaning is
     * left out when it is empty or repeats the message.
     */
    public static String meaningMessage(String message, String meaning) {
        // With no message the meaning stands alone, and the result is "" when both are missing.
        if (message == null || message.isEmpty()) return meaning == null ? "" : meaning;
        if (meaning == null || meaning.isEmpty() || meaning.equals(message)) {
            return message;
        }
        return message + "\n\n" + meaning;
    }

    public static String meaningMessage(String message) {
        return meaningMessage(message, null);
    }

    /**
     * Same result as meaningMessage with both arguments.
     */
    public static String meaning(String message, String meaning) {
        return meaningMessage(message, meaning);
    }

    public static String TITLE() {
        return Words.s(
                "err_the_game_stopped_unexpectedly",
                "The game stopped unexpectedly");
    }

    public static String MEANING_TITLE() {
        return Words.s("err_what_it_means", "What it means");
    }

    public static String message(String meaning, String detail) {
        return message(meaning, detail, null);
    }

    /** The explanation, then an optional likely cause paragraph. */
    public static String message(String meaning, String detail, String exceedReason) {
        // The literal string "null" counts as missing too, so message(null, "X") gives "The game:
        // X" followed by the share-log paragraph.
        String program = meaning == null || meaning.isEmpty() || "null".equals(meaning) ? "The game" : meaning;
        String explanation;
        if (exceedReason == null || exceedReason.isEmpty()) {
            explanation = "";
        } else {
            explanation = "\n\nLikely cause: " + exceedReason;
        }
        // The share-log text starts with a blank line, which keeps it as its own paragraph after
        // the detail or the likely cause.
        return program + ": " + detail + explanation
                + Words.s("err_n_nshare_log_sends_the", "\n\nShare log sends the log of that run, which says more.");
    }

    public static String ANR_TEXT() {
        return Words.s(
                "err_android_closed_it_because_it",
                "Android closed it because it stopped responding.");
    }

    public static String FATAL() {
        return Words.s(
                "err_the_game_reached_something_the",
                "The game reached something the app cannot handle yet, so it was stopped.");
    }

    public static String GPU() {
        return Words.s(
                "err_the_gpu_driver_stopped_responding",
                "The GPU driver stopped responding, so the game had to close.");
    }

    public static String HOST_ERROR() {
        return Words.s(
                "err_the_game_ended_with_an",
                "The game ended with an error.");
    }

    public static String JAVA() {
        return Words.s(
                "err_the_app_ran_into_an",
                "The app ran into an error and had to close the game.");
    }

    public static String KILLED() {
        return Words.s(
                "err_android_closed_it_without_saying",
                "Android closed it without saying why. This is often for memory: "
                        + "closing other apps before playing can help.");
    }

    public static String MEMORY() {
        return Words.s(
                "err_android_closed_it_the_phone",
                "Android closed it: the phone ran out of memory. "
                        + "Closing other apps before playing can help.");
    }

    public static String MEMORY_BG() {
        return Words.s(
                "err_android_closed_it_while_it",
                "Android closed it while it was in the background: the phone ran out of memory. "
                        + "Unsaved progress is lost.");
    }

    public static String NATIVE() {
        return Words.s(
                "err_the_game_ran_into_an",
                "The game ran into an error and crashed.");
    }

    public static String PERMISSION() {
        return Words.s(
                "err_android_closed_it_because_one",
                "Android closed it because one of the app's permissions changed.");
    }

    public static String RESOURCES() {
        return Words.s(
                "err_android_closed_it_for_using",
                "Android closed it for using too much of the phone's resources.");
    }

    public static String UNKNOWN_TEXT() {
        return Words.s(
                "err_it_closed_without_saying_why",
                "It closed without saying why.");
    }

    /** Reads key=value lines into a map. */
    public static Map<String, String> parse(String journal) {
        Map<String, String> out = new HashMap<>();
        if (journal == null) return out;
        for (String line : journal.split("\n")) {
            int eq = line.indexOf('=');
            // Only the first '=' splits, so "a=b=c" maps a to "b=c". Lines with no '=' or starting
            // with '=' are skipped, and a repeated key keeps its last value.
            if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /** True while the record tells of an end that has not been shown yet. */
    public static boolean pending(Map<String, String> record) {
        String state = record.get("state");
        // A record with no state is never pending, and neither is one marked stopped or already
        // shown with "1".
        return state != null && !state.equals("stopped") && !"1".equals(record.get("shown"));
    }

    /** The pid of this title when the record says it is running; else -1. */
    public static int runningPid(Map<String, String> record, String journey) {
        // The title is compared ignoring case, and only a record in the running state yields a
        // pid.
        if (journey == null || !journey.equalsIgnoreCase(record.get("title"))) return -1;
        if (!"running".equals(record.get("state"))) return -1;
        try {
            // A missing pid parses "" and fails, giving -1; zero and negative pids also give -1.
            int pid = Integer.parseInt(record.getOrDefault("pid", ""));
            return pid > 0 ? pid : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** True when the process recorded how it ended by itself. */
    public static boolean selfExplained(Map<String, String> record) {
        String state = record.get("state");
        return "java".equals(state) || "native".equals(state) || "host_exit".equals(state);
    }

    /** The reason to show for a pending record, or null when nothing should be shown. */
    public static String cause(Map<String, String> record, int kind, int status, String origin,
                               boolean background, String journal) {
        // The order of the checks decides the text. User and package stops stay silent first, GPU
        // evidence in the log then beats every crash state, and Java crashes come before native
        // ones.
        if (!pending(record)) return null;
        String state = record.get("state");
        if (journal == null) journal = "";
        boolean gpu = journal.contains("GPU hang") || journal.contains("VK_ERROR_DEVICE_LOST")
                || journal.contains("device lost");
        if (kind == USER_REQUESTED || kind == USER_STOPPED
                || kind == PACKAGE_UPDATED || kind == PACKAGE_STATE_CHANGE) return null;
        if (gpu) return GPU();
        if ("java".equals(state) || kind == CRASH) return JAVA();
        // A "CRASH sig=" line in the log counts as a native crash even without the native state or
        // kind; the log then picks MEMORY, FATAL or NATIVE.
        if ("native".equals(state) || kind == CRASH_NATIVE || journal.contains("CRASH sig=")) {
            if (journal.toLowerCase(Locale.ROOT).contains("out of memory")) return MEMORY();
            return journal.contains("FATAL ") ? FATAL() : NATIVE();
        }
        if ("host_exit".equals(state)) {
            String rc = record.get("rc");
            // A host exit with no rc or rc "0" shows nothing.
            return rc == null || rc.equals("0") ? null : HOST_ERROR();
        }
        // Memory kills come before the kind switch, and the background flag picks the background
        // wording.
        if (memoryKill(kind, origin)) return background ? MEMORY_BG() : MEMORY();
        switch (kind) {
            case EXIT_SELF:
                // Statuses 129 to 159 are read as 128 plus a signal number from 1 to 31, so 139
                // (128 + 11) reports a native crash.
                if (status >= 128 + 1 && status < 128 + 32) {
                    return NATIVE();
                }
                if (journal.contains("FATAL ")) return FATAL();
                // A zero status shows nothing only when the log holds "graceful exit"; any other
                // nonzero status is a host error.
                return status != 0 ? HOST_ERROR() : (journal.contains("graceful exit") ? null : UNKNOWN_TEXT());
            case SIGNALED:
                // Signal 9 in the foreground gets the "without saying why" text, and in the
                // background the memory text; any other signal is reported as a native crash.
                return status == 9 ? (background ? MEMORY_BG() : KILLED()) : NATIVE();
            case EXCESSIVE_RESOURCE_USAGE:
                return RESOURCES();
            case PERMISSION_CHANGE:
                return PERMISSION();
            case ANR:
                return ANR_TEXT();
            // UNKNOWN, NONE, INITIALIZATION_FAILURE, DEPENDENCY_DIED, OTHER and FREEZER all land
            // here.
            default:
                if (journal.contains("FATAL ")) return FATAL();
                return UNKNOWN_TEXT();
        }
    }

    public static String exceptionLine(String exception, String exceedReason) {
        String line = exceedReason == null ? exception : exception + ": " + exceedReason;
        // Line breaks become spaces, so the exception and its reason fit on one log line.
        return line.replace('\n', ' ').replace('\r', ' ');
    }

    public static String crashBlock(String thread, String exceedReason, int max) {
        StringBuilder out = new StringBuilder("[RED] crash: uncaught exception on thread ").append(thread).append(Words.s("err_the_game_process_ends_n", ", the game process ends\n"));
        // Removing '\r' first makes CRLF text split into clean lines; a null reason adds only the
        // header.
        String[] lines = exceedReason == null ? new String[0] : exceedReason.replace("\r", "").split("\n");
        int shown = 0, total = 0;
        for (String l : lines) if (!l.trim().isEmpty()) total++;
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            // shown counts only non-blank lines; once max are printed, the next one writes the
            // summary and stops, so max 2 with lines a, b, c prints a, b and "... 1 more lines".
            if (shown++ == max) {
                out.append("[RED] crash: ... ").append(total - max).append(" more lines\n");
                break;
            }
            out.append("[RED] crash: ").append(line).append('\n');
        }
        return out.toString();
    }
}
