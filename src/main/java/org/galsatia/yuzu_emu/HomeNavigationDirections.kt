/*
 * Builds the navigation action that opens the emulation screen for one game, handing that game
 * over as a serialized argument.
 */
package org.galsatia.yuzu_emu

import android.os.Bundle
import androidx.navigation.NavDirections
import dev.lichii.android.R
import org.galsatia.yuzu_emu.model.Game

/** The home graph's global actions. */
object HomeNavigationDirections {
    fun actionGlobalEmulationActivity(game: Game): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.action_global_emulationActivity
        // The key has to match the "game" extra that EmulationActivity reads back with
        // getSerializableExtra.
        override fun getArguments() = Bundle().apply { putSerializable("game", game) }
    }
}
