/*
 * Models one home-list entry and stores the whole list as a JSON array string under "list" in the
 * "games" preferences. load and save read and write the list as a whole. put, touch, rename and
 * collapse each read, change and rewrite it, holding the Game.class monitor so that concurrent
 * writers do not drop each other's changes. Entries are immutable, so every change builds new Game
 * objects. Finding duplicates rests on key(), cached in a static map, together with
 * GameList.matches and GameList.collapse. Display names come from a separate rename store and are
 * written into the entries at save time.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game in the home list: {@code titleId} identifies it, {@code name} is the name shown,
 * {@code gameDir} is the game's file, and {@code packDir} holds the pack that it runs against.
 */
final class Game implements GameList.View {

    /**
     * Accessors for GameList.View, so GameList can work on these entries; gameDir is the game
     * file's path.
     */
    @Override public String gameDir() { return gameDir; }
    @Override public String titleId() { return titleId; }

    /** Time of this entry's last launch, in millis; 0 if it has never been set. */
    @Override public long used() { return used; }

    /** 0 means the game has never been launched. */
    final long used;

    /**
     * Compared without case in FrontendLaunch, byTitleId and put, but exactly in sameList and
     * copiedGame.
     */
    final String titleId;
    final String name;
    final String gameDir;
    final String packDir;

    /**
     * A new entry counts as never launched.
     */
    public Game(String titleId, String name, String gameDir, String packDir) {
        this(titleId, name, gameDir, packDir, 0);
    }

    public Game(String titleId, String name, String gameDir, String packDir, long used) {
        this.titleId = titleId;
        this.name = name;
        this.gameDir = gameDir;
        this.packDir = packDir;
        this.used = used;
    }

    /** json. {@code used} appears only when it is set. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("title_id", titleId).put("name", name)
                .put("game", gameDir).put("pack", packDir);
        // Zero or negative values are left out, and fromJson then reads them back as 0.
        if (used > 0) o.put("used", used);
        return o;
    }

    /** Cached game keys, by canonical path, title ID, size and modification time. */
    private static final Map<String, String> keys = new HashMap<>();

    /**
     * The key of a game file, cached while its path, size and modification time stay the same.
     */
    public static String key(String gameDir, String titleId) {
        final File f = new File(gameDir);
        // Example: a 1024-byte file modified at 5000 gives "canon(path)|T|1024|5000", so changing
        // the file's size or time forces a new key. A missing file has length and time 0.
        final String ck = GameList.canon(gameDir) + "|" + titleId + "|"
                + f.length() + "|" + f.lastModified();
        // The lock is not held while BuildCheck.gameKey runs, so two threads can compute the same
        // key; the last put wins.
        synchronized (keys) { if (keys.containsKey(ck)) return keys.get(ck); }
        final String k = BuildCheck.gameKey(f, titleId);
        synchronized (keys) { keys.put(ck, k); }
        return k;
    }

    /** The key of this entry's game, around which duplicates gather. */
    public static String key(Game game) { return key(game.gameDir, game.titleId); }

    /**
     * Upserts {@code entry}, replacing any entries that match the same game and any entries whose
     * game is in {@code siblings}. The new entry takes the place of the first one replaced and
     * keeps the latest launch time among them.
     */
    public static Game put(Context c, Game entry, List<String> siblings) {
        // Keys are computed before taking the lock, and those of same-title entries are cached
        // too, so the matching under the lock can mostly hit the cache.
        final String key = key(entry);
        for (final Game g : load(c)) if (g.titleId.equalsIgnoreCase(entry.titleId)) key(g);

        synchronized (Game.class) {
            // The list is reloaded inside the lock, so a change saved since the warm-up is not
            // lost.
            List<Game> list = load(c);
            List<Integer> dupes = GameList.matches(list, entry.titleId, entry.gameDir, key,
                    Game::key);
            long used = entry.used;
            // Example: an entry with used 0 and duplicates used at 100 and 250 keeps 250.
            for (int i : dupes) used = Math.max(used, list.get(i).used);
            List<Game> keep = new ArrayList<>();
            int slot = -1;
            for (int i = 0; i < list.size(); i++) {
                Game g = list.get(i);
                // An entry goes when it duplicates the new entry or its file is named in siblings.
                boolean gone = dupes.contains(i) || (siblings != null && siblings.contains(g.gameDir));
                // slot is the index in keep where the first removed entry stood. Example: from
                // [A,B,C] with B gone, keep is [A], so slot is 1. C then follows, and the survivor
                // lands between A and C.
                if (gone && slot < 0) slot = keep.size();
                if (!gone) keep.add(g);
            }
            Game survivor = new Game(entry.titleId, entry.name, entry.gameDir,
                    entry.packDir, used);
            // When nothing was replaced, the survivor is appended at the end.
            if (slot < 0) keep.add(survivor); else keep.add(slot, survivor);
            save(c, keep);
            return survivor;
        }
    }

    public static Game put(Context c, Game entry) { return put(c, entry, null); }

    /**
     * Merges duplicate entries using GameList.collapse with key() and ready(). Returns true only
     * when a merged list was saved.
     */
    public static boolean collapse(Context c) {
        List<Game> list = load(c);
        List<Game> folded;
        // Merging is only tidying; running out of memory skips it instead of crashing.
        try { folded = GameList.collapse(list, g -> key(g), Game::ready); }
        catch (OutOfMemoryError e) {
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: "
                    + e.getMessage());
            return false;
        }
        // No entries were merged, so nothing is written.
        if (folded.size() == list.size()) return false;
        synchronized (Game.class) {
            // A list changed since it was read is left alone.
            if (!sameList(load(c), list)) return false;
            save(c, folded);
        }
        // Log each merged entry, since merging is otherwise silent.
        for (Game g : list) if (!folded.contains(g)) Log.i("daltavik",
                "Home: duplicate entry merged: " + g.titleId + " " + g.gameDir + " (pack "
                        + g.packDir + "); nothing deleted");
        return true;
    }

    /**
     * Whether the game's pack matches it, is finished, builds against the game and has a usable
     * library.
     */
    public static boolean ready(Game game) {
        // Any IOException, RuntimeException or OutOfMemoryError counts as not ready.
        try {
            Pack pack = Pack.read(new File(game.packDir));
            // The pack must belong to the same title (ignoring case) and have no unfinished
            // module; otherwise the method falls through to false.
            if (pack.titleId.equalsIgnoreCase(game.titleId) && pack.unfinishedModule() == null) {
                if (!BuildCheck.build(pack, new File(game.gameDir)).ok()) {
                    return false;
                }
                File packDir = new File(game.packDir);
                // Any one of these library conditions is enough.
                return Pack.libraryProblem(packDir, game.titleId) == null
                        || Pack.playableLibrary(packDir, game.titleId) != null
                        || Pack.legacyLibrary(packDir, game.titleId) != null
                        || Pack.shadersOnDemand(packDir, game.titleId, null);
            }
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
        return false;
    }

    /** Whether both lists hold the same games in the same order. */
    private static boolean sameList(List<Game> a, List<Game> b) {
        // File, pack, title ID and launch time are compared, so lists that differ only in names
        // count as the same.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                    || !x.titleId.equals(y.titleId) || x.used != y.used) return false;
        }
        return true;
    }

    /** The ID under which this game's order and rename are kept. */
    public String orderId() { return GameOrder.id(titleId, packDir); }

    /** Whether the user renamed this game. */
    public static boolean renamed(Context c, Game game) {
        // Compares the entry's name against the rename store, keyed by orderId.
        return GameNames.renamed(Prefs.gameNames(c), game.orderId(), game.name);
    }

    /**
     * The whole rename, from updating the store to rewriting the list, runs under the class lock.
     */
    public static void rename(Context c, Game game, String to) {
        synchronized (Game.class) {
        final String names = Prefs.gameNames(c);
        final String order = game.orderId();
        // shown starts as the name before any rename, so a rename is always measured against the
        // original.
        String shown = GameNames.original(names, order, game.name);
        final String kept = GameNames.clean(to);
        // An empty name or the original name removes the rename.
        final String updated;
        // Example: with original "Foo", a new name of "Foo" or "" removes the rename, while "Bar"
        // is stored and shown.
        if (!kept.isEmpty() && !kept.equals(shown)) {
            updated = GameNames.put(names, order, shown, kept);
            shown = kept;
        } else {
            updated = GameNames.remove(names, order);
        }
        Prefs.gameNames(c, updated);
        // The list entry carries the name; update it so it isn't shown stale.
        List<Game> all = load(c);
        for (int i = 0; i < all.size(); i++) {
            Game g = all.get(i);
            // Every entry sharing this orderId, meaning the same title and pack, takes the new
            // name.
            if (g.orderId().equals(order)) {
                all.set(i, new Game(g.titleId, shown, g.gameDir, g.packDir, g.used));
            }
        }
        save(c, all);
        }
    }

    /**
     * Returns a new list each call. If parsing fails partway, the entries read before the error
     * are kept and the rest are dropped.
     */
    public static List<Game> load(Context c) {
        List<Game> out = new ArrayList<>();
        synchronized (Game.class) {
            try {
                // With nothing stored, the list is empty.
                JSONArray arr = new JSONArray(prefs(c).getString("list", "[]"));
                for (int i = 0; i < arr.length(); i++) out.add(fromJson(arr.getJSONObject(i)));
            } catch (JSONException ignored) {}
        }
        return out;
    }

    /** Parses one list entry, as written by {@link #toJson}. */
    public static Game fromJson(JSONObject o) throws JSONException {
        // "used" is optional and defaults to never launched.
        return new Game(o.getString("title_id"), o.getString("name"),
                o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.open(c, "games");
    }

    public static void save(Context c, List<Game> list) {
        JSONArray arr = new JSONArray();
        // Renames are applied at save time, so every saved entry carries its shown name.
        String names = Prefs.gameNames(c);
        try {
            for (Game g : list) {
                String disp = GameNames.apply(names, g.orderId(), g.name);
                // An entry whose name is unchanged is written as it is; otherwise a copy carries
                // the shown name.
                Game out = disp.equals(g.name) ? g : new Game(g.titleId, disp, g.gameDir, g.packDir, g.used);
                arr.put(out.toJson());
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // Writes are serialised on the class monitor and committed synchronously.
        synchronized (Game.class) { prefs(c).edit().putString("list", arr.toString()).commit(); }
    }

    /**
     * Stamps {@code game} as just launched. Entries are matched by game file and pack.
     */
    public static void touch(Context c, Game game) {
        // Entries are matched by file and pack, not by title; every match is stamped, and the list
        // is saved even when none matched.
        synchronized (Game.class) {
            List<Game> all = load(c);
            for (int i = 0; i < all.size(); i++) {
                Game g = all.get(i);
                if (g.gameDir.equals(game.gameDir) && g.packDir.equals(game.packDir)) {
                    all.set(i, new Game(g.titleId, g.name, g.gameDir, g.packDir,
                            System.currentTimeMillis()));
                }
            }
            save(c, all);
        }
    }
}
