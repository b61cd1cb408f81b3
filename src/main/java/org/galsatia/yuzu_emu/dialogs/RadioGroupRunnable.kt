/*
 * End action for the radio group animations: event 0 scrolls the whole group into view, and any
 * other value hides it with GONE.
 */
package org.galsatia.yuzu_emu.dialogs

import android.graphics.Rect
import android.view.View
import android.widget.RadioGroup

class RadioGroupRunnable(private val group: RadioGroup, private val event: Int) : Runnable {
    override fun run() {
        when (event) {
            0 -> group.requestRectangleOnScreen(Rect(0, 0, group.width, group.height), false)
            else -> group.visibility = View.GONE
        }
    }

}
