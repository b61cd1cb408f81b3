/*
 * Runnable that calls one of three static methods with a captured object and an int. The object's
 * concrete type depends on the id: a MainActivity, a ScrollView or a SelftestActivity.
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.widget.ScrollView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ KeyEvent.Callback f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda36(KeyEvent.Callback callback, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = callback;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The cast in each case must match the object passed with that id. For example, pairing id
        // 1 with anything but a ScrollView throws ClassCastException when run is called.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.focusSettingsItem((MainActivity) this.f$0, this.f$1);
                return;
            case 1:
                MainActivity.restoreScroll((ScrollView) this.f$0, this.f$1);
                return;
            default:
                SelftestActivity.showResult((SelftestActivity) this.f$0, this.f$1);
                return;
        }
    }
}
