/*
 * Save backup, restore and import for one game, from its settings page. A game's backups go into
 * save-backups/<title id> beside the game (backups). When that folder would sit in the app's own
 * storage or cannot be written, a backup is made in the app's backups folder instead and exported
 * as a zip to a document the user picks (exports). Restore lists the backups of both folders;
 * restoring or importing first backs up the save as it is, then replaces its main and device
 * parts. An import takes a zip (checked and unpacked through SaveZip) or a save folder. Every job
 * runs on a worker thread under a non-cancelable dialog, one job a game at a time (busy), and is
 * refused while the game runs. Document picks come back through documentResult.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class SaveUi {
    private SaveUi() {}

    /** Request codes of the document pickers: the zip to export, a zip to import, a folder to import. */
    static final int CREATE_ZIP = 30, PICK_ZIP = 31, PICK_DIR = 32;

    /** Titles with save work in flight. */
    private static final Set<String> busy = new HashSet<>();
    /** The game of the open picker, and for an export the backup to write. */
    private static Game pending;
    private static File pendingBackup;

    /** A job on the worker thread: its result text, or an IOException whose message is shown. */
    private interface Work {
        String run() throws IOException;
    }

    static synchronized boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    private static synchronized boolean take(String titleId) {
        return busy.add(titleId);
    }

    private static synchronized void give(String titleId) {
        busy.remove(titleId);
    }

    /**
     * Whether this game is the one running. A record that names no title still counts, since
     * the running game cannot be told apart then. Safe off the main thread.
     */
    static boolean gameRunning(MainActivity a, Game g) {
        String[] running = HokkaidoBridge.runningGame(a);
        return running != null && (running[0].isEmpty() || running[0].equalsIgnoreCase(g.titleId));
    }

    /** The backups folder of a game: save-backups/<title id> beside the game. */
    static File backups(Game g) {
        return Prefs.backupsDir(new File(g.gameDir), g.titleId);
    }

    /** True when a backup is exported as a zip rather than copied into backups(g). */
    static boolean exports(Context c, Game g) {
        File dir = backups(g);
        return CopyPlan.inApp(AppStorage.root(c), dir.getAbsolutePath())
                || CopyPlan.inApp(c.getFilesDir(), dir.getAbsolutePath()) || !SaveZip.writable(dir);
    }

    /** The app's own backups of a game, where export and safety copies are made. */
    private static File appBackups(Context c, Game g) {
        return SaveZip.appBackups(c.getFilesDir(), g.titleId);
    }

    /** The backup row's value: the newest backup, or where backups go. */
    static String backupLine(MainActivity a, Game g) {
        List<SaveStore.Backup> all = list(a, g);
        if (!all.isEmpty()) return "Last backup: " + all.get(0).name;
        return exports(a, g) ? Tx.s(R.string.prepare_backup_makes_zip)
                : Tx.s(R.string.prepare_backup_puts_copies, backups(g).toString());
    }

    /** Every backup of the game, newest first: its backups folder, then the app's. */
    private static List<SaveStore.Backup> list(Context c, Game g) {
        List<SaveStore.Backup> all = new ArrayList<>(SaveStore.list(backups(g)));
        all.addAll(SaveStore.list(appBackups(c, g)));
        all.sort((x, y) -> Long.compare(y.dir.lastModified(), x.dir.lastModified()));
        return all;
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** The save folder to work on, or null (with a message) when the game has none. */
    private static File save(MainActivity a, Game g) {
        File save = Folders.userSave(a, g);
        if (save == null) a.error(Tx.s(R.string.home_the_save_at, Tx.s(R.string.home_not_set)));
        return save;
    }

    /** Refuses a job while the game runs or another save job of it is in flight. */
    private static boolean ready(MainActivity a, Game g) {
        if (busy(g.titleId)) {
            a.error(Tx.s(R.string.err_save_busy, g.name));
            return false;
        }
        if (gameRunning(a, g)) {
            a.error(Tx.s(R.string.err_game_running_stop_first, g.name));
            return false;
        }
        return true;
    }

    /** Runs work under a dialog; done gets the result text on the main thread, or null on failure. */
    private static void run(MainActivity a, Game g, String message, Work work, java.util.function.Consumer<String> done) {
        if (!take(g.titleId)) return;
        AlertDialog box = new PadFocus.Builder(a).setMessage(message).setCancelable(false).show();
        new Thread(() -> {
            String result = null, fail = null;
            try {
                if (gameRunning(a, g)) throw new IOException(Tx.s(R.string.err_game_running_stop_first, g.name));
                result = work.run();
            } catch (IOException | RuntimeException e) {
                fail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            } finally {
                give(g.titleId);
            }
            String out = result, failure = fail;
            a.runOnUiThread(() -> {
                if (box.isShowing()) box.dismiss();
                if (failure != null) a.error(failure);
                else done.accept(out);
                a.refresh();
            });
        }, "nx-save").start();
    }

    /**
     * Backs up the save: copied into backups(g), or for an export made in the app's backups and
     * then written as a zip to a document the user names.
     */
    static void backup(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        File save = save(a, g);
        if (save == null) return;
        if (UpdateBackup.empty(save)) {
            Toast.makeText(a, "Nothing to back up: the save is empty.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean zip = exports(a, g);
        String name = stamp();
        File into = zip ? appBackups(a, g) : backups(g);
        run(a, g, "Backing up " + g.name + "'s save\u2026", () -> {
            if (SaveStore.inUse(save)) throw new IOException(Tx.s(R.string.err_save_busy, g.name));
            return SaveStore.backup(save, into, name).dir.getPath();
        }, dir -> {
            if (!zip) {
                Toast.makeText(a, "Backed up to " + dir, Toast.LENGTH_LONG).show();
                return;
            }
            pending = g;
            pendingBackup = new File(dir);
            a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, SaveZip.zipName(version(a), name)), CREATE_ZIP);
        });
    }

    private static String version(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return v != null ? v : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /** Lists the backups; the picked one replaces the save after the save is backed up. */
    static void restoreList(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        List<SaveStore.Backup> all = list(a, g);
        if (all.isEmpty()) {
            Ui.explain(a, Tx.s(R.string.home_restore_saves), "No backup of " + g.name + "'s save yet.",
                    backups(g).getPath()).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) names[i] = all.get(i).name;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.home_restore_saves), g.name))
                .setItems(names, (d, which) -> {
                    SaveStore.Backup b = all.get(which);
                    Ui.confirmDanger(a, Tx.s(R.string.home_restore_saves) + ": " + b.name,
                            Tx.s(R.string.home_from_a_backup_the_current), Tx.s(R.string.home_restore_saves),
                            () -> replace(a, g, new File(b.dir, "main"), new File(b.dir, "device"), "before-restore"));
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Puts main (and device, when there is one) in place of the save's parts, after backing up
     * the save as it is under "<stamp>-<why>". The copy is made beside each part first, so a
     * failed copy leaves the save untouched.
     */
    private static void replace(MainActivity a, Game g, File main, File device, String why) {
        File save = save(a, g);
        if (save == null) return;
        File safety = exports(a, g) ? appBackups(a, g) : backups(g);
        run(a, g, "Restoring " + g.name + "'s save\u2026", () -> {
            if (SaveStore.inUse(save)) throw new IOException(Tx.s(R.string.err_save_busy, g.name));
            if (!UpdateBackup.empty(save)) SaveStore.backup(save, safety, stamp() + "-" + why);
            put(main, save);
            if (device.isDirectory()) put(device, SaveStore.device(save));
            return g.name;
        }, done -> Toast.makeText(a, Tx.s(R.string.save_file_imported_success), Toast.LENGTH_LONG).show());
    }

    /**
     * Copies from into a staging folder beside target and checks it, then swaps it in: target
     * becomes target.old (which SaveStore.pending reports until the swap is done), the copy
     * takes its place, and the old tree goes. A failed move puts the old tree back.
     */
    private static void put(File from, File target) throws IOException {
        File staged = new File(target.getPath() + ".restore");
        File old = new File(target.getPath() + ".old");
        SaveStore.deleteTree(staged);
        try {
            SaveStore.copyTree(from, staged);
            String wrong = SaveStore.scan(from).diff(SaveStore.scan(staged));
            if (wrong != null) throw new IOException("the copy does not match (" + wrong + ")");
            SaveStore.deleteTree(old);
            if (target.exists() && !target.renameTo(old)) throw new IOException("cannot move " + target + " aside");
            if (!staged.renameTo(target)) {
                old.renameTo(target);
                throw new IOException("cannot move " + staged + " to " + target);
            }
            SaveStore.dirSync(target.getAbsoluteFile().getParentFile());
            SaveStore.deleteTree(old);
        } finally {
            SaveStore.deleteTree(staged);
        }
    }

    /** Asks for a zip or a save folder to import. */
    static void importPick(MainActivity a, Game g) {
        if (!ready(a, g)) return;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.home_import_save), g.name))
                .setItems(new String[]{"A zip of a save", Tx.s(R.string.prepare_save_folder)}, (d, which) -> {
                    pending = g;
                    if (which == 1) {
                        a.pickFolder(PICK_DIR, Tx.s(R.string.prepare_pick_folder_for_save, g.name));
                        return;
                    }
                    a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_ZIP);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Handles this class's pickers; false for any other request code. */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        if (request != CREATE_ZIP && request != PICK_ZIP && request != PICK_DIR) return false;
        Game g = pending;
        File backup = pendingBackup;
        pending = null;
        pendingBackup = null;
        if (g == null) return true;
        if (request == CREATE_ZIP) {
            if (backup != null) export(a, g, backup, uri);
            return true;
        }
        if (request == PICK_DIR) {
            String path = PathUtil.treeToPath(uri);
            if (path == null) {
                a.error(Tx.s(R.string.err_folder_not_on_storage, uri));
                return true;
            }
            File dir = new File(path);
            if (!SaveStore.hasFiles(dir)) {
                a.error("The folder holds no save files: " + dir);
                return true;
            }
            replace(a, g, dir, SaveStore.device(dir), "before-import");
            return true;
        }
        importZip(a, g, uri);
        return true;
    }

    /** Writes the backup as a zip into the created document. */
    private static void export(MainActivity a, Game g, File backup, Uri uri) {
        run(a, g, "Writing the zip\u2026", () -> {
            try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("the document cannot be written");
                SaveZip.write(backup, out);
            }
            return backup.getName();
        }, name -> Toast.makeText(a, "Saved the zip of " + name, Toast.LENGTH_LONG).show());
    }

    /**
     * Unpacks the zip into the app's cache, checks it against its manifest when it carries one,
     * finds the save in it and puts that in place.
     */
    private static void importZip(MainActivity a, Game g, Uri uri) {
        File save = save(a, g);
        if (save == null) return;
        File safety = exports(a, g) ? appBackups(a, g) : backups(g);
        File into = new File(a.getCacheDir(), "save-import");
        run(a, g, "Importing a save into " + g.name + "\u2026", () -> {
            SaveStore.deleteTree(into);
            try {
                try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("the zip cannot be opened");
                    if (SaveZip.unpack(in, into) == 0) throw new IOException(Tx.s(R.string.save_file_invalid_zip_structure_description));
                }
                File[] manifests = into.listFiles((d, n) -> n.endsWith(SaveStore.MANIFEST));
                if (manifests != null && manifests.length == 1) {
                    String lay = manifests[0].getName();
                    File root = new File(into, lay.substring(0, lay.length() - SaveStore.MANIFEST.length()));
                    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                        String wrong = in == null ? "the zip cannot be opened" : SaveZip.check(in, root);
                        if (wrong != null) throw new IOException(Tx.s(R.string.save_file_invalid_zip_structure) + ": " + wrong);
                    }
                }
                File root = SaveZip.importRoot(into);
                // A backup's own folder holds its parts as main/ and device/.
                String[] names = root.list();
                boolean parts = names != null && new File(root, "main").isDirectory()
                        && (names.length == 1 || names.length == 2 && new File(root, "device").isDirectory());
                File main = parts ? new File(root, "main") : root;
                File device = parts ? new File(root, "device") : SaveStore.device(root);
                if (!SaveStore.hasFiles(main)) throw new IOException(Tx.s(R.string.save_file_invalid_zip_structure_description));
                if (SaveStore.inUse(save)) throw new IOException(Tx.s(R.string.err_save_busy, g.name));
                if (!UpdateBackup.empty(save)) SaveStore.backup(save, safety, stamp() + "-before-import");
                put(main, save);
                if (device.isDirectory()) put(device, SaveStore.device(save));
                return g.name;
            } finally {
                SaveStore.deleteTree(into);
            }
        }, done -> Toast.makeText(a, Tx.s(R.string.save_file_imported_success), Toast.LENGTH_LONG).show());
    }

    /** The save folder is gone: offer the app's save folder or a new pick. */
    static void repair(MainActivity a, Game g, File saveGone) {
        Folders.saveGoneDialog(a, g, saveGone);
    }
}
