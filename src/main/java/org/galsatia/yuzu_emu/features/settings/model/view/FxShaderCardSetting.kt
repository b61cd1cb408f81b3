/*
 * A settings-list card for one post-processing shader, carrying its index, expanded state, uniform
 * list and optional toggle, remove and reset actions; it is backed by no setting.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import org.galsatia.yuzu_emu.features.settings.ui.PostProcessingAction
import org.galsatia.yuzu_emu.features.settings.ui.PostProcessingToggle

class FxShaderCardSetting(
    titleString: String,
    descriptionString: String,
    val index: Int,
    val expanded: Boolean,
    val uniforms: List<Uniform>,
    val onToggle: PostProcessingToggle?,
    val onRemove: PostProcessingAction?,
    val onReset: PostProcessingAction?,
) : SettingsItem(emptySetting, titleString = titleString, descriptionString = descriptionString) {
    override val type = 18
}
