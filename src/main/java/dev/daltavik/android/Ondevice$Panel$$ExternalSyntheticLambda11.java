/*
 * A click listener that captures a panel, an AlertDialog array and a DumpCheck.Result. Id 0 routes
 * the click to one static panel handler and any other id to a second one, and both get all three
 * captured values plus the clicked view. The array is held by reference, so a dialog stored into
 * it after construction is visible to the handler.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.view.View;

public final class Ondevice$Panel$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;
    public final AlertDialog[] f$1;
    public final DumpCheck.Result f$2;

    public Ondevice$Panel$$ExternalSyntheticLambda11(Ondevice.Panel panel, AlertDialog[] dialogs,
            DumpCheck.Result result, int i) {
        $r8$classId = i;
        f$0 = panel;
        f$1 = dialogs;
        f$2 = result;
    }

    @Override
    public final void onClick(View view) {
        switch ($r8$classId) {
            case 0:
                {
                    // The array is read at click time, not when the listener is built.
                    AlertDialog[] dialogs = f$1;
                    Ondevice.Panel.onUseExistingPackClick(f$0, dialogs, f$2, view);
                    return;
                }
            default:
                {
                    AlertDialog[] dialogs = f$1;
                    Ondevice.Panel.onImportPackClick(f$0, dialogs, f$2, view);
                    return;
                }
        }
    }
}
