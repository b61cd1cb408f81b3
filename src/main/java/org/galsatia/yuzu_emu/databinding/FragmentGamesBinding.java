/*
 * View binding of layout/fragment_games.xml: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import dev.lichii.android.R;
import org.galsatia.yuzu_emu.ui.CarouselRecyclerView;

/**
 * Binds the games screen: a frame root holding a CarouselRecyclerView for the game grid and a
 * notice text view.
 */
public final class FragmentGamesBinding implements ViewBinding {
    public final FrameLayout rootView;
    public final CarouselRecyclerView gridGames;
    public final TextView noticeText;

    /**
     * Assigns the views without checks; use bind or inflate to get verified, non-null fields.
     */
    public FragmentGamesBinding(FrameLayout rootView, CarouselRecyclerView gridGames, TextView noticeText) {
        this.rootView = rootView;
        this.gridGames = gridGames;
        this.noticeText = noticeText;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached so the parent supplies layout params, then adds the view itself if asked;
     * attachToParent true requires a non-null parent.
     */
    public static FragmentGamesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_games, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * grid_games is checked before notice_text; whichever is absent first throws
     * NullPointerException naming its resource.
     */
    public static FragmentGamesBinding bind(View view) {
        CarouselRecyclerView gridGames = ViewBindings.findChildViewById(view, R.id.grid_games);
        if (gridGames == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.grid_games));
        TextView noticeText = ViewBindings.findChildViewById(view, R.id.notice_text);
        if (noticeText == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.notice_text));
        // Casting the root to FrameLayout throws ClassCastException if the layout's root is a
        // different type.
        return new FragmentGamesBinding((FrameLayout) view, gridGames, noticeText);
    }
}
