/*
 * Edits one slot of the native post-processing chain, saves it with store() right after the
 * change, and then rebuilds the list.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.utils.NativePostProcessing

// classId 0 removes the shader slot at index; otherwise its values are reset.
class ShaderSlotAction(private val index: Int, private val presenter: SettingsFragmentPresenter, private val classId: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            NativePostProcessing.remove(index)
            NativePostProcessing.store()
            // Removal shifts later slots down one index, so saved expanded indices would point at
            // the wrong slots, and all of them are cleared.
            presenter.expandedShaderSlots.clear()
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
        else -> {
            // A reset keeps slot positions unchanged, so the expanded slots are left as they are.
            NativePostProcessing.resetValues(index)
            NativePostProcessing.store()
            presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        }
    }
}
