/*
 * Imports, exports and lists a game's cheat files under the app's files directory, and builds the
 * settings rows that lead to them. The Files row opens the sheet. Each action row there stores the
 * game in pendingFor and launches a system document picker. The activity hands the result to
 * documentResult, which clears pendingFor and runs the import or export through Cheats. Both the
 * sheet and the result get their build ids from builds. Only one pick is tracked at a time, so
 * launching another replaces the pending game.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The cheat files: import, export, and the Files sheet.
 */
final class CheatsUi {
    private CheatsUi() {}

    /** Document-picker request codes. */
    static final int PICK_FILE = 60;
    static final int PICK_ZIP = 61;
    static final int CREATE_ZIP = 62;

    /** The game the open document picker was launched for. */
    private static Game pendingFor;

    /**
     * Build ids: the pack's own when it names any, else the profile's.
     */
    public static Set<String> builds(Game g) {
        // A pack's build list is joined with spaces so builds16 parses it the same way as the
        // profile's string. A pack that cannot be read, or that names no builds, falls through to
        // the profile.
        if (g.packDir != null) {
            try {
                Set<String> out = Cheats.builds16(String.join(" ", Pack.read(
                        new File(g.packDir)).builds));
                if (!out.isEmpty()) return out;
            } catch (IOException ignored) { /* falls back to the profile */ }
        }
        // A missing profile is treated as an empty build string.
        Profile p = Profile.of(g.titleId);
        return Cheats.builds16(p == null ? "" : p.builds);
    }

    /**
     * Handles the document picked or created for one of the request codes
     * above; false for any other request.
     */
    public static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != PICK_FILE && request != PICK_ZIP && request != CREATE_ZIP) return false;
        // The game is read and cleared before anything else, so it never carries into a later
        // result. When it is null, no sheet launched this pick in the current process, and the
        // result is still claimed but does nothing.
        Game g = pendingFor;
        pendingFor = null;
        if (g == null) return true;
        File dir = folder(a, g.titleId);
        Set<String> builds = builds(g);
        ContentResolver cr = a.getContentResolver();
        try {
            if (request == PICK_FILE) {
                // The bytes come capped from read, and the provider's display name is the name
                // handed to Cheats. Cheats decides the final file, and the toast shows that file's
                // name.
                File imported = Cheats.importFile(dir, read(cr, uri), name(cr, uri), builds);
                Toast.makeText(a, a.getString(R.string.cheats_imported, imported.getName()),
                        Toast.LENGTH_LONG).show();
            } else if (request == PICK_ZIP) {
                Cheats.ZipContent content;
                // The stream stays open only while readZip parses it; takeZip writes into the
                // folder after it is closed.
                try (InputStream in = cr.openInputStream(uri)) {
                    if (in == null) throw new IOException("the zip cannot be opened");
                    content = Cheats.readZip(in, g.titleId, builds);
                }
                int taken = Cheats.takeZip(dir, content, builds);
                /* The zip's master switch and on-states, when it carries them. */
                Boolean master = content.master;
                // A zip without a master switch or an on-set leaves the current preferences as
                // they are.
                if (master != null) Prefs.cheats(a, g.titleId, master.booleanValue());
                Set<String> on = content.on;
                if (on != null) Prefs.cheatsOn(a, g.titleId, on);
                Toast.makeText(a, a.getString(R.string.cheats_zip_done, taken),
                        Toast.LENGTH_LONG).show();
            } else {
                // The export carries only the first build id the set yields, or an empty one when
                // there are none.
                String build = builds.isEmpty() ? "" : builds.iterator().next();
                try (OutputStream out = cr.openOutputStream(uri)) {
                    if (out == null) throw new IOException("the place picked cannot be written");
                    String id = g.titleId;
                    // The current master switch and on-states go into the zip beside the folder's
                    // files. These are the same two values that PICK_ZIP restores.
                    Cheats.exportZip(out, id, build, dir, Prefs.cheats(a, id),
                            Prefs.cheatsOn(a, g.titleId));
                }
                Toast.makeText(a, a.getString(R.string.cheats_exported), Toast.LENGTH_LONG).show();
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught as well, so a malformed file shows the refusal with its
            // message. Nothing is rethrown.
            a.error(a.getString(R.string.cheats_refused, e.getMessage()));
        }
        // Runs whether the action succeeded or failed.
        a.gameSettingsTop();
        return true;
    }

    /** The per-game cheat folder under the app's files directory. */
    public static File folder(Context x, String titleId) {
        // The path is files/cheats/<titleId>; nothing here creates the folder.
        return new File(new File(x.getFilesDir(), "cheats"), titleId);
    }

    /**
     * Adds two rows: the master cheat switch, and the Files entry that opens sheet and shows how
     * many imported files the folder holds.
     */
    public static void rows(MainActivity a, Game g, Consumer<Ui.Setting> add,
            Runnable reopen) {
        String id = g.titleId;
        /* The master switch writes straight to Prefs. */
        Ui.Setting master = new Ui.Setting(a, "🧪", a.getString(
                R.string.cheats_title), null)
                .toggle(a, Prefs.cheats(a, id), (b, on) -> Prefs.cheats(a, id, on));
        master.badge(Tx.s(R.string.game_experimental))
                    .says(a.getString(R.string.cheats_on),
                            a.getString(R.string.cheats_off));
        add.accept(master);
        // The count is taken when the rows are built, so it is current only as of then.
        int n = Cheats.importedFiles(folder(a, id)).size();
        add.accept(new Ui.Setting(a, "📄",
                a.getString(R.string.cheats_files_title), v -> sheet(a, g, reopen))
                .value(n == 0 ? Tx.s(R.string.game_the_game_s_own)
                        : Tx.n(R.plurals.game_own_and_imported, n, n))
                .note(a.getString(R.string.cheats_files_note))
                .chevron(a).sub());
    }

    /**
     * The Files sheet: the game's own file, every imported one, and the
     * import and export actions.
     */
    public static void sheet(MainActivity a, Game g, Runnable reopen) {
        File dir = folder(a, g.titleId);
        Set<String> builds = builds(g);
        /* The pack's shipped file for this game's leading build id. */
        String build = builds.isEmpty() ? null : builds.iterator().next();
        // Without a pack directory there is no shipped file, and the first row says it is missing.
        File shipped = g.packDir == null ? null
                : Cheats.packFile(new File(g.packDir), build);
        List<File> files = Cheats.importedFiles(dir);
        /* Rows: the game's own file, every imported one marked for removal,
         * then import file, export and import zip. The chooser routes by row. */
        List<String> labels = new ArrayList<>();
        labels.add(shipped != null
                ? a.getString(R.string.cheats_shipped, shipped.getName())
                : a.getString(R.string.cheats_shipped_missing));
        for (File f : files) labels.add(f.getName() + "  ·  "
                + a.getString(R.string.cheats_remove));
        labels.add(a.getString(R.string.cheats_import_file));
        labels.add(a.getString(R.string.cheats_export));
        labels.add(a.getString(R.string.cheats_import_zip));
        new PadFocus.Builder(a)
                .setTitle(a.getString(R.string.cheats_files_title) + " · " + g.name)
                .setItems(labels.toArray(new String[0]),
                        (d, i) -> onFilesRowClick(files, a, dir, reopen, g, d, i))
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** A row of the Files sheet (ModsUi$$ExternalSyntheticLambda1 id 2). */
    static void onFilesRowClick(List<File> files, MainActivity a, File dir, Runnable reopen,
            Game g, android.content.DialogInterface d, int i) {
        // Row 0 only informs. With two imported files the rows map as 0 shipped, 1–2
        // removal, 3 import file (act 1), 4 export (act 2) and 5 import zip (act 3).
        if (i == 0) return;
        if (i <= files.size()) {
            // files is the list taken when the sheet opened, so its indices line up
            // with the labels built from it.
            File f = files.get(i - 1);
            new PadFocus.Builder(a)
                    .setTitle(a.getString(R.string.cheats_remove) + " "
                            + f.getName() + "?")
                    .setMessage(Tx.s(R.string.game_its_cheats_leave_the_in))
                    .setPositiveButton(a.getString(R.string.cheats_remove), (d2, w2) -> {
                        Cheats.remove(dir, f.getName());
                        // Rebuilds through the caller, so the next sheet lists the
                        // folder as it now stands.
                        reopen.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        int act = i - files.size();
        // Set before any picker launches, so documentResult knows which game the
        // document belongs to.
        pendingFor = g;
        if (act == 1) {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE);
        } else if (act == 2) {
            // Locale.ROOT keeps the digits ASCII on any device locale.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
                    Locale.ROOT).format(new Date());
            a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE,
                            Cheats.zipName(g.titleId, stamp)), CREATE_ZIP);
        } else {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ZIP);
        }
    }

    /** A picked cheat file's real name, read from the provider. */
    private static String name(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            // Uses the first row's DISPLAY_NAME when it is present. A null cursor, an empty result
            // or a null column falls through.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignored) {
            /* Falls back to the last path segment. */
        }
        String seg = uri.getLastPathSegment();
        // Gives an empty string when the URI has no last path segment.
        return seg == null ? "" : seg;
    }

    /**
     * Reads a picked cheat file, size-capped so a wrong pick — a whole ROM,
     * say — cannot fill the heap.
     */
    private static byte[] read(ContentResolver cr, Uri uri) throws IOException {
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) throw new IOException("the file cannot be opened");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Worked cap: 32 full 8192-byte reads make 262144, which is not over the limit. The
            // 33rd read makes 270336 and stops the loop. So up to 262144 bytes plus one buffer
            // come back, and the cut raises no error.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 262144) break;
            }
            return out.toByteArray();
        }
    }

}
