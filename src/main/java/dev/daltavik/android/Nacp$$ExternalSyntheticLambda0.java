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
                return Cheats.acceptsCheatFile(file, str);
            case 2:
                return Cheats.acceptsPart(file, str);
            case 3:
                return GpuDriver.isZipFile(file, str);
            case 4:
                return LayerDir.acceptsTmpName(file, str);
            case 5:
                return LayerGuard.isRequestFile(file, str);
            case 6:
                return LayerPending.acceptsRequestName(file, str);
            case 7:
                return LayerPending.acceptsCtlName(file, str);
            case 8:
                return Ondevice.isSampleFile(file, str);
            case 9:
                return Overlay.isPolicyDir(file, str);
            default:
                return ShaderResults.acceptsResultFile(file, str);
        }
    }
}
