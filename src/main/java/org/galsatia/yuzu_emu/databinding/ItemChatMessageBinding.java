/*
 * View binding of layout/item_chat_message.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;

public final class ItemChatMessageBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final TextView messageText;
    public final ImageView userIcon;
    public final TextView usernameText;

    public ItemChatMessageBinding(LinearLayout rootView, TextView messageText, ImageView userIcon, TextView usernameText) {
        this.rootView = rootView;
        this.messageText = messageText;
        this.userIcon = userIcon;
        this.usernameText = usernameText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
