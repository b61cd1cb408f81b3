/*
 * Builds a launcher shortcut from the game's title, icon and launch intent, and asks
 * ShortcutManager to pin it.
 */
package org.galsatia.yuzu_emu.fragments

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import androidx.annotation.RequiresApi
import org.galsatia.yuzu_emu.utils.GameIconUtils

/**
 * Pins a shortcut for this game on the Home Screen
 */
internal class GamePropertiesFragmentPinShortcut(
    private val fragment: GamePropertiesFragment,
    private val shortcutManager: ShortcutManager,
) {
    /**
     * The ShortcutInfo API needs API 26. The game title is also the shortcut id, so two games with
     * the same title map to one shortcut.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    suspend operator fun invoke() {
        // Create a shortcut with the game title, icon and launch intent
        val shortcutInfo = ShortcutInfo.Builder(
            fragment.requireContext(),
            fragment.args.game.title,
        ).apply {
            setShortLabel(fragment.args.game.title)
            setIcon(
                GameIconUtils.getShortcutIcon(
                    fragment.requireActivity(),
                    fragment.args.game,
                ).toIcon(fragment.requireContext()),
            )
            setIntent(fragment.args.game.launchIntent)
        }.build()
        // With a null callback, nothing is delivered back when the user accepts or declines the
        // pin.
        shortcutManager.requestPinShortcut(shortcutInfo, null)
    }
}
