/*
 * Turns an IntConsumer call into a call to one of two GameSettings methods. Each target gets a
 * captured Consumer, a captured Profile.Render and the int.
 */
package dev.daltavik.android;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class GameSettings$$ExternalSyntheticLambda30 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Consumer f$0;
    public final /* synthetic */ Profile.Render f$1;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda30(Consumer consumer, Profile.Render render, int i) {
        this.$r8$classId = i;
        this.f$0 = consumer;
        this.f$1 = render;
    }

    /**
     * The int is passed as a primitive, so there is no null case. The captured Consumer is handed
     * to the target, and this class never calls it directly.
     */
    @Override
    public final void accept(int i) {
        Consumer consumer = this.f$0;
        Profile.Render render = this.f$1;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.pickRenderScale(consumer, render, i);
                return;
            default:
                GameSettings.pickRenderQuality(consumer, render, i);
                return;
        }
    }
}
