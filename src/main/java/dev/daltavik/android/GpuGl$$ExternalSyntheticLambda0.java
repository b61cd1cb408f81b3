/*
 * One Runnable type stands in for many small deferred calls across the app. The constructor
 * records a target number in classId plus two objects, and run switches on that number to call one
 * static method, casting f$0 and f$1 to the types that method takes. Nothing is checked at
 * construction, so a wrong pairing of number and objects only shows up as a ClassCastException
 * when run is called. Each run makes exactly one call and returns.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.Consumer;

public final class GpuGl$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Picks the call that run makes. Values 0 through 26 each have their own case; every other
     * value, negative ones included, reaches the SelftestActivity call.
     */
    public final /* synthetic */ int classId;
    /**
     * Usually the target's first argument. Case 26 is the exception, where it is the second.
     */
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    /**
     * Fixes classId at 26 and stores the activity in f$1 and the context in f$0, which is the
     * order case 26 reads them back in.
     */
    public /* synthetic */ GpuGl$$ExternalSyntheticLambda0(ReadinessActivity activity, Context context) {
        this.classId = 26;
        this.f$1 = activity;
        this.f$0 = context;
    }

    /**
     * Argument order is first object, target number, second object; f$0 gets obj and f$1 gets
     * obj2. For example, new GpuGl$$ExternalSyntheticLambda0(app, 0, onDone) would run
     * GpuGl.runProbe(app, onDone).
     */
    public /* synthetic */ GpuGl$$ExternalSyntheticLambda0(Object obj, int i, Object obj2) {
        this.classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                // The same call GpuGl.probe's thread makes. f$0 is the application context and f$1
                // the callback that runProbe posts to the main thread.
                GpuGl.runProbe((Context) this.f$0, (Runnable) this.f$1);
                return;
            case 1:
                GameCopy.$r8$lambda$9qpxLIAWNHiWP8DHOozqdBsfNno((TextView) this.f$0, (String) this.f$1);
                return;
            case 2:
                GameMeta.$r8$lambda$5bLzmR_bwtELpit2t3P0qaW26Wk((Consumer) this.f$0, (GameMeta) this.f$1);
                return;
            case 3:
                GpuDriver.$r8$lambda$A1szRW6l5_tag7i3acQhQYKULtU((GpuDriver.Info) this.f$0, (Activity) this.f$1);
                return;
            case 4:
                GpuDriver.$r8$lambda$3CAId3olimPfymyfjs0FW9hgmIE((Activity) this.f$0, (String) this.f$1);
                return;
            case 5:
                LayerWatch.$r8$lambda$Kxmet1LnAzl7YMQm3UgxeqgZN6o((LayerWatch) this.f$0, (String) this.f$1);
                return;
            case 6:
                // Cases 6 and 7 both pass an Ondevice.Panel first and differ only in the second
                // object, a Job or an AlertDialog.
                Ondevice.Panel.$r8$lambda$A_OaDBVmBJw8qR2DwCTcwF2wxcc((Ondevice.Panel) this.f$0, (Job) this.f$1);
                return;
            case 7:
                Ondevice.Panel.$r8$lambda$GLVXS7OBmnvbD_sOcU0bT39l2w4((Ondevice.Panel) this.f$0, (AlertDialog) this.f$1);
                return;
            case 8:
                PadMapUi.$r8$lambda$vtxbiAkX0_3Qvlgf1jjTigFRNSY((Activity) this.f$0, (Runnable) this.f$1);
                return;
            case 9:
                PadMapUi.$r8$lambda$9ZGexVkH0Bg_ary002Yvv_XMfFk((Ui.Setting[]) this.f$0, (PadMap) this.f$1);
                return;
            case 10:
                ReadinessActivity.$r8$lambda$zYDZdXw0MK4ZI8WMZt27V1LQFgk((ReadinessActivity) this.f$0, (ReadinessActivity.Result) this.f$1);
                return;
            case 11:
                ReleaseImages.$r8$lambda$QYDen04o5fHnCDcDjPBXKPhY6qk((ReleaseImages.Done) this.f$0, (ReleaseImages.Pic) this.f$1);
                return;
            case 12:
                ReleasePage.$r8$lambda$8Rw3hq2CchLC7cXkAfKq0l0oBIA((ViewGroup) this.f$0, (FrameLayout) this.f$1);
                return;
            case 13:
                SidePanel.$r8$lambda$bcJSbJ_dpy2wyTaEq5XJvXvz4Z0((TextView) this.f$0, (SeekBar) this.f$1);
                return;
            case 14:
                SidePanel.$r8$lambda$ICt5mY1cQdrjreL185LOMfYjg2c((SidePanel) this.f$0, (View) this.f$1);
                return;
            case 15:
                Updater.$r8$lambda$8C4sBE3JKGRofOM4tgOQSfmqi50((Context) this.f$0, (Activity) this.f$1);
                return;
            case 16:
                Updater.$r8$lambda$Q6_0vjfr3uv7Rf9i9iFqirdKYoY((Activity) this.f$0, (File) this.f$1);
                return;
            case 17:
                UsersUi.$r8$lambda$93XliRBzhhegKUfUu6GDumjgMu4((MainActivity) this.f$0, (Users.User) this.f$1);
                return;
            case 18:
                FrontendLaunch.$r8$lambda$yaA0tVHS_CcGBaahn4L1rjRHc1k((FrontendLaunch) this.f$0, (File) this.f$1);
                return;
            case 19:
                // Cases 19 to 21 all pass the GameActivity first. Here the second object must be
                // an Lsfg$$ExternalSyntheticLambda7 instance, or the cast throws.
                GameActivity.$r8$lambda$TvyUBKsnjSsXpKizjwk9wq7gRNQ((GameActivity) this.f$0, (Lsfg$$ExternalSyntheticLambda7) this.f$1);
                return;
            case 20:
                GameActivity.$r8$lambda$sZVKziw4L8Dkypp08YBa9zE7XIY((GameActivity) this.f$0, (AudioDeviceCallback) this.f$1);
                return;
            case 21:
                GameActivity.$r8$lambda$y_pPLWFR6B5LUqguYxDr6nFBN_I((GameActivity) this.f$0, (FrameLayout) this.f$1);
                return;
            case 22:
                MainActivity.$r8$lambda$ipE5PEPUi507DGJHNr4U9q4PKMk((MainActivity) this.f$0, (CompoundButton) this.f$1);
                return;
            case 23:
                MainActivity.$r8$lambda$Qi1GUsDeyqYlVvVJABPb_sReDuc((MainActivity) this.f$0, (View) this.f$1);
                return;
            case 24:
                MainActivity.$r8$lambda$JkV2Gtg32muEKe10BhEIx_CBT5s((MainActivity) this.f$0, (FrameLayout) this.f$1);
                return;
            case 25:
                MainActivity.$r8$lambda$wOHr0e27jYKBDiusOjxlor3AOgw((MainActivity) this.f$0, (Uri) this.f$1);
                return;
            case 26:
                // The only case that casts f$1 to the first parameter and f$0 to the second,
                // matching the dedicated constructor.
                ReadinessActivity.$r8$lambda$7A4HlBP2A_y_PNpZ2ZgD0iX7nQk((ReadinessActivity) this.f$1, (android.content.Context) this.f$0);
                return;
            default:
                // Catch-all: any classId without its own case lands here, not only 27, and f$0
                // must then be a SelftestActivity or the cast throws.
                SelftestActivity.$r8$lambda$Tp_gPeEGrqbacQ3OTFAozBk3KMY((SelftestActivity) this.f$0, (SurfaceHolder) this.f$1);
                return;
        }
    }
}
