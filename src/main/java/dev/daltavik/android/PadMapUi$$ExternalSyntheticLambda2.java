/*
 * A Consumer of String whose constructor fixes $r8$classId. The activity form uses id 0 and saves
 * a per-title mapping through Prefs.padMap(activity, title, value), then runs the refresh
 * Runnable, like forGame's save. The TextView form uses id 1 and forwards the TextView, the
 * Context, the stored string and the argument to GameUpscaler.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.function.Consumer;

public final /* synthetic */ class PadMapUi$$ExternalSyntheticLambda2 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ KeyEvent.Callback f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ PadMapUi$$ExternalSyntheticLambda2(TextView textView, Context context, String str) {
        this.$r8$classId = 1;
        this.f$0 = textView;
        // The field order differs between the constructors: f$2 holds the Context here but the
        // Runnable in the other form, and f$1 is always the string.
        this.f$2 = context;
        this.f$1 = str;
    }

    public /* synthetic */ PadMapUi$$ExternalSyntheticLambda2(Activity activity, Runnable runnable, String str) {
        this.$r8$classId = 0;
        this.f$0 = activity;
        this.f$1 = str;
        this.f$2 = runnable;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast happens before the switch, so both branches require a String or null argument.
        String str = (String) obj;
        switch (this.$r8$classId) {
            case 0:
                Prefs.padMap((Activity) this.f$0, this.f$1, str);
                ((Runnable) this.f$2).run();
                return;
            default:
                GameUpscaler.setDlssSharpTitle((TextView) this.f$0, (Context) this.f$2, this.f$1, str);
                return;
        }
    }
}
