/*
 * Builds a game's settings page and the pickers it opens, each of which writes one per-game
 * preference through Prefs, GpuDriver, GameUpscaler, Lsfg or Edition and then runs the caller's
 * after callback so the page can redraw. Most pickers share one layout rule: entry 0 stands for
 * "no own value" (recommended or default) and stores null, while later entries map to stored
 * values shifted by one or two places. Section collects setting rows and their titles, and column
 * lays the sections out, folding the "advanced" section behind a toggle row. The static tab and
 * custom fields are shared by every page, so they outlive a single game's page.
 */
package dev.daltavik.android;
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
final class GameSettings {
    /**
     * Key of the open tab, kept across pages because it is static; selectTab changes it before
     * asking the activity to rebuild the page.
     */
    private static String tab = "performance";

    /** A heading plus the card its settings sit in. */
    public static final class Section {
        /**
         * Compared against "advanced" in column to choose the collapsible layout.
         */
        final String key;
        final String emoji, label;
        final LinearLayout rows;
        /**
         * Titles in the same order as the rows, used for the count and the summary line of a
         * collapsed section.
         */
        final List<String> titles = new ArrayList<>();
        /** Extra text shown with the section. */
        String info;

        public Section(MainActivity activity, String key, String emoji, String label) {
            this.key = key;
            this.emoji = emoji;
            this.label = label;
            // The card is created once here, and every add puts its rows into it.
            this.rows = Ui.listCard(activity);
        }

        /**
         * Adds the row to the card and records its title text at that moment, so titles and rows
         * stay in step; later title changes are not mirrored. The setting is returned for
         * chaining.
         */
        public Ui.Setting add(Ui.Setting setting) {
            rows.addView(setting.view);
            titles.add(setting.title.getText().toString());
            return setting;
        }

        /**
         * A section counts as empty when its card has no child views, whatever the titles list
         * holds.
         */
        public boolean empty() {
            return rows.getChildCount() == 0;
        }
    }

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

    private static boolean custom;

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
                    GpuDriver.setChoice(activity, game.titleId, pick2);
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
                v -> Prefs.stretch(activity, game.titleId, v == 1), after);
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

    private static void applyAspect(MainActivity activity, Game game, java.util.List<String> ratios,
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
}
