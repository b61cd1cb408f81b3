/*
 * A message with up to three buttons. The actions live in the activity's view model, so a dialog
 * rebuilt after a configuration change still runs them.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MessageDialogFragment : DialogFragment() {
    /**
     * One instance per activity: a later newInstance replaces the actions that an earlier dialog
     * would pick up when it is rebuilt.
     */
    class Actions : ViewModel() {
        var positive: (() -> Unit)? = null
        var negative: (() -> Unit)? = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // This is the same activity-scoped instance that newInstance wrote to.
        val actions = ViewModelProvider(requireActivity())[Actions::class.java]
        val builder = MaterialAlertDialogBuilder(requireContext())
        // A title id of 0 means no title.
        if (args.getInt(TITLE) != 0) builder.setTitle(args.getInt(TITLE))
        // The string wins over the resource id; when both are absent, the dialog has no message.
        builder.setMessage(args.getString(DESCRIPTION_STRING) ?: args.getInt(DESCRIPTION).takeIf { it != 0 }?.let(::getString))
        // The actions are read once, when the dialog is built, so a later change to the view model
        // does not affect this dialog.
        val positive = actions.positive
        val negative = actions.negative
        // The positive button is always shown, labelled OK unless another title id is given.
        builder.setPositiveButton(args.getInt(POSITIVE).takeIf { it != 0 } ?: android.R.string.ok) { _, _ -> positive?.invoke() }
        // The negative button appears only when a negative action is set.
        if (negative != null) builder.setNegativeButton(args.getInt(NEGATIVE).takeIf { it != 0 } ?: android.R.string.cancel) { _, _ -> negative() }
        // The neutral button has no action, so it only closes the dialog.
        if (args.getInt(NEUTRAL) != 0) builder.setNeutralButton(args.getInt(NEUTRAL), null)
        return builder.create()
    }

    companion object {
        private const val TITLE = "Title"
        private const val DESCRIPTION = "DescriptionId"
        private const val DESCRIPTION_STRING = "Description"
        private const val POSITIVE = "PositiveButtonTitle"
        private const val NEGATIVE = "NegativeButtonTitle"
        private const val NEUTRAL = "NeutralButtonTitle"

        fun newInstance(
            activity: FragmentActivity?,
            titleId: Int = 0,
            descriptionId: Int = 0,
            descriptionString: String? = null,
            positiveButtonTitleId: Int = 0,
            negativeButtonTitleId: Int = 0,
            positiveAction: (() -> Unit)? = null,
            neutralButtonTitleId: Int = 0,
            negativeAction: (() -> Unit)? = null,
        ): MessageDialogFragment {
            // With a null activity, nothing is stored, and the dialog uses whatever actions the
            // activity's view model already holds.
            if (activity != null) ViewModelProvider(activity)[Actions::class.java].apply {
                positive = positiveAction
                negative = negativeAction
            }
            return MessageDialogFragment().apply {
                // Unset ids are stored as 0, which onCreateDialog reads as "not given".
                arguments = Bundle().apply {
                    putInt(TITLE, titleId)
                    putInt(DESCRIPTION, descriptionId)
                    putString(DESCRIPTION_STRING, descriptionString)
                    putInt(POSITIVE, positiveButtonTitleId)
                    putInt(NEGATIVE, negativeButtonTitleId)
                    putInt(NEUTRAL, neutralButtonTitleId)
                }
            }
        }
    }
}
