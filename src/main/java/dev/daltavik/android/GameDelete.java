/*
 * Removes a game in three stages, each on the right thread. ask refuses while StorageUi reports
 * storage work or Ondevice still shows the game, then scans on a worker behind a dialog that
 * cannot be cancelled. prepareConfirm measures the game's shared-area items, decides whether the
 * imported copy goes, and posts a confirmation back to the UI thread. run checks busy again, takes
 * the entry out of the library under the Game.class lock, then deletes on a second worker and
 * reports bytes freed and any problems. The item list measured by the scan is exactly the one
 * handed to the deletion.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Removing a game, everything about it: its data in the app's shared area (save, mods, system
 * files, the rest), its imported copy if it has one, and its entry in the library.
 *
 * <p>Never the game itself: the files it points to stay where they are.
 */
final class GameDelete {

    private GameDelete() {
    }

    /**
     * Confirms, then removes everything about a game: its data in the app's shared area (save,
     * mods, system files, the rest), its imported copy if it has one, and its entry in the library.
     * Never the game itself: the files it points to stay where they are.
     */
    public static void ask(MainActivity host, Game g) {
        // This one snapshot serves both the busy check and the scan thread, so the scan's roots
        // reflect the library as it stood when the user asked.
        List<Game> games = Game.load(host);
        // A non-null result is a message to show instead of going on; the Ondevice check runs only
        // when this is null, so the busy message wins when both apply.
        String busy = StorageUi.busy(host, games);
        if (busy == null && Ondevice.shows(g)) {
            // A game Ondevice still shows cannot be removed yet.
            busy = Tx.s(R.string.game_delete_prepare_running, g.name);
        }
        if (busy != null) {
            host.error(busy);
            return;
        }
        // The scan runs off the UI thread, behind a dialog that cannot be cancelled.
        AlertDialog looking = new PadFocus.Builder(host)
                .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
                .setCancelable(false).show();
        // The worker gets the application context for its storage work; host is still captured,
        // but only to post the confirmation back to the UI thread.
        Context app = host.getApplicationContext();
        new Thread(() -> prepareConfirm(app, games, g, host, looking), "nx-delete-scan").start();
    }

    /**
     * Looks at the app's shared area, then asks what the removal covers: every item found, and
     * the imported copy when it goes too.
     */
    private static void prepareConfirm(Context app, List<Game> games, Game g,
                                       MainActivity host, AlertDialog looking) {
        StorageScan.Roots roots = StorageUi.roots(app, games);
        // The game is identified by title, folder and pack folder, and every library entry is
        // passed too; the resulting list is both what the dialog shows and what run deletes.
        List<StorageScan.Item> items = StorageScan.distinct(StorageScan.gameData(roots,
                new StorageScan.Listed(g.titleId, g.gameDir, g.packDir), StorageUi.listed(games)));
        // The copy goes only when no save root lies inside it; otherwise it stays to keep that save.
        File dir = new File(g.gameDir);
        // Only an imported copy under the app's storage root can be dropped; a game picked in
        // place is never a candidate, so drop and kept both stay false.
        boolean copy = CopyPlan.isCopy(AppStorage.root(app), g.gameDir);
        boolean guarded = false;
        if (copy) {
            for (File save : roots.saves) {
                // The appended "/" keeps prefix matches to whole folders: with gameDir /a/game, a
                // save root at /a/game/save guards the copy, but /a/gamesave does not.
                if (save.getPath().equals(dir.getPath())
                        || save.getPath().startsWith(dir.getPath() + "/")) {
                    guarded = true;
                }
            }
        }
        // drop and kept never both hold: an unguarded copy goes, a guarded copy stays and is
        // mentioned, and a non-copy leaves both false.
        boolean drop = copy && !guarded;
        boolean kept = copy && guarded;
        host.runOnUiThread(() -> {
            // The dialog is dismissed before the activity check so it cannot outlive the scan.
            looking.dismiss();
            // If the activity went away during the scan, nothing is asked and nothing is removed.
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            StringBuilder msg = new StringBuilder();
            // With nothing measured and no copy to drop, the message says only the library entry
            // goes, though the kept-copy note can still be added below.
            if (items.isEmpty() && !drop) {
                msg.append(Tx.s(R.string.game_delete_list_only));
            } else {
                msg.append(Tx.s(R.string.game_delete_what)).append("\n");
                for (StorageScan.Item it : items) {
                    msg.append("· ").append(it.label)
                            .append(" (").append(StorageScan.bytes(it.bytes)).append(")\n");
                }
                if (drop) {
                    msg.append("· ").append(Tx.s(
                            R.string.game_delete_copy_line, g.gameDir)).append("\n");
                }
                // The total sums only the scanned items; the copy's size is never measured, so it
                // is not counted here.
                msg.append("\n").append(Tx.s(R.string.game_in_all_cannot_be_undone,
                        StorageScan.bytes(StorageScan.total(items))));
            }
            if (kept) {
                msg.append(" ").append(Tx.s(R.string.game_delete_copy_kept));
            }
            msg.append(" ").append(Tx.s(R.string.game_delete_not_touched));
            Ui.confirmDanger(host,
                    Tx.s(R.string.game_delete_title, g.name), msg,
                    Tx.s(R.string.common_remove),
                    // The listing that justified the question goes to the removal: what was
                    // measured when it was offered is what gets wiped.
                    () -> run(host, g, items, drop));
        });
    }

    /**
     * Removes the game from the library now, then deletes its shared-area data (and its copy,
     * when asked) in the background.
     */
    private static void run(MainActivity host, Game g, List<StorageScan.Item> items, boolean drop) {
        // Time has passed since the scan, so busy is checked again before anything changes.
        String busy = StorageUi.busy(host, Game.load(host));
        if (busy != null) {
            host.error(busy);
            return;
        }
        // The list as it was before the removal, for the storage roots below.
        List<Game> games = Game.load(host);
        // Load, filter and save happen under one lock, so other code locking Game.class cannot
        // interleave a write. Every entry whose gameDir string is exactly equal is removed.
        synchronized (Game.class) {
            List<Game> list = Game.load(host);
            list.removeIf(x -> x.gameDir.equals(g.gameDir));
            Game.save(host, list);
        }
        // The cover and PickedNup record are cleared on the UI thread, before the slow deletion
        // starts.
        Covers.delete(g.orderId());
        PickedNup.forget(host, new File(g.gameDir));
        host.refresh(); // the game leaves the screen at once
        AlertDialog working = new PadFocus.Builder(host)
                .setMessage(Tx.s(R.string.game_removing))
                .setCancelable(false).show();
        Context app = host.getApplicationContext();
        new Thread(() -> {
            // Deletes exactly the confirmed items, measured against roots built from the list as
            // it was before removal.
            StorageScan.Result r = StorageScan.delete(StorageUi.roots(app, games), items);
            ArrayList<String> notes = new ArrayList<>(r.problems);
            long freed = r.freed;
            // deleteCopy runs only when the copy was offered for removal; a failure becomes a
            // note, and freed never includes the copy's bytes.
            if (drop && !GameCopy.deleteCopy(app, new File(g.gameDir))) {
                notes.add(Tx.s(R.string.err_not_all_deleted, g.gameDir));
            }
            host.runOnUiThread(() -> {
                working.dismiss();
                if (host.isFinishing() || host.isDestroyed()) {
                    return;
                }
                // Refreshed again so the screen reflects what the deletion actually removed.
                host.refresh();
                String tail = Tx.s(R.string.game_n_freed, StorageScan.bytes(freed));
                if (notes.isEmpty()) {
                    new PadFocus.Builder(host)
                            .setMessage(Tx.s(R.string.game_delete_done, g.name)
                                    + " " + tail)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else { // some items could not be removed
                    Ui.explain(host,
                            Tx.s(R.string.game_not_everything_was_removed),
                            tail, String.join("\n", notes))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        }, "nx-delete-game").start();
    }
}
