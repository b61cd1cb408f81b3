/*
 * .nup/.nsp documents picked through the system picker and used where they are. Each picked
 * document gets a stand-in path, <files>/picked/<n>/<display name>, that the games list keeps as
 * the game's folder; the record (path, URI, name) is kept in the app's preferences and the
 * persistable read grant is taken, so the game survives restarts. Nup opens a stand-in path
 * through open(), without a Context: install() keeps the application context for that.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

final class PickedNup {
    private PickedNup() {}

    private static final String STORE = "picked_nup";
    private static volatile Context app;

    /** The document is gone or its grant was taken back. */
    static class Lost extends IOException {
        private static final long serialVersionUID = 1L;

        Lost(String message) {
            super(message);
        }
    }

    /** The provider gives the document only as a stream, so it cannot be used in place. */
    static class Streamed extends IOException {
        private static final long serialVersionUID = 1L;

        Streamed(String message) {
            super(message);
        }
    }

    static void install(Context c) {
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static File root(Context c) {
        return new File(c.getFilesDir(), "picked");
    }

    /** Whether a path stands for a picked document (needs install to have run). */
    static boolean registered(File f) {
        Context c = app;
        return c != null && is(c, f.getPath());
    }

    static boolean is(Context c, String path) {
        return path != null && store(c).contains(new File(path).getAbsolutePath());
    }

    static String uriOf(Context c, File f) {
        String rec = store(c).getString(f.getAbsolutePath(), null);
        return rec == null ? null : rec.split("\t", 2)[0];
    }

    static Intent pickIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor cur = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getString(0);
        } catch (RuntimeException ignored) {
            // fall back to the URI
        }
        return uri.getLastPathSegment();
    }

    /** Registers a picked document and returns its stand-in path; Streamed when it can't be used in place. */
    static File picked(Context c, Uri uri) throws IOException {
        ContentResolver cr = c.getContentResolver();
        String name = displayName(cr, uri);
        String safe = name == null ? null : CopyPlan.safeName(name);
        if (safe == null) throw new IOException("the file has no name the app can use");
        if (Nup.extOf(safe) == null && !Nup.wrongCase(new File(safe))) {
            throw new IOException(safe + " is not a .nup or .nsp file");
        }
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
            if (pfd == null) throw new Lost(safe + ": the document cannot be opened");
            if (pfd.getStatSize() < 0) {
                throw new Streamed(safe + " comes from a provider that gives it only as a stream; copy it into the app instead");
            }
        } catch (SecurityException | FileNotFoundException e) {
            throw new Lost(safe + ": " + e.getMessage());
        }
        try {
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException notPersistable) {
            // The grant lasts while the app runs; problem() tells when it is gone.
        }
        SharedPreferences sp = store(c);
        String text = uri.toString();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String rec = String.valueOf(e.getValue());
            if (rec.split("\t", 2)[0].equals(text) && new File(e.getKey()).getName().equals(safe)) {
                return new File(e.getKey());
            }
        }
        int n = 0;
        while (new File(root(c), String.valueOf(n)).exists() || hasDir(sp, new File(root(c), String.valueOf(n)))) n++;
        File dir = new File(root(c), String.valueOf(n));
        dir.mkdirs();
        File f = new File(dir, safe);
        sp.edit().putString(f.getAbsolutePath(), text + "\t" + safe).apply();
        return f;
    }

    private static boolean hasDir(SharedPreferences sp, File dir) {
        for (String k : sp.getAll().keySet()) if (new File(k).getParentFile().equals(dir)) return true;
        return false;
    }

    /** As picked, but a failure still gives a path (one that reads as missing). */
    static File file(Context c, Uri uri) {
        try {
            return picked(c, uri);
        } catch (IOException e) {
            String name = uri.getLastPathSegment();
            return new File(root(c), name == null ? "unknown" : new File(name).getName());
        }
    }

    static void forget(Context c, File f) {
        String key = f.getAbsolutePath();
        SharedPreferences sp = store(c);
        String uri = uriOf(c, f);
        if (uri == null) return;
        sp.edit().remove(key).apply();
        boolean stillUsed = false;
        for (Object v : sp.getAll().values()) stillUsed |= String.valueOf(v).split("\t", 2)[0].equals(uri);
        if (!stillUsed) {
            try {
                c.getContentResolver().releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // no grant was held
            }
        }
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.delete();
    }

    static Game byName(Context c, String name) {
        for (Game g : Game.load(c)) {
            if (is(c, g.gameDir) && new File(g.gameDir).getName().equals(name)) return g;
        }
        return null;
    }

    /** A read-only descriptor of the picked document. */
    static ParcelFileDescriptor descriptor(Context c, File f) throws IOException {
        String uri = uriOf(c, f);
        if (uri == null) throw new Lost(f.getName() + " is not a picked file any more");
        try {
            ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (pfd == null) throw new Lost(f.getName() + ": the document cannot be opened");
            return pfd;
        } catch (SecurityException | FileNotFoundException e) {
            throw new Lost(f.getName() + ": " + e.getMessage());
        }
    }

    /** The descriptor for Nup, through the context install kept. */
    static ParcelFileDescriptor open(File f) throws IOException {
        Context c = app;
        if (c == null) throw new IOException(f.getName() + ": picked files are not set up");
        return descriptor(c, f);
    }

    /** Why the picked document cannot be used now, or null. */
    static String problem(Context c, File f) {
        try (ParcelFileDescriptor pfd = descriptor(c, f)) {
            return null;
        } catch (IOException e) {
            return GameFile.goneText(f.getName()) + " (" + e.getMessage() + ")";
        }
    }
}
