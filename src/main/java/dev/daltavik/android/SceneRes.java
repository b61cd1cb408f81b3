/*
 * Turns a profile's flat preset string into an unmodifiable list of Preset records, then answers
 * questions about one chosen name against that list. A command-line preset yields a
 * DM_GAME_ARGS_ADD line. An overlay preset yields a DM_ROMFS_OVERLAY line for a folder found
 * through a name-to-folder catalog. Every lookup goes through of(), so a null, empty or unknown
 * name falls back to null results and the "Game default" label. note(ps, name, overlay) takes the
 * File that overlay() returned rather than resolving it again, and reports a null one for an
 * overlay preset as a pack without that overlay. The class holds no state.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The graphics presets of a game's profile: parsing them, picking one by name, and the launch lines and
 *  log notes a chosen preset gives. A preset runs either as a folder overlay or as a command-line string. */
final class SceneRes {
    /**
     * The env line name for an overlay preset; envLine and the overlay log note both use it.
     */
    static final String ENV = "DM_ROMFS_OVERLAY";
    /** The env line that carries a command-line preset's arguments. */
    static final String ARGS_ENV = "DM_GAME_ARGS_ADD";

    /** A preset: {@code name|label[|scale[|mode[|args]]]}. */
    public static final class Preset {
        final String name;
        final String label;
        /** The preset's scale; NaN when the field is missing or not a number. */
        final double scale;
        /** {@code "arg"} when the preset runs as a command-line string; otherwise an overlay preset. */
        final String mode;
        /** The command-line string ({@code mode == "arg"} only); empty otherwise. */
        final String args;

        /**
         * A two-field preset has a NaN scale and empty mode and args, so arg() is false and it is
         * treated as an overlay preset.
         */
        public Preset(String name, String label) { this(name, label, Double.NaN, ""); }

        public Preset(String name, String label, double scale, String mode) {
            this(name, label, scale, mode, "");
        }

        public Preset(String name, String label, double scale, String mode, String args) {
            this.name = name;
            this.label = label;
            this.scale = scale;
            this.mode = mode;
            this.args = args;
        }

        /** Whether this preset runs as a command-line string rather than an overlay. */
        public boolean arg() { return mode.equals("arg"); }

        /**
         * Prints only name and label, so two presets differing only in scale, mode or args print
         * alike.
         */
        @Override
        public String toString() { return name + "|" + label; }
    }

    /** Parse the profile's flat {@code scenes} field ({@code ;}-separated presets); empty on no presets, never
     *  throws (a bad token is skipped). */
    public static List<Preset> parse(String scenes) {
        if (scenes == null || scenes.trim().isEmpty()) return Collections.emptyList();
        ArrayList<Preset> out = new ArrayList<>();
        for (String tok : scenes.split(";")) {
            // The -1 limit keeps trailing empty fields, so "a||" still gives three fields and its
            // empty label falls back to the name; "hd|HD|1.5|arg|-x 2" splits into five fields.
            String[] f = tok.trim().split("\\|", -1);
            // Empty tokens, such as the one after a trailing ';', and names holding any character
            // other than letters, digits, '_' or '-' are skipped.
            if (f.length < 1 || f[0].trim().isEmpty() || !f[0].trim().matches("[A-Za-z0-9_-]+")) continue;
            String name = f[0].trim();
            double scale = Double.NaN;
            if (f.length > 2) {
                // An unparsable scale leaves NaN rather than dropping the preset: "1.5" gives 1.5,
                // "x" gives NaN.
                try { scale = Double.parseDouble(f[2].trim()); } catch (NumberFormatException ignored) { }
            }
            String mode = f.length > 3 ? f[3].trim() : "";
            String args = f.length > 4 ? f[4].trim() : "";
            /* A command-line preset whose string does not start with '-' is skipped. */
            if (mode.equals("arg") && !args.startsWith("-")) continue;
            // An empty label falls back to the name, and args are kept only in "arg" mode, so an
            // overlay preset's fifth field is discarded.
            out.add(new Preset(name,
                    f.length > 1 && !f[1].trim().isEmpty() ? f[1].trim() : name, scale, mode,
                    mode.equals("arg") ? args : ""));
        }
        // Duplicate names are all kept; of() returns the first of them.
        return Collections.unmodifiableList(out);
    }

    /**
     * A null profile gives the empty list, as does a null or blank scenes field.
     */
    public static List<Preset> presets(Profile p) {
        return p == null ? Collections.emptyList() : parse(p.scenes);
    }

    /** The preset with this name among {@code ps}, or null. */
    public static Preset of(List<Preset> ps, String name) {
        if (ps == null || name == null || name.isEmpty()) return null;
        // Linear search with an exact, case-sensitive name comparison; the first match wins.
        for (Preset p : ps) if (p.name.equals(name)) return p;
        return null;
    }

    /** The display label, or "Game default" for an empty or unknown choice. */
    public static String label(List<Preset> ps, String name) {
        Preset p = of(ps, name);
        return p == null ? "Game default" : p.label;
    }

    /** The {@code DM_GAME_ARGS_ADD} line of a command-line preset, or null for anything else. */
    public static String argLine(List<Preset> ps, String name) {
        Preset p = of(ps, name);
        // Example: preset hd with args "-x 2" gives "DM_GAME_ARGS_ADD=-x 2".
        return p != null && p.arg() ? ARGS_ENV + "=" + p.args : null;
    }

    /** The overlay a preset selects, or null: none chosen, an unknown preset, no overlay folder for it, or a
     *  preset that runs as a command-line string (which has no overlay). */
    public static File overlay(List<Preset> ps, Map<String, String> catalog, File root, String name) {
        Preset p = of(ps, name);
        // Only an overlay preset reaches the catalog lookup, and it does so by the preset's own
        // name.
        return p == null || p.arg() ? null : overlay(catalog, root, p.name);
    }

    /** The overlay folder for a preset {@code name}, or null. The {@code catalog} maps each preset name to
     *  its folder name under {@code root}. A name absent from the catalog, an absolute path or one holding
     *  {@code ..}, or a folder that does not exist answers null. */
    public static File overlay(Map<String, String> catalog, File root, String name) {
        if (name == null || name.isEmpty() || catalog == null || root == null) return null;
        String folder = catalog.get(name);
        // Only relative folder names without parent steps are joined to root: "hd" resolves to
        // root/hd, while "/x" and "a/../b" give null.
        if (folder == null || folder.isEmpty() || folder.startsWith("/") || folder.contains("..")) return null;
        File d = new File(root, folder);
        // The folder must exist as a directory at call time; a plain file of that name gives null.
        return d.isDirectory() ? d : null;
    }

    /** The {@code DM_ROMFS_OVERLAY} line for an overlay, or null when there is none. */
    public static String envLine(File overlay) {
        // Uses getPath, so the line carries the path as it was built from root, relative or
        // absolute.
        return overlay == null ? null : ENV + "=" + overlay.getPath();
    }

    /** The log line resolving a preset: what the game will be told, or null when no preset was chosen. */
    public static String note(List<Preset> ps, String name, File overlay) {
        Preset p = of(ps, name);
        if (p == null) {
            // A null or empty name means no choice was made and gives no log line; a non-empty
            // name missing from the list is logged as an error marked [RED].
            return name == null || name.isEmpty() ? null
                    : "[RED] [nxlaunch] scene resolution " + name + ": not a preset of this game's profile, "
                            + "the game's own palette";
        }
        if (p.arg()) {
            return "[nxlaunch] scene resolution " + p.name + " (" + p.label + "): " + ARGS_ENV + " " + p.args;
        }
        // Overlay presets go to the three-argument form, which reports a null overlay as missing
        // from the pack.
        return note(p.name, p.label, overlay);
    }

    /** The resolution log line for an overlay preset: the {@code DM_ROMFS_OVERLAY} path, or a warning that
     *  the pack has no overlay for it. */
    public static String note(String name, String label, File overlay) {
        if (overlay == null) {
            return "[RED] [nxlaunch] scene resolution " + name + " (" + label + "): the pack has no overlay "
                    + "for it (Prepare again), the game's own palette";
        }
        return "[nxlaunch] scene resolution " + name + " (" + label + "): " + ENV + " " + overlay.getPath();
    }

    private SceneRes() {}
}
