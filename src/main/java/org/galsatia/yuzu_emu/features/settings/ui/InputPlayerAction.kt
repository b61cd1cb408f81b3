/*
 * Runs one of six no-argument presenter actions chosen by classId. Ids 0 and 1 raise the
 * reset-input and reset-settings dialog flags. Ids 2 and 3 toggle the shader and preset pickers, 4
 * clears the whole post-processing chain, and 5 or above clears only the preset. Every picker or
 * chain change ends with setReloadListAndNotifyDataset(true), so the list is rebuilt from the new
 * presenter state.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.utils.NativePostProcessing

// Presenter actions for the input and post-processing screens, selected by classId.
class InputPlayerAction(private val presenter: SettingsFragmentPresenter, private val classId: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            presenter.settingsViewModel._shouldShowResetInputDialog.value = true
        }
        1 -> {
            presenter.settingsViewModel._shouldShowResetSettingsDialog.value = true
        }
        2 -> {
            // Opening one picker always closes the other, so at most one picker is open at a time.
            presenter.shaderPickerOpen = !presenter.shaderPickerOpen
            presenter.presetPickerOpen = false
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
        3 -> {
            presenter.presetPickerOpen = !presenter.presetPickerOpen
            presenter.shaderPickerOpen = false
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
        4 -> {
            NativePostProcessing.clearChain()
            NativePostProcessing.clearPreset()
            NativePostProcessing.store()
            // Expanded slot indices referred to the chain just cleared, so they are dropped with
            // it.
            presenter.expandedShaderSlots.clear()
            presenter.shaderPickerOpen = false
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
        else -> {
            NativePostProcessing.clearPreset()
            presenter.presetPickerOpen = false
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
    }
}
