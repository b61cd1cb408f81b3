/*
 * A single click listener that serves three different views of a GameActivity. The id given at
 * construction picks which static GameActivity handler receives the activity and the clicked view.
 */
package dev.daltavik.android;

import android.view.View;

public final class GameActivity$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GameActivity f$0;

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda1(GameActivity gameActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = gameActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        GameActivity gameActivity = this.f$0;
        switch (i) {
            case 0:
                GameActivity.onPausedLabelClick(gameActivity, view);
                return;
            case 1:
                GameActivity.onHintClick(gameActivity, view);
                return;
            // Any id other than 0 or 1 falls through to this third handler, because the id is
            // never range-checked.
            default:
                GameActivity.onPanelHomeClick(gameActivity, view);
                return;
        }
    }
}
