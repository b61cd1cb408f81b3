package org.galsatia.yuzu_emu.utils

import android.app.Activity
import androidx.core.graphics.drawable.IconCompat
import dev.lichii.android.R
import org.galsatia.yuzu_emu.model.Game

object GameIconUtils {
    /** The icon of a game's home-screen shortcut: the app's banana mark (the manifest names no app icon, and the core reads no game icons here). */
    fun getShortcutIcon(activity: Activity, game: Game): IconCompat =
        IconCompat.createWithResource(activity, R.drawable.ic_banana)
}
