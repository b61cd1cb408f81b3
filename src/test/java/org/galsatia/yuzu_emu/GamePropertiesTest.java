/*
 * Drives the real front end under Robolectric from the games grid into GamePropertiesFragment and
 * checks what each properties row changes: stored preferences, files on disk, dialogs, toasts or
 * pinned shortcuts. Every test first calls properties(), which seeds the library with the one game
 * field, starts MainActivity, long-presses the grid's only row and returns the fragment it
 * navigated to. The tests then find a row by its label with row(), click it, and answer any
 * document picker through shadowOf(activity).receiveResult. Work that finishes later is waited for
 * by idling the main looper in a bounded loop or through LobbyBrowserTest.await before asserting.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.lichii.android.R;
import kotlinx.serialization.json.Json;
import org.galsatia.yuzu_emu.activities.EmulationActivity;
import org.galsatia.yuzu_emu.fragments.GamePropertiesFragment;
import org.galsatia.yuzu_emu.model.Game;
import org.galsatia.yuzu_emu.ui.GamesFragment;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.galsatia.yuzu_emu.utils.GameEngine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** From the games list to a game's properties: its engine is chosen there, its runner options set, a pack imported, saves exported, imported back and deleted and a shortcut pinned. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class GamePropertiesTest {
    /**
     * Gives each test fresh files for the zips it builds; JUnit deletes them after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A supported title (decimal program id of 0400486024DEC000) whose dump the app cannot reach. */
    private final Game game = new Game("Test game", "content://elsewhere/game.nsp", "288309953924349952", "");
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by properties(), so a test must call that before it uses the activity's pickers.
     */
    private MainActivity activity;

    /**
     * Runs every task queued on the paused main looper, so navigation, dialog clicks and posted
     * results have landed before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the front end with the game in its library and holds the game's row. */
    private GamePropertiesFragment properties() {
        // commit() writes synchronously, so the library holds exactly one JSON-encoded game before
        // MainActivity starts, which puts that game at adapter position 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("Games", Collections.singleton(Json.Default.encodeToString(Game.Companion.serializer(), game))).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        GamesFragment games = (GamesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment();
        RecyclerView grid = games.getBinding().gridGames;
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition(0) would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Lets the navigation that the long press started finish, so the primary navigation
        // fragment is the properties screen.
        idle();
        return (GamePropertiesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Expects the fragment's root to hold, as its first child, a ViewGroup whose children are all
     * TextViews; contentEquals matches styled text too, and a missing label fails the test naming
     * that label.
     */
    private static View row(GamePropertiesFragment f, String text) {
        ViewGroup list = (ViewGroup) ((ViewGroup) f.requireView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.contentEquals(((TextView) list.getChildAt(i)).getText())) return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    @Test
    public void choosingTheNativeEngineSticksToTheGame() {
        GamePropertiesFragment f = properties();
        // The engine row is found by the label it shows while no engine has been chosen for the
        // game.
        row(f, app.getString(R.string.game_automatic)).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clicked position is the enum's ordinal, so this relies on the dialog listing the
        // choices in Choice declaration order.
        choice.getListView().performItemClick(null, GameEngine.Choice.NATIVE.ordinal(), 0);
        idle();
        // Read back through GameEngine itself, after the idle, so the stored per-game choice is
        // checked rather than the dialog's state.
        assertEquals(GameEngine.Choice.NATIVE, GameEngine.INSTANCE.choice(app, game));
        // The row shows the new choice.
        row(f, GameEngine.INSTANCE.nativeName(app, game));
    }

    @Test
    public void importedPackIsReportedDone() throws Exception {
        // Builds the smallest pack the import accepts here: a tab-separated manifest whose
        // title_id matches the game, plus one key entry.
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.tsv"));
            // One key, a tab and a value per line; title_id is the game's id in hex form.
            out.write(("format\t1\ntarget\tandroid\ntitle_id\t0400486024DEC000\nname\tTest game\nversion\t0\n"
                    + "modules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("main.android.key"));  // the rewritten code's key: the pack is finished
            out.write(new byte[32]);
        }
        GamePropertiesFragment f = properties();
        row(f, app.getString(R.string.common_import_pack)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A file: Uri lets the import read the zip from the temporary folder directly.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        String done = app.getString(R.string.banana_pack_import_done);
        // Polls up to 300 times at 10 ms, about three seconds, idling the looper each time;
        // title() returns null while no dialog or title exists, so the loop keeps waiting.
        for (int i = 0; i < 300 && !done.equals(title(ShadowDialog.getLatestDialog())); i++) {
            Thread.sleep(10);
            idle();
        }
        Dialog report = ShadowDialog.getLatestDialog();
        TextView message = report.findViewById(android.R.id.message);
        // The dialog's message is the assertion's failure text, so a failed import shows its
        // reason.
        assertEquals(String.valueOf(message.getText()), done, title(report));
    }

    /**
     * Finds an option's index by label so the test does not depend on the options' order; each
     * adapter item must be a CharSequence.
     */
    private static int item(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.contentEquals((CharSequence) list.getAdapter().getItem(i))) return i;
        throw new AssertionError("no option " + label);
    }

    @Test
    public void gameOptionsReachTheRunnersSettings() {
        GamePropertiesFragment f = properties();
        row(f, app.getString(R.string.game_game_options)).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int strong = item(list, app.getString(R.string.game_ram_saver_strong)), soft = item(list, app.getString(R.string.game_softer));
        // Both clicks toggle options on; the assertions then read what the list and the launcher
        // preferences hold afterwards.
        list.performItemClick(null, strong, 0);
        list.performItemClick(null, soft, 0);
        // The strong saver takes the plain one with it, and the list shows what is stored.
        assertTrue(list.isItemChecked(item(list, app.getString(R.string.game_ram_saver))));
        // Per-game runner options are keyed as name@title id, with the id in its hex form.
        SharedPreferences launcher = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        assertTrue(launcher.getBoolean("ram_saver@0400486024DEC000", false));
        assertTrue(launcher.getBoolean("ram_saver_strong@0400486024DEC000", false));
        // An Advanced value of the game: the runner's environment at its start.
        assertEquals("1", launcher.getString("adv:DM_VK_TEX_SOFT@0400486024DEC000", null));
    }

    @Test
    public void savesExportToAZipAndImportBack() throws Exception {
        GamePropertiesFragment f = properties();
        // The save directory comes from the game model, so the test writes where export and import
        // read.
        File save = new File(game.getSaveDir());
        save.mkdirs();
        Files.write(new File(save, "slot0.bin").toPath(), new byte[]{1, 2, 3});
        row(f, app.getString(R.string.game_saves)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File zip = tmp.newFile("saves.zip");
        // A document the picker made (a file: Uri would need java.io opened to Robolectric on this JDK).
        Uri document = Uri.parse("content://documents/saves.zip");
        // Writes from the export to this content Uri go to the temporary zip, which the test can
        // then open with ZipFile.
        shadowOf(app.getContentResolver()).registerOutputStream(document, new FileOutputStream(zip));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        assertEquals(app.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) { z.stream().forEach(e -> names.add(e.getName())); }
        // Entries are stored under the save directory's own name, as saveDirName/slot0.bin.
        assertTrue(names.toString(), names.contains(save.getName() + "/slot0.bin"));

        // Overwriting the slot with different bytes makes the final check prove the contents came
        // back from the zip.
        Files.write(new File(save, "slot0.bin").toPath(), new byte[]{9});
        row(f, app.getString(R.string.home_restore_saves)).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri backup = Uri.parse("content://documents/backup.zip");
        // Reads of the backup Uri are served from the zip exported above.
        shadowOf(app.getContentResolver()).registerInputStream(backup, new java.io.FileInputStream(zip));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(backup));
        String imported = app.getString(R.string.save_file_imported_success);
        // Waiting on the success toast orders the byte check after the import has written the
        // slot.
        LobbyBrowserTest.await(() -> imported.equals(ShadowToast.getTextOfLatestToast()));
        // The slot holds the exported bytes again, not the {9} written before the import.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(save, "slot0.bin").toPath()));
    }

    @Test
    public void deleteSavesClosesTheRunningGameAndRemovesItsSave() throws Exception {
        GamePropertiesFragment f = properties();
        // The game runs in the game process, which recorded its padded title id.
        ShadowActivityManager processes = shadowOf(app.getSystemService(ActivityManager.class));
        // Registers one running process named after the package with a :game suffix and pid 4242,
        // the one the delete must end.
        processes.setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 4242, null)));
        // The title line uses the same hex id as the launcher keys, which ties the running process
        // to this game.
        Files.write(new File(app.getFilesDir(), "last-exit.txt").toPath(), "title=0400486024DEC000\nname=Test game\n".getBytes(StandardCharsets.UTF_8));
        File save = new File(game.getSaveDir());
        save.mkdirs();
        Files.write(new File(save, "slot0.bin").toPath(), new byte[]{1});
        // A .bak sibling of the save directory is made too, so the test checks that both are
        // removed.
        Files.write(new File(save.getPath() + ".bak").toPath(), new byte[]{1});
        row(f, app.getString(R.string.game_delete_saves)).performClick();
        // Deleting must first kill the game process with pid 4242 before the save is removed.
        LobbyBrowserTest.await(() -> ShadowProcess.wasKilled(4242));
        processes.setProcesses(Collections.emptyList()); // the killed process is gone
        LobbyBrowserTest.await(() -> app.getString(R.string.game_saves_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(save.exists());
        assertFalse(new File(save.getPath() + ".bak").exists());
    }

    @Test
    public void pinnedShortcutOpensTheGame() {
        GamePropertiesFragment f = properties();
        // This row is matched by a literal label rather than a string resource.
        row(f, "Pin shortcut").performClick();
        idle();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one shortcut is pinned by the click.
        assertEquals(1, pinned.size());
        Intent open = pinned.get(0).getIntent();
        assertNotNull(open);
        assertEquals(EmulationActivity.class.getName(), open.getComponent().getClassName());
        // The shortcut's data carries the game's path, so launching it opens this game in
        // EmulationActivity.
        assertEquals(game.getPath(), String.valueOf(open.getData()));
    }

    /**
     * Returns null when there is no dialog or no title view, which lets the polling loop above
     * keep waiting instead of throwing.
     */
    private static String title(Dialog d) {
        TextView t = d == null ? null : d.findViewById(R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }
}
