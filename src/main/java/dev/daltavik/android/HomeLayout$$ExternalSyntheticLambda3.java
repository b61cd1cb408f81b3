/*
 * One long-click listener type serves several targets, picked by the id passed with the single
 * object it keeps. Id 0 forwards to the FrameLayout's performLongClick, the card forwarding that
 * HomeLayout.add sets up; ids 1 and 2 pass the view to MainActivity, and any other id passes it to
 * ReadinessActivity.
 */
package dev.daltavik.android;

import android.view.View;
import android.widget.FrameLayout;

public final /* synthetic */ class HomeLayout$$ExternalSyntheticLambda3 implements View.OnLongClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ HomeLayout$$ExternalSyntheticLambda3(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Each case casts the kept object to its own type, so a mismatched id and object throws
        // ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return ((FrameLayout) this.f$0).performLongClick();
            case 1:
                return MainActivity.onWorkTileLongPress((MainActivity$$ExternalSyntheticLambda3) this.f$0, view);
            case 2:
                return MainActivity.onTileLongPress((View.OnClickListener) this.f$0, view);
            default:
                return ReadinessActivity.onReportLongClick((ReadinessActivity) this.f$0, view);
        }
    }
}
