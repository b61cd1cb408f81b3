/*
 * One touch listener type serves two targets, picked by the id given to the constructor. Id 0
 * matches the card listener in HomeLayout.add: on ACTION_DOWN (action 0) it selects the kept view,
 * which must be a HomeLayout.Item, and returns false so click handling still runs. Any other id
 * hands the event to MainActivity, with the kept view cast to FrameLayout.
 */
package dev.daltavik.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final /* synthetic */ class HomeLayout$$ExternalSyntheticLambda4 implements View.OnTouchListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ViewGroup f$1;

    public /* synthetic */ HomeLayout$$ExternalSyntheticLambda4(MainActivity mainActivity, ViewGroup viewGroup, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = viewGroup;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.$r8$classId) {
            case 0:
                if (motionEvent.getActionMasked() == 0) {
                    this.f$0.selectTile((HomeLayout.Item) this.f$1, false);
                }
                return false;
            default:
                return MainActivity.selectOnTouchDown(this.f$0, (FrameLayout) this.f$1, view, motionEvent);
        }
    }
}
