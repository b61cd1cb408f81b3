/*
 * Builds a dynamic-resolution picker whose SeekBar runs in the reverse order of the Prefs.DRS
 * indices, so pos converts both ways between the two. view makes the bare slider, reports every
 * title change through setTitle and reports only user moves through onChange. dialog wraps that
 * view in a PadFocus dialog, keeps the last chosen index, and can add a CheckBox that dims the
 * slider and makes OK apply null instead of an index.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The dynamic-resolution slider, as a dialog or as a bare view.
 */
final class DrsSlider {
    private DrsSlider() {}

    /**
     * On OK, onApply receives null when the override box exists and is ticked, otherwise the last
     * index the user chose; onDismiss runs only from the OK handler, and Cancel has no listener.
     */
    public static void dialog(Context ctx, String gameName, int drs, String toggleText,
                       boolean toggleDefaultOn, Consumer<Integer> onApply,
                       Runnable onDismiss) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20.0F);
        column.setPadding(pad, pad / 2, pad, 0);

        // These one-element arrays let the lambdas below write the choice and reach the dialog,
        // which is built only after view has returned.
        int[] selected = new int[] {drs};
        AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout slider = view(ctx, drs,
            title -> {
                // view calls setTitle at once, while dialog[0] is still null, so that first call
                // is dropped and the builder sets the first title itself.
                if (dialog[0] != null) dialog[0].setTitle(title + gameName);
            },
            value -> selected[0] = value);

        CheckBox override = null;
        if (toggleText != null) {
            override = new CheckBox(ctx);
            override.setText(toggleText);
            // The box is ticked when the toggle defaults off, and a ticked box dims the slider to
            // 0.4, which matches the starting alpha on the next line.
            override.setChecked(!toggleDefaultOn);
            slider.setAlpha(toggleDefaultOn ? 1f : 0.4f);
            override.setOnCheckedChangeListener((button, overridden) ->
                slider.setAlpha(overridden ? 0.4f : 1f));
            column.addView(override);
        }
        column.addView(slider);

        CheckBox finalOverride = override;
        dialog[0] = new PadFocus.Builder(ctx)
            .setTitle(title(drs) + gameName)
            .setView(column)
            .setPositiveButton(android.R.string.ok, (d, which) -> {
                onApply.accept(finalOverride != null && finalOverride.isChecked()
                    ? null : selected[0]);
                onDismiss.run();
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null)
            .show();
    }

    /**
     * Mirrors an index onto a SeekBar position and is its own inverse: with five DRS entries,
     * index 0 maps to 4 and position 4 maps back to 0.
     */
    private static int pos(int drs) {
        return Prefs.DRS.length - 1 - drs;
    }

    /**
     * Index 0 takes the native title string and every other index takes the to-100 string, both
     * filled with the matching DRS_NAMES entry.
     */
    public static String title(int drs) {
        return drs == 0
            ? Tx.s(R.string.game_drs_title_native, Prefs.DRS_NAMES[drs])
            : Tx.s(R.string.game_drs_title_to_100, Prefs.DRS_NAMES[drs]);
    }

    /** The bare slider + its title. */
    public static LinearLayout view(Context ctx, int drs, Consumer<String> setTitle,
                             IntConsumer onChange) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        setTitle.accept(title(drs));
        SeekBar seek = new SeekBar(ctx);
        seek.setMax(Prefs.DRS.length - 1);
        // The progress is set before the listener is attached, so the starting value fires neither
        // setTitle nor onChange.
        seek.setProgress(pos(drs));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                int value = pos(p);
                setTitle.accept(title(value));
                // Progress set from code still updates the title, but only a drag by the user
                // changes the stored choice.
                if (fromUser) onChange.accept(value);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(seek);
        return col;
    }
}
