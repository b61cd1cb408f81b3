/*
 * Keeps a rename table as text, one tab-separated key, original-name and shown-name line per
 * entry. Every call reparses the whole text. Callers hold the text and store what put and remove
 * return. A rename applies only while the game's own name still equals the recorded original, so a
 * game whose own name changes shows the new name again.
 */
package dev.daltavik.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the list shows in place of a game's own, kept as text: one line a key,
 * holding the key, the original name and the shown name, separated by tabs.
 */
final class GameNames {

    /** The longest name kept, in characters. */
    static final int MAX = 60;

    private GameNames() {}

    /**
     * @return text without the key's entry
     */
    public static String remove(String text, String key) {
        Map<String, String[]> names = parse(text);
        names.remove(key);
        return encode(names);
    }

    /**
     * @param name the original name
     * @param from the name shown in its place
     * @return text with the key's entry recorded, whatever it already held
     */
    public static String put(String text, String key, String name, String from) {
        Map<String, String[]> names = parse(text);
        // LinkedHashMap.put on an existing key replaces its value but keeps its place, so
        // re-renaming does not move the line.
        names.put(key, new String[] {name, from});
        return encode(names);
    }

    /**
     * @param name the game's own name
     * @return the name shown in its place, or name where text records none for it
     */
    public static String apply(String text, String key, String name) {
        String[] entry = parse(text).get(key);
        // With entry {"Foo", "My Foo"}, name "Foo" gives "My Foo", while "Foo 2" comes back
        // unchanged.
        return entry != null && entry[0].equals(name) ? entry[1] : name;
    }

    /**
     * @return whether name is one the list shows in place of the game's own
     */
    public static boolean renamed(String text, String key, String name) {
        String[] entry = parse(text).get(key);
        // Matches the shown name, the reverse of apply, to tell a displayed rename from a game's
        // own name.
        return entry != null && entry[1].equals(name);
    }

    /**
     * @return the game's own name where name is the one shown in its place, or name
     */
    public static String original(String text, String key, String name) {
        String[] entry = parse(text).get(key);
        return entry != null && entry[1].equals(name) ? entry[0] : name;
    }

    /**
     * Collapses control characters and runs of whitespace to single spaces, trims,
     * and cuts the name to MAX characters.
     */
    public static String clean(String name) {
        if (name == null) return "";
        // \p{Cntrl} includes tab and newline, so a cleaned name cannot split a line or field of
        // the stored format.
        String s = name.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        // Trimming after the cut drops a space left at the edge. A 65-character name with a space
        // at position 60 ends at 59 characters.
        return s.length() > MAX ? s.substring(0, MAX).trim() : s;
    }

    /**
     * @return key → {original name, shown name}, in text order; malformed lines
     *     are passed over
     */
    public static Map<String, String[]> parse(String text) {
        Map<String, String[]> names = new LinkedHashMap<>();
        if (text == null) return names;
        for (String line : text.split("\n")) {
            // The -1 limit keeps trailing empty fields, so "k\ta\t" gives three parts and the
            // empty-field check rejects it. A fourth field also fails the length test. A repeated
            // key keeps its first position but takes the later value.
            String[] kv = line.split("\t", -1);
            if (kv.length == 3 && !kv[0].isEmpty() && !kv[1].isEmpty() && !kv[2].isEmpty())
                names.put(kv[0], new String[] {kv[1], kv[2]});
        }
        return names;
    }

    /**
     * Every entry ends in '\n', and an empty map gives "".
     */
    private static String encode(Map<String, String[]> names) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String[]> e : names.entrySet())
            s.append(e.getKey()).append('\t').append(e.getValue()[0]).append('\t')
                    .append(e.getValue()[1]).append('\n');
        return s.toString();
    }
}
