/*
 * Adds gamepad handling to the app's alert dialogs. The nested Builder sets a key listener in
 * create() so the B button cancels the dialog. In show() it hooks watch() onto the dialog window
 * and gives the dialog's list a framed selector. watch() keeps at most one view framed at a time:
 * on each focus change it puts the old view's own foreground back, then frames the new one.
 * frame() builds the shared highlight, and first(), focusables() and tabStep() help callers pick
 * what to focus.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Gamepad/D-pad navigation for the dialogs: B closes them, and the focused item is framed with a
 * highlight a physical pad can see (nothing is framed in touch mode).
 */
final class PadFocus {
    private PadFocus() {}

    /** Prefer the selected entry, else the first so a pad has something highlighted. */
    public static View first(ArrayList<View> views) {
        // Returns null only when the list is empty; if several views are selected, the earliest in
        // list order wins.
        for (View v : views) if (v.isSelected()) return v;
        return views.isEmpty() ? null : views.get(0);
    }

    public static ArrayList<View> focusables(View root) {
        return root.getFocusables(View.FOCUS_FORWARD);
    }

    /** The focus frame: accent tint with a white outer ring and a dark inner ring. */
    public static Drawable frame(Context ctx) {
        GradientDrawable fill = new GradientDrawable();
        // Masking with 0x00FFFFFF drops the accent's own alpha, so the fixed alpha replaces it
        // whatever the resource holds.
        fill.setColor((ctx.getColor(R.color.bn_accent) & 0x00FFFFFF) | 0x26000000); // accent at 15%
        fill.setStroke(Ui.dp(ctx, 3.0F), 0xFFFFFFFF);
        fill.setCornerRadius(Ui.dp(ctx, 14.0F));
        GradientDrawable ring = new GradientDrawable();
        ring.setStroke(Ui.dp(ctx, 2.0F), 0xFF1B1208); // dark edge so it holds on a bright item
        ring.setCornerRadius(Ui.dp(ctx, 12.0F));
        LayerDrawable layered = new LayerDrawable(new Drawable[]{fill, ring});
        // The inner ring is inset by the same 3dp as the white stroke, so it sits just inside that
        // stroke instead of overlapping it.
        layered.setLayerInset(1, Ui.dp(ctx, 3.0F), Ui.dp(ctx, 3.0F),
                Ui.dp(ctx, 3.0F), Ui.dp(ctx, 3.0F));
        return layered;
    }

    public static boolean isBack(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    /** -1/+1 for tab-sections to cycle, 0 for anything else. */
    public static int tabStep(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_L1 ? -1
                : keyCode == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : 0;
    }

    public static void watch(Window window) {
        // One-element arrays let the lambda keep state it can change; each watched window gets its
        // own pair.
        final View[] framed = new View[1];
        final Drawable[] saved = new Drawable[1];
        window.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldF, newF) -> {
            // Restoring first means a view never keeps the frame after losing focus, even when the
            // new view is not framed.
            if (framed[0] != null) { framed[0].setForeground(saved[0]); framed[0] = null; saved[0] = null; }
            if (newF == null || newF.isInTouchMode()) return;
            // Lists are framed through their row selector in show(), and text fields are left
            // without a frame.
            if (newF instanceof EditText || newF instanceof ListView) return;
            framed[0] = newF; saved[0] = newF.getForeground();
            newF.setForeground(frame(newF.getContext()));
        });
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context ctx) { super(ctx); }
        public Builder(Context ctx, int theme) { super(ctx, theme); }

        @Override
        public AlertDialog create() {
            AlertDialog d = super.create();
            // The B press is consumed on both down and up so nothing else handles it, but the
            // dialog gets a Back press only once, on release.
            d.setOnKeyListener((di, keyCode, e) -> {
                if (!isBack(keyCode)) return false;
                if (e.getAction() == KeyEvent.ACTION_UP) d.onBackPressed(); // default UX: Back dismisses
                return true;
            });
            return d;
        }

        @Override
        public AlertDialog show() {
            AlertDialog d = super.show();
            Window w = d.getWindow();
            // The window is read after super.show(), so the listener goes onto the live window; if
            // it is null, the dialog gets no focus frames but B still closes it.
            if (w != null) watch(w);
            // Frame the list's selected row the same way as other focused views.
            AbsListView listView = d.getListView();
            if (listView != null) listView.setSelector(frame(d.getContext()));
            View current = d.getCurrentFocus();
            if (current != null && !current.isInTouchMode() && w != null) current.requestFocus();
            return d;
        }
    }
}
