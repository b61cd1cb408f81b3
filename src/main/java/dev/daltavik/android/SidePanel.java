/*
 * The in-game side panel: a sheet over the left part of the game screen with one tab per area
 * (game, touch controls, picture, frame generation, upscaler, advanced rows). Each tab is built in
 * code from the settings stores the launcher's pages use, and a change is saved there and handed
 * to the running game: through a Native call where the runtime takes it live, or as an
 * "env KEY=VALUE" line in ctl.txt, which the running game reads. Back, the pad's B button or a
 * tap beside the sheet closes it; L1 and R1 step through the tabs. An installed in-game theme
 * (HokkaidoInGame) shows the panel in its own menu instead: the panel then builds a tab's rows for
 * it. Its dispatcher classes call the static handlers at its end.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/** The side panel over a running game. */
final class SidePanel extends FrameLayout {
    /** The tabs, in order: options, touch controls, render, frame generation, upscaler, advanced rows. */
    static final String[] TAB_NAMES = {"Game", "Touch controls", "Picture", "Frame generation", "Upscaler", "Advanced"};

    private final GameActivity game;
    private final String titleId;
    private final LinearLayout sheet;
    private final LinearLayout tabs;
    private final ScrollView scroll;
    private final LinearLayout content;
    private TextView status;
    private int tab;
    private boolean open;
    /** Raised while rows are filled from the stores, so their listeners do not write back. */
    private boolean refreshing;

    SidePanel(GameActivity a) {
        super(a);
        game = a;
        titleId = a.titleId;
        setVisibility(GONE);
        setBackgroundColor(0x66000000);
        setOnClickListener(new SidePanelViewClick(this, 1));

        sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(0xF0202020);
        sheet.setClickable(true);
        int pad = dp(12);
        sheet.setPadding(pad, pad, pad, pad);
        addView(sheet, new LayoutParams(dp(260 + 60 * Prefs.panelSize(a)), -1, Gravity.START));

        HorizontalScrollView strip = new HorizontalScrollView(a);
        tabs = new LinearLayout(a);
        strip.addView(tabs);
        sheet.addView(strip);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            Button b = new Button(a);
            b.setText(TAB_NAMES[i]);
            b.setAllCaps(false);
            b.setTag(i);
            b.setOnClickListener(new SidePanelViewClick(this, 0));
            tabs.addView(b);
        }
        scroll = new ScrollView(a);
        content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        getViewTreeObserver().addOnGlobalFocusChangeListener(new SidePanelFocusListener(this, 0));
    }

    boolean isOpen() { return open; }

    void open() {
        HokkaidoInGame.Menu menu = game.menu();
        open = true;
        post(new SidePanelActionRunnable(this, 8));
        post(new SidePanelActionRunnable(this, 5));
        if (menu != null) {
            menu.open();
            menu.focus();
            return;
        }
        setVisibility(VISIBLE);
        new SidePanelRunner(this, tab, 0).run();
        post(new SidePanelActionRunnable(this, 7));
    }

    void close() {
        open = false;
        HokkaidoInGame.Menu menu = game.menu();
        if (menu != null) menu.close();
        setVisibility(GONE);
    }

    /** Builds tab {@code t}'s rows for the installed theme's menu; -1 is no tab. */
    void hokkaidoTab(int t) {
        HokkaidoInGame.Menu menu = game.menu();
        if (t < 0 || t >= TAB_NAMES.length || menu == null) return;
        tab = t;
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        build(t, box);
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i).getTag() instanceof Ui.Setting s) {
                box.removeViewAt(i);
                box.addView(menuRow(s), i);
            }
        menu.built(t, box);
    }

    /** A Ui.Setting row as the menu mirrors a row: its switch, titled, or a button that taps it, its value the line. */
    private TextView menuRow(Ui.Setting s) {
        if (s.toggle != null) {
            s.view.removeView(s.toggle);
            s.toggle.setText(s.title.getText());
            return s.toggle;
        }
        Button b = new Button(getContext());
        b.setText(s.title.getText());
        b.setContentDescription(s.value.getText());
        b.setOnClickListener(v -> s.view.performClick());
        return b;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        if (PadFocus.isBack(code)) {
            if (e.getAction() == KeyEvent.ACTION_UP) close();
            return true;
        }
        int step = PadFocus.tabStep(code);
        if (step != 0) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) new SidePanelIntConsumer(this, 1).accept(step);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // -------------------------------------------------------------------------------- the tabs ---

    private void build(int t, LinearLayout box) {
        refreshing = true;
        try {
            switch (t) {
                case 0 -> gameTab(box);
                case 1 -> touchTab(box);
                case 2 -> pictureTab(box);
                case 3 -> frameGenTab(box);
                case 4 -> GameUpscaler.screenRows(getContext(), titleId, box);
                default -> advancedTab(box);
            }
        } finally {
            refreshing = false;
        }
    }

    private void gameTab(LinearLayout box) {
        Context c = getContext();
        status = text(box, "");
        button(box, game.paused() ? "Play on" : Tx.s(R.string.prepare_pause), new SidePanelActionRunnable(this, 4));
        Button home = button(box, "Home (the game keeps running)", null);
        home.setOnClickListener(new GameActivity$$ExternalSyntheticLambda1(game, 2));
        button(box, "Stop the game", new SidePanelActionRunnable(this, 3));

        // A paced game's row names and lists its paces, as the game page does; others list the caps.
        boolean paced = Prefs.limited(titleId);
        int[] caps = paced ? Prefs.PACE_CAPS : Prefs.FPS_CAPS;
        int current = paced ? Prefs.paceCap(c, titleId) : Prefs.fpsCap(c, titleId);
        Button cap = button(box, "Frame rate cap: " + (paced ? Prefs.paceLabel(current) : capLabel(current)), null);
        cap.setOnClickListener(v -> {
            String[] names = new String[caps.length];
            for (int i = 0; i < names.length; i++) names[i] = paced ? Prefs.paceLabel(caps[i]) : capLabel(caps[i]);
            SidePanelIntConsumer pick = new SidePanelIntConsumer(this, 0);
            new PadFocus.Builder(c).setTitle("Frame rate cap")
                    .setSingleChoiceItems(names, indexOf(caps, current), (d, w) -> {
                        d.dismiss();
                        pick.accept(caps[w]);
                    }).show();
        });
        toggle(box, "Statistics", Prefs.overlay(c, titleId), new SidePanelCheckChanged(this, 0));
        if (Prefs.paced(titleId)) toggle(box, "Decouple", Prefs.decouple(c, titleId), new SidePanelCheckChanged(this, 1));
        if (Prefs.steps(titleId)) toggle(box, Tx.s(R.string.game_hold_60_fps), Prefs.hold60(c, titleId), new SidePanelCheckChanged(this, 2));
        toggle(box, "Rumble", Prefs.rumble(c, titleId), new SidePanelCheckChanged(this, 3));

        List<PadOrder.Pad> pads = game.knownPads();
        if (pads.size() > 1) {
            List<String> keys = new ArrayList<>();
            for (PadOrder.Pad p : pads) keys.add(p.key);
            for (PadOrder.Pad p : pads) {
                Button b = button(box, "Player 1: " + p.name, null);
                b.setOnClickListener(new SidePanelClick(this, keys, p.key, game, 0));
            }
        }

        Profile profile = Profile.of(titleId);
        if (profile == null) return;
        for (Profile.Option o : profile.options) {
            Switch s = toggle(box, o.label, Prefs.gameOption(c, titleId, o.env), null);
            boolean implied = Profile.findImpliedBy(profile.options, o,
                    new GameActivity$$ExternalSyntheticLambda15(game, titleId, 0)) != null;
            if (implied) {
                s.setChecked(true);
                s.setEnabled(false);
            }
            s.setOnCheckedChangeListener(new SidePanelOptionChanged(this, o, o.live ? 0 : 1));
        }
    }

    private void pictureTab(LinearLayout box) {
        Context c = getContext();
        Profile profile = Profile.of(titleId);
        if (profile != null) {
            Profile.Render r = Prefs.render(c, profile, titleId);
            RenderLabels labels = new RenderLabels(c);
            BiConsumer<String, Profile.Render> apply = (what, next) -> {
                Prefs.render(c, titleId, next);
                Native.renderSet(next.pct, Math.max(0, Arrays.asList(profile.renderOutputs()).indexOf(next.out)),
                        next.quality ? 1 : 0);
                Native.note("side panel: " + what + " " + next.out + ", " + next.pct + "%, quality " + next.quality);
                post(new SidePanelActionRunnable(this, 0));
            };
            String[] outs = profile.renderOutputs();
            text(box, labels.resTitle);
            RadioGroup out = radios(box, labelsOf(labels, profile, outs), Arrays.asList(outs).indexOf(r.out));
            out.setOnCheckedChangeListener(new SidePanelRadioGroupAction(apply, outs, r, 0));
            text(box, labels.upscaleTitle);
            String[] pcts = new String[Profile.RENDER_PCTS.length];
            for (int i = 0; i < pcts.length; i++) pcts[i] = labels.pct(Profile.RENDER_PCTS[i]);
            RadioGroup pct = radios(box, pcts, indexOf(Profile.RENDER_PCTS, r.pct));
            pct.setOnCheckedChangeListener(new SidePanelRenderChecked(apply, r, 0));
            text(box, labels.gfxTitle);
            RadioGroup quality = radios(box, new String[]{"High", "Fast"}, r.quality ? 0 : 1);
            quality.setOnCheckedChangeListener(new SidePanelRenderChecked(apply, r, 1));
        }
        TextView size = text(box, "");
        SeekBar seek = new SeekBar(c);
        seek.setMax(PictureFit.steps());
        seek.setProgress(PictureFit.choiceOfSize(Prefs.pictureSize(c, titleId)));
        box.addView(seek);
        new GpuGl$$ExternalSyntheticLambda0(size, 13, seek).run();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                new GpuGl$$ExternalSyntheticLambda0(size, 13, s).run();
                if (!s.isPressed()) onStopTrackingTouch(s);  // a change that no drag ends: a pad key or the themed menu's mirror
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) {
                int pct = PictureFit.sizeOfChoice(s.getProgress());
                Prefs.pictureSize(c, titleId, pct);
                game.touchControls().setPicture(Prefs.stretch(c, titleId), pct);
            }
        });
        text(box, "Panel text");
        radios(box, Tx.arr(R.array.arr_panel_look), Prefs.panelText(c))
                .setOnCheckedChangeListener(new SidePanelRadioChecked(0, this));
        text(box, "Panel size");
        radios(box, Tx.arr(R.array.arr_panel_look), Prefs.panelSize(c))
                .setOnCheckedChangeListener(new SidePanelRadioChecked(1, this));
    }

    private void frameGenTab(LinearLayout box) {
        Lsfg.rows(getContext(), box, null, () -> {
            Lsfg.apply(getContext(), titleId);
            if (game.menu() != null) hokkaidoTab(tab);
        }, titleId);
    }

    private void touchTab(LinearLayout box) {
        TouchControls t = game.touchControls();
        button(box, "Edit the layout", new SidePanelActionRunnable(this, 6));
        t.controlRows(getContext(), box);
        t.positionRows(getContext(), box);
    }

    private void advancedTab(LinearLayout box) {
        Context c = getContext();
        for (AdvancedTable.Row row : AdvancedTable.visible(AdvancedSettings.table(c), titleId, false, "")) {
            if (row.choices.isEmpty() || !("toggle".equals(row.type) || "choice".equals(row.type))) continue;
            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (String pair : row.choices.split(";")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                names.add(pair.substring(0, eq).trim());
                values.add(pair.substring(eq + 1).trim());
            }
            String now = AdvancedSettings.effective(c, row.name, titleId);
            // The default is named by its choice's name ("Off"), a stored value by its value.
            int at = now == null ? names.indexOf(row.deflt) : values.indexOf(now);
            String label = row.label.isEmpty() ? row.name : row.label;
            Button b = button(box, label + ": " + (at >= 0 ? names.get(at) : now != null ? now : row.deflt), null);
            b.setOnClickListener(v -> new PadFocus.Builder(c).setTitle(label)
                    .setSingleChoiceItems(names.toArray(new String[0]), at, (d, w) -> {
                        d.dismiss();
                        new PadMapUi$$ExternalSyntheticLambda5(this, values, row, 2).accept(w);
                    }).show());
        }
    }

    // --------------------------------------------------------------------------------- helpers ---

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private float textSize() {
        return 14 + 2 * Prefs.panelText(getContext());
    }

    private TextView text(LinearLayout box, String s) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextColor(0xFFDDDDDD);
        t.setTextSize(textSize());
        t.setPadding(0, dp(8), 0, dp(4));
        box.addView(t);
        return t;
    }

    private Button button(LinearLayout box, String s, Runnable action) {
        Button b = new Button(getContext());
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(textSize());
        if (action != null) b.setOnClickListener(v -> action.run());
        box.addView(b, new LinearLayout.LayoutParams(-1, -2));
        return b;
    }

    private Switch toggle(LinearLayout box, String s, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch w = new Switch(getContext());
        w.setText(s);
        w.setTextColor(0xFFFFFFFF);
        w.setTextSize(textSize());
        w.setChecked(on);
        w.setPadding(0, dp(6), 0, dp(6));
        w.setOnCheckedChangeListener(l);
        box.addView(w, new LinearLayout.LayoutParams(-1, -2));
        return w;
    }

    private RadioGroup radios(LinearLayout box, String[] names, int checked) {
        RadioGroup g = new RadioGroup(getContext());
        for (int i = 0; i < names.length; i++) {
            RadioButton b = new RadioButton(getContext());
            b.setText(names[i]);
            b.setTextColor(0xFFFFFFFF);
            b.setId(View.generateViewId());
            b.setTag(i);
            g.addView(b);
            if (i == checked) b.setChecked(true);
        }
        box.addView(g);
        return g;
    }

    /** The position of the checked button of a group, or -1. */
    private static int checkedIndex(RadioGroup g, int id) {
        View v = g.findViewById(id);
        return v == null ? -1 : (Integer) v.getTag();
    }

    private static String[] labelsOf(RenderLabels labels, Profile p, String[] outs) {
        String[] names = new String[outs.length];
        for (int i = 0; i < outs.length; i++) names[i] = labels.out(p, outs[i]);
        return names;
    }

    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return -1;
    }

    private static String capLabel(int fps) {
        return fps <= 0 ? "Off" : Tx.s(R.string.game_n_fps, fps);
    }

    /** Hands lines to the running game: it reads them from ctl.txt and applies them. */
    static void send(Context c, String... lines) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) return;
        try (FileWriter w = new FileWriter(new File(dir, "ctl.txt"), true)) {
            StringBuilder out = new StringBuilder();
            for (String l : lines) out.append("env ").append(l).append('\n');
            w.write(out.toString());
        } catch (IOException e) {
            Native.note("[RED] side panel: the setting could not be sent to the game (" + e.getMessage() + "); it applies at the next start");
        }
    }

    private void refresh() {
        new SidePanelActionRunnable(this, 0).run();
    }

    // ------------------------------------------------- bodies called by the dispatcher classes ---

    /** Rebuilds the tab shown, keeping the scroll position. */
    static void rebuildTab(SidePanel p) {
        if (p.game.menu() != null) { p.hokkaidoTab(p.tab); return; }
        int y = p.scroll.getScrollY();
        new SidePanelRunner(p, p.tab, 0).run();
        p.scroll.post(() -> p.scroll.scrollTo(0, y));
    }

    static void closePanel(SidePanel p) {
        p.close();
    }

    /** Asks before the game is stopped. */
    static void confirmStop(SidePanel p) {
        new PadFocus.Builder(p.getContext()).setTitle("Stop the game?")
                .setMessage("Progress that the game has not saved is lost.")
                .setPositiveButton("Stop", new SidePanelDialogClick(p, 0))
                .setNegativeButton(android.R.string.cancel, new SidePanelDialogClick(p, 1)).show();
    }

    /** Pause, or play on. */
    static void togglePause(SidePanel p) {
        if (p.game.paused()) p.game.unpause();
        else p.game.pause();
        p.refresh();
    }

    /** The status line of the open panel, refreshed every second. */
    static void updateStatusLine(SidePanel p) {
        if (!p.open) return;
        if (p.status != null) {
            StringBuilder s = new StringBuilder(p.game.paused() ? Tx.s(R.string.prepare_paused) : "Playing");
            for (String part : new String[]{Native.prepareStatus(), Native.skipStatus(), Native.fpsCapStatus(),
                    "frame generation " + Native.frameGenStatus()})
                if (part != null && !part.isEmpty()) s.append(" · ").append(part);
            p.status.setText(s);
        }
        p.postDelayed(new SidePanelActionRunnable(p, 5), 1000);
    }

    /** Opens the touch-controls layout editor over the game. */
    static void editTouchLayout(SidePanel p) {
        p.close();
        p.game.touchControls().startEditLayout();
    }

    /** Puts the pad's focus on the first row. */
    static void focusFirstRow(SidePanel p) {
        if (p.isInTouchMode()) return;
        View first = PadFocus.first(PadFocus.focusables(p.content));
        if (first != null) first.requestFocus();
    }

    /** Any other action: the panel has been seen, so the hint goes. */
    static void hidePanelHint(SidePanel p) {
        new GameActivity$$ExternalSyntheticLambda2(p.game, 7).run();
    }

    /** Stops the game. */
    static void stopGame(GameActivity a, SidePanel p) {
        p.close();
        a.stop();
    }

    /** Goes home while the game keeps running. */
    static void goHome(GameActivity a, SidePanel p) {
        p.close();
        a.home();
    }

    /** Statistics on or off. */
    static void onStatisticsToggled(SidePanel p, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        Prefs.overlay(p.getContext(), p.titleId, on);
    }

    /** Decoupled frame pacing, live. */
    static void onDecoupleToggled(SidePanel p, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        Prefs.decouple(p.getContext(), p.titleId, on);
        Native.decoupleSet(on);
    }

    /** Hold 60 fps, live. */
    static void onHoldSixtyToggled(SidePanel p, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        Prefs.hold60(p.getContext(), p.titleId, on);
        Native.hold60Set(on);
    }

    /** Rumble on or off for this game. */
    static void onRumbleToggled(SidePanel p, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        Prefs.rumble(p.getContext(), p.titleId, on);
        Native.note("side panel: rumble " + (on ? "on" : "off") + " (applies at the next start)");
    }

    /** The pad picked for player one. */
    static void pickPlayerPad(SidePanel p, List l, String s, GameActivity a, View v) {
        if (!l.contains(s)) return;
        a.choosePad(s);
        p.refresh();
    }

    /** "Stop" in the stop question. */
    static void onStopConfirmed(SidePanel p, DialogInterface d, int w) {
        d.dismiss();
        p.post(new SidePanelActivityRunnable(p, p.game, 0));
    }

    /** Any other answer keeps the game and the panel as they are. */
    static void onStopCancelled(SidePanel p, DialogInterface d, int w) {
        d.dismiss();
        p.post(new SidePanelActionRunnable(p, 7));
    }

    /** Options that apply at the next start: "Stop the game" saves them and stops it. */
    static void saveOptionsAndStop(SidePanel p, List l, boolean f, Profile pr, DialogInterface d, int w) {
        for (Object o : l) Prefs.gameOption(p.getContext(), p.titleId, ((Profile.Option) o).env, f);
        d.dismiss();
        p.post(new SidePanelActivityRunnable(p, p.game, 0));
    }

    /** Options that apply at the next start: "Later" saves them only. */
    static void saveOptionsForLater(SidePanel p, List l, boolean f, Profile pr, DialogInterface d, int w) {
        for (Object o : l) Prefs.gameOption(p.getContext(), p.titleId, ((Profile.Option) o).env, f);
        d.dismiss();
        p.refresh();
    }

    /** Keeps the row that has the pad's focus in view. */
    static void keepFocusedRowVisible(SidePanel p, View oldF, View newF) {
        if (!p.open || newF == null) return;
        for (View v = newF; v != null && v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() == p.content) {
                p.post(new GpuGl$$ExternalSyntheticLambda0(p, 14, v));
                return;
            }
    }

    /** The frame rate cap, or a paced game's pace, saved and handed to the running game. */
    static void applyFrameRateCap(SidePanel p, int v) {
        if (Prefs.limited(p.titleId)) {
            Prefs.paceCap(p.getContext(), p.titleId, v);
            Native.fpsLimitSet(v);
        } else {
            Prefs.fpsCap(p.getContext(), p.titleId, v);
            Native.fpsCapSet(v);
        }
        p.refresh();
    }

    /** L1/R1: the tab before or after, stopping at the ends. */
    static void stepTab(SidePanel p, int v) {
        int next = PadPanel.tab(p.tab, v, TAB_NAMES.length);
        if (next != p.tab) new SidePanelRunner(p, next, 0).run();
    }

    /** An option the game takes while it runs. */
    static void onLiveOptionToggled(SidePanel p, Profile.Option o, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        Prefs.gameOption(p.getContext(), p.titleId, o.env, on);
        send(p.getContext(), o.env + "=" + (on ? 1 : 0));
        p.refresh();
    }

    /** An option that applies at the next start: asks whether to stop the game now. */
    static void onNextStartOptionToggled(SidePanel p, Profile.Option o, CompoundButton b, boolean on) {
        if (p.refreshing) return;
        List<Profile.Option> changed = new ArrayList<>();
        changed.add(o);
        Profile profile = Profile.of(p.titleId);
        new PadFocus.Builder(p.getContext()).setTitle(o.label)
                .setMessage("This applies when the game starts again.")
                .setPositiveButton("Stop the game", new SidePanelDialogConfirm(p, changed, on, profile, 0))
                .setNegativeButton("Later", new SidePanelDialogConfirm(p, changed, on, profile, 1))
                .setOnCancelListener(d -> p.refresh()).show();
    }

    /** The panel's text size. */
    static void applyPanelText(SidePanel p, RadioGroup g, int id) {
        if (p.refreshing || checkedIndex(g, id) < 0) return;
        Prefs.panelText(p.getContext(), checkedIndex(g, id));
        p.post(new SidePanelActionRunnable(p, 0));
    }

    /** The panel's width. */
    static void applyPanelSize(SidePanel p, RadioGroup g, int id) {
        if (p.refreshing || checkedIndex(g, id) < 0) return;
        Prefs.panelSize(p.getContext(), checkedIndex(g, id));
        p.sheet.getLayoutParams().width = p.dp(260 + 60 * Prefs.panelSize(p.getContext()));
        p.sheet.requestLayout();
    }

    /** A frame-generation choice runs its task. */
    static void runFrameGenChoice(Lsfg$$ExternalSyntheticLambda7 x, RadioGroup g, int id) {
        x.run();
    }

    /** The output resolution. */
    static void applyOutputResolution(BiConsumer c, String[] v, Profile.Render r, RadioGroup g, int id) {
        int i = checkedIndex(g, id);
        if (i >= 0) c.accept("output", new Profile.Render(v[i], r.pct, r.quality));
    }

    /** The render scale. */
    static void applyRenderScale(BiConsumer c, Profile.Render r, RadioGroup g, int id) {
        int i = checkedIndex(g, id);
        if (i >= 0) c.accept("render scale", new Profile.Render(r.out, Profile.RENDER_PCTS[i], r.quality));
    }

    /** The graphics quality: high or fast. */
    static void applyGraphicsQuality(BiConsumer c, Profile.Render r, RadioGroup g, int id) {
        int i = checkedIndex(g, id);
        if (i >= 0) c.accept("quality", new Profile.Render(r.out, r.pct, i == 0));
    }

    /** Shows tab {@code index}. */
    static void showTab(SidePanel p, int index) {
        p.tab = Math.max(0, Math.min(TAB_NAMES.length - 1, index));
        for (int i = 0; i < p.tabs.getChildCount(); i++) p.tabs.getChildAt(i).setSelected(i == p.tab);
        p.content.removeAllViews();
        p.status = null;
        p.build(p.tab, p.content);
    }

    /** Focuses row {@code index} of the tab shown. */
    static void focusRow(SidePanel p, int index) {
        if (index >= 0 && index < p.content.getChildCount()) p.content.getChildAt(index).requestFocus();
    }

    /** A tab's button. */
    static void onTabClick(SidePanel p, View v) {
        new SidePanelRunner(p, (Integer) v.getTag(), 0).run();
    }

    /** A tap beside the sheet closes the panel. */
    static void onOutsideTap(SidePanel p, View v) {
        p.close();
    }

    /** A slider's label names the size of its step. */
    static void updatePictureSizeLabel(TextView t, SeekBar s) {
        t.setText("Picture size: " + PictureFit.sizeOfChoice(s.getProgress()) + "%");
    }

    /** Scrolls a row into view. */
    static void scrollRowIntoView(SidePanel p, View v) {
        int top = v.getTop(), bottom = v.getBottom(), y = p.scroll.getScrollY(), h = p.scroll.getHeight();
        if (top < y) p.scroll.smoothScrollTo(0, top);
        else if (bottom > y + h) p.scroll.smoothScrollTo(0, bottom - h);
    }

    /** An advanced row's choice: saved for this game and handed to the running game. */
    static void applyAdvancedChoice(SidePanel p, List l, AdvancedTable.Row r, int i) {
        if (i < 0 || i >= l.size()) return;
        String value = (String) l.get(i);
        AdvancedSettings.set(p.getContext(), r.name, p.titleId, value);
        send(p.getContext(), r.name + "=" + value);
        p.refresh();
    }
}
