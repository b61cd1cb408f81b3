/*
 * Reduces a screen size to a width:height ratio string for the game. It returns null when no ratio
 * should be passed: the size is missing, or it lies within 4% of 16:9. tall() reads such a string
 * back, keeps only shapes narrower than 16:9 and widens anything narrower than square to 1:1.
 */
package dev.daltavik.android;

/** The screen shape a game is asked to render at, as a reduced {@code width:height} ratio. */
final class ScreenShape {
    /** The profile's choice field. */
    static final String CHOICE = "screen";

    /** How close to 16:9 (relatively) a screen counts as 16:9. */
    static final double NEAR_169 = 0.04;
    /** The narrowest and widest ratios handed on; past them the bound's ratio is used. */
    static final double MIN = 0.8;
    static final double MAX = 3.99;

    private ScreenShape() {}

    /** The ratio for a {@code width}x{@code height} screen, or null when the geometry is missing or the screen
     *  is near enough 16:9. {@code landscape} turns a portrait size into its landscape twin first. Ratios past
     *  the bounds give "4:5" or "399:100". */
    public static String ratio(int width, int height, boolean landscape) {
        if (width <= 0 || height <= 0) return null;
        if (landscape && width < height) {
            int short_ = width;
            width = height;
            height = short_;
        }
        double aspect = width / (double) height;
        // Relative distance from 16:9: 2400x1080 gives 2.222/1.778, about 1.25, so a ratio is
        // passed; 1280x736 gives about 0.978, within 0.04, so null.
        if (Math.abs(aspect / (16.0 / 9.0) - 1.0) < NEAR_169) return null;
        if (aspect < MIN) return "4:5";
        if (aspect > MAX) return "399:100";
        int d = gcd(width, height);
        // 2400x1080 has a gcd of 120, giving "20:9".
        return width / d + ":" + height / d;
    }

    /** A ratio narrower than 16:9 as it is, "1:1" for one narrower than square, null for 16:9 or wider. */
    public static String tall(String ratio) {
        if (ratio == null) return null;
        int colon = ratio.indexOf(':');
        // Expects a "w:h" string with a colon, as ratio() produces; "20:9" is 2.22, not narrower,
        // so null, while "4:3" stays "4:3" and "4:5" becomes "1:1".
        double aspect = Double.parseDouble(ratio.substring(0, colon))
                / Double.parseDouble(ratio.substring(colon + 1));
        if (aspect >= 16.0 / 9.0) return null;
        return aspect < 1 ? "1:1" : ratio;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
