/*
 * Text-entry item bound to a string setting. The optional validator takes the entered text and
 * returns a nullable String, errorId names a message resource, and onGenerate can supply a value.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import androidx.annotation.StringRes
import org.galsatia.yuzu_emu.features.settings.model.AbstractStringSetting

class StringInputSetting(
    setting: AbstractStringSetting,
    @StringRes titleId: Int,
    @StringRes descriptionId: Int = 0,
    val validator: ((String) -> String?)? = null,
    @StringRes val errorId: Int = 0,
    val onGenerate: (() -> String)? = null
) : SettingsItem(
    setting,
    titleId = titleId,
    descriptionId = descriptionId
) {
    override val type = 11
}
