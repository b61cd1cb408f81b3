/*
 * Holds one pad's remapping from physical pad buttons to Switch buttons, and converts it to and
 * from a comma-separated NAME=BUTTON text. Parallel arrays indexed by source slot tie each
 * button's name, key code and default target together. target and set are the per-instance state,
 * and set marks which slots spec() writes out. parse() starts from defaults() for a key option and
 * overlays the saved entries, and assign() edits by swapping targets between slots. summary() and
 * gameLabel() describe a saved text by counting the slots that differ from option 0's defaults.
 */
package dev.daltavik.android;

/**
 * One pad's button assignments. Slot i of each array is about one physical button; target holds
 * the Switch button it is mapped to, or NONE.
 */
final class PadMap {
    // Pad buttons that can be remapped; KEYCODES holds the matching android.view.KeyEvent codes.
    static final String[] SOURCES = {
            "BUTTON_A", "BUTTON_B", "BUTTON_X", "BUTTON_Y",
            "BUTTON_L1", "BUTTON_R1", "BUTTON_L2", "BUTTON_R2",
            "BUTTON_THUMBL", "BUTTON_THUMBR", "BUTTON_START", "BUTTON_SELECT",
            "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT",
            "BUTTON_C", "BUTTON_Z"
    };
    /**
     * Entry i is the key code of SOURCES[i]; sourceOfKey() relies on this pairing, so both arrays
     * must keep the same order.
     */
    static final int[] KEYCODES = {96, 97, 99, 100, 102, 103, 104, 105, 106, 107, 108, 109,
            19, 20, 21, 22, 98, 101};
    // The Switch buttons a source can be mapped to.
    static final String[] SWITCH = {"A", "B", "X", "Y", "LS", "RS", "L", "R", "ZL", "ZR",
            "PLUS", "MINUS", "LEFT", "UP", "RIGHT", "DOWN"};
    /**
     * switchButton() returns -2 for an unknown name, so NONE stays distinct from a parse failure.
     */
    static final int NONE = -1;
    // Sources below this index are the standard buttons; C and Z come after.
    static final int STANDARD = 16;
    // Default mapping by button position, as SWITCH indices; C and Z map to nothing.
    private static final int[] BY_POSITION = {1, 0, 3, 2, 6, 7, 8, 9,
            4, 5, 10, 11, 13, 15, 12, 14, -1, -1};
    // The order the rebind list shows rows in: face buttons, shoulders, stick clicks, menu keys, D-pad.
    static final int[] EDIT_ORDER = {
            0, 1, 2, 3, 6, 7, 8, 9, 4, 5, 10, 11, 13, 15, 12, 14
    };
    // Label for a game's mapping: its own summary, or the one inherited from Settings.
    public static String gameLabel(boolean gamepad, String file) {
        String desc = summary(file);
        if (gamepad) return desc;
        // For example, a null or empty file gives "As in Settings: no buttons moved".
        return "As in Settings: " + (desc.equals("Default") ? "no buttons moved" : desc);
    }

    // Display names of the Switch buttons, in SWITCH order.
    static final String[] SWITCH_NAMES = {"A", "B", "X", "Y",
            "L stick click", "R stick click", "L", "R", "ZL", "ZR",
            "+", "\u2212", "D-pad left", "D-pad up", "D-pad right", "D-pad down"};

    /**
     * Indexed by source slot; each value is a SWITCH index or NONE. A new PadMap holds 0 in every
     * slot until defaults() fills it.
     */
    final int[] target = new int[SOURCES.length];

    // Which slots are saved explicitly; spec() writes only these.
    final boolean[] set = new boolean[SOURCES.length];

    public PadMap() {
    }

    public static PadMap defaults(int keysOption) {
        PadMap m = new PadMap();
        // For example, slot 0 (BUTTON_A) gets 1 (Switch B), so the pad button in that position
        // drives the Switch button in the same position.
        for (int i = 0; i < SOURCES.length; i++) m.target[i] = BY_POSITION[i];
        // Options 1 and 2 keep A and B by label instead of by position.
        if (keysOption == 1 || keysOption == 2) {
            m.target[0] = 0;
            m.target[1] = 1;
        }
        // Option 1 keeps X and Y by label as well.
        if (keysOption == 1) {
            m.target[2] = 2;
            m.target[3] = 3;
        }
        return m;
    }

    public static String label(int source) {
        String s = SOURCES[source];
        // BUTTON_L1 becomes L1, while DPAD_UP keeps its full name.
        return s.startsWith("BUTTON_") ? s.substring(7) : s;
    }

    public static PadMap parse(String file, int keysOption) {
        PadMap m = defaults(keysOption);
        if (file == null) return m;
        // Entries without '=' or with unknown names are skipped. When a source appears twice, the
        // later entry wins.
        for (String portion : file.split(",")) {
            int eq = portion.indexOf('=');
            if (eq < 0) continue;
            int src = source(portion.substring(0, eq).trim());
            int tgt = switchButton(portion.substring(eq + 1).trim());
            // tgt >= NONE accepts NONE as a real value that unmaps the slot, and rejects the -2 of
            // an unknown name.
            if (src >= 0 && tgt >= NONE) {
                m.target[src] = tgt;
                m.set[src] = true;
            }
        }
        return m;
    }

    public static int source(String name) {
        // Exact, case-sensitive match, done after parse() has trimmed spaces; returns -1 when
        // nothing matches.
        for (int i = 0; i < SOURCES.length; i++) if (SOURCES[i].equals(name)) return i;
        return -1;
    }

    public static int sourceOfKey(int keyCode) {
        for (int i = 0; i < KEYCODES.length; i++) {
            if (KEYCODES[i] == keyCode) return i;
        }
        return -1;
    }

    public static String summary(String file) {
        if (file == null || file.isEmpty()) return "Default";
        // The text is always compared with the option 0 defaults, whatever option the pad uses.
        // For "BUTTON_A=A", slot 0 holds 0 against a default of 1, giving "Custom (1 button
        // moved)".
        PadMap m = parse(file, 0);
        PadMap base = defaults(0);
        int moved = 0;
        for (int i = 0; i < SOURCES.length; i++) {
            if (m.target[i] != base.target[i]) moved++;
        }
        // A non-empty text whose entries all match the defaults, or none of which parse, ends up
        // here.
        if (moved == 0) return "Custom (as the default)";
        return "Custom (" + moved + " button" + (moved == 1 ? "" : "s") + " moved)";
    }

    public static int switchButton(String name) {
        if (name.equals("NONE")) return NONE;
        for (int i = 0; i < SWITCH.length; i++) if (SWITCH[i].equals(name)) return i;
        return -2;
    }

    /**
     * Gives {@code button} to {@code source}. If another standard slot already holds it, that slot
     * takes what was here before; C/Z slots that held it end up NONE instead.
     */
    public void assign(int source, int button) {
        // For example, with slot 0 at 1 and slot 1 at 0, assign(0, 0) gives slot 1 the old value
        // 1, which swaps the two.
        int previous = target[source];
        for (int j = 0; j < SOURCES.length; j++) {
            if (j == source || target[j] != button) continue;
            target[j] = j < STANDARD ? previous : NONE;
            // A C/Z slot that drops to NONE is no longer saved, so spec() leaves it out.
            set[j] = j < STANDARD || target[j] != NONE;
        }
        target[source] = button;
        // After any edit all standard slots are saved explicitly.
        set[source] = source < STANDARD || button != NONE;
        // Every standard slot is then written by spec(), so reading the text back no longer
        // depends on the key option's defaults for those slots.
        for (int i = 0; i < STANDARD; i++) set[i] = true;
    }

    /** Whether any slot is saved explicitly. */
    public boolean edited() {
        // False for a map built only by defaults(), or parsed from text with no valid entries.
        for (boolean s : set) if (s) return true;
        return false;
    }

    /** The pad button(s) that drive the given switch button. */
    public String pressedBy(int switchButton) {
        // Joins labels in SOURCES order, for example "A + C" when BUTTON_A and BUTTON_C target the
        // same button.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (target[i] != switchButton) continue;
            out.append(out.length() > 0 ? " + " : "").append(label(i));
        }
        return out.length() > 0 ? out.toString() : "nothing";
    }

    public String spec() {
        StringBuilder portion = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (!set[i]) continue;
            if (portion.length() > 0) portion.append(',');
            // Writes text such as BUTTON_A=B,BUTTON_B=A, the format parse() reads, with negative
            // targets written as NONE.
            portion.append(SOURCES[i]).append('=').append(target[i] < 0 ? "NONE" : SWITCH[target[i]]);
        }
        return portion.toString();
    }
}
