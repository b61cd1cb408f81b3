/*
 * The readiness model behind ReadinessActivity. Facts are "key=value" lines (the native probe's
 * answer, or a line stored through Prefs; ";" separates entries too); merge adds the phone's
 * memory as "ram.gib" and its Android level as "android.sdk". A profile's requirements are a
 * list separated by ";" or ",": each is "key op value" with op one of >=, <=, >, <, !=, =, ~
 * (contains, ignoring case) or !~ (does not contain); a leading "?" makes a miss a warning
 * instead of a failure, and "|label" after it names the row. Numbers compare by their leading
 * number, so "mem.total=7812345 kB" counts as 7812345. evaluate turns each requirement into a
 * Check against the facts; a fact that is missing cannot be judged and gives an INFO row.
 * Android below minSdk adds a failing row of its own.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Readiness {
    private Readiness() {}

    /** The lowest Android level the games run on; the app sets it at start. */
    static int minSdk;

    enum Status { PASS, INFO, WARNING, FAIL }

    /** One row: fix names the button a problem offers ("driver", "access", "app") or is null. */
    static final class Check {
        final String title;
        final Status status;
        final String message;
        final String fix;

        Check(String title, Status status, String message, String fix) {
            this.title = title;
            this.status = status;
            this.message = message;
            this.fix = fix;
        }

        /** The report line, e.g. "FAIL  Memory: needs ram.gib >= 6, has 3.8". */
        @Override
        public String toString() {
            return status + "  " + title + ": " + message;
        }
    }

    /** One requirement of a profile. */
    static final class Req {
        final String key, op, value, label;
        final boolean soft;

        Req(String key, String op, String value, String label, boolean soft) {
            this.key = key;
            this.op = op;
            this.value = value;
            this.label = label;
            this.soft = soft;
        }
    }

    private static final String[] OPS = {">=", "<=", "!=", "!~", ">", "<", "=", "~"};

    /** The probe's facts with the phone's memory and Android level added, in reading order. */
    static Map<String, String> merge(String raw, double ramGib, int sdk) {
        Map<String, String> facts = facts(raw);
        facts.put("ram.gib", String.format(Locale.ROOT, "%.1f", ramGib));
        facts.put("android.sdk", Integer.toString(sdk));
        return facts;
    }

    /** Parses "key=value" entries; lines without "=" are left out, a repeated key keeps the last. */
    static Map<String, String> facts(String line) {
        Map<String, String> facts = new LinkedHashMap<>();
        if (line == null) return facts;
        for (String entry : line.split("[\n;]")) {
            int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            facts.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        return facts;
    }

    /** The GPU row's text: name, API and driver when known, else the probe's error. */
    static String gpu(Map<String, String> facts) {
        String name = facts.get("gpu.name");
        if (name == null) {
            String error = facts.get("error");
            if (error == null) error = facts.get("unchecked");
            return error != null ? "Not checked: " + error : "The GPU could not be checked.";
        }
        StringBuilder out = new StringBuilder(name);
        if (facts.containsKey("gpu.api")) out.append(" · Vulkan ").append(facts.get("gpu.api"));
        String driver = driverWord(facts);
        if (driver != null) out.append(" · driver ").append(driver);
        return out.toString();
    }

    /** A display name from a GL renderer string: trademark marks dropped, null for nothing. */
    static String gpuName(String renderer) {
        if (renderer == null) return null;
        String name = renderer.replaceAll("\\((TM|tm|R|r)\\)|™|®", "").replaceAll("\\s+", " ").trim();
        return name.isEmpty() ? null : name;
    }

    /** A short word for the driver: its name and version as far as known, else null. */
    static String driverWord(Map<String, String> facts) {
        String name = facts.get("gpu.driver");
        String version = facts.get("gpu.driver.version");
        if (name == null && version == null) return null;
        if (name == null) return version;
        return version == null ? name : name + " " + version;
    }

    /** The probe's arguments: the driver's "KEY=VALUE" environment lines. */
    static String[] driverEnv(List<String> env) {
        List<String> args = new ArrayList<>();
        for (String line : env) if (line.indexOf('=') > 0) args.add(line.trim());
        return args.toArray(new String[0]);
    }

    /**
     * The catalog's verdict on a game ("word" or "word: note"), or null when it has none. Words:
     * ok, playable, good pass; limited, issues, partial warn; broken, unplayable, no fail; any
     * other word is shown as information.
     */
    static Check status(String catalog) {
        if (catalog == null || catalog.trim().isEmpty()) return null;
        String text = catalog.trim();
        int colon = text.indexOf(':');
        String word = (colon < 0 ? text : text.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        String note = colon < 0 ? "" : text.substring(colon + 1).trim();
        Status s;
        switch (word) {
            case "ok": case "playable": case "good": s = Status.PASS; break;
            case "limited": case "issues": case "partial": s = Status.WARNING; break;
            case "broken": case "unplayable": case "no": s = Status.FAIL; break;
            default: s = Status.INFO;
        }
        return new Check("Catalog", s, note.isEmpty() ? word : word + ": " + note, null);
    }

    /** Parses requirements; entries that name no operator are left out. */
    static List<Req> parseReqs(String reqs) {
        List<Req> list = new ArrayList<>();
        if (reqs == null) return list;
        for (String entry : reqs.split("[;,]")) {
            String e = entry.trim();
            if (e.isEmpty()) continue;
            boolean soft = e.startsWith("?");
            if (soft) e = e.substring(1).trim();
            String label = null;
            int bar = e.indexOf('|');
            if (bar >= 0) {
                label = e.substring(bar + 1).trim();
                e = e.substring(0, bar).trim();
            }
            // The earliest operator wins; at one place the longer one (">=" before ">").
            int at = -1;
            String op = null;
            for (String o : OPS) {
                int i = e.indexOf(o);
                if (i > 0 && (at < 0 || i < at)) { at = i; op = o; }
            }
            if (op == null) continue;
            String key = e.substring(0, at).trim();
            list.add(new Req(key, op, e.substring(at + op.length()).trim(),
                    label == null || label.isEmpty() ? title(key) : label, soft));
        }
        return list;
    }

    private static String title(String key) {
        switch (key) {
            case "ram.gib": return "Memory";
            case "android.sdk": return "Android version";
            case "gpu.name": return "GPU";
            case "gpu.api": return "Vulkan version";
            case "gpu.driver": case "gpu.driver.version": return "GPU driver";
            default: return key;
        }
    }

    /** One Check per requirement, in order, then a failing Android row below minSdk. */
    static List<Check> evaluate(Map<String, String> facts, List<Req> reqs) {
        List<Check> checks = new ArrayList<>();
        for (Req r : reqs) {
            String has = facts.get(r.key);
            if (has == null) {
                checks.add(new Check(r.label, Status.INFO, "Not known here (" + r.key + "), so not checked.", null));
                continue;
            }
            String need = r.key + " " + r.op + " " + r.value;
            if (meets(has, r.op, r.value)) {
                checks.add(new Check(r.label, Status.PASS, "Has " + has + " (" + need + ").", null));
            } else {
                checks.add(new Check(r.label, r.soft ? Status.WARNING : Status.FAIL,
                        "Needs " + need + ", has " + has + ".", r.key.startsWith("gpu.") ? "driver" : null));
            }
        }
        Double sdk = number(facts.get("android.sdk"));
        if (sdk != null && sdk < minSdk)
            checks.add(new Check(title("android.sdk"), Status.FAIL,
                    "Needs Android API " + minSdk + " or newer, has " + sdk.intValue() + ".", null));
        return checks;
    }

    static boolean meets(String has, String op, String want) {
        Double a = number(has), b = number(want);
        switch (op) {
            case "~": return has.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
            case "!~": return !has.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
            case "=": return a != null && b != null ? a.doubleValue() == b.doubleValue() : has.equalsIgnoreCase(want);
            case "!=": return a != null && b != null ? a.doubleValue() != b.doubleValue() : !has.equalsIgnoreCase(want);
            default:
                // An order needs two numbers; anything else does not meet it.
                if (a == null || b == null) return false;
                switch (op) {
                    case ">=": return a >= b;
                    case "<=": return a <= b;
                    case ">": return a > b;
                    default: return a < b;
                }
        }
    }

    /** The leading number of a text ("7812345 kB" gives 7812345, "1.3.250" gives 1.3), or null. */
    private static Double number(String s) {
        if (s == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)").matcher(s);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    static boolean any(List<Check> checks, Status s) {
        for (Check c : checks) if (c.status == s) return true;
        return false;
    }

    static List<Check> of(List<Check> checks, Status s) {
        List<Check> out = new ArrayList<>();
        for (Check c : checks) if (c.status == s) out.add(c);
        return Collections.unmodifiableList(out);
    }
}
