/*
 * A dialog button listener that shares one boolean array between two owners. Id 0 forwards to the
 * GameCopy stop handler and any other id to an Updater handler. Each receives the same array,
 * dialog and button index.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class GameCopy$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * Held by reference, so a handler that sets its first element is seen by whatever thread polls
     * this array.
     */
    public final /* synthetic */ boolean[] f$0;

    public /* synthetic */ GameCopy$$ExternalSyntheticLambda0(boolean[] flags, int i) {
        this.$r8$classId = i;
        this.f$0 = flags;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int classId = this.$r8$classId;
        boolean[] flags = this.f$0;
        switch (classId) {
            case 0:
                GameCopy.onStopClick(flags, dialogInterface, i);
                return;
            default:
                Updater.stopDownload(flags, dialogInterface, i);
                return;
        }
    }
}
