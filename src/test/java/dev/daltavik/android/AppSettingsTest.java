package dev.daltavik.android;

import static dev.daltavik.android.HomeAddGameTest.find;
import static dev.daltavik.android.UsersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.LocaleManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

/** The app-wide settings page, opened with the home screen's settings button: its rows reach their prefs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class AppSettingsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Rows that store a choice or a switch: language, theme, home layout, background, keep screen on, a default. */
  @Test public void rowsStoreTheirChoices() {
    MainActivity home = settings();
    choose(home, R.string.settings_language_title, 1 + Arrays.asList(Languages.LIST).indexOf(lang("de")));
    assertEquals("de", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
    choose(home, R.string.settings_theme, 2);
    assertEquals(2, Prefs.theme(app));
    assertEquals(UiModeManager.MODE_NIGHT_YES,
        shadowOf(app.getSystemService(UiModeManager.class)).getApplicationNightMode());
    choose(home, R.string.settings_home_layout, 1);
    assertEquals(1, HomeLayout.mode(app));
    choose(home, R.string.settings_background, 1);
    assertEquals(1, Prefs.background(app));

    assertTrue(Prefs.keepScreenPreparing(app));
    row(home, Tx.s(R.string.settings_keep_the_screen_on_while)).performClick();
    assertFalse(Prefs.keepScreenPreparing(app));
    // The defaults for all games open under their heading.
    row(home, Tx.s(R.string.common_defaults_for_all_games)).performClick();
    idle();
    row(home, Tx.s(R.string.common_use_fast_cores)).performClick();
    assertTrue(Prefs.pinThreads(app));
  }

  /** "Player 1" stores the connected pad the game puts first; "Time of day" stores the picked date and time. */
  @Test public void playerOneAndTimeOfDayAreStored() {
    InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Test pad");
    ReflectionHelpers.setField(pad, "mId", 7);
    ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD);
    ReflectionHelpers.setField(pad, "mDescriptor", "pad-7");
    shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
    MainActivity home = settings();
    choose(home, R.string.game_player_1, 1);
    assertEquals("pad-7", Prefs.padFirst(app));
    assertNotNull(find(home.getWindow().getDecorView(), "Test pad"));

    choose(home, R.string.common_time_of_day, 0);
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    date.updateDate(2030, 0, 15);
    date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    idle();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    time.updateTime(9, 30);
    time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("2030-01-15T09:30", Prefs.timeOverride(app));
    assertNotNull(find(home.getWindow().getDecorView(), "2030-01-15 09:30"));
  }

  /** "My picture" (request 7) and "My sound" (request 8) come back through the picker. */
  @Test public void pickedPictureAndSoundAreUsed() throws Exception {
    MainActivity home = settings();
    choose(home, R.string.settings_background, 2);
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals("image/*", pick.intent.getType());
    File png = new File(app.getCacheDir(), "wall.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    idle();
    assertEquals(2, Prefs.background(app));
    assertTrue(UiLook.backgroundFile(app).length() > 0);

    row(home, Tx.s(R.string.settings_my_sound)).performClick();
    pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals("audio/*", pick.intent.getType());
    File ogg = new File(app.getCacheDir(), "tick.ogg");
    Files.write(ogg.toPath(), new byte[] {'O', 'g', 'g', 'S', 0, 2, 0, 0});
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ogg)));
    idle();
    assertEquals(8, UiSound.custom(app).length());
    assertNotNull(find(home.getWindow().getDecorView(), Tx.s(R.string.settings_your_sound)));
  }

  /** A still tap on the background between the cards pops a banana, counted in About. */
  @Test public void aPoppedBananaIsCounted() {
    MainActivity home = settings();
    ViewGroup scroll = page(home);
    // Down the page's left margin, until one tap lands on a banana.
    for (int y = 0; y < scroll.getHeight() && Prefs.bananasPopped(app) == 0; y += 8) {
      long t = SystemClock.uptimeMillis();
      scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3, y, 0));
      scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 3, y, 0));
    }
    assertEquals(1, Prefs.bananasPopped(app));
    assertNotNull(find(home.getWindow().getDecorView(), "Bananas Popped: 1"));
  }

  /** "Tester settings" shows the tester rows; one of them puts the demo tiles on the home screen. */
  @Test public void testerSettingsOfferTheDemoTiles() {
    MainActivity home = settings();
    assertEquals(null, find(home.getWindow().getDecorView(), "Demo tiles"));
    row(home, Tx.s(R.string.settings_tester_settings)).performClick();
    idle();
    assertTrue(Prefs.testerRows(app));
    row(home, "Demo tiles").performClick();
    assertTrue(Prefs.demoGames(app));
    home.onBackPressed();
    idle();
    assertNotNull(find(home.getWindow().getDecorView(), "Mario Kart World"));
  }

  /** "ADB control" asks before it turns on, and turns on when the user agrees. */
  @Test public void adbControlAsksFirst() {
    MainActivity home = settings();
    row(home, Tx.s(R.string.settings_adb_control_debug)).performClick();
    idle();
    assertFalse(Prefs.adbControl(app));
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Tx.s(R.string.settings_turn_adb_control_on), shadowOf(ask).getTitle().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(Prefs.adbControl(app));
  }

  /** A picked frame-rate cap and the overlay switched off show on their rows at once. */
  @Test public void rowsShowWhatWasChosen() {
    MainActivity home = settings();
    row(home, Tx.s(R.string.common_defaults_for_all_games)).performClick();
    idle();
    choose(home, R.string.common_frame_rate_cap, 1);
    assertNotNull(find(home.getWindow().getDecorView(), MainActivity.capLabel(Prefs.FPS_CAPS[0])));
    GamePageTest.first(row(home, Tx.s(R.string.settings_overlay)), android.widget.Switch.class).performClick(); // on by default
    idle();
    assertNotNull(find(row(home, Tx.s(R.string.settings_overlay)), Tx.s(R.string.game_off)));
  }

  /** The dock's wiki button and the "Player wiki" row open the wiki in a browser. */
  @Test public void wikiOpensInTheBrowser() {
    MainActivity home = home();
    find(home.getWindow().getDecorView(), Tx.s(R.string.settings_player_wiki)).performClick();
    Intent shown = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, shown.getAction());
    assertEquals("https", shown.getData().getScheme());
    find(home.getWindow().getDecorView(), Tx.s(R.string.home_settings)).performClick();
    idle();
    row(home, Tx.s(R.string.settings_player_wiki)).performClick();
    shown = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, shown.getAction());
    assertEquals("https", shown.getData().getScheme());
  }

  /** The page's scroll view, laid over the banana background. */
  private static ViewGroup page(MainActivity home) {
    ViewGroup root = (ViewGroup) home.findViewById(android.R.id.content);
    ViewGroup frame = (ViewGroup) root.getChildAt(0);
    return (ViewGroup) frame.getChildAt(1);
  }

  private static Languages.Lang lang(String tag) {
    for (Languages.Lang l : Languages.LIST) if (l.tag.equals(tag)) return l;
    throw new AssertionError(tag);
  }

  /** Taps the row and picks an item of the choice list it opens. */
  private static void choose(MainActivity home, int title, int item) {
    row(home, Tx.s(title)).performClick();
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(list).clickOnItem(item);
    idle();
  }

  private MainActivity home() {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The home screen, then its settings button. */
  private MainActivity settings() {
    MainActivity home = home();
    find(home.getWindow().getDecorView(), Tx.s(R.string.home_settings)).performClick();
    idle();
    return home;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }
}
