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
                MainActivity.$r8$lambda$IMQT5h73SMT_hSFdCf1lu21NN_U(this.f$0, this.f$1, view);
                return;
            case 1:
                MainActivity.$r8$lambda$zsJKNt2ozk5gTDVcsDa_WZaPNgs(this.f$0, this.f$1, view);
                return;
            case 2:
                MainActivity.$r8$lambda$PTCuIbwpEXja_KGDIXCSUuoWnAU(this.f$0, this.f$1, view);
                return;
            case 3:
                MainActivity.$r8$lambda$NA3Nq9XwS6CyooCBTt7vXWHyB48(this.f$0, this.f$1, view);
                return;
            case 4:
                MainActivity.$r8$lambda$_bv2Y2U_gqEto18o3xFWyWWqQKM(this.f$0, this.f$1, view);
                return;
            case 5:
                MainActivity.$r8$lambda$Bzgr1UmltsedznnHOALtdKVRUL0(this.f$0, this.f$1, view);
                return;
            case 6:
                MainActivity.$r8$lambda$1SiqBWCp9wCZ4XAv8b5qCny6Wsw(this.f$0, this.f$1, view);
                return;
            case 7:
                MainActivity.$r8$lambda$RtgJdHV34Z_SkCKa_S2d6_jte_A(this.f$0, this.f$1, view);
                return;
            case 8:
                MainActivity.$r8$lambda$2pTWN9PmSqWqk_xPTnbL7Df5Pp8(this.f$0, this.f$1, view);
                return;
            default:
                MainActivity.$r8$lambda$9R9Of8ZTIsrIE8uqkzw_3KB3YnY(this.f$0, this.f$1, view);
                return;
        }
    }
}
