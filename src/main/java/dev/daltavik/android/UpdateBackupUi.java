/*
 * Backs up game saves before an update is installed, and starts the install only once that backup
 * is settled. beforeInstall shows a wait dialog and lists the saves on a worker thread. afterCheck
 * then runs on the main thread and either goes straight to the backup or asks the user about saves
 * that cannot be backed up. run writes the backups on a second worker thread, and done reports the
 * outcome and then calls proceed or cancel. All view and dialog work is posted through the shared
 * main-looper handler. If the activity is finishing or destroyed when a result arrives, neither
 * proceed nor cancel is called.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Runs {@link UpdateBackup} from the UI before an update is installed: lists the saves,
 * asks when some of them cannot be backed up, and says what it did. */
final class UpdateBackupUi {

    private static final String TAG = "nxupdate";
    /**
     * Worker threads post every dialog and view change through this handler, because those objects
     * may only be touched on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private UpdateBackupUi() { }

    /**
     * Backs up every installed game's save, then runs {@code proceed}. When a save cannot
     * be backed up the install is not started until the user says so.
     *
     * @param onSettings runs before the all-files-access page is opened
     */
    public static void beforeInstall(Activity activity, Runnable proceed,
                                     Runnable onSettings, Runnable cancel) {
        // With the preference off, proceed runs at once on the calling thread and no dialog is
        // shown.
        if (!Prefs.backupBeforeUpdate(activity)) {
            proceed.run();
            return;
        }
        // The worker gets the application context for its file reads. The activity is only used in
        // code posted back to the main thread.
        Context app = activity.getApplicationContext();
        // The dialog cannot be dismissed by the user. afterCheck dismisses it once the check is
        // done.
        AlertDialog waitDialog = new PadFocus.Builder(activity)
                .setMessage(Tx.s(R.string.settings_update_backing_up))
                .setCancelable(false).show();
        // Listing the games and their save folders reads files; keep it off the UI thread.
        new Thread(() -> checkBackupTargets(app, waitDialog, activity, proceed, cancel, onSettings),
                "nx-update-saves").start();
    }

    /** Collects the saves and the ones that cannot be backed up, then reports on the UI thread. */
    private static void checkBackupTargets(Context app, AlertDialog waitDialog, Activity activity,
                                           Runnable proceed, Runnable cancel, Runnable onSettings) {
        List<UpdateBackup.Item> items = items(app);
        File exports = AppStorage.root(app);
        // blocked is computed from the same item list that is later passed on to run, so both
        // steps see the same saves.
        List<UpdateBackup.Result> blocked = UpdateBackup.blocked(items, exports);
        UI.post(() -> afterCheck(waitDialog, activity, blocked, items, proceed, cancel,
                onSettings));
    }

    /** Starts the backup when nothing is blocked; otherwise lists the blocked saves and asks. */
    private static void afterCheck(AlertDialog waitDialog, Activity activity,
                                   List<UpdateBackup.Result> blocked, List<UpdateBackup.Item> items,
                                   Runnable proceed, Runnable cancel, Runnable onSettings) {
        // The isShowing check avoids dismissing a dialog whose window has already gone.
        if (waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // When the activity is gone, the flow ends silently and no callback runs.
        if (gone(activity)) {
            return;
        }
        if (blocked.isEmpty()) {
            run(activity, items, proceed, cancel);
            return;
        }
        // Builds one line per blocked save. A detail of "in-app" selects the in-app reason, and
        // any other detail selects the no-access reason. For example, two blocked saves give two
        // lines joined by a newline.
        StringBuilder reasons = new StringBuilder();
        for (UpdateBackup.Result r : blocked) {
            reasons.append(reasons.length() > 0 ? "\n" : "");
            reasons.append(Tx.s("in-app".equals(r.detail) ? R.string.settings_update_reason_in_app
                    : R.string.settings_update_reason_no_access, label(r.item)));
        }
        for (UpdateBackup.Result r : blocked) {
            Log.i(TAG, "save backup before the update refused (" + r.detail + "): " + r.item.save);
        }
        // The neutral button still goes through run with the full item list, so the progress sheet
        // and the summary from done come before proceed.
        PadFocus.Builder builder = new PadFocus.Builder(activity);
        builder.setTitle(Tx.s(R.string.settings_update_no_backup_title))
                .setMessage(Tx.s(R.string.settings_update_no_backup_message, reasons.toString()))
                .setNegativeButton(Tx.s(R.string.common_cancel), (di, which) -> cancel.run())
                .setNeutralButton(Tx.s(R.string.settings_update_without_backup),
                        (di, which) -> run(activity, items, proceed, cancel))
                .setCancelable(false);
        // the settings button only helps while all-files access is missing
        if (!Environment.isExternalStorageManager()) {
            // onSettings runs first, then the access page opens. This button calls neither proceed
            // nor cancel.
            builder.setPositiveButton(Tx.s(R.string.common_open_settings), (di, which) -> {
                onSettings.run();
                openAccessSettings(activity);
            });
        }
        builder.show();
    }

    private static void done(Activity activity, List<UpdateBackup.Result> results,
                             Runnable proceed, Runnable cancel) {
        // Failures take priority. If any exist, the user must choose between installing anyway and
        // cancelling, and no toast is shown.
        List<UpdateBackup.Result> failed =
                UpdateBackup.with(results, UpdateBackup.Outcome.FAILED);
        // Titles that were running are not backed up; they are only named in the message.
        List<UpdateBackup.Result> skipped =
                UpdateBackup.with(results, UpdateBackup.Outcome.IN_USE);
        StringBuilder skippedNames = new StringBuilder();
        // Running titles are joined with commas. For example, two running games give "A, B", and
        // an item with a user suffix is named with it.
        for (UpdateBackup.Result r : skipped) {
            skippedNames.append(skippedNames.length() > 0 ? ", " : "").append(label(r.item));
        }
        // skippedLine stays empty when nothing was skipped, so it adds nothing to either message.
        String skippedLine = skipped.isEmpty() ? "" : Tx.s(
                R.string.settings_update_skipped_running, skippedNames.toString());
        if (!failed.isEmpty()) {
            StringBuilder d = new StringBuilder();
            for (UpdateBackup.Result f : failed) {
                d.append(d.length() > 0 ? "\n" : "").append(label(f.item))
                        .append(": ").append(f.detail);
            }
            // The skipped line goes under the failure details so the dialog names every save that
            // was left out.
            if (!skippedLine.isEmpty()) {
                d.append("\n").append(skippedLine);
            }
            Ui.explain(activity,
                            Tx.s(R.string.settings_update_backup_failed_title),
                            Tx.s(R.string.settings_update_backup_failed_message),
                            d.toString())
                    .setPositiveButton(Tx.s(R.string.settings_update_anyway),
                            (di, which) -> proceed.run())
                    .setNegativeButton(Tx.s(R.string.common_cancel),
                            (di, which) -> cancel.run())
                    .setCancelable(false).show();
            return;
        }
        // Picks the toast text. A count above zero gives the plural message, for example 3 gives
        // the three-saves form. With no count, any UNCHANGED result gives the unchanged message.
        // Otherwise the text is empty.
        int backedUp = UpdateBackup.gamesBackedUp(results);
        String line = backedUp > 0 ? Tx.n(
                        R.plurals.settings_update_saves_backed_up, backedUp, backedUp)
                : !UpdateBackup.with(results, UpdateBackup.Outcome.UNCHANGED).isEmpty()
                        ? Tx.s(R.string.settings_update_saves_unchanged) : "";
        // The skipped line is added on its own line. For example, 2 backed up and one running
        // title gives two lines.
        line = skippedLine.isEmpty() ? line
                : (line.isEmpty() ? skippedLine : line + "\n" + skippedLine);
        // An empty summary shows no toast, but proceed still runs on this path.
        if (!line.isEmpty()) {
            Toast.makeText(activity, line, Toast.LENGTH_LONG).show();
        }
        proceed.run();
    }

    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /** All installed games with their save roots and export folders, across all profiles. */
    public static List<UpdateBackup.Item> items(Context app) {
        List<UpdateBackup.Item> out = new ArrayList<>();
        // the same save directory is listed only once
        HashSet<String> seen = new HashSet<>();
        // All-files access is read once per listing. An item is marked writable only when that
        // access is granted and its export folder is writable.
        boolean canWrite = Environment.isExternalStorageManager();
        List<Users.User> users = Users.list(app);
        for (Game g : Game.load(app)) {
            File base = Folders.save(app, g);
            // A game without a save folder produces no items.
            if (base == null) {
                continue;
            }
            File export = SaveUi.backups(g);
            boolean write = canWrite && SaveZip.writable(export);
            for (Users.User u : users) {
                File dir = Users.saveDir(base, u.uid);
                // Entries are deduplicated on the canonical path. If two users or games resolve to
                // the same directory, only the first is listed.
                if (!seen.add(SaveStore.canon(dir))) {
                    continue;
                }
                // this uid gets no user suffix in the label
                String short8 = u.uid.equals("78626c000000000153574e4154495645")
                        ? "" : u.uid.substring(0, 8);
                // Each item holds the title, the game name, the user suffix, the per-user save
                // directory, the game's save base, the export folder and the writable flag.
                out.add(new UpdateBackup.Item(
                        g.titleId, g.name, short8, dir, base, export, write));
            }
        }
        return out;
    }

    private static String label(UpdateBackup.Item item) {
        // An empty user suffix leaves just the game name. Otherwise the name and the suffix are
        // combined through a string resource.
        return item.user.isEmpty() ? item.name
                : Tx.s(R.string.settings_update_game_user, item.name, item.user);
    }

    private static void openAccessSettings(Activity activity) {
        // The first attempt opens the per-app all-files-access page. If no activity handles that
        // intent, startActivity throws a RuntimeException and the general list is opened instead.
        try {
            activity.startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException e) {
            // no per-app page: fall back to the general list
            activity.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
        }
    }

    /** Writes the backups in the background with a progress sheet, then reports via {@link #done}. */
    private static void run(Activity activity, List<UpdateBackup.Item> items,
                            Runnable proceed, Runnable cancel) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView status = Ui.body(activity,
                Tx.s(R.string.settings_update_backing_up));
        layout.addView(status);
        ProgressBar progress = Ui.progress(activity);
        // The maximum is kept at least 1 so that an empty item list still gives a valid bar.
        progress.setMax(Math.max(1, items.size()));
        Ui.add(layout, progress, 12);
        AlertDialog dialog = Ui
                .sheet(activity, Tx.s(R.string.settings_update_backing_up), layout)
                .setCancelable(false).show();
        Context app = activity.getApplicationContext();
        // one timestamp for the whole run
        String runId = new SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        // The worker passes UpdateBackup.run the items, the export root, the shared run id, a busy
        // check by title id, and a progress callback. Each progress step is posted to the main
        // thread.
        Thread worker = new Thread(() -> {
            List<UpdateBackup.Result> results = UpdateBackup.run(
                    items, AppStorage.root(app), runId, item -> SaveUi.busy(item.titleId),
                    (index, total, item) -> UI.post(() -> {
                        // The status text shows index + 1, so index 0 of 3 reads as 1 of 3. A null
                        // item updates only the bar.
                        progress.setProgress(index);
                        if (item != null) {
                            status.setText(Tx.s(R.string.settings_update_backing_up_game, label(item),
                                    Integer.valueOf(index + 1), Integer.valueOf(total)));
                        }
                    }));
            // Every result is logged with its outcome, its save path and any detail.
            for (UpdateBackup.Result r : results) {
                Log.i(TAG, "save backup before the update: " + r.outcome
                        + " " + r.item.save
                        + (r.detail != null ? " (" + r.detail + ")" : ""));
            }
            // The sheet is dismissed before the activity check, so it never stays open over a
            // finished activity.
            UI.post(() -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (gone(activity)) {
                    return;
                }
                done(activity, results, proceed, cancel);
            });
        }, "nx-update-saves");
        worker.start();
    }

}
