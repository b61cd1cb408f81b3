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
                Ondevice.Panel.checkNow(mainActivity, view);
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
                MainActivity.onAccessCardClick(mainActivity, view);
                return;
            case 5:
                MainActivity.onAddClick(mainActivity, view);
                return;
            case 6:
                MainActivity.closeSettingsFromNav(mainActivity, view);
                return;
            case 7:
                MainActivity.closeSettingsFromHeader(mainActivity, view);
                return;
            case 8:
                MainActivity.checkForUpdates(mainActivity, view);
                return;
            case 9:
                MainActivity.openWiki(mainActivity, view);
                return;
            case 10:
                MainActivity.pickTheme(mainActivity, view);
                return;
            case 11:
                MainActivity.explainOverlay(mainActivity, view);
                return;
            case 12:
                MainActivity.pickResolution(mainActivity, view);
                return;
            case 13:
                MainActivity.pickCap(mainActivity, view);
                return;
            case 14:
                MainActivity.pickUpscaler(mainActivity, view);
                return;
            case 15:
                MainActivity.pickFsr(mainActivity, view);
                return;
            case 16:
                MainActivity.toggleAutoResolution(mainActivity, view);
                return;
            case 17:
                MainActivity.pickFrameGen(mainActivity, view);
                return;
            case 18:
                MainActivity.pickDisplay(mainActivity, view);
                return;
            case 19:
                MainActivity.pickSize(mainActivity, view);
                return;
            case 20:
                MainActivity.pickLook(mainActivity, view);
                return;
            case 21:
                MainActivity.pickMotion(mainActivity, view);
                return;
            case 22:
                MainActivity.pickPanelLook(mainActivity, view);
                return;
            case 23:
                MainActivity.pickOneScreen(mainActivity, view);
                return;
            case 24:
                MainActivity.pickGpu(mainActivity, view);
                return;
            case 25:
                MainActivity.pickClock(mainActivity, view);
                return;
            case 26:
                MainActivity.openFoldersDialog(mainActivity, view);
                return;
            case 27:
                MainActivity.openStorage(mainActivity, view);
                return;
            case 28:
                MainActivity.openReadiness(mainActivity, view);
                return;
            // Also reached by any id outside 0 to 28.
            default:
                MainActivity.selfTest(mainActivity, view);
                return;
        }
    }
}
