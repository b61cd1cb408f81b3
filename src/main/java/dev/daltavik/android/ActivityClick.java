/*
 * Serves many click handlers of MainActivity through a single View.OnClickListener type. Each
 * instance holds the activity and a classId, and onClick switches on that number to the action it
 * stands for. Ids 0 to 3 run their action inline; the rest call static methods on Ondevice.Panel
 * or MainActivity, passing the activity and the clicked view. What a tap does is fixed when the
 * instance is built, by the id given to the constructor alone.
 */
package dev.daltavik.android;

import android.content.Intent;
import android.view.View;

public final class ActivityClick implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 28 each have a case, and any other value, negatives
     * included, takes the default branch.
     */
    public final int classId;
    /**
     * Passed as the first argument to every delegated method and used directly by the inline
     * cases.
     */
    public final MainActivity activity;

    public ActivityClick(MainActivity mainActivity, int i) {
        this.classId = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.classId;
        MainActivity mainActivity = this.activity;
        switch (i) {
            // Same as the back arrow on a player's page in UsersUi.
            case 0:
                mainActivity.usersBack();
                return;
            case 1:
                Ondevice.Panel.$r8$lambda$yXbCQJtuav5NymKuzf0bb5vDfeo(mainActivity, view);
                return;
            // Same action as Choose a picture in UsersUi: saves a pending name, then opens the
            // document picker for images. The action and category strings are the values of
            // Intent.ACTION_OPEN_DOCUMENT and Intent.CATEGORY_OPENABLE.
            case 2:
                UsersUi.commitName(mainActivity);
                mainActivity.startActivityForResult(
                        new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("image/*"),
                        UsersUi.PICK_PHOTO);
                return;
            // Same as the back arrow of the player grid in UsersUi.
            case 3:
                mainActivity.page(false);
                return;
            case 4:
                MainActivity.$r8$lambda$b_5_PlUFQGTzcX9iWI8GJhxy8Jo(mainActivity, view);
                return;
            case 5:
                MainActivity.$r8$lambda$P9apOZrFIZzbKy0G743qXIRDZ30(mainActivity, view);
                return;
            case 6:
                MainActivity.$r8$lambda$uKznJLkKNNofdqevDr12zsdo2SI(mainActivity, view);
                return;
            case 7:
                MainActivity.$r8$lambda$a7NC2o40JgSIpw0vmKbpmvxKOQk(mainActivity, view);
                return;
            case 8:
                MainActivity.$r8$lambda$EyJ9gOLE5EyIEliNqEfA3JtZdIg(mainActivity, view);
                return;
            case 9:
                MainActivity.$r8$lambda$U_l8p1iWcTD6jHVtR76E__INzd8(mainActivity, view);
                return;
            case 10:
                MainActivity.$r8$lambda$X9P8BeVlik5Gwm9WRblF9j4SiDM(mainActivity, view);
                return;
            case 11:
                MainActivity.$r8$lambda$0J0PMJ2mCCCqVGAinSISLoJnerY(mainActivity, view);
                return;
            case 12:
                MainActivity.$r8$lambda$fwn1MQLD78Ic15TeWHpPaFoayq0(mainActivity, view);
                return;
            case 13:
                MainActivity.$r8$lambda$RNAYugU86rOzOk1vxhRjcLyHeU0(mainActivity, view);
                return;
            case 14:
                MainActivity.$r8$lambda$Z8tbrFJwtWjI30uNxwgDKkkF6i8(mainActivity, view);
                return;
            case 15:
                MainActivity.$r8$lambda$M7_saZ37AIGiYWeQqVSb_k17fZ4(mainActivity, view);
                return;
            case 16:
                MainActivity.$r8$lambda$HWDXUVPlj4ZhvwDyOpTBvU8OvRs(mainActivity, view);
                return;
            case 17:
                MainActivity.$r8$lambda$ubnvXU6aLDs4F62IIqevE7Jl8IU(mainActivity, view);
                return;
            case 18:
                MainActivity.$r8$lambda$JepcCu_LRUym04kZbigcFe4pTcw(mainActivity, view);
                return;
            case 19:
                MainActivity.$r8$lambda$VmtWhAuYAqht3mBEqIPfj_kxqVU(mainActivity, view);
                return;
            case 20:
                MainActivity.$r8$lambda$TjXLxsRTMTABNh3Oe12MN232RSY(mainActivity, view);
                return;
            case 21:
                MainActivity.$r8$lambda$yGrv_prboc_O_30ovwiWHVUEerI(mainActivity, view);
                return;
            case 22:
                MainActivity.$r8$lambda$B3Wq_GR6ne_bC7bmWnm7rbcr1c4(mainActivity, view);
                return;
            case 23:
                MainActivity.$r8$lambda$zddYkaLwUJPU6FC9vMYHZmkgzic(mainActivity, view);
                return;
            case 24:
                MainActivity.$r8$lambda$vayawAChqplZ4dvgS2LZVy3sWmU(mainActivity, view);
                return;
            case 25:
                MainActivity.$r8$lambda$RsGZiTSxx8aTAah61rHNUF3pZwE(mainActivity, view);
                return;
            case 26:
                MainActivity.$r8$lambda$6O9RrFdFHMpyKhE5MwFd4oFXvAY(mainActivity, view);
                return;
            case 27:
                MainActivity.$r8$lambda$kaZ7x0AgUsYoUzdGWs1nWNokOFI(mainActivity, view);
                return;
            case 28:
                MainActivity.$r8$lambda$HIISNXv_NVz4yQgV6MD7N3MALhU(mainActivity, view);
                return;
            // Also reached by any id outside 0 to 28.
            default:
                MainActivity.$r8$lambda$32w06Mby2eebPH0CVmax2tPPu_o(mainActivity, view);
                return;
        }
    }
}
