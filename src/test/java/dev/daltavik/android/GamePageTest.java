package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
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
import org.robolectric.shadows.ShadowToast;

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
    PackServiceTest.bindInProcess(app);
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

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void controlRowsStoreTheGamesOwnValues() {
    page(R.string.game_performance);
    tap(home, Tx.s(R.string.common_picture_size));
    shadowOf(dialog()).clickOnItem(2); // the second size, the game's own
    idle();
    assertEquals(GameSettings.sizeOfIndex(1), Prefs.of(app).getInt("picture_size@" + id, -1));
    tap(home, Tx.s(R.string.common_display));
    shadowOf(dialog()).clickOnItem(2); // stretched, for this game only
    idle();
    tap(home, Tx.s(R.string.common_display));
    shadowOf(dialog()).clickOnItem(0); // the default: the game follows Settings again
    idle();
    assertEquals(false, Prefs.ownStretch(app, id));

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

  /** Reset forgets every value the game owns, its screen rotation too. */
  @Test public void resetForgetsTheGamesRotation() {
    page(R.string.game_game);
    tap(home, Tx.s(R.string.common_screen_rotation));
    shadowOf(dialog()).clickOnItem(2); // Automatic, for this game only
    idle();
    assertEquals(true, Prefs.ownRotationAuto(app, id));

    tap(home, Tx.s(R.string.game_reset_to_defaults));
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(false, Prefs.ownRotationAuto(app, id));
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(),
        Tx.s(R.string.game_as_in_settings, Tx.arr(R.array.arr_rotation)[0])));
  }

  /** On a phone the shipped profile names, its recommendation heads the Performance tab; Custom keeps the game's own. */
  @Test public void theShippedProfileRecommendsForAPhoneItNames() {
    Prefs.rememberGlFacts(app, Recommend.glFacts("Qualcomm", "OpenGL ES 3.2")); // what the GL probe keeps there
    page(R.string.game_performance);
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(R.string.game_recommended_for_this_phone)));
    tap(home, Tx.s(R.string.game_custom));
    assertEquals(true, Prefs.customPicked(app, id));
  }

  @Test public void theRecommendedCardKeepsCustomOnCancelAndTheWindowKeepsAdvanced() {
    Prefs.rememberGlFacts(app, Recommend.glFacts("Qualcomm", "OpenGL ES 3.2"));
    GameUpscaler.dlssMode(app, id, 1); // not the recommended upscaler
    Prefs.gameWindow(app, id, "960x540"); // no preset's window: the choice reads Advanced
    Prefs.testerRows(app, true); // which shows the window and the 3D scene apart
    page(R.string.game_performance);
    tap(home, Tx.s(R.string.game_recommended));
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // keep the changes
    idle();
    assertEquals(true, Prefs.customPicked(app, id));

    tap(home, Tx.s(R.string.game_window));
    shadowOf(dialog()).clickOnItem(0); // Docked, 1920x1080, the window of a preset
    idle();
    assertEquals(ResPresets.ADVANCED, Prefs.resolutionChoice(app, id));
  }

  @Test public void aPackWithoutALibrarySaysHowItsShadersCome() {
    page(R.string.game_performance);
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(), ShaderState.onDemandText(true)));
  }

  /** The document the page asked for with the given request code, answered with uri. */
  private void answer(int request, android.net.Uri uri) {
    answer(home, request, uri);
  }

  static void answer(MainActivity home, int request, android.net.Uri uri) {
    org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
    assertNotNull("no picker for request " + request, asked);
    assertEquals(request, asked.requestCode);
    shadowOf(home).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
    idle();
  }

  @Test public void cheatsImportAFileExportAZipAndTakeItBack() throws Exception {
    page(R.string.game_game);
    tap(home, app.getString(R.string.cheats_title)); // the master switch
    assertEquals(true, Prefs.cheats(app, id));

    tap(home, app.getString(R.string.cheats_files_title));
    shadowOf(dialog()).clickOnItem(1); // no imported file yet: 1 imports one
    android.net.Uri picked = android.net.Uri.parse("content://docs/inf-health.txt");
    shadowOf(app.getContentResolver()).registerInputStream(picked,
        new java.io.ByteArrayInputStream("[Infinite health]\n04000000 0 0\n".getBytes()));
    answer(CheatsUi.PICK_FILE, picked);
    File dir = CheatsUi.folder(app, id);
    assertEquals(1, Cheats.importedFiles(dir).size());

    tap(home, app.getString(R.string.cheats_files_title));
    shadowOf(dialog()).clickOnItem(3); // shipped, the imported file, import a file, export
    android.net.Uri made = android.net.Uri.parse("content://docs/cheats.zip");
    java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(made, zip);
    answer(CheatsUi.CREATE_ZIP, made);

    // The switch off and the file gone: the zip brings both back.
    tap(home, app.getString(R.string.cheats_title));
    assertEquals(false, Prefs.cheats(app, id));
    Cheats.remove(dir, Cheats.importedFiles(dir).get(0).getName());
    tap(home, app.getString(R.string.cheats_files_title));
    shadowOf(dialog()).clickOnItem(3); // shipped, import a file, export, import a zip
    android.net.Uri back = android.net.Uri.parse("content://docs/back.zip");
    shadowOf(app.getContentResolver()).registerInputStream(back, new java.io.ByteArrayInputStream(zip.toByteArray()));
    answer(CheatsUi.PICK_ZIP, back);
    assertEquals(1, Cheats.importedFiles(dir).size());
    assertEquals(true, Prefs.cheats(app, id));
  }

  @Test public void aModIsImportedSwitchedOffAndRemoved() throws Exception {
    page(R.string.game_game);
    tap(home, Tx.s(R.string.game_mods));
    shadowOf(dialog()).clickOnItem(0); // no pack yet: 0 imports one
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
      zip.putNextEntry(new java.util.zip.ZipEntry("Brighter/romfs/ui/title.bin"));
      zip.write(new byte[8]);
    }
    android.net.Uri picked = android.net.Uri.parse("content://docs/Brighter.zip");
    shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(bytes.toByteArray()));
    answer(ModsUi.PICK_MOD, picked);
    File root = ModsUi.root(app, id);
    assertEquals(1, Mods.list(root).size());
    String overlay = ModsUi.overlay(app, id);
    assertEquals(Mods.list(root).get(0).getPath(), overlay);

    tap(home, Tx.s(R.string.game_mods));
    shadowOf(dialog()).clickOnItem(0); // the pack
    shadowOf(dialog()).clickOnItem(0); // turn it off
    idle();
    assertEquals("", ModsUi.overlay(app, id));

    tap(home, Tx.s(R.string.game_mods));
    shadowOf(dialog()).clickOnItem(0);
    shadowOf(dialog()).clickOnItem(1); // remove
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, Mods.list(root).size());
    assertEquals(false, new File(overlay).exists());
  }

  static <T extends View> T first(View v, Class<T> kind) {
    if (kind.isInstance(v)) return kind.cast(v);
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        T f = first(((android.view.ViewGroup) v).getChildAt(i), kind);
        if (f != null) return f;
      }
    return null;
  }

  @Test public void joiningAPcHostBecomesTheCoopEnv() {
    page(R.string.game_game);
    tap(home, Tx.s(R.string.game_link_play));
    shadowOf(dialog()).clickOnItem(1); // join a PC host
    idle();
    AlertDialog join = dialog();
    first(join.getWindow().getDecorView(), android.widget.EditText.class).setText("192.168.1.20");
    join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("visit", LinkPlay.mode(app, id));
    assertEquals("DM_COOP=join:" + LinkPlayConfig.address("192.168.1.20"), LinkPlay.env(app, id).get(0));
    assertNotNull(HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(R.string.game_join_pc_host_same_wi)));
  }

  /** The Shaders row (a pack without a library: built while playing) opens a dialog that shows its text and its choices. */
  @Test public void theShadersDialogListsItsChoices() throws Exception {
    GameActivityTest.pack(new File(game.packDir));
    home.manageGame(game);
    idle();
    tap(home, Tx.s(R.string.game_shaders));
    AlertDialog shaders = dialog();
    assertTrue(shaders.getListView().isShown());
    assertEquals(3, shaders.getListView().getCount()); // while playing, build all, import
    assertNotNull(HomeAddGameTest.find(shaders.getWindow().getDecorView(), Tx.s(R.string.game_shaders_the_game_lacks_are)));
  }

  /** "Prepare shaders" (the pack lacks its library, not built while playing) starts the shader job for the dump. */
  @Test public void prepareShadersStartsTheShaderJob() throws Exception {
    GameActivityTest.pack(new File(game.packDir));
    Prefs.layerBuild(app, id, false);
    home.manageGame(game);
    idle();
    tap(home, Tx.s(R.string.common_prepare_shaders));
    assertEquals(Tx.s(R.string.home_checking_name, new File(game.gameDir).getName()), ShadowToast.getTextOfLatestToast());
  }

  @Test public void aCoverPickedFromTheTileMenuGoesToTheCropper() {
    idle();
    View tile = HomeAddGameTest.find(home.getWindow().getDecorView(), game.name);
    while (!tile.isLongClickable()) tile = (View) tile.getParent();
    tile.performLongClick();
    idle();
    shadowOf(dialog()).clickOnItem(1); // one game, nothing to move: Set cover follows Settings
    android.net.Uri image = android.net.Uri.parse("content://media/picked.png");
    answer(Covers.PICK, image);
    org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(Covers.CROP, crop.requestCode);
    assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
    assertEquals(image, crop.intent.getData());
    assertEquals(game.orderId(), crop.intent.getStringExtra("id"));
  }
}
