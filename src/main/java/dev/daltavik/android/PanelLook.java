/*
 * The in-game panel's size and text size are steps of arr_panel_look (small to large, 1 the
 * default). Prefs passes both through of on read and write, and callers index that array with
 * the result, so a value beyond either end is held at that end.
 */
package dev.daltavik.android;

final class PanelLook {
    private PanelLook() {}

    /** Number of steps: the entries of arr_panel_look. */
    static final int STEPS = 3;

    static int of(int scale) {
        return Math.max(0, Math.min(STEPS - 1, scale));
    }
}
