/*
 * View binding of layout/dialog_edit_text.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import dev.lichii.android.R;

/**
 * Wraps the frame root and its single profile-name text field; only bind checks that the field
 * exists.
 */
public final class DialogEditTextBinding implements ViewBinding {
    public final FrameLayout rootView;
    public final EditText editTextProfileName;

    public DialogEditTextBinding(FrameLayout rootView, EditText editTextProfileName) {
        this.rootView = rootView;
        this.editTextProfileName = editTextProfileName;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without attaching so layout params still come from the parent, then adds the view
     * itself on request before binding; attachToParent true needs a non-null parent.
     */
    public static DialogEditTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dialog_edit_text, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * The lookup searches below the given view, so the field cannot be the root itself.
     */
    public static DialogEditTextBinding bind(View view) {
        EditText editTextProfileName = ViewBindings.findChildViewById(view, R.id.edit_text_profile_name);
        // A missing edit_text_profile_name throws NullPointerException with the resource name; a
        // root that is not a FrameLayout then fails the cast with ClassCastException.
        if (editTextProfileName == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.edit_text_profile_name));
        return new DialogEditTextBinding((FrameLayout) view, editTextProfileName);
    }
}
