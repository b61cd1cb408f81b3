/*
 * Turns a Consumer of GameMeta into a call to a GameSettings or a MainActivity method. Each target
 * gets the captured flag, TextView and View plus the consumed GameMeta. The id decides both the
 * target and how the captured View is cast.
 */
package dev.daltavik.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.Consumer;

public final class GameSettings$$ExternalSyntheticLambda20 implements Consumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ boolean f$0;
    public final /* synthetic */ TextView f$1;
    /**
     * This View must be a TextView when the id is 0 and a FrameLayout for any other id. Otherwise
     * the cast in accept throws ClassCastException.
     */
    public final /* synthetic */ View f$2;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda20(boolean z, TextView textView, View view, int i) {
        this.$r8$classId = i;
        this.f$0 = z;
        this.f$1 = textView;
        this.f$2 = view;
    }

    @Override
    public final void accept(Object obj) {
        boolean z = this.f$0;
        TextView textView = this.f$1;
        View view = this.f$2;
        // A null argument stays null through this cast and reaches the target as is.
        GameMeta gameMeta = (GameMeta) obj;
        switch (this.$r8$classId) {
            case 0:
                GameSettings.onTopBarMetaLoaded(z, textView, (TextView) view, gameMeta);
                return;
            default:
                MainActivity.onCardMetaLoaded(z, textView, (FrameLayout) view, gameMeta);
                return;
        }
    }
}
