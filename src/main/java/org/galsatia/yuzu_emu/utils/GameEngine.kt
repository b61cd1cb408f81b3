/*
 * Routes each game either to yuzu or to the native engine, and passes per-game engine queries
 * through HokkaidoBridge. The engine UI is the BananaLauncher object; were it null, every engine
 * call would return a default instead: false, null, an empty list or an unavailable message. The per-game Choice is stored in default shared preferences under
 * key(game). choice, status and autoIsNative feed usesNative, which start checks first. start then
 * resolves a path through storagePath and filePath and reads the driver and resolution through
 * gameSettings before handing off to the launcher.
 */
package org.galsatia.yuzu_emu.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import dev.daltavik.android.HokkaidoBridge
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json
import org.galsatia.yuzu_emu.banana.BananaLauncher
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.StringSetting
import org.galsatia.yuzu_emu.model.Game

/**
 * Decides whether a game starts in yuzu or in the native engine, and forwards
 * game-specific requests to the engine when it is present.
 */
object GameEngine {

    /**
     * Which engine starts a game. [AUTO] follows the status the engine reports
     * for the game; LOCAL and NATIVE override it for a specific game.
     */
    enum class Choice { AUTO, LOCAL, NATIVE }

    /**
     * Game-specific options the engine can declare, identified by their numeric id.
     */
    enum class GameOption(val id: Int) {
        FULL_VEGETATION(HokkaidoBridge.OPTION_FULL_VEGETATION),
        RAM_SAVER(HokkaidoBridge.OPTION_RAM_SAVER),
        SOFT_TEXTURES(HokkaidoBridge.OPTION_SOFT_TEXTURES),
        RAM_SAVER_STRONG(HokkaidoBridge.OPTION_RAM_SAVER_STRONG),
    }

    /**
     * The engine UI entry point: the BananaLauncher object.
     */
    val ui: NativeEngineUi? = BananaLauncher

    /**
     * The automatic choice: the engine takes games it reports as playable.
     */
    fun autoIsNative(game: Game): Boolean = status(game) == "playable"

    /**
     * An unset key, or a stored string that matches no Choice name exactly (the comparison is
     * case-sensitive), gives AUTO.
     */
    fun choice(context: Context, game: Game): Choice =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key(game), null)
            ?.let { saved -> Choice.entries.firstOrNull { it.name == saved } }
            ?: Choice.AUTO

    /**
     * Delete the game's save directory and the files next to it that share its
     * name, after asking the engine to close the game.
     */
    fun deleteSave(context: Context, game: Game): Boolean {
        val profileDir = File(game.saveDir)
        try {
            // The close request is sent only when the engine UI exists, and any failure is ignored
            // so that the deletion below still runs.
            ui?.let { HokkaidoBridge.closeGame(context, titleIdOf(game)) }
        } catch (_: Throwable) {
        }
        // Every entry is deleted even after a failure; the result reports whether all succeeded.
        return (profileDir.parentFile ?: return profileDir.let { !it.exists() || it.deleteRecursively() })
            .listFiles()
            ?.filter {
                // With a save directory named 0100, this matches 0100, 0100.bak and 0100_device1,
                // but not 01002; a parent that cannot be listed (listFiles gives null) counts as
                // success.
                it.name == profileDir.name ||
                    it.name.startsWith("${profileDir.name}.") ||
                    it.name.startsWith("${profileDir.name}_device")
            }
            ?.fold(true) { ok, file -> file.deleteRecursively() && ok }
            ?: true
    }

    /**
     * The absolute path of a game file, or null when its URI cannot be mapped
     * to one.
     */
    fun filePath(game: Game): String? =
        storagePath(Uri.parse(game.path))?.let { p ->
            // A path to an unpacked exefs/main resolves to the game directory
            // above it, skipping an updates/<version> or base level.
            when {
                // Examples: …/Game/updates/3/exefs/main and …/Game/base/exefs/main both become
                // …/Game, while …/Game/updates/v2/exefs/main becomes …/Game/updates/v2 because the
                // version must be all digits; any path not ending in /exefs/main is returned
                // unchanged.
                !p.endsWith("/exefs/main") -> p
                p.removeSuffix("/exefs/main").let {
                    it.matches(Regex(".*/updates/[0-9]+$"))
                } ->
                    p.removeSuffix("/exefs/main").replace(Regex("/updates/[0-9]+$"), "")
                p.removeSuffix("/exefs/main").endsWith("/base") -> p.removeSuffix("/exefs/main").removeSuffix("/base")
                else -> p.removeSuffix("/exefs/main")
            }
        }

    /**
     * Query a game-specific option from the engine. False when the engine is
     * missing or the query fails.
     */
    fun gameOption(context: Context, game: Game, option: GameOption): Boolean =
        try {
            // Gives false both when ui is null and when the bridge throws; the engine is queried
            // by the padded ID from titleIdOf rather than the raw program ID.
            ui?.let { HokkaidoBridge.option(context, titleIdOf(game), option.id) } ?: false
        } catch (_: Throwable) {
            false
        }

    /**
     * The options that the engine currently declares for the game.
     */
    fun gameOptions(game: Game): List<GameOption> {
        if (ui == null) return emptyList()
        // Each option is checked on its own, so a throwing hasOption call drops only that option
        // from the result.
        return GameOption.entries.filter {
            try {
                HokkaidoBridge.hasOption(titleIdOf(game), it.id)
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * The driver path and the render size for this game, read from the
     * per-game config when [perGame] is set and from the global config
     * otherwise.
     */
    fun gameSettings(game: Game, perGame: Boolean): Pair<String, String> {
        // The overlay is loaded only when none was loaded before, and the same condition at the
        // end unloads it, so a per-game config the caller already had loaded stays in place.
        val nativeConfig = NativeConfig
        val overlayLoaded = nativeConfig.isPerGameConfigLoaded()
        if (perGame && !overlayLoaded) {
            // Load the per-game config temporarily so that the reads below
            // return per-game values.
            nativeConfig.initializePerGameConfig(game.programId, FileUtil.getFilename(Uri.parse(game.path)))
        }
        // perGame is inverted into the flag passed to getString and getInt below.
        val local = !perGame
        // Example for the size below: index 3 gives factor 1.0 and "1920x1080", index 0 gives
        // "480x270", and an index outside 0..6 gives "original".
        val shaderDir = StringSetting.DRIVER_PATH.getString(local)
        // The resolution setting is an index into these scale factors of 1920x1080.
        val size = IntSetting.RENDERER_RESOLUTION.getInt(local)
            .let { index -> listOf(0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 2.0).getOrNull(index) }
            ?.let { factor -> "${(1920 * factor).toInt()}x${(1080 * factor).toInt()}" }
            ?: "original"
        if (perGame && !overlayLoaded) {
            // Unload the overlay again and restore the global state we found.
            nativeConfig.unloadPerGameConfig()
            nativeConfig.reloadGlobalConfig()
        }
        return shaderDir to size
    }

    /**
     * Hand a pack to the engine for import, by its file path when that is
     * reachable and otherwise through an open file descriptor.
     */
    fun importPack(context: Context, game: Game, zip: Uri): String? {
        // Without an engine, a localized message is returned in place of an import result.
        if (ui == null) return context.getString(R.string.banana_pack_import_unavailable)
        // When storagePath gives no path, or the path is not a regular file, the URI is opened
        // read-only. The engine then receives /proc/self/fd/<n>, and use closes that descriptor
        // after the call. If the URI cannot be opened, the unreadable message is returned.
        val titleId = titleIdOf(game)
        // The real path first.
        val file = storagePath(zip)?.let(::File)?.takeIf { it.isFile }
        if (file != null) return HokkaidoBridge.importPack(context, file, titleId, filePath(game))
        // The bridge answers null on success, so the fd route returns its answer as is.
        val fd = runCatching { context.contentResolver.openFileDescriptor(zip, "r") }.getOrNull()
            ?: return context.getString(R.string.banana_pack_import_unreadable)
        return fd.use { HokkaidoBridge.importPack(context, File("/proc/self/fd/${it.fd}"), titleId, filePath(game)) }
    }

    /**
     * Preference key under which choice reads the saved Choice, built from the upper-cased hex
     * program ID.
     */
    fun key(game: Game) = "game_engine_${game.programIdHex.uppercase()}"

    /**
     * Labels the engine plainly when the auto rule would pick it (status "playable") and as
     * experimental for any other status or none.
     */
    fun nativeName(context: Context, game: Game): String = context.getString(
        if (autoIsNative(game)) R.string.game_engine_native
        else R.string.game_engine_native_experimental,
    )

    /**
     * Null when the engine is missing, when the bridge throws, or when the bridge itself reports
     * no status; under NATIVE, usesNative treats any non-null value as startable.
     */
    fun status(game: Game): String? =
        try {
            ui?.let { HokkaidoBridge.status(titleIdOf(game)) }
        } catch (_: Throwable) {
            null
        }

    /**
     * The absolute path behind a file URI or an external-storage document URI;
     * null for any other URI.
     */
    fun storagePath(uri: Uri): String? {
        // A URI with no scheme counts as a bare path, so "/sdcard/x.nsp" returns "/sdcard/x.nsp".
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        // Only the external-storage documents provider is mapped; URIs from any other authority
        // give null.
        val docUri = if (uri.authority == "com.android.externalstorage.documents") {
            uri
        } else {
            null
        }
        val docId = docUri?.let {
            try { DocumentsContract.getDocumentId(it) } catch (_: Throwable) { null }
        } ?: return null
        // The document ID has the form volume:path.
        val volume = docId.substringBefore(':')
        // Examples: "primary:Games/a.nsp" gives /storage/emulated/0/Games/a.nsp, "ABCD-1234:x"
        // gives /storage/ABCD-1234/x, and an ID with no colon such as "primary" gives the bare
        // volume root.
        val inner = docId.substringAfter(':', "")
        val base = if (volume == "primary") "/storage/emulated/0" else "/storage/$volume"
        return if (inner.isEmpty()) base else "$base/$inner"
    }

    fun start(activity: AppCompatActivity, game: Game, perGame: Boolean, onYuzu: () -> Unit) {
        // Games routed to yuzu start right away, without touching the engine.
        if (!usesNative(activity, game)) {
            onYuzu()
            return
        }
        val engine = ui
        if (engine != null) {
            // Without a path of its own, take the path of a library entry with
            // the same program ID.
            val path = filePath(game)
                ?: game.programId.takeIf { it.isNotEmpty() }?.let { id ->
                    PreferenceManager.getDefaultSharedPreferences(activity)
                        .getStringSet("Games", emptySet())
                        .orEmpty()
                        .asSequence()
                        .mapNotNull {
                            // Library entries that fail to decode are skipped; the first entry
                            // with the same program ID and a resolvable path is used.
                            runCatching { Json.decodeFromString(Game.serializer(), it) }.getOrNull()
                        }
                        .firstOrNull { it.programId == id && filePath(it) != null }
                        ?.let(::filePath)
                }
            if (path != null) {
                // gameSettings may load and then unload the per-game config here; onYuzu is passed
                // into the Start request together with the settings.
                val (shaderDir, size) = gameSettings(game, perGame)
                (engine as BananaLauncher).check(
                    BananaLauncher.Start(activity, path, game.title, shaderDir, game.saveDir, size, onYuzu) {},
                    false,
                )
                return
            }
        }
        // The engine cannot start the game: offer to play it in yuzu instead.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.game_engine_banana_missing)
            .setMessage(R.string.game_engine_banana_missing_description)
            .setPositiveButton(R.string.game_engine_play_here) { _, _ -> onYuzu() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Whether the engine starts this game, according to its [choice].
     */
    fun usesNative(context: AppCompatActivity, game: Game) = when (choice(context, game)) {
        // LOCAL never consults the engine, so it applies even when ui is null.
        Choice.LOCAL -> false
        // AUTO needs the status "playable", while NATIVE below accepts any status the engine
        // returns.
        Choice.AUTO -> autoIsNative(game)
        // Any game the engine reports a status for.
        Choice.NATIVE -> status(game) != null
    }

    // Process-name suffixes of the app's embedded processes.
    val embeddedProcesses = listOf(":game", ":pack", ":readiness", ":selftest")

    /**
     * The upper-case program ID padded with zeros to 16 characters.
     */
    fun titleIdOf(game: Game): String =
        game.programIdHex.uppercase(Locale.ROOT).padStart(16, '0')
}
