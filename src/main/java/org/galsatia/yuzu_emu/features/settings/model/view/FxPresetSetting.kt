/*
 * A settings-list entry for a preset with display text, a deletable flag, an optional apply
 * callback and a delete callback, backed by no setting.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class FxPresetSetting(
    titleString: String,
    descriptionString: String,
    val deletable: Boolean,
    val onApply: (() -> Unit)?,
    val onDelete: () -> Unit
) : SettingsItem(emptySetting, titleString = titleString, descriptionString = descriptionString) {
    override val type = 17
}
