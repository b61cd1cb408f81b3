/*
 * Robolectric tests that drive the front end's games grid with games routed to the native engine.
 * They check each dialog by its title, the intents sent to PackService and the activities started.
 * PackService is created in this process and serves the front end's binds, and deliver hands it
 * each captured start intent with a growing start id, so every step reaches the same service
 * instance. Helpers write a minimal dump under the app's external files, import a finished pack,
 * and poll the main looper until a dialog or intent appears.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.daltavik.android.GameActivity;
import dev.daltavik.android.HokkaidoBridge;
import dev.daltavik.android.PackService;
import dev.daltavik.android.PrepareOnDeviceTest;
import dev.lichii.android.R;
import kotlinx.serialization.json.Json;
import org.galsatia.yuzu_emu.model.Game;
import org.galsatia.yuzu_emu.ui.GamesFragment;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

/** A game routed to the native engine, tapped in the games list: prepared, paused, resumed and watched; played when its prepare has nothing to build, and Home from it back to the front end; or played after the running game closes; its shaders prepared from its properties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class, shadows = PrepareOnDeviceTest.AllFiles.class)
public class BananaLauncherTest {
    /**
     * The program id in hex. It is parsed to a long for the Game records' decimal id and used as
     * is in pack and job paths.
     */
    private static final String ID = "0400486024DEC000";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service for the whole test. starts supplies its start ids: 1, 2, 3 and so on.
     */
    private ServiceController<PackService> service;
    private MainActivity activity;
    private int starts;

    @Before public void setUp() throws Exception {
        // The prepare service runs in this process; the front end's Watch binds to it as Android would.
        service = Robolectric.buildService(PackService.class).create();
        // Binds to PackService get this instance's binder, as Android would return it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class), service.get().onBind(null));
    }

    /** A dump of the title in the app's storage, with room beside it: base/ with exefs/main, main.npdm and a RomFS. */
    private File dump() throws Exception {
        File root = new File(app.getExternalFilesDir(null), "dumps");
        // Gives the dumps folder 4,194,304 blocks with 2,097,152 free and available, so space
        // queries on it report room.
        ShadowStatFs.registerStats(root, 1 << 22, 1 << 21, 1 << 21);
        File dump = new File(root, "game"), exefs = new File(dump, "base/exefs");
        exefs.mkdirs();
        // A 0xa0-byte main.npdm with "META" at 0 and "ACI0" at 0x80.
        byte[] npdm = new byte[0xa0];
        npdm[0] = 'M'; npdm[1] = 'E'; npdm[2] = 'T'; npdm[3] = 'A';
        npdm[0x70] = (byte) 0x80; npdm[0x74] = 0x20;
        npdm[0x80] = 'A'; npdm[0x81] = 'C'; npdm[0x82] = 'I'; npdm[0x83] = '0';
        long id = Long.parseUnsignedLong(ID, 16);
        // The program id is written lowest byte first at 0x90..0x97. For 0400486024DEC000 that
        // gives 00 C0 DE 24 60 48 00 04.
        for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
        Files.write(new File(exefs, "main.npdm").toPath(), npdm);
        // A 256-byte main that starts with "NSO0".
        byte[] nso = new byte[0x100];
        nso[0] = 'N'; nso[1] = 'S'; nso[2] = 'O'; nso[3] = '0';
        Files.write(new File(exefs, "main").toPath(), nso);
        // The RomFS holds one 16-byte file.
        new File(dump, "base/romfs").mkdirs();
        Files.write(new File(dump, "base/romfs/data.arc").toPath(), new byte[16]);
        return dump;
    }

    /** Starts the front end with the games in its library, each routed to the native engine. */
    private void library(Game... games) {
        Set<String> list = new LinkedHashSet<>();
        // Each game is stored as its serialized JSON in the "Games" string set. Its engine is set
        // to NATIVE under a key built from the upper-case hex program id.
        android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (Game g : games) {
            list.add(Json.Default.encodeToString(Game.Companion.serializer(), g));
            prefs.putString("game_engine_" + g.getProgramIdHex().toUpperCase(), "NATIVE");
        }
        // commit writes synchronously, so the activity sees the library when it starts.
        prefs.putStringSet("Games", list).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) {
        // The grid is measured and laid out at 1000×1000 by hand. Without a layout it has no view
        // holders, and findViewHolderForAdapterPosition would give null.
        RecyclerView grid = ((GamesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment()).getBinding().gridGames;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Gives null when there is no dialog or it has no alertTitle view.
     */
    private static String title(Dialog d) {
        TextView t = d == null ? null : d.findViewById(R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** Runs the main looper (and the background work) until the answer is there. */
    private static <T> T await(Supplier<T> answer, long seconds) throws InterruptedException {
        // Sleeps 20 ms, runs the main looper and asks again until the answer is non-null or time
        // runs out. It gives null on timeout, and callers assert on that.
        long until = System.currentTimeMillis() + seconds * 1000;
        T got = null;
        while (got == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            got = answer.get();
        }
        return got;
    }

    /** The dialog with this title, once it shows. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        // Matches only the latest dialog, and only once it is showing.
        Dialog d = await(() -> title.equals(title(ShadowDialog.getLatestDialog())) && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null, 20);
        assertNotNull("no dialog " + title + ", last: " + title(ShadowDialog.getLatestDialog()), d);
        return (AlertDialog) d;
    }

    /** The next intent the front end sent PackService, handed to the service as Android would. */
    private Intent deliver() throws InterruptedException {
        // Started services that are not PackService, or that carry no action, are drained and
        // dropped.
        Intent sent = await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getAction() != null && PackService.class.getName().equals(i.getComponent().getClassName())) return i;
            return null;
        }, 20);
        assertNotNull("the front end sent PackService nothing", sent);
        // The intent is passed on with start id ++starts, so the first delivery gets start id 1.
        service.withIntent(sent).startCommand(0, ++starts);
        return sent;
    }

    @Test
    public void preparedPausedResumedAndWatchedToReady() throws Exception {
        File dump = dump();
        // The Game takes the dump's file URI and the program id in decimal.
        library(new Game("Test game", Uri.fromFile(dump).toString(), String.valueOf(Long.parseUnsignedLong(ID, 16)), ""));
        // The prepare dialog's title is built from the plan's title.
        String name = HokkaidoBridge.plan(app, dump.getPath(), false).title;
        tap(0);
        dialog(app.getString(R.string.banana_prepare_title, name)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent start = deliver();
        assertEquals("dev.daltavik.android.pack.START", start.getAction());
        File job = new File(start.getStringExtra("job"));
        // The job file lives in a work folder named after the program id.
        assertTrue(job.getPath(), job.getPath().contains(ID + "-hokkaido-work"));

        // The progress dialog pauses the job; a tap on the game then offers to go on.
        dialog(app.getString(R.string.banana_preparing_title, name)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("dev.daltavik.android.pack.PAUSE", deliver().getAction());
        // Waits until the paused service has stopped itself.
        assertNotNull(await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null, 20));
        tap(0);
        dialog(app.getString(R.string.banana_resume_title, name)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Resuming sends the same job file, not a new one.
        assertEquals(job.getPath(), deliver().getStringExtra("job"));

        // The Watch follows the job to its end and offers to play.
        dialog(app.getString(R.string.banana_ready_title, name));
    }

    /** The dump with a finished pack of its code imported (no shaders yet). */
    private File packed() throws Exception {
        // pack.tsv is a tab-separated list of key and value lines. main.android.key is 32 zero
        // bytes.
        File zip = new File(app.getCacheDir(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.tsv"));
            out.write(("format\t1\ntarget\tandroid\ntitle_id\t" + ID + "\nname\tTest game\nversion\t0\n"
                    + "modules\tmain\nromfs\tbase/romfs\nmade_by\tapp\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("main.android.key"));
            out.write(new byte[32]);
        }
        File dump = dump();
        // importPack returns null when the import succeeds.
        assertNull(HokkaidoBridge.importPack(app, zip, ID, dump.getPath()));
        return dump;
    }

    @Test
    public void theGamesPropertiesPrepareItsShaders() throws Exception {
        File dump = packed();
        library(new Game("Test game", Uri.fromFile(dump).toString(), String.valueOf(Long.parseUnsignedLong(ID, 16)), ""));
        RecyclerView grid = ((GamesFragment) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment()).getBinding().gridGames;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        // A long press on the first card opens the game's properties.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The plan as the row finds it, before anything starts.
        String title = app.getString(R.string.banana_prepare_title, HokkaidoBridge.shadersPlan(app, dump.getPath()).title);
        // The properties rows are the first child of the fragment's view. Each row is cast to
        // TextView, and the one reading "Prepare shaders" is clicked.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment().requireView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (app.getString(R.string.common_prepare_shaders).contentEquals(((TextView) rows.getChildAt(i)).getText())) rows.getChildAt(i).performClick();
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent start = deliver();
        assertEquals("dev.daltavik.android.pack.START", start.getAction());
        // The job file is JSON whose pack field must name packs/<ID> under the external files
        // folder.
        JSONObject job = new JSONObject(new String(Files.readAllBytes(new File(start.getStringExtra("job")).toPath()), StandardCharsets.UTF_8));
        assertEquals(new File(app.getExternalFilesDir(null), "packs/" + ID).getPath(), job.getString("pack"));
    }

    @Test
    public void theRunningGameClosesBeforeAnotherStarts() throws Exception {
        File dump = packed();
        // Another game runs in the game process.
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":game", 4242, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>(Arrays.asList(running)));
        // last-exit.txt names the running game, so the dialog's title uses "Other game".
        Files.write(new File(app.getFilesDir(), "last-exit.txt").toPath(), "title=0100000000010000\nname=Other game\n".getBytes(StandardCharsets.UTF_8));

        library(new Game("Test game", Uri.fromFile(dump).toString(), String.valueOf(Long.parseUnsignedLong(ID, 16)), ""));
        tap(0);
        dialog(app.getString(R.string.banana_running_title, "Other game")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = await(() -> shadowOf(activity).getNextStartedActivity(), 20);
        // Confirming kills pid 4242 first, then starts GameActivity for this title.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ID, started.getStringExtra("title_id"));
    }

    @Test
    public void aPrepareWithNothingToBuildPlaysTheGameAndHomeReturnsToTheFrontEnd() throws Exception {
        File dump = packed();
        // The game's card points at its pack; the pack, with its shader library, moved beside the dump.
        HokkaidoBridge.plan(app, dump.getPath(), false);
        File pack = new File(dump, "android-pack");
        assertTrue(new File(app.getExternalFilesDir(null), "packs/" + ID).renameTo(pack));
        // A 128-byte header-only library, built like the one in UpkeepTest's homeSamples. Its
        // folder name v-35ab6d63d120 matches the version written at 40.
        java.nio.ByteBuffer lib = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        lib.putInt(0, 0x4B56534D).putInt(4, 1).putInt(76, 128);
        byte[] header = lib.array();
        System.arraycopy(ID.getBytes(StandardCharsets.US_ASCII), 0, header, 8, 16);
        System.arraycopy("35ab6d63d120".getBytes(StandardCharsets.US_ASCII), 0, header, 40, 12);
        new File(pack, "shaders/v-35ab6d63d120").mkdirs();
        Files.write(new File(pack, "shaders/v-35ab6d63d120/dmsh_vk.lib").toPath(), header);

        // The title is read again now that the pack has moved.
        String title = HokkaidoBridge.plan(app, dump.getPath(), false).title;
        library(new Game("Test game", Uri.fromFile(dump).toString(), String.valueOf(Long.parseUnsignedLong(ID, 16)), ""));
        tap(0);
        AlertDialog prepare = dialog(app.getString(R.string.banana_prepare_title, title));
        assertEquals("Its pack fits: nothing needs preparing.", String.valueOf(((TextView) prepare.findViewById(android.R.id.message)).getText()));
        prepare.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The game is checked again and plays (the notification permission's request goes first).
        Intent started = await(() -> {
            // Intents with no component are skipped, so the first one kept is the game's.
            Intent i = shadowOf(activity).getNextStartedActivity();
            return i != null && i.getComponent() != null ? i : null;
        }, 20);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());

        // Home in the game's themed menu (its quick settings mirror the panel's Home): the game keeps running
        // and the front end shows again.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        game.get().onBackPressed();
        ViewGroup root = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup menu = null;
        // The DrawerLayout among the root's children holds the menu, and its second child is the
        // NavigationView. Menu item id 3 is opened on it.
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof DrawerLayout) menu = (ViewGroup) root.getChildAt(i);
        ((NavigationView) menu.getChildAt(1)).getMenu().performIdentifierAction(3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View home = HomeBarTest.find(menu, "Home (the game keeps running)");
        while (!home.hasOnClickListeners()) home = (View) home.getParent();
        home.performClick();
        // Home moves the game's task to the back and starts no activity.
        assertTrue(shadowOf(game.get()).isTaskMovedToBack());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        // The game screen is finished and torn down so it does not outlive the test.
        game.get().finish();
        game.pause().stop().destroy();
    }
}
