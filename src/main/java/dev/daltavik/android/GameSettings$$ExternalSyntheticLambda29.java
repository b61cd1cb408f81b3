/*
 * A dialog button listener that sends clicks to one of two GameSettings methods. Each target gets
 * the captured MainActivity, Game, List and Runnable together with the dialog and the clicked
 * index.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

import java.util.List;

public final class GameSettings$$ExternalSyntheticLambda29 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ Runnable f$3;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda29(MainActivity mainActivity, Game game, List list, Runnable runnable, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
        this.f$2 = list;
        this.f$3 = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        List list = this.f$2;
        Game game = this.f$1;
        Runnable runnable = this.f$3;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onAspectItemClick(this.f$0, game, list, runnable, dialogInterface, i);
                return;
            // Any id other than 0 picks this second target.
            default:
                GameSettings.onDriverItemClick(this.f$0, game, list, runnable, dialogInterface, i);
                return;
        }
    }
}
