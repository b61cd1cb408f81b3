/*
 * Routes a click on a View to one of ten static MainActivity methods, passing the activity, a
 * Ui.Setting and the clicked view. The id and both captured values are fixed in the constructor,
 * so each instance acts as a separate click listener bound to one setting.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda110 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    /**
     * Handed unchanged as the second argument to every target; the constructor does not check it
     * for null.
     */
    public final /* synthetic */ Ui.Setting f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda110(MainActivity mainActivity, Ui.Setting setting, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = setting;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each case returns at once, so exactly one target runs per click. Ids 0 to 8 map one to
        // one, and anything else takes the default.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.pickBackground(this.f$0, this.f$1, view);
                return;
            case 1:
                MainActivity.pickHomeLayout(this.f$0, this.f$1, view);
                return;
            case 2:
                MainActivity.pickCustomSound(this.f$0, this.f$1, view);
                return;
            case 3:
                MainActivity.pickLayerLabel(this.f$0, this.f$1, view);
                return;
            case 4:
                MainActivity.pickTouchControls(this.f$0, this.f$1, view);
                return;
            case 5:
                MainActivity.pickRotation(this.f$0, this.f$1, view);
                return;
            case 6:
                MainActivity.pickPadPanel(this.f$0, this.f$1, view);
                return;
            case 7:
                MainActivity.pickXboxButtons(this.f$0, this.f$1, view);
                return;
            case 8:
                MainActivity.pad1Button(this.f$0, this.f$1, view);
                return;
            default:
                MainActivity.openAdvanced(this.f$0, this.f$1, view);
                return;
        }
    }
}
