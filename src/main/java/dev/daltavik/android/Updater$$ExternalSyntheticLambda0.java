/*
 * The three Runnables that Updater hands to UpdateBackupUi.beforeInstall for one update: id 0
 * proceeds to the download, id 1 remembers the update while the all-files-access page is open,
 * and any other id reports the cancelled update.
 */
package dev.daltavik.android;

import android.app.Activity;

public final /* synthetic */ class Updater$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Activity f$0;
    public final /* synthetic */ UpdateCheck.Update f$1;

    public /* synthetic */ Updater$$ExternalSyntheticLambda0(Activity activity, UpdateCheck.Update update, int i) {
        this.classId = i;
        this.f$0 = activity;
        this.f$1 = update;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                Updater.download(this.f$0, this.f$1);
                return;
            case 1:
                Updater.afterSettings = this.f$1;
                return;
            default:
                Updater.cancelled(this.f$0);
                return;
        }
    }
}
