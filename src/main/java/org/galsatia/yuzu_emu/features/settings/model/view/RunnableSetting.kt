/*
 * An action item with no backing setting; its title and description come from a resource id or a
 * string, and runnable may be null.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class RunnableSetting(
    titleId: Int = 0,
    titleString: String = "",
    descriptionId: Int = 0,
    descriptionString: String = "",
    val isRunnable: Boolean,
    val iconId: Int = 0,
    val runnable: (() -> Unit)?
) : SettingsItem(emptySetting, titleId, titleString, descriptionId, descriptionString) {
    override val type = 7
}
