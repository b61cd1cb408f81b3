/*
 * Matches a launch failure to a row of the fix table. key turns the failure into a rule key, parse
 * reads the tab-separated table by header names, and pick returns the first row for that key whose
 * setting exists, is writable, is not pinned by the user and has not been offered yet. The same
 * row and auto checks are reused when the offer is shown and applied. The text helpers build the
 * card's wording from the setting row and the fix.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the advanced setting that likely fixes a known failure.
 *
 * <p>The offer is one tap and undoable, and each fix is offered to a game once.
 *
 * <p>Everything here is a pure function of its inputs.
 */
final class FixFinder {
    /** The fix table, shipped beside the advanced settings table. */
    static final String ASSET = "advanced/advanced_fix.tsv";
    /** The rule key prefix for a failure known only by its exit kind. */
    static final String EXIT = "exit:";

    private FixFinder() {}

    /** One row of the table. */
    public static final class Fix {
        /**
         * Fields start empty, never null, and parse drops any row whose rule, name or value is
         * empty.
         */
        String rule = "";
        String name = "";
        String value = "";
        String scope = "";
        String sentence = "";

        /**
         * True only for the exact lowercase word global; any other scope, including an empty one,
         * means a single game.
         */
        public boolean global() {
            return scope.equals("global");
        }
    }

    /** What the setup already knows about the fixed settings. */
    public interface State {
        /** The value the user set for this target, or null if they did not. */
        String own(String name, String target);

        /** Whether this target has already been offered the fix. */
        boolean offered(String name, String target);
    }

    /**
     * Whether the fix may write the setting: neither the game nor the global
     * default holds a value the user set. The offer and the write both use this
     * one predicate, so the offer cannot be shown and then fail to act.
     */
    public static boolean auto(State s, String name, String target) {
        String own = s.own(name, target);
        // The game's own value is checked first; if none is set there, the global value is
        // checked, so a user choice at either level blocks the fix.
        if (own == null) own = s.own(name, null);
        return own == null;
    }

    /** The button's label, naming the setting being written. */
    public static String button(AdvancedTable.Row row) {
        return "Try: " + row.title();
    }

    /**
     * Finds the column by its header name, so the column order in the table does not matter. A
     * missing column or a short row gives an empty string.
     */
    private static String col(String[] header, String[] cells, String name) {
        for (int i = 0; i < header.length; i++) {
            if (header[i].equals(name)) return i < cells.length ? cells[i].trim() : "";
        }
        return "";
    }

    /** The line under the button while the change is undoable. */
    public static String doneText(AdvancedTable.Row row, Fix fix, String gameName) {
        // For example, a game fix with no game name reads "for this game".
        String scope = fix.global() ? "every game"
                : (gameName == null || gameName.isEmpty() ? "this game" : gameName);
        return row.title() + " is " + row.optionLabel(fix.value) + " for " + scope
                + ". Applies at the next start.";
    }

    /** The rule key a launch's failure offers, or null when there is none. */
    public static String key(String rule, String exitKind) {
        // The specific rule wins over the exit kind; for example, an empty rule with kind crash
        // gives exit:crash.
        if (rule != null && !rule.isEmpty()) return rule;
        if (exitKind != null && !exitKind.isEmpty()) return EXIT + exitKind;
        return null;
    }

    /** The card's body text: says what will be changed, so the tap is not blind. */
    public static String offerText(AdvancedTable.Row row, Fix fix) {
        return "A setting may help: " + row.title() + " " + row.optionLabel(fix.value)
                + ". " + fix.sentence;
    }

    /** The storage key for "already offered this fix to this game". */
    public static String offeredKey(String ruleKey, String target) {
        return "advfix:" + ruleKey + "@" + target;
    }

    /** Parses the table. Malformed rows and lines are skipped. */
    public static List<Fix> parse(String text) {
        List<Fix> out = new ArrayList<>();
        String[] header = null;
        // The first line that is neither empty nor a # comment is the header. The -1 limit keeps
        // trailing empty cells.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t", -1);
            if (header == null) {
                header = cols;
                continue;
            }
            Fix fix = new Fix();
            fix.rule = col(header, cols, "rule_id");
            fix.name = col(header, cols, "advanced_id");
            fix.value = col(header, cols, "value");
            fix.scope = col(header, cols, "scope");
            fix.sentence = col(header, cols, "sentence");
            if (fix.rule.isEmpty() || fix.name.isEmpty() || fix.value.isEmpty()) continue;
            out.add(fix);
        }
        return out;
    }

    /** The fix to offer for this failure, or null: the first usable table row for the rule. */
    public static Fix pick(List<Fix> table, List<AdvancedTable.Row> rows, String ruleKey,
            String target, State s) {
        // Without a game to target, nothing is offered, not even a global fix.
        if (ruleKey == null || target == null || target.isEmpty()) return null;
        // Table order decides: the first usable row for the key wins.
        for (Fix fix : table) {
            if (!fix.rule.equals(ruleKey)) continue;
            if (row(rows, fix, target) == null) continue; // the entry is not in this build
            if (!auto(s, fix.name, target)) continue;    // a pinned setup is not ours to change
            if (s.offered(fix.name, target)) continue;    // once has been asked
            return fix;
        }
        return null;
    }

    /**
     * The table row a fix writes, or null when the row is missing, not editable,
     * a developer setting, or does not accept the fix's value.
     */
    public static AdvancedTable.Row row(List<AdvancedTable.Row> rows, Fix fix, String target) {
        AdvancedTable.Row row = AdvancedTable.find(rows, fix.name);
        if (row == null || !row.editable() || row.developer()) return null;
        if (!row.accepts(fix.value)) return null;
        // A global fix calls forGame with null, and a game fix calls it with the title.
        return row.forGame(fix.global() ? null : target) ? row : null;
    }

    /** Where the fix writes: the game, unless the fix is global. */
    public static String target(Fix fix, String titleId) {
        // null stands for the global scope when the setting is written.
        return fix.global() ? null : titleId;
    }
}
