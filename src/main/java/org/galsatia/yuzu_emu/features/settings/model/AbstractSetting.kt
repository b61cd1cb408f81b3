/*
 * The settings model: a setting has a config key, a default, a string form and a reset. The typed
 * interfaces below add the getter and setter of each kind; needsGlobal reads the global value even
 * while a game's own config is loaded.
 */
package org.galsatia.yuzu_emu.features.settings.model

interface AbstractSetting {
    val key: String
    val defaultValue: Any
    val isRuntimeModifiable: Boolean get() = true
    /** Key of the setting this one only matters with (shown below it), or "" for none. */
    val pairedSettingKey: String get() = ""
    fun getValueAsString(needsGlobal: Boolean = false): String
    fun reset()
}

interface AbstractBooleanSetting : AbstractSetting {
    fun getBoolean(needsGlobal: Boolean = false): Boolean
    fun setBoolean(value: Boolean)
}

interface AbstractIntSetting : AbstractSetting {
    fun getInt(needsGlobal: Boolean = false): Int
    fun setInt(value: Int)
}

interface AbstractShortSetting : AbstractSetting {
    fun setShort(value: Short)
}

interface AbstractLongSetting : AbstractSetting {
    fun getLong(needsGlobal: Boolean = false): Long
    fun setLong(value: Long)
}
