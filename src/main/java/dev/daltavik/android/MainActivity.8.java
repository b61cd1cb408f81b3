/*
 * Hosts the home screen and its side pages (settings and users), and decides what happens when a
 * game tile is tapped or held. launchGame runs a fixed chain of checks, each of which may show a
 * dialog and stop, before it reaches start. optionsMenu builds a per-game action list, and picking
 * "move" sets moveId; moveKey then owns the pad keys until endMove. Page state lives in
 * settingsPage, usersPage, settingsGame and settingsOpen, and every change to it is followed by
 * build. onResumeViews syncs the all-files access card and background animation after a rebuild.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MainActivity extends Activity {
    /**
     * Only some layouts build this card, so it may be null; onResumeViews shows it only while
     * all-files access is missing and listNeedsAccess is true.
     */
    private View accessCard;
    /**
     * Must be set before onResumeViews runs, which starts its animation without a null check.
     */
    private BananaBackgroundView bananas;
    /** Home layout: 0 a row, 1 a grid, 2 a list. */
    private int layoutNow = 0;

    /** State kept on a home tile's view tag. */
    public static final class TileInfo {
        final String name;
        final TextView st;
        final View.OnClickListener open;
        ProgressRing ring;
        TextView sub;
        View ov;
        TextView ot;
        ProgressBar pb;
        ProgressRing badge;
        boolean work;
        String version;
        String workLine;

        /**
         * Only the name, status text and open action are fixed here; the other fields start null
         * or false and are filled in later.
         */
        public TileInfo(String n, TextView s, View.OnClickListener o) {
            name = n;
            st = s;
            open = o;
        }
    }

    /** Set while a game is being moved in the list. */
    private String moveId;
    /**
     * openUsers replays onResumeViews only when this is true, so views rebuilt while paused are
     * not started early.
     */
    private boolean resumed;
    /** Settings section open on a narrow screen, or -1 for the section list. */
    private int settingsOpen = -1;
    /**
     * onHome is true only while this, usersPage and settingsGame are all clear.
     */
    private boolean settingsPage;
    private boolean usersPage;
    private String usersEdit;
    private Game settingsGame;
    /**
     * In the grid layout its width decides the column count that moveKey uses for up and down
     * steps.
     */
    private LinearLayout gameBox;
    private boolean advancedOpen;

    /** Games the user chose to play anyway on an unsupported version. */
    private static final Set<String> playAnyway = new HashSet<>();

    /**
     * Warning-tinted card whose button goes straight to the all-files access screen.
     */
    private View movedCard() {
        LinearLayout box = Ui.card(this);
        box.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20),
                Ui.col(this, R.color.bn_banana_deep), dp(1)));
        box.addView(Ui.heading(this, Tx.s(R.string.home_moved_title)));
        Ui.add(box, Ui.body(this, Tx.s(R.string.home_moved_body)), 4);
        Ui.add(box, Ui.button(this, Tx.s(R.string.home_moved_open), Ui.Kind.PRIMARY,
                v -> openAccessSettings()), 14, Ui.wrap());
        return box;
    }

    /**
     * Tries the per-app access screen first; any exception from that launch falls back to the
     * general list.
     */
    private void openAccessSettings() {
        try {
            startActivity(new android.content.Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            // Fall back to the general all-files access screen.
            startActivity(new android.content.Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * names and runs are parallel lists, so the dialog's which index picks the matching action;
     * options that do not apply are left out of both.
     */
    private void optionsMenu(Game game) {
        if (moveId != null) {
            return; // Moving owns the taps.
        }
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        java.util.ArrayList<Runnable> runs = new java.util.ArrayList<>();
        // With a single shown game there is no other position to move to.
        if (shownGames().size() > 1) {
            names.add(Tx.s(R.string.home_move_game));
            runs.add(() -> {
                // Setting moveId enters move mode; after refresh, taps here are ignored and
                // moveKey handles the keys.
                moveId = game.titleId;
                refresh();
            });
        }
        names.add(Tx.s(R.string.game_cover_set));
        runs.add(() -> CoverUi.askImport(this, game));
        if (CoverUi.has(this, game)) {
            names.add(Tx.s(R.string.game_cover_reset));
            runs.add(() -> {
                CoverUi.clear(this, game);
                refresh();
            });
        }
        names.add(Tx.s(R.string.home_rename_game));
        runs.add(() -> renameGame(game));
        if (Game.renamed(this, game)) {
            names.add(Tx.s(R.string.home_reset_name));
            runs.add(() -> {
                Game.forget(this, game);
                refresh();
            });
        }
        names.add(Tx.s(R.string.home_delete_game_menu));
        // The delete callback can arrive after the activity starts closing, so refresh is skipped
        // then.
        runs.add(() -> PickedGames.confirmDelete(this, game, () -> {
            if (!isFinishing()) refresh();
        }));
        new PadFocus.Builder(this).setTitle(game.name)
                .setItems(names.toArray(new String[0]), (dialog, which) -> runs.get(which).run())
                .show();
    }

    private void manage(Game game) {
        GameSettings.open(this, game);
    }

    /**
     * Each check either returns after showing a dialog or falls through to the next; start is
     * reached only when no check blocks or after the user confirms in a dialog.
     */
    private void launchGame(Game game) {
        // The repacked copy g is used for every later check, not the game that was passed in.
        Game g = Folders.repack(this, game);
        File goneSave = Folders.goneSave(this, g);
        if (goneSave != null) {
            Folders.saveGoneDialog(this, g, goneSave);
            return;
        }
        // When the game file is missing, the user can pick it again, remove the entry, or cancel.
        String gone = gone(g);
        if (gone != null) {
            Ui.explain(this, Tx.s(R.string.home_game_file_gone),
                    GameFile.goneText(new File(g.gameDir).getName()), gone)
                    .setPositiveButton(Tx.s(R.string.home_pick_it_again), (d, w) -> GameFile.relocate(this, g))
                    .setNeutralButton(Tx.s(R.string.home_remove), (d, w) -> {
                        Game.remove(this, g);
                        refresh();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        String missing = Profile.missing(g.titleId, g.name);
        if (missing != null) {
            error(missing);
            return;
        }
        if (SaveUi.busy(g.titleId)) {
            error(Tx.s(R.string.err_save_busy, g.name));
            return;
        }
        if (PackUi.busy(g.titleId)) {
            error(Tx.s(R.string.err_pack_busy, g.name));
            return;
        }
        File file = new File(g.gameDir);
        boolean dump = Ondevice.isDump(file);
        // Lets the user point the game at another pack folder.
        Runnable pickPack = () -> PackUi.pickFolder(this, file, g);
        Pack pack;
        try {
            pack = Pack.read(new File(g.packDir));
        } catch (IOException x) {
            // On-device dumps get the pack-problem dialog with the folder picker; other games only
            // get an explanation with the pack path.
            if (dump) packProblem(g, Tx.s(R.string.home_this_game_has_no_pack_2), x.getMessage(), pickPack);
            else Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_game),
                            Tx.s(R.string.home_this_game_has_no_pack), x.getMessage() + "\nPack: " + g.packDir)
                            .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        String wrong = PackCheck.blocking(this, pack, file);
        if (wrong != null) {
            BuildCheck.Result build = BuildCheck.build(pack, file);
            // Only the UNSUPPORTED and ROMFS build kinds may be played anyway, and an unfinished
            // module or pending rewrite blocks even those.
            boolean canAnyway = build.kind == BuildCheck.Kind.UNSUPPORTED || build.kind == BuildCheck.Kind.ROMFS;
            boolean buildBlocker = pack.unfinishedModule() != null
                    || PackCheck.rewriting(this, pack.dir, file, pack.titleId) != null;
            if (!canAnyway || buildBlocker) {
                // Splits the message at its first blank line into title and detail, e.g. "Old
                // pack\n\nRebuild it" gives "Old pack" and "Rebuild it"; text with no blank line,
                // or one at index 0, is used whole as the title.
                int newline = wrong.indexOf("\n\n");
                packProblem(g, newline > 0 ? wrong.substring(0, newline) : wrong,
                        newline > 0 ? wrong.substring(newline + 2) : "", pickPack);
                return;
            }
            // After confirmation the folder is remembered and launchGame runs again from the top,
            // so this time the branch only logs and continues.
            if (!playAnyway.contains(g.gameDir)) {
                Ui.explain(this, Tx.s(R.string.home_unsupported_game_version),
                        build.message + "\n\n" + (build.kind == BuildCheck.Kind.UNSUPPORTED
                        ? PrepareText.UNSUPPORTED_WARNING() : PrepareText.ANYWAY_WARNING()),
                        build.detail + "\nPack: " + g.packDir)
                        .setPositiveButton(Tx.s(R.string.home_play_anyway), (d, w) -> {
                            playAnyway.add(g.gameDir);
                            launchGame(g);
                        })
                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                return;
            }
            Log.w("daltavik", g.titleId + ": Play anyway: " + build.kind + ": " + build.detail);
        }

        // A non-null result means shaders are missing; the branches below are tried in order:
        // build on demand, playable library, legacy library, layer switched off, and finally a
        // plain warning.
        String shaders = Pack.libraryProblem(new File(g.packDir), g.titleId);
        if (shaders != null && Pack.shadersOnDemand(new File(g.packDir), g.titleId, Prefs.layerEnv(this, g.titleId))) {
            // The explanation is marked shown before the dialog appears, so cancelling still
            // counts and the next launch starts directly.
            if (Prefs.layerExplained(this, g.titleId)) start(g);
            else {
                Prefs.markLayerExplained(this, g.titleId);
                new PadFocus.Builder(this)
                        .setTitle(Tx.s(R.string.home_shaders_build_as_you_play))
                        .setMessage(PrepareText.LAYER_FIRST_RUN())
                        .setPositiveButton(Tx.s(R.string.common_play), (d, w) -> start(g))
                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            }
            return;
        }
        if (shaders != null && Pack.playableLibrary(new File(g.packDir), g.titleId) != null) {
            // Dumps get an automatic pack update before starting with the playable library.
            if (dump) Ondevice.autoUpdate(this, file, new File(g.packDir), g.titleId, true);
            start(g);
            return;
        }
        if (shaders != null && Pack.legacyLibrary(new File(g.packDir), g.titleId) != null) {
            if (dump) Ondevice.autoUpdate(this, file, new File(g.packDir), g.titleId, true);
            Toast.makeText(this, ShaderLibs.legacyWarning(dump), Toast.LENGTH_LONG).show();
            start(g);
            return;
        }
        // Applies only when the layer is off through the SWITCH setting and the pack has no
        // library; turning it on then starts the game.
        if (shaders != null && GameSettings.layerOff(this, new File(g.packDir), g.titleId)
                == ShaderState.Off.SWITCH && Pack.libraryOf(new File(g.packDir)) == null) {
            AlertDialog.Builder ask = new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.home_shaders_missing))
                    .setMessage(GameSettings.neededText(new File(g.packDir), g.titleId,
                            ShaderState.Off.SWITCH, dump))
                    .setPositiveButton(Tx.s(R.string.home_turn_on_and_play), (d, w) -> {
                        GameSettings.layerOn(this, new File(g.packDir), g.titleId);
                        start(g);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null);
            // Dumps can be prepared on the device, while other games can only point at another
            // pack folder.
            if (dump) {
                ask.setNeutralButton(Tx.s(R.string.common_prepare),
                        (d, w) -> Ondevice.prepare(this, file, false));
            } else {
                ask.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
                        (d, w) -> pickPack.run());
            }
            ask.show();
            return;
        }
        if (shaders != null) {
            AlertDialog.Builder ask = new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.home_shaders_missing))
                    .setMessage((dump ? Ondevice.shadersText(new File(g.packDir), g.titleId)
                            : Tx.s(R.string.home_without_them_the_game_draws)) + "\n\n" + shaders)
                    .setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> pickPack.run())
                    .setNegativeButton(Tx.s(R.string.common_cancel), null);
            // For dumps the main button prepares the pack; for other games it starts without
            // shaders.
            if (dump) {
                ask.setPositiveButton(Tx.s(R.string.common_prepare),
                        (d, w) -> Ondevice.prepare(this, file, false));
            } else {
                ask.setPositiveButton(Tx.s(R.string.home_start_anyway), (d, w) -> start(g));
            }
            ask.show();
            return;
        }
        // No shader problem was found, so the game starts directly.
        start(g);
    }

    private Ui.Setting languageRow() {
        Ui.Setting setting = new Ui.Setting(this, "\ud83c\udf10", Tx.s(R.string.settings_language_title), null)
                .chevron(this);
        setting.value(Languages.current(this));
        setting.view.setOnClickListener(v -> Languages.pick(this));
        return setting;
    }

    /** True when the list is empty or some game lives outside the app's own storage. */
    private boolean listNeedsAccess() {
        // An empty list also counts, so the access card appears before any game has been added.
        List<Game> games = Game.load(this);
        if (games.isEmpty()) {
            return true;
        }
        for (Game game : games) {
            if (!CopyPlan.inApp(AppStorage.root(this), game.gameDir)) {
                return true;
            }
        }
        return false;
    }

    /** Handles keys while a game is being moved in the list. */
    private boolean moveKey(KeyEvent event) {
        // Every key it recognises is consumed on both down and up, so move-mode keys never reach
        // the focused view.
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (PadFocus.isBack(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels the move on release, not on press.
            if (!down) {
                endMove(false);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Confirm acts on the first press only, so a held button does not end the move twice.
            if (down && event.getRepeatCount() == 0) {
                endMove(true);
            }
            return true;
        }
        // Right-to-left flips left and right only in the row layout; the grid and list keep left
        // as a step of -1.
        boolean rtl = layoutNow == 0
                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // For example, a 4-column grid gives up -4 and down +4, the list moves by 1, and the row
        // ignores up and down while still consuming them.
        int columns = layoutNow == 1 ? HomeLayout.columns(gameBox) : 1;
        int step;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step = rtl ? 1 : -1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step = rtl ? -1 : 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            step = layoutNow == 1 ? -columns : layoutNow == 2 ? -1 : 0;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            step = layoutNow == 1 ? columns : layoutNow == 2 ? 1 : 0;
        } else {
            // Keys outside the pad set are left for normal handling.
            return false;
        }
        if (down && step != 0) {
            stepMove(step);
        }
        return true;
    }

    /** Shows either the list of settings sections or the one that is open. */
    private void narrowSettings(LinearLayout target, LinearLayout column, List<String> titles,
            List<List<View>> sections, List<View> pinned) {
        // Resets to the section list if the open index no longer exists, such as after sections
        // were rebuilt with fewer entries.
        if (settingsOpen >= sections.size()) {
            settingsOpen = -1;
        }
        int open = settingsOpen;
        if (open < 0) {
            target.addView(Ui.header(this, Ui.back(this, v -> {
                settingsPage = false;
                build();
            }), Tx.s(R.string.settings_settings), null));
            // Pinned views are taken out of column first because a view can have only one parent.
            for (View view : pinned) {
                column.removeView(view);
                target.addView(view);
            }
            LinearLayout card = (LinearLayout) Ui.add(target, Ui.listCard(this), 10);
            for (int i = 0; i < titles.size(); i++) {
                int index = i;
                // Titles are shown with their first letter uppercased, e.g. "audio" becomes
                // "Audio".
                TextView item = Ui.navItem(this, sectionEmoji(titles.get(i)),
                        titles.get(i).substring(0, 1).toUpperCase() + titles.get(i).substring(1), false,
                        v -> {
                            settingsOpen = index;
                            build();
                        });
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2), null);
                card.addView(item);
            }
        } else {
            String title = titles.get(open);
            target.addView(Ui.header(this, Ui.back(this, v -> {
                settingsOpen = -1;
                build();
            }), title.substring(0, 1).toUpperCase() + title.substring(1), null));
            for (View view : pinned) {
                column.removeView(view);
                target.addView(view);
            }
            // Views tagged "section" are removed from column but not added, since the header
            // already shows that section's title.
            for (View view : new ArrayList<>(sections.get(settingsOpen))) {
                column.removeView(view);
                if (!"section".equals(view.getTag())) {
                    target.addView(view);
                }
            }
        }
    }

    /**
     * Turns off the default focus highlight on the whole subtree and makes scroll containers
     * unfocusable so pad focus lands on their children.
     */
    private static void noFocusTint(View view) {
        view.setDefaultFocusHighlightEnabled(false);
        if (view instanceof ScrollView || view instanceof HorizontalScrollView) {
            view.setFocusable(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                noFocusTint(group.getChildAt(i));
            }
        }
    }

    private void nupHere(Uri uri) {
        // Resolving the picked document may read storage, so it runs off the UI thread, and the
        // result is handed back with runOnUiThread.
        new Thread(() -> {
            File file = PickedNup.file(this, uri);
            runOnUiThread(() -> nupPicked(file));
        }, "nx-pick-nup").start();
    }

    private void nupPicked(File file) {
        // A wrong-case name is reported before readability is checked; a file that Nup.picked
        // accepts skips the canRead test.
        if (Nup.wrongCase(file)) {
            error(Tx.s(R.string.err_nup_rename, file.getName()));
            return;
        }
        if (!Nup.picked(file) && !file.canRead()) {
            error(Tx.s(R.string.err_cannot_be_read, file.toString()));
            return;
        }
        // Goes through the same addAll path as multi-file picks, with a one-element list.
        addAll(List.of(file), true);
    }

    private boolean onHome() {
        return !settingsPage && !usersPage && settingsGame == null;
    }

    private void onResumeViews() {
        if (accessCard != null) {
            // Re-evaluated on every resume because access may have been granted in system settings
            // meanwhile.
            accessCard.setVisibility(!Environment.isExternalStorageManager() && listNeedsAccess()
                    ? View.VISIBLE : View.GONE);
        }
        bananas.setRunning(true);
        // Refreshes the settings view, then the work state of the tiles.
        refreshSettings();
        workTick();
    }

    private void openUsers() {
        // Clears the other page state first so only usersPage is set when build runs.
        advancedOpen = false;
        settingsPage = false;
        settingsGame = null;
        usersPage = true;
        usersEdit = null;
        // Pauses on-device work before the users page is built.
        Ondevice.pause(this);
        build();
        // build creates new views, so resume-time updates are reapplied only when the activity is
        // already resumed.
        if (resumed) {
            onResumeViews();
        }
    }
}
