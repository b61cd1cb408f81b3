/*
 * A click listener that sends each click to one of twenty static methods, all given the captured
 * MainActivity, the Game and the clicked View. Ids 0 to 3 call GameSettings methods, and ids 4 to
 * 18 and every other id call MainActivity methods. One class therefore serves click handlers for
 * both screens, as long as they capture an activity and a game.
 */
package dev.daltavik.android;

import android.view.View;

public final class GameSettings$$ExternalSyntheticLambda19 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Game f$1;

    /**
     * The id is stored without a check, and its value alone sets which class's method a click
     * reaches. For example, id 2 reaches GameSettings, while id 4 reaches MainActivity.
     */
    public /* synthetic */ GameSettings$$ExternalSyntheticLambda19(MainActivity mainActivity, Game game, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = game;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.f$0;
        Game game = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onPlayClick(mainActivity, game, view);
                return;
            case 1:
                GameSettings.onPlayClickAlt(mainActivity, game, view);
                return;
            case 2:
                GameSettings.onOpenSettingsClick(mainActivity, game, view);
                return;
            case 3:
                GameSettings.prepareShaders(mainActivity, game, view);
                return;
            // From here on, the targets live on MainActivity even though the listener is built
            // with GameSettings captures.
            case 4:
                MainActivity.relinkFromCard(mainActivity, game, view);
                return;
            case 5:
                MainActivity.prepareDumpIfAllowed(mainActivity, game, view);
                return;
            case 6:
                MainActivity.prepareFreshDumpIfAllowed(mainActivity, game, view);
                return;
            case 7:
                MainActivity.onCardClick(mainActivity, game, view);
                return;
            case 8:
                MainActivity.launchFromCard(mainActivity, game, view);
                return;
            case 9:
                MainActivity.backupSaves(mainActivity, game, view);
                return;
            case 10:
                MainActivity.shareGameLog(mainActivity, game, view);
                return;
            case 11:
                MainActivity.removeFromTab(mainActivity, game, view);
                return;
            case 12:
                MainActivity.deleteFromTab(mainActivity, game, view);
                return;
            case 13:
                MainActivity.restoreSaves(mainActivity, game, view);
                return;
            case 14:
                MainActivity.importSave(mainActivity, game, view);
                return;
            case 15:
                MainActivity.prepareFromTab(mainActivity, game, view);
                return;
            case 16:
                MainActivity.exportPack(mainActivity, game, view);
                return;
            case 17:
                MainActivity.importPack(mainActivity, game, view);
                return;
            case 18:
                MainActivity.openFolders(mainActivity, game, view);
                return;
            // Any id other than 0 to 18, for example 19 or a negative value, calls this
            // MainActivity target.
            default:
                MainActivity.pinShortcut(mainActivity, game, view);
                return;
        }
    }
}
