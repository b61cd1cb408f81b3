/*
 * A Runnable that calls one of three GameSettings methods with the captured MainActivity and
 * String, chosen by the id fixed at construction. It takes no input, so a run always does the same
 * thing for a given instance.
 */
package dev.daltavik.android;

public final class GameSettings$$ExternalSyntheticLambda17 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda17(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.f$0;
        String str = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.dropOwnFrameGen(mainActivity, str);
                return;
            case 1:
                GameSettings.resetOverlay(mainActivity, str);
                return;
            // Ids 0 and 1 have their own cases, and any other id runs this target.
            default:
                GameSettings.resetTouchLook(mainActivity, str);
                return;
        }
    }
}
