/*
 * Runs the supplied action with this button's fixed index when the button becomes checked.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton
import androidx.navigation.`NavController$navigate$5`

class IndexCheckedListener(private val action: `NavController$navigate$5`, private val index: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        // Unchecking does nothing, so only the newly selected button fires.
        if(isChecked){
            action(index)
        }
    }
}
