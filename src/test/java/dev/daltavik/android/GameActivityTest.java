package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Playing a game on the stand-in runtime: its start, the side panel, and how it ends. The launcher's own
 * Application, so the panel is the launcher's and no front end's menu (HokkaidoInGame) stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NxApp.class, shadows = PrepareOnDeviceTest.AllFiles.class) // all-files access given
public class GameActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String title = Profile.first().titleId;
    private ActivityController<GameActivity> screen;

    /** A real (not simulated) pack folder, as the packer writes it: pack.tsv and the module's code and key. */
    static File pack(File pack) throws IOException {
        pack.mkdirs();
        Files.write(new File(pack, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t" + Profile.first().titleId
                + "\nname\tTest game\nversion\t0\nmodules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pack, "main" + Outputs.CODE).toPath(), new byte[64]);
        Files.write(new File(pack, "main" + Outputs.CODE_KEY).toPath(), new byte[32]);
        return pack;
    }

    /** The intent a tile's play sends (MainActivity.start). */
    private Intent tileIntent() throws IOException {
        File game = tmp.newFolder(), pack = pack(tmp.newFolder());
        assertFalse(Pack.read(pack).simulated);
        new File(game, "base/romfs").mkdirs();
        return new Intent(app, GameActivity.class).putExtra("title_id", title).putExtra("name", "Test game")
                .putExtra("game", game.getPath()).putExtra("pack", pack.getPath());
    }

    /**
     * The game in the home list, its tile tapped, and Play in the first start's "Shaders build as you play".
     * The background drifts for as long as the home screen shows, so frames run only as the clock moves
     * (and with them the layout that posted messages wait for).
     */
    private Intent tapTile() throws Exception {
        Intent sent = tileIntent();
        Game.put(app, new Game(title, "Test game", sent.getStringExtra("game"), sent.getStringExtra("pack")));
        ShadowChoreographer.setPaused(true);
        PackServiceTest.bindInProcess(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tile = null;
        for (int i = 0; i < 50 && tile == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            tile = HomeAddGameTest.find(home.getWindow().getDecorView(), "Test game");
        }
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Tx.s(R.string.home_shaders_build_as_you_play), shadowOf(first).getTitle().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    private GameActivity play() throws Exception {
        return play(tileIntent());
    }

    private GameActivity play(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity a = screen.get();
        SurfaceView view = (SurfaceView) ((ViewGroup) a.rootView()).getChildAt(0);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        await(() -> log(a).contains("[nxhost] game running"));
        return a;
    }

    static String log(GameActivity a) {
        File log = ExitWatch.logOf(a, ExitWatch.read(a));
        try {
            return log == null ? "" : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The game has ended and its end has reached the screen (GameActivity.started), by a message that the next test would not run. */
    static void awaitEnd() throws Exception {
        java.lang.reflect.Field started = GameActivity.class.getDeclaredField("started");
        started.setAccessible(true);
        await(() -> {
            try {
                return Native.overlayState() < 0 && !started.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A command for the running stand-in game (it reads what is appended to ctl.txt). */
    static void ctl(String line) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "ctl.txt"), true)) {
            w.write(line + "\n");
        }
    }

    /** A crash on any thread fails the test instead of ending the shared test process (ExitWatch.OnCrash). */
    private static volatile Throwable crash;

    @Before public void catchCrashes() {
        crash = null;
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        if (!(h instanceof ExitWatch.OnCrash)) Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    /**
     * Each game has a process of its own; the tests share one, so the session record starts afresh, and so
     * does the process-wide theme that an earlier test's front end Application (YuzuApplication) installed.
     */
    @Before public void newProcess() throws Exception {
        if (!(app instanceof org.galsatia.yuzu_emu.YuzuApplication)) HokkaidoInGame.set(null);
        for (String name : new String[]{"owned", "stoppedOnce"}) {
            java.lang.reflect.Field f = ExitWatch.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }

    @After public void leave() throws Exception {
        if (screen == null) return;
        if (!screen.get().isDestroyed()) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        awaitEnd();
        assertNull(crash);
    }

    @Test public void aTilesPlayStartsTheRuntimeWithTheGamesSettings() throws Exception {
        Prefs.gameLang(app, title, "fr");
        Prefs.gameEnv(app, title, "DM_WATCH_STALL=25");
        File oldSave = new File(tmp.getRoot(), "saves/" + title); // the old default beside the game
        oldSave.mkdirs();
        Files.write(new File(oldSave, "slot0").toPath(), new byte[]{7});
        GameActivity a = play(tapTile());
        // The old save moved into the app's save folder as the game started.
        assertEquals(oldSave.getPath(), Prefs.migratedFrom(app, title));
        assertTrue(new File(AppStorage.save(app, title), "slot0").isFile());
        String log = log(a);
        assertTrue(log, log.contains("[nxlaunch] arg " + a.pack));
        assertTrue(log, log.contains("[nxlaunch] env DM_LANG=fr"));
        assertTrue(log, log.contains("[nxlaunch] env DM_WATCH_STALL=25"));
        assertEquals("running", ExitWatch.read(app).get("state"));
    }

    /** The shipped game paces its frames: the panel's row names its pace, and a pace picked there reaches the game and the page. */
    @Test public void theSidePanelsFrameRateCapReachesTheRunningGame() throws Exception {
        Intent intent = tileIntent();
        MainActivity home = page(intent);
        GamePageTest.tap(home, Tx.s(R.string.common_frame_rate_cap));
        shadowOf(GamePageTest.dialog()).clickOnItem(2); // 45 fps
        GameActivity a = play(intent);
        a.onBackPressed();
        assertTrue(a.panel().isOpen());
        find(a.panel(), "Frame rate cap: 45 fps").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // 40 fps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(log(a), log(a).contains("[nxhost] fps limit 40"));
        float[] fps = new float[6];
        Native.fps(fps);
        assertEquals(40f, fps[0], 0f);
        assertEquals("40 fps", GameSettings.capLabel(home, title));
        // An Advanced row that was never set shows its default.
        find(a.panel(), "Advanced").performClick();
        assertNotNull(find(a.panel(), "Softer textures: Off"));
    }

    @Test public void leavingTheGameWritesTheRecordThatExitNoticeExplains() throws Exception {
        GameActivity a = play();
        // The stand-in's game ends by itself with code 3, as a host error would.
        ctl("exit 3");
        await(a::isFinishing);
        Map<String, String> record = ExitWatch.read(app);
        assertEquals("host_exit", record.get("state"));
        assertEquals("3", record.get("rc"));
        assertEquals(ExitNotice.HOST_ERROR(), ExitNotice.cause(record, ExitNotice.NONE, 0, null, false, log(a)));
        screen.pause().stop().destroy();
        awaitEnd();
        newProcess();

        // Stopped from the panel: the record says so, and no message is due.
        GameActivity b = play();
        b.stop();
        await(b::isFinishing);
        assertNull(ExitNotice.cause(ExitWatch.read(app), ExitNotice.NONE, 0, null, false, log(b)));
    }

    /** Frame generation and a cheat switched on before the start reach the game; the panel's Frames row while it runs. */
    @Test public void frameGenerationAndCheatsReachTheRunningGame() throws Exception {
        Prefs.of(app).edit().putBoolean(Prefs.gameKey("lsfg", title), true).putInt(Prefs.gameKey("lsfg_target", title), 60)
                .putInt(Prefs.gameKey("lsfg_mult", title), 2).commit();
        Prefs.cheats(app, title, true);
        Prefs.cheatOn(app, title, "Infinite hearts", true);
        GameActivity a = play();
        assertTrue(log(a), log(a).contains("[nxhost] cheat Infinite hearts"));
        assertEquals("on, target 60, mode 2, level 100", Native.frameGenStatus());

        a.onBackPressed();
        find(a.panel(), "Frame generation").performClick();
        View frames = HomeAddGameTest.find(a.panel(), "Frames");
        while (!frames.hasOnClickListeners()) frames = (View) frames.getParent();
        frames.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("on, target 60, mode 3, level 100", Native.frameGenStatus());
    }

    /** The shipped game's page, Performance tab, with the game that {@code play} starts. */
    private MainActivity page(Intent play) {
        Game g = Game.put(app, new Game(title, "Test game", play.getStringExtra("game"), play.getStringExtra("pack")));
        ShadowChoreographer.setPaused(true);
        PackServiceTest.bindInProcess(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.manageGame(g);
        GamePageTest.idle();
        GamePageTest.tap(home, Tx.s(R.string.game_performance));
        return home;
    }

    /** A resolution preset picked on the game's page: its window and its scene's argument line reach the start. */
    @Test public void theResolutionPresetsWindowAndSceneReachTheStart() throws Exception {
        Intent intent = tileIntent();
        MainActivity home = page(intent);
        GamePageTest.tap(home, Tx.s(R.string.common_resolution));
        GamePageTest.first(GamePageTest.dialog().getWindow().getDecorView(), android.widget.RadioGroup.class)
                .getChildAt(1).performClick(); // 540p, the profile's second preset
        String log = log(play(intent));
        int window = java.util.Arrays.asList(Profile.first().renderOutputs()).indexOf("1280x720");
        assertTrue(log, log.contains("[nxhost] render 100% mode " + window + " unit 1"));
        assertTrue(log, log.contains("[nxlaunch] env DM_GAME_ARGS_ADD=-res 540"));
    }

    /** With the window and the 3D scene apart (Settings, Tester settings): the page's 3D scene, aspect, pace (45, no cap below it) and hidden layers reach the start. */
    @Test public void thePagesSceneAspectPaceAndMoreReachTheStart() throws Exception {
        Prefs.testerRows(app, true);
        Intent intent = tileIntent();
        MainActivity home = page(intent);
        GamePageTest.tap(home, Tx.s(R.string.common_resolution));
        GamePageTest.tap(GamePageTest.dialog().getWindow().getDecorView(), Tx.s(R.string.game_advanced_for_testers_nwindow_and));
        GamePageTest.tap(home, Tx.s(R.string.game_3d_scene));
        GamePageTest.tap(GamePageTest.dialog().getWindow().getDecorView(), "540p");
        GamePageTest.tap(home, Tx.s(R.string.game_aspect_ratio));
        shadowOf(GamePageTest.dialog()).clickOnItem(1); // 21:9, the first the profile offers
        GamePageTest.tap(home, Tx.s(R.string.common_frame_rate_cap));
        shadowOf(GamePageTest.dialog()).clickOnItem(2); // 45 fps, the first pace below 60
        GamePageTest.tap(home, Tx.s(R.string.game_game));
        GamePageTest.tap(home, Tx.s(R.string.game_hidden_layers_off)); // on
        GamePageTest.idle();
        String log = log(play(intent));
        assertTrue(log, log.contains("[nxlaunch] env DM_GAME_ARGS_ADD=-res 540"));
        assertTrue(log, log.contains("[nxhost] picture 2.33:1"));
        assertTrue(log, log.contains("[nxhost] fps limit 45"));
        float[] fps = new float[6];
        Native.fps(fps);
        assertEquals(45f, fps[0], 0f);
        assertEquals("skipped", Native.skipStatus());
    }

    /** With the front end's themed menu: a pad key plays the game while the menu is closed, and moves the menu while it is open. */
    @Config(application = org.galsatia.yuzu_emu.YuzuApplication.class)
    @Test public void aPadKeyGoesToTheThemedMenuOnlyWhileItIsOpen() throws Exception {
        GameActivity a = play();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(up);
        assertNotNull(a.menu().view().findFocus());
        assertFalse(log(a).contains("[nxhost] key 20"));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(up);
        assertTrue(log(a), log(a).contains("[nxhost] key 20"));
    }

    /** With the front end's themed menu: its Frame generation tab turns frame generation on and steps its target. */
    @Config(application = org.galsatia.yuzu_emu.YuzuApplication.class)
    @Test public void theThemedMenusFrameGenerationTabReachesTheRunningGame() throws Exception {
        View rows = quickSettings(play(), "Frame generation");
        tap(rows, "Frame generation");
        assertEquals("on, target 0, mode 2, level 100", Native.frameGenStatus());
        tap(rows, "Target");
        assertEquals("on, target 60, mode 2, level 100", Native.frameGenStatus());
        tap(rows, "Target");
        assertEquals("on, target 90, mode 2, level 100", Native.frameGenStatus());
    }

    /** With the front end's themed menu: its Picture tab's slider sizes the running game's picture, and its title follows. */
    @Config(application = org.galsatia.yuzu_emu.YuzuApplication.class)
    @Test public void theThemedMenusPictureSizeSliderReachesTheRunningGame() throws Exception {
        GameActivity a = play();
        ViewGroup rows = quickSettings(a, "Picture");
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i) instanceof Slider) rows.getChildAt(i).requestFocus();
        for (int i = 0; i < 3; i++) {  // three presses of left on the focused slider: 100% to 85%, step by step
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(85, Prefs.pictureSize(a, title));
        assertNotNull(shows(rows, "Picture size: 85%"));
    }

    /** With the front end's themed menu: its Game tab shows the running game's status line. */
    @Config(application = org.galsatia.yuzu_emu.YuzuApplication.class)
    @Test public void theThemedMenusGameTabShowsTheGamesStatus() throws Exception {
        ViewGroup rows = quickSettings(play(), "Game");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNotNull(shows(rows, "Playing · no cap · frame generation off"));
    }

    /** The plain panel's picture size, moved by the pad's keys, sizes the running game's picture in its steps, and its label names the size it takes. */
    @Test public void thePanelsPictureSizeMovedByThePadReachesTheRunningGame() throws Exception {
        GameActivity a = play();
        a.onBackPressed();
        find(a.panel(), "Picture").performClick();
        android.widget.SeekBar seek = GamePageTest.first(a.panel(), android.widget.SeekBar.class);
        for (int i = 0; i < 5; i++) {  // the focused bar's key, past the smallest step
            seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        assertEquals(80, Prefs.pictureSize(a, title));
        assertNotNull(shows(a.panel(), "Picture size: 80%"));
    }

    /** Opens the themed menu's Quick settings at a tab and gives its rows. */
    private static ViewGroup quickSettings(GameActivity a, String tab) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup drawer = (ViewGroup) a.menu().view();
        ((NavigationView) drawer.getChildAt(1)).getMenu().performIdentifierAction(3, 0);  // Quick settings
        ((DrawerLayout) drawer).openDrawer(Gravity.END, false);  // settled at once: no frames draw its slide here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(drawer, tab);
        return drawer.findViewById(R.id.quick_settings_container);
    }

    /** Taps the row that shows {@code text} (the drawers have not settled, so hidden views are looked in too). */
    private static void tap(View in, String text) {
        View v = shows(in, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shows(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static Button find(View v, String prefix) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), prefix);
                if (b != null) return b;
            }
        return null;
    }
}
