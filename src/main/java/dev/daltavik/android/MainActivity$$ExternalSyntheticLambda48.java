/*
 * Click listener that gives a captured Ui.Action and the clicked view to one of three static
 * MainActivity methods; unlike the other listeners here, it holds no activity.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda48 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Ui.Action f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda48(Ui.Action action, int i) {
        this.$r8$classId = i;
        this.f$0 = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only ids 0 and 1 are distinct; every other id runs the third target.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.onSaveFolderStatusClick(this.f$0, view);
                return;
            case 1:
                MainActivity.onRepickStatusClick(this.f$0, view);
                return;
            default:
                MainActivity.onPrepareStatusClick(this.f$0, view);
                return;
        }
    }
}
