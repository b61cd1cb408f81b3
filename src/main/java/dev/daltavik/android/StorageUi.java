/*
 * Lets the user see what the app keeps on disk and remove the items they choose, refusing while a
 * game, pack work, a copy, a backup or an export is running. dialog checks busy, scans on a
 * background thread using roots and listed, and shows the result on the UI thread as grouped
 * checkboxes plus one button per game. Ticked items, or one game's data, go through confirm, which
 * removes duplicates before asking. startRemoval checks busy again and deletes on a background
 * thread, and finishRemoval reports the bytes freed and any problems. Both background steps return
 * through runOnUiThread and stop if the activity is finishing or destroyed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.StorageScan.Item;
import dev.daltavik.android.StorageScan.Kind;
import dev.daltavik.android.StorageScan.Listed;
import dev.daltavik.android.StorageScan.Result;
import dev.daltavik.android.StorageScan.Roots;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shows what the app stores and removes the items the user ticks. */
final class StorageUi {

    private StorageUi() {}

    /** Why storage may not be touched right now, or null when it may. */
    public static String busy(Context context, List<Game> games) {
        // The service or its process list may be null; either way the process check is skipped and
        // only the in-app checks below decide.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                String name = process.processName;
                if (name == null) continue;
                // A process whose name ends in :game blocks at any importance.
                if (name.endsWith(":game")) return "A game is running: stop it first (its in-game panel › Stop the game).";
                // Importance values fall as a process becomes more important, so this holds for
                // every pack process ranked above cached.
                if (name.endsWith(":pack") && process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
                    // A pack process that is more than merely cached is doing live work.
                    return Tx.s(R.string.game_prepare_or_a_shader_build);
                }
            }
        }
        // In-app work is checked next: a copy in progress, then save or pack work per game, where
        // the first busy game names the message.
        if (GameCopy.running()) return Tx.s(R.string.game_a_copy_into_the_app);
        for (Game game : games) {
            if (SaveUi.busy(game.titleId) || PackUi.busy(game.titleId)) {
                return Tx.s(R.string.game_backup_or_export_running, game.name);
            }
        }
        // Null means nothing is running and storage may be changed.
        return null;
    }

    public static void dialog(MainActivity activity) {
        List<Game> games = Game.load(activity);
        String busy = busy(activity, games);
        if (busy != null) {
            activity.error(busy);
            return;
        }
        // The progress dialog cannot be cancelled, so the user cannot start anything else until
        // the scan posts back.
        AlertDialog working = new PadFocus.Builder(activity)
                .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
                .setCancelable(false)
                .show();
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            Roots roots = roots(app, games);
            List<Item> items = StorageScan.scan(roots, listed(games),
                    "35ab6d63d120", Updater.pending());
            // The scan's results go back to the UI thread, because the dialog and views may only
            // be touched there.
            activity.runOnUiThread(() -> onScanDone(working, activity, roots, games, items));
        }, "nxstorage-scan").start();
    }

    /** The games as the scanner sees them. */
    public static List<Listed> listed(List<Game> games) {
        List<Listed> out = new ArrayList<>();
        // One entry per game, in the same order as games.
        for (Game game : games) out.add(new Listed(game.titleId, game.gameDir, game.packDir));
        return out;
    }

    /** The app's storage roots, plus every save folder of the loaded games and of all profiles. */
    public static Roots roots(Context app, List<Game> games) {
        Roots roots = new Roots(AppStorage.root(app), app.getFilesDir(), app.getCacheDir(),
                app.getNoBackupFilesDir());
        // A title held by both a profile and a game is kept once, and profile titles come first.
        Set<String> titles = new LinkedHashSet<>();
        for (Profile profile : Profile.all()) titles.add(profile.titleId);
        for (Game game : games) {
            titles.add(game.titleId);
            // Each loaded game registers its current save folder and the older default under its
            // game directory.
            roots.save(Folders.save(app, game));
            roots.save(Prefs.oldSaveDefault(new File(game.gameDir), game.titleId));
        }
        // Profile titles with no loaded game still register their custom and app-owned save
        // folders.
        for (String title : titles) {
            String custom = Prefs.folder(app, "save_" + title);
            if (custom != null) roots.save(new File(custom));
            roots.save(AppStorage.save(app, title));
        }
        return roots;
    }

    private static void onScanDone(AlertDialog working, MainActivity activity, Roots roots,
                                   List<Game> games, List<Item> items) {
        // Dismissed before the gone check so the progress dialog never stays on screen.
        working.dismiss();
        if (gone(activity)) return;
        show(activity, roots, games, items);
    }

    private static void show(MainActivity activity, Roots roots, List<Game> games, List<Item> items) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Starts empty; the first update fills in the total of all items and of the ticked ones.
        TextView found = Ui.body(activity, "");
        list.addView(found);

        // Checkboxes appear in display order, exactly like the items: the selection indexes this list and must
        // stay in step with it or the wrong thing is removed.
        List<CheckBox> boxes = new ArrayList<>();
        List<Item> displayed = new ArrayList<>();
        Runnable update = new Runnable() {
            @Override public void run() { updateSelectedTotal(boxes, displayed, found, items); }
        };

        if (items.isEmpty()) {
            Ui.add(list, Ui.small(activity, Tx.s(R.string.game_nothing_to_clean_up)), 8);
        }
        // Each group gets a heading with its subtotal, a note, then one checkbox per item, ticked
        // by default only when its kind is preselected.
        for (Map.Entry<Kind, List<Item>> group : StorageScan.byKind(items).entrySet()) {
            Kind kind = group.getKey();
            Ui.add(list, Ui.section(activity, kind.title + " · " + StorageScan.bytes(StorageScan.total(group.getValue()))), 16);
            Ui.add(list, Ui.small(activity, kind.about), 2);
            for (Item item : group.getValue()) {
                CheckBox box = new CheckBox(activity);
                box.setText(item.label + " · " + StorageScan.bytes(item.bytes));
                box.setChecked(kind.preselected);
                box.setOnCheckedChangeListener((view, checked) -> update.run());
                Ui.add(list, box, 2);
                boxes.add(box);
                displayed.add(item);
            }
        }
        update.run(); // the checked boxes were added silently; sum what starts out ticked

        if (!games.isEmpty()) {
            Ui.add(list, Ui.section(activity, Tx.s(R.string.game_a_game_s_data)), 16);
            Ui.add(list, Ui.small(activity, Tx.s(R.string.game_a_game_s_pack_and)), 2);
        }
        // A one-element array lets the game buttons reach the sheet, which exists only once shown;
        // it is set before any tap can arrive.
        AlertDialog[] dialogs = new AlertDialog[1];
        for (Game game : games) {
            Ui.add(list, Ui.button(activity, Tx.s(R.string.game_remove_name_data, game.name),
                    Ui.Kind.TONAL, v -> {
                        dialogs[0].dismiss();
                        gameData(activity, roots, games, game);
                    }), 6);
        }

        AlertDialog.Builder dialog = Ui.sheet(activity, Tx.s(R.string.game_storage), list)
                .setNegativeButton(Tx.s(R.string.common_close), null);
        // With no items there is nothing to tick, so only Close is offered.
        if (!items.isEmpty()) {
            dialog.setPositiveButton(Tx.s(R.string.game_remove_ticked), (d, which) -> {
                List<Item> chosen = new ArrayList<>();
                // Index i pairs each box with the item shown beside it.
                for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) chosen.add(displayed.get(i));
                // Tapping remove with nothing ticked just closes the sheet.
                if (chosen.isEmpty()) return;
                // A null reason makes confirm show the note that saves are never removed.
                confirm(activity, roots, Tx.n(R.plurals.game_remove_n_items, chosen.size(), chosen.size()), chosen, null);
            });
        }
        dialogs[0] = dialog.show();
    }

    private static void updateSelectedTotal(List<CheckBox> boxes, List<Item> displayed,
                                            TextView found, List<Item> items) {
        // Example: ticked items of 100 and 50 bytes, out of 400 found in all, show 400 found and
        // 150 selected.
        long selected = 0;
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) selected += displayed.get(i).bytes;
        }
        found.setText(Tx.s(R.string.game_storage_found,
                StorageScan.bytes(StorageScan.total(items)), StorageScan.bytes(selected)));
    }

    private static void gameData(MainActivity activity, Roots roots, List<Game> games, Game game) {
        // All listed games are passed alongside the chosen one so the scan can tell this game's
        // data apart from the others'.
        List<Item> items = StorageScan.gameData(roots, new Listed(game.titleId, game.gameDir, game.packDir), listed(games));
        // Nothing removable produces an error instead of an empty confirmation.
        if (items.isEmpty()) {
            activity.error(Tx.s(R.string.err_no_data_that_can_go, game.name));
            return;
        }
        confirm(activity, roots, Tx.s(R.string.game_remove_name_data_question, game.name), items,
                Tx.s(R.string.game_the_game_stays_in_your));
    }

    /** Asks before removing; {@code reason}, when given, replaces the note that saves are never removed. */
    private static void confirm(MainActivity activity, Roots roots, String question, List<Item> items,
                                String reason) {
        // The deduplicated list is used for the listing, the total and the deletion alike, so what
        // is shown is what is removed.
        List<Item> distinct = StorageScan.distinct(items);
        StringBuilder text = new StringBuilder();
        for (Item item : distinct) {
            text.append("· ").append(item.label).append(" (").append(StorageScan.bytes(item.bytes)).append(")\n");
        }
        text.append('\n').append(Tx.s(R.string.game_in_all_cannot_be_undone, StorageScan.bytes(StorageScan.total(distinct)))).append(' ');
        text.append(reason != null ? reason : Tx.s(R.string.game_saves_never_removed));
        Ui.confirmDanger(activity, question, text, Tx.s(R.string.common_remove),
                () -> startRemoval(activity, roots, distinct));
    }

    private static void startRemoval(MainActivity activity, Roots roots, List<Item> items) {
        // Work may have started since the dialog opened; check again so a removal never runs under it.
        String busy = busy(activity, Game.load(activity));
        if (busy != null) {
            activity.error(busy);
            return;
        }
        AlertDialog working = new PadFocus.Builder(activity)
                .setMessage(Tx.s(R.string.game_removing))
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // Deletion runs off the UI thread; the result carries the bytes freed and a list of
            // problems.
            Result result = StorageScan.delete(roots, items);
            activity.runOnUiThread(() -> finishRemoval(working, activity, result));
        }, "nxstorage-remove").start();
    }

    private static void finishRemoval(AlertDialog working, MainActivity activity, Result result) {
        working.dismiss();
        // If the activity has gone, nothing is refreshed or reported.
        if (gone(activity)) return;
        // Refresh first so the activity reflects what was removed before the report appears.
        activity.refresh();
        String headline = Tx.s(R.string.game_n_freed, StorageScan.bytes(result.freed));
        if (result.problems.isEmpty()) {
            new PadFocus.Builder(activity).setMessage(headline).setPositiveButton(android.R.string.ok, null).show();
        } else {
            // Problems are shown one per line under the freed headline.
            Ui.explain(activity, Tx.s(R.string.game_not_everything_was_removed), headline,
                    String.join("\n", result.problems))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
