/*
 * Builds one game's settings page into the given layout. It picks the tabs, adds the cards that
 * show on every tab, and then fills sections of setting rows from the game's stored preferences
 * and its profile. Static fields keep the open tab and the recommended/custom choice between
 * rebuilds, so a change that calls onChange or reset redraws the page on the same tab. On the
 * Performance and Game tabs, rows that affect the recommendation are collected by key. A
 * late-bound adjust action then repaints the recommended card and marks those rows; it runs once
 * after every row exists, and again from the toggles that shift the recommendation. Saves and
 * storage are handed to the activity instead.
 */
package dev.daltavik.android;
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
final class GameSettings {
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
            // static field and calls reset, so the rebuilt page opens on that tab.
            root = dlg;
            topBar(a, dlg, g, notes == null, reset);
            Ui.add(dlg, Ui.tabs(a, labels, at,
                    inx -> { tab = ids[inx]; reset.run(); }), 4);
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
                        Prefs.putEdition(a, tid, v);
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
                                        // Cancelling or dismissing puts the segment back on
                                        // Custom; custom itself was never changed.
                                        Prefs.forgetRecommended(a, tid);
                                        custom = false;
                                        Prefs.customPicked(a, tid, false);
                                        onChange.run();  // the whole set changed; rebuild
                                    })
                                    .setNegativeButton(Tx.s(R.string.common_cancel), (x, y) -> seg[0].set(1))
                                    .setOnCancelListener(x -> seg[0].set(1))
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
                                    Tx.s(R.string.common_resolution), () -> showResPreset(a, g, onChange)),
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
                            () -> GameDetailsUi.showWindow(a, g, onChange))
                            .value(windowLabel(a, tid)).chevron(a).sub());
                }
                if (!SceneRes.presets(pr).isEmpty()) {
                    picture.add(prepared(
                                    new Ui.Setting(a, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene),
                                            () -> GameDetailsUi.showSceneRes(a, g, onChange)),
                                    sceneValue(a, g, SceneRes.presets(pr)))
                            .chevron(a).sub());
                }
            }
        } else {
            // Without presets, the window and the scene each get a top-level row instead. pr is
            // checked for null here before hasResolution is called.
            if (pr != null && pr.hasResolution()) {
                picture.add(new Ui.Setting(a, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.common_resolution),
                        () -> GameDetailsUi.showWindow(a, g, onChange))
                        .value(windowLabel(a, tid)).chevron(a));
            }
            if (!SceneRes.presets(pr).isEmpty()) {
                picture.add(prepared(
                                new Ui.Setting(a, "\uD83C\uDFAC", Tx.s(R.string.game_3d_scene),
                                        () -> GameDetailsUi.showSceneRes(a, g, onChange)),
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
                                () -> GameUpscaler.pickDlssMode(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_dlss_modes)[d])).chevron(a)));
                // Motion clarity shows only for modes where showsClarity allows it, as a sub-row
                // of the upscaler.
                if (DlssTune.showsClarity(d)) {
                    picture.add(new Ui.Setting(a, "\uD83C\uDF00",
                                    Tx.s(R.string.game_motion_clarity), () -> GameUpscaler.pickClarity(a, g, onChange))
                            .value(dflt(GameUpscaler.ownClarity(a, tid),
                                    DlssTune.clarityName(GameUpscaler.clarity(a, tid)))).chevron(a).sub());
                }
                // Only modes that have something to sharpen offer sharpness.
                if (DlssTune.showsSharp(d)) {
                    picture.add(new Ui.Setting(a, "\u2728",
                                    DlssTune.sharpTitle(d), () -> GameUpscaler.pickDlssSharp(a, g, onChange))
                            .value(dflt(GameUpscaler.ownDlssSharp(a, tid),
                                    DlssTune.sharpName(GameUpscaler.dlssSharp(a, tid)))).chevron(a).sub());
                }
                // The stored screen scaling index picks both its label and whether screen
                // sharpness appears.
                int s = GameUpscaler.screen(a, tid);
                picture.add(new Ui.Setting(a, "\uD83D\uDCD0", Tx.s(R.string.common_screen_scaling),
                                () -> GameUpscaler.pickScreen(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_screen_scale)[s])).chevron(a));
                if (DlssTune.showsScreenSharp(s)) {
                    picture.add(new Ui.Setting(a, "\u2728",
                                    Tx.s(R.string.common_screen_sharpness), () -> GameUpscaler.pickSharp(a, g, onChange))
                            .value(dflt(GameUpscaler.ownSharp(a, tid),
                                    GameUpscaler.sharpName(a, tid))).chevron(a).sub());
                }
            } else {
                // The generic mode index picks the label, and the same mode decides whether the
                // sharpness sub-row below appears.
                picture.add(track(rows, "upscaler", new Ui.Setting(a, "\uD83D\uDD0D", Tx.s(R.string.common_upscaler),
                                () -> GameUpscaler.pickMode(a, g, onChange))
                        .value(shortName(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a, tid)])).chevron(a)));
                // FSR sharpness, only while FSR does the scaling.
                if (GameUpscaler.mode(a, tid) == 2) {
                    picture.add(new Ui.Setting(a, "\u2728", Tx.s(R.string.common_fsr_sharpness),
                                    () -> GameUpscaler.pickSharp(a, g, onChange))
                            .value(dflt(GameUpscaler.ownSharp(a, tid),
                                    GameUpscaler.sharpName(a, tid))).chevron(a).sub());
                }
            }
        }
        // ownLabel is given whether the game has its own value and the value's text. The boolean
        // stretch picks index 1 when true and 0 when false.
        picture.add(new Ui.Setting(a, "\uD83D\uDCFA", Tx.s(R.string.common_display),
                () -> GameDisplay.pick(a, g, onChange))
                .value(ownLabel(Prefs.ownStretch(a, tid),
                        Tx.arr(R.array.arr_display)[Prefs.stretch(a, tid) ? 1 : 0]))
                .chevron(a));
        // sizeIndex maps the stored picture size to a position in sizeNames.
        picture.add(new Ui.Setting(a, "\uD83D\uDD32", Tx.s(R.string.common_picture_size),
                        () -> showCrop(a, g, onChange))
                .value(ownLabel(Prefs.ownPictureSize(a, tid), sizeNames()[sizeIndex(Prefs.pictureSize(a, tid))]))
                .chevron(a));
        picture.add(new Ui.Setting(a, "\uD83D\uDC40", Tx.s(R.string.settings_overlay),
                        () -> Overlay.pick(a, g, onChange))
                .value(ownLabel(Prefs.ownOverlay(a, tid), overlayValue(a, tid)))
                .chevron(a));
        // The label shown while shaders build, where the shader layer covers the game.
        if (ShaderLibs.layerCovers(tid, null)) {
            // Shown only when the shader layer covers this game; the value indexes labelChoices by
            // the stored layer-label choice.
            picture.add(new Ui.Setting(a, "\uD83D\uDD28", Tx.s(R.string.settings_building_shaders_label),
                            () -> showLayerLabel(a, g, onChange))
                    .value(ownLabel(Prefs.ownLayerLabel(a, tid),
                            Overlay.labelChoices()[Prefs.layerLabel(a, tid)])).chevron(a));
        }
        if (!aspects(pr).isEmpty()) {
            // Shown only when the profile offers aspect ratios.
            picture.add(new Ui.Setting(a, "\uD83D\uDD33", Tx.s(R.string.game_aspect_ratio),
                            () -> GameSettings.showAspect(a, g, onChange))
                    .value(aspectLabel(a, tid)).chevron(a));
        }
        // A game that picks its own frame rate shows the cap as fixed.
        if (Prefs.limited(tid) || !Prefs.ownRate(a, tid)) {
            // The cap is editable when the game is limited or has no frame rate of its own, and it
            // is tracked under "fps_cap". The row is kept so a badge can be added next.
            Ui.Setting capRow = speed.add(track(rows, "fps_cap", new Ui.Setting(a, "\u23F1\uFE0F", Tx.s(R.string.common_frame_rate_cap),
                            () -> showCap(a, g, onChange))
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
                        Prefs.putHold60(a, tid, v);
                        adjust[0].run();
                    });
            hold.says(Tx.s(R.string.game_never_drops_to_30_less), Tx.s(R.string.game_drops_to_30_when_60));
            speed.add(track(rows, "hold60", hold));
        }
        if (Prefs.fullSpeed(tid)) {
            // Untracked: the toggle only stores the value and neither rebuilds the page nor runs
            // adjust.
            Ui.Setting dec = new Ui.Setting(a, "\uD83C\uDFC3", Tx.s(R.string.game_full_game_speed), null)
                    .toggle(a, Prefs.decouple(a, tid), (s, v) -> Prefs.putDecouple(a, tid, v));
            dec.says(Tx.s(R.string.game_normal_speed_when_the_frame), Tx.s(R.string.game_slows_down_with_the_frame));
            speed.add(dec);
        }
        speed.add(new Ui.Setting(a, "\u2728", Tx.s(R.string.settings_frame_generation),
                        () -> GameSettings.showFrameGen(a, g, onChange))
                .value(ownLabel(Lsfg.own(a, tid), Lsfg.label(a, tid))).chevron(a));
        // Shown only for games that support dynamic resolution, and never with the simple
        // resolution choice.
        if (Prefs.drsGame(tid) && !simpleRes) {
            speed.add(track(rows, "drs", new Ui.Setting(a, "\uD83D\uDCCF",
                            Tx.s(R.string.common_dynamic_resolution), () -> showDrs(a, g, onChange))
                    .value(drsValue(Prefs.drs(a, tid))).chevron(a)));
        }
        // Stored directly on toggle; the page is not redrawn.
        speed.add(new Ui.Setting(a, "\uD83C\uDF21\uFE0F", Tx.s(R.string.game_keep_gpu_clock_up), null)
                .toggle(a, Prefs.keepGpuUp(a, tid), (s, v) -> Prefs.putKeepGpuUp(a, tid, v))
                .says(Tx.s(R.string.game_keep_gpu_clock_up_on), Tx.s(R.string.game_keep_gpu_clock_up_off)));
        // Tracked under "driver"; the value is a short form of the chosen driver.
        speed.add(track(rows, "driver", new Ui.Setting(a, "\uD83C\uDFAE",
                        Tx.s(R.string.common_gpu_driver), () -> showDriver(a, g, onChange))
                .value(driverShort(a, tid)).chevron(a)));
        if (pr != null && pr.vegetationDetail) {
            // Shown only when the profile has vegetation detail; like the other tracked toggles it
            // runs adjust.
            Ui.Setting veg = new Ui.Setting(a, "\uD83C\uDF3F", Tx.s(R.string.game_full_vegetation), null)
                    .toggle(a, Prefs.fullVegetation(a, tid), (s, v) -> {
                        Prefs.putFullVeg(a, tid, v);
                        adjust[0].run();
                    });
            veg.says(Tx.s(R.string.game_all_grass_and_foliage), Tx.s(R.string.game_less_grass_and_foliage_less));
            cheats.add(track(rows, "vegetation", veg));
        }
        if (Prefs.skipLayersGame(tid)) {
            // Marked experimental and tracked under "skip_layers".
            Ui.Setting skip = new Ui.Setting(a, "\uD83D\uDE80", Tx.s(R.string.game_hidden_layers_off), null)
                    .toggle(a, Prefs.skipLayers(a, tid), (s, v) -> {
                        Prefs.putSkipLayers(a, tid, v);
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
                            () -> pickLinkPlay(a, g, onChange))
                    .value(LinkPlay.label(a, tid)).chevron(a));
        }
        // The game's cover picture.
        cheats.add(Covers.row(a, g, onChange));
        // The language the game runs in.
        cheats.add(new Ui.Setting(a, "\uD83C\uDF10", Tx.s(R.string.game_game_language),
                        () -> showGameLanguage(a, g, onChange))
                .value(GameLanguage.label(Prefs.gameLang(a, tid), phoneTag())).chevron(a));
        // The in-game time of day, for games that have one.
        if (pr != null && pr.timeOfDay) {
            // The time of day picker takes no game argument, only the activity and onChange.
            cheats.add(new Ui.Setting(a, "\uD83D\uDD52", Tx.s(R.string.common_time_of_day),
                            () -> TimeOfDay.pick(a, onChange))
                    .value(TimeOfDay.label(a)).chevron(a));
        }

        // Controls.
        device.add(new Ui.Setting(a, "\uD83D\uDCF3", Tx.s(R.string.common_rumble),
                        () -> showRumbleDialog(a, g, onChange))
                .value(ownLabel(Prefs.ownRumble(a, tid),
                        Prefs.rumble(a, tid) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off)))
                .chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDFAE", Tx.s(R.string.common_on_screen_controls),
                        () -> showTouchMode(a, g, onChange))
                .value(ownLabel(TouchControls.ownMode(a, tid),
                        Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(a, tid)]))
                .chevron(a));
        // The rotation array is indexed 1 when auto rotation is on and 0 when it is off.
        device.add(new Ui.Setting(a, "\uD83D\uDD04", Tx.s(R.string.common_screen_rotation),
                        () -> showRotate(a, g, onChange))
                .value(ownLabel(Prefs.ownRotationAuto(a, tid),
                        Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(a, tid) ? 1 : 0]))
                .chevron(a));
        // The stored panel choice indexes the panel names array directly.
        device.add(new Ui.Setting(a, "\uD83C\uDF9B\uFE0F", Tx.s(R.string.game_controller_panel),
                        () -> showOpenMode(a, g, onChange))
                .value(ownLabel(Prefs.ownPanelPad(a, tid), Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(a, tid)]))
                .chevron(a));
        device.add(new Ui.Setting(a, "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_button_mapping),
                        () -> PadMapUi.showButtonMap(a, g, onChange))
                .value(PadMapUi.label(a, tid)).chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDFA8", Tx.s(R.string.settings_touch_look),
                        () -> TouchLookUi.showSetup(a, g, onChange))
                .value(ownLabel(TouchControls.ownLook(a, tid), touchLookValue(a, tid))).chevron(a));
        // MOTION_NAMES is indexed by the stored sensitivity, so the stored value must stay within
        // that array.
        device.add(new Ui.Setting(a, "\uD83C\uDFAF", Tx.s(R.string.game_motion_sensitivity),
                        () -> MotionUi.show(a, g, onChange))
                .value(ownLabel(Prefs.ownMotionSens(a, tid), Prefs.MOTION_NAMES[Prefs.motionSens(a, tid)]))
                .note(Tx.s(R.string.game_how_far_the_phone_s)).chevron(a));
        device.add(new Ui.Setting(a, "\uD83C\uDD70\uFE0F", Tx.s(R.string.game_xbox_button_labels),
                        () -> pickXboxLabel(a, g, onChange))
                .value(Prefs.xboxLabel(Prefs.xboxButtons(a, tid))).chevron(a));

        // Diagnostics last.
        lab.add(new Ui.Setting(a, "\u23F2\uFE0F", Tx.s(R.string.game_gpu_timing),
                        () -> showGpuTiming(a, g, onChange))
                .value(gpuTsLabel(a, tid))
                .note(Tx.s(R.string.game_what_the_game_s_gpu)).chevron(a));

        // The diagnostic toggles from here on only store their value. They are untracked, and they
        // neither redraw the page nor run adjust.
        lab.add(new Ui.Setting(a, "\uD83E\uDDE9", Tx.s(R.string.game_instanced_draws), null)
                .toggle(a, Prefs.instancedDraws(a, tid), (s, v) -> Prefs.putInstancedDraws(a, tid, v))
                .says(Tx.s(R.string.game_repeated_meshes_drawn_as_one), Tx.s(R.string.game_one_draw_per_mesh)));
        lab.add(new Ui.Setting(a, "\uD83E\uDDF1", Tx.s(R.string.game_classic_render_passes), null)
                .toggle(a, Prefs.classicPasses(a, tid), (s, v) -> Prefs.putClassicPasses(a, tid, v))
                .says(Tx.s(R.string.game_less_cpu_a_pass_on), Tx.s(R.string.game_dynamic_rendering)));
        lab.add(new Ui.Setting(a, "\u26A1", Tx.s(R.string.game_fast_fp16_shader_math), null)
                .toggle(a, Prefs.fp16(a, tid), (s, v) -> Prefs.putFp16(a, tid, v))
                .says(Tx.s(R.string.game_fp16_on_turnip_faster), Tx.s(R.string.game_fp16_default_precision)));
        lab.add(new Ui.Setting(a, "\uD83E\uDDF5", Tx.s(R.string.game_background_pipelines), null)
                .toggle(a, Prefs.psoAsync(a, tid), (s, v) -> Prefs.putPsoAsync(a, tid, v))
                .says(Tx.s(R.string.game_a_short_pop_in_not), Tx.s(R.string.game_made_when_first_drawn_may)));
        // The shader layer switch appears only where the layer covers the game, the same check as
        // its label row above.
        if (ShaderLibs.layerCovers(tid, null)) lab.add(layerSwitch(a, g, onChange));
        lab.add(new Ui.Setting(a, "\uD83D\uDCBE", Tx.s(R.string.game_ram_saver), null)
                .toggle(a, Prefs.ramSaver(a, tid), (s, v) -> Prefs.putRamSaver(a, tid, v))
                .says(Tx.s(R.string.game_texture_data_in_a_file), Tx.s(R.string.game_texture_data_in_compressed_ram)));
        lab.add(new Ui.Setting(a, "\uD83D\uDDDC\uFE0F", Tx.s(R.string.game_ram_saver_strong), null)
                .toggle(a, Prefs.ramSaverStrong(a, tid), (s, v) -> Prefs.putRamSaverStrong(a, tid, v))
                .says(Tx.s(R.string.game_ram_saver_strong_on), Tx.s(R.string.game_ram_saver_strong_off)));
        lab.add(new Ui.Setting(a, "\u26A1", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(a, Prefs.pinThreads(a, tid), (s, v) -> Prefs.putPinThreads(a, tid, v))
                .says(Tx.s(R.string.game_busy_threads_off_the_small), Tx.s(R.string.game_android_places_the_threads)));

        // The value text says whether the game comes back from the background paused or running.
        lab.add(new Ui.Setting(a, "\u23F8\uFE0F", Tx.s(R.string.game_pause_on_return),
                        () -> showPauseOnReturn(a, g, onChange))
                .value(ownLabel(Prefs.ownPauseOnReturn(a, tid),
                        Prefs.pauseOnReturn(a, tid)
                                ? Tx.s(R.string.game_back_from_the_background_paused)
                                : Tx.s(R.string.game_back_from_the_background_runs)))
                .chevron(a));
        // The full list of switches, searchable.
        Ui.Setting switches = new Ui.Setting(a, "\uD83D\uDEE0\uFE0F", Tx.s(R.string.game_advanced_switches), null)
                .chevron(a);
        // The row was built with no action, so the click handler is set on its view directly.
        switches.view.setOnClickListener(v -> showAdvancedSwitches(a, tid, g, onChange));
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
                        () -> showCustomEnv(a, g, onChange))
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
                () -> resetThisGame(a, g, tid, onChange)) : null);
        // Paint the rows against the recommendation once they all exist.
        adjust[0].run();
    }

}
