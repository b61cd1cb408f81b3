/*
 * A dialog button listener bound to a panel and a Job. Ids 0 and 1 pick their own static handlers
 * and any other id a third, and each handler gets the panel, the Job, the dialog and the button
 * index.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class Ondevice$Panel$$ExternalSyntheticLambda9 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;
    public final Job f$1;

    public Ondevice$Panel$$ExternalSyntheticLambda9(Ondevice.Panel panel, Job job, int i) {
        $r8$classId = i;
        f$0 = panel;
        f$1 = job;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch ($r8$classId) {
            case 0:
                Ondevice.Panel.onResumeJobClick(f$0, f$1, di, i);
                return;
            case 1:
                Ondevice.Panel.onResumeSkipShadersClick(f$0, f$1, di, i);
                return;
            default:
                Ondevice.Panel.onTryAnywayConfirmed(f$0, f$1, di, i);
                return;
        }
    }
}
