package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** A prepare on the device from the home screen, driven by its adb extras, through PackService and the packer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class)
public class PrepareOnDeviceTest {
  /** The user has given all-files access (Robolectric's Environment has no storage to ask). */
  @Implements(Environment.class)
  public static class AllFiles extends ShadowEnvironment {
    @Implementation protected static boolean isExternalStorageManager() { return true; }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<PackService> service;
  private int starts;

  @Before public void setUp() {
    // The card's progress ring spins while a job is queued: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    Prefs.of(app).edit().putBoolean("adb_control", true).commit();
    // The service runs in this process: the card binds to it as Android would once it runs.
    service = Robolectric.buildService(PackService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, PackService.class), service.get().onBind(null));
  }

  @After public void clean() {
    // The card's sheet is static: close it with its activity, not in the next test's
    Ondevice.closeSheet();
  }

  /** A dump in the app's own storage, with room beside it. */
  private File dump() throws Exception {
    File root = new File(AppStorage.root(app), "dumps");
    ShadowStatFs.registerStats(root, 1 << 22, 1 << 21, 1 << 21);
    return PackServiceTest.dump(root);
  }

  private ActivityController<MainActivity> home(File dump) {
    return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
        .putExtra("ondevice_dump", dump.getPath()).putExtra("ondevice_start", true)).setup();
  }

  /** Hands the next intent the home screen sent PackService to the service, as Android would. */
  private void deliver() throws Exception {
    long until = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < until) {
      // With frames paused, idle() would leave what a pending layout holds back unrun.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Intent sent = shadowOf(app).getNextStartedService();
      // Binds show up here too; they carry no action.
      while (sent != null && (sent.getAction() == null
          || !PackService.class.getName().equals(sent.getComponent().getClassName())))
        sent = shadowOf(app).getNextStartedService();
      if (sent != null) {
        service.withIntent(sent).startCommand(0, ++starts);
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the home screen sent PackService nothing");
  }

  /** Lets the card tick until the tile shows the state. */
  private void tile(int state, long seconds) throws Exception {
    long until = System.currentTimeMillis() + seconds * 1000;
    while (System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      if (Ondevice.tileState() == state && Ondevice.showing()) return;
      Thread.sleep(100);
    }
    throw new AssertionError("tile " + Ondevice.tileState() + ", not " + state + ": " + Ondevice.progressLine());
  }

  @Test public void aPrepareRunsToAPackThatTheTilePlays() throws Exception {
    File dump = dump();
    ActivityController<MainActivity> home = home(dump);
    deliver();
    tile(Ondevice.TILE_RUNNING, 10);

    home.newIntent(new Intent().putExtra("ondevice_pause", true));
    deliver();
    tile(Ondevice.TILE_PAUSED, 10);

    home.newIntent(new Intent().putExtra("ondevice_dump", dump.getPath()).putExtra("ondevice_start", true));
    deliver();
    Job job = Ondevice.cardJob(home.get(), new Game(Profile.first().titleId, "", dump.getPath(),
        AppStorage.pack(app, Profile.first().titleId).getPath()));
    assertNotNull(job);
    assertFalse(Pack.read(PackServiceTest.await(job.file, "done", 90).pack()).simulated);

    // The game is listed: its tile plays the pack (its code; shaders build as it plays) on the runtime.
    View tile = null;
    for (int i = 0; i < 50 && tile == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (!Game.load(app).isEmpty()) tile = HomeAddGameTest.find(home.get().getWindow().getDecorView(), Game.load(app).get(0).name);
    }
    while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
    tile.performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent play = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(job.pack().getPath(), play.getStringExtra("pack"));
    ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, play).setup();
    SurfaceView view = (SurfaceView) game.get().rootView().getChildAt(0);
    for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
      cb.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
    GameActivityTest.await(() -> GameActivityTest.log(game.get()).contains("[nxhost] game running"));
    game.get().finish();
    game.pause().stop().destroy();
    GameActivityTest.awaitEnd();
  }

  @Test public void aFailingStepEndsInTheFailureCard() throws Exception {
    File dump = dump();
    // The game code is cut off: its NSO header names a text segment past the file's end.
    byte[] nso = Files.readAllBytes(new File(dump, "base/exefs/main").toPath());
    nso[0x61] = 0x10;
    Files.write(new File(dump, "base/exefs/main").toPath(), nso);
    home(dump);
    deliver();
    tile(Ondevice.TILE_FAILED, 60);
    String text = Ondevice.progressLine();
    assertTrue(text, text.startsWith(Job.stepText(Job.REWRITE) + " stopped."));
  }
}
