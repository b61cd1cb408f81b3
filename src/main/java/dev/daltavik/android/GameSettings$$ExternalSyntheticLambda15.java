/*
 * Sends a RadioGroup checked-change event to one of two GameSettings methods. Each target gets the
 * captured activity, game, list, dialog holder and Runnable, plus the group and the new checked
 * id.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.widget.RadioGroup;

import java.util.List;

public final class GameSettings$$ExternalSyntheticLambda15 implements RadioGroup.OnCheckedChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$1;
    public final /* synthetic */ List f$2;
    /**
     * The array itself is captured, so an AlertDialog stored into it after this listener is built
     * is still visible to the target when a change fires.
     */
    public final /* synthetic */ AlertDialog[] f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda15(MainActivity mainActivity, Game game, List list, AlertDialog[] alertDialogArr, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
        this.f$2 = list;
        this.f$3 = alertDialogArr;
        this.f$4 = runnable;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        AlertDialog[] alertDialogArr = this.f$3;
        Game game = this.f$1;
        List list = this.f$2;
        // A checked id of -1, which RadioGroup reports when the selection is cleared, is forwarded
        // like any other value.
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onPresetChecked(this.f$0, game, list, alertDialogArr, this.f$4, radioGroup, i);
                return;
            default:
                GameSettings.onSceneChecked(this.f$0, game, list, alertDialogArr, this.f$4, radioGroup, i);
                return;
        }
    }
}
