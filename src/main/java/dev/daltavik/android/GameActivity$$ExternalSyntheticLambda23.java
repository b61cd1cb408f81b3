/*
 * A dialog button listener for a GameActivity. The construction id picks one of two static
 * handlers, and each receives the activity, the dialog and the clicked button's index unchanged.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class GameActivity$$ExternalSyntheticLambda23 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GameActivity f$0;

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda23(GameActivity gameActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = gameActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int classId = this.$r8$classId;
        GameActivity gameActivity = this.f$0;
        switch (classId) {
            case 0:
                GameActivity.onStartFailureOk(gameActivity, dialogInterface, i);
                return;
            // Every id other than 0 goes to this second handler.
            default:
                GameActivity.onStopConfirmed(gameActivity, dialogInterface, i);
                return;
        }
    }
}
