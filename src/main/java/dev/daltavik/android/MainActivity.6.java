/*
 * Runs the home screen and its settings page. It keeps two records: Problem, one check result on a
 * game, and Pick, one add-game choice. The handlers below are called by settings rows, game tiles
 * and dialogs. A settings handler mostly stores the chosen value through Prefs or another store,
 * shows it on its row and dismisses the dialog. Some instead rebuild, refresh or reopen the page.
 * A Pick is routed to an add with a pack, to on-device preparation, or to a pack-folder prompt;
 * pendingGame and pendingId carry the game across that document-tree picker (request code 2).
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MainActivity extends Activity {

    /**
     * Static, so the group chosen in _lambda$buildSettings$14 outlives this activity instance and
     * is read again by build().
     */
    private static int settingsGroup;
    private File pendingGame;  // file-game awaiting a pack pick
    /**
     * Always set together with pendingGame in _lambda$added$154, so the two describe the same game
     * while the pack picker is open.
     */
    private String pendingId;
    /**
     * The live background; setLook applies a background choice at once without a rebuild.
     */
    private BananaBackgroundView bananas;
    /**
     * Non-null while a tile is being moved; _lambda$artTile$108 then sends every tap to the tile's
     * open action instead of its label.
     */
    private String moveId;

    /**
     * label and prepare are fixed at construction, and every other field is set afterwards by
     * whoever runs the check; off starts at ShaderState.Off.NONE.
     */
    public static final class Problem {
        final String label;
        final boolean prepare;
        boolean onDemand;
        boolean repick, legacy, working, anyway, playable, shadersOnly, resume;
        public Problem(String label, boolean prepare) { this.label = label; this.prepare = prepare; }
        ShaderState.Off off = ShaderState.Off.NONE;
        /**
         * Start empty rather than null, so _lambda$check$116 can test reason.isEmpty() and pass
         * detail straight into the dialog.
         */
        String reason = "", detail = "";
        File saveGone;                     // a save folder that is gone
    }

    /**
     * name starts as the file name, while pack, found, id, error and the flags are filled in later
     * as the game is examined.
     */
    public static final class Pick {
        final File game; String name;
        final List<Game> others = new ArrayList<>();
        PackFind.Found pack; String error; String id;
        boolean unsupported;
        String plain;
        DumpLayout.Found found;
        boolean dump;
        String key;
        public Pick(File game) { this.game = game; this.name = game.getName(); }
    }

    /**
     * Routes a pick in a fixed order. A found pack wins outright. Then a dump layout without error
     * is prepared, then one flagged otherBuild is prepared even if it carries an error. Anything
     * else falls through to asking for a pack folder.
     */
    private void _lambda$added$154(Pick pick, List entries) {
        if (pick.pack != null) {
            addWithPack(pick.game, pick.id, pick.pack.dir, entries); return;
        }
        // Entries arrive from the askReplace handlers: the old list when the user agrees to
        // replace, or null when not, so only an agreed replace removes anything.
        if (entries != null) removeEntries(entries);
        // Logs only when the build is known (not negative) and differs from the declared version;
        // e.g. version 3 with build 5 logs the name for version 3 and the build name for 5.
        if (pick.found != null && pick.found.error == null
                && pick.found.build >= 0 && pick.found.build != pick.found.version)
            Log.i("daltavik", "Add game: " + pick.game.getName() + " " + DumpLayout.name(pick.found.version)
                    + " is " + Profile.of(pick.id).buildName(pick.found.build)
                    + " by its build IDs");
        // The false flag is the same one _lambda$check$124 passes, not the true that
        // _lambda$check$126 uses.
        if (pick.found != null && pick.found.error == null) { Ondevice.prepare(this, pick.game, false); return; }
        // Reached only when found carries an error, yet an otherBuild dump is still prepared on
        // device rather than prompting for a pack.
        if (pick.found != null && pick.found.otherBuild) {
            Ondevice.prepare(this, pick.game, false);
            return;
        }
        // No pack was found: remember the game and ask for a pack folder.
        pendingGame = pick.game;
        pendingId = pick.id;
        // Only the dialog wording depends on this: ".nup" for a Nup file, "folder" otherwise.
        boolean nup = Nup.isNup(pendingGame);
        String kind = nup ? ".nup" : "folder";
        // A dump-layout error is shown as the reason when present; otherwise a generic "no pack
        // found" text for the kind.
        String why = pick.found != null && pick.found.error != null ? pick.found.error
                : Tx.s(R.string.home_no_pack_found_for_this, kind);
        DumpLayout.Found fd = pick.found;
        // OK only closes the dialog; the neutral button opens the folder-tree picker with request
        // code 2, and pendingGame and pendingId stay set for that result.
        Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_what, kind),
                        Tx.s(R.string.home_pick_a_pack_folder_hint, why, kind),
                        fd != null ? fd.detail : "")
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(Tx.s(R.string.home_pick_a_pack_folder),
                        (x, y) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 2)).show();
    }

    private void _lambda$artTile$108(LinearLayout actions, TextView label, View.OnClickListener open, View v) {
        // While nothing is being moved and the tile's actions are showing, a tap goes to the label.
        if (moveId == null && actions.getVisibility() == View.VISIBLE && label.hasOnClickListeners()) {
            label.performClick();
            return;
        }
        // Covers every other case, including any tap while moveId is set.
        open.onClick(v);
    }

    /**
     * Runs the same open action as a plain tap and returns true, so the press counts as handled.
     */
    private static boolean _lambda$artTile$109(View.OnClickListener open, View v) {
        open.onClick(v);
        return true;
    }

    /**
     * Selects the tile on touch-down, then returns false so the view still gets its click and
     * long-press handling.
     */
    private boolean _lambda$artTile$110(FrameLayout tile, View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selectTile(tile, false);
        }
        return false;
    }

    /**
     * Passes the old entries on, so the consumer replaces them.
     */
    private static void _lambda$askReplace$155(Consumer then, List old, DialogInterface x, int y) {
        then.accept(old);
    }

    /**
     * Passes null, which the consumer takes as "keep the old entries".
     */
    private static void _lambda$askReplace$156(Consumer then, DialogInterface x, int y) {
        then.accept(null);
    }

    private void _lambda$build$5() {
        page(false);
    }

    /**
     * Posted work after the page is built, so focus is chosen only once the views exist.
     */
    private void _lambda$build$6(FrameLayout content) {
        // Outside touch mode, focus the first focusable view so a pad or remote can drive the screen.
        if (!content.isInTouchMode() && (getCurrentFocus() == null || !content.hasFocus())) {
            View f = PadFocus.first(PadFocus.focusables(content));
            if (f != null) f.requestFocus();
        }
    }

    private void _lambda$buildSettings$13(View x) {
        page(false);
    }

    /**
     * The group is stored in the static field before build(), because build() rebuilds the page
     * from settingsGroup.
     */
    private void _lambda$buildSettings$14(int dest, View x) {
        settingsGroup = dest;
        build();
    }

    private void _lambda$buildSettingsInto$20(View x) {
        page(false);
    }

    private void _lambda$buildSettingsInto$21(View x) {
        Updater.checkNow(this);
    }

    /**
     * Switch handlers get the new checked state as y and store it directly.
     */
    private void _lambda$buildSettingsInto$22(CompoundButton x, boolean y) {
        Prefs.backupBeforeUpdate(this, y);
    }

    private void _lambda$buildSettingsInto$23(View x) {
        openLink("https://code.example/someone/project/wiki");
    }

    /**
     * w is the chosen index; the dialog is dismissed before the theme is applied.
     */
    private void _lambda$buildSettingsInto$24(DialogInterface d, int w) {
        Prefs.theme(this, w);
        d.dismiss();
        NxApp.applyTheme(this);
    }

    private void _lambda$buildSettingsInto$25(View x) {
        // The stored theme is preselected, and each choice goes to _lambda$buildSettingsInto$24.
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_theme))
                .setSingleChoiceItems(Tx.arr(R.array.arr_theme), Prefs.theme(this), this::_lambda$buildSettingsInto$24)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Index 2 opens the image picker with request code 7 and leaves the stored background
     * unchanged here. Any other index is stored, applied to the background view and shown on the
     * row; e.g. w = 1 shows arr_background[1].
     */
    private void _lambda$buildSettingsInto$26(Ui.Setting row, DialogInterface d, int w) {
        d.dismiss();
        if (w == 2) {   // own picture, from the gallery
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 7);
        } else {
            Prefs.background(this, w);
            bananas.setLook(w);
            row.value(Tx.arr(R.array.arr_background)[w]);
        }
    }

    /**
     * Same choice logic as _lambda$buildSettingsInto$26, with the stored background preselected.
     */
    private void _lambda$buildSettingsInto$27(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_background))
                .setSingleChoiceItems(Tx.arr(R.array.arr_background), Prefs.background(this),
                        (d, w) -> {
                            d.dismiss();
                            if (w == 2) {   // own picture, from the gallery
                                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 7);
                            } else {
                                Prefs.background(this, w);
                                bananas.setLook(w);
                                row.value(Tx.arr(R.array.arr_background)[w]);
                            }
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Stores the layout index and labels the row from the same array, so list order and stored
     * index must match.
     */
    private void _lambda$buildSettingsInto$28(Ui.Setting row, DialogInterface d, int w) {
        d.dismiss();
        Prefs.homeLayout(this, w);
        row.value(Tx.arr(R.array.arr_home_layout)[w]);
    }

    private void _lambda$buildSettingsInto$29(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_home_layout))
                .setSingleChoiceItems(Tx.arr(R.array.arr_home_layout), HomeLayout.mode(this), (d, w) -> {
                    d.dismiss();
                    Prefs.homeLayout(this, w);
                    row.value(Tx.arr(R.array.arr_home_layout)[w]);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Plays the select sound only when the switch is turned on.
     */
    private void _lambda$buildSettingsInto$30(CompoundButton x, boolean y) {
        Prefs.uiSounds(this, y);
        if (y) UiSound.select(this);
    }

    /**
     * Item 0 picks another sound; item 1 drops the custom one and labels the row "Built-in".
     */
    private void _lambda$buildSettingsInto$31(Ui.Setting row, DialogInterface d, int w) {
        if (w == 0) pickSound(); else { UiSound.clearCustom(this); row.value("Built-in"); }
    }

    private void _lambda$buildSettingsInto$32(Ui.Setting row, View x) {
        // The two-item menu appears only when a custom sound file exists; otherwise the picker
        // opens directly.
        if (UiSound.custom(this).isFile()) {
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_my_sound))
                    .setItems(new String[]{Tx.s(R.string.settings_pick_another_sound),
                                    Tx.s(R.string.settings_use_the_built_in_sounds)},
                            (d, w) -> { if (w == 0) pickSound(); else { UiSound.clearCustom(this); row.value("Built-in"); } })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        } else pickSound();
    }

    private void _lambda$buildSettingsInto$33(CompoundButton x, boolean y) {
        Prefs.demoGames(this, y);
        // The list is refreshed at once so demo games appear or vanish without a restart.
        refresh();
    }

    private void _lambda$buildSettingsInto$34(View x) {
        overlayItems();
    }

    private void _lambda$buildSettingsInto$35(CompoundButton x, boolean y) {
        Prefs.overlay(this, y);
        // The settings page is refreshed after storing the switch.
        refreshSettings();
    }

    /**
     * The row label comes from Overlay.labelChoices()[w], the same array the dialog lists.
     */
    private void _lambda$buildSettingsInto$36(Ui.Setting row, DialogInterface d, int w) {
        Prefs.layerLabel(this, w);
        row.value(Overlay.labelChoices()[w]);
        d.dismiss();
    }

    private void _lambda$buildSettingsInto$37(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_building_shaders_label))
                .setSingleChoiceItems(Overlay.labelChoices(), Prefs.layerLabel(this), (d, w) -> {
                    Prefs.layerLabel(this, w);
                    row.value(Overlay.labelChoices()[w]);
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void _lambda$buildSettingsInto$38(CompoundButton x, boolean y) {
        Prefs.startupLog(this, y);
    }

    /**
     * The mode is written through TouchControls, and touchLabel turns the index into the row text.
     */
    private void _lambda$buildSettingsInto$39(Ui.Setting row, DialogInterface d, int w) {
        TouchControls.mode(this, w);
        row.value(touchLabel(w));
        d.dismiss();
    }

    private void _lambda$buildSettingsInto$40(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_on_screen_controls))
                .setSingleChoiceItems(Tx.arr(R.array.arr_touch_mode), TouchControls.mode(this), (d, w) -> {
                    TouchControls.mode(this, w);
                    row.value(touchLabel(w));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void _lambda$buildSettingsInto$41(Ui.Setting row, DialogInterface d, int w) {
        // Only index 1 means automatic rotation, and the dialog preselects 1 or 0 from the stored
        // boolean.
        Prefs.rotationAuto(this, w == 1);
        row.value(rotationLabel(w == 1));
        d.dismiss();
    }

    private void _lambda$buildSettingsInto$42(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_screen_rotation))
                .setSingleChoiceItems(Tx.arr(R.array.arr_rotation), Prefs.rotationAuto(this) ? 1 : 0, (d, w) -> {
                    Prefs.rotationAuto(this, w == 1);
                    row.value(rotationLabel(w == 1));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void _lambda$buildSettingsInto$43(CompoundButton x, boolean y) {
        TouchControls.toggleButton(this, y);
    }

    /**
     * Stores the chosen way of opening the in-game panel; padPanelLabel gives the row text.
     */
    private void _lambda$buildSettingsInto$44(Ui.Setting row, DialogInterface d, int w) {
        Prefs.panelPad(this, w);
        row.value(padPanelLabel(w));
        d.dismiss();
    }

    private void _lambda$buildSettingsInto$45(Ui.Setting row, View x) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_open_the_in_game_panel))
                .setSingleChoiceItems(Tx.arr(R.array.arr_pad_open), Prefs.panelPad(this), (d, w) -> {
                    Prefs.panelPad(this, w);
                    row.value(padPanelLabel(w));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void _lambda$buildSettingsInto$46(View x) {
        gameRes();
    }

    private void _lambda$buildSettingsInto$47(View x) {
        fpsCap();
    }

    private void _lambda$buildSettingsInto$48(CompoundButton x, boolean y) {
        Prefs.rumbleDefault(this, y);
    }

    private void _lambda$buildSettingsInto$49(CompoundButton x, boolean y) {
        Prefs.pinThreadsDefault(this, y);
    }

    /**
     * Writes the default through xboxButtonsDefault, while the dialog preselects from
     * Prefs.xboxButtons.
     */
    private void _lambda$buildSettingsInto$50(Ui.Setting row, DialogInterface d, int w) {
        Prefs.xboxButtonsDefault(this, w);
        row.value(Prefs.xboxLabel(w));
        d.dismiss();
    }

    private void _lambda$buildSettingsInto$51(Ui.Setting row, View x) {
        String[] x360 = Tx.arr(R.array.arr_xbox);
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_xbox_button_label_swap))
                .setSingleChoiceItems(x360, Prefs.xboxButtons(this),
                        (d, w) -> { Prefs.xboxButtonsDefault(this, w); row.value(Prefs.xboxLabel(w)); d.dismiss(); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Refreshes the row from PadMapUi.label with null, the same null the editor is opened for
     * here.
     */
    private void _lambda$buildSettingsInto$52(Ui.Setting row) {
        row.value(PadMapUi.label(this, null));
    }

    private void _lambda$buildSettingsInto$53(Ui.Setting row, View x) {
        // The row is relabelled only when the mapping editor calls back.
        PadMapUi.forDefault(this, () -> _lambda$buildSettingsInto$52(row));
    }

    private void _lambda$buildSettingsInto$54(int w) {
        GameUpscaler.modeDefault(this, w);
    }

    private void _lambda$buildSettingsInto$55(View x) {
        pick(Tx.s(R.string.common_upscaler), Tx.arr(R.array.arr_upscaler_modes), GameUpscaler.mode(this),
                this::_lambda$buildSettingsInto$54);
    }

    /**
     * The chosen index maps into GameUpscaler.SHARPS; sharpIndex maps the stored value back for
     * the preselection.
     */
    private void _lambda$buildSettingsInto$56(int w) {
        GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[w]);
    }

    private void _lambda$buildSettingsInto$57(View x) {
        pick(Tx.s(R.string.common_fsr_sharpness), Tx.arr(R.array.arr_fsr_sharp),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(this)), this::_lambda$buildSettingsInto$56);
    }

    private void _lambda$buildSettingsInto$58(Integer v) {
        Prefs.drsDefault(this, v);
    }

    private void _lambda$buildSettingsInto$59(View x) {
        // The slider saves each value through drsDefault and refreshes the settings page when it
        // closes.
        DrsSlider.dialog(this, "", Prefs.drs(this), null, true,
                v -> Prefs.drsDefault(this, v), this::refreshSettings);
    }

    private void _lambda$buildSettingsInto$60(View x) {
        frameGen();
    }

    private void _lambda$buildSettingsInto$61(int w) {
        // Index 1 of the display list means stretch; any other index stores false.
        Prefs.stretchDefault(this, w == 1);
    }

    private void _lambda$buildSettingsInto$62(View x) {
        String[] geo = Tx.arr(R.array.arr_display);
        pick(Tx.s(R.string.common_display), geo, Prefs.stretch(this) ? 1 : 0,
                this::_lambda$buildSettingsInto$61);
    }

    private void _lambda$buildSettingsInto$63(int w) {
        // sizeOfIndex and sizeIndex convert between list position and stored size, so both must
        // follow GameSettings.sizeNames() order.
        Prefs.pictureSizeDefault(this, GameSettings.sizeOfIndex(w));
    }

    private void _lambda$buildSettingsInto$64(View x) {
        pick(Tx.s(R.string.common_picture_size), GameSettings.sizeNames(),
                GameSettings.sizeIndex(Prefs.pictureSize(this)), this::_lambda$buildSettingsInto$63);
    }

    private void _lambda$buildSettingsInto$65(View x) {
        touchLook();
    }

    private void _lambda$buildSettingsInto$66(int w) {
        Prefs.motionSensDefault(this, w);
    }

    private void _lambda$buildSettingsInto$67(View x) {
        // The stored motion sensitivity is used directly as the index into MOTION_NAMES.
        pick(Tx.s(R.string.game_motion_sensitivity), Prefs.MOTION_NAMES, Prefs.motionSens(this),
                this::_lambda$buildSettingsInto$66);
    }

    private void _lambda$buildSettingsInto$68(CompoundButton x, boolean y) {
        Prefs.pauseOnReturnDefault(this, y);
    }

    private void _lambda$buildSettingsInto$69(View x) {
        panelLook();
    }

    private void _lambda$buildSettingsInto$70(View x) {
        playerOne();
    }

    private void _lambda$buildSettingsInto$71(View x) {
        GpuDriver.dialog(this, 4);
    }

    private void _lambda$buildSettingsInto$72(View x) {
        TimeOfDay.dialog(this, this::refreshSettings);
    }

    /**
     * Shows a search hint when no advanced setting is set, or else the plural count;
     * AdvancedSettings.count is called again for each use.
     */
    private void _lambda$buildSettingsInto$73(Ui.Setting row) {
        row.value(AdvancedSettings.count(this, null) == 0
                ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null), AdvancedSettings.count(this, null)));
    }

    private void _lambda$buildSettingsInto$74(Ui.Setting row, View x) {
        // The row is relabelled only after the advanced page calls back.
        AdvancedPage.show(this, null, null, () -> _lambda$buildSettingsInto$73(row));
    }

    private void _lambda$buildSettingsInto$75(View x) {
        Folders.dialog(this);
    }

    private void _lambda$buildSettingsInto$76(View x) {
        StorageUi.dialog(this);
    }

    private void _lambda$buildSettingsInto$77(CompoundButton x, boolean y) {
        Prefs.keepScreenPreparing(this, y);
    }

    private void _lambda$buildSettingsInto$78(CompoundButton x, boolean y) {
        Prefs.autoShaderUpdate(this, y);
    }

    private void _lambda$buildSettingsInto$79(View x) {
        // Shares request code 7 with the background picture picker, so both results come back
        // under the same code.
        startActivityForResult(new Intent(this, ReadinessActivity.class), 7);
    }

    private void _lambda$buildSettingsInto$80(View x) {
        startActivity(new Intent(this, SelftestActivity.class));
    }

    private void _lambda$buildSettingsInto$81(View x) {
        shareLog();
    }

    private void _lambda$buildSettingsInto$82(CompoundButton x, boolean y) {
        Prefs.testerRows(this, y);
    }

    /**
     * Turns the control on and ticks the switch without asking.
     */
    private void _lambda$buildSettingsInto$83(CompoundButton v) {
        Prefs.adbControl(this, true);
        v.setChecked(true);
    }

    private void _lambda$buildSettingsInto$84(CompoundButton v, boolean y) {
        // Returns when the switch already matches the stored value. This also swallows the
        // callbacks caused by setChecked(false) while the stored value is still off, and by
        // setChecked(true) just after it was stored on.
        if (y == Prefs.adbControl(this)) return;
        if (!y) {
            Prefs.adbControl(this, false);
        } else {
            v.setChecked(false);   // keep the OFF state until the explicit warning accepts
            // Only the confirm action stores true and ticks the switch; cancelling leaves both
            // off.
            Ui.confirmDanger(this, Tx.s(R.string.settings_turn_adb_control_on),
                    Tx.s(R.string.settings_adb_control_warning),
                    Tx.s(R.string.settings_turn_on),
                    () -> { Prefs.adbControl(this, true); v.setChecked(true); });
        }
    }

    private void _lambda$check$116(Problem k, View x) {
        // Uses the label as the message when no reason was set.
        Ui.explain(this, k.label, k.reason.isEmpty() ? k.label : k.reason,
                k.detail).setPositiveButton(android.R.string.ok, null).show();
    }

    private void _lambda$check$117(Game game, Problem k, View x) {
        // Opens the dialog for the save folder recorded in the problem's saveGone.
        Folders.saveGoneDialog(this, game, k.saveGone);
    }

    /**
     * Forwards to the row's main action, so several controls share one behaviour.
     */
    private static void _lambda$check$118(Ui.Action go, View x) {
        go.performClick();
    }

    private void _lambda$check$119(Game game, View x) {
        relink(game);
    }

    private static void _lambda$check$120(Ui.Action go, View x) {
        go.performClick();
    }

    private void _lambda$check$121(Game game, File pack) {
        // Runs on the nx-use-pack thread; the refresh touches views, so it is posted back to the
        // UI thread.
        Folders.usePack(this, game, pack);   // folder I/O off the UI thread
        runOnUiThread(this::refresh);
    }

    private void _lambda$check$122(Game game, File pack, DialogInterface x, int y) {
        // The pack switch runs on its own thread so the folder work stays off the UI thread.
        new Thread(() -> _lambda$check$121(game, pack), "nx-use-pack").start();
    }

    private void _lambda$check$123(Game game, File pack, View x) {
        // Shows both pack paths in the detail before asking; confirming starts the same
        // nx-use-pack thread as _lambda$check$122.
        Ui.explain(this, Tx.s(R.string.home_other_pack_has_shaders),
                        Tx.s(R.string.home_other_pack_has_shaders_message, game.name),
                        "Pack now: " + game.packDir + "\nOther pack: " + pack)
                .setPositiveButton(Tx.s(R.string.home_use_that_pack),
                        (d, y) -> new Thread(() -> _lambda$check$121(game, pack), "nx-use-pack").start())
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void _lambda$check$124(Game game, View x) {
        // Prepares only when needAccess reports nothing more to ask for, passing false.
        if (!needAccess(new File(game.gameDir))) Ondevice.prepare(this, new File(game.gameDir), false);
    }

    private static void _lambda$check$125(Ui.Action go, View x) {
        go.performClick();
    }

    /**
     * Same gate as _lambda$check$124, but prepares with the flag set to true.
     */
    private void _lambda$check$126(Game game, View x) {
        if (needAccess(new File(game.gameDir))) return;
        Ondevice.prepare(this, new File(game.gameDir), true);
    }

}
