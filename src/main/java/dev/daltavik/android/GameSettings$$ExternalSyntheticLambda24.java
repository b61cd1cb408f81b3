/*
 * A Consumer with a single target, so it has no id. It passes the captured Profile, Render,
 * MainActivity, String and Runnable to one GameSettings method, followed by the consumed value
 * cast to Profile.Render.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

public final class GameSettings$$ExternalSyntheticLambda24 implements Consumer {
    public final /* synthetic */ Profile f$0;
    public final /* synthetic */ Profile.Render f$1;
    public final /* synthetic */ MainActivity f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda24(Profile profile, Profile.Render render, MainActivity mainActivity, String str, Runnable runnable) {
        this.f$0 = profile;
        this.f$1 = render;
        this.f$2 = mainActivity;
        this.f$3 = str;
        this.f$4 = runnable;
    }

    @Override
    public final void accept(Object obj) {
        // The captured Render and the consumed Render arrive as separate arguments, so the target
        // receives two Render values.
        GameSettings.onRenderPicked(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (Profile.Render) obj);
    }
}
