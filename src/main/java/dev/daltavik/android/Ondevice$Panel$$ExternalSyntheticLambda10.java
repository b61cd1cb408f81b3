/*
 * A Runnable bound to one Ondevice.Panel, where the id picks the panel action. Id 1 calls tick
 * directly, while id 0 and every other value go to two different static handlers that take the
 * panel.
 */
package dev.daltavik.android;

public final class Ondevice$Panel$$ExternalSyntheticLambda10 implements Runnable {
    public final int $r8$classId;
    public final Ondevice.Panel f$0;

    /**
     * Unlike most of these listeners, this constructor takes the panel before the id.
     */
    public Ondevice$Panel$$ExternalSyntheticLambda10(Ondevice.Panel panel, int i) {
        $r8$classId = i;
        f$0 = panel;
    }

    @Override
    public final void run() {
        int i = $r8$classId;
        Ondevice.Panel panel = f$0;
        switch (i) {
            case 0:
                Ondevice.Panel.openSheetOnStart(panel);
                return;
            case 1:
                panel.tick();
                return;
            default:
                Ondevice.Panel.show(panel);
                return;
        }
    }
}
