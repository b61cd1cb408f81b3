/*
 * Reads a build's kind from its tag and declared kind, and renders the base name and the kind's
 * log note.
 */
package dev.daltavik.android;

import java.util.Locale;

/** Parses and describes a build's kind. */
final class BuildKind {

    private BuildKind() {}

    /** The name with its kind stripped: everything before the first dash. */
    public static String base(final String name) {
        // A dash at index 0 keeps the whole name; "1.2-hotfix" gives "1.2".
        final int dash = name.indexOf('-');
        return dash > 0 ? name.substring(0, dash) : name;
    }

    /** Whether a kind is a hotfix or critical build. */
    public static boolean isHotfix(final String kind) {
        return "hotfix".equals(kind) || "critical".equals(kind);
    }

    /** The qualifier for a log line, or nothing for the ordinary major build. */
    public static String logNote(final String kind) {
        // "hotfix" gives ", hotfix build".
        return kind.isEmpty() || kind.equals("major") ? "" : ", " + kind + " build";
    }

    /**
     * The kind a build carries: "preview" when the tag ends in "-preview",
     * else the given kind if it is a known one, else empty.
     */
    public static String of(final String tag, final String kind) {
        // The tag's suffix overrides any declared kind, e.g. "v1.0-Preview " gives "preview".
        if (tag != null && tag.trim().toLowerCase(java.util.Locale.ROOT).endsWith("-preview")) {
            return "preview";
        }
        // A null or unknown kind becomes "".
        final String kw = kind == null ? "" : kind.trim().toLowerCase(java.util.Locale.ROOT);
        return kw.equals("preview") || kw.equals("hotfix")
                || kw.equals("critical") || kw.equals("major") ? kw : "";
    }
}
