/*
 * Handles a button or list-item click in an Android dialog. It forwards the activity, a captured
 * Ui.Setting, the dialog and the clicked index to one of eight static MainActivity methods. The id
 * given at construction alone decides which one. The index i is passed on unread, so whatever it
 * means is decided by the target.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda2 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Ui.Setting f$1;

    /**
     * Stores the setting reference itself, not a copy, so every target call works on the same
     * object that was passed in.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda2(MainActivity mainActivity, Ui.Setting setting, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = setting;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Ids 0 to 6 each select one target; 7 and any value outside 0 to 6 fall to the default.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.applyBackground(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 1:
                MainActivity.applyHomeLayout(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 2:
                MainActivity.onCustomSoundChoice(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 3:
                MainActivity.applyLayerLabel(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 4:
                MainActivity.applyTouchControls(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 5:
                MainActivity.applyRotation(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 6:
                MainActivity.applyPadPanel(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                MainActivity.applyXboxButtons(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
