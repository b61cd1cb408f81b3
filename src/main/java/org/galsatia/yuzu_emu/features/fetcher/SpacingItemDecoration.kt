package org.galsatia.yuzu_emu.features.fetcher

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space around each item of a list: spacing on every side, and extra at the list's ends. */
class SpacingItemDecoration(private val spacing: Int, private val ends: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacing, spacing, spacing, spacing)
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) outRect.top += ends
        if (position == (parent.adapter?.itemCount ?: 0) - 1) outRect.bottom += ends
    }
}
