/*
 * Pieces of the frame-generation DLL manager: its option rows and the install task.
 */
package org.galsatia.yuzu_emu.fragments

import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import org.galsatia.yuzu_emu.utils.LosslessScalingHelper

/**
 * title and icon are resource ids, because the adapter passes them to setText(Int) and
 * setIconResource.
 */
class LosslessOption(val title: Int, val description: String = "", val icon: Int, val action: () -> Unit)

class LosslessOptionAdapter(private val options: List<LosslessOption>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each row is built in code: the button is child 0 and the text is child 1, and
     * onBindViewHolder depends on that order.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(MaterialButton(parent.context))
            addView(TextView(parent.context))
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        val row = holder.itemView as LinearLayout
        (row.getChildAt(0) as MaterialButton).apply {
            setText(option.title)
            setIconResource(option.icon)
            // The listener is set again on every bind, so a recycled row runs the action of the
            // option it now shows.
            setOnClickListener { option.action() }
        }
        (row.getChildAt(1) as TextView).text = option.description
    }

    override fun getItemCount() = options.size
}

/**
 * Copies the picked DLL into place. results are the messages for: installed, not a DLL, failed.
 * A DLL starts with the two bytes "MZ".
 */
class LosslessDllTask(private val uri: Uri, private val fragment: LosslessManagerFragment, private val results: Array<String>) : () -> Any {
    override fun invoke(): Any {
        val resolver = fragment.requireContext().applicationContext.contentResolver
        return try {
            // The whole file is read into memory; a null stream throws here and is reported
            // through the catch below.
            val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
            // The check needs at least two bytes, so for example a one-byte file gets the "not a
            // DLL" message; a results array that is too short gives "".
            if (bytes.size < 2 || bytes[0] != 'M'.code.toByte() || bytes[1] != 'Z'.code.toByte()) return results.getOrElse(1) { "" }
            val dll = LosslessScalingHelper.dll
            // The parent folders are created before the write, so the first install also works.
            dll.parentFile?.mkdirs()
            dll.writeBytes(bytes)
            // Refreshed only after the new bytes are written.
            LosslessScalingHelper.refresh()
            results.getOrElse(0) { "" }
        } catch (e: Exception) {
            // Any failure gives the third message, or the exception's text when results has fewer
            // than three entries.
            results.getOrElse(2) { e.toString() }
        }
    }
}
