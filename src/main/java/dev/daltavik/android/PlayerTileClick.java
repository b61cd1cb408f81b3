/*
 * One click listener type for three kinds of tile, chosen by the constructor used: 0 for an icon
 * in a player's icon grid, 1 for a value list handled by GameSettings, 2 for a Ui.Segmented
 * option. The fields owner, arg and index mean different things for each classId, and onClick
 * casts them back according to that id.
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.view.View;

import java.util.function.IntConsumer;

public final class PlayerTileClick implements View.OnClickListener {
    public final int classId;
    /**
     * Typed KeyEvent.Callback so it can hold either the activity or a Ui.Segmented.
     */
    public final KeyEvent.Callback owner;
    public final Object arg;
    public final int index;

    public PlayerTileClick(MainActivity mainActivity, Users.User user, int i) {
        this.classId = 0;
        this.owner = mainActivity;
        this.arg = user;
        this.index = i;
    }

    public PlayerTileClick(Ui.Segmented segmented, int i, IntConsumer consumer) {
        this.classId = 2;
        this.owner = segmented;
        this.index = i;
        this.arg = consumer;
    }

    public PlayerTileClick(String[] values, MainActivity mainActivity, int i) {
        this.classId = 1;
        this.arg = values;
        this.index = i;
        this.owner = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                Users.User user = (Users.User) this.arg;
                int i = this.index;
                // Same steps as an icon click in UsersUi: keep the typed name, drop the photo,
                // store index as the avatar, then refresh.
                UsersUi.commitName(mainActivity);
                UsersUi.removePhoto(mainActivity, user.uid);
                Users.setAvatar(mainActivity, user.uid, i);
                mainActivity.userChanged();
                mainActivity.rebuildUsers();
                return;
            case 1:
                GameSettings.onTabClick((String[]) this.arg, this.index, (MainActivity) this.owner, view);
                return;
            default:
                Ui.Segmented.onOptionClick((Ui.Segmented) this.owner, this.index, (IntConsumer) this.arg, view);
                return;
        }
    }
}
