/*
 * Builds a slider over a list of named steps, as a bare view or inside a PadFocus dialog, on the
 * pattern of DrsSlider. title gives "Title: step name". view makes the slider with a low and a
 * high label under its ends, reports every title change through setTitle and only user moves
 * through onChange. dialog wraps that view, adds a CheckBox for the Settings default that dims
 * the slider, and on OK applies null (the game follows Settings) or the chosen index.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class StepSlider {
    private StepSlider() {}

    /** The text always holds ": ", which GameUpscaler relies on to swap the part before it. */
    static String title(String title, String[] names, int index) {
        return title + ": " + names[index];
    }

    static LinearLayout view(Context ctx, String title, String[] names, int index, String low, String high,
                             Consumer<String> setTitle, IntConsumer onChange) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        setTitle.accept(title(title, names, index));
        SeekBar seek = new SeekBar(ctx);
        seek.setMax(names.length - 1);
        // Set before the listener, so the starting value reports nothing.
        seek.setProgress(index);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                setTitle.accept(title(title, names, p));
                if (fromUser) onChange.accept(p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(seek);
        LinearLayout ends = Ui.row(ctx);
        TextView lo = Ui.small(ctx, low);
        TextView hi = Ui.small(ctx, high);
        hi.setGravity(Gravity.END);
        ends.addView(lo, Ui.weight());
        ends.addView(hi, Ui.weight());
        col.addView(ends, Ui.fill());
        return col;
    }

    /**
     * The box starts ticked when the game has no own value (own false); moving the slider unticks
     * it, since a move picks a value for this game. OK passes null while the box is ticked, else
     * the last index, then runs after; Cancel changes nothing.
     */
    static void dialog(Context ctx, String title, String subtitle, String[] names, int index, String low, String high,
                       String defaultName, boolean own, Consumer<Integer> onApply, Runnable after) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20);
        column.setPadding(pad, pad / 2, pad, 0);
        int[] selected = {index};
        TextView heading = Ui.text(ctx, "", 15, R.color.bn_text, 700);
        CheckBox settings = new CheckBox(ctx);
        settings.setText(Tx.s(R.string.game_default_settings_value, defaultName));
        settings.setChecked(!own);
        LinearLayout slider = view(ctx, title, names, index, low, high, heading::setText, value -> {
            selected[0] = value;
            settings.setChecked(false);
        });
        slider.setAlpha(own ? 1f : 0.4f);
        settings.setOnCheckedChangeListener((b, on) -> slider.setAlpha(on ? 0.4f : 1f));
        column.addView(settings);
        column.addView(heading);
        column.addView(slider);
        new PadFocus.Builder(ctx)
                .setTitle(title + subtitle)
                .setView(column)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    onApply.accept(settings.isChecked() ? null : selected[0]);
                    after.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
