/*
 * Gathers the user-facing texts of preparing a pack and turns a tool's output into a Failure.
 * StopReason is fed the output one line at a time and keeps either the last "[RED] " line or the
 * exception line that closes a traceback. toolStopped then tests that reason against known causes,
 * in order, to pick the sentence and a FIX_* value, and Failure carries both with the technical
 * detail. The other methods build progress, count and note texts from the numbers they are given.
 * Most sentences go through Words.s with a key and an English text.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The user-facing texts of preparing a pack, in one place. */
final class PrepareText {
    // Start of the tool's reason line when its shader translator does not match the lock file.
    static final String XLATE_MISMATCH =
            "translator does not match the lock file: ";

    // Stored Failure.fix values: "update" = a newer build of the app fixes it;
    // "retry" = trying again may help; "anyway" = the user may go on past the
    // check; "none" = nothing in the app fixes it.
    static final String FIX_NONE = "none";
    static final String FIX_UPDATE = "update";
    static final String FIX_RETRY = "retry";
    static final String FIX_ANYWAY = "anyway";

    // The tool's line naming how many shaders to build are missing from the package.
    private static final Pattern MISSING = Pattern.compile(
            "^\\[RED\\] (\\d+) of the (\\d+) shaders to build are not in the package .*library is written without them");

    private PrepareText() {}

    /** A failure: a short sentence for the user, the technical detail, and the suggested fix. */
    public static final class Failure {
        final String text;
        /** One of the FIX_* values. */
        final String fix;
        final String detail;

        /**
         * A null detail is stored as the empty string, so code that reads it can append it without
         * a null check; text and fix are kept as given.
         */
        public Failure(String text, String detail, String fix) {
            this.text = text;
            this.detail = detail == null ? "" : detail;
            this.fix = fix;
        }
    }

    /** Picks the reason a tool stopped from its output: a "[RED] ..." line, or the final exception
     * line of a traceback. */
    public static final class StopReason {
        /**
         * Matches a whole line made of a dotted name ending in Error, Exception, Exit or
         * Interrupt, optionally followed by a colon, a space and a message, such as "ValueError:
         * bad value" or "KeyboardInterrupt".
         */
        private static final Pattern EXCEPTION = Pattern.compile(
                "^(?:[A-Za-z_][A-Za-z0-9_]*\\.)*[A-Za-z_][A-Za-z0-9_]*"
                        + "(?:Error|Exception|Exit|Interrupt)(?::\\s.*)?$");
        /**
         * True from a traceback header until a "[RED] " line or a matching exception line, so the
         * frame lines in between are skipped.
         */
        private boolean inTrace;
        /** The latest "[RED] ..." line, or the exception line that ended a traceback. */
        volatile String reason;

        /** Feeds one line; returns true only for a "[RED] ..." line. */
        public boolean line(String line) {
            // A "[RED] " line always replaces the reason and closes any open traceback, so a later
            // exception line counts only after a new traceback header.
            if (line.startsWith("[RED] ")) {
                reason = line;
                inTrace = false;
                return true;
            }
            if (line.startsWith("Traceback (most recent call last):")) {
                inTrace = true;
            } else if (inTrace && EXCEPTION.matcher(line).matches()) {
                // Only a matching line inside a traceback is kept, so exception-like text in
                // ordinary output leaves the reason alone.
                reason = line;
                inTrace = false;
            }
            return false;
        }
    }

    /** The Build all button label with its range in minutes. */
    public static String buildAllLabel(int[] rangeMinutes) {
        // Reads the lower and upper minutes from the first two entries: {20, 40} gives "Build all
        // (about 20-40 min)".
        return "Build all (about " + rangeMinutes[0] + "-" + rangeMinutes[1] + " min)";
    }

    /** Suffix for a job that has not reported for a while; empty under a minute. */
    public static String quietText(long seconds) {
        if (seconds < 60) {
            return "";
        }
        // Whole minutes only, rounded down: 125 s gives 2 min.
        long minutes = seconds / 60;
        if (minutes < 60) {
            return Words.s("prepare_still_working_last_update", " \u00b7 still working, last update ")
                    + minutes + " min ago";
        }
        // From an hour on, hours and zero-padded minutes: 3725 s is 62 min, shown as "1 h 02 min".
        return String.format(Locale.getDefault(),
                " \u00b7 still working, last update %d h %02d min ago",
                minutes / 60, minutes % 60);
    }

    /** Lower-cases the first letter, with Locale.ROOT so the device language does not change it. */
    public static String lower(String text) {
        // An empty text is returned unchanged because substring(0, 1) would throw on it; only the
        // first character changes, so "Copying code" becomes "copying code".
        return text.isEmpty() ? text : text.substring(0, 1).toLowerCase(Locale.ROOT) + text.substring(1);
    }

    /** Upper-cases the first letter, with Locale.ROOT so the device language does not change it. */
    public static String capital(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT)
                + text.substring(1);
    }

    /** Explains preparing the code only, with the time estimate of the full shader set. */
    public static String codeOnlyText(String fullSetEstimate) {
        // The quoted checkbox name comes from ALSO_SHADERS, so the sentence names the same text
        // the checkbox shows; the estimate is put in as given.
        return Words.s("prepare_the_app_rewrites_the_game",
                "The app rewrites the game's code (a few minutes), then the game plays. It builds shaders while you play, so the first minutes in a new place may stutter.\n\n")
                + Words.s("prepare_the_whole_set_of_shaders",
                "The whole set of shaders is optional: tick \"") + ALSO_SHADERS()
                + Words.s("prepare_to_translate_it_in_the",
                "\" to translate it in the same job (") + fullSetEstimate
                + Words.s("prepare_best_on_the_charger_or",
                ", best on the charger), or do it later with Build all on the game's page.");
    }

    /** Label of the checkbox that adds the full shader set. */
    public static String ALSO_SHADERS() {
        return Words.s("prepare_also_build_all_shaders_now",
                "Also build all shaders now");
    }

    public static String CHECKING_SHADERS() {
        return Words.s("prepare_ready_u00b7_checking_shaders_u2026",
                "Ready \u00b7 checking shaders\u2026");
    }

    public static String SHADERS_UP_TO_DATE() {
        return Words.s("prepare_shaders_up_to_date",
                "Shaders up to date");
    }

    public static String SKIP_SHADERS() {
        return Words.s("prepare_finish_without_shaders",
                "Finish without shaders");
    }

    public static String SKIP_SHADERS_TEXT() {
        return Words.s("prepare_or_finish_with_the_game",
                "Or finish with the game's code only: the game then plays and builds its shaders while you play; Build all on its page makes the whole set later.");
    }

    /** The code-only ready screen line. */
    public static String READY_CODE_ONLY() {
        return Words.s("prepare_ready_to_play_it_builds",
                "Ready to play. It builds shaders while you play.");
    }

    public static String READY_OLDER() {
        return Words.s("prepare_ready_u00b7_older_shaders", "Ready \u00b7 older shaders");
    }

    /** Recommends building all shaders now; the second sentence depends on whether missing
     * shaders are built while playing or the older shaders are used. */
    public static String recommendText(String fullSetEstimate, boolean compiledFirst) {
        // The estimate goes in as the %1$s argument of the first sentence, and compiledFirst picks
        // the second sentence.
        return Words.s("prepare_recommended_build_all_shaders",
                "Recommended: build all shaders now for smoother play (%1$s, best on the charger).",
                fullSetEstimate) + " "
                + (compiledFirst
                        ? Words.s("prepare_you_can_play_now_built_as_you_play",
                        "You can play now; missing shaders are built as you play.")
                        : Words.s("prepare_you_can_play_now_older",
                        "You can play now on the older shaders."));
    }

    /** One progress line: the percent, then the shader counts, the step label and the number of
     * shaders reused. */
    public static String progressLine(long percent, boolean named, long completed, long total,
            String label, long reused) {
        // %% prints a literal percent sign, so 42 gives "42 %".
        StringBuilder line = new StringBuilder(String.format(Locale.getDefault(), "%d %%", percent));
        // Named steps show how many are left. Unnamed steps show "done of total" once something is
        // done, and only the total before that. For example, named with 300 of 1,000 done gives
        // "700 shaders left".
        if (total > 0) {
            if (named) {
                // max with 0 keeps the left count from going negative when completed runs past
                // total.
                line.append(String.format(Locale.getDefault(), "  \u00b7  %,d shaders left",
                        Math.max(0L, total - completed)));
            } else if (completed > 0) {
                line.append(String.format(Locale.getDefault(), "  \u00b7  %,d of %,d shaders",
                        completed, total));
            } else {
                line.append(String.format(Locale.getDefault(),
                        "  \u00b7  %,d shaders to make", total));
            }
        } else if (reused > 0) {
            // The translation step reused everything: say that plainly instead of
            // a misleading «0 of 0 shaders translated».
            line.append(Words.s("prepare_shaders_up_to_date_nothing",
                    "  \u00b7  shaders up to date: nothing to translate"));
        }
        // The step label is added only for named steps, and only when it has text.
        if (named && label != null && !label.isEmpty()) {
            line.append("  \u00b7  ").append(label);
        }
        // The reused note needs a total; with no total, the up-to-date text above already says it.
        if (reused > 0 && total > 0) {
            // Shaders kept from before and not made again.
            line.append(String.format(Locale.getDefault(),
                    "  \u00b7  the other %,d are reused", reused));
        }
        return line.toString();
    }

    /** A headline with an optional detail and note. */
    public static String withNote(String headline, String detail, String note) {
        // Each part is added only when it is non-null and non-empty, so ("Copying", "", "slow")
        // gives "Copying · slow".
        StringBuilder out = new StringBuilder(headline);
        if (detail != null && !detail.isEmpty()) {
            out.append(": ").append(detail);
        }
        if (note != null && !note.isEmpty()) {
            out.append(" \u00b7 ").append(note);
        }
        return out.toString();
    }

    /** The file count of a step, with the percent done inside a large file when there is one. */
    public static String countText(boolean named, long completed, long total, String detail) {
        // head stays empty without a positive total, and the result can then be just the
        // inside-file part, or empty.
        String head = "";
        if (total > 0) {
            // Named steps get "3 of 10 files", with "file" for a total of 1; unnamed steps get "3
            // / 10".
            head = String.format(Locale.getDefault(),
                    named ? "%,d of %,d " + (total == 1 ? "file" : "files") : "%,d / %,d",
                    completed, total);
        }
        // detail is the percent done inside one large file, when known.
        String inside = "";
        // Only a bare percent such as "45%" counts, and it becomes "45 % of a large file"; any
        // other detail is dropped.
        if (detail != null && detail.matches("\\d+%")) {
            inside = detail.replace("%", " %") + " of a large file";
        }
        if (head.isEmpty()) {
            return inside;
        }
        // Both parts give, for example, "3 of 10 files (45 % of a large file)".
        return inside.isEmpty() ? head : head + " (" + inside + ")";
    }

    /** A step name with its count and the percent done inside a large file. */
    public static String stepCountText(String what, boolean named, long completed, long total, String detail) {
        // head carries its own leading separator, a colon for named steps and a space otherwise,
        // so it joins straight onto what.
        String head = "";
        if (named) {
            if (total > 0) {
                head = String.format(Locale.getDefault(), ": %,d of %,d %s",
                        completed, total, total == 1 ? "file" : "files");
            }
        } else if (total > 1) {
            head = String.format(Locale.getDefault(), " %,d / %,d", completed, total);
        } else if (total == 1 || completed == 0) {
            // An unnamed step with a single file, or with nothing done yet, shows no count.
            head = "";
        } else {
            // Reached only when the step is unnamed, the total is 0 or less and completed is not
            // 0; it shows the bare count, such as " 12".
            head = String.format(Locale.getDefault(), " %,d", completed);
        }
        String inside = "";
        if (detail != null && detail.matches("\\d+%")) {
            // The percent done inside one large file.
            inside = " (" + detail.replace("%", " %") + " of a large file)";
        }
        // For example, ("Copying", true, 3, 10, "45%") gives "Copying: 3 of 10 files (45 % of a
        // large file)".
        return what + head + inside;
    }

    /** A failure nothing in the app can fix; the text is shown as given. */
    public static Failure notIncluded(String text) {
        return new Failure(text, "", FIX_NONE);
    }

    /** The step stopped because of an error in the app itself. */
    public static Failure crashed(String what, String note) {
        // The step name opens the sentence and note becomes the detail; FIX_RETRY matches the
        // Retry that the sentence asks for.
        return new Failure(what + Words.s("prepare_stopped_because_of_an_error",
                " stopped because of an error in the app. Tap Retry. If it stops again, Details has the error."),
                note, FIX_RETRY);
    }

    /** The step was killed by the system the given number of times. */
    public static Failure killed(String what, int times, String gigabytes) {
        // times and gigabytes are joined as given: 3 and "6" give "... stopped by Android 3 times
        // ... up to 6 GB) ...". The detail stays empty.
        return new Failure(what + Words.s("prepare_was_stopped_by_android", " was stopped by Android ")
                + times
                + Words.s("prepare_times_most_likely_for_lack",
                " times, most likely for lack of memory (it needs up to ") + gigabytes
                + Words.s("prepare_gb_close_other_apps_then", " GB). Close other apps, then tap Retry."),
                "", FIX_RETRY);
    }

    /** A tool ended with an exit code; its reason line picks the text and the fix. */
    public static Failure toolStopped(String step, int exitCode, String reason, String log) {
        // Strips the "[RED]" prefix and the whitespace after it, so the check below can test how
        // the tool's own text starts.
        String cause = reason == null ? "" : reason.replaceFirst("^\\[RED\\]\\s*", "").trim();
        // The detail puts the step and exit code first, then the cause and the log path on their
        // own lines when present, such as "Build: exit code 1\nMemoryError".
        String detail = step + ": exit code " + exitCode
                + (cause.isEmpty() ? "" : "\n" + cause)
                + (log != null ? "\nLog: " + log : "");
        String stopped = step + " stopped.";
        // The checks run in order and the first match wins. The translator mismatch comes first
        // and gets FIX_UPDATE, since its text says retrying will not help.
        if (cause.startsWith(XLATE_MISMATCH)) {
            return new Failure(stopped + " " + XLATE_MISMATCH_TEXT(), detail, FIX_UPDATE);
        }
        // 137 is the exit code of a process killed with SIGKILL.
        if (cause.contains("MemoryError") || cause.contains("out of memory") || exitCode == 137) {
            return new Failure(stopped + Words.s("prepare_the_phone_ran_out_of",
                    " The phone ran out of memory. Close other apps, then tap Retry."), detail, FIX_RETRY);
        }
        if (cause.contains("No space left") || cause.contains("ENOSPC")) {
            return new Failure(stopped + Words.s("prepare_the_storage_is_full_free",
                    " The storage is full. Free some space, then tap Retry."), detail, FIX_RETRY);
        }
        // A failed library build is the only cause here that gets FIX_ANYWAY, which lets the user
        // go on and make the library without those shaders.
        if (cause.contains("did not build: no library written")) {
            return new Failure(stopped + Words.s("prepare_some_shaders_could_not_be",
                    " Some shaders could not be translated, so no shader library was made. Try anyway makes it without them (those parts may not show)."),
                    detail, FIX_ANYWAY);
        }
        // The same tool line that MISSING reads the counts from.
        if (cause.contains("are not in the package")) {
            return new Failure(stopped + Words.s("prepare_your_dump_s_shaders_are_2",
                    " Your dump's shaders are not the ones this app expects for this game version. If you dumped the game again, tap Retry."),
                    detail, FIX_RETRY);
        }
        // Any other cause gets a general retry sentence; the cause still stays in the detail.
        return new Failure(stopped + Words.s("prepare_tap_retry_if_it_stops",
                " Tap Retry. If it stops again, Details has the log."), detail, FIX_RETRY);
    }

    /** The detail to show for a stopped step: the reason line when asked for, else the detail. */
    public static String failedDetail(String detail, String reason, boolean useReason) {
        // With useReason the reason is returned as it is, even when empty, whereas failedText
        // falls back on an empty reason.
        if (useReason) {
            return reason;
        }
        return detail;
    }

    /** The text for a stopped step: the reason when asked for and known, else a general line. */
    public static String failedText(String step, String reason, boolean useReason) {
        // An empty reason falls back on the general line. The step is passed through lower so it
        // reads mid-sentence: "Copying code" gives "Preparing stopped while copying code. ...".
        if (useReason && !reason.isEmpty()) {
            return reason;
        }
        return Words.s("prepare_preparing_stopped_while", "Preparing stopped while ") + lower(step)
                + Words.s("prepare_tap_retry_details_says_why", ". Tap Retry. Details says why.");
    }

    /** Reads the missing and total shader counts from the tool's line, or null when it is
     * another line. */
    public static long[] missingShaders(String line) {
        // find rather than matches: the pattern is anchored only at the start, so any text after
        // "without them" is allowed.
        Matcher matcher = MISSING.matcher(line);
        if (matcher.find()) {
            // Both groups hold digits only, so parsing can fail only on a count beyond the long
            // range.
            return new long[] { Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)) };
        }
        return null;
    }

    /** Shaders missing from this game version; name is where all of them are. */
    public static String missingShadersText(long missing, long total, String name) {
        // Locale.US keeps comma grouping whatever the device language, giving for example "1,200
        // of its 5,181 shaders ...".
        return String.format(Locale.US,
                "%,d of its %,d shaders are not in this game version, so some things may not draw. All of them are in %s.",
                missing, total, name);
    }

    /** Why the pack has to be prepared. */
    public static String needsPreparing(boolean unreadable, boolean codeUnfinished, boolean interrupted) {
        // The checks go interrupted, then codeUnfinished, then unreadable, so when several are
        // true only the first one's sentence shows; when none is true, there is no pack yet.
        if (interrupted) {
            return Words.s("prepare_preparing_was_not_finished_tap",
                    "Preparing was not finished. Tap Continue to go on where it stopped.");
        }
        if (codeUnfinished) {
            return Words.s("prepare_the_pack_s_game_code",
                    "The pack's game code was left unfinished. Prepare finishes it (a few minutes; shaders are kept).");
        }
        if (unreadable) {
            return Words.s("prepare_the_pack_cannot_be_read", "The pack cannot be read. Prepare makes it again.");
        }
        return Words.s("prepare_no_pack_yet_prepare_makes", "No pack yet. Prepare makes one from your dump.");
    }

    /** Why retrying does not help when the translator does not match its own tools. */
    public static String XLATE_MISMATCH_TEXT() {
        return Words.s("prepare_this_app_build_s_shader_transl",
                "This app build's shader translator does not match its own tools, so retrying will not help. Install the latest release ")
                + Words.s("prepare_of_the_app_or_report", "of the app, or report this with the log from Details.");
    }

    /** What going on past a failed check risks. */
    public static String ANYWAY_WARNING() {
        return Words.s("prepare_this_goes_on_without_the_check",
                "This goes on without the check that stopped it. The game may not start, may crash, or may draw parts wrongly or not at all. ")
                + Words.s("prepare_it_has_not_been_tested",
                "It has not been tested this way. Your dump and saves are not changed.");
    }

    public static String UNSUPPORTED_WARNING() {
        return Words.s("prepare_this_version_is_not_supported",
                "This version is not supported: the app has the shaders and fixes of the supported version only, so parts of the picture are likely to be missing, ")
                + Words.s("prepare_and_the_game_may_not",
                "and the game may not start or may crash. Bug reports for it can't be fixed. Your dump and saves are not changed.");
    }

    /** Keeping the shaders already translated, with a count when the total is known. */
    public static String keepText(long translated, long missing) {
        // The count appears only when missing is positive, and translated is capped at missing:
        // 900 and 800 give ": 800 of 800".
        return Words.s(
                "prepare_keeping_the_shaders_already_transl", "Keeping the shaders already translated")
                + (missing > 0 ? String.format(Locale.getDefault(),
                ": %,d of %,d", Math.min(translated, missing), missing) : "");
    }

    public static String LAYER_FIRST_RUN() {
        return Words.s("prepare_shaders_build_as_you_play_the",
                "Shaders build as you play. The first start can show a black or half-empty picture for several minutes, ")
                + Words.s("prepare_longest_in_a_big_game",
                "longest in a big game (it starts with the title and intro, then each new place): the phone is making the first shaders and gets warm, so keep it charging. ")
                + Words.s("prepare_a_label_at_the_top",
                "A label at the top shows the progress, and later starts are much faster because the shaders are kept. ")
                + Words.s("prepare_build_all_on_the_game_2",
                "Build all on the game's page makes the whole set now, and Import a library there takes one built on a computer.");
    }

    /** Row title with the number of shaders built while playing. */
    public static String layerRowTitle(int built) {
        return String.format(Locale.US, "Shaders: built while playing (%,d built)", built);
    }

    public static String OLDER_LAYER_TITLE() {
        return Words.s("prepare_shaders_older_built_while_playing", "Shaders: older, built while playing");
    }

    public static String OLDER_NO_DUMP() {
        return Words.s("prepare_the_game_plays_with_the_shader",
                "The game plays with the shaders it has, of an older version. This game's file is not one the phone can prepare, so the new ones come from a computer: ")
                + Words.s("prepare_build_them_there_scripts_pack",
                "build them there (scripts/pack_android.py) and add the library with Import a library.");
    }

    /**
     * name and expected are placed in the sentence as given, with expected in parentheses. note
     * becomes the detail, and FIX_ANYWAY matches the Try anyway that the sentence offers.
     */
    public static Failure shadersDiffer(String name, String expected, String note) {
        return new Failure(Words.s("prepare_your_dump_s_shaders_are",
                "Your dump's shaders are not the ones this app knows for ") + name + " ("
                + expected + Words.s("prepare_the_dump_may_be_incomplete",
                "). The dump may be incomplete or modified: dump the game again ")
                + Words.s("prepare_and_tap_retry_or_try", "and tap Retry, or Try anyway."),
                note, FIX_ANYWAY);
    }

    /**
     * Joins three parts: a fixed first sentence; a note about the kept shaders, only when
     * compiledFirst is false; and either the Update shaders route or the computer import, chosen
     * by fullAvailable.
     */
    public static String olderLayerText(boolean compiledFirst, boolean fullAvailable) {
        return Words.s("prepare_the_game_plays_now_on",
                "The game plays now on its older shaders; those it needs and the library lacks are built while you play. ")
                + (compiledFirst ? ""
                        : Words.s("prepare_the_ones_it_has_stay",
                        "The ones it has stay as they were made; Update shaders makes them all again with this version. "))
                + (fullAvailable
                        ? Words.s("prepare_update_shaders_builds_the_whole",
                        "Update shaders builds the whole set now, which takes a while: keep the phone charging. Later: the game page \u203a Storage \u203a Prepare again.")
                        : Words.s("prepare_the_whole_set_can_come",
                        "The whole set can come from a computer with Import a library."));
    }
}
