/*
 * Handles both buttons of the all-files-access prompt: classId 0 sends the user to the system
 * screen that grants this app that access, and any other value records that the prompt was
 * dismissed.
 */
package org.galsatia.yuzu_emu.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class GamesFragmentExternalSyntheticLambda6(
    private val fragment: GamesFragment,
    private val classId: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> {
                // Open the system settings to let the user grant all files access
                fragment.awaitingAllFilesAccess = true
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    // The package: URI limits the settings screen to this app's own entry.
                    data = Uri.parse("package:" + fragment.requireContext().packageName)
                }
                fragment.startActivity(intent)
            }
            else -> {
                // Remember that the user dismissed the prompt
                with(fragment.preferences.edit()) {
                    putBoolean("ExeFSAccessPromptDismissed", true)
                    apply()
                }
            }
        }
    }
}
