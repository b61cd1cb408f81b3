package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The running game's `[titleId, name]`, or null when nothing is running. Read on the
 * I/O dispatcher.
 */
internal suspend fun runningGameInfo(activity: AppCompatActivity): Array<String>? =
    withContext(Dispatchers.IO) { HokkaidoBridge.runningGame(activity) }
