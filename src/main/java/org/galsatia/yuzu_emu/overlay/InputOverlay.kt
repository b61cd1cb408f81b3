/*
 * The touch controls over the emulation surface, drawn from the overlay layout the config keeps:
 * a circle for each shown control at its place.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.utils.NativeConfig

class InputOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var controls = emptyArray<OverlayControlData>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = 0x80FFFFFF.toInt()
    }

    /** Reads the controls again from the config. */
    fun refreshControls(reinit: Boolean) {
        controls = NativeConfig.getOverlayControlData()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = 28 * resources.displayMetrics.density
        controls.filter { it.enabled }.forEach { canvas.drawCircle((it.x * width).toFloat(), (it.y * height).toFloat(), r, paint) }
    }
}
