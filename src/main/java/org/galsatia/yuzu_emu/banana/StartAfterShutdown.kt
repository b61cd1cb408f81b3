/*
 * Shuts down the running game on the I/O dispatcher, then launches the given plan.
 */
package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Close the previous game off the main thread, then continue to the new game.
 */
internal suspend fun startAfterShutdown(
    launcher: BananaLauncher,
    activity: AppCompatActivity,
    plan: HokkaidoBridge.Plan,
) {
    // Suspends until the close returns, so startGame runs only after it.
    withContext(Dispatchers.IO) { stopRunningGame(activity) }
    launcher.startGame(activity, plan)
}
