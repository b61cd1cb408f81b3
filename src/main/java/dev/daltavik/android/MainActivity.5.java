/*
 * MainActivity is the home screen. It builds a dock of user, wiki and settings buttons, shows the
 * game list as cards in the chosen arrangement, and handles intents from other apps once their
 * commands have passed the ADB-control gate. Picked folders are read on a worker by scanPicks into
 * Pick records, which go back to the UI thread through addedIfAlive. The fields shared between
 * steps decide where input goes: relinkFor diverts the next pick, moveId and moveOrig exist only
 * during a drag, and settingsPage and settingsGame mark which page is showing.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MainActivity extends Activity {
    private LinearLayout dockRow;
    /**
     * The entries currently listed; fromFrontend and fromIntent search it by path to find an
     * existing entry to launch.
     */
    private final List<Game> games = new ArrayList<>();
    private LinearLayout gameBox;
    /**
     * endMove stores the dragged game's id here just before repainting.
     */
    private String keepSelected;
    /**
     * Non-null only while a long-press drag is in progress; endMove returns at once when it is
     * null.
     */
    private String moveId;
    /**
     * The order before the drag began, written back to Prefs when the drag is cancelled.
     */
    private List<String> moveOrig;
    /**
     * When set, the next folder reaching gamePicked goes to relinkTo for this game instead of the
     * add flow; it is cleared first, so one pick uses it up.
     */
    private Game relinkFor;
    private View settingsButton;
    /**
     * Together with settingsPage, this makes fromIntent return to the home page before acting on a
     * game command.
     */
    private Game settingsGame;
    private boolean settingsPage;
    private TextView userButton;
    /**
     * An 11dp dot over the top-end corner of the settings button; refreshUpdateDot drives it.
     */
    private View updateDot;
    /**
     * The mode last chosen by homeBox; 0 means the plain tile row.
     */
    private int layoutNow = 0;

    /** One picked folder, with what its name says and whether that is good enough. */
    public static final class Pick {
        /**
         * Saved entries that GameList.others matched as equivalent dumps of the same title.
         */
        final List<Game> others = new ArrayList<>();
        /**
         * Starts as the folder name and is replaced by the profile name once the id is found to be
         * supported.
         */
        String name;

        final File game;
        DumpLayout.Found found; // set only when no pack was found

        boolean dump;  // Pack.isDump(game)
        String error;  // why it cannot be added, or null

        String id;  // set once the id could be read

        String key;  // how the game is filed on the list
        /**
         * Result of Folders.find; when it is null, scanPicks fills found from DumpLayout instead.
         */
        PackFind.Found pack;
        String plain; // the plain filename from a refusal (else null)

        /**
         * True when Profile.missing refused the id; error then holds that message.
         */
        boolean unsupported;

        /**
         * Only game and name are set here; scanPicks fills the rest in order and stops at the
         * first error, so later fields keep their defaults.
         */
        public Pick(File g) {
            game = g;
            name = g.getName();
        }
    }

    /**
     * Copies kept under the app storage root get the three-way dialog; anything else gets a danger
     * confirmation whose message names the save folder when Folders.save returns one. Both paths
     * end in removeGame.
     */
    private void confirmRemove(Game g) {
        File save = Folders.save(this, g);
        if (CopyPlan.isCopy(AppStorage.root(this), g.gameDir)) { confirmRemoveCopy(g, save); return; }
        Ui.confirmDanger(this, Tx.s(R.string.home_remove_name, g.name),
                save == null
                        ? Tx.s(R.string.home_remove_entry_message)
                        : Tx.s(R.string.home_remove_entry_message_save, save.getPath()),
                Tx.s(R.string.common_remove), () -> removeGame(g));
    }

    /**
     * Positive removes only the entry, neutral hands entryOnly to deleteCopy, and cancel does
     * nothing.
     */
    private void confirmRemoveCopy(Game g, File save) {
        // Removing only the entry is always offered, next to deleting the copy.
        Runnable entryOnly = () -> removeGame(g);
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_remove_name, g.name))
                .setMessage(save == null
                        ? Tx.s(R.string.home_remove_copy_message, g.gameDir)
                        : Tx.s(R.string.home_remove_copy_message_save,
                        g.gameDir, save.getPath()))
                .setPositiveButton(Tx.s(R.string.home_remove_only), (x, y) -> entryOnly.run())
                .setNeutralButton(Tx.s(R.string.home_delete_the_copy),
                        (x, y) -> deleteCopy(g, entryOnly))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Builds a clickable header with a state label and chevron, a note, and a settings card, and
     * returns the card for the caller to fill. The open runnable runs once right away, so the card
     * starts in its initial state; a click runs the same runnable through EnhanceUi.expand.
     */
    private LinearLayout defaultsGroup(LinearLayout body) {
        LinearLayout head = Ui.row(this);
        head.setMinimumHeight(dp(44));
        head.setBackground(Ui.ripple(this, Ui.round(0, dp(12), 0, 0)));
        head.addView(Ui.section(this, Tx.s(R.string.common_defaults_for_all_games)), Ui.weight());
        TextView state = Ui.text(this, "", 13, R.color.bn_accent, 700);
        state.setPadding(dp(8), 0, dp(4), 0);
        head.addView(state);
        ImageView chev = new ImageView(this);
        chev.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_accent));
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chev, new LinearLayout.LayoutParams(dp(20), dp(20)));
        head.setClickable(true);
        head.setFocusable(true);
        Ui.add(body, head, 24);
        TextView note = Ui.small(this, Tx.s(R.string.settings_each_game_s_page_can));
        note.setPadding(dp(4), 0, dp(4), 0);
        Ui.add(body, note, 4);
        LinearLayout card = settingsCard(body);
        Runnable open = () -> EnhanceUi.group(this, card, state, chev, head);
        head.setOnClickListener(v -> EnhanceUi.expand(this, open));
        open.run();
        return card;
    }

    private View dock() {
        dockRow = new LinearLayout(this);
        dockRow.setOrientation(LinearLayout.HORIZONTAL);
        dockRow.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        // Keeps the card color's RGB and replaces its alpha with 0xC8, so 0xFF202020 becomes
        // 0xC8202020, about 78% opaque.
        bg.setColor((Ui.col(this, R.color.bn_card) & 0x00FFFFFF) | 0xC8000000);
        // A radius far larger than half the row height makes both ends fully round.
        bg.setCornerRadius(dp(999));
        // A second layer draws over bg: a white gradient fading from alpha 0x30 to transparent top
        // to bottom, with a faint 1dp white outline.
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x30FFFFFF, 0x00FFFFFF});
        top.setCornerRadius(dp(999));
        top.setStroke(dp(1), 0x40FFFFFF);
        dockRow.setBackground(new LayerDrawable(new Drawable[]{bg, top}));
        dockRow.setPadding(dp(6), dp(4), dp(6), dp(4));
        userButton = Ui.text(this, "", 16, R.color.bn_on_leaf, 800);
        userButton.setGravity(Gravity.CENTER);
        userButton.setIncludeFontPadding(false);
        styleUserButton();
        userButton.setForeground(ring(999, false));
        userButton.setContentDescription(Tx.s(R.string.common_users));
        userButton.setTooltipText(Tx.s(R.string.common_users));
        userButton.setFocusable(true);
        userButton.setClickable(true);
        // The user and wiki buttons both call page(false); only the settings button calls
        // page(true).
        userButton.setOnClickListener(v -> page(false));
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(dp(36), dp(36));
        ulp.leftMargin = ulp.rightMargin = dp(3);
        dockRow.addView(userButton, ulp);
        dockRow.addView(dockButton(R.drawable.ic_wiki, Tx.s(R.string.settings_player_wiki), false, v -> page(false)));
        settingsButton = dockButton(R.drawable.ic_settings, Tx.s(R.string.home_settings), false,
                v -> page(true));
        // The wrapper takes over the button's LinearLayout params so the dot can sit on top of it,
        // and the button then fills the wrapper.
        FrameLayout wrap = new FrameLayout(this);
        wrap.setLayoutParams(settingsButton.getLayoutParams());
        settingsButton.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrap.addView(settingsButton);
        updateDot = new View(this);
        updateDot.setBackground(Ui.round(Ui.col(this, R.color.bn_banana_deep),
                dp(999), Ui.col(this, R.color.bn_bg), dp(2)));
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dp(11), dp(11),
                Gravity.TOP | Gravity.END);
        wrap.addView(updateDot, dlp);
        dockRow.addView(wrap);
        // Runs only after updateDot exists, because it sets that view's state.
        refreshUpdateDot();
        return dockRow;
    }

    /**
     * The selected flag swaps the icon and fill colors. Layout params are set here so that dock()
     * can move them onto the settings wrapper.
     */
    private View dockButton(int iconId, String label, boolean selected, View.OnClickListener click) {
        ImageView b = new ImageView(this);
        b.setImageDrawable(Ui.icon(this, iconId, selected ? R.color.bn_on_banana : R.color.bn_text));
        b.setPadding(dp(8), dp(8), dp(8), dp(8));
        b.setBackground(Ui.round(Ui.col(this, selected ? R.color.bn_banana : R.color.bn_tint), dp(999), 0, 0));
        b.setForeground(ring(999, false));
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setTag(label);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
        lp.leftMargin = lp.rightMargin = dp(3);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Rounds dp times density; at density 2.75, dp(11) gives 30.25, which rounds to 30.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Everything behind one point paints nothing: no background, no children that have any. */
    private static boolean emptyAt(ViewGroup g, float x, float y) {
        for (int i = g.getChildCount() - 1; i >= 0; i--) {
            View c = g.getChildAt(i);
            float cx = x + g.getScrollX() - c.getLeft(), cy = y + g.getScrollY() - c.getTop();
            if (cx < 0 || cy < 0 || cx >= c.getWidth() || cy >= c.getHeight() || c.getVisibility() != View.VISIBLE)
                continue;
            if (c.getBackground() != null) return false;
            if (c instanceof ViewGroup && !emptyAt((ViewGroup) c, cx, cy)) return false;
        }
        return true;
    }

    private View emptyHint() {
        TextView t = Ui.small(this, Tx.s(R.string.home_add_a_game_to_start));
        t.setGravity(Gravity.CENTER);
        t.setTextSize(15);
        return t;
    }

    /** Finish a long-press drag: keep the new order (or restore the old one), then repaint. */
    private void endMove(boolean save) {
        if (moveId == null) return;
        if (!save) Prefs.gameOrder(this, GameOrder.write(moveOrig));
        keepSelected = moveId;
        moveId = null;
        moveOrig = null;
        refresh();
        hintUpdate();
    }

    /** Every child after the first without a top margin gets the gap. */
    private void fixGap(LinearLayout row, int gap) {
        for (int i = 1; i < row.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = row.getChildAt(i).getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) lp;
                if (l.topMargin == 0) l.topMargin = dp(gap);
            }
        }
    }

    /**
     * Index 0 is the no-cap label (-1), and each FPS_CAPS entry is shifted up by one. If the
     * current cap matches FPS_CAPS[2], checked becomes 3; if it matches none, the no-cap row is
     * checked.
     */
    private void fpsCap() {
        int cur = Prefs.fpsCap(this);
        String[] items = new String[Prefs.FPS_CAPS.length + 1];
        items[0] = capLabel(-1);
        int checked = 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            if (Prefs.FPS_CAPS[i] == cur) checked = i + 1;
            items[i + 1] = capLabel(Prefs.FPS_CAPS[i]);
        }
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_frame_rate_cap))
                .setSingleChoiceItems(items, checked, (d, w) -> {
                    // Undoes the shift: choice 0 gives -1, which is stored as no cap; choice 3
                    // gives FPS_CAPS[2].
                    int n = w - 1;
                    Prefs.fpsCap(this, n < 0 ? -1 : Prefs.FPS_CAPS[n]);
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * The note gets the DLL hint only when Lsfg.find returns null. Closing the sheet calls
     * hintUpdate, and the neutral button opens the Lsfg picker.
     */
    private void frameGen() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        File dll = Lsfg.find(this);
        Lsfg.rows(this, col, Lsfg.note
                + (dll != null ? "" : Tx.s(R.string.game_put_dll_in_documents)), () -> { }, null);
        Ui.add(col, Ui.small(this, Tx.s(R.string.home_ported_from_eden_gpl_3)), 10);
        Ui.sheet(this, Tx.s(R.string.home_frame_generation), col)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .setOnDismissListener(i -> hintUpdate())
                .setNeutralButton(Tx.s(R.string.home_pick_lossless_dll),
                        (x, y) -> Lsfg.pick(this))
                .show();
    }

    /** A game handed over by a frontend: launch it when it is on the list, else add it. */
    private void fromFrontend(File g) {
        if (!onHome()) page(false);
        refresh();
        // needAccess returning true ends the handling here.
        if (needAccess(g)) return;
        for (Game ge : games) {
            if (GameList.samePath(ge.gameDir, g.getPath())) {
                launch(ge);
                return;
            }
        }
        gamePicked(g); // not on the list yet: the normal add flow
    }

    /** Act on the extras of an incoming intent. */
    private void fromIntent(Intent it) {
        // Commands are filtered here, once, for every path below.
        Intent safe = gated(it);
        if ((settingsPage || settingsGame != null) && (
                safe.hasExtra("game") || safe.hasExtra("add_game")
                        || safe.hasExtra("ondevice_dump") || safe.hasExtra("ondevice_pause")))
            page(false);
        Ondevice.fromIntent(this, safe);
        GpuDriver.fromIntent(this, safe);
        PackUi.fromIntent(this, safe);
        String fg = safe.getStringExtra("frontend_game");
        if (fg != null) { fromFrontend(new File(fg)); return; }
        String add = safe.getStringExtra("add_game");
        if (add != null) {
            File dir = new File(add);
            if (needAccess(dir)) return;
            gamePicked(dir);
            return;
        }
        String g = safe.getStringExtra("game");
        if (g == null) return;
        File dir = new File(g);
        String id;
        // A folder whose id cannot be read shows the exception message and adds nothing.
        try { id = Pack.playableIdOf(dir); } catch (IOException e) { error(e.getMessage()); return; }
        String p = safe.getStringExtra("pack");
        // An explicit pack extra takes precedence over looking one up next to the game.
        File pack = p != null ? new File(p) : Folders.packFor(this, dir, id);
        if (pack == null) { error(Tx.s(R.string.err_no_pack_found_next_to, id, g)); return; }
        if (!addWithPack(dir, id, pack)) return;
        // The save folder is stored under "save_" plus the id, and only after addWithPack
        // succeeded.
        p = safe.getStringExtra("save");
        if (p != null) Prefs.folder(this, "save_" + id, new File(p).getPath());
        // run launches the first listed entry with the same path as the folder just added.
        if (safe.getBooleanExtra("run", false))
            for (Game ge : games)
                if (GameList.samePath(ge.gameDir, dir.getPath())) { launch(ge); break; }
    }

    /**
     * The status text starts as "checking". The art tile is expected as the box's first child, and
     * the cover result decides whether the description from loadControl replaces its content
     * description. Titles without a Profile get a danger state; the others go through check with a
     * primary pill that also launches.
     */
    private View gameCard(Game g) {
        TextView m = Ui.status(this, Tx.s(R.string.home_checking), R.color.bn_text_2);
        // Integer tag: kindOf() reads it back.
        m.setTag(4);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        FrameLayout box = artTile(g.name, m, body, v -> launch(g));
        box.setOnLongClickListener(v -> { optionsMenu(g); return true; });
        TextView a = (TextView) box.getChildAt(0);
        boolean cover = Covers.show(a, g);
        GameMeta.loadControl(new File(g.gameDir), Edition.control(this, g), (desc, ctrl) -> {
            if (cover && desc != null) a.setContentDescription(desc);
            if (ctrl != null) TileExtend.controlBadge(box, ctrl);
        });
        if (Profile.of(g.titleId) == null) {
            state(m, Tx.s(R.string.common_not_in_this_app_version), R.color.bn_danger, 0);
        } else {
            Ui.Action pill = Ui.action(this, 0, "", Ui.Kind.PRIMARY, v -> launch(g));
            check(g, m, pill, body);
        }
        return box;
    }

    /**
     * A pending relink consumes the pick first. Then a NUP, or a NUP needing a rename, goes to
     * nupPicked, and a folder with an npdm is added on its own with true. Any other folder is
     * searched: one game found recurses with it, none shows an error, and several are added
     * together with false.
     */
    private void gamePicked(File game) {
        if (relinkFor != null) {
            Game g = relinkFor;
            relinkFor = null;
            relinkTo(g, game);
            return;
        }
        if (Nup.isNup(game) || Nup.wrongCase(game)) { nupPicked(game); return; }
        if (Pack.npdmOf(game) != null) { addAll(List.of(game), true); return; }
        List<File> games = PackFind.gamesIn(game);
        if (games.size() == 1) gamePicked(games.get(0));
        else if (games.isEmpty()) error(Tx.s(R.string.err_no_game_in_folder, game));
        else addAll(games, false);
    }

    private void gameRes() {
        // indexOf gives -1 when the stored window is not in WINDOWS; max turns that into 0, so the
        // first entry is checked. WINDOWS and WINDOW_NAMES are indexed in parallel.
        int cur = Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this)));
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_game_resolution))
                .setSingleChoiceItems(Prefs.WINDOW_NAMES, cur, (d, i) -> {
                    Prefs.window(this, Prefs.WINDOWS[i]);
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Keep the scroll position and focused control: the user was already there. */
    private void gameSettingsAgain() {
        if (settingsGame == null) return;
        int y = scrollY();
        View f = getCurrentFocus();
        int idx = f != null ? PadFocus.focusables(pageRoot()).indexOf(f) : -1;
        build();
        scrollTo(y);
        if (idx >= 0 && !pageRoot().isInTouchMode())
            pageRoot().post(() -> PadFocus.request(
                    PadFocus.focusables(pageRoot()), idx));
    }

    /** Attached pads as (descriptor, name) pairs. */
    private static List<String[]> gamepadsNow() {
        List<String[]> found = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (GameActivity.gamepadLike(d))
                found.add(new String[]{d.getDescriptor(), d.getName()});
        }
        return found;
    }

    /**
     * The copy of an intent that this app will act on: unchanged when ADB control is on, or
     * when it carries no command; otherwise the same intent, minus every command the gate
     * refused. A refused command is said out loud instead of being dropped silently.
     */
    private Intent gated(Intent it) {
        if (it == null || Prefs.adbControl(this)) return it;
        List<String> refused = AdbControl.asked(it::hasExtra);
        if (refused.isEmpty()) return it;
        Log.w("daltavik", "launcher intent from " + getReferrer() + " with " + refused
                + " ignored: ADB control is off (Settings › Help › ADB control)");
        Toast.makeText(this, Tx.s(R.string.home_a_command_from_another_app),
                Toast.LENGTH_LONG).show();
        Intent pruned = new Intent(it);
        for (String extra : refused) pruned.removeExtra(extra);
        return pruned;
    }

    /** Whichever container the chosen arrangement needs. */
    private ViewGroup homeBox() {
        int mode = HomeLayout.mode(this);
        layoutNow = mode;
        if (mode == 0) return tileRow();
        return HomeLayout.container(this, gameBox, mode);
    }

    /**
     * An Integer tag is returned as is; any other tag, including none, gives 0.
     */
    public static int kindOf(TextView tv) {
        return tv.getTag() instanceof Integer ? (Integer) tv.getTag() : 0;
    }

    private void onAccessCardClick(View v) { openAccessSettings(); }

    /**
     * Results come back from the worker later, so they are dropped once the activity is finishing.
     */
    private void addedIfAlive(List<Pick> picks, boolean fromFiles) {
        if (!isFinishing()) added(picks, fromFiles);
    }

    /** Worker: read every picked folder, then hand the picks to the UI thread. */
    private void scanPicks(List<File> picks, boolean fromFiles) {
        List<Pick> out = new ArrayList<>();
        for (File f : picks) {
            Pick p = new Pick(f);
            out.add(p);
            // a .nup with the wrong letter case: ask for a rename
            if (Nup.wrongCase(f)) {
                p.error = Tx.s(R.string.err_nup_rename, f.getName());
                continue;
            }
            try {
                p.id = Pack.playableIdOf(f);
            } catch (IOException e) {
                p.error = e.getMessage();
                // A refusal also keeps the plain filename it carries.
                if (e instanceof Nsp.Refused) p.plain = ((Nsp.Refused) e).plain;
                Log.w("daltavik", "[RED] Add game: " + f.getName() + ": " + e);
                continue;
            }
            // Picks made from files pass no name; other picks pass the folder's name to
            // Profile.missing.
            String missing = Profile.missing(p.id, fromFiles ? null : f.getName());
            if (missing != null) {
                p.unsupported = true;
                p.error = missing;
                continue;
            }
            p.name = Profile.of(p.id).name;
            p.dump = Pack.isDump(f);
            PackFind.Found found = null;
            // A remembered pack is reused only while it still holds this title.
            String pick = Folders.pickedPack(this, p.id);
            File pickFile = pick != null ? new File(pick) : null;
            if (pickFile != null) {
                try {
                    // A remembered pack that now holds another title, or cannot be read, is
                    // dropped, and Folders.find receives null for it.
                    if (!Pack.read(pickFile).titleId.equals(p.id)) pickFile = null;
                } catch (IOException e) { pickFile = null; }
            }
            found = Folders.find(this, pickFile, f, p.id);
            p.pack = found;
            if (p.pack == null) {
                p.found = DumpLayout.find(f);
            } else {
                // A pack built for another version of the game is still used; say so.
                String have = p.pack.pack.gameVersion(f);
                if (!have.equals(p.pack.pack.version))
                    Log.i("daltavik", "Add game: " + f.getName() + " keeps the pack's build ("
                            + "version " + p.pack.pack.version + ") as version " + have
                            + ": same build IDs, same code");
            }
            p.key = Game.key(f.getPath(), p.id);
            List<Game> saved = Game.load(this);
            // The returned indices point into saved, which is why the entries are taken from that
            // same list.
            for (int i : GameList.others(saved, p.id, f.getPath(), p.key, Game::equivalent))
                p.others.add(saved.get(i));
            // one trace per add
            Log.i("daltavik", "Add game: " + f + " (" + p.id + ", " + p.key + "): "
                    + (p.pack == null ? "no usable pack" : "pack " + p.pack.dir
                    + (p.pack.tier == 0 ? " (ready)"
                    : p.pack.tier == 2 ? " (shaders on demand)"
                    : " (shader update)"))
                    + (p.others.isEmpty() ? "" : "; " + p.others.size()
                    + " other dump(s) of it on the list"));
        }
        // The whole batch is handed to the UI thread at once, after every folder has been read.
        runOnUiThread(() -> addedIfAlive(out, fromFiles));
    }

    private void onAddClick(View v) { addGame(); }

    /**
     * Choice 0 picks a dump folder with request code 1; any other choice picks a NUP.
     */
    private void onAddGameChoice(DialogInterface d, int w) {
        if (w == 0) pickFolder(1, Tx.s(R.string.home_pick_your_dump_folder_with));
        else pickNup();
    }

    /**
     * Choice 0 uses this folder's own NUPs, choice 1 opens the tree picker after a hint, and any
     * other choice opens the access settings.
     */
    private void onNoAccessChoice(DialogInterface d, int w) {
        if (w == 0) pickNupHere();                       // this folder's own NUPs
        else if (w == 1) {
            Toast.makeText(this, Tx.s(R.string.home_pick_your_dump_folder_with), Toast.LENGTH_LONG).show();
            GameCopy.pickTree(this);
        }
        else openAccessSettings();
    }

    private void onPackFolderClick(DialogInterface d, int w) {
        // Request code 2 marks this folder pick as a pack folder, unlike code 1 for dumps.
        pickFolder(2, Tx.s(R.string.home_pick_the_pack_folder_android));
    }

}
