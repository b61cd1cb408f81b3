/*
 * Lets the player see, switch and remove a game's mod packs and import new ones through
 * Mods.importZip, with every path derived from the app's files directory and the title id, and the
 * switched-off pack names kept in Prefs. The row's click opens the sheet. The sheet's import
 * choice stores the game in pendingFor and launches the document picker. The activity must then
 * pass the picker's result to documentResult, which imports into that game's root. overlay gives
 * the launch-time view, which is empty unless the game's profile runs mods.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The per-game mods browse: a "🧩 Mods" row in Game settings, a second-level sheet per mod pack,
 *  and imports through the system document picker. */
final class ModsUi {
    /** Request code for importing a pack through the system document picker. */
    static final int PICK_MOD = 63;
    /** The game an import was started for, until the picker returns. */
    private static Game pendingFor;

    private ModsUi() {}

    /** Handles the document picker's result; false when the request code is not ours. */
    public static boolean documentResult(MainActivity a, int requestCode, Uri uri) {
        if (requestCode != PICK_MOD) return false;
        Game target = pendingFor;
        // Cleared before the import runs, so a later result never lands in this game. A null
        // target or a null uri skips the import but still returns true.
        pendingFor = null;
        if (target != null && uri != null) {
            ContentResolver cr = a.getContentResolver();
            try (InputStream in = cr.openInputStream(uri)) {
                // openInputStream can return null; turning that into an IOException sends it down
                // the same refusal path as a read failure.
                if (in == null) throw new IOException("the file cannot be opened");
                // The pack goes into this game's root and is named from the document's display
                // name. The toast reports the created directory's name and the file count from the
                // Imported result.
                Mods.Imported got = Mods.importZip(in, root(a, target.titleId), name(cr, uri));
                Toast.makeText(a, Tx.s(R.string.game_mods_imported, got.dir.getName(), got.files),
                        Toast.LENGTH_LONG).show();
            } catch (IOException | RuntimeException e) {
                // I/O and runtime failures both become one refusal message; String.valueOf turns a
                // null message into the text null instead of failing.
                a.error(Tx.s(R.string.game_mods_refused, String.valueOf(e.getMessage())));
            }
            a.gameSettingsTop();
        }
        // True even when nothing was imported, because the request code was ours.
        return true;
    }

    private static String name(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, a cursor with no row, a null name or any RuntimeException from the
            // query all fall through to the path fallback.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignore) { /* fall back to the path's last segment */ }
        String tail = uri.getLastPathSegment();
        // For example, a uri whose path ends in packs/foo.zip gives foo.zip, and a uri with no
        // path segment gives mod.
        return tail != null ? tail : "mod";
    }

    public static File root(Context c, String titleId) {
        return Mods.root(c.getFilesDir(), titleId);
    }

    /** The launch-time view of one game's mods, or empty when the profile does not run mods. */
    public static String overlay(Context c, String titleId) {
        Profile p = Profile.of(titleId);
        // An unknown title (null profile) or a profile with mods off yields the empty string,
        // whatever packs are installed.
        if (p == null || !p.mods) return "";
        return Mods.overlay(root(c, titleId), Prefs.modsOff(c, titleId));
    }

    /** The Mods row in Game settings; its value says how many packs are on out of all. */
    public static void row(MainActivity a, Game game, Consumer<Ui.Setting> add, Runnable changed) {
        File root = root(a, game.titleId);
        // on and total both read the same root, and on is counted against the off set; with no
        // packs, the value shows the none text instead.
        int on = Mods.on(root, Prefs.modsOff(a, game.titleId));
        int total = Mods.list(root).size();
        add.accept(new Ui.Setting(a, "🧩",
                Tx.s(R.string.game_mods), ignored -> sheet(a, game, changed))
                .value(total == 0
                        ? Tx.s(R.string.game_mods_none)
                        : Tx.s(R.string.game_mods_on_of, on, total))
                .badge(Tx.s(R.string.game_experimental))
                .note(Tx.s(R.string.game_mods_note))
                .chevron(a));
    }

    /** Second level: the game's mod packs, each toggleable, and the import row. */
    public static void sheet(MainActivity a, Game game, Runnable changed) {
        File root = root(a, game.titleId);
        // Read once; every choice in this sheet decides from this snapshot, not from a fresh read.
        Set<String> off = Prefs.modsOff(a, game.titleId);
        List<File> all = Mods.list(root);
        ArrayList<String> entries = new ArrayList<>();
        // Entries follow Mods.list order, so index i is all.get(i). With packs a and b, index 0 is
        // a, 1 is b and 2 is the import row.
        for (File d : all) {
            entries.add(d.getName() + "  ·  "
                    + Tx.s(off.contains(d.getName()) ? R.string.game_off : R.string.game_mods_on));
        }
        entries.add(Tx.s(R.string.game_mods_import));
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_mods_title, game.name))
                .setItems(entries.toArray(new String[0]), (d, i) -> {
                    if (i == all.size()) {
                        // Must be set before launching the picker, because documentResult reads
                        // and clears it when the PICK_MOD result comes back.
                        pendingFor = game;
                        // Any MIME type with CATEGORY_OPENABLE lets the user pick any file that
                        // opens as a stream; the import decides whether it is a usable pack.
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_MOD);
                        return;
                    }
                    File mod = all.get(i);
                    boolean isOff = off.contains(mod.getName());
                    new PadFocus.Builder(a)
                            .setTitle(mod.getName() + " · "
                                    + Tx.s(R.string.game_mods_files, Mods.countFiles(mod)))
                            .setItems(new String[]{
                                    Tx.s(isOff ? R.string.game_mods_turn_on
                                            : R.string.game_mods_turn_off),
                                    Tx.s(R.string.game_mods_remove)},
                                    (dd, w) -> {
                                        if (w == 0) {
                                            // Writes the opposite of the captured state, so a pack
                                            // shown as off is turned on and a pack shown as on is
                                            // turned off.
                                            Prefs.modOff(a, game.titleId,
                                                    mod.getName(), !isOff);
                                            // The open sheet is not rebuilt here; changed is the
                                            // caller's hook to refresh.
                                            changed.run();
                                        } else new PadFocus.Builder(a)
                                                .setTitle(Tx.s(R.string.game_mods_remove_q,
                                                        mod.getName()))
                                                .setMessage(Tx.s(
                                                        R.string.game_mods_remove_note))
                                                .setPositiveButton(
                                                        Tx.s(R.string.game_mods_remove), (x, y) ->
                                                                removeMod(root, mod, a, game,
                                                                        changed, x, y))
                                                .setNegativeButton(
                                                        Tx.s(R.string.common_cancel), null).show();
                                    })
                            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                })
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** Removes one mod pack and clears its off flag. */
    static void removeMod(File root, File mod, MainActivity a, Game game,
            Runnable changed, DialogInterface dialog, int which) {
        Mods.remove(root, mod.getName());
        // Off flags are keyed by pack name, so clearing the flag keeps a later pack imported under
        // the same name from starting off.
        Prefs.modOff(a, game.titleId, mod.getName(), false);
        changed.run();
    }
}
