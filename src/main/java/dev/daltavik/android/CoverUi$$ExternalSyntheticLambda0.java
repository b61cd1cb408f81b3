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
        CtrlScreen.$r8$lambda$JqeBD9CyDb3CYZJq9CnaRG2skJ4();
        return;
      case 2:
        ExitWatch.$r8$lambda$3OejiCqVM1FxRg7JwlIWvaJXt6U();
        return;
      case 3:
        GameSettings.$r8$lambda$1ywXS3miaNuT9tcyraEUjJuiqxw();
        return;
      case 4:
        GameSettings.$r8$lambda$4ZJpsdarzgz7pQQuqTWVjclFN_w();
        return;
      case 5:
        Ondevice.$r8$lambda$_Wqf_Vx35hgv5ASSjEEtFojuQ8k();
        return;
      case 6:
        PackNative.$r8$lambda$ZyxURbtYeN7tDQPPAiJ7LRTHcW4();
        return;
      case 7:
        TextInput.$r8$lambda$MPt2bSgI0rrQobuKz0U5rA_eh90();
        return;
      case 8:
        Updater.$r8$lambda$sFJPcujqJsMHUewu_A8GSgHINeM();
        return;
      case 9:
        UserPicker.$r8$lambda$Ui1tOWmaGKB7p2WjlCzJ5_2EvzQ();
        return;
      case 10:
        GameActivity.$r8$lambda$NqIndmRWExlcC854tuVzZxaeDzk();
        return;
      case 11:
        HokkaidoInGame.Screen.$r8$lambda$UiA_iYCRMSVqB1e3O4DrGGCamAo();
        return;
      case 12:
        MainActivity.$r8$lambda$ti3oTQ139lpt4sFLtOgp4r_gnCc();
        return;
      case 13:
        ReadinessActivity.$r8$lambda$_YkWgKkD3egS0tyNunQMKhidr4I();
        return;
      default:
        SelftestActivity.$r8$lambda$OlQbEGL_L7iavDozwazeAu9GTiM();
        return;
    }
  }
}
