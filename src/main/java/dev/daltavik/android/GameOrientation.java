/*
 * Decides from a screen's pixel size and density factor whether a game stays in fixed landscape.
 * Only a large, near-square screen is released, and matching the window shape releases every
 * screen.
 */
package dev.daltavik.android;

/**
 * Which screens keep a game in fixed landscape.
 */
final class GameOrientation {

    /** The smallest width, in dp, from which a screen counts as large. */
    static final int LARGE_SW_DP = 600;

    /** The long to short side ratio below which a screen counts as near square. */
    static final float NEAR_SQUARE = 1.25f;

    private GameOrientation() {}

    /** Never fixed where the window shape is matched; else as below. */
    public static boolean fixedLandscape(int width, int height, float densityDp,
            boolean matchWindowShape) {
        if (matchWindowShape) return false;
        return fixedLandscape(width, height, densityDp);
    }

    /** Fixed unless the screen is both large and near square. */
    public static boolean fixedLandscape(int width, int height, float densityDp) {
        // Unknown sizes count as fixed
        if (width <= 0 || height <= 0 || densityDp <= 0f) return true;
        int shortPx = Math.min(width, height);
        int longPx = Math.max(width, height);
        // 1800×2000 px at 2.5 gives a short side of 720 dp and a ratio of 1.11, so the game is not
        // fixed. 1080×2400 at 2.75 gives about 393 dp, so it is fixed.
        return shortPx / densityDp < LARGE_SW_DP
                || (float) longPx / (float) shortPx >= NEAR_SQUARE;
    }
}
