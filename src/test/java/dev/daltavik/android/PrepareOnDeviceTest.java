package dev.daltavik.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** A prepare on the device from the home screen, driven by its adb extras, through PackService. */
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
    synchronized (PackEngine.ENV) { PackEngine.ENV.put("NX_FAKE_RATE", "1000000"); }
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
    synchronized (PackEngine.ENV) { PackEngine.ENV.remove("NX_FAKE_RATE"); PackEngine.ENV.remove("NX_FAKE_FAIL"); }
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

  @Test public void aPrepareRunsToASimulatedPackAndPausesAndGoesOn() throws Exception {
    File dump = dump();
    ActivityController<MainActivity> home = home(dump);
    deliver();
    tile(Ondevice.TILE_RUNNING, 10);

    home.newIntent(new Intent().putExtra("ondevice_pause", true));
    deliver();
    tile(Ondevice.TILE_PAUSED, 10);

    home.newIntent(new Intent().putExtra("ondevice_dump", dump.getPath()).putExtra("ondevice_start", true));
    deliver();
    tile(Ondevice.TILE_DONE, 90);
    Job job = Ondevice.cardJob(home.get(), new Game(Profile.first().titleId, "", dump.getPath(),
        AppStorage.pack(app, Profile.first().titleId).getPath()));
    assertNotNull(job);
    assertTrue(Pack.read(job.pack()).simulated);
  }

  @Test public void aFailingStepEndsInTheFailureCard() throws Exception {
    synchronized (PackEngine.ENV) { PackEngine.ENV.put("NX_FAKE_FAIL", "pack_android.py"); }
    home(dump());
    deliver();
    tile(Ondevice.TILE_FAILED, 60);
    String text = Ondevice.progressLine();
    assertTrue(text, text.startsWith(Job.stepText(Job.REWRITE) + " stopped."));
  }
}
