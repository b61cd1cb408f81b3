/*
 * View binding of layout/dialog_add_folder.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.switchmaterial.SwitchMaterial;
import dev.lichii.android.R;

/**
 * Holds the add-folder dialog's root layout, its deep-scan switch and its path label; instances
 * built through bind have both child views present.
 */
public final class DialogAddFolderBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final SwitchMaterial deepScanSwitch;
    public final TextView path;

    /**
     * Stores the views exactly as passed and checks nothing, so only bind guarantees they are
     * non-null.
     */
    public DialogAddFolderBinding(LinearLayout rootView, SwitchMaterial deepScanSwitch, TextView path) {
        this.rootView = rootView;
        this.deepScanSwitch = deepScanSwitch;
        this.path = path;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so the parent still supplies layout params, then attaches by hand when
     * asked; attachToParent true needs a non-null parent.
     */
    public static DialogAddFolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dialog_add_folder, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * Each id is searched among the view's descendants; a missing one throws NullPointerException
     * carrying the resource name from getResourceName.
     */
    public static DialogAddFolderBinding bind(View view) {
        SwitchMaterial deepScanSwitch = ViewBindings.findChildViewById(view, R.id.deep_scan_switch);
        if (deepScanSwitch == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.deep_scan_switch));
        TextView path = ViewBindings.findChildViewById(view, R.id.path);
        if (path == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.path));
        // Throws ClassCastException if the inflated root is not a LinearLayout, even after both id
        // checks pass.
        return new DialogAddFolderBinding((LinearLayout) view, deepScanSwitch, path);
    }
}
