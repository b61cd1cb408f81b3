/*
 * Creates a password-locked room through NetPlayManager and opens the lobby dialog over the front
 * end's main activity. Once the room is listed, the test taps it and confirms the password prompt
 * with nothing typed. The refused join must show a toast, keep the lobby open and leave no room
 * info.
 */
package org.galsatia.yuzu_emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.galsatia.yuzu_emu.dialogs.ChatDialog;
import org.galsatia.yuzu_emu.network.NetPlayManager;
import org.galsatia.yuzu_emu.ui.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lobby browser lists the public rooms, and a locked room refuses a join without its password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YuzuApplication.class)
public class LobbyBrowserTest {
    /** Runs the main looper until the background work has posted its answer. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds costs no wait; the
        // wait is at most 200 rounds of 10 ms plus looper idling.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the answer never came within those rounds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsRoomsAndRefusesEmptyPassword() throws Exception {
        NetPlayManager.INSTANCE.netPlayCreateRoom("127.0.0.1", 24872, "Locked room", "secret", 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatDialog lobby = new ChatDialog(activity);
        lobby.show();
        await(() -> lobby.getChatAdapter().getItemCount() == 1);
        assertEquals(View.GONE, lobby.getBinding().emptyView.getVisibility());

        RecyclerView rooms = lobby.getBinding().roomList;
        // An exact 1000 by 1000 measure and layout makes the RecyclerView bind its rows, so
        // position 0 has a view holder to click.
        rooms.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 1000, 1000);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast is posted once the join attempt is answered, so the test waits for it instead
        // of reading it at once.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertTrue(lobby.isShowing());
        assertEquals(0, NetPlayManager.INSTANCE.netPlayRoomInfo().length);
    }
}
