/*
 * IntConsumer that passes a received int, together with a captured MainActivity, to one of five
 * static MainActivity methods selected by an id set at construction.
 */
package dev.daltavik.android;

import java.util.function.IntConsumer;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda24 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        // Ids 0 to 3 map to their own targets, and 4 or any other value uses the default. For
        // example, accept(7) on an instance built with id 2 calls the third target with 7.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.applyUpscaler(this.f$0, i);
                return;
            case 1:
                MainActivity.applyFsrSharpness(this.f$0, i);
                return;
            case 2:
                MainActivity.applyDisplay(this.f$0, i);
                return;
            case 3:
                MainActivity.applyPictureSize(this.f$0, i);
                return;
            default:
                MainActivity.applyMotionSensitivity(this.f$0, i);
                return;
        }
    }
}
