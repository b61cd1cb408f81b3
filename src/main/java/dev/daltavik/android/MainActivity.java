/*
 * The home screen activity: it lists games as tiles, adds a game together with its pack, shares
 * log files and asks for all-files access. addWithPack hands the files to add, refreshes the list,
 * and then reports any library gap in a toast. selectTile scrolls a horizontal tile row so the
 * chosen tile sits in the middle, and it scales the tiles, reading the per-tile TileInfo kept in
 * each view's tag. Three Handlers bound to the main looper run the update, sample and work ticks
 * on the UI thread. The state fields hold the open page, pending picks and the settings rows.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;


import android.app.Activity;

import java.io.File;


import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;


import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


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


import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;


import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The home screen: the game list and its settings pages. */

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

    /**
     * Each kind of pick has its own code, and the codes must stay distinct so that each result can
     * be told apart.
     */
    private static final int PICK_GAME = 1;
    private static final int PICK_PACK = 2;
    private static final int PICK_DLL = 3;
    private static final int PICK_DRIVER = 4;
    private static final int PICK_NUP = 5;
    private static final int PICK_NUP_HERE = 6;
    private static final int PICK_BG = 7;
    private static final int PICK_SND = 8;
    private static final int OPEN_READINESS = 10;

    static final String WIKI_URL = "https://git.example/project/app/wiki";

    /**
     * This field is static, so every instance of the activity shares it and it outlives a single
     * instance within the process.
     */
    private static int settingsGroup;

    /**
     * Each row holds three strings: a title, a status line and a colour in #RRGGBB form.
     */
    private static final String[][] DEMO = {{"Mario Kart World", "Ready", "#2B6FD1"},
            {"Donkey Kong Bananza", "Ready", "#E8A317"}, {"Zelda: Ocarina of Time", "Needs preparing", "#2E9D5B"},
            {"Pok\u00e9mon Pokopia", "Ready \u00b7 update", "#C0392B"}, {"Star Fox", "Preparing\u2026", "#6C5CE7"},
            {"Mario Tennis Fever", "Not in this app version", "#8A5A2B"},
            {"Splatoon Raiders", "Ready \u00b7 updating shaders", "#D35400"},
            {"Metroid Prime 4", "Ready \u00b7 checking shaders", "#16A085"}};

    private HintBar hint;

    /**
     * The TextView keys are held weakly, so an entry drops out once its view is no longer
     * reachable elsewhere.
     */
    private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
    private final Map<TextView, Game> updating = new HashMap<>();
    /**
     * Runnables posted here run on the main thread, where touching views is allowed.
     */
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    /**
     * Keeping the runnable in a field lets the same instance be posted again and later removed.
     */
    private final Runnable updateRun = () -> updateTick();

    private final Set<TextView> sampleSeen = new HashSet<>();
    private String sampleSig = "";
    private final Runnable sampleRun = () -> sampleTick();

    /**
     * This object is attached to each tile view as its tag, and selectTile only handles children
     * whose tag is a TileInfo.
     */
    public static final class TileInfo {
        final String name;

        final TextView st;

        final View.OnClickListener open;

        ProgressRing ring, badge;
        TextView sub;
        ProgressBar pb;
        View ov;
        TextView ot;

        boolean work;
        String workLine;

        String version;

        public TileInfo(String name, TextView statusText, View.OnClickListener open) {
            this.name = name;
            this.st = statusText;
            this.open = open;
        }
    }

    private final List<TileInfo> workTiles = new ArrayList<>();
    private final Handler workUi = new Handler(Looper.getMainLooper());
    private final Runnable workRun = () -> workTick();

    /**
     * The flags are distinct powers of two, so they can be combined with OR; for example, ST_SOFT
     * | ST_HIDDEN is 5.
     */
    static final int ST_SOFT = 1, ST_WORKING = 2, ST_HIDDEN = 4;

    /**
     * Because of short-circuit evaluation, a save file inside the app storage root, or a picked
     * NUP (read through its grant), never triggers the access prompt; only a null file or one
     * outside that root reaches needAccess().
     */
    public boolean needAccess(final File saveFile) {
        return (saveFile == null || !CopyPlan.inApp(AppStorage.root(this), saveFile.getPath())
                && !PickedNup.is(this, saveFile.getPath())) && needAccess();
    }

    /**
     * This set is static, so its entries are shared by every instance of the activity.
     */
    private static final Set<String> playAnyway = new HashSet<>();
    private View selectedTile;

    /**
     * While this is nonzero, selectTile still marks the selection but skips the scale and lift
     * animation.
     */
    private int layoutNow = 0;

    private void selectTile(final View tile) {
        selectTile(tile, true);
    }

    private View accessCard;

    private BananaBackgroundView bananas;

    private int settingsOpen = -1;

    private boolean settingsPage;

    private View settingsButton;

    private boolean tilesShown;

    private boolean usersPage;
    private String usersEdit;

    private Game settingsGame;

    private Ui.Setting sizeRow, resRow, dispRow, lookRow, oneRow, timeRow, gpuRow, lsfgRow, motionRow, channelRow, capRow, drsRow, sharpRow, updateRow, upsRow, overlayRow, panelRow;

    private TextView poppedText;
    private String updateDone;
    private View updateDot;

    private String advancedName;
    private String advancedTitleId;
    private boolean advancedOpen;
    private boolean defaultsOpen;
    private boolean resumed;
    private boolean merged;
    private MainActivity$$ExternalSyntheticLambda22 updaterHook;

    private String pendingId;

    private File pendingGame;

    private File pendingPackPick;

    private Game relinkFor;

    private final List<Game> games = new ArrayList<>();

    private LinearLayout gameBox;
    private TextView userButton;
    private View addFab;
    private ScrollView splitScroll;

    private String moveId;
    private List<String> moveOrig;
    private String keepSelected;
    private long tapAt;
    private float tapX, tapY;
    private LinearLayout dockRow;

    public void shareLog(final File f) {
        shareLog(f, null);
    }

    private void shareLog() {
        shareLog((String) null);
    }

    private boolean addWithPack(final File game, final String id, final File pack) {
        return addWithPack(game, id, pack, null);
    }

    /**
     * add returns an error message or null. On an error the message is shown and nothing is
     * refreshed, so the caller gets false and the list stays as it was.
     */
    private boolean addWithPack(final File game, final String id, final File pack, final List<String> others) {
        String seen = add(game, id, pack, others);
        if (seen != null) {
            error(seen);
            return false;
        }
        refresh();

        // equals on a File compares paths, and a null pendingPackPick simply fails the match, so
        // only the pack the user picked is recorded.
        if (pack.equals(pendingPackPick)) Folders.pickedPack(this, id, pack.getPath());

        String gap = Pack.libraryProblem(pack, id);
        String note = "";
        // A library gap is reported as the on-demand shader note when shaders can be built on
        // demand, and as the gap text otherwise.
        if (gap != null) {
            note = Pack.shadersOnDemand(pack, id, Prefs.layerEnv(this, id))
                    ? " " + ShaderState.onDemandNote(Pack.isDump(game)) : " " + gap;
        }

        String named;
        // If reading the pack fails, its id is used as the name; an empty name also falls back to
        // the id below.
        try { named = Pack.read(pack).name; } catch (IOException e) { named = id; }
        Toast.makeText(this, Tx.s(R.string.home_added_name, !named.isEmpty() ? named : id) + note,
                Toast.LENGTH_LONG).show();
        return true;
    }

    public void shareLog(final File f, final File priorRun) {
        final Uri u = LogProvider.uri(f);
        final Intent share;
        // A single log goes out as ACTION_SEND, while a log with a prior run is sent as
        // ACTION_SEND_MULTIPLE with both URIs in one list.
        if (priorRun == null) {
            share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, u);
        } else {
            final Uri up = LogProvider.uri(priorRun);
            share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(u, up)));
        }
        share.putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + f.getName());

        // The URIs are also set as ClipData so that the read grant added below covers each of them
        // in the receiving app.
        ClipData cd = ClipData.newRawUri(f.getName(), u);
        if (priorRun != null) cd.addItem(new ClipData.Item(LogProvider.uri(priorRun)));
        share.setClipData(cd);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Share " + f.getName()));
    }

    /**
     * A null prefix shares the newest log of any kind, and a prefix limits the search to one game;
     * the message shown when nothing is found differs for the two cases.
     */
    private void shareLog(final String prefix) {
        final File f = LogProvider.newest(this, prefix);
        if (f == null) {
            error(prefix == null
                    ? Tx.s(R.string.home_no_log_yet)
                    : Tx.s(R.string.home_no_log_of_this_game));
            return;
        }
        shareLog(f);
    }

    /**
     * The result is false only when all-files access is already granted. Otherwise the dialog is
     * shown without blocking and true comes back at once, so the caller should stop and let the
     * user retry after granting.
     */
    public boolean needAccess() {
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.home_allow_file_access))
                .setMessage(Tx.s(R.string.home_the_app_needs_all_files))
                .setPositiveButton(Tx.s(R.string.common_open_settings), (d, w) -> startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        return true;
    }

    public void selectTile(View tile, boolean scroll) {

        if (tile != null && scroll && tile.getParent() instanceof LinearLayout
                && tile.getParent().getParent() instanceof HorizontalScrollView
                && tile.getTag() instanceof TileInfo) {
            HorizontalScrollView sv = (HorizontalScrollView) tile.getParent().getParent();
            // The target scroll centres the tile: with left 600, width 200 and a view width of
            // 800, the target is 600+100-400=300, and it is clamped at 0 for tiles near the start.
            int target = Math.max(0, tile.getLeft() + tile.getWidth() / 2 - sv.getWidth() / 2);
            // A width of 0 means the view is not laid out yet, and moves of 2dp or less are
            // skipped so that small offsets don't restart the scroll.
            if (sv.getWidth() > 0 && Math.abs(target - sv.getScrollX()) > dp(2)) sv.smoothScrollTo(target, 0);
        }
        View old = selectedTile;
        // Reselecting the same tile may still scroll it, but it returns before any styling
        // restarts the animations.
        if (tile == old) return;
        if (old != null) old.setSelected(false);
        selectedTile = tile;
        if (tile != null) tile.setSelected(true);
        // When clearing the selection (tile null), the old tile's row is used so its tiles can be
        // reset.
        ViewGroup row = (ViewGroup) (tile != null ? tile.getParent() : old != null ? old.getParent() : null);
        if (row == null) return;

        if (layoutNow != 0) return;
        // With no tile, pick is -1, so every distance becomes 99 and all tiles animate back to
        // scale 1 and elevation 0.
        int pick = tile == null ? -1 : row.indexOfChild(tile);
        // Only the selected tile itself is enlarged and lifted; all others go back to normal size.
        float[] hop = {1.2f};
        for (int i = 0; i < row.getChildCount(); i++) {
            View vv = row.getChildAt(i);
            if (!(vv.getTag() instanceof TileInfo)) continue;
            int dist = pick < 0 ? 99 : Math.abs(i - pick);
            float s = dist < hop.length ? hop[dist] : 1f;
            vv.animate().scaleX(s).scaleY(s).translationZ(dist < hop.length ? dp(10) : 0f).setDuration(140).start();
        }
    }

    /**
     * label and prepare are fixed at construction; the other fields start at neutral values and
     * are filled in afterwards.
     */
    public static final class Problem {
        final String label;
        final boolean prepare;

        ShaderState.Off off = ShaderState.Off.NONE;
        boolean legacy;

        boolean shadersOnly;
        String reason = "";
        File saveGone;
        boolean onDemand, repick, resume, anyway, playable, working;

        String detail = "";

        public Problem(String label, boolean prepare) {
            this.label = label;
            this.prepare = prepare;
        }
    }

    /**
     * name starts as the file name until a better one replaces it; game is the only fixed field.
     */
    public static final class Pick {
        final File game;
        String name;
        String id;
        DumpLayout.Found found;
        final List<Game> others = new ArrayList<>();
        boolean unsupported;

        String key;
        PackFind.Found pack;
        boolean dump;
        String plain, error;

        public Pick(File f) {
            game = f;
            name = f.getName();
        }
    }

    /*
     * Defines an activity with a nested Problem record for one checked game; label and prepare are
     * fixed when it is built, and the other fields are filled in later.
     */

    /** A game's problem, as found when the game is checked. */

    /*
     * Builds every screen of the app in code and handles adding games to it. build() removes every
     * view above the banana background and rebuilds one page, chosen from the state flags in this
     * order: advanced page, one game's settings, users, app settings, else home. Adding games starts
     * in addAll, which wraps each picked file in a Pick on a background thread and hands the list back
     * to the UI thread in added(). added() either asks about other dumps of a single title or adds
     * each pick, then shows one grouped summary. add() checks a pack against its game before storing a
     * Game entry, and artTile and addTile make and place the home tiles.
     */
	/** One picked file, checked before it is added. */
	/**
	 * build() picks the page from these flags in the order advancedOpen, settingsGame, usersPage,
	 * settingsPage, and shows home only when all are off.
	 */
	/** The game whose settings page is open, or null. */
	/**
	 * Null on every page but home; build() clears it and buildHome() makes a new one.
	 */
	/**
	 * Set on touch-down on any tile and cleared each time buildHome() runs.
	 */
	/**
	 * Both move fields are cleared by build() whenever onHome() is false.
	 */
	/**
	 * Zero means the default row of fixed tiles in addTile; any other value is handed to
	 * HomeLayout.add.
	 */
	/** The card that asks for file access. */
	private View accessCard()
	{
		LinearLayout card = Ui.card(this);
		card.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20), Ui.col(this, R.color.bn_banana_deep),
			dp(1)));
		card.addView(Ui.heading(this, Tx.s(R.string.home_allow_file_access)));
		Ui.add(card, Ui.body(this, Tx.s(R.string.home_needed_to_read_a_dump)), 4);
		// The button opens the system all-files access screen for this app, named through a
		// package: URI.
		Ui.add(card,
			Ui.button(this, Tx.s(R.string.home_allow), Ui.Kind.PRIMARY,
				v -> startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())))), 14, Ui.wrap());
		return card;
	}
	/** Add the game at {@code game} with the pack at {@code pack}. Returns why it was not added, or null. */
	private String add(File game, String id, File pack, List<String> replaceDirs)
	{
		Pack p;
		// A pack that cannot be read stops the add, with the exception message as the reason.
		try
		{ p = Pack.read(pack); }
		catch (IOException e)
		{ return GpuDriver.why(e); }
		// Example: a pack for one title id beside a game holding another returns a message naming
		// both ids and whether the game is a .nup or a folder.
		if (!p.titleId.equals(id))
			return "The pack is for " + p.titleId + ", the game "
				+ (Nup.isNup(game) ? ".nup" : "folder") + " holds " + id + ".";
		// An empty pack name is passed as null; any non-null result from Profile.missing is
		// returned as the reason.
		String missing = Profile.missing(id, p.name.isEmpty() ? null : p.name);
		if (missing != null)
			return missing;
		// A .nup game finds its romfs through romfsPath, which can throw; a folder needs only a
		// non-null romfs(game).
		if (Nup.isNup(game))
		{
			String romfs;
			try
			{ romfs = p.romfsPath(game); }
			catch (IOException e)
			{ return Tx.s(R.string.err_game_cannot_be_used, game.getName(), e.getMessage()); }
			if (romfs == null)
				return Tx.s(R.string.err_game_has_no_romfs, game.getName(), p.romfsSelector(), p.version);
		}
		else if (p.romfs(game) == null)
			return Tx.s(R.string.err_no_romfs_in,
				game.toString(), p.romfsRel);
		// The shown name falls back to the title id when the pack has none; replaceDirs goes to
		// Game.put as given, null when no other dump is replaced.
		Game.put(this, new Game(id, p.name.isEmpty() ? id : p.name, game.getPath(), pack.getPath()), replaceDirs);
		return null;
	}
	/** Say the folders are being checked, then check them in the background. */
	private void addAll(final List<File> picked, boolean offerReplace)
	{
		// With offerReplace the toast names picked.get(0), so that mode expects exactly one
		// non-empty pick list.
		Toast.makeText(this, offerReplace
			? Tx.s(R.string.home_checking_name, picked.get(0).getName())
			: Tx.n(R.plurals.home_checking_games, picked.size(), picked.size()), Toast.LENGTH_SHORT).show();
		// The work runs on a named thread and the result returns through runOnUiThread, because
		// added() builds dialogs and views.
		new Thread(() -> scanPicks(picked, offerReplace), "nx-add-game").start();
	}
	/** The round add button over the games. */
	private View addButton()
	{
		ImageView fab = new ImageView(this);
		fab.setImageDrawable(Ui.icon(this, R.drawable.ic_add, R.color.bn_on_banana));
		fab.setPadding(dp(13), dp(13), dp(13), dp(13));
		// A 999dp radius makes a full circle at this size; the focus ring uses the same radius.
		fab.setBackground(Ui.round(Ui.col(this, R.color.bn_banana), dp(999), 0, 0));
		fab.setForeground(ring(999, false));
		fab.setElevation(dp(4));
		fab.setContentDescription(Tx.s(R.string.home_add_game));
		fab.setTooltipText(Tx.s(R.string.home_add_game));
		fab.setClickable(true);
		fab.setFocusable(true);
		fab.setOnClickListener(this::onAddClick);
		return fab;
	}
	private void addTile(ViewGroup group, View tile)
	{
		// layoutNow is read once; a non-zero layout lets HomeLayout place the tile, which must be
		// a FrameLayout as artTile makes.
		int layout = layoutNow;
		if (layout != 0)
		{
			HomeLayout.add(this, group, layout, (FrameLayout) tile);
			return;
		}
		// The default layout: a row of fixed-size tiles.
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(dp(150), dp(150));
		// Only tiles after the first get a start margin, so the row begins flush with the page.
		if (group.getChildCount() > 0)
			params.setMarginStart(dp(16));
		group.addView(tile, params);
	}
	/** Ask what kind of dump to add when there is no access to all files. */
	private void addWithoutAccess()
	{
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_add_game_your_dump_is))
			.setItems(new String[] { Tx.s(R.string.home_a_nup_or_nsp_file),
				Tx.s(R.string.home_a_dump_folder_copied_into), Tx.s(R.string.home_allow_all_files_access) },
				this::onNoAccessChoice)
			.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}
	private void added(final List<Pick> picks, boolean offerReplace)
	{
		// The replace path handles only picks.get(0), matching the single pick that addAll names
		// in its toast.
		if (offerReplace)
		{
			final Pick pick = picks.get(0);
			if (pick.error != null)
			{
				// Without readable text the raw error goes to error(); with it, a dialog shows
				// both texts.
				if (pick.plain == null)
				{ error(pick.error); return; }
				Ui.explain(this, Tx.s(R.string.home_cannot_use_this_nsp), pick.plain, pick.error)
					.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			// The folders chosen in askReplace reach add(); a dump's card replaces them too, and a
			// pick with neither pack nor dump goes on to ask for a pack folder.
			askReplace(pick.name, pick.game, pick.others,
				replaceDirs ->
				{
					if (pick.pack != null)
					{
						String m = add(pick.game, pick.id, pick.pack.dir, replaceDirs);
						if (m != null) { error(m); return; }
					}
					else if (pick.dump)
					{
						if (replaceDirs != null) removeEntries(replaceDirs);
						cardFor(pick.game, pick.id);
					}
					else { routePick(pick, replaceDirs); return; }
					refresh();
				});
			return;
		}
		// Batch mode sorts every pick into one of these lists, then builds a single summary from
		// them.
		List<String> ok = new ArrayList<String>();
		List<String> other = new ArrayList<String>();
		List<String> dumps = new ArrayList<String>();
		List<String> noPack = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		List<String> more = new ArrayList<String>();
		for (Pick pick : picks)
		{
			if (pick.unsupported)
			{ other.add(pick.game.getName() + " (" + pick.id + ")"); continue; }
			if (pick.error != null)
			{
				failed.add(pick.plain == null ? pick.error : pick.game.getName() + ": " + pick.plain);
				continue;
			}
			if (pick.pack != null)
			{
				String m = add(pick.game, pick.id, pick.pack.dir, null);
				if (m == null)
					ok.add(pick.pack.pack.name.isEmpty() ? pick.name : pick.pack.pack.name);
				else
					failed.add(pick.game.getName() + ": " + m);
			}
			else if (pick.dump) // a dump folder, shown as a card to prepare
			{
				cardFor(pick.game, pick.id);
				dumps.add(pick.name);
			}
			else
				noPack.add(pick.game.getName());
			// Batch mode always passes null as replaceDirs, so picks whose title already has other
			// dumps keep both, and they are named in the summary.
			if (!pick.others.isEmpty() && (pick.pack != null || pick.dump))
				more.add(pick.game.getName());
		}
		// The home page is refreshed before the summary opens, so new tiles and cards are already
		// shown behind it.
		refresh();
		StringBuilder msg = new StringBuilder();
		if (!ok.isEmpty())
			msg.append(Tx.s(R.string.home_added_list, TextUtils.join(", ", ok)));
		if (!dumps.isEmpty())
		{
			// A blank line is added only between sections, never before the first.
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_needs_prepare_list, TextUtils.join(", ", dumps)));
		}
		if (!other.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_not_in_version_list, TextUtils.join(", ", other)));
		}
		if (!noPack.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_no_pack_found_list, TextUtils.join(", ", noPack)));
		}
		if (!failed.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_not_added_list, TextUtils.join(" ", failed)));
		}
		if (!more.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_both_cards_kept, TextUtils.join(", ", more)));
		}
		// The log joins sections on one line; example: sections A and B become "A | B".
		String summary = msg.toString().replace("\n\n", " | ");
		Log.i("daltavik", "Add game: " + summary);
		// The no-game title shows only when ok and dumps are both empty, for example when every
		// pick failed or was unsupported.
		new PadFocus.Builder(this).setTitle(ok.isEmpty() && dumps.isEmpty() ? Tx.s(R.string.home_no_game_added)
			: Tx.s(R.string.home_games_added)).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}
	private void askReplace(final String name, final File game, List<Game> others, Consumer<List<String>> then)
	{
		// With no other dumps the callback runs at once with null, meaning nothing is replaced.
		if (others.isEmpty()) { then.accept(null); return; }
		List<String> dirs = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		for (Game other : others)
		{
			dirs.add(other.gameDir);
			where.append("\n\u2022 ").append(other.gameDir);
		}
		// Replace passes every other dump's folder, Keep both passes null, and Cancel never calls
		// then.
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_replace_name, name))
			.setMessage(Tx.s(R.string.home_another_dump_message, name, where, game.getName()))
			.setPositiveButton(Tx.s(R.string.home_replace), (d, i) -> then.accept(dirs))
			.setNeutralButton(Tx.s(R.string.home_keep_both), (d, i) -> then.accept(null))
			.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}
	private FrameLayout artTile(final String name, final TextView label, final LinearLayout labelBox, final View.OnClickListener click)
	{
		FrameLayout tile = new FrameLayout(this);
		TextView letter = Ui.tile(this, name, 64);
		letter.setTextSize(48);
		tile.addView(letter, new FrameLayout.LayoutParams(-1, -1));
	
		LinearLayout overlay = new LinearLayout(this);
		overlay.setOrientation(LinearLayout.VERTICAL);
		overlay.setGravity(Gravity.CENTER);
		// The overlay starts hidden; the overlay() call at the end sets its real state from the
		// label.
		overlay.setVisibility(View.GONE);
		ProgressRing big = new ProgressRing(this, Ui.col(this, R.color.bn_banana), true);
		big.setVisibility(View.GONE);
		overlay.addView(big, new LinearLayout.LayoutParams(dp(64), dp(64)));
		TextView caption = Ui.text(this, "", 12, R.color.bn_on_leaf, 700);
		caption.setTextColor(Color.WHITE);
		caption.setGravity(Gravity.CENTER);
		caption.setPadding(dp(10), 0, dp(10), 0);
		overlay.addView(caption);
		ProgressBar checking = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		checking.setIndeterminate(true);
		checking.setIndeterminateTintList(ColorStateList.valueOf(Ui.col(this, R.color.bn_banana)));
		LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(-1, dp(4));
		bar.setMargins(dp(14), dp(8), dp(14), 0);
		overlay.addView(checking, bar);
		tile.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
		// A small ring badge in the top end corner, hidden until overlay() shows it.
		ProgressRing busy = new ProgressRing(this, Ui.col(this, R.color.bn_banana), false);
		busy.setBackground(Ui.round(0x99000000, dp(999), 0, 0));
		busy.setPadding(dp(4), dp(4), dp(4), dp(4));
		busy.setVisibility(View.GONE);
		FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.END);
		badge.setMargins(dp(10), dp(10), dp(10), dp(10));
		tile.addView(busy, badge);
		labelBox.setVisibility(View.GONE);
		labelBox.addView(label);
		tile.addView(labelBox);
	
		// The tile's tag keeps its progress views so other code can update the tile without
		// searching its children.
		TileInfo info = new TileInfo(name, label, click);
		info.ov = overlay;
		info.ot = caption;
		info.pb = checking;
		info.badge = busy;
		info.ring = big;
		overlay.setTag(null);
		tile.setTag(info);
		tile.setForeground(ring(22, true));
		tile.setFocusable(true);
		tile.setClickable(true);
		tile.setContentDescription(name);
		tile.setOnClickListener(v ->
		{
			// While the tile is busy, tapping it tells what it is doing.
			if (overlay.getVisibility() == View.VISIBLE)
			{
				Toast.makeText(this, label.getText(), Toast.LENGTH_SHORT).show();
				return;
			}
			click.onClick(v);
		});
		// A long press runs the same action as a click but skips the busy check.
		tile.setOnLongClickListener(v ->
		{
			click.onClick(v);
			return true;
		});
		// A touch selects the tile; returning false lets click and long-click still fire.
		tile.setOnTouchListener(new HomeLayout$$ExternalSyntheticLambda4(this, tile, 1));
		// Every change to the label text reruns overlay(), so setting the status text is what
		// shows or hides the busy views.
		label.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable e)
			{
				overlay(overlay, caption, checking, busy, label);
			}
		});
		overlay(overlay, caption, checking, busy, label);
		return tile;
	}
	private void bananaTaps(FrameLayout root)
	{
		// Tap handling goes on the page's scroll view; a page without one gets none.
		ScrollView scroll = pageScroll();
		if (scroll == null)
			return;
		scroll.setOnTouchListener(popListener(scroll));
	}
	private void build()
	{
		// The banana background is always the root's first child; everything after it is removed
		// and rebuilt.
		FrameLayout root = (FrameLayout) bananas.getParent();
		while (root.getChildCount() > 1)
			root.removeViewAt(1);
		if (!onHome()) { moveId = null; moveOrig = null; }
		// Screens at least 600dp wide count as wide.
		boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
		boolean home = settingsGame == null && !settingsPage && !usersPage;
		splitScroll = null;
		LinearLayout page;
		// Narrow screens use the 640 form of Ui.page for every non-home page, and the advanced and
		// users pages always use it; home and wide settings use the 4000 form.
		if (!home && (!wide || advancedOpen || usersPage))
			page = Ui.page(this, root, 640);
		else
			page = Ui.page(this, root, 4000, false, true);
		poppedText = null;
		// The open game is swapped for its saved copy with the same folder, so saved edits show;
		// if none matches, the old object stays.
		if (settingsGame != null) // reload the open game from the saved list
			for (Game g : Game.load(this))
				if (g.gameDir.equals(settingsGame.gameDir)) { settingsGame = g; break; }
		if (advancedOpen)
		{ gameBox = null; overlayRow = null; accessCard = null;
			AdvancedPage.build(this, page, advancedTitleId, advancedName,
				() -> closeAdvanced()); }
		else if (settingsGame != null)
		{ gameBox = null; overlayRow = null; accessCard = null;
			GameSettings.build(this, page, settingsGame,
				() -> build(),
				() -> page(false)); }
		else if (usersPage) { gameBox = null; overlayRow = null; accessCard = null;
			UsersUi.build(this, page, usersEdit); }
		else if (settingsPage) { buildSettings(page); }
		else { buildHome(page); }
		// A new hint bar is added on every build, bottom centre, 12dp above the edge.
		hint = new HintBar(this);
		FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		pos.bottomMargin = dp(12);
		root.addView(hint, pos);
		hintUpdate();
		bananaTaps(root);
		noFocusTint(root);
		// Posted so the scroll to the top runs after the new page has been laid out.
		if (settingsGame != null || settingsPage || usersPage || advancedOpen)
			root.post(() ->
			{
				ScrollView scroll = pageScroll();
				if (scroll != null) scroll.scrollTo(0, 0);
			});
	}
	private void buildHome(LinearLayout page)
	{
		Ondevice.closeSheet();
		overlayRow = null;
		selectedTile = null;
		ViewGroup row = Ui.row(this);
		View badge = Ui.badge(this, 36);
		badge.setContentDescription(Tx.s(R.string.home_banana_native));
		badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		row.addView(badge);
		TextView kind = buildKindChip();
		if (kind != null)
		{
			ViewGroup.MarginLayoutParams gap = Ui.wrap();
			gap.setMarginStart(dp(10));
			row.addView(kind, gap);
		}
		// A weight-1 spacer pushes the dock to the end of the row.
		row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		row.addView(dock(), new LinearLayout.LayoutParams(-2, dp(48)));
		page.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
		Ui.add(page, movedCard(), 8);
		accessCard = accessCard();
		Ui.add(page, accessCard, 8);
		Ondevice.attach(this);
		fixGap(page, 12);
		gameBox = new LinearLayout(this);
		gameBox.setOrientation(LinearLayout.VERTICAL);
		// The add button floats over the games in the corner of the same frame.
		ViewGroup box = new FrameLayout(this);
		box.setClipChildren(false);
		box.addView(gameBox, new FrameLayout.LayoutParams(-1, -1));
		addFab = addButton();
		FrameLayout.LayoutParams fabPos = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.END | Gravity.BOTTOM);
		fabPos.setMarginEnd(dp(4));
		fabPos.bottomMargin = dp(10);
		box.addView(addFab, fabPos);
		// Zero height with weight 1 gives the games box the rest of the page height.
		page.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
		// refresh() fills gameBox, so it must run after gameBox and the add button exist.
		refresh();
	}
	/** A home screen tile and the views that show its progress. */

    /*
     * Builds the app's settings screen out of rows made by Ui.Setting, each reading its value from
     * Prefs or a related helper and writing changes straight back. buildSettingsInto lays every
     * section out in one column. buildSettings builds that column off screen and splits it at its
     * section headers. On wide screens it shows a column of section tabs beside only the chosen
     * section, and on narrow ones it hands the split to narrowSettings. Tab clicks and closeAdvanced
     * both call build() and then onResumeViews() when the activity is resumed. Small helpers cover a
     * frame-rate cap label, a screen-point hit test and starting a pack check on a worker thread.
     */
    /**
     * Index of the section shown in the wide layout. It is static, so it survives the rebuilds
     * that every tab click causes. buildSettings clamps it before use, because an earlier build
     * may have had more sections.
     */
    /**
     * Set to null at the start of each buildSettingsInto run, so a reference from an earlier
     * layout never outlives a rebuild.
     */
    /**
     * closeAdvanced clears this before it rebuilds.
     */
    /**
     * Checked after each rebuild; onResumeViews is called again only while this is true.
     */
    /**
     * The small About line that buildSettingsInto builds from poppedLine and Prefs.bananasPopped.
     */

    /** The settings rows updated in place by refreshSettings. */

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
                new ActivityClick(this, 8))
                .chevron(this)).view);
        upd.addView((channelRow = Updater.channelSetting(this)).view);
        String doesRunChannel = Updater.runningBuild(Prefs.updateChannel(this));
        // The note about the running build is added only when Updater.runningBuild returns a
        // non-empty string for the chosen channel.
        if (!doesRunChannel.isEmpty()) Ui.add(upd, Ui.small(this, doesRunChannel), 8);
        Updater.seen(this);

        upd.addView(new Ui.Setting(this, "\uD83D\uDCBE", Tx.s(R.string.settings_backup_before_update), null)
                .toggle(this, Prefs.backupBeforeUpdate(this), c -> Prefs.backupBeforeUpdate(this, c))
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
                    Prefs.uiSounds(this, on);
                    // Sounds are switched on or off before the select sound plays (UiSound reads
                    // the switch), and the sound is skipped entirely on the "tv" form factor.
                    if (!"tv".equals(Ui.formFactor(this))) UiSound.select(this);
                })
                .value(Tx.s(R.string.settings_a_tick_when_the_focus)).view);

        Ui.Setting custom = new Ui.Setting(this, "\uD83C\uDFB5", Tx.s(R.string.settings_my_sound), null).chevron(this);
        custom.view.setOnClickListener(v -> pickCustomSound(custom));
        // Without a custom sound file the row shows the literal "Built-in".
        custom.value(UiSound.custom(this).isFile() ? Tx.s(R.string.settings_your_sound) : "Built-in");
        look.addView(custom.view);
        // A row made for testers: the home screen shows the DEMO tiles in place of the games.
        if (Prefs.testerRows(this))
            look.addView(new Ui.Setting(this, "\uD83C\uDFAC", "Demo tiles", null)
                    .toggle(this, Prefs.demoGames(this), this::setDemoGames).view);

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
                .toggle(this, Prefs.overlay(this), new MainActivity$$ExternalSyntheticLambda109(this, 3))).view);
        Ui.Setting lab = new Ui.Setting(this, "\uD83D\uDD28", Tx.s(R.string.settings_building_shaders_label), null)
                .chevron(this);
        lab.value(Overlay.labelChoices()[Prefs.layerLabel(this)]).note(Tx.s(R.string.settings_building_shaders_label_note));
        lab.view.setOnClickListener(v -> pickLayerLabel(lab));
        hardwired.addView(lab.view);
        hardwired.addView(new Ui.Setting(this, "\uD83D\uDCDC", Tx.s(R.string.settings_startup_log), null)
                .toggle(this, Prefs.startupLog(this), on -> Prefs.startupLog(this, on))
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
                        on -> TouchControls.toggleButton(this, on))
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
                    Prefs.rumbleDefault(this, on);
                })
                .value(Tx.s(R.string.settings_on_the_controller_or_the)).view);
        defaults.addView(new Ui.Setting(this, "\uD83D\uDE80", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(this, Prefs.pinThreads(this), c -> Prefs.pinThreadsDefault(this, c))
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
                .toggle(this, Prefs.pauseOnReturn(this), c -> Prefs.pauseOnReturnDefault(this, c))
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
                v -> Folders.dialog(this))).value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);

        system.addView(new Ui.Setting(this, "\uD83E\uDDF9", Tx.s(R.string.settings_storage),
                        v -> openStorage())
                        .value(Tx.s(R.string.settings_remove_leftovers_and_old_files))
                        .chevron(this).view);
        system.addView(new Ui.Setting(this, "\uD83D\uDD06", Tx.s(R.string.settings_keep_the_screen_on_while), null)
                .toggle(this, Prefs.keepScreenPreparing(this), c -> Prefs.keepScreenPreparing(this, c))
                .value(Tx.s(R.string.settings_while_home_shows_a_game)).view);
        system.addView(new Ui.Setting( this, "\uD83D\uDD04", Tx.s(R.string.settings_update_shaders_automatically), null)
                .toggle(this, Prefs.autoShaderUpdate(this), c -> Prefs.autoShaderUpdate(this, c))
                .says(Tx.s(R.string.settings_auto_shader_update_on), Tx.s(R.string.settings_auto_shader_update_off)).view);
        Ui.add(col, Ui.section(this, Tx.s(R.string.common_help)), 24);
        LinearLayout help = settingsCard(col);
        help.addView((new Ui.Setting(this, "\uD83D\uDCCB", Tx.s(R.string.common_readiness_check),
                v -> openReadiness()).value(Tx.s(R.string.settings_can_this_phone_run_your))
                .chevron(this).view));
        help.addView((new Ui.Setting(this, "\uD83E\uDDEA", Tx.s(R.string.settings_graphics_self_test),
                v -> selfTest()).value(Tx.s(R.string.settings_needs_no_game))
                .chevron(this).view));
        help.addView((new Ui.Setting(this, "\uD83D\uDCE8", Tx.s(R.string.common_share_log),
                v -> shareNewestLog())
                .value(Tx.s(R.string.settings_the_newest_log)).chevron(this).view));
        help.addView(new Ui.Setting(this, "\uD83E\uDDF0", Tx.s(R.string.settings_tester_settings), null)
                .toggle(this, Prefs.testerRows(this), c -> { Prefs.testerRows(this, c); build(); })
                .says(Tx.s(R.string.settings_showing_the_rows_made_for),
                        Tx.s(R.string.settings_hidden_a_game_with_resolution)).view);

        Ui.Setting adb = new Ui.Setting(this, "\uD83D\uDEE0", Tx.s(R.string.settings_adb_control_debug), null)
                        .value(Tx.s(R.string.settings_lets_adb_commands_add_games));
        adb.toggle(this, Prefs.adbControl(this), this::onAdbControlSwitch);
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

    /*
     * MainActivity is the home screen. It builds a dock of user, wiki and settings buttons, shows the
     * game list as cards in the chosen arrangement, and handles intents from other apps once their
     * commands have passed the ADB-control gate. Picked folders are read on a worker by scanPicks into
     * Pick records, which go back to the UI thread through addedIfAlive. The fields shared between
     * steps decide where input goes: relinkFor diverts the next pick, moveId and moveOrig exist only
     * during a drag, and settingsPage and settingsGame mark which page is showing.
     */
    /**
     * The entries currently listed; fromFrontend and fromIntent search it by path to find an
     * existing entry to launch.
     */
    /**
     * endMove stores the dragged game's id here just before repainting.
     */
    /**
     * Non-null only while a long-press drag is in progress; endMove returns at once when it is
     * null.
     */
    /**
     * The order before the drag began, written back to Prefs when the drag is cancelled.
     */
    /**
     * When set, the next folder reaching gamePicked goes to relinkTo for this game instead of the
     * add flow; it is cleared first, so one pick uses it up.
     */
    /**
     * Together with settingsPage, this makes fromIntent return to the home page before acting on a
     * game command.
     */
    /**
     * An 11dp dot over the top-end corner of the settings button; refreshUpdateDot drives it.
     */
    /**
     * The mode last chosen by homeBox; 0 means the plain tile row.
     */

    /** One picked folder, with what its name says and whether that is good enough. */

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
                        (x, y) -> askConfirmCopyRemoval(g, entryOnly, x, y))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Builds a clickable header with a state label and chevron, a note, and a settings card, and
     * returns the card for the caller to fill. The open runnable runs once right away, so the card
     * starts in its initial state; a click flips defaultsOpen and runs the same runnable.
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
        Runnable open = () -> updateDefaultsGroup(card, state, chev, head);
        head.setOnClickListener(v -> toggleDefaultsGroup(open, v));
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
        // The user button opens the users page and the wiki button the wiki; the settings
        // button calls page(true).
        userButton.setOnClickListener(this::openUsersFromDock);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(dp(36), dp(36));
        ulp.leftMargin = ulp.rightMargin = dp(3);
        dockRow.addView(userButton, ulp);
        dockRow.addView(dockButton(R.drawable.ic_wiki, Tx.s(R.string.settings_player_wiki), false, this::openWikiFromDock));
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
                .setSingleChoiceItems(items, checked, new MainActivity$$ExternalSyntheticLambda20(this, 4))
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
        if (safe.getBooleanExtra("release_page_sample", false))
            ReleasePage.show(this, ReleasePage.sample(this), Updater.RUNNING, () -> {});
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
     * the cover result decides whether the icon from loadControl replaces its picture; the
     * version goes into the caption either way. Titles without a Profile get a danger state; the others go through check with a
     * primary pill that also launches.
     */
    private View gameCard(Game g) {
        TextView m = Ui.status(this, Tx.s(R.string.home_checking), R.color.bn_text_2);
        // Integer tag: kindOf() reads it back.
        m.setTag(4);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        FrameLayout box = artTile(g.name, m, body, v -> { if (moveId != null) tapMove(g); else launch(g); });
        box.setOnLongClickListener(v -> { optionsMenu(g); return true; });
        TextView a = (TextView) box.getChildAt(0);
        boolean cover = Covers.show(a, g);
        GameMeta.loadControl(new File(g.gameDir), Edition.control(this, g), ctrl -> {
            applyCardMeta(cover, a, box, ctrl);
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
                .setSingleChoiceItems(Prefs.WINDOW_NAMES, cur, new MainActivity$$ExternalSyntheticLambda20(this, 6))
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
            pageRoot().post(() -> focusSettingsItem(idx));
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
                p.error = GpuDriver.why(e);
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
            for (int i : GameList.others(saved, p.id, f.getPath(), p.key, Game::key))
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
        if (w == 0) pickFolder(PICK_GAME, Tx.s(R.string.home_pick_your_dump_folder_with));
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
        pickFolder(PICK_PACK, Tx.s(R.string.home_pick_the_pack_folder_android));
    }


    /*
     * Runs the home screen and its settings page. It keeps two records: Problem, one check result on a
     * game, and Pick, one add-game choice. The handlers below are called by settings rows, game tiles
     * and dialogs. A settings handler mostly stores the chosen value through Prefs or another store,
     * shows it on its row and dismisses the dialog. Some instead rebuild, refresh or reopen the page.
     * A Pick is routed to an add with a pack, to on-device preparation, or to a pack-folder prompt;
     * pendingGame and pendingId carry the game across that document-tree picker (request code 2).
     */

    /**
     * Static, so the group chosen in openSettingsGroup outlives this activity instance and
     * is read again by build().
     */
    /**
     * Always set together with pendingGame in routePick, so the two describe the same game
     * while the pack picker is open.
     */
    /**
     * The live background; setLook applies a background choice at once without a rebuild.
     */
    /**
     * Non-null while a tile is being moved; routeTileTap then sends every tap to the tile's
     * open action instead of its label.
     */

    /**
     * label and prepare are fixed at construction, and every other field is set afterwards by
     * whoever runs the check; off starts at ShaderState.Off.NONE.
     */

    /**
     * name starts as the file name, while pack, found, id, error and the flags are filled in later
     * as the game is examined.
     */

    /**
     * Routes a pick in a fixed order. A found pack wins outright. Then a dump layout without error
     * is prepared, then one flagged otherBuild is prepared even if it carries an error. Anything
     * else falls through to asking for a pack folder.
     */
    private void routePick(Pick pick, List entries) {
        if (pick.pack != null) {
            addWithPack(pick.game, pick.id, pick.pack.dir, entries); return;
        }
        // Entries arrive from the askReplace handlers: the old list when the user agrees to
        // replace, or null when not, so only an agreed replace removes anything.
        if (entries != null) removeEntries(entries);
        // Logs only when the build is known (not negative) and differs from the declared version;
        // e.g. version 3 with build 5 logs the name for version 3 and the build name for 5.
        if (pick.found != null && pick.found.error == null
                && pick.found.build >= 0 && pick.found.build != pick.found.version)
            Log.i("daltavik", "Add game: " + pick.game.getName() + " " + DumpLayout.name(pick.found.version)
                    + " is " + Profile.of(pick.id).buildName(pick.found.build)
                    + " by its build IDs");
        // The false flag is the same one prepareDumpIfAllowed passes, not the true that
        // prepareFreshDumpIfAllowed uses.
        if (pick.found != null && pick.found.error == null) { Ondevice.prepare(this, pick.game, false); return; }
        // Reached only when found carries an error, yet an otherBuild dump is still prepared on
        // device rather than prompting for a pack.
        if (pick.found != null && pick.found.otherBuild) {
            Ondevice.prepare(this, pick.game, false);
            return;
        }
        // No pack was found: remember the game and ask for a pack folder.
        pendingGame = pick.game;
        pendingId = pick.id;
        // Only the dialog wording depends on this: ".nup" for a Nup file, "folder" otherwise.
        boolean nup = Nup.isNup(pendingGame);
        String kind = nup ? ".nup" : "folder";
        // A dump-layout error is shown as the reason when present; otherwise a generic "no pack
        // found" text for the kind.
        String why = pick.found != null && pick.found.error != null ? pick.found.error
                : Tx.s(R.string.home_no_pack_found_for_this, kind);
        DumpLayout.Found fd = pick.found;
        // OK only closes the dialog; the neutral button opens the folder-tree picker with request
        // code PICK_PACK, and pendingGame and pendingId stay set for that result.
        Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_what, kind),
                        Tx.s(R.string.home_pick_a_pack_folder_hint, why, kind),
                        fd != null ? fd.detail : "")
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(Tx.s(R.string.home_pick_a_pack_folder),
                        (x, y) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_PACK)).show();
    }

    private void routeTileTap(LinearLayout actions, TextView label, View.OnClickListener open, View v) {
        // While nothing is being moved and the tile's actions are showing, a tap goes to the label.
        if (moveId == null && actions.getVisibility() == View.VISIBLE && label.hasOnClickListeners()) {
            label.performClick();
            return;
        }
        // Covers every other case, including any tap while moveId is set.
        open.onClick(v);
    }

    /**
     * Runs the same open action as a plain tap and returns true, so the press counts as handled.
     */
    private static boolean openOnLongPress(View.OnClickListener open, View v) {
        open.onClick(v);
        return true;
    }

    /**
     * Selects the tile on touch-down, then returns false so the view still gets its click and
     * long-press handling.
     */
    private boolean selectOnTouchDown(FrameLayout tile, View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selectTile(tile, false);
        }
        return false;
    }

    /**
     * Passes the old entries on, so the consumer replaces them.
     */
    private static void confirmReplace(Consumer then, List old, DialogInterface x, int y) {
        then.accept(old);
    }

    /**
     * Passes null, which the consumer takes as "keep the old entries".
     */
    private static void keepBothEntries(Consumer then, DialogInterface x, int y) {
        then.accept(null);
    }

    private void returnHome() {
        page(false);
    }

    /**
     * Posted work after the page is built, so focus is chosen only once the views exist.
     */
    private void focusFirstControl(FrameLayout content) {
        // Outside touch mode, focus the first focusable view so a pad or remote can drive the screen.
        if (!content.isInTouchMode() && (getCurrentFocus() == null || !content.hasFocus())) {
            View f = PadFocus.first(PadFocus.focusables(content));
            if (f != null) f.requestFocus();
        }
    }

    private void closeSettingsFromNav(View x) {
        page(false);
    }

    /**
     * The group is stored in the static field before build(), because build() rebuilds the page
     * from settingsGroup.
     */
    private void openSettingsGroup(int dest, View x) {
        settingsGroup = dest;
        build();
    }

    private void closeSettingsFromHeader(View x) {
        page(false);
    }

    private void checkForUpdates(View x) {
        Updater.checkNow(this);
    }

    /**
     * Switch handlers get the new checked state as y and store it directly.
     */
    private void setBackupBeforeUpdate(CompoundButton x, boolean y) {
        Prefs.backupBeforeUpdate(this, y);
    }

    private void openWiki() {
        openLink("https://code.example/someone/project/wiki");
    }

    /**
     * w is the chosen index; the dialog is dismissed before the theme is applied.
     */
    private void applyThemeChoice(DialogInterface d, int w) {
        Prefs.theme(this, w);
        d.dismiss();
        NxApp.applyTheme(this);
    }

    private void pickTheme() {
        // The stored theme is preselected, and each choice goes to applyThemeChoice.
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_theme))
                .setSingleChoiceItems(Tx.arr(R.array.arr_theme), Prefs.theme(this), this::applyThemeChoice)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Index 2 opens the image picker with request code 7 and leaves the stored background
     * unchanged here. Any other index is stored, applied to the background view and shown on the
     * row; e.g. w = 1 shows arr_background[1].
     */
    private void applyBackground(Ui.Setting row, DialogInterface d, int w) {
        d.dismiss();
        if (w == 2) {   // own picture, from the gallery
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_BG);
        } else {
            Prefs.background(this, w);
            bananas.setLook(w);
            row.value(Tx.arr(R.array.arr_background)[w]);
        }
    }

    /**
     * Same choice logic as applyBackground, with the stored background preselected.
     */
    private void pickBackground(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_background))
                .setSingleChoiceItems(Tx.arr(R.array.arr_background), Prefs.background(this),
                        (d, w) -> {
                            d.dismiss();
                            if (w == 2) {   // own picture, from the gallery
                                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_BG);
                            } else {
                                Prefs.background(this, w);
                                bananas.setLook(w);
                                row.value(Tx.arr(R.array.arr_background)[w]);
                            }
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Stores the layout index and labels the row from the same array, so list order and stored
     * index must match.
     */
    private void applyHomeLayout(Ui.Setting row, DialogInterface d, int w) {
        d.dismiss();
        Prefs.homeLayout(this, w);
        row.value(Tx.arr(R.array.arr_home_layout)[w]);
    }

    private void pickHomeLayout(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_home_layout))
                .setSingleChoiceItems(Tx.arr(R.array.arr_home_layout), HomeLayout.mode(this), (d, w) -> {
                    d.dismiss();
                    Prefs.homeLayout(this, w);
                    row.value(Tx.arr(R.array.arr_home_layout)[w]);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Plays the select sound only when the switch is turned on.
     */
    private void setUiSounds(CompoundButton x, boolean y) {
        Prefs.uiSounds(this, y);
        if (y) UiSound.select(this);
    }

    /**
     * Item 0 picks another sound; item 1 drops the custom one and labels the row "Built-in".
     */
    private void onCustomSoundChoice(Ui.Setting row, DialogInterface d, int w) {
        if (w == 0) pickSound(); else { UiSound.clearCustom(this); row.value("Built-in"); }
    }

    private void pickCustomSound(Ui.Setting row) {
        // The two-item menu appears only when a custom sound file exists; otherwise the picker
        // opens directly.
        if (UiSound.custom(this).isFile()) {
            new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_my_sound))
                    .setItems(new String[]{Tx.s(R.string.settings_pick_another_sound),
                                    Tx.s(R.string.settings_use_the_built_in_sounds)},
                            (d, w) -> { if (w == 0) pickSound(); else { UiSound.clearCustom(this); row.value("Built-in"); } })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        } else pickSound();
    }

    private void setDemoGames(CompoundButton x, boolean y) {
        Prefs.demoGames(this, y);
        // The list is refreshed at once so demo games appear or vanish without a restart.
        refresh();
    }

    private void explainOverlay() {
        overlayItems();
    }

    private void setOverlayEnabled(CompoundButton x, boolean y) {
        Prefs.overlay(this, y);
        // The settings page is refreshed after storing the switch.
        refreshSettings();
    }

    /**
     * The row label comes from Overlay.labelChoices()[w], the same array the dialog lists.
     */
    private void applyLayerLabel(Ui.Setting row, DialogInterface d, int w) {
        Prefs.layerLabel(this, w);
        row.value(Overlay.labelChoices()[w]);
        d.dismiss();
    }

    private void pickLayerLabel(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_building_shaders_label))
                .setSingleChoiceItems(Overlay.labelChoices(), Prefs.layerLabel(this), (d, w) -> {
                    Prefs.layerLabel(this, w);
                    row.value(Overlay.labelChoices()[w]);
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void setStartupLog(CompoundButton x, boolean y) {
        Prefs.startupLog(this, y);
    }

    /**
     * The mode is written through TouchControls, and touchLabel turns the index into the row text.
     */
    private void applyTouchControls(Ui.Setting row, DialogInterface d, int w) {
        TouchControls.mode(this, w);
        row.value(touchLabel(w));
        d.dismiss();
    }

    private void pickTouchControls(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_on_screen_controls))
                .setSingleChoiceItems(Tx.arr(R.array.arr_touch_mode), TouchControls.mode(this), (d, w) -> {
                    TouchControls.mode(this, w);
                    row.value(touchLabel(w));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void applyRotation(Ui.Setting row, DialogInterface d, int w) {
        // Only index 1 means automatic rotation, and the dialog preselects 1 or 0 from the stored
        // boolean.
        Prefs.rotationAuto(this, w == 1);
        row.value(rotationLabel(w == 1));
        d.dismiss();
    }

    private void pickRotation(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_screen_rotation))
                .setSingleChoiceItems(Tx.arr(R.array.arr_rotation), Prefs.rotationAuto(this) ? 1 : 0, (d, w) -> {
                    Prefs.rotationAuto(this, w == 1);
                    row.value(rotationLabel(w == 1));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void setShowHideButton(CompoundButton x, boolean y) {
        TouchControls.toggleButton(this, y);
    }

    /**
     * Stores the chosen way of opening the in-game panel; padPanelLabel gives the row text.
     */
    private void applyPadPanel(Ui.Setting row, DialogInterface d, int w) {
        Prefs.panelPad(this, w);
        row.value(padPanelLabel(w));
        d.dismiss();
    }

    private void pickPadPanel(Ui.Setting row) {
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.common_open_the_in_game_panel))
                .setSingleChoiceItems(Tx.arr(R.array.arr_pad_open), Prefs.panelPad(this), (d, w) -> {
                    Prefs.panelPad(this, w);
                    row.value(padPanelLabel(w));
                    d.dismiss();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void pickResolution() {
        gameRes();
    }

    private void pickCap() {
        fpsCap();
    }

    private void setRumbleDefault(CompoundButton x, boolean y) {
        Prefs.rumbleDefault(this, y);
    }

    private void setPinThreadsDefault(CompoundButton x, boolean y) {
        Prefs.pinThreadsDefault(this, y);
    }

    /**
     * Writes the default through xboxButtonsDefault, while the dialog preselects from
     * Prefs.xboxButtons.
     */
    private void applyXboxButtons(Ui.Setting row, DialogInterface d, int w) {
        Prefs.xboxButtonsDefault(this, w);
        row.value(Prefs.xboxLabel(w));
        d.dismiss();
    }

    private void pickXboxButtons(Ui.Setting row) {
        String[] x360 = Tx.arr(R.array.arr_xbox);
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_xbox_button_label_swap))
                .setSingleChoiceItems(x360, Prefs.xboxButtons(this),
                        (d, w) -> { Prefs.xboxButtonsDefault(this, w); row.value(Prefs.xboxLabel(w)); d.dismiss(); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * Refreshes the row from PadMapUi.label with null, the same null the editor is opened for
     * here.
     */
    private void refreshMappingRow(Ui.Setting row) {
        row.value(PadMapUi.label(this, null));
    }

    private void pad1Button(Ui.Setting row) {
        // The row is relabelled only when the mapping editor calls back.
        PadMapUi.forDefault(this, () -> refreshMappingRow(row));
    }

    private void applyUpscaler(int w) {
        GameUpscaler.modeDefault(this, w);
    }

    private void pickUpscaler() {
        pick(Tx.s(R.string.common_upscaler), Tx.arr(R.array.arr_upscaler_modes), GameUpscaler.mode(this),
                this::applyUpscaler);
    }

    /**
     * The chosen index maps into GameUpscaler.SHARPS; sharpIndex maps the stored value back for
     * the preselection.
     */
    private void applyFsrSharpness(int w) {
        GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[w]);
    }

    private void pickFsr() {
        pick(Tx.s(R.string.common_fsr_sharpness), Tx.arr(R.array.arr_fsr_sharp),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(this)), this::applyFsrSharpness);
    }

    void assist(Integer v) {
        Prefs.drsDefault(this, v);
    }

    private void toggleAutoResolution() {
        // The slider saves each value through drsDefault and refreshes the settings page when it
        // closes.
        DrsSlider.dialog(this, "", Prefs.drs(this), null, true,
                v -> Prefs.drsDefault(this, v), this::refreshSettings);
    }

    private void pickFrameGen() {
        frameGen();
    }

    private void applyDisplay(int w) {
        // Index 1 of the display list means stretch; any other index stores false.
        Prefs.stretchDefault(this, w == 1);
    }

    private void pickDisplay() {
        String[] geo = Tx.arr(R.array.arr_display);
        pick(Tx.s(R.string.common_display), geo, Prefs.stretch(this) ? 1 : 0,
                this::applyDisplay);
    }

    private void applyPictureSize(int w) {
        // sizeOfIndex and sizeIndex convert between list position and stored size, so both must
        // follow GameSettings.sizeNames() order.
        Prefs.pictureSizeDefault(this, GameSettings.sizeOfIndex(w));
    }

    private void pickSize() {
        pick(Tx.s(R.string.common_picture_size), GameSettings.sizeNames(),
                GameSettings.sizeIndex(Prefs.pictureSize(this)), this::applyPictureSize);
    }

    private void pickLook() {
        touchLook();
    }

    private void applyMotionSensitivity(int w) {
        Prefs.motionSensDefault(this, w);
    }

    private void pickMotion() {
        // The stored motion sensitivity is used directly as the index into MOTION_NAMES.
        pick(Tx.s(R.string.game_motion_sensitivity), Prefs.MOTION_NAMES, Prefs.motionSens(this),
                this::applyMotionSensitivity);
    }

    private void setPauseOnReturnDefault(CompoundButton x, boolean y) {
        Prefs.pauseOnReturnDefault(this, y);
    }

    private void pickPanelLook() {
        panelLook();
    }

    private void pickOneScreen() {
        playerOne();
    }

    private void pickGpu() {
        GpuDriver.dialog(this, 4);
    }

    private void pickClock() {
        TimeOfDay.dialog(this, this::refreshSettings);
    }

    /**
     * Shows a search hint when no advanced setting is set, or else the plural count;
     * AdvancedSettings.count is called again for each use.
     */
    private void refreshAdvancedRow(Ui.Setting row) {
        row.value(AdvancedSettings.count(this, null) == 0
                ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(this, null), AdvancedSettings.count(this, null)));
    }

    private void openAdvanced(Ui.Setting row) {
        // The row is relabelled only after the advanced page calls back.
        AdvancedPage.show(this, null, null, () -> refreshAdvancedRow(row));
    }

    private void openFoldersDialog(View x) {
        Folders.dialog(this);
    }

    private void openStorage() {
        StorageUi.dialog(this);
    }

    private void setKeepScreenPreparing(CompoundButton x, boolean y) {
        Prefs.keepScreenPreparing(this, y);
    }

    private void setAutoShaderUpdate(CompoundButton x, boolean y) {
        Prefs.autoShaderUpdate(this, y);
    }

    private void openReadiness() {
        // Its own request code, apart from the background picture picker's 7.
        startActivityForResult(new Intent(this, ReadinessActivity.class), OPEN_READINESS);
    }

    private void selfTest() {
        startActivity(new Intent(this, SelftestActivity.class));
    }

    private void shareNewestLog() {
        shareLog();
    }

    private void setTesterRows(CompoundButton x, boolean y) {
        Prefs.testerRows(this, y);
    }

    /**
     * Turns the control on and ticks the switch without asking.
     */
    private void enableAdbControl(CompoundButton v) {
        Prefs.adbControl(this, true);
        v.setChecked(true);
    }

    private void onAdbControlSwitch(CompoundButton v, boolean y) {
        // Returns when the switch already matches the stored value. This also swallows the
        // callbacks caused by setChecked(false) while the stored value is still off, and by
        // setChecked(true) just after it was stored on.
        if (y == Prefs.adbControl(this)) return;
        if (!y) {
            Prefs.adbControl(this, false);
        } else {
            v.setChecked(false);   // keep the OFF state until the explicit warning accepts
            // Only the confirm action stores true and ticks the switch; cancelling leaves both
            // off.
            Ui.confirmDanger(this, Tx.s(R.string.settings_turn_adb_control_on),
                    Tx.s(R.string.settings_adb_control_warning),
                    Tx.s(R.string.settings_turn_on),
                    () -> { Prefs.adbControl(this, true); v.setChecked(true); });
        }
    }

    private void explainProblem(Problem k, View x) {
        // Uses the label as the message when no reason was set.
        Ui.explain(this, k.label, k.reason.isEmpty() ? k.label : k.reason,
                k.detail).setPositiveButton(android.R.string.ok, null).show();
    }

    private void fixSaveFolder(Game game, Problem k, View x) {
        // Opens the dialog for the save folder recorded in the problem's saveGone.
        Folders.saveGoneDialog(this, game, k.saveGone);
    }

    /**
     * Forwards to the row's main action, so several controls share one behaviour.
     */
    private static void pressSaveFolderFix(Ui.Action go, View x) {
        go.performClick();
    }

    private void relinkFromCard(Game game, View x) {
        relink(game);
    }

    private static void pressRepickFix(Ui.Action go, View x) {
        go.performClick();
    }

    private void useOtherPack(Game game, File pack) {
        // Runs on the nx-use-pack thread; the refresh touches views, so it is posted back to the
        // UI thread.
        Folders.usePack(this, game, pack);   // folder I/O off the UI thread
        runOnUiThread(this::refresh);
    }

    private void startUseOtherPack(Game game, File pack, DialogInterface x, int y) {
        // The pack switch runs on its own thread so the folder work stays off the UI thread.
        new Thread(() -> useOtherPack(game, pack), "nx-use-pack").start();
    }

    private void askUseOtherPack(Game game, File pack, View x) {
        // Shows both pack paths in the detail before asking; confirming starts the same
        // nx-use-pack thread as startUseOtherPack.
        Ui.explain(this, Tx.s(R.string.home_other_pack_has_shaders),
                        Tx.s(R.string.home_other_pack_has_shaders_message, game.name),
                        "Pack now: " + game.packDir + "\nOther pack: " + pack)
                .setPositiveButton(Tx.s(R.string.home_use_that_pack),
                        (d, y) -> new Thread(() -> useOtherPack(game, pack), "nx-use-pack").start())
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private void prepareDumpIfAllowed(Game game, View x) {
        // Prepares only when needAccess reports nothing more to ask for, passing false.
        if (!needAccess(new File(game.gameDir))) Ondevice.prepare(this, new File(game.gameDir), false);
    }

    private static void pressPrepareFix(Ui.Action go, View x) {
        go.performClick();
    }

    /**
     * Same gate as prepareDumpIfAllowed, but prepares with the flag set to true.
     */
    private void prepareFreshDumpIfAllowed(Game game, View x) {
        if (needAccess(new File(game.gameDir))) return;
        Ondevice.prepare(this, new File(game.gameDir), true);
    }


    /*
     * Runs the home screen: it shows one card per game, checks each game's pack off the main thread,
     * and then posts the status text, chips and action button back to that card. Taps, dock buttons,
     * menus and dialog choices mostly hand off to helper classes such as Ondevice, SaveUi, PackUi and
     * GameDelete. Fields carry state between steps. moveId changes what a card tap does, relinkFor and
     * pendingGame/pendingId remember a game across a file or folder pick, and
     * settingsOpen/defaultsOpen decide which settings groups are built. The updating map works with
     * updateUi so that status lines keep following background work. Methods that do file work on a
     * worker thread switch to the UI thread with runOnUiThread, and there they first check that the
     * activity or view is still alive.
     */
    /** Game folders the user chose to start despite a problem. */

    /**
     * Result of problem(fresh), telling why a game is not plainly ready. runPackCheck reads
     * its flags to choose the status text, colour, chips and action button. label is the status
     * text, and prepare marks a problem that an on-device prepare can act on.
     */

    /**
     * While this is non-null, a card tap picks the target of the move instead of opening the game
     * (see onCardClick).
     */
    /**
     * pendingGame and pendingId are set together by askPackFolder before the folder pick, so the
     * result can be tied to a game.
     */
    /**
     * Game whose file is being picked again. handlePickedNup clears it on both success and
     * failure, so the next pick is not taken as a relink.
     */
    /**
     * restoreSettingsGame reopens game settings only while this is non-null.
     */
    /** Status lines that follow a running background update, with their game. */
    /**
     * Bound to the main looper, so sampleRun always runs on the UI thread.
     */
    /**
     * A single shared Runnable instance, so removeCallbacks(sampleRun) can cancel a pending tick
     * before a new one is posted.
     */

    /**
     * Per-tile state, stored as the tag of a tile's frame. applyCardMeta reads it back with
     * getTag, and onFocusChanged uses an instanceof TileInfo check to tell game tiles apart from
     * other focusable views.
     */

    /**
     * Checks one game card, then updates its status line, chips and action
     * button on the UI thread.
     */
    private void runPackCheck(Game game, LinearLayout card, TextView state,
            Ui.Action fix) {
        // Called from a worker thread, since the UI work is wrapped in runOnUiThread below. Every
        // later check uses the Game returned by Folders.repack, not the passed one.
        Game fresh = Folders.repack(this, game);
        // A non-null result is logged as a takeover; null logs nothing.
        String was = Pack.restamp(new File(fresh.packDir), fresh.titleId);
        if (was != null) {
            Log.i("daltavik", fresh.titleId + ": shader library v-" + was + " taken over as v-35ab6d63d120 (restamp)");
        }
        Problem problem = problem(fresh);
        // Another pack holding a shader library is looked up only when there is a problem. A
        // non-null result adds a chip that offers to use that pack.
        File library = problem != null ? Folders.packWithLibrary(this, fresh) : null;
        Boolean codeAccess;
        try {
            // Three-valued result. TRUE or FALSE when checked. null when the check was skipped
            // (there is a problem and it is not on-demand) or when reading the pack threw
            // IOException. Only FALSE leads to the code-update branch at the end.
            codeAccess = problem == null || problem.onDemand ? PackCheck.code(this, Pack.read(new File(fresh.packDir)), new File(fresh.gameDir)) : null;
        } catch (IOException ignored) {
            codeAccess = null;
        }
        final Boolean codeCheck = codeAccess;
        // Starts a code update only when the check failed and Ondevice.ownPack agrees for this
        // game, pack and title.
        boolean autoCodeUpdate = Boolean.FALSE.equals(codeCheck)
                && Ondevice.ownPack(new File(fresh.gameDir), new File(fresh.packDir), fresh.titleId);
        // These are worked out here, off the UI thread. dump is only looked at when the problem is
        // shaders only and a prepare is possible.
        boolean autoShader = problem != null && problem.shadersOnly && problem.prepare;
        boolean dump = autoShader && Ondevice.isDump(new File(fresh.gameDir));
        runOnUiThread(() -> {
            // Returning here also means the automatic shader update below is never started for a
            // card that is gone.
            if (!shownIn(card)) return;  // the view was redrawn meanwhile
            if (autoShader) Ondevice.autoUpdate(this, new File(fresh.gameDir), new File(fresh.packDir), fresh.titleId, dump);
            // The first branch that matches wins, so the order sets priority. For example, a
            // playable game whose pack is sampling shows "checking shaders" even if its shader
            // layer is also full. Branches with in-progress texts pass 3 and register the line in
            // updating; plain ready texts pass 4.
            if (problem == null) {
                state(state, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
            } else if (problem.onDemand) {
              state(state, problem.label, R.color.bn_leaf, 4);
            } else if (problem.playable && !problem.prepare) {
                state(state, PrepareText.READY_OLDER(), R.color.bn_leaf, 1);
            } else if (problem.playable && Ondevice.sampling(new File(fresh.packDir))) {
                state(state, PrepareText.CHECKING_SHADERS(), R.color.bn_leaf, 3);
                updating.put(state, fresh);
                updateTick();
                updateUi.removeCallbacks(sampleRun);
                updateUi.postDelayed(sampleRun, 2000);
            } else if (problem.playable && Pack.shaderLayerFills(new File(fresh.packDir), fresh.titleId, Prefs.layerEnv(this, fresh.titleId))) {
                state(state, Tx.s(R.string.home_ready), R.color.bn_leaf, 4);
            } else if (problem.playable && !Pack.deltaAutomatic(new File(fresh.packDir), fresh.titleId)) {
                state(state, Tx.s(R.string.home_ready_update), R.color.bn_accent, 1);
            } else if (problem.playable && !Prefs.autoShaderUpdate(this) && !Ondevice.busy(this)) {
                state(state, Tx.s(R.string.home_ready_update), R.color.bn_accent, 1);
            } else if (problem.playable) {
                state(state, Tx.s(R.string.home_ready_updating_shaders), R.color.bn_leaf, 3);
                updating.put(state, fresh);
                updateTick();
            } else if (problem.legacy) {
                state(state, Tx.s(R.string.home_ready_shaders_need_one_update), R.color.bn_accent, 1);
            } else {
                state(state, problem.label,
                        problem.prepare || problem.anyway ? R.color.bn_accent : R.color.bn_danger,
                        problem.working ? 2 : 0);
            }
            // The "why" chip appears only for blocking problems that have an explanation. Legacy
            // and on-demand cases get their own text.
            if (problem != null && !problem.playable && !problem.legacy
                    && !problem.onDemand
                    && (!problem.reason.isEmpty() || !problem.detail.isEmpty())) {
                View hint = Ui.warnChip(this, Tx.s(R.string.home_why),
                        problem.label, problem.reason);
                hint.setOnClickListener(v -> explainProblem(problem, v));
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(hint, lp);
            }
            // Tapping the status line forwards to the fix button via performClick, so both do the
            // same thing. The content description names that action.
            if (problem != null && problem.saveGone != null) {
                fix.setText(Tx.s(R.string.home_fix_the_save_folder));
                fix.setOnClickListener(v ->
                        SaveUi.repair(this, fresh, problem.saveGone));
                state.setOnClickListener(v -> fix.performClick());
                // Name the action on the status line for accessibility services.
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            // This runs after the save-folder block and replaces its text and listeners. The
            // prepare block further down does the same again, so when several flags hold, the last
            // matching block decides the action.
            if (problem != null && problem.repick) {
                fix.setText(Tx.s(R.string.home_pick_it_again));
                fix.setIcon(R.drawable.ic_add);
                fix.setOnClickListener(v -> relink(fresh));
                state.setOnClickListener(v -> fix.performClick());
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            if (library != null) {
                View claim = Ui.warnChip(this, Tx.s(R.string.home_other_pack_has_shaders),
                        Tx.s(R.string.home_other_pack_has_shaders), "");
                claim.setOnClickListener(v -> askUseOtherPack(fresh, library, v));
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(claim, lp);
            }
            // The text shown when the chip is expanded depends on whether a prepare is possible.
            if (problem != null && problem.legacy) {
                TextView chip = Ui.warnChip(this, Tx.s(R.string.home_shaders_need_one_update),
                        Tx.s(R.string.home_shaders_need_one_update), ShaderLibs.legacyWarning(problem.prepare));
                LinearLayout.LayoutParams lp = Ui.wrap();
                lp.topMargin = dp(6);
                card.addView(chip, lp);
            }
            if (problem != null && problem.prepare && !problem.playable && !problem.legacy) {
                // Label priority: resume ("continue preparing") comes before shadersOnly ("prepare
                // shaders"), and both come before a plain prepare.
                fix.setText(problem.resume ? Tx.s(R.string.home_continue_preparing) : problem.shadersOnly ? Tx.s(R.string.common_prepare_shaders) : Tx.s(R.string.common_prepare));
                fix.setIcon(R.drawable.ic_build);
                fix.setOnClickListener(v -> Ondevice.prepare(this, new File(fresh.gameDir), true));
                state.setOnClickListener(v -> fix.performClick());
                state.setContentDescription(fix.label.getText() + ": " + state.getText());
            }
            // This runs last, so its status text replaces whatever the chain above chose. The line
            // is tracked only if the update actually started.
            if (Boolean.FALSE.equals(codeCheck) && autoCodeUpdate) {
                if (Ondevice.autoCodeUpdate(this, new File(fresh.gameDir), new File(fresh.packDir))) {
                    state(state, Tx.s(R.string.home_ready_updating_game_code), R.color.bn_leaf, 3);
                    updating.put(state, fresh);
                    updateTick();
                } else {
                    // "Stopped" means an update was tried before and Ondevice is idle. Otherwise
                    // the update is shown as waiting.
                    boolean stopped = Ondevice.codeUpdateTried(new File(fresh.gameDir)) && !Ondevice.busy(this);
                    state(state, Tx.s(stopped
                            ? R.string.home_ready_game_code_update_stopped
                            : R.string.home_ready_game_code_update_waits),
                            stopped ? R.color.bn_accent : R.color.bn_leaf, 1);
                    // Tapping the status line then starts a prepare with false as the last
                    // argument, which differs from the prepare button.
                    state.setOnClickListener(v -> Ondevice.prepare(this, new File(fresh.gameDir), false));
                }
            }
        });
    }

    /** Whether the view still sits inside the current game box. */
    private boolean shownIn(View v) {
        for (android.view.ViewParent p = v.getParent(); p != null; p = p.getParent())
            if (p == gameBox) return true;
        return false;
    }

    /**
     * Games are identified by their folder path string, compared exactly.
     */
    private static boolean sameGameDir(Game game, Game other) {
        return other.gameDir.equals(game.gameDir);
    }

    /**
     * Removes every saved entry with the same folder path, not just the first, and forgets the
     * picked-file record for that folder before rebuilding the screen.
     */
    private void removeGame(Game game) {
        synchronized (Game.class) {
            List<Game> games = Game.load(this);
            games.removeIf(g -> sameGameDir(game, g));
            Game.save(this, games);
        }
        PickedNup.forget(this, new File(game.gameDir));
        refresh();
    }

    private static boolean sameGameDirAsCopy(Game game, Game other) {
        return other.gameDir.equals(game.gameDir);
    }

    /** Takes the copy off the list only; its files stay. */
    private void removeCopyFromList(Game game) {
        List<Game> games = Game.load(this);
        // Unlike removeGame, this does not call PickedNup.forget.
        games.removeIf(g -> sameGameDirAsCopy(game, g));
        Game.save(this, games);
        refresh();
    }

    /**
     * Adapts a Runnable to the dialog click signature; the dialog and the button index are
     * ignored.
     */
    private static void runAfter(Runnable after, DialogInterface d, int w) {
        after.run();
    }

    /** Runs the given step, then deletes the copy's files and reports a partial failure. */
    private void deleteCopyThen(Runnable after, Game game) {
        after.run();
        File dir = new File(game.gameDir);
        if (!GameCopy.deleteCopy(this, dir))
            error(Tx.s(R.string.err_not_all_deleted, game.gameDir));
    }

    /**
     * Nothing happens until the user confirms the danger dialog. d and w come from the calling
     * dialog and are not used.
     */
    private void askConfirmCopyRemoval(Game game, Runnable after,
            DialogInterface d, int w) {
        Ui.confirmDanger(this, Tx.s(R.string.home_delete_the_copy_2),
                Tx.s(R.string.home_delete_copy_confirm, game.gameDir),
                Tx.s(R.string.home_delete), () -> deleteCopyThen(after, game));
    }

    /**
     * All four views are derived from defaultsOpen alone, so calling this again is harmless. The
     * chevron turns to -90 degrees when open and 90 when closed.
     */
    private void updateDefaultsGroup(LinearLayout manager, TextView toggleLabel,
                                     ImageView chevron, LinearLayout row) {
        manager.setVisibility(defaultsOpen ? View.VISIBLE : View.GONE);
        toggleLabel.setText(defaultsOpen ? Tx.s(R.string.common_hide) : Tx.s(R.string.settings_show));
        chevron.setRotation(defaultsOpen ? -90 : 90);
        row.setContentDescription(defaultsOpen ? Tx.s(R.string.home_hide_defaults_for_all_games) : Tx.s(R.string.home_show_defaults_for_all_games));
    }

    private void toggleDefaultsGroup(Runnable update, View view) {
        // XOR with true flips the flag. The caller supplies the redraw step that follows.
        defaultsOpen ^= true;
        update.run();
    }

    private void openSettingsFromDock(View view) {
        page(true);
    }

    private void openUsersFromDock(View view) {
        openUsers();
    }

    private void openWikiFromDock(View view) {
        openLink("https://code.example/project/app/wiki");
    }

    private void applyFpsCap(DialogInterface d, int w) {
        // Index 0 of the choice list stores -1. Any other index w maps to FPS_CAPS[w - 1], so w =
        // 2 stores FPS_CAPS[1].
        Prefs.fpsCap(this, w == 0 ? -1 : Prefs.FPS_CAPS[w - 1]);
        refreshSettings();
        d.dismiss();
    }

    private static void noop() { }

    private void refreshAfterDismiss(DialogInterface d) { refreshSettings(); }

    private void pickFrameGenFile(DialogInterface d, int w) {
        // Document picker for any MIME type. Request code PICK_DLL marks the result as belonging to this
        // pick.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(intent, PICK_DLL);
    }

    // ---- Card gestures ----

    /** While a move is in progress the tap picks the target. */
    private void onCardClick(Game game, View tile) {
        if (moveId != null) {
            tapMove(game);
            return;
        }
        manage(game);
    }

    /**
     * A null icon or a true skipIcon leaves the tile image as it is. The frame's tag must be a
     * TileInfo, or the cast fails. The version is stored before caption rebuilds the text from it.
     */
    private static void applyCardMeta(boolean skipIcon, TextView tile, FrameLayout frame, GameMeta meta) {
        Bitmap icon = meta.icon;
        if (icon != null && !skipIcon) {
            Ui.tileIcon(tile, icon);
        }
        TileInfo info = (TileInfo) frame.getTag();
        info.version = meta.version;
        HomeLayout.caption(info);
    }

    private void launchFromCard(Game game, View view) {
        launch(game);
    }

    private void applyGameRes(DialogInterface d, int w) {
        // Here the choice index maps directly onto WINDOWS, with no offset, unlike the FPS list.
        Prefs.window(this, Prefs.WINDOWS[w]);
        refreshSettings();
        d.dismiss();
    }

    private void focusSettingsItem(int index) {
        // Focus is restored by position among the page's focusable views. An index past the end of
        // that list is ignored.
        ArrayList<View> focusables = PadFocus.focusables(pageRoot());
        if (index < focusables.size()) {
            focusables.get(index).requestFocus();
        }
    }

    // ---- Game tab ----

    private void backupSaves(Game game, View view) {
        SaveUi.backup(this, game);
    }

    private void restoreSaves(Game game, View view) {
        SaveUi.restoreList(this, game);
    }

    private void importSave(Game game, View view) {
        SaveUi.importPick(this, game);
    }

    private void showDumpContents(LinearLayout layout, List<DumpLayout.Item> items) {
        // Posted from a worker thread, so it stops if the activity is finishing. The list is
        // cleared first so a reload does not add duplicate rows.
        if (isFinishing()) return;
        layout.removeAllViews();
        for (DumpLayout.Item item : items) {
            // The icon is chosen by item kind, and any unknown kind gets the last, warning-style
            // icon.
            String icon = item.kind.equals("base") ? "\ud83c\udfae"
                    : item.kind.equals("update") ? "\u2b06\ufe0f"
                    : item.kind.equals("dlc") ? "\ud83e\udde9" : "\u26a0\ufe0f";
            Ui.Setting setting = new Ui.Setting(this, icon, item.title, null).value(item.detail);
            if (item.kind.equals("problem")) {
                setting.status(item.title);
            }
            // Rows are read-only, so they take neither clicks nor focus, and pad focus skips them.
            setting.view.setClickable(false);
            setting.view.setFocusable(false);
            layout.addView(setting.view);
        }
    }

    private void loadDumpContents(Game game, LinearLayout layout) {
        // Scans the game folder on the calling thread, then hands the rows to the UI thread.
        List<DumpLayout.Item> items = DumpLayout.contents(new File(game.gameDir), Profile.of(game.titleId));
        runOnUiThread(() -> showDumpContents(layout, items));
    }

    private void prepareFromTab(Game game, View view) {
        // The page is closed before the prepare starts, with true as the last argument.
        page(false);
        Ondevice.prepare(this, new File(game.gameDir), true);
    }

    private void manageJobFromTab(View view) {
        page(false);
        Ondevice.manageJob(this);
    }

    private void exportPack(Game game, View view) {
        PackUi.exportPick(this, game);
    }

    private void importPack(Game game, View view) {
        PackUi.importPick(this, game);
    }

    private void openFolders(Game game, View view) {
        Folders.dialog(this, game);
    }

    private void pinShortcut(Game game, View view) {
        Shortcuts.pin(this, game);
    }

    private void shareGameLog(Game game, View view) {
        shareLog(game.titleId);
    }

    private void removeFromTab(Game game, View view) {
        // The page is closed first, so the confirm dialog shows on the home screen.
        page(false);
        confirmRemove(game);
    }

    private void deleteFromTab(Game game, View view) {
        GameDelete.ask(this, game);
    }

    // ---- Language ----

    private void applyLanguage(DialogInterface d, int which) {
        d.dismiss();
        // Index 0 is the system language, passed as null. Index which maps to LIST[which - 1].
        Languages.apply(this, which == 0 ? null : Languages.LIST[which - 1]);
    }

    /** Choice list with the system language first, then every listed language. */
    private void pickLanguage(View view) {
        String[] labels = new String[Languages.LIST.length + 1];
        labels[0] = Languages.systemLabel();
        for (int i = 0; i < Languages.LIST.length; i++) {
            labels[i + 1] = Languages.LIST[i].label();
        }
        Languages.Lang picked = Languages.picked(this);
        // Defaults to 0, the system entry, when the picked language matches no listed one by
        // identity.
        int checked = 0;
        for (int i = 0; i < Languages.LIST.length; i++) {
            if (Languages.LIST[i] == picked) {
                checked = i + 1;
            }
        }
        new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_language_title))
                .setSingleChoiceItems(labels, checked, this::applyLanguage)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    // ---- Launch ----

    private void launchResolved(Game playable, Game picked, String program) {
        // Reached from a worker thread, so it does nothing once the activity is finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        if (playable != null) {
            launchGame(playable);
            return;
        }
        Ui.explain(this, Tx.s(R.string.home_no_pack_for_the_switch),
                Tx.s(R.string.home_edition_needs_pack, Edition.name(picked), program), "Game: " + picked.gameDir)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    void resolveEditionAndLaunch(Game game) {
        Game playable = Edition.forPlay(this, game);
        // The program value is worked out only when no playable edition exists, because only the
        // error dialog uses it.
        String program = playable == null ? Edition.program1(new File(game.gameDir)) : null;
        runOnUiThread(() -> launchResolved(playable, game, program));
    }

    private void relinkFromDialog(Game game, DialogInterface d, int w) {
        relink(game);
    }

    private void removeFromDialog(Game game, DialogInterface d, int w) {
        confirmRemove(game);
    }

    private void askPackFolder(File pendingGame, Game game) {
        // The parameter shadows the field, so this.pendingGame is needed to store it.
        this.pendingGame = pendingGame;
        pendingId = game.titleId;
        pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    private void playAnywayFromDialog(Game game, DialogInterface d, int w) {
        // The folder is recorded before launch is called again.
        playAnyway.add(game.gameDir);
        launch(game);
    }

    private void startFromDialog(Game game, DialogInterface d, int w) {
        start(game);
    }

    private void enableLayerAndLaunch(Game game, DialogInterface d, int w) {
        // Turns on the layer build for this title and refreshes the cards before launching.
        Prefs.layerBuild(this, game.titleId, true);
        refresh();
        launch(game);
    }

    private void prepareFile(File folder, DialogInterface d, int w) {
        // Passes false as the last argument, unlike the card's prepare button, which passes true.
        Ondevice.prepare(this, folder, false);
    }

    private static void runRunnable(Runnable r, DialogInterface d, int w) {
        r.run();
    }

    private static void runRunnableAgain(Runnable r, DialogInterface d, int w) {
        r.run();
    }

    private void prepareFileAgain(File folder, DialogInterface d, int w) {
        Ondevice.prepare(this, folder, false);
    }

    private void startFromOtherDialog(Game game, DialogInterface d, int w) {
        start(game);
    }

    private void openProjectLink(View view) {
        openLink("https://code.example/project/app");
    }

    private void closePage(View view) { page(false); }

    // Settings sections: one open at a time, -1 when none is open.
    private void openSettingsSection(int button, View view) { settingsOpen = button; build(); }
    private void closeSettingsSection(View view)            { settingsOpen = -1; build(); }

    private void openAccessFromDialog(DialogInterface dlg, int w) {
        openAccessSettings();
    }

    private void copyNupFromUri(Uri uri, DialogInterface dlg, int idi) {
        GameCopy.copyNup(this, uri);
    }

    /** Resolves a picked file off the main thread, then relinks to it or adds it. */
    private void handlePickedNup(Uri uri) {
        File licenses = null;
        String trouble = null;
        boolean store = false;
        try {
            // The Streamed failure sets store, so the error dialog also offers to copy the file
            // into the app. Any other IOException shows only its message.
            licenses = PickedNup.picked(this, uri);
        } catch (PickedNup.Streamed e) {
            store = true;
            trouble = e.getMessage();
        } catch (IOException e) {
            trouble = e.getMessage();
        }
        final File copied = licenses;
        final String problem = trouble;
        final boolean copyable = store;
        runOnUiThread(() -> {
            if (isFinishing()) return;
            // A failed pick also ends a pending relink.
            if (copied == null) {
                relinkFor = null;
                AlertDialog.Builder err = Ui.explain(this,
                        Tx.s(R.string.home_cannot_use_this_file),
                        problem, uri.toString())
                        .setNegativeButton(android.R.string.ok, null);
                if (copyable) err.setPositiveButton(Tx.s(R.string.home_copy_into_the_app),
                        (d, w) -> copyNupFromUri(uri, d, w));
                err.show();
            }
            else if (relinkFor != null) {
                // The field is read into a local and cleared before relinkTo, so a nested pick
                // starts clean.
                Game stale = relinkFor;
                relinkFor = null;
                relinkTo(stale, copied);
            } else addAll(List.of(copied), true);
        });
    }

    // ---- Easter egg ----

    /** Counts one more popped banana and shows the new total. */
    private void addPoppedBanana() {
        long popped = Prefs.addBananaPopped(this);
        // Gives a tick-style haptic response on the banana view. The count text is updated only if
        // it is currently shown.
        bananas.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        if (poppedText != null) poppedText.setText(poppedLine(popped));
    }

    private void onFocusChanged(View parent, View tile) {
        // Gaining focus with a null view is ignored. The tick sound plays only for pad or keyboard
        // focus, not in touch mode.
        if (tile == null) return;
        if (!tile.isInTouchMode()) UiSound.tick(this);
        // Only game tiles become the selected tile, but the hint is refreshed on every focus
        // change.
        if (tile.getTag() instanceof TileInfo) selectTile(tile);
        hintUpdate();
    }

    private void restoreSettingsGame() {
        // Reopens game settings only if they were open and the activity is not finishing.
        if (isFinishing() || settingsGame == null) return;
        gameSettingsAgain();
    }

    private void startMoveFromMenu(Game game) {
        startMove(game);
    }

    private void startCover(Game game) {
        CoverUi.start(this, game);
    }

    private void resetCover(Game game) {
        CoverUi.reset(this, game);
    }

    private void renameFromMenu(Game game) {
        renameGame(game);
    }

    private void clearGameName(Game game) {
        Game.rename(this, game, "");
        refresh();
    }

    private void askDeleteFromMenu(Game game) {
        GameDelete.ask(this, game);
    }

    private static void runMenuItem(List<Runnable> actions, DialogInterface d, int which) {
        // which indexes the actions list, so its order must match the labels shown in the menu.
        actions.get(which).run();
    }

    private void refreshAfterOverlay(DialogInterface d) {
        refreshSettings();
    }


    /*
     * Hosts the home screen and its side pages (settings and users), and decides what happens when a
     * game tile is tapped or held. launchGame runs a fixed chain of checks, each of which may show a
     * dialog and stop, before it reaches start. optionsMenu builds a per-game action list, and picking
     * "move" sets moveId; moveKey then owns the pad keys until endMove. Page state lives in
     * settingsPage, usersPage, settingsGame and settingsOpen, and every change to it is followed by
     * build. onResumeViews syncs the all-files access card and background animation after a rebuild.
     */
    /**
     * Only some layouts build this card, so it may be null; onResumeViews shows it only while
     * all-files access is missing and listNeedsAccess is true.
     */
    /**
     * Must be set before onResumeViews runs, which starts its animation without a null check.
     */
    /** Home layout: 0 a row, 1 a grid, 2 a list. */

    /** State kept on a home tile's view tag. */

    /** Set while a game is being moved in the list. */
    /**
     * openUsers replays onResumeViews only when this is true, so views rebuilt while paused are
     * not started early.
     */
    /** Settings section open on a narrow screen, or -1 for the section list. */
    /**
     * onHome is true only while this, usersPage and settingsGame are all clear.
     */
    /**
     * In the grid layout its width decides the column count that moveKey uses for up and down
     * steps.
     */

    /** Games the user chose to play anyway on an unsupported version. */

    /**
     * Warning-tinted card whose button goes straight to the all-files access screen.
     */
    private View movedCard() {
        LinearLayout box = Ui.card(this);
        box.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20),
                Ui.col(this, R.color.bn_banana_deep), dp(1)));
        box.addView(Ui.heading(this, Tx.s(R.string.home_moved_title)));
        Ui.add(box, Ui.body(this, Tx.s(R.string.home_moved_body)), 4);
        Ui.add(box, Ui.button(this, Tx.s(R.string.home_moved_open), Ui.Kind.PRIMARY,
                v -> openAccessSettings()), 14, Ui.wrap());
        return box;
    }

    /**
     * Tries the per-app access screen first; any exception from that launch falls back to the
     * general list.
     */
    private void openAccessSettings() {
        try {
            startActivity(new android.content.Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            // Fall back to the general all-files access screen.
            startActivity(new android.content.Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /**
     * names and runs are parallel lists, so the dialog's which index picks the matching action;
     * options that do not apply are left out of both.
     */
    private void optionsMenu(Game game) {
        if (moveId != null) {
            return; // Moving owns the taps.
        }
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        java.util.ArrayList<Runnable> runs = new java.util.ArrayList<>();
        // The game's own page (GameSettings), which a listed game has no other way to open.
        names.add(Tx.s(R.string.home_settings));
        runs.add(() -> manage(game));
        // With a single shown game there is no other position to move to.
        if (shownGames().size() > 1) {
            names.add(Tx.s(R.string.home_move_game));
            runs.add(() -> {
                // startMove sets moveId to the game's order id, which enters move mode; after its
                // refresh, taps pick the place and moveKey handles the keys.
                startMove(game);
            });
        }
        names.add(Tx.s(R.string.game_cover_set));
        runs.add(() -> CoverUi.start(this, game));
        if (CoverUi.has(this, game)) {
            names.add(Tx.s(R.string.game_cover_reset));
            runs.add(() -> {
                CoverUi.reset(this, game);
                refresh();
            });
        }
        names.add(Tx.s(R.string.home_rename_game));
        runs.add(() -> renameGame(game));
        if (Game.renamed(this, game)) {
            names.add(Tx.s(R.string.home_reset_name));
            runs.add(() -> {
                Game.rename(this, game, "");
                refresh();
            });
        }
        names.add(Tx.s(R.string.home_delete_game_menu));
        // GameDelete asks, deletes and refreshes the list itself.
        runs.add(() -> askDeleteFromMenu(game));
        new PadFocus.Builder(this).setTitle(game.name)
                .setItems(names.toArray(new String[0]), (dialog, which) -> runs.get(which).run())
                .show();
    }

    private void manage(Game game) {
        GameSettings.open(this, game);
    }

    /**
     * Each check either returns after showing a dialog or falls through to the next; start is
     * reached only when no check blocks or after the user confirms in a dialog.
     */
    private void launchGame(Game game) {
        // The repacked copy g is used for every later check, not the game that was passed in.
        Game g = Folders.repack(this, game);
        File goneSave = Folders.goneSave(this, g);
        if (goneSave != null) {
            Folders.saveGoneDialog(this, g, goneSave);
            return;
        }
        // When the game file is missing, the user can pick it again, remove the entry, or cancel.
        String gone = gone(g);
        if (gone != null) {
            Ui.explain(this, Tx.s(R.string.home_game_file_gone),
                    GameFile.goneText(new File(g.gameDir).getName()), gone)
                    .setPositiveButton(Tx.s(R.string.home_pick_it_again), (d, w) -> relink(g))
                    .setNeutralButton(Tx.s(R.string.home_remove), (d, w) -> removeFromDialog(g, d, w))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        String missing = Profile.missing(g.titleId, g.name);
        if (missing != null) {
            error(missing);
            return;
        }
        if (SaveUi.busy(g.titleId)) {
            error(Tx.s(R.string.err_save_busy, g.name));
            return;
        }
        if (PackUi.busy(g.titleId)) {
            error(Tx.s(R.string.err_pack_busy, g.name));
            return;
        }
        File file = new File(g.gameDir);
        boolean dump = Ondevice.isDump(file);
        // Lets the user point the game at another pack folder.
        Runnable pickPack = () -> pickPackFor(file, g.titleId);
        Pack pack;
        try {
            pack = Pack.read(new File(g.packDir));
        } catch (IOException x) {
            // On-device dumps get the pack-problem dialog with the folder picker; other games only
            // get an explanation with the pack path.
            if (dump) packProblem(g, Tx.s(R.string.home_this_game_has_no_pack_2), x.getMessage(), pickPack);
            else Ui.explain(this, Tx.s(R.string.home_no_pack_for_this_game),
                            Tx.s(R.string.home_this_game_has_no_pack), x.getMessage() + "\nPack: " + g.packDir)
                            .setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        String wrong = PackCheck.blocking(this, pack, file);
        if (wrong != null) {
            BuildCheck.Result build = BuildCheck.build(pack, file);
            // Only the UNSUPPORTED and ROMFS build kinds may be played anyway, and an unfinished
            // module or pending rewrite blocks even those.
            boolean canAnyway = build.kind == BuildCheck.Kind.UNSUPPORTED || build.kind == BuildCheck.Kind.ROMFS;
            boolean buildBlocker = pack.unfinishedModule() != null
                    || PackCheck.rewriting(this, pack.dir, file, pack.titleId) != null;
            if (!canAnyway || buildBlocker) {
                // Splits the message at its first blank line into title and detail, e.g. "Old
                // pack\n\nRebuild it" gives "Old pack" and "Rebuild it"; text with no blank line,
                // or one at index 0, is used whole as the title.
                int newline = wrong.indexOf("\n\n");
                packProblem(g, newline > 0 ? wrong.substring(0, newline) : wrong,
                        newline > 0 ? wrong.substring(newline + 2) : "", pickPack);
                return;
            }
            // After confirmation the folder is remembered and launchGame runs again from the top,
            // so this time the branch only logs and continues.
            if (!playAnyway.contains(g.gameDir)) {
                Ui.explain(this, Tx.s(R.string.home_unsupported_game_version),
                        build.message + "\n\n" + (build.kind == BuildCheck.Kind.UNSUPPORTED
                        ? PrepareText.UNSUPPORTED_WARNING() : PrepareText.ANYWAY_WARNING()),
                        build.detail + "\nPack: " + g.packDir)
                        .setPositiveButton(Tx.s(R.string.home_play_anyway), (d, w) -> {
                            playAnyway.add(g.gameDir);
                            launchGame(g);
                        })
                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                return;
            }
            Log.w("daltavik", g.titleId + ": Play anyway: " + build.kind + ": " + build.detail);
        }

        // A non-null result means shaders are missing; the branches below are tried in order:
        // build on demand, playable library, legacy library, layer switched off, and finally a
        // plain warning.
        String shaders = Pack.libraryProblem(new File(g.packDir), g.titleId);
        if (shaders != null && Pack.shadersOnDemand(new File(g.packDir), g.titleId, Prefs.layerEnv(this, g.titleId))) {
            // The explanation is marked shown before the dialog appears, so cancelling still
            // counts and the next launch starts directly.
            if (Prefs.layerExplained(this, g.titleId)) start(g);
            else {
                Prefs.markLayerExplained(this, g.titleId);
                new PadFocus.Builder(this)
                        .setTitle(Tx.s(R.string.home_shaders_build_as_you_play))
                        .setMessage(PrepareText.LAYER_FIRST_RUN())
                        .setPositiveButton(Tx.s(R.string.common_play), (d, w) -> start(g))
                        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            }
            return;
        }
        if (shaders != null && Pack.playableLibrary(new File(g.packDir), g.titleId) != null) {
            // Dumps get an automatic pack update before starting with the playable library.
            if (dump) Ondevice.autoUpdate(this, file, new File(g.packDir), g.titleId, true);
            start(g);
            return;
        }
        if (shaders != null && Pack.legacyLibrary(new File(g.packDir), g.titleId) != null) {
            if (dump) Ondevice.autoUpdate(this, file, new File(g.packDir), g.titleId, true);
            Toast.makeText(this, ShaderLibs.legacyWarning(dump), Toast.LENGTH_LONG).show();
            start(g);
            return;
        }
        // Applies only when the layer is off through the SWITCH setting and the pack has no
        // library; turning it on then starts the game.
        if (shaders != null && GameSettings.layerOff(this, new File(g.packDir), g.titleId)
                == ShaderState.Off.SWITCH && Pack.libraryOf(new File(g.packDir)) == null) {
            AlertDialog.Builder ask = new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.home_shaders_missing))
                    .setMessage(GameSettings.neededText(new File(g.packDir), g.titleId,
                            ShaderState.Off.SWITCH, dump))
                    .setPositiveButton(Tx.s(R.string.home_turn_on_and_play), (d, w) -> {
                        GameSettings.layerOn(this, new File(g.packDir), g.titleId);
                        start(g);
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null);
            // Dumps can be prepared on the device, while other games can only point at another
            // pack folder.
            if (dump) {
                ask.setNeutralButton(Tx.s(R.string.common_prepare),
                        (d, w) -> Ondevice.prepare(this, file, false));
            } else {
                ask.setNeutralButton(Tx.s(R.string.home_pick_pack_folder),
                        (d, w) -> pickPack.run());
            }
            ask.show();
            return;
        }
        if (shaders != null) {
            AlertDialog.Builder ask = new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.home_shaders_missing))
                    .setMessage((dump ? Ondevice.shadersText(new File(g.packDir), g.titleId)
                            : Tx.s(R.string.home_without_them_the_game_draws)) + "\n\n" + shaders)
                    .setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> pickPack.run())
                    .setNegativeButton(Tx.s(R.string.common_cancel), null);
            // For dumps the main button prepares the pack; for other games it starts without
            // shaders.
            if (dump) {
                ask.setPositiveButton(Tx.s(R.string.common_prepare),
                        (d, w) -> Ondevice.prepare(this, file, false));
            } else {
                ask.setPositiveButton(Tx.s(R.string.home_start_anyway), (d, w) -> start(g));
            }
            ask.show();
            return;
        }
        // No shader problem was found, so the game starts directly.
        start(g);
    }

    private Ui.Setting languageRow() {
        Ui.Setting setting = new Ui.Setting(this, "\ud83c\udf10", Tx.s(R.string.settings_language_title), null)
                .chevron(this);
        setting.value(Languages.current(this));
        setting.view.setOnClickListener(this::pickLanguage);
        return setting;
    }

    /** True when the list is empty or some game lives outside the app's own storage. */
    private boolean listNeedsAccess() {
        // An empty list also counts, so the access card appears before any game has been added.
        List<Game> games = Game.load(this);
        if (games.isEmpty()) {
            return true;
        }
        for (Game game : games) {
            if (!CopyPlan.inApp(AppStorage.root(this), game.gameDir)) {
                return true;
            }
        }
        return false;
    }

    /** Handles keys while a game is being moved in the list. */
    private boolean moveKey(KeyEvent event) {
        // Every key it recognises is consumed on both down and up, so move-mode keys never reach
        // the focused view.
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (PadFocus.isBack(keyCode) || keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels the move on release, not on press.
            if (!down) {
                endMove(false);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Confirm acts on the first press only, so a held button does not end the move twice.
            if (down && event.getRepeatCount() == 0) {
                endMove(true);
            }
            return true;
        }
        // Right-to-left flips left and right only in the row layout; the grid and list keep left
        // as a step of -1.
        boolean rtl = layoutNow == 0
                && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // For example, a 4-column grid gives up -4 and down +4, the list moves by 1, and the row
        // ignores up and down while still consuming them.
        int columns = layoutNow == 1 ? HomeLayout.columns(gameBox) : 1;
        int step;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step = rtl ? 1 : -1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step = rtl ? -1 : 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            step = layoutNow == 1 ? -columns : layoutNow == 2 ? -1 : 0;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            step = layoutNow == 1 ? columns : layoutNow == 2 ? 1 : 0;
        } else {
            // Keys outside the pad set are left for normal handling.
            return false;
        }
        if (down && step != 0) {
            stepMove(step);
        }
        return true;
    }

    /** Shows either the list of settings sections or the one that is open. */
    private void narrowSettings(LinearLayout target, LinearLayout column, List<String> titles,
            List<List<View>> sections, List<View> pinned) {
        // Resets to the section list if the open index no longer exists, such as after sections
        // were rebuilt with fewer entries.
        if (settingsOpen >= sections.size()) {
            settingsOpen = -1;
        }
        int open = settingsOpen;
        if (open < 0) {
            target.addView(Ui.header(this, Ui.back(this, v -> {
                settingsPage = false;
                build();
            }), Tx.s(R.string.settings_settings), null));
            // Pinned views are taken out of column first because a view can have only one parent.
            for (View view : pinned) {
                column.removeView(view);
                target.addView(view);
            }
            LinearLayout card = (LinearLayout) Ui.add(target, Ui.listCard(this), 10);
            for (int i = 0; i < titles.size(); i++) {
                int index = i;
                // Titles are shown with their first letter uppercased, e.g. "audio" becomes
                // "Audio".
                TextView item = Ui.navItem(this, sectionEmoji(titles.get(i)),
                        titles.get(i).substring(0, 1).toUpperCase() + titles.get(i).substring(1), false,
                        v -> {
                            settingsOpen = index;
                            build();
                        });
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2), null);
                card.addView(item);
            }
        } else {
            String title = titles.get(open);
            target.addView(Ui.header(this, Ui.back(this, v -> {
                settingsOpen = -1;
                build();
            }), title.substring(0, 1).toUpperCase() + title.substring(1), null));
            for (View view : pinned) {
                column.removeView(view);
                target.addView(view);
            }
            // Views tagged "section" are removed from column but not added, since the header
            // already shows that section's title.
            for (View view : new ArrayList<>(sections.get(settingsOpen))) {
                column.removeView(view);
                if (!"section".equals(view.getTag())) {
                    target.addView(view);
                }
            }
        }
    }

    /**
     * Turns off the default focus highlight on the whole subtree and makes scroll containers
     * unfocusable so pad focus lands on their children.
     */
    private static void noFocusTint(View view) {
        view.setDefaultFocusHighlightEnabled(false);
        if (view instanceof ScrollView || view instanceof HorizontalScrollView) {
            view.setFocusable(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                noFocusTint(group.getChildAt(i));
            }
        }
    }

    private void nupHere(Uri uri) {
        // Resolving the picked document may read storage, so it runs off the UI thread, and the
        // result is handed back with runOnUiThread.
        new Thread(() -> handlePickedNup(uri), "nx-pick-nup").start();
    }

    private void nupPicked(File file) {
        // A wrong-case name is reported before readability is checked; a file that Nup.picked
        // accepts skips the canRead test.
        if (Nup.wrongCase(file)) {
            error(Tx.s(R.string.err_nup_rename, file.getName()));
            return;
        }
        if (!Nup.picked(file) && !file.canRead()) {
            error(Tx.s(R.string.err_cannot_be_read, file.toString()));
            return;
        }
        // Goes through the same addAll path as multi-file picks, with a one-element list.
        addAll(List.of(file), true);
    }

    private boolean onHome() {
        return !settingsPage && !usersPage && settingsGame == null;
    }

    private void onResumeViews() {
        if (accessCard != null) {
            // Re-evaluated on every resume because access may have been granted in system settings
            // meanwhile.
            accessCard.setVisibility(!Environment.isExternalStorageManager() && listNeedsAccess()
                    ? View.VISIBLE : View.GONE);
        }
        bananas.setRunning(true);
        // Refreshes the settings view, then the work state of the tiles.
        refreshSettings();
        workTick();
    }

    private void openUsers() {
        // Clears the other page state first so only usersPage is set when build runs.
        advancedOpen = false;
        settingsPage = false;
        settingsGame = null;
        usersPage = true;
        usersEdit = null;
        // Pauses on-device work before the users page is built.
        Ondevice.pause(this);
        build();
        // build creates new views, so resume-time updates are reapplied only when the activity is
        // already resumed.
        if (resumed) {
            onResumeViews();
        }
    }

    /*
     * The home screen activity: it shows games as art tiles, works out for each game what keeps it
     * from starting, and hosts the settings rows and the pickers that write to Prefs. The games list,
     * the shader progress map, the work tiles and the selected tile are shared by the tile-building
     * and status code. Every edit to saved games takes the Game.class lock, reloads the list from
     * storage, changes it, saves it and then refreshes, so no edit overwrites another. While the
     * activity is resumed, a main-looper handler polls the on-device samples and refreshes when their
     * signature changes.
     */
	/**
	 * Value rows of the settings page, relabelled together by refreshSettings; they are null until
	 * that page is built.
	 */
	/** The tile shown as selected. */
	/**
	 * The games behind the tiles, in the order orderRecent reads their ids from.
	 */
	/** The shader progress each status last showed. Weakly keyed: a removed card takes its entry with it. */
	/**
	 * Posts to the main looper, so sampleTick always runs on the interface thread.
	 */
	/** The last seen sample signature, to notice a change. */
	/**
	 * Gates sampleTick: once this is false, a pending tick returns without polling again.
	 */

	/**
	 * Keeps the saved game order: the first call stores the order now on screen, and later calls
	 * reorder it by recent use.
	 */
	private void orderRecent() {
		List<String> ids = new ArrayList<>();
		for (Game g : games) {
			ids.add(g.orderId());
		}
		// With no games there is nothing to order, and the first-time switch stays off until there
		// are some.
		if (ids.isEmpty()) {
			return;
		}
		// The first time, what is on screen is frozen as the saved order;
		// after that the order is updated by recent use.
		if (!Prefs.orderRecent(this)) {
			List<String> shownIds = new ArrayList<>();
			for (Game g : shownGames()) {
				shownIds.add(g.orderId());
			}
			Prefs.gameOrder(this, GameOrder.write(shownIds));
			Prefs.orderRecent(this, true);
			return;
		}
		// The saved order is only overwritten when GameOrder.recent returns a list; a null result
		// leaves it as it is.
		List<String> ordered = GameOrder.recent(Prefs.gameOrder(this), ids);
		if (ordered != null) {
			Prefs.gameOrder(this, ordered);
		}
	}

	/**
	 * Tiles hooked up as preparation work; refreshDemo clears this list before it builds new
	 * tiles.
	 */

	/** Shows a tile's status over its art: a ring for running shader work, else a dark pane with text and an optional bar. */
	void overlay(View pane, TextView title, ProgressBar bar, ProgressRing ring, TextView status) {
		// A pane that carries a tag is left as it is on every call.
		if (pane.getTag() != null) {
			return;
		}
		// The kind is a bit set: bit 4 hides the status, bit 1 marks shader work and bit 2 marks
		// work that is running.
		int kind = kindOf(status);
		ring.setVisibility(View.GONE);
		// The status without its leading dot marks.
		String text = status.getText().toString().replaceFirst("^[\\u25CF\\u2022\\s]+", "").trim();

		if (text.isEmpty() || (kind & 4) != 0) {
			pane.setVisibility(View.GONE);
			return;
		}
		boolean shaders = (kind & 1) != 0;
		boolean running = (kind & 2) != 0;

		// Running shader work shows only the ring, with the last progress stored for this status
		// view, and the text pane stays hidden.
		if (shaders && running) {
			pane.setVisibility(View.GONE);
			Float got = shaderProgress.get(status);
			// -1 when no progress is known yet.
			ring.set(got == null ? -1f : got);
			ring.setContentDescription(text);
			ring.setVisibility(View.VISIBLE);
			return;
		}

		// Shader panes use a lighter translucent black (alpha 0x66) than other statuses (alpha
		// 0xB3), so more of the art shows through.
		pane.setBackground(Ui.round(shaders ? 0x66000000 : 0xB3000000, dp(22), 0, 0));
		// Shader statuses drop everything up to the middle dot.
		title.setText(shaders ? text.replaceFirst("^[^\\u00b7]*\\u00b7\\s*", "") : text);
		// The indeterminate bar appears only for running work that is not shader work, because
		// shader work returned above.
		bar.setVisibility(running ? View.VISIBLE : View.GONE);
		pane.setVisibility(View.VISIBLE);
	}

	/** Lets the user choose which items the in-game overlay shows. */
	private void overlayItems() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// The rows write their choices straight to Prefs; refreshing when the sheet is dismissed
		// updates the item count shown on the overlay row.
		Overlay.rows(this, box, null, null);
		Ui.sheet(this, Tx.s(R.string.home_overlay), box)
				.setPositiveButton(Tx.s(R.string.common_done), null)
				.setOnDismissListener(new MainActivity$$ExternalSyntheticLambda156(this, 1))
				.show();
	}

	/** Explains why the pack cannot start the game and offers to pick another pack or prepare again. */
	private void packProblem(Game g, String why, String detail, Runnable pickAnother) {
		File gameDir = new File(g.gameDir);
		// Prepare again is offered only for a game that is a dump on the device, because only such
		// a game can be rewritten.
		boolean onDevice = Ondevice.isDump(gameDir);
		AlertDialog.Builder dialog = Ui.explain(this, Tx.s(R.string.home_the_pack_cannot_start_this),
				why + (onDevice ? Tx.s(R.string.home_n_nprepare_again_rewrites_the) : ""),
				(detail.isEmpty() ? "" : detail + "\n") + "Pack: " + g.packDir)
				.setNegativeButton(Tx.s(R.string.common_cancel), null)
				.setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> pickAnother.run());
		if (onDevice) {
			dialog.setPositiveButton(Tx.s(R.string.common_prepare_again), (d, w) -> repackDialog(gameDir));
		}
		dialog.show();
	}

	/** Prepare again for a dump on the device: Ondevice checks it and asks before it rewrites the pack. */
	private void repackDialog(File gameDir) {
		Ondevice.prepare(this, gameDir, false);
	}

	private static String padPanelLabel(int index) {
		// The index selects the opening method from the array, and the same touch hint follows it.
		return Tx.arr(R.array.arr_pad_open)[index] + Tx.s(R.string.game_by_touch_swipe_or_back);
	}

	/** The view holding the page, or the background itself when it has no parent view. */
	private View pageRoot() {
		// Used where the whole page is needed rather than the background alone.
		return bananas.getParent() instanceof View ? (View) bananas.getParent() : bananas;
	}

	/** The scroll view laid over the background, if there is one. */
	private ScrollView pageScroll() {
		ViewGroup parent = (FrameLayout) bananas.getParent();
		// The scroll view is looked for only at child index 1, directly after the background.
		if (parent.getChildCount() > 1 && parent.getChildAt(1) instanceof ScrollView) {
			return (ScrollView) parent.getChildAt(1);
		}
		return null;
	}

	/**
	 * Both entries share one choice list; which is 0 for the panel size and 1 for the text size,
	 * and the same value decides which preference the pick is written to.
	 */
	private void panelLook() {
		String[] items = new String[2];
		String[] names = {Tx.s(R.string.game_size), Tx.s(R.string.game_text_size)};
		AlertDialog.Builder builder = new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_panel_look));
		items[0] = names[0] + ": " + Tx.arr(R.array.arr_panel_look)[Prefs.panelSize(this)];
		items[1] = names[1] + ": " + Tx.arr(R.array.arr_panel_look)[Prefs.panelText(this)];
		builder.setItems(items, (dialog, which) -> pick(names[which], Tx.arr(R.array.arr_panel_look),
						which == 0 ? Prefs.panelSize(this) : Prefs.panelText(this), choice -> {
							if (which == 0) {
								Prefs.panelSize(this, choice);
							} else {
								Prefs.panelText(this, choice);
							}
						}))
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}

	/** A single-choice setting picker. */
	private void pick(String title, String[] choices, int checked, IntConsumer onPick) {
		new PadFocus.Builder(this).setTitle(title)
				.setSingleChoiceItems(choices, checked, (dialog, which) -> {
					dialog.dismiss();
					onPick.accept(which);
					refreshSettings();
				})
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}

	/**
	 * The picker result comes back under request code 5 and asks for persistable read access, so
	 * the file can be opened again later.
	 */
	private void pickNup() {
		Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// Starts the picker at the root of the primary storage.
		intent.putExtra("android.provider.extra.INITIAL_URI",
				Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
		startActivityForResult(intent, PICK_NUP);
	}

	/**
	 * Audio files only; the result comes back under request code 8.
	 */
	private void pickSound() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK_SND);
	}

	/** Lets the user choose which gamepad is player one. */
	private void playerOne() {
		// The lists stay index-aligned: entry 0 is Automatic with an empty id, then one entry per
		// connected pad.
		List<String[]> pads = gamepadsNow();
		String current = Prefs.padFirst(this);
		List<String> labels = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		labels.add(Tx.s(R.string.game_automatic));
		ids.add("");
		for (String[] pad : pads) {
			labels.add(pad[1]);
			ids.add(pad[0]);
		}
		// Keeps a chosen pad that is not connected right now.
		if (!current.isEmpty() && !ids.contains(current)) {
			labels.add(Tx.s(R.string.settings_player_one_away));
			ids.add(current);
		}
		// If the saved pad is "" the checked index is 0 (Automatic); a saved pad that is away was
		// appended above, so indexOf finds it at the end.
		pick(Tx.s(R.string.game_player_1), labels.toArray(new String[0]), Math.max(0, ids.indexOf(current)),
				which -> Prefs.padFirst(this, ids.get(which)));
	}

	/**
	 * Mirrors playerOne: empty means Automatic, a connected pad gives its name, and any other
	 * saved id reads as away.
	 */
	private String playerOneLabel() {
		String current = Prefs.padFirst(this);
		if (current.isEmpty()) {
			return Tx.s(R.string.game_automatic);
		}
		for (String[] pad : gamepadsNow()) {
			if (pad[0].equals(current)) {
				return pad[1];
			}
		}
		return Tx.s(R.string.settings_player_one_away);
	}

	/**
	 * Makes a short, still tap on empty background pop a banana at that spot; the listener always
	 * returns false, so the touch still reaches the views beneath.
	 */
	private View.OnTouchListener popListener(ViewGroup pane) {
		final float slop = ViewConfiguration.get(this).getScaledTouchSlop();
		return new View.OnTouchListener() {
			float x, y;
			boolean holding;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						x = e.getX();
						y = e.getY();
						// The pop only counts on the background, not over a card.
						holding = emptyAt(pane, e.getX(), e.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						// Only a still press pops.
						if (Math.abs(e.getX() - x) > slop || Math.abs(e.getY() - y) > slop) {
							holding = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						// A hold past the long-press timeout does not pop, so long presses stay
						// free for other uses.
						if (holding && e.getEventTime() - e.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
							int[] v2 = new int[2];
							int[] b2 = new int[2];
							v.getLocationInWindow(v2);
							bananas.getLocationInWindow(b2);
							// Converts the touch from view coordinates to background coordinates
							// through window positions: a view at (100, 200) touched at (10, 20),
							// with the background at (0, 50), pops at (110, 170).
							bananas.popAt(v2[0] + e.getX() - b2[0], v2[1] + e.getY() - b2[1]);
						}
						holding = false;
						break;
					default:
						holding = false;
				}
				return false;
			}
		};
	}

	/** The line the pops add up in, with a grouped number. */
	private String poppedLine(long count) {
		// Grouping follows the device locale, so 12345 shows as 12,345 in English.
		return "Bananas Popped: " + NumberFormat.getIntegerInstance().format(count);
	}

	/** The preparation tile's tap: picks a dump folder for the job, which Ondevice takes as PICK_DUMP. */
	private void pickDump() {
		pickFolder(Ondevice.PICK_DUMP, Tx.s(R.string.home_pick_your_dump_folder_with));
	}

	/** The tile that stands for the preparation job being watched. */
	private View prepTile() {
		TextView status = Ui.status(this, "", R.color.bn_text_2);
		// Tag 4 is the same value refreshDemo gives to finished shader statuses.
		status.setTag(Integer.valueOf(4));
		// Tapping this tile opens the dump picker rather than a game.
		ViewGroup tile = artTile(Ondevice.jobName(), status, new LinearLayout(this), preparing -> pickDump());
		TextView title = (TextView) tile.getChildAt(0);
		File dump = Ondevice.jobDump();
		if (dump != null) {
			// The job name stays the title; the dump's icon, when its metadata has one, goes onto
			// the tile through the callback.
			GameMeta.load(dump, meta -> { if (meta.icon != null) Ui.tileIcon(title, meta.icon); });
		}
		return tile;
	}

	/** What keeps a game from starting, and how the home screen describes it. */

	/** What is missing for a game to start, or null when it is fine. */
	private Problem problem(Game g) {
		File pack = new File(g.packDir);
		File dump = new File(g.gameDir);
		File gone = Folders.goneSave(this, g);
		if (gone != null) {
			Problem p = new Problem(Tx.s(R.string.prepare_save_folder_gone), false);
			p.saveGone = gone;
			p.reason = GameFile.saveGoneText(gone.getName());
			p.detail = gone.getPath();
			return p;
		}
		// The game file is named by a path that may no longer exist.
		String goneDetail = gone(g);
		if (goneDetail != null) {
			Problem p = new Problem(Tx.s(R.string.home_game_file_gone), false);
			p.repick = true;
			p.reason = GameFile.goneText(dump.getName());
			p.detail = goneDetail;
			return p;
		}
		boolean needsPreparing = Ondevice.isDump(dump);
		String packError = null;
		Pack built = null;
		// A pack that cannot be read is not an error here: its message is kept for the detail text
		// and built stays null.
		try {
			built = Pack.read(pack);
		} catch (IOException failed) {
			packError = failed.getMessage();
		}

		String modProblem = built == null ? null : built.unfinishedModule();
		// The pack checks below only run for a pack that was read and whose modules all finished.
		if (built != null && modProblem == null) {
			// A rewrite of this pack is under way.
			if (PackCheck.rewriting(this, pack, dump, built.titleId) != null) {
				Problem p = new Problem(Tx.s(R.string.home_preparing), false);
				p.working = true;
				return p;
			}

			// The pack has to match the game's build, not only its paths.
			BuildCheck.Result buildCheck = BuildCheck.build(built, dump);
			if (!buildCheck.ok()) {
				Log.w("daltavik", g.titleId + " " + g.gameDir + " with pack " + g.packDir + ": " + buildCheck.label() + ": " + buildCheck.detail);
				// Preparing again is offered only for a dump whose pack is for another build or is
				// missing; other mismatches keep prepare false.
				Problem p = new Problem(buildCheck.label(), needsPreparing
						&& (buildCheck.kind == BuildCheck.Kind.OTHER_BUILD || buildCheck.kind == BuildCheck.Kind.MISSING));
				// An unsupported version is not cured by preparing again.
				p.anyway = buildCheck.kind == BuildCheck.Kind.UNSUPPORTED
						|| buildCheck.kind == BuildCheck.Kind.ROMFS;
				p.reason = p.anyway
						? Tx.s(R.string.home_unsupported_version_parts_of_the)
						: p.prepare ? Tx.s(R.string.home_the_pack_is_for_another) : "";
				p.detail = buildCheck.message + "\n\n" + buildCheck.detail + "\nPack: " + pack;
				return p;
			}

			// Shaders can be built on demand: the game is ready.
			if (Pack.libraryProblem(pack, g.titleId) != null) {
				// When shaders can be built on demand, the game counts as ready, so the
				// shaders-needed case below is skipped.
				if (Pack.shadersOnDemand(pack, g.titleId, Prefs.layerEnv(this, g.titleId))) {
					Problem p = new Problem(Tx.s(R.string.home_ready), false);
					p.onDemand = true;
					p.shadersOnly = true;
					p.reason = new StringBuilder().append(Tx.s(R.string.prepare_no_shaders_yet))
							.append(" ").append(Tx.s(needsPreparing
							? R.string.prepare_build_all_makes_set : R.string.prepare_import_library_makes_set)).toString();
					p.detail = Pack.libraryProblem(pack, g.titleId);
					return p;
				}
			}

			if (Pack.libraryProblem(pack, g.titleId) != null) {
				Problem p = new Problem(Tx.s(R.string.game_shaders_needed), needsPreparing);
				p.shadersOnly = true;
				// A playable library, or failing that a legacy one, lets the game start with its
				// shaders; in either case the game keeps only its label, with no reason or detail.
				p.playable = Pack.playableLibrary(pack, g.titleId) != null;
				p.legacy = !p.playable && Pack.legacyLibrary(pack, g.titleId) != null;
				if (!p.playable && !p.legacy) {
					p.off = GameSettings.layerOff(this, pack, g.titleId);
					p.reason = GameSettings.neededText(pack, g.titleId, p.off, needsPreparing);
					p.detail = Pack.libraryProblem(pack, g.titleId);
				}
				return p;
			}
			return null;
		}

		// A stopped job takes priority in the status: a dump with a stopped job reads "not
		// finished" rather than "needs preparing".
		Job j = stoppedJob(dump, g.titleId);
		String status = j != null ? Tx.s(R.string.home_preparing_not_finished)
				: needsPreparing ? Tx.s(R.string.home_needs_preparing)
				: built == null ? Tx.s(R.string.home_no_pack)
				: Tx.s(R.string.home_pack_unfinished);
		Problem p = new Problem(status, needsPreparing || j != null);
		p.resume = j != null;
		// The pack counts as broken only when it is a folder with a pack.tsv that still failed to
		// read.
		p.reason = needsPreparing || j != null
				? PrepareText.needsPreparing(pack.isDirectory() && packError != null
						&& new File(pack, "pack.tsv").exists(),
						modProblem != null, j != null)
				: Tx.s(R.string.home_this_game_has_no_pack_3);
		// Without a read error the detail names the module whose rewrite did not finish, e.g.
		// "main.android.key is missing".
		p.detail = (j != null ? j.statusText(false) + "\n\n" : "") + (packError != null ? packError
				: modProblem + ".android.key is missing: the rewrite of " + modProblem + " did not finish.")
				+ "\nPack: " + pack + (j != null ? "\n" + j.errorDetail() : "");
		return p;
	}

	/**
	 * Builds tiles from DEMO, where each entry is a title, a status and a colour, in place of the
	 * real games.
	 */
	private void refreshDemo() {
		gameBox.removeAllViews();
		selectedTile = null;
		workTiles.clear();
		ViewGroup box = homeBox();
		for (String[] demo : DEMO) {
			boolean problemCard = demo[1].startsWith("Not");
			boolean shadersFailedCard = demo[1].startsWith("Ready");
			boolean shaderWorkCard = demo[1].contains("updating shaders");
			TextView subtitle = Ui.status(this, demo[1], problemCard ? R.color.bn_danger
					: shadersFailedCard && !demo[1].contains("update")
					? R.color.bn_leaf : R.color.bn_accent);
			// Tags by status text: "...ing shaders" gives 3, "Ready" without "update" gives 4, any
			// other "Ready" gives 1, and everything else gives 0.
			subtitle.setTag(Integer.valueOf(demo[1].contains("ing shaders") ? 3 : shadersFailedCard && !demo[1].contains("update") ? 4 : shadersFailedCard ? 1 : 0));
			if (shaderWorkCard) {
				// Shader work starts at 40%, so its ring shows partly filled.
				shaderProgress.put(subtitle, 0.4f);
			}
			ViewGroup pane = artTile(demo[0], subtitle, new LinearLayout(this),
					c -> Toast.makeText(this, demo[0] + ": " + demo[1], Toast.LENGTH_SHORT).show());
			TextView title = (TextView) pane.getChildAt(0);
			title.setBackground(Ui.round(Color.parseColor(demo[2]), dp(22), 0, 0));
			title.setTextColor(Color.WHITE);
			addTile(box, pane);
			// Preparing cards get the hooks of real work.
			if (demo[1].startsWith("Prepar")) {
				workTile(pane);
			}
		}
		startSelection(box);
	}

	/** Relabels the settings from the prefs, so going back shows the truth. */
	private void refreshSettings() {
		// The rows do not exist until the settings page is built, so before that there is nothing
		// to relabel.
		if (overlayRow == null) {
			return;
		}
		updateRow.value(Updater.versionText(this));
		boolean on = Prefs.overlay(this);
		// The toggle is set only when it differs from the pref, so an unchanged toggle is left
		// alone.
		if (overlayRow.toggle.isChecked() != on) {
			overlayRow.toggle.setChecked(on);
		}
		int shown = 0;
		for (String[] item : Overlay.ITEMS) {
			if (Prefs.overlayItem(this, item[0])) {
				shown++;
			}
		}
		// For example, 3 of 8 items switched on reads "On, 3 of 8 items".
		overlayRow.value(on ? Tx.s(R.string.home_on_n_of_m_items, shown, Overlay.ITEMS.length) : Tx.s(R.string.game_off));
		resRow.value(resLabel());
		capRow.value(capLabel(Prefs.fpsCap(this)));
		upsRow.value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(this)]);
		sharpRow.value(GameUpscaler.sharpName(GameUpscaler.sharp(this)));
		// Sharpness only applies to upscaler mode 2.
		sharpRow.view.setVisibility(GameUpscaler.mode(this) == 2 ? View.VISIBLE : View.GONE);
		drsRow.value(Prefs.DRS_NAMES[Prefs.drs(this)]);
		// Also says when the library is missing from the device.
		lsfgRow.value(Lsfg.on(this) ? Lsfg.label(this, null)
				+ (Lsfg.find(this) == null ? Tx.s(R.string.home_lossless_dll_missing) : "") : Tx.s(R.string.game_off));
		dispRow.value(Tx.arr(R.array.arr_display)[Prefs.stretch(this) ? 1 : 0]);
		sizeRow.value(GameSettings.sizeNames()[GameSettings.sizeIndex(Prefs.pictureSize(this))]);
		lookRow.value(GameSettings.touchLookValue(this, null));
		motionRow.value(Prefs.MOTION_NAMES[Prefs.motionSens(this)]);
		panelRow.value(Tx.arr(R.array.arr_panel_look)[Prefs.panelSize(this)] + " · " + Tx.arr(R.array.arr_panel_look)[Prefs.panelText(this)]);
		oneRow.value(playerOneLabel());
		GpuDriver.Info sel = GpuDriver.selected(this);
		gpuRow.value(sel == null ? Tx.s(R.string.common_system) : sel.label());
		timeRow.value(TimeOfDay.label(this));
	}

	/** Shows the update dot, and names a waiting update in the settings button's description. */
	private void refreshUpdateDot() {
		if (updateDot == null) {
			return;
		}
		boolean show = Updater.dot(this);
		updateDot.setVisibility(show ? View.VISIBLE : View.GONE);
		// Reads the waiting update once into a local, so the check and the label below see the
		// same value.
		UpdateCheck.Update pending = Updater.waiting;
		settingsButton.setContentDescription(Tx.s(R.string.home_settings)
				+ (show && pending != null ? ", " + Tx.s(R.string.settings_update_ready, pending.label()) : ""));
	}

	/** Re-points the game at the given file, off the interface thread. */
	private void relinkTo(Game g, File file) {
		// Storage is read and written off the interface thread, and the refresh is posted back to
		// it.
		new Thread(() -> {
			// A file that holds no game, or another one, is refused with the reason.
			String gotId;
			try { gotId = Pack.playableIdOf(file); } catch (IOException e) { gotId = null; }
			String why = GameFile.relinkProblem(g.titleId, g.name, gotId, file.getName());
			if (why != null) { runOnUiThread(() -> error(why)); return; }
			synchronized (Game.class) {
				List<Game> owned = Game.load(this);
				for (int i = 0; i < owned.size(); i++) {
					Game h = owned.get(i);
					// Every saved entry with the same order id is updated, not only the first one.
					if (h.orderId().equals(g.orderId())) {
						owned.set(i, new Game(h.titleId, h.name, file.getPath(), h.packDir, h.used));
					}
				}
				Game.save(this, owned);
			}
			runOnUiThread(this::refresh);
		}, "nx-relink").start();
	}

	private void removeEntries(List<String> dirs) {
		// Under the storage lock, so removals on different threads do not undo each other.
		synchronized (Game.class) {
			// Reloads from storage instead of using the games field, so entries saved elsewhere
			// are not lost.
			List<Game> games = Game.load(this);
			games.removeIf(g -> dirs.contains(g.gameDir));
			Game.save(this, games);
		}
		refresh();
	}

	/** Saves a custom title for one game. */
	private void renameGame(Game g) {
		EditText input = new EditText(this);
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setSingleLine(true);
		input.setText(g.name);
		input.setSelection(input.getText().length());
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_rename_game)).setView(input)
			.setPositiveButton(Tx.s(R.string.game_save), (dialog, which) -> {
				// Game.rename gives the new name to every saved entry that shares this game's pack,
				// so all of them show the same title.
				Game.rename(this, g, input.getText().toString());
				refresh();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	private String resLabel() {
		return Prefs.windowName(Prefs.window(this), true);
	}

	/** Describes the rotation setting. */
	private static String rotationLabel(boolean hold) {
		return hold ? Tx.s(R.string.home_automatic_the_game_follows_the)
				: Tx.s(R.string.home_landscape_the_game_window_stays);
	}

	/** Refreshes when the sample signature changed, else polls again while samples remain. */
	private void sampleTick() {
		updateUi.removeCallbacks(sampleRun);
		if (!resumed) {
			return;
		}
		if (!Ondevice.sampleSignature().equals(sampleSig)) {
			refresh();
		} else if (Ondevice.sampleAny()) {
			updateUi.postDelayed(sampleRun, 2_000);
		}
	}

    /*
     * Runs the home screen, which shows a row of game tiles, starts games and reorders them, and
     * switches between the home, settings, users and per-game settings pages using the flags kept in
     * its fields. Two main-thread handlers poll background work. workTick redraws tiles that show
     * running on-device work every 700 ms, and updateTick rewrites the status lines of games with
     * shader or code updates every 2000 ms. Both stop while the activity is not resumed or has nothing
     * to watch. Key and touch events are filtered first to play select sounds, handle gamepad
     * shortcuts and keep Back inside sub-pages.
     */
  /**
   * Request codes for the pickers opened by addGame: REQ_IMPORT when a folder tree is chosen and
   * REQ_LOAD when a single document is chosen.
   */
  private static final int REQ_IMPORT = PICK_GAME, REQ_LOAD = PICK_NUP;



  /**
   * Page state. dispatchKeyEvent treats any of these, or a non-null settingsGame, as a sub-page
   * where a gamepad Back press goes to onBackPressed.
   */
  /**
   * Order id of the game to select again after the next refresh; startMove and stepMove set it so
   * the moving tile keeps the selection.
   */

  /**
   * Shader progress as a 0–1 fraction for each status view. Weak keys let views that leave the
   * layout drop out without explicit removal.
   */
  /**
   * A "path:lastModified" stamp of the last finished job that caused a refresh, so the same
   * finished job triggers only one refresh.
   */
  /**
   * Status views that last showed shader sampling. When sampling ends, the view is removed here
   * and the "up to date" toast is shown only once.
   */


  /**
   * Per-tile data stored as the tile view's tag. Code throughout tells game tiles apart from other
   * row children by checking for this tag. work becomes true once workTile turns the tile into a
   * progress tile.
   */


  /**
   * Posting defers the scroll until after the pending layout. A y of zero or less is skipped
   * because the view already starts at the top.
   */
  private void scrollTo(int y){
    View v=splitScroll!=null?splitScroll:pageScroll();
    if(v==null || y<=0) return;
    v.post(() -> v.scrollTo(0, y));
  }
  private int scrollY(){
    View v=splitScroll!=null?splitScroll:pageScroll();
    return v==null?0:v.getScrollY();
  }

  /**
   * Matches the localized section title by exact string equality, so callers must pass the same
   * resource text. Any other title falls back to a bullet.
   */
  private static String sectionEmoji(String s){
    String[][] map={{Tx.s(R.string.settings_updates),"\uD83D\uDD04"},
        {Tx.s(R.string.common_appearance),"\uD83C\uDF17"},{Tx.s(R.string.common_display),"\uD83D\uDDA5\uFE0F"},
        {Tx.s(R.string.common_controls),"\uD83D\uDD79\uFE0F"},{Tx.s(R.string.common_defaults_for_all_games),"\uD83C\uDF9B\uFE0F"},
        {Tx.s(R.string.common_system),"\u2699\uFE0F"},{Tx.s(R.string.common_help),"\uD83D\uDEDF"}, {Tx.s(R.string.common_about),"\u2139\uFE0F"}};
    for(String[] m : map) if(m[0].equals(s)) return m[1];
    return "\u2022";
  }

  /**
   * Searches only the chain of first children, depth first, for the TextView tagged "section". It
   * returns null if the chain ends without one.
   */
  private static TextView sectionLabel(View child){
    if("section".equals(child.getTag()) && child instanceof TextView) return (TextView)child;
    if(child instanceof ViewGroup && ((ViewGroup)child).getChildCount()>0)
      return sectionLabel(((ViewGroup)child).getChildAt(0));
    return null;
  }

  private LinearLayout settingsCard(LinearLayout page){
    return Ui.add(page, Ui.listCard(this), 8);
  }

  private List<Game> shownGames(){
    return GameOrder.sort(games, Prefs.gameOrder(this), Game::orderId);
  }

  /**
   * The tag holds a numeric state for the status view. updateTick uses 1 for idle or paused and 3
   * for active work.
   */
  private static void state(TextView status, CharSequence text, int tint, int state){
    Ui.status(status, text, tint); status.setTag(state);
  }

  /**
   * Before launching, the game is passed to GameOrder.front with the current shown order, and the
   * result is saved, so recently played games rise in the list. The "no_pause" extra is carried
   * over from this activity's own intent.
   */
  private void start(Game g){
    Ondevice.playTakesLead(this);
    Game.touch(this, g);
    List<String> ids=new ArrayList<>();
    for(Game s : shownGames()) ids.add(s.orderId());
    Prefs.gameOrder(this, GameOrder.front(ids, g.orderId()));
    Intent i=new Intent(this, GameActivity.class)
        .putExtra("title_id", g.titleId).putExtra("name", g.name)
        .putExtra("game", g.gameDir).putExtra("pack", g.packDir);
    if(getIntent().getBooleanExtra("no_pause", false)) i.putExtra("no_pause", true);
    GameReturn.remember(this, g.titleId, g.name, g.gameDir, g.packDir);
    // A save in the old default folder beside the game is copied into the app's save folder as the
    // game starts (Folders.save uses the old folder until then).
    File oldSave=Prefs.oldSaveDefault(new File(g.gameDir), g.titleId);
    if(Prefs.folder(this, "save_"+g.titleId)==null && Prefs.migratedFrom(this, g.titleId)==null){
      SaveMigrate.Result moved=SaveMigrate.migrate(oldSave, AppStorage.save(this, g.titleId));
      if(moved.state==SaveMigrate.State.COPIED) Prefs.migratedFrom(this, g.titleId, oldSave.getPath());
      else if(moved.state==SaveMigrate.State.FAILED) Log.w("daltavik", g.titleId+": save not copied: "+moved);
    }
    startActivity(i);
  }

  /**
   * moveId is non-null only while a tile is being moved. moveOrig keeps the order as it was when
   * the move began.
   */
  private void startMove(Game g){
    moveId=g.orderId(); moveOrig=new ArrayList<>();
    for(Game s : shownGames()) moveOrig.add(s.orderId());
    keepSelected=moveId; refresh(); hintUpdate();
  }

  private void stepMove(int step){
    List<String> ids=new ArrayList<>();
    for(Game s : shownGames()) ids.add(s.orderId());
    List<String> moved=GameOrder.move(ids, moveId, step);
    // An unchanged list, for example when stepping past either end, saves nothing and skips the
    // refresh.
    if(moved.equals(ids)) return;
    Prefs.gameOrder(this, GameOrder.write(moved));
    keepSelected=moveId; refresh();
  }

  /**
   * Tapping the moving game ends move mode. Tapping another game moves by the index gap. With the
   * mover at index 1 and the tapped game at index 4, stepMove(3) is called. If either id is
   * missing, nothing happens.
   */
  private void tapMove(Game g){
    if(g.orderId().equals(moveId)){ endMove(true); return; }
    List<Game> shown=shownGames();
    int from=-1, to=-1;
    for(int i=0;i<shown.size();i++){
      if(shown.get(i).orderId().equals(moveId)) from=i;
      if(shown.get(i).orderId().equals(g.orderId())) to=i;
    }
    if(from>=0 && to>=0) stepMove(to-from);
  }

  // A job that exists but has neither finished nor been left without a state.
  private static Job stoppedJob(File pack, String titleId){
    File jobFile=Job.fileOf(DumpCheck.workOf(pack, titleId));
    try{
      // A missing job file yields null without any read. A job whose state is "done" or empty is
      // also treated as no job.
      Job j=jobFile.isFile() ? Job.read(jobFile) : null;
      if(j!=null && !"done".equals(j.state()) && !j.state().isEmpty()) return j;
    }catch(IOException e){
      // an unreadable job file counts as no job
    }
    return null;
  }

  private void styleUserButton(){
    if(userButton!=null) UsersUi.styleButton(this, userButton);
  }

  /**
   * Prepares only the first TileInfo child. Focus is requested only outside touch mode, and only
   * when tiles first appear or nothing holds focus. If the tile is not attached yet, the request
   * is posted and the condition is checked again.
   */
  private void startSelection(ViewGroup tilesRow){
    boolean justShown=!tilesShown; tilesShown=true;
    if(gameBox!=null) noFocusTint(gameBox);
    for(int i=0;i<tilesRow.getChildCount();i++) if(tilesRow.getChildAt(i).getTag() instanceof TileInfo){
      View tile=tilesRow.getChildAt(i); selectTile(tile, false);
      tile.setFocusedByDefault(true);
      if(!tile.isInTouchMode() && (justShown || getCurrentFocus()==null)){
        if(tile.isAttachedToWindow()) tile.requestFocus();
        else tile.post(() -> { if(justShown || getCurrentFocus()==null) tile.requestFocus(); });
      }
      break;
    }
  }

  @Override public boolean dispatchKeyEvent(KeyEvent e){
    int code=e.getKeyCode();
    // Back on a sub-page is consumed on both down and up, but acts only on up, so one press goes
    // back exactly one level.
    if(PadFocus.isBack(code) && (settingsPage || usersPage || settingsGame!=null || advancedOpen)){
      if(e.getAction()==KeyEvent.ACTION_UP) onBackPressed();
      return true;
    }
    if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0 && (code==KeyEvent.KEYCODE_BUTTON_A || code==KeyEvent.KEYCODE_ENTER || code==KeyEvent.KEYCODE_DPAD_CENTER))
      UiSound.select(this);
    // In move mode the move keys take priority over every other home shortcut.
    if(moveId!=null && onHome() && moveKey(e)) return true;
    if(code==KeyEvent.KEYCODE_BUTTON_X && onHome() && !advancedOpen){
      View cur=getCurrentFocus();
      if(cur!=null && cur.getTag() instanceof TileInfo && !((TileInfo)cur.getTag()).work){
        // X needs a hold: the long click fires only on the first auto-repeat (repeatCount 1). Y
        // fires at once on the first down. Work tiles are excluded so their keys pass through.
        if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==1) cur.performLongClick();
        return true;
      }
    }
    if(code==KeyEvent.KEYCODE_BUTTON_Y && !settingsPage && !usersPage && settingsGame==null && !advancedOpen){
      View cur=getCurrentFocus();
      if(cur!=null && cur.getTag() instanceof TileInfo && !((TileInfo)cur.getTag()).work){
        if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0) cur.performLongClick();
        return true;
      }
    }
    int shift=PadFocus.tabStep(code);
    // Tab keys are consumed whenever game settings are open. The page is rebuilt only if stepTab
    // reports that the tab changed.
    if(shift!=0 && settingsGame!=null){
      if(e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0 && GameSettings.stepTab(settingsGame, shift)) gameSettingsTop();
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  /**
   * A select sound plays only for a real tap: the finger stays within touch slop on both axes,
   * lifts before the long-press timeout, and lands on a clickable view.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev){
    switch(ev.getActionMasked()){
      case MotionEvent.ACTION_DOWN: tapX=ev.getRawX(); tapY=ev.getRawY(); tapAt=ev.getEventTime(); break;
      case MotionEvent.ACTION_UP:
        float slop=ViewConfiguration.get(this).getScaledTouchSlop();
        if(Math.abs(ev.getRawX()-tapX)<=slop && Math.abs(ev.getRawY()-tapY)<=slop
            && ev.getEventTime()-tapAt<ViewConfiguration.getLongPressTimeout()
            && clickableAt(getWindow().getDecorView(), ev.getRawX(), ev.getRawY()))
          UiSound.select(this);
        break;
      default: break;
    }
    return super.dispatchTouchEvent(ev);
  }

  private LinearLayout tileRow(){
    HorizontalScrollView hscroll=new HorizontalScrollView(this);
    hscroll.setHorizontalScrollBarEnabled(false);
    hscroll.setClipToPadding(false);
    hscroll.setClipChildren(false);
    hscroll.setOnTouchListener(popListener(hscroll));
    hscroll.setHorizontalFadingEdgeEnabled(true);
    hscroll.setFadingEdgeLength(dp(40));
    hscroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // Peek mode is used on narrow portrait screens. For screenWidthDp 360, peekTile is dp(202),
    // because 0.56 × 360 = 201.6 rounds to 202, and the row height is 1.3 times that.
    final boolean peek = getResources().getConfiguration().screenWidthDp < 600
        && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    final int peekTile = dp(Math.round(getResources().getConfiguration().screenWidthDp * 0.56f));
    LinearLayout row=new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setClipChildren(false); row.setClipToPadding(false);
    // Right padding of half the leftover width lets the last tile scroll to the screen centre.
    // Left padding is capped at dp(14).
    int side=peek ? (getResources().getDisplayMetrics().widthPixels-peekTile)/2 : dp(14);
    row.setPadding(peek ? Math.min(dp(14), side) : dp(14), 0, side, 0);
    hscroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

    if(peek){
      gameBox.setGravity(Gravity.CENTER_VERTICAL);
      gameBox.setPadding(0, 0, 0, dp(64));
      gameBox.addView(hscroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(peekTile * 1.3f)));
      // once scrolling settles, brings the tile nearest the middle to the centre
      final Runnable land = () -> {
        int center=hscroll.getScrollX()+hscroll.getWidth()/2;
        View nearest=null; int nearestDist=Integer.MAX_VALUE;
        for(int i=0;i<row.getChildCount();i++){
          View child=row.getChildAt(i);
          if(!(child.getTag() instanceof TileInfo)) continue;
          int dist=Math.abs(child.getLeft()+child.getWidth()/2-center);
          if(dist<nearestDist){ nearestDist=dist; nearest=child; }
        }
        if(nearest!=null) hscroll.smoothScrollTo(nearest.getLeft()+nearest.getWidth()/2-hscroll.getWidth()/2, 0);
      };
      // Each scroll change cancels the pending snap and posts it again, so the snap runs only
      // after 140 ms with no scrolling.
      hscroll.setOnScrollChangeListener((sv, sx, sy, osx, osy) -> { hscroll.removeCallbacks(land); hscroll.postDelayed(land, 140); });
    }else gameBox.addView(hscroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    final boolean peek2=peek; final int peek2Tile=peekTile;
    hscroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, ob) -> {
      // Outside peek mode, a tile is 68% of the row height, capped at dp(180). A 200 px row gives
      // 136 px tiles. Layout params are set only when they differ, which avoids endless relayout
      // from inside the listener.
      int avail=b-t, tile=peek2 ? peek2Tile : Math.min(dp(180), Math.round(avail*0.68f));
      for(int i=0;i<row.getChildCount();i++){
        View child=row.getChildAt(i);
        if(!(child.getTag() instanceof TileInfo)) continue;
        ViewGroup.LayoutParams lp=child.getLayoutParams();
        if(lp.width!=tile || lp.height!=tile){ lp.width=tile; lp.height=tile; child.setLayoutParams(lp); }
      }
      // Padding of half the space left beside one tile, at least dp(14), lets the first and last
      // tiles sit in the middle.
      int side2=Math.max(dp(14), (r-l-tile)/2);
      if(row.getPaddingLeft()!=side2 || row.getPaddingRight()!=side2)
        row.setPadding(side2, 0, side2, 0);
    });
    return row;
  }

  /**
   * Turns a game tile into a progress tile. Both tap and long press go to workTap, and the overlay
   * tag is set to TRUE. The tile joins workTiles and is drawn once at once instead of waiting for
   * the next tick.
   */
  private void workTile(View tile){
    final TileInfo info=(TileInfo)tile.getTag(); info.work=true;
    info.ov.setTag(Boolean.TRUE);
    final View.OnClickListener detail=v -> workTap();
    tile.setOnClickListener(detail);
    tile.setOnLongClickListener(v -> { detail.onClick(v); return true; });
    info.ov.setBackground(Ui.round(0xB3000000, dp(22), 0, 0));
    info.ov.setVisibility(View.VISIBLE);
    info.ring.setVisibility(View.VISIBLE);
    info.pb.setVisibility(View.GONE);
    info.badge.setVisibility(View.GONE);
    info.ot.setMaxLines(3); info.ot.setEllipsize(TextUtils.TruncateAt.END);
    info.ot.setPadding(dp(12), dp(8), dp(12), 0);
    workTiles.add(info); workTick();
  }

  /** A tap or long press on a progress tile opens the job's own choices. */
  private void workTap(){ Ondevice.manageJob(this); }

  private void workTick(){
    // Removing the pending callback first keeps repeated calls from stacking several 700 ms loops.
    workUi.removeCallbacks(workRun);
    if(!resumed || workTiles.isEmpty()) return;
    float frac=Ondevice.progress(); String line=Ondevice.progressLine(); int st=Ondevice.tileState();
    // Only the text before the first ": " is kept. "Step: detail" becomes "Step". A colon at index
    // 0 leaves the line unchanged.
    int colonAt=line.indexOf(": "); if(colonAt>0) line=line.substring(0, colonAt);
    for(TileInfo i : workTiles){
      // Tile state picks the ring. State 1 sets -1. States 3 and 4 show it full. State 3 uses the
      // danger colour with "!", and state 2 shows white with "II".
      i.ring.set(st==1 ? -1f : (st==3 || st==4) ? 1f : frac);
      i.ring.look(st==3 ? Ui.col(this, R.color.bn_danger) : st==2 ? Color.WHITE : i.ring.baseColor(), st==3 ? "!" : st==2 ? "II" : null);
      i.workLine=line; HomeLayout.caption(i);
      i.ot.setText(line + "\n" + Tx.s(R.string.home_tile_details));
      i.ring.setContentDescription(null);
    }
    workUi.postDelayed(workRun, 700);
  }

  private static String touchLabel(int v){
    // Value 0 has its own label. Other values index arr_touch_mode directly, so they must fall
    // inside that array.
    return v==0 ? Tx.s(R.string.home_auto_hidden_while_a_controller) : Tx.arr(R.array.arr_touch_mode)[v];
  }
  private void touchLook(){
    LinearLayout b=new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    TouchControls.lookRows(this, b, null);
    Ui.sheet(this, Tx.s(R.string.settings_touch_look), b)
        .setPositiveButton(Tx.s(R.string.common_done), null)
        .setOnDismissListener(new MainActivity$$ExternalSyntheticLambda156(this, 0)).show();
  }

  private void updateTick(){
    updateUi.removeCallbacks(updateRun);
    // Handles each watched status view in order of priority: shader sampling, then sampling that
    // just ended, then no job at all, then a running or paused job, and finally a finished job.
    // Views no longer in a parent are skipped.
    if(!resumed || updating.isEmpty()) return;
    boolean any=false;
    for(Map.Entry<TextView, Game> e : updating.entrySet()){
      if(e.getKey().getParent()==null) continue;
      Game g=e.getValue();
      shaderProgress.remove(e.getKey());
      Job j=Ondevice.cardJob(this, g);
      if(j==null && Ondevice.sampling(new File(g.packDir))){
        Ondevice.SampleView sv=Ondevice.sampleView(new File(g.packDir));
        state(e.getKey(), sv==null ? PrepareText.CHECKING_SHADERS() : sv.text, R.color.bn_leaf, 3);
        if(sv!=null && sv.bar>0) shaderProgress.put(e.getKey(), sv.bar/1000f);
        sampleSeen.add(e.getKey());
        continue;
      }
      if(j==null && sampleSeen.remove(e.getKey())){
        if(Pack.libraryOf(new File(g.packDir))!=null)
          Toast.makeText(this, PrepareText.SHADERS_UP_TO_DATE(), Toast.LENGTH_SHORT).show();
        any=true;
        continue;
      }
      if(j==null){
        // With no job, the idle text shows, in order: whether other work is busy, whether
        // automatic updates are off for this pack, or that an update is starting.
        String idle=Ondevice.busy(this) ? Tx.s(R.string.home_ready_shader_update_waits)
            : !Pack.deltaAutomatic(new File(g.packDir), g.titleId) ? Tx.s(R.string.home_ready_update)
            : Tx.s(R.string.home_ready_shader_update_starting);
        state(e.getKey(), idle, R.color.bn_leaf, 1);
        continue;
      }
      String state=j.state();
      long sT=j.shadersTotal();
      // A job with 250 of 1000 shaders done stores 0.25. A total of zero clears the bar.
      if(sT>0) shaderProgress.put(e.getKey(), (float)j.shadersDone()/sT); else shaderProgress.remove(e.getKey());
      if(!state.equals("done")){
        if(j.currentStep().equals("rewrite")) state(e.getKey(), state.equals("running") ? Tx.s(R.string.home_ready_updating_game_code) : Tx.s(R.string.home_ready_game_code_update_paused), R.color.bn_leaf, state.equals("running") ? 3 : 1);
        else state(e.getKey(), ShaderLibs.updatingText(Locale.getDefault(), j.shadersDone(), j.shadersTotal(), Job.etaText(j.shadersEta()), !state.equals("running")), R.color.bn_leaf, state.equals("running") ? 3 : 1);
      }else{
        String stamp=j.file.getPath()+":"+j.file.lastModified();
        if(stamp.equals(updateDone)) continue;
        updateDone=stamp; any=true;
      }
    }
    // A completed step refreshes the screen instead of polling again. Otherwise the next poll is
    // in 2000 ms.
    if(any) refresh(); else updateUi.postDelayed(updateRun, 2000);
  }

  private void updatesChanged(){
    // Updates are marked seen only while the global settings page is open, not the settings of a
    // game.
    if(settingsPage && settingsGame==null) Updater.seen(this);
    refreshUpdateDot();
    if(updateRow!=null) updateRow.value(Updater.versionText(this));
    if(channelRow!=null) channelRow.value(Updater.channelValue(Prefs.updateChannel(this)));
  }

  /**
   * On-device work is paused before the per-game page is built. The resume-time view setup runs
   * only if the activity is already resumed.
   */
  public void gameSettings(Game g){
    advancedOpen=false;
    settingsGame=g; settingsPage=false;
    Ondevice.pause(this);
    build(); if(resumed) onResumeViews();
  }
  public void gameSettingsTop(){ if(settingsGame!=null) build(); }

  public void error(String what){
    new PadFocus.Builder(this).setMessage(what).setPositiveButton(android.R.string.ok, null).show();
  }

  public void addGame(){
    // Without all-files access, a different add path is used and the picker dialog is skipped.
    if(!Environment.isExternalStorageManager()){ addWithoutAccess(); return; }
    new PadFocus.Builder(this)
        .setTitle(Tx.s(R.string.home_add_game_your_dump_is))
        .setItems(new String[]{Tx.s(R.string.home_a_folder_with_base_and), Tx.s(R.string.home_a_nup_file_or_an)},
            new MainActivity$$ExternalSyntheticLambda20(this, 0))
        .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
  }

  /**
   * Returns the first stored game that matches the title id, pack path or key. Otherwise it
   * creates one, named from the profile or falling back to the title id, with its pack directory
   * under app storage. It keeps the instance returned by Game.put and refreshes the home screen.
   */
  public Game cardFor(File pack, String titleId){
    List<Game> all=Game.load(this);
    List<Integer> m=GameList.matches(all, titleId, pack.getPath(),
        Game.key(pack.getPath(), titleId), Game::key);
    if(!m.isEmpty()) return all.get(m.get(0));
    Profile pr=Profile.of(titleId);
    Game added=new Game(titleId, pr==null ? titleId : pr.name,
        pack.getPath(), AppStorage.pack(this, titleId).getPath());
    added=Game.put(this, added);
    refresh();
    return added;
  }

  public void copied(File dst){
    Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app, dst.getName()), Toast.LENGTH_LONG).show();
    gamePicked(dst);
  }

    /*
     * The launcher's home screen: it shows the game list, the settings pages, the users page and a
     * per-title advanced page, and build() redraws whichever one the state fields select. page(),
     * openAdvanced() and the back handler change those fields (settingsPage, usersPage, advancedOpen,
     * settingsGame, settingsOpen, moveId) and then rebuild. Results from system pickers come back
     * through onActivityResult, which passes each request code to helper classes in a fixed order and
     * treats the leftover codes as folder picks. The lifecycle methods start and stop the background
     * animation, Ondevice work, update checks and the exit watch. Only the settings flag and the open
     * game's folder survive recreation.
     */
    /**
     * Set together with advancedTitleId by openAdvanced; both are read only while advancedOpen is
     * true.
     */
    /**
     * The first page the back handler closes; page() clears it along with every other page flag.
     */
    /** The user whose entry is being edited on the users page, or null. */
    /**
     * True between onResume and onPause; page() and onConfigurationChanged refresh live views and
     * resume Ondevice only when it is set.
     */
    /**
     * The list as last built; onResume compares its size with Game.load to decide whether to
     * refresh.
     */
    /** The game waiting on a pack folder pick. */
    /**
     * The id passed with pendingGame to addWithPack when the pack folder pick (request 2) returns.
     */
    /** The pack folder picked for the pending game. */
    /**
     * Null until the list has been built, and onResume skips its reload check while it is null.
     */
    /** The tile being moved, or null. */
    /**
     * The game whose settings page is open, or null; onSaveInstanceState keeps only its gameDir.
     */
    /**
     * The open settings section, -1 for none; page() and the narrow-screen back step both reset it
     * to -1.
     */
    /**
     * Tied to the main looper so updateRun touches views on the UI thread; onPause removes any
     * pending run.
     */

    /** The scroll view of the split pane made by newPane. */

    /** A tile's live views, kept on the tile as its tag. */

    /** Fills a game's settings page: its save actions, or its files, pack and other actions. */
    public void gameTab(final LinearLayout p, final Game g, boolean saves) {
        // Null when the profile lacks nothing; while it is non-null the prepare-again, import-pack
        // and home-shortcut rows are left out.
        final String lack = Profile.missing(g.titleId, g.name);
        // The saves page has only the three save actions and the save path, so it returns before
        // the files and pack sections.
        if (saves) {
            LinearLayout card = (LinearLayout) Ui.add(p, Ui.listCard(this), 16);
            card.addView(new Ui.Setting(this, "\uD83D\uDCBE",
                    Tx.s(R.string.home_back_up_saves),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 9))
                    .value(SaveUi.backupLine(this, g)).chevron(this).view);
            card.addView(new Ui.Setting(this, "\u267B\uFE0F",
                    Tx.s(R.string.home_restore_saves),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 13))
                    .value(Tx.s(R.string.home_from_a_backup_the_current)).chevron(this).view);
            card.addView(new Ui.Setting(this, "\uD83D\uDCE5",
                    Tx.s(R.string.home_import_save),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 14))
                    .value(Tx.s(R.string.home_a_zip_or_a_save)).chevron(this).view);
            // The folder may be unset, so the line shows the not-set text instead of a path.
            File sf = Folders.userSave(this, g);
            TextView line = Ui.add(p, Ui.small(this, Tx.s(R.string.home_the_save_at, sf != null ? sf.getPath() : Tx.s(R.string.home_not_set))), 6);
            line.setTextSize(12f);
            // Selectable so the user can copy the save path.
            line.setTextIsSelectable(true);
            line.setPadding(dp(4), 0, dp(4), 0);
            return;
        }

        // the game's files are read on a worker thread and filled into this card
        Ui.add(p, Ui.section(this, Tx.s(R.string.home_game_files)), 16);
        LinearLayout files = (LinearLayout) Ui.add(p, Ui.listCard(this), 6);
        TextView reading = Ui.small(this, Tx.s(R.string.home_reading_the_game_files));
        reading.setPadding(dp(10), dp(10), dp(10), dp(10));
        files.addView(reading);
        // The worker gets the files card and fills it in, which keeps the file reads off the UI
        // thread.
        new Thread(new Lsfg$$ExternalSyntheticLambda7(this, g, files, 5), "nx-game-files").start();

        Ui.add(p, Ui.section(this, Tx.s(R.string.home_pack)), 16);
        LinearLayout pack = (LinearLayout) Ui.add(p, Ui.listCard(this), 6);
        // Prepare-again is offered only when the game folder is a dump and nothing is missing from
        // the profile.
        if (Ondevice.isDump(new File(g.gameDir)) && lack == null)
            pack.addView(new Ui.Setting(this, "\uD83D\uDD01",
                    Tx.s(R.string.common_prepare_again),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 15))
                    .value(Tx.s(R.string.home_remakes_what_does_not_fit))
                    .chevron(this).view);
        // The row for a running job appears only while Ondevice.shows(g) reports one for this
        // game.
        if (Ondevice.shows(g))
            pack.addView(new Ui.Setting(this, "\u23F3", Tx.s(R.string.common_preparing),
                    new MainActivity$$ExternalSyntheticLambda3(this, 9))
                    .value(Tx.s(R.string.home_forget_the_job_or_delete))
                    .chevron(this).view);
        pack.addView(new Ui.Setting(this, "\uD83D\uDCE6", Tx.s(R.string.home_export_pack),
                new GameSettings$$ExternalSyntheticLambda19(this, g, 16))
                .value(Tx.s(R.string.home_one_zip_into_a_folder)).chevron(this).view);
        if (lack == null)
            pack.addView(new Ui.Setting(this, "\uD83D\uDCF2", Tx.s(R.string.common_import_pack),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 17))
                    .value(Tx.s(R.string.home_a_zip_or_a_pack)).chevron(this).view);
        pack.addView(new Ui.Setting(this, "\uD83D\uDCC1", Tx.s(R.string.common_folders),
                new GameSettings$$ExternalSyntheticLambda19(this, g, 18))
                .value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);

        Ui.add(p, Ui.section(this, Tx.s(R.string.home_more)), 16);
        LinearLayout more = (LinearLayout) Ui.add(p, Ui.listCard(this), 6);
        if (lack == null && Shortcuts.supported(this))
            more.addView(new Ui.Setting(this, "\uD83C\uDFE0", Tx.s(R.string.home_add_to_home_screen),
                    new GameSettings$$ExternalSyntheticLambda19(this, g, 19))
                    .value(Tx.s(R.string.home_a_shortcut_that_starts_this))
                    .chevron(this).view);
        more.addView(new Ui.Setting(this, "\uD83D\uDCE8", Tx.s(R.string.common_share_log),
                new GameSettings$$ExternalSyntheticLambda19(this, g, 10))
                .value(Tx.s(R.string.home_this_game_s_newest_log))
                .chevron(this).view);

        // title id, game path, pack path, shader state and save folder
        String broken = Pack.libraryProblem(new File(g.packDir), g.titleId);
        File where = Folders.save(this, g);
        // A picked NUP shows only its folder name with the in-place note; any other folder shows
        // its full path, with the NUP note added when Nup.isNup is true.
        Ui.Details det = Ui.details(this, Tx.s(R.string.home_game_details, g.titleId, PickedNup.is(this, g.gameDir) ? Tx.s(R.string.home_nup_in_place, new File(g.gameDir).getName())
                : g.gameDir + (Nup.isNup(new File(g.gameDir)) ? Tx.s(R.string.home_nup) : ""), g.packDir,
                broken == null ? Tx.s(R.string.home_shaders_present, "35ab6d63d120") : broken, where != null ? where.getPath() : Tx.s(R.string.home_not_set)));
        det.text.setTextSize(12f);
        Ui.add(p, det, 8);

        // A full-width divider one dp tall keeps the two danger buttons apart from the actions
        // above.
        Ui.add(p, Ui.divider(this), 12,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        // destructive actions, below the divider
        Ui.add(p, Ui.button(this, Tx.s(R.string.home_remove_from_list), Ui.Kind.DANGER,
                new GameSettings$$ExternalSyntheticLambda19(this, g, 11)), 12, Ui.wrap());
        Ui.add(p, Ui.small(this, Tx.s(R.string.home_delete_game_hint)), 6);
        Ui.add(p, Ui.button(this, Tx.s(R.string.home_delete_game), Ui.Kind.DANGER,
                new GameSettings$$ExternalSyntheticLambda19(this, g, 12)), 8, Ui.wrap());
    }

    /**
     * Why the game's folder cannot be used now, or null when it can. A picked NUP is
     * checked through its grant; other paths by whether they exist and can be reached.
     */
    public String gone(Game g) {
        File f = new File(g.gameDir);
        // A picked NUP is judged only by PickedNup, so no file check on its path is made.
        if (PickedNup.is(this, g.gameDir)) return PickedNup.problem(this, f);
        // The folder counts as reachable when the app has all-files access or the path lies inside
        // the app's own storage; GameFile.gone then decides from that and whether the file exists.
        boolean allFiles = Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(this), g.gameDir);
        return GameFile.gone(f.exists(), allFiles) ? Tx.s(R.string.err_path_is_not_there, f.getPath()) : null;
    }

    /** Sets the hint bar for what is on screen, with button hints only when a pad is connected. */
    public void hintUpdate() {
        // The bar may not exist yet, so a call before it is built does nothing.
        if (hint == null) return;
        boolean pad = HintBar.hasPad(this);
        // Move mode overrides every page: a pad gets move, place and cancel hints, and touch gets
        // the single tap-to-move hint.
        if (moveId != null) {
            if (pad) hint.set(new String[]{"\u2194", Tx.s(R.string.hint_move)}, new String[]{"A", Tx.s(R.string.hint_place)}, new String[]{"B", Tx.s(R.string.hint_cancel)});
            else hint.set(new String[][]{{null, Tx.s(R.string.hint_tap_move)}});
            return;
        }
        if (onHome()) {
            View v = getCurrentFocus();
            // Tiles carry a TileInfo tag, so the focused view's tag tells whether focus is on a
            // game tile.
            boolean tile = v != null && v.getTag() instanceof TileInfo;
            // With no games a pad shows only the add-game hint, and touch shows an empty bar; with
            // games, the open and options hints appear only for a pad with a tile focused.
            if (games.isEmpty()) {
                if (pad) hint.set(new String[][]{{"A", Tx.s(R.string.home_add_game)}});
                else hint.set();
            } else if (!pad || !tile)
                hint.set();
            else hint.set(new String[]{"A", Tx.s(R.string.hint_open)}, new String[]{"X", Tx.s(R.string.hint_options_hold)});
        } else {
            // Every other page shares the select and back hints.
            if (pad) hint.set(new String[]{"A", Tx.s(R.string.hint_select)}, new String[]{"B", Tx.s(R.string.hint_back)});
            else hint.set();
        }
    }

    /** Starts a game, first offering its edition pack on a worker thread when there is one. */
    public void launch(Game g) {
        File dir = new File(g.gameDir);
        // When needAccess reports true the launch stops here.
        if (needAccess(dir)) return;
        // When an edition pack applies, the worker thread takes over the launch and launchGame is
        // not called here.
        if (Edition.on(this, g.titleId) && Edition.offered(g)) {
            new Thread(new MainActivityTask(this, g, 6), "nx-edition-pack").start();
            return;
        }
        launchGame(g);
    }

    public void manageGame(Game g) { manage(g); }

    /** Adds a column that scrolls on its own to the split layout and returns its content. */
    public LinearLayout newPane(LinearLayout h) {
        // Each pane scrolls on its own, with no scroll bar or overscroll glow.
        ScrollView sv = new ScrollView(this);
        sv.setClipToPadding(false);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, dp(4), dp(4), dp(16));
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        // Width 0 with weight 1, so the panes share the row's width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.setMarginStart(dp(16));
        h.addView(sv, lp);
        // Each call replaces splitScroll, so it holds the pane added last.
        splitScroll = sv;
        return col;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ondevice and Covers see every result first, including cancelled ones and those with no
        // data.
        if (Ondevice.activityResult(this, request, result, data)) return;
        if (Covers.activityResult(this, request, result, data)) return;
        // The readiness check is handled before the OK and data check; only result code 1 opens
        // the GPU driver dialog.
        if (request == OPEN_READINESS) {
            if (result == 1) GpuDriver.dialog(this, 4);
            return;
        }
        // From here on a result was OK and carries a non-null URI; anything else is dropped
        // without a message.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (request == PICK_BG) {
            if (UiLook.pickBackground(this, data.getData())) {
                Prefs.background(this, 2);
                bananas.setLook(2);
            }
            else Toast.makeText(this, Tx.s(R.string.home_that_file_is_not_a), Toast.LENGTH_LONG).show();
            if (settingsPage) build();
            return;
        }
        // The picture goes to the user being edited; userChanged runs whether or not the picture
        // could be read.
        if (request == 9) {
            if (usersEdit != null
                    && !UsersUi.setPhoto(this, usersEdit, data.getData()))
                Toast.makeText(this, Tx.s(R.string.settings_that_picture_could_not_be_read), Toast.LENGTH_LONG).show();
            userChanged();
            if (usersPage) build();
            return;
        }
        if (request == PICK_SND) {
            if (UiSound.pick(this, data.getData())) UiSound.select(this);
            else Toast.makeText(this, Tx.s(R.string.home_that_sound_could_not_be), Toast.LENGTH_LONG).show();
            if (settingsPage) build();
            return;
        }
        // PICK_DRIVER hands the picked document straight to GpuDriver.
        if (request == PICK_DRIVER) {
            GpuDriver.picked(this, data.getData());
            return;
        }
        // Each helper returns true when it owns the request code, so the first match handles the
        // result and the order of these calls decides which one wins.
        if (GameCopy.activityResult(this, request, data)) return;
        if (PackUi.documentResult(this, request, data.getData())) return;
        if (SaveUi.documentResult(this, request, data.getData())) return;
        if (CheatsUi.documentResult(this, request, data.getData())) return;
        if (ModsUi.documentResult(this, request, data.getData())) return;
        // PICK_NUP_HERE comes from pickNupHere, and the picked document is used in place.
        if (request == PICK_NUP_HERE) { nupHere(data.getData()); return; }
        // a picked document that maps to no file path is kept as a picked NUP
        if (request == PICK_NUP) {
            String path = PathUtil.documentToPath(data.getData());
            if (path == null) { nupHere(data.getData()); return; }
            gamePicked(new File(path));
            return;
        }
        // PICK_DLL installs the picked file through Lsfg and reports the problem text when it
        // fails.
        if (request == PICK_DLL) {
            String problem = Lsfg.install(this, data.getData());
            Toast.makeText(this, problem == null
                    ? Tx.s(R.string.home_lossless_dll_installed) : Tx.s(R.string.home_lossless_dll_not_installed, problem),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // the rest are folder picks
        String path = PathUtil.treeToPath(data.getData());
        // A tree that maps to no storage path cannot be used as a folder, so the error names the
        // URI.
        if (path == null) {
            error(Tx.s(R.string.err_folder_not_on_storage, data.getData()));
            return;
        }
        File dir = new File(path);
        // Folders and PackUi get the folder before PICK_GAME and PICK_PACK are checked.
        if (Folders.activityResult(this, request, dir)) return;
        if (PackUi.activityResult(this, request, dir)) return;
        if (request == PICK_GAME) {
            gamePicked(dir);
        } else if (request == PICK_PACK) {
            // With no game waiting on a pack, a PICK_PACK result is ignored.
            if (pendingGame == null) return;
            pendingPackPick = dir;
            addWithPack(pendingGame, pendingId, dir);
        }
    }

    @Override
    public void onBackPressed() {
        // ReleasePage gets the back press before any page state is checked.
        if (ReleasePage.back(this)) return;
        // back cancels a tile move first
        if (moveId != null) { endMove(false); return; }
        // Pages close innermost first: the advanced page, then a users entry being edited, then
        // the users page, then a settings section, then a settings or game page; only the home
        // list lets the activity handle back.
        if (advancedOpen) {
            closeAdvanced();
        } else if (usersPage) {
            if (usersEdit != null) usersBack();
            else page(false);
        } else if (settingsPage && settingsGame == null && settingsOpen >= 0
                && getResources().getConfiguration().screenWidthDp < 600) {
            // on a narrow screen an open settings section is its own page; back returns to the list
            settingsOpen = -1;
            build();
        } else if (settingsPage || settingsGame != null) page(false);
        else super.onBackPressed();
    }

    /** Rebuilds the screen for the new configuration, keeping a game page's scroll position. */
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The scroll position is kept only for a game's page and is put back after the rebuild.
        int games = this.settingsGame != null ? scrollY() : 0;
        build();
        if (this.settingsGame != null) scrollTo(games);
        // A rebuild while paused leaves the live views and Ondevice stopped until onResume.
        if (resumed) {
            onResumeViews();
            if (onHome()) Ondevice.resume(this);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // restore the open page and the game whose settings were shown
        if (state != null) settingsPage = state.getBoolean("settings");
        // The game is found again by its folder among the saved games; when none matches,
        // settingsGame stays null and the home or settings page shows.
        if (state != null && state.getString("game_settings") != null)
            for (Game g : Game.load(this))
                if (g.gameDir.equals(state.getString("game_settings"))) {
                    settingsGame = g;
                    break;
                }

        FrameLayout root = new FrameLayout(this);
        bananas = new BananaBackgroundView(this);
        // Added first and full size, so it sits behind everything build() adds.
        root.addView(bananas, new FrameLayout.LayoutParams(-1, -1));
        bananas.setOnPop(new MainActivity$$ExternalSyntheticLambda22(this, 9));
        bananas.setLook(Prefs.background(this));
        setContentView(root);

        root.getViewTreeObserver().addOnGlobalFocusChangeListener(new SidePanel$$ExternalSyntheticLambda37(this, 1));
        PadFocus.watch(getWindow());
        build();
        // The launch intent is handled only on a fresh start, so recreating the activity does not
        // act on it again.
        if (state == null) {
            // The gated intent replaces the original, so later calls to getIntent see the gated
            // one.
            setIntent(gated(getIntent()));
            fromIntent(getIntent());
            GameReturn.back(this, getIntent());
        }
        GpuGl.probe(this, new MainActivity$$ExternalSyntheticLambda22(this, 10));
        // A static hook, so Updater reaches whichever activity set it last.
        updaterHook = new MainActivity$$ExternalSyntheticLambda22(this, 4);
        Updater.changed = updaterHook;
        Updater.onStart(this);
    }

    @Override
    public void onDestroy() {
        if (Updater.changed == updaterHook) Updater.changed = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // When GameReturn handles the intent it is not read as a new request.
        if (GameReturn.back(this, i)) return;
        fromIntent(i);
    }

    @Override
    public void onPause() {
        // Cleared first, so page changes made during pause do not restart views.
        resumed = false;
        // A name being typed on the users page is committed before the app leaves the screen.
        UsersUi.commitName(this);
        bananas.setRunning(false);
        Ondevice.pause(this);
        ExitWatch.pause();
        // Stops the pending UI update so it cannot run while the activity is paused.
        updateUi.removeCallbacks(updateRun);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        GameReturn.homeInRecents(this, true);
        // the list changed while away
        if (gameBox != null && Game.load(this).size() != games.size()) refresh();
        onResumeViews();
        Ondevice.resume(this);
        Updater.resume(this);
        ExitWatch.resume(this);
        // Both ticks start after resumed is set, so any code they run sees the activity as
        // resumed.
        sampleTick();
        updateTick();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("settings", settingsPage);
        // Only the folder is saved; onCreate finds the game again from it.
        if (settingsGame != null) out.putString("game_settings", settingsGame.gameDir);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Settings are read again each time the window gains focus, such as after a dialog or
        // another app closes.
        if (focused) refreshSettings();
    }

    /** Opens the advanced page for one title. */
    public void openAdvanced(String advancedTitleId, String advancedName) {
        advancedOpen = true;
        this.advancedTitleId = advancedTitleId;
        this.advancedName = advancedName;
        build();
    }

    public void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app for the link the user gets an error naming the URL, not a crash.
            error(Tx.s(R.string.err_no_app_can_open, url));
        }
    }

    /** Shows the home list or the settings page, closing any other page that is open. */
    public void page(boolean settings) {
        advancedOpen = false;
        settingsOpen = -1;
        boolean wasUsers = usersPage;
        usersPage = false;
        usersEdit = null;
        // The screen is rebuilt only when something changes: leaving the users page, switching
        // between home and settings, or leaving a game page. Opening settings pauses Ondevice, and
        // returning home resumes it only when the activity is resumed.
        if (wasUsers || settingsPage != settings || settingsGame != null) {
            settingsPage = settings;
            settingsGame = null;
            if (settings) Ondevice.pause(this);
            build();
            if (resumed) {
                onResumeViews();
                if (!settings) Ondevice.resume(this);
            }
        }
    }

    /** Shows the message and opens the system folder picker at the primary storage. */
    public void pickFolder(int request, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The picker opens at the root of primary storage.
        intent.putExtra("android.provider.extra.INITIAL_URI",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        startActivityForResult(intent, request);
    }

    public void pickNupHere() {
        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
        // Request code PICK_NUP_HERE is answered by nupHere in onActivityResult.
        startActivityForResult(PickedNup.pickIntent(), PICK_NUP_HERE);
    }

    /** Asks for the pack folder of a game being added. */
    public void pickPackFor(File game, String id) {
        // Both stay set after the pick, so a later request-2 result uses the same game.
        pendingGame = game;
        pendingId = id;
        pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    public void prepareShaders(Game g) {
        // Goes back to the home list first, which resumes Ondevice while the activity is resumed,
        // then starts the shader job.
        page(false);
        Ondevice.prepareShaders(this, new File(g.gameDir), false);
    }

    public void rebuildUsers() {
        build();
    }

    /*
     * Runs the home screen, which lists the games as tiles. refresh() reloads the games from
     * Game.load, orders them and rebuilds gameBox. It shows either an empty hint with focus on the "+"
     * button, or one tile per shown game, plus a prep tile when the device shows something that
     * matches no game. A main-looper handler re-samples Ondevice every two seconds and rebuilds when
     * the signature changes. The fields updating, workTiles, selectedTile and keepSelected describe
     * the current tiles and are reset or used up on every rebuild.
     */


    /**
     * Maps each tile's status view to its game; it is emptied at the start of every refresh
     * because those views are discarded.
     */
    /**
     * Bound to the main looper, so sampleRun and the refresh it triggers always run on the UI
     * thread.
     */
    /** The sample signature taken at the last refresh (see {@code sampleRun}). */
    /** Re-samples every two seconds while {@link Ondevice#sampleAny} holds,
     *  and refreshes once the signature changes. */
    /**
     * Holds the tiles that carry work state; it is cleared before tiles are rebuilt so that it
     * never points at removed views.
     */
    /**
     * When zero, refresh keeps the tile view itself for reselection; any other value makes it keep
     * the tile's parent instead.
     */

    /**
     * While non-null, refresh shows the reselected tile lifted.
     */

    /** The game being re-linked (see {@link #relink}). */

    // The currently selected tile; cleared when the tiles are rebuilt.

    /** The add button ("+"). */
    /** Set once the list merge has been started. */
    // Set once the empty screen has focused the "+".
    /** The order id of the tile to select again after the next refresh. */
    /**
     * Set by usersEdit and cleared by usersBack; each of them then calls build().
     */

    /** One tile's views and state that later updates touch. */

    /** What holds a game back, as shown on its tile. */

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
        if (Prefs.demoGames(this)) { refreshDemo(); return; }
        // Merge the game list once, on a background thread.
        if (!merged && games.size() > 1) {
            // Set before the thread starts, so the merge runs at most once; the refresh posted
            // when it ends sees merged as true and does not merge again.
            merged = true;
            new Thread(() -> { Game.collapse(this); runOnUiThread(this::refresh); }, "nx-list-merge").start();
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
            pickFolder(PICK_GAME, Tx.s(R.string.home_pick_dump_folder_again, relinkFor.name));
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

    // -- Names the dispatcher classes call --------------------------------------------------
    // The R8-style dispatcher classes ($$ExternalSyntheticLambdaN, ActivityClick, MainActivityTask,
    // SidePanelClick, ...) call these static methods by id; each one runs the method of
    // this class that it stands for.
    static void onAccessCardClick(MainActivity a, View v) { a.onAccessCardClick(v); }
    static void onAddClick(MainActivity a, View v) { a.onAddClick(v); }
    static void closeSettingsFromNav(MainActivity a, View v) { a.closeSettingsFromNav(v); }
    static void closeSettingsFromHeader(MainActivity a, View v) { a.closeSettingsFromHeader(v); }
    static void checkForUpdates(MainActivity a, View v) { a.checkForUpdates(v); }
    static void openWiki(MainActivity a, View v) { a.openWiki(); }
    static void pickTheme(MainActivity a, View v) { a.pickTheme(); }
    static void explainOverlay(MainActivity a, View v) { a.explainOverlay(); }
    static void pickResolution(MainActivity a, View v) { a.pickResolution(); }
    static void pickCap(MainActivity a, View v) { a.pickCap(); }
    static void pickUpscaler(MainActivity a, View v) { a.pickUpscaler(); }
    static void pickFsr(MainActivity a, View v) { a.pickFsr(); }
    static void toggleAutoResolution(MainActivity a, View v) { a.toggleAutoResolution(); }
    static void pickFrameGen(MainActivity a, View v) { a.pickFrameGen(); }
    static void pickDisplay(MainActivity a, View v) { a.pickDisplay(); }
    static void pickSize(MainActivity a, View v) { a.pickSize(); }
    static void pickLook(MainActivity a, View v) { a.pickLook(); }
    static void pickMotion(MainActivity a, View v) { a.pickMotion(); }
    static void pickPanelLook(MainActivity a, View v) { a.pickPanelLook(); }
    static void pickOneScreen(MainActivity a, View v) { a.pickOneScreen(); }
    static void pickGpu(MainActivity a, View v) { a.pickGpu(); }
    static void pickClock(MainActivity a, View v) { a.pickClock(); }
    static void openFoldersDialog(MainActivity a, View v) { a.openFoldersDialog(v); }
    static void openStorage(MainActivity a, View v) { a.openStorage(); }
    static void openReadiness(MainActivity a, View v) { a.openReadiness(); }
    static void selfTest(MainActivity a, View v) { a.selfTest(); }
    static void selectTile(MainActivity a, View v) { a.selectTile(v); }
    static void shareNewestLog(MainActivity a, View v) { a.shareNewestLog(); }
    static void openSettingsFromDock(MainActivity a, View v) { a.openSettingsFromDock(v); }
    static void openUsersFromDock(MainActivity a, View v) { a.openUsersFromDock(v); }
    static void openWikiFromDock(MainActivity a, View v) { a.openWikiFromDock(v); }
    static void pickLanguage(MainActivity a, View v) { a.pickLanguage(v); }
    static void openProjectLink(MainActivity a, View v) { a.openProjectLink(v); }
    static void closePage(MainActivity a, View v) { a.closePage(v); }
    static void closeSettingsSection(MainActivity a, View v) { a.closeSettingsSection(v); }
    static void workTile(MainActivity a, View v) { a.workTile(v); }
    static void manageJobFromTab(MainActivity a, View v) { a.manageJobFromTab(v); }
    static void workTap(MainActivity a, View v) { a.workTap(); }
    static void enableAdbControl(MainActivity a, CompoundButton v) { a.enableAdbControl(v); }
    static void focusFirstControl(MainActivity a, FrameLayout content) { a.focusFirstControl(content); }
    static void handlePickedNup(MainActivity a, Uri uri) { a.handlePickedNup(uri); }
    static void doNothing() { noop(); }
    static boolean onWorkTileLongPress(MainActivity$$ExternalSyntheticLambda3 open, View v) { return openOnLongPress(open, v); }
    static boolean onTileLongPress(View.OnClickListener open, View v) { return openOnLongPress(open, v); }
    static boolean selectOnTouchDown(MainActivity a, FrameLayout tile, View v, MotionEvent e) { return a.selectOnTouchDown(tile, v, e); }
    static void setBackupBeforeUpdate(MainActivity a, CompoundButton x, boolean y) { a.setBackupBeforeUpdate(x, y); }
    static void setUiSounds(MainActivity a, CompoundButton x, boolean y) { a.setUiSounds(x, y); }
    static void setDemoGames(MainActivity a, CompoundButton x, boolean y) { a.setDemoGames(x, y); }
    static void setOverlayEnabled(MainActivity a, CompoundButton x, boolean y) { a.setOverlayEnabled(x, y); }
    static void setStartupLog(MainActivity a, CompoundButton x, boolean y) { a.setStartupLog(x, y); }
    static void setShowHideButton(MainActivity a, CompoundButton x, boolean y) { a.setShowHideButton(x, y); }
    static void setRumbleDefault(MainActivity a, CompoundButton x, boolean y) { a.setRumbleDefault(x, y); }
    static void setPinThreadsDefault(MainActivity a, CompoundButton x, boolean y) { a.setPinThreadsDefault(x, y); }
    static void setPauseOnReturnDefault(MainActivity a, CompoundButton x, boolean y) { a.setPauseOnReturnDefault(x, y); }
    static void setKeepScreenPreparing(MainActivity a, CompoundButton x, boolean y) { a.setKeepScreenPreparing(x, y); }
    static void setAutoShaderUpdate(MainActivity a, CompoundButton x, boolean y) { a.setAutoShaderUpdate(x, y); }
    static void setTesterRows(MainActivity a, CompoundButton x, boolean y) { a.setTesterRows(x, y); }
    static void pickBackground(MainActivity a, Ui.Setting row, View v) { a.pickBackground(row); }
    static void pickHomeLayout(MainActivity a, Ui.Setting row, View v) { a.pickHomeLayout(row); }
    static void pickCustomSound(MainActivity a, Ui.Setting row, View v) { a.pickCustomSound(row); }
    static void pickLayerLabel(MainActivity a, Ui.Setting row, View v) { a.pickLayerLabel(row); }
    static void pickTouchControls(MainActivity a, Ui.Setting row, View v) { a.pickTouchControls(row); }
    static void pickRotation(MainActivity a, Ui.Setting row, View v) { a.pickRotation(row); }
    static void pickPadPanel(MainActivity a, Ui.Setting row, View v) { a.pickPadPanel(row); }
    static void pickXboxButtons(MainActivity a, Ui.Setting row, View v) { a.pickXboxButtons(row); }
    static void pad1Button(MainActivity a, Ui.Setting row, View v) { a.pad1Button(row); }
    static void openAdvanced(MainActivity a, Ui.Setting row, View v) { a.openAdvanced(row); }
    static void refreshAfterDismiss(MainActivity a, DialogInterface d) { a.refreshAfterDismiss(d); }
    static void refreshAfterOverlay(MainActivity a, DialogInterface d) { a.refreshAfterOverlay(d); }
    static void refresh(MainActivity a, DialogInterface d) { a.refresh(); }
    static void refreshMappingRow(MainActivity a, Ui.Setting row) { a.refreshMappingRow(row); }
    static void refreshAdvancedRow(MainActivity a, Ui.Setting row) { a.refreshAdvancedRow(row); }
    static void openSettingsGroup(MainActivity a, int dest, View v) { a.openSettingsGroup(dest, v); }
    static void openSettingsSection(MainActivity a, int dest, View v) { a.openSettingsSection(dest, v); }
    static void applyBackground(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyBackground(row, d, w); }
    static void applyHomeLayout(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyHomeLayout(row, d, w); }
    static void onCustomSoundChoice(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.onCustomSoundChoice(row, d, w); }
    static void applyLayerLabel(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyLayerLabel(row, d, w); }
    static void applyTouchControls(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyTouchControls(row, d, w); }
    static void applyRotation(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyRotation(row, d, w); }
    static void applyPadPanel(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyPadPanel(row, d, w); }
    static void applyXboxButtons(MainActivity a, Ui.Setting row, DialogInterface d, int w) { a.applyXboxButtons(row, d, w); }
    static void onAddGameChoice(MainActivity a, DialogInterface d, int w) { a.onAddGameChoice(d, w); }
    static void onNoAccessChoice(MainActivity a, DialogInterface d, int w) { a.onNoAccessChoice(d, w); }
    static void onPackFolderClick(MainActivity a, DialogInterface d, int w) { a.onPackFolderClick(d, w); }
    static void applyThemeChoice(MainActivity a, DialogInterface d, int w) { a.applyThemeChoice(d, w); }
    static void applyFpsCap(MainActivity a, DialogInterface d, int w) { a.applyFpsCap(d, w); }
    static void pickFrameGenFile(MainActivity a, DialogInterface d, int w) { a.pickFrameGenFile(d, w); }
    static void applyGameRes(MainActivity a, DialogInterface d, int w) { a.applyGameRes(d, w); }
    static void applyLanguage(MainActivity a, DialogInterface d, int w) { a.applyLanguage(d, w); }
    static void openAccessFromDialog(MainActivity a, DialogInterface d, int w) { a.openAccessFromDialog(d, w); }
    static void returnHome(MainActivity a) { a.returnHome(); }
    static void updateTick(MainActivity a) { a.updateTick(); }
    static void restoreSettingsGame(MainActivity a) { a.restoreSettingsGame(); }
    static void refreshDemo(MainActivity a) { a.refreshDemo(); }
    static void updatesChanged(MainActivity a) { a.updatesChanged(); }
    static void sampleTick(MainActivity a) { a.sampleTick(); }
    static void workTick(MainActivity a) { a.workTick(); }
    static void hintUpdate(MainActivity a) { a.hintUpdate(); }
    static void addPoppedBanana(MainActivity a) { a.addPoppedBanana(); }
    static void refreshSettings(MainActivity a) { a.refreshSettings(); }
    static void refreshUpdateDot(MainActivity a) { a.refreshUpdateDot(); }
    static void rebuildUsers(MainActivity a) { a.rebuildUsers(); }
    static void applyUpscaler(MainActivity a, int w) { a.applyUpscaler(w); }
    static void applyFsrSharpness(MainActivity a, int w) { a.applyFsrSharpness(w); }
    static void applyDisplay(MainActivity a, int w) { a.applyDisplay(w); }
    static void applyPictureSize(MainActivity a, int w) { a.applyPictureSize(w); }
    static void applyMotionSensitivity(MainActivity a, int w) { a.applyMotionSensitivity(w); }
    static void focusSettingsItem(MainActivity a, int index) { a.focusSettingsItem(index); }
    static void restoreScroll(ScrollView sv, int y) { sv.scrollTo(0, y); }
    static void onSaveFolderStatusClick(Ui.Action fix, View v) { pressSaveFolderFix(fix, v); }
    static void onRepickStatusClick(Ui.Action fix, View v) { pressRepickFix(fix, v); }
    static void onPrepareStatusClick(Ui.Action fix, View v) { pressPrepareFix(fix, v); }
    static void prepareFile(MainActivity a, File folder, DialogInterface d, int w) { a.prepareFile(folder, d, w); }
    static void prepareFileAgain(MainActivity a, File folder, DialogInterface d, int w) { a.prepareFileAgain(folder, d, w); }
    static void repackDialog(MainActivity a, File folder, DialogInterface d, int w) { a.repackDialog(folder); }
    static void confirmRemoveCopy(MainActivity a, Game g, File f) { a.confirmRemoveCopy(g, f); }
    static void useOtherPack(MainActivity a, Game g, File f) { a.useOtherPack(g, f); }
    static void relinkTo(MainActivity a, Game g, File f) { a.relinkTo(g, f); }
    static void runDialogAction(MainActivity$$ExternalSyntheticLambda69 r, DialogInterface d, int w) { runRunnable(r, d, w); }
    static void runDialogActionAgain(MainActivity$$ExternalSyntheticLambda69 r, DialogInterface d, int w) { runRunnableAgain(r, d, w); }
    static void removeCopyFromList(MainActivity a, Game g) { a.removeCopyFromList(g); }
    static void startMoveFromMenu(MainActivity a, Game g) { a.startMoveFromMenu(g); }
    static void startCover(MainActivity a, Game g) { a.startCover(g); }
    static void resetCover(MainActivity a, Game g) { a.resetCover(g); }
    static void renameFromMenu(MainActivity a, Game g) { a.renameFromMenu(g); }
    static void clearGameName(MainActivity a, Game g) { a.clearGameName(g); }
    static void resolveEditionAndLaunch(MainActivity a, Game g) { a.resolveEditionAndLaunch(g); }
    static void askDeleteFromMenu(MainActivity a, Game g) { a.askDeleteFromMenu(g); }
    static void updateShaders(MainActivity a, Game g) { a.updateShaders(g); }
    static void routePick(MainActivity a, Pick pick, List entries) { a.routePick(pick, entries); }
    static void onFocusChanged(MainActivity a, View parent, View tile) { a.onFocusChanged(parent, tile); }
    static void routeTileTap(MainActivity a, LinearLayout actions, TextView label, View.OnClickListener open, View v) { a.routeTileTap(actions, label, open, v); }
    static void relinkFromCard(MainActivity a, Game g, View v) { a.relinkFromCard(g, v); }
    static void prepareDumpIfAllowed(MainActivity a, Game g, View v) { a.prepareDumpIfAllowed(g, v); }
    static void prepareFreshDumpIfAllowed(MainActivity a, Game g, View v) { a.prepareFreshDumpIfAllowed(g, v); }
    static void onCardClick(MainActivity a, Game g, View v) { a.onCardClick(g, v); }
    static void launchFromCard(MainActivity a, Game g, View v) { a.launchFromCard(g, v); }
    static void backupSaves(MainActivity a, Game g, View v) { a.backupSaves(g, v); }
    static void shareGameLog(MainActivity a, Game g, View v) { a.shareGameLog(g, v); }
    static void removeFromTab(MainActivity a, Game g, View v) { a.removeFromTab(g, v); }
    static void deleteFromTab(MainActivity a, Game g, View v) { a.deleteFromTab(g, v); }
    static void restoreSaves(MainActivity a, Game g, View v) { a.restoreSaves(g, v); }
    static void importSave(MainActivity a, Game g, View v) { a.importSave(g, v); }
    static void prepareFromTab(MainActivity a, Game g, View v) { a.prepareFromTab(g, v); }
    static void exportPack(MainActivity a, Game g, View v) { a.exportPack(g, v); }
    static void importPack(MainActivity a, Game g, View v) { a.importPack(g, v); }
    static void openFolders(MainActivity a, Game g, View v) { a.openFolders(g, v); }
    static void pinShortcut(MainActivity a, Game g, View v) { a.pinShortcut(g, v); }
    static void onCardMetaLoaded(boolean skipIcon, TextView tile, FrameLayout frame, GameMeta meta) { applyCardMeta(skipIcon, tile, frame, meta); }
    static void runOptionsMenuChoice(MainActivity a, ArrayList actions, int which) { ((Runnable) actions.get(which)).run(); }
    static void loadDumpContents(MainActivity a, Game g, LinearLayout files) { a.loadDumpContents(g, files); }
}
