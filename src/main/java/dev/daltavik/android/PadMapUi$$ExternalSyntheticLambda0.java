/*
 * A Consumer that picks its action from $r8$classId, fixed at construction. Case 0 saves a default
 * mapping string through Prefs.padMapDefault and then runs the refresh Runnable, the same as the
 * save callback in forDefault. Case 1 forwards to MainActivity, and any other value forwards to
 * Ondevice.Panel, with f$0, f$1 and the argument cast to what each branch expects.
 */
package dev.daltavik.android;

import android.app.Activity;

import java.util.List;
import java.util.function.Consumer;

public final /* synthetic */ class PadMapUi$$ExternalSyntheticLambda0 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ PadMapUi$$ExternalSyntheticLambda0(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Every id other than 0 or 1 takes the default branch. A mismatch between the id and the
        // stored objects fails with ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                Prefs.padMapDefault((Activity) this.f$0, (String) obj);
                ((Runnable) this.f$1).run();
                return;
            case 1:
                MainActivity.routePick((MainActivity) this.f$0, (MainActivity.Pick) this.f$1, (List) obj);
                return;
            default:
                Ondevice.Panel.onMetaLoaded((Ondevice.Panel) this.f$0, (String) this.f$1, (GameMeta) obj);
                return;
        }
    }
}
