/*
 * The picture size steps and the picture's rectangle on the game view. A size is the percentage
 * of the fitted picture's edge that stays visible: SIZES lists the steps a user can pick, size
 * snaps any stored value to the nearest step (100 stays 100), and choiceOfSize / sizeOfChoice
 * convert between a step's index and its percentage. rect fits the picture to its aspect (or
 * stretches it over the view), shrinks it to the size and places it in the free space.
 */
package dev.daltavik.android;

final class PictureFit {
    private PictureFit() {}

    /** Visible-area steps in percent, smallest first; the last is the full picture. */
    private static final int[] SIZES = {80, 85, 90, 95, 100};

    /** The highest index: SIZES holds steps() + 1 entries. */
    static int steps() {
        return SIZES.length - 1;
    }

    /** The step nearest to pct; on a tie the larger one. */
    static int size(int pct) {
        return SIZES[choiceOfSize(pct)];
    }

    static int choiceOfSize(int pct) {
        int best = steps();
        for (int i = 0; i < SIZES.length; i++)
            if (Math.abs(SIZES[i] - pct) < Math.abs(SIZES[best] - pct)) best = i;
        return best;
    }

    /** The percentage of an index, which is held within 0..steps(). */
    static int sizeOfChoice(int index) {
        return SIZES[Math.max(0, Math.min(steps(), index))];
    }

    /**
     * x, y, width and height of the picture as fractions of a w by h view. Fitted, the picture
     * keeps aspect (width / height) and touches two edges of the view; stretched, it fills the
     * view. Both are then scaled by sizePct, and placeX / placeY (0 to 1) say where it stands
     * in the space that is left on each axis: 0.5 centres it.
     */
    static float[] rect(int w, int h, float placeX, float placeY, boolean stretch, int sizePct, float aspect) {
        float pw = 1f, ph = 1f;
        if (!stretch && w > 0 && h > 0 && aspect > 0) {
            float view = (float) w / h;
            if (view > aspect) pw = aspect / view;
            else ph = view / aspect;
        }
        float scale = sizePct / 100f;
        pw *= scale;
        ph *= scale;
        return new float[] {(1f - pw) * placeX, (1f - ph) * placeY, pw, ph};
    }
}
