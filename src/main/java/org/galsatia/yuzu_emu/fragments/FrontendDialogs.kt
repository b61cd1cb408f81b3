/*
 * Dialogs of the games screen: start a game with the global or its own config, add a games folder
 * or change one, and the user profiles.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import kotlinx.serialization.json.Json
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.databinding.DialogAddFolderBinding
import org.galsatia.yuzu_emu.dialogs.LobbyBrowserClickListener
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.model.GameDir
import org.galsatia.yuzu_emu.model.GamesViewModel
import org.galsatia.yuzu_emu.model.UserProfile
import org.galsatia.yuzu_emu.ui.GamesFragmentExternalSyntheticLambda8

/** Item 0 starts with the global config, item 1 with the game's own. */
class LaunchGameDialogFragment : DialogFragment() {
    /**
     * Starts at 0 to match the item checked when the dialog opens, and changes on each tap.
     */
    var selectedItem = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The "game" argument must be present, since a null fails the non-null cast.
        val game = requireArguments().getSerializable("game") as Game
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(game.title)
            .setSingleChoiceItems(arrayOf(getString(R.string.game_use_settings_default), getString(R.string.game_custom)), 0) { _, which -> selectedItem = which }
            .setPositiveButton(android.R.string.ok, GamesFragmentExternalSyntheticLambda8(this, 5, game))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}

/** Opens the emulation screen for the game; custom starts it with the game's own config. */
class LaunchGameDialogFragmentOnCreateDialog11(private val navController: NavController, private val game: Game, private val custom: Boolean) : () -> Unit {
    /**
     * Passes the game and the custom flag to the emulation activity under the keys "game" and
     * "custom".
     */
    override fun invoke() = navController.navigate(R.id.action_global_emulationActivity, bundleOf("game" to game, "custom" to custom))
}

class AddGameFolderDialogFragment : DialogFragment() {
    val gamesViewModel: GamesViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogAddFolderBinding.inflate(layoutInflater, null, false)
        // A missing "FolderUri" shows an empty path rather than failing.
        val folder = requireArguments().getString("FolderUri").orEmpty()
        binding.path.text = folder
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok, LobbyBrowserClickListener(folder, binding, this, 2))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}

class GameFolderPropertiesDialogFragment : DialogFragment() {
    val gamesViewModel: GamesViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogAddFolderBinding.inflate(layoutInflater, null, false)
        // The "GameDir" argument must be a GameDir as JSON. A missing argument fails the !!, and a
        // missing type field decodes as GAME by the class default.
        val dir = Json.decodeFromString(GameDir.serializer(), requireArguments().getString("GameDir")!!)
        binding.path.text = dir.uri
        // The switch starts from the folder's saved deepScan, so OK without a change keeps it as
        // it was.
        binding.deepScanSwitch.isChecked = dir.deepScan
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok, LobbyBrowserClickListener(this, dir, binding, 3))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}

/** The console's user profiles; tapping one offers to remove it. */
class ProfileManagerFragment : Fragment() {
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list is filled before it is returned, so the screen opens with the profiles already
        // shown.
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        loadProfiles()
        return list
    }

    /**
     * All rows are cleared before rebuilding, so calling this again, e.g. after a removal, gives
     * no duplicates.
     */
    fun loadProfiles() {
        list.removeAllViews()
        val current = NativeLibrary.getCurrentUser()
        // A null user list counts as empty, and empty ids are skipped.
        NativeLibrary.getAllUsers().orEmpty().filter { it.isNotEmpty() }.map(::UserProfile).forEach { profile ->
            list.addView(TextView(requireContext()).apply {
                // The current user's row is marked with " *" after its uuid.
                text = if (profile.uuid == current) "${profile.uuid} *" else profile.uuid
                setPadding(48, 32, 48, 32)
                setOnClickListener {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(getString(R.string.settings_remove_user_question, profile.uuid))
                        .setPositiveButton(android.R.string.ok, GamesFragmentExternalSyntheticLambda8(this@ProfileManagerFragment, 6, profile))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            })
        }
    }
}
