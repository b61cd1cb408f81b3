/*
 * Runnable holding three untyped slots; the id picks the work. Id 5 reads a game's files into
 * the card of its page (MainActivity, Game, LinearLayout), off the UI thread; any other id saves
 * the frame-generation settings of a game (Context, title id or null) and runs the change hook.
 */
package dev.daltavik.android;

import android.content.Context;
import android.widget.LinearLayout;

public final /* synthetic */ class Lsfg$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ Lsfg$$ExternalSyntheticLambda7(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 5:
                MainActivity.loadDumpContents((MainActivity) this.f$0, (Game) this.f$1, (LinearLayout) this.f$2);
                return;
            default:
                Lsfg.toggleFrameGen((Context) this.f$0, (String) this.f$1, (Runnable) this.f$2);
                return;
        }
    }
}
