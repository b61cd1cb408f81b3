/*
 * The quick settings of the emulation screen's drawer: which sections are open, saving a change to
 * the config in use, and the frame-generation section's refresh.
 */
package org.galsatia.yuzu_emu.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

class QuickSettings(val emulationFragment: EmulationFragment) {
    /** Indexes of the sections the user has opened. */
    val openSections = LinkedHashSet<Int>()

    /** A change made while a game runs goes to the config it runs with. */
    fun saveSettings() {
        if (NativeConfig.isPerGameConfigLoaded()) NativeConfig.savePerGameConfig() else NativeConfig.saveGlobalConfig()
    }

    companion object {
        /**
         * Shows the frame-generation choices as the settings now stand: the multiplier and rate
         * rows only while it is on, each option checked when its value is the current one (the
         * flow-scale options none while the scale is automatic), and the two summary lines.
         */
        fun refreshFrameGen(summary: TextView, multiplierViews: ArrayList<*>, multiplierGroup: ViewGroup,
                            rateViews: ArrayList<*>, rateGroup: ViewGroup, flowSummary: TextView, flowViews: ArrayList<*>,
                            multipliers: IntArray, rates: IntArray, flowScales: IntArray) {
            val on = BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false)
            val multiplier = IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.getInt(false)
            val rate = IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.getInt(false)
            val auto = BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.getBoolean(false)
            val flow = IntSetting.RENDERER_FRAME_GEN_FLOW_SCALE.getInt(false)
            fun mark(views: ArrayList<*>, values: IntArray, current: Int?) =
                views.forEachIndexed { i, v -> (v as? Checkable)?.isChecked = current != null && values.getOrNull(i) == current }
            mark(multiplierViews, multipliers, multiplier)
            mark(rateViews, rates, rate)
            mark(flowViews, flowScales, if (auto) null else flow)
            multiplierGroup.visibility = if (on) View.VISIBLE else View.GONE
            rateGroup.visibility = if (on) View.VISIBLE else View.GONE
            summary.text = if (!on) "-" else if (rate > 0) "${multiplier}x, $rate fps" else "${multiplier}x"
            flowSummary.text = if (auto) "auto" else "$flow%"
        }
    }
}
