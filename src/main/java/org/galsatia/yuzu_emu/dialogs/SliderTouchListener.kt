/*
 * Touch listener for a slider inside the emulation fragment's drawer. It keeps the drawer from
 * taking the gesture while the finger is down, and on release it applies the value once if it
 * changed.
 */
package org.galsatia.yuzu_emu.dialogs

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.slider.Slider
import dev.lichii.android.R
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.fragments.EmulationFragment

class SliderTouchListener(private val quickSettings: QuickSettings, private val startValue: Ref.FloatRef, private val slider: Slider, private val applyValue: (Int) -> Unit) : View.OnTouchListener {
    // Create reference to navigation drawer within emulation fragment
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        // Create a reference to drawer view
        val emulatioView = (quickSettings.emulationFragment).getView()
        // The view is looked up on every event; if the fragment has no view, drawerView is null
        // and the ?. calls do nothing.
        val drawerView = emulatioView?.findViewById<DrawerLayout>(R.id.drawer_layout)
        when (motionEvent?.action) {
            MotionEvent.ACTION_DOWN -> {
                // User touched the slider value, so take note
                drawerView?.requestDisallowInterceptTouchEvent(true)
                startValue.element = slider.value
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drawerView?.requestDisallowInterceptTouchEvent(false)
                // User might've tried himself at updating the value with a touch, so update
                if(slider.value != startValue.element){
                    applyValue(slider.value.toInt())
                }
            }
        }
        // Returning false leaves the event unconsumed, so the slider still handles the drag
        // itself.
        return false
    }
}
