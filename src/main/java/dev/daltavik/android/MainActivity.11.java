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
package dev.daltavik.android;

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
import coil.request.CachePolicy$EnumUnboxingLocalUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The home screen: the game list and its settings pages. */
public final class MainActivity extends Activity {
    /**
     * Set together with advancedTitleId by openAdvanced; both are read only while advancedOpen is
     * true.
     */
    private String advancedName;
    /**
     * The first page the back handler closes; page() clears it along with every other page flag.
     */
    private boolean advancedOpen;
    private String advancedTitleId;
    private BananaBackgroundView bananas;
    private boolean settingsPage;
    private boolean usersPage;
    /** The user whose entry is being edited on the users page, or null. */
    private String usersEdit;
    /**
     * True between onResume and onPause; page() and onConfigurationChanged refresh live views and
     * resume Ondevice only when it is set.
     */
    private boolean resumed;
    /**
     * The list as last built; onResume compares its size with Game.load to decide whether to
     * refresh.
     */
    private final List<Game> games = new ArrayList<>();
    /** The game waiting on a pack folder pick. */
    private File pendingGame;
    /**
     * The id passed with pendingGame to addWithPack when the pack folder pick (request 2) returns.
     */
    private String pendingId;
    /** The pack folder picked for the pending game. */
    private File pendingPackPick;
    /**
     * Null until the list has been built, and onResume skips its reload check while it is null.
     */
    private LinearLayout gameBox;
    /** The tile being moved, or null. */
    private String moveId;
    private HintBar hint;
    /**
     * The game whose settings page is open, or null; onSaveInstanceState keeps only its gameDir.
     */
    private Game settingsGame;
    /**
     * The open settings section, -1 for none; page() and the narrow-screen back step both reset it
     * to -1.
     */
    private int settingsOpen = -1;
    /**
     * Tied to the main looper so updateRun touches views on the UI thread; onPause removes any
     * pending run.
     */
    private final Handler updateUi = new Handler(Looper.getMainLooper());
    private final Runnable updateRun = new MainActivity$$ExternalSyntheticLambda22(this, 1);

    /** The scroll view of the split pane made by newPane. */
    private ScrollView splitScroll;

    /** A tile's live views, kept on the tile as its tag. */
    public static final class TileInfo {
        final String name;
        final TextView st;
        final View.OnClickListener open;
        TextView sub;
        View ov;
        String version;
        boolean work;
        ProgressRing badge;
        ProgressBar pb;

        /**
         * Only name, st and open are fixed at creation; the other fields are filled in later as
         * the tile's state changes.
         */
        public TileInfo(String name, TextView st, View.OnClickListener open) {
            this.name = name;
            this.st = st;
            this.open = open;
        }
        String workLine;
        TextView ot;
        ProgressRing ring;
    }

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
            new Thread(new MainActivity$$ExternalSyntheticLambda8(this, g, 6), "nx-edition-pack").start();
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
        LinearLayout col = CachePolicy$EnumUnboxingLocalUtility.m(this, LinearLayout.VERTICAL);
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
        // Request 7 is handled before the OK and data check; only result code 1 opens the GPU
        // driver dialog.
        if (request == 7) {
            if (result == 1) GpuDriver.dialog(this, 4);
            return;
        }
        // From here on a result was OK and carries a non-null URI; anything else is dropped
        // without a message.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (request == 7) {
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
        if (request == 8) {
            if (UiSound.pick(this, data.getData())) UiSound.select(this);
            else Toast.makeText(this, Tx.s(R.string.home_that_sound_could_not_be), Toast.LENGTH_LONG).show();
            if (settingsPage) build();
            return;
        }
        // Request 4 hands the picked document straight to GpuDriver.
        if (request == 4) {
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
        // Request 6 comes from pickNupHere, and the picked document is used in place.
        if (request == 6) { nupHere(data.getData()); return; }
        // a picked document that maps to no file path is kept as a picked NUP
        if (request == 5) {
            String path = PathUtil.documentToPath(data.getData());
            if (path == null) { nupHere(data.getData()); return; }
            gamePicked(new File(path));
            return;
        }
        // Request 3 installs the picked file through Lsfg and reports the problem text when it
        // fails.
        if (request == 3) {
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
        // Folders and PackUi get the folder before requests 1 and 2 are checked.
        if (Folders.activityResult(this, request, dir)) return;
        if (PackUi.activityResult(this, request, dir)) return;
        if (request == 1) {
            gamePicked(dir);
        } else if (request == 2) {
            // With no game waiting on a pack, a request-2 result is ignored.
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
        Updater.changed = new MainActivity$$ExternalSyntheticLambda22(this, 11);
        Updater.onStart(this);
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
        // Request code 6 is answered by nupHere in onActivityResult.
        startActivityForResult(PickedNup.pickIntent(), 6);
    }

    /** Asks for the pack folder of a game being added. */
    public void pickPackFor(File game, String id) {
        // Both stay set after the pick, so a later request-2 result uses the same game.
        pendingGame = game;
        pendingId = id;
        pickFolder(2, Tx.s(R.string.common_pick_the_pack_folder_the));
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
}
