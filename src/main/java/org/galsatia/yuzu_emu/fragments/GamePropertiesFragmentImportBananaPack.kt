/*
 * Imports a pack file for the shown game off the main thread, then reports the outcome in a
 * dialog. The importPack result is used as an error message, with null meaning success, and a
 * thrown error also becomes a message, so both paths end in the same report.
 */
package org.galsatia.yuzu_emu.fragments

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.galsatia.yuzu_emu.utils.GameEngine

/**
 * Handles importing the banana pack for this game
 */
internal class GamePropertiesFragmentImportBananaPack(
    private val fragment: GamePropertiesFragment,
    private val working: AlertDialog,
    private val context: Context,
    private val result: Uri,
) {
    suspend operator fun invoke() {
        val error = withContext(Dispatchers.IO) {
            try {
                val game = fragment.args.game
                GameEngine.importPack(
                    context,
                    game,
                    result,
                )
            } catch (err: Throwable) {
                // Falls back to toString when the throwable has no message, so the failure dialog
                // always has text.
                return@withContext err.message ?: err.toString()
            }
        }

        // The progress dialog is dismissed before the isAdded check, so it is closed even when the
        // fragment has been detached; the check keeps requireContext and getString from throwing.
        working.dismiss()
        if (!fragment.isAdded) {
            return
        }

        val title = if (error == null) R.string.banana_pack_import_done else R.string.banana_pack_import_failed

        val message =
            if (error == null) {
                fragment.getString(R.string.banana_pack_import_done_message, fragment.args.game.title)
            } else {
                fragment.getString(R.string.banana_pack_import_failed_message, error)
            }

        val builder =
            MaterialAlertDialogBuilder(fragment.requireContext()).apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton(android.R.string.ok, null)
            }

        builder.show()
    }
}
