/*
 * Keeps one custom cover image per game as a JPEG in the app's private covers folder, and decodes
 * these images into downsampled bitmaps held in a small shared cache. Choosing a cover runs in two
 * steps. pick stores the game and callback in static fields and opens the document picker under
 * PICK. activityResult then passes the chosen image to CropActivity under CROP, and on its result
 * clears that pending state and reloads the screen. Writing through save or delete empties the
 * whole cache. The cache lookups and the stored files are therefore always used together.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Eigene Cover-Bilder je Spiel(-ID), abgelegt unter {@code filesDir/covers}.
 */
final class Covers {

    static final int MAX = 1024;

    /** Kantenlänge, bis zu der beim Laden für Kacheln herunterskaliert wird. */
    private static final int TILE_PX = 640;

    /** Dekodierte Bilder — groß, daher klein halten. */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(6);

    final static int PICK = 70;
    final static int CROP = 71;

    /**
     * These are set only by pick and read back in activityResult. Only one cover selection can be
     * pending at a time, and a second pick overwrites the first.
     */
    private static Game pendingGame;
    private static Runnable pendingAgain;

    private Covers() {}

    /** Ergebnis von Dokumentauswahl / Zuschneider verarbeiten: den Zuschneider öffnen bzw. danach neu laden. */
    @SuppressWarnings("deprecation")
    public static boolean activityResult(MainActivity a, int req, int code, Intent data) {
        // Returns false for foreign request codes, so the caller can pass the result on to other
        // handlers.
        if (req != PICK && req != CROP) return false;

        Game game = pendingGame;
        if (req == PICK) {
            Uri uri = code == Activity.RESULT_OK && data != null ? data.getData() : null;
            // If the picker is cancelled or the game is unknown, the pending state is cleared and
            // the result still counts as handled.
            if (game == null || uri == null) {
                pendingGame = null;
                return true;
            }
            // pendingGame and pendingAgain stay set while the cropper runs, so the CROP branch can
            // still run the callback afterwards.
            a.startActivityForResult(
                    new Intent(a, CropActivity.class)
                            .setData(uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra("id", game.orderId()),
                    CROP);
            return true;
        }

        // The callback is copied before the fields are cleared, so the fields are already reset
        // when it runs. Other result codes, such as a cancelled crop, only clear the state.
        Runnable again = pendingAgain;
        pendingGame = null;
        pendingAgain = null;
        // 1: Cover gespeichert, 2: Bild nicht lesbar
        if (code == 1) {
            a.refresh();
            if (again != null) again.run();
        } else if (code == 2) {
            Toast.makeText(a, Tx.s(R.string.game_cover_could_not_be_read), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /** Liefert das gespeicherte Cover als Bitmap (gecacht) oder {@code null}. */
    public static Bitmap bitmap(Context c, Game g) {
        File f = file(c, g.orderId());
        if (!f.isFile()) return null;
        // Änderungszeit und Größe gehören zum Schlüssel — ein erneuertes Bild darf kein altes zeigen.
        String key = f.getPath() + ':' + f.lastModified() + ':' + f.length();
        synchronized (cache) {
            Bitmap hit = cache.get(key);
            if (hit != null) return hit;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixels are decoded. If the
        // file cannot be read, the sizes stay non-positive and the loop below never runs.
        BitmapFactory.decodeFile(f.getPath(), bounds);

        int sample = 1;
        // Doubles the sample while half the current edge is still at least TILE_PX. A 4000×3000
        // image gives 2000≥640 and then sample 2, then 1000≥640 and sample 4, then 500<640 and a
        // stop. It decodes at 1000×750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= TILE_PX) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(f.getPath(), opts);
        // A failed decode is not cached, so the next call tries again.
        if (bmp == null) return null;

        synchronized (cache) {
            cache.put(key, bmp);
        }
        return bmp;
    }

    private static File dir(Context c) {
        return new File(c.getFilesDir(), "covers");
    }

    private static File file(Context c, String orderId) {
        return new File(dir(c), key(orderId));
    }

    /** Ob für dieses Spiel ein eigenes Cover gesetzt ist. */
    public static boolean has(Context c, Game g) {
        return file(c, g.orderId()).isFile();
    }

    /** Dateiname je Spiel. */
    public static String key(String orderId) {
        // Any character other than an ASCII letter or digit becomes an underscore, and the name is
        // cut to 40 characters. The hex hash of the full ID is appended so that IDs which only
        // differ after cleaning or cutting still get separate files. For example, "a:b" and "a/b"
        // both clean to "a_b".
        String safe = orderId.replaceAll("[^A-Za-z0-9]", "_");
        if (safe.length() > 40) safe = safe.substring(0, 40);
        return safe + "-" + Integer.toHexString(orderId.hashCode()) + ".jpg";
    }

    /** Speichert ein fertig zugeschnittenes Bild als JPEG und leert den Cache. */
    public static boolean save(Context c, String orderId, Bitmap bmp) {
        File d = dir(c);
        // Creates the folder on first save, and gives up if it can neither find nor create it.
        if (!d.isDirectory() && !d.mkdirs()) return false;
        // Über eine temporäre Datei schreiben, damit ein abgebrochenes Speichern das alte Cover nicht zerstört.
        File tmp = new File(d, key(orderId) + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) return false;
        } catch (IOException e) {
            return false;
        }
        // If the rename fails, the temporary file is removed and the old cover, if any, stays as
        // it was.
        if (!tmp.renameTo(file(c, orderId))) {
            tmp.delete();
            return false;
        }
        synchronized (cache) {
            // The whole cache is cleared rather than a single key, because cached bitmaps may
            // belong to an older version of this file.
            cache.evictAll();
        }
        return true;
    }

    /** Entfernt ein eigenes Cover. */
    public static void delete(Context c, Game g) {
        delete(c, g.orderId());
    }

    public static void delete(String orderId) {
        delete(NxApp.app, orderId);
    }

    public static void delete(Context c, String orderId) {
        File f = file(c, orderId);
        // If immediate deletion fails, the file is only scheduled for removal when the process
        // exits.
        if (f.exists() && !f.delete()) f.deleteOnExit();
        synchronized (cache) {
            cache.evictAll();
        }
    }

    /** Setzt ein eigenes Cover in eine bestehende TextView, {@code true} bei Erfolg. */
    public static boolean show(TextView tv, Game g) {
        Bitmap bmp = bitmap(tv.getContext(), g);
        if (bmp == null) return false;
        Ui.tileIcon(tv, bmp);
        return true;
    }

    /** Komplette Settings-Zeile, die Auswahl, Zuschneider und Neuladen kapselt. */
    public static Ui.Setting row(MainActivity a, Game g, Runnable again) {
        // The label shows the state when the row is built. It is only updated through refresh or
        // again after a change.
        boolean custom = has(a, g);
        return new Ui.Setting(a, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.game_cover_image),
                v -> menu(a, g, again))
                .value(Tx.s(custom ? R.string.game_cover_own : R.string.game_cover_default))
                .chevron(a);
    }

    /** Auswahl: Cover setzen oder, falls vorhanden, zurücksetzen. */
    private static void menu(MainActivity a, Game g, Runnable again) {
        boolean custom = has(a, g);
        // The reset entry is offered only when a custom cover exists, so index 0 always means
        // setting a cover.
        String[] items = custom
                ? new String[] { Tx.s(R.string.game_cover_set), Tx.s(R.string.game_cover_reset) }
                : new String[] { Tx.s(R.string.game_cover_set) };
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_cover_image))
                .setItems(items, (d, which) -> {
                    if (which == 0) pick(a, g, again);
                    else {
                        delete(a, g);
                        again.run();
                        a.refresh();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** Öffnet die Dokumentauswahl für Bilder. */
    public static void pick(MainActivity a, Game g, Runnable again) {
        pendingGame = g;
        pendingAgain = again;
        a.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*"),
                PICK);
    }
}
