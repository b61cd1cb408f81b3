/*
 * A game's properties: starting it, which engine starts it, the native engine's options for it,
 * preparing its shaders, importing a pack, exporting, importing and deleting its saves and pinning a
 * home-screen shortcut.
 */
package org.galsatia.yuzu_emu.fragments

import android.content.pm.ShortcutManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galsatia.yuzu_emu.banana.BananaLauncher
import org.galsatia.yuzu_emu.banana.prepareShaders
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.model.HomeViewModel
import org.galsatia.yuzu_emu.ui.GamesFragmentExternalSyntheticLambda8
import org.galsatia.yuzu_emu.ui.GamesFragmentLaunchExeFSGame1
import org.galsatia.yuzu_emu.utils.FileUtil
import org.galsatia.yuzu_emu.utils.GameEngine

/** The arguments of the properties screen: the game, under "game". */
class GamePropertiesFragmentArgs(val game: Game) {
    companion object {
        fun fromBundle(bundle: Bundle) = GamePropertiesFragmentArgs(bundle.getSerializable("game") as Game)
    }
}

class GamePropertiesFragment : Fragment() {
    /**
     * The arguments are read lazily, on first use, because requireArguments() throws before the
     * fragment has been given its bundle.
     */
    val args by lazy { GamePropertiesFragmentArgs.fromBundle(requireArguments()) }
    val homeViewModel: HomeViewModel by activityViewModels()
    /**
     * Assigned in onCreateView before the first reloadList call; calling reloadList before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var list: LinearLayout

    /**
     * Registered as a field so it exists before the fragment is created, as the activity-result
     * API requires; a null uri means the picker was closed without a choice.
     */
    private val packPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // A spinner the user cannot dismiss, handed to the import step together with the picked
        // file.
        val working = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.common_import_pack)
            .setView(BananaLauncher.progressView(requireContext(), indeterminate = true).first)
            .setCancelable(false)
            .show()
        // The application context stays usable even if the fragment is detached while the import
        // is still running.
        val context = requireContext().applicationContext
        // Runs in the fragment's lifecycleScope, so the import coroutine is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch { GamePropertiesFragmentImportBananaPack(this@GamePropertiesFragment, working, context, uri)() }
    }

    private val savesExporter = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // The export is called here on the main thread, and whatever message it returns is shown
        // as a long toast.
        Toast.makeText(requireContext(), GamePropertiesFragmentExportSaves(this, uri)(), Toast.LENGTH_LONG).show()
    }

    private val savesImporter = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        val context = requireContext().applicationContext
        // The save folder is worked out when the file is picked, so it reflects the user who is
        // current at that moment.
        val saveDir = File(args.game.saveDir)
        // The zip's one top-level folder (the export's layout) becomes the game's save folder.
        val folder = Ref.ObjectRef<File?>()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The scratch folder is emptied first, so files left by an earlier import cannot
                // make listFiles see more than one entry.
                val unpacked = File(context.cacheDir, "saves-import").apply { deleteRecursively() }
                // If the resolver returns no stream, nothing is unpacked, and the folder stays
                // null.
                context.contentResolver.openInputStream(uri)?.use { FileUtil.unzipTo(it, unpacked) }
                // The zip must unpack to exactly one directory, for example saves-import/0100ABC;
                // no entries, several entries or one plain file all give null.
                folder.element = unpacked.listFiles()?.singleOrNull()?.takeIf { it.isDirectory }
                // The existing saves are deleted only once a valid folder was found, so an
                // unusable zip leaves them untouched.
                folder.element?.let { saveDir.deleteRecursively(); it.copyRecursively(saveDir) }
            }
            // Called back on the main thread whether or not a folder was found, with the holder as
            // filled above.
            GamePropertiesFragmentImportSaves(this@GamePropertiesFragment, folder)()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // This needs the list assigned on the line before, because reloadList adds its rows to it.
        reloadList()
        return ScrollView(requireContext()).apply { addView(list) }
    }

    /** Builds the rows again, so the engine row shows the current choice. */
    fun reloadList() {
        val game = args.game
        // Clearing first lets the method run again without duplicating rows.
        list.removeAllViews()
        // The title row has an empty action, so tapping it does nothing.
        row(game.title) {}
        row(getString(R.string.common_play)) {
            LaunchGameDialogFragment().apply { arguments = bundleOf("game" to game) }.show(childFragmentManager, "LaunchGameDialogFragment")
        }
        val engines = GameEngine.Choice.entries
        // The order of these names must match the order of GameEngine.Choice, because a choice's
        // ordinal indexes this array; an ordinal of 3 or more would throw.
        val names = arrayOf(getString(R.string.game_automatic), getString(R.string.game_engine_play_here), GameEngine.nativeName(requireContext(), game))
        row(names[GameEngine.choice(requireContext(), game).ordinal]) {
            // The dialog preselects the current choice; its click handler gets case 4 and the list
            // of engines, so it can map the tapped index back to a choice.
            MaterialAlertDialogBuilder(requireContext())
                .setSingleChoiceItems(names, GameEngine.choice(requireContext(), game).ordinal,
                    GamesFragmentExternalSyntheticLambda8(this, 4, engines))
                .show()
        }
        val options = GameEngine.gameOptions(game)
        // The options row appears only when the game has engine options.
        if (options.isNotEmpty()) row(getString(R.string.game_game_options)) {
            // getValue throws for any option missing from OPTION_NAMES, so every option
            // gameOptions can return must be in that map.
            val labels = options.map { getString(OPTION_NAMES.getValue(it)) }.toTypedArray()
            // The checked states are read fresh each time the dialog opens.
            val checked = options.map { GameEngine.gameOption(requireContext(), game, it) }.toBooleanArray()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.game_game_options)
                .setMultiChoiceItems(labels, checked, GamePropertiesFragmentOptionClickListener(this, options))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        // The native engine's shader build for a game it knows, from the game's own file.
        GameEngine.filePath(game)?.takeIf { GameEngine.status(game) != null }?.let { path ->
            row(getString(R.string.common_prepare_shaders)) {
                // The host activity must be an AppCompatActivity, or this cast throws.
                val activity = requireActivity() as AppCompatActivity
                val (driver, size) = GameEngine.gameSettings(game, true)
                val start = BananaLauncher.Start(activity, path, game.title, driver, game.saveDir, size,
                    GamesFragmentLaunchExeFSGame1(findNavController(), game, 0)) {}
                lifecycleScope.launch { prepareShaders(BananaLauncher, activity, path, start, game.title) }
            }
        }
        row(getString(R.string.common_import_pack)) { packPicker.launch(arrayOf("application/zip", "*/*")) }
        // The suggested file name is the game's title plus ".zip".
        row(getString(R.string.game_saves)) { savesExporter.launch("${game.title}.zip") }
        row(getString(R.string.home_restore_saves)) { savesImporter.launch(arrayOf("application/zip", "*/*")) }
        row(getString(R.string.game_delete_saves)) {
            val context = requireContext().applicationContext
            lifecycleScope.launch {
                // The delete runs on the IO dispatcher, and its boolean picks which of the two
                // messages is shown.
                val deleted = withContext(Dispatchers.IO) { GameEngine.deleteSave(context, game) }
                Toast.makeText(context, if (deleted) R.string.game_saves_deleted else R.string.game_not_everything_was_removed, Toast.LENGTH_LONG).show()
            }
        }
        // The row is added only when the system has a ShortcutManager and it supports pinned
        // shortcuts.
        requireContext().getSystemService(ShortcutManager::class.java)?.takeIf { it.isRequestPinShortcutSupported }?.let { manager ->
            row("Pin shortcut") {
                lifecycleScope.launch { GamePropertiesFragmentPinShortcut(this@GamePropertiesFragment, manager)() }
            }
        }
    }

    /**
     * Rows are borderless buttons appended in call order, so their order on screen is the order of
     * the row calls in reloadList.
     */
    private fun row(text: String, action: () -> Unit) {
        list.addView(MaterialButton(requireContext(), null, R.attr.borderlessButtonStyle).apply {
            this.text = text
            setOnClickListener { action() }
        })
    }

    companion object {
        /**
         * Maps each game option to its label string, read when the options dialog is built.
         */
        val OPTION_NAMES = mapOf(
            GameEngine.GameOption.FULL_VEGETATION to R.string.game_full_vegetation,
            GameEngine.GameOption.RAM_SAVER to R.string.game_ram_saver,
            GameEngine.GameOption.SOFT_TEXTURES to R.string.game_softer,
            GameEngine.GameOption.RAM_SAVER_STRONG to R.string.game_ram_saver_strong,
        )
    }
}
