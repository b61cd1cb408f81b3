/*
 * Runnable that, when run, calls one of thirteen actions on a captured MainActivity, chosen by the
 * id given at construction. This lets many Runnable instances share one type while each keeps its
 * own action.
 */
package dev.daltavik.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    /**
     * The activity every action runs against. It is not null-checked here, so a null activity only
     * fails once run is called.
     */
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 to 11 each name one action; 12 and any unexpected value take the default.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.returnHome(this.f$0);
                return;
            case 1:
                MainActivity.updateTick(this.f$0);
                return;
            case 2:
                MainActivity.restoreSettingsGame(this.f$0);
                return;
            case 3:
                MainActivity.refreshDemo(this.f$0);
                return;
            case 4:
                MainActivity.updatesChanged(this.f$0);
                return;
            case 5:
                MainActivity.sampleTick(this.f$0);
                return;
            case 6:
                MainActivity.workTick(this.f$0);
                return;
            case 7:
                MainActivity.hintUpdate(this.f$0);
                return;
            // Unlike the other cases, id 8 calls the instance method refresh on the activity
            // directly rather than a static helper.
            case 8:
                this.f$0.refresh();
                return;
            case 9:
                MainActivity.addPoppedBanana(this.f$0);
                return;
            case 10:
                MainActivity.refreshSettings(this.f$0);
                return;
            case 11:
                MainActivity.refreshUpdateDot(this.f$0);
                return;
            default:
                MainActivity.rebuildUsers(this.f$0);
                return;
        }
    }
}
