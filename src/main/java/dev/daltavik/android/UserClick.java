/*
 * Click actions on one player, chosen by classId: 0 drops the photo, 1 asks before removing the
 * player, 2 makes the player the default, and any other id opens the player's page.
 */
package dev.daltavik.android;

import android.view.View;

public final class UserClick implements View.OnClickListener {
    public final int classId;
    public final MainActivity activity;
    public final Users.User user;

    public UserClick(MainActivity mainActivity, Users.User user, int i) {
        this.classId = i;
        this.activity = mainActivity;
        this.user = user;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                UsersUi.removePhoto(this.activity, this.user.uid);
                this.activity.userChanged();
                this.activity.rebuildUsers();
                return;
            case 1:
                Users.User user = this.user;
                // The message shows the first 8 characters of the uid, so the uid must be at least
                // 8 long.
                Ui.confirmDanger(this.activity,
                        Tx.s(R.string.settings_remove_user_question, user.name),
                        Tx.s(R.string.settings_remove_user_message, user.uid.substring(0, 8)),
                        Tx.s(R.string.common_remove), new GpuGl$$ExternalSyntheticLambda0(this.activity, 17, user));
                return;
            case 2:
                // Matches a tap on a face in the player grid of UsersUi.
                Users.setDefault(this.activity, this.user.uid);
                this.activity.userChanged();
                this.activity.rebuildUsers();
                return;
            default:
                this.activity.usersEdit(this.user.uid);
                return;
        }
    }
}
