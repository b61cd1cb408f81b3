package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plan the shader preheat for this game. Off the main thread. */
internal suspend fun loadShadersPlan(activity: AppCompatActivity, gamePath: String): Result<HokkaidoBridge.Plan?> =
    withContext(Dispatchers.IO) { runCatching { HokkaidoBridge.shadersPlan(activity, gamePath) } }
