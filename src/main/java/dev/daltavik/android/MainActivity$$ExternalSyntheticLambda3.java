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
                MainActivity.$r8$lambda$cUXx5j0inxWgMMzS3IWp6ni_Eps(this.f$0, view);
                return;
            case 1:
                MainActivity.$r8$lambda$7W3fDlSzxrF_BJ0FZPoCrLeUzs8(this.f$0, view);
                return;
            case 2:
                MainActivity.$r8$lambda$sAtOq6ALU1_H61b4pmoK5QNQAMg(this.f$0, view);
                return;
            case 3:
                MainActivity.$r8$lambda$HtspyyucKj2gRWAbi1YXmiHQWMg(this.f$0, view);
                return;
            case 4:
                MainActivity.$r8$lambda$oM06cWWeCDK_xPpFw1t0itAPWls(this.f$0, view);
                return;
            case 5:
                MainActivity.$r8$lambda$dOC1bBErXi9LbsT9BiluFWA6AFQ(this.f$0, view);
                return;
            case 6:
                MainActivity.$r8$lambda$JYTTEwVlsmySC_HsSLZTdxJ7u6w(this.f$0, view);
                return;
            case 7:
                MainActivity.$r8$lambda$oKpyA1t7_q7LoMhBkYJI4QbQfSE(this.f$0, view);
                return;
            case 8:
                MainActivity.$r8$lambda$kMI78TFQV5213lLP8qMGCy9P8Wg(this.f$0, view);
                return;
            case 9:
                MainActivity.$r8$lambda$0FvJRpt5lpdifC8LkgfJs3Q9Quc(this.f$0, view);
                return;
            default:
                MainActivity.$r8$lambda$5TYFFgWICE8_wid2gGy3zd3WbTk(this.f$0, view);
                return;
        }
    }
}
