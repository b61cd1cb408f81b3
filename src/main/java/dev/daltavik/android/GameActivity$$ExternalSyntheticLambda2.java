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
                GameActivity.$r8$lambda$u4bDMRAa1vdIgAXqXydeRB1bFyk(gameActivity);
                return;
            case 1:
                GameActivity.$r8$lambda$on_1B9gTF6AMe_FxZ95ysrH6vic(gameActivity);
                return;
            case 2:
                GameActivity.$r8$lambda$iXnKq6A__KyuZ4YXd5kItByUVMk(gameActivity);
                return;
            case 3:
                GameActivity.$r8$lambda$k0t0QS_R7vMZbyY9xRBOUtVvWR4(gameActivity);
                return;
            case 4:
                GameActivity.$r8$lambda$kV3LPdkMCE90dlIz8QNDjAHR0mw(gameActivity);
                return;
            case 5:
                GameActivity.$r8$lambda$KhQ6iJR1PwZ__0_lKGTn2SQR_ds(gameActivity);
                return;
            case 6:
                GameActivity.$r8$lambda$NdoWXJLVa6naJb5YNqUJVR_T8Aw(gameActivity);
                return;
            case 7:
                GameActivity.$r8$lambda$494JOA2eCLJ4NvfLpu4JzDIBJ8c(gameActivity);
                return;
            case 8:
                GameActivity.$r8$lambda$XI55Suh7AFeHUvrm5j1hF6Qid5U(gameActivity);
                return;
            case 9:
                GameActivity.$r8$lambda$vaRge67ThR_XgrHayzRp49U0YKM(gameActivity);
                return;
            // Id 10 and any other out-of-range value, negatives included, land here. A wrong id
            // therefore runs this handler instead of failing.
            default:
                GameActivity.$r8$lambda$p0VgebN_xo42XNJ9OR8A6tSUW2I(gameActivity);
                return;
        }
    }
}
