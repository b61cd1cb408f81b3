package org.galsatia.yuzu_emu.banana

import android.widget.Toast
import org.galsatia.yuzu_emu.dialogs.ChatDialog
import org.galsatia.yuzu_emu.dialogs.NetPlayDialog
import org.galsatia.yuzu_emu.network.NetPlayManager

/** Reports a lobby join on the main thread: joined closes the lobby and opens the room's menu, anything else says why not. */
class InGameMenuTask(private val joinResult: Int, private val dialog: ChatDialog) : Runnable {
    override fun run() {
        val message = when (joinResult) {
            NetPlayManager.JOIN_OK -> "Joined the room."
            NetPlayManager.WRONG_PASSWORD -> "Wrong password."
            NetPlayManager.ROOM_FULL -> "The room is full."
            NetPlayManager.NAME_TAKEN -> "That nickname is taken in the room."
            else -> "The room could not be reached."
        }
        Toast.makeText(dialog.context, message, Toast.LENGTH_LONG).show()
        if (joinResult == NetPlayManager.JOIN_OK) {
            dialog.dismiss()
            NetPlayDialog(dialog.context).show()
        }
    }
}
