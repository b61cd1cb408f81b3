package org.galsatia.yuzu_emu.model

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

enum class TaskState { Completed, Failed, Cancelled }

enum class DirectoryType { GAME, EXTERNAL_CONTENT }

/** A folder the library scans; deepScan also looks into its sub-folders. */
@kotlinx.serialization.Serializable
data class GameDir(val uri: String, var deepScan: Boolean, val type: DirectoryType = DirectoryType.GAME)

class UserProfile(val uuid: String)

/** The task a progress dialog runs and waits for; its result is what the dialog reports. */
class TaskViewModel : ViewModel() {
    var task: () -> Any = {}
    /** The run of [task] that the dialog started, so that a dialog recreated by a rotation waits for it. */
    var run: Deferred<Any>? = null
}

class HomeViewModel : ViewModel() {
    val reloadPropertiesList = MutableStateFlow(false)

    fun reloadPropertiesList(reload: Boolean) {
        reloadPropertiesList.value = reload
    }
}
