/*
 * A Runnable bound to one GameActivity that, when run, calls one of eleven static GameActivity
 * handlers chosen by the id given at construction. This lets one class carry every no-argument
 * task of the activity.
 */
package dev.daltavik.android;

public final class GameActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GameActivity f$0;

    /**
     * The id is stored unchecked: values 0 to 9 each map to their own handler, and everything else
     * reaches the last one.
     */
    public /* synthetic */ GameActivity$$ExternalSyntheticLambda2(GameActivity gameActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = gameActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        GameActivity gameActivity = this.f$0;
        switch (i) {
            case 0:
                GameActivity.updateStats(gameActivity);
                return;
            case 1:
                GameActivity.hideSystemBars(gameActivity);
                return;
            case 2:
                GameActivity.runGameThread(gameActivity);
                return;
            case 3:
                GameActivity.onGameReturned(gameActivity);
                return;
            case 4:
                GameActivity.openPanelFromControls(gameActivity);
                return;
            case 5:
                GameActivity.onLayoutEditStart(gameActivity);
                return;
            case 6:
                GameActivity.onLayoutEditEnd(gameActivity);
                return;
            case 7:
                GameActivity.dismissPanelHint(gameActivity);
                return;
            case 8:
                GameActivity.ensureAudioFocus(gameActivity);
                return;
            case 9:
                GameActivity.rescanPads(gameActivity);
                return;
            // Id 10 and any other out-of-range value, negatives included, land here. A wrong id
            // therefore runs this handler instead of failing.
            default:
                GameActivity.killGameProcess(gameActivity);
                return;
        }
    }
}
