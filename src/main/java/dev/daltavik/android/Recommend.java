/*
 * Recommended settings per phone. A profile's recommend text is a ';'-separated list of rules
 * "condition => setting=value, setting=value"; the condition is "*" (every phone) or
 * "&"-joined tests "fact~text" (the fact's value contains the text, case aside) or "fact=text"
 * (equals it). Rules apply in order, so a later matching rule overrides an earlier one. Facts
 * come from driver probes as "key=value" lines, of which keep() stores the gpu., driver. and vk.
 * ones. Setting ids: res_preset, driver, upscaler, hold60, fps_cap, drs, vegetation, skip_layers,
 * option.<ENV>; their value ids are the arrays below (index-aligned with the pickers).
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class Recommend {
    private Recommend() {}

    /** Index-aligned with GameUpscaler.MODES. */
    static final String[] UPSCALERS = {"nearest", "bilinear", "fsr1", "native", "sgsr1"};
    /** Index-aligned with DlssTune.MODE_NAMES and arr_dlss_modes. */
    static final String[] DLSS_MODES = {"gsr2", "fsr1", "bilinear", "fsr3"};
    /** Index-aligned with Prefs.DRS_NAMES. */
    static final String[] DRS_VALUES = {"off", "80", "70", "60", "50", "40", "30"};

    /** One setting as the game has it, beside its recommendation. */
    static final class State {
        final String setting, label, value, recommended;
        final boolean own;

        State(String setting, String label, String value, boolean own, String recommended) {
            this.setting = setting;
            this.label = label;
            this.value = value;
            this.own = own;
            this.recommended = recommended;
        }

        boolean changed() {
            return recommended != null && !recommended.equals(value);
        }
    }

    private static final class Rule {
        final List<String[]> tests = new ArrayList<>();
        final Map<String, String> values = new LinkedHashMap<>();

        boolean matches(Map<String, String> facts) {
            for (String[] t : tests) {
                String have = facts.get(t[0]);
                if (have == null) return false;
                String h = have.toLowerCase(Locale.ROOT), w = t[2].toLowerCase(Locale.ROOT);
                if (t[1].equals("~") ? !h.contains(w) : !h.equals(w)) return false;
            }
            return true;
        }
    }

    static Object parse(String recommendText) {
        List<Rule> rules = new ArrayList<>();
        if (recommendText == null) return rules;
        for (String text : recommendText.split(";")) {
            int arrow = text.indexOf("=>");
            if (arrow < 0) continue;
            Rule rule = new Rule();
            String cond = text.substring(0, arrow).trim();
            if (!cond.equals("*")) {
                for (String t : cond.split("&")) {
                    t = t.trim();
                    int at = t.indexOf('~') >= 0 ? t.indexOf('~') : t.indexOf('=');
                    if (at <= 0) continue;
                    rule.tests.add(new String[]{t.substring(0, at).trim(), t.substring(at, at + 1), t.substring(at + 1).trim()});
                }
            }
            for (String v : text.substring(arrow + 2).split(",")) {
                int eq = v.indexOf('=');
                if (eq > 0) rule.values.put(v.substring(0, eq).trim(), v.substring(eq + 1).trim());
            }
            rules.add(rule);
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> values(Object rules, Map<String, String> facts) {
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, String> known = facts == null ? Collections.<String, String>emptyMap() : facts;
        for (Rule r : (List<Rule>) rules) if (r.matches(known)) out.putAll(r.values);
        return out;
    }

    static String driver(Object rules, Map<String, String> facts) {
        return values(rules, facts).get("driver");
    }

    private static boolean names(String wanted, String folder, Map<String, String> facts) {
        String w = wanted.toLowerCase(Locale.ROOT);
        if (folder != null && folder.toLowerCase(Locale.ROOT).contains(w)) return true;
        if (facts != null) {
            for (Map.Entry<String, String> f : facts.entrySet()) {
                if (f.getKey().startsWith("driver.") && f.getValue().toLowerCase(Locale.ROOT).contains(w)) return true;
            }
        }
        return false;
    }

    /** The installed driver folder (or ":system") that fits {@code wanted}, the global pick first; null when none does. */
    static String resolveDriver(String wanted, Map<String, String> phone, Map<String, Map<String, String>> installs, String global) {
        if (wanted == null || wanted.isEmpty()) return null;
        if (wanted.equalsIgnoreCase("system") || wanted.equals(":system")) return ":system";
        if (global != null && !global.isEmpty() && installs.containsKey(global) && names(wanted, global, installs.get(global))) {
            return global;
        }
        for (Map.Entry<String, Map<String, String>> d : installs.entrySet()) {
            if (names(wanted, d.getKey(), d.getValue())) return d.getKey();
        }
        return names(wanted, null, phone) ? ":system" : null;
    }

    /** The facts of a probe line worth keeping: the GPU, driver and Vulkan ones, one per line. */
    static String keep(String line) {
        if (line == null) return "";
        StringBuilder out = new StringBuilder();
        for (String l : line.split("\n")) {
            l = l.trim();
            if (l.startsWith("gpu.") || l.startsWith("driver.") || l.startsWith("vk.")) {
                out.append(out.length() == 0 ? "" : "\n").append(l);
            }
        }
        return out.toString();
    }

    static String glFacts(String vendor, String version) {
        StringBuilder out = new StringBuilder();
        if (vendor != null) out.append("gpu.vendor=").append(vendor.trim()).append('\n');
        if (version != null) out.append("gpu.gl=").append(version.trim()).append('\n');
        return out.toString();
    }

    static int index(String[] ids, String value) {
        return value == null ? -1 : Arrays.asList(ids).indexOf(value);
    }

    static boolean bool(String rec, boolean dflt) {
        return "on".equals(rec) || !"off".equals(rec) && dflt;
    }

    static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** The recommended cap: a number of fps, 0 for the game's own pace; null when none. */
    static Integer cap(String rec, boolean limited) {
        if (rec == null) return null;
        if (rec.equals("own")) return 0;
        try {
            return Integer.parseInt(rec.trim());
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    static String capName(int cap, boolean limited) {
        return cap <= 0 ? "own" : String.valueOf(cap);
    }

    static String label(String setting) {
        switch (setting) {
            case "res_preset": return "Resolution";
            case "driver": return "GPU driver";
            case "upscaler": return "Upscaler";
            case "hold60": return "Hold 60";
            case "fps_cap": return "FPS cap";
            case "drs": return "Dynamic resolution";
            case "vegetation": return "Full vegetation";
            case "skip_layers": return "Skip layers";
            default: return setting;
        }
    }

    /** The stored per-game keys of a setting, which "Use recommended" removes. */
    static List<String> prefKeys(String setting, boolean dlss) {
        if (setting.startsWith("option.")) return Collections.singletonList("opt_" + setting.substring(7));
        switch (setting) {
            case "res_preset": return Arrays.asList("res_preset", "window", "scene_res", "render_pct", "gfx_quality");
            case "driver": return Collections.singletonList("gpu_driver");
            case "upscaler": return Collections.singletonList(dlss ? "dlss_mode" : "ndsr_choice2");
            case "hold60": return Collections.singletonList("hold60");
            case "fps_cap": return Collections.singletonList("fps_cap");
            case "drs": return Collections.singletonList("drs2");
            case "vegetation": return Collections.singletonList("full_vegetation");
            case "skip_layers": return Collections.singletonList("vk_skip_layers");
            default: return Collections.emptyList();
        }
    }

    static int changedCount(List<State> states) {
        int n = 0;
        for (State s : states) if (s.changed()) n++;
        return n;
    }

    static String changedLine(int n) {
        if (n == 0) return null;
        return n == 1 ? "1 setting differs from the recommendation." : n + " settings differ from the recommendation.";
    }

    /** "Recommended for this phone: …", or null when nothing is recommended. */
    static String line(List<State> states, Function<String, String> labelOf) {
        StringBuilder s = new StringBuilder();
        for (State st : states) {
            if (st.recommended == null) continue;
            String shown = labelOf.apply(st.setting);
            if (shown == null || shown.isEmpty()) continue;
            s.append(s.length() == 0 ? "" : ", ").append(shown);
        }
        return s.length() == 0 ? null : "Recommended for this phone: " + s + ".";
    }

    static boolean showsCustom(boolean custom, int changed) {
        return custom && changed > 0;
    }

    static String tag(State state) {
        if (state.recommended == null) return null;
        return state.changed() ? "Changed" : "Recommended";
    }

    /** Tags each tracked row with its state. */
    static void mark(Map<String, Ui.Setting> rows, List<State> states, boolean custom) {
        for (State s : states) {
            Ui.Setting row = rows.get(s.setting);
            if (row == null) continue;
            row.tag(row.view.getContext(), custom || s.changed() ? tag(s) : null, s.changed());
        }
    }
}
