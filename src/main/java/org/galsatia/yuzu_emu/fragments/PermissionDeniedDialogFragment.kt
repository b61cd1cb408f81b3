/*
 * Builds an alert dialog saying a permission was denied. Its positive button opens this app's page
 * in system settings, where the permission can be granted. Cancel just closes the dialog.
 */
package org.galsatia.yuzu_emu.fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import dev.lichii.android.R

class PermissionDeniedDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.apply {
            setPositiveButton(R.string.home_settings) { _, _ ->
                startActivity(
                    Intent().apply {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // A "package" URI naming this app selects its own details page.
                        val uri: Uri = Uri.fromParts("package", requireActivity().packageName, null)
                        data = uri
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // NEW_TASK opens the settings screen in its own task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
            }
            setNegativeButton(android.R.string.cancel, null)
            setTitle(R.string.permission_denied)
            setMessage(R.string.permission_denied_description)
        }
        return builder.show()
    }
}
