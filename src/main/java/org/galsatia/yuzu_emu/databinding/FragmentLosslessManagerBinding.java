/*
 * View binding of layout/fragment_lossless_manager.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import dev.lichii.android.R;

/**
 * Binds a CoordinatorLayout screen with an app bar, a toolbar, a nested scroll view and a
 * RecyclerView of options, each reachable as its own field.
 */
public final class FragmentLosslessManagerBinding implements ViewBinding {
    public final CoordinatorLayout rootView;
    public final AppBarLayout appbarLossless;
    public final RecyclerView losslessOptionsList;
    public final NestedScrollView scrollViewLossless;
    /**
     * The toolbar is found by its own id, independently of the app bar, and the binding records no
     * parent-child relation between them.
     */
    public final MaterialToolbar toolbarLossless;

    /**
     * Parameter order matches the order in which bind passes the looked-up views, so the two must
     * change together.
     */
    public FragmentLosslessManagerBinding(CoordinatorLayout rootView, AppBarLayout appbarLossless, RecyclerView losslessOptionsList, NestedScrollView scrollViewLossless, MaterialToolbar toolbarLossless) {
        this.rootView = rootView;
        this.appbarLossless = appbarLossless;
        this.losslessOptionsList = losslessOptionsList;
        this.scrollViewLossless = scrollViewLossless;
        this.toolbarLossless = toolbarLossless;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so the parent's layout params apply, then attaches manually when
     * attachToParent is true, which needs a non-null parent.
     */
    public static FragmentLosslessManagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_lossless_manager, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * Checks four ids in order (appbar_lossless, lossless_options_list, scroll_view_lossless,
     * toolbar_lossless) and throws at the first missing one. For example, with only
     * toolbar_lossless absent, the first three checks pass and the message names toolbar_lossless.
     */
    public static FragmentLosslessManagerBinding bind(View view) {
        AppBarLayout appbarLossless = ViewBindings.findChildViewById(view, R.id.appbar_lossless);
        if (appbarLossless == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.appbar_lossless));
        RecyclerView losslessOptionsList = ViewBindings.findChildViewById(view, R.id.lossless_options_list);
        if (losslessOptionsList == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.lossless_options_list));
        NestedScrollView scrollViewLossless = ViewBindings.findChildViewById(view, R.id.scroll_view_lossless);
        if (scrollViewLossless == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.scroll_view_lossless));
        MaterialToolbar toolbarLossless = ViewBindings.findChildViewById(view, R.id.toolbar_lossless);
        if (toolbarLossless == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.toolbar_lossless));
        // Casts the root to CoordinatorLayout only after all four checks succeed; any other root
        // type throws ClassCastException.
        return new FragmentLosslessManagerBinding((CoordinatorLayout) view, appbarLossless, losslessOptionsList, scrollViewLossless, toolbarLossless);
    }
}
