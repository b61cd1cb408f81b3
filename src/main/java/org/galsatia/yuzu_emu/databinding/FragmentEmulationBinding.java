/*
 * View binding of layout/fragment_emulation.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import dev.lichii.android.R;
import org.galsatia.yuzu_emu.overlay.InputOverlay;

/**
 * Binds the emulation screen: a DrawerLayout root, the SurfaceView the game renders to, and the
 * InputOverlay view.
 */
public final class FragmentEmulationBinding implements ViewBinding {
    public final DrawerLayout rootView;
    /**
     * Refers to the same object as rootView, because the layout's root is itself the drawer.
     */
    public final DrawerLayout drawerLayout;
    public final SurfaceView surfaceEmulation;
    public final InputOverlay surfaceInputOverlay;

    public FragmentEmulationBinding(DrawerLayout rootView, DrawerLayout drawerLayout, SurfaceView surfaceEmulation, InputOverlay surfaceInputOverlay) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.surfaceEmulation = surfaceEmulation;
        this.surfaceInputOverlay = surfaceInputOverlay;
    }

    @Override
    public DrawerLayout getRoot() {
        return rootView;
    }

    public static FragmentEmulationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_emulation, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * Only the surface and the overlay are looked up by id; the drawer is taken from the view
     * itself rather than searched for.
     */
    public static FragmentEmulationBinding bind(View view) {
        SurfaceView surfaceEmulation = ViewBindings.findChildViewById(view, R.id.surface_emulation);
        // A missing surface_emulation throws before surface_input_overlay is checked, so the
        // message names only the first missing id.
        if (surfaceEmulation == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.surface_emulation));
        InputOverlay surfaceInputOverlay = ViewBindings.findChildViewById(view, R.id.surface_input_overlay);
        if (surfaceInputOverlay == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.surface_input_overlay));
        // The same view is cast to DrawerLayout once for each of the two fields; a root of any
        // other type throws ClassCastException.
        return new FragmentEmulationBinding((DrawerLayout) view, (DrawerLayout) view, surfaceEmulation, surfaceInputOverlay);
    }
}
