/*
 * The OK step of TextInput's input box with what it captured: the field, the minimum length and
 * the request. EditorAction hands it to TextInput's editor-action handler, which runs it on Done
 * or Enter.
 */
package dev.daltavik.android;

import android.widget.EditText;

public final class TextInput$$ExternalSyntheticLambda2 implements Runnable {
    public final EditText f$0;
    public final int f$1;
    public final TextInput.Request f$2;

    public TextInput$$ExternalSyntheticLambda2(EditText field, int minimum, TextInput.Request request) {
        f$0 = field;
        f$1 = minimum;
        f$2 = request;
    }

    @Override
    public final void run() {
        TextInput.ok(f$0, f$1, f$2);
    }
}
