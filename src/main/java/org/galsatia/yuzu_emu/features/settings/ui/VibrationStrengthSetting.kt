/*
 * Stores one player's vibrationStrength by the same read, change one entry, write back pattern as
 * the other vibration settings, and reset restores 100.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

class VibrationStrengthSetting(
    private val playerIndex: Int
) : AbstractIntSetting {
    override fun getInt(needsGlobal: Boolean): Int {
        return NativeConfig.getInputSettings(true)[playerIndex].vibrationStrength
    }

    override fun setInt(value: Int) {
        val playerInputs = NativeConfig.getInputSettings(true)
        // The value is stored as given, with no clamping to a range.
        playerInputs[playerIndex].vibrationStrength = value
        NativeConfig.setInputSettings(playerInputs, true)
    }

    override val key: String = ""

    override fun getValueAsString(needsGlobal: Boolean): String = getInt().toString()

    override fun reset() =
        setInt(defaultValue)

    override val defaultValue: Int = 100
    /**
     * Links this setting to the vibration key of VibrationEnabledSetting.
     */
    override val pairedSettingKey: String
        get() = "vibration"
}
