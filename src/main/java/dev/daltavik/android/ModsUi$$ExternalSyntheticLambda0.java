/*
 * Click listener holding an activity, a game and a callback, whose id, fixed at construction,
 * chooses what a click does. Id 0 opens the ModsUi mods sheet for that game. Ids 1 to 3 and any
 * other id each call a different GameSettings handler with the same three values and the clicked
 * view.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class ModsUi$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$1;
    public final /* synthetic */ Runnable f$2;

    public /* synthetic */ ModsUi$$ExternalSyntheticLambda0(MainActivity mainActivity, Game game, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
        this.f$2 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any id outside 0 to 3 takes the default branch, so an unexpected id still runs a handler
        // instead of being rejected.
        switch (this.$r8$classId) {
            case 0:
                ModsUi.sheet(this.f$0, this.f$1, this.f$2);
                return;
            case 1:
                GameSettings.onOverlayClick(this.f$0, this.f$1, this.f$2, view);
                return;
            case 2:
                GameSettings.onPadMapClick(this.f$0, this.f$1, this.f$2, view);
                return;
            case 3:
                GameSettings.onTouchLookClick(this.f$0, this.f$1, this.f$2, view);
                return;
            default:
                GameSettings.onMotionSensClick(this.f$0, this.f$1, this.f$2, view);
                return;
        }
    }
}
