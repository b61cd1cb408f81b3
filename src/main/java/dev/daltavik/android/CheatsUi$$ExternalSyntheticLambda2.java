/*
 * One checked-change listener type stands for several switch handlers, picked by classId at
 * construction. Every case gets the activity and string captured in the constructor. Case 0 writes
 * the new state straight to Prefs.cheats, the same write as the master switch in CheatsUi.rows.
 * The other cases pass the button and state on to GameSettings handlers.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

// Transformed lambda (generated shim)
public final class CheatsUi$$ExternalSyntheticLambda2 implements android.widget.CompoundButton.OnCheckedChangeListener {
  public final /* synthetic */ int classId;
  public final /* synthetic */ MainActivity f$0;
  public final /* synthetic */ String f$1;

  public /* synthetic */ CheatsUi$$ExternalSyntheticLambda2(MainActivity mainActivity, String str, int i) {
    this.classId = i;
    this.f$0 = mainActivity;
    this.f$1 = str;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
    // Any classId above 8, or a negative one, takes the default branch.
    switch (this.classId) {
      case 0:
        Prefs.cheats(this.f$0, this.f$1, z);
        return;
      case 1:
        GameSettings.onDecoupleToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 2:
        GameSettings.onKeepGpuUpToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 3:
        GameSettings.onInstancedDrawsToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 4:
        GameSettings.onClassicPassesToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 5:
        GameSettings.onHalfPrecisionToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 6:
        GameSettings.onPsoAsyncToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 7:
        GameSettings.onRamSaverToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      case 8:
        GameSettings.onRamSaverStrongToggled(this.f$0, this.f$1, compoundButton, z);
        return;
      default:
        GameSettings.onPinThreadsToggled(this.f$0, this.f$1, compoundButton, z);
        return;
    }
  }
}
