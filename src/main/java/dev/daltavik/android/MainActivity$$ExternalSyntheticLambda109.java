/*
 * Forwards a checked-state change on a CompoundButton to one of twelve static MainActivity
 * methods, picked by an id fixed when the instance is built. One class serves many listeners this
 * way: each instance keeps the activity and the id. Every callback passes the activity, the button
 * and the new state straight through, and nothing is returned.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda109 implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the target method. Ids 0 to 10 each have their own case, and every other value,
     * whether negative or larger, goes to the default target.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    /**
     * Both fields are final and set only here, so an instance always calls the same target with
     * the same activity for as long as it lives.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda109(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$jyBQJIRpz8nvpNcM1hV8zjpl6Lo(this.f$0, compoundButton, z);
                return;
            case 1:
                MainActivity.$r8$lambda$VFKf2h2wU3el1LOF8NKmGH97qVM(this.f$0, compoundButton, z);
                return;
            case 2:
                MainActivity.$r8$lambda$PpQYwcGesTWn1UF2jno4AHA07xw(this.f$0, compoundButton, z);
                return;
            case 3:
                MainActivity.$r8$lambda$_ATsHJBIOUC5KM4ZZysoclQ2wuY(this.f$0, compoundButton, z);
                return;
            case 4:
                MainActivity.$r8$lambda$pWxgi4iY229VO49BuqJL_yKoiXk(this.f$0, compoundButton, z);
                return;
            case 5:
                MainActivity.$r8$lambda$dWmTCnSvDWnO5XxHqJtBP3OcfK4(this.f$0, compoundButton, z);
                return;
            case 6:
                MainActivity.$r8$lambda$5LtV8_7B_Q5e_SHtln6ByIGnvXI(this.f$0, compoundButton, z);
                return;
            case 7:
                MainActivity.$r8$lambda$7t4NCY_0vMeUvq_SzOYef62m3gc(this.f$0, compoundButton, z);
                return;
            case 8:
                MainActivity.$r8$lambda$bTSaCc4mg50UHEha8JiyRqyc_tI(this.f$0, compoundButton, z);
                return;
            case 9:
                MainActivity.$r8$lambda$Qy045xj3mCmP7MFbh1TSsXykRtY(this.f$0, compoundButton, z);
                return;
            case 10:
                MainActivity.$r8$lambda$c5Ojgkmh9vJvxj51P5wZUoBUpO8(this.f$0, compoundButton, z);
                return;
            // Reached for id 11 and for any id outside 0 to 10, so an unexpected id still calls a
            // method instead of failing.
            default:
                MainActivity.$r8$lambda$kVpZ_3yd22X4HlIXMD_L_W_FIjo(this.f$0, compoundButton, z);
                return;
        }
    }
}
