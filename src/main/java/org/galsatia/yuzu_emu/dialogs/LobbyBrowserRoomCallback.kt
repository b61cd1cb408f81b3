/*
 * Provides a one-argument callback used in two ways, chosen by kind. Kind 0 receives the loaded
 * room list and switches the dialog between its empty view and the room list with app bar. It then
 * hands the rooms to the chat adapter, re-applies filter and search, re-enables refresh and hides
 * the progress bar. Other kinds receive the selected room: a password-protected room first asks
 * for the password in an alert whose join button uses LobbyBrowserClickListener, while an open
 * room is joined at once on a new thread.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.LayoutInflater
import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

import dev.lichii.android.R

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.features.settings.model.StringSetting
import org.galsatia.yuzu_emu.network.NetPlayManager.RoomInfo

/** Shows the loaded room list (kind 0) or joins the selected room, asking for a password if needed. */
class LobbyBrowserRoomCallback(
    private val kind: Int,
    private val dialog: ChatDialog,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * For kind 0, v must be a List of RoomInfo, and otherwise a single RoomInfo; a value of
     * another type throws ClassCastException, and the result is always Unit.
     */
    override fun invoke(v: Any?): Any? {
        when (kind) {
            0 -> {
                val rooms = v as List<RoomInfo?>
                // Example: an empty list shows only the empty view, while three rooms hide it and
                // show the list and the app bar.
                dialog.binding.emptyView.visibility =
                    if (rooms.isEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                dialog.binding.roomList.visibility =
                    if (rooms.isEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                dialog.binding.appbar.visibility =
                    if (rooms.isEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                // updateRooms comes first so that filterAndSearch works on the fresh list.
                dialog.chatAdapter.updateRooms(rooms)
                dialog.chatAdapter.filterAndSearch()

                // Refresh is enabled again and the spinner is hidden only once results arrive,
                // including when the list is empty.
                dialog.binding.refreshButton.isEnabled = true
                dialog.binding.progressBar.visibility = View.GONE
            }
            else -> {
                val room = v as RoomInfo
                if (room.hasPassword) {
                    val passwordView = LayoutInflater
                        .from(dialog.context)
                        .inflate(R.layout.dialog_password_input, null)
                    val passwordInput = passwordView
                        .findViewById<TextInputEditText>(R.id.password_input)

                    MaterialAlertDialogBuilder(dialog.context)
                        .apply {
                            setTitle(R.string.multiplayer_password_required)
                            setView(passwordView)

                            // The listener keeps the input view, not its text, so the password is
                            // read when Join is pressed.
                            setPositiveButton(
                                R.string.multiplayer_join_room,
                                LobbyBrowserClickListener(
                                    first = dialog,
                                    second = room,
                                    third = passwordInput,
                                    kind = 0
                                )
                            )

                            // With a null listener, Cancel just dismisses the prompt and no join
                            // is attempted.
                            setNegativeButton(android.R.string.cancel, null)
                            show()
                        }
                } else {
                    // Open rooms skip the prompt and join with an empty string as the password,
                    // taking the same thread-and-task path as the password dialog's join button.
                    val nickname = StringSetting.WEB_USERNAME.getString(false)
                    Thread(
                        LobbyBrowserTask(
                            first = room,
                            second = nickname,
                            third = "",
                            fourth = dialog,
                            kind = 0
                        )
                    ).start()
                }
            }
        }
        return Unit
    }
}
