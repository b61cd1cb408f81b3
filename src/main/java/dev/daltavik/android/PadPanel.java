/*
 * Index rules for the in-game panel on a pad. open keeps a stored "how the panel opens" mode
 * inside the entries of arr_pad_open (one mode per entry, 0 the default), since Prefs passes
 * every read and write through it and callers index that array with the result. tab steps the
 * settings tabs with L1/R1 and stops at either end.
 */
package dev.daltavik.android;

final class PadPanel {
    private PadPanel() {}

    /** Number of modes: the entries of arr_pad_open. */
    static final int MODES = 3;

    /** A known mode stays as it is; anything else becomes the default mode 0. */
    static int open(int mode) {
        return mode >= 0 && mode < MODES ? mode : 0;
    }

    /** The tab after stepping by delta, held within 0..count-1 (no wrap). */
    static int tab(int current, int delta, int count) {
        return Math.max(0, Math.min(count - 1, current + delta));
    }
}
