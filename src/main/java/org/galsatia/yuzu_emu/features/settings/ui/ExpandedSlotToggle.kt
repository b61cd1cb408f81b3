/*
 * Flips one index in presenter.expandedShaderSlots, then rebuilds the list so that slot's rows are
 * shown or hidden.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Collapses the shader slot at index if it was open, otherwise expands it.
class ExpandedSlotToggle(private val isOpen: Boolean, private val presenter: SettingsFragmentPresenter, private val index: Int) :
    Lambda<Any?>(0), Function0<Any?> {
    override fun invoke() {
        // isOpen was fixed when this action was built and is not re-read from the set, so it must
        // match the slot's state at that time.
        if (isOpen) presenter.expandedShaderSlots.remove(index)
        else presenter.expandedShaderSlots.add(index)
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
    }
}
