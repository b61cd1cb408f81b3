/*
 * Turns a Consumer call into a call to one of three GameSettings methods. Each target gets the
 * captured MainActivity and String plus the consumed object, cast to LinearLayout.
 */
package dev.daltavik.android;

import android.widget.LinearLayout;

import java.util.function.Consumer;

public final class GameSettings$$ExternalSyntheticLambda16 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda16(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity mainActivity = this.f$0;
        String str = this.f$1;
        // An argument that is not a LinearLayout throws ClassCastException here, before the switch
        // chooses a target.
        LinearLayout linearLayout = (LinearLayout) obj;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.fillFrameGenRows(mainActivity, str, linearLayout);
                return;
            case 1:
                GameSettings.fillOverlayRows(mainActivity, str, linearLayout);
                return;
            // Every id other than 0 and 1 calls this third target.
            default:
                GameSettings.fillTouchLookRows(mainActivity, str, linearLayout);
                return;
        }
    }
}
