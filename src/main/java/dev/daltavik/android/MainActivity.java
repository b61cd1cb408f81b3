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
     * Because of short-circuit evaluation, a save file inside the app storage root never triggers
     * the access prompt; only a null file or one outside that root reaches needAccess().
     */
    public boolean needAccess(final File saveFile) {
        return (saveFile == null || !CopyPlan.inApp(AppStorage.root(this), saveFile.getPath())) && needAccess();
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
}
