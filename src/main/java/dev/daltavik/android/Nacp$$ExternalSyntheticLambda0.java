/*
 * Filename filter whose id, fixed at construction, picks the test. Id 0 accepts names that start
 * with icon_ and end with .dat, such as icon_Japanese.dat, the same test Nacp.icon applies. Ids 1
 * to 9 and any other id each pass the directory and name on to a handler in Cheats, GpuDriver,
 * LayerDir, LayerGuard, LayerPending, Ondevice, Overlay or ShaderResults.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FilenameFilter;

public final /* synthetic */ class Nacp$$ExternalSyntheticLambda0 implements FilenameFilter {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Nacp$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File file, String str) {
        // Ids above 9 all reach the default ShaderResults branch rather than failing.
        switch (this.$r8$classId) {
            case 0:
                return str.startsWith("icon_") && str.endsWith(".dat");
            case 1:
                return Cheats.$r8$lambda$KSAcBEdiSs6P7rjRucDGabrXe2c(file, str);
            case 2:
                return Cheats.$r8$lambda$7GRvQS_U9oq8ScXKXRdpf_ykX4U(file, str);
            case 3:
                return GpuDriver.$r8$lambda$GvTh_XPhNiFO_NmNhf35NSdyG0o(file, str);
            case 4:
                return LayerDir.$r8$lambda$d2XVgFZiGbrdA0Sdf_E4Sa8Tp50(file, str);
            case 5:
                return LayerGuard.$r8$lambda$n59PvIXnye6N0xPMe1ptoAIMhcc(file, str);
            case 6:
                return LayerPending.$r8$lambda$xsJjH2KEtXnP3JCmJG8rWFoeHXU(file, str);
            case 7:
                return LayerPending.$r8$lambda$ug2AI1UGuEdYmHG6mBN6qJg9GRg(file, str);
            case 8:
                return Ondevice.$r8$lambda$cAZjKe4dpLTlNjPtO_wOEoRyd4M(file, str);
            case 9:
                return Overlay.$r8$lambda$5PxBbpZZxhFb8HdH8aU6caQVhJs(file, str);
            default:
                return ShaderResults.$r8$lambda$1iffQWqc1v2MWC2p3Zh7DSpW_c8(file, str);
        }
    }
}
