/*
 * Turns an IntConsumer call into a call to one of seven static GameSettings methods. Each target
 * gets the captured MainActivity and String plus the primitive int. The id fixed at construction
 * chooses the target, and a single instance always calls the same one.
 */
package dev.daltavik.android;

import java.util.function.IntConsumer;

public final class GameSettings$$ExternalSyntheticLambda10 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda10(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    /**
     * The int arrives as a primitive, so there is no boxing or null case, and any value, negative
     * ones included, is passed on untouched.
     */
    @Override
    public final void accept(int i) {
        MainActivity mainActivity = this.f$0;
        String str = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onPictureSizeChosen(mainActivity, str, i);
                return;
            case 1:
                GameSettings.onLayerLabelChosen(mainActivity, str, i);
                return;
            case 2:
                GameSettings.onRumbleChosen(mainActivity, str, i);
                return;
            case 3:
                GameSettings.onTouchModeChosen(mainActivity, str, i);
                return;
            case 4:
                GameSettings.onRotationChosen(mainActivity, str, i);
                return;
            case 5:
                GameSettings.onPanelPadChosen(mainActivity, str, i);
                return;
            // Ids 0 to 5 have their own cases, and every other id, such as 6 or 99, calls this
            // target.
            default:
                GameSettings.onPauseOnReturnChosen(mainActivity, str, i);
                return;
        }
    }
}
