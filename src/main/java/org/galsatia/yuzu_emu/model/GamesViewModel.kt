/*
 * The games library: the games (JSON in the default preferences under "Games") and the folders
 * they are found in ("GameDirs"). A reload scans the folders for game files and dumps and adds the new ones.
 */
package org.galsatia.yuzu_emu.model

import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import dev.daltavik.android.HokkaidoBridge
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.utils.GameEngine

class GamesViewModel : ViewModel() {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(YuzuApplication.appContext)

    val games = MutableStateFlow(readGames())
    val folders = MutableStateFlow(
        preferences.getStringSet("GameDirs", emptySet()).orEmpty()
            .mapNotNull { runCatching { Json.decodeFromString(GameDir.serializer(), it) }.getOrNull() }
    )

    private fun readGames() = preferences.getStringSet("Games", emptySet()).orEmpty()
        .mapNotNull { runCatching { Json.decodeFromString(Game.serializer(), it) }.getOrNull() }
        .sortedBy { it.title.lowercase() }

    fun addFolder(dir: GameDir, calledFromGameFragment: Boolean): Job = viewModelScope.launch {
        if (folders.value.none { it.uri == dir.uri }) folders.value = folders.value + dir
        GamesViewModelUpdateGameDirs(this@GamesViewModel, null).invoke(this)
    }

    /** Saves the folders, then adds the game files found in them to the library. */
    suspend fun updateGameDirs() {
        preferences.edit().putStringSet("GameDirs", folders.value.map { Json.encodeToString(GameDir.serializer(), it) }.toSet()).apply()
        reloadGames()
    }

    suspend fun reloadGames() {
        val known = readGames()
        val found = kotlinx.coroutines.withContext(Dispatchers.IO) {
            folders.value.filter { it.type == DirectoryType.GAME }.flatMap { dir ->
                // A picked folder is a tree URI; storagePath maps the document it names.
                val uri = Uri.parse(dir.uri).let { if (DocumentsContract.isTreeUri(it)) DocumentsContract.buildDocumentUriUsingTree(it, DocumentsContract.getTreeDocumentId(it)) else it }
                val root = GameEngine.storagePath(uri)?.let(::File) ?: return@flatMap emptyList()
                // Without a deep scan: the folder's files and the dumps in it (…/Game[/base|/updates/N]/exefs/main).
                (if (dir.deepScan) root.walkTopDown() else root.walkTopDown().maxDepth(5).filter { it.parentFile == root || it.path.endsWith("/exefs/main") })
                    .filter { it.isFile && (it.extension.lowercase() in EXTENSIONS || it.path.endsWith("/exefs/main")) }
                    .map { Uri.fromFile(it).toString() }
                    .map { path -> path to File(GameEngine.filePath(Game(path = path))!!) }.distinctBy { it.second }
                    .map { (path, file) ->
                        // The program id from the game's own files, in decimal.
                        Game(if (file.isDirectory) file.name else file.nameWithoutExtension, path, HokkaidoBridge.titleId(file)?.toULong(16)?.toString().orEmpty())
                    }.toList()
            }
        }
        val all = known + found.filter { f -> known.none { it.path == f.path } }
        preferences.edit().putStringSet("Games", all.map { Json.encodeToString(Game.serializer(), it) }.toSet()).apply()
        games.value = readGames()
    }

    companion object {
        val EXTENSIONS = setOf("nsp", "xci", "nca", "nro", "nso")
    }
}

/** The folder change of a properties dialog: save the folders and rescan them. */
class GamesViewModelUpdateGameDirs(private val viewModel: GamesViewModel, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.updateGameDirs()
}
