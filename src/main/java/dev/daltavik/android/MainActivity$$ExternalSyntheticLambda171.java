/*
 * Click listener that hands the activity, a captured int and the clicked view to one of two static
 * MainActivity methods.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda171 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;

    /**
     * Argument order differs from field order: the second parameter becomes f$1 and the third
     * becomes the id. So new MainActivity$$ExternalSyntheticLambda171(activity, 5, 1) calls the
     * second target with 5.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda171(MainActivity mainActivity, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = mainActivity;
        this.f$1 = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.openSettingsGroup(this.f$0, this.f$1, view);
                return;
            default:
                MainActivity.openSettingsSection(this.f$0, this.f$1, view);
                return;
        }
    }
}
