/*
 * Turns the outcome of runPrepare into exactly one launcher callback: progress when ready, an
 * unrequested check when not, or a problem on failure.
 */
package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity
import dev.daltavik.android.HokkaidoBridge

/**
 * Run the plan's checks, reporting progress, a re-check or a problem to the launcher.
 */
internal suspend fun prepareAndReport(
    launcher: BananaLauncher,
    activity: AppCompatActivity,
    plan: HokkaidoBridge.Plan,
    start: BananaLauncher.Start,
) {
    // A failure without a message is reported by its toString.
    runPrepare(activity, plan)
        .onSuccess { ready ->
            if (ready) launcher.progress(start, plan.title) else launcher.check(start, tryAnyway = false)
        }
        .onFailure { e -> launcher.problem(start, plan.title, e.message ?: e.toString()) }
}
