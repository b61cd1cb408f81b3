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
                Ondevice.Panel.$r8$lambda$j_7aYTjULv5xxuumnIs2g0uWdN4(panel, view);
                return;
            case 1:
                Ondevice.Panel.$r8$lambda$429A2Uh0DwOtPxP06gCbMIdQR1Q(panel, view);
                return;
            case 2:
                Ondevice.Panel.$r8$lambda$3tnGiVQ4dmSS_webHYyB6Ws7P8c(panel, view);
                return;
            case 3:
                Ondevice.Panel.$r8$lambda$3YRVEzdR_OBgG2MTAWrL4sEZc6A(panel, view);
                return;
            default:
                Ondevice.Panel.$r8$lambda$G_Msu6iM35mH8Zdj4eVSi4i1ZZg(panel, view);
                return;
        }
    }
}
