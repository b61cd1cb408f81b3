/*
 * Parses the tab-separated Advanced table into Row objects and answers questions about them: which
 * rows a scope or search shows, which values a row accepts, and how a row's choices cell splits
 * into options, a number range, a unit and presets. parse() reads columns by header name, so
 * column order in the asset is free and missing columns read as empty strings. visible() feeds the
 * settings list, while accepts(), forGame() and editable() gate what AdvancedSettings stores and
 * reports. redact() and meanings() serve the diagnostic and the info sheets.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table of the Advanced section: a tab-separated text with a header line, one row per
 * setting.
 */
final class AdvancedTable {

    /** The most rows a search returns. */
    static final int SEARCH_MAX = 50;

    /** The fixed areas. */
    static final String[] AREAS = {
            "Graphics", "Performance", "Memory", "Input", "Audio", "Packing", "Game",
            "Diagnostics",
    };

    /** The bundled asset name. */
    static final String ASSET = "advanced/advanced_settings.tsv";

    /** The bundled export (meaning per name) for the info sheets; read-only. */
    static final String MEANINGS_ASSET = "advanced/env_switches.tsv";

    private AdvancedTable() {}

    private static String col(String[] header, String[] fields, String name) {
        // A column the header lacks, or a short line that ends before it, yields "" rather than an
        // error, so optional columns can be left out.
        int index = indexOf(header, name);
        return index >= 0 && index < fields.length ? fields[index] : "";
    }

    /** The row a given name maps to, or null for an unknown name. */
    public static Row find(List<Row> rows, String name) {
        for (Row row : rows) if (row.name.equals(name)) return row;
        return null;
    }

    private static int indexOf(String[] tokens, String field) {
        for (int i = 0; i < tokens.length; i++) if (tokens[i].equals(field)) return i;
        return -1;
    }

    /** The DM rows of the export, name → meaning; other keys of the file are ignored. */
    public static Map<String, String> meanings(String text) {
        Map<String, String> result = new HashMap<>();
        for (String line : text.split("\n")) {
            // The limit of 3 keeps any tabs inside the meaning in the third field; the second
            // field is read but not used.
            String[] fields = line.split("\t", 3);
            if (fields.length == 3 && fields[0].startsWith("DM")) {
                result.put(fields[0], fields[2]);
            }
        }
        return result;
    }

    /**
     * Parses the table's text; empty lines and <code>#</code> comments are skipped, and only
     * rows named <code>DM_*</code> or <code>DMSH_VK_*</code> are kept.
     *
     * @throws IllegalArgumentException when the header has no name and tier columns
     */
    public static List<Row> parse(String text) {
        List<Row> result = new ArrayList<>();
        String[] header = null;
        // The -1 limit keeps trailing empty fields, so a row with blank last columns still lines
        // up with the header.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            // The first non-empty, non-comment line is taken as the header; if that line lacks
            // "name" or "tier" the whole parse throws here.
            if (header == null) {
                if (indexOf(fields, "name") < 0 || indexOf(fields, "tier") < 0) {
                    throw new IllegalArgumentException("the header has no name and tier columns");
                }
                header = fields;
                continue;
            }
            Row row = new Row();
            row.name = col(header, fields, "name");
            row.tier = col(header, fields, "tier");
            row.area = col(header, fields, "area");
            row.label = col(header, fields, "label");
            row.tryIf = col(header, fields, "try_if");
            row.type = col(header, fields, "type");
            row.choices = col(header, fields, "choices");
            row.deflt = col(header, fields, "default");
            row.scope = col(header, fields, "scope");
            row.warn = col(header, fields, "warn");
            row.owner = col(header, fields, "owner");
            row.profileKey = col(header, fields, "profile_key");
            row.games = col(header, fields, "games");
            row.fixes = col(header, fields, "fixes");
            row.reason = col(header, fields, "reason");
            row.live = col(header, fields, "live");
            // The prefix filter runs after every column is read, so rows with other names are
            // parsed but never returned.
            if (!row.name.startsWith("DM_") && !row.name.startsWith("DMSH_VK_")) continue;
            result.add(row);
        }
        return result;
    }

    /**
     * One value for an export surface; path names and path values reduce to a placeholder.
     */
    public static String redact(String name, String value) {
        // Examples: "DM_CACHE_DIR" with any value, or any name with the value "/data/x", gives
        // "<path>"; "DM_LEVEL" with "3" stays "3".
        return name.matches(".*_(DIR|PATH|FILE|ROOT)$") || name.equals("HOME")
                || value.startsWith("/") ? "<path>" : value;
    }

    /**
     * The visible rows for a query and mode. A query narrows across name, title, try-if,
     * the fix ids and the area, token by token (token AND); a search is capped at SEARCH_MAX.
     */
    public static List<Row> visible(List<Row> rows, String game, boolean dev, String query) {
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Example: "  Low   Memory " becomes the tokens "low" and "memory", and a row needs both
        // in its text to pass; an empty query gives no tokens, so every allowed row passes.
        final String[] tokens = q.isEmpty() ? new String[0] : q.split("\\s+");
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (!row.shown()) continue;
            if (!row.forGame(game)) continue;
            // an exact name query shows a developer row outside developer mode too
            boolean exact = q.equals(row.name.toLowerCase(Locale.ROOT));
            // Example: typing "dm_foo" exactly shows the developer row DM_FOO outside developer
            // mode; rows owned by another feature stay hidden even then.
            if (row.developer() && !dev && !exact) continue;
            if (row.owned() && !dev) continue;
            // Semicolons in fixes become spaces so each fix id can be matched as its own token.
            String hay = (row.name + " " + row.label + " " + row.tryIf + " "
                    + row.fixes.replace(';', ' ') + " " + row.area)
                    .toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String token : tokens) if (!hay.contains(token)) { match = false; break; }
            if (!match) continue;
            result.add(row);
            // The cap applies only to a search; an empty query lists every visible row.
            if (tokens.length > 0 && result.size() >= SEARCH_MAX) break;
        }
        return result;
    }

    /** One table row. */
    public static final class Row {
        /** The runtime key name. */
        String name = "";
        /** standard | developer | internal. */
        String tier = "";
        /** One of AREAS. */
        String area = "";
        /** Short label shown as the setting title; empty falls back to the name. */
        String label = "";
        /** When to try the setting. */
        String tryIf = "";
        /** toggle | choice | number | path | text — the allowed value kinds. */
        String type = "";
        /**
         * The value grid: toggle and choice <code>label=value;...</code>, number
         * <code>min..max unit | presets</code>, path/text empty.
         */
        String choices = "";
        /** The default value. */
        String deflt = "";
        /** global | game | both — where the setting may live. */
        String scope = "";
        /** Risk note; empty when the setting has no warning. */
        String warn = "";
        /** The feature that already writes this key; empty when none does. */
        String owner = "";
        /** The key the owner feature writes; empty without an owner. */
        String profileKey = "";
        /** Comma-separated game ids the row is limited to; empty for every game. */
        String games = "";
        /** Semicolon-separated ids of the findings this key addresses. */
        String fixes = "";
        /** Why there is no safe default yet. */
        String reason = "";
        /** <code>live</code> = the value applies at once; empty = start value. */
        String live = "";

        /** True for an editable choice row whose value applies at once. */
        public boolean live() {
            // Only a choice row that is also editable and marked "live" counts, so a toggle or
            // number row marked "live" is still treated as a start value.
            return live.equals("live") && type.equals("choice") && editable();
        }

        /**
         * Whether a value fits the row: toggle and choice values must be on the grid, numbers
         * within the range; any other type is accepted for developer rows only. Empty values,
         * line breaks and <code>=</code> outside text rows are refused.
         */
        public boolean accepts(String value) {
            // These refusals come first because lines() writes values as NAME=value lines, where a
            // line break or a stray '=' would break the line format.
            if (value == null || value.isEmpty() || value.indexOf('\n') >= 0) return false;
            if (value.indexOf('=') >= 0 && !type.equals("text")) return false;
            switch (type) {
                case "toggle":
                case "choice":
                    // Matches against the value part of each label=value pair, not against the
                    // label.
                    for (String[] option : options()) if (option[1].equals(value)) return true;
                    return false;
                case "number":
                    double[] bounds = range();
                    try {
                        double number = Double.parseDouble(value);
                        // A number row whose range does not parse accepts nothing; with choices
                        // "0..100 ms", "50" and "100.0" pass but "101" does not.
                        return bounds != null && number >= bounds[0] && number <= bounds[1];
                    } catch (NumberFormatException error) {
                        return false;
                    }
                case "path":
                default:
                    // Path, text and any unknown type end here, so their values are accepted on
                    // developer rows only.
                    return developer();
            }
        }

        public boolean developer() { return tier.equals("developer"); }

        /** Shown and not written by another feature. */
        public boolean editable() { return shown() && !owned(); }

        /** Whether the row applies to a game, or to the global scope for null. */
        public boolean forGame(String game) {
            // The global scope takes a row only if its scope is not "game" and it has no game
            // list, so a game-limited row never appears globally.
            if (game == null) return !scope.equals("game") && games.isEmpty();
            if (scope.equals("global")) return false;
            if (games.isEmpty()) return true;
            // Example: games "abc, XYZ" with game "xyz" matches, since entries are trimmed and
            // compared ignoring case.
            for (String g : games.split(",")) if (g.trim().equalsIgnoreCase(game)) return true;
            return false;
        }

        public boolean experimental() { return !warn.isEmpty(); }

        public boolean owned() { return !owner.isEmpty(); }

        public boolean shown() { return !tier.equals("internal"); }

        public String title() { return label.isEmpty() ? name : label; }

        /** The (label, value) pairs of a toggle/choice grid; empty for the other types. */
        public List<String[]> options() {
            List<String[]> result = new ArrayList<>();
            if (type.equals("toggle") || type.equals("choice")) {
                for (String option : choices.split(";")) {
                    int eq = option.indexOf('=');
                    // eq > 0 skips entries with no '=' or an empty label; the value part may still
                    // be empty.
                    if (eq > 0) result.add(new String[] {
                            option.substring(0, eq).trim(), option.substring(eq + 1).trim()});
                }
            }
            return result;
        }

        /** The unit of a number row; empty for other types or without a unit. */
        public String unit() {
            if (!type.equals("number")) return "";
            // Example: "0..100 ms | 25,50" keeps "0..100 ms" before the bar, so the unit is "ms";
            // "0..100" alone has no space and gives "".
            String number = choices.split("\\|")[0].trim();
            int space = number.indexOf(' ');
            return space > 0 ? number.substring(space + 1).trim() : "";
        }

        /** min and max of a number row; null when there is none or it does not parse. */
        public double[] range() {
            if (!type.equals("number")) return null;
            // Splitting on a space or a bar leaves just the range, such as "0..100" from "0..100
            // ms | 25"; without "..", dots is -1 and the substring call throws, which the catch
            // turns into null.
            String grid = choices.split("[ |]")[0];
            int dots = grid.indexOf("..");
            try {
                return new double[] {
                        Double.parseDouble(grid.substring(0, dots)),
                        Double.parseDouble(grid.substring(dots + 2))
                };
            } catch (RuntimeException error) {
                return null;
            }
        }

        /** The preset values of a number row, listed after the bar; may run empty. */
        public List<String> presets() {
            List<String> result = new ArrayList<>();
            int bar = choices.indexOf('|');
            if (type.equals("number") && bar >= 0) {
                // Example: "0..100 ms | 25, 50," gives "25" and "50"; blank entries are dropped.
                for (String preset : choices.substring(bar + 1).split(",")) {
                    if (!preset.trim().isEmpty()) result.add(preset.trim());
                }
            }
            return result;
        }

        /** The label of the value; numbers get their unit, other values stay raw. */
        public String optionLabel(String value) {
            for (String[] option : options()) if (option[1].equals(value)) return option[0];
            // A value on the grid returns its label first; otherwise a number row with unit "ms"
            // shows "50" as "50 ms".
            if (type.equals("number") && !unit().isEmpty()) return value + " " + unit();
            return value;
        }
    }
}
