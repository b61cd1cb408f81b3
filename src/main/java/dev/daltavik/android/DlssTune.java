/*
 * Maps the indices chosen for a game's mode, clarity, sharpness and screen scaling onto
 * environment lines, and supplies the localized labels for those choices. Each index goes through
 * clamp, so an out-of-range value falls back to a default instead of failing. lines works on three
 * levels: the clarity and sharpness lines alone, a legacy set that adds mode and present flags
 * through presentOf, and a newer set that also names DM_VK_PRESENT_SCALE from a screen method.
 * ctlLines builds on the newest level and makes sure the scale line is always present.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// A game's upscaler settings, turned into the DM_VK_* environment lines.
final class DlssTune {
    /**
     * Mode indices follow MODE_NAMES, and index 2, bilinear, has no named constant.
     */
    static final int MODE_GSR2 = 0, MODE_FSR1 = 1, MODE_DEFAULT = MODE_GSR2, MODE_FSR3 = 3;
    static final int CLARITY_DEFAULT = 2;
    static final int SHARP_DEFAULT = 3; // index into SHARPS: 15

    static final String[] MODE_NAMES = {
            "GSR 2 (smooth images)", "FSR 1 (sharp, fast)", "Bilinear (fastest, softest)", "FSR 3.1 (sharp, steady)"
    };
    // the DM_VK_DLSS value each mode maps onto
    static final int[] MODE_DLSS = {3, 2, 1, 4};

    static final String[] CLARITY_NAMES = {"Steadiest", "Steady", "Balanced", "Clear", "Clearest"};
    static final String[] CLARITY_NOTES = {"", "", "", "", " (may flicker in combat)"};

    /**
     * These are the sharpness steps; callers pass an index into this array, not the value itself.
     */
    static final int[] SHARPS = {0, 5, 10, 15, 20, 25, 30};

    /**
     * Returns value only when it lies in 0 to length-1. For example, clamp(7, 5, 2) gives 2 and
     * clamp(-1, 5, 2) also gives 2.
     */
    public static int clamp(int value, int length, int fallback) {
        if (value < 0 || value >= length) return fallback;
        return value;
    }

    /**
     * Builds the localized clarity label, and only index 4 gets the flicker note appended.
     */
    public static String clarityName(int i) {
        String[] names = {
            Words.s("game_clarity_steadiest", "Steadiest"),
            Words.s("game_clarity_steady", "Steady"),
            Words.s("game_clarity_balanced", "Balanced"),
            Words.s("game_clarity_clear", "Clear"),
            Words.s("game_clarity_clearest", "Clearest")
        };
        String note = i == 4 ? Words.s("game_clarity_may_flicker", " (may flicker in combat)") : "";
        return names[i] + note;
    }

    /**
     * Gives one label per clarity step, sized by CLARITY_NAMES so that the two lists match.
     */
    public static String[] clarityNames() {
        String[] out = new String[CLARITY_NAMES.length];
        for (int i = 0; i < out.length; i++) out[i] = clarityName(i);
        return out;
    }

    static final String[] SCREEN_NAMES = {
            "Nearest neighbor", "Bilinear", "Bicubic", "FSR 1", "SGSR 1", "Device (power saving)"
    };
    /**
     * Runs parallel to SCREEN_NAMES, and the chosen key is written as DM_VK_PRESENT_SCALE.
     */
    static final String[] SCREEN_KEYS = {"nearest", "bilinear", "bicubic", "fsr1", "sgsr1", "device"};
    static final int SCREEN_NEAREST = 0, SCREEN_BILINEAR = 1, SCREEN_BICUBIC = 2,
            SCREEN_FSR1 = 3, SCREEN_SGSR1 = 4, SCREEN_DEVICE = 5;
    // the legacy screen choice: its count and default
    static final int UPSCALER_COUNT = 5, UPSCALER_DEFAULT = 4;

    // with a valid screen method, or a legacy choice that maps onto SGSR 1, the lines
    // also name the present scale
    public static List<String> lines(int mode, int clarity, int sharp, int screen, float screenSharp, Integer plane) {
        // Uses the legacy lines when there is no valid plane and the legacy choice does not map to
        // SGSR 1. A null plane with legacy 4, or with any out-of-range legacy value, still takes
        // the path below and gets DM_VK_PRESENT_SCALE=sgsr1.
        if (!screenValid(plane) && screenOf(screen) != SCREEN_SGSR1)
            return lines(mode, clarity, sharp, screen, screenSharp);
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        // A valid plane wins over the legacy choice.
        int method = screen(plane, screen);
        List<String> lines = new ArrayList<>();
        lines.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        lines.addAll(DlssTune.lines(clarity, sharp));
        lines.add("DM_VK_FSR=" + (method == SCREEN_FSR1 ? 1 : 0));
        // screenSharp is joined through Float.toString, so 0.2f prints as 0.2.
        lines.add("DM_VK_FSR_SHARP=" + screenSharp);
        lines.add("DM_VK_PRESENT_NEAREST=" + (method == SCREEN_NEAREST ? 1 : 0));
        lines.add("DM_VK_PRESENT_SCALE=" + SCREEN_KEYS[method]);
        return lines;
    }

    public static List<String> lines(int mode, int clarity, int sharp, int screen, float screenSharp) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        // Legacy 0 gives nearest, 1 and 3 give bilinear, and 2, 4 or an out-of-range value give
        // FSR. So legacy 2 yields DM_VK_FSR=1.
        int present = presentOf(screen);
        List<String> lines = new ArrayList<>();
        lines.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        lines.addAll(DlssTune.lines(clarity, sharp));
        lines.add("DM_VK_FSR=" + (present == PRESENT_FSR ? 1 : 0));
        lines.add("DM_VK_FSR_SHARP=" + screenSharp);
        lines.add("DM_VK_PRESENT_NEAREST=" + (present == PRESENT_NEAREST ? 1 : 0));
        return lines;
    }

    public static List<String> lines(int clarity, int sharp) {
        // Sharp index 3 gives 15, which becomes DM_VK_DLSS_SHARP=15 and DM_VK_FSR3_SHARP=0.50
        // (15/30). Locale.ROOT keeps the decimal point a dot whatever the device locale is.
        int sharpInt = SHARPS[clamp(sharp, SHARPS.length, SHARP_DEFAULT)];
        return Arrays.asList(
                "DM_VK_GSR2_CLARITY=" + clamp(clarity, CLARITY_NAMES.length, CLARITY_DEFAULT),
                "DM_VK_DLSS_SHARP=" + sharpInt,
                String.format(Locale.ROOT, "DM_VK_FSR3_SHARP=%.2f", sharpInt / 30.0f)
        );
    }

    // what presentOf returns for a legacy screen choice
    static final int PRESENT_FSR = 0, PRESENT_BILINEAR = 1, PRESENT_NEAREST = 2;

    // the lines always name the present scale, empty when the chain sets none
    public static List<String> ctlLines(int mode, int clarity, int sharp, int screen, float screenSharp, Integer plane) {
        // Only the legacy path leaves out the scale line, so the empty line is added in exactly
        // that case.
        List<String> out = new ArrayList<>(lines(mode, clarity, sharp, screen, screenSharp, plane));
        boolean hasPlane = out.stream().anyMatch(l -> l.startsWith("DM_VK_PRESENT_SCALE="));
        if (!hasPlane) out.add("DM_VK_PRESENT_SCALE=");
        return out;
    }

    public static boolean screenValid(Integer screen) {
        return screen != null && screen >= 0 && screen < SCREEN_NAMES.length;
    }

    public static int screen(Integer screen, int legacyScreen) {
        if (screenValid(screen)) return screen;
        return screenOf(legacyScreen);
    }

    public static int screenOf(int legacyScreen) {
        // An out-of-range legacy value clamps to 4 and so maps to SGSR 1.
        switch (clamp(legacyScreen, 5, 4)) {
            case 0: return SCREEN_NEAREST;
            case 1: case 3: return SCREEN_BILINEAR;
            case 2: return SCREEN_FSR1;
            default: return SCREEN_SGSR1;
        }
    }

    public static int presentOf(int screen) {
        // Out-of-range values clamp to index 4, which lands in the FSR slot.
        switch (clamp(screen, 5, SCREEN_SGSR1)) {
            case 1: case 3: return DlssTune.PRESENT_BILINEAR;
            case 0: return DlssTune.PRESENT_NEAREST;
            default: return DlssTune.PRESENT_FSR; // the legacy FSR 1 and SGSR 1 choices ride the FSR slot
        }
    }

    /**
     * Index 0, whose value is 0, reads as the localized Off, and every other step shows its
     * number.
     */
    public static String sharpName(int i) {
        int v = SHARPS[i];
        if (v == 0) return Words.s("game_off", "Off");
        return String.valueOf(v);
    }

    public static String[] sharpNames() {
        String[] out = new String[SHARPS.length];
        for (int i = 0; i < out.length; i++) out[i] = sharpName(i);
        return out;
    }

    /**
     * Clarity applies only to GSR 2, which is also where an out-of-range mode ends up.
     */
    public static boolean showsClarity(int mode) {
        return clamp(mode, MODE_NAMES.length, MODE_DEFAULT) == MODE_DEFAULT;
    }

    /**
     * FSR 1 and FSR 3.1 get their own titles, while GSR 2, bilinear and out-of-range modes get the
     * temporal title.
     */
    public static String sharpTitle(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        if (m == MODE_FSR1) return Words.s("common_fsr_sharpness", "FSR sharpness");
        if (m == MODE_FSR3) return Words.s("game_sharpness", "Sharpness");
        return Words.s("game_temporal_sharpness", "Temporal sharpness");
    }

    /**
     * Every mode except bilinear (index 2) shows sharpness.
     */
    public static boolean showsSharp(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        return m == MODE_DEFAULT || m == MODE_FSR1 || m == MODE_FSR3;
    }

    // only FSR 1 on screen takes a screen sharpness
    public static boolean showsScreenSharp(int screen) {
        // The screen method index is compared as it stands, without clamping.
        return screen == SCREEN_FSR1;
    }
}
