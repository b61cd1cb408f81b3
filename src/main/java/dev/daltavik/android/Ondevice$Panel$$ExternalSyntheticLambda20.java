/*
 * A Consumer that takes a Boolean and passes it, together with the captured panel, result, flag
 * and file, to one static panel handler.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.function.Consumer;

public final class Ondevice$Panel$$ExternalSyntheticLambda20 implements Consumer {
    public final Ondevice.Panel f$0;
    public final DumpCheck.Result f$1;
    public final boolean f$2;
    public final File f$3;

    public Ondevice$Panel$$ExternalSyntheticLambda20(Ondevice.Panel panel, DumpCheck.Result result, boolean z,
            File file) {
        f$0 = panel;
        f$1 = result;
        f$2 = z;
        f$3 = file;
    }

    @Override
    public final void accept(Object o) {
        // Any argument that is not a Boolean throws ClassCastException here. A null passes the
        // cast and reaches the handler as null.
        Boolean b = (Boolean) o;
        Ondevice.Panel.startNewJob(f$0, f$1, f$2, f$3, b);
    }
}
