/*
 * Builds the app's settings screen out of rows made by Ui.Setting, each reading its value from
 * Prefs or a related helper and writing changes straight back. buildSettingsInto lays every
 * section out in one column. buildSettings builds that column off screen and splits it at its
 * section headers. On wide screens it shows a column of section tabs beside only the chosen
 * section, and on narrow ones it hands the split to narrowSettings. Tab clicks and closeAdvanced
 * both call build() and then onResumeViews() when the activity is resumed. Small helpers cover a
 * frame-rate cap label, a screen-point hit test and starting a pack check on a worker thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Index of the section shown in the wide layout. It is static, so it survives the rebuilds
     * that every tab click causes. buildSettings clamps it before use, because an earlier build
     * may have had more sections.
     */
    private static int settingsGroup;
    /**
     * Set to null at the start of each buildSettingsInto run, so a reference from an earlier
     * layout never outlives a rebuild.
     */
    private View accessCard;
    /**
     * closeAdvanced clears this before it rebuilds.
     */
    private boolean advancedOpen;
    private LinearLayout gameBox;
    /**
     * Checked after each rebuild; onResumeViews is called again only while this is true.
     */
    private boolean resumed;
    /**
     * The small About line that buildSettingsInto builds from poppedLine and Prefs.bananasPopped.
     */
    private TextView poppedText;

    /** The settings rows updated in place by refreshSettings. */
    private Ui.Setting capRow, channelRow, dispRow, drsRow, gpuRow, lookRow, lsfgRow, motionRow;
    private Ui.Setting oneRow, overlayRow, panelRow, resRow, sharpRow, sizeRow, timeRow, updateRow, upsRow;

    /** A chip naming a preview or hotfix build; null for any other kind. */
    private TextView buildKindChip() {
        // Only "preview" and the kinds that BuildKind.isHotfix accepts get a chip; every other
        // kind, including null, returns null.
        String kind = Prefs.buildKind();
        boolean preview = "preview".equals(kind);
        if (!preview && !BuildKind.isHotfix(kind)) return null;
        TextView chip = Ui.chip(this,
                Tx.s(preview ? R.string.settings_channel_preview : R.string.settings_channel_hotfix));
        // Preview chips get a warning-tinted background with a large corner value and normal text
        // colour; hotfix chips keep the default chip look.
        if (preview) {
            chip.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(999), 0, 0));
            chip.setTextColor(Ui.col(this, R.color.bn_text));
        }
        return chip;
    }

    private void buildSettings(LinearLayout col) {
        // A width of 600dp or more counts as wide; a phone in portrait at 411dp, for example,
        // takes the narrow path.
        boolean narrow = getResources().getConfiguration().screenWidthDp < 600;
        // Build into a scratch column first. The section headers tell us where each area begins,
        // which is all the structure a second pane needs.
        LinearLayout full = new LinearLayout(this);
        full.setOrientation(LinearLayout.VERTICAL);
        // Every section is built once, here, and the views are moved later rather than rebuilt.
        buildSettingsInto(full);

        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        java.util.ArrayList<java.util.List<View>> groups =
                new java.util.ArrayList<>();
        java.util.ArrayList<View> intro = new java.util.ArrayList<>();
        // The loop starts at 1 to skip child 0, the back-button header that buildSettingsInto adds
        // first. The wide layout draws its own back button and title in the nav column instead.
        for (int i = 1; i < full.getChildCount(); i++) {
            View v = full.getChildAt(i);
            TextView head = sectionLabel(v);
            // A header opens a new group and, through the next line, becomes that group's first
            // view. Views before any header go to intro. For example, children [header, Updates
            // label, card, Appearance label, card] give an empty intro, groups[0] = [Updates
            // label, card] and groups[1] = [Appearance label, card].
            if (head != null) { names.add(head.getText().toString()); groups.add(new java.util.ArrayList<>()); }
            if (groups.isEmpty()) intro.add(v); else groups.get(groups.size() - 1).add(v);
        }
        // With no headers there is nothing to split, so the sections are built again directly into
        // col and the scratch column is dropped.
        if (groups.isEmpty()) { buildSettingsInto(col); return; }
        if (narrow) { narrowSettings(col, full, names, groups, intro); return; }
        // Keeps the stored index in range: 9 with six groups becomes 5, and -3 becomes 0.
        settingsGroup = Math.max(0, Math.min(settingsGroup, groups.size() - 1));

        // A short column of the sections themselves, plus a back button; the chosen section beside it.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // -1 is MATCH_PARENT. A height of 0 with weight 1 makes the two-pane body fill whatever
        // height col has left.
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.VERTICAL);
        ScrollView navScroll = new ScrollView(this);
        navScroll.setVerticalScrollBarEnabled(false);
        navScroll.addView(nav);
        // The nav column is a fixed 200dp wide and as tall as the body.
        body.addView(navScroll, new LinearLayout.LayoutParams(dp(200), -1));

        ViewGroup head = Ui.row(this);
        head.addView(Ui.back(this, v -> onBackPressed()));
        TextView navTitle = Ui.text(this, Tx.s(R.string.home_settings), 20, R.color.bn_text, 800);
        navTitle.setAccessibilityHeading(true); navTitle.setPadding(dp(10), 0, 0, 0);
        head.addView(navTitle);
        nav.addView(head);
        for (int i = 0; i < names.size(); i++) {
            final int g = i;
            // Each tab label is the section name with its first character upper-cased, so
            // "display" shows as "Display". A click stores the index, rebuilds the whole screen
            // and reapplies the resume-time view state if the activity is in front.
            TextView tab = Ui.navItem(this, sectionEmoji(names.get(i)),
                    names.get(i).substring(0, 1).toUpperCase() + names.get(i).substring(1),
                    i == settingsGroup, v -> { settingsGroup = g; build(); if (resumed) onResumeViews(); });
            tab.setMinHeight(dp(38));
            // Only the first tab gets 8 of spacing, which separates the tabs from the title row
            // above them.
            Ui.add(nav, tab, i == 0 ? 8 : 0);
        }
        LinearLayout pane = newPane(body);
        // Nothing is rebuilt here: the widgets keep their state, they merely change parent.
        for (View v : intro) { full.removeView(v); pane.addView(v); }
        for (View v : new java.util.ArrayList<>(groups.get(settingsGroup))) { full.removeView(v); pane.addView(v); }
    }

    /** Builds every settings section, one after another, into a single column. */
    private void buildSettingsInto(LinearLayout col) {
        // Neither field is set again in this method.
        accessCard = null;
        gameBox = null;
        // The header must stay the first child, because buildSettings skips child 0 as this
        // header.
        col.addView(Ui.header(this, Ui.back(this, v -> onBackPressed()),
                Tx.s(R.string.settings_settings), null));

        Ui.add(col, Ui.section(this, Tx.s(R.string.settings_updates)), 16);
        LinearLayout upd = settingsCard(col);
        // The assignment inside addView keeps a reference to the row for refreshSettings while
        // adding its view in the same step. The other rows stored in fields follow the same
        // pattern.
        upd.addView((updateRow = new Ui.Setting(this, "\uD83D\uDD04", Tx.s(R.string.common_check_for_updates),
                v -> Updater.check(this, false))
                .chevron(this)).view);
        upd.addView((channelRow = Updater.channelSetting(this)).view);
        String doesRunChannel = Updater.runningBuild(Prefs.updateChannel(this));
        // The note about the running build is added only when Updater.runningBuild returns a
        // non-empty string for the chosen channel.
        if (!doesRunChannel.isEmpty()) Ui.add(upd, Ui.small(this, doesRunChannel), 8);
        Updater.seen(this);

        upd.addView(new Ui.Setting(this, "\uD83D\uDCBE", Tx.s(R.string.settings_backup_before_update), null)
                .toggle(this, Prefs.backupBeforeUpdate(this), c -> Prefs.setBackupBeforeUpdate(this, c))
                .value(Tx.s(R.string.settings_backup_before_update_note)).view);
        upd.addView(
                new Ui.Setting(this, "\uD83D\uDCD6", Tx.s(R.string.settings_player_wiki),
                        v -> openWiki())
                        .chevron(this).value(Tx.s(R.string.settings_guides_what_every_setting_does)).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_appearance)), 24);
        LinearLayout look = settingsCard(col);
        look.addView(languageRow().view);
        Ui.Setting theme = new Ui.Setting(this, "\uD83C\uDF17", Tx.s(R.string.settings_theme), null).chevron(this);
        theme.view.setOnClickListener(v -> pickTheme());
        // The stored theme index picks an entry of arr_theme directly, so it has to stay within
        // that array; the background and home-layout rows below work the same way.
        theme.value(Tx.arr(R.array.arr_theme)[Prefs.theme(this)]);
        look.addView(theme.view);

        Ui.Setting bg = new Ui.Setting(this, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.settings_background), null).chevron(this);
        bg.view.setOnClickListener(v -> pickBackground(bg));
        bg.value(Tx.arr(R.array.arr_background)[Prefs.background(this)]);
        look.addView(bg.view);

        Ui.Setting layout = new Ui.Setting(this, "\uD83D\uDDC2\uFE0F", Tx.s(R.string.settings_home_layout), null).chevron(this);
        layout.view.setOnClickListener(v -> pickHomeLayout(layout));
        layout.value(Tx.arr(R.array.arr_home_layout)[HomeLayout.mode(this)]);
        look.addView(layout.view);

        look.addView(new Ui.Setting(this, "\uD83D\uDD0A", Tx.s(R.string.settings_ui_sounds), null)
                .toggle(this, Prefs.uiSounds(this), on -> {
                    Prefs.setUiSounds(this, on);
                    // Sounds are switched on or off before the confirm tick plays, and the tick is
                    // skipped entirely on the "tv" form factor.
                    UiSound.setEnabled(on);
                    if (!"tv".equals(Ui.formFactor(this))) UiSound.play(this, UiSound.CONFIRM);
                })
                .value(Tx.s(R.string.settings_a_tick_when_the_focus)).view);

        Ui.Setting custom = new Ui.Setting(this, "\uD83C\uDFB5", Tx.s(R.string.settings_my_sound), null).chevron(this);
        custom.view.setOnClickListener(v -> pickCustomSound(custom));
        // Without a custom sound file the row shows the literal "Built-in".
        custom.value(UiSound.custom(this).isFile() ? Tx.s(R.string.settings_your_sound) : "Built-in");
        look.addView(custom.view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_display)), 24);
        // The Display, Controls and System cards, then the defaults group, are all created empty
        // here. This fixes their order on screen, even though the rows below fill them in an
        // interleaved order.
        LinearLayout hardwired = settingsCard(col);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_controls)), 24);
        LinearLayout controls = settingsCard(col);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_system)), 24);
        LinearLayout system = settingsCard(col);

        LinearLayout defaults = defaultsGroup(col);

        hardwired.addView((overlayRow = new Ui.Setting(this, "\uD83D\uDC40", Tx.s(R.string.settings_overlay),
                v -> explainOverlay())
                .toggle(this, Prefs.overlay(this), on -> Prefs.setOverlay(this, on))).view);
        Ui.Setting lab = new Ui.Setting(this, "\uD83D\uDD28", Tx.s(R.string.settings_building_shaders_label), null)
                .chevron(this);
        lab.value(Overlay.labelChoices()[Prefs.layerLabel(this)]).note(Tx.s(R.string.settings_building_shaders_label_note));
        lab.view.setOnClickListener(v -> pickLayerLabel(lab));
        hardwired.addView(lab.view);
        hardwired.addView(new Ui.Setting(this, "\uD83D\uDCDC", Tx.s(R.string.settings_startup_log), null)
                .toggle(this, Prefs.startupLog(this), on -> Prefs.setStartupLog(this, on))
                .value(Tx.s(R.string.settings_startup_log_note)).view);

        Ui.Setting tc = new Ui.Setting(this, "\uD83C\uDFAE", Tx.s(R.string.common_on_screen_controls), null).chevron(this);
        tc.view.setOnClickListener(v -> pickTouchControls(tc));
        tc.value(touchLabel(TouchControls.mode(this)));
        controls.addView(tc.view);

        Ui.Setting rot = new Ui.Setting(this, "\uD83D\uDD04", Tx.s(R.string.common_screen_rotation), null).chevron(this);
        rot.view.setOnClickListener(v -> pickRotation(rot));
        rot.value(rotationLabel(Prefs.rotationAuto(this)));
        hardwired.addView(rot.view);

        controls.addView(new Ui.Setting(this, "\uD83D\uDD18", Tx.s(R.string.settings_show_hide_button), null)
                .toggle(this, TouchControls.toggleButton(this),
                        on -> TouchControls.setToggleButton(this, on))
                .value(Tx.s(R.string.settings_the_small_button_at_the)).view);
        Ui.Setting pp = new Ui.Setting(this, "\uD83C\uDF9B\uFE0F", Tx.s(R.string.settings_controller_in_game_panel), null).chevron(this);
        pp.view.setOnClickListener(v -> pickPadPanel(pp));
        pp.value(padPanelLabel(Prefs.panelPad(this)));
        controls.addView(pp.view);

        defaults.addView((resRow = new Ui.Setting(this, "\uD83D\uDDBC\uFE0F", Tx.s(R.string.common_resolution),
                v -> pickResolution())
                .chevron(this)).view);
        // The resolution row is still built and stored for refreshSettings but is hidden when no
        // profile offers a resolution.
        if (!Profile.anyResolution()) resRow.view.setVisibility(View.GONE);
        defaults.addView((capRow = new Ui.Setting(this, "\u23F1\uFE0F", Tx.s(R.string.common_frame_rate_cap),
                v -> pickCap())
                .chevron(this)).view);
        controls.addView(new Ui.Setting(this, "\uD83D\uDCF3", Tx.s(R.string.common_rumble), null)
                .toggle(this, Prefs.rumble(this), on -> {
                    Prefs.setRumble(this, on);
                    // Rumble.supported is set back to -1 before Rumble.strong runs, so that call
                    // does not reuse the value from before the toggle.
                    Rumble.supported = -1;
                    Rumble.strong(this);
                })
                .value(Tx.s(R.string.settings_on_the_controller_or_the)).view);
        defaults.addView(new Ui.Setting(this, "\uD83D\uDE80", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(this, Prefs.pinThreads(this), c -> Prefs.setPinThreads(this, c))
                .value(Tx.s(R.string.settings_keeps_the_busiest_threads_off)).view);
        Ui.Setting xb = new Ui.Setting( this, "\uD83C\uDD70\uFE0F", Tx.s(R.string.settings_xbox_button_label_swap), null).chevron(this);
        xb.view.setOnClickListener(v -> pickXboxButtons(xb));
        xb.value(Prefs.xboxLabel(Prefs.xboxButtons(this)));
        controls.addView(xb.view);
        Ui.Setting pm = new Ui
                .Setting(this, "\uD83D\uDD79\uFE0F", Tx.s(R.string.common_button_mapping), null).chevron(this);
        pm.view.setOnClickListener(v -> pad1Button(pm));
        pm.value(PadMapUi.label(this, null));
        controls.addView(pm.view);
        defaults.addView((upsRow = new Ui.Setting(this, "\uD83D\uDD0D", Tx.s(R.string.common_upscaler),
                v -> pickUpscaler())
                .chevron(this)).view);
        defaults.addView((sharpRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.common_fsr_sharpness),
                v -> pickFsr())
                .chevron(this)).view);
        defaults.addView((drsRow = new Ui.Setting(this, "\uD83D\uDCD0", Tx.s(R.string.common_dynamic_resolution),
                v -> toggleAutoResolution())
                .chevron(this)).view);
        defaults.addView((lsfgRow = new Ui.Setting(this, "\u2728", Tx.s(R.string.settings_frame_generation),
                v -> pickFrameGen())
                .chevron(this)).view);
        defaults.addView((dispRow = new Ui.Setting(this, "\uD83D\uDCFA", Tx.s(R.string.common_display),
                v -> pickDisplay())
                .chevron(this)).view);
        defaults.addView((sizeRow = new Ui.Setting(this, "\uD83D\uDD32", Tx.s(R.string.common_picture_size),
                v -> pickSize())
                .chevron(this)).view);
        defaults.addView((lookRow = new Ui.Setting(this, "\uD83C\uDFA8", Tx.s(R.string.settings_touch_look),
                v -> pickLook())
                .chevron(this)).view);
        defaults.addView((motionRow = new Ui.Setting(this, "\uD83C\uDFAF", Tx.s(R.string.game_motion_sensitivity),
                v -> pickMotion())
                .chevron(this)).view);
        defaults.addView(new Ui.Setting(this, "\u23F8\uFE0F", Tx.s(R.string.game_pause_on_return), null)
                .toggle(this, Prefs.pauseOnReturn(this), c -> Prefs.setPauseOnReturn(this, c))
                .says(Tx.s(R.string.game_back_from_the_background_paused),
                        Tx.s(R.string.game_back_from_the_background_runs)).view);


        controls.addView((panelRow = new Ui.Setting(this, "\uD83C\uDF9B\uFE0F", Tx.s(R.string.settings_panel_look),
                v -> pickPanelLook())
                .chevron(this)).view);
        controls.addView((oneRow = new Ui.Setting(this, "1\uFE0F\u20E3", Tx.s(R.string.game_player_1),
                v -> pickOneScreen())
                .chevron(this)).view);

        system.addView((gpuRow = new Ui.Setting(this, "\uD83C\uDFAE", Tx.s(R.string.common_gpu_driver),
                v -> pickGpu())
                .chevron(this)).view);
        system.addView((timeRow = new Ui.Setting(this, "\uD83D\uDD52", Tx.s(R.string.common_time_of_day),
                v -> pickClock())
                .chevron(this)).view);
        Ui.Setting advanced = new Ui.Setting( this, "\uD83D\uDEE0\uFE0F", Tx.s(R.string.settings_advanced), null).chevron(this);
        advanced.view.setOnClickListener(v -> openAdvanced(advanced));
        // With no advanced switches set, the row shows a search hint; otherwise it shows a plural
        // count, for example three set switches give the "n set" form for 3.
        advanced.value(AdvancedSettings.count(this, null) == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null), AdvancedSettings.count(this, null)));
        system.addView( advanced.view);

        system.addView((new Ui.Setting(this, "\uD83D\uDCC1", Tx.s(R.string.common_folders),
                v -> Folders.open(this))).value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);

        system.addView(new Ui.Setting(this, "\uD83E\uDDF9", Tx.s(R.string.settings_storage),
                        v -> openStorage())
                        .value(Tx.s(R.string.settings_remove_leftovers_and_old_files))
                        .chevron(this).view);
        system.addView(new Ui.Setting(this, "\uD83D\uDD06", Tx.s(R.string.settings_keep_the_screen_on_while), null)
                .toggle(this, Prefs.keepScreenPreparing(this), c -> Prefs.setKeepScreenPreparing(this, c))
                .value(Tx.s(R.string.settings_while_home_shows_a_game)).view);
        system.addView(new Ui.Setting( this, "\uD83D\uDD04", Tx.s(R.string.settings_update_shaders_automatically), null)
                .toggle(this, Prefs.autoShaderUpdate(this), c -> Prefs.setAutoShaderUpdate(this, c))
                .says(Tx.s(R.string.settings_auto_shader_update_on), Tx.s(R.string.settings_auto_shader_update_off)).view);
        Ui.add(col, Ui.section(this, Tx.s(R.string.common_help)), 24);
        LinearLayout help = settingsCard(col);
        help.addView((new Ui.Setting(this, "\uD83D\uDCCB", Tx.s(R.string.common_readiness_check),
                v -> openReadiness()).value(Tx.s(R.string.settings_can_this_phone_run_your))
                .chevron(this).view));
        help.addView((new Ui.Setting(this, "\uD83E\uDDEA", Tx.s(R.string.settings_graphics_self_test),
                v -> Gpu.selfTest(this)).value(Tx.s(R.string.settings_needs_no_game))
                .chevron(this).view));
        help.addView((new Ui.Setting(this, "\uD83D\uDCE8", Tx.s(R.string.common_share_log),
                v -> shareNewestLog())
                .value(Tx.s(R.string.settings_the_newest_log)).chevron(this).view));
        help.addView(new Ui.Setting(this, "\uD83E\uDDF0", Tx.s(R.string.settings_tester_settings), null)
                .toggle(this, Prefs.testerRows(this), c -> { Prefs.setTesterRows(this, c); build(); })
                .says(Tx.s(R.string.settings_showing_the_rows_made_for),
                        Tx.s(R.string.settings_hidden_a_game_with_resolution)).view);

        Ui.Setting adb = new Ui.Setting(this, "\uD83D\uDEE0", Tx.s(R.string.settings_adb_control_debug), null)
                        .value(Tx.s(R.string.settings_lets_adb_commands_add_games));
        adb.toggle(this, Prefs.adbControl(this), on -> Prefs.setAdbControl(this, on));
        help.addView(adb.view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_about)), 24);
        LinearLayout tagRow = Ui.add(col, Ui.card(this), 8);
        // Selectable so the build tag can be copied.
        TextView tagText = Ui.chip(this, Prefs.buildTag(this));
        tagText.setTextIsSelectable(true);
        tagRow.addView(tagText, Ui.wrap());
        Ui.add(tagRow, poppedText = Ui.small(this, poppedLine(Prefs.bananasPopped(this))), 10);
        // One line per known game: name and title id.
        StringBuilder games = new StringBuilder();
        // Each entry starts with a newline and a middle dot and ends with the title id in
        // brackets, so the list begins on the line after the string's own text.
        for (Profile p : Profile.all())
            games.append("\n").append("\u00b7 ").append(p.name)
                    .append(" (").append(p.titleId).append(")");
        TextView about = Ui.small(this, Tx.s(R.string.settings_about_games, games) + "");
        about.setTextIsSelectable(true);
        Ui.add(tagRow, about, 10);
        // Runs once every stored row exists, so each of them gets its current value.
        refreshSettings();
    }

    /** A frame-rate cap for display: below zero the default, zero the game's own rate. */
    public static String capLabel(int cap) {
        // Any negative cap shows the default label and 0 shows the game's own rate; for example 60
        // gives "60 fps".
        if (cap < 0) return Tx.s(R.string.home_default);
        if (cap == 0) return Tx.s(R.string.game_the_game_s_own);
        return cap + " fps";
    }

    private void check(Game game, TextView status, Ui.Action ok, LinearLayout box) {
        // runPackCheck runs on a new thread named "nx-pack-check", off the main thread, and gets
        // the same arguments with box placed before status.
        new Thread(() -> runPackCheck(game, box, status, ok), "nx-pack-check").start();
    }

    /** Whether a visible, enabled view with a click listener lies under the given screen point. */
    private static boolean clickableAt(View view, float x, float y) {
        int[] loc = new int[2];
        // The screen position is read before the visibility test, but only a VISIBLE view can
        // return true.
        view.getLocationOnScreen(loc);
        if (view.getVisibility() != View.VISIBLE) return false;
        // Bounds are half-open. A view at (100, 200) that is 50 wide and 40 high contains x = 149
        // but not x = 150.
        if (x < loc[0] || y < loc[1] || x >= loc[0] + view.getWidth() || y >= loc[1] + view.getHeight()) return false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from the last to the first, so the one drawn on top is tested
            // first. A match anywhere in the subtree returns true.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (clickableAt(group.getChildAt(i), x, y)) return true;
            }
        }
        // Reached when no child matched: the view itself counts only if it has a click listener
        // and is enabled.
        return view.hasOnClickListeners() && view.isEnabled();
    }

    private void closeAdvanced() {
        // The flag is cleared before build() so the rebuild sees the closed state. The resume-time
        // views are then reapplied only while the activity is resumed, as in the tab handler.
        advancedOpen = false;
        build();
        if (resumed) onResumeViews();
    }
}
