/*
 * Builds a title's files on disk: a dump folder with exefs and romfs, and a pack zip with a
 * pack.tsv and a key. The pack is imported with HokkaidoBridge, a preference routes the title to
 * the native engine, and the tests then drive the front end's MainActivity. One test plays a game
 * stored in preferences, one checks the all-files access prompt and that its Cancel is remembered,
 * and one picks a folder through the document tree and plays from the games it lists. A game has
 * started when the activity launches GameActivity with the title id.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.daltavik.android.GameActivity;
import dev.daltavik.android.HokkaidoBridge;
import dev.daltavik.android.HomeListTest;
import dev.daltavik.android.NspReadTest;
import dev.lichii.android.R;
import kotlinx.serialization.json.Json;
import org.galsatia.yuzu_emu.model.DirectoryType;
import org.galsatia.yuzu_emu.model.Game;
import org.galsatia.yuzu_emu.model.GameDir;
import org.galsatia.yuzu_emu.ui.GamesFragment;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Tapping a game routed to the native engine checks it with HokkaidoBridge and plays its prepared pack; a picked games folder lists its games. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class PlayFromGamesListTest {
    /**
     * Each test gets fresh folders and files, which are removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A dump folder of 0400486024DEC000: base/ with exefs/main, main.npdm and a RomFS. */
    private static File dump(File dump) throws Exception {
        File exefs = new File(dump, "base/exefs");
        exefs.mkdirs();
        // The npdm is 0xa0 bytes long, with "META" at its start, "ACI0" at 0x80 and the title id
        // at 0x90.
        byte[] npdm = new byte[0xa0];
        npdm[0] = 'M'; npdm[1] = 'E'; npdm[2] = 'T'; npdm[3] = 'A';
        npdm[0x70] = (byte) 0x80; npdm[0x74] = 0x20;
        npdm[0x80] = 'A'; npdm[0x81] = 'C'; npdm[0x82] = 'I'; npdm[0x83] = '0';
        long id = Long.parseUnsignedLong("0400486024DEC000", 16);
        // The id is written low byte first: for 0x0400486024DEC000, offset 0x90 gets 0x00, 0x91
        // gets 0xC0, 0x92 gets 0xDE, and so on up to 0x97, which gets 0x04.
        for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
        Files.write(new File(exefs, "main.npdm").toPath(), npdm);
        // main holds only the four bytes "NSO0"; data.arc below is sixteen zero bytes, so the
        // romfs folder is not empty.
        Files.write(new File(exefs, "main").toPath(), new byte[]{'N', 'S', 'O', '0'});
        new File(dump, "base/romfs").mkdirs();
        Files.write(new File(dump, "base/romfs/data.arc").toPath(), new byte[16]);
        return dump;
    }

    private File packZip() throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.tsv"));
            // Each pack.tsv line is a key and a value separated by a tab; title_id matches the
            // dump's npdm, and romfs points at base/romfs.
            out.write(("format\t1\ntarget\tandroid\ntitle_id\t0400486024DEC000\nname\tTest game\nversion\t0\n"
                    + "modules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n").getBytes(StandardCharsets.UTF_8));
            // The zip's second entry is a 32-byte main.android.key.
            out.putNextEntry(new ZipEntry("main.android.key"));
            out.write(new byte[32]);
        }
        return zip;
    }

    @Test
    public void preparedGamePlaysInTheRunner() throws Exception {
        File dump = dump(tmp.newFolder("game"));
        // The test takes a null result from importPack as a successful import.
        assertNull(HokkaidoBridge.importPack(app, packZip(), "0400486024DEC000", null));
        // The program id is given in decimal: 288309953924349952 is 0x0400486024DEC000.
        Game game = new Game("Test game", Uri.fromFile(dump).toString(), "288309953924349952", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("Games", Collections.singleton(Json.Default.encodeToString(Game.Companion.serializer(), game)))
                .putString("game_engine_400486024DEC000", "NATIVE").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = ((GamesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment()).getBinding().gridGames;
        // An exact measure and layout makes the grid bind its items, so a holder exists at
        // position 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertStartedInTheRunner(activity);
    }

    private static void assertStartedInTheRunner(MainActivity activity) throws Exception {
        Intent started = null;
        // Polls for up to 300 rounds: each round sleeps 10 ms, idles the main looper and takes the
        // next started activity, stopping at the first one found.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null ? null : d.findViewById(R.id.alertTitle);
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        // When no runner started, the failure message carries the latest dialog's title and
        // message, so any dialog shown instead appears in the report; a null start fails here
        // before the next line reads its extra.
        assertEquals((title == null ? "" : title.getText()) + " / " + (message == null ? "" : message.getText()),
                GameActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
        assertEquals("0400486024DEC000", started.getStringExtra("title_id"));
    }

    /** Without all-files access a games list with a folder asks for it: Allow opens the system's screen for this app; Cancel is remembered. */
    @Test @Config(shadows = HomeListTest.Access.class)
    public void theGamesListAsksForAllFilesAccess() throws Exception {
        // A saved games folder gives the list a folder, and that is when it asks for access.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("GameDirs", Collections.singleton(
                Json.Default.encodeToString(GameDir.Companion.serializer(), new GameDir("file:///sdcard/Games", false, DirectoryType.GAME)))).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Allow must start the system screen for this package's all-files access.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // A second launch shows the prompt again, and this time Cancel is pressed on it.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A third launch shows no newer dialog, so the latest dialog is still the cancelled one.
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFolderPickedAsATreeListsItsPackageAndDumpAndPlaysThroughTheLaunchDialog() throws Exception {
        // The picked folder as the device shows it: primary:<name> is /storage/emulated/0/<name>.
        String name = "Games-" + System.nanoTime();
        // The nanoTime suffix gives each run a folder of its own under /storage/emulated/0.
        File folder = new File("/storage/emulated/0/" + name);
        try {
            folder.mkdirs();
            // An .nsp for a second title sits beside the dump, so two games should be listed.
            Files.write(new File(folder, "Other game.nsp").toPath(), NspReadTest.nsp(0x0100000000010000L, 0x80));
            File dump = dump(new File(folder, "Test game"));
            assertNull(HokkaidoBridge.importPack(app, packZip(), "0400486024DEC000", null));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("game_engine_400486024DEC000", "NATIVE").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            HomeBarTest.find(activity.getWindow().getDecorView(), app.getString(R.string.home_add_game)).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The tree URI names the folder as primary:<name>, with the colon encoded as %3A.
            Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A" + name);
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
            // Clearing the started activities here leaves only the runner's start for the final
            // check to find.
            shadowOf(activity).clearNextStartedActivities();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each pass decodes every saved Game and maps its title to its program id; the wait
            // ends once two distinct titles are stored.
            Map<String, String> ids = new HashMap<>();
            LobbyBrowserTest.await(() -> {
                for (String g : PreferenceManager.getDefaultSharedPreferences(app).getStringSet("Games", Collections.emptySet())) {
                    Game game = Json.Default.decodeFromString(Game.Companion.serializer(), g);
                    ids.put(game.getTitle(), game.getProgramId());
                }
                return ids.size() == 2;
            });
            // The .nsp's id is stored in decimal, the form String.valueOf gives for a long.
            assertEquals(String.valueOf(0x0100000000010000L), ids.get("Other game"));
            assertEquals("288309953924349952", ids.get("Test game"));

            // The dump's properties start it: the launch dialog's OK, then the runner.
            RecyclerView grid = ((GamesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment()).getBinding().gridGames;
            grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1000, 1000);
            // A long press at position 1 is followed by a tap on the Play text and then the OK of
            // the launch dialog.
            grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            HomeBarTest.find(activity.getWindow().getDecorView(), app.getString(R.string.common_play)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertStartedInTheRunner(activity);
        } finally {
            // Files.walk keeps directory handles open until it is closed, hence the try; reverse
            // order deletes each entry before the directory holding it, because File.delete cannot
            // remove a directory that is not empty.
            try (var files = Files.walk(folder.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}
