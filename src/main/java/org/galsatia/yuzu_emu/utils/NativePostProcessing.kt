/*
 * JNI bridge to the core's post-processing chain: an ordered list of shader passes (file and
 * technique), each with its uniform values, a switch for the whole chain and a chosen preset.
 * store() makes the core keep the chain for the next start.
 */
package org.galsatia.yuzu_emu.utils

object NativePostProcessing {
    init { System.loadLibrary("yuzu-android") }

    external fun append(file: String, technique: String)
    external fun remove(index: Int)
    external fun clearChain()
    external fun clearPreset()
    external fun setEnabled(enabled: Boolean)
    external fun setValue(index: Int, name: String, component: Int, value: Int)
    /** Back to the shader's defaults: the pass forgets every value set on it. */
    external fun resetValues(index: Int)
    external fun store()

    /** A shader uniform: slider position p stands for the value p * step + min. */
    class Uniform(val name: String, val step: Int, val min: Int, val suffix: String = "") {
        fun describe(value: Int): CharSequence = "$value$suffix"
    }
}
