/*
 * Parses a profile's preset string into read-only Preset records and maps between a chosen preset
 * and the separate window and scene values that are stored. Every lookup goes through of over the
 * list parse returns. window and scene split a chosen id into the two values to store, current
 * works back from stored values to the id to show, and mapStored renames stored ids that are no
 * longer offered. The id "advanced" stands for a hand-made combination and is never found as a
 * preset.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolution presets: named pairs of a window size and a 3D picture setting, picked as one
 * instead of setting the two apart.
 */
final class ResPresets {
    private ResPresets() {}

    static final String NOTE = "Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.";

    static final String ADVANCED = "advanced";

    /** How far a preset's scale may be from the scene's and still count as a match. */
    static final double MATCH = 0.1;

    /**
     * The preset id the settings should show: the stored one while it is still offered, else the
     * preset whose window and scene setting match, else "advanced"; "" when there are no presets.
     */
    public static String current(List<Preset> presets, Profile profile, List<SceneRes.Preset> scenePresets,
            String presetId, boolean restored, String overlayWindow, String sceneId) {
        if (presets == null || presets.isEmpty()) return "";
        if (ADVANCED.equals(presetId)) return ADVANCED;
        // An id that is still here is still usable.
        if (of(presets, presetId) != null) return presetId;
        // Nothing restored to match against: the first preset.
        if (!restored) return presets.get(0).id;

        // When a profile exists, both sides of the window comparison go through profile.windowRow,
        // so presets and the overlay window are compared in the same form.
        String window = profile == null ? overlayWindow : profile.windowRow(overlayWindow);
        SceneRes.Preset scene = (sceneId == null || sceneId.isEmpty()) ? null : SceneRes.of(scenePresets, sceneId);
        // A scene id that is not offered cannot be shown as a preset.
        if (scene == null && sceneId != null && !sceneId.isEmpty()) return ADVANCED;
        // Among the presets on the same window, the overlay one whose scale is closest to the scene's.
        Preset carried = null;
        // This holds the smallest scale distance so far. Because the test below uses >=, the
        // earlier preset wins a tie.
        double slant = Double.MAX_VALUE;
        for (Preset preset : presets) {
            String showWindow = preset.window;
            // Compare by the profile's window row.
            if (profile != null) showWindow = profile.windowRow(showWindow);
            if (window == null || !window.equals(showWindow)) continue;
            if (scene == null) {
                // No scene setting: only a preset that leaves the picture alone matches.
                if (!preset.overlay()) return preset.id;
                continue;
            }
            // Only an overlay preset of the scene's own mode can carry the scene, and a NaN scene
            // scale matches nothing.
            if (!preset.overlay() || !preset.mode.equals(scene.mode)
                    || Double.isNaN(scene.scale)) continue;
            double distance = Math.abs(preset.scale() - scene.scale);
            // A floor scene at scale 0.7 against a floor preset of height 540 over an output
            // height of 720 (scale 0.75) differs by 0.05 and matches. At scale 0.5 the difference
            // is 0.25, so the preset is skipped.
            if (distance > 0.100000001 || distance >= slant) continue;
            slant = distance; carried = preset;
        }
        if (carried != null) return carried.id;
        // This is reached when the window is null or differs from every preset's, or when no
        // preset is close enough.
        return ADVANCED;
    }

    /** The preset's label and detail, or "Advanced" when the id is not a preset. */
    public static String label(List<Preset> presets, String presetId) {
        Preset preset = of(presets, presetId);
        return preset != null ? preset.label + " · " + preset.detail() : "Advanced";
    }

    /** One line of the menu: the label with its tag, then the detail on a second line. */
    public static String itemText(Preset preset, boolean ownBest, boolean fits) {
        // fits wins over ownBest, so a preset that is both gets only the recommended tag.
        String tail = fits ? " (recommended)" : ownBest ? " (the game's own)" : "";
        return preset.label + tail + "\n" + preset.detail();
    }

    /**
     * Map a stored id that is no longer offered onto one that is, through `save`, a ";"-separated
     * list of old=new pairs. Otherwise the stored id comes back unchanged.
     */
    public static String mapStored(List<Preset> presets, String save, String storedId) {
        // Empty, advanced and still-offered ids need no mapping.
        if (storedId == null || storedId.isEmpty() || ADVANCED.equals(storedId) || of(presets, storedId) != null) return storedId;
        if (save == null) return storedId;
        for (String pair : save.split(";")) {
            int equals = pair.indexOf('=');
            // Pairs with no "=" or an empty old side are skipped. The first pair naming the stored
            // id whose new id is offered wins, so with "old=p1;old=p2" and only p2 offered, "old"
            // maps to p2.
            if (equals <= 0 || !pair.substring(0, equals).trim().equals(storedId)) continue;
            if (of(presets, pair.substring(equals + 1).trim()) != null) return pair.substring(equals + 1).trim();
        }
        return storedId;
    }

    public static final class Preset {
        final String id;
        final String label;
        final String window;
        final String mode;
        final int height;
        final int outW;
        final int outH;
        final boolean measured;

        public Preset(String id, String label, String window, String mode, int height, int outW, int outH, boolean measured) {
            this.id = id;
            this.label = label;
            this.window = window;
            this.mode = mode;
            this.height = height;
            this.outW = outW;
            this.outH = outH;
            this.measured = measured;
        }

        /**
         * This is height over outH, for example 540/720 = 0.75. It is 0 for a default preset or a
         * zero outH.
         */
        public double scale() { return overlay() && outH > 0 ? (double) height / outH : 0; }

        public boolean overlay() { return !mode.equals("default"); }

        /** The 3D picture's size at this preset; "about" unless it was measured. */
        public String sceneSize() {
            // With outW 1280, outH 720 and height 540, this gives "about 960x540", where the width
            // is 1280 × 0.75 rounded.
            return (measured ? "" : "about ") + Math.round(outW * scale()) + "x" + height;
        }

        public String detail() {
            String showWindow = window.equals("original") ? "the game's own" : window;
            String showScene = !overlay() ? "the game's own dynamic resolution"
                : mode.equals("floor") ? "dynamic, at least " + sceneSize() : sceneSize();
            return "window " + showWindow + " · 3D " + showScene;
        }

        @Override
        public String toString() {
            // Fields appear in the order parse reads them, with measured or open as the eighth.
            // parse turns the text back into an equal preset, except that an empty label comes
            // back as the id.
            return id + "|" + label + "|" + window + "|" + mode + "|" + height + "|" + outW + "|" + outH
                + "|" + (measured ? "measured" : "open");
        }
    }

    /**
     * Parse ";"-separated presets of at least eight "|"-separated fields. Malformed lines are
     * skipped.
     */
    public static List<Preset> parse(String data) {
        if (data == null || data.trim().isEmpty()) return Collections.emptyList();
        List<Preset> list = new ArrayList<>();
        for (String line : data.split(";")) {
            // The -1 limit keeps trailing empty fields, so they still count toward the eight
            // required.
            String[] field = line.trim().split("\\|", -1);
            if (field.length < 8 || !field[0].trim().matches("[A-Za-z0-9_-]+") || field[2].trim().isEmpty()) continue;
            String mode = field[3].trim();
            if (!mode.equals("default") && !mode.equals("floor") && !mode.equals("fixed")) continue;
            int scale, outW, outH;
            try {
                scale = Integer.parseInt(field[4].trim());
                outW = Integer.parseInt(field[5].trim());
                outH = Integer.parseInt(field[6].trim());
            } catch (NumberFormatException skip) {
                continue;
            }
            // Outside "default", the sizes must be positive and the height within the output.
            if (!mode.equals("default") && (scale <= 0 || outW <= 0 || outH <= 0 || scale > outH)) continue;
            list.add(new Preset(field[0].trim(), field[1].trim().isEmpty() ? field[0].trim() : field[1].trim(),
                field[2].trim(), mode, scale, outW, outH, field[7].trim().equals("measured")));
        }
        // The returned list is read-only, so callers cannot change the parsed presets.
        return Collections.unmodifiableList(list);
    }

    /** The profile's presets, parsed. */
    public static List<Preset> presets(Profile profile) {
        if (profile == null) return Collections.emptyList();
        return parse(profile.presets);
    }

    /** The window a preset carries; the saved window when the id is not a preset. */
    public static String window(List<Preset> presets, String presetId, String savedWindow) {
        Preset preset = of(presets, presetId);
        return preset != null ? preset.window : savedWindow;
    }

    /**
     * The scene setting to store now: the preset's id for an overlay preset, "" for one that
     * leaves the picture alone, and the saved value for Advanced.
     */
    public static String scene(List<Preset> presets, String presetId, String savedScene) {
        Preset preset = of(presets, presetId);
        if (preset != null) return preset.overlay() ? preset.id : "";
        // An unknown id, or Advanced with no saved value, stores an empty setting.
        if (ADVANCED.equals(presetId) && savedScene != null) return savedScene;
        return "";
    }

    public static Preset of(List<Preset> presets, String presetId) {
        if (presets == null || presetId == null) return null;
        // The first preset with an equal id wins, and a null list or id finds nothing.
        for (Preset preset : presets) if (preset.id.equals(presetId)) return preset;
        return null;
    }
}
