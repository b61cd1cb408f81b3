/*
 * A click listener for five panel actions. Ids 0 to 3 each reach their own static panel handler
 * and every other id reaches a fifth; each handler gets the panel and the clicked view.
 */
package dev.daltavik.android;

import android.view.View;

public final class Ondevice$Panel$$ExternalSyntheticLambda26 implements View.OnClickListener {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;

    public Ondevice$Panel$$ExternalSyntheticLambda26(Ondevice.Panel panel, int i) {
        $r8$classId = i;
        f$0 = panel;
    }

    @Override
    public final void onClick(View view) {
        int i = $r8$classId;
        Ondevice.Panel panel = f$0;
        // Values above 3, and negative ones, all fall to the default handler.
        switch (i) {
            case 0:
                Ondevice.Panel.goOrPause(panel, view);
                return;
            case 1:
                Ondevice.Panel.play(panel, view);
                return;
            case 2:
                Ondevice.Panel.goOnAnyway(panel, view);
                return;
            case 3:
                Ondevice.Panel.tryAnyway(panel, view);
                return;
            default:
                Ondevice.Panel.onSkipShadersClick(panel, view);
                return;
        }
    }
}
