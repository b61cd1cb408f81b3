package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Another app, or a pinned shortcut, names a game: FrontendLaunch plays it, hands it to home, or says why not. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class FrontendLaunchTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final String title = Profile.first().titleId;

  @Before public void setUp() {
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
  }



  /** Jobs 13 and 12: the game page's "Add to home screen" pins a shortcut; the shortcut plays the game. */
  @Test public void aPinnedShortcutPlaysTheGame() throws Exception {
    ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
    shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    Game game = Game.put(app, new Game(title, "Test game", dump.getPath(),
        GameActivityTest.pack(AppStorage.pack(app, title)).getPath()));
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    home.manageGame(game); // the game page, as the prepare card's Manage opens it
    for (int i = 0; i < 3; i++) // the Storage tab, with a pad's R1
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
        home.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BUTTON_R1));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    View row = HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(R.string.home_add_to_home_screen));
    assertNotNull(row);
    while (!row.hasOnClickListeners()) row = (View) row.getParent();
    row.performClick();
    ShortcutInfo pinned = AdbIntentTest.await(() -> shortcuts.getPinnedShortcuts().isEmpty() ? null
        : shortcuts.getPinnedShortcuts().get(0));
    assertEquals("game-" + title, pinned.getId());

    FrontendLaunch launch = Robolectric.buildActivity(FrontendLaunch.class, pinned.getIntent()).setup().get();
    Intent play = AdbIntentTest.await(() -> shadowOf(launch).getNextStartedActivity());
    assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
    assertTrue(play.getBooleanExtra("frontend", false));
    assertEquals(dump.getPath(), play.getStringExtra("game"));
    assertEquals(game.packDir, play.getStringExtra("pack"));
  }

  /** Job 12: a file that is on no list and has no pack goes to home, which adds it. */
  @Test public void anUnlistedFileGoesHomeToBeAdded() throws Exception {
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    FrontendLaunch launch = Robolectric.buildActivity(FrontendLaunch.class,
        new Intent(app, FrontendLaunch.class).putExtra("game", dump.getPath())).setup().get();
    Intent home = AdbIntentTest.await(() -> shadowOf(launch).getNextStartedActivity());
    assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    assertEquals(dump.getPath(), home.getStringExtra("frontend_game"));

    Robolectric.buildActivity(MainActivity.class, home).setup();
    List<Game> listed = AdbIntentTest.await(() -> Game.load(app).isEmpty() ? null : Game.load(app));
    assertEquals(dump.getPath(), listed.get(0).gameDir);
  }

  /** Job 12: a title id that no listed game has: the error dialog, and nothing starts. */
  @Test public void anUnknownTitleIdIsExplained() throws Exception {
    FrontendLaunch launch = Robolectric.buildActivity(FrontendLaunch.class,
        new Intent(app, FrontendLaunch.class).putExtra("title_id", "0x" + title)).setup().get();
    AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Tx.s(R.string.err_cannot_start_the_game), shadowOf(why).getTitle().toString());
    assertTrue(shadowOf(why).getMessage().toString().contains(title));
    assertEquals(null, shadowOf(launch).getNextStartedActivity());
  }
}
