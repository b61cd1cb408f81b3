/*
 * View binding of layout/item_text_netplay.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;

public final class ItemTextNetplayBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final ImageView itemIcon;
    public final TextView itemTextNetplayName;

    public ItemTextNetplayBinding(LinearLayout rootView, ImageView itemIcon, TextView itemTextNetplayName) {
        this.rootView = rootView;
        this.itemIcon = itemIcon;
        this.itemTextNetplayName = itemTextNetplayName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
