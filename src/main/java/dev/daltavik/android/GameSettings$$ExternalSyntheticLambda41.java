/*
 * Turns an IntConsumer call into a call to one of three methods, each given the captured
 * MainActivity, a second capture and the int. The id chooses both the target and the type the
 * Object capture must have.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class GameSettings$$ExternalSyntheticLambda41 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$1;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda41(MainActivity mainActivity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$1 = mainActivity;
        this.f$0 = obj;
    }

    /**
     * This constructor always sets id 0, so the String[] it takes is the type case 0 casts to.
     */
    public /* synthetic */ GameSettings$$ExternalSyntheticLambda41(MainActivity mainActivity, String[] strArr) {
        this.$r8$classId = 0;
        this.f$0 = strArr;
        this.f$1 = mainActivity;
    }

    @Override
    public final void accept(int i) {
        Object obj = this.f$0;
        MainActivity mainActivity = this.f$1;
        // With id 1 the capture must be a Game, and with any other non-zero id it must be an
        // ArrayList. A mismatch throws ClassCastException when accept runs.
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onTabPicked((String[]) obj, mainActivity, i);
                return;
            case 1:
                GameSettings.moveTab((Game) obj, mainActivity, i);
                return;
            // Here the MainActivity comes first in the argument order, while the GameSettings
            // targets take it second.
            default:
                MainActivity.runOptionsMenuChoice(mainActivity, (ArrayList) obj, i);
                return;
        }
    }
}
