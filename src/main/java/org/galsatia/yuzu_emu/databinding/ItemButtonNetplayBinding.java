/*
 * View binding of layout/item_button_netplay.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;

public final class ItemButtonNetplayBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final ImageButton itemButtonMore;
    public final TextView itemButtonNetplayName;

    public ItemButtonNetplayBinding(LinearLayout rootView, ImageButton itemButtonMore, TextView itemButtonNetplayName) {
        this.rootView = rootView;
        this.itemButtonMore = itemButtonMore;
        this.itemButtonNetplayName = itemButtonNetplayName;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
