/*
 * Robolectric tests that each start a GameActivity on a temporary game folder and pack, wait until
 * its log reports the game running, then drive one service the game asks of its screen. Commands
 * go in through ctl, or the test touches the activity's views directly. Results are checked in the
 * game log, in Android shadows or in saved prefs. Setup clears static session state before each
 * launch, and teardown finishes, destroys and waits out the run so the next test starts clean.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameActivityTest.await;
import static dev.daltavik.android.GameActivityTest.ctl;
import static dev.daltavik.android.GameActivityTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The services a running game asks of its screen, each through the stand-in runtime: the text box, the
 * controller applet, rumble, the on-screen controls' touches and the statistics overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NxApp.class, shadows = PrepareOnDeviceTest.AllFiles.class)
public class GameRunServicesTest {
    /**
     * Hands each test fresh folders and deletes them after it, so no test sees another's game or
     * pack files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first profile's title id goes into the intent and is the key that Prefs.overlay is read
     * under.
     */
    private final String title = Profile.first().titleId;
    private ActivityController<GameActivity> screen;
    private GameActivity game;

    /** A real pack folder and the intent a tile's play sends (as in GameActivityTest). */
    @Before public void play() throws Exception {
        // Each game has a process of its own; the tests share one, so the session record starts afresh.
        HokkaidoInGame.set(null);
        // These ExitWatch flags are static, so whatever value the previous test's run left in them
        // would carry into this launch without the reset.
        for (String name : new String[]{"owned", "stoppedOnce"}) {
            java.lang.reflect.Field f = ExitWatch.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // The game folder needs only an empty base/romfs here, while the pack is built as
        // GameActivityTest builds it.
        File dir = tmp.newFolder(), pack = GameActivityTest.pack(tmp.newFolder());
        new File(dir, "base/romfs").mkdirs();
        Intent intent = new Intent(app, GameActivity.class).putExtra("title_id", title).putExtra("name", "Test game")
                .putExtra("game", dir.getPath()).putExtra("pack", pack.getPath());
        screen = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = screen.get();
        SurfaceView view = (SurfaceView) game.rootView().getChildAt(0);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder only keeps the registered callbacks, so surfaceCreated is called on each
        // one by hand, and the await then blocks until the log says the game runs.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        await(() -> log(game).contains("[nxhost] game running"));
    }

    @After public void leave() throws Exception {
        // Teardown ends the activity first, then waits in GameActivityTest.awaitEnd until the run
        // is over, before the next test starts.
        game.finish();
        screen.pause().stop().destroy();
        GameActivityTest.awaitEnd();
    }




    @Test public void theGamesKeyboardAsksAndGetsTheTypedText() throws Exception {
        // The text after "ask" becomes the dialog's title, as the assertion below checks.
        ctl("ask Your name");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your name", shadowOf(box).getTitle().toString());
        ((EditText) box.findViewById(android.R.id.edit)).setText("Link");
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button hands the typed text back, and the log echoes it in full.
        await(() -> log(game).contains("[nxhost] text input: Link"));
    }

    @Test public void theControllerAppletShowsOverTheGameAndAnswersItsButton() throws Exception {
        ctl("ctrl open");
        await(() -> HomeAddGameTest.find(game.rootView(), Tx.s(R.string.game_controllers)) != null);
        // The button is looked up by its label, and the log below must show that the press came
        // back as button 0.
        HomeAddGameTest.find(game.rootView(), Tx.s(R.string.game_cancel_b)).performClick();
        await(() -> HomeAddGameTest.find(game.rootView(), Tx.s(R.string.game_controllers)) == null);
        assertTrue(log(game), log(game).contains("[nxhost] controller applet button 0"));
    }

    @Test public void thePlayersRumbleDrivesThePhonesVibrator() throws Exception {
        ctl("rumble 0 0.8 0");
        android.os.Vibrator phone = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        // await polls until the vibrator's shadow reports vibrating, since the rumble reaches it
        // asynchronously.
        await(() -> shadowOf(phone).isVibrating());
    }

    @Test public void aTouchOnTheScreenReachesTheGame() throws Exception {
        View touch = game.touchControls();
        // The centre of the view is logged in size-relative form, for example 540 of a width of
        // 1080 gives 0.50.
        float x = touch.getWidth() / 2f, y = touch.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        String log = log(game);
        assertTrue(log, log.contains("[nxhost] touch pointer 0 down at 0.50 0.50"));
        assertTrue(log, log.contains("[nxhost] touch pointer 0 up at 0.50 0.50"));
    }

    /** The panel's "Edit the layout": a dragged group is saved for this screen size and handed to the game. */
    @Test public void theLayoutEditorSavesAMovedGroupAndHandsItToTheGame() throws Exception {
        TouchControls touch = game.touchControls();
        // The back press opens the panel that the find calls below search.
        game.onBackPressed();
        HomeAddGameTest.find(game.panel(), "Touch controls").performClick();
        HomeAddGameTest.find(game.panel(), "Edit the layout").performClick();
        assertTrue(touch.editing());
        // The editor's frames and tool buttons are placed as it draws.
        touch.draw(new Canvas(Bitmap.createBitmap(touch.getWidth(), touch.getHeight(), Bitmap.Config.ARGB_8888)));
        // A copy is taken because the array entry is read again after the drag as moved, and the
        // old bounds are needed to compare against it.
        RectF face = new RectF(rects(touch, "gbox")[2]);
        float y = face.centerY();
        // The face buttons, dragged to the left (the drag counts from where it passed the tap range) and let go.
        press(touch, MotionEvent.ACTION_DOWN, face.centerX(), y);
        // The drag takes two steps, half a width and then a full width, so part of it is used up
        // passing the tap range; for a width of 90 the group must still move left by more than 30.
        press(touch, MotionEvent.ACTION_MOVE, face.centerX() - face.width() / 2, y);
        press(touch, MotionEvent.ACTION_MOVE, face.centerX() - face.width(), y);
        press(touch, MotionEvent.ACTION_UP, face.centerX() - face.width(), y);
        RectF moved = rects(touch, "gbox")[2];
        assertTrue(moved.toString(), face.left - moved.left > face.width() / 3);
        String saved = null;
        // Only the entry whose key starts with group2@ is kept, and its value must start with a
        // minus sign.
        for (java.util.Map.Entry<String, ?> e : Prefs.open(app, "touch_controls").getAll().entrySet())
            if (e.getKey().startsWith("group2@")) saved = String.valueOf(e.getValue());
        assertTrue(saved, saved != null && saved.startsWith("-"));
        // The fifth tool button is the one that ends editing, as the assertion after the release
        // shows.
        RectF done = rects(touch, "tool")[4];
        press(touch, MotionEvent.ACTION_DOWN, done.centerX(), done.centerY());
        press(touch, MotionEvent.ACTION_UP, done.centerX(), done.centerY());
        assertFalse(touch.editing());
        // A press where the A button (rightmost of the four) stands now reads as A on the game's side.
        press(touch, MotionEvent.ACTION_DOWN, moved.right - 2, y);
        long[] mask = new long[32];
        // The state is read while the finger is still down, then all 32 words are ORed together,
        // so the check below needs exactly bit 0 and nothing else in any word.
        Native.touchControlsState(mask, new float[4]);
        long all = 0;
        for (long m : mask) all |= m;
        press(touch, MotionEvent.ACTION_UP, moved.right - 2, y);
        assertEquals(1, all);
    }

    /**
     * Down time and event time are the same, which is enough for the single-step presses these
     * tests send.
     */
    private static void press(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Reads a private RectF array of TouchControls by reflection, so the test can aim at the
     * laid-out frames.
     */
    private static RectF[] rects(TouchControls touch, String field) throws Exception {
        java.lang.reflect.Field f = TouchControls.class.getDeclaredField(field);
        f.setAccessible(true);
        return (RectF[]) f.get(touch);
    }

    @Test public void theStatisticsShowInTheGamesPictureUntilThePanelSwitchesThemOff() throws Exception {
        // The overlay shows from the start, and the test waits for that before switching it off.
        await(() -> log(game).contains("[nxhost] overlay slot 0 shown"));
        game.onBackPressed();
        HomeAddGameTest.find(game.panel(), "Statistics").performClick();
        // The second back press closes the panel; after that the log must show the slot cleared
        // and the saved preference must read off.
        game.onBackPressed();
        await(() -> log(game).contains("[nxhost] overlay slot 0 cleared"));
        assertFalse(Prefs.overlay(app, title));
    }
}
