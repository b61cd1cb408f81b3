/*
 * Click listener for Views that hands the captured MainActivity and the clicked view to one of
 * eleven static MainActivity methods. The id is the only difference between instances, so the same
 * class serves as the handler for many separate views.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    /**
     * Fields are final, so binding a view to a different action needs a new instance rather than a
     * changed id.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda3(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 9 select their own targets, and id 10 or any value outside that range reaches
        // the default. Each case returns, so exactly one target runs per click.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.shareNewestLog(this.f$0, view);
                return;
            case 1:
                MainActivity.openSettingsFromDock(this.f$0, view);
                return;
            case 2:
                MainActivity.openUsersFromDock(this.f$0, view);
                return;
            case 3:
                MainActivity.openWikiFromDock(this.f$0, view);
                return;
            case 4:
                MainActivity.pickLanguage(this.f$0, view);
                return;
            case 5:
                MainActivity.openProjectLink(this.f$0, view);
                return;
            case 6:
                MainActivity.closePage(this.f$0, view);
                return;
            case 7:
                MainActivity.closeSettingsSection(this.f$0, view);
                return;
            case 8:
                MainActivity.workTile(this.f$0, view);
                return;
            case 9:
                MainActivity.manageJobFromTab(this.f$0, view);
                return;
            default:
                MainActivity.workTap(this.f$0, view);
                return;
        }
    }
}
