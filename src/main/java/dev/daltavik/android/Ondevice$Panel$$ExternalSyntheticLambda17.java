/*
 * A Runnable that makes one call to a static panel handler. The panel, result, file and two flags
 * are all captured at construction, so the call uses those values whenever it later runs.
 */
package dev.daltavik.android;

import java.io.File;

public final class Ondevice$Panel$$ExternalSyntheticLambda17 implements Runnable {
    public final Ondevice.Panel f$0;
    public final DumpCheck.Result f$1;
    public final File f$2;
    public final boolean f$3;
    public final boolean f$4;

    public Ondevice$Panel$$ExternalSyntheticLambda17(Ondevice.Panel panel, DumpCheck.Result result, File file,
            boolean z, boolean z1) {
        f$0 = panel;
        f$1 = result;
        f$2 = file;
        f$3 = z;
        f$4 = z1;
    }

    @Override
    public final void run() {
        Ondevice.Panel.runPackUpdate(f$0, f$1, f$2, f$3, f$4);
    }
}
