/*
 * Stateless callable that clears the whole post-processing chain when invoked.
 */
package org.galsatia.yuzu_emu.dialogs

import org.galsatia.yuzu_emu.utils.NativePostProcessing

object ClearChainAction : () -> Unit {
    override fun invoke() {
        NativePostProcessing.clearChain()
    }
}
