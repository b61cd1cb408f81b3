/*
 * A game of the library: its file, title and program id (decimal, as the core reports it). The
 * library keeps games as JSON in the default preferences under "Games".
 */
package org.galsatia.yuzu_emu.model

import android.content.Intent
import android.net.Uri
import kotlinx.serialization.Serializable
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.utils.DirectoryInitialization

@Serializable
class Game(
    val title: String = "",
    val path: String,
    val programId: String = "",
    val version: String = "",
) : java.io.Serializable {
    val programIdHex: String get() = programId.toULongOrNull()?.toString(16) ?: programId

    /** Where the core keeps this game's saves for the current user. */
    val saveDir: String get() = DirectoryInitialization.userPath + "/nand/user/save/0000000000000000/" +
        (NativeLibrary.getCurrentUser() ?: "0".repeat(32)) + "/" + programIdHex.uppercase().padStart(16, '0')

    /** Name of the game's own config file, without ".ini". */
    val settingsName: String get() = if (programId.isEmpty() || programId == "0") Uri.parse(path).lastPathSegment.orEmpty() else programIdHex.uppercase().padStart(16, '0')

    val launchIntent: Intent get() = Intent(YuzuApplication.appContext, EmulationActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse(path)
    }

    val keyLastPlayedTime get() = "${path}_LastPlayed"
    val keyAddedToLibraryTime get() = "${path}_AddedTime"

    fun iconCacheKey() = "$programId:$version:$path"

    override fun equals(other: Any?) = other is Game && other.path == path && other.programId == programId
    override fun hashCode() = path.hashCode()
}
