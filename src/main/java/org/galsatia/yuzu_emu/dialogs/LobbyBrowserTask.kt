/*
 * Runs one of two deferred actions chosen by kind, reading its inputs from four untyped slots that
 * each branch casts to the types it expects, so callers must fill the slots in that branch's order
 * or a ClassCastException is thrown. Kind 0 joins a netplay room through NetPlayManager with the
 * room's address, a nickname and a possibly null password, then posts the join result back through
 * the dialog's handler inside InGameMenuTask. Any other kind either calls startGame directly or
 * shows an install notice that is given startGame.
 */
package org.galsatia.yuzu_emu.dialogs

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import dev.lichii.android.R

import java.io.Serializable

import kotlin.jvm.internal.Ref

import org.galsatia.yuzu_emu.banana.InGameMenuTask
import org.galsatia.yuzu_emu.fragments.MessageDialogFragment
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.network.NetPlayManager.RoomInfo

/** Joins a netplay room (kind 0) or starts the game / shows the content install notice (other kinds). */
class LobbyBrowserTask(
    private val first: Any?,
    private val second: Serializable?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val roomInfo = first as RoomInfo
                val nickname = second as String
                val password = third as String?
                val dialog = fourth as ChatDialog

                // This call runs on whichever thread executes the Runnable, and callers in this
                // package start it on a new Thread, so the result goes back through the dialog's
                // handler below rather than being applied to views here.
                val joinResult =
                    NetPlayManager.netPlayJoinRoom(
                        roomInfo.ip,
                        roomInfo.port,
                        nickname,
                        password
                    )

                dialog.handler.post(InGameMenuTask(joinResult, dialog))
            }
            else -> {
                // The flag is read from the Ref when the task runs, so a change made to it after
                // the task was built is still seen.
                val showFragment = (first as Ref.BooleanRef).element
                val startGame = second as () -> Unit
                if (showFragment) {
                    startGame.invoke()
                } else {
                    val activity = third as AppCompatActivity
                    val manager = fourth as FragmentManager

                    // startGame is handed to the notice rather than invoked here, and the notice
                    // is shown in the given manager under the tag MessageDialogFragment.
                    MessageDialogFragment.newInstance(
                        activity,
                        R.string.content_install_notice,
                        R.string.content_install_notice_description,
                        null,
                        0,
                        0,
                        startGame,
                        0,
                        {}
                    ).show(manager, "MessageDialogFragment")
                }
            }
        }
    }
}
