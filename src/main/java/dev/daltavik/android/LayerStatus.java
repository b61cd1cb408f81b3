/*
 * Builds the status texts for shader building while playing and decides when a new build is due.
 * Every method works only from the counts and flags its caller passes in. label forms the full
 * line, shown trims it to the chosen label mode, panelLine forms the longer summary line, and
 * storageText explains a storage pause.
 */
package dev.daltavik.android;

import java.util.Locale;

final class LayerStatus {
    /**
     * Label modes read by shown: off hides the label unless paused, number shows only the waiting
     * count, and full shows the whole text.
     */
    static final int LABEL_OFF = 0;
    static final int LABEL_NUMBER = 1;
    static final int LABEL_FULL = 2;

    /**
     * Pause reason used when the quota is passed; panelLine matches it with equals to give storage
     * advice instead of the generic paused text.
     */
    static final String STORAGE = "storage";

    private LayerStatus() {
    }

    public static String SWITCH_NOTE() {
        return Words.s("game_applies_at_the_next_start_3", "Applies at the next start.");
    }

    /**
     * True only when work waits, nothing has given up, paused or passed the quota, no build runs,
     * and at least retryMs has passed since lastStart; with lastStart 0 the gap is nowMs itself.
     */
    public static boolean buildDue(
        int pending, boolean gaveUp, boolean overQuota, String paused,
        boolean building, long nowMs, long lastStart, long retryMs
    ) {
        return pending > 0 && !gaveUp && !overQuota && paused == null && !building
            && nowMs - lastStart >= retryMs;
    }

    /**
     * Returns null when nothing waits, and a pause outranks everything else. With no build running
     * and a countdown set, it gives the waiting text with the count and seconds. Otherwise it
     * gives LayerPending's text once built, or the starting text with the count. For example,
     * pending 3, retrySec 18 and building false give the waiting text with 3 and 18 s; a note is
     * appended after a middle dot.
     */
    public static String label(int pending, String paused, boolean built, boolean building, int retrySec, String note) {
        if (pending <= 0) {
            return null;
        }
        if (paused != null) {
            return LayerGuard.pausedText(paused) + " \u00b7 " + pending + " waiting";
        }
        String tail = note == null ? "" : " \u00b7 " + note;
        return !building && retrySec > 0
            ? Words.s("game_shader_build_waiting", "Shader build waiting (") + pending + Words.s("game_u00b7_next_try_in", ") \u00b7 next try in ") + retrySec
            + " s" + tail
            : (built ? LayerPending.text(pending) : Words.s("game_starting_shader_build", "Starting shader build (") + pending + ")") + tail;
    }

    /**
     * built stands in for both built and building, and retrySec 0 rules out the countdown.
     */
    public static String label(int pending, String paused, boolean built) {
        return label(pending, paused, built, built, 0, null);
    }

    public static String shown(
        int mode, int pending, String paused, boolean built,
        boolean building, int retrySec, String note
    ) {
        String full = label(pending, paused, built, building, retrySec, note);
        // A paused text is returned in every mode, so the number and off modes never hide a pause.
        if (full == null || paused != null || mode == LABEL_FULL) {
            return full;
        }
        if (mode == LABEL_NUMBER) {
            return Integer.toString(pending);
        }
        return null;
    }

    public static String panelLine(
        boolean backgroundOn, boolean bootSnapshot, int kept, int pending,
        String paused, boolean gaveUp
    ) {
        if (!backgroundOn) {
            return bootSnapshot
                ? Words.s("game_shaders_from_the_prepared_library", "Shaders: from the prepared library only (building while playing is off)")
                : Words.s("game_shaders_not_built_while_playing", "Shaders: not built while playing (off for this run)");
        }
        if (pending <= 0) {
            return bootSnapshot
                ? Words.s("game_all_shaders_ready", "All shaders ready")
                : String.format(Locale.US, "Shaders: built while playing \u00b7 %,d built \u00b7 none waiting", kept);
        }
        StringBuilder line = new StringBuilder(Words.s("game_shaders_built_while_playing", "Shaders: built while playing"));
        // The built count is left out only for a boot snapshot that has kept nothing yet.
        if (!bootSnapshot || kept > 0) {
            line.append(String.format(Locale.US, " \u00b7 %,d built", kept));
        }
        line.append(String.format(Locale.US, " \u00b7 %,d waiting", pending));
        // Giving up outranks any pause reason.
        if (gaveUp) {
            line.append(Words.s("game_stopped_the_shader_builder_could", " \u00b7 stopped (the shader builder could not run)"));
        } else if (STORAGE.equals(paused)) {
            line.append(" \u00b7 paused (storage: free space on the phone, or Import a library on the game's page)");
        } else if (paused != null) {
            line.append(" \u00b7 paused (").append(paused).append(")");
        }
        return line.toString();
    }

    /**
     * Sizes are shifted right by 20 to whole mebibytes, truncating, so 1,572,864,000 bytes shows
     * as 1,500 MB. The Build all hint appears only when canPreheat is true.
     */
    public static String storageText(long usedBytes, long spareBytes, boolean bootCached, boolean canPreheat) {
        return String.format(
            Locale.US,
            "Shader build paused: the phone is low on storage. The shaders built while "
                + "playing take %,d MB, and %,d MB is all the phone can spare now. ",
            usedBytes >> 20, spareBytes >> 20
        )
            + (bootCached
                ? Words.s("game_the_game_plays_with_its", "The game plays with its shader library meanwhile. ")
                : Words.s("game_until_there_is_room_what", "Until there is room, what the game asks for next is not built and may not show. "))
            + Words.s("game_free_space_on_the_phone", "Free space on the phone, or add the whole set with Import a library (one built on a computer)")
            + (canPreheat ? Words.s("game_or_build_all", " or Build all") : "")
            + Words.s("game_storage_u203a_shader_cache_built", ". Storage \u203a Shader cache built while playing frees this cache; it is then built again as you play.");
    }
}
