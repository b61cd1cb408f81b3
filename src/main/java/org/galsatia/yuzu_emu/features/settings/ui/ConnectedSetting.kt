/*
 * Wraps two per-player booleans as one setting type. classId 0 reads and drives the controller
 * connection through NativeInput. Any other id stores useSystemVibrator in the input settings list
 * from NativeConfig.getInputSettings(true).
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.settings.model.AbstractBooleanSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

// classId 0: controller connected state; otherwise: the use-system-vibrator flag.
class ConnectedSetting(
    private val playerIndex: Int,
    private val classId: Int
) : AbstractBooleanSetting {
    /**
     * Only classId 0 gets the key connected, and every other id gets an empty key.
     */
    override val key: String = classId.takeIf { it == 0 }?.let { "connected" } ?: ""
    override fun getBoolean(needsGlobal: Boolean): Boolean {
        return when (classId) {
            0 -> NativeInput.getIsConnected(playerIndex)
            else -> NativeConfig.getInputSettings(true)[playerIndex].useSystemVibrator
        }
    }

    override fun setBoolean(value: Boolean) {
        when (classId) {
            0 -> NativeInput.connectControllers(playerIndex, value)
            else -> {
                // The whole player list is read, one entry is changed and the full list is written
                // back, so the other players' entries are kept as read.
                val playerInputs = NativeConfig.getInputSettings(true)
                playerInputs[playerIndex].useSystemVibrator = value
                NativeConfig.setInputSettings(playerInputs, true)
            }
        }
    }

    override fun getValueAsString(needsGlobal: Boolean): String = getBoolean().toString()

    override fun reset() =
        setBoolean(defaultValue)

    /**
     * True only for playerIndex 0, so reset connects the first player and disconnects the rest, or
     * sets the vibrator flag the same way.
     */
    override val defaultValue: Boolean = playerIndex == 0

    /**
     * For the vibrator flag this names vibration, the key used by VibrationEnabledSetting.
     */
    override val pairedSettingKey: String
        get() = when (classId) {
            0 -> super.pairedSettingKey
            else -> "vibration"
        }
}
