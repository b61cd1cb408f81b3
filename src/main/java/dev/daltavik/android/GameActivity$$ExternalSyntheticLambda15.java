/*
 * A string predicate with two owners. Id 0 casts the stored activity to GameActivity and defers to
 * a GameActivity check. Any other id casts it to MainActivity and defers to a GameSettings check.
 * Each check gets the stored string and the tested value.
 */
package dev.daltavik.android;

import android.app.Activity;

import java.util.function.Predicate;

public final class GameActivity$$ExternalSyntheticLambda15 implements Predicate {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Activity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ GameActivity$$ExternalSyntheticLambda15(Activity activity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
        this.f$1 = str;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        int i = this.$r8$classId;
        // Every tested element must be a String, or this cast throws ClassCastException.
        String value = (String) obj;
        switch (i) {
            case 0:
                return GameActivity.gameOptionOn((GameActivity) this.f$0, this.f$1, value);
            default:
                return GameSettings.isOptionEnabled((MainActivity) this.f$0, this.f$1, value);
        }
    }
}
