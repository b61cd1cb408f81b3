/*
 * Navigates to the emulation activity for one game. With c 0 it uses the generated directions that
 * carry the game; any other value navigates by action id with a bundle that also sets custom to
 * true. The game-picker click handler passes c 0 to GameEngine.start.
 */
package org.galsatia.yuzu_emu.ui

import androidx.core.os.bundleOf
import androidx.navigation.NavController

import dev.lichii.android.R

import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.HomeNavigationDirections
import org.galsatia.yuzu_emu.model.Game

class GamesFragmentLaunchExeFSGame1(private val navController: NavController, private val game: Game, private val c:Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when(c){
            0 -> navController.navigate(HomeNavigationDirections.actionGlobalEmulationActivity(game))
            else -> navController.navigate(
                R.id.action_global_emulationActivity, bundleOf(
                    "game" to game,
                    "custom" to true
                )
            )
        }
    }
}
