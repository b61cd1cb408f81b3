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
                GameCopy.updateProgress((TextView) this.f$0, (String) this.f$1);
                return;
            case 2:
                GameMeta.deliverResult((Consumer) this.f$0, (GameMeta) this.f$1);
                return;
            case 3:
                GpuDriver.deleteDriver((GpuDriver.Info) this.f$0, (Activity) this.f$1);
                return;
            case 4:
                GpuDriver.selectNamedDriver((Activity) this.f$0, (String) this.f$1);
                return;
            case 5:
                LayerWatch.showLabel((LayerWatch) this.f$0, (String) this.f$1);
                return;
            case 6:
                // Cases 6 and 7 both pass an Ondevice.Panel first and differ only in the second
                // object, a Job or an AlertDialog.
                Ondevice.Panel.startService((Ondevice.Panel) this.f$0, (Job) this.f$1);
                return;
            case 7:
                Ondevice.Panel.onWorkDeleted((Ondevice.Panel) this.f$0, (AlertDialog) this.f$1);
                return;
            case 8:
                PadMapUi.resetGlobalMap((Activity) this.f$0, (Runnable) this.f$1);
                return;
            case 9:
                PadMapUi.showPressedButtons((Ui.Setting[]) this.f$0, (PadMap) this.f$1);
                return;
            case 10:
                ReadinessActivity.onProbeDone((ReadinessActivity) this.f$0, (ReadinessActivity.Result) this.f$1);
                return;
            case 11:
                ReleaseImages.deliverPicture((ReleaseImages.Done) this.f$0, (ReleaseImages.Pic) this.f$1);
                return;
            case 12:
                ReleasePage.closePage((ViewGroup) this.f$0, (FrameLayout) this.f$1);
                return;
            case 13:
                SidePanel.updatePictureSizeLabel((TextView) this.f$0, (SeekBar) this.f$1);
                return;
            case 14:
                SidePanel.scrollRowIntoView((SidePanel) this.f$0, (View) this.f$1);
                return;
            case 15:
                Updater.runCheck((Context) this.f$0, (Activity) this.f$1);
                return;
            case 16:
                Updater.installApk((Activity) this.f$0, (File) this.f$1);
                return;
            case 17:
                UsersUi.removePlayer((MainActivity) this.f$0, (Users.User) this.f$1);
                return;
            case 18:
                FrontendLaunch.resolveLaunchedFile((FrontendLaunch) this.f$0, (File) this.f$1);
                return;
            case 19:
                // Cases 19 to 21 all pass the GameActivity first. Here the second object must be
                // an Lsfg$$ExternalSyntheticLambda7 instance, or the cast throws.
                GameActivity.startFrameGenThread((GameActivity) this.f$0, (Lsfg$$ExternalSyntheticLambda7) this.f$1);
                return;
            case 20:
                GameActivity.watchAudioRoutes((GameActivity) this.f$0, (AudioDeviceCallback) this.f$1);
                return;
            case 21:
                GameActivity.fitPictureToScreen((GameActivity) this.f$0, (FrameLayout) this.f$1);
                return;
            case 22:
                MainActivity.enableAdbControl((MainActivity) this.f$0, (CompoundButton) this.f$1);
                return;
            case 23:
                MainActivity.selectTile((MainActivity) this.f$0, (View) this.f$1);
                return;
            case 24:
                MainActivity.focusFirstControl((MainActivity) this.f$0, (FrameLayout) this.f$1);
                return;
            case 25:
                MainActivity.handlePickedNup((MainActivity) this.f$0, (Uri) this.f$1);
                return;
            case 26:
                // The only case that casts f$1 to the first parameter and f$0 to the second,
                // matching the dedicated constructor.
                ReadinessActivity.probeInBackground((ReadinessActivity) this.f$1, (android.content.Context) this.f$0);
                return;
            default:
                // Catch-all: any classId without its own case lands here, not only 27, and f$0
                // must then be a SelftestActivity or the cast throws.
                SelftestActivity.runSelftest((SelftestActivity) this.f$0, (SurfaceHolder) this.f$1);
                return;
        }
    }
}
