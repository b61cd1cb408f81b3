/*
 * Handles dialog button presses, with kind choosing the action and each branch casting the three
 * untyped slots in its own order. Kind 0 reads the typed password and the saved web username, then
 * starts a new thread running a kind-0 LobbyBrowserTask to join the room. Kind 1 launches
 * BananaLauncherPlay in the activity's lifecycle scope. Kind 2 adds a new game folder through the
 * view model, and any other kind updates an existing folder's deep-scan flag and refreshes the
 * game directories.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.DialogInterface

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.google.android.material.textfield.TextInputEditText

import dev.daltavik.android.HokkaidoBridge

import kotlinx.coroutines.launch

import org.galsatia.yuzu_emu.banana.BananaLauncher
import org.galsatia.yuzu_emu.banana.BananaLauncherPlay
import org.galsatia.yuzu_emu.databinding.DialogAddFolderBinding
import org.galsatia.yuzu_emu.features.settings.model.StringSetting
import org.galsatia.yuzu_emu.fragments.AddGameFolderDialogFragment
import org.galsatia.yuzu_emu.fragments.GameFolderPropertiesDialogFragment
import org.galsatia.yuzu_emu.model.DirectoryType
import org.galsatia.yuzu_emu.model.GameDir
import org.galsatia.yuzu_emu.model.GamesViewModel
import org.galsatia.yuzu_emu.model.GamesViewModelUpdateGameDirs
import org.galsatia.yuzu_emu.network.NetPlayManager.RoomInfo

/**
 * Dialog button actions, selected by [kind].
 */
class LobbyBrowserClickListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    /**
     * The which argument is ignored, so every button this listener is set on does the same thing,
     * and the local dialog in kind 0 shadows the parameter.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val dialog = first as ChatDialog
                val roomInfo = second as RoomInfo
                // The text is read when the button is pressed, not when the listener was built, so
                // it holds whatever the user typed.
                val passwordInput = (third as TextInputEditText).text.toString()
                val nickname = StringSetting.WEB_USERNAME.getString(false)

                // The join call runs on its own thread instead of the UI thread, and
                // LobbyBrowserTask posts the outcome back through the dialog's handler.
                Thread(
                    LobbyBrowserTask(
                        first = roomInfo,
                        second = nickname,
                        third = passwordInput,
                        fourth = dialog,
                        kind = 0
                    )
                ).start()
            }
            1 -> {
                val activity = first as AppCompatActivity
                // lifecycleScope ties the coroutine to the activity, so it is cancelled when the
                // activity is destroyed.
                val coroutineScope = activity.lifecycleScope
                val launcher = second as BananaLauncher
                val plan = third as HokkaidoBridge.Plan

                coroutineScope.launch(block = BananaLauncherPlay(launcher, activity, plan, null))
            }
            2 -> {
                val binding = second as DialogAddFolderBinding
                val fragment = third as AddGameFolderDialogFragment
                // In this branch the folder location comes first, ahead of the binding and the
                // fragment.
                val folderLocation = first as String

                val newDir = GameDir(folderLocation, binding.deepScanSwitch.isChecked)
                // If the argument is missing, the call defaults to false.
                val isCalledFromGameFragment = fragment
                    .requireArguments()
                    .getBoolean("calledFromGameFragment", false)

                // addFolder returns a Job, and the completion handler runs once that job ends,
                // whether it completed, failed or was cancelled.
                fragment.gamesViewModel.addFolder(newDir, isCalledFromGameFragment)
                    .invokeOnCompletion { fragment.dismissAllowingStateLoss() }
            }
            else -> {
                val fragment = first as GameFolderPropertiesDialogFragment
                val path = second as GameDir
                val binding = third as DialogAddFolderBinding
                // indexOf uses GameDir equality, and -1 means the folder is no longer in the list,
                // in which case nothing is changed or refreshed.
                val index = fragment.gamesViewModel.folders.value.indexOf(path)

                if (index != -1) {
                    // Only GAME directories take the switch's value, but every folder still found
                    // in the list triggers the refresh below.
                    if (path.type == DirectoryType.GAME) {
                        fragment.gamesViewModel.folders.value[index]
                            .deepScan = binding.deepScanSwitch.isChecked
                    }

                    with(fragment.gamesViewModel) {
                        // viewModelScope keeps the refresh running until the view model is
                        // cleared, even if this dialog fragment goes away first.
                        viewModelScope.launch(block = GamesViewModelUpdateGameDirs(this, null))
                    }
                }
            }
        }
    }
}
