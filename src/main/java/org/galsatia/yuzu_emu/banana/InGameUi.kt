/*
 * Supplies the bridge's in-game UI: a menu built for each screen, plus styling for the text
 * overlay and the paused view, with sizes given in dp and scaled by screen density.
 */
package org.galsatia.yuzu_emu.banana

import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import dev.lichii.android.R
import dev.daltavik.android.HokkaidoInGame
import kotlin.math.roundToInt

/**
 * In-game menu and overlay styling handed to the hokkaido bridge.
 */
internal object InGameUi : HokkaidoInGame.Ui {
    /**
     * Each call builds a fresh InGameMenu for the given screen.
     */
    override fun create(screen: HokkaidoInGame.Screen): HokkaidoInGame.Menu = InGameMenu(screen)

    /** White 12sp text with a black shadow, no background, padded by 8dp and half that vertically. */
    override fun styleOverlay(view: TextView) {
        val s = view.resources.displayMetrics.density
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        view.setTextColor(android.graphics.Color.WHITE)
        view.setShadowLayer(3f, 0f, 0f, android.graphics.Color.BLACK)
        view.background = null
        view.alpha = 1f
        // At density 2.75, the 8dp horizontal padding becomes 22px and the vertical padding 11px.
        val ph = (8 * s).roundToInt()
        val pv = ph / 2
        view.setPadding(ph, pv, ph, pv)
    }

    /** A black play glyph on a white circle, centred over a translucent backdrop. */
    override fun stylePaused(view: TextView) {
        val ctx = view.context
        val s = ctx.resources.displayMetrics.density
        // If either drawable is missing, the view is left unstyled.
        val circle = ctx.getDrawable(R.drawable.circle_white) ?: return
        // mutate keeps the black tint from affecting other users of the shared play drawable.
        val glyph = ctx.getDrawable(R.drawable.ic_play)?.mutate() ?: return
        glyph.setTint(0xFF000000.toInt())
        val size = (64 * s).roundToInt()
        val pad = (14 * s).roundToInt()
        val icon = LayerDrawable(arrayOf(circle, glyph)).apply {
            // Only the glyph layer is inset. At density 2, the 128px circle holds a 72px glyph.
            setLayerInset(1, pad, pad, pad, pad)
            setBounds(0, 0, size, size)
        }
        view.apply {
            text = ""
            setCompoundDrawables(null, icon, null, null)
            gravity = Gravity.CENTER
            setBackgroundColor(0x40000000)
            contentDescription = context.getString(R.string.emulation_unpause)
        }
    }
}
