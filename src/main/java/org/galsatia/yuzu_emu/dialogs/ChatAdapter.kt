/*
 * Feeds one RecyclerView in one of two modes fixed by the constructor. Mode 0 shows chat messages
 * from a list the caller owns, and mode 1 shows a netplay room menu that loadMultiplayerMenu fills
 * from NetPlayManager. In mode 1, getItemViewType takes each NetPlayItems' type, and
 * onCreateViewHolder maps that type to a button row, a text row or a separator, building each
 * binding by looking up child views by ID. onBindViewHolder then casts the entry at the position
 * to ChatMessage or NetPlayItems according to the mode.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import dev.lichii.android.R
import org.galsatia.yuzu_emu.dialogs.NetPlayDialog.NetPlayItems
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.databinding.ItemButtonNetplayBinding
import org.galsatia.yuzu_emu.databinding.ItemChatMessageBinding
import org.galsatia.yuzu_emu.databinding.ItemTextNetplayBinding

// Serves both the chat list (type 0) and the multiplayer menu list (type 1).
class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @JvmField
    val adapterType: Int

    /**
     * In mode 0 this is the caller's own list, so the adapter sees whatever the caller adds to it;
     * in mode 1 it starts empty.
     */
    @JvmField
    val messages: ArrayList<Any>

    constructor(messages: ArrayList<Any>) : super() {
        adapterType = 0
        this.messages = messages
    }

    constructor() : super() {
        adapterType = 1
        messages = ArrayList()
    }

    class ChatViewHolder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Mode 0 falls back to the default, which gives every row type 0; mode 1 uses the entry's own
     * type.
     */
    override fun getItemViewType(position: Int): Int =
        if (adapterType == 1) (messages[position] as NetPlayItems).type
        else super.getItemViewType(position)

    /**
     * Appends without clearing, so a second call adds a second copy, and an empty result adds
     * nothing. For example, ["Lobby|8", "PlayerA", "PlayerB"] adds "Lobby", "2/8", an empty entry
     * and one entry per member. A first entry without "|" makes info[1] throw.
     */
    fun loadMultiplayerMenu() {
        val infos = NetPlayManager.netPlayRoomInfo()
        if (infos.isNotEmpty()) {
            // First entry is "roomName|maxPlayers", the rest are member names
            val info = infos[0].split("|")
            messages.add(NetPlayItems(1, 1, info[0]))
            messages.add(NetPlayItems(4, 1, "${infos.size - 1}/${info[1]}"))
            messages.add(NetPlayItems(3, 2, ""))
            for (i in 1 until infos.size) {
                messages.add(NetPlayItems(2, 0, infos[i]))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (adapterType == 0) {
            val view = inflater.inflate(R.layout.item_chat_message, parent, false)
            // missingId is set before each lookup, so when a lookup returns null the exception
            // names the first missing view.
            var missingId = R.id.message_text
            val messageText = ViewBindings.findChildViewById(view, R.id.message_text) as TextView?
            if (messageText != null) {
                missingId = R.id.timestamp_text
                // The timestamp view is only checked for presence; it is not passed to the
                // binding.
                if (ViewBindings.findChildViewById(view, R.id.timestamp_text) as TextView? != null) {
                    missingId = R.id.user_icon
                    val userIcon = ViewBindings.findChildViewById(view, R.id.user_icon) as ImageView?
                    if (userIcon != null) {
                        missingId = R.id.username_text
                        val usernameText = ViewBindings.findChildViewById(view, R.id.username_text) as TextView?
                        if (usernameText != null) {
                            val binding = ItemChatMessageBinding(view as LinearLayout, messageText, userIcon, usernameText)
                            return ChatViewHolder(binding)
                        }
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }

        // Reached only in mode 1: viewType 0 is a row with a more button and a name, 1 is an icon
        // and name row, 2 is a separator with nothing to bind, and any other type throws.
        when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.item_button_netplay, parent, false)
                var missingId = R.id.item_button_more
                val moreButton = ViewBindings.findChildViewById(view, R.id.item_button_more) as ImageButton?
                if (moreButton != null) {
                    missingId = R.id.item_button_netplay_name
                    val nameText = ViewBindings.findChildViewById(view, R.id.item_button_netplay_name) as TextView?
                    if (nameText != null) {
                        val binding = ItemButtonNetplayBinding(view as LinearLayout, moreButton, nameText)
                        return NetPlayDialog.NetPlayAdapter.ButtonViewHolder(binding)
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            1 -> {
                val view = inflater.inflate(R.layout.item_text_netplay, parent, false)
                var missingId = R.id.item_icon
                val icon = ViewBindings.findChildViewById(view, R.id.item_icon) as ImageView?
                if (icon != null) {
                    missingId = R.id.item_text_netplay_name
                    val nameText = ViewBindings.findChildViewById(view, R.id.item_text_netplay_name) as TextView?
                    if (nameText != null) {
                        val binding = ItemTextNetplayBinding(view as LinearLayout, icon, nameText)
                        return NetPlayDialog.NetPlayAdapter.TextViewHolder(binding)
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            2 -> {
                val view: View = inflater.inflate(R.layout.item_separator_netplay, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }
            else -> throw IllegalStateException("Unsupported view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (adapterType == 0) {
            // Mode 0 entries must be ChatMessage and mode 1 entries NetPlayItems; any other object
            // throws a ClassCastException.
            val msg = messages[position] as ChatMessage
            with((holder as ChatViewHolder).binding) {
                (usernameText as TextView).text = msg.nickname
                (messageText as TextView).text = msg.message

                // Cambiar icono según si es sistema o usuario
                val iconRes = if (msg.nickname == "System") R.drawable.ic_system else R.drawable.ic_user
                (userIcon as ImageView).setImageResource(iconRes)
            }
        } else {
            // The separator's holder (type 2) has nothing to bind.
            (holder as? NetPlayDialog.NetPlayAdapter.NetPlayViewHolder)?.bind(messages[position] as NetPlayItems)
        }
    }

    /**
     * Both modes count the same list, so in mode 1 the count is zero until loadMultiplayerMenu
     * runs.
     */
    override fun getItemCount(): Int = messages.size
}
