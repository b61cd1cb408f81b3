/*
 * Event 0 passes checked to NativePostProcessing.setEnabled and returns Unit. Any other event
 * returns checked && !NativeLibrary.isRunning().
 */
package org.galsatia.yuzu_emu.dialogs

import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class PresetBandAction(private val event: Int, private val checked: Boolean) : () -> Any? {
    override fun invoke(): Any? {
        when (event) {
            0 -> NativePostProcessing.setEnabled(checked)
            else -> return checked && !NativeLibrary.isRunning()
        }
        return Unit
    }
}
