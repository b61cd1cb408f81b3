/*
 * Runs the home screen, which lists the games as tiles. refresh() reloads the games from
 * Game.load, orders them and rebuilds gameBox. It shows either an empty hint with focus on the "+"
 * button, or one tile per shown game, plus a prep tile when the device shows something that
 * matches no game. A main-looper handler re-samples Ondevice every two seconds and rebuilds when
 * the signature changes. The fields updating, workTiles, selectedTile and keepSelected describe
 * the current tiles and are reset or used up on every rebuild.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home screen: shows each game as a tile. */
public final class MainActivity extends Activity {

    private final List<Game> games = new ArrayList<>();

    /**
     * Maps each tile's status view to its game; it is emptied at the start of every refresh
     * because those views are discarded.
     */
    private final Map<TextView, Game> updating = new HashMap<>();
    /**
     * Bound to the main looper, so sampleRun and the refresh it triggers always run on the UI
     * thread.
     */
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    /** The sample signature taken at the last refresh (see {@code sampleRun}). */
    private String sampleSig = "";
    /** Re-samples every two seconds while {@link Ondevice#sampleAny} holds,
     *  and refreshes once the signature changes. */
    private final Runnable sampleRun = new Runnable() {
        @Override
        public void run() {
            String now = Ondevice.sampleSignature();
            // On a change, refresh() stores a new baseline and posts the next sample itself, so
            // returning here keeps exactly one pending callback.
            if (!now.equals(sampleSig)) {
                sampleSig = now;
                refresh();                                  // also reschedules
                return;
            }
            // Once sampleAny() is false, polling stops until the next refresh() starts it again.
            if (Ondevice.sampleAny())
                updateUi.postDelayed(this, 2000);
        }
    };
    /**
     * Holds the tiles that carry work state; it is cleared before tiles are rebuilt so that it
     * never points at removed views.
     */
    private final List<TileInfo> workTiles = new ArrayList<>();
    /**
     * When zero, refresh keeps the tile view itself for reselection; any other value makes it keep
     * the tile's parent instead.
     */
    private int layoutNow = 0;

    /**
     * While non-null, refresh shows the reselected tile lifted.
     */
    private String moveId;

    /** The game being re-linked (see {@link #relink}). */
    private Game relinkFor;

    // The currently selected tile; cleared when the tiles are rebuilt.
    private View selectedTile;

    private LinearLayout gameBox;
    /** The add button ("+"). */
    private View addFab;
    /** Set once the list merge has been started. */
    private boolean merged;
    // Set once the empty screen has focused the "+".
    private boolean tilesShown;
    /** The order id of the tile to select again after the next refresh. */
    private String keepSelected;
    /**
     * Set by usersEdit and cleared by usersBack; each of them then calls build().
     */
    private String usersEdit;

    /** One tile's views and state that later updates touch. */
    public static final class TileInfo {
        final String name;
        final TextView st;
        final View.OnClickListener open;
        ProgressBar pb;
        TextView sub;
        ProgressRing ring;
        ProgressRing badge;
        View ov;
        TextView ot;
        String version;
        boolean work;
        String workLine;

        /**
         * Only the name, status text and open listener are fixed here; the other views stay null
         * until set later.
         */
        public TileInfo(String name, TextView statusText, View.OnClickListener open) {
            this.name = name;
            this.st = statusText;
            this.open = open;
        }
    }

    /** What holds a game back, as shown on its tile. */
    public static final class Problem {
        final String label;
        final boolean prepare;
        ShaderState.Off off = ShaderState.Off.NONE;
        String reason = "";
        String detail = "";
        boolean anyway;
        boolean shadersOnly;
        boolean onDemand;
        boolean resume;
        boolean repick;
        boolean legacy;
        File saveGone;
        boolean working;
        boolean playable;

        /**
         * Only the label and prepare are fixed; the other fields start as NONE, empty strings,
         * null or false.
         */
        public Problem(String label, boolean prepare) { this.label = label; this.prepare = prepare; }
    }

    /** Reloads the game list and rebuilds the home tiles. */
    public void refresh() {
        updating.clear();
        // Resetting the baseline here stops sampleRun from seeing this refresh's own state as a
        // change.
        sampleSig = Ondevice.sampleSignature();     // a fresh baseline
        // Removing any pending sample first keeps repeated refresh calls from stacking parallel
        // polling loops.
        updateUi.removeCallbacks(sampleRun);
        if (Ondevice.sampleAny())
            updateUi.postDelayed(sampleRun, 2000);
        games.clear();
        games.addAll(Game.load(this));
        orderRecent();
        if (gameBox == null)        // not on the home screen — nothing shows
            return;
        // Merge the game list once, on a background thread.
        if (!merged && games.size() > 1) {
            // Set before the thread starts, so the merge runs at most once; the refresh posted
            // when it ends sees merged as true and does not merge again.
            merged = true;
            new Thread(() -> { Merger.mergeLoose(); runOnUiThread(this::refresh); }, "nx-list-merge").start();
        }
        gameBox.removeAllViews();
        selectedTile = null;
        if (addFab != null)
            addFab.setVisibility(View.VISIBLE);
        // The "+" takes default focus only when there is nothing to show:
        // no games and nothing shown on the device.
        boolean fresh = games.isEmpty() && !Ondevice.showing();
        if (addFab != null)
            addFab.setFocusedByDefault(fresh);
        if (fresh) {
            // No tiles: the empty hint fills the box instead.
            gameBox.addView(emptyHint(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            noFocusTint(gameBox);
            // Focus the "+" the first time; later only while nothing
            // else has focus.
            final boolean firstTime = !tilesShown;
            tilesShown = true;
            if (addFab != null) {
                addFab.post(() -> {
                    // Posted so it runs after layout; it does nothing in touch mode or if the
                    // button is detached.
                    if (addFab.isAttachedToWindow() && !addFab.isInTouchMode()
                        && (firstTime || getCurrentFocus() == null))
                        addFab.requestFocus();
                });
            }
            hintUpdate();
            return;
        }
        // The work tiles point at views about to be rebuilt.
        workTiles.clear();
        ViewGroup m = homeBox();
        boolean playing = Ondevice.showing();
        // Becomes true if any game matches what the device shows; for example, no match with
        // playing set adds the prep tile.
        boolean matched = false;
        if (playing)
            for (Game g : games)
                matched |= Ondevice.shows(g);
        // If what the device shows matches no game, a prep tile carries
        // the work state, ahead of the game tiles.
        if (playing && !matched) {
            View prep = prepTile();
            addTile(m, prep);
            workTile(prep);
        }
        View keep = null;
        for (Game g : shownGames()) {
            View v = gameCard(g);
            addTile(m, v);
            // Tiles of games shown on the device carry the work state.
            if (playing && Ondevice.shows(g))
                workTile(v);
            // A null keepSelected never equals an order id, so keep stays null and nothing is
            // reselected; if several ids matched, the last tile would win.
            if (g.orderId().equals(keepSelected))
                keep = layoutNow == 0 ? v : (View) v.getParent();
        }
        startSelection(m);
        if (keep != null) {
            if (!keep.isInTouchMode())
                keep.requestFocus();
            // The tile is selected at once, and selected again 250 ms later through the
            // one-argument selectTile.
            selectTile(keep, false);
            final View focused = keep;
            gameBox.postDelayed(() -> selectTile(focused), 250);
        }
        // Used only once: later refreshes do not reselect unless it is set again.
        keepSelected = null;
        // A tile being moved is shown lifted.
        if (moveId != null && keep != null) {
            // Lifts the tile 10 dp up, enlarges it by 6% and raises it 12 dp toward the viewer.
            keep.setTranslationY(-dp(10));
            keep.setScaleX(1.06f);
            keep.setScaleY(1.06f);
            keep.setTranslationZ(dp(12));
        }
        hintUpdate();
    }

    /** Re-links a game: a game kept as a NUP file asks for that file again,
     *  any other game for its dump folder. */
    public void relink(Game relinkFor) {
        // The game counts as a NUP file when Nup.extOf finds an extension on its gameDir.
        boolean nup = Nup.extOf(relinkFor.gameDir) != null;
        // The access check applies only to folders; the NUP path chooses its picker by storage
        // access below.
        if (!nup && needAccess())
            return;
        this.relinkFor = relinkFor;
        if (!nup) {
            pickFolder(1, Tx.s(R.string.home_pick_dump_folder_again, relinkFor.name));
            return;
        }
        // With all-files access the general NUP picker is used; otherwise pickNupHere is used.
        if (Environment.isExternalStorageManager()) {
            pickNup();
            return;
        }
        pickNupHere();
    }

    /** A tile background: a rounded ring of the given corner radius (dp)
     *  when focused, and also when selected if {@code playing}, and a
     *  dim fill when pressed. */
    public Drawable ring(int pressed, boolean playing) {
        StateListDrawable d = new StateListDrawable();
        // One drawable is shared by the focused state and, when playing, the selected state.
        GradientDrawable rest = Ui.round(0, dp(pressed), Ui.col(this, R.color.bn_banana_deep), Ui.dp(this, 3.5F));
        // A StateListDrawable uses the first state that matches, so focus takes priority over
        // selected and pressed.
        d.addState(new int[]{android.R.attr.state_focused}, rest);
        if (playing)
            d.addState(new int[]{android.R.attr.state_selected}, rest);
        // The pressed look is a translucent dark fill with the same corner radius and no ring.
        d.addState(new int[]{android.R.attr.state_pressed}, Ui.round(0x22000000, dp(pressed), 0, 0));
        return d;
    }

    public void updateShaders(Game game) {
        // page(false) runs before shader preparation is started for the game's folder.
        page(false);
        Ondevice.prepareShaders(this, new File(game.gameDir), true);
    }

    public void userChanged() {
        styleUserButton();
    }

    public void usersBack() {
        usersEdit = null;
        build();
    }

    public void usersEdit(String usersEdit) {
        this.usersEdit = usersEdit;
        build();
    }

    /** A picked game folder and what was found in it. */
    public static final class Pick {
        final File game;
        String id, key, name;
        DumpLayout.Found found;
        PackFind.Found pack;
        String plain;
        boolean unsupported;
        String error;
        boolean dump;
        /**
         * Starts empty and is filled by whoever examines the pick.
         */
        final List<Game> others = new ArrayList<>();

        /**
         * The display name defaults to the folder's own name until something sets it.
         */
        public Pick(File game) { this.game = game; this.name = game.getName(); }
    }
}
