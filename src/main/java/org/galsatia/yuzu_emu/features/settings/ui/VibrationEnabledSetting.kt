/*
 * Stores one player's vibrationEnabled flag in the list from NativeConfig.getInputSettings(true).
 * The list is read again on every get, and on every set it is changed at playerIndex and written
 * back whole. needsGlobal is ignored.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractBooleanSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

class VibrationEnabledSetting(
    private val playerIndex: Int
) : AbstractBooleanSetting {
    override fun getBoolean(needsGlobal: Boolean): Boolean {
        return NativeConfig.getInputSettings(true)[playerIndex].vibrationEnabled
    }

    override fun setBoolean(value: Boolean) {
        // The full list is written back, so entries for other players keep the values just read.
        val playerInputs = NativeConfig.getInputSettings(true)
        playerInputs[playerIndex].vibrationEnabled = value
        NativeConfig.setInputSettings(playerInputs, true)
    }

    /**
     * VibrationStrengthSetting and the vibrator flag of ConnectedSetting name this key as their
     * pairedSettingKey.
     */
    override val key: String = "vibration"

    override fun getValueAsString(needsGlobal: Boolean): String = getBoolean().toString()

    override fun reset() =
        setBoolean(defaultValue)

    override val defaultValue: Boolean = true
}
