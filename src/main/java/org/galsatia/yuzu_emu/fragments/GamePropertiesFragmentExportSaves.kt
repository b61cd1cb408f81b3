/*
 * Exports a game's data to a Uri the caller chose, in two ways: invoke zips the save directory,
 * and exportConfig copies the game's custom .ini settings file byte for byte. Both turn the
 * resulting TaskState into a localized message, and Cancelled counts as a failure.
 */
package org.galsatia.yuzu_emu.fragments

import android.net.Uri
import org.galsatia.yuzu_emu.utils.DirectoryInitialization
import dev.lichii.android.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.model.TaskState
import org.galsatia.yuzu_emu.utils.FileUtil
import org.galsatia.yuzu_emu.utils.Log

/**
 * Handles exporting the save/settings files for a specific game
 */
internal class GamePropertiesFragmentExportSaves(
    private val fragment: GamePropertiesFragment,
    private val result: Uri,
) {
    /**
     * The second argument is the save directory's parent path, trailing slash kept, e.g.
     * "/data/x/saves" gives "/data/x/".
     */
    operator fun invoke(): String =
        when (
            FileUtil.zipFromInternalStorage(
                File(fragment.args.game.saveDir),
                fragment.args.game.saveDir.replaceAfterLast("/", ""),
                BufferedOutputStream(
                    fragment.requireContext().contentResolver.openOutputStream(result),
                ),
                { _, _ -> false },
                false,
            )
        ) {
            TaskState.Completed -> fragment.getString(R.string.export_success)
            TaskState.Failed, TaskState.Cancelled -> fragment.getString(R.string.export_failed)
        }

    /**
     * Copies the custom settings file of the game to the chosen destination
     */
    fun exportConfig(): String {
        // Throws IllegalStateException before any path is built if the directories are not ready.
        check(DirectoryInitialization.areDirectoriesReady) { "Directory initialization is not ready!" }
        val sourcePath =
            DirectoryInitialization.userPath + "/config/custom/" + fragment.args.game.settingsName + ".ini"

        // Starts as Failed, so an exception or a missing output stream falls through to the
        // failure message.
        var state = TaskState.Failed
        try {
            FileUtil.getFileSize(sourcePath)
            val inputStream: InputStream =
                if (sourcePath.contains("content://")) {
                    YuzuApplication.appContext.contentResolver
                        .openInputStream(Uri.parse(sourcePath))!!
                } else {
                    FileInputStream(File(sourcePath))
                }
            val copied = BufferedInputStream(inputStream).use { input ->
                YuzuApplication.appContext.contentResolver.openOutputStream(result, "wt")?.use { output ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; each write sends only the bytes read,
                        // e.g. a 5000-byte file goes as 4096 then 904.
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            // No output stream means nothing was written
            if (copied != null) {
                state = TaskState.Completed
            }
        } catch (e: Exception) {
            Log.error("[FileUtil] Failed exporting file - " + e.message)
        }

        return when (state) {
            TaskState.Completed -> fragment.getString(R.string.export_success)
            TaskState.Failed, TaskState.Cancelled -> fragment.getString(R.string.export_failed)
        }
    }
}
