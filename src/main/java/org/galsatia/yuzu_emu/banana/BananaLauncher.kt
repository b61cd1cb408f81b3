/*
 * Takes a title from a background check to a play, prepare, resume or fallback dialog. check calls
 * HokkaidoBridge.plan on the IO dispatcher behind a spinner that cannot be cancelled. show then
 * branches on plan.kind: ready plans go to play, plans that need preparation or are paused offer
 * prepare, plans already preparing open progress, and any other kind shows its message. prepare
 * runs on IO (prepareAndReport): a failure shows as a problem, nothing to build checks the title
 * again, and a started job hands off to progress, where a Watch callback moves a bar and updates text
 * until the status is ready, then offers to run check again. Every dialog except progress offers
 * start.emulate as a fallback, and progressView builds the layout both dialogs share.
 */
package org.galsatia.yuzu_emu.banana

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

import dev.lichii.android.R
import dev.daltavik.android.HokkaidoBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.galsatia.yuzu_emu.utils.NativeEngineUi
import org.galsatia.yuzu_emu.utils.ThemeHelper

/**
 * Checks a title with [HokkaidoBridge] and shows the dialogs to prepare, resume or play it,
 * with the option to run it in the built-in emulator instead.
 */
object BananaLauncher : NativeEngineUi {
    /**
     * Carries everything a launch needs through every dialog, so a retry or fallback can rebuild
     * the flow; activity must be an AppCompatActivity because each method casts it to one.
     */
    data class Start(
        val activity: Activity,
        val path: String,
        val title: String,
        val driverZip: String,
        val saveDir: String,
        val window: String,
        val emulate: () -> Unit,
        val freePath: () -> Unit,
    )

    /**
     * tryAnyway is passed straight to plan and is true only from the retry button in show. For
     * kind 0, prepareStart also runs on IO before the result returns, so it finishes before play
     * is called. runCatching catches any exception from plan or prepareStart and sends it to
     * problem, which shows the message, or toString when the message is null.
     */
    fun check(start: Start, tryAnyway: Boolean) {
        val activity = start.activity as AppCompatActivity
        val (progressLayout, _, _) = progressView(activity, indeterminate = true)
        val progress = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.banana_checking, start.title))
            .setView(progressLayout)
            .setCancelable(false)
            .show()

        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val plan = HokkaidoBridge.plan(activity, start.path, tryAnyway)
                    // Kind 0: the title can be started right away.
                    if (plan.kind == 0)
                        HokkaidoBridge.prepareStart(activity, plan, start.driverZip, start.saveDir, start.window)
                    plan
                }
            }
            // The spinner cannot be cancelled, so it is dismissed here on both success and
            // failure, before the next dialog opens.
            progress.dismiss()
            result
                .onSuccess { show(start, it) }
                .onFailure { problem(start, start.title, it.message ?: it.toString()) }
        }
    }

    internal fun show(start: Start, plan: HokkaidoBridge.Plan) {
        val activity = start.activity as AppCompatActivity
        // plan.kind: 0 ready, 1 needs preparation, 2 paused, 3 preparing, anything else is a problem.
        when (plan.kind) {
            0 -> play(start, plan)
            1 -> MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.banana_prepare_title, plan.title))
                .setMessage(plan.message)
                .setPositiveButton(R.string.banana_prepare) { _, _ -> prepare(start, plan) }
                .setNeutralButton(R.string.game_engine_play_here) { _, _ -> start.emulate() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            2 -> MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.banana_resume_title, plan.title))
                .setMessage(plan.message)
                .setPositiveButton(R.string.banana_resume) { _, _ -> prepare(start, plan) }
                .setNeutralButton(R.string.game_engine_play_here) { _, _ -> start.emulate() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            3 -> progress(start, plan.title)
            else -> MaterialAlertDialogBuilder(activity)
                .setTitle(plan.title)
                .setMessage(if (plan.detail.isEmpty()) plan.message else "${plan.message}\n\n${plan.detail}")
                .setNeutralButton(R.string.game_engine_play_here) { _, _ -> start.emulate() }
                .setNegativeButton(android.R.string.ok, null)
                .apply {
                    // The retry button is added only when plan.canTryAnyway is set; pressing it
                    // runs the whole check again with tryAnyway true.
                    if (plan.canTryAnyway) setPositiveButton(R.string.banana_try_anyway) { _, _ -> check(start, true) }
                }
                .show()
        }
    }

    private fun play(start: Start, plan: HokkaidoBridge.Plan) {
        val activity = start.activity as AppCompatActivity
        // The coroutine keeps the main dispatcher, so startGame runs on the main thread; another
        // running game is offered to be closed first.
        activity.lifecycleScope.launch { checkRunningGame(this@BananaLauncher, activity, plan, start) }
    }

    internal fun startGame(activity: AppCompatActivity, plan: HokkaidoBridge.Plan) {
        HokkaidoBridge.play(activity, plan, ThemeHelper.themes(activity), ThemeHelper.isNightMode(activity))
    }

    fun prepare(start: Start, plan: HokkaidoBridge.Plan) {
        val activity = start.activity as AppCompatActivity
        // The notification permission is requested without waiting for the answer, and preparation
        // starts whether or not it is granted.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // The progress dialog opens once the job started; nothing to build checks the title again.
        activity.lifecycleScope.launch { prepareAndReport(this@BananaLauncher, activity, plan, start) }
    }

    fun progress(start: Start, title: String) {
        val activity = start.activity as AppCompatActivity
        val (content, progress, detail) = progressView(activity, indeterminate = false)
        // watch is declared before the dialog so the dismiss listener can close it; it stays null
        // until it is assigned below, after the dialog is shown.
        var watch: HokkaidoBridge.Watch? = null
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.banana_preparing_title, title))
            .setView(content)
            .setPositiveButton(R.string.banana_hide, null)
            .setNegativeButton(R.string.banana_pause) { _, _ ->
                activity.lifecycleScope.launch(Dispatchers.IO) { HokkaidoBridge.pause(activity) }
            }
            .setOnDismissListener { watch?.stop() }
            .show()

        var finished = false
        // status.overall is scaled to the bar's 0..1000 range and clamped, so 0.4567 gives 456 and
        // 1.2 gives 1000.
        watch = HokkaidoBridge.Watch(activity) { status ->
            progress.setProgressCompat((status.overall * 1000).toInt().coerceIn(0, 1000), true)
            detail.text = if (status.error.isEmpty()) status.text else "${status.text}\n\n${status.error}"
            // finished makes sure the ready dialog opens only once, even if the callback reports
            // ready again.
            if (status.ready && !finished) {
                finished = true
                // Dismissing the dialog fires the dismiss listener, which closes the watch.
                dialog.dismiss()
                // The Play button runs check again with tryAnyway false, so the title gets a fresh
                // plan instead of being started from this one.
                MaterialAlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.banana_ready_title, title))
                    .setMessage(R.string.banana_ready_description)
                    .setPositiveButton(R.string.banana_play) { _, _ -> check(start, false) }
                    .setNegativeButton(R.string.banana_later, null)
                    .show()
            }
        }.also(HokkaidoBridge.Watch::start)
    }

    internal fun problem(start: Start, title: String, message: String) {
        MaterialAlertDialogBuilder(start.activity as AppCompatActivity)
            .setTitle(title)
            .setMessage(message)
            .setNeutralButton(R.string.game_engine_play_here) { _, _ -> start.emulate() }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /**
     * pad is 24dp converted to pixels, for example 72 at density 3.0. A max of 1000 matches the
     * scaling in progress, and the indeterminate form is used only for the spinner in check.
     */
    fun progressView(context: Context, indeterminate: Boolean): Triple<LinearLayout, LinearProgressIndicator, TextView> {
        val pad = (24 * context.resources.displayMetrics.density).toInt()
        val progress = LinearProgressIndicator(context).apply {
            isIndeterminate = indeterminate
            max = 1000
        }
        val detail = TextView(context).apply { setPadding(0, pad / 2, 0, 0) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(progress, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(detail, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        return Triple(layout, progress, detail)
    }
}
