/*
 * Click handler for one frame-generation option, where event picks the setting that values[index]
 * is written to: multiplier, target rate, or flow scale. It then saves through quickSettings and
 * rebuilds the controls with addFrameGen$refresh. That call's last three arrays are the
 * multiplier, target-rate and flow-scale options, and values goes into the position matching its
 * setting.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting

class FrameGenOptionClickListener(private val values: IntArray, private val index: Int, private val quickSettings: QuickSettings, private val textView: TextView, private val list: ArrayList<*>, private val group: ViewGroup, private val secondList: ArrayList<*>, private val secondGroup: ViewGroup, private val secondTextView: TextView, private val thirdList: ArrayList<*>, private val otherValues: IntArray, private val remainingValues: IntArray, private val event: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (event) {
            0 -> {
                // index must lie within values, or the array access throws.
                IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.setInt(values[index])

                // Choosing a multiplier always resets the target rate to 0, as OptionClickListener
                // does when enabling frame generation.
                IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(0)

                quickSettings.saveSettings()

                QuickSettings.refreshFrameGen(
                    textView,
                    list,
                    group,
                    secondList,
                    secondGroup,
                    secondTextView,
                    thirdList,
                    values,
                    otherValues,
                    remainingValues
                )
            }
            1 -> {
                IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(values[index])

                quickSettings.saveSettings()

                // Here values holds the target-rate options, so it goes second among the arrays
                // and otherValues goes first.
                QuickSettings.refreshFrameGen(
                    textView,
                    list,
                    group,
                    secondList,
                    secondGroup,
                    secondTextView,
                    thirdList,
                    otherValues,
                    values,
                    remainingValues
                )
            }
            else -> {
                IntSetting.RENDERER_FRAME_GEN_FLOW_SCALE.setInt(values[index])
                // Picking a fixed flow scale switches automatic flow scale off.
                BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.setBoolean(false)

                quickSettings.saveSettings()

                // values, as the flow-scale options, goes last.
                QuickSettings.refreshFrameGen(
                    textView,
                    list,
                    group,
                    secondList,
                    secondGroup,
                    secondTextView,
                    thirdList,
                    otherValues,
                    remainingValues,
                    values
                )
            }
        }
    }
}
