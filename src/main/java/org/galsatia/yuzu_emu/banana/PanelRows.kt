/*
 * Builds the quick-settings rows of the in-game menu as mirrors of the side panel's own views:
 * each row copies its source's state in a sync lambda and hands the user's changes back to the
 * source. InGameMenu runs sync() while the sheet is open.
 */
package org.galsatia.yuzu_emu.banana

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.slider.Slider
import dev.lichii.android.R
import kotlin.math.roundToInt

class PanelRows(val context: Context, val container: LinearLayout, private val disallowIntercept: (Boolean) -> Unit) {
    val syncs: MutableList<() -> Unit> = ArrayList()
    /** The side panel layout the rows mirror now. */
    var source: LinearLayout? = null
    val inflater: LayoutInflater = LayoutInflater.from(context)
    val dp = context.resources.displayMetrics.density

    fun sync() = syncs.forEach { it() }

    /** A row with a switch part and a button part, both hidden until the caller shows one. */
    fun item(): View = inflater.inflate(R.layout.item_panel_row, container, false)

    fun text(style: Int, topDp: Int) = TextView(context).apply {
        setTextAppearance(style)
        val side = (24 * dp).roundToInt()
        setPadding(side, (topDp * dp).roundToInt(), side, (4 * dp).roundToInt())
    }

    fun color(attr: Int): Int = context.obtainStyledAttributes(intArrayOf(attr)).run { getColor(0, 0).also { recycle() } }

    /** A titled set of radio buttons; checking one clicks the source's button at the same place. */
    fun choice(label: TextView?, group: RadioGroup) {
        val title = label?.let { text(R.style.TextAppearance_Material3_BodySmall, 8) }
        val mirror = RadioGroup(context).apply { setPadding((24 * dp).roundToInt(), 0, (24 * dp).roundToInt(), 0) }
        val sources = (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<RadioButton>()
        val copies = sources.map { source ->
            MaterialRadioButton(context).apply {
                id = View.generateViewId()
                setOnClickListener { if (!source.isChecked) source.performClick(); sync() }
                mirror.addView(this)
            }
        }
        syncs.add {
            title?.text = label?.text
            title?.visibility = label?.visibility ?: View.GONE
            sources.forEachIndexed { i, s ->
                copies[i].text = s.text
                copies[i].isChecked = s.isChecked
                copies[i].isEnabled = s.isEnabled
                copies[i].visibility = s.visibility
            }
            mirror.visibility = group.visibility
        }
        title?.let(container::addView)
        container.addView(mirror)
    }

    /** A titled slider over the source's range; moving it sets the source's progress. */
    @SuppressLint("ClickableViewAccessibility")
    fun slider(label: TextView?, bar: SeekBar) {
        val title = label?.let { text(R.style.TextAppearance_Material3_BodySmall, 8) }
        val mirror = Slider(context).apply {
            valueFrom = 0f
            valueTo = bar.max.coerceAtLeast(1).toFloat()
            stepSize = 1f
            addOnChangeListener { _, value, fromUser -> if (fromUser) bar.progress = value.toInt() }
            // The drawer must not take a sideways drag of the slider for its own swipe.
            setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> disallowIntercept(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> disallowIntercept(false)
                }
                false
            }
            val side = (24 * dp).roundToInt()
            setPadding(side, 0, side, 0)
        }
        syncs.add {
            title?.text = label?.text
            title?.visibility = label?.visibility ?: View.GONE
            mirror.valueTo = bar.max.coerceAtLeast(1).toFloat()
            mirror.value = bar.progress.coerceIn(0, bar.max.coerceAtLeast(1)).toFloat()
            mirror.isEnabled = bar.isEnabled
            mirror.visibility = bar.visibility
        }
        title?.let(container::addView)
        container.addView(mirror)
    }

    companion object {
        /**
         * The views of a panel layout in order, looking into its vertical lists (and scroll views);
         * a RadioGroup or a horizontal row counts as one view.
         */
        fun flatten(layout: android.view.ViewGroup, out: ArrayList<View>) {
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                if ((child is LinearLayout && child !is RadioGroup && child.orientation == LinearLayout.VERTICAL) || child is ScrollView)
                    flatten(child as android.view.ViewGroup, out)
                else out.add(child)
            }
        }
    }
}
