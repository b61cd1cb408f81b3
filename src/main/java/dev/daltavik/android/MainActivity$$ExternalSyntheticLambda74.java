/*
 * Dialog click listener that passes a captured MainActivity$$ExternalSyntheticLambda69 runnable,
 * the dialog and the clicked index to one of two static MainActivity methods. It never calls run
 * itself.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda74 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity$$ExternalSyntheticLambda69 f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda74(MainActivity$$ExternalSyntheticLambda69 mainActivity$$ExternalSyntheticLambda69, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity$$ExternalSyntheticLambda69;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only id 0 picks the first target; any other id runs the second.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.runDialogAction(this.f$0, dialogInterface, i);
                return;
            default:
                MainActivity.runDialogActionAgain(this.f$0, dialogInterface, i);
                return;
        }
    }
}
