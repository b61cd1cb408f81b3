/*
 * Opens or closes a radio group on each click, animating it and swapping the button's text and
 * icon. The expanded flag is a shared Ref, so the state survives across clicks, and
 * RadioGroupRunnable finishes each animation.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.widget.RadioGroup
import com.google.android.material.button.MaterialButton
import dev.lichii.android.R
import kotlin.jvm.internal.Ref

class ExpandCollapseClickListener(
    private val expanded: Ref.BooleanRef,
    private val group: RadioGroup,
    private val offsetY: Float,
    private val button: MaterialButton,
    private val collapsedLabel: Ref.IntRef,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val shouldExpand = !expanded.element
        expanded.element = shouldExpand
        if (shouldExpand) {
            // Alpha and offset are set before VISIBLE so the group never flashes at full opacity
            // in its final position.
            group.alpha = 0f
            group.translationY = offsetY
            group.visibility = View.VISIBLE
            group.animate()
                .alpha(1f).translationY(0f)
                .setDuration(220)
                .withEndAction(RadioGroupRunnable(group, 0)).start()
            button.setText(R.string.post_processing_close_list)
            button.setIconResource(R.drawable.ic_clear)
        } else {
            // The group stays VISIBLE during the 160 ms fade and becomes GONE only in the end
            // action.
            group.animate()
                .alpha(0f).translationY(offsetY)
                .setDuration(160)
                .withEndAction(RadioGroupRunnable(group, 1)).start()
            // collapsedLabel is read at click time, so its owner can change the label after
            // construction.
            button.setText(collapsedLabel.element)
            button.setIconResource(R.drawable.ic_add)
        }
    }
}
