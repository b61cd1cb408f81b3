package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The home screen's game list: what the add dialog, a tile's menu and a tile's dialogs do to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HomeListTest.Access.class, HomeListTest.Closing.class})
public class HomeListTest {
  /** Whether the user gave all-files access (Robolectric's Environment has no storage to ask). */
  @Implements(Environment.class)
  public static class Access extends ShadowEnvironment {
    static boolean given;
    @Implementation protected static boolean isExternalStorageManager() { return given; }
  }

  /**
   * A descriptor closes as the JDK closes it: Android's own close reads FileDescriptor's private field, which
   * this JDK does not open to Robolectric's classes.
   */
  @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
  public static class Closing {
    @Implementation protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
      if (fd != null && fd.valid()) new FileInputStream(fd).close();
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final String title = Profile.first().titleId;
  private MainActivity home;

  /** A documents provider for the files under one folder, as the system picker's are: a document's id is its path. */
  public static class Docs extends ContentProvider {
    static final String AUTHORITY = "test.docs";
    static File root;

    static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id); }
    static Uri document(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }

    private static File file(String id) { return id.isEmpty() ? root : new File(root, id); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      boolean children = "children".equals(uri.getLastPathSegment());
      MatrixCursor c = new MatrixCursor(columns);
      String id = DocumentsContract.getDocumentId(uri);
      File[] rows = children ? file(id).listFiles() : new File[] {file(id)};
      for (File f : rows) {
        String rel = root.toPath().relativize(f.toPath()).toString();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
          switch (columns[i]) {
            case "document_id": row[i] = rel; break;
            case "_display_name": row[i] = f.getName(); break;
            case "mime_type": row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                : "application/octet-stream"; break;
            case "_size": row[i] = f.isDirectory() ? null : f.length(); break;
            default: row[i] = null;
          }
        c.addRow(row);
      }
      return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before public void setUp() throws Exception {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    Docs.root = new File(app.getCacheDir(), "docs");
    Docs.root.mkdirs();
    Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
  }

  private MainActivity home() {
    return home = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs the main looper as time passes until the condition holds. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    long until = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  private View shown(String text) {
    return HomeAddGameTest.find(home.getWindow().getDecorView(), text);
  }

  private static void click(AlertDialog d, int button) {
    d.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }


  /** A tree or document the downloads provider hands out for a raw path. */
  private static Intent raw(File f, boolean tree) {
    String authority = "com.android.providers.downloads.documents", id = "raw:" + f.getPath();
    return new Intent().setData(tree ? DocumentsContract.buildTreeDocumentUri(authority, id)
        : DocumentsContract.buildDocumentUri(authority, id));
  }

  /** A listed dump of the title, with the given pack folder. */
  private Game listed(String name, File dump, File pack) {
    return Game.put(app, new Game(title, name, dump.getPath(), pack.getPath()));
  }

  /** The game page's Storage tab: a pad's R1, three tab steps right of Performance. */
  void storageTab() {
    for (int i = 0; i < 3; i++) {
      home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_R1));
      home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BUTTON_R1));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Taps the clickable view that holds the text. */
  private static void tap(View in, String text) {
    View v = HomeAddGameTest.find(in, text);
    assertNotNull(text, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private void tap(String text) {
    tap(home.getWindow().getDecorView(), text);
  }

  private void longPress(String text) {
    View v = shown(text);
    while (!v.isLongClickable()) v = (View) v.getParent();
    v.performLongClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Picks the item of the latest list dialog that reads so. */
  private static void item(String text) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    CharSequence[] items = shadowOf(d).getItems();
    for (int i = 0; i < items.length; i++)
      if (text.contentEquals(items[i])) {
        shadowOf(d).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return;
      }
    throw new AssertionError(text + " not in " + java.util.Arrays.toString(items));
  }

  /** Hands the picker that the home screen just opened its result. */
  private void picked(String action, Intent result) {
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(action, pick.intent.getAction());
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, result);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Job 2: "+", "a NUP file": the .nsp is listed where it is. */
  @Test public void aPickedNspIsListedInPlace() throws Exception {
    Access.given = true;
    File nsp = new File(app.getFilesDir(), "games/game.nsp");
    nsp.getParentFile().mkdirs();
    Files.write(nsp.toPath(), NspReadTest.nsp(0x80));
    home();
    tap(Tx.s(R.string.home_add_game));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // a NUP file
    picked(Intent.ACTION_OPEN_DOCUMENT, raw(nsp, false));
    await(() -> shown(Profile.of(title).name) != null);
    assertEquals(nsp.getPath(), Game.load(app).get(0).gameDir);
  }

  /**
   * Job 2 without all-files access: "a NUP or NSP file" is used in place through its grant; its tile needs no
   * access, and (without a pack) offers to pick one.
   */
  @Test public void aNupPickedWithoutAccessIsUsedInPlace() throws Exception {
    Access.given = false;
    Files.write(new File(Docs.root, "game.nsp").toPath(), NspReadTest.nsp(0x80));
    home();
    tap(Tx.s(R.string.home_add_game));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // a NUP or NSP file
    picked(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Docs.document("game.nsp")));
    String name = Profile.of(title).name;
    await(() -> shown(name) != null);
    Game listed = Game.load(app).get(0);
    assertEquals(Docs.document("game.nsp").toString(), PickedNup.uriOf(app, new File(listed.gameDir)));

    tap(name);
    assertEquals(Tx.s(R.string.home_the_pack_cannot_start_this),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  /** Job 4: a listed dump without a pack; its tile offers "Pick pack folder", and the picked one is used. */
  @Test public void aPickedPackFolderServesAListedDump() throws Exception {
    Access.given = true;
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    File pack = GameActivityTest.pack(new File(app.getFilesDir(), "packs/mine"));
    listed("Test game", dump, AppStorage.pack(app, title));
    home();
    await(() -> shown("Test game") != null);
    tap("Test game");
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // Pick pack folder
    picked(Intent.ACTION_OPEN_DOCUMENT_TREE, raw(pack, true));
    assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
    assertEquals(pack.getPath(), Folders.pickedPack(app, title));
  }

  /** Job 3: no all-files access: "+", "a dump folder copied into the app", the tree is copied and listed. */
  @Test public void aDumpFolderIsCopiedIntoTheApp() throws Exception {
    Access.given = false;
    File dump = PackServiceTest.dump(Docs.root);
    Uri tree = Docs.tree(dump.getName());
    home();
    tap(Tx.s(R.string.home_add_game));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // a dump folder copied into the app
    picked(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree));
    File copy = new File(CopyPlan.games(AppStorage.root(app)), dump.getName());
    await(() -> !Game.load(app).isEmpty());
    assertEquals(copy.getPath(), Game.load(app).get(0).gameDir);
    assertTrue(new File(copy, "base/exefs/main.npdm").isFile());
  }

  /** Job 29: a tile's "Delete game" takes the entry off the list and deletes the app's copy of the game. */
  @Test public void deleteGameRemovesTheEntryAndTheCopy() throws Exception {
    Access.given = true;
    File copy = PackServiceTest.dump(CopyPlan.games(AppStorage.root(app)));
    listed("Test game", copy, GameActivityTest.pack(AppStorage.pack(app, title)));
    home();
    await(() -> shown("Test game") != null);
    longPress("Test game");
    item(Tx.s(R.string.home_delete_game_menu));
    await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
        && Tx.s(R.string.common_remove).contentEquals(
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(Game.load(app).isEmpty());
    AlertDialog removing = ShadowAlertDialog.getLatestAlertDialog();
    await(() -> !removing.isShowing());
    assertFalse(copy.exists());
  }

  /** Job 36: the tile menu renames a game and takes the name back; "Move" then a tap on another tile reorders. */
  @Test public void theTileMenuRenamesAndMoves() throws Exception {
    Access.given = true;
    File dumps = new File(app.getFilesDir(), "dumps");
    Game a = listed("Game A", PackServiceTest.dump(new File(dumps, "a")), GameActivityTest.pack(new File(dumps, "pa")));
    File other = PackServiceTest.dump(new File(dumps, "b"));
    byte[] nso = new byte[0x100];
    nso[0] = 'N'; nso[1] = 'S'; nso[2] = 'O'; nso[3] = '0'; nso[0x40] = 1; // another build
    Files.write(new File(other, "base/exefs/main").toPath(), nso);
    Game b = listed("Game B", other, GameActivityTest.pack(new File(dumps, "pb")));
    home();
    await(() -> shown("Game A") != null && shown("Game B") != null);

    // A finger on a tile selects it (it lifts above the row).
    View touched = shown("Game B");
    while (!touched.isLongClickable()) touched = (View) touched.getParent();
    touched.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
    touched.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
    assertTrue(touched.isSelected());

    longPress("Game A");
    item(Tx.s(R.string.home_rename_game));
    AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
    ((android.widget.EditText) shadowOf(rename).getView()).setText("My game");
    click(rename, AlertDialog.BUTTON_POSITIVE);
    await(() -> shown("My game") != null);
    longPress("My game");
    item(Tx.s(R.string.home_reset_name));
    await(() -> shown("Game A") != null);

    java.util.List<String> before = Prefs.gameOrder(app);
    longPress("Game A");
    item(Tx.s(R.string.home_move_game));
    tap("Game B"); // where it should go
    tap("Game A"); // put it down
    assertNull(shadowOf(home).getNextStartedActivity());
    java.util.List<String> order = Prefs.gameOrder(app);
    assertEquals(before + " -> " + order, java.util.Arrays.asList(b.orderId(), a.orderId()), order);
  }

  /** Job 37: a dump that moved: its tile says the file is gone, "Pick it again" points the entry at the new place. */
  @Test public void aMovedDumpIsPickedAgain() throws Exception {
    Access.given = true;
    File moved = PackServiceTest.dump(new File(app.getFilesDir(), "moved"));
    listed("Test game", new File(app.getFilesDir(), "old/game"), GameActivityTest.pack(AppStorage.pack(app, title)));
    home();
    await(() -> shown("Test game") != null);
    tap("Test game");
    AlertDialog gone = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Tx.s(R.string.home_game_file_gone), shadowOf(gone).getTitle().toString());
    click(gone, AlertDialog.BUTTON_POSITIVE); // Pick it again
    picked(Intent.ACTION_OPEN_DOCUMENT_TREE, raw(moved, true));
    await(() -> moved.getPath().equals(Game.load(app).get(0).gameDir));
    assertEquals(1, Game.load(app).size());
  }

  /** Job 37: a folder that holds no game, picked again for a moved dump, is refused; the entry keeps its file. */
  @Test public void aFolderWithoutTheGameIsNotLinked() throws Exception {
    Access.given = true;
    File empty = new File(app.getFilesDir(), "empty");
    empty.mkdirs();
    File old = new File(app.getFilesDir(), "old/game");
    listed("Test game", old, GameActivityTest.pack(AppStorage.pack(app, title)));
    home();
    await(() -> shown("Test game") != null);
    tap("Test game");
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Pick it again
    picked(Intent.ACTION_OPEN_DOCUMENT_TREE, raw(empty, true));
    await(() -> GameFile.relinkProblem(title, "Test game", null, "empty")
        .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    assertEquals(old.getPath(), Game.load(app).get(0).gameDir);
  }

  /** Job 37 for a NUP used in place: its document is gone; "Pick it again" re-points the same entry. */
  @Test public void aGoneNupIsPickedAgainInPlace() throws Exception {
    Access.given = false;
    File old = new File(Docs.root, "old.nsp"), now = new File(Docs.root, "game.nsp");
    Files.write(old.toPath(), NspReadTest.nsp(0x80));
    File stale = PickedNup.picked(app, Docs.document(old.getName()));
    listed("Test game", stale, AppStorage.pack(app, title));
    Files.move(old.toPath(), now.toPath());
    home();
    await(() -> shown("Test game") != null);
    tap("Test game");
    AlertDialog gone = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Tx.s(R.string.home_game_file_gone), shadowOf(gone).getTitle().toString());
    click(gone, AlertDialog.BUTTON_POSITIVE); // Pick it again
    picked(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Docs.document(now.getName())));
    await(() -> Docs.document(now.getName()).toString().equals(
        PickedNup.uriOf(app, new File(Game.load(app).get(0).gameDir))));
    assertEquals(1, Game.load(app).size());
  }

  /** Job 25: the game page's Storage tab, "Folders", the pack row's Pick: the picked pack is the game's. */
  @Test public void theFoldersSheetSetsThePackFolder() throws Exception {
    Access.given = true;
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    File pack = GameActivityTest.pack(new File(app.getFilesDir(), "packs/mine"));
    Game g = listed("Test game", dump, AppStorage.pack(app, title));
    home();
    home.manageGame(g); // the game page, as the prepare card's Manage opens it
    storageTab();
    tap(Tx.s(R.string.common_folders));
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    View packRow = HomeAddGameTest.find(sheet, Tx.s(R.string.prepare_pack_and_shader_folder_pack));
    assertNotNull(packRow);
    tap((View) packRow.getParent(), Tx.s(R.string.prepare_pick));
    picked(Intent.ACTION_OPEN_DOCUMENT_TREE, raw(pack, true));
    assertEquals(pack.getPath(), Game.load(app).get(0).packDir);
    assertEquals(pack.getPath(), Folders.pickedPack(app, title));
  }

  /**
   * Job 38: a dump whose program 1 is the title this app plays, listed under its base program's id; the game page's
   * "Switch 2 Edition" switch makes the tile's Play start program 1 with its own pack. (The tree's one profile
   * stands for the edition; the base id is made up.)
   */
  @Test public void theEditionSwitchPlaysProgramOne() throws Exception {
    Access.given = true;
    String base = "0100000000010000";
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    File program1 = new File(dump, "base/program/1/exefs");
    program1.mkdirs();
    Files.copy(new File(dump, "base/exefs/main.npdm").toPath(), new File(program1, "main.npdm").toPath());
    byte[] npdm = Files.readAllBytes(new File(dump, "base/exefs/main.npdm").toPath());
    long id = Long.parseUnsignedLong(base, 16);
    for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
    Files.write(new File(dump, "base/exefs/main.npdm").toPath(), npdm);
    File edition = GameActivityTest.pack(AppStorage.pack(app, title));
    Game g = Game.put(app, new Game(base, "Base game", dump.getPath(),
        new File(app.getFilesDir(), "packs/base").getPath()));
    home();
    home.manageGame(g); // the game page, as the prepare card's Manage opens it
    tap(Tx.s(R.string.game_switch_2_edition));
    assertTrue(Edition.on(app, base));

    home(); // home again
    await(() -> shown("Base game") != null);
    tap("Base game");
    AlertDialog first = AdbIntentTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && Tx.s(R.string.home_shaders_build_as_you_play).equals(
            String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()))
        ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    click(first, AlertDialog.BUTTON_POSITIVE);
    Intent play = shadowOf(home).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(title, play.getStringExtra("title_id"));
    assertEquals(edition.getPath(), play.getStringExtra("pack"));
    assertEquals(dump.getPath(), play.getStringExtra("game"));
  }

}
