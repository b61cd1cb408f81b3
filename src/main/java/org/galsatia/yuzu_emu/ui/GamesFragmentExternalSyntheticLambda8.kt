/*
 * Serves many unrelated dialog buttons through one listener, with classId choosing the action and
 * first and second carrying its inputs. Each branch casts first and second to the types it
 * expects, so a caller must pair a classId with matching objects or the cast throws. Where a
 * dialog lists choices, which is the tapped item's position and is used directly as an index, so
 * the dialog's items must be in the same order as the backing list. The branches cover launching a
 * game, lifting a netplay ban, creating an input profile, saving overlay controls, choosing a
 * game's engine, removing a user profile and acting on an update result.
 */
package org.galsatia.yuzu_emu.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import dev.lichii.android.R

import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.dialogs.NetPlayDialog
import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.settings.model.view.InputProfileSetting
import org.galsatia.yuzu_emu.features.settings.ui.NewInputProfileDialogFragment
import org.galsatia.yuzu_emu.fragments.EmulationFragment
import org.galsatia.yuzu_emu.fragments.GamePropertiesFragment
import org.galsatia.yuzu_emu.fragments.LaunchGameDialogFragment
import org.galsatia.yuzu_emu.fragments.LaunchGameDialogFragmentOnCreateDialog11
import org.galsatia.yuzu_emu.fragments.ProfileManagerFragment
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.model.UserProfile
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.ui.main.MainActivity
import org.galsatia.yuzu_emu.ui.main.MainActivityDownloadAndInstallUpdate1
import org.galsatia.yuzu_emu.utils.GameEngine
import org.galsatia.yuzu_emu.utils.NativeConfig

class GamesFragmentExternalSyntheticLambda8(
    private val first: Any,
    private val classId: Int,
    private val second: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(classId){
            0 -> {
                val fragment = first as GamesFragment
                val gameList = second as ArrayList<Game>
                // Picks the tapped game and launches it with the flag set to true, passing a
                // callback that navigates with mode 0.
                val game = gameList[which]
                val navController = fragment.findNavController()

                GameEngine.start(fragment.requireActivity() as AppCompatActivity, game, true, GamesFragmentLaunchExeFSGame1(navController, game, 0))
            }
            1 -> {
                val s = first as String
                val adapterRef = second as Ref.ObjectRef<NetPlayDialog.BanListAdapter?>

                // The ban is lifted natively first, and the adapter is then brought in line with
                // it.
                NetPlayManager.netPlayUnbanUser(s)
    
                val banListAdapter = adapterRef.element
                val bannedId = s
                val bansList = banListAdapter
                    ?: throw UninitializedPropertyAccessException("lateinit property adapter has not been initialized")
                // IP bans contain dots and are listed after the username bans
                val isIP = bannedId.contains(".")
                val ipBans: MutableList<String> = bansList.ipBans
                val usernameBans: MutableList<String> = bansList.usernameBans
                var index = -1
                if (isIP) {
                    index = ipBans.indexOf(bannedId)
                    // Example: with two username bans and the IP at index 0 of ipBans, the adapter
                    // position is 2.
                    if (index >= 0) {
                        index += usernameBans.size
                    }
                } else {
                    index = usernameBans.indexOf(bannedId)
                }
                // An entry that is not in either list gives -1, so nothing is removed or notified.
                if (index >= 0) {
                    if (bannedId.contains(".")) {
                        ipBans.remove(bannedId)
                    } else {
                        usernameBans.remove(bannedId)
                    }
                    // The position is computed before removal, so it is still the row that showed
                    // the entry.
                    bansList.notifyItemRemoved(index)
                }
            }
            2 -> {
                val fragment = first as NewInputProfileDialogFragment
                val setting = second as InputProfileSetting
                val profileName = fragment.binding.editTextProfileName.getText().toString()
                // The name is validated first; only a valid name reaches createProfile.
                if (!NativeInput.isProfileNameValid(profileName)) {
                    Toast.makeText(fragment.requireContext(), R.string.invalid_profile_name, Toast.LENGTH_SHORT).show()
                    return
                }
            
                // A false result from createProfile is reported to the user as a name that already
                // exists.
                if (!NativeInput.createProfile(profileName, setting.playerIndex)) {
                    Toast.makeText(fragment.requireContext(), R.string.profile_name_already_exists, Toast.LENGTH_SHORT).show()
                    return
                }
            
                // Marks the setting's row at fragment.position as changed so it shows the new
                // profile.
                fragment.settingsViewModel.setAdapterItemChanged(fragment.position)
            }
            3 -> {
                val data = first as Array<OverlayControlData>
                val emulationFragment = second as EmulationFragment
                // The data is stored and the global config saved before the overlay refreshes, so
                // the refresh reads the new controls.
                NativeConfig.setOverlayControlData(data)
                NativeConfig.saveGlobalConfig()
                emulationFragment.binding.surfaceInputOverlay.refreshControls(false)
            }
            4 -> {
                val fragment = first as GamePropertiesFragment
                val entries = second as EnumEntries<GameEngine.Choice>
                val context = fragment.requireContext()
                val game = fragment.args.game
                // which indexes the enum entries, so the dialog must list them in declaration
                // order.
                val choice = entries.get(which)
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                with(preferences.edit()) {
                    // AUTO removes the game's key rather than storing a name, so no explicit
                    // choice remains for that game.
                    if (choice == GameEngine.Choice.AUTO) {
                        remove(GameEngine.key(game))
                    } else {
                        putString(GameEngine.key(game), choice.name)
                    }
                    apply()
                }
                // The dialog is closed before reloadList, so the list updates with the new choice.
                dialog?.dismiss()
                fragment.reloadList()
            }
            5 -> {
                val fragment = first as LaunchGameDialogFragment
                (fragment.selectedItem != 0).let { launchEmulator ->
                    val navController = fragment.requireParentFragment().findNavController()
                    val game = second as Game
                    GameEngine.start(fragment.requireActivity() as AppCompatActivity, game, launchEmulator, LaunchGameDialogFragmentOnCreateDialog11(navController, game, launchEmulator))
                }
            }
            6 -> {
                val fragment = first as ProfileManagerFragment
                val userId = second as UserProfile
                val currentUser = NativeLibrary.getCurrentUser()
                
                // Switch to another user before removing the current one
                if (!currentUser.isNullOrEmpty() && userId.uuid == currentUser) {
                    val allUsers = NativeLibrary.getAllUsers() ?: arrayOf()
                    for (uuid in allUsers) {
                        // The first non-empty UUID that differs from the removed one becomes
                        // current; if none exists, the current user stays unchanged.
                        if (uuid.isNotEmpty() && uuid != userId.uuid) {
                            NativeLibrary.setCurrentUser(uuid)
                            break
                        }
                    }
                }

                // The list reloads only when removal succeeds.
                if (NativeLibrary.removeUser(userId.uuid)) {
                    fragment.loadProfiles()
                }
            }
            else -> {
                val result = first as NativeLibrary.UpdateResult
                val activity = second as MainActivity
                
                if (result.assets.isEmpty()) {
                    // If there's no download available, open the update URL so the user can download manually
                    val url = result.url
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    // Otherwise the download and install run on the IO dispatcher, off the main
                    // thread.
                    CoroutineScope(Dispatchers.IO).launch(block = MainActivityDownloadAndInstallUpdate1(activity, result))
                }
            }
        }        
    }
}
