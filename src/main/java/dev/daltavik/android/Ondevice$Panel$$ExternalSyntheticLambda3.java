/*
 * A click listener that captures a panel, an AlertDialog array and a Job. Ids 0 and 1 have their
 * own handlers and any other id goes to a third. Each handler gets the three captured values and
 * the view, and the array is read at click time, so dialogs stored into it later are seen.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.view.View;

public final class Ondevice$Panel$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;
    public final AlertDialog[] f$1;
    public final Job f$2;

    public Ondevice$Panel$$ExternalSyntheticLambda3(Ondevice.Panel panel, AlertDialog[] dialogs, Job job, int i) {
        $r8$classId = i;
        f$0 = panel;
        f$1 = dialogs;
        f$2 = job;
    }

    @Override
    public final void onClick(View view) {
        switch ($r8$classId) {
            case 0:
                {
                    AlertDialog[] dialogs = f$1;
                    Ondevice.Panel.onManageSkipClick(f$0, dialogs, f$2, view);
                    return;
                }
            case 1:
                {
                    AlertDialog[] dialogs = f$1;
                    Ondevice.Panel.onManageDeleteClick(f$0, dialogs, f$2, view);
                    return;
                }
            default:
                {
                    AlertDialog[] dialogs = f$1;
                    Ondevice.Panel.onManageDeletePackClick(f$0, dialogs, f$2, view);
                    return;
                }
        }
    }
}
