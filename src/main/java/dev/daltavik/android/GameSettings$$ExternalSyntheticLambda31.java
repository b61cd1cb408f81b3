/*
 * A BiFunction that casts both arguments to String and returns the result of one of two
 * GameSettings methods. Each target also gets the captured MainActivity and String.
 */
package dev.daltavik.android;

import java.util.function.BiFunction;

public final class GameSettings$$ExternalSyntheticLambda31 implements BiFunction {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda31(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        MainActivity mainActivity = this.f$0;
        String str = this.f$1;
        // Both casts run before the switch, so a non-String argument throws ClassCastException
        // whichever target the id names.
        String str2 = (String) obj;
        String str3 = (String) obj2;
        switch (this.$r8$classId) {
            case 0:
                return GameSettings.recCardText(mainActivity, str, str2, str3);
            default:
                // Any id other than 0 returns this target's result.
                return GameSettings.recCardTextAlt(mainActivity, str, str2, str3);
        }
    }
}
