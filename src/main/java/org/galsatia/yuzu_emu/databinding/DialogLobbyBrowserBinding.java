/*
 * View binding of layout/dialog_lobby_browser.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import dev.lichii.android.R;

/**
 * Binds the lobby browser's root together with its app bar, empty-list text, progress bar, refresh
 * button and room list; once bind returns, all five child fields are non-null.
 */
public final class DialogLobbyBrowserBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final LinearLayout appbar;
    public final TextView emptyView;
    public final ProgressBar progressBar;
    public final Button refreshButton;
    public final RecyclerView roomList;

    /**
     * Parameters follow the field order, and bind passes its views in this same order, so
     * reordering one side means reordering the other.
     */
    public DialogLobbyBrowserBinding(LinearLayout rootView, LinearLayout appbar, TextView emptyView, ProgressBar progressBar, Button refreshButton, RecyclerView roomList) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.emptyView = emptyView;
        this.progressBar = progressBar;
        this.refreshButton = refreshButton;
        this.roomList = roomList;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so the parent's layout params apply, then attaches manually when
     * attachToParent is true, which needs a non-null parent.
     */
    public static DialogLobbyBrowserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.dialog_lobby_browser, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * Checks run in a fixed order (appbar, empty_view, progress_bar, refresh_button, room_list)
     * and stop at the first missing id, so only that id is reported. For example, a layout missing
     * both progress_bar and room_list throws naming progress_bar alone.
     */
    public static DialogLobbyBrowserBinding bind(View view) {
        LinearLayout appbar = ViewBindings.findChildViewById(view, R.id.appbar);
        if (appbar == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.appbar));
        TextView emptyView = ViewBindings.findChildViewById(view, R.id.empty_view);
        if (emptyView == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.empty_view));
        ProgressBar progressBar = ViewBindings.findChildViewById(view, R.id.progress_bar);
        if (progressBar == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.progress_bar));
        Button refreshButton = ViewBindings.findChildViewById(view, R.id.refresh_button);
        if (refreshButton == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.refresh_button));
        RecyclerView roomList = ViewBindings.findChildViewById(view, R.id.room_list);
        if (roomList == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.room_list));
        // The root is cast to LinearLayout only after every id check has passed; a root of another
        // type then throws ClassCastException.
        return new DialogLobbyBrowserBinding((LinearLayout) view, appbar, emptyView, progressBar, refreshButton, roomList);
    }
}
