/*
 * Runs the activity's TaskViewModel.task once on a background thread behind a spinner, then shows
 * what it returned (a message) and closes.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.model.TaskViewModel

class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = requireArguments().getBoolean("Cancellable", false)
        val model = ViewModelProvider(requireActivity())[TaskViewModel::class.java]
        val activity = requireActivity()
        // The task runs once, in the view model's scope: a dialog recreated by a rotation waits for that run.
        val run = model.run.takeIf { savedInstanceState != null } ?: model.viewModelScope.async(Dispatchers.IO) {
            runCatching(model.task).getOrElse { it.message ?: it.toString() }
        }.also { model.run = it }
        activity.lifecycleScope.launch {
            val result = run.await()
            if (result is CharSequence && result.isNotEmpty()) Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
            dismissAllowingStateLoss()
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireArguments().getInt("Title"))
            .setView(ProgressBar(requireContext()).apply { isIndeterminate = true })
            .create()
    }
}
