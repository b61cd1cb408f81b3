/*
 * Small helpers of the front end: the engine UI marker, themes, logging, the user directory set-up
 * and finding the Activity behind a Context.
 */
package org.galsatia.yuzu_emu.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import dev.lichii.android.R
import org.galsatia.yuzu_emu.YuzuApplication

/** A launcher UI for games that another engine runs (see GameEngine.ui). */
interface NativeEngineUi

object ThemeHelper {
    /** The themes a screen of ours is drawn with, base first. */
    fun themes(activity: Activity): IntArray = intArrayOf(R.style.Theme_Eden_Main)

    fun isNightMode(activity: Activity) =
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

object Log {
    fun error(message: String) = android.util.Log.e("yuzu", message)
    fun info(message: String) = android.util.Log.i("yuzu", message)
}

/** The core's user directory (config, nand, sdmc), made once at start. */
object DirectoryInitialization {
    @Volatile var areDirectoriesReady = false
    lateinit var userPath: String

    fun start() {
        if (areDirectoriesReady) return
        val dir = YuzuApplication.appContext.getExternalFilesDir(null) ?: YuzuApplication.appContext.filesDir
        userPath = dir.canonicalPath
        listOf("config/custom", "nand", "sdmc").forEach { java.io.File(dir, it).mkdirs() }
        NativeConfig.setString("user_directory", userPath)
        areDirectoriesReady = true
    }
}

object ContextUtil {
    /** The Activity a Context stands for, unwrapping ContextWrappers; throws when there is none. */
    tailrec fun findActivity(context: Context): Activity = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> throw IllegalStateException("no Activity behind $context")
    }
}
