/*
 * The front end's home: a bar (add a games folder, the lobby, users, frame generation, updates) over the
 * navigation host, which starts on the games list. The graph is built here: games list, game
 * properties, users, the frame-generation DLL manager, and the emulation screen behind the global
 * action.
 */
package org.galsatia.yuzu_emu.ui.main

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ActivityNavigator
import androidx.navigation.NavAction
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.daltavik.android.HokkaidoBridge
import dev.lichii.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.dialogs.ChatDialog
import org.galsatia.yuzu_emu.fragments.AddGameFolderDialogFragment
import org.galsatia.yuzu_emu.fragments.GameFolderPropertiesDialogFragment
import org.galsatia.yuzu_emu.fragments.GamePropertiesFragment
import org.galsatia.yuzu_emu.fragments.LosslessManagerFragment
import org.galsatia.yuzu_emu.fragments.ProfileManagerFragment
import org.galsatia.yuzu_emu.model.GameDir
import org.galsatia.yuzu_emu.model.GamesViewModel
import org.galsatia.yuzu_emu.ui.GamesFragment
import org.galsatia.yuzu_emu.ui.GamesFragmentExternalSyntheticLambda8
import org.galsatia.yuzu_emu.utils.DirectoryInitialization

/**
 * Builds its whole screen in code in onCreate: a button bar above a fragment container, with a
 * navigation graph whose destination ids come from the companion object.
 */
class MainActivity : AppCompatActivity() {
    private val gamesViewModel: GamesViewModel by viewModels()
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires. A
     * cancelled pick gives a null uri, and then nothing happens.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@registerForActivityResult
        // Keeps read access to the picked tree after a restart, so the folder can be scanned again
        // later.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A folder already in the library opens its properties (its deep scan) instead.
        val known = gamesViewModel.folders.value.firstOrNull { it.uri == uri.toString() }
        // A known folder goes to the dialog as GameDir JSON under the key "GameDir". A new folder
        // goes as its uri string, with calledFromGameFragment set.
        if (known != null) GameFolderPropertiesDialogFragment().apply { arguments = bundleOf("GameDir" to Json.encodeToString(GameDir.serializer(), known)) }
            .show(supportFragmentManager, "GameFolderPropertiesDialogFragment")
        else AddGameFolderDialogFragment().apply { arguments = bundleOf("FolderUri" to uri.toString(), "calledFromGameFragment" to true) }
            .show(supportFragmentManager, "AddGameFolderDialogFragment")
    }

    /**
     * Assigned in onCreate before any button can be tapped. The USERS and LOSSLESS buttons
     * navigate through it.
     */
    lateinit var navHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The installer's answer to an update (MainActivityDownloadAndInstallUpdate1): its confirmation, when it asks for one.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION)
            // This getParcelableExtra overload, the one that takes a class argument, needs API 33
            // or later.
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { startActivity(it) }
        // Runs before the UI is built, so the core's user_directory is set first. Later calls
        // return at once, because start checks areDirectoriesReady.
        DirectoryInitialization.start()
        val bar = ChipGroup(this)
        // Each call appends a borderless button to the bar, so the buttons appear in the order of
        // the calls below.
        fun button(text: CharSequence, action: () -> Unit) =
            bar.addView(MaterialButton(this, null, R.attr.borderlessButtonStyle).apply { this.text = text; setOnClickListener { action() } })
        button(getString(R.string.home_add_game)) { folderPicker.launch(null) }
        button(getString(R.string.game_link_play)) { ChatDialog(this).show() }
        button(getString(R.string.common_users)) { navHost.navController.navigate(USERS) }
        button(getString(R.string.home_frame_generation)) { navHost.navController.navigate(LOSSLESS) }
        button(getString(R.string.common_check_for_updates)) { checkForUpdate() }
        // The container needs a generated id because the fragment transaction below places the nav
        // host by container id.
        val host = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            // -1 is MATCH_PARENT width. Height 0 with weight 1 lets the host fill all the height
            // the bar leaves.
            addView(host, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        navHost = NavHostFragment()
        // commitNow, not commit, so the host exists before the next line asks for its
        // navController. Making it the primary navigation fragment sends back presses into its
        // back stack.
        supportFragmentManager.beginTransaction().replace(host.id, navHost).setPrimaryNavigationFragment(navHost).commitNow()
        val controller = navHost.navController
        val provider = controller.navigatorProvider
        val fragments = provider.getNavigator(FragmentNavigator::class.java)
        // The graph is assigned only after apply has added every destination and set the start, so
        // the controller opens GAMES with the whole graph in place.
        controller.graph = NavGraph(provider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(fragments.createDestination().apply { id = GAMES; className = GamesFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = PROPERTIES; className = GamePropertiesFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = USERS; className = ProfileManagerFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = LOSSLESS; className = LosslessManagerFragment::class.java.name })
            // EMULATION is a separate activity, so it goes through ActivityNavigator with an
            // explicit component rather than being a fragment destination.
            addDestination(provider.getNavigator(ActivityNavigator::class.java).createDestination().apply {
                id = EMULATION
                setComponentName(ComponentName(this@MainActivity, EmulationActivity::class.java))
            })
            // A graph-level action, so navigating with R.id.action_global_emulationActivity works
            // from any fragment destination.
            putAction(R.id.action_global_emulationActivity, NavAction(EMULATION))
            startDestination = GAMES
        }
    }

    /** Offers the app's newest release (NativeLibrary.UpdateResult), or says there is none. */
    private fun checkForUpdate() = lifecycleScope.launch {
        // The lookup runs on the IO dispatcher. runCatching turns a thrown error into a failed
        // Result instead of ending the coroutine.
        val found = withContext(Dispatchers.IO) { runCatching { HokkaidoBridge.update(this@MainActivity) } }
        // A failure and a null result both end here with a toast. A failure shows its message, or
        // the no-newer-version text if that message is null; a null result shows that text too.
        val update = found.getOrNull() ?: return@launch Toast.makeText(this@MainActivity,
            found.exceptionOrNull()?.message ?: getString(R.string.home_no_newer_version), Toast.LENGTH_LONG).show()
        // The result is read by position: element 0 goes into the title, element 1 becomes the
        // single asset, and element 2 is the second UpdateResult argument.
        MaterialAlertDialogBuilder(this@MainActivity)
            .setTitle(getString(R.string.settings_version_is_available, update[0]))
            .setPositiveButton(R.string.settings_update, GamesFragmentExternalSyntheticLambda8(NativeLibrary.UpdateResult(listOf(update[1]), update[2]), 7, this@MainActivity))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Each id is generated once, when the companion object is first used, and keeps its value for
     * the process, so a graph rebuilt after recreation reuses the same ids.
     */
    companion object {
        val GAMES = View.generateViewId()
        val PROPERTIES = View.generateViewId()
        val USERS = View.generateViewId()
        val LOSSLESS = View.generateViewId()
        val EMULATION = View.generateViewId()
    }
}
