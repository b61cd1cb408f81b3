/*
 * Builds the per-game settings screen out of sections of rows. It also provides the handlers
 * behind each row: openers that route a click to a dialog method, choice savers that turn a dialog
 * index into a per-game preference, and switch listeners. A negative index or item 0 clears the
 * per-game value so the global one applies again. Two static flags are shared by every call:
 * advancedOpen, which toggleAdvanced flips before onChange redraws, and custom, which
 * refreshRecommendations sets. Switch listeners save first and then run refresh[0]. The refreshing
 * flag keeps them from writing while refreshOptions sets switches from code.
 */
package dev.daltavik.android;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Both flags are static, so they carry over from one game's screen to the next within the process;
 * only toggleAdvanced changes advancedOpen, and nothing here sets custom back to false.
 */
final class GameSettings {
    /** Whether the advanced sections show their rows. */
    private static boolean advancedOpen;
    /** Whether the player has moved away from the recommended values. */
    private static boolean custom;

    /** One card of rows under a section head; keeps the row titles for the folded summary. */
    public static final class Section {
        /**
         * Set by the caller before updateColumn runs, which uses it as the folded line's lead text
         * followed by the row titles.
         */
        String info;
        /**
         * Holds row titles in the order they were added; its size is the number shown in the fold
         * label and the accessibility text.
         */
        final List<String> titles = new ArrayList<>();
        final String key, emoji, label;
        /**
         * The card that add fills; updateColumn hides or shows it as a whole.
         */
        final LinearLayout rows;

        public Section(MainActivity a, String key, String emoji, String label) {
            this.key = key; this.emoji = emoji; this.label = label;
            // Starts as an empty card, so empty() stays true until the first add.
            rows = Ui.listCard(a);
        }

        /**
         * Records the title text as it is at the time of adding, so renaming a row later does not
         * change the folded summary. Returns the same setting so callers can keep using it.
         */
        public Ui.Setting add(Ui.Setting s) {
            rows.addView(s.view);
            titles.add(s.title.getText().toString());
            return s;
        }

        /**
         * Counts the card's child views rather than titles, so a view added straight to rows also
         * makes the section non-empty.
         */
        public boolean empty() { return rows.getChildCount() == 0; }
    }

    /** Marks each row against the recommendation, updates the mode switch and
     *  the line and note under it. */
    private static void refreshRecommendations(MainActivity a, String gameId,
            Map<?, Ui.Setting> rows, Ui.Segmented[] mode, TextView info, TextView note) {
        // Rows are looked up by each state's setting key; states with no matching row in the map
        // are skipped.
        List<Recommend.State> states = Prefs.recStates(a, gameId);
        for (Recommend.State s : states) {
            Ui.Setting row = rows.get(s.setting);
            if (row != null) decorate(a, gameId, row, s);
        }
        // The count of settings that differ from the recommendation drives both the mode switch
        // and the note below.
        int changed = Recommend.changedCount(states);
        String line = Recommend.line(states, setting -> recommendedLabel(a, gameId, setting));
        String changedNote = Recommend.changedLine(changed);
        // custom only ever becomes true here and is saved for the game at that point. Returning
        // every value to its recommendation does not clear it in this method.
        if (changed > 0 && !custom) {
            custom = true;
            Prefs.customPicked(a, gameId, true);
        }
        // Index 1 selects the custom side and index 0 the recommended side. showsCustom decides
        // which one from the latched flag and the current count.
        mode[0].select(Recommend.showsCustom(custom, changed) ? 1 : 0);
        // When no line is produced, the info text keeps whatever it showed before.
        if (line != null) info.setText(line);
        // Three cases apply. With changed at 2, the changed note plus the put-them-back sentence
        // is shown. With nothing changed but custom set, only the own-values sentence is shown.
        // Otherwise the text is empty and the note is hidden.
        String text = changedNote != null
                ? changedNote + " " + Tx.s(R.string.game_recommended_puts_them_back)
                : custom ? Tx.s(R.string.game_your_own_values_stay_change) : "";
        note.setText(text);
        note.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private static boolean isLive(Profile.Option o) { return o.live; }

    /**
     * Each open helper matches a click listener's shape and ignores the clicked view, passing the
     * game and onChange on to its dialog method.
     */
    private static void openPresets(MainActivity activity, Game game, Runnable onChange, View view) {
        presets(activity, game, onChange);
    }

    private static void openResolution(MainActivity activity, Game game, Runnable onChange, View view) {
        resolution(activity, game, onChange);
    }

    private static void openScene(MainActivity activity, Game game, Runnable onChange, View view) {
        scene(activity, game, onChange);
    }

    private static void openResolutionAlt(MainActivity activity, Game game, Runnable onChange, View view) {
        resolution(activity, game, onChange);
    }

    private static void openSceneAlt(MainActivity activity, Game game, Runnable onChange, View view) {
        scene(activity, game, onChange);
    }

    private static void openDlssMode(MainActivity activity, Game game, Runnable onChange, View view) {
        dlssMode(activity, game, onChange);
    }

    private static void openClarity(MainActivity activity, Game game, Runnable onChange, View view) {
        clarity(activity, game, onChange);
    }

    private static void openDlssSharp(MainActivity activity, Game game, Runnable onChange, View view) {
        dlssSharp(activity, game, onChange);
    }

    private static void openScreenScale(MainActivity activity, Game game, Runnable onChange, View view) {
        screenScale(activity, game, onChange);
    }

    private static void openScreenSharp(MainActivity activity, Game game, Runnable onChange, View view) {
        screenSharp(activity, game, onChange);
    }

    private static void openUpscaler(MainActivity activity, Game game, Runnable onChange, View view) {
        upscaler(activity, game, onChange);
    }

    private static void openSharpness(MainActivity activity, Game game, Runnable onChange, View view) {
        sharpness(activity, game, onChange);
    }

    private static void openDisplay(MainActivity activity, Game game, Runnable onChange, View view) {
        display(activity, game, onChange);
    }

    // A negative choice drops the per-game value and follows the global one.
    private static void savePictureSize(MainActivity activity, String gameId, int which) {
        // The list position goes through sizeOfIndex before saving, so the stored number is a
        // size, not an index.
        Prefs.pictureSizeOwn(activity, gameId, which < 0 ? null : Integer.valueOf(sizeOfIndex(which)));
    }

    private static void choosePictureSize(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        // Passes -1 as the current index when the game has no own size. The fourth argument is the
        // name of the global size, looked up through sizeIndex.
        ownChoice(activity, game, Tx.s(R.string.common_picture_size), sizeNames(),
                Prefs.ownPictureSize(activity, gameId) ? sizeIndex(Prefs.pictureSize(activity, gameId)) : -1,
                sizeNames()[sizeIndex(Prefs.pictureSize(activity))],
                which -> savePictureSize(activity, gameId, which), onChange);
    }

    private static void openOverlay(MainActivity activity, Game game, Runnable onChange, View view) {
        overlay(activity, game, onChange);
    }

    private static void saveLayerLabel(MainActivity activity, String gameId, int which) {
        // Unlike the picture size, the list index itself is stored as the label value.
        Prefs.layerLabel(activity, gameId, which < 0 ? null : Integer.valueOf(which));
    }

    private static void chooseLayerLabel(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        // Both the per-game and global label values index straight into labelChoices, so they must
        // stay within that array.
        ownChoice(activity, game, Tx.s(R.string.settings_building_shaders_label), Overlay.labelChoices(),
                Prefs.ownLayerLabel(activity, gameId) ? Prefs.layerLabel(activity, gameId) : -1,
                Overlay.labelChoices()[Prefs.layerLabel(activity)],
                which -> saveLayerLabel(activity, gameId, which), onChange);
    }

    private static void openAspect(MainActivity activity, Game game, Runnable onChange, View view) {
        aspect(activity, game, onChange);
    }

    private static void openCap(MainActivity activity, Game game, Runnable onChange, View view) {
        cap(activity, game, onChange);
    }

    /**
     * refresh is a one-element array read when the switch fires, so refresh[0] must be assigned
     * before the user can toggle it.
     */
    private static void hold60Changed(MainActivity activity, String gameId, Runnable[] refresh, CompoundButton button,
            boolean checked) {
        Prefs.hold60(activity, gameId, checked);
        refresh[0].run();
    }

    /**
     * Only saves the value; unlike hold60Changed, it neither refreshes nor calls onChange.
     */
    private static void decoupleChanged(MainActivity activity, String gameId, CompoundButton button, boolean checked) {
        Prefs.decouple(activity, gameId, checked);
    }

    private static void openFrameGen(MainActivity activity, Game game, Runnable onChange, View view) {
        frameGen(activity, game, onChange);
    }

    private static void openDrs(MainActivity activity, Game game, Runnable onChange, View view) {
        drs(activity, game, onChange);
    }

    private static void keepGpuUpChanged(MainActivity activity, String gameId, CompoundButton button, boolean checked) {
        Prefs.keepGpuUp(activity, gameId, checked);
    }

    private static void openDriver(MainActivity activity, Game game, Runnable onChange, View view) {
        driver(activity, game, onChange);
    }

    /**
     * Saves, then reruns refresh[0] so dependent rows pick up the new value.
     */
    private static void fullVegetationChanged(MainActivity activity, String gameId, Runnable[] refresh,
            CompoundButton button, boolean checked) {
        Prefs.fullVegetation(activity, gameId, checked);
        refresh[0].run();
    }

    private static void skipLayersChanged(MainActivity activity, String gameId, Runnable[] refresh,
            CompoundButton button, boolean checked) {
        Prefs.skipLayers(activity, gameId, checked);
        refresh[0].run();
    }

    /**
     * Serves as the lookup findImpliedBy uses to see which other options are currently saved as
     * on.
     */
    private static boolean optionOn(MainActivity activity, String gameId, String env) {
        return Prefs.gameOption(activity, gameId, env);
    }

    /** Brings the option switches back in line with the saved values. An option turned on
     *  by another one is shown checked and locked. The flag keeps the switch listeners quiet
     *  while this runs. */
    private static void refreshOptions(boolean[] refreshing, Profile profile, Map<?, Ui.Setting> rows,
            MainActivity activity, String gameId, File file) {
        // setChecked fires change listeners, so the flag is raised first; optionChanged returns
        // early while it is set. The finally block clears it even if a row throws.
        refreshing[0] = true;
        try {
            for (Profile.Option option : profile.options) {
                Ui.Setting setting = rows.get(option.env);
                // Options that have no row in the map are skipped.
                if (setting == null) {
                    continue;
                }
                Profile.Option impliedBy = Profile.findImpliedBy(profile.options, option,
                        env -> optionOn(activity, gameId, env));
                boolean supported = option.isSupported(file);
                setting.value(option.description);
                // An unsupported option's message takes priority over the turned-on-by message;
                // null clears the status when neither applies.
                setting.status(!supported ? Tx.s(R.string.game_needs_prepare_again_patches_the)
                        : impliedBy != null ? Tx.s(R.string.game_turned_on_by, impliedBy.label) : null);
                // An implied option is shown checked, disabled and dimmed whatever its own saved
                // value is, and the loop moves on.
                if (impliedBy != null) {
                    setting.toggle.setChecked(true);
                    setting.toggle.setEnabled(false);
                    setting.view.setAlpha(0.6F);
                    continue;
                }
                // Otherwise the saved value is shown, and enabled state and full alpha are
                // restored, undoing a lock left by an earlier pass.
                setting.toggle.setChecked(Prefs.gameOption(activity, gameId, option.env));
                setting.toggle.setEnabled(true);
                setting.view.setAlpha(1.0F);
            }
        } finally {
            refreshing[0] = false;
        }
    }

    private static void optionChanged(boolean[] refreshing, MainActivity activity, String gameId, Profile.Option option,
            Runnable onChange, Runnable[] refresh, CompoundButton button, boolean checked) {
        // Ignores changes made by refreshOptions so that setting switches from code never writes
        // preferences or starts another refresh.
        if (refreshing[0]) {
            return;
        }
        // Saves, notifies, then refreshes, so options this one implies redraw as locked on right
        // after the change.
        Prefs.gameOption(activity, gameId, option.env, checked);
        onChange.run();
        refresh[0].run();
    }

    private static void openLinkPlay(MainActivity activity, Game game, Runnable onChange, View view) {
        LinkPlay.dialog(activity, game, onChange);
    }

    private static void openLanguage(MainActivity activity, Game game, Runnable onChange, View view) {
        language(activity, game, onChange);
    }

    private static void openTimeOfDay(MainActivity activity, Runnable onChange, View view) {
        TimeOfDay.dialog(activity, onChange);
    }

    private static void saveRumble(MainActivity activity, String gameId, int which) {
        // Item 0 (On) stores true, item 1 (Off) stores false, and a negative choice clears the
        // game's own value.
        Prefs.rumbleOwn(activity, gameId, which < 0 ? null : Boolean.valueOf(which == 0));
    }

    private static void chooseRumble(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        // The current index is 0 or 1 from the game's own value when it has one, and -1 when it
        // has none.
        ownChoice(activity, game, Tx.s(R.string.common_rumble),
                new String[]{Tx.s(R.string.game_on), Tx.s(R.string.game_off)},
                Prefs.ownRumble(activity, gameId) ? Prefs.rumble(activity, gameId) ? 0 : 1 : -1,
                Prefs.rumble(activity) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off),
                which -> saveRumble(activity, gameId, which), onChange);
    }

    private static void saveTouchMode(MainActivity activity, String gameId, int which) {
        // The list index is stored as the touch mode itself through TouchControls rather than
        // Prefs.
        TouchControls.mode(activity, gameId, which < 0 ? null : Integer.valueOf(which));
    }

    private static void chooseTouchMode(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        ownChoice(activity, game, Tx.s(R.string.common_on_screen_controls), Tx.arr(R.array.arr_touch_mode),
                TouchControls.ownMode(activity, gameId) ? TouchControls.mode(activity, gameId) : -1,
                Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(activity)],
                which -> saveTouchMode(activity, gameId, which), onChange);
    }

    private static void saveRotation(MainActivity activity, String gameId, int which) {
        // Item 1 means automatic rotation and stores true; item 0 stores false.
        Prefs.rotationAuto(activity, gameId, which < 0 ? null : Boolean.valueOf(which == 1));
    }

    private static void chooseRotation(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        // Works out the current index as the other choices do: -1 without an own value, 1 when the
        // own value is auto, 0 otherwise.
        int current = 0;
        String title = Tx.s(R.string.common_screen_rotation);
        String[] items = Tx.arr(R.array.arr_rotation);
        if (Prefs.ownRotationAuto(activity, gameId)) {
            if (Prefs.rotationAuto(activity, gameId)) {
                current = 1;
            }
        } else {
            current = -1;
        }
        ownChoice(activity, game, title, items, current,
                Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(activity) ? 1 : 0],
                which -> saveRotation(activity, gameId, which), onChange);
    }

    private static void savePanelPad(MainActivity activity, String gameId, int which) {
        // The list index is stored directly as the panel pad value.
        Prefs.panelPad(activity, gameId, which < 0 ? null : Integer.valueOf(which));
    }

    private static void choosePanelPad(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        ownChoice(activity, game, Tx.s(R.string.common_open_the_in_game_panel), Tx.arr(R.array.arr_pad_open),
                Prefs.ownPanelPad(activity, gameId) ? Prefs.panelPad(activity, gameId) : -1,
                Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(activity)],
                which -> savePanelPad(activity, gameId, which), onChange);
    }

    private static void openPadMap(MainActivity activity, Game game, Runnable onChange, View view) {
        PadMapUi.forGame(activity, game, onChange);
    }

    private static void openTouchLook(MainActivity activity, Game game, Runnable onChange, View view) {
        touchLook(activity, game, onChange);
    }

    private static void openMotionSens(MainActivity activity, Game game, Runnable onChange, View view) {
        motionSens(activity, game, onChange);
    }

    private static void openXbox(MainActivity activity, Game game, Runnable onChange, View view) {
        xbox(activity, game, onChange);
    }

    private static void openGpuTiming(MainActivity activity, Game game, Runnable onChange, View view) {
        gpuTiming(activity, game, onChange);
    }

    private static void instancedDrawsChanged(MainActivity activity, String gameId, CompoundButton button,
            boolean checked) {
        Prefs.instancedDraws(activity, gameId, checked);
    }

    private static void classicPassesChanged(MainActivity activity, String gameId, CompoundButton button,
            boolean checked) {
        Prefs.classicPasses(activity, gameId, checked);
    }

    private static void fp16Changed(MainActivity activity, String gameId, CompoundButton button, boolean checked) {
        Prefs.fp16(activity, gameId, checked);
    }

    private static void psoAsyncChanged(MainActivity activity, String gameId, CompoundButton button, boolean checked) {
        Prefs.psoAsync(activity, gameId, checked);
    }

    // The strong RAM saver needs the plain one: turning the plain one off drops both.
    private static void ramSaverChanged(MainActivity activity, String gameId, CompoundButton button, boolean checked) {
        // Example: turning the plain saver off with the strong one on saves false for both. Only
        // preferences change here; the strong switch's view is not touched.
        Prefs.ramSaver(activity, gameId, checked);
        if (!checked) {
            Prefs.ramSaverStrong(activity, gameId, false);
        }
    }

    private static void ramSaverStrongChanged(MainActivity activity, String gameId, CompoundButton button,
            boolean checked) {
        // Turning the strong saver on also saves the plain one as on. Turning it off leaves the
        // plain one as it was.
        Prefs.ramSaverStrong(activity, gameId, checked);
        if (checked) {
            Prefs.ramSaver(activity, gameId, true);
        }
    }

    private static void pinThreadsChanged(MainActivity activity, String gameId, CompoundButton button,
            boolean checked) {
        Prefs.pinThreads(activity, gameId, checked);
    }

    private static void savePauseOnReturn(MainActivity activity, String gameId, int which) {
        // Same mapping as rumble: item 0 stores true, item 1 stores false, a negative choice
        // clears.
        Prefs.pauseOnReturnOwn(activity, gameId, which < 0 ? null : Boolean.valueOf(which == 0));
    }

    private static void choosePauseOnReturn(MainActivity activity, Game game, String gameId, Runnable onChange,
            View view) {
        ownChoice(activity, game, Tx.s(R.string.game_pause_on_return),
                new String[]{Tx.s(R.string.game_on), Tx.s(R.string.game_off)},
                Prefs.ownPauseOnReturn(activity, gameId) ? Prefs.pauseOnReturn(activity, gameId) ? 0 : 1 : -1,
                Prefs.pauseOnReturn(activity) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off),
                which -> savePauseOnReturn(activity, gameId, which), onChange);
    }

    private static void openAdvanced(MainActivity activity, String gameId, Game game, Runnable onChange, View view) {
        AdvancedPage.show(activity, gameId, game.name, onChange);
    }

    private static void openEnv(MainActivity activity, Game game, Runnable onChange, View view) {
        env(activity, game, onChange);
    }

    private static void resetConfirmed(MainActivity activity, String gameId, Runnable onChange,
            DialogInterface dialog, int which) {
        // Clears the game's saved values, then onChange redraws the screen from the now-global
        // settings.
        Prefs.resetGame(activity, gameId);
        onChange.run();
    }

    private static void confirmReset(MainActivity activity, Game game, String gameId, Runnable onChange, View view) {
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_reset_to_defaults), game.name))
                .setMessage(Tx.s(R.string.game_the_game_will_follow_global))
                .setPositiveButton(Tx.s(R.string.game_reset),
                (dialog, which) -> resetConfirmed(activity, gameId, onChange, dialog, which))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    // Item 0 follows the global value; the rest map onto the pace caps.
    private static void savePaceCap(MainActivity activity, Game game, Runnable onChange, DialogInterface dialog,
            int which) {
        // Example: which 3 stores PACE_CAPS[2]. The dialog closes before onChange redraws.
        Prefs.fpsCap(activity, game.titleId, which == 0 ? null : Integer.valueOf(Prefs.PACE_CAPS[which - 1]));
        dialog.dismiss();
        onChange.run();
    }

    // Item 0 follows the global value, item 1 stores -1, the rest map onto the fps caps.
    private static void saveFpsCap(MainActivity activity, Game game, Runnable onChange, DialogInterface dialog,
            int which) {
        // Item positions are shifted by two for the array, so which 4 stores FPS_CAPS[2] and which
        // 1 stores -1.
        Prefs.fpsCap(activity, game.titleId,
                which == 0 ? null : Integer.valueOf(which == 1 ? -1 : Prefs.FPS_CAPS[which - 2]));
        dialog.dismiss();
        onChange.run();
    }

    private static void choiceMade(Consumer<Integer> save, Runnable onChange, DialogInterface dialog, int which) {
        // A general list mapping: item 0 stores null, and item n stores n minus 1, so which 2
        // saves 1.
        save.accept(which == 0 ? null : Integer.valueOf(which - 1));
        dialog.dismiss();
        onChange.run();
    }

    private static void saveClarity(MainActivity activity, Game game, Integer value) {
        // A null value is passed on unchanged, so the clarity handler receives the follow-global
        // case too.
        GameUpscaler.clarity(activity, game.titleId, value);
    }

    /** Shows or folds an advanced section; folded, its info line lists the row titles. */
    private static void updateColumn(Section section, TextView info, TextView toggleLabel, ImageView arrow,
            LinearLayout header) {
        // Folded, the info reads as the section's info, a space, the titles joined by commas, and
        // a full stop. With titles A and B the toggle says show 2.
        section.rows.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
        info.setText(advancedOpen ? section.info : section.info + " " + String.join(", ", section.titles) + ".");
        toggleLabel.setText(advancedOpen ? Tx.s(R.string.common_hide)
                : Tx.s(R.string.game_show_n, Integer.valueOf(section.titles.size())));
        // The arrow turns to -90 degrees when open and 90 when folded.
        arrow.setRotation(advancedOpen ? -90.0F : 90.0F);
        header.setContentDescription(advancedOpen ? Tx.s(R.string.game_hide_advanced)
                : Tx.n(R.plurals.game_show_advanced_n_settings, section.titles.size(),
                Integer.valueOf(section.titles.size())));
    }

    private static void toggleAdvanced(Runnable onChange, View view) {
        // Because the flag is static, one tap opens or folds every advanced section at once;
        // onChange must redraw for updateColumn to apply it.
        advancedOpen = !advancedOpen;
        onChange.run();
    }

    private static void saveStretch(MainActivity activity, Game game, int which) {
        // Item 1 stores true (stretch), item 0 stores false, and a negative choice clears the
        // game's value.
        Prefs.stretchOwn(activity, game.titleId, which < 0 ? null : Boolean.valueOf(which == 1));
    }

    private static void saveDlssMode(MainActivity activity, Game game, Integer value) {
        // null passes through, as in saveClarity.
        GameUpscaler.dlssMode(activity, game.titleId, value);
    }

    private static void saveDlssSharp(MainActivity activity, Game game, Integer value) {
        GameUpscaler.dlssSharp(activity, game.titleId, value);
    }

    // Item 0 follows the global driver, item 1 is the system one, the rest are installed drivers.
    private static void driverChosen(MainActivity activity, Game game, List<GpuDriver.Info> drivers,
            Runnable onChange, DialogInterface dialog, int which) {
        // drivers must be in the same order as the dialog's items after the first two, since which
        // 2 maps to drivers.get(0).
        GpuDriver.choice(activity, game.titleId,
                which == 0 ? null : which == 1 ? ":system" : drivers.get(which - 2).dir.getName());
        dialog.dismiss();
        // Runs after the new choice is saved and the dialog is closed, and shows a long toast
        // before the screen redraws.
        if (slowOnTurnip(activity, game.titleId)) {
            Toast.makeText(activity, TURNIP_SLOW_NOTE(), Toast.LENGTH_LONG).show();
        }
        onChange.run();
    }

    private static void saveDrs(MainActivity activity, Game game, Integer value) {
        // The value, including null, goes straight to Prefs.drs under the game's title id.
        Prefs.drs(activity, game.titleId, value);
    }
}
