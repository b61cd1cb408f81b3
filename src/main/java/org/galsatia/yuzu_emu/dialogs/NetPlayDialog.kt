/*
 * The netplay menu of a room we are in: the room's name and player count, then its members (a
 * "more" button each). Its rows are built by ChatAdapter; the ban list is a list of its own.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.databinding.ItemButtonNetplayBinding
import org.galsatia.yuzu_emu.databinding.ItemTextNetplayBinding
import org.galsatia.yuzu_emu.ui.GamesFragmentExternalSyntheticLambda8

class NetPlayDialog(context: Context) : BottomSheetDialog(context) {
    init {
        setContentView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ChatAdapter().apply { loadMultiplayerMenu() }
        })
    }

    /** A menu row: option is what it stands for, type its view (0 button, 1 text, 2 separator). */
    class NetPlayItems(val option: Int, val type: Int, val name: String)

    class NetPlayAdapter private constructor() {
        abstract class NetPlayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            abstract fun bind(item: NetPlayItems)
        }

        class ButtonViewHolder(val binding: ItemButtonNetplayBinding) : NetPlayViewHolder(binding.root) {
            override fun bind(item: NetPlayItems) {
                binding.itemButtonNetplayName.text = item.name
            }
        }

        class TextViewHolder(val binding: ItemTextNetplayBinding) : NetPlayViewHolder(binding.root) {
            override fun bind(item: NetPlayItems) {
                binding.itemTextNetplayName.text = item.name
            }
        }
    }

    /** The room's bans, user names first, then IP addresses; tapping one offers to lift it. */
    class BanListAdapter(val usernameBans: MutableList<String>, val ipBans: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(48, 24, 48, 24) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ban = (usernameBans + ipBans)[position]
            (holder.itemView as TextView).apply {
                text = ban
                setOnClickListener {
                    MaterialAlertDialogBuilder(context)
                        .setMessage(ban)
                        .setPositiveButton(android.R.string.ok, GamesFragmentExternalSyntheticLambda8(ban, 1,
                            Ref.ObjectRef<BanListAdapter?>().apply { element = this@BanListAdapter }))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
        }

        override fun getItemCount() = usernameBans.size + ipBans.size
    }
}

/** A line of the room's chat. */
class ChatMessage(val nickname: String, val message: String)
