/*
 * One Runnable type stands for many argument-free actions. classId is set in the constructor and
 * never changed, and it picks which static method run calls.
 */
package dev.daltavik.android;

// Transformed lambda (generated shim)
public final class CoverUi$$ExternalSyntheticLambda0 implements Runnable {
  /**
   * The only state, so two instances with the same id do the same thing.
   */
  public final /* synthetic */ int classId;

  public /* synthetic */ CoverUi$$ExternalSyntheticLambda0(int i) {
    this.classId = i;
  }

  @Override
  public final void run() {
    // Case 0 does nothing, which makes an empty action. Any id outside 0 to 13, negative ones
    // included, runs the default target.
    switch (this.classId) {
      case 0:
        return;
      case 1:
        CtrlScreen.runSync();
        return;
      case 2:
        ExitWatch.raiseTestCrash();
        return;
      case 3:
        GameSettings.doNothing();
        return;
      case 4:
        GameSettings.skipAction();
        return;
      case 5:
        Ondevice.sampleBeat();
        return;
      case 6:
        PackNative.sendInterrupt();
        return;
      case 7:
        TextInput.showPending();
        return;
      case 8:
        Updater.runChangedHook();
        return;
      case 9:
        UserPicker.doNothing();
        return;
      case 10:
        GameActivity.hideCurrentSystemBars();
        return;
      case 11:
        HokkaidoInGame.Screen.endProcess();
        return;
      case 12:
        MainActivity.doNothing();
        return;
      case 13:
        ReadinessActivity.endProcess();
        return;
      default:
        SelftestActivity.endProcess();
        return;
    }
  }
}
