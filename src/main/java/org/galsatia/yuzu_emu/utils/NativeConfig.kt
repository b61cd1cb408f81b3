/*
 * JNI bridge to the emulator core's config: a global config and, while a game's own config is
 * loaded, that game's values over it. The core keeps every value as text under its key; the typed
 * readers here parse it, and an unset key gives the caller's default.
 */
package org.galsatia.yuzu_emu.utils

import org.galsatia.yuzu_emu.overlay.model.OverlayControlData

/** One player's controller settings as the config keeps them. */
class PlayerInput(var useSystemVibrator: Boolean, var vibrationEnabled: Boolean, var vibrationStrength: Int)

object NativeConfig {
    init { System.loadLibrary("yuzu-android") }

    /** The value of key, from the game's own config unless needsGlobal; null when unset. */
    external fun getString(key: String, needsGlobal: Boolean): String?
    /** Writes to the game's own config while one is loaded, else to the global one. */
    external fun setString(key: String, value: String)
    /** Writes to the global config, whether or not a game's own config is loaded. */
    external fun setGlobalString(key: String, value: String)
    /** global = true drops the game's own value of key, so the global one applies again. */
    external fun setGlobal(key: String, global: Boolean)
    external fun isPerGameConfigLoaded(): Boolean
    external fun initializePerGameConfig(programId: String, fileName: String)
    external fun unloadPerGameConfig()
    /** Drops unsaved global changes: back to the last saveGlobalConfig. */
    external fun reloadGlobalConfig()
    external fun saveGlobalConfig()
    external fun savePerGameConfig()

    fun getInt(key: String, needsGlobal: Boolean, default: Int = 0) = getString(key, needsGlobal)?.toIntOrNull() ?: default
    fun setInt(key: String, value: Int) = setString(key, value.toString())
    fun getLong(key: String, needsGlobal: Boolean): Long = getString(key, needsGlobal)?.toLongOrNull() ?: 0L
    fun setLong(key: String, value: Long) = setString(key, value.toString())

    fun setSdmcDir(path: String) = setString("sdmc_directory", path)
    fun setNandDir(path: String) = setString("nand_directory", path)
    fun setSaveDir(path: String) = setString("save_directory", path)

    fun getInputSettings(global: Boolean): Array<PlayerInput> = Array(8) {
        PlayerInput(getInt("player_${it}_use_system_vibrator", global) != 0,
            getInt("player_${it}_vibration_enabled", global, 1) != 0, getInt("player_${it}_vibration_strength", global, 100))
    }

    fun setInputSettings(inputs: Array<PlayerInput>, global: Boolean) = inputs.forEachIndexed { i, p ->
        if (global) listOf("use_system_vibrator", "vibration_enabled", "vibration_strength").forEach { setGlobal("player_${i}_$it", true) }
        // Global values go to the global config, also while a game's own config is loaded.
        fun put(key: String, value: Int) = if (global) setGlobalString(key, value.toString()) else setInt(key, value)
        put("player_${i}_use_system_vibrator", if (p.useSystemVibrator) 1 else 0)
        put("player_${i}_vibration_enabled", if (p.vibrationEnabled) 1 else 0)
        put("player_${i}_vibration_strength", p.vibrationStrength)
    }

    fun getOverlayControlData(): Array<OverlayControlData> =
        (getString("overlay_control_data", true) ?: "").split(';').mapNotNull(OverlayControlData::parse).toTypedArray()

    fun setOverlayControlData(data: Array<OverlayControlData>) =
        setString("overlay_control_data", data.joinToString(";"))
}
