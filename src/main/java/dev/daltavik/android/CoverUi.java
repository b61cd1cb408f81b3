/*
 * Passes play-screen cover actions on to Covers; only reset adds a step, refreshing the activity
 * after the delete.
 */
package dev.daltavik.android;

/**
 * What play screens need of the cover actions. The picking and deleting
 * stay {@link Covers}'s.
 */
final class CoverUi {
    private CoverUi() {}

    /** Whether {@link Covers} has a cover for the game. */
    public static boolean has(MainActivity a, Game g) { return Covers.has(a, g); }

    /**
     * Passes an empty callback, so nothing here runs when a pick ends.
     */
    public static void start(MainActivity a, Game g) { Covers.pick(a, g, () -> {}); }

    /** Deletes the game's cover and refreshes the activity. */
    public static void reset(MainActivity a, Game g) {
        Covers.delete(a, g);
        a.refresh();
    }
}
