/*
 * Runnable that refreshes the sharpness rows of an upscaler section after its mode changed: id 0
 * for the upscaler mode rows, any other id for the screen scale rows. It holds the context, the
 * title id, the sharpness title and the sharpness group.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;

public final /* synthetic */ class GameUpscaler$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ View f$2;
    public final /* synthetic */ View f$3;

    public /* synthetic */ GameUpscaler$$ExternalSyntheticLambda1(Context context, String str, View view, View view2, int i) {
        this.$r8$classId = i;
        this.f$0 = context;
        this.f$1 = str;
        this.f$2 = view;
        this.f$3 = view2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                GameUpscaler.updateModeSharpRows(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
            default:
                GameUpscaler.updateScreenSharpRows(this.f$0, this.f$1, this.f$2, this.f$3);
                return;
        }
    }
}
