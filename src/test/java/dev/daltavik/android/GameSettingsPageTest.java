package dev.daltavik.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

/** A game's settings page, opened from the home screen, shows its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class GameSettingsPageTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void theSettingsPageShowsTheGamesRows() throws Exception {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    String id = Profile.first().titleId;
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    Game game = Game.put(app, new Game(id, Profile.of(id).name, dump.getPath(),
        AppStorage.pack(app, id).getPath()));
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The tile's menu (a long press) opens the game's page.
    View tile = null;
    for (int i = 0; i < 50 && tile == null; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      tile = HomeAddGameTest.find(home.getWindow().getDecorView(), game.name);
    }
    while (!tile.isLongClickable()) tile = (View) tile.getParent();
    tile.performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    for (int row : new int[] {R.string.game_picture, R.string.common_display, R.string.common_picture_size})
      assertNotNull(Tx.s(row), HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(row)));
  }
}
