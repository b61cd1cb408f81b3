/*
 * A dialog button listener that holds untyped captures and casts them only when a click arrives.
 * The id decides both the target and the types the captures must have, so one class serves a
 * GameSettings callback and an Ondevice.Panel callback.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

import java.io.File;

public final class GameSettings$$ExternalSyntheticLambda116 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    /**
     * The Object fields f$0, f$1 and f$3 carry different types depending on the id, and nothing
     * checks them at construction.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ Object f$3;
    public final /* synthetic */ boolean f$4;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda116(Object obj, Object obj2, boolean z, Object obj3, boolean z2, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = z;
        this.f$3 = obj3;
        this.f$4 = z2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.$r8$classId;
        Object obj = this.f$1;
        boolean z2 = this.f$4;
        boolean z = this.f$2;
        Object obj3 = this.f$3;
        Object obj4 = this.f$0;
        // With id 0 the captures must be MainActivity, Game and Runnable, and with any other id
        // they must be Ondevice.Panel, DumpCheck.Result and File. A mismatch throws
        // ClassCastException on click. The dialog and the button index are forwarded unchanged.
        switch (i2) {
            case 0:
                GameSettings.onShaderItemClick((MainActivity) obj4, (Game) obj, z, (Runnable) obj3, z2, dialogInterface, i);
                return;
            default:
                Ondevice.Panel.retryPickAnyway((Ondevice.Panel) obj4, (DumpCheck.Result) obj, z, (File) obj3, z2, dialogInterface, i);
                return;
        }
    }
}
