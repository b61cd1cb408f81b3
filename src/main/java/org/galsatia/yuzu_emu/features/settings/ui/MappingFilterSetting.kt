/*
 * Every get, set and reset goes straight to presenter.settingsViewModel.currentDevice, so the
 * value lasts only as long as that view model, and reset selects device 0.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting

// Device filter for the mapping list, kept in the view model instead of NativeConfig.
class MappingFilterSetting(private val presenter: SettingsFragmentPresenter) :
    AbstractIntSetting {
    override val isRuntimeModifiable = true
    override val key get() = "mapping_filter"
    /**
     * needsGlobal is ignored, and the view model's current value is always returned.
     */
    override fun getValueAsString(needsGlobal: Boolean): String = getInt(false).toString()
    override val defaultValue = 0
    override fun getInt(needsGlobal: Boolean): Int =
        presenter.settingsViewModel.currentDevice
    override fun setInt(value: Int) {
        presenter.settingsViewModel.currentDevice = value
    }
    override fun reset() = setInt(defaultValue)
}
