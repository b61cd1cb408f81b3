/*
 * Gathers the views of a home settings screen (an app bar, a toolbar, a scroll view and a
 * RecyclerView list) under one ConstraintLayout root, so code can reach each one through a public
 * final field. The constructor only stores the references it is given, and getRoot, required by
 * ViewBinding, hands back that root.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public final class FragmentHomeSettingsBinding implements ViewBinding {
    // Selects which layout variant this shared binding class stands for
    public final int classId;
    public final ConstraintLayout rootView;
    public final AppBarLayout appbarHomeSettings;
    public final RecyclerView homeSettingsList;
    public final NestedScrollView scrollViewSettings;
    public final MaterialToolbar toolbarHomeSettings;

    /**
     * Stores every reference exactly as passed, with no null checks.
     */
    public FragmentHomeSettingsBinding(ConstraintLayout rootView, AppBarLayout appbarHomeSettings, RecyclerView homeSettingsList, NestedScrollView scrollViewSettings, MaterialToolbar toolbarHomeSettings, int classId) {
        this.classId = classId;
        this.rootView = rootView;
        this.appbarHomeSettings = appbarHomeSettings;
        this.homeSettingsList = homeSettingsList;
        this.scrollViewSettings = scrollViewSettings;
        this.toolbarHomeSettings = toolbarHomeSettings;
    }

    @Override // androidx.viewbinding.ViewBinding
    public final View getRoot() {
        // Both branches return rootView, so the result is the same whatever classId holds.
        switch (this.classId) {
            case 0:
                return this.rootView;
            default:
                return this.rootView;
        }
    }
}
