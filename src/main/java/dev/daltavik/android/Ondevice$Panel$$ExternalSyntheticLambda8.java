/*
 * A dialog button listener bound to one panel. Id 0 goes to one static handler and every other id
 * to another, and each handler gets the panel, the dialog and the button index the dialog reports.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class Ondevice$Panel$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;

    public Ondevice$Panel$$ExternalSyntheticLambda8(Ondevice.Panel panel, int i) {
        $r8$classId = i;
        f$0 = panel;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // This id is kept apart from i, which is the button index passed in by the dialog and is
        // handed on unchanged.
        int i1 = $r8$classId;
        Ondevice.Panel panel = f$0;
        switch (i1) {
            case 0:
                Ondevice.Panel.pickOtherPackForUpdate(panel, di, i);
                return;
            default:
                Ondevice.Panel.pickOtherPackForPrepare(panel, di, i);
                return;
        }
    }
}
