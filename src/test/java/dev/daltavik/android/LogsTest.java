/*
 * Robolectric tests that drive MainActivity and SelftestActivity by their visible text, then check
 * which logs the app writes and which URIs it hands to a share chooser. Before each test, home()
 * pauses the Choreographer, so frames advance only when the main looper is idled, and binds
 * PackService in this process. The helpers await, tap and helpRow move through the screens. The
 * helper shared takes the send intent out of the chooser that was started, and log plants a log
 * file whose age is set, which controls which file counts as newest.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The logs of game runs and of the self test: writing them, sharing them, and explaining how a run ended. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NxApp.class, shadows = PrepareOnDeviceTest.AllFiles.class)
public class LogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first profile's title id; game logs are named after it, as in
     * "<title>-20260101-100000.log".
     */
    private final String title = Profile.first().titleId;

    /** The home screen, as GameActivityTest starts it: frames run only as the clock moves. */
    @Before public void home() {
        HokkaidoInGame.set(null);
        ShadowChoreographer.setPaused(true);
        PackServiceTest.bindInProcess(app);
    }

    /**
     * Polls for up to 20 seconds of wall time: each round moves the main looper 100 ms of
     * simulated time, then sleeps 50 ms of real time so background threads get to run. A Boolean
     * result counts only when it is true, so the supplier can be a predicate. Times out with an
     * AssertionError.
     */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T t = found.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the shown row (or tab, or button) with this text. */
    private static void tap(View root, String text) throws InterruptedException {
        View v = await(() -> HomeAddGameTest.find(root, text));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Lets the click's posted work run before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens a Help row of the settings page (phones list the sections first). */
    private static void helpRow(MainActivity home, String row) throws InterruptedException {
        View root = home.getWindow().getDecorView();
        tap(root, Tx.s(R.string.home_settings));
        // The row counts as already shown when the settings page opens with it on screen;
        // otherwise the Help section has to be opened first.
        if (HomeAddGameTest.find(root, row) == null) tap(root, Tx.s(R.string.common_help));
        tap(root, row);
    }

    /** The shared intent inside the chooser that the screen started. */
    private static Intent shared(MainActivity home) {
        // getNextStartedActivity removes the intent it returns, so each call to shared reads the
        // next activity started. The send intent must also grant read access to its URI.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    /** What the provider serves for the URI (read through its descriptor: this host's JVM can't close one). */
    private String read(Uri uri) throws Exception {
        ParcelFileDescriptor p = app.getContentResolver().openFileDescriptor(uri, "r");
        return new String(new FileInputStream(p.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8);
    }

    private File log(String name, String text, long age) throws Exception {
        // Relative to the current time, age sets how old the file looks: a file with age 60_000 is
        // one minute older than one with age 0, so the newest-log lookups pick the latter.
        File f = new File(LogProvider.dir(app), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test public void theGraphicsSelfTestRunsOnTheRuntimeAndPasses() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        helpRow(home, Tx.s(R.string.settings_graphics_self_test));
        Intent started = shadowOf(home).getNextStartedActivity();
        // The Help row must launch SelftestActivity, not run the test in place.
        assertEquals(SelftestActivity.class.getName(), started.getComponent().getClassName());

        SelftestActivity test = Robolectric.buildActivity(SelftestActivity.class, started).setup().get();
        ViewGroup content = test.findViewById(android.R.id.content);
        // The SurfaceView is expected to be the first child of the content view's first child.
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Robolectric's holder has no Surface to hand out: this one gives a Surface of its own.
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(surface).getFakeSurfaceHolder();
        Surface own = new Surface(new SurfaceTexture(0));
        // Every SurfaceHolder call goes to the fake holder except getSurface, which returns the
        // Surface made above.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, args) -> m.getName().equals("getSurface") ? own : m.invoke(fake, args));
        // Calling surfaceCreated by hand stands in for the system creating the surface, and this
        // is what starts the self test.
        for (SurfaceHolder.Callback cb : fake.getCallbacks()) cb.surfaceCreated(holder);
        await(() -> HomeAddGameTest.find(test.getWindow().getDecorView(), Tx.s(R.string.ready_selftest_pass, 0)));
        // The Surface is released only after the pass message has shown.
        own.release();
        // The self test writes its own log, and its newest one must end with the done line.
        File log = LogProvider.newest(app, "selftest");
        assertNotNull(log);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("[nxhost] selftest: done"));
    }

    @Test public void shareLogSendsTheNewestLogAndTheGamesPageItsOwn() throws Exception {
        // The game log is a minute older than the self-test log, so it is not the newest overall.
        File game = log(title + "-20260101-100000.log", "[nxhost] game running\n", 60_000);
        File selftest = log("selftest-20260101-110000.log", "[nxhost] selftest: done\n", 0);
        File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
        Game g = Game.put(app, new Game(title, Profile.of(title).name, dump.getPath(), AppStorage.pack(app, title).getPath()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.manageGame(g);
        View root = home.getWindow().getDecorView();
        // On layouts where the log row sits behind the storage tab, that tab is opened first.
        if (HomeAddGameTest.find(root, Tx.s(R.string.home_this_game_s_newest_log)) == null) tap(root, Tx.s(R.string.game_storage));
        tap(root, Tx.s(R.string.home_this_game_s_newest_log));
        // The game's page shares that game's own log, even though the self-test log is newer.
        assertEquals(LogProvider.uri(game), shared(home).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        home.onBackPressed(); // back to the home screen

        helpRow(home, Tx.s(R.string.common_share_log));
        Intent send = shared(home);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The shared URI is the provider's authority followed by the file name; from the Help page
        // it is the newest log of all, the self-test one.
        assertEquals("content://dev.lichii.android.logs/" + selftest.getName(), uri.toString());
        assertEquals("[nxhost] selftest: done\n", read(uri));
    }

    @Test public void homeExplainsHowTheLastRunEndedOffersTheFixAndSharesTheLogWithItsDigest() throws Exception {
        // What the game process left: its log, and the record that the runtime's own exit (code 3) closed.
        File log = log(title + "-20260101-100000.log", "[nxhost] game running\nvkQueueSubmit: VK_ERROR_DEVICE_LOST\n"
                + "[nxhost] the game exited with 3\n", 0);
        // The exit record points at the log above. Its pid is offset from this process's pid so it
        // cannot match a running process. Its last state is host_exit, with rc 3.
        Files.write(ExitWatch.record(app).toPath(), ("v=1\ntitle=" + title + "\nname=Test game\npid="
                + (Process.myPid() + 1000) + "\nstart=" + (System.currentTimeMillis() - 60_000) + "\nstate=running\nlog="
                + log.getName() + "\nstate=host_exit\nrc=3\n").getBytes(StandardCharsets.UTF_8));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The predicate yields null until an AlertDialog is the latest dialog and is showing, so
        // await keeps polling until then.
        AlertDialog report = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(ExitNotice.TITLE(), shadowOf(report).getTitle().toString());
        // Showing the report must already have written a digest of the log, tagged from its
        // VK_ERROR_DEVICE_LOST line.
        File digest = ExitWatch.digestOf(log);
        assertTrue(new String(Files.readAllBytes(digest.toPath()), StandardCharsets.UTF_8).contains("vk-device-lost"));

        // The offer for a lost GPU device: the game's skinning off the compute path.
        button(report.findViewById(android.R.id.custom)).performClick();
        assertEquals("0", AdvancedSettings.own(app, "DM_VK_MESH", title));

        // The neutral button shares two files, log first and digest second, in that order.
        report.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent send = shared(home);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(List.of(LogProvider.uri(log), LogProvider.uri(digest)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /**
     * Depth-first search that returns the first Button in child order, or null if the tree has
     * none.
     */
    private static View button(View v) {
        if (v instanceof android.widget.Button) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }
}
