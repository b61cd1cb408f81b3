/*
 * Passes a dialog's dismissal to one of three static MainActivity methods, along with the activity
 * and the dismissed DialogInterface; the id given at construction picks the method.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda156 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda156(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Ids 0 and 1 have their own targets, and 2 or any other value shares the default one.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.refreshAfterDismiss(this.f$0, dialogInterface);
                return;
            case 1:
                MainActivity.refreshAfterOverlay(this.f$0, dialogInterface);
                return;
            default:
                MainActivity.refresh(this.f$0, dialogInterface);
                return;
        }
    }
}
