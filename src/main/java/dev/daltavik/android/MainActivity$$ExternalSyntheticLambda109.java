/*
 * Forwards a checked-state change on a CompoundButton to one of twelve static MainActivity
 * methods, picked by an id fixed when the instance is built. One class serves many listeners this
 * way: each instance keeps the activity and the id. Every callback passes the activity, the button
 * and the new state straight through, and nothing is returned.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda109 implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the target method. Ids 0 to 10 each have their own case, and every other value,
     * whether negative or larger, goes to the default target.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    /**
     * Both fields are final and set only here, so an instance always calls the same target with
     * the same activity for as long as it lives.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda109(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.setBackupBeforeUpdate(this.f$0, compoundButton, z);
                return;
            case 1:
                MainActivity.setUiSounds(this.f$0, compoundButton, z);
                return;
            case 2:
                MainActivity.setDemoGames(this.f$0, compoundButton, z);
                return;
            case 3:
                MainActivity.setOverlayEnabled(this.f$0, compoundButton, z);
                return;
            case 4:
                MainActivity.setStartupLog(this.f$0, compoundButton, z);
                return;
            case 5:
                MainActivity.setShowHideButton(this.f$0, compoundButton, z);
                return;
            case 6:
                MainActivity.setRumbleDefault(this.f$0, compoundButton, z);
                return;
            case 7:
                MainActivity.setPinThreadsDefault(this.f$0, compoundButton, z);
                return;
            case 8:
                MainActivity.setPauseOnReturnDefault(this.f$0, compoundButton, z);
                return;
            case 9:
                MainActivity.setKeepScreenPreparing(this.f$0, compoundButton, z);
                return;
            case 10:
                MainActivity.setAutoShaderUpdate(this.f$0, compoundButton, z);
                return;
            // Reached for id 11 and for any id outside 0 to 10, so an unexpected id still calls a
            // method instead of failing.
            default:
                MainActivity.setTesterRows(this.f$0, compoundButton, z);
                return;
        }
    }
}
