/*
 * Drives pack export, pack import and shader-library import for one game from the UI. A pick
 * method stores the game in the static pending field and opens a folder or document picker.
 * activityResult or documentResult later takes that game back and starts the matching run method.
 * Each run method goes through run, which claims the game's title id in the busy set, does the
 * work on a new thread and hands the outcome back on the UI thread. ready is checked at pick time
 * and again when the work starts. Imports are written to a staging or temporary place, checked,
 * and only then moved over the live files.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Export and import of a game's pack, UI side: a zip export, a zip or folder
 * import through staging, checks and a swap of the live pack, and the import
 * of a shader library into the pack. Nothing runs while the game runs.
 */
final class PackUi {

    /** Request codes of the pack pickers. */
    static final int PICK_EXPORT = 40;
    /**
     * activityResult takes codes 40 and 42, and documentResult takes 41 and 43.
     */
    static final int PICK_IMPORT_ZIP = 41;
    static final int PICK_IMPORT_DIR = 42;
    static final int PICK_IMPORT_LIB = 43;

    /** Games with a pack job in flight, keyed by title id. */
    private static final Set<String> busy = new HashSet<>();
    /** The game of the pending pick. */
    private static Game pending;
    /** Runs after a successful library import of the pending pick. */
    private static Runnable pendingAgain;

    private PackUi() { }

    /** Handles a folder-pick result, export (40) and folder import (42). */
    public static boolean activityResult(MainActivity activity, int requestCode, File folder) {
        // False leaves a result that is not one of these codes for the caller to handle elsewhere.
        if (requestCode != PICK_EXPORT && requestCode != PICK_IMPORT_DIR) return false;
        Game game = pending;
        // pending is cleared before the job starts, so the same pick cannot start a second job.
        pending = null;
        // A result with no pending game is still reported as handled, so the caller does not pass
        // it on.
        if (game == null) return true;
        if (requestCode == PICK_EXPORT) {
            exportRun(activity, game, folder);
        } else {
            importRun(activity, game, folder);
        }
        return true;
    }

    /**
     * Returns true from take until give; it shares the class lock with both.
     */
    public static synchronized boolean busy(String game) {
        return busy.contains(game);
    }

    /** Handles a document-pick result, zip import (41) and library import (43). */
    public static boolean documentResult(MainActivity activity, int requestCode, Uri uri) {
        // A library pick also carries pendingAgain, and both fields are cleared before the import
        // runs.
        if (requestCode == PICK_IMPORT_LIB) {
            Game game = pending;
            Runnable again = pendingAgain;
            pending = null;
            pendingAgain = null;
            if (game != null) importLibraryRun(activity, game, uri, again);
            return true;
        }
        if (requestCode != PICK_IMPORT_ZIP) return false;
        Game game = pending;
        pending = null;
        if (game == null) return true;
        // The zip import works on a plain file, so a document that maps to no storage path is
        // refused with an error.
        String path = PathUtil.documentToPath(uri);
        if (path == null) {
            activity.error(Tx.s(R.string.err_file_not_on_storage_path, uri));
            return true;
        }
        importRun(activity, game, new File(path));
        return true;
    }

    public static void exportPick(MainActivity activity, Game game) {
        if (!ready(activity, game)) return;
        try {
            // Reading the pack first makes sure there is something to export before a folder is
            // asked for; on failure pending is never set.
            Pack.read(new File(game.packDir));
        } catch (IOException e) {
            activity.error(Tx.s(R.string.err_no_pack_to_export, e.getMessage()));
            return;
        }
        pending = game;
        activity.pickFolder(PICK_EXPORT, Tx.s(R.string.prepare_pick_the_folder_for_the));
    }

    private static void exportRun(MainActivity activity, Game game, File target) {
        if (!ready(activity, game)) return;
        File packDir = new File(game.packDir);
        run(activity, game, "Exporting " + game.name + "'s pack\u2026", () -> {
            // The check uses the pack's uncompressed tree size. For example, a 1 GiB pack needs at
            // least 1 GiB plus 64 MiB free on the target.
            long bytes = size(packDir);
            // keep 64 MiB spare on the target
            if (target.isDirectory() && target.getUsableSpace() < 64L * 1024 * 1024 + bytes) {
                throw new IOException("the zip needs " + SaveStore.size(bytes) + ", and " + target + " has "
                        + SaveStore.size(target.getUsableSpace()) + " free");
            }
            // When target is not a directory the space check is skipped.
            return PackZip.export(packDir, target);
        }, (result, failure) -> {
            if (failure != null) {
                activity.error(Tx.s(R.string.err_no_pack_exported, failure, packDir));
                return;
            }
            // On success the result is the zip file that PackZip.export returned.
            File zip = (File) result;
            new PadFocus.Builder(activity).setTitle(Tx.s(R.string.prepare_pack_exported))
                    .setMessage(Tx.s(R.string.prepare_pack_exported_message, zip.toString(),
                            SaveStore.size(zip.length())))
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    /** adb: exports the listed game's pack into pack_export, or imports pack_import (a zip or a
     *  folder) as its pack; the game is the one with title pack_title, and folder pack_game when given. */
    public static void fromIntent(MainActivity activity, Intent intent) {
        String title = intent.getStringExtra("pack_title");
        String dir = intent.getStringExtra("pack_game");
        String export = intent.getStringExtra("pack_export");
        String source = intent.getStringExtra("pack_import");
        if (title == null || export == null && source == null) return;
        for (Game game : Game.load(activity)) {
            if (game.titleId.equalsIgnoreCase(title) && (dir == null || GameList.samePath(game.gameDir, dir))) {
                if (export != null) exportRun(activity, game, new File(export));
                else importRun(activity, game, new File(source));
                return;
            }
        }
        activity.error(Tx.s(R.string.err_no_game_with_title_id) + " " + title);
    }

    /**
     * again is kept with the game and runs only after a successful library import.
     */
    public static void importLibraryPick(MainActivity activity, Game game, Runnable again) {
        if (!ready(activity, game)) return;
        pending = game;
        pendingAgain = again;
        Toast.makeText(activity, Tx.s(R.string.prepare_pick_the_game_s_dmsh), Toast.LENGTH_LONG).show();
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_IMPORT_LIB);
    }

    private static void importLibraryRun(MainActivity activity, Game game, Uri uri, Runnable again) {
        if (!ready(activity, game)) return;
        File packDir = new File(game.packDir);
        File shaders = new File(packDir, "shaders");
        // The copy lands inside the shaders folder, on the same storage as its final place, so the
        // later renameTo moves it instead of copying it.
        File tmp = new File(shaders, ".import-dmsh_vk.lib.tmp");
        // With no profile for this title id, null shader inputs go to the import check.
        Profile profile = Profile.of(game.titleId);
        run(activity, game, Tx.s(R.string.prepare_importing_the_shader_library), () -> {
            if (!packDir.isDirectory()) {
                throw new IOException("the game has no pack folder yet (" + packDir
                        + "): prepare it, or import a whole pack, first");
            }
            if (!shaders.isDirectory() && !shaders.mkdirs()) {
                throw new IOException("the pack's shaders folder cannot be made (" + shaders + ")");
            }
            // -1 marks an unknown size. The provider may give no cursor, no row, a null column or
            // an exception.
            long length = -1L;
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_size"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    length = cursor.getLong(0);
                }
            } catch (RuntimeException e) {
                // size unknown: the space check is skipped
            }
            // keep 64 MiB spare in the pack's storage
            if (length >= 0L && shaders.getUsableSpace() < 64L * 1024 * 1024 + length) {
                throw new IOException("the library needs " + SaveStore.size(length)
                        + ", and the pack's storage has " + SaveStore.size(shaders.getUsableSpace()) + " free");
            }
            // Removes a temporary file left by an earlier attempt.
            tmp.delete();
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                if (in == null) throw new IOException("the file cannot be opened");
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Syncs before the stream closes, so the bytes are on disk before the header is
                // read and the file is renamed.
                out.getFD().sync();
            }
            try {
                // The header is read from the copied file. importProblem checks it and the file
                // length against the title id, the three fixed strings and the profile inputs. Any
                // problem text aborts the import before the live pack is touched.
                ShaderLibs.Header header = ShaderLibs.header(tmp);
                String problem = ShaderLibs.importProblem(header, tmp.length(), game.titleId, "35ab6d63d120",
                        "2059ca1e9d54", "4fbeb79f5ab7 228b73bd10f6 674db0a4ff79",
                        profile == null ? null : profile.shaderInputs);
                if (problem != null) throw new IOException(problem);
                // Each library goes under a v-<vkChain> folder, so libraries of different chains
                // sit side by side.
                File chainDir = new File(shaders, "v-" + header.vkChain);
                File library = new File(chainDir, "dmsh_vk.lib");
                if (!chainDir.isDirectory() && !chainDir.mkdirs()) {
                    throw new IOException("the folder " + chainDir + " cannot be made");
                }
                // The game may have started while the copy ran, so this is checked again just
                // before the pack changes.
                if (SaveUi.gameRunning(activity, game)) {
                    throw new IOException(game.name + " was started meanwhile");
                }
                // The stamp is written to a temporary file and renamed over inputs.tsv, so a
                // failed write leaves no half-written stamp.
                File stamp = new File(chainDir, "inputs.tsv");
                File stampTmp = new File(chainDir, "inputs.tsv.tmp");
                Files.write(stampTmp.toPath(),
                        ("# the game and the profile inputs this library was built from (dm/gfx/tools/dmsh_chain.py inputs)\ngame\t"
                        + header.game + "\ninputs\t" + header.inputs + "\n").getBytes(StandardCharsets.UTF_8));
                if (!stampTmp.renameTo(stamp)) {
                    throw new IOException("the library's stamp cannot be written in " + chainDir);
                }
                // The library is moved into place last, after its stamp.
                if (!tmp.renameTo(library)) {
                    throw new IOException("the library cannot be moved into " + chainDir);
                }
                return header.vkChain;
            } finally {
                // Runs on every path. After a successful rename tmp no longer exists, so this
                // deletes nothing.
                tmp.delete();
            }
        }, (result, failure) -> {
            if (failure != null) {
                // The failure text is capitalised and gets a closing period unless it already ends
                // with one.
                Ui.explain(activity, Tx.s(R.string.prepare_shader_library_not_imported),
                        Tx.s(R.string.prepare_sentence_nothing_in_pack_changed,
                                PrepareText.capital(failure) + (failure.endsWith(".") ? "" : ".")),
                        "Pack folder: " + packDir)
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            String chain = (String) result;
            // If libraryProblem finds nothing, the dialog says the library is of this app's
            // version; otherwise it names the imported chain.
            String version = Pack.libraryProblem(packDir, game.titleId) == null
                    ? Tx.s(R.string.prepare_it_is_this_app_version)
                    : Tx.s(R.string.prepare_library_of_version, chain);
            Ui.explain(activity, Tx.s(R.string.prepare_shader_library_imported),
                    Tx.s(R.string.prepare_library_imported_note, version),
                    "Into: " + new File(shaders, "v-" + chain + "/dmsh_vk.lib"))
                    .setPositiveButton(android.R.string.ok, null).show();
            // again runs once the success dialog is shown, then the activity refreshes.
            if (again != null) again.run();
            activity.refresh();
        });
    }

    /**
     * Choice 0 picks a zip document and choice 1 picks a pack folder.
     */
    public static void importPick(MainActivity activity, Game game) {
        if (!ready(activity, game)) return;
        new PadFocus.Builder(activity).setTitle(Tx.s(R.string.prepare_import_pack_from, game.name))
                .setItems(new String[]{Tx.s(R.string.prepare_a_zip_file_made_by),
                        Tx.s(R.string.prepare_a_pack_folder_with_pack)}, (dialog, which) -> {
                    // pending is set only once a choice is made, so Cancel leaves it as it was.
                    pending = game;
                    if (which == 1) {
                        activity.pickFolder(PICK_IMPORT_DIR, Tx.s(R.string.common_pick_the_pack_folder_the));
                        return;
                    }
                    Toast.makeText(activity, Tx.s(R.string.prepare_pick_the_pack_s_zip), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    // Asks the picker to open at the root of the primary storage.
                    intent.putExtra("android.provider.extra.INITIAL_URI",
                            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
                    activity.startActivityForResult(intent, PICK_IMPORT_ZIP);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void importRun(MainActivity activity, Game game, File source) {
        if (!ready(activity, game)) return;
        File packs = AppStorage.packs(activity);
        File target = AppStorage.pack(activity, game.titleId);
        run(activity, game, "Importing " + game.name + "'s pack\u2026", () -> {
            // source may be a zip file or a folder, and size handles both.
            long bytes = size(source);
            // Space is checked on the parent of the packs folder, and a null parent skips the
            // check. For example, a 2 GiB source needs 2 GiB plus 256 MiB free.
            File storage = packs.getParentFile();
            // keep 256 MiB spare in the app's storage
            if (storage != null && storage.getUsableSpace() < 256L * 1024 * 1024 + bytes) {
                throw new IOException("the pack needs " + SaveStore.size(bytes)
                        + ", and the app's storage has " + SaveStore.size(storage.getUsableSpace()) + " free");
            }
            // A remembered Prepare job that writes to this same target and has not reached "done"
            // blocks the import.
            File jobFile = Job.remembered(activity);
            if (jobFile != null && jobFile.isFile()) {
                Job job = Job.read(jobFile);
                if (SaveStore.same(job.pack(), target) && !"done".equals(job.state())) {
                    throw new IOException("a Prepare job of this game writes to " + target + " ("
                            + job.statusText(false) + Tx.s(R.string.prepare_let_it_finish_or_forget));
                }
            }
            // The source is staged under the packs folder. Whatever is left of the staging folder
            // is deleted on every path, whether the import succeeds or fails.
            Pack staged = PackZip.stage(source, packs, game.titleId);
            try {
                // Any blocking problem that PackCheck finds for the staged pack against the game's
                // folder aborts the import before the swap.
                String problem = PackCheck.blocking(activity, staged, new File(game.gameDir));
                if (problem != null) throw new IOException(problem);
                if (SaveUi.gameRunning(activity, game)) {
                    throw new IOException(game.name + " was started meanwhile");
                }
                PackZip.swapIn(staged.dir, target);
            } finally {
                if (staged.dir.exists()) SaveStore.deleteTree(staged.dir);
            }
            return target;
        }, (result, failure) -> {
            if (failure != null) {
                // text after a blank line is detail for the footer
                int cut = failure.indexOf("\n\n");
                // Text before the first blank line is the sentence and the rest is footer detail.
                // For example, "Bad pack\n\nfile x" gives the head "Bad pack" and the detail "file
                // x\n". A cut at index 0 keeps the whole text as head.
                String head = cut > 0 ? failure.substring(0, cut) : failure;
                String detail = cut > 0 ? failure.substring(cut + 2) + "\n" : "";
                Ui.explain(activity, Tx.s(R.string.prepare_pack_not_imported),
                        Tx.s(R.string.prepare_sentence_nothing_changed,
                                PrepareText.capital(head) + (head.endsWith(".") ? "" : ".")),
                        detail + "Pack folder: " + target)
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            // The game's previously picked pack folder is forgotten. If it was also the global
            // "pack" folder, that is cleared too, and the folder itself is kept and only named in
            // the footer.
            String oldPick = Folders.pickedPack(activity, game.titleId);
            Folders.pickedPack(activity, game.titleId, null);
            if (oldPick != null && oldPick.equals(Prefs.folder(activity, "pack"))) {
                Prefs.folder(activity, "pack", null);
            }
            Folders.setPack(activity, game.titleId, target);
            // No problem means the pack has this app's library. With neither a playable nor a
            // legacy library, the note depends on whether shaders can be built on demand.
            // Otherwise the shaders are of another version.
            String problem = Pack.libraryProblem(target, game.titleId);
            String note;
            if (problem == null) {
                note = Tx.s(R.string.prepare_has_this_apps_library, "35ab6d63d120");
            } else if (Pack.playableLibrary(target, game.titleId) == null
                    && Pack.legacyLibrary(target, game.titleId) == null) {
                note = Pack.shadersOnDemand(target, game.titleId, Prefs.layerEnv(activity, game.titleId))
                        ? ShaderState.onDemandNote(Pack.isDump(new File(game.gameDir)))
                        : problem + " " + Tx.s(R.string.prepare_card_offers_fix);
            } else {
                note = Tx.s(R.string.prepare_its_shaders_are_of_an);
            }
            Ui.explain(activity, Tx.s(R.string.prepare_pack_imported), note,
                    "Pack folder: " + target
                            + (oldPick != null ? "\n" + Tx.s(R.string.prepare_old_pack_folder_kept, oldPick) : ""))
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    /** One pack job per game at a time. */
    private static synchronized boolean take(String game) {
        return busy.add(game);
    }

    private static synchronized void give(String game) {
        busy.remove(game);
    }

    /**
     * needAccess returning true refuses the job without an error message.
     */
    private static boolean ready(MainActivity activity, Game game) {
        if (activity.needAccess()) return false;
        if (busy(game.titleId)) {
            activity.error(Tx.s(R.string.err_pack_still_working, game.name));
            return false;
        }
        // refuse while the game runs
        if (SaveUi.gameRunning(activity, game)) {
            activity.error(Tx.s(R.string.err_game_running_stop_first, game.name));
            return false;
        }
        return true;
    }

    /** A "is working" dialog over a worker that reports a result (or a message)
     *  back on the UI thread, gated to one job a game. */
    private static void run(MainActivity activity, Game game, String message,
                            Work work, Done done) {
        // If the game is already claimed, nothing is shown and done is never called.
        if (!take(game.titleId)) return;
        // The dialog cannot be cancelled, so it stays up until the worker reports back.
        AlertDialog box = new PadFocus.Builder(activity).setMessage(message)
                            .setCancelable(false).show();
        new Thread(() -> {
            Object result = null;
            String fail = null;
            try {
                result = work.run();
            } catch (IOException | RuntimeException e) {
                fail = GpuDriver.why(e);
            }
            final Object outcome = result;
            final String failure = fail;
            activity.runOnUiThread(() -> {
                // The game is released before done runs, so code called from done can start a new
                // job for the same game.
                give(game.titleId);
                box.dismiss();
                done.done(outcome, failure);
            });
        }, "nx-pack-zip").start();
    }

    /** Total bytes of a file or a folder tree. */
    private static long size(File dir) {
        // A plain file counts its own length. A folder that cannot be listed counts as empty.
        if (!dir.isDirectory()) return dir.length();
        long bytes = 0;
        File[] kids = dir.listFiles();
        if (kids != null) for (File child : kids) bytes += size(child);
        return bytes;
    }

    public interface Work {
        Object run() throws IOException;       // off the UI thread
    }

    public interface Done {
        /**
         * Runs on the UI thread. A null failure means the work returned normally.
         */
        void done(Object result, String failure);
    }
}
