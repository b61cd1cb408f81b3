/*
 * Builds the texts of the shader compiling screen from the int triple that parse returns. count,
 * fraction and left read the done, total and seconds-left entries of that array. parse caps done
 * at total and turns any negative seconds into -1, which left then shows as the time still being
 * worked out.
 */
package dev.daltavik.android;

import java.util.Locale;

/** Texts of the shader compiling screen, from a "done total seconds-left" progress triple. */
final class PrepareScreen {
    private PrepareScreen() {}

    public static String title() {
        return "Compiling shaders";
    }

    public static String skip() {
        return "Skip";
    }

    public static String skipNote() {
        return "The game starts now and may stutter while the rest compiles.";
    }

    public static String note() {
        return "This happens once for each GPU driver, after the game or the driver changes. "
                + "Later starts skip it.";
    }

    /** The count part, e.g. "812 of 5181". */
    public static String count(int[] progress) {
        return String.format(Locale.US, "%,d of %,d", progress[0], progress[1]);
    }

    /** Progress bar fraction, 0 while there is no progress or no total yet. */
    public static float fraction(int[] progress) {
        // Float division, so 812 of 5181 gives about 0.157; the guard keeps a zero total from
        // being divided by.
        return progress == null || progress[1] <= 0 ? 0f
                : (float) progress[0] / progress[1];
    }

    /** The remaining-time part next to the count string. */
    public static String left(int[] progress) {
        int sec = progress[2];
        if (sec < 0) {
            return "Working out the time left";
        }
        if (sec < 10) {
            return "Almost done";
        }
        // From 10 to 59 seconds the value is rounded up to a multiple of 5: 41 gives (45 / 5) * 5
        // = 45, and 45 stays 45.
        if (sec < 60) {
            // Rounded up to 5 s so the digits stay steady.
            return "About " + ((sec + 4) / 5 * 5) + " s left";
        }
        // Rounds to the nearest minute: 89 s gives (89 + 30) / 60 = 1 min, and 90 s gives 2.
        return "About " + ((sec + 30) / 60) + " min left";
    }

    /** Parses a "done total seconds-left" line, or null when it is missing or malformed. */
    public static int[] parse(String line) {
        if (line == null) {
            return null;
        }
        // trim and a split on runs of whitespace let extra spaces or tabs through; any count of
        // fields other than three is rejected.
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 3) {
            return null;
        }
        try {
            int done = Integer.parseInt(parts[0]);
            int total = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);
            if (total <= 0 || done < 0) {
                return null;
            }
            // done is capped at total so fraction never passes 1: "5200 5181 12" becomes {5181,
            // 5181, 12}.
            return new int[] { Math.min(done, total), total, seconds >= 0 ? seconds : -1 };
        } catch (NumberFormatException error) {
            return null;
        }
    }
}
