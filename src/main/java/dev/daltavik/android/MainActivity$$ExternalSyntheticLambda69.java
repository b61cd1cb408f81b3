/*
 * Runnable that runs one of three static MainActivity methods with a captured activity, Game and
 * File. Instances are also held and passed on by the dialog listener in
 * MainActivity$$ExternalSyntheticLambda74.
 */
package dev.daltavik.android;

import java.io.File;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda69 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$2;
    public final /* synthetic */ File f$1;

    /**
     * This three-argument form always sets id 2, so it can only reach the default target.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda69(MainActivity mainActivity, Game game, File file) {
        this.$r8$classId = 2;
        this.f$0 = mainActivity;
        this.f$2 = game;
        this.f$1 = file;
    }

    /**
     * Takes the file before the game, the reverse of the other constructor, yet every target still
     * receives the game before the file.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda69(MainActivity mainActivity, File file, Game game, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = file;
        this.f$2 = game;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Cases 0 and 1 read the fields into locals first, but all cases hand on the same order:
        // activity, game, file.
        switch (this.$r8$classId) {
            case 0:
                MainActivity mainActivity = this.f$0;
                File file = this.f$1;
                MainActivity.confirmRemoveCopy(mainActivity, this.f$2, file);
                return;
            case 1:
                MainActivity mainActivity2 = this.f$0;
                File file2 = this.f$1;
                MainActivity.useOtherPack(mainActivity2, this.f$2, file2);
                return;
            default:
                MainActivity.relinkTo(this.f$0, this.f$2, this.f$1);
                return;
        }
    }
}
