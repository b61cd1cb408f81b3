/*
 * Starts MainActivity under Robolectric and presses the home bar's buttons, found through find()
 * by the text they show, then checks what each flow leaves behind. The frame-generation screen
 * copies a picked DLL into files/lsfg and reports it as installed; a progress dialog recreated
 * with its activity must not run its task a second time. The bar's buttons must fit whole on a
 * 360dp-wide portrait screen, the lobby must join a room created in NetPlayManager and open that
 * room's menu, and the update check must offer a release and hand the installer's confirmation on.
 * A folder picked again must update its stored entry instead of adding a second one. Pickers are
 * answered with receiveResult and background results are awaited on toasts or stored state through
 * LobbyBrowserTest.await.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import dev.daltavik.android.ReleaseStandIn;
import dev.daltavik.android.PrepareOnDeviceTest;
import dev.lichii.android.R;
import kotlinx.serialization.json.Json;
import org.galsatia.yuzu_emu.dialogs.ChatDialog;
import org.galsatia.yuzu_emu.dialogs.NetPlayDialog;
import org.galsatia.yuzu_emu.fragments.ProgressDialogFragment;
import org.galsatia.yuzu_emu.model.DirectoryType;
import org.galsatia.yuzu_emu.model.GameDir;
import org.galsatia.yuzu_emu.model.TaskViewModel;
import org.galsatia.yuzu_emu.network.NetPlayManager;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The front end's home bar: the frame-generation DLL manager installs the DLL the game process reads; the lobby joins an open room; an update installs; a folder picked again keeps its deep scan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class HomeBarTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main looper's queued tasks so clicks that navigate or post results take effect
     * before the next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root showing this text. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Measures and lays the view out at 1000x1000 pixels so its children get real sizes and
     * RecyclerView rows are bound before they are searched or clicked.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1000);
    }

    @Test
    public void frameGenerationManagerInstallsThePickedDll() throws Exception {
        // A four-byte file headed like a Windows executable, copied in by the install.
        File picked = new File(app.getCacheDir(), "Lossless.dll");
        Files.write(picked.toPath(), new byte[]{'M', 'Z', 0, 0});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The idle lets the navigation to the frame-generation screen finish, so the primary
        // navigation fragment is that screen.
        find(activity.getWindow().getDecorView(), app.getString(R.string.home_frame_generation)).performClick();
        idle();
        View screen = activity.getNavHost().getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        layout(screen);
        find(screen, app.getString(R.string.lossless_scaling_install_dll)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The first entry of the results array is the message the install shows on success.
        String done = app.getResources().getStringArray(R.array.losslessDllResults)[0];
        LobbyBrowserTest.await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // Where the game process's frame generation takes the app's copy from.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(app.getFilesDir(), "lsfg/Lossless.dll").toPath()));
        // The screen is laid out again because the installed status text appears only after the
        // install.
        layout(screen);
        assertTrue(find(screen, app.getString(R.string.home_lossless_dll_installed)) != null);
    }

    @Test
    public void aProgressDialogTurnedWhileItsTaskRunsWaitsForThatRun() throws Exception {
        // The controller is kept so the same activity can be recreated while the task runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // Set as the frame-generation screen sets its install task, which the dialog then runs.
        new ViewModelProvider(controller.get()).get(TaskViewModel.class).setTask(() -> {
            runs.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "installed";
        });
        Bundle args = new Bundle();
        args.putInt("Title", R.string.lossless_scaling_installing);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        // The tag is used at the end to check that the dialog fragment is gone.
        dialog.show(controller.get().getSupportFragmentManager(), "IndeterminateProgressDialogFragment");
        LobbyBrowserTest.await(() -> runs.get() == 1);
        // Recreating now, after the first run has started and before it is released, tests that
        // the restored dialog waits for that run and does not start a second one.
        controller.recreate();
        release.countDown();
        LobbyBrowserTest.await(() -> "installed".equals(ShadowToast.getTextOfLatestToast()));
        // One run only: the recreated dialog reported the first run's "installed" result through
        // the toast.
        assertEquals(1, runs.get());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("IndeterminateProgressDialogFragment") == null);
    }

    /**
     * A narrow 360dp-wide portrait screen is where the bar's buttons are most likely to be
     * squeezed.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-port")
    public void onAnUprightPhoneEveryButtonOfTheBarShowsWhole() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        idle();
        for (int label : new int[]{R.string.home_add_game, R.string.game_link_play, R.string.common_users, R.string.home_frame_generation, R.string.common_check_for_updates}) {
            TextView button = (TextView) find(root, app.getString(label));
            int width = button.getWidth(), at[] = new int[2];
            button.getLocationInWindow(at);
            // measure(0, 0) uses UNSPECIFIED specs, so getMeasuredWidth() is the width the text
            // needs; the assertion then requires the laid-out width to be at least that and the
            // right edge to stay inside the root.
            button.measure(0, 0); // the width it takes when nothing squeezes it
            assertTrue(button.getText() + " at " + at[0] + ", width " + width,
                    width >= button.getMeasuredWidth() && at[0] + width <= root.getWidth());
        }
    }

    @Test
    public void lobbyJoinsAnOpenRoom() throws Exception {
        // Creates a room on the loopback address with a capacity of 4, which the room menu later
        // shows as 1/4.
        NetPlayManager.INSTANCE.netPlayCreateRoom("127.0.0.1", 24873, "Open room", "", 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), app.getString(R.string.game_link_play)).performClick();
        ChatDialog lobby = (ChatDialog) ShadowDialog.getLatestDialog();
        // Waits until the lobby lists exactly the one room before its row is laid out and clicked.
        LobbyBrowserTest.await(() -> lobby.getChatAdapter().getItemCount() == 1);
        RecyclerView rooms = lobby.getBinding().roomList;
        layout(rooms);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();

        LobbyBrowserTest.await(() -> "Joined the room.".equals(ShadowToast.getTextOfLatestToast()));
        // Joining closes the lobby dialog and opens the room's menu in its place.
        assertFalse(lobby.isShowing());
        // The room's menu follows: its name and how many of its places are taken.
        NetPlayDialog menu = (NetPlayDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        View rows = menu.getWindow().getDecorView();
        layout(rows);
        assertTrue(find(rows, "Open room") != null);
        assertTrue(find(rows, "1/4") != null);
    }

    @Test
    public void checkForUpdatesInstallsTheNewestRelease() throws Exception {
        ReleaseStandIn.folder();
        // Puts an APK for version 0.3.56 where the update check finds its newest release, so the
        // offer names that version.
        ReleaseStandIn.put("example-dev/BananaNative/v0.3.56/banana-native-v0.3.56.apk", "the next build".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), app.getString(R.string.common_check_for_updates)).performClick();
        String offer = app.getString(R.string.settings_version_is_available, "0.3.56");
        // Waits until the newest dialog shows the offer text, then accepts it with the positive
        // button.
        LobbyBrowserTest.await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), offer) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The APK is written into an installer session and committed; the installer answers the front end.
        Intent[] answer = {null};
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps the
        // first non-null answer across polls; the array is needed because a lambda may only use
        // effectively final locals.
        LobbyBrowserTest.await(() -> (answer[0] = answer[0] != null ? answer[0] : shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), answer[0].getComponent().getClassName());
        // The installer's usual answer asks for the user's confirmation, which the front end shows.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A second MainActivity is started with the installer's answer, carrying
        // STATUS_PENDING_USER_ACTION and the confirmation intent in EXTRA_INTENT.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, answer[0].putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm)).setup().get();
        // The front end starts the confirmation intent it was handed.
        assertEquals(confirm.getAction(), shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test @Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
    public void aFolderPickedAgainOpensItsPropertiesAndKeepsItsDeepScan() throws Exception {
        String folder = "content://com.android.externalstorage.documents/tree/primary%3AGames";
        // The folder is already stored once with its second field false, so picking it again is a
        // re-pick rather than a new folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("GameDirs",
                Collections.singleton(Json.Default.encodeToString(GameDir.Companion.serializer(), new GameDir(folder, false, DirectoryType.GAME)))).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), app.getString(R.string.home_add_game)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Picking the stored folder again opens its properties dialog.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(folder)));
        idle();
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) properties.findViewById(R.id.deep_scan_switch)).setChecked(true);
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only once the stored set holds the same folder with its second field true, so the
        // deep-scan switch reaches the stored entry.
        LobbyBrowserTest.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getStringSet("GameDirs", Collections.emptySet())
                .contains(Json.Default.encodeToString(GameDir.Companion.serializer(), new GameDir(folder, true, DirectoryType.GAME))));
    }
}
