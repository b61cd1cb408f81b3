/*
 * Zips and unzips app folders, reads a file's size or name from a path or content URI, and sets
 * view margins. zipFromInternalStorage lists the files before writing, so progress can report a
 * fixed total, and unzipTo keeps entries from landing outside the target folder.
 */
package org.galsatia.yuzu_emu.utils

import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.model.TaskState

object FileUtil {
    /**
     * Zips every file under directory into out, with entry names relative to rootPath. progress is
     * called with (total, done) bytes after each file; true from it cancels.
     */
    fun zipFromInternalStorage(directory: File, rootPath: String, out: BufferedOutputStream,
                               progress: (Long, Long) -> Boolean, compression: Boolean): TaskState = try {
        val files = directory.walkTopDown().filter { it.isFile }.toList()
        val total = files.sumOf { it.length() }
        var done = 0L
        ZipOutputStream(out).use { zip ->
            zip.setLevel(if (compression) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
            for (file in files) {
                // Entry names are paths with rootPath cut off: /data/files/nand/a.bin with
                // rootPath /data/files/ gives nand/a.bin. A path that does not start with rootPath
                // keeps its full text.
                zip.putNextEntry(ZipEntry(file.path.removePrefix(rootPath)))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                done += file.length()
                // Returning from inside use still closes the zip stream before Cancelled is
                // returned.
                if (progress(total, done)) return TaskState.Cancelled
            }
        }
        TaskState.Completed
    } catch (e: Exception) {
        Log.error("[FileUtil] Failed zipping ${directory.path} - ${e.message}")
        TaskState.Failed
    }

    /** Unpacks a zip into directory; an entry that would land outside it is skipped. */
    fun unzipTo(input: InputStream, directory: File) = ZipInputStream(input).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val out = File(directory, entry.name)
            // The canonical path must start with the folder plus a separator, so an entry such as
            // ../x, or one naming the folder itself, is skipped.
            if (!out.canonicalPath.startsWith(directory.canonicalPath + File.separator)) return@forEach
            if (entry.isDirectory) out.mkdirs() else {
                out.parentFile?.mkdirs()
                // copyTo on the zip stream reads only the current entry's bytes.
                out.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    /** Size in bytes of a file path or content URI; 0 when it cannot be read. */
    fun getFileSize(path: String): Long = if (path.startsWith("content://")) {
        // A failed query or an empty cursor gives 0.
        YuzuApplication.appContext.contentResolver.query(Uri.parse(path), arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    } else File(path).length()

    fun getFilename(uri: Uri): String = if (uri.scheme == "content") {
        YuzuApplication.appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
    } else uri.lastPathSegment.orEmpty()

    /**
     * -1 means leave that margin unchanged. Views without MarginLayoutParams are left alone.
     */
    fun View.updateMargins(left: Int = -1, top: Int = -1, right: Int = -1, bottom: Int = -1) {
        val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (left != -1) params.leftMargin = left
        if (top != -1) params.topMargin = top
        if (right != -1) params.rightMargin = right
        if (bottom != -1) params.bottomMargin = bottom
        // Setting layoutParams back requests a new layout, so the changed margins take effect.
        layoutParams = params
    }
}
