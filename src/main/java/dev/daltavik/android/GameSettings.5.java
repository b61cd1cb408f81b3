/*
 * Builds the per-game settings pieces: choice dialogs, a shader toggle, a motion slider, an
 * outdated-shader-library card, an overlay sheet and short summary texts. Every editor reads and
 * writes Prefs keyed by the game's titleId, then runs the caller's Runnable so the screen can
 * redraw with the new value. The static tab field is set by open just before the activity builds
 * the settings screen, so it must be assigned first.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Its fields are static, so they are shared by every game and every settings screen rather than
 * held per instance.
 */
final class GameSettings {

    /** The game whose render change still needs a restart note. */
    private static String renderNoteFor;

    /** Which tab is showing. */
    private static String tab = "performance";

    /**
     * Shows the phone's language followed by every entry of GameLanguage.NAMES, which must line up
     * one-to-one with GameLanguage.CODES.
     */
    public static void language(Activity activity, Game game, Runnable runnable) {
        String[] codes = GameLanguage.CODES;
        String[] items = new String[codes.length + 1];
        // First entry follows the phone's language.
        items[0] = GameLanguage.label(null, phoneTag());
        String[] names = GameLanguage.NAMES;
        System.arraycopy(names, 0, items, 1, names.length);
        String current = Prefs.gameLang(activity, game.titleId);
        // No stored code checks entry 0. A code found at index i checks entry i + 1. A stored code
        // not in CODES gives indexOf -1, which max turns into 0, so entry 1 is checked rather than
        // the phone entry.
        int checked = current == null ? 0 : Math.max(0, Arrays.asList(codes).indexOf(current)) + 1;
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_game_language), game.name))
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Entry 0 stores null, which reads back as following the phone; any other
                    // entry shifts back by one into CODES.
                    Prefs.gameLang(activity, game.titleId, which == 0 ? null : GameLanguage.CODES[which - 1]);
                    dialog.dismiss();
                    runnable.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static ShaderState.Off layerOff(Context context, File packDir, String titleId) {
        // Combines the game's layer-build flag, its environment and whether the temporary layer
        // folder under the pack can be written into one ShaderState result.
        return ShaderState.layerOff(titleId, Prefs.layerBuild(context, titleId), Prefs.gameEnv(context, titleId),
                ShaderLibs.layerWritable(packDir, ShaderLibs.tempOf(titleId)));
    }

    private static Ui.Setting layerSwitch(MainActivity activity, Game game, Runnable runnable) {
        // Flipping the switch saves the per-game flag at once and then reruns the caller's
        // refresh.
        return new Ui.Setting(activity, "\ud83d\udd28", Tx.s(R.string.game_shaders_while_playing), null)
                .toggle(activity, Prefs.layerBuild(activity, game.titleId), (button, checked) -> {
                    Prefs.layerBuild(activity, game.titleId, checked);
                    runnable.run();
                })
                .says(Tx.s(R.string.game_shaders_the_game_lacks_are_2), Tx.s(R.string.game_off_a_game_without_a_2));
    }

    private static void motionSens(MainActivity activity, Game game, Runnable runnable) {
        String title = Tx.s(R.string.game_motion_sensitivity);
        String subtitle = " \u00b7 " + game.name;
        String[] names = Prefs.MOTION_NAMES;
        // Passes the game's current step, the global step's name as the default label, and whether
        // the game has its own value; moving the slider saves only the per-game value.
        StepSlider.dialog(activity, title, subtitle, names, Prefs.motionSens(activity, game.titleId), "Slower", "Faster",
                names[Prefs.motionSens(activity)], Prefs.ownMotionSens(activity, game.titleId),
                value -> Prefs.motionSens(activity, game.titleId, value), runnable);
    }

    public static String neededText(File packDir, String titleId, ShaderState.Off off, boolean preparing) {
        Profile profile = Profile.of(titleId);
        int total;
        // A title with no Profile counts as needing zero shaders, which also feeds zero into the
        // minutes estimate.
        if (profile == null) {
            total = 0;
        } else {
            total = profile.shaderTotal;
        }
        return ShaderState.neededText(off, Pack.libraryOf(packDir) != null, preparing,
                Pack.deltaShaders(packDir, titleId), total, ShaderLibs.minutesText(total));
    }

    /** Card offering a newer shader library when the installed one is outdated. */
    private static void olderShadersRow(MainActivity activity, LinearLayout layout, Game game, Runnable runnable) {
        File packDir = new File(game.packDir);
        // The card appears only when the installed library has a problem, a playable or legacy
        // library still exists, and the user has not dismissed it under the same key that Not now
        // writes.
        if (Pack.libraryProblem(packDir, game.titleId) != null
                && (Pack.playableLibrary(packDir, game.titleId) != null
                        || Pack.legacyLibrary(packDir, game.titleId) != null)
                && !Prefs.shaderUpdateDismissed(activity, game.titleId, "35ab6d63d120")) {
            LinearLayout card = Ui.add(layout, Ui.card(activity), 12);
            card.setPadding(Ui.dp(activity, 14.0F), Ui.dp(activity, 12.0F), Ui.dp(activity, 14.0F),
                    Ui.dp(activity, 12.0F));
            String titleId = game.titleId;
            // Whether the shader layer fills the gaps decides both the card title and which body
            // text is shown below it.
            boolean shaderLayerFills = Pack.shaderLayerFills(packDir, titleId, Prefs.layerEnv(activity, titleId));
            card.addView(Ui.text(activity,
                    shaderLayerFills ? PrepareText.OLDER_LAYER_TITLE() : Tx.s(R.string.game_shaders_of_an_older_version),
                    14.0F, R.color.bn_text, 700));
            String text;
            if (shaderLayerFills) {
                String layerTitleId = game.titleId;
                text = PrepareText.olderLayerText(Pack.shaderUpdateOptional(packDir, layerTitleId,
                        Prefs.layerEnv(activity, layerTitleId)), false);
            } else {
                text = PrepareText.OLDER_NO_DUMP();
            }
            Ui.add(card, Ui.small(activity, text), 4).setTextSize(12.0F);
            LinearLayout buttons = Ui.add(card, Ui.row(activity), 8);
            buttons.addView(Ui.action(activity, 0, Tx.s(R.string.game_import_a_library), Ui.Kind.TONAL,
                    view -> PackUi.importLibraryPick(activity, game, runnable)), Ui.weight());
            // Both buttons take a weight so they share the row. The second also gets an 8dp start
            // margin so the two do not touch.
            ViewGroup.MarginLayoutParams params = Ui.weight();
            params.setMarginStart(Ui.dp(activity, 8.0F));
            buttons.addView(Ui.action(activity, 0, Tx.s(R.string.game_not_now), Ui.Kind.QUIET, view -> {
                // Stores the dismissal for this game and key, so the card stays hidden on the
                // redraw that follows.
                Prefs.dismissShaderUpdate(activity, game.titleId, "35ab6d63d120");
                runnable.run();
            }), params);
        }
    }

    public static void open(MainActivity activity, Game game) {
        // Must be set before gameSettings builds the screen. A title whose profile check returns
        // null opens on performance; any other result opens on saves.
        tab = Profile.missing(game.titleId, game.name) == null ? "performance" : "saves";
        activity.gameSettings(game);
    }

    public static String optionIcon(String option) {
        // Locale.ROOT keeps the uppercasing the same on every device language. RES is checked
        // first, so a name holding both RES and POOL gets the first icon. For example, "max_fps"
        // fails RES and POOL/MEM, matches FPS and gets the third icon.
        String upper = option.toUpperCase(Locale.ROOT);
        if (upper.contains("RES")) {
            return "\ud83d\udd2d";
        }
        if (!upper.contains("POOL") && !upper.contains("MEM")) {
            if (!upper.contains("FPS") && !upper.contains("RATE")) {
                return "\ud83c\udf9a\ufe0f";
            }
            return "\u23e9";
        }
        return "\ud83e\udde0";
    }

    private static void overlay(MainActivity activity, Game game, Runnable runnable) {
        String titleId = game.titleId;
        // The null titleId makes overlayValue summarise the shared setting, which is shown as the
        // default the game falls back to.
        ownSheet(activity, game, Tx.s(R.string.settings_overlay), Prefs.ownOverlay(activity, titleId),
                overlayValue(activity, null), sheet -> Overlay.rows(activity, sheet, null, titleId),
                () -> Prefs.overlayDefault(activity, titleId), runnable);
    }

    public static String overlayValue(Context context, String titleId) {
        // When the overlay is on, counts the enabled items; with 3 of 5 keys on, the text reports
        // 3 of 5.
        if (!Prefs.overlay(context, titleId)) {
            return Tx.s(R.string.game_off);
        }
        String[] keys = Prefs.OVERLAY_KEYS;
        int shown = 0;
        for (String key : keys) {
            if (Prefs.overlayItem(context, key, titleId)) {
                shown++;
            }
        }
        return Tx.s(R.string.home_on_n_of_m_items, shown, Prefs.OVERLAY_KEYS.length);
    }

    /** Single-choice dialog whose first entry falls back to the shared setting (reported as -1). */
    private static void ownChoice(MainActivity activity, Game game, String title, String[] options, int selected,
            String defaultLabel, IntConsumer consumer, Runnable runnable) {
        // Entry 0 labels the shared default, so a selected value of -1 checks entry 0 and a value
        // of 2 checks entry 3. The consumer gets which - 1, which is -1 for the default.
        String[] items = new String[options.length + 1];
        items[0] = Tx.s(R.string.game_default_settings_value, defaultLabel);
        System.arraycopy(options, 0, items, 1, options.length);
        new PadFocus.Builder(activity)
                .setTitle(title + " \u00b7 " + game.name)
                .setSingleChoiceItems(items, selected + 1, (dialog, which) -> {
                    consumer.accept(which - 1);
                    dialog.dismiss();
                    runnable.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * A value the game owns is shown plain; an inherited one is wrapped to say it comes from the
     * shared settings.
     */
    public static String ownLabel(boolean own, String label) {
        if (own) {
            return label;
        }
        return Tx.s(R.string.game_as_in_settings, label);
    }
}
