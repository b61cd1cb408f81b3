package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The home screen's own add path: "+", "a folder", the picked dump folder, then its tile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class HomeAddGameTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void aPickedDumpFolderShowsItsTile() throws Exception {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    String name = Profile.of(Profile.first().titleId).name;
    assertEquals(null, find(home.getWindow().getDecorView(), name));

    pickFolder(home, dump);

    long until = System.currentTimeMillis() + 10_000;
    View tile = null;
    while (tile == null && System.currentTimeMillis() < until) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames (and layout) run as time passes
      tile = find(home.getWindow().getDecorView(), name);
    }
    assertNotNull("no tile for " + name, tile);
    assertEquals(dump.getPath(), Game.load(app).get(0).gameDir);
  }

  /** A second dump of a listed game, answered "Replace", takes the listed entry's place. */
  @Test public void replaceRemovesTheReplacedEntry() throws Exception {
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    String id = Profile.first().titleId;
    File old = PackServiceTest.dump(new File(app.getFilesDir(), "old"));
    Game.put(app, new Game(id, "Old dump", old.getPath(), AppStorage.pack(app, id).getPath()));
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    File dump = PackServiceTest.dump(new File(app.getFilesDir(), "dumps"));
    File main = new File(dump, "base/exefs/main");
    byte[] nso = Files.readAllBytes(main.toPath());
    nso[0x40] = 1; // another build of the game
    Files.write(main.toPath(), nso);
    pickFolder(home, dump);
    AdbIntentTest.await(() -> titled(Tx.s(R.string.home_replace_name, Profile.of(id).name)))
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(1, Game.load(app).size());
    assertEquals(dump.getPath(), Game.load(app).get(0).gameDir);
  }

  /** A folder that holds the game but neither a pack nor a dump layout asks for a pack folder. */
  @Test public void aFolderWithNeitherPackNorDumpAsksForAPackFolder() throws Exception {
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    File flat = new File(app.getFilesDir(), "flat");
    Files.move(new File(PackServiceTest.dump(new File(app.getFilesDir(), "dumps")), "base").toPath(), flat.toPath());
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    pickFolder(home, flat);
    assertNotNull(AdbIntentTest.await(() -> titled(Tx.s(R.string.home_no_pack_for_this_what, "folder"))));
  }

  /** "+", "a folder", and the folder picked in the document tree picker. */
  private static void pickFolder(MainActivity home, File dump) {
    find(home.getWindow().getDecorView(), Tx.s(R.string.home_add_game)).performClick();
    AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(kinds).clickOnItem(0); // a folder
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
    // A tree whose document id is a raw path, as the downloads provider hands out.
    Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
        "com.android.providers.downloads.documents", "raw:" + dump.getPath()));
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, picked);
  }

  /** The latest dialog when it has the title, else null. */
  private static AlertDialog titled(String title) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && title.contentEquals(shadowOf(d).getTitle()) ? d : null;
  }

  /** The shown view whose text or content description is the given one. */
  static View find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (text.contentEquals(String.valueOf(v.getContentDescription()))
        || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = find(((ViewGroup) v).getChildAt(i), text);
        if (f != null) return f;
      }
    return null;
  }
}
