/*
 * Runnable holding four untyped slots; id 0 refreshes one line of the advanced settings list
 * (its value and Changed tag) through AdvancedPage.
 */
package dev.daltavik.android;

import android.content.Context;

public final /* synthetic */ class Lsfg$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    public /* synthetic */ Lsfg$$ExternalSyntheticLambda0(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
        this.f$3 = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            default:
                AdvancedPage.refreshLine((Context) this.f$0, (AdvancedTable.Row) this.f$1, (String) this.f$2, (Ui.Setting) this.f$3);
                return;
        }
    }
}
