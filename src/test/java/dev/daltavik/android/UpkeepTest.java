/*
 * Robolectric tests of the work done around game runs. A shader request file in a pack's layer
 * store makes the game screen start LayerService, which is then run by hand until it stops itself
 * with the request built into the layer's library. An update begun from the home screen leaves one
 * save backup before its installer session. A pack holding only an older build's shader library
 * makes the home screen start a sampling LayerService, which either rebuilds the library or is
 * stopped by the game page's Skip.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The work done around game runs in the background: shaders built while playing and checked after an update, saves kept before an update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NxApp.class, shadows = PrepareOnDeviceTest.AllFiles.class)
public class UpkeepTest {
    /**
     * Gives each test fresh folders for dumps, packs and games, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first profile's title id; it goes into the game intent and the Game records, and the
     * service extras are checked against it.
     */
    private final String title = Profile.first().titleId;

    /**
     * Each test starts with HokkaidoInGame set to null and PackService answering binds in this
     * process. Choreographer frames are paused, so they run only as the looper clock moves and the
     * animated home screen cannot keep the looper busy forever.
     */
    @Before public void home() {
        HokkaidoInGame.set(null);
        ShadowChoreographer.setPaused(true);
        PackServiceTest.bindInProcess(app);
    }

    /**
     * Polls for up to 20 s of wall time. Each pass moves the main looper clock 100 ms, runs what
     * is due, checks the condition, then sleeps 50 ms so worker threads can post their results.
     * That is about 130 passes at most before it fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Gives "" for a missing or unreadable file, so a contains() check inside await keeps polling
     * until the log is written.
     */
    private static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }


    @Test public void theGamesShaderRequestsStartTheLayerBuilder() throws Exception {
        // The pack is filled by GameActivityTest.pack; the game folder stays empty.
        File pack = GameActivityTest.pack(tmp.newFolder()), game = tmp.newFolder();
        // The runtime asks for a shader the library lacks: a request file in the layer store.
        File layer = new File(pack, "shaders/layer");
        new File(layer, "req").mkdirs();
        // The request's file name is a 16-hex-digit shader id with a .ctl suffix. The same id is
        // later checked with lib.covers.
        Files.write(new File(layer, "req/0123456789ABCDEF.ctl").toPath(), new byte[8]);
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class,
                new Intent(app, GameActivity.class).putExtra("title_id", title).putExtra("name", "Test game")
                        .putExtra("game", game.getPath()).putExtra("pack", pack.getPath())).setup();
        GameActivity a = screen.get();
        SurfaceView view = (SurfaceView) a.rootView().getChildAt(0);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric's fake surface never creates itself, so each registered callback is handed
        // surfaceCreated, which starts the run as a real surface would.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        // Waits until the log file of the exit record reports the one request.
        await(() -> read(ExitWatch.logOf(app, ExitWatch.read(app))).contains("shader layer: 1 requests"));

        // Other services may have been started first, so the queue is drained until a LayerService
        // intent turns up or the queue is empty.
        Intent build = shadowOf(app).getNextStartedService();
        while (build != null && !LayerService.class.getName().equals(build.getComponent().getClassName()))
            build = shadowOf(app).getNextStartedService();
        assertNotNull("no layer build", build);
        assertEquals(title, build.getStringExtra("game"));
        assertEquals(layer.getPath(), build.getStringExtra("root"));
        // The game screen is finished and destroyed, and the test waits for its run to end before
        // the builder runs alone.
        a.finish();
        screen.pause().stop().destroy();
        GameActivityTest.awaitEnd();

        // The builder takes the request into the layer's library and runs until its build settles.
        LayerService service = Robolectric.buildService(LayerService.class, build).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // A settled build leaves no .building marker, nothing pending and exactly one built
        // request.
        assertFalse(new File(layer, ".building").exists());
        assertTrue(LayerPending.pending(layer, Pack.FP).isEmpty());
        assertEquals(1, LayerPending.built(layer, Pack.FP));
        // The library sits at lib/v-<FP>/<LIB> under the layer; it is closed after the check.
        LayerKept lib = new LayerKept(new File(layer, "lib/v-" + Pack.FP + "/" + Pack.LIB), Pack.FP);
        assertTrue(lib.covers("0123456789ABCDEF"));
        lib.close();
    }


    @Test public void anUpdateBacksTheSavesUpBeforeItInstalls() throws Exception {
        File dump = PackServiceTest.dump(tmp.newFolder("Games"));
        Game game = Game.put(app, new Game(title, Profile.of(title).name, dump.getPath(), AppStorage.pack(app, title).getPath()));
        // The save lies in the game's user save folder, so the backup has something to hold.
        File save = new File(Folders.userSave(app, game), "slot/game.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "level 3".getBytes(StandardCharsets.UTF_8));
        // The release folder holds only a 0.3.56 APK of 16 zero bytes, which is newer than the
        // running build.
        ReleaseStandIn.folder();
        ReleaseStandIn.put("example-dev/BananaNative/v0.3.56/banana-native-v0.3.56.apk", new byte[16]);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Backups are on by default, so nothing is set here.
        assertTrue(Prefs.backupBeforeUpdate(home)); // the setting's default
        // Installs are allowed, as on a device where the user granted this app that permission.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        await(() -> Updater.available(home));

        Updater.check(home, false);
        ViewGroup content = home.findViewById(android.R.id.content);
        await(() -> UpdaterTest.find(content, Tx.s(R.string.settings_version_is_available, "0.3.56")) != null);
        // The newest child of the content view is the release page just shown, and its Update
        // button is clicked.
        UpdaterTest.find(content.getChildAt(content.getChildCount() - 1), Tx.s(R.string.settings_update)).performClick();
        PackageInstaller installer = home.getPackageManager().getPackageInstaller();
        // A committed session with nothing pending means the APK was handed over. By then the
        // backup must already exist, and the next line asserts exactly one.
        await(() -> !installer.getAllSessions().isEmpty() && Updater.pending() == null);
        assertEquals(1, SaveStore.list(SaveUi.backups(game)).size());
    }

    /**
     * Field initializers run in declaration order, so app and title are set before this line runs.
     */
    private final File pack = AppStorage.pack(app, title);
    /**
     * Holds the LayerService intent that homeSamples captures, for the test that runs it.
     */
    private Intent sample;

    /** A prepared dump whose pack holds only the library of an earlier app build (of no ABI), and the home screen's check. */
    private MainActivity homeSamples() throws Exception {
        File dump = PackServiceTest.dump(tmp.newFolder("Games"));
        GameActivityTest.pack(pack);
        // A header-only library of ShaderLibs.HEADER bytes in little-endian order. It has the
        // magic at 0, 1 at 4, the header length at 76, the 16-character title at 8 and the
        // 12-character version at 40. That version matches the folder name v-0123456789ab.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(ShaderLibs.HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.putInt(0, (int) ShaderLibs.MAGIC).putInt(4, 1).putInt(76, ShaderLibs.HEADER);
        byte[] lib = h.array();
        System.arraycopy(title.getBytes(StandardCharsets.US_ASCII), 0, lib, 8, 16);
        System.arraycopy("0123456789ab".getBytes(StandardCharsets.US_ASCII), 0, lib, 40, 12);
        File old = new File(pack, "shaders/v-0123456789ab/dmsh_vk.lib");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), lib);
        Game.put(app, new Game(title, "Test game", dump.getPath(), pack.getPath()));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda hand out the intent it finds.
        Intent[] sample = new Intent[1];
        await(() -> {
            // Each pass drains every started service and keeps the last LayerService one, so the
            // queue is empty after this.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
                if (LayerService.class.getName().equals(i.getComponent().getClassName())) sample[0] = i;
            return sample[0] != null;
        });
        assertEquals(title, sample[0].getStringExtra(LayerService.EXTRA_GAME));
        assertEquals(pack.getPath(), sample[0].getStringExtra(LayerService.EXTRA_SAMPLE_PACK));
        assertEquals("0123456789ab", sample[0].getStringExtra(LayerService.EXTRA_SAMPLE_OLD));
        this.sample = sample[0];
        return home;
    }

    @Test public void anOlderShaderLibraryIsSampledInTheBackgroundAndRebuilt() throws Exception {
        homeSamples();
        LayerService service = Robolectric.buildService(LayerService.class, sample).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // Sixteen seconds of looper time let the check's later timed steps run, up to its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the check's next beats
        assertEquals("Shaders up to date", ShadowToast.getTextOfLatestToast());
        assertNull(Pack.libraryProblem(pack, title));
        assertFalse(ShaderLibs.kept(Pack.libraryOf(pack)));
        assertFalse(Ondevice.sampleWork(pack).exists());
        String said = "";
        // The nxlayer log lines are joined so a failing assertion prints all of them.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("nxlayer")) said += line.msg + "\n";
        assertTrue(said, said.contains("sampled keep: rebuilt v-35ab6d63d120 from the game (1 shaders): v-0123456789ab: built for ABI (none)"));
    }

    @Test public void theGamePageSkipsARunningCheck() throws Exception {
        MainActivity home = homeSamples();
        // The game page shows the running check; its Skip records the skip for this pack and stops the check.
        home.manageGame(Game.load(app).get(0));
        View skip = null;
        // Polls up to 50 times, 100 ms of looper time each, for the Skip button. If it never
        // shows, skip stays null and the click below fails the test.
        for (int i = 0; i < 50 && skip == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            skip = HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(R.string.game_check_skip));
        }
        skip.performClick();
        assertTrue(SampleQueue.skipFile(pack, "35ab6d63d120").isFile());
        // homeSamples emptied the started-service queue, so the next intent is the one Skip sent.
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra(LayerService.EXTRA_STOP, false));
    }
}
