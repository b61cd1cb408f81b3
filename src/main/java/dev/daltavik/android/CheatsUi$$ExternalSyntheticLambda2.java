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
        GameSettings.$r8$lambda$7fl8bJO86QQ2K3DSnvnQiwcH_hg(this.f$0, this.f$1, compoundButton, z);
        return;
      case 2:
        GameSettings.$r8$lambda$ryWWpHlzkIKSmvX3VMbLMhVameU(this.f$0, this.f$1, compoundButton, z);
        return;
      case 3:
        GameSettings.$r8$lambda$_F94pKcpJgoSiWhAbJ5T4GZFRyU(this.f$0, this.f$1, compoundButton, z);
        return;
      case 4:
        GameSettings.$r8$lambda$yJGSMdkbAXkhuaIw0X4bt7Z1_1Y(this.f$0, this.f$1, compoundButton, z);
        return;
      case 5:
        GameSettings.$r8$lambda$ZObkVd_DdaITe4GOqvlisbxUjcY(this.f$0, this.f$1, compoundButton, z);
        return;
      case 6:
        GameSettings.$r8$lambda$OAma7VivhQJpCfS_yrPbPNR9gOg(this.f$0, this.f$1, compoundButton, z);
        return;
      case 7:
        GameSettings.$r8$lambda$K68LtV3T2IFuxWVjqxvuqX5ds5s(this.f$0, this.f$1, compoundButton, z);
        return;
      case 8:
        GameSettings.$r8$lambda$u8IArjS6hfwZtt4CknOIto8uPFs(this.f$0, this.f$1, compoundButton, z);
        return;
      default:
        GameSettings.$r8$lambda$8X6m8F4qQz9lzstUnONcJHeIE0k(this.f$0, this.f$1, compoundButton, z);
        return;
    }
  }
}
