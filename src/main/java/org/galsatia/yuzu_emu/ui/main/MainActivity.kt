/*
 * The front end's home: a bar (add a games folder, the lobby, users, frame generation) over the
 * navigation host, which starts on the games list. The graph is built here: games list, game
 * properties, users, the frame-generation DLL manager, and the emulation screen behind the global
 * action.
 */
package org.galsatia.yuzu_emu.ui.main

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.ActivityNavigator
import androidx.navigation.NavAction
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.button.MaterialButton
import dev.lichii.android.R
import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.dialogs.ChatDialog
import org.galsatia.yuzu_emu.fragments.AddGameFolderDialogFragment
import org.galsatia.yuzu_emu.fragments.GamePropertiesFragment
import org.galsatia.yuzu_emu.fragments.LosslessManagerFragment
import org.galsatia.yuzu_emu.fragments.ProfileManagerFragment
import org.galsatia.yuzu_emu.ui.GamesFragment
import org.galsatia.yuzu_emu.utils.DirectoryInitialization

class MainActivity : AppCompatActivity() {
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri ?: return@registerForActivityResult
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        AddGameFolderDialogFragment().apply { arguments = bundleOf("FolderUri" to uri.toString(), "calledFromGameFragment" to true) }
            .show(supportFragmentManager, "AddGameFolderDialogFragment")
    }

    lateinit var navHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DirectoryInitialization.start()
        val bar = LinearLayout(this)
        fun button(text: CharSequence, action: () -> Unit) =
            bar.addView(MaterialButton(this, null, R.attr.borderlessButtonStyle).apply { this.text = text; setOnClickListener { action() } })
        button(getString(R.string.home_add_game)) { folderPicker.launch(null) }
        button(getString(R.string.game_link_play)) { ChatDialog(this).show() }
        button(getString(R.string.common_users)) { navHost.navController.navigate(USERS) }
        button(getString(R.string.home_frame_generation)) { navHost.navController.navigate(LOSSLESS) }
        val host = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(host, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        navHost = NavHostFragment()
        supportFragmentManager.beginTransaction().replace(host.id, navHost).setPrimaryNavigationFragment(navHost).commitNow()
        val controller = navHost.navController
        val provider = controller.navigatorProvider
        val fragments = provider.getNavigator(FragmentNavigator::class.java)
        controller.graph = NavGraph(provider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(fragments.createDestination().apply { id = GAMES; className = GamesFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = PROPERTIES; className = GamePropertiesFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = USERS; className = ProfileManagerFragment::class.java.name })
            addDestination(fragments.createDestination().apply { id = LOSSLESS; className = LosslessManagerFragment::class.java.name })
            addDestination(provider.getNavigator(ActivityNavigator::class.java).createDestination().apply {
                id = EMULATION
                setComponentName(ComponentName(this@MainActivity, EmulationActivity::class.java))
            })
            putAction(R.id.action_global_emulationActivity, NavAction(EMULATION))
            startDestination = GAMES
        }
    }

    companion object {
        val GAMES = View.generateViewId()
        val PROPERTIES = View.generateViewId()
        val USERS = View.generateViewId()
        val LOSSLESS = View.generateViewId()
        val EMULATION = View.generateViewId()
    }
}
