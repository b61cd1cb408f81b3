/*
 * The built-in per-game table: which titles this app version plays, and per title its builds,
 * shader count, options and the raw texts other classes parse (romfsChecks by RomfsCheck,
 * presets by ResPresets, scenes by SceneRes, recommend by Recommend, reqs and status by
 * Readiness). Lookups are static and need no Context; the rows are compiled in below. A title
 * with no row is not supported: missing() says so in words.
 *
 * Row texts: buildTable is ';'-separated "version:module=build-id-prefix,module=prefix" entries,
 * tried in this order; versions is ','-separated "version=display name"; modes, windowNames and
 * rows are ','-separated "window=label" pairs (rows maps a window id to the row form presets use);
 * outputs is ','-separated window ids.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Profile {
    /** Render percentages offered, in the order of the render_upscale names. */
    static final int[] RENDER_PCTS = {100, 75, 50};

    String titleId, name;
    String builds = "", gpuTs = "segment", shaderInputs = "", status = "", reqs = "";
    String cameraAspects = "", variants = "", stamp = "", romfsChecks = "", window = "";
    String recommend = "", presetFrom = "", skipLayers = "", scenes = "", presets = "";
    boolean cheats, vegetationDetail, mods, decoupled, dlss, drs, frameSkip, presentOnly, steps, timeOfDay, linkPlay;
    int shaderTotal, fpsLimit;
    List<Option> options = new ArrayList<>();
    private String buildTable = "", versions = "", modes = "", windowNames = "", rows = "", outputs = "";
    private int renderPct = 100;
    private boolean renderQuality = true;

    private Profile(String titleId, String name) {
        this.titleId = titleId;
        this.name = name;
    }

    /** A switch the game's code reads from its environment, shown as a row. */
    static final class Option {
        String env, label, description = "";
        boolean live;
        /** The option that must be on for this one to matter ("" none). */
        String needs = "";
        /** Options that, being on, turn this one on too. */
        List<String> impliedBy = new ArrayList<>();
        /** Text the patched code holds when it supports this option ("" always supported). */
        String patch = "";

        Option(String env, String label) {
            this.env = env;
            this.label = label;
        }

        boolean dependent() {
            return !needs.isEmpty();
        }

        /** Whether the pack's code file supports the option. */
        boolean isSupported(File f) {
            if (patch.isEmpty()) return true;
            if (f == null || !f.isFile()) return false;
            try {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(patch);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Output window, render percentage and quality. */
    static final class Render {
        String out;
        int pct;
        boolean quality;

        Render(String out, int pct, boolean quality) {
            this.out = out;
            this.pct = pct;
            this.quality = quality;
        }
    }

    // ---- the table ------------------------------------------------------------------------

    private static final List<Profile> ALL;

    static {
        List<Profile> all = new ArrayList<>();
        Profile oot = new Profile("0400486024DEC000", "Zelda: Ocarina of Time");
        oot.buildTable = "0:main=";
        oot.versions = "0=1.0.0";
        oot.cheats = oot.mods = oot.linkPlay = true;
        oot.recommend = "gpu.vendor~Qualcomm => upscaler=gsr2";
        oot.presets = "p1080|1080p|1920x1080|default|0|0|0|;p540|540p|1280x720|fixed|540|1280|720|measured";
        oot.scenes = "p540|540p|0.75|arg|-res 540";
        oot.modes = "1920x1080=Docked,1280x720=Handheld";
        oot.variants = "wide=21:9";
        oot.cameraAspects = "4:3";
        oot.skipLayers = "hidden";
        oot.fpsLimit = 30;
        oot.vegetationDetail = oot.decoupled = oot.dlss = oot.drs = oot.frameSkip = oot.presentOnly = true;
        oot.steps = oot.timeOfDay = true;
        all.add(oot);
        ALL = Collections.unmodifiableList(all);
    }

    static List<Profile> all() {
        return ALL;
    }

    static Profile first() {
        return ALL.get(0);
    }

    static Profile of(String titleId) {
        if (titleId == null) return null;
        for (Profile p : ALL) if (p.titleId.equalsIgnoreCase(titleId)) return p;
        return null;
    }

    static String missing(String titleId, String name) {
        if (of(titleId) != null) return null;
        return (name == null || name.isEmpty() ? titleId : name + " (" + titleId + ")")
                + " is not supported by this app version. It plays " + supportedTitles() + ".";
    }

    static String notIncluded(String titleId, String name) {
        return (name == null || name.isEmpty() ? titleId : name + " (" + titleId + ")")
                + " is an edition this app version does not include; it plays " + supportedTitles() + ".";
    }

    private static String supportedTitles() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ALL.size(); i++) {
            s.append(i == 0 ? "" : i == ALL.size() - 1 ? " and " : ", ").append(ALL.get(i).name);
        }
        return s.toString();
    }

    static boolean anyResolution() {
        for (Profile p : ALL) if (p.hasResolution()) return true;
        return false;
    }

    static String versionName(long v) {
        return v == 0 ? "the base" : v < 0 ? "an unknown version" : "update " + v;
    }

    static Option findImpliedBy(List<Option> options, Option o, Predicate<String> on) {
        for (Option other : options) {
            if (other != o && o.impliedBy.contains(other.env) && on.test(other.env)) return other;
        }
        return null;
    }

    // ---- builds ---------------------------------------------------------------------------

    Map<Long, Map<String, String>> buildMap() {
        Map<Long, Map<String, String>> out = new LinkedHashMap<>();
        for (String entry : buildTable.split(";")) {
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            Map<String, String> mods = new LinkedHashMap<>();
            for (String m : entry.substring(colon + 1).split(",")) {
                int eq = m.indexOf('=');
                if (eq > 0) mods.put(m.substring(0, eq).trim(), m.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
            out.put(Long.parseLong(entry.substring(0, colon).trim()), mods);
        }
        return out;
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String p : text.split(",")) {
            int eq = p.indexOf('=');
            if (eq > 0) out.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
        }
        return out;
    }

    /** The version's display name, or null when the profile names none. */
    String display(long version) {
        return pairs(versions).get(String.valueOf(version));
    }

    String buildName(long build) {
        String shown = display(build);
        return shown != null ? shown + " (" + versionName(build) + ")" : versionName(build);
    }

    String supportedShort() {
        StringBuilder s = new StringBuilder();
        for (long b : buildMap().keySet()) {
            String shown = display(b);
            s.append(s.length() == 0 ? "" : ", ").append(shown != null ? shown : String.valueOf(b));
        }
        return s.toString();
    }

    String supported() {
        StringBuilder s = new StringBuilder();
        for (long b : buildMap().keySet()) s.append(s.length() == 0 ? "" : ", ").append(buildName(b));
        return "This app version supports " + name + " at " + s + ".";
    }

    // ---- windows and render ---------------------------------------------------------------

    String[] modes() {
        Map<String, String> m = pairs(modes);
        return m.isEmpty() ? null : m.keySet().toArray(new String[0]);
    }

    String modeLabel(int mode) {
        List<String> labels = new ArrayList<>(pairs(modes).values());
        return mode >= 0 && mode < labels.size() ? labels.get(mode) : null;
    }

    int modeOf(String window) {
        String[] m = modes();
        return m == null ? -1 : Arrays.asList(m).indexOf(window);
    }

    String windowLabel(String window, String fallbackName) {
        String own = pairs(windowNames).get(window);
        return own != null ? own : fallbackName;
    }

    String windowRow(String window) {
        if (window == null) return null;
        String row = pairs(rows).get(window);
        return row != null ? row : window;
    }

    /** The aspect variant named for {@code aspect} ("W:H" or "screen"), or null. */
    String aspectVariant(String aspect) {
        for (Map.Entry<String, String> v : pairs(variants).entrySet()) {
            if (v.getValue().equals(aspect)) return v.getKey();
        }
        return null;
    }

    boolean hasResolution() {
        return !presets.isEmpty() || !scenes.isEmpty() || modes() != null;
    }

    boolean renderCfg() {
        return !outputs.isEmpty();
    }

    String[] renderOutputs() {
        return outputs.isEmpty() ? Prefs.WINDOWS.clone() : outputs.split(",");
    }

    String renderOutLabel(String out, String height, String original, String heavy) {
        if (out == null || out.equals("original")) return original;
        int x = out.indexOf('x');
        if (x <= 0) return out;
        String h = out.substring(x + 1);
        boolean big;
        try {
            big = Integer.parseInt(h) > 1080;
        } catch (NumberFormatException e) {
            big = false;
        }
        return h + height + (big ? " " + heavy : "");
    }

    static String renderPctLabel(int pct, String[] upscale, String heavy) {
        for (int i = 0; i < RENDER_PCTS.length; i++) {
            if (RENDER_PCTS[i] == pct && i < upscale.length) return upscale[i] + (pct > 100 ? " " + heavy : "");
        }
        return pct + " %";
    }

    /** The render in effect for stored values (-1 = not stored). */
    Render renderSetting(String window, int pct, int quality) {
        String[] outs = renderOutputs();
        String out = window != null && Arrays.asList(outs).contains(window) ? window : outs[0];
        return new Render(out, pct < 0 ? renderPct : pct, quality < 0 ? renderQuality : quality == 1);
    }
}
