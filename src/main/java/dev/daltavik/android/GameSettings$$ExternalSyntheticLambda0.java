/*
 * Turns a Consumer call into a call to one of nine static GameSettings methods. Each target gets
 * the captured MainActivity and Game plus the consumed value, cast to Integer. The constructor
 * picks the target through $r8$classId, and accept switches on that id every time it runs.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

public final class GameSettings$$ExternalSyntheticLambda0 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$1;

    /**
     * The id comes last and is stored as given with no range check, so one class can serve every
     * Integer-setting callback that shares this capture shape.
     */
    public /* synthetic */ GameSettings$$ExternalSyntheticLambda0(MainActivity mainActivity, Game game, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity mainActivity = this.f$0;
        Game game = this.f$1;
        // A null argument passes this cast unchanged, and a non-Integer argument throws
        // ClassCastException before any target runs.
        Integer num = (Integer) obj;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onDlssModeChosen(mainActivity, game, num);
                return;
            case 1:
                GameSettings.onDlssSharpChosen(mainActivity, game, num);
                return;
            case 2:
                GameSettings.onClarityChosen(mainActivity, game, num);
                return;
            case 3:
                GameSettings.onDrsChosen(mainActivity, game, num);
                return;
            case 4:
                GameSettings.applyScreenScale(mainActivity, game, num);
                return;
            case 5:
                GameSettings.applyScreenSharp(mainActivity, game, num);
                return;
            case 6:
                GameSettings.saveMotionSens(mainActivity, game, num);
                return;
            case 7:
                GameSettings.saveUpscaleSharp(mainActivity, game, num);
                return;
            // Every id other than 0 through 7 lands here, for example 8 or -1, so an unexpected id
            // still calls this last target rather than failing.
            default:
                GameSettings.saveUpscaleMode(mainActivity, game, num);
                return;
        }
    }
}
