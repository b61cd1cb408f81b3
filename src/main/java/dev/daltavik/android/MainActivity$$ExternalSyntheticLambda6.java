/*
 * Dialog click listener that forwards the activity, a captured File, the dialog and the clicked
 * index to one of three static MainActivity methods chosen by an id.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

import java.io.File;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda6 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ File f$1;

    /**
     * Here the id comes second and the file last, which matches neither the field order nor the
     * other listeners, so callers must pass (activity, id, file).
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda6(MainActivity mainActivity, int i, File file) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = file;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.prepareFile(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 1:
                MainActivity.prepareFileAgain(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                MainActivity.repackDialog(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
