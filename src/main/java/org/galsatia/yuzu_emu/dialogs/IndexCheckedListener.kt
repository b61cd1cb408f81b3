/*
 * Runs the supplied action with this button's fixed index when the button becomes checked.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton

class IndexCheckedListener(private val action: (Int) -> Unit, private val index: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
        // Unchecking does nothing, so only the newly selected button fires.
        if(isChecked){
            action(index)
        }
    }
}
