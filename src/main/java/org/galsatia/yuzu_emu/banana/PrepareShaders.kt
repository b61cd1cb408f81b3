/*
 * Loads the shader plan on the I/O dispatcher through loadShadersPlan and gives it to
 * launcher.show, or gives the failure text to launcher.problem under the caller's title.
 */
package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity

/**
 * Load the shader plan for [gamePath] off the main thread, then hand it to the
 * launcher, or report a problem under [title].
 */
internal suspend fun prepareShaders(
    launcher: BananaLauncher,
    activity: AppCompatActivity,
    gamePath: String,
    start: BananaLauncher.Start,
    title: String,
) {
    loadShadersPlan(activity, gamePath)
        .onSuccess { plan -> launcher.show(start, plan!!) }
        .onFailure { e -> launcher.problem(start, title, e.message ?: e.toString()) }
}
