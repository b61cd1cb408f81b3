/*
 * Runs the home screen: it shows one card per game, checks each game's pack off the main thread,
 * and then posts the status text, chips and action button back to that card. Taps, dock buttons,
 * menus and dialog choices mostly hand off to helper classes such as Ondevice, SaveUi, PackUi and
 * GameDelete. Fields carry state between steps. moveId changes what a card tap does, relinkFor and
 * pendingGame/pendingId remember a game across a file or folder pick, and
 * settingsOpen/defaultsOpen decide which settings groups are built. The updating map works with
 * updateUi so that status lines keep following background work. Methods that do file work on a
 * worker thread switch to the UI thread with runOnUiThread, and there they first check that the
 * activity or view is still alive.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    /** Game folders the user chose to start despite a problem. */
    private static final Set<String> playAnyway = new HashSet<>();

    /**
     * Result of problem(fresh), telling why a game is not plainly ready. applyCheckResult reads
     * its flags to choose the status text, colour, chips and action button. label is the status
     * text, and prepare marks a problem that an on-device prepare can act on.
     */
    public static final class Problem {
        boolean anyway;
        boolean legacy;
        boolean onDemand;
        boolean playable;
        boolean repick;
        boolean resume;
        File saveGone;
        boolean shadersOnly;
        boolean working;
        ShaderState.Off off = ShaderState.Off.NONE;
        /**
         * reason and detail start empty rather than null, and applyCheckResult adds the "why" chip
         * only when at least one of them has text.
         */
        String reason = "";
        String detail = "";
        final String label;
        final boolean prepare;

        public Problem(String label, boolean prepare) {
            this.label = label;
            this.prepare = prepare;
        }
    }

    private BananaBackgroundView bananas;
    private boolean defaultsOpen;
    /**
     * While this is non-null, a card tap picks the target of the move instead of opening the game
     * (see onCardClick).
     */
    private String moveId;
    /**
     * pendingGame and pendingId are set together by askPackFolder before the folder pick, so the
     * result can be tied to a game.
     */
    private File pendingGame;
    private String pendingId;
    private TextView poppedText;
    /**
     * Game whose file is being picked again. handlePickedNup clears it on both success and
     * failure, so the next pick is not taken as a relink.
     */
    private Game relinkFor;
    /**
     * restoreSettingsGame reopens game settings only while this is non-null.
     */
    private Game settingsGame;
    private int settingsOpen = -1;
    /** Status lines that follow a running background update, with their game. */
    private final Map<TextView, Game> updating = new HashMap<>();
    /**
     * Bound to the main looper, so sampleRun always runs on the UI thread.
     */
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable instance, so removeCallbacks(sampleRun) can cancel a pending tick
     * before a new one is posted.
     */
    private final Runnable sampleRun = () -> updateTick();

    /**
     * Per-tile state, stored as the tag of a tile's frame. applyCardMeta reads it back with
     * getTag, and onFocusChanged uses an instanceof TileInfo check to tell game tiles apart from
     * other focusable views.
     */
    public static final class TileInfo {
        ProgressRing badge;
        TextView ot;
        View ov;
        ProgressBar pb;
        ProgressRing ring;
        TextView sub;
        /** Version text from the game's metadata; read by HomeLayout.caption. */
        String version;
        boolean work;
        String workLine;
        final String name;
        final TextView st;
        final View.OnClickListener open;

        public TileInfo(String name, TextView st, View.OnClickListener open) {
            this.name = name;
            this.st = st;
            this.open = open;
        }
    }

    /**
     * Checks one game card, then updates its status line, chips and action
     * button on the UI thread.
     */
    private void applyCheckResult(Game game, LinearLayout card, TextView state,
            Ui.Action fix) {
        // Called from a worker thread, since the UI work is wrapped in runOnUiThread below. Every
        // later check uses the Game returned by Folders.repack, not the passed one.
        Game fresh = Folders.repack(this, game);
        // A non-null result is logged as a takeover; null logs nothing.
        String was = Pack.restamp(new File(fresh.packDir), fresh.titleId);
        if (was != null) {
            Log.i("daltavik", fresh.titleId + ": shader library v-" + was + " taken over as v-35ab6d63d120 (restamp)");
        }
        Problem problem = problem(fresh);
        // Another pack holding a shader library is looked up only when there is a problem. A
        // non-null result adds a chip that relinks the game to that pack.
        File library = problem != null ? Folders.packWithLibrary(this, fresh) : null;
        Boolean codeAccess;
        try {
            // Three-valued result. TRUE or FALSE when checked. null when the check was skipped
            // (there is a problem and it is not on-demand) or when reading the pack threw
            // IOException. Only FALSE leads to the code-update branch at the end.
            codeAccess = problem == null || problem.onDemand ? PackCheck.code(this, Pack.read(new File(fresh.packDir)), new File(fresh.gameDir)) : null;
        } catch (IOException ignored) {
            codeAccess = null;
        }
        final Boolean codeCheck = codeAccess;
        // Starts a code update only when the check failed and Ondevice.ownPack agrees for this
        // game, pack and title.
        boolean autoCodeUpdate = Boolean.FALSE.equals(codeCheck)
                && Ondevice.ownPack(new File(fresh.gameDir), new File(fresh.packDir), fresh.titleId);
        // These are worked out here, off the UI thread. dump is only looked at when the problem is
        // shaders only and a prepare is possible.
        boolean autoShader = problem != null && problem.shadersOnly && problem.prepare;
        boolean dump = autoShader && Ondevice.isDump(new File(fresh.gameDir));
        runOnUiThread(() -> {
            // Returning here also means the automatic shader update below is never started for a
            // card that is gone.
            if (card.getParent() == null) return;  // the view was redrawn meanwhile
            if (autoShader) Ondevice.autoUpdate(this, new File(fresh.gameDir), new File(fresh.packDir), fresh.titleId, dump);
            // The first branch that matches wins, so the order sets priority. For example, a
            // playable game whose pack is sampling shows "checking shaders" even if its shader
            // layer is also full. Branches with in-progress texts pass 3 and register the line in
            // updating; plain ready texts pass 4.
            if (problem == null) {
                state(state, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
            } else if (problem.onDemand) {
              state(state, problem.label, R.color.bn_leaf, 4);
            } else if (problem.playable && !problem.prepare) {
                state(state, PrepareText.READY_OLDER(), R.color.bn_leaf, 1);
            } else if (problem.playable && Ondevice.sampling(new File(fresh.packDir))) {
                state(state, PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, 3);
                updating.put(state, fresh);
                updateTick();
                updateUi.removeCallbacks(sampleRun);
                updateUi.postDelayed(sampleRun, 2000);
            } else if (problem.playable && Pack.shaderLayerFills(new File(fresh.packDir), fresh.titleId, Prefs.layerEnv(this, fresh.titleId))) {
                state(state, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
            } else if (problem.playable && !Pack.deltaAutomatic(new File(fresh.packDir), fresh.titleId)) {
                state(state, Tx.s(R.string.home_ready_update), R.color.bn_accent, 1);
            } else if (problem.playable && !Prefs.autoShaderUpdate(this) && !Ondevice.busy(this)) {
                state(state, Tx.s(R.string.home_ready_update), R.color.bn_accent, 1);
            } else if (problem.playable) {
                state(state, Tx.s(R.string.home_ready_updating_shaders), R.color.bn_leaf, 3);
                updating.put(state, fresh);
                updateTick();
            } else if (problem.legacy) {
                state(state, Tx.s(R.string.home_ready_shaders_need_one_update), R.color.bn_accent, 1);
            } else {
                state(state, problem.label,
                        problem.prepare || problem.anyway ? R.color.bn_accent : R.color.bn_danger,
                        problem.working ? 2 : 0);
            }
            // The "why" chip appears only for blocking problems that have an explanation. Legacy
            // and on-demand cases get their own text.
            if (problem != null && !problem.playable && !problem.legacy
                    && !problem.onDemand
                    && (!problem.reason.isEmpty() || !problem.detail.isEmpty())) {
                View hint = Ui.warnChip(this, Tx.s(R.string.home_why),
                        problem.label, problem.reason);
                hint.setOnClickListener(v -> Ui.explain(this,
                        problem.label, problem.reason, problem.detail).show());
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(hint, lp);
            }
            // Tapping the status line forwards to the fix button via performClick, so both do the
            // same thing. The content description names that action.
            if (problem != null && problem.saveGone != null) {
                fix.setText(Tx.s(R.string.home_fix_the_save_folder));
                fix.setOnClickListener(v ->
                        SaveUi.repair(this, fresh, problem.saveGone));
                state.setOnClickListener(v -> fix.performClick());
                // Name the action on the status line for accessibility services.
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            // This runs after the save-folder block and replaces its text and listeners. The
            // prepare block further down does the same again, so when several flags hold, the last
            // matching block decides the action.
            if (problem != null && problem.repick) {
                fix.setText(Tx.s(R.string.home_pick_it_again));
                fix.setIcon(R.drawable.ic_add);
                fix.setOnClickListener(v -> relink(fresh));
                state.setOnClickListener(v -> fix.performClick());
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            if (library != null) {
                View claim = Ui.warnChip(this, Tx.s(R.string.home_other_pack_has_shaders),
                        Tx.s(R.string.home_other_pack_has_shaders), "");
                claim.setOnClickListener(v -> relinkTo(fresh, library));
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(claim, lp);
            }
            // The text shown when the chip is expanded depends on whether a prepare is possible.
            if (problem != null && problem.legacy) {
                TextView chip = Ui.warnChip(this, Tx.s(R.string.home_shaders_need_one_update),
                        Tx.s(R.string.home_shaders_need_one_update), ShaderLibs.legacyWarning(problem.prepare));
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(chip, lp);
            }
            if (problem != null && problem.prepare && !problem.playable && !problem.legacy) {
                // Label priority: resume ("continue preparing") comes before shadersOnly ("prepare
                // shaders"), and both come before a plain prepare.
                fix.setText(problem.resume ? Tx.s(R.string.home_continue_preparing) : problem.shadersOnly ? Tx.s(R.string.common_prepare_shaders) : Tx.s(R.string.common_prepare));
                fix.setIcon(R.drawable.ic_build);
                fix.setOnClickListener(v -> Ondevice.prepare(this, new File(fresh.gameDir), true));
                state.setOnClickListener(v -> fix.performClick());
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            // This runs last, so its status text replaces whatever the chain above chose. The line
            // is tracked only if the update actually started.
            if (Boolean.FALSE.equals(codeCheck) && autoCodeUpdate) {
                if (Ondevice.autoCodeUpdate(this, new File(fresh.gameDir), new File(fresh.packDir))) {
                    state(state, Tx.s(R.string.home_ready_updating_game_code), R.color.bn_leaf, 3);
                    updating.put(state, fresh);
                    updateTick();
                } else {
                    // "Stopped" means an update was tried before and Ondevice is idle. Otherwise
                    // the update is shown as waiting.
                    boolean stopped = Ondevice.codeUpdateTried(new File(fresh.gameDir)) && !Ondevice.busy(this);
                    state(state, Tx.s(stopped
                            ? R.string.home_ready_game_code_update_stopped
                            : R.string.home_ready_game_code_update_waits),
                            stopped ? R.color.bn_accent : R.color.bn_leaf, 1);
                    // Tapping the status line then starts a prepare with false as the last
                    // argument, which differs from the prepare button.
                    state.setOnClickListener(v -> Ondevice.prepare(this, new File(fresh.gameDir), false));
                }
            }
        });
    }

    /**
     * Games are identified by their folder path string, compared exactly.
     */
    private static boolean sameGameDir(Game game, Game other) {
        return other.gameDir.equals(game.gameDir);
    }

    /**
     * Removes every saved entry with the same folder path, not just the first, and forgets the
     * picked-file record for that folder before rebuilding the screen.
     */
    private void removeGame(Game game) {
        List<Game> games = Game.load(this);
        games.removeIf(g -> sameGameDir(game, g));
        Game.save(this, games);
        PickedNup.forget(this, new File(game.gameDir));
        refresh();
    }

    private static boolean sameGameDirAsCopy(Game game, Game other) {
        return other.gameDir.equals(game.gameDir);
    }

    /** Takes the copy off the list only; its files stay. */
    private void removeCopyFromList(Game game) {
        List<Game> games = Game.load(this);
        // Unlike removeGame, this does not call PickedNup.forget.
        games.removeIf(g -> sameGameDirAsCopy(game, g));
        Game.save(this, games);
        refresh();
    }

    /**
     * Adapts a Runnable to the dialog click signature; the dialog and the button index are
     * ignored.
     */
    private static void runAfter(Runnable after, DialogInterface d, int w) {
        after.run();
    }

    /** Runs the given step, then deletes the copy's files and reports a partial failure. */
    private void deleteCopyThen(Runnable after, Game game) {
        after.run();
        File dir = new File(game.gameDir);
        if (!GameCopy.deleteCopy(this, dir))
            error(Tx.s(R.string.err_not_all_deleted, game.gameDir));
    }

    /**
     * Nothing happens until the user confirms the danger dialog. d and w come from the calling
     * dialog and are not used.
     */
    private void askConfirmCopyRemoval(Game game, Runnable after,
            DialogInterface d, int w) {
        Ui.confirmDanger(this, Tx.s(R.string.home_delete_the_copy_2),
                Tx.s(R.string.home_delete_copy_confirm, game.gameDir),
                Tx.s(R.string.home_delete), () -> deleteCopyThen(after, game));
    }

    /**
     * All four views are derived from defaultsOpen alone, so calling this again is harmless. The
     * chevron turns to -90 degrees when open and 90 when closed.
     */
    private void updateDefaultsGroup(LinearLayout manager, TextView toggleLabel,
                                     ImageView chevron, LinearLayout row) {
        manager.setVisibility(defaultsOpen ? View.VISIBLE : View.GONE);
        toggleLabel.setText(defaultsOpen ? Tx.s(R.string.common_hide) : Tx.s(R.string.settings_show));
        chevron.setRotation(defaultsOpen ? -90 : 90);
        row.setContentDescription(defaultsOpen ? Tx.s(R.string.home_hide_defaults_for_all_games) : Tx.s(R.string.home_show_defaults_for_all_games));
    }

    private void toggleDefaultsGroup(Runnable update, View view) {
        // XOR with true flips the flag. The caller supplies the redraw step that follows.
        defaultsOpen ^= true;
        update.run();
    }

    private void openSettingsFromDock(View view) {
        page(true);
    }

    private void openUsersFromDock(View view) {
        openUsers();
    }

    private void openWikiFromDock(View view) {
        openLink("https://code.example/project/app/wiki");
    }

    private void applyFpsCap(DialogInterface d, int w) {
        // Index 0 of the choice list stores -1. Any other index w maps to FPS_CAPS[w - 1], so w =
        // 2 stores FPS_CAPS[1].
        Prefs.fpsCap(this, w == 0 ? -1 : Prefs.FPS_CAPS[w - 1]);
        refreshSettings();
        d.dismiss();
    }

    private static void noop() { }

    private void refreshAfterDismiss(DialogInterface d) { refreshSettings(); }

    private void pickFrameGenFile(DialogInterface d, int w) {
        // Document picker for any MIME type. Request code 3 marks the result as belonging to this
        // pick.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(intent, 3);
    }

    // ---- Card gestures ----

    /** While a move is in progress the tap picks the target. */
    private void onCardClick(Game game, View tile) {
        if (moveId != null) {
            tapMove(game);
            return;
        }
        manage(game);
    }

    /**
     * A null icon or a true skipIcon leaves the tile image as it is. The frame's tag must be a
     * TileInfo, or the cast fails. The version is stored before caption rebuilds the text from it.
     */
    private static void applyCardMeta(boolean skipIcon, TextView tile, FrameLayout frame, GameMeta meta) {
        Bitmap icon = meta.icon;
        if (icon != null && !skipIcon) {
            Ui.tileIcon(tile, icon);
        }
        TileInfo info = (TileInfo) frame.getTag();
        info.version = meta.version;
        HomeLayout.caption(info);
    }

    private void launchFromCard(Game game, View view) {
        launch(game);
    }

    private void applyGameRes(DialogInterface d, int w) {
        // Here the choice index maps directly onto WINDOWS, with no offset, unlike the FPS list.
        Prefs.window(this, Prefs.WINDOWS[w]);
        refreshSettings();
        d.dismiss();
    }

    private void focusSettingsItem(int index) {
        // Focus is restored by position among the page's focusable views. An index past the end of
        // that list is ignored.
        ArrayList<View> focusables = PadFocus.focusables(pageRoot());
        if (index < focusables.size()) {
            focusables.get(index).requestFocus();
        }
    }

    // ---- Game tab ----

    private void backupSaves(Game game, View view) {
        SaveUi.backup(this, game);
    }

    private void restoreSaves(Game game, View view) {
        SaveUi.restoreList(this, game);
    }

    private void importSave(Game game, View view) {
        SaveUi.importPick(this, game);
    }

    private void showDumpContents(LinearLayout layout, List<DumpLayout.Item> items) {
        // Posted from a worker thread, so it stops if the activity is finishing. The list is
        // cleared first so a reload does not add duplicate rows.
        if (isFinishing()) return;
        layout.removeAllViews();
        for (DumpLayout.Item item : items) {
            // The icon is chosen by item kind, and any unknown kind gets the last, warning-style
            // icon.
            String icon = item.kind.equals("base") ? "\ud83c\udfae"
                    : item.kind.equals("update") ? "\u2b06\ufe0f"
                    : item.kind.equals("dlc") ? "\ud83e\udde9" : "\u26a0\ufe0f";
            Ui.Setting setting = new Ui.Setting(this, icon, item.title, null).value(item.detail);
            if (item.kind.equals("problem")) {
                setting.status(item.title);
            }
            // Rows are read-only, so they take neither clicks nor focus, and pad focus skips them.
            setting.view.setClickable(false);
            setting.view.setFocusable(false);
            layout.addView(setting.view);
        }
    }

    private void loadDumpContents(Game game, LinearLayout layout) {
        // Scans the game folder on the calling thread, then hands the rows to the UI thread.
        List<DumpLayout.Item> items = DumpLayout.contents(new File(game.gameDir), Profile.of(game.titleId));
        runOnUiThread(() -> showDumpContents(layout, items));
    }

    private void prepareFromTab(Game game, View view) {
        // The page is closed before the prepare starts, with true as the last argument.
        page(false);
        Ondevice.prepare(this, new File(game.gameDir), true);
    }

    private void manageJobFromTab(View view) {
        page(false);
        Ondevice.manageJob(this);
    }

    private void exportPack(Game game, View view) {
        PackUi.exportPick(this, game);
    }

    private void importPack(Game game, View view) {
        PackUi.importPick(this, game);
    }

    private void openFolders(Game game, View view) {
        Folders.dialog(this, game);
    }

    private void pinShortcut(Game game, View view) {
        Shortcuts.pin(this, game);
    }

    private void shareGameLog(Game game, View view) {
        shareLog(game.titleId);
    }

    private void removeFromTab(Game game, View view) {
        // The page is closed first, so the confirm dialog shows on the home screen.
        page(false);
        confirmRemove(game);
    }

    private void deleteFromTab(Game game, View view) {
        GameDelete.ask(this, game);
    }

    // ---- Language ----

    private void applyLanguage(DialogInterface d, int which) {
        d.dismiss();
        // Index 0 is the system language, passed as null. Index which maps to LIST[which - 1].
        Languages.apply(this, which == 0 ? null : Languages.LIST[which - 1]);
    }

    /** Choice list with the system language first, then every listed language. */
    private void pickLanguage(View view) {
        String[] labels = new String[Languages.LIST.length + 1];
        labels[0] = Languages.systemLabel();
        for (int i = 0; i < Languages.LIST.length; i++) {
            labels[i + 1] = Languages.LIST[i].label();
        }
        Languages.Lang picked = Languages.picked(this);
        // Defaults to 0, the system entry, when the picked language matches no listed one by
        // identity.
        int checked = 0;
        for (int i = 0; i < Languages.LIST.length; i++) {
            if (Languages.LIST[i] == picked) {
                checked = i + 1;
            }
        }
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_language_title))
                .setSingleChoiceItems(labels, checked, this::applyLanguage)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    // ---- Launch ----

    private void launchResolved(Game playable, Game picked, String program) {
        // Reached from a worker thread, so it does nothing once the activity is finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        if (playable != null) {
            launchGame(playable);
            return;
        }
        Ui.explain(this, Tx.s(R.string.home_no_pack_for_the_switch),
                Tx.s(R.string.home_edition_needs_pack, Edition.name(picked), program), "Game: " + picked.gameDir)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void resolveEditionAndLaunch(Game game) {
        Game playable = Edition.forPlay(this, game);
        // The program value is worked out only when no playable edition exists, because only the
        // error dialog uses it.
        String program = playable == null ? Edition.program1(new File(game.gameDir)) : null;
        runOnUiThread(() -> launchResolved(playable, game, program));
    }

    private void relinkFromDialog(Game game, DialogInterface d, int w) {
        relink(game);
    }

    private void removeFromDialog(Game game, DialogInterface d, int w) {
        confirmRemove(game);
    }

    private void askPackFolder(File pendingGame, Game game) {
        // The parameter shadows the field, so this.pendingGame is needed to store it.
        this.pendingGame = pendingGame;
        pendingId = game.titleId;
        pickFolder(2, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    private void playAnywayFromDialog(Game game, DialogInterface d, int w) {
        // The folder is recorded before launch is called again.
        playAnyway.add(game.gameDir);
        launch(game);
    }

    private void startFromDialog(Game game, DialogInterface d, int w) {
        start(game);
    }

    private void enableLayerAndLaunch(Game game, DialogInterface d, int w) {
        // Turns on the layer build for this title and refreshes the cards before launching.
        Prefs.layerBuild(this, game.titleId, true);
        refresh();
        launch(game);
    }

    private void prepareFile(File folder, DialogInterface d, int w) {
        // Passes false as the last argument, unlike the card's prepare button, which passes true.
        Ondevice.prepare(this, folder, false);
    }

    private static void runRunnable(Runnable r, DialogInterface d, int w) {
        r.run();
    }

    private static void runRunnableAgain(Runnable r, DialogInterface d, int w) {
        r.run();
    }

    private void prepareFileAgain(File folder, DialogInterface d, int w) {
        Ondevice.prepare(this, folder, false);
    }

    private void startFromOtherDialog(Game game, DialogInterface d, int w) {
        start(game);
    }

    private void openProjectLink(View view) {
        openLink("https://code.example/project/app");
    }

    private void closePage(View view) { page(false); }

    // Settings sections: one open at a time, -1 when none is open.
    private void openSettingsSection(int button, View view) { settingsOpen = button; build(); }
    private void closeSettingsSection(View view)            { settingsOpen = -1; build(); }

    private void openAccessFromDialog(DialogInterface dlg, int w) {
        openAccessSettings();
    }

    private void copyNupFromUri(Uri uri, DialogInterface dlg, int idi) {
        GameCopy.copyNup(this, uri);
    }

    /** Resolves a picked file off the main thread, then relinks to it or adds it. */
    private void handlePickedNup(Uri uri) {
        File licenses = null;
        String trouble = null;
        boolean store = false;
        try {
            // The Streamed failure sets store, so the error dialog also offers to copy the file
            // into the app. Any other IOException shows only its message.
            licenses = PickedNup.picked(this, uri);
        } catch (PickedNup.Streamed e) {
            store = true;
            trouble = e.getMessage();
        } catch (IOException e) {
            trouble = e.getMessage();
        }
        final File copied = licenses;
        final String problem = trouble;
        final boolean copyable = store;
        runOnUiThread(() -> {
            if (isFinishing()) return;
            // A failed pick also ends a pending relink.
            if (copied == null) {
                relinkFor = null;
                AlertDialog.Builder err = Ui.explain(this,
                        Tx.s(R.string.home_cannot_use_this_file),
                        problem, uri.toString())
                        .setNegativeButton(android.R.string.ok, null);
                if (copyable) err.setPositiveButton(Tx.s(R.string.home_copy_into_the_app),
                        (d, w) -> copyNupFromUri(uri, d, w));
                err.show();
            }
            else if (relinkFor != null) {
                // The field is read into a local and cleared before relinkTo, so a nested pick
                // starts clean.
                Game stale = relinkFor;
                relinkFor = null;
                relinkTo(stale, copied);
            } else addAll(List.of(copied), true);
        });
    }

    // ---- Easter egg ----

    /** Counts one more popped banana and shows the new total. */
    private void addPoppedBanana() {
        long popped = Prefs.addBananaPopped(this);
        // Gives a tick-style haptic response on the banana view. The count text is updated only if
        // it is currently shown.
        bananas.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        if (poppedText != null) poppedText.setText(poppedLine(popped));
    }

    private void onFocusChanged(View parent, View tile) {
        // Gaining focus with a null view is ignored. The tick sound plays only for pad or keyboard
        // focus, not in touch mode.
        if (tile == null) return;
        if (!tile.isInTouchMode()) UiSound.tick(this);
        // Only game tiles become the selected tile, but the hint is refreshed on every focus
        // change.
        if (tile.getTag() instanceof TileInfo) selectTile(tile);
        hintUpdate();
    }

    private void restoreSettingsGame() {
        // Reopens game settings only if they were open and the activity is not finishing.
        if (isFinishing() || settingsGame == null) return;
        gameSettingsAgain();
    }

    private void startMoveFromMenu(Game game) {
        startMove(game);
    }

    private void startCover(Game game) {
        CoverUi.start(this, game);
    }

    private void resetCover(Game game) {
        CoverUi.reset(this, game);
    }

    private void renameFromMenu(Game game) {
        renameGame(game);
    }

    private void clearGameName(Game game) {
        Game.rename(this, game, "");
        refresh();
    }

    private void askDeleteFromMenu(Game game) {
        GameDelete.ask(this, game);
    }

    private static void runMenuItem(List<Runnable> actions, DialogInterface d, int which) {
        // which indexes the actions list, so its order must match the labels shown in the menu.
        actions.get(which).run();
    }

    private void refreshAfterOverlay(DialogInterface d) {
        refreshSettings();
    }

}
