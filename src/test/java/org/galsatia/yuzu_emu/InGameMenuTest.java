/*
 * Drives the in-game menu of a GameActivity started the way the games list starts it: with a title
 * id, a name, a game folder and a pack folder holding a pack.tsv. Back opens the menu, and its
 * items are reached by id. Item 1 toggles pause and its title, item 4 opens the tabbed input
 * overlay, and item 5 finishes the activity. After each step the main looper is idled, so that
 * posted work has landed before the next check.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

import dev.daltavik.android.GameActivity;
import dev.lichii.android.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The front end's menu over a running game: Pause pauses it and Resume plays on, Input overlay opens the touch
 *  controls, R1 steps the tabs, Exit ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class InGameMenuTest {
    /**
     * Each test gets fresh game and pack folders, which are deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Searches depth first from v, testing a parent before its children, and returns the first
     * view the predicate accepts, or null when none does.
     */
    private static View in(View v, Predicate<View> what) {
        if (what.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = in(((ViewGroup) v).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets the drawers slide: the clock moves and the window draws. */
    private static void settle(View decor) {
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 in case
        // the decor view has not been measured.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // Ten rounds of 100 ms move the clock about one second in all, and the window is drawn
        // after each round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(c);
        }
    }

    @Test
    public void pauseResumeInputOverlayThenExit() throws Exception {
        File game = tmp.newFolder("game"), pack = tmp.newFolder("pack");
        new File(game, "base/romfs").mkdirs();
        // The pack.tsv names the same title id as the intent, a single main module, and the
        // base/romfs folder created above.
        Files.write(new File(pack, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t0400486024DEC000"
                + "\nname\tTest game\nversion\t0\nmodules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n").getBytes(StandardCharsets.UTF_8));
        Intent play = new Intent(app, GameActivity.class).putExtra("title_id", "0400486024DEC000").putExtra("name", "Test game")
                .putExtra("game", game.getPath()).putExtra("pack", pack.getPath());
        GameActivity a = Robolectric.buildActivity(GameActivity.class, play).setup().get();

        a.onBackPressed();  // Back opens the panel, here the front end's menu
        shadowOf(Looper.getMainLooper()).idle();
        // Matching on exactly five items picks out this menu; a NavigationView with any other item
        // count is passed over.
        NavigationView menu = (NavigationView) in(a.getWindow().getDecorView(),
                v -> v instanceof NavigationView && ((NavigationView) v).getMenu().size() == 5);
        // Item 1 is Pause: once the tap is handled its title reads emulation_unpause, and a second
        // tap turns it back to emulation_pause.
        menu.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.emulation_unpause), menu.getMenu().findItem(1).getTitle().toString());
        menu.getMenu().performIdentifierAction(1, 0);  // "Resume"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.emulation_pause), menu.getMenu().findItem(1).getTitle().toString());

        // "Input overlay" opens the touch-controls tab; the pad's R1 steps to the next tab.
        menu.getMenu().performIdentifierAction(4, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = (TabLayout) in(a.getWindow().getDecorView(), v -> v instanceof TabLayout);
        assertEquals("Touch controls", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // The tabs get time and frames to settle before the key event arrives.
        settle(a.getWindow().getDecorView());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Picture", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

        // Item 5 ends the game, so the activity is already finishing right after the call, with no
        // looper idle in between.
        menu.getMenu().performIdentifierAction(5, 0);
        assertTrue(a.isFinishing());
    }
}
