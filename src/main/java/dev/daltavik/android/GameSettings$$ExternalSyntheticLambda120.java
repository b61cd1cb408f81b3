/*
 * A dialog button listener that sends each click to one of two GameSettings methods. Each target
 * gets the captured MainActivity, String and Runnable together with the clicked dialog and the
 * button index.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class GameSettings$$ExternalSyntheticLambda120 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Runnable f$2;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda120(MainActivity mainActivity, String str, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.f$0;
        String str = this.f$1;
        Runnable runnable = this.f$2;
        // Id 0 picks the first target, and any other id picks the second, so only 0 and non-zero
        // matter here.
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onResetToRecommendedClick(mainActivity, str, runnable, dialogInterface, i);
                return;
            default:
                GameSettings.onResetConfirmClick(mainActivity, str, runnable, dialogInterface, i);
                return;
        }
    }
}
