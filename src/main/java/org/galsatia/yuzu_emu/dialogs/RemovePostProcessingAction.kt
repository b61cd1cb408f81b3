/*
 * Callable that removes the post-processing entry at a fixed index through NativePostProcessing.
 */
package org.galsatia.yuzu_emu.dialogs

import org.galsatia.yuzu_emu.utils.NativePostProcessing

class RemovePostProcessingAction(private val index: Int) : () -> Unit {
    override fun invoke() {
        NativePostProcessing.remove(index)
    }
}
