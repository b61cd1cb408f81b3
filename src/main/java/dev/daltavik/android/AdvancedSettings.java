/*
 * Keeps the Advanced section's user values in the app's shared preferences under names prefixed
 * "adv:", either globally or per game, and filters them through the parsed asset table so only
 * editable rows with acceptable values take effect. table() and meaning() parse their assets once
 * into static caches. active() is the central resolver that lines(), count() and notes() build on,
 * and each of them asks table() first. Writes through set() and resetAll() commit synchronously,
 * so a read that follows sees them.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads, stores and composes the values of the Advanced section.
 *
 * <p>The editable rows come from one table shipped as an asset
 * (advanced/advanced_settings.tsv). Rows owned by another feature stay out of the manual
 * editing path.
 *
 * <p>Values are stored per name, globally or per game; a game value masks the global one.
 */
final class AdvancedSettings {

    /**
     * Every stored Advanced key starts with this, which is how resetAll tells them apart from
     * other preferences in the same store.
     */
    private static final String PREFIX = "adv:";

    private static List<AdvancedTable.Row> cache;
    private static Map<String, String> meanings;

    private AdvancedSettings() {}

    /**
     * A null game gives the global key, so "DM_X" becomes "adv:DM_X"; a game id wraps the same
     * prefixed name through Prefs.gameKey.
     */
    private static String key(String name, String game) {
        return game == null ? PREFIX + name
                : Prefs.gameKey(PREFIX + name, game);
    }

    /** The table from the asset, parsed once; empty when the read or the parse fails. */
    public static synchronized List<AdvancedTable.Row> table(Context context) {
        // A failed read or parse also leaves an empty list here, so the asset is not retried for
        // the life of the process and every caller then sees no rows.
        if (cache == null) {
            try (InputStream in = context.getAssets().open(AdvancedTable.ASSET)) {
                cache = AdvancedTable.parse(
                        new String(Streams.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException error) {
                cache = new ArrayList<>();
            }
        }
        return cache;
    }

    /** One's own value for this scope, or null for "not set". */
    public static String own(Context context, String name, String game) {
        return Prefs.of(context).getString(key(name, game), null);
    }

    /** Writes or clears the value of this scope. */
    public static void set(Context context, String name, String game, String value) {
        SharedPreferences.Editor edit = Prefs.of(context).edit();
        String k = key(name, game);
        if (value == null) {
            edit.remove(k);
        } else {
            edit.putString(k, value);
        }
        // commit, unlike apply, finishes the write before returning, so an immediate own() or
        // active() reads the new value.
        edit.commit();
    }

    /** Clears the stored Advanced values of a game; null clears every stored value. Blocking. */
    public static void resetAll(Context context, String game) {
        SharedPreferences prefs = Prefs.of(context);
        SharedPreferences.Editor edit = prefs.edit();
        // The key set is copied first so the loop does not walk the live map while entries are
        // removed; with a game, only keys ending in "@" plus that id are cleared.
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (!key.startsWith(PREFIX)) continue;
            if (game == null || key.endsWith("@" + game)) {
                edit.remove(key);
            }
        }
        edit.commit();
    }

    /**
     * The effective plain-row overrides for a game (null for global), as name → {value,
     * "game"|"global"}. A game value masks the global one; the fallback is one read per name.
     */
    public static Map<String, String[]> active(Context context, String game, Set<String> skip) {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (AdvancedTable.Row row : table(context)) {
            if (!row.editable()) continue;
            if (!row.forGame(game)) continue;
            if (skip != null && skip.contains(row.name)) continue;
            // Example: game "g1" with a game value "2" and a global "1" yields {"2","game"}; with
            // no game value it falls back to {"1","global"}; in the global scope the game lookup
            // is skipped.
            String own = game != null ? own(context, row.name, game) : null;
            String value = own != null ? own : own(context, row.name, null);
            // A stored value the row no longer accepts, such as one outside a changed range, is
            // left out of the result but stays stored.
            if (value == null || !row.accepts(value)) continue;
            result.put(row.name,
                    new String[]{value, own != null ? "game" : "global"});
        }
        return result;
    }

    /** How many plain editable rows are set. */
    public static int count(Context context, String game) {
        return active(context, game, null).size();
    }

    /** The value the effective scope uses for one name: the game scope masks the global one. */
    public static String effective(Context context, String name, String game) {
        String own = game != null ? own(context, name, game) : null;
        return own != null ? own : own(context, name, null);
    }

    /**
     * The plain overrides as <code>NAME=value</code> lines. Names in the skip set are left
     * out.
     */
    public static List<String> lines(Context context, String game, Set<String> skip) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String[]> entry
                : active(context, game, skip).entrySet()) {
            result.add(entry.getKey() + "=" + entry.getValue()[0]);
        }
        return result;
    }

    /**
     * Rows for the env-status diagnostic: one line per set plain row with value and origin,
     * each value redacted, then the <code>DM</code> lines of the given folder rows
     * ({line, origin}).
     */
    public static List<String> notes(Context context, String game, Set<String> skip,
                      List<String[]> folderRows) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String[]> entry
                : active(context, game, skip).entrySet()) {
            result.add("[adv] " + entry.getKey() + "="
                    + AdvancedTable.redact(entry.getKey(), entry.getValue()[0])
                    + " (Advanced, " + entry.getValue()[1] + ")");
        }
        for (String[] row : folderRows) {
            // eq > 0 requires a non-empty name before the '='; lines without one, or not starting
            // with "DM", are dropped.
            int eq = row[0].indexOf('=');
            if (eq > 0 && row[0].startsWith("DM")) {
                String name = row[0].substring(0, eq).trim();
                result.add("[adv] " + name + "="
                        + AdvancedTable.redact(name, row[0].substring(eq + 1).trim())
                        + " (" + row[1] + ")");
            }
        }
        // The placeholder line keeps the diagnostic from coming back empty when nothing is set.
        if (result.isEmpty()) {
            result.add("[adv] none: no Advanced row is set and no DM_ line of env.txt"
                    + " or Extra environment");
        }
        return result;
    }

    /**
     * One row's meaning, from the bundled export, loaded once. Null for a name the export
     * lacks; callers fall back to the row's own title.
     */
    public static synchronized String meaning(Context context, String name) {
        // As with table(), a failed read caches an empty map, so every name then returns null.
        if (meanings == null) {
            try (InputStream in = context.getAssets().open(AdvancedTable.MEANINGS_ASSET)) {
                meanings = AdvancedTable.meanings(new String(Streams.readAll(in),
                        StandardCharsets.UTF_8));
            } catch (IOException error) {
                meanings = new HashMap<>();
            }
        }
        return meanings.get(name);
    }
}
