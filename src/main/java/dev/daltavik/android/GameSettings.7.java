/*
 * Builds the parts of a per-game settings screen and wires each setting to its preference store.
 * The shader card comes from a chain of pack checks where the first match adds its row and
 * returns. Dialogs for shaders, upscaler, sharpness, touch look and the button label swap save
 * their choice and then run the caller's `reopen` Runnable, which is the only way the screen shows
 * the change. On tablets, `split` puts a tab rail and `topBar` above a pane from
 * `MainActivity.newPane`. The static `tab` holds the remembered tab between screens and `stepTab`
 * moves it. `Section` collects rows into one list card and keeps their titles.
 */
package dev.daltavik.android;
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
    /** the last-open tab */
    private static String tab = "performance";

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
        // Passing false leaves the build-everything item out of the dialog.
        col.addView(Ui.action(a, 0,
                Tx.s(R.string.game_update_shaders), Ui.Kind.TONAL, v ->
                shadersDialog(a, cg, false, reopen)),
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
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_shaders))
                .setMessage(live ? Tx.s(R.string.game_shaders_the_game_lacks_are)
                        : Tx.s(R.string.game_off_a_game_without_a))
                .setItems(opts.toArray(new String[0]),
                        (d, which) -> { if (which == 0)
                            Ui.toast(a, live ? Tx.s(R.string.game_your_shaders_build_today)
                                    : Tx.s(R.string.game_this_builds_your_shaders));
                        else if (full && which == 1)
                            ShaderLibs.buildAll(a, g.titleId);
                        else Covers.importLauncher(a).launch(
                                new String[]{"application/x-zip-compressed",
                                "application/octet-stream", "application/zip", "application/x-zip"});
                    })
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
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
        // Only dumps get Prepare. It opens the dialog without the build-all item.
        if (dump) row.addView(Ui.action(a, 0,
                Tx.s(R.string.common_prepare_shaders), Ui.Kind.TONAL, v ->
                    shadersDialog(a, g, false, reopen)), Ui.weight());
        ViewGroup.MarginLayoutParams rec = Ui.weight();
        // The 8 dp start margin is added only when Prepare sits to the left, so a lone import
        // button stays flush.
        if (row.getChildCount() > 0) rec.setMarginStart(Ui.dp(a, 8));
        // Import is QUIET next to Prepare and TONAL when alone. The MIME list includes
        // octet-stream so pickers that label archives generically still offer them.
        row.addView(Ui.action(a, 0,
                Tx.s(R.string.game_import_a_library),
                dump ? Ui.Kind.QUIET : Ui.Kind.TONAL,
                v -> Covers.importLauncher(a).launch(new String[]{
                    "application/x-zip-compressed",
                    "application/zip",
                    "application/octet-stream",
                    "application/x-nro-shaders"})), rec);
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
                i -> GameUpscaler.setSharp(a, g.titleId, i), reopen);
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
                    Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> a.play(g));
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
            play.setCompoundDrawablePadding(Ui.dp(a, 4));
            rail.addView(play, new LinearLayout.LayoutParams(-1,
                    Ui.dp(a, 44)));
        }
        // `order` and `labels` are parallel arrays. The item at `current` is drawn as selected,
        // and tapping an item passes its index to `UsersUi.select`.
        for (int i = 0; i < order.length; i++) {
            String k = order[i];
            // Any key other than performance, game or saves gets the last icon.
            String g2 = k.equals("performance") ? "\u26a1"
                    : k.equals("game") ? "\uD83C\uDFAE"
                    : k.equals("saves") ? "\uD83D\uDCBE" : "\uD83D\uDCE6";
            final int set = i;
            TextView tb = Ui.navItem(a, g2, labels[i], i == current,
                    v -> UsersUi.select(order, a, set));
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
            play.setOnClickListener(v -> a.play(g));
            ViewGroup.MarginLayoutParams pp = new LinearLayout.LayoutParams(
                    Ui.dp(a, 44), Ui.dp(a, 44));
            pp.setMarginStart(Ui.dp(a, 8));
            bar.addView(play, pp);
        }
        hero.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(a, 48)));

        // Cover and subtitle load in the background.
        boolean filled = Covers.show(tile, g);
        GameMeta.loadControl(new File(g.gameDir), Edition.control(a, g),
                (v, deadEnd) -> {
            sub.setText(v); sub.setVisibility(deadEnd ? View.GONE : View.VISIBLE);
            if (deadEnd) {
                sub.setText(Tx.s(R.string.game_it_can_no_longer_go_online));
                sub.setTextColor(Ui.col(
                        sub.getContext(), R.color.bn_rust));
            }
            // The tile background is cleared once the control data arrives, whatever the result.
            tile.setBackgroundColor(Color.TRANSPARENT);
            if (filled) tile.setText("");
        });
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
                    if (value == 0) Prefs.clearXboxButtonsTitle(a, g.titleId);
                    else Prefs.setXboxButtonsTitle(a, g.titleId, value - 1);
                    reopen.run();
                }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Touch controls opacity and size for this game. */
    private static void touchLook(MainActivity a, Game g, Runnable reopen) {
        String id = g.titleId;
        // `ownSheet` gets whether this game has its own look, a default text from `touchLookValue`
        // with a null id, a builder for the sliders, and a reset action.
        ownSheet(a, g, Tx.s(R.string.settings_touch_look), TouchControls.ownLook(a, id),
                touchLookValue(a, null), o -> {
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
                    TouchControls.putOpacity(a, id, heldAlpha[0]);
                    TouchControls.showRefresh(() -> {});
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
                public void onProgressChanged(SeekBar s, int p, boolean u) { if (u) heldSize[0] = 55 + p; }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {
                    TouchControls.putScale(a, id, heldSize[0]);
                    TouchControls.showRefresh(() -> {});
            }});
        }, () -> { TouchControls.clearOpacity(a, id); TouchControls.clearScale(a, id);
            TouchControls.showRefresh(() -> {}); }, reopen);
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
                i -> GameUpscaler.setMode(a, g.titleId, i), reopen);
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
    public static final class Section {
        /**
         * The key, emoji and label are fixed at construction. `info` stays mutable so it can be
         * set after the section is built.
         */
        final String key, emoji, label;
        String info;
        final LinearLayout rows;
        /** Row titles in display order. */
        final java.util.List<String> titles = new java.util.ArrayList<>();

        public Section(MainActivity a, String key, String emoji, String label) {
            this.key = key; this.emoji = emoji; this.label = label;
            this.rows = Ui.listCard(a);
        }

        /**
         * The title text is copied when the row is added, so later changes to the row's title are
         * not reflected in `titles`.
         */
        public Ui.Setting add(Ui.Setting s) {
            rows.addView(s.view);
            titles.add(s.title.getText().toString());
            return s;
        }

        /**
         * Counts the children of `rows` directly, so a view added to `rows` without `add` also
         * makes the section non-empty.
         */
        public boolean empty() { return rows.getChildCount() == 0; }
    }
}
