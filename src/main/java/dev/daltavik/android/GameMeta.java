/*
 * Loads a game's icon, version and publisher on a background thread and hands them to a callback
 * on the main thread. loadControl picks the path: a container Nup recognises, with no unpacked
 * folder, goes through read; anything else goes through readFolder on the given folder or the one
 * DumpLayout.controlDir derives. Both paths share one static cache of at most 16 entries, locked
 * by synchronizing on the map. Both also cache a null result, so a title with nothing to show is
 * not read again. line() joins the found version and publisher for display.
 */
package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The icon, version and publisher behind a game-list row.
 */
final class GameMeta {

    /** Up to 16 titles, the least recently used dropped first. */
    private static final Map<String, GameMeta> cache =
            new LinkedHashMap<String, GameMeta>(16, 0.75f, true) {
                // LinkedHashMap calls this after each put. Because the map was built in access
                // order, a get also refreshes an entry, so the 17th key evicts the least recently
                // used one.
                @Override public boolean removeEldestEntry(Map.Entry<String, GameMeta> eldest) {
                    return size() > 16;
                }
            };

    /**
     * Bound to the main looper, so a result posted through it runs done on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The icon, or null where the control data has none. */
    final Bitmap icon;
    /** The shown version, or null where it is unknown. */
    final String version;
    /** The shown publisher, or null where the metadata has none. */
    final String publisher;

    private GameMeta(Bitmap icon, String version, String publisher) {
        this.icon = icon;
        this.version = version;
        this.publisher = publisher;
    }

    /**
     * @param game the game file
     * @param done called on the main thread, only where something was found
     */
    public static void load(File game, Consumer<GameMeta> done) {
        loadControl(game, null, done);
    }

    /**
     * Reads on a background thread and hands the result to done on the main thread.
     *
     * @param container the game file or folder
     * @param unpacked a folder holding the control file, or null to look for one
     */
    public static void loadControl(File container, File unpacked, Consumer<GameMeta> done) {
        boolean nup = Nup.isNup(container) || Nup.picked(container);
        // Neither a Nup container, nor an unpacked folder, nor a directory: no thread starts and
        // done is never called.
        if (!nup && unpacked == null && !container.isDirectory()) return;
        new Thread(() -> {
            GameMeta m = nup && unpacked == null
                    ? read(container) : readFolder(unpacked == null ? DumpLayout.controlDir(container) : unpacked);
            // A null result posts nothing, which is why done fires only when something was found.
            if (m != null) main.post(() -> done.accept(m));
        }, "nx-game-meta").start();
    }

    /** Everything the game list shows of a picked title. */
    private static GameMeta read(File nsp) {
        try {
            String key;
            // The source is opened only to get its key and is closed before the cache is checked,
            // so a cache hit costs one open.
            try (Nup.Source src = Nup.source(nsp)) { key = src.key; }
            synchronized (cache) {
                // containsKey rather than a null check on get, so a cached null counts as a hit.
                if (cache.containsKey(key)) return cache.get(key);
            }
            Nup.Meta m = Nup.peek(nsp).gameMeta();
            Bitmap icon = m.icon == null ? null
                    : BitmapFactory.decodeByteArray(m.icon, 0, m.icon.length);
            // With icon, version and publisher all absent the result is null. It is still cached
            // at the put below.
            GameMeta gm = icon == null && m.version == null && m.publisher == null
                    ? null : new GameMeta(icon, m.version, m.publisher);
            synchronized (cache) { cache.put(key, gm); }
            return gm;
        } catch (IOException | RuntimeException e) {
            // A failed read returns before the put, so it is not cached and the next load tries
            // again.
            return null;
        }
    }

    /** Everything the game list shows of a folder, from its own control file. */
    private static GameMeta readFolder(File folder) {
        if (folder == null) return null;
        // Keyed by path, size, date and language, so a changed file or language is read again
        File nacp = new File(folder, "control.nacp");
        // For a missing file, File gives length 0 and lastModified 0, so a key still forms. The
        // file's later appearance changes the key.
        String key = nacp.getAbsolutePath() + ":" + nacp.length() + ":" + nacp.lastModified()
                + ":" + Nacp.phoneLanguage();
        synchronized (cache) {
            if (cache.containsKey(key)) return cache.get(key);
        }
        Nacp.Control c = Nacp.read(folder, Nacp.phoneLanguage());
        GameMeta gm = null;
        if (c != null) {
            Bitmap icon = c.icon == null ? null
                    : BitmapFactory.decodeByteArray(c.icon, 0, c.icon.length);
            if (icon != null || c.version != null || c.publisher != null)
                gm = new GameMeta(icon, c.version, c.publisher);
        }
        synchronized (cache) { cache.put(key, gm); }
        return gm;
    }

    /** Version · publisher, the line under the title; null where neither is known. */
    public String line() {
        // Version "1.0.2" with a null publisher gives "1.0.2"; both null give "", which is
        // returned as null.
        String s = (version == null ? "" : version)
                + (version != null && publisher != null ? " · " : "")
                + (publisher == null ? "" : publisher);
        return s.isEmpty() ? null : s;
    }

    /** The posted hand-over of a found result (GpuGl$$ExternalSyntheticLambda0 id 2). */
    static void deliverResult(Consumer<GameMeta> done, GameMeta m) {
        done.accept(m);
    }
}
