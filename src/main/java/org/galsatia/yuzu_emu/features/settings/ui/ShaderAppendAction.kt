/*
 * Runs when a shader is picked. files and techniques are parallel lists read at the same choice
 * position, then the chain is stored and the list rebuilt.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.utils.NativePostProcessing

// Appends the chosen shader file and technique to the chain and closes the picker.
class ShaderAppendAction(private val files: ArrayList<*>, private val choice: Int, private val techniques: ArrayList<*>, private val presenter: SettingsFragmentPresenter) :
    Lambda<Any?>(0), Function0<Any?> {
    override fun invoke() {
        // choice must be valid in both lists, and a non-String entry throws ClassCastException
        // before anything is appended.
        NativePostProcessing.append(files[choice] as String, techniques[choice] as String)
        NativePostProcessing.store()
        presenter.shaderPickerOpen = false
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
    }
}
