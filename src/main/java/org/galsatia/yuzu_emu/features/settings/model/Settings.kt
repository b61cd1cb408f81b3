/*
 * The core's settings that the front end reads and writes by key, through NativeConfig. A write
 * goes to the game's own config while one is loaded, else to the global config.
 */
package org.galsatia.yuzu_emu.features.settings.model

import org.galsatia.yuzu_emu.utils.NativeConfig

/**
 * Each constant pairs a core config key with the value that stands in when the config has none.
 * The needsGlobal flag is passed unchanged to NativeConfig.
 */
enum class IntSetting(override val key: String, override val defaultValue: Int) : AbstractIntSetting {
    RENDERER_RESOLUTION("resolution_setup", 3),
    RENDERER_FRAME_GEN_MULTIPLIER("frame_gen_multiplier", 2),
    RENDERER_FRAME_GEN_TARGET_RATE("frame_gen_target_rate", 0),
    RENDERER_FRAME_GEN_FLOW_SCALE("frame_gen_flow_scale", 100),
    GPU_UNSWIZZLE_TEXTURE_SIZE("gpu_unswizzle_texture_size", 2),
    GPU_UNSWIZZLE_STREAM_SIZE("gpu_unswizzle_stream_size", 2),
    GPU_UNSWIZZLE_CHUNK_SIZE("gpu_unswizzle_chunk_size", 2);

    /**
     * The enum's default goes to the native lookup as its fallback, so a key missing from the
     * config reads as defaultValue, e.g. 3 for RENDERER_RESOLUTION.
     */
    override fun getInt(needsGlobal: Boolean) = NativeConfig.getInt(key, needsGlobal, defaultValue)
    override fun setInt(value: Int) = NativeConfig.setInt(key, value)
    override fun getValueAsString(needsGlobal: Boolean) = getInt(needsGlobal).toString()
    /**
     * Reset writes the default as an ordinary value through setInt; it does not remove the key.
     */
    override fun reset() = setInt(defaultValue)
}

enum class BooleanSetting(override val key: String, override val defaultValue: Boolean) : AbstractBooleanSetting {
    RENDERER_FRAME_GEN("frame_gen", false),
    RENDERER_FRAME_GEN_FLOW_SCALE_AUTO("frame_gen_flow_scale_auto", true);

    /**
     * Booleans are stored as ints: a default of true is passed as 1, and any nonzero stored value
     * reads as true, so 2 gives true and 0 gives false.
     */
    override fun getBoolean(needsGlobal: Boolean) = NativeConfig.getInt(key, needsGlobal, if (defaultValue) 1 else 0) != 0
    override fun setBoolean(value: Boolean) = NativeConfig.setInt(key, if (value) 1 else 0)
    override fun getValueAsString(needsGlobal: Boolean) = getBoolean(needsGlobal).toString()
    override fun reset() = setBoolean(defaultValue)
}

enum class StringSetting(override val key: String, override val defaultValue: String) : AbstractStringSetting {
    WEB_USERNAME("web_username", "yuzu"),
    DRIVER_PATH("driver_path", "");

    /**
     * Only a null from NativeConfig falls back to defaultValue. A stored empty string is returned
     * as it is, not replaced.
     */
    fun getString(needsGlobal: Boolean = false): String = NativeConfig.getString(key, needsGlobal) ?: defaultValue
    override fun setString(str: String) = NativeConfig.setString(key, str)
    override fun getValueAsString(needsGlobal: Boolean) = getString(needsGlobal)
    override fun reset() = setString(defaultValue)
}

enum class LongSetting(override val key: String, override val defaultValue: Long) : AbstractLongSetting {
    CUSTOM_RTC("custom_rtc", 0L);

    /**
     * Unlike getInt, no default is passed to the native lookup, so defaultValue is used only by
     * reset.
     */
    override fun getLong(needsGlobal: Boolean) = NativeConfig.getLong(key, needsGlobal)
    override fun setLong(value: Long) = NativeConfig.setLong(key, value)
    override fun getValueAsString(needsGlobal: Boolean) = getLong(needsGlobal).toString()
    override fun reset() = setLong(defaultValue)
}

/** One component of a post-processing shader's uniform, as a quick-settings slider. */
class FxUniformSliderSetting(val index: Int, val uniform: org.galsatia.yuzu_emu.utils.NativePostProcessing.Uniform, val component: Int) {
    /**
     * The write is addressed by shader slot index, uniform name and component index, so each
     * slider changes one component of one uniform.
     */
    fun setInt(value: Int) = org.galsatia.yuzu_emu.utils.NativePostProcessing.setValue(index, uniform.name, component, value)
}
