package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dev.daltavik.android.GameActivity;
import dev.lichii.android.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The front end's menu over a running game: Pause pauses it (and offers to go on), Exit ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class InGameMenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    private static NavigationView menuIn(View v) {
        if (v instanceof NavigationView && ((NavigationView) v).getMenu().size() == 5) return (NavigationView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationView found = menuIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void pauseThenExit() throws Exception {
        File game = tmp.newFolder("game"), pack = tmp.newFolder("pack");
        new File(game, "base/romfs").mkdirs();
        Files.write(new File(pack, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t0400486024DEC000"
                + "\nname\tTest game\nversion\t0\nmodules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n").getBytes(StandardCharsets.UTF_8));
        Intent play = new Intent(app, GameActivity.class).putExtra("title_id", "0400486024DEC000").putExtra("name", "Test game")
                .putExtra("game", game.getPath()).putExtra("pack", pack.getPath());
        GameActivity a = Robolectric.buildActivity(GameActivity.class, play).setup().get();

        a.onBackPressed();  // Back opens the panel, here the front end's menu
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView menu = menuIn(a.getWindow().getDecorView());
        menu.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.emulation_unpause), menu.getMenu().findItem(1).getTitle().toString());

        menu.getMenu().performIdentifierAction(5, 0);
        assertTrue(a.isFinishing());
    }
}
