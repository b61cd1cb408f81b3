/*
 * Writes the slider's integer position into a short or int setting while the user drags. It then
 * calls saveSettings on quickSettings and shows the number followed by suffix in the label.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.TextView
import com.google.android.material.slider.Slider
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractShortSetting

class SettingSliderListener(private val setting: AbstractSetting, private val quickSettings: QuickSettings, private val view: TextView, private val suffix: String) : Slider.OnChangeListener {
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        // Programmatic value changes are ignored, so setting the slider from code never writes the
        // setting back.
        if(fromUser){
            val intVal = value.toInt()

            // The short branch is checked first, and toShort keeps only the low 16 bits, so 40000
            // becomes -25536.
            if(setting is AbstractShortSetting) {
                (setting  as AbstractShortSetting).setShort(intVal.toShort())
            } else if(setting is AbstractIntSetting) {
                setting.setInt(intVal)
            }

            quickSettings.saveSettings()

            view.text = "$intVal$suffix"
        }
    }
}
