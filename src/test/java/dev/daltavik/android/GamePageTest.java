package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** Rows of a game's own page (Performance and Game tabs), each reaching what it stores. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class GamePageTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final String id = Profile.first().titleId;
  private MainActivity home;
  private Game game;

  @Before public void setUp() throws Exception {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    // The prepare card binds to PackService, which runs in this process as Android would run it.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class),
        Robolectric.buildService(PackService.class).create().get().onBind(null));
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    game = Game.put(app, new Game(id, Profile.of(id).name, dump.getPath(), AppStorage.pack(app, id).getPath()));
    home = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Clicks the shown row (or button) whose text is the given one, as a finger would. */
  static void tap(MainActivity home, String text) {
    tap(home.getWindow().getDecorView(), text);
  }

  /** The same within a dialog's (or any) view tree: a button with the text, else the row holding it. */
  static void tap(View root, String text) {
    View v = clickable(root, text);
    if (v == null) v = HomeAddGameTest.find(root, text);
    assertNotNull("no " + text + " on screen", v);
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    idle();
  }

  private static View clickable(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v.isClickable() && v instanceof android.widget.TextView
        && text.contentEquals(((android.widget.TextView) v).getText())) return v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        View f = clickable(((android.view.ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    return null;
  }

  /** The game's page on one of its tabs. */
  private void page(int tab) {
    home.manageGame(game);
    idle();
    tap(home, Tx.s(tab));
  }

  static void dump(View v, String ind) {
    String t = v instanceof android.widget.TextView ? String.valueOf(((android.widget.TextView) v).getText()) : "";
    System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " click=" + v.isClickable() + " " + t);
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void controlRowsStoreTheGamesOwnValues() {
    page(R.string.game_performance);
    tap(home, Tx.s(R.string.common_picture_size));
    shadowOf(dialog()).clickOnItem(2); // the second size, the game's own
    idle();
    assertEquals(GameSettings.sizeOfIndex(1), Prefs.of(app).getInt("picture_size@" + id, -1));

    tap(home, Tx.s(R.string.game_game));
    tap(home, Tx.s(R.string.common_rumble));
    shadowOf(dialog()).clickOnItem(2); // Off, for this game only
    idle();
    assertEquals(false, Prefs.rumble(app, id));
    assertEquals(true, Prefs.ownRumble(app, id));

    tap(home, Tx.s(R.string.game_game_language));
    shadowOf(dialog()).clickOnItem(1);
    idle();
    assertEquals(GameLanguage.CODES[0], Prefs.of(app).getString("lang@" + id, null));

    tap(home, Tx.s(R.string.game_motion_sensitivity));
    AlertDialog motion = dialog();
    HomeAddGameTest.find(motion.getWindow().getDecorView(),
        Tx.s(R.string.game_default_settings_value, Prefs.MOTION_NAMES[Prefs.motionSens(app)])).performClick();
    motion.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the game's own step, unmoved
    idle();
    assertEquals(Prefs.MOTION_PCT[Prefs.motionSens(app)], Prefs.of(app).getInt("motion_pct@" + id, -1));

    tap(home, Tx.s(R.string.common_button_mapping));
    AlertDialog sheet = dialog();
    tap(sheet.getWindow().getDecorView(), Tx.s(R.string.game_switch_button, PadMap.SWITCH_NAMES[PadMap.EDIT_ORDER[0]]));
    AlertDialog capture = dialog();
    int key = android.view.KeyEvent.KEYCODE_BUTTON_Y;
    capture.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
    capture.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
    idle();
    sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(true, Prefs.ownPadMap(app, id));
    assertEquals(false, Prefs.padMap(app, id).isEmpty());
  }

  @Test public void anAdvancedSwitchOfTheGameBecomesAnEnvLine() {
    page(R.string.game_performance);
    tap(home, Tx.s(R.string.settings_advanced)); // the folded section
    tap(home, Tx.s(R.string.game_advanced_switches));
    tap(home, "On"); // the first switch, Softer textures: Auto, Off, On
    assertEquals("1", Prefs.of(app).getString("adv:DM_VK_TEX_SOFT@" + id, null));
    assertEquals(java.util.Collections.singletonList("DM_VK_TEX_SOFT=1"), AdvancedSettings.lines(app, id, null));

    tap(home, Tx.s(R.string.common_back)); // back on the game's page, which counts the switch
    tap(home, Tx.s(R.string.settings_advanced));
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.n(R.plurals.common_n_set, 1, 1)));
  }
}
