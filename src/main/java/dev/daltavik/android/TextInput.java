/*
 * Shows a text-entry box for a caller that blocks until it gets an answer. ask() stores a Request
 * as the single pending one, posts show() to the main thread, then waits on the request's monitor
 * until finish() records a result and wakes it. screen() and gone() follow the game activity in
 * front: gone() takes the box down but keeps the typed text, and screen() builds the box again on
 * the new activity. pending is read and written under the TextInput.class lock, while result and
 * done are guarded by the request itself.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

final class TextInput {

    /**
     * One input box's settings and state. typed holds text saved when the box was taken down, and
     * it takes the place of initial when the box is built again.
     */
    public static final class Request {
        final String title, sub, guide, initial;
        final int max, min;
        String typed;
        AlertDialog dialog;
        // the request's waiting monitor guards these
        String result;
        boolean done;

        public Request(final String title, final String sub, final String guide, final String initial, final int max, final int min) {
            this.title = title;
            this.sub = sub;
            this.guide = guide;
            this.initial = initial;
            this.max = max;
            this.min = min;
        }
    }

    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static GameActivity screen;   // the game activity in front, if any
    private static Request pending;

    private TextInput() {
    }

    // Blocks the calling thread until the input box is answered; null on cancel.
    public static byte[] ask(final byte[] title, final byte[] sub, final byte[] guide, final byte[] initial, final int max, final int min) {
        // Null byte arrays become empty strings and negative limits are clamped to 0, so a max of
        // 0 means no length limit.
        final Request request = new Request(utf8(title), utf8(sub), utf8(guide), utf8(initial), Math.max(0, max), Math.max(0, min));
        // The note only reports the conflict; the clamp itself happens in show(), which caps the
        // minimum at max.
        if (request.max > 0 && request.min > request.max) Native.note(
                "[RED] keyboard: minimum length " + request.min + " above the maximum " + request.max
                + ": the maximum is used as the minimum");
        synchronized (TextInput.class) {
            // A new request replaces any earlier pending one.
            pending = request;
        }
        // If no usable screen is present, show() returns at once, and the box appears later when
        // screen() is called.
        UI.post(TextInput::show);
        synchronized (request) {
            // The loop guards against spurious wakeups. On interrupt the flag is restored and the
            // wait ends with result still null, so the caller sees a cancel.
            while (!request.done) {
                try {
                    request.wait();
                } catch (final InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // pending is cleared only if it still holds this request, so a newer request posted
        // meanwhile is kept.
        synchronized (TextInput.class) {
            if (pending == request) pending = null;
        }
        return request.result != null ? request.result.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * show() does nothing when a box is already up or nothing is pending, so calling this on each
     * new activity is harmless.
     */
    public static void screen(final GameActivity game) {
        screen = game;
        show();
    }

    /**
     * Calls for an activity that is no longer the current one are ignored. If the activity is not
     * finishing, the request stays pending, and the next screen() rebuilds the box with the saved
     * text.
     */
    public static void gone(final GameActivity game) {
        if (screen != game) return;
        screen = null;
        final Request request;
        synchronized (TextInput.class) { request = pending; }
        if (request == null) return;
        // Keep the typed text, but not the box
        if (request.dialog != null) {
            request.typed = ((EditText) request.dialog.findViewById(android.R.id.edit)).getText().toString();
            request.dialog.setOnDismissListener(null);
            // dismiss() does not fire the cancel listener, so taking the box down here does not
            // answer the request.
            request.dialog.dismiss();
            request.dialog = null;
        }
        if (game.isFinishing()) {
            Native.note("[RED] keyboard: the game's screen closed while its input box was up: the game gets a cancel");
            finish(request, null);
        }
    }

    private static void cancelRequest(final Request request, final DialogInterface dialog) {
        finish(request, null);
    }

    private static void runClick(Runnable runnable, View v) {
        runnable.run();
    }

    /** The OK step: text shorter than the minimum does nothing and leaves the box open. */
    static void ok(final EditText field, final int minimum, final Request request) {
        final Editable text = field.getText();
        if (chars(text) >= minimum) finish(request, text.toString());
    }

    /**
     * The field's editor action (EditorAction): the keyboard's Done action or an Enter key runs
     * ok; for key events only the press runs it, and returning true consumes the release too.
     */
    static boolean runOkOnDone(final TextInput$$ExternalSyntheticLambda2 ok,
            final android.widget.TextView v, final int action, final KeyEvent key) {
        if (action != EditorInfo.IME_ACTION_DONE && (key == null || key.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
        if (key == null || key.getAction() == KeyEvent.ACTION_DOWN) ok.run();
        return true;
    }

    /** The posted show step (CoverUi$$ExternalSyntheticLambda0 id 7). */
    static void showPending() {
        show();
    }

    /**
     * Builds and shows the dialog for the pending request on the current screen. The guards below
     * make repeated calls a no-op while a box is up or after the request is done.
     */
    private static void show() {
        final Request request;
        synchronized (TextInput.class) { request = pending; }
        final GameActivity screen = TextInput.screen;
        if (request == null || request.done || request.dialog != null) return;
        if (screen == null || screen.isFinishing() || screen.isDestroyed()) return;

        // With max set, the minimum cannot exceed it. For example, max 5 and min 8 give a minimum
        // of 5, and max 0 leaves min as given.
        final int minimum = request.max > 0 ? Math.min(request.min, request.max) : request.min;
        final EditText field = new EditText(screen);
        // This id lets gone() find the field through the dialog to save its text.
        field.setId(android.R.id.edit);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Enter means done, with no full-screen editor
        field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        if (request.max > 0) field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(request.max)});
        final String prefill = request.typed != null ? request.typed : request.initial;
        // Saved text wins over the initial text, and either is cut to max. For example, an initial
        // text of 10 characters with max 6 keeps its first 6.
        field.setText(request.max > 0 && prefill.length() > request.max ? prefill.substring(0, request.max) : prefill);
        // Places the cursor after the prefilled text.
        field.setSelection(field.getText().length());
        if (!request.guide.isEmpty()) field.setHint(request.guide);

        // Padding is given in dp and scaled by the screen density.
        final float d = screen.getResources().getDisplayMetrics().density;
        final FrameLayout holder = new FrameLayout(screen);
        holder.setPadding(Math.round(20 * d), Math.round(8 * d), Math.round(20 * d), 0);
        holder.addView(field);

        // The sub text, the guide and the minimum line are joined with newlines. For example, an
        // empty sub, guide "Name" and minimum 1 give "Name\nAt least 1 character."
        final StringBuilder message = new StringBuilder(request.sub);
        if (!request.guide.isEmpty()) message.append(message.length() > 0 ? "\n" : "").append(request.guide);
        if (minimum > 0) message.append(message.length() > 0 ? "\n" : "")
                .append("At least ").append(minimum).append(minimum == 1 ? " character." : " characters.");

        // The OK listener is null here because AlertDialog's own button handling would close the
        // box even when the text is too short. The real listener is attached once the box is
        // shown.
        final AlertDialog.Builder builder = new PadFocus.Builder(screen)
                .setTitle(!request.title.isEmpty() ? request.title : Tx.s(R.string.game_enter_text))
                .setView(holder)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(Tx.s(R.string.common_cancel), (dialog, which) -> finish(request, null))
                .setCancelable(true);
        if (message.length() > 0) builder.setMessage(message);

        final AlertDialog d_ = builder.create();
        // Outside taps do nothing, but the back key still cancels, through the cancel listener,
        // which answers null.
        d_.setCanceledOnTouchOutside(false);
        d_.setOnCancelListener(d2 -> cancelRequest(request, d2));

        // Text shorter than the minimum does nothing and leaves the box open.
        final Runnable ok = () -> {
            final Editable text = field.getText();
            if (chars(text) >= minimum) finish(request, text.toString());
        };
        // Dialog buttons exist only after show(), so the OK handler and its starting enabled state
        // are set here.
        d_.setOnShowListener(d1 -> {
            d_.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> runClick(ok, v));
            d_.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(field.getText()) >= minimum);
            field.requestFocus();
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // getButton can return null before the dialog is shown, so the check covers text
                // changes made before that.
                if (d_.getButton(AlertDialog.BUTTON_POSITIVE) != null) d_.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(s) >= minimum);
            }
        });
        field.setOnEditorActionListener((v, action, key) -> {
            // Accepts the keyboard's Done action or an Enter key. For key events only the press
            // runs ok, and returning true consumes the release too.
            if (action != EditorInfo.IME_ACTION_DONE && (key == null || key.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            if (key == null || key.getAction() == KeyEvent.ACTION_DOWN) ok.run();
            return true;
        });
        // Bring the keyboard up with the box
        if (d_.getWindow() != null) d_.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The dialog is stored before show(), so any nested call to show() sees it and returns.
        request.dialog = d_;
        d_.show();
    }

    /**
     * Takes the box down, drops the request from pending, then publishes the result and done under
     * the request's monitor and wakes the thread in ask(). A null result means cancel.
     */
    private static void finish(final Request request, final String result) {
        if (request.dialog != null) {
            request.dialog.setOnDismissListener(null);
            request.dialog.dismiss();
            request.dialog = null;
        }
        synchronized (TextInput.class) {
            if (pending == request) pending = null;
        }
        synchronized (request) {
            request.result = result;
            request.done = true;
            request.notifyAll();
        }
    }

    /**
     * Counts UTF-16 code units, as String.length does, so a character outside the basic plane
     * counts as two.
     */
    private static int chars(final CharSequence text) {
        return text.length();
    }

    /**
     * Null input becomes an empty string, which is what makes the isEmpty checks in show() work.
     */
    private static String utf8(final byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
