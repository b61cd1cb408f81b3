/*
 * Reads turn the native style into a position in styleTags with indexOf. Writes turn a position
 * back into a style by indexing styleTags, then reload the list.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting

// Per-player controller style, exposed as its position in styleTags.
class NpadTypeSetting(
    private val playerIndex: Int,
    private val styleTags: ArrayList<NpadStyleIndex>,
    private val presenter: SettingsFragmentPresenter
) : AbstractIntSetting {
    override fun getInt(needsGlobal: Boolean): Int {
        val style = NativeInput.getStyleIndex(playerIndex)
        // Yields -1 when the current native style is not in styleTags.
        return styleTags.indexOf(style)
    }
    override fun setInt(value: Int) {
        // value must be a valid index into styleTags, or an IndexOutOfBoundsException is thrown
        // before the native call is made.
        NativeInput.setStyleIndex(playerIndex, styleTags[value])
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
    }
    override val key: String = "npad_type"
    override fun getValueAsString(needsGlobal: Boolean): String = getInt().toString()
    override fun reset() = setInt(defaultValue)
    /**
     * This is a position in styleTags, not a style value, so reset needs at least four tags.
     */
    override val defaultValue: Int = 3
    /**
     * Names the key of ConnectedSetting with classId 0.
     */
    override val pairedSettingKey: String = "connected"
}
