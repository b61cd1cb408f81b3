/*
 * Robolectric tests that drive a game's Saves, Storage and Performance pages through MainActivity,
 * tapping rows by their text and answering document pickers with registered content streams.
 * Background work is awaited by polling its busy flags and the files it writes, with the main
 * looper run between polls. Each test builds its own game from a dump made in setUp (or, for the
 * prepare test, inside app storage) and checks the files, preferences and dialogs that the taps
 * leave behind.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GamePageTest.dialog;
import static dev.daltavik.android.GamePageTest.idle;
import static dev.daltavik.android.GamePageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** A game's Saves and Storage tabs: saves restored and imported, the pack, shaders and the prepare job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class GameFilesTest {
  /**
   * Fresh per test; it holds the shared-storage "Games" folder, the export target and the folder
   * that is set as gone.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The title id of Profile.first(), used as the game id and as the suffix of each per-game
   * preference key.
   */
  private final String id = Profile.first().titleId;
  private MainActivity home;
  private Game game;

  @Before public void setUp() throws Exception {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    // Lets the activity's bindService reach a PackService running in this process.
    PackServiceTest.bindInProcess(app);
    // A dump on shared storage, where backups go beside it as folders.
    File dump = PackServiceTest.dump(tmp.newFolder("Games"));
    // The pack folder sits in app storage while the dump stays under tmp, so backups and exports
    // are written outside the app.
    game = Game.put(app, new Game(id, Profile.of(id).name, dump.getPath(), AppStorage.pack(app, id).getPath()));
    // Built after the game is stored, so the home screen lists it from the start.
    home = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void page(int tab) {
    // manageGame opens the page and idle lets it lay out; only then can tap find the tab by its
    // text.
    home.manageGame(game);
    idle();
    tap(home, Tx.s(tab));
  }

  /** Lets the main looper run until the worker's result is there. */
  private static void await(String what, BooleanSupplier done) throws Exception {
    // Wall-clock deadline, since the workers run on real threads that the Robolectric clock does
    // not drive.
    long until = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > until) throw new AssertionError("no " + what);
      // Gives the worker real time; idle() then runs the looper for 100 ms so that results posted
      // back are handled.
      Thread.sleep(50);
      idle();
    }
    // One more run after the condition holds, so callbacks queued behind the result, such as a
    // finishing dialog, are handled as well.
    idle();
  }

  private static String read(File f) {
    try {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    } catch (java.io.IOException gone) {
      // A missing or half-replaced file reads as null, so checks like "first".equals(read(slot))
      // stay false until the file is there.
      return null;
    }
  }

  private static void write(File f, String text) throws Exception {
    // The slot path is nested (slot/game.sav), so its folders must exist before writing.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test public void aSaveIsBackedUpRestoredAndImported() throws Exception {
    File slot = new File(Folders.userSave(app, game), "slot/game.sav");
    write(slot, "first");
    page(R.string.game_saves);
    tap(home, Tx.s(R.string.home_back_up_saves));
    // Waits for both a listed backup and a cleared busy flag, so the next tap does not start while
    // the backup is running.
    await("backup", () -> !SaveStore.list(SaveUi.backups(game)).isEmpty() && !SaveUi.busy(id));

    write(slot, "second");
    tap(home, Tx.s(R.string.home_restore_saves));
    // Only one backup exists here, so item 0 is that backup holding "first".
    shadowOf(dialog()).clickOnItem(0); // the one backup
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await("restore", () -> "first".equals(read(slot)) && !SaveUi.busy(id));
    // The save it replaced was backed up first.
    assertEquals(2, SaveStore.list(SaveUi.backups(game)).size());

    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      // The entry is rooted at a folder named after the title id, which is the layout the import
      // should unpack into the slot.
      out.putNextEntry(new ZipEntry(id + "/slot/game.sav")); // a zipped save folder
      out.write("imported".getBytes(StandardCharsets.UTF_8));
    }
    Uri picked = Uri.parse("content://docs/save.zip");
    shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(zip.toByteArray()));
    tap(home, Tx.s(R.string.home_import_save));
    shadowOf(dialog()).clickOnItem(0); // a zip
    // answer fails unless the activity's latest request used PICK_ZIP.
    GamePageTest.answer(home, SaveUi.PICK_ZIP, picked);
    await("import", () -> "imported".equals(read(slot)) && !SaveUi.busy(id));
  }

  @Test public void aGoneSaveFolderIsFixedFromTheTile() throws Exception {
    // Points the save folder at a path that is never created, so it reads as gone.
    Prefs.folder(app, "save_" + id, new File(tmp.getRoot(), "unplugged/save").getPath());
    // Rebuilt so the new activity starts with the stored folder preference.
    home = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    // Play meets the gone folder first and offers the fix.
    tap(home, game.name);
    String gone = Tx.s(R.string.prepare_save_folder_gone);
    await("the fix", () -> dialog() != null && dialog().isShowing()
        && HomeAddGameTest.find(dialog().getWindow().getDecorView(), gone) != null);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // use the app's save folder
    idle();
    // Accepting the fix clears the stored folder rather than replacing it, so Folders.save falls
    // back to AppStorage.save.
    assertNull(Prefs.folder(app, "save_" + id));
    assertEquals(AppStorage.save(app, id), Folders.save(app, game));
  }


  @Test public void aPackIsExportedAsAZipAndImportedBack() throws Exception {
    File live = GameActivityTest.pack(new File(game.packDir));
    File out = tmp.newFolder("exports");
    page(R.string.game_storage);
    tap(home, Tx.s(R.string.home_export_pack));
    GamePageTest.answer(home, PackUi.PICK_EXPORT,
        android.provider.DocumentsContract.buildTreeDocumentUri(DOWNLOADS, "raw:" + out.getPath()));
    await("export", () -> !PackUi.busy(id));
    File[] zips = out.listFiles((d, n) -> n.endsWith(".zip"));
    // Exactly one zip is written for one export.
    assertEquals(1, zips.length);

    // The live pack is deleted, so the final Pack.read can pass only if the import rebuilt it.
    SaveStore.deleteTree(live);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Pack exported": OK
    tap(home, Tx.s(R.string.common_import_pack));
    shadowOf(dialog()).clickOnItem(0); // a zip
    GamePageTest.answer(home, PackUi.PICK_IMPORT_ZIP,
        android.provider.DocumentsContract.buildDocumentUri(DOWNLOADS, "raw:" + zips[0].getPath()));
    await("import", () -> !PackUi.busy(id));
    assertEquals(Tx.s(R.string.prepare_pack_imported), shadowOf(dialog()).getTitle());
    assertEquals(id, Pack.read(live).titleId);
  }

  /** A shader library of this game and this app's chain: an MSVK header of format 1 and empty tables. */
  private byte[] library() {
    // Laid out little-endian: magic at 0, format 1 at 4, header size at 76; all other bytes stay
    // zero, so the tables are empty.
    java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(ShaderLibs.HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    h.putInt(0, (int) ShaderLibs.MAGIC).putInt(4, 1).putInt(76, ShaderLibs.HEADER);
    byte[] b = h.array();
    // Copies 16 bytes of the title id to offset 8, so id must be at least 16 ASCII characters or
    // arraycopy throws.
    System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, b, 8, 16);
    // These 12 characters at offset 40 reappear in the shaders/v-… folder that the import is
    // expected to create.
    System.arraycopy("35ab6d63d120".getBytes(StandardCharsets.US_ASCII), 0, b, 40, 12);
    return b;
  }

  @Test public void theShadersRowBuildsAllAndImportsALibrary() throws Exception {
    File live = GameActivityTest.pack(new File(game.packDir));
    page(R.string.game_performance);
    tap(home, Tx.s(R.string.game_shaders));
    shadowOf(dialog()).clickOnItem(1); // a dump: while playing, build all, import
    android.content.Intent build = shadowOf(app).getNextStartedService();
    // Skips services started for other reasons until the LayerService intent is found, or runs out
    // and leaves null.
    while (build != null && !LayerService.class.getName().equals(build.getComponent().getClassName()))
      build = shadowOf(app).getNextStartedService();
    assertNotNull("no shader build", build);
    assertEquals(id, build.getStringExtra(LayerService.EXTRA_GAME));

    Uri picked = Uri.parse("content://docs/dmsh_vk.lib");
    shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(library()));
    tap(home, Tx.s(R.string.game_shaders));
    shadowOf(dialog()).clickOnItem(2); // import a library
    GamePageTest.answer(home, PackUi.PICK_IMPORT_LIB, picked);
    await("library import", () -> !PackUi.busy(id));
    assertEquals(Tx.s(R.string.prepare_shader_library_imported), shadowOf(dialog()).getTitle());
    assertEquals(true, new File(live, "shaders/v-35ab6d63d120/dmsh_vk.lib").isFile());
  }

  @Test public void aPausedPrepareIsManagedFromThePreparingRow() throws Exception {
    try {
      // commit writes at once, so the flag is stored before the service and activity below are
      // created.
      Prefs.of(app).edit().putBoolean("adb_control", true).commit();
      org.robolectric.android.controller.ServiceController<PackService> service =
          Robolectric.buildService(PackService.class).create();
      // The activity's bind to PackService gets this controller's binder, so deliver can start
      // commands on the same instance.
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class),
          service.get().onBind(null));
      File root = new File(AppStorage.root(app), "dumps");
      // Makes StatFs for the dumps folder report 2,097,152 of 4,194,304 blocks free and available.
      org.robolectric.shadows.ShadowStatFs.registerStats(root, 1 << 22, 1 << 21, 1 << 21);
      File dump = PackServiceTest.dump(root);
      org.robolectric.android.controller.ActivityController<MainActivity> started = Robolectric.buildActivity(
          MainActivity.class, new android.content.Intent(app, MainActivity.class)
              .putExtra("ondevice_dump", dump.getPath()).putExtra("ondevice_start", true)).setup();
      home = started.get();
      deliver(service, 1);
      await("a running prepare", () -> Ondevice.tileState() == Ondevice.TILE_RUNNING);
      // Pausing arrives as a new intent to the running activity, which sends PackService a second
      // command, delivered with start id 2.
      started.newIntent(new android.content.Intent().putExtra("ondevice_pause", true));
      deliver(service, 2);
      await("the pause", () -> Ondevice.tileState() == Ondevice.TILE_PAUSED);
      File work = Job.read(Job.remembered(app)).dir();
      assertEquals(true, work.isDirectory());
      // The game is stored only now, pointing at the dump that was prepared inside app storage.
      game = Game.put(app, new Game(id, Profile.of(id).name, dump.getPath(), AppStorage.pack(app, id).getPath()));

      page(R.string.game_storage);
      tap(home, Tx.s(R.string.common_preparing));
      AlertDialog sheet = dialog(); // the card's Manage sheet
      tap(sheet.getWindow().getDecorView(), Tx.s(R.string.prepare_delete_working_files));
      dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      await("the delete", () -> Job.remembered(app) == null);
      assertEquals(false, work.exists());
      // Deleting the working files leaves the dump itself untouched.
      assertEquals(true, new File(dump, "base/exefs/main").isFile());
    } finally {
      // Runs even when an assertion fails, so a sheet left open by this test does not carry into
      // later tests.
      Ondevice.closeSheet();
    }
  }

  /** Hands the next intent the home screen sent PackService to the service (PrepareOnDeviceTest.deliver). */
  private void deliver(org.robolectric.android.controller.ServiceController<PackService> service, int start)
      throws Exception {
    long until = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < until) {
      idle();
      android.content.Intent sent = shadowOf(app).getNextStartedService();
      // Skips intents with no action or for other services; the first one that remains is started
      // on the controller.
      while (sent != null && (sent.getAction() == null
          || !PackService.class.getName().equals(sent.getComponent().getClassName())))
        sent = shadowOf(app).getNextStartedService();
      if (sent != null) {
        // start is the start id passed to onStartCommand, rising 1 then 2 across the two
        // deliveries.
        service.withIntent(sent).startCommand(0, start);
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the home screen sent PackService nothing");
  }

  /**
   * Authority of the downloads documents provider, used to build both the tree URI and the
   * document URI.
   */
  private static final String DOWNLOADS = "com.android.providers.downloads.documents";
}
