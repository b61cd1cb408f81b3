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
                MainActivity.$r8$lambda$jHIs2wLZ3nXsR58aDIYFt_s8_7Y(this.f$0);
                return;
            case 1:
                MainActivity.$r8$lambda$MHR9FZiQeWb4YNZjfvNAPf5_Wlk(this.f$0);
                return;
            case 2:
                MainActivity.$r8$lambda$069LBZPEkDLAGKTKODQJCxvjMNI(this.f$0);
                return;
            case 3:
                MainActivity.$r8$lambda$0UTGUN3XKQ46SUeGrnvTeNtuGec(this.f$0);
                return;
            case 4:
                MainActivity.$r8$lambda$aYNhdBjTb_BXiwxFEkvCcQol81U(this.f$0);
                return;
            case 5:
                MainActivity.$r8$lambda$sqWpKR1YnEvlwUFdNpY0_6jIoTI(this.f$0);
                return;
            case 6:
                MainActivity.$r8$lambda$qtGLWzfDqz7uUbwQ6HWPK_tfGnY(this.f$0);
                return;
            case 7:
                MainActivity.$r8$lambda$r_m5a30qLQ0Px3C9m2er3_S1rz0(this.f$0);
                return;
            // Unlike the other cases, id 8 calls the instance method refresh on the activity
            // directly rather than a static helper.
            case 8:
                this.f$0.refresh();
                return;
            case 9:
                MainActivity.$r8$lambda$ReHFoWf2ueGTtQn5vT2k4gu9PKU(this.f$0);
                return;
            case 10:
                MainActivity.$r8$lambda$9wf_GUzAfbSMG67tJ3_VYWFCNGg(this.f$0);
                return;
            case 11:
                MainActivity.$r8$lambda$oQJWlXNiC1ZI9V8ugvSHvbZjNK4(this.f$0);
                return;
            default:
                MainActivity.$r8$lambda$m4UW8W_YM6OLXAj7zv7i9H_fSuE(this.f$0);
                return;
        }
    }
}
