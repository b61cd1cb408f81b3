/*
 * Slider listener with two modes selected by kind, whose three slots hold different objects in
 * each mode. Mode 0 runs a UniformSliderAction on the integer position and shows the formatter's
 * text. The other mode writes the position into an FxUniformSliderSetting and shows
 * uniform.describe of it in the text view taken from quickSettings.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.TextView
import com.google.android.material.slider.Slider
import com.google.android.material.textview.MaterialTextView
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.FxUniformSliderSetting
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class UniformSliderChangeListener(private val first: Any, private val second: Any, private val third: Any, private val kind: Int) : Slider.OnChangeListener {


    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        when (kind) {
            0 -> {
                val action = first as UniformSliderAction
                val formatter = third as (Int) -> CharSequence
                // Only user drags are acted on, and toInt truncates, so 7.9 becomes 7.
                if (fromUser) {
                    val progress = value.toInt()
                    action(progress)
                    // The formatter's result must be a CharSequence, or the cast throws.
                    val valueText = formatter(progress) as CharSequence
                    (second as TextView).text = valueText
                }
            }
            else -> {
                val setting = first as FxUniformSliderSetting
                val valueView = second as MaterialTextView
                val uniform = third as NativePostProcessing.Uniform

                if(fromUser) {
                    val intValue = value.toInt()
                    setting.setInt(intValue)

                    valueView.text = uniform.describe(intValue)
                }
            }
        }
    }
}
