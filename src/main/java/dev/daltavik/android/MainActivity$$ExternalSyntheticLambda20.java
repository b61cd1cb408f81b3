/*
 * Dialog click listener that forwards the activity, the dialog and the clicked index to one of
 * nine static MainActivity methods, without any captured setting. Many dialogs can share this one
 * class because the constructor's id, not the instance's type, picks the behaviour.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda20 implements DialogInterface.OnClickListener {
    /**
     * Fixed for the instance's lifetime. Ids 0 to 7 have their own targets, and every other value
     * runs the default one.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    /**
     * The index from the dialog reaches the target unchanged; this method checks neither its sign
     * nor the dialog for null.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.onAddGameChoice(this.f$0, dialogInterface, i);
                return;
            case 1:
                MainActivity.onNoAccessChoice(this.f$0, dialogInterface, i);
                return;
            case 2:
                MainActivity.onPackFolderClick(this.f$0, dialogInterface, i);
                return;
            case 3:
                MainActivity.applyThemeChoice(this.f$0, dialogInterface, i);
                return;
            case 4:
                MainActivity.applyFpsCap(this.f$0, dialogInterface, i);
                return;
            case 5:
                MainActivity.pickFrameGenFile(this.f$0, dialogInterface, i);
                return;
            case 6:
                MainActivity.applyGameRes(this.f$0, dialogInterface, i);
                return;
            case 7:
                MainActivity.applyLanguage(this.f$0, dialogInterface, i);
                return;
            default:
                MainActivity.openAccessFromDialog(this.f$0, dialogInterface, i);
                return;
        }
    }
}
