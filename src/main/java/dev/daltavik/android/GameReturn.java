/*
 * Saves the extras a game was launched with in private preferences. A later plain launcher start
 * relaunches GameActivity from them, but only while ExitNotice and ExitWatch report that title's
 * process alive. homeInRecents shows or hides MainActivity's task card in Recents.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The way back to a game running in the background when the app is opened
 * from the launcher.
 */
final class GameReturn {

    private static final String TAG = "daltavik";

    private static final String PREFS = "game_return";

    // The extras the game was launched with, kept to launch it again
    private static final String[] KEYS = { "title_id", "name", "game", "pack" };

    private GameReturn() {}

    /**
     * Records how a game was launched, for a later launcher tap to return to it;
     * nothing is saved unless titleId, game and pack are known.
     */
    public static void remember(Context context, String titleId, String name,
            String game, String pack) {
        if (titleId == null || game == null || pack == null) return;
        // apply writes asynchronously. A null name is stored as "" so that back, which gives up on
        // any missing key, still finds all four.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("title_id", titleId)
                .putString("name", name == null ? "" : name)
                .putString("game", game)
                .putString("pack", pack)
                .apply();
    }

    /**
     * @return whether a plain launcher start went back to the recorded game,
     *     which still runs
     */
    public static boolean back(Activity activity, Intent intent) {
        // Only an ACTION_MAIN start in the LAUNCHER category is a candidate; any other intent
        // takes the normal start.
        if (intent == null
                || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER))
            return false;
        // A launch carrying extras is not a plain launcher tap
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) return false;
        SharedPreferences record = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int pid = ExitNotice.runningPid(ExitWatch.read(activity), record.getString("title_id", null));
        // A pid of zero or less, or one ExitWatch.alive rejects, means no game to return to, and
        // the caller starts normally.
        if (pid <= 0 || !ExitWatch.alive(activity, pid)) return false;
        Intent game = new Intent(activity, GameActivity.class);
        for (String key : KEYS) {
            String value = record.getString(key, null);
            // A partial record abandons the return, so the game is never started with an extra
            // missing.
            if (value == null) return false;
            game.putExtra(key, value);
        }
        try {
            // A failed start is caught, logged and returns false, so the caller falls back to its
            // own start.
            activity.startActivity(game);
            Log.i(TAG, "opened from the launcher while "
                    + record.getString("name", "a game") + " runs: back to the game");
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "could not go back to the running game: " + e);
            return false;
        }
    }

    /**
     * Shows or hides the main activity's task in Recents.
     */
    public static void homeInRecents(Context context, boolean onlyWhenOpen) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null) return;
        ComponentName home = new ComponentName(context, MainActivity.class);
        try {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null) continue;
                // The base activity is preferred, and the base intent's component covers tasks
                // that report none.
                ComponentName base = info.baseActivity != null ? info.baseActivity
                        : info.baseIntent != null ? info.baseIntent.getComponent() : null;
                // The card is excluded when onlyWhenOpen is false and shown when it is true. Tasks
                // not based on MainActivity are left alone.
                if (home.equals(base)) task.setExcludeFromRecents(!onlyWhenOpen);
            }
        } catch (RuntimeException e) {
            // An error from querying or changing tasks is only logged, leaving Recents as it was.
            Log.w(TAG, "Home's card in Recents: " + e);
        }
    }
}
