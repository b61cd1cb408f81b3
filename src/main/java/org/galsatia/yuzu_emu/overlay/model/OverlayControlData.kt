package org.galsatia.yuzu_emu.overlay.model

/** One on-screen control: shown or not, and its centre as a fraction of the screen. */
class OverlayControlData(val id: String, var enabled: Boolean, var x: Double, var y: Double) {
    override fun toString() = "$id,$enabled,$x,$y"

    companion object {
        fun parse(text: String): OverlayControlData? = text.split(',').takeIf { it.size == 4 }?.let {
            OverlayControlData(it[0], it[1].toBoolean(), it[2].toDoubleOrNull() ?: 0.0, it[3].toDoubleOrNull() ?: 0.0)
        }
    }
}
