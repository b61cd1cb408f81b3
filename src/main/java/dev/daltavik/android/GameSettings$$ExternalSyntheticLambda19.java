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
                GameSettings.$r8$lambda$Z9_5VnpkEhDU26N8tJgLNBq3irk(mainActivity, game, view);
                return;
            case 1:
                GameSettings.$r8$lambda$WFd4nXgtbeREr0r4CN5iOTxojKk(mainActivity, game, view);
                return;
            case 2:
                GameSettings.$r8$lambda$qzB_UnAh_VGoCan0b49RPZM40_o(mainActivity, game, view);
                return;
            case 3:
                GameSettings.$r8$lambda$Eink4jnQg1qlBY63uW9e2kN5rt8(mainActivity, game, view);
                return;
            // From here on, the targets live on MainActivity even though the listener is built
            // with GameSettings captures.
            case 4:
                MainActivity.$r8$lambda$zk8Wq_7vQobaYXrF8VomE8pL0Ic(mainActivity, game, view);
                return;
            case 5:
                MainActivity.$r8$lambda$LdhK05JOmyH9V_0TDG_EPlzg_u4(mainActivity, game, view);
                return;
            case 6:
                MainActivity.$r8$lambda$lMXMojzoKKtK9cxjpWX57nQYRCo(mainActivity, game, view);
                return;
            case 7:
                MainActivity.$r8$lambda$OZcr7C1N_bs_XmyUTXnJj_vXBCA(mainActivity, game, view);
                return;
            case 8:
                MainActivity.$r8$lambda$zsHAe6gWLT9D1Lb3kbO9GUNCC1E(mainActivity, game, view);
                return;
            case 9:
                MainActivity.$r8$lambda$s55CM0gci00SVWipkoicQy1Llgs(mainActivity, game, view);
                return;
            case 10:
                MainActivity.$r8$lambda$3yQXJpvVypcR5st_Du_ZIJet2jU(mainActivity, game, view);
                return;
            case 11:
                MainActivity.$r8$lambda$SJyAlcMFYB0ySOo7d3zP6pyDdCw(mainActivity, game, view);
                return;
            case 12:
                MainActivity.$r8$lambda$WxGynqAJUhMXdoTN_6wBGqy9XLo(mainActivity, game, view);
                return;
            case 13:
                MainActivity.$r8$lambda$wYeGk1IAMbkO9censu2onhKvno0(mainActivity, game, view);
                return;
            case 14:
                MainActivity.$r8$lambda$ltQgl75Zb5r_pkpC_F0iVv1DykM(mainActivity, game, view);
                return;
            case 15:
                MainActivity.$r8$lambda$2S_OkcIE1Gr17tStu2Ol1MOJPak(mainActivity, game, view);
                return;
            case 16:
                MainActivity.$r8$lambda$8YFU7yFI3SBtaA4n94f4Hk0LB1M(mainActivity, game, view);
                return;
            case 17:
                MainActivity.$r8$lambda$gk2nCEz74AndqxO19wNpW315OSU(mainActivity, game, view);
                return;
            case 18:
                MainActivity.$r8$lambda$ueBv3fb0mA_qBttFGoNpp6UVOOo(mainActivity, game, view);
                return;
            // Any id other than 0 to 18, for example 19 or a negative value, calls this
            // MainActivity target.
            default:
                MainActivity.$r8$lambda$s4_Vvot2EtUsn6srOhC84qBK6Io(mainActivity, game, view);
                return;
        }
    }
}
