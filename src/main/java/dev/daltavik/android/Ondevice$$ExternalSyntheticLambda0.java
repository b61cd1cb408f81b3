/*
 * A single click listener shared by several screens. The int id fixed at construction picks the
 * static handler that receives the click, and f$0 carries that handler's captured object, cast
 * back to the type the handler expects. The id and the object must match, or the cast throws
 * ClassCastException at click time rather than at construction.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

public final class Ondevice$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Picks the handler. Ids 0 to 5 each have their own case, and any other value goes to the
     * GameActivity handler.
     */
    public final int $r8$classId;
    /**
     * The single captured object; its expected type depends entirely on the id.
     */
    public final Object f$0;

    public Ondevice$$ExternalSyntheticLambda0(int i, Object o) {
        $r8$classId = i;
        f$0 = o;
    }

    @Override
    public final void onClick(View view) {
        int i = $r8$classId;
        Object o = f$0;
        switch (i) {
            case 0:
                Ondevice.onSheetCloseClick((AlertDialog[]) o, view);
                return;
            case 1:
                GameSettings.ignoreClick((PackUi$$ExternalSyntheticLambda5) o, view);
                return;
            case 2:
                HomeLayout.clickTile((FrameLayout) o, view);
                return;
            case 3:
                TouchControls.onEditLayoutClick((TouchControls) o, view);
                return;
            case 4:
                Ui.Details.toggleDetails((Ui.Details) o, view);
                return;
            case 5:
                Ui.Setting.flipToggle((Ui.Setting) o, view);
                return;
            default:
                GameActivity.onLabelTaskClick((GameActivity$$ExternalSyntheticLambda4) o, view);
                return;
        }
    }
}
