package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run the plan's checks off the main thread, capturing any failure in the [Result]
 * instead of throwing into the caller's scope. `true` = ready.
 */
internal suspend fun runPrepare(activity: AppCompatActivity, plan: HokkaidoBridge.Plan): Result<Boolean> =
    withContext(Dispatchers.IO) { runCatching { HokkaidoBridge.prepare(activity, plan) } }
