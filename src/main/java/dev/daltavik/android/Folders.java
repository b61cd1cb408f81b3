/*
 * Finds, shows and changes the three folders a game uses: where it runs from, its pack with the
 * shader library, and its save. The sheet built by dialog sets the static current game and asks
 * MainActivity for a folder with PICK_PACK or PICK_SAVE. The result comes back through
 * activityResult to packPicked or savePicked, which read current to know which game the pick was
 * for. Pack resolution layers the stored pick, PackFind's ranked candidates and the older
 * fallback, with repack and usePack repairing the stored game list. Writes to that list re-read it
 * while holding the lock on Game.class.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Picking and checking the folders a game runs from (its files, its pack, its saves). */
final class Folders {

    /** The game a folder pick is for; null when a pack is picked from Home. The folder picker reports
     *  back by request code, not by callback, so the game is kept here until the result arrives. */
    private static Game current;

    /**
     * Only static members, so instances are never made.
     */
    private Folders() {}

    /** Picks a pack folder straight from Home, for whichever game the pack turns out to belong to. */
    public static void pickPack(MainActivity a) {
        // Cleared so that packPicked accepts a pack of any title, instead of checking it against a
        // game left over from an earlier sheet.
        current = null;
        a.pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
    }
    /**
     * activityResult matches only these two values, and any other request code returns false so
     * the caller can handle it.
     */
    static final int PICK_PACK = 20, PICK_SAVE = 21;

    /** Hands a picked folder to the pack or save handling; false if the request code is not ours. */
    public static boolean activityResult(MainActivity a, int requestCode, File dir) {
        // Each branch consumes the result and returns true. The handlers read current, so it must
        // have been set before the picker was opened.
        if (requestCode == PICK_PACK) {
            packPicked(a, dir);
            return true;
        }
        if (requestCode == PICK_SAVE) {
            savePicked(a, dir);
            return true;
        }
        return false;
    }

    /** When the game's pack folder no longer holds a pack.tsv, points the game at a working pack instead
     *  and returns the updated game; otherwise returns the game unchanged. Only done for pack folders
     *  the app can see. */
    public static Game repack(android.content.Context ctx, Game g) {
        // Nothing is fixed while pack.tsv still exists. Nothing is fixed either when the app has
        // no all-files access and the pack lies outside the app's root, since then the missing
        // file may just be invisible.
        if (new File(g.packDir, "pack.tsv").isFile()
                || !(android.os.Environment.isExternalStorageManager()
                    || CopyPlan.inApp(AppStorage.root(ctx), g.packDir))) return g;
        String picked = Prefs.folder(ctx, "pack_" + g.titleId);
        /* A picked pack folder that no longer exists is forgotten. */
        if (picked != null && !new File(picked).exists()) {
            pickedPack(ctx, g.titleId, null);
        }
        // The found folder is offered only if it really reads as this title's pack; otherwise null
        // goes in its place. The app's own pack path is passed last.
        File found = packFor(ctx, new File(g.gameDir), g.titleId);  // the pack found for this game,
        String path = GameFile.packFix(g.packDir, false,             // else the app's own pack folder
                found != null && isPackOf(found, g.titleId) ? found.getPath() : null,
                AppStorage.pack(ctx, g.titleId).getPath());
        // A null from packFix means there is nothing to switch to, and the game comes back
        // unchanged.
        if (path == null) return g;
        Log.i("daltavik", g.titleId + ": the pack folder " + g.packDir
                + " is gone; using " + path);
        /* Store the new pack folder in the game list. */
        Game fixed = new Game(g.titleId, g.name, g.gameDir, path, g.used);
        // The same lock is used by usePack. The stored entry is only replaced if it still has the
        // old packDir, so a change made meanwhile is kept. The entry's current used value is
        // carried over.
        synchronized (Game.class) {
            List<Game> games = Game.load(ctx);                       // re-read inside the lock so a
            int i = GameFile.index(games, g.gameDir);                // concurrent change isn't overwritten
            if (i >= 0 && games.get(i).packDir.equals(g.packDir)) {
                games.set(i, new Game(g.titleId, g.name, g.gameDir, path, games.get(i).used));
                Game.save(ctx, games);
            }
        }
        // The updated game is returned even when the list was not written (entry gone or already
        // changed), so the caller still uses the working path.
        return fixed;
    }

    /** Records (or, with null, clears) the pack folder the player picked for this title id. */
    public static void pickedPack(android.content.Context ctx, String titleId, String dir) {
        // Kept under "pack_" plus the title id, so each title has its own pick; null removes it.
        Prefs.folder(ctx, "pack_" + titleId, dir);
    }

    /** The pack folder the player picked for this game, or null when they picked none. */
    public static String pickedPack(android.content.Context ctx, String titleId) {
        // A per-title pick always wins over the general record.
        String p = Prefs.folder(ctx, "pack_" + titleId);
        if (p != null) return p;
        /* Fall back to the general "pack" record, but only when the folder it names holds a pack for
         * this title id. */
        String g = Prefs.folder(ctx, "pack");
        if (g != null) {
            // Any read failure, including a folder that is gone, means no match. For example, if
            // "pack" names a folder whose pack is for another title, null is returned.
            try { if (Pack.read(new File(g)).titleId.equals(titleId)) return g; }
            catch (java.io.IOException ignored) {}
        }
        return null;
    }

    /**
     * With no games an error is shown; with one game its sheet opens at once. Otherwise a list
     * labelled as name, two spaces and the title id in brackets opens the chosen game's sheet by
     * index.
     */
    public static void dialog(MainActivity a) {
        List<Game> games = Game.load(a);
        if (games.isEmpty()) { a.error(Tx.s(R.string.prepare_no_games_yet_add_game)); return; }
        if (games.size() == 1) { dialog(a, games.get(0)); return; }
        String[] names = new String[games.size()];
        for (int k = 0; k < names.length; k++) names[k] = games.get(k).name + "  (" + games.get(k).titleId + ")";
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.prepare_folders_of_which_game))
            .setItems(names, (d, which) -> dialog(a, games.get(which)))
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The Folders sheet for one game: where its files, its pack and its save live, each with a button
     *  to pick another folder and, where a pick replaced the default, one to go back to it. */
    public static void dialog(MainActivity a, Game g) {
        // Any pick started from this sheet is checked against and applied to this game.
        Folders.current = g;                                     /* picks made from this sheet are for this game */
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the button lambdas reach the dialog that is only created at the
        // end. Each button dismisses it before opening a picker or rebuilding the sheet.
        final AlertDialog[] aboutWin = new AlertDialog[1];

        /* The game: where it runs from. */
        String gamePick = g.gameDir;
        // Picking here starts adding a game rather than a folder pick, and this row never gets a
        // Default button.
        row(a, col, Nup.isNup(new File(gamePick)) ? "Game (.nup file)" : "Game folder", gamePick,
            Tx.s(R.string.prepare_pick), v -> { aboutWin[0].dismiss(); a.addGame(); }, null, null);

        /* The pack: where it is, whether it was picked, and whether it has this app's shader library. */
        String picked = pickedPack(a, g.titleId);
        // A null problem means the pack has the library.
        String need = Pack.libraryProblem(new File(g.packDir), g.titleId);
        /* Either the library is present, or what is wrong with it, plus a note when the game can build
         * its shaders while playing. */
        String verdict = need == null
            ? "Shader library 35ab6d63d120: present."
            : need + (Pack.shadersOnDemand(new File(g.packDir), g.titleId,
                  Prefs.layerEnv(a, g.titleId)) ? " The game plays anyway and builds its shaders as you play." : "");
        // The note says whether the folder was picked, is the default inside the app's packs
        // folder, or is the default beside the game. The library verdict follows on the next line.
        String packWhere = g.packDir + (picked != null ? Tx.s(R.string.prepare_picked_paren)
            : SaveStore.inside(new File(g.packDir), AppStorage.packs(a))
                ? Tx.s(R.string.prepare_default_in_app_paren)
                : Tx.s(R.string.prepare_default_beside_game_paren)) + "\n" + verdict;
        row(a, col, Tx.s(R.string.prepare_pack_and_shader_folder_pack), packWhere,
            Tx.s(R.string.prepare_pick),
            v -> { aboutWin[0].dismiss(); a.pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the)); },
            picked == null ? null : Tx.s(R.string.home_default),
            v -> {
                /* Default: forget the pick (and the general "pack" record if it names the same folder)
                 * and go back to the pack found without it. */
                aboutWin[0].dismiss();
                pickedPack(a, g.titleId, null);
                // The general record is cleared too when it names this folder. Otherwise the
                // fallback in pickedPack would keep returning it for this title.
                if (picked.equals(Prefs.folder(a, "pack"))) {
                    Prefs.folder(a, "pack", null);
                }
                // If no default is found, the game keeps its current pack folder.
                File fallback = defaultPack(a, new File(g.gameDir), g.titleId);
                if (fallback != null) {
                    setPack(a, g.titleId, fallback);
                }
                // The sheet is rebuilt so the rows show the new state.
                dialog(a, reload(a, g));
            });

        /* The save: the folder a launch uses, and whether the player picked it. */
        File shown = save(a, g);
        String saveKey = "save_" + g.titleId;
        // Unpicked saves get the longer description from saveState instead of the picked note.
        boolean pickedSave = Prefs.folder(a, saveKey) != null;
        row(a, col, Tx.s(R.string.prepare_save_folder), shown.getPath()
                + (pickedSave ? Tx.s(R.string.prepare_picked_paren) : saveState(a, g, shown)),
            Tx.s(R.string.prepare_pick), v -> { aboutWin[0].dismiss(); a.pickFolder(PICK_SAVE, Tx.s(R.string.prepare_pick_folder_for_save, g.name)); },
            pickedSave ? Tx.s(R.string.home_default) : null,
            v -> { aboutWin[0].dismiss(); Prefs.folder(a, saveKey, null); dialog(a, g); });

        // A short note goes under the rows.
        Ui.add(col, Ui.small(a, Tx.s(R.string.prepare_these_are_kept_when_the)), 16);
        // The sheet is shown last, which fills aboutWin before any button can be pressed.
        aboutWin[0] = Ui.sheet(a, Tx.s(R.string.game_title_for,
                Tx.s(R.string.common_folders), g.name), col)
            .setPositiveButton(Tx.s(R.string.common_done), null).show();
    }

    /** One folder row: a label, the path (selectable, so it can be copied), a Pick button and, when a
     *  second label is given, a quieter second button such as Default. */
    private static void row(MainActivity a, LinearLayout col, String label, String where, String actLabel,
                            View.OnClickListener act, String defLabel, View.OnClickListener def) {
        // Each row is its own tinted box, with a bold label and then the path.
        LinearLayout box = Ui.inner(a, R.color.bn_tint);
        box.addView(Ui.text(a, label, 16, R.color.bn_text, 700));
        TextView path = Ui.small(a, where);
        path.setTextIsSelectable(true);
        Ui.add(box, path, 4);
        ViewGroup pair = Ui.row(a);
        pair.addView(Ui.button(a, actLabel, Ui.Kind.PRIMARY, act));
        if (defLabel != null) {
            ViewGroup.MarginLayoutParams lp = Ui.wrap();
            // The margin is added only when the second button exists, so a single Pick button sits
            // flush.
            lp.setMarginStart(Ui.dp(a, 10));
            pair.addView(Ui.button(a, defLabel, Ui.Kind.QUIET, def), lp);
        }
        Ui.add(box, pair, 10);
        Ui.add(col, box, 12);
    }

    /** Points every game with this title id at the given pack folder. */
    public static void setPack(MainActivity a, String titleId, File dest) {
        // Every game entry with this title is updated, so several folders of one title share a
        // pack. Game.save and then refresh follow the whole loop.
        synchronized (Game.class) {
            List<Game> games = Game.load(a);
            for (int i = 0; i < games.size(); i++) {
                Game g = games.get(i);
                if (g.titleId.equals(titleId)) {
                    games.set(i, new Game(g.titleId, g.name, g.gameDir, dest.getPath(), g.used));
                }
            }
            Game.save(a, games);
        }
        a.refresh();
    }

    /**
     * When this game's pack has a pack.tsv but no shader library, another pack for the same game that
     * has one; else null. Not when the player picked this very pack, nor when the game folder is one
     * the app cannot see.
     */
    public static File packWithLibrary(android.content.Context ctx, Game g) {
        File main = new File(g.packDir);
        // Nothing is suggested when the pack is not there at all (repack handles that) or when it
        // already has the library.
        if (!new File(main, "pack.tsv").isFile() || Pack.libraryOf(main) != null) return null;
        String picked = pickedPack(ctx, g.titleId);
        // Absolute paths are compared, so a relative and an absolute form of the picked folder
        // still count as the same.
        if (picked != null && new File(picked).getAbsoluteFile().equals(main.getAbsoluteFile())) return null;
        // Here it is the game folder that must be visible, since the candidates are searched
        // around it.
        if (!(android.os.Environment.isExternalStorageManager()
                    || CopyPlan.inApp(AppStorage.root(ctx), g.gameDir))) return null;
        /* The pack a launch would pick, if it is another folder for this game and has the library. */
        File alt = packFor(ctx, new File(g.gameDir), g.titleId);
        // The alternative must differ from the current folder, read as this title's pack and have
        // a library.
        return alt != null && !alt.getAbsoluteFile().equals(main.getAbsoluteFile())
                && isPackOf(alt, g.titleId) && Pack.libraryOf(alt) != null ? alt : null;
    }

    /** Points the game at another pack folder that has the shader library its own pack lacks. */
    public static void usePack(Context ctx, Game g, File dir) {
        // Records the switch to the log.
        Log.i("daltavik", g.titleId + ": the pack folder " + g.packDir
                + " has no shader library of this app; the player took " + dir + ", which has");
        // The list is re-read under the lock and written only if the entry still has the old
        // packDir, as in repack.
        synchronized (Game.class) {
            List<Game> games = Game.load(ctx);                       // re-read inside the lock so a
            int i = GameFile.index(games, g.gameDir);                // concurrent change isn't overwritten
            if (i >= 0 && games.get(i).packDir.equals(g.packDir)) {
                games.set(i, new Game(g.titleId, g.name, g.gameDir, dir.getPath(), games.get(i).used));
                Game.save(ctx, games);
            }
        }
    }

    /** The pack a game uses without a pick: the best candidate found, else the older fallback. */
    public static File defaultPack(android.content.Context ctx, File gameDir, String titleId) {
        // Passing null leaves the player's pick out of the search.
        PackFind.Found f = find(ctx, null, gameDir, titleId);
        return f != null ? f.dir : oldDefault(ctx, gameDir, titleId);
    }

    /** The best of the candidate pack folders for a game (the pick, the app's own pack, packs near the
     *  game), checked the way a launch checks them; null when none fits. */
    public static PackFind.Found find(android.content.Context ctx, File picked, File gameDir, String titleId) {
        // The pick, the app's pack folder, the game folder and its volume root are ranked with the
        // dump flag, a blocking check of each pack against the game, and whether the shader layer
        // covers the title.
        return PackFind.best(PackFind.candidates(picked, AppStorage.pack(ctx, titleId), gameDir,
                titleId, PackFind.volumeRoot(gameDir)), titleId, Pack.isDump(gameDir),
            pack -> PackCheck.blocking(ctx, pack, gameDir),
            ShaderLibs.layerCovers(titleId, Prefs.layerEnv(ctx, titleId)));
    }

    /** The stored entry for this game's folder, re-read; the given game when it is no longer listed. */
    private static Game reload(Context ctx, Game g) {
        List<Game> games = Game.load(ctx);
        int i = GameFile.index(games, g.gameDir);
        return i >= 0 ? games.get(i) : g;
    }

    /** Whether the folder holds a readable pack for this title id. */
    private static boolean isPackOf(File dir, String titleId) {
        // Any IOException, such as a missing or unreadable pack.tsv, counts as not this title's
        // pack.
        try { return Pack.read(dir).titleId.equals(titleId); } catch (IOException e) { return false; }
    }

    /** The older fallback: the app's own pack folder if it holds this game's pack, else a pack found
     *  beside the game. */
    private static File oldDefault(android.content.Context ctx, File gameDir, String titleId) {
        File mine = AppStorage.pack(ctx, titleId);
        // The app's folder is checked first, then Pack.find searches beside the game.
        return isPackOf(mine, titleId) ? mine : Pack.find(gameDir, titleId);
    }

    /**
     * The pack to launch with: the best candidate found, else the picked folder, else the older
     * fallback. Null only when there is none.
     */
    public static File packFor(android.content.Context ctx, File dir, String titleId) {
        /* A pick only counts when the folder really holds this game's pack. */
        String p = pickedPack(ctx, titleId);
        // A pick that is gone or holds another title's pack is ignored, but its record is left as
        // it is.
        File picked = p != null && isPackOf(new File(p), titleId) ? new File(p) : null;
        PackFind.Found found = find(ctx, picked, dir, titleId);
        // If the ranking rejects every candidate, a valid pick is still used before the older
        // fallback. Null results only when all three come up empty.
        return found != null ? found.dir : picked != null ? picked : oldDefault(ctx, dir, titleId);
    }

    /** Handles a picked pack folder: checks it, records it for its game and says whether it has the
     *  shader library. */
    private static void packPicked(MainActivity a, File dir) {
        Pack pk;
        // The read error's message is shown and nothing is stored.
        try { pk = Pack.read(dir); } catch (IOException e) {
            a.error(Tx.s(R.string.err_not_a_pack_folder, e.getMessage())); return;
        }
        /* A pack for a game without a known profile is refused. */
        String unknown = Profile.missing(pk.titleId, pk.name);
        // A non-null result is itself the message to show.
        if (unknown != null) { a.error(unknown); return; }
        // Copied to a local so the OK handler reopens this game's sheet even if current changes
        // before then.
        Game g = current;
        /* Refuse a pack of another game when the pick was made for a particular one. */
        if (g != null && !pk.titleId.equals(g.titleId)) {
            a.error(Tx.s(R.string.err_pack_is_for_other, pk.titleId, g.name, g.titleId));
            return;
        }
        // Stored under the pack's own title id, which is how a pick from Home finds its game.
        pickedPack(a, pk.titleId, dir.getPath());   /* the player's pick for the pack's game */
        setPack(a, pk.titleId, dir);           /* and the pack folder of its games (also refreshes the screen) */
        /* Say whether the picked pack has this app's shader library, and what follows if not. */
        String need = Pack.libraryProblem(dir, pk.titleId);
        // Three cases: the library is there; it is missing but shaders build on demand, worded for
        // a dump or a Home pick; or the problem text.
        AlertDialog.Builder done = new PadFocus.Builder(a)
            .setTitle(Tx.s(R.string.prepare_pack_folder_set))
            .setMessage(dir + "\n\n" + (need == null
                ? Tx.s(R.string.prepare_has_this_apps_library, "35ab6d63d120")
                : Pack.shadersOnDemand(dir, pk.titleId, Prefs.layerEnv(a, pk.titleId))
                    ? ShaderState.onDemandNote(g == null || Pack.isDump(new File(g.gameDir)))
                    : need))
            .setPositiveButton(android.R.string.ok,
                (d, w) -> { if (g != null) dialog(a, reload(a, g)); });
        done.show();
    }

    /** Sets the picked folder as this game's save folder, first offering to copy the current save into
     *  it when the picked folder is empty. */
    private static void savePicked(MainActivity a, File dir) {
        // Without a game the result is dropped.
        Game g = current; if (g == null) return;
        String key = "save_" + g.titleId;
        File cur = save(a, g);
        // Picking the folder already in use changes nothing and just reopens the sheet.
        if (cur != null && cur.getAbsolutePath().equals(dir.getAbsolutePath())) { dialog(a, g); return; } // unchanged
        // A copy is offered only into an empty folder from a non-empty one; otherwise the folder
        // is used at once. Cancel stores nothing.
        if (isEmpty(dir) && cur != null && !isEmpty(cur)) {
            new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.prepare_copy_the_save))
                .setMessage(Tx.s(R.string.prepare_copy_save_question, cur.toString(), dir.toString()))
                .setPositiveButton(Tx.s(R.string.prepare_copy_and_use), (d, w) -> copyInBackground(cur, dir, a, key, g))
                .setNeutralButton(Tx.s(R.string.prepare_use_it_empty), (d, w) -> { Prefs.folder(a, key, dir.getPath()); dialog(a, g); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        Prefs.folder(a, key, dir.getPath()); dialog(a, g);
    }

    /** "Copy and use" for a picked save folder (ModsUi$$ExternalSyntheticLambda1, default id). */
    static void onCopyAndUseClick(File from, File to, MainActivity a, String key, Game g,
            android.content.DialogInterface d, int w) {
        copyInBackground(from, to, a, key, g);
    }

    /** Copies the current save into the picked folder off the UI thread; only when the copy worked is
     *  the folder stored as the game's save folder. */
    private static void copyInBackground(File from, File to, MainActivity a, String key, Game g) {
        // The copy runs off the UI thread. Both kinds of exception are caught so a failure is
        // reported instead of ending the thread.
        new Thread(() -> {
            String failure;
            try {
                copyTree(from, to);
                failure = null;
            } catch (IOException | RuntimeException e) {
                failure = GpuDriver.why(e);
            }
            final String error = failure;
            // Preferences and dialogs are touched only back on the UI thread, and the save record
            // changes only after a full copy.
            a.runOnUiThread(() -> {
                if (error != null) {
                    a.error(Tx.s(R.string.err_copy_failed_save_unchanged, error));
                    return;
                }
                Prefs.folder(a, key, to.getPath());
                dialog(a, g);
            });
        }, "nx-save-copy").start();
    }

    /** Copies a file or folder tree; files that already exist at the target are left as they are. */
    private static void copyTree(File from, File to) throws IOException {
        // Recurses into folders, creating each target folder first. A null listing copies nothing
        // for that folder.
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /**
     * An unreadable or missing folder lists as null and counts as empty.
     */
    private static boolean isEmpty(File d) { String[] l = d.list(); return l == null || l.length == 0; }

    /** The save folder of the active user for this game. */
    public static File userSave(android.content.Context ctx, Game g) {
        // The game's save folder goes through Users.activeSave to get the active user's folder.
        return Users.activeSave(ctx, save(ctx, g));
    }

    public static File save(android.content.Context ctx, Game g) {
        // A null game gives null, which savePicked's checks allow for.
        if (g == null) return null;
        String picked = Prefs.folder(ctx, "save_" + g.titleId);
        if (picked != null) return new File(picked);
        /* The default: the app's save folder, unless the old default still holds a save that has not
         * been migrated yet. */
        File mine = AppStorage.save(ctx, g.titleId);
        File old = Prefs.oldSaveDefault(new File(g.gameDir), g.titleId);
        // The older default is used only while no migration has been recorded and SaveMigrate
        // still finds a save there to move.
        if (Prefs.migratedFrom(ctx, g.titleId) == null && SaveMigrate.needed(old, mine)) return old;
        return mine;
    }

    /** The picked save folder when it is gone, else null. */
    public static File goneSave(Context ctx, Game g) {
        String picked = Prefs.folder(ctx, "save_" + g.titleId);
        // The folder counts as visible with all-files access or when the pick lies inside the
        // app's root.
        boolean canSee = Environment.isExternalStorageManager()
                || picked != null && CopyPlan.inApp(AppStorage.root(ctx), picked);
        // GameFile.saveGone decides from the path, whether it is a folder and whether it is
        // visible.
        if (GameFile.saveGone(picked, picked != null && new File(picked).isDirectory(), canSee)) {
            return new File(picked);
        }
        return null;
    }

    /**
     * The picked save folder is gone: go back to the app's save folder, or pick the folder again.
     */
    public static void saveGoneDialog(MainActivity a, Game g, File resolved) {
        Ui.explain(a, Tx.s(R.string.prepare_save_folder_gone),
            GameFile.saveGoneText(resolved.getName()), resolved.getPath())
            .setPositiveButton(Tx.s(R.string.prepare_use_the_app_s_save), (d, w) -> {
                // Removing the record makes save() return the default again, and refresh redraws
                // the screen.
                Prefs.folder(a, "save_" + g.titleId, null);
                a.refresh();
            })
            .setNeutralButton(Tx.s(R.string.prepare_pick_the_folder), (d, w) -> {
                // current is set here because savePicked reads it when the picker returns.
                current = g; a.pickFolder(PICK_SAVE, Tx.s(R.string.prepare_pick_folder_for_save, g.name));
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Describes an unpicked save folder: whether it is the app's save folder, whether a save was copied
     *  into it, and how backups of it are made. */
    public static String saveState(android.content.Context ctx, Game g, File chosen) {
        File mine = AppStorage.save(ctx, g.titleId);    // the app's save folder
        // An unpicked save that is not the app's folder is the older default kept for migration.
        if (!SaveStore.same(chosen, mine))
            return Tx.s(R.string.prepare_save_default_earlier, mine.toString());
        String from = Prefs.migratedFrom(ctx, g.titleId);
        // The wording depends on whether a save was copied in from elsewhere. The backup sentence
        // depends on whether SaveUi makes zip exports or copies into its backups folder.
        return Tx.s(from != null ? R.string.prepare_save_default_in_app_copied : R.string.prepare_save_default_in_app, from)
            + (SaveUi.exports(ctx, g)
                ? " " + Tx.s(R.string.prepare_backup_makes_zip) : " " + Tx.s(R.string.prepare_backup_puts_copies, SaveUi.backups(g).toString()));
    }

}
