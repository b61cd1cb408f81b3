/*
 * Builds the aspect-ratio picker and its summary label for one game from the aspects its profile
 * offers. Both read the stored choice through Prefs and only honour it while the profile still
 * lists it.
 */
package dev.daltavik.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-game settings menu.
 */
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A game's settings screen: the tab bar, the sections of setting rows, and the
// recommended/custom switch.
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Per-game settings page and its dialogs. */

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

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Per-game settings: each row opens its own sheet. */
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/** Per-game settings screen. Phones get the tabs (Performance, Game,
    Saves, Storage); tablets get a split view with a persistent left nav
    of the same tabs next to the settings pane. */
final class GameSettings {

    private GameSettings() {
    }

    public static String TURNIP_SLOW_NOTE() {
        return Tx.s(R.string.game_turnip_slow_note);
    }

    /** The aspect-ratio picker: "as shipped" first, then every aspect the game's profile offers. */
    private static void aspect(MainActivity activity, Game game, Runnable runnable) {
        // Item 0 is the as-shipped default, so list index i appears at item i + 1.
        List<String> list = aspects(Profile.of(game.titleId));
        String[] items = new String[list.size() + 1];
        items[0] = Tx.s(R.string.game_16_9_as_shipped);
        for (int i = 0; i < list.size(); i++) {
            String aspect = list.get(i);
            items[i + 1] = "screen".equals(aspect)
                    ? "Screen shape (the picture fills the window; applies at the next start)"
                    : aspect + (Profile.of(game.titleId).aspectVariant(aspect) != null
                    ? Tx.s(R.string.game_aspect_native_laid_out, aspect) : Tx.s(R.string.game_aspect_3d_follows));
        }
        String current = Prefs.aspect(activity, game.titleId);
        // A stored aspect the profile no longer offers gives indexOf -1, which becomes 0 and
        // checks the default. With list ["21:9", "screen"] and a stored "screen", 1 + 1 = 2 is
        // checked.
        int checked = current == null ? 0 : Math.max(0, list.indexOf(current) + 1);
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_aspect_ratio), game.name))
                .setSingleChoiceItems(items, checked,
                        (di, which) -> onAspectPicked(activity, game, list, runnable, di, which))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static String aspectLabel(Context context, String titleId) {
        String aspect = Prefs.aspect(context, titleId);
        Profile profile = Profile.of(titleId);
        // An aspect the profile no longer lists falls through to the as-shipped label.
        if ("screen".equals(aspect) && aspects(profile).contains(aspect)) {
            return "Screen shape";
        }
        if (aspect != null && aspects(profile).contains(aspect)) {
            return aspect + (profile.aspectVariant(aspect) != null ? Tx.s(R.string.game_aspect_native)
                    : Tx.s(R.string.game_aspect_3d_view));
        }
        return "16:9 (as shipped)";
    }

    /**
     * The aspect ratios a profile offers: those named by its "name=W:H" variants, then its camera
     * aspects, then "screen" when the camera can follow the window or a screen variant exists.
     */
    public static List<String> aspects(Profile profile) {
        // A null profile yields an empty list, so the picker offers only the default.
        ArrayList<String> list = new ArrayList<>();
        if (profile != null) {
            // With "wide=21:9", eq is 4 and "21:9" is added. Entries with no '=' or a leading '='
            // are skipped.
            for (String variant : profile.variants.split(",")) {
                int eq = variant.indexOf('=');
                if (eq > 0) {
                    String value = variant.substring(eq + 1);
                    if (value.matches("[0-9]+:[0-9]+")) {
                        list.add(value);
                    }
                }
            }
            for (String camera : profile.cameraAspects.split(",")) {
                // Camera aspects already named by a variant are not added twice.
                if (camera.matches("[0-9]+:[0-9]+") && !list.contains(camera)) {
                    list.add(camera);
                }
            }
            // An empty cameraAspects splits to a single "" that fails the pattern, so "screen"
            // then depends only on a screen variant.
            if (!profile.cameraAspects.isEmpty() || profile.aspectVariant("screen") != null) {
                list.add("screen");
            }
        }
        return list;
    }

    /*
     * Builds one game's settings page into the given layout. It picks the tabs, adds the cards that
     * show on every tab, and then fills sections of setting rows from the game's stored preferences
     * and its profile. Static fields keep the open tab and the recommended/custom choice between
     * rebuilds, so a change that calls onChange redraws the page on the same tab. On the
     * Performance and Game tabs, rows that affect the recommendation are collected by key. A
     * late-bound adjust action then repaints the recommended card and marks those rows; it runs once
     * after every row exists, and again from the toggles that shift the recommendation. Saves and
     * storage are handed to the activity instead.
     */
    /** The open game tab: "performance", "game", "saves", "storage". */
    private static String tab = "performance";
    /** Whether the game in customFor keeps its own settings rather than the
     *  recommended ones. */
    private static boolean custom;
    /**
     * The title id that custom was last loaded for. build reloads custom from preferences only
     * when the id differs, so for the same game the in-memory choice survives every rebuild. While
     * it is still null it never equals a title id, so the first build always loads the stored
     * choice.
     */
    private static String customFor;

    /** A section of rows under a heading, with an optional note. */
    public static final class Section {
        /**
         * The list card that holds this section's rows. key, emoji, label and info are only stored
         * here; whoever lays out the section reads them.
         */
        final LinearLayout rows;
        final String key, emoji, label;
        /**
         * Row titles in the order they were added. Each is copied as text when the row is added,
         * so a later change to a row's title is not reflected here.
         */
        final List<String> titles = new ArrayList<>();
        /**
         * Optional note under the section; null means none. build sets it after construction and
         * may append to it later.
         */
        String info;

        public Section(MainActivity a, String key, String emoji, String label) {
            this.key = key;
            this.emoji = emoji;
            this.label = label;
            // The section creates and owns its card; rows go into it only through add.
            rows = Ui.listCard(a);
        }

        /**
         * Appends the row's view and records its title. It returns the same row, so a caller can
         * keep it for later changes, as the frame-rate cap row is kept.
         */
        public Ui.Setting add(Ui.Setting s) {
            rows.addView(s.view);
            titles.add(s.title.getText().toString());
            return s;
        }

        /**
         * Judged by the card's child count rather than by titles, so views added to rows directly
         * also count.
         */
        public boolean empty() {
            return rows.getChildCount() == 0;
        }
    }

    /** A game's own page, in tabs. */
    public static void build(MainActivity a, LinearLayout dlg, Game g,
                      Runnable onChange, Runnable reset) {
        String tid = g.titleId;
        if (!tid.equals(customFor)) {
            customFor = tid;
            // The getter overload reads the stored choice. The setter overload with a boolean,
            // used below, writes it.
            custom = Prefs.customPicked(a, tid);
        }
        // A width of 600dp or more counts as wide and gets the split layout; anything narrower
        // gets the top bar with the tab strip above the page.
        boolean tablet = a.getResources().getConfiguration().screenWidthDp >= 600;
        // Non-null when the game's profile lacks something. In that case only the saves and
        // storage tabs are offered and the text is shown as a note.
        String notes = Profile.missing(tid, g.name);

        // On a wide screen the tabs sit beside the page; on a phone, on top of it.
        String[] ids = notes == null
                ? new String[]{"performance", "game", "saves", "storage"}
                : new String[]{"saves", "storage"};
        // labels must stay parallel to ids index by index, because the tab strip reports a
        // position and ids turns it back into a tab id.
        String[] labels = notes == null
                ? new String[]{Tx.s(R.string.game_performance), Tx.s(R.string.game_game), Tx.s(R.string.game_saves), Tx.s(R.string.game_storage)}
                : new String[]{Tx.s(R.string.game_saves), Tx.s(R.string.game_storage)};
        // Snaps the remembered tab to one this page offers: indexOf gives -1 for an absent id, and
        // max turns that into 0. For example, with tab "game" and notes present, ids is
        // {"saves","storage"}, at becomes 0 and tab becomes "saves".
        int at = Math.max(0, Arrays.asList(ids).indexOf(tab));
        tab = ids[at];
        LinearLayout root;
        if (tablet) {
            // split builds the wide layout and returns the container that the rest of the page
            // fills.
            root = split(a, dlg, g, notes == null, ids, labels, at, reset);
        } else {
            // On a phone the page goes straight into dlg. Picking a tab stores its id in the
            // static field and rebuilds the page, so it opens on that tab; reset is the back arrow.
            root = dlg;
            topBar(a, dlg, g, notes == null, reset);
            Ui.add(dlg, Ui.tabs(a, labels, at,
                    inx -> { tab = ids[inx]; a.gameSettingsTop(); }), 4);
        }

        // What this game's profile is missing.
        if (notes != null) {
            // The missing-profile note goes first, above every card.
            Ui.add(root, Ui.small(a, notes), 12);
        }

        // Which build of the game Play starts - the base game or the
        // Switch 2 Edition.
        if (Edition.offered(g)) {
            // The edition card shows on every tab, ahead of the tab-specific content.
            LinearLayout ed = Ui.add(root, Ui.listCard(a), 12);
            boolean on = Edition.on(a, tid);
            // The value text reflects the state read at build time. The toggle stores the new
            // choice and then calls onChange, so the page is rebuilt and the text updated.
            ed.addView(new Ui.Setting(a, "\ud83c\udfae", Tx.s(R.string.game_switch_2_edition), null)
                    .value(on ? Tx.s(R.string.game_play_starts_the_switch_2)
                            : Tx.s(R.string.game_play_starts_the_switch_game))
                    .toggle(a, on, (s, v) -> {
                        Edition.set(a, tid, v);
                        onChange.run();
                    }).view);
        }

        // The shader update card also shows on every tab, because it comes before the tab check
        // below.
        shaderUpdateCard(a, root, g, onChange);

        // Saves and storage have a page of their own.
        if (!tab.equals("performance") && !tab.equals("game")) {
            // The boolean tells gameTab to show saves (true) or storage (false). Returning here
            // skips every setting row and the final adjust call.
            a.gameTab(root, g, tab.equals("saves"));
            return;
        }

        // The status chip shows on the Performance tab only.
        boolean perf = tab.equals("performance");
        if (perf) {
            // The chip text is worked out from the title id alone.
            Ui.add(root, Ui.statusChip(a, chipText(a, tid)), 12,
                    Ui.wrap());
        }
        // This note shows on both the Performance and Game tabs, under the chip where there is
        // one.
        Ui.add(root, Ui.small(a, Tx.s(R.string.game_for_this_game_only_default)),
                6).setPadding(Ui.dp(a, 4), 0,
                Ui.dp(a, 4), 0);
        // The tracked rows, by key, for the recommended card to mark.
        Map<String, Ui.Setting> rows = new HashMap<>();
        // adjust starts as a no-op, so toggles and the final call do nothing extra when no
        // recommended card is built. It sits in a one-element array so the lambdas below can
        // capture it before the card replaces its contents.
        Runnable[] adjust = {() -> {
        }};
        // The recommended card shows only where there is a recommendation.
        String said = Recommend.line(Prefs.recStates(a, tid),
                k -> Prefs.recValue(a, tid, k));
        // A null line means no recommendation: no card is built and adjust stays a no-op.
        if (said != null) {
            // On the Game tab the card goes into a detached layout and is never shown. adjust is
            // still wired, though, so the tracked rows on that tab still get marked.
            LinearLayout card = Ui.add(perf ? root : new LinearLayout(a),
                    Ui.card(a), 12);
            int p = Ui.dp(a, 14);
            card.setPadding(p, Ui.dp(a, 12), p, Ui.dp(a, 12));
            card.addView(Ui.text(a, Tx.s(R.string.game_recommended_for_this_phone),
                    15, R.color.bn_text, 700));

            // "Recommended" follows the settings picked for this phone;
            // "Custom" keeps the game's own.
            final Ui.Segmented[] seg = new Ui.Segmented[1];  // the dialog puts the choice back on cancel
            // Segment 0 is Recommended and 1 is Custom. It starts at 0, and adjust later moves it
            // to match custom. The one-element array lets the dialog handlers inside this
            // constructor's callback refer to the finished control.
            seg[0] = Ui.add(card, new Ui.Segmented(a,
                    new String[]{Tx.s(R.string.game_recommended), Tx.s(R.string.game_custom)}, 0,
                    idx -> {
                        // Picking Custom loses nothing, so it is stored and repainted without
                        // asking.
                        if (idx == 1) {
                            custom = true;
                            Prefs.customPicked(a, tid, true);
                            adjust[0].run();
                        } else if (Recommend.changedCount(Prefs.recStates(a, tid)) == 0) {
                            custom = false;  // nothing changed that would be lost
                            Prefs.customPicked(a, tid, false);
                            adjust[0].run();
                        } else {
                            // Going back to the recommended settings drops this
                            // game's own changes, so ask first.
                            new PadFocus.Builder(a)
                                    .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_use_recommended), g.name))
                                    .setMessage(Tx.s(R.string.game_the_settings_you_changed_for))
                                    .setPositiveButton(Tx.s(R.string.game_use_recommended), (x, y) -> {
                                        // Confirming forgets the game's recommended values and
                                        // clears custom. It rebuilds through onChange rather than
                                        // adjust, because any value on the page may differ.
                                        // Cancelling or dismissing picks Custom again, as a
                                        // tap on it would.
                                        Prefs.backToRecommended(a, tid);
                                        custom = false;
                                        Prefs.customPicked(a, tid, false);
                                        onChange.run();  // the whole set changed; rebuild
                                    })
                                    .setNegativeButton(Tx.s(R.string.common_cancel), (x, y) -> selectCustom(seg, x, y))
                                    .setOnCancelListener(x -> selectCustomOnCancel(seg, x))
                                    .show();
                        }
                    }), 10);
            // The recommendation line is only the first text. adjust, which always runs at the end
            // of build, replaces it with one of two fixed strings chosen by custom.
            TextView body = Ui.add(card, Ui.body(a, said), 8);
            body.setTextSize(14);

            // Starts empty; adjust fills it with the number of changed recommended settings and
            // leaves it empty at zero.
            TextView watching = Ui.add(card, Ui.small(a, ""),
                    2);
            // Reads recStates fresh on each run, so it reflects toggles made since the build. The
            // tracked toggles below call it so the segment, text, count and row marks stay in
            // step.
            adjust[0] = () -> {
                seg[0].set(custom ? 1 : 0);
                body.setText(custom
                        ? Tx.s(R.string.game_designed_for_this_phone_you)
                        : Tx.s(R.string.game_picked_for_this_phone_changes));
                int changed = Recommend.changedCount(Prefs.recStates(a, tid));
                // For example, three changed settings give the plural string for 3. Zero gives an
                // empty string, so the line takes no visible text.
                watching.setText(changed == 0 ? "" : Tx.n(R.plurals.common_n_set, changed, changed));
                // mark gets the map that track fills. Rows tracked after this card is built are
                // only marked when adjust runs again, which is why build ends by running it.
                Recommend.mark(rows, Prefs.recStates(a, tid), custom);
            };
        }

        // The settings come in sections.
        Section picture = new Section(a, "picture", "\uD83D\uDDBC\uFE0F", Tx.s(R.string.game_picture));
        Section speed = new Section(a, "speed", "\u23F1\uFE0F", Tx.s(R.string.game_speed));
        // Despite its variable name, this section holds the game options, cheats, mods, link play,
        // cover, language and time of day rows on the Game tab.
        Section cheats = new Section(a, "options", "\uD83C\uDF3F", Tx.s(R.string.game_game_options));
        Section device = new Section(a, "controls", "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_controls));
        Section lab = new Section(a, "advanced", "\uD83E\uDDEA", Tx.s(R.string.settings_advanced));
        // The picture and speed notes are always set here. The speed note may get more text
        // appended further down.
        picture.info = Tx.s(R.string.game_the_in_game_panel_changes_2);
        speed.info = Tx.s(R.string.game_the_in_game_panel_changes);
        // Game options that all wait for the next start say so.
        Profile pr = Profile.of(tid);
        // With no profile, or no option that takes effect live, the options section says its
        // changes wait for the next start.
        if (pr == null || pr.options.stream().noneMatch(o -> o.live)) {
            cheats.info = Tx.s(R.string.game_these_apply_at_the_next);
        }
        lab.info = Tx.s(R.string.game_for_testing_and_troubleshooting);

        // Resolution presets where the profile has them; otherwise the window
        // and the 3D scene each on a row of their own.
        List<ResPresets.Preset> resPresets = ResPresets.presets(pr);
        // Read once. A true value hides the advanced resolution split, the upscaler rows and
        // dynamic resolution.
        boolean simpleRes = Prefs.simpleRes(a, tid);
        if (!resPresets.isEmpty()) {
            // Read once and used both for the row's value and for deciding whether the advanced
            // sub-rows appear.
            final String pickedRes = Prefs.resolutionChoice(a, tid);
            // Tracked under "res_preset", so the recommended card can mark it.
            picture.add(track(rows, "res_preset", prepared(new Ui.Setting(a, "\uD83D\uDDBC\uFE0F",
                                    Tx.s(R.string.common_resolution), () -> presets(a, g, onChange)),
                            presetValue(a, g, resPresets, pickedRes, simpleRes))
                    .note("Window and 3D picture together; lower is faster and "
                            + "softer. In a running game the window changes at once, "
                            + "the 3D picture the next time the game starts.").chevron(a)));
            // The "advanced" choice sets the window and the 3D scene apart.
            if ("advanced".equals(pickedRes) && !simpleRes) {
                // The advanced choice adds the window and 3D scene as indented sub-rows under the
                // preset row, each only where the profile supports it.
                if (pr.hasResolution()) {
                    picture.add(new Ui.Setting(a, "\uD83E\uDE9F", Tx.s(R.string.game_window),
                            () -> resolution(a, g, onChange))
                            .value(windowLabel(a, tid)).chevron(a).sub());
                }
                if (!SceneRes.presets(pr).isEmpty()) {
                    picture.add(prepared(
                                    new Ui.Setting(a, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene),
                                            () -> scene(a, g, onChange)),
                                    sceneValue(a, g, SceneRes.presets(pr)))
                            .chevron(a).sub());
                }
            }
        } else {
            // Without presets, the window and the scene each get a top-level row instead. pr is
            // checked for null here before hasResolution is called.
            if (pr != null && pr.hasResolution()) {
                picture.add(new Ui.Setting(a, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.common_resolution),
                        () -> resolution(a, g, onChange))
                        .value(windowLabel(a, tid)).chevron(a));
            }
            if (!SceneRes.presets(pr).isEmpty()) {
                picture.add(prepared(
                                new Ui.Setting(a, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene),
                                        () -> scene(a, g, onChange)),
                                sceneValue(a, g, SceneRes.presets(pr)))
                        .chevron(a));
            }
        }
        // Games whose profile has render configuration get further picture rows from renderRows.
        if (pr != null && pr.renderCfg()) {
            renderRows(a, g, pr, picture, onChange);
        }
        // The upscaler rows, unless the game keeps the simple resolution choice.
        if (!simpleRes) {
            // The game decides which upscaler family its rows come from: the first branch or the
            // generic mode list below.
            if (Prefs.dlssGame(tid)) {
                // DLSS upscaling, and within it motion clarity, sharpness and
                // how the finished picture is scaled to the screen.
                int d = GameUpscaler.dlssMode(a, tid);
                // The stored mode d indexes both the names array and the checks below that choose
                // which sub-rows show.
                picture.add(track(rows, "upscaler", new Ui.Setting(a, "\uD83D\uDD0D", Tx.s(R.string.common_game_upscaler),
                                () -> dlssMode(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_dlss_modes)[d])).chevron(a)));
                // Motion clarity shows only for modes where showsClarity allows it, as a sub-row
                // of the upscaler.
                if (DlssTune.showsClarity(d)) {
                    picture.add(new Ui.Setting(a, "\uD83C\uDF00",
                                    Tx.s(R.string.game_motion_clarity), () -> clarity(a, g, onChange))
                            .value(dflt(GameUpscaler.ownClarity(a, tid),
                                    DlssTune.clarityName(GameUpscaler.clarity(a, tid)))).chevron(a).sub());
                }
                // Only modes that have something to sharpen offer sharpness.
                if (DlssTune.showsSharp(d)) {
                    picture.add(new Ui.Setting(a, "\u2728",
                                    DlssTune.sharpTitle(d), () -> dlssSharp(a, g, onChange))
                            .value(dflt(GameUpscaler.ownDlssSharp(a, tid),
                                    DlssTune.sharpName(GameUpscaler.dlssSharp(a, tid)))).chevron(a).sub());
                }
                // The stored screen scaling index picks both its label and whether screen
                // sharpness appears.
                int s = GameUpscaler.screen(a, tid);
                picture.add(new Ui.Setting(a, "\uD83D\uDCD0", Tx.s(R.string.common_screen_scaling),
                                () -> screenScale(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_screen_scale)[s])).chevron(a));
                if (DlssTune.showsScreenSharp(s)) {
                    picture.add(new Ui.Setting(a, "\u2728",
                                    Tx.s(R.string.common_screen_sharpness), () -> screenSharp(a, g, onChange))
                            .value(dflt(GameUpscaler.ownSharp(a, tid),
                                    GameUpscaler.sharpName(a, tid))).chevron(a).sub());
                }
            } else {
                // The generic mode index picks the label, and the same mode decides whether the
                // sharpness sub-row below appears.
                picture.add(track(rows, "upscaler", new Ui.Setting(a, "\uD83D\uDD0D", Tx.s(R.string.common_upscaler),
                                () -> upscaler(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a, tid)])).chevron(a)));
                // FSR sharpness, only while FSR does the scaling.
                if (GameUpscaler.mode(a, tid) == 2) {
                    picture.add(new Ui.Setting(a, "\u2728", Tx.s(R.string.common_fsr_sharpness),
                                    () -> sharpness(a, g, onChange))
                            .value(dflt(GameUpscaler.ownSharp(a, tid),
                                    GameUpscaler.sharpName(a, tid))).chevron(a).sub());
                }
            }
        }
        // ownLabel is given whether the game has its own value and the value's text. The boolean
        // stretch picks index 1 when true and 0 when false.
        picture.add(new Ui.Setting(a, "\uD83D\uDCFA", Tx.s(R.string.common_display),
                () -> display(a, g, onChange))
                .value(ownLabel(Prefs.ownStretch(a, tid),
                        Tx.arr(R.array.arr_display)[Prefs.stretch(a, tid) ? 1 : 0]))
                .chevron(a));
        // sizeIndex maps the stored picture size to a position in sizeNames.
        picture.add(new Ui.Setting(a, "\uD83D\uDD32", Tx.s(R.string.common_picture_size),
                        () -> choosePictureSize(a, g, tid, onChange, null))
                .value(ownLabel(Prefs.ownPictureSize(a, tid), sizeNames()[sizeIndex(Prefs.pictureSize(a, tid))]))
                .chevron(a));
        picture.add(new Ui.Setting(a, "\uD83D\uDC40", Tx.s(R.string.settings_overlay),
                        () -> overlay(a, g, onChange))
                .value(ownLabel(Prefs.ownOverlay(a, tid), overlayValue(a, tid)))
                .chevron(a));
        // The label shown while shaders build, where the shader layer covers the game.
        if (ShaderLibs.layerCovers(tid, null)) {
            // Shown only when the shader layer covers this game; the value indexes labelChoices by
            // the stored layer-label choice.
            picture.add(new Ui.Setting(a, "\uD83D\uDD28", Tx.s(R.string.settings_building_shaders_label),
                            () -> chooseLayerLabel(a, g, tid, onChange, null))
                    .value(ownLabel(Prefs.ownLayerLabel(a, tid),
                            Overlay.labelChoices()[Prefs.layerLabel(a, tid)])).chevron(a));
        }
        if (!aspects(pr).isEmpty()) {
            // Shown only when the profile offers aspect ratios.
            picture.add(new Ui.Setting(a, "\uD83D\uDD33", Tx.s(R.string.game_aspect_ratio),
                            () -> aspect(a, g, onChange))
                    .value(aspectLabel(a, tid)).chevron(a));
        }
        // A game that picks its own frame rate shows the cap as fixed.
        if (Prefs.limited(tid) || !Prefs.ownRate(a, tid)) {
            // The cap is editable when the game is limited or has no frame rate of its own, and it
            // is tracked under "fps_cap". The row is kept so a badge can be added next.
            Ui.Setting capRow = speed.add(track(rows, "fps_cap", new Ui.Setting(a, "\u23F1\uFE0F", Tx.s(R.string.common_frame_rate_cap),
                            () -> cap(a, g, onChange))
                    .value(capLabel(a, tid)).chevron(a)));
            // The present-only cap is experimental; say so.
            if (Prefs.limited(tid) && Prefs.presentOnly(tid)) {
                // speed.info is already non-null here, so appending extends its note rather than
                // producing a leading "null".
                capRow.badge(Tx.s(R.string.game_experimental));
                speed.info += " " + Prefs.PRESENT_ONLY_NOTE();
            }
        } else {
            // A game that sets its own rate gets a read-only row: no action, not clickable and
            // dimmed to 0.6.
            Ui.Setting review = speed.add(new Ui.Setting(a, "\u23F1\uFE0F", Tx.s(R.string.common_frame_rate_cap), null)
                    .value(Tx.s(R.string.game_this_game_picks_its_own)));
            review.view.setClickable(false);
            review.view.setAlpha(0.6f);
        }
        // Hold 60 fps, for games whose frame rate steps between 30 and 60.
        if (Prefs.steps(tid)) {
            // Tracked, so its toggle runs adjust and the recommended card recounts at once.
            Ui.Setting hold = new Ui.Setting(a, "\uD83C\uDFAF", Tx.s(R.string.game_hold_60_fps), null)
                    .toggle(a, Prefs.hold60(a, tid), (s, v) -> {
                        Prefs.hold60(a, tid, v);
                        adjust[0].run();
                    });
            hold.says(Tx.s(R.string.game_never_drops_to_30_less), Tx.s(R.string.game_drops_to_30_when_60));
            speed.add(track(rows, "hold60", hold));
        }
        if (Prefs.fullSpeed(tid)) {
            // Untracked: the toggle only stores the value and neither rebuilds the page nor runs
            // adjust.
            Ui.Setting dec = new Ui.Setting(a, "\uD83C\uDFC3", Tx.s(R.string.game_full_game_speed), null)
                    .toggle(a, Prefs.decouple(a, tid), (s, v) -> decoupleChanged(a, tid, s, v));
            dec.says(Tx.s(R.string.game_normal_speed_when_the_frame), Tx.s(R.string.game_slows_down_with_the_frame));
            speed.add(dec);
        }
        speed.add(new Ui.Setting(a, "\u2728", Tx.s(R.string.settings_frame_generation),
                        () -> frameGen(a, g, onChange))
                .value(ownLabel(Lsfg.own(a, tid), Lsfg.label(a, tid))).chevron(a));
        // Shown only for games that support dynamic resolution, and never with the simple
        // resolution choice.
        if (Prefs.drsGame(tid) && !simpleRes) {
            speed.add(track(rows, "drs", new Ui.Setting(a, "\uD83D\uDCCF",
                            Tx.s(R.string.common_dynamic_resolution), () -> drs(a, g, onChange))
                    .value(drsValue(Prefs.drs(a, tid))).chevron(a)));
        }
        // Stored directly on toggle; the page is not redrawn.
        speed.add(new Ui.Setting(a, "\uD83C\uDF21\uFE0F", Tx.s(R.string.game_keep_gpu_clock_up), null)
                .toggle(a, Prefs.keepGpuUp(a, tid), (s, v) -> keepGpuUpChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_keep_gpu_clock_up_on), Tx.s(R.string.game_keep_gpu_clock_up_off)));
        // Tracked under "driver"; the value is a short form of the chosen driver.
        speed.add(track(rows, "driver", new Ui.Setting(a, "\uD83C\uDFAE",
                        Tx.s(R.string.common_gpu_driver), () -> driver(a, g, onChange))
                .value(driverShort(a, tid)).chevron(a)));
        if (pr != null && pr.vegetationDetail) {
            // Shown only when the profile has vegetation detail; like the other tracked toggles it
            // runs adjust.
            Ui.Setting veg = new Ui.Setting(a, "\uD83C\uDF3F", Tx.s(R.string.game_full_vegetation), null)
                    .toggle(a, Prefs.fullVegetation(a, tid), (s, v) -> {
                        Prefs.fullVegetation(a, tid, v);
                        adjust[0].run();
                    });
            veg.says(Tx.s(R.string.game_all_grass_and_foliage), Tx.s(R.string.game_less_grass_and_foliage_less));
            cheats.add(track(rows, "vegetation", veg));
        }
        if (Prefs.skipLayersGame(tid)) {
            // Marked experimental and tracked under "skip_layers".
            Ui.Setting skip = new Ui.Setting(a, "\uD83D\uDE80", Tx.s(R.string.game_hidden_layers_off), null)
                    .toggle(a, Prefs.skipLayers(a, tid), (s, v) -> {
                        Prefs.skipLayers(a, tid, v);
                        adjust[0].run();
                    });
            skip.badge(Tx.s(R.string.game_experimental))
                    .says(Tx.s(R.string.game_skips_layers_drawn_over_later), Tx.s(R.string.game_draws_every_layer));
            cheats.add(track(rows, "skip_layers", skip));
        }
        if (pr != null && !pr.options.isEmpty()) {
            File install = g.packDir != null ? new File(g.packDir) : null;
            // Each option's row, by its env key.
            Map<String, Ui.Setting> bySwitch = new LinkedHashMap<>();
            // Shared by the refresh below and the option switches.
            boolean[] guarding = new boolean[1];
            // A one-element array, so each option's callback, built before the loop finishes,
            // reaches the same refresh.
            Runnable[] recheck = new Runnable[1];
            recheck[0] = () -> {
                // guarding is true when any independent option is on.
                guarding[0] = pr.options.stream().anyMatch(o -> !o.dependent() && Prefs.gameOption(a, tid, o.env));
                pr.options.forEach(o -> {
                    if (!o.dependent()) return;
                    Ui.Setting s = bySwitch.get(o.env);
                    // A dependent option is disabled only when no independent option is on and it
                    // is itself off. For example, with every independent option off, a dependent
                    // one that is on stays enabled so it can be turned off, while one that is off
                    // is greyed to 0.55.
                    boolean off = !guarding[0] && !Prefs.gameOption(a, tid, o.env);
                    s.toggle.setEnabled(!off);
                    s.view.setAlpha(off ? 0.55f : 1f);
                });
            };
            // Each option's row starts from its stored value. Its callback gets guarding, the
            // refresh and adjust, so toggling can update both the dependent rows and the
            // recommended card.
            for (Profile.Option o : pr.options) {
                Ui.Setting s = new Ui.Setting(a, optionIcon(o.env), o.label, null);
                Ui.Setting row = s.toggle(a, Prefs.gameOption(a, tid, o.env),
                        (sw, v) -> optionToggled(guarding, a, tid, o, recheck[0], adjust, sw, v));
                // LinkedHashMap keeps profile order. A repeated env keeps only the last row, and
                // recheck must not run until every dependent option has its entry.
                bySwitch.put(o.env, row);
                // Tracked as "option." plus the env key, so an option with env FOO is marked under
                // "option.FOO".
                cheats.add(track(rows, "option." + o.env, row));
            }
            // The first run sets every dependent row's enabled state before the page shows.
            recheck[0].run();
        }
        // Cheats, where the game has them.
        if (Prefs.cheatsGame(tid)) CheatsUi.rows(a, g, cheats::add, onChange);
        // Mods, where the profile allows them.
        if (Profile.of(tid) != null && Profile.of(tid).mods) {
            // Checked through a fresh profile lookup. ModsUi adds its row through the section's
            // add.
            ModsUi.row(a, g, cheats::add, onChange);
        }
        if (LinkPlay.has(tid)) {
            // Shown only for games with link play; the value comes from LinkPlay.
            cheats.add(new Ui.Setting(a, "\uD83D\uDD17", Tx.s(R.string.game_link_play),
                            () -> LinkPlay.dialog(a, g, onChange))
                    .value(LinkPlay.label(a, tid)).chevron(a));
        }
        // The game's cover picture.
        cheats.add(Covers.row(a, g, onChange));
        // The language the game runs in.
        cheats.add(new Ui.Setting(a, "\uD83C\uDF10", Tx.s(R.string.game_game_language),
                        () -> language(a, g, onChange))
                .value(GameLanguage.label(Prefs.gameLang(a, tid), phoneTag())).chevron(a));
        // The in-game time of day, for games that have one.
        if (pr != null && pr.timeOfDay) {
            // The time of day picker takes no game argument, only the activity and onChange.
            cheats.add(new Ui.Setting(a, "\uD83D\uDD52", Tx.s(R.string.common_time_of_day),
                            () -> TimeOfDay.dialog(a, onChange))
                    .value(TimeOfDay.label(a)).chevron(a));
        }

        // Controls.
        device.add(new Ui.Setting(a, "\uD83D\uDCF3", Tx.s(R.string.common_rumble),
                        () -> chooseRumble(a, g, tid, onChange, null))
                .value(ownLabel(Prefs.ownRumble(a, tid),
                        Prefs.rumble(a, tid) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off)))
                .chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDFAE", Tx.s(R.string.common_on_screen_controls),
                        () -> chooseTouchMode(a, g, tid, onChange, null))
                .value(ownLabel(TouchControls.ownMode(a, tid),
                        Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(a, tid)]))
                .chevron(a));
        // The rotation array is indexed 1 when auto rotation is on and 0 when it is off.
        device.add(new Ui.Setting(a, "\uD83D\uDD04", Tx.s(R.string.common_screen_rotation),
                        () -> chooseRotation(a, g, tid, onChange, null))
                .value(ownLabel(Prefs.ownRotationAuto(a, tid),
                        Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(a, tid) ? 1 : 0]))
                .chevron(a));
        // The stored panel choice indexes the panel names array directly.
        device.add(new Ui.Setting(a, "\uD83C\uDF9B\uFE0F", Tx.s(R.string.game_controller_panel),
                        () -> choosePanelPad(a, g, tid, onChange, null))
                .value(ownLabel(Prefs.ownPanelPad(a, tid), Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(a, tid)]))
                .chevron(a));
        device.add(new Ui.Setting(a, "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_button_mapping),
                        () -> PadMapUi.forGame(a, g, onChange))
                .value(PadMapUi.label(a, tid)).chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDFA8", Tx.s(R.string.settings_touch_look),
                        () -> touchLook(a, g, onChange))
                .value(ownLabel(TouchControls.ownLook(a, tid), touchLookValue(a, tid))).chevron(a));
        // MOTION_NAMES is indexed by the stored sensitivity, so the stored value must stay within
        // that array.
        device.add(new Ui.Setting(a, "\uD83C\uDFAF", Tx.s(R.string.game_motion_sensitivity),
                        () -> motionSens(a, g, onChange))
                .value(ownLabel(Prefs.ownMotionSens(a, tid), Prefs.MOTION_NAMES[Prefs.motionSens(a, tid)]))
                .note(Tx.s(R.string.game_how_far_the_phone_s)).chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDD70\uFE0F", Tx.s(R.string.game_xbox_button_labels),
                        () -> xbox(a, g, onChange))
                .value(Prefs.xboxLabel(Prefs.xboxButtons(a, tid))).chevron(a));

        // Diagnostics last.
        lab.add(new Ui.Setting(a, "\u23F2\uFE0F", Tx.s(R.string.game_gpu_timing),
                        () -> gpuTiming(a, g, onChange))
                .value(gpuTsLabel(a, tid))
                .note(Tx.s(R.string.game_what_the_game_s_gpu)).chevron(a));

        // The diagnostic toggles from here on only store their value. They are untracked, and they
        // neither redraw the page nor run adjust.
        lab.add(new Ui.Setting(a, "\uD83E\uDDE9", Tx.s(R.string.game_instanced_draws), null)
                .toggle(a, Prefs.instancedDraws(a, tid), (s, v) -> instancedDrawsChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_repeated_meshes_drawn_as_one), Tx.s(R.string.game_one_draw_per_mesh)));
        lab.add(new Ui.Setting(a, "\uD83E\uDDF1", Tx.s(R.string.game_classic_render_passes), null)
                .toggle(a, Prefs.classicPasses(a, tid), (s, v) -> classicPassesChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_less_cpu_a_pass_on), Tx.s(R.string.game_dynamic_rendering)));
        lab.add(new Ui.Setting(a, "\u26A1", Tx.s(R.string.game_fast_fp16_shader_math), null)
                .toggle(a, Prefs.fp16(a, tid), (s, v) -> fp16Changed(a, tid, s, v))
                .says(Tx.s(R.string.game_fp16_on_turnip_faster), Tx.s(R.string.game_fp16_default_precision)));
        lab.add(new Ui.Setting(a, "\uD83E\uDDF5", Tx.s(R.string.game_background_pipelines), null)
                .toggle(a, Prefs.psoAsync(a, tid), (s, v) -> psoAsyncChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_a_short_pop_in_not), Tx.s(R.string.game_made_when_first_drawn_may)));
        // The shader layer switch appears only where the layer covers the game, the same check as
        // its label row above.
        if (ShaderLibs.layerCovers(tid, null)) lab.add(layerSwitch(a, g, onChange));
        lab.add(new Ui.Setting(a, "\uD83D\uDCBE", Tx.s(R.string.game_ram_saver), null)
                .toggle(a, Prefs.ramSaver(a, tid), (s, v) -> ramSaverChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_texture_data_in_a_file), Tx.s(R.string.game_texture_data_in_compressed_ram)));
        lab.add(new Ui.Setting(a, "\uD83D\uDDDC\uFE0F", Tx.s(R.string.game_ram_saver_strong), null)
                .toggle(a, Prefs.ramSaverStrong(a, tid), (s, v) -> ramSaverStrongChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_ram_saver_strong_on), Tx.s(R.string.game_ram_saver_strong_off)));
        lab.add(new Ui.Setting(a, "\u26A1", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(a, Prefs.pinThreads(a, tid), (s, v) -> pinThreadsChanged(a, tid, s, v))
                .says(Tx.s(R.string.game_busy_threads_off_the_small), Tx.s(R.string.game_android_places_the_threads)));

        // The value text says whether the game comes back from the background paused or running.
        lab.add(new Ui.Setting(a, "\u23F8\uFE0F", Tx.s(R.string.game_pause_on_return),
                        () -> choosePauseOnReturn(a, g, tid, onChange, null))
                .value(ownLabel(Prefs.ownPauseOnReturn(a, tid),
                        Prefs.pauseOnReturn(a, tid)
                                ? Tx.s(R.string.game_back_from_the_background_paused)
                                : Tx.s(R.string.game_back_from_the_background_runs)))
                .chevron(a));
        // The full list of switches, searchable.
        Ui.Setting switches = new Ui.Setting(a, "\uD83D\uDEE0\uFE0F", Tx.s(R.string.game_advanced_switches), null)
                .chevron(a);
        // The row was built with no action, so the click handler is set on its view directly.
        switches.view.setOnClickListener(v -> openAdvanced(a, tid, g, onChange, v));
        // Zero switches set shows a search hint; otherwise the plural count, for example 4 set.
        switches.value(AdvancedSettings.count(a, tid) == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(a, tid), AdvancedSettings.count(a, tid)));
        lab.add(switches);
        // And free environment lines.
        String customEnv = Prefs.gameEnv(a, tid);
        // An empty value gives 0 without splitting. Otherwise the line count follows split, which
        // drops trailing empty strings: "A=1\nB=2\n" counts 2.
        int envLines = customEnv.isEmpty() ? 0 : customEnv.split("\n").length;
        // The value packs the count and the lines joined by spaces into one preview.
        lab.add(new Ui.Setting(a, "\uD83D\uDCDD", Tx.s(R.string.game_extra_environment),
                        () -> env(a, g, onChange))
                .value(envLines == 0 ? Tx.s(R.string.game_none)
                        : Tx.n(R.plurals.game_n_lines, envLines, envLines, customEnv.replace('\n', ' ')))
                .chevron(a));

        // The Performance tab holds picture, speed and advanced; the Game tab
        // the game options and controls. The reset button shows only without
        // the recommended card.
        Section[] sections = perf
                ? new Section[]{picture, speed, lab}
                : new Section[]{cheats, device};
        // The reset button is passed only when there is no recommendation; otherwise null. After
        // the sections are laid out, adjust runs once more so every tracked row is marked.
        column(a, root, sections, said == null ? Ui.button(a, Tx.s(R.string.game_reset_to_defaults), Ui.Kind.SOFT,
                () -> confirmReset(a, g, tid, onChange, null)) : null);
        // Paint the rows against the recommendation once they all exist.
        adjust[0].run();
    }


    /*
     * Builds a game's settings page and the pickers it opens, each of which writes one per-game
     * preference through Prefs, GpuDriver, GameUpscaler, Lsfg or Edition and then runs the caller's
     * after callback so the page can redraw. Most pickers share one layout rule: entry 0 stands for
     * "no own value" (recommended or default) and stores null, while later entries map to stored
     * values shifted by one or two places. Section collects setting rows and their titles, and column
     * lays the sections out, folding the "advanced" section behind a toggle row. The static tab and
     * custom fields are shared by every page, so they outlive a single game's page.
     */
    /**
     * Key of the open tab, kept across pages because it is static; selectTab changes it before
     * asking the activity to rebuild the page.
     */

    /** A heading plus the card its settings sit in. */

    // -- Caps -----------------------------------------------------------------------

    private static void cap(MainActivity activity, Game game, Runnable after) {
        // Paced games get a list built from PACE_CAPS, and all others get one built from FPS_CAPS;
        // each branch returns after showing its own dialog.
        if (Prefs.limited(game.titleId)) {
            // One extra slot at index 0 for the recommended or default entry.
            String[] caps = new String[Prefs.PACE_CAPS.length + 1];
            int profile = Prefs.profileLimit(game.titleId);
            Integer rec = Prefs.recCap(activity, game.titleId);
            // The first label prefers the recommended cap, then the profile's own limit when it is
            // above zero, then the global FPS cap turned into a pace.
            caps[0] = rec != null ? Tx.s(R.string.game_recommended_value, Prefs.paceLabel(rec))
                    : (profile > 0 ? Tx.s(R.string.game_default_this_games, Prefs.paceLabel(Prefs.paceOf(profile)))
                    : Tx.s(R.string.game_default_settings_value, Prefs.paceLabel(Prefs.paceOf(Prefs.fpsCap(activity)))));
            // checked stays at 0 unless the game has its own cap and that cap is one of PACE_CAPS;
            // a stored value outside the list also leaves entry 0 marked.
            int current = Prefs.paceCap(activity, game.titleId), checked = 0;
            for (int i = 0; i < Prefs.PACE_CAPS.length; i++) {
                caps[i + 1] = Prefs.paceLabel(Prefs.PACE_CAPS[i]);
                if (Prefs.ownFpsCap(activity, game.titleId) && Prefs.PACE_CAPS[i] == current) checked = i + 1;
            }
            new PadFocus.Builder(activity).setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), game.name))
                    .setSingleChoiceItems(caps, checked, (d, w) -> {
                        // Index w maps back to PACE_CAPS[w - 1]; for example, w = 2 stores
                        // PACE_CAPS[1], and w = 0 stores null so the game follows the default
                        // again.
                        Prefs.paceCap(activity, game.titleId, w == 0 ? null : Prefs.PACE_CAPS[w - 1]);
                        d.dismiss();
                        after.run();
                    }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        int n = Prefs.FPS_CAPS.length;
        // Two fixed entries come before the caps: index 0 is default or recommended, and index 1
        // is the uncapped value -1.
        String[] fps = new String[n + 2];
        Integer rec = Prefs.recCap(activity, game.titleId);
        fps[0] = firstLabel(rec != null ? MainActivity.capLabel(rec) : null, MainActivity.capLabel(Prefs.fpsCap(activity)));
        fps[1] = MainActivity.capLabel(-1);
        boolean ownFps = Prefs.ownFpsCap(activity, game.titleId);
        // A negative own cap marks entry 1; it is overridden only if a listed cap matches instead.
        int current = Prefs.fpsCap(activity, game.titleId), checked = ownFps && current < 0 ? 1 : 0;
        for (int i = 0; i < n; i++) {
            fps[i + 2] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
            if (ownFps && Prefs.FPS_CAPS[i] == current) checked = i + 2;
        }
        new PadFocus.Builder(activity).setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), game.name))
                .setSingleChoiceItems(fps, checked, (d, w) -> {
                    // Picking w = 1 stores -1, and w = 3 stores FPS_CAPS[1], because the list is
                    // shifted by two.
                    Prefs.fpsCap(activity, game.titleId, w == 0 ? null : w == 1 ? -1 : Prefs.FPS_CAPS[w - 2]);
                    d.dismiss();
                    after.run();
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static String capLabel(MainActivity activity, String titleId) {
        // Reads the same preference the matching branch of cap writes, so the page label agrees
        // with the dialog.
        return Prefs.limited(titleId) ? Prefs.paceLabel(Prefs.paceCap(activity, titleId))
                : MainActivity.capLabel(Prefs.fpsCap(activity, titleId));
    }

    public static String chipText(MainActivity activity, String titleId) {
        GpuDriver.Info driver = GpuDriver.selected(activity, titleId);
        // With a selected driver, the label gets an extra low-performance note when slowOnTurnip
        // holds; without one, the word comes from the stored ":system" facts.
        String gpu = driver != null ? driver.label() + (slowOnTurnip(activity, titleId) ? Tx.s(R.string.game_low_performance_here) : "")
                : Readiness.driverWord(Prefs.facts(activity, ":system"));
        // Falls back to a fixed system-driver string when no word could be derived.
        if (gpu == null) gpu = Tx.s(R.string.game_system_driver_2);
        // The GPU's name goes in front of the driver when it is known.
        String renderer = GpuGl.name();
        // Yields "renderer · driver" when GpuGl reports a name, otherwise only the driver text.
        return renderer != null ? renderer + " · " + gpu : gpu;
    }

    // -- Choices --------------------------------------------------------------------

    /** A settings picker whose first entry stands for the recommended or default value. */
    private static void choose(MainActivity activity, String title, String[] options, String firstLabel,
            boolean ownThis, int current, java.util.function.Consumer<Integer> set, Runnable after) {
        // Options move up one slot so that index 0 can hold firstLabel.
        String[] labels = new String[options.length + 1];
        labels[0] = firstLabel;
        System.arraycopy(options, 0, labels, 1, options.length);
        new PadFocus.Builder(activity).setTitle(title)
                .setSingleChoiceItems(labels, ownThis ? current + 1 : 0, (d, w) -> {
                    // Passes null for the first entry, otherwise the option's index in the
                    // original options array.
                    set.accept(w == 0 ? null : w - 1);
                    d.dismiss();
                    after.run();
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static void decorate(MainActivity activity, String titleId, Ui.Setting setting, Recommend.State state) {
        // The tag and its changed flag both come from the recommendation state.
        setting.tag(activity, Recommend.tag(state), state.changed());
        // A changed setting shows the recommended value's name as a note, and an unchanged one
        // passes null so that any earlier note is cleared.
        setting.note(state.changed()
                ? Tx.s(R.string.game_recommended_colon, Prefs.recName(activity, titleId, state.setting, state.recommended))
                : null);
    }

    public static String dflt(boolean own, String label) {
        return label;
    }

    // -- Upscaler -------------------------------------------------------------------


    private static void dlssMode(MainActivity activity, Game game, Runnable after) {
        String[] modes = Tx.arr(R.array.arr_dlss_modes);
        // The stored recommendation for "upscaler" is turned into a mode label through
        // Recommend.DLSS_MODES; when none results, firstLabel names the first DLSS mode as the
        // default.
        String rec = Prefs.rec(activity, game.titleId, "upscaler");
        choose(activity, Tx.s(R.string.game_title_for, Tx.s(R.string.common_game_upscaler), game.name), modes,
                firstLabel(recLabel(modes, Recommend.DLSS_MODES, rec), Tx.arr(R.array.arr_dlss_modes)[0]),
                GameUpscaler.ownDlssMode(activity, game.titleId), GameUpscaler.dlssMode(activity, game.titleId),
                v -> GameUpscaler.dlssMode(activity, game.titleId, v), after);
    }
    private static void dlssSharp(MainActivity activity, Game game, Runnable after) {
        // The title depends on the current DLSS mode, so it is read again each time the dialog
        // opens.
        StepSlider.dialog(activity, DlssTune.sharpTitle(GameUpscaler.dlssMode(activity, game.titleId)),
                " · " + game.name, DlssTune.sharpNames(), GameUpscaler.dlssSharp(activity, game.titleId),
                Tx.s(R.string.game_softer), Tx.s(R.string.game_sharper), DlssTune.sharpName(3),
                GameUpscaler.ownDlssSharp(activity, game.titleId), v -> GameUpscaler.dlssSharp(activity, game.titleId, v), after);
    }
    private static void clarity(MainActivity activity, Game game, Runnable after) {
        StepSlider.dialog(activity, Tx.s(R.string.game_motion_clarity), " · " + game.name, DlssTune.clarityNames(),
                GameUpscaler.clarity(activity, game.titleId), "Steady", "Clear", DlssTune.clarityName(2),
                GameUpscaler.ownClarity(activity, game.titleId), v -> GameUpscaler.clarity(activity, game.titleId, v), after);
    }

    /** Extra environment variables for this game. */
    private static void env(MainActivity activity, Game game, Runnable after) {
        // Free text, several lines long, in monospace with suggestions off, so the variables are
        // typed exactly as they are stored.
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setMinLines(4);
        field.setTypeface(Typeface.MONOSPACE);
        field.setTextSize(13);
        field.setHint("DM_WATCH_STALL=25");
        // Starts from the stored text, so Save overwrites the whole block.
        field.setText(Prefs.gameEnv(activity, game.titleId));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.small(activity, Tx.s(R.string.game_extra_env_explain, game.name)));
        Ui.add(box, field, 8);
        Ui.sheet(activity, Tx.s(R.string.game_title_for, Tx.s(R.string.game_extra_environment), game.name), box)
                .setPositiveButton(Tx.s(R.string.game_save), (d, w) -> {
                    Prefs.gameEnv(activity, game.titleId, field.getText().toString());
                    after.run();
                })
                .setNeutralButton(Tx.s(R.string.game_clear), (d, w) -> {
                    // Clear stores an empty string instead of removing the key, and it runs after
                    // just as Save does.
                    Prefs.gameEnv(activity, game.titleId, "");
                    after.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Which installed GPU driver this game uses. */
    private static void driver(MainActivity activity, Game game, Runnable after) {
        List<GpuDriver.Info> installed = GpuDriver.installed(activity);
        // The global driver choice, not this game's, names the default entry.
        GpuDriver.Info pick = GpuDriver.selected(activity);
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        String recDriver = Prefs.recommendedDriver(activity, game.titleId);
        // When a recommended driver exists it labels entry 0, and ":system" is shown under the
        // name "system".
        labels.add(recDriver != null
                ? Tx.s(R.string.game_recommended_value, Prefs.recName(activity, game.titleId, "driver",
                        ":system".equals(recDriver) ? "system" : recDriver))
                : Tx.s(R.string.game_default_main_screens, pick == null ? Tx.s(R.string.common_system) : pick.label()));
        labels.add(Tx.s(R.string.game_system_the_phone_s_own));
        String current = GpuDriver.choice(activity, game.titleId);
        // A stored driver that matches no installed directory leaves entry 0 checked.
        int checked = current == null ? 0 : ":system".equals(current) ? 1 : 0;
        for (int i = 0; i < installed.size(); i++) {
            labels.add(installed.get(i).label());
            // Installed drivers are matched by directory name and sit at index i + 2, behind the
            // default and system entries.
            if (current != null && installed.get(i).dir.getName().equals(current)) checked = i + 2;
        }
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_gpu_driver), game.name))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (d, w) -> {
                    // This reverses the layout: 0 clears the choice, 1 stores ":system", and w
                    // from 2 up stores the directory name of installed.get(w - 2).
                    String pick2 = w == 0 ? null : w == 1 ? ":system"
                            : installed.get(w - 2).dir.getName();
                    GpuDriver.choice(activity, game.titleId, pick2);
                    d.dismiss();
                    after.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Short label of the driver this game uses. */
    public static String driverShort(MainActivity activity, String titleId) {
        GpuDriver.Info pick = GpuDriver.selected(activity, titleId);
        // With no selected driver this reports the system label.
        return pick == null ? Tx.s(R.string.common_system) : pick.label();
    }

    /** Stored values of the GPU timestamp methods, in list order after the default entry. */
    static final String[] GPU_TS = {"segment", "submission"};

    private static void gpuTiming(MainActivity activity, Game game, Runnable after) {
        Profile p = Profile.of(game.titleId);
        // The default entry names the profile's method, or "submission" when the game has no
        // profile.
        String[] names = {Tx.s(R.string.game_game_default_name, gpuTsName(p == null ? "submission" : p.gpuTs)),
                Tx.s(R.string.game_per_segment), Tx.s(R.string.game_per_submission)};
        String g = Prefs.gpuTs(activity, game.titleId);
        // null maps to entry 0; a stored value missing from GPU_TS makes indexOf return -1, which
        // Math.max lifts to 0, so it shows as entry 1.
        int current = g == null ? 0 : Math.max(0, Arrays.asList(GPU_TS).indexOf(g)) + 1;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // A one-slot holder lets the listener dismiss a dialog that only exists after show
        // returns.
        AlertDialog[] dialog = new AlertDialog[1];
        box.addView(Ui.small(activity, Tx.s(R.string.game_gpu_timing_explain)));
        RadioGroup group = new RadioGroup(activity);
        // Button ids run from 1: the default entry, then one per GPU_TS value.
        for (int i = 0; i < 3; i++) {
            RadioButton button = new RadioButton(activity);
            button.setText(names[i]);
            button.setId(i + 1);
            group.addView(button);
        }
        // Ids start at 1, so entry index current is checked through id current + 1. This happens
        // before the listener is set, so showing the sheet saves nothing.
        group.check(current + 1);
        group.setOnCheckedChangeListener((grp, id) -> {
            // id 1 clears the value; id 2 stores GPU_TS[0] and id 3 stores GPU_TS[1].
            Prefs.gpuTs(activity, game.titleId, id <= 1 ? null : GPU_TS[id - 2]);
            dialog[0].dismiss();
            after.run();
        });
        Ui.add(box, group, 8);
        dialog[0] = Ui.sheet(activity, Tx.s(R.string.game_title_for, Tx.s(R.string.game_gpu_timing), game.name), box)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static String gpuTsLabel(MainActivity activity, String titleId) {
        String g = Prefs.gpuTs(activity, titleId);
        Profile p = Profile.of(titleId);
        // An own value is named directly, and otherwise the profile's method is shown as the game
        // default.
        return g != null ? gpuTsName(g)
                : Tx.s(R.string.game_game_default_dot, gpuTsName(p == null ? "submission" : p.gpuTs));
    }

    private static String gpuTsName(String g) {
        // Only "segment" gets its own name; every other value, including unknown ones, reads as
        // per submission.
        return g.equals("segment") ? "Per segment" : "Per submission";
    }

    private static void frameGen(MainActivity activity, Game game, Runnable after) {
        String tid = game.titleId;
        // The own flag, the global frame-generation label, a filler for the sheet's body and a
        // reset that clears the own flag are all handed to ownSheet.
        ownSheet(activity, game, Tx.s(R.string.settings_frame_generation), Lsfg.own(activity, tid),
                Lsfg.label(activity, null), box -> Lsfg.fill(activity, tid, box), () -> Lsfg.own(activity, tid, false), after);
    }

    public static int indexOfPct(int pct) {
        // Returns the first matching index, or -1 when pct is not one of Profile.RENDER_PCTS.
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++) if (Profile.RENDER_PCTS[i] == pct) return i;
        return -1;
    }

    private static void display(MainActivity activity, Game game, Runnable after) {
        boolean own = Prefs.ownStretch(activity, game.titleId);
        // Without an own stretch value, -1 is passed as the current index; the default label comes
        // from the global stretch setting.
        ownChoice(activity, game, Tx.s(R.string.common_display), Tx.arr(R.array.arr_display), own ? (Prefs.stretch(activity, game.titleId) ? 1 : 0) : -1,
                Tx.arr(R.array.arr_display)[Prefs.stretch(activity) ? 1 : 0],
                v -> saveStretch(activity, game, v), after);
    }

    public static String drsValue(int p) {
        // Zero or below reads as off; any other p indexes DRS_NAMES directly, so it has to be a
        // valid index.
        return p <= 0 ? Tx.s(R.string.game_off) : Tx.s(R.string.game_drs_between, Prefs.DRS_NAMES[p]);
    }
    private static void drs(MainActivity activity, Game game, Runnable after) {
        // The default label is the global DRS level's name, unless a recommendation maps through
        // Recommend.DRS_VALUES to a name.
        DrsSlider.dialog(activity, " · " + game.name, Prefs.drs(activity, game.titleId),
                firstLabel(recLabel(Prefs.DRS_NAMES, Recommend.DRS_VALUES, Prefs.rec(activity, game.titleId, "drs")),
                        Prefs.DRS_NAMES[Prefs.drs(activity)]),
                Prefs.ownDrs(activity, game.titleId), v ->
                        Prefs.drs(activity, game.titleId, v), after);
    }

    // -- Sections ------------------------------------------------------------------

    private static void column(MainActivity activity, LinearLayout out, Section[] sections, View file) {
        for (Section s : sections) {
            // Sections without rows get no heading at all.
            if (s.empty()) continue;
            if (!s.key.equals("advanced")) {
                // Ordinary sections show a heading, the card and an optional info line, with no
                // toggle.
                Ui.add(out, Ui.section(activity, s.label), 20);
                Ui.add(out, s.rows, 6);
                if (s.info != null) info(activity, out, s.info);
                continue;
            }
            // The advanced section gets a clickable header row holding the title, a count and a
            // chevron.
            LinearLayout row = Ui.row(activity);
            row.setMinimumHeight(Ui.dp(activity, 44));
            row.setBackground(Ui.ripple(activity, Ui.round(0, Ui.dp(activity, 12), 0, 0)));
            row.addView(Ui.section(activity, s.label), Ui.weight());
            TextView value = Ui.text(activity, "", 13, R.color.bn_accent, 700);
            value.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 4), 0);
            row.addView(value);
            ImageView chev = new ImageView(activity);
            chev.setImageDrawable(Ui.icon(activity, R.drawable.ic_chevron, R.color.bn_accent));
            chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chev, new LinearLayout.LayoutParams(Ui.dp(activity, 20), Ui.dp(activity, 20)));
            row.setClickable(true);
            row.setFocusable(true);
            Ui.add(out, row, 12);
            // The summary line lists every recorded title, for example "… Driver, Env." for two
            // rows, and is shown only while the section is collapsed.
            TextView read = info(activity, out, s.info + " " + String.join(", ", s.titles) + ".");
            Ui.add(out, s.rows, 6);

            final Section section = s;
            // Toggles the section between collapsed and open; it starts collapsed.
            Runnable refresh = () -> {
                // Whether the section opens is decided by the card's current visibility, so each
                // call flips it.
                boolean open = section.rows.getVisibility() != View.VISIBLE;
                section.rows.setVisibility(open ? View.VISIBLE : View.GONE);
                read.setVisibility(open ? View.GONE : View.VISIBLE);
                // A collapsed section shows its row count, for example "5", and an open one shows
                // none.
                value.setText(open ? "" : String.valueOf(section.titles.size()));
                chev.setRotation(open ? 90 : 0);
                row.setActivated(open);
            };
            row.setOnClickListener(v -> refresh.run());
            // The card starts out visible, so this first call collapses the section, shows the
            // summary and sets the count.
            refresh.run();
        }
        // The optional file view always comes last, below every section.
        if (file != null) Ui.add(out, file, 20, Ui.wrap());
    }

    private static TextView info(MainActivity activity, LinearLayout out, String text) {
        TextView t = Ui.small(activity, text);
        // The added view is returned so that column can show or hide it later.
        TextView tv = Ui.add(out, t, 6);
        tv.setTextSize(12);
        tv.setPadding(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0);
        return tv;
    }

    /** "Recommended (X)" or "Default (X)" for the first option. */
    private static String firstLabel(String rec, String dflt) {
        // A non-null rec always wins; dflt is used only when rec is null.
        return rec != null ? Tx.s(R.string.game_recommended_value, rec) : Tx.s(R.string.game_default_settings_value, dflt);
    }

    private static void onAspectPicked(MainActivity activity, Game game, java.util.List<String> ratios,
                                    Runnable after, DialogInterface d, int which) {
        // Entry 0 clears the game's ratio, and any other entry stores ratios[which - 1].
        Prefs.aspect(activity, game.titleId, which == 0 ? null : ratios.get(which - 1));
        d.dismiss();
        after.run();
    }

    /** Keeps the Advanced preset picked while the game's profile has presets. */
    private static void keepAdvanced(MainActivity activity, Game game) {
        // Only profiles with at least one preset get the "advanced" preset written.
        if (!ResPresets.presets(Profile.of(game.titleId)).isEmpty()) {
            Prefs.resPreset(activity, game.titleId, "advanced");
        }
    }

    private static void noop() { }

    // -- Bodies of the page's dialog and tab callbacks ---------------------------------
    private static String cardName(MainActivity activity, String titleId, String key, String old) { return Prefs.recCardName(activity, titleId, key, old); }
    private static String cardNameOther(MainActivity activity, String titleId, String key, String old) { return Prefs.recCardName(activity, titleId, key, old); }
    /**
     * Stores the chosen tab key globally, then has the activity rebuild the page from the top.
     */
    private static void selectTab(String[] tabs, MainActivity activity, int i) { tab = tabs[i]; activity.gameSettingsTop(); }

    private static void resetToRecommended(MainActivity activity, String titleId, Runnable after, DialogInterface d, int w) {
        // Clears the game back to its recommendations and resets the shared custom flag before
        // redrawing.
        Prefs.backToRecommended(activity, titleId);
        custom = false;
        after.run();
    }

    /**
     * Both the button and the cancel path move the segmented control back to index 1; the one-slot
     * array lets these bodies reach a control created elsewhere.
     */
    private static void selectCustom(Ui.Segmented[] seg, DialogInterface d, int w) { seg[0].select(1); }
    private static void selectCustomOnCancel(Ui.Segmented[] seg, DialogInterface d) { seg[0].select(1); }
    private static void setEdition(MainActivity activity, String titleId, Runnable after, CompoundButton button, boolean on) {
        // The edition flag is stored first, so the redraw in after sees the new state.
        Edition.set(activity, titleId, on);
        after.run();
    }

    /*
     * Builds the per-game settings screen out of sections of rows. It also provides the handlers
     * behind each row: openers that route a click to a dialog method, choice savers that turn a dialog
     * index into a per-game preference, and switch listeners. A negative index or item 0 clears the
     * per-game value so the global one applies again. Two static flags are shared by every call:
     * advancedOpen, which toggleAdvanced flips before onChange redraws, and custom, which
     * refreshRecommendations sets. Switch listeners save first and then run refresh[0]. The refreshing
     * flag keeps them from writing while refreshOptions sets switches from code.
     */
    /** Whether the advanced sections show their rows. */
    private static boolean advancedOpen;
    /** Whether the player has moved away from the recommended values. */

    /** One card of rows under a section head; keeps the row titles for the folded summary. */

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

    /** The recommended value of one setting, as the recommended card's line names it. */
    private static String recommendedLabel(MainActivity a, String gameId, String setting) {
        return Prefs.recValue(a, gameId, setting);
    }

    /**
     * An option switch on the game page: stores the option, then the dependent rows (recheck,
     * which also works out guarding again) and the recommended card (adjust) follow it.
     */
    private static void optionToggled(boolean[] guarding, MainActivity a, String gameId, Profile.Option option,
            Runnable recheck, Runnable[] adjust, CompoundButton button, boolean checked) {
        Prefs.gameOption(a, gameId, option.env, checked);
        recheck.run();
        adjust[0].run();
    }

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

    /*
     * Builds the per-game settings pieces: choice dialogs, a shader toggle, a motion slider, an
     * outdated-shader-library card, an overlay sheet and short summary texts. Every editor reads and
     * writes Prefs keyed by the game's titleId, then runs the caller's Runnable so the screen can
     * redraw with the new value. The static tab field is set by open just before the activity builds
     * the settings screen, so it must be assigned first.
     */

    /** The game whose render change still needs a restart note. */
    private static String renderNoteFor;

    /** Which tab is showing. */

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

    /** Undoes the SWITCH case of layerOff: the game's layer-build flag goes back on. */
    public static void layerOn(Context context, File packDir, String titleId) {
        Prefs.layerBuild(context, titleId, true);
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

    /*
     * Builds the per-game settings screens: titled row groups, and sheets for resolution presets, the
     * window, the 3D scene, screen scaling and sharpness, the render options and a live shader check
     * card. Each sheet stores its choice through Prefs, ModeDialogs or GameUpscaler, usually calls
     * ModeDialogs.applyLive, then runs the caller's changed or done Runnable so the caller can rebuild
     * its rows. The static renderNoteFor carries a one-shot restart note from a render change to the
     * next renderRows call for that same game. Pack scene data is read from packDir on demand, and a
     * failed read counts as no scenes rather than an error.
     */

    /** Game whose next render section shows the restart note. */

    /** A titled group of setting rows; remembers the row titles it holds. */

    /** Sheet for a per-game override: a note on top, then the body; the neutral
     *  button resets to the Settings default. */
    private static void ownSheet(MainActivity a, Game g, String label, boolean own, String defaultsName,
                                 Consumer<LinearLayout> body, Runnable reset, Runnable dismissed) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The top note depends on own: either the own-settings note, or a note saying the game
        // follows the Settings value named by defaultsName.
        Ui.add(box, Ui.small(a, own ? Tx.s(R.string.game_own_settings_note) : Tx.s(R.string.game_own_follows_settings, defaultsName)), 0);
        // The body is filled after the note so the note always stays first in the box.
        body.accept(box);
        // Done has no listener and only closes the sheet; the neutral button runs reset, and
        // because every close fires the dismiss listener, dismissed also runs after reset.
        Ui.sheet(a, Tx.s(R.string.game_title_for, label, g.name), box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setNeutralButton(Tx.s(R.string.game_use_settings_default), (d, w) -> reset.run())
                .setOnDismissListener(d -> dismissed.run())
                .show();
    }

    private static Map<String, String> packScenes(Game g) {
        // A game without packDir gives no directory and so an empty scene map.
        File packDir = g.packDir != null ? new File(g.packDir) : null;
        try {
            // Any IOException or RuntimeException from Pack.read also yields an empty map, so
            // callers never see a read failure.
            return packDir != null ? Pack.read(packDir).scenes : Collections.emptyMap();
        } catch (IOException | RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    /** The device's language tag. */
    public static String phoneTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /** Moves a "needs prepare again" tail out of the value into the row's status. */
    private static Ui.Setting prepared(Ui.Setting s, String value) {
        String tag = Tx.s(R.string.game_needs_prepare_again_tail);
        // If value ends with the tail text, the tail is cut off the shown value and the row gets
        // the "makes this" status; otherwise the value is shown whole and the status is cleared
        // with null.
        boolean need = value.endsWith(tag);
        s.value(need ? value.substring(0, value.length() - tag.length()) : value);
        return s.status(need ? Tx.s(R.string.game_needs_prepare_again_makes_this) : null);
    }

    private static String presetValue(MainActivity a, Game g, List<ResPresets.Preset> presets, String id, boolean adv) {
        // The "advanced" id never looks up a preset: adv picks the fixed English text, otherwise
        // the localized advanced label is used.
        if ("advanced".equals(id))
            return adv ? "Custom setup (window and 3D scene set apart)" : Tx.s(R.string.game_advanced_window_and_3d_scene);
        ResPresets.Preset p = ResPresets.of(presets, id);
        // An id that matches no preset shows as an empty value.
        if (p == null) return "";
        String lbl = ResPresets.label(presets, id);
        File packDir = g.packDir != null ? new File(g.packDir) : null;
        // Only overlay presets can get the tail, and only when SceneRes.overlay finds nothing for
        // the pack's scenes; prepared can later move that tail into the row's status.
        return p.overlay() && SceneRes.overlay(packScenes(g), packDir, p.id) == null
                ? lbl + Tx.s(R.string.game_needs_prepare_again_tail) : lbl;
    }

    /** The resolution sheet: one radio row per preset, plus the advanced row. */
    private static void presets(MainActivity a, Game g, Runnable changed) {
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(g.titleId));
        // With no presets the sheet never opens, so changed never runs.
        if (presets.isEmpty()) return;
        Map<String, String> scenes = packScenes(g);
        File packDir = g.packDir != null ? new File(g.packDir) : null;
        // rec is the recommended preset id, which itemText uses to mark that row.
        String rec = Prefs.rec(a, g.titleId, "res_preset");
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The listener needs the dialog, but the dialog is only created at the end; the one-slot
        // array lets the lambda read it once it is set.
        final android.app.AlertDialog[] holder = new android.app.AlertDialog[1];
        // The advanced row is the list's last row; in simple mode it is hidden.
        boolean hideAdv = Prefs.simpleRes(a, g.titleId);

        box.addView(Ui.small(a,
                "Window and 3D picture together; lower is faster and softer. In a running game the window "
                + "changes at once, the 3D picture the next time the game starts. " + Tx.s(R.string.game_window_note_tail)));
        RadioGroup group = new RadioGroup(a);
        // Radio ids are positions plus one, so with 3 presets the ids are 1, 2 and 3 and the
        // advanced row is 4.
        int advIndex = presets.size() + 1;
        // In simple mode the loop ends at presets.size() - 1, so the advanced row is never
        // created.
        for (int pos = 0; pos <= (hideAdv ? presets.size() - 1 : presets.size()); pos++) {
            RadioButton rb = new RadioButton(a);
            if (pos < presets.size()) {
                ResPresets.Preset p = presets.get(pos);
                boolean need = p.overlay() && SceneRes.overlay(scenes, packDir, p.id) == null;
                rb.setText(ResPresets.itemText(p, pos == 0, p.id.equals(rec))
                        + (need ? Tx.s(R.string.game_needs_prepare_again) : ""));
            } else
                rb.setText(Tx.s(R.string.game_advanced_for_testers_nwindow_and));
            rb.setId(pos + 1);
            group.addView(rb);
        }
        String curId = Prefs.resolutionChoice(a, g.titleId);
        ResPresets.Preset cur = ResPresets.of(presets, curId);
        // This check runs before the listener is set, so it saves nothing and cannot touch
        // holder[0] while it is still null. If the current choice is no preset and the advanced
        // row is hidden, no row is checked.
        if (cur != null) group.check(presets.indexOf(cur) + 1);
        else if (!hideAdv) group.check(advIndex);
        // A click applies at once; there is no confirm button.
        group.setOnCheckedChangeListener((rg, id) -> presetPicked(a, g, presets, holder, changed, id));
        Ui.add(box, group, 8);
        // Cancel only closes the sheet; each click has already been saved and applied.
        holder[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_resolution), g.name), box)
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A row of the resolution sheet was checked: id n is presets.get(n - 1), a larger id the advanced row. */
    private static void presetPicked(MainActivity a, Game g, List<ResPresets.Preset> presets,
            android.app.AlertDialog[] holder, Runnable changed, int id) {
            // Ids up to presets.size() map to presets.get(id - 1); the only larger id is the
            // advanced row, which gives null.
            ResPresets.Preset sel = id <= presets.size() ? presets.get(id - 1) : null;
            if (sel != null) {
                // If syncPreset returns false while the sheet is no longer showing, the listener
                // stops before applying live or running changed.
                if (!ModeDialogs.syncPreset(a, g, sel) && !holder[0].isShowing()) return;
            } else {
                // The advanced row saves the game's stored advanced resolution; it stops early
                // only when the sheet is no longer showing.
                ModeDialogs.saveAdvanced(a, g, Prefs.advRes(a, g.titleId));
                if (!holder[0].isShowing()) return;
            }
            ModeDialogs.applyLive(a, g);
            changed.run();
    }

    /** A single-choice dialog; a click hands the picked position on. */
    private static void radio(MainActivity a, String title, String[] items, int checked,
                              java.util.function.IntConsumer onPick) {
        // checked picks the pre-selected position; a click passes its position to onPick and, as
        // with any single-choice AlertDialog, does not close the dialog.
        new AlertDialog.Builder(a).setTitle(title)
            .setSingleChoiceItems(items, checked, (d, pos) -> onPick.accept(pos))
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A recommendation's stored id back in its label; null when the id is unknown. */
    private static String recLabel(String[] labels, String[] ids, String id) {
        int pos = Recommend.index(ids, id);
        // Guards both a negative index and one past the end of labels, which happens when ids is
        // longer than labels.
        return pos >= 0 && pos < labels.length ? labels[pos] : null;
    }

    /** Render rows: output, upscaling, graphics. A changed value for this game
     * puts the restart note into section.info. */
    private static void renderRows(MainActivity a, Game g, Profile p, Section inSect, Runnable applied) {
        String gameId = g.titleId;
        // r is read once here; every picker below starts from it and done compares against it to
        // find a change.
        Profile.Render r = Prefs.render(a, p, gameId);
        RenderLabels labels = new RenderLabels(a);
        String[] outIds = p.renderOutputs();
        String[] outLabels = new String[outIds.length];
        String[] pctNames = new String[Profile.RENDER_PCTS.length];
        // outLabels[i] labels outIds[i]; pctNames[i] in the next line labels RENDER_PCTS[i] in the
        // same way.
        for (int i = 0; i < outIds.length; i++) outLabels[i] = labels.out(p, outIds[i]);
        for (int i = 0; i < pctNames.length; i++) pctNames[i] = labels.pct(Profile.RENDER_PCTS[i]);
        // Saves the picked render; a change marks this game for the restart note.
        Consumer<Profile.Render> done = picked -> renderPicked(p, r, a, gameId, applied, picked);

        // If r.out is not among outIds, indexOf gives -1 and the dialog opens with no item
        // checked.
        inSect.add(new Ui.Setting(a, "🖼️", labels.resTitle,
                v -> radio(a, Tx.s(R.string.game_title_for, labels.resTitle, g.name), outLabels,
                        Arrays.asList(outIds).indexOf(r.out),
                        idx -> done.accept(new Profile.Render(outIds[idx], r.pct, r.quality))))
                .value(labels.out(p, r.out)).chevron(a));

        // A negative result is clamped to 0, so the row then shows pctNames[0] and the picker
        // starts there.
        int pctIdx = Math.max(0, indexOfPct(r.pct));
        inSect.add(new Ui.Setting(a, "🔍", labels.upscaleTitle,
                view -> pickUpscale(a, labels, g, pctNames, pctIdx, done, r, view)).value(pctNames[pctIdx]).chevron(a));

        // Quality true maps to position 0 and false to position 1; picking position 0 stores
        // quality true, keeping r's output and percentage.
        inSect.add(new Ui.Setting(a, "✨", labels.gfxTitle,
                v -> radio(a, Tx.s(R.string.game_title_for, labels.gfxTitle, g.name), labels.gfx, r.quality ? 0 : 1,
                        idx -> done.accept(new Profile.Render(r.out, r.pct, idx == 0))))
                .value(labels.gfx[r.quality ? 0 : 1]).chevron(a));

        // The restart note is shown once, right after the change.
        if (gameId.equals(renderNoteFor)) {
            // The note goes in front of any info already set, joined by one space.
            inSect.info = inSect.info == null ? labels.restartNote : labels.restartNote + " " + inSect.info;
            // Clearing it means the note shows on the first rebuild after the change and not
            // again.
            renderNoteFor = null;
        }
    }

    /** Saves a picked render for the game; r is the render the rows were built from. */
    private static void renderPicked(Profile p, Profile.Render r, MainActivity a, String gameId, Runnable applied,
            Profile.Render picked) {
            // The pick is always saved; the restart note and applied only happen when applied is
            // not null.
            Prefs.render(a, gameId, picked);
            if (applied != null) {
                // Picking the same output, percentage and quality as r saves and runs applied but
                // sets no note; changing any one of the three marks this game.
                if (!picked.out.equals(r.out) || picked.pct != r.pct || picked.quality != r.quality)
                    renderNoteFor = gameId;
                applied.run();
            }
    }

    /** The upscaling sheet for a render, with the percentage names worked out here. */
    private static void upscaleSheet(MainActivity a, RenderLabels labels, Game g, Profile.Render r,
            Consumer<Profile.Render> done, View view) {
        String[] pctNames = new String[Profile.RENDER_PCTS.length];
        for (int i = 0; i < pctNames.length; i++) pctNames[i] = labels.pct(Profile.RENDER_PCTS[i]);
        pickUpscale(a, labels, g, pctNames, Math.max(0, indexOfPct(r.pct)), done, r, view);
    }

    /** The upscaling row's sheet: the picked percentage keeps the render's output and quality. */
    private static void pickUpscale(MainActivity a, RenderLabels labels, Game g, String[] pctNames, int pctIdx,
            Consumer<Profile.Render> done, Profile.Render r, View view) {
        radio(a, Tx.s(R.string.game_title_for, labels.upscaleTitle, g.name), pctNames, pctIdx,
                idx -> done.accept(new Profile.Render(r.out, Profile.RENDER_PCTS[idx], r.quality)));
    }

    /** Sheet: which window the core opens for this game; games with fixed
     * modes show those modes instead. */
    private static void resolution(MainActivity a, Game g, Runnable changed) {
        Profile p = Profile.of(g.titleId);
        String[] modes = p != null ? p.modes() : null;
        // Games with fixed modes get exactly two rows, modeLabel(0) and modeLabel(1), and a pick
        // saves modes[pos].
        if (modes != null) {
            new PadFocus.Builder(a).setTitle(windowTitle(g) + " · " + g.name)
                .setSingleChoiceItems(new String[]{p.modeLabel(0), p.modeLabel(1)},
                    p.modeOf(Prefs.gameWindow(a, g.titleId)), (d, pos) -> {
                        ModeDialogs.saveMode(a, g, modes[pos]);
                        keepAdvanced(a, g);
                        ModeDialogs.applyLive(a, g);
                        changed.run();
                        // A single-choice click does not close the dialog, so it is dismissed here
                        // after saving.
                        d.dismiss();
                    })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        // Row 0's label names the window the Settings default would give this game.
        String defName = Tx.s(R.string.game_default_value, Prefs.windowName(Prefs.defaultWindow(a, g.titleId), false));
        Profile prof = Profile.of(g.titleId);
        // One slot more than WINDOWS for the default row, so names[i + 1] labels WINDOWS[i].
        String[] names = new String[Prefs.WINDOWS.length + 1];
        names[0] = defName;
        // Without a profile, the plain WINDOW_NAMES entry is used.
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
            names[i + 1] = prof != null
                ? prof.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                : Prefs.WINDOW_NAMES[i];
        // Row 0 is the default; an own window selects its row.
        int sel = Prefs.ownWindow(a, g.titleId)
               ? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.gameWindow(a, g.titleId))) + 1 : 0;

        // If the own window is not in WINDOWS, indexOf gives -1, which is clamped to 0, so the
        // first window row, position 1, is checked.
        new PadFocus.Builder(a).setTitle(windowTitle(g) + " · " + g.name)
            .setSingleChoiceItems(names, sel, (d, pos) -> {
                // Position 0 removes the game's own window so it follows the default; any other
                // position stores WINDOWS[pos - 1].
                if (pos == 0) {
                    Prefs.unsetWindow(a, g.titleId);
                } else {
                    Prefs.gameWindow(a, g.titleId, Prefs.WINDOWS[pos - 1]);
                }
                keepAdvanced(a, g);
                ModeDialogs.applyLive(a, g);
                changed.run();
                d.dismiss();
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Sheet: the game's 3D scene — its own default or one of the scene presets. */
    private static void scene(MainActivity a, Game g, Runnable changed) {
        List<SceneRes.Preset> presets = SceneRes.presets(Profile.of(g.titleId));
        if (presets.isEmpty()) return;
        // labels[0] is the game's own default, so preset i sits at labels[i + 1].
        String[] labels = new String[presets.size() + 1];
        labels[0] = Tx.s(R.string.game_game_default_its_own_dynamic);
        for (int i = 0; i < presets.size(); i++) labels[i + 1] = presets.get(i).label;
        // cur is null when the stored id matches no preset, and then the default row is checked.
        SceneRes.Preset cur = SceneRes.of(presets, Prefs.sceneRes(a, g.titleId));

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        final android.app.AlertDialog[] holder = new android.app.AlertDialog[1];
        // The explanation depends on whether all presets are plain arguments.
        boolean allArgs = presets.stream().allMatch(SceneRes.Preset::arg);
        box.addView(Ui.small(a, allArgs
                ? Tx.s(R.string.game_scene_args_explain)
                : Tx.s(R.string.game_scene_overlay_explain)));
        RadioGroup group = new RadioGroup(a);
        for (int i = 0; i < labels.length; i++) {
            RadioButton rb = new RadioButton(a);
            rb.setText(labels[i]);
            // The default row gets id 1 and preset i gets id i + 2.
            rb.setId(i + 1);
            group.addView(rb);
        }
        // As in presets, checking before the listener is set avoids saving and reading holder[0]
        // while it is still null.
        group.check(cur != null ? presets.indexOf(cur) + 2 : 1);
        group.setOnCheckedChangeListener((rg, id) -> scenePicked(a, g, presets, holder, changed, id));
        Ui.add(box, group, 8);
        holder[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.game_3d_scene), g.name), box)
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** A row of the 3D scene sheet was checked: id 1 is the game's own default, id n + 2 presets.get(n). */
    private static void scenePicked(MainActivity a, Game g, List<SceneRes.Preset> presets,
            android.app.AlertDialog[] holder, Runnable changed, int id) {
            // Id 1 passes null to syncScene, which stands for the game's own default; id 3 passes
            // presets.get(1).
            SceneRes.Preset sel = id >= 2 ? presets.get(id - 2) : null;
            // A false result from syncScene while the sheet is no longer showing ends the listener
            // without applying live or running changed.
            if (!ModeDialogs.syncScene(a, g, sel) && !holder[0].isShowing()) return;
            ModeDialogs.applyLive(a, g);
            changed.run();
    }

    /** The scene row's value; an overlay scene not yet prepared gets the "needs prepare" tail. */
    private static String sceneValue(MainActivity a, Game g, List<SceneRes.Preset> presets) {
        String id = Prefs.sceneRes(a, g.titleId);
        String text = SceneRes.label(presets, id);
        SceneRes.Preset p = SceneRes.of(presets, id);
        // Argument presets never get the tail; only a non-argument preset is checked against the
        // pack.
        if (p != null && !p.arg()) {
            File packDir = g.packDir != null ? new File(g.packDir) : null;
            // Unlike presetValue, this call also passes the preset list to SceneRes.overlay.
            if (SceneRes.overlay(presets, packScenes(g), packDir, id) == null)
                text += Tx.s(R.string.game_needs_prepare_again_tail);
        }
        return text;
    }

    /** Sheet: the screen scaling for this game, with the Settings default as fallback. */
    private static void screenScale(MainActivity a, Game g, Runnable changed) {
        // The default label reads arr_screen_scale at the index that screenDefault gives for this
        // game.
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_scaling), g.name),
                Tx.arr(R.array.arr_screen_scale), Tx.s(R.string.game_default_value,
                        Tx.arr(R.array.arr_screen_scale)[GameUpscaler.screenDefault(a, g.titleId)]),
                GameUpscaler.ownScreen(a, g.titleId), GameUpscaler.screen(a, g.titleId),
                sel -> { GameUpscaler.screen(a, g.titleId, sel);
                         ModeDialogs.applyLive(a, g); },
                changed);
    }

    private static void screenSharp(MainActivity a, Game g, Runnable changed) {
        // The default label comes from the global sharpness value, while the checked row comes
        // from the per-game sharpness index.
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_sharpness), g.name),
                Tx.arr(R.array.arr_fsr_sharp), firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))),
                GameUpscaler.ownSharp(a, g.titleId), GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)),
                sel -> { GameUpscaler.sharp(a, g.titleId, sel == null ? null : GameUpscaler.SHARPS[sel]);
                         ModeDialogs.applyLive(a, g); },
                changed);
    }

    /** The live shader check card: sample state, progress and a skip button.
     * Refreshes every 2 s while attached; when sampling ends or changes, the
     * caller's rebuild runs. */
    private static void shaderCheckCard(MainActivity a, LinearLayout box, Game g, Runnable done) {
        // Unlike the other pack reads here, there is no null check, so this card needs a game with
        // packDir set; new File(null) throws.
        File pack = new File(g.packDir);
        LinearLayout card = Ui.add(box, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        card.addView(Ui.text(a, Tx.s(R.string.game_check_title), 14.0f, R.color.bn_text, 700));
        Ondevice.SampleView v = Ondevice.sampleView(pack);
        TextView state = Ui.small(a, v != null ? v.text : "");
        Ui.add(card, state, 4).setTextSize(12.0f);
        TextView log = Ui.small(a, v != null ? v.detail : "");
        Ui.add(card, log, 2).setTextSize(12.0f);
        // The detail line takes no space while it is empty.
        log.setVisibility(log.getText().length() == 0 ? View.GONE : View.VISIBLE);
        // Progress out of 1000; indeterminate while running without progress yet.
        android.widget.ProgressBar progress = Ui.progress(a);
        // Bar values run from 0 to 1000.
        progress.setMax(1000);
        Ui.add(card, progress, 8, new LinearLayout.LayoutParams(-1, Ui.dp(a, 8)));
        Ui.add(card, Ui.small(a, Tx.s(R.string.game_check_text)), 8)
                .setTextSize(12.0f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(a, 8);
        // Skip records the skip for this pack, then runs done so the caller rebuilds without the
        // card.
        card.addView(Ui.action(a, 0, Tx.s(R.string.game_check_skip), Ui.Kind.QUIET,
                button -> { ModeDialogs.skipCheck(a, pack); done.run(); }), bp);

        // The signature at build time lets tick notice when another sample run has replaced this
        // one.
        String sig = Ondevice.sampleSignature();
        // A one-slot array so the attach listener can switch ticking on and off for tick to read.
        boolean[] on = {true};
        Runnable tick = new Runnable() {
            @Override public void run() {
                // A tick that fires after detaching, or after the flag was cleared, does nothing
                // and does not repost.
                if (!on[0] || !card.isAttachedToWindow()) return;
                // Refreshing and reposting go on only while the signature is unchanged and the
                // pack is still sampling; anything else runs done once and stops.
                if (Ondevice.sampleSignature().equals(sig) && Ondevice.sampling(pack)) {
                    Ondevice.SampleView fv = Ondevice.sampleView(pack);
                    if (fv != null) {
                        state.setText(fv.text);
                        log.setText(fv.detail);
                        log.setVisibility(fv.detail.isEmpty() ? View.GONE : View.VISIBLE);
                        // The bar spins only while the run is going and no progress has been
                        // reported yet.
                        progress.setIndeterminate(fv.running && fv.bar == 0);
                        progress.setProgress(fv.bar);
                    }
                    // The tick reposts itself, so refreshes come every 2000 ms for as long as the
                    // two checks hold.
                    card.postDelayed(this, 2000);
                } else done.run();  // sampling ended or was replaced: rebuild
            }
        };
        // Ticking only starts when the card is attached, first after 2000 ms, and every detach
        // removes the pending tick, so no refresh runs for a card that is off screen.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { on[0] = true; card.postDelayed(tick, 2000); }
            @Override public void onViewDetachedFromWindow(View view) { on[0] = false; card.removeCallbacks(tick); }
        });
        // Sets the first progress from the snapshot taken at build time; later values come from
        // tick.
        if (v != null) {
            progress.setIndeterminate(v.running && v.bar == 0);
            progress.setProgress(v.bar);
        }
    }

    /** Runs the skipped shader check now: the skip is dropped and the dump's pack is queued again. */
    private static void shaderCheck(MainActivity a, Game g, Runnable changed) {
        Ondevice.sampleAgain(a, new File(g.gameDir), new File(g.packDir), g.titleId);
        changed.run();
    }

    private static void shaderCheckSkippedRow(MainActivity a, LinearLayout box, Game g, Runnable changed) {
        // A one-row list whose row opens shaderCheck with the same changed callback.
        LinearLayout list = Ui.listCard(a);
        list.addView(new Ui.Setting(a, "🔎", Tx.s(R.string.game_check_skipped_title),
                v -> shaderCheck(a, g, changed))
                .value(Tx.s(R.string.game_check_skipped_text))
                .chevron(a).view);
        Ui.add(box, list, 8);
    }

    /*
     * Builds the parts of a per-game settings screen and wires each setting to its preference store.
     * The shader card comes from a chain of pack checks where the first match adds its row and
     * returns. Dialogs for shaders, upscaler, sharpness, touch look and the button label swap save
     * their choice and then run the caller's `reopen` Runnable, which is the only way the screen shows
     * the change. On tablets, `split` puts a tab rail and `topBar` above a pane from
     * `MainActivity.newPane`. The static `tab` holds the remembered tab between screens and `stepTab`
     * moves it. `Section` collects rows into one list card and keeps their titles.
     */
    /** the last-open tab */

    /** Titles that run slowly on a Mesa (Turnip) driver. */
    private static final java.util.Set<String> TURNIP_SLOW =
            java.util.Collections.singleton("0400486024DEC000");


    /** Adds the row or card that matches the game's shader state. */
    private static void shaderUpdateCard(MainActivity a, LinearLayout cl, Game cg,
            Runnable reopen) {
        // Needs a profile and a game that is still reachable.
        if (Profile.of(cg.titleId) == null
                || !(PickedNup.is(a, cg.gameDir) || new File(cg.gameDir).exists())) return;
        // While on-device sampling runs for the pack, the check card replaces every other shader
        // row. Each later check returns once it adds a row, so the order of these checks sets
        // which card wins.
        if (Ondevice.sampling(new File(cg.packDir))) { shaderCheckCard(a, cl, cg, reopen); return; }
        // Shaders built while playing outrank the "shaders needed" card. The check uses the layer
        // environment saved in Prefs for this title.
        if (Pack.shadersOnDemand(new File(cg.packDir), cg.titleId,
                Prefs.layerEnv(a, cg.titleId))) {
            shadersOnDemandRow(a, cl, cg, reopen);
            return;
        }
        // Reached only when the on-demand check failed. `shadersNeeded` also returns false on an
        // unreadable pack, so that case falls through to the checks below.
        if (shadersNeeded(new File(cg.packDir), cg.titleId)) {
            shadersNeededRow(a, cl, cg, reopen);
            return;
        }
        if (Pack.shaderLayerFills(new File(cg.packDir), cg.titleId,
                Prefs.layerEnv(a, cg.titleId))) {
            shadersOnDemandRow(a, cl, cg, reopen);
            return;
        }
        // A game directory that `Pack.isDump` rejects only gets the older-shaders row, so the
        // update card below is built only for dumps.
        if (!Pack.isDump(new File(cg.gameDir))) {
            olderShadersRow(a, cl, cg, reopen);
            return;
        }
        // Without an available update nothing more is added, not even the skipped-check row.
        if (!Pack.shaderUpdateAvailable(new File(cg.packDir), cg.titleId)) return;
        // The skipped sample check row goes above the update card.
        if (Pack.isDump(new File(cg.gameDir)) && Ondevice.sampleSkipHolds(new File(cg.packDir))
                && Pack.sampledKeepCandidate(new File(cg.packDir), cg.titleId,
                    Prefs.layerEnv(a, cg.titleId)) != null)
            shaderCheckSkippedRow(a, cl, cg, reopen);
        // `optional` changes the body text only through `PrepareText.olderLayerText`.
        File shadersDir = new File(cg.packDir);
        boolean optional = Pack.shaderUpdateOptional(shadersDir, cg.titleId,
                Prefs.layerEnv(a, cg.titleId));
        // A "Not now" stored for this title under this fixed key hides the card. The Not now
        // button below writes the same key, so the two strings must stay equal.
        if (Prefs.shaderUpdateDismissed(a, cg.titleId, "35ab6d63d120")) return;
        // The 12 is the gap above the card, and the padding is 14 dp at the sides and 12 dp at the
        // top and bottom.
        LinearLayout card = Ui.add(cl, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12),
                Ui.dp(a, 14), Ui.dp(a, 12));
        boolean older = Pack.shaderLayerFills(new File(cg.packDir), cg.titleId,
                Prefs.layerEnv(a, cg.titleId));
        card.addView(Ui.text(a, older ? PrepareText.OLDER_LAYER_TITLE()
                : Tx.s(R.string.game_shaders_can_be_updated), 14, R.color.bn_text, 700));
        Ui.add(card, Ui.small(a, older
                ? PrepareText.olderLayerText(optional, true)
                : Tx.s(R.string.game_older_shaders_update_text)), 4)
                .setTextSize(12);
        // A vertical column so the two actions stack at full width; -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        LinearLayout col = Ui.add(card, new LinearLayout(a), 8);
        col.setOrientation(LinearLayout.VERTICAL);
        // Update shaders starts the shader job for the game (MainActivity.updateShaders).
        col.addView(Ui.action(a, 0,
                Tx.s(R.string.game_update_shaders), Ui.Kind.TONAL, v ->
                new MainActivityTask(a, cg, 8).run()),
                new LinearLayout.LayoutParams(-1, -2));
        // Gives a 6 dp gap between the update button and Not now.
        LinearLayout.LayoutParams nnu = new LinearLayout.LayoutParams(-1, -2);
        nnu.topMargin = Ui.dp(a, 6);
        col.addView(Ui.action(a, 0,
                Tx.s(R.string.game_not_now), Ui.Kind.QUIET, v -> {
                // Stores the dismissal before `reopen` rebuilds the screen, so the rebuilt screen
                // passes the check above and leaves the card out.
                Prefs.dismissShaderUpdate(a, cg.titleId, "35ab6d63d120");
                reopen.run(); // immediate hide
        }), nnu);
    }

    /** The Shaders dialog: building while playing, building everything
        (when offered) and importing a library. */
    private static void shadersDialog(MainActivity a, Game g, boolean full,
            Runnable reopen) {
        // Read once when the dialog opens. The first item's label, the message and the toast text
        // all reflect this value.
        boolean live = Prefs.layerBuild(a, g.titleId);
        Profile pr = Profile.of(g.titleId);
        // Item positions depend on `full`. With full, the list is [while playing, build all,
        // import], so 2 means import. Without it, the list is [while playing, import], so 1 means
        // import. The click handler below relies on this order.
        java.util.ArrayList<String> opts = new java.util.ArrayList<>();
        opts.add(live ? Tx.s(R.string.game_shaders_while_playing_on_turn)
                : Tx.s(R.string.game_shaders_while_playing_off_turn));
        // A title with no profile passes 0 shader total to `ShaderLibs.minutes`.
        if (full) opts.add(PrepareText.buildAllLabel(
                ShaderLibs.minutes(pr != null ? pr.shaderTotal : 0)));
        opts.add(Tx.s(R.string.game_import_a_library));
        // In the handler, index 0 only shows a toast. Index 1 builds everything only when `full`
        // is set. Any other index opens the library import picker.
        // The message goes in the sheet's view: a dialog's message would hide its list.
        Ui.sheet(a, Tx.s(R.string.game_shaders), Ui.body(a, live ? Tx.s(R.string.game_shaders_the_game_lacks_are)
                        : Tx.s(R.string.game_off_a_game_without_a)))
                .setItems(opts.toArray(new String[0]),
                        (d, which) -> shaderItem(a, g, full, reopen, live, which))
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** One item of the shaders dialog, by its position in the list shadersDialog builds. */
    private static void shaderItem(MainActivity a, Game g, boolean full, Runnable reopen, boolean live, int which) {
                        if (which == 0)
                            Ui.toast(a, live ? Tx.s(R.string.game_your_shaders_build_today)
                                    : Tx.s(R.string.game_this_builds_your_shaders));
                        else if (full && which == 1)
                            ShaderLibs.buildAll(a, g.titleId);
                        else PackUi.importLibraryPick(a, g, reopen);
    }

    /**
     * True only when the pack reports a library problem and either holds its own library or has
     * neither a playable nor a legacy library. An unfinished module or an IOException gives false,
     * which sends the caller on to its later checks.
     */
    private static boolean shadersNeeded(File pack, String titleId) {
        try { if (Pack.read(pack).unfinishedModule() != null) return false; }
        catch (IOException e) { return false; }
        if (Pack.libraryProblem(pack, titleId) == null) return false;
        // `&&` binds tighter than `||`, so this is libraryOf != null OR (no playable AND no legacy
        // library).
        return Pack.libraryOf(pack) != null
                || Pack.playableLibrary(pack, titleId) == null
                && Pack.legacyLibrary(pack, titleId) == null;
    }

    /** Card for a game without a usable shader library: explanation,
        the layer switch when it applies, and prepare / import actions. */
    private static void shadersNeededRow(MainActivity a, LinearLayout cl, Game g,
            Runnable reopen) {
        File shadersDir = new File(g.packDir);
        // Whether the game is a dump decides whether a Prepare button appears and how the import
        // button is styled.
        boolean dump = Pack.isDump(new File(g.gameDir));
        // The layer state drives both the body text and whether the layer switch is shown.
        ShaderState.Off off = layerOff(a, shadersDir, g.titleId);
        LinearLayout card = Ui.add(cl, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12),
                Ui.dp(a, 14), Ui.dp(a, 12));
        card.addView(Ui.text(a,
                Tx.s(R.string.game_shaders_needed), 14, R.color.bn_text, 700));
        Ui.add(card, Ui.small(a,
                neededText(shadersDir, g.titleId, off, dump)), 4)
                .setTextSize(12);
        // The switch appears only when the state is SWITCH and the pack has no library of its own.
        if (off == ShaderState.Off.SWITCH && Pack.libraryOf(shadersDir) == null) {
            LinearLayout sw = Ui.add(card, Ui.listCard(a), 8);
            sw.addView(layerSwitch(a, g, reopen).view);
        }
        LinearLayout row = Ui.add(card, Ui.row(a), 8);
        // Only dumps get Prepare; it starts the shader job (MainActivity.prepareShaders).
        if (dump) row.addView(Ui.action(a, 0,
                Tx.s(R.string.common_prepare_shaders), Ui.Kind.TONAL,
                    new GameSettings$$ExternalSyntheticLambda19(a, g, 3)), Ui.weight());
        ViewGroup.MarginLayoutParams rec = Ui.weight();
        // The 8 dp start margin is added only when Prepare sits to the left, so a lone import
        // button stays flush.
        if (row.getChildCount() > 0) rec.setMarginStart(Ui.dp(a, 8));
        // Import is QUIET next to Prepare and TONAL when alone; PackUi picks the library file.
        row.addView(Ui.action(a, 0,
                Tx.s(R.string.game_import_a_library),
                dump ? Ui.Kind.QUIET : Ui.Kind.TONAL,
                v -> PackUi.importLibraryPick(a, g, reopen)), rec);
    }

    /** The Shaders row for shaders built while playing: storage use when
        known, else the number built so far. */
    private static void shadersOnDemandRow(MainActivity a, LinearLayout cl, Game g,
            Runnable reopen) {
        // The layer directory is `<packDir>/shaders/layer`.
        File layer = new File(new File(g.packDir, "shaders"), "layer");
        // Both the built count and the storage figures are read under the same fixed key used for
        // the update dismissal.
        int built = LayerPending.built(layer, "35ab6d63d120");
        // For dumps, the dialog gets the build-all item and the storage text is told the game is
        // complete.
        boolean full = Pack.isDump(new File(g.gameDir));
        // A null result means storage use is unknown. In that case the row falls back to the count
        // of shaders built so far.
        long[] occ = LayerGuard.full(layer, "35ab6d63d120", -1L);
        LinearLayout card = Ui.add(cl, Ui.listCard(a), 8);
        Ui.Setting s = new Ui.Setting(a, "🔨",
                Tx.s(R.string.game_shaders), v -> shadersDialog(a, g, full, reopen))
                .chevron(a);
        // `occ[0]` and `occ[1]` go to `storageText` as given. Otherwise the plural form is chosen
        // from `built`, which is also the format argument.
        s.value(occ != null ? LayerStatus.storageText(occ[0], occ[1], false, full)
                : Tx.n(R.plurals.game_n_built_while_you_play,
                        Math.min(built, Integer.MAX_VALUE), built));
        // A pack without a library of its own says how the game plays and where the whole set comes from.
        if (Pack.shadersOnDemand(new File(g.packDir), g.titleId, Prefs.layerEnv(a, g.titleId)))
            s.note(ShaderState.onDemandText(full));
        card.addView(s.view);
    }

    /** FSR sharpness choice for this game. */
    private static void sharpness(MainActivity a, Game g, Runnable reopen) {
        // The first label is built from the global sharpness name with no recommendation.
        // `ownSharp` tells whether this game has its own value, the selection comes from the
        // per-game sharpness, and choosing an index saves it and then runs `reopen`.
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_fsr_sharpness), g.name),
                Tx.arr(R.array.arr_fsr_sharp),
                firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))),
                GameUpscaler.ownSharp(a, g.titleId),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)),
                i -> GameUpscaler.sharp(a, g.titleId, i == null ? null : GameUpscaler.SHARPS[i]), reopen);
    }

    /** The title before the first " (" parenthetical. */
    public static String shortName(String name) {
        // Using `at > 0` rather than `>= 0` keeps a name that starts with " (" whole. For example,
        // "Foo (Demo)" gives "Foo".
        int at = name.indexOf(" (");
        return at > 0 ? name.substring(0, at) : name;
    }

    /** The slider index for one visible-area percentage. */
    public static int sizeIndex(int pct) { return PictureFit.choiceOfSize(pct); }

    /** Label list for the size slider. */
    public static String[] sizeNames() {
        // One label per index from 0 through `steps()` inclusive, so 4 steps give five labels,
        // each the percentage followed by " %".
        String[] names = new String[PictureFit.steps() + 1];
        for (int index = 0; index < names.length; index++)
            names[index] = sizeOfIndex(index) + " %";
        return names;
    }

    /** The percentage behind one slider index. */
    public static int sizeOfIndex(int index) { return PictureFit.sizeOfChoice(index); }


    /** True when the selected driver is Mesa and the title is known to run
        slowly on it. */
    public static boolean slowOnTurnip(MainActivity a, String titleId) {
        // Gives false when no driver is selected, before the title set is even checked.
        GpuDriver.Info v = GpuDriver.selected(a, titleId);
        return v != null && TURNIP_SLOW.contains(titleId)
                && GpuDriver.isMesa(v);
    }

    /** Tablets: the tab rail beside the settings pane. */
    private static LinearLayout split(MainActivity a, LinearLayout hero,
            Game g, boolean running, String[] order, String[] labels,
            int current, Runnable stop) {
        // The bar is built without its own Play button. When the game is running, Play sits at the
        // top of the rail instead.
        topBar(a, hero, g, false, stop);
        LinearLayout split = new LinearLayout(a);
        split.setOrientation(LinearLayout.HORIZONTAL);
        // A height of 0 with weight 1 makes the split take all of the height left below the top
        // bar.
        Ui.add(hero, split, 8,
                new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout rail = new LinearLayout(a);
        rail.setOrientation(LinearLayout.VERTICAL);
        ScrollView railScroll = new ScrollView(a);
        railScroll.setVerticalScrollBarEnabled(false);
        railScroll.addView(rail);
        // The rail is a fixed 180 dp wide and fills the height. The ScrollView lets a long tab
        // list scroll, with its scrollbar hidden.
        split.addView(railScroll, new LinearLayout.LayoutParams(
                Ui.dp(a, 180), -1));
        if (running) {
            TextView play = Ui.button(a,
                    Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> a.launch(g));
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
            play.setCompoundDrawablePadding(Ui.dp(a, 4));
            rail.addView(play, new LinearLayout.LayoutParams(-1,
                    Ui.dp(a, 44)));
        }
        // `order` and `labels` are parallel arrays. The item at `current` is drawn as selected,
        // and tapping an item passes its index to `selectTab`.
        for (int i = 0; i < order.length; i++) {
            String k = order[i];
            // Any key other than performance, game or saves gets the last icon.
            String g2 = k.equals("performance") ? "\u26a1"
                    : k.equals("game") ? "\uD83C\uDFAE"
                    : k.equals("saves") ? "\uD83D\uDCBE" : "\uD83D\uDCE6";
            final int set = i;
            TextView tb = Ui.navItem(a, g2, labels[i], i == current,
                    v -> selectTab(order, a, set));
            tb.setMinHeight(Ui.dp(a, 38));
            // first item gets extra space above it
            Ui.add(rail, tb, i == 0 ? 10 : 0);
        }
        return a.newPane(split);
    }

    /** Moves the remembered tab by one step; false when it stays put. Games
        without a profile only have the Saves and Storage tabs. */
    public static boolean stepTab(Game g, int delta) {
        // Games that `Profile.missing` reports nothing for get all four tabs. All others get only
        // saves and storage.
        String[] order = Profile.missing(g.titleId, g.name) == null
                ? new String[]{"performance", "game", "saves", "storage"}
                : new String[]{"saves", "storage"};
        // A remembered tab that is not in this list, such as "game" for a two-tab game, gives -1
        // from `indexOf`, which is clamped to 0.
        int current = Math.max(0, java.util.Arrays.asList(order).indexOf(tab));
        int next = PadPanel.tab(current, delta, order.length);
        // When `PadPanel.tab` returns the same index, for example at an edge, `tab` is left
        // unchanged and the caller gets false.
        if (next == current) return false;
        tab = order[next];
        return true;
    }

    /** The identity bar: back · tile · name and subtitle, plus a Play
        button when `asTab` is set. */
    private static void topBar(MainActivity a, LinearLayout hero, Game g,
            boolean asTab, Runnable stop) {
        LinearLayout bar = Ui.row(a);

        // The back button runs the caller's `stop` action.
        bar.addView(Ui.back(a, v -> stop.run()), new LinearLayout.LayoutParams(
                Ui.dp(a, 44), Ui.dp(a, 44)));

        TextView tile = Ui.tile(a, g.name, 40);
        tile.setTextSize(18);
        ((LinearLayout.LayoutParams) tile.getLayoutParams()).setMarginStart(
                Ui.dp(a, 12));
        bar.addView(tile);

        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(a, 10), 0, 0, 0);
        // In tab layout the name is 16 sp and may wrap to two lines. Otherwise it is 17 sp on one
        // line, ellipsized at the end.
        TextView name = Ui.text(a, g.name, asTab ? 16 : 17,
                R.color.bn_text, 800);
        name.setMaxLines(asTab ? 2 : 1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setAccessibilityHeading(true);
        text.addView(name);
        // The subtitle stays hidden until the control data callback fills it.
        TextView sub = Ui.small(a, "");
        sub.setTextSize(11);
        sub.setSingleLine(true);
        sub.setVisibility(View.GONE);
        text.addView(sub);
        bar.addView(text, Ui.weight());

        if (asTab) {
            ImageView play = new ImageView(a);
            play.setImageDrawable(Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana));
            play.setPadding(Ui.dp(a, 10), Ui.dp(a, 10),
                    Ui.dp(a, 6), Ui.dp(a, 10));
            // The 999 dp radius turns the 44 dp square button into a circle.
            play.setBackground(Ui.round(Ui.col(a, R.color.bn_banana), Ui.dp(a, 999), 0, 0));
            play.setContentDescription(Tx.s(R.string.common_play));
            play.setTooltipText(Tx.s(R.string.common_play));
            play.setClickable(true);
            play.setFocusable(true);
            play.setOnClickListener(v -> a.launch(g));
            ViewGroup.MarginLayoutParams pp = new LinearLayout.LayoutParams(
                    Ui.dp(a, 44), Ui.dp(a, 44));
            pp.setMarginStart(Ui.dp(a, 8));
            bar.addView(play, pp);
        }
        hero.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(a, 48)));

        // Cover and subtitle load in the background.
        boolean filled = Covers.show(tile, g);
        GameMeta.loadControl(new File(g.gameDir), Edition.control(a, g),
                meta -> topBarMeta(filled, tile, sub, meta));
    }

    /** The top bar's subtitle from the game's control data, its version and publisher. */
    private static void topBarMeta(boolean filled, TextView tile, TextView sub, GameMeta meta) {
            sub.setText(meta.line()); sub.setVisibility(View.VISIBLE);
            // The tile background is cleared once the control data arrives, whatever the result.
            tile.setBackgroundColor(Color.TRANSPARENT);
            if (filled) tile.setText("");
    }

    private static void xbox(MainActivity a, Game g, Runnable reopen) {
        // Label 0 is the "default" entry showing the global choice, and the array's entries
        // follow, shifted by one.
        String[] labels = new String[Tx.arr(R.array.arr_xbox).length + 1];
        labels[0] = Tx.s(R.string.game_default_settings_value,
                Prefs.xboxLabel(Prefs.xboxButtons(a)));
        System.arraycopy(Tx.arr(R.array.arr_xbox), 0, labels, 1,
                Tx.arr(R.array.arr_xbox).length);
        // The per-game value plus one selects its row, and 0 selects the default row. For example,
        // a stored per-game value of 2 selects item 3.
        int selected = Prefs.ownXboxButtons(a, g.titleId)
                ? Prefs.xboxButtons(a, g.titleId) + 1 : 0;
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.settings_xbox_button_label_swap), g.name))
                .setSingleChoiceItems(labels, selected, (d, value) -> {
                    // Row 0 removes the per-game override. Other rows store their index minus one,
                    // which reverses the shift above.
                    Prefs.xboxButtons(a, g.titleId, value == 0 ? null : value - 1);
                    d.dismiss();
                    reopen.run();
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Touch controls opacity and size for this game. */
    private static void touchLook(MainActivity a, Game g, Runnable reopen) {
        String id = g.titleId;
        // `ownSheet` gets whether this game has its own look, a default text from `touchLookValue`
        // with a null id, a builder for the sliders, and a reset action.
        ownSheet(a, g, Tx.s(R.string.settings_touch_look), TouchControls.ownLook(a, id),
                touchLookValue(a, null), o -> touchLookRows(a, id, o),
                () -> TouchControls.lookDefault(a, id), reopen);
    }

    /** The touch look sheet's sliders for one game: opacity and size, each saved when the drag ends. */
    private static void touchLookRows(MainActivity a, String id, LinearLayout o) {
            final SeekBar oa = Ui.slider(a,
                    Math.round(TouchControls.opacity(a, id) * 100), 10, 100);
            oa.setProgress(Math.round(TouchControls.opacity(a, id) * 100));
            LinearLayout.LayoutParams ol = Ui.match();
            o.addView(Ui.text(a,
                    Tx.s(R.string.settings_opacity_percent), 12, R.color.bn_text_sub, 600));
            o.addView(oa, ol);
            // A one-element array lets the anonymous listener write the value. It is saved only
            // when the drag ends, not on every step.
            final int[] heldAlpha = {Math.round(TouchControls.opacity(a, id) * 100)};
            oa.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user changes are kept, so calls to `setProgress` from code do not alter the
                // held value.
                public void onProgressChanged(SeekBar s, int p, boolean u) { if (u) heldAlpha[0] = p; }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {
                    TouchControls.look(a, id, heldAlpha[0] / 100f, TouchControls.scale(a, id),
                            TouchControls.haptics(a, id));
            }});
            o.addView(Ui.small(a,
                    Tx.s(R.string.settings_small_fades_away_opaque)));
            final SeekBar os = Ui.slider(a,
                    Math.round(TouchControls.scale(a, id) * 100), 55, 170);
            os.setProgress(Math.round(TouchControls.scale(a, id) * 100));
            o.addView(Ui.text(a,
                    Tx.s(R.string.settings_size_percent), 12, R.color.bn_text_sub, 600));
            o.addView(os, ol);
            // Same pattern as opacity. The value changes on each step and is saved and shown again
            // only on release.
            final int[] heldSize = {Math.round(TouchControls.scale(a, id) * 100)};
            os.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean u) { if (u) heldSize[0] = p; }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {
                    TouchControls.look(a, id, TouchControls.opacity(a, id), heldSize[0] / 100f,
                            TouchControls.haptics(a, id));
            }});
    }

    public static String touchLookValue(Context a, String id) {
            // Both fractions are rounded to whole percentages and joined with " · ". For example,
            // opacity 0.75 gives 75.
            return Tx.s(R.string.game_opacity_pct, Math.round(TouchControls.opacity(a, id) * 100)) + " · "
                + Tx.s(R.string.game_size_percent, Math.round(TouchControls.scale(a, id) * 100));
    }

    /** Remembers a row under its key and hands it back. */
    private static Ui.Setting track(Map<String, Ui.Setting> to,
            String id, Ui.Setting s) {
        // A later row under the same key replaces the earlier one in the map.
        to.put(id, s); return s;
    }

    /** Upscaler mode choice for this game. */
    private static void upscaler(MainActivity a, Game g, Runnable reopen) {
        // The first label joins the recommendation for this title with the global mode's label.
        // The global mode indexes the array directly, so it must be within its bounds.
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_upscaler), g.name),
                Tx.arr(R.array.arr_upscaler_modes),
                firstLabel(recLabel(Tx.arr(R.array.arr_upscaler_modes),
                                Recommend.UPSCALERS, Prefs.rec(a, g.titleId, "upscaler")),
                        Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a)]),
                GameUpscaler.ownMode(a, g.titleId), GameUpscaler.mode(a, g.titleId),
                i -> GameUpscaler.mode(a, g.titleId, i), reopen);
    }

    /** The window-mode text: the profile's label when it knows the mode,
        else the generic window name. */
    public static String windowLabel(MainActivity a, String id) {
        String w = Prefs.gameWindow(a, id);
        Profile pr = Profile.of(id);
        // `modeOf` returning a negative value means the profile does not know the mode, and the
        // generic window name is used instead.
        return pr != null && pr.modeOf(w) >= 0 ? pr.modeLabel(pr.modeOf(w))
                : Prefs.windowName(w, false);
    }

    /** Render resolution title only when the game has resolution presets,
        else the window title. */
    private static String windowTitle(Game g) {
        // An empty preset list gives the render resolution title, and any presets give the window
        // title.
        return ResPresets.presets(Profile.of(g.titleId)).isEmpty()
                ? Tx.s(R.string.render_res_title)
                : Tx.s(R.string.game_window);
    }

    /** One section of settings rows. */

    // -- Names the listener classes call -------------------------------------------------
    // GameSettingsClickListener and GameSettingsCheckedListener call these by id, and the
    // R8-style dispatcher classes ($$ExternalSyntheticLambdaN) call the static handlers; each
    // one runs the handler of this class that it stands for.
    static void onPictureSizeClick(MainActivity a, Game g, String name, Runnable r, View v) { choosePictureSize(a, g, name, r, v); }
    static void onLayerLabelClick(MainActivity a, Game g, String name, Runnable r, View v) { chooseLayerLabel(a, g, name, r, v); }
    static void onRumbleClick(MainActivity a, Game g, String name, Runnable r, View v) { chooseRumble(a, g, name, r, v); }
    static void onTouchModeClick(MainActivity a, Game g, String name, Runnable r, View v) { chooseTouchMode(a, g, name, r, v); }
    static void onRotationClick(MainActivity a, Game g, String name, Runnable r, View v) { chooseRotation(a, g, name, r, v); }
    static void onPanelPadClick(MainActivity a, Game g, String name, Runnable r, View v) { choosePanelPad(a, g, name, r, v); }
    static void onPauseOnReturnClick(MainActivity a, Game g, String name, Runnable r, View v) { choosePauseOnReturn(a, g, name, r, v); }
    /** Id 7, built by the listener's constructor that takes the name (the title id) before the game. */
    static void onAdvancedClick(MainActivity a, Game g, String name, Runnable r, View v) { openAdvanced(a, name, g, r, v); }
    static void onSettingsClickOther(MainActivity a, Game g, String name, Runnable r, View v) { confirmReset(a, g, name, r, v); }
    static void onHold60Toggled(MainActivity a, String name, Runnable[] refresh, CompoundButton b, boolean on) { hold60Changed(a, name, refresh, b, on); }
    static void onFullVegetationToggled(MainActivity a, String name, Runnable[] refresh, CompoundButton b, boolean on) { fullVegetationChanged(a, name, refresh, b, on); }
    static void onSettingsCheckedOther(MainActivity a, String name, Runnable[] refresh, CompoundButton b, boolean on) { skipLayersChanged(a, name, refresh, b, on); }
    static void onDecoupleToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { decoupleChanged(a, gameId, b, on); }
    static void onKeepGpuUpToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { keepGpuUpChanged(a, gameId, b, on); }
    static void onInstancedDrawsToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { instancedDrawsChanged(a, gameId, b, on); }
    static void onClassicPassesToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { classicPassesChanged(a, gameId, b, on); }
    static void onHalfPrecisionToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { fp16Changed(a, gameId, b, on); }
    static void onPsoAsyncToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { psoAsyncChanged(a, gameId, b, on); }
    static void onRamSaverToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { ramSaverChanged(a, gameId, b, on); }
    static void onRamSaverStrongToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { ramSaverStrongChanged(a, gameId, b, on); }
    static void onPinThreadsToggled(MainActivity a, String gameId, CompoundButton b, boolean on) { pinThreadsChanged(a, gameId, b, on); }
    static void doNothing() { noop(); }
    static void skipAction() { noop(); }
    static boolean isOptionEnabled(MainActivity a, String gameId, String env) { return optionOn(a, gameId, env); }
    static void onDlssModeChosen(MainActivity a, Game g, Integer v) { saveDlssMode(a, g, v); }
    static void onDlssSharpChosen(MainActivity a, Game g, Integer v) { saveDlssSharp(a, g, v); }
    static void onClarityChosen(MainActivity a, Game g, Integer v) { saveClarity(a, g, v); }
    static void onDrsChosen(MainActivity a, Game g, Integer v) { saveDrs(a, g, v); }
    static void applyScreenScale(MainActivity a, Game g, Integer v) { { GameUpscaler.screen(a, g.titleId, v); ModeDialogs.applyLive(a, g); } }
    static void applyScreenSharp(MainActivity a, Game g, Integer v) { { GameUpscaler.sharp(a, g.titleId, v == null ? null : GameUpscaler.SHARPS[v]); ModeDialogs.applyLive(a, g); } }
    static void saveMotionSens(MainActivity a, Game g, Integer v) { Prefs.motionSens(a, g.titleId, v); }
    static void saveUpscaleSharp(MainActivity a, Game g, Integer v) { GameUpscaler.sharp(a, g.titleId, v == null ? null : GameUpscaler.SHARPS[v]); }
    static void saveUpscaleMode(MainActivity a, Game g, Integer v) { GameUpscaler.mode(a, g.titleId, v); }
    static void onPictureSizeChosen(MainActivity a, String gameId, int which) { savePictureSize(a, gameId, which); }
    static void onLayerLabelChosen(MainActivity a, String gameId, int which) { saveLayerLabel(a, gameId, which); }
    static void onRumbleChosen(MainActivity a, String gameId, int which) { saveRumble(a, gameId, which); }
    static void onTouchModeChosen(MainActivity a, String gameId, int which) { saveTouchMode(a, gameId, which); }
    static void onRotationChosen(MainActivity a, String gameId, int which) { saveRotation(a, gameId, which); }
    static void onPanelPadChosen(MainActivity a, String gameId, int which) { savePanelPad(a, gameId, which); }
    static void onPauseOnReturnChosen(MainActivity a, String gameId, int which) { savePauseOnReturn(a, gameId, which); }
    static void onShaderItemClick(MainActivity a, Game g, boolean full, Runnable reopen, boolean live, DialogInterface d, int which) { shaderItem(a, g, full, reopen, live, which); }
    static void onResetToRecommendedClick(MainActivity a, String gameId, Runnable after, DialogInterface d, int w) { resetToRecommended(a, gameId, after, d, w); }
    static void onResetConfirmClick(MainActivity a, String gameId, Runnable after, DialogInterface d, int w) { resetConfirmed(a, gameId, after, d, w); }
    static void onPresetChecked(MainActivity a, Game g, List presets, AlertDialog[] holder, Runnable changed, RadioGroup rg, int id) { presetPicked(a, g, presets, holder, changed, id); }
    static void onSceneChecked(MainActivity a, Game g, List presets, AlertDialog[] holder, Runnable changed, RadioGroup rg, int id) { scenePicked(a, g, presets, holder, changed, id); }
    static void fillFrameGenRows(MainActivity a, String gameId, LinearLayout box) { Lsfg.fill(a, gameId, box); }
    static void fillOverlayRows(MainActivity a, String gameId, LinearLayout box) { Overlay.rows(a, box, null, gameId); }
    static void fillTouchLookRows(MainActivity a, String gameId, LinearLayout box) { touchLookRows(a, gameId, box); }
    static void dropOwnFrameGen(MainActivity a, String gameId) { Lsfg.own(a, gameId, false); }
    static void resetOverlay(MainActivity a, String gameId) { Prefs.overlayDefault(a, gameId); }
    static void resetTouchLook(MainActivity a, String gameId) { TouchControls.lookDefault(a, gameId); }
    static void onPlayClick(MainActivity a, Game g, View v) { a.launch(g); }
    static void onPlayClickAlt(MainActivity a, Game g, View v) { a.launch(g); }
    static void onOpenSettingsClick(MainActivity a, Game g, View v) { open(a, g); }
    static void prepareShaders(MainActivity a, Game g, View v) { a.prepareShaders(g); }
    static void onTopBarMetaLoaded(boolean filled, TextView tile, TextView sub, GameMeta meta) { topBarMeta(filled, tile, sub, meta); }
    static void onRenderPicked(Profile p, Profile.Render r, MainActivity a, String gameId, Runnable applied, Profile.Render picked) { renderPicked(p, r, a, gameId, applied, picked); }
    static void onAspectItemClick(MainActivity a, Game g, List items, Runnable after, DialogInterface d, int which) { onAspectPicked(a, g, items, after, d, which); }
    static void onDriverItemClick(MainActivity a, Game g, List items, Runnable after, DialogInterface d, int which) { driverChosen(a, g, items, after, d, which); }
    static void pickRenderScale(Consumer done, Profile.Render r, int idx) { done.accept(new Profile.Render(r.out, Profile.RENDER_PCTS[idx], r.quality)); }
    static void pickRenderQuality(Consumer done, Profile.Render r, int idx) { done.accept(new Profile.Render(r.out, r.pct, idx == 0)); }
    static Object recCardText(MainActivity a, String gameId, String key, String old) { return cardName(a, gameId, key, old); }
    static Object recCardTextAlt(MainActivity a, String gameId, String key, String old) { return cardNameOther(a, gameId, key, old); }
    static void onDialogDismissed(Runnable dismissed, DialogInterface d) { dismissed.run(); }
    static void onTabPicked(String[] tabs, MainActivity a, int i) { selectTab(tabs, a, i); }
    static void moveTab(Game g, MainActivity a, int delta) { if (stepTab(g, delta)) a.gameSettingsTop(); }
    static void onOverlayClick(MainActivity a, Game g, Runnable onChange, View v) { openOverlay(a, g, onChange, v); }
    static void onPadMapClick(MainActivity a, Game g, Runnable onChange, View v) { openPadMap(a, g, onChange, v); }
    static void onTouchLookClick(MainActivity a, Game g, Runnable onChange, View v) { openTouchLook(a, g, onChange, v); }
    static void onMotionSensClick(MainActivity a, Game g, Runnable onChange, View v) { openMotionSens(a, g, onChange, v); }
    static void ignoreClick(PackUi$$ExternalSyntheticLambda5 captured, View v) {  }
    static void pickRenderOutput(Consumer done, String[] outIds, Profile.Render r, int idx) { done.accept(new Profile.Render(outIds[idx], r.pct, r.quality)); }
    static void onTabClick(String[] tabs, int i, MainActivity a, View v) { selectTab(tabs, a, i); }
    static void onUpscaleClick(MainActivity a, RenderLabels labels, Game g, Profile.Render r, GameSettings$$ExternalSyntheticLambda24 done, View v) { upscaleSheet(a, labels, g, r, done, v); }
}
