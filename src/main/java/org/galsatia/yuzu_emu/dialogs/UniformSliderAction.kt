/*
 * Computes progress * step + min and sends it for the given entry and component; for example,
 * progress 4, step 5 and min 10 give 30.
 */
package org.galsatia.yuzu_emu.dialogs

import org.galsatia.yuzu_emu.utils.NativePostProcessing

class UniformSliderAction(private val index: Int, private val uniform: NativePostProcessing.Uniform, private val component: Int) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        val value = progress * uniform.step + uniform.min
        NativePostProcessing.setValue(index, uniform.name, component, value)
    }
}
