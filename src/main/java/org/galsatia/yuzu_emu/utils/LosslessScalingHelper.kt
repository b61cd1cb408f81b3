/*
 * The frame-generation DLL that the user installs from a file: where it is kept (the app's copy that
 * the game process's frame generation reads, as Lsfg installs it), and a status line that follows
 * whether it is there.
 */
package org.galsatia.yuzu_emu.utils

import dev.lichii.android.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.galsatia.yuzu_emu.YuzuApplication

object LosslessScalingHelper {
    val dll: File get() = File(YuzuApplication.appContext.filesDir, "lsfg/Lossless.dll")

    private val status = MutableStateFlow("")
    val statusText: StateFlow<String> get() = status.also { refresh() }

    fun refresh() {
        status.value = YuzuApplication.appContext.getString(
            if (dll.isFile) R.string.home_lossless_dll_installed else R.string.home_lossless_dll_missing).trim()
    }

    fun removeDll() {
        dll.delete()
        refresh()
    }
}
