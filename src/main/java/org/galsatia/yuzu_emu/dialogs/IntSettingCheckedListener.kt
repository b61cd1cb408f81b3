/*
 * When its option becomes checked, it stores values[index] in the IntSetting and saves through
 * quickSettings. It then shows label in textView and passes the value to the optional onSelected
 * callback.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton
import android.widget.TextView
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.IntSetting

class IntSettingCheckedListener(private val setting: IntSetting, private val values: IntArray, private val index: Int, private val quickSettings: QuickSettings, private val textView: TextView, private val label: String, private val onSelected: ((Int) -> Unit)?) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        // Unchecking is ignored.
        if(isChecked){
            setting.setInt(values[index])

            quickSettings.saveSettings()

            textView.text = label

            onSelected?.let { it(values[index]) }
        }
    }
}
