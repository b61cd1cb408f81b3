package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowToast;

/** Intents that reach the home screen from outside: commands from adb or other apps, and a launcher tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class AdbIntentTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final String title = Profile.first().titleId;

  @Before public void setUp() {
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
  }


  static <T> T await(Supplier<T> what) throws InterruptedException {
    long until = System.currentTimeMillis() + 10_000;
    T got;
    while ((got = what.get()) == null) {
      if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    return got;
  }

  /** With ADB control off a command is refused out loud; on, `game` + `pack` + `run` add and play. */
  @Test public void adbControlGatesTheCommands() throws Exception {
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    File pack = GameActivityTest.pack(new File(app.getFilesDir(), "packs/mine"));
    Intent command = new Intent(app, MainActivity.class).putExtra("game", dump.getPath())
        .putExtra("pack", pack.getPath()).putExtra("run", true);

    Robolectric.buildActivity(MainActivity.class, command).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(Tx.s(R.string.home_a_command_from_another_app), ShadowToast.getTextOfLatestToast());
    assertTrue(Game.load(app).isEmpty());

    Prefs.adbControl(app, true); // Settings › Help › ADB control
    MainActivity home = Robolectric.buildActivity(MainActivity.class, command).setup().get();
    assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
    // The first play explains that shaders build as the game plays; Play goes on.
    AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(Tx.s(R.string.home_shaders_build_as_you_play), shadowOf(first).getTitle().toString());
    first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent play = await(() -> shadowOf(home).getNextStartedActivity());
    assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(dump.getPath(), play.getStringExtra("game"));
  }

  /** The `release_page_sample` command shows the release page with the sample's notes. */
  @Test public void theReleasePageSampleCommandShowsThePage() {
    Prefs.adbControl(app, true);
    MainActivity home = Robolectric.buildActivity(MainActivity.class,
        new Intent(app, MainActivity.class).putExtra("release_page_sample", true)).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(),
        Tx.s(R.string.settings_version_is_available, ReleasePage.sample(home).label())));
  }

  /** Job 11: a plain launcher tap while the game's process runs goes back to the game. */
  @Test public void aLauncherTapGoesBackToTheRunningGame() throws Exception {
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    GameReturn.remember(app, title, "Test game", dump.getPath(), AppStorage.pack(app, title).getPath());
    // What the game's process recorded as it started, and the process as Android lists it.
    Files.write(ExitWatch.record(app).toPath(), ("title=" + title + "\nstate=running\npid=4242\n")
        .getBytes(StandardCharsets.UTF_8));
    ActivityManager.RunningAppProcessInfo game =
        new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 4242, null);
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));

    MainActivity home = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class))
        .setup().get();
    Intent back = shadowOf(home).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
    assertEquals(title, back.getStringExtra("title_id"));
    assertEquals(dump.getPath(), back.getStringExtra("game"));
  }
}
