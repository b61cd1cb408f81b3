/*
 * Global focus-change listener that hands the old and the new focus to a SidePanel handler (id 0)
 * or to a MainActivity handler (any other id), the same dispatch as SidePanelFocusListener.
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public final class SidePanel$$ExternalSyntheticLambda37 implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * A SidePanel or a MainActivity; the id says which, and the call casts it back.
     */
    public final /* synthetic */ KeyEvent.Callback f$0;

    public /* synthetic */ SidePanel$$ExternalSyntheticLambda37(KeyEvent.Callback target, int i) {
        this.$r8$classId = i;
        this.f$0 = target;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalFocusChangeListener
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        switch (this.$r8$classId) {
            case 0:
                SidePanel.keepFocusedRowVisible((SidePanel) this.f$0, oldFocus, newFocus);
                return;
            default:
                MainActivity.onFocusChanged((MainActivity) this.f$0, oldFocus, newFocus);
                return;
        }
    }
}
