/*
 * A row of the settings list: the setting it shows and edits, its title and description (a string
 * resource or a text), and its type, which picks the row's view.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import dev.lichii.android.R
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.input.model.InputType
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting
import org.galsatia.yuzu_emu.utils.NativePostProcessing
import org.galsatia.yuzu_emu.utils.ParamPackage

abstract class SettingsItem(
    val setting: AbstractSetting,
    val titleId: Int = 0,
    val titleString: String = "",
    val descriptionId: Int = 0,
    val descriptionString: String = "",
) {
    abstract val type: Int

    val title: String get() = if (titleId != 0) YuzuApplication.appContext.getString(titleId) else titleString
    val description: String get() = if (descriptionId != 0) YuzuApplication.appContext.getString(descriptionId) else descriptionString

    companion object {
        /** The setting of rows that edit none. */
        val emptySetting = object : AbstractSetting {
            override val key = ""
            override val defaultValue = Unit
            override fun getValueAsString(needsGlobal: Boolean) = ""
            override fun reset() {}
        }
    }
}

/** A row that binds a control of one player to a host input, described as text. */
abstract class InputSetting(titleId: Int, titleString: String) : SettingsItem(emptySetting, titleId, titleString) {
    abstract val playerIndex: Int
    abstract val inputType: InputType
    abstract fun getSelectedValue(): String
    abstract fun setSelectedValue(pp: ParamPackage)

    /** A button binding as text: the button, hat direction or axis it is bound to. */
    fun buttonToText(param: ParamPackage): String = when {
        !param.data.containsKey("engine") -> YuzuApplication.appContext.getString(R.string.not_set)
        param.data.containsKey("button") -> "Button ${param.get("button", "")}"
        param.data.containsKey("hat") -> "Hat ${param.get("hat", "")} ${param.get("direction", "")}"
        param.data.containsKey("axis") -> "Axis ${param.get("axis", "")}${param.get("invert", "+")}"
        param.data.containsKey("code") -> "Key ${param.get("code", "")}"
        else -> YuzuApplication.appContext.getString(R.string.unknown)
    }

    /** The binding's text after the name of the device it comes from, when it has one. */
    fun getDisplayString(param: ParamPackage, control: String): String {
        val device = param.get("display", param.get("engine", ""))
        return if (device.isEmpty()) control else "$device: $control"
    }
}

typealias Uniform = NativePostProcessing.Uniform

class GpuUnswizzleSetting(setting: AbstractIntSetting, titleId: Int) : SettingsItem(setting, titleId) {
    override val type = 19
}

class InputProfileSetting(val playerIndex: Int) : SettingsItem(emptySetting) {
    override val type = 20
}
