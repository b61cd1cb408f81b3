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
                MainActivity.$r8$lambda$bUl1qXAgVpGj5CtbNZojSzP7AS8(this.f$0, dialogInterface, i);
                return;
            case 1:
                MainActivity.$r8$lambda$Pf2HzUYveO8HxULZKPfmCNIFPQs(this.f$0, dialogInterface, i);
                return;
            case 2:
                MainActivity.$r8$lambda$xBiBeiDgioXdxRl4PKxH7n7PgqI(this.f$0, dialogInterface, i);
                return;
            case 3:
                MainActivity.$r8$lambda$MS_2KEne_H1_XHBH47s_WJGy9Dk(this.f$0, dialogInterface, i);
                return;
            case 4:
                MainActivity.$r8$lambda$wP4pDYMRFUUh2wgxm_c9OzMsLRE(this.f$0, dialogInterface, i);
                return;
            case 5:
                MainActivity.$r8$lambda$I9bIBWT4Z34lXX4IbMoWg94CWh0(this.f$0, dialogInterface, i);
                return;
            case 6:
                MainActivity.$r8$lambda$rngJnRZu9I3jJI_MrsLBkeWxYh8(this.f$0, dialogInterface, i);
                return;
            case 7:
                MainActivity.$r8$lambda$Un9QIqlq0aIF5_G40yZJ06kdkfI(this.f$0, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$lF3WBdLhOxuq27KSl_pCP_YJtAk(this.f$0, dialogInterface, i);
                return;
        }
    }
}
