/*
 * Decides whether a play can start at once or needs the user to close another game first; the
 * close-and-start choice goes through startAfterShutdown.
 */
package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import dev.daltavik.android.HokkaidoBridge
import kotlinx.coroutines.launch

/**
 * Front of every play: if a different game is running, prompt to close it (named, or
 * "another game" when the name is empty), else start.
 */
suspend fun checkRunningGame(
    launcher: BananaLauncher,
    activity: AppCompatActivity,
    plan: HokkaidoBridge.Plan,
    start: BananaLauncher.Start,
) {
    val running = runningGameInfo(activity)
    // Title ids are compared ignoring case, so a running "0100ABC" and a plan id "0100abc" count
    // as the same game.
    if (running == null || running[0].equals(plan.titleId(), ignoreCase = true)) {
        launcher.startGame(activity, plan) // we already run this (or nothing): just play
        return
    }
    val game = running[1].ifEmpty { activity.getString(R.string.banana_another_game) }
    // Cancel just dismisses the dialog. The positive button launches a new coroutine in the
    // activity's lifecycle scope because the click arrives after this function has returned.
    MaterialAlertDialogBuilder(activity)
        .setTitle(activity.getString(R.string.banana_running_title, game))
        .setMessage(activity.getString(R.string.banana_running_description, start.title, game))
        .setPositiveButton(R.string.banana_close_and_start) { _, _ ->
            activity.lifecycleScope.launch { startAfterShutdown(launcher, activity, plan) }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
