package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The play of a ready plan, as a coroutine body: the launcher starts the game. */
class BananaLauncherPlay(
    private val launcher: BananaLauncher,
    private val activity: AppCompatActivity,
    private val plan: HokkaidoBridge.Plan,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = launcher.startGame(activity, plan)
}
