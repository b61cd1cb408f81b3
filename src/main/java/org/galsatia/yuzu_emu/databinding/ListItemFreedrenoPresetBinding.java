/*
 * Wraps a list row made of a LinearLayout holding one MaterialButton, and exposes both as public
 * final fields. getRoot returns the LinearLayout for ViewBinding.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

public final class ListItemFreedrenoPresetBinding implements ViewBinding {
    // Selects which layout variant this shared binding class stands for
    public final int classId;
    public final LinearLayout rootView;
    public final MaterialButton presetButton;

    /**
     * Keeps the passed references unchanged and performs no checks.
     */
    public ListItemFreedrenoPresetBinding(LinearLayout rootView, MaterialButton presetButton, int classId) {
        this.classId = classId;
        this.rootView = rootView;
        this.presetButton = presetButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        // classId is checked, but every value, 0 included, returns the same rootView.
        switch (this.classId) {
            case 0:
                return this.rootView;
            default:
                return this.rootView;
        }
    }
}
