/*
 * Routes editor actions by classId: 0 handles Done in the player name field, and any other id
 * forwards to a TextInput method with target cast to the type named there.
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorAction implements TextView.OnEditorActionListener {
    public final int classId;
    public final Object target;

    public EditorAction(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = this.classId;
        Object obj = this.target;
        switch (i2) {
            case 0:
                // Matches the name field listener in UsersUi: save, drop focus, and return false
                // so the default action still runs.
                UsersUi.commitName((MainActivity) obj);
                textView.clearFocus();
                return false;
            default:
                return TextInput.runOkOnDone((TextInput$$ExternalSyntheticLambda2) obj, textView, i,
                        keyEvent);
        }
    }
}
