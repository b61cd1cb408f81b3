package org.galsatia.yuzu_emu.utils

import android.app.Activity
import androidx.core.graphics.drawable.IconCompat
import org.galsatia.yuzu_emu.model.Game

object GameIconUtils {
    /** The icon of a game's home-screen shortcut: the app's own icon (the core reads no game icons here). */
    fun getShortcutIcon(activity: Activity, game: Game): IconCompat =
        IconCompat.createWithResource(activity, activity.applicationInfo.icon)
}
