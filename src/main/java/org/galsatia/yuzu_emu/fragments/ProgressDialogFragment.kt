/*
 * Runs the activity's TaskViewModel.task on a background thread behind a spinner, then shows what
 * it returned (a message) and closes.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galsatia.yuzu_emu.model.TaskViewModel

class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = requireArguments().getBoolean("Cancellable", false)
        val task = ViewModelProvider(requireActivity())[TaskViewModel::class.java].task
        val activity = requireActivity()
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching(task).getOrElse { it.message ?: it.toString() } }
            if (result is CharSequence && result.isNotEmpty()) Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
            dismissAllowingStateLoss()
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireArguments().getInt("Title"))
            .setView(ProgressBar(requireContext()).apply { isIndeterminate = true })
            .create()
    }
}
