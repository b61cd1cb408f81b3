/*
 * A Runnable that carries a GameActivity and a TextView and, on run, hands both to one of two
 * static GameActivity handlers picked by the construction id. Id 0 selects the first handler and
 * any other value the second.
 */
package dev.daltavik.android;

import android.widget.TextView;

public final class GameActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GameActivity f$0;
    public final /* synthetic */ TextView f$1;

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda4(GameActivity gameActivity, TextView textView, int i) {
        this.$r8$classId = i;
        this.f$0 = gameActivity;
        this.f$1 = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                GameActivity.hideLabel(this.f$0, this.f$1);
                return;
            default:
                GameActivity.showLabelText(this.f$0, this.f$1);
                return;
        }
    }
}
