/*
 * Builds the per-game settings screens: titled row groups, and sheets for resolution presets, the
 * window, the 3D scene, screen scaling and sharpness, the render options and a live shader check
 * card. Each sheet stores its choice through Prefs, ModeDialogs or GameUpscaler, usually calls
 * ModeDialogs.applyLive, then runs the caller's changed or done Runnable so the caller can rebuild
 * its rows. The static renderNoteFor carries a one-shot restart note from a render change to the
 * next renderRows call for that same game. Pack scene data is read from packDir on demand, and a
 * failed read counts as no scenes rather than an error.
 */
package dev.daltavik.android;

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
final class GameSettings {

    /** Game whose next render section shows the restart note. */
    private static String renderNoteFor;

    /** A titled group of setting rows; remembers the row titles it holds. */
    public static final class Section {
        /**
         * key, emoji and label are fixed at construction; info stays mutable so renderRows can put
         * the restart note in front of it.
         */
        final String key, emoji, label;
        final LinearLayout rows;
        String info;
        /**
         * Filled only through add, in the same order as the views in rows, holding each title's
         * text as it was when added.
         */
        final List<String> titles = new ArrayList<>();

        public Section(MainActivity a, String key, String emoji, String label) {
            this.key = key; this.emoji = emoji; this.label = label;
            this.rows = Ui.listCard(a);
        }
        public Ui.Setting add(Ui.Setting s) {
            // Adds the row's view and records its title text, then returns the same Setting so the
            // call can be chained.
            rows.addView(s.view); titles.add(s.title.getText().toString()); return s;
        }
        /**
         * Counts the child views of rows, not titles, so a view added straight to rows also makes
         * the section non-empty.
         */
        public boolean empty() { return rows.getChildCount() == 0; }
    }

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
        group.setOnCheckedChangeListener((rg, id) -> {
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
        });
        Ui.add(box, group, 8);
        // Cancel only closes the sheet; each click has already been saved and applied.
        holder[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_resolution), g.name), box)
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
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
        Consumer<Profile.Render> done = picked -> {
            // The pick is always saved; the restart note and applied only happen when applied is
            // not null.
            Prefs.pickRender(a, p, gameId, picked.out, picked.pct, picked.quality);
            if (applied != null) {
                // Picking the same output, percentage and quality as r saves and runs applied but
                // sets no note; changing any one of the three marks this game.
                if (!picked.out.equals(r.out) || picked.pct != r.pct || picked.quality != r.quality)
                    renderNoteFor = gameId;
                applied.run();
            }
        };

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
        group.setOnCheckedChangeListener((rg, id) -> {
            // Id 1 passes null to syncScene, which stands for the game's own default; id 3 passes
            // presets.get(1).
            SceneRes.Preset sel = id >= 2 ? presets.get(id - 2) : null;
            // A false result from syncScene while the sheet is no longer showing ends the listener
            // without applying live or running changed.
            if (!ModeDialogs.syncScene(a, g, sel) && !holder[0].isShowing()) return;
            ModeDialogs.applyLive(a, g);
            changed.run();
        });
        Ui.add(box, group, 8);
        holder[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.game_3d_scene), g.name), box)
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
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
                sel -> { GameUpscaler.setScreen(a, g.titleId, sel);
                         ModeDialogs.applyLive(a, g); },
                changed);
    }

    private static void screenSharp(MainActivity a, Game g, Runnable changed) {
        // The default label comes from the global sharpness value, while the checked row comes
        // from the per-game sharpness index.
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_sharpness), g.name),
                Tx.arr(R.array.arr_fsr_sharp), firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))),
                GameUpscaler.ownSharp(a, g.titleId), GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)),
                sel -> { GameUpscaler.setSharp(a, g.titleId, sel);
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

    private static void shaderCheckSkippedRow(MainActivity a, LinearLayout box, Game g, Runnable changed) {
        // A one-row list whose row opens shaderCheck with the same changed callback.
        LinearLayout list = Ui.listCard(a);
        list.addView(new Ui.Setting(a, "🔎", Tx.s(R.string.game_check_skipped_title),
                v -> shaderCheck(a, g, changed))
                .value(Tx.s(R.string.game_check_skipped_text))
                .chevron(a).view);
        Ui.add(box, list, 8);
    }
}
