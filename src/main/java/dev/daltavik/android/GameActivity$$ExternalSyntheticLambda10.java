/*
 * A Runnable that holds a TextView and a FrameLayout and hands both to one of two static
 * GameActivity handlers. The constructor's argument order sets the id: (FrameLayout, TextView)
 * gives 1 and (TextView, FrameLayout) gives 0.
 */
package dev.daltavik.android;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class GameActivity$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ FrameLayout f$1;
    public final /* synthetic */ TextView f$0;

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda10(FrameLayout frameLayout, TextView textView) {
        this.$r8$classId = 1;
        this.f$1 = frameLayout;
        this.f$0 = textView;
    }

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda10(TextView textView, FrameLayout frameLayout) {
        this.$r8$classId = 0;
        this.f$0 = textView;
        this.f$1 = frameLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches pass the layout first and the text view second, whichever order the
        // constructor took them in.
        switch (this.$r8$classId) {
            case 0:
                GameActivity.attachLabel(this.f$1, this.f$0);
                return;
            default:
                GameActivity.detachLabel(this.f$1, this.f$0);
                return;
        }
    }
}
