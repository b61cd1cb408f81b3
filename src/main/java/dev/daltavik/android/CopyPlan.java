/*
 * Pure checks used around copying a game into the app's storage: the games folder path, a
 * free-space test with a fixed reserve, path containment, file-name checks, size checks after a
 * copy, and the temporary .part name. Nothing touches the disk beyond building File paths. The
 * refusal strings are returned for callers to show.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

/**
 * The arithmetic behind every copy of a game's files into the app's own
 * folder: where those copies live, what must remain free beside one,
 * which paths already live there, and when a copied size is the one that
 * was promised. All pure: no copying happens here.
 *
 * <p>The safety reserve is 2 GiB.
 */
final class CopyPlan {
    private CopyPlan() {}

    /** Always left free on the internal storage. */
    static final long RESERVE = 2L << 30;

    /** The folder the copies live in. */
    public static File games(File files) { return new File(files, "games"); }

    /**
     * Null when the space fits, else the exact message the refusal shows.
     */
    public static String fits(long needed, long free) {
        // Example: needing 5 GiB with 6 GiB free gives 5 + 2 = 7 > 6, so the refusal shows 5.0,
        // 2.0 and 6.0 GiB.
        if (needed + RESERVE <= free) return null;
        return "Not enough free space: the copy needs " + gib(needed)
                + " GiB and " + gib(RESERVE) + " GiB stay free for Prepare and the saves; "
                + gib(free) + " GiB are free.";
    }

    /**
     * One decimal under Locale.ROOT, so the point is always '.'; 1610612736 bytes gives 1.5.
     */
    public static String gib(long bytes) { return String.format(Locale.ROOT, "%.1f", bytes / 1073741824.0); }

    /**
     * Whether {@code path} is one of the app's own copies under
     * {@link #games} — strictly inside its folder: the folder itself is
     * not a copy.
     */
    public static boolean isCopy(File files, String path) {
        if (path == null) return false;
        // The trailing separator keeps a sibling such as games2 from matching. The length check
        // rejects the folder path itself when it is written with a trailing separator.
        String root = games(files).getAbsolutePath() + File.separator;
        String abs = new File(path).getAbsolutePath();
        return abs.startsWith(root) && abs.length() > root.length();
    }

    /** Whether {@code path} lives under the app's data directory at all. */
    public static boolean inApp(File files, String path) {
        if (path == null) return false;
        // Only paths below the files directory count; the directory itself does not.
        return new File(path).getAbsolutePath()
                .startsWith(files.getAbsolutePath() + File.separator);
    }

    /**
     * The trimmed name, or null when it is empty, "." or "..", or holds a
     * slash, a backslash or a NUL.
     */
    public static String safeName(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..") || n.indexOf('/') >= 0
                || n.indexOf('\\') >= 0 || n.indexOf('\0') >= 0) return null;
        return n;
    }

    /**
     * Null when the size that arrived is the one promised, else the exact
     * refusal. A promised size of 0 or less stands for "unknown".
     */
    public static String shortBy(long promised, long arrived, String category) {
        // Example: promised 100 and arrived 90 gives "10 bytes short (90 of 100)". A promise of 0
        // accepts any arrival.
        if (promised <= 0 || arrived == promised) return null;
        return category + " came out "
                + (arrived < promised ? (promised - arrived) + " bytes short"
                        : (arrived - promised) + " bytes long")
                + " (" + arrived + " of " + promised + "): the provider ended the file early"
                + " or changed it while it was copied";
    }

    /**
     * The name a copy is written under, beside the finished one, until it
     * is done.
     */
    public static File partOf(File finished) {
        // For games/x.nsp this gives games/x.nsp.part in the same folder.
        return new File(finished.getParentFile(), finished.getName() + ".part");
    }
}
