/*
 * Wraps the inflated progress-dialog layout, keeping its LinearLayout root, progress bar, status
 * text and title text as fields. inflate inflates the layout with no parent, then looks up the
 * three children by id in a fixed order, and builds the binding only when every lookup succeeds.
 * getRoot hands back the root for the caller to attach.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import dev.lichii.android.R;

public final class DialogProgressBinding implements ViewBinding {
    public final LinearLayout rootView;

    public final ProgressBar progressBar;
    public final TextView status;
    public final TextView title;

    public DialogProgressBinding(
            LinearLayout rootView,
            ProgressBar progressBar,
            TextView status,
            TextView title
    ) {
        this.rootView = rootView;

        this.progressBar = progressBar;
        this.status = status;
        this.title = title;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DialogProgressBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the view unattached, so the caller decides where it goes;
        // attachToRoot is false to match.
        View view = inflater.inflate(R.layout.dialog_progress, null, false);
        // The cast requires the layout's top element to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout root = (LinearLayout) view;
        // id always holds the lookup in progress, so on failure it names the missing child; e.g.
        // if status is absent, id is still R.id.status.
        int id;
        id = R.id.progress_bar;
        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (progressBar != null) {
            id = R.id.status;
            TextView textStatus = (TextView) ViewBindings.findChildViewById(view, id);
            if (textStatus != null) {
                id = R.id.title;
                TextView textTitle = (TextView) ViewBindings.findChildViewById(view, id);
                if (textTitle != null) {
                    return new DialogProgressBinding(root, progressBar, textStatus, textTitle);
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns that id into a readable
        // name for the exception.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
