/*
 * When executed as a Runnable, runs one of two static MainActivity methods with a captured
 * activity and Ui.Setting.
 */
package dev.daltavik.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda161 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Ui.Setting f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda161(MainActivity mainActivity, Ui.Setting setting, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = setting;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only id 0 selects the first target; every other id runs the second, not just 1.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.refreshMappingRow(this.f$0, this.f$1);
                return;
            default:
                MainActivity.refreshAdvancedRow(this.f$0, this.f$1);
                return;
        }
    }
}
