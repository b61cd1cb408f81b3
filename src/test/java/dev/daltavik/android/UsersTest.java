package dev.daltavik.android;

import static dev.daltavik.android.HomeAddGameTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The users page, from the home screen's user button: add, rename, photo, default, remove. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is decoded and scaled
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class UsersTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void aPlayerIsAddedNamedPicturedPickedAndRemoved() throws Exception {
    MainActivity home = home();
    find(home.getWindow().getDecorView(), Tx.s(R.string.common_users)).performClick();
    idle();
    // The grid's add tile makes a player and opens its page.
    find(home.getWindow().getDecorView(), Tx.s(R.string.settings_add_user)).performClick();
    idle();
    List<Users.User> users = Users.list(app);
    assertEquals(2, users.size());
    Users.User added = users.get(1);
    EditText name = field(home.getWindow().getDecorView());
    assertEquals(Tx.s(R.string.settings_new_player), name.getText().toString());
    name.setText("Sam");

    // "Choose a picture": the picked image becomes the player's face.
    row(home, Tx.s(R.string.settings_choose_a_picture)).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(UsersUi.PICK_PHOTO, pick.requestCode);
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture()));
    idle();
    assertTrue(new File(app.getFilesDir(), "users/" + added.uid + ".png").isFile());
    assertEquals("Sam", Users.list(app).get(1).name); // the typed name was kept as the picker opened

    // Back on the grid, a tap on the face makes the player the one games start with.
    home.onBackPressed();
    idle();
    find(home.getWindow().getDecorView(), "Sam").performClick();
    idle();
    assertEquals(added.uid, Users.defaultUid(app));
    assertTrue(String.join(" ", Users.env(app)).contains("DM_USER=" + added.uid));

    // The pen opens the page again, where Remove takes the player away.
    View face = find(home.getWindow().getDecorView(), "Sam");
    ((ViewGroup) face.getParent()).getChildAt(1).performClick(); // its pen
    idle();
    find(home.getWindow().getDecorView(), Tx.s(R.string.common_remove)).performClick();
    AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
    sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, Users.list(app).size());
    assertEquals(Users.FIRST, Users.defaultUid(app));
    assertFalse(new File(app.getFilesDir(), "users/" + added.uid + ".png").exists());
  }

  private MainActivity home() {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** The clickable row that holds the given title. */
  static View row(Activity a, String title) {
    View v = find(a.getWindow().getDecorView(), title);
    assertNotNull(title, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    return v;
  }

  private static EditText field(View v) {
    if (v instanceof EditText) return (EditText) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        EditText f = field(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    return null;
  }

  private Uri picture() throws Exception {
    File png = new File(app.getCacheDir(), "me.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return Uri.fromFile(png);
  }
}
