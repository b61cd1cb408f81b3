/*
 * A dismiss listener that, with id 0, hands the captured Runnable and the dialog to GameSettings.
 * With any other id, it hands a captured FrontendLaunch and the dialog to FrontendLaunch.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class GameSettings$$ExternalSyntheticLambda4 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    /**
     * Unlike the other constructors, this one takes the id first, and the capture is an Object
     * that is typed only when cast in onDismiss.
     */
    public /* synthetic */ GameSettings$$ExternalSyntheticLambda4(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int i = this.$r8$classId;
        Object obj = this.f$0;
        switch (i) {
            case 0:
                GameSettings.onDialogDismissed((Runnable) obj, dialogInterface);
                return;
            default:
                FrontendLaunch.finishOnDismiss((FrontendLaunch) obj, dialogInterface);
                return;
        }
    }
}
