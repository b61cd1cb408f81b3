/*
 * Click listener that holds an activity, render labels, a game, a Profile.Render and a
 * GameSettings$$ExternalSyntheticLambda24, all set once in the constructor, and on every click
 * hands all five plus the clicked view to a static GameSettings method.
 */
package dev.daltavik.android;

import android.view.View;

public final /* synthetic */ class StorageUi$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ RenderLabels f$1;
    public final /* synthetic */ Game f$2;
    public final /* synthetic */ Profile.Render f$3;
    public final /* synthetic */ GameSettings$$ExternalSyntheticLambda24 f$4;

    public /* synthetic */ StorageUi$$ExternalSyntheticLambda6(MainActivity mainActivity, RenderLabels renderLabels, Game game, Profile.Render render, GameSettings$$ExternalSyntheticLambda24 gameSettings$$ExternalSyntheticLambda24) {
        this.f$0 = mainActivity;
        this.f$1 = renderLabels;
        this.f$2 = game;
        this.f$3 = render;
        this.f$4 = gameSettings$$ExternalSyntheticLambda24;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Arguments keep constructor order, with the view last.
        GameSettings.onUpscaleClick(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
