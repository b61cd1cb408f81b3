/*
 * Lets the user set a fixed date and time for the game in place of the device clock, or clear it
 * again. dialog offers the two choices; picking a date chains a date picker into a time picker,
 * checks the result with valid and stores it through Prefs.timeOverride, and then runs the
 * caller's after callback. label turns the stored value back into text for display.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class TimeOfDay {

    private TimeOfDay() {
    }

    public static void dialog(final Activity activity, final Runnable after) {
        final String[] options = new String[] {
                Tx.s(R.string.game_pick_a_date_and_time),
                Tx.s(R.string.game_the_phone_s_clock),
        };
        new AlertDialog.Builder(activity)
                .setTitle(Tx.s(R.string.common_time_of_day))
                .setItems(options, (d, which) -> {
                    // Choice 0 is the date picker. Any other choice clears the override right
                    // away.
                    if (which == 0) pickDate(activity, after);
                    else {
                        // Passing null clears the stored override. after then runs so the caller
                        // can refresh.
                        Prefs.timeOverride(activity, null);
                        after.run();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void pickDate(final Activity activity, final Runnable after) {
        // The pickers start from the current time unless a stored override parses.
        final Calendar when = Calendar.getInstance();
        final String existing = Prefs.timeOverride(activity);
        final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        // If the stored text fails to parse, the current time is kept.
        if (!existing.isEmpty()) {
            try {
                // Minute-precise values get the seconds added.
                when.setTime(parser.parse(existing.length() == 16 ? existing + ":00" : existing));
            } catch (final ParseException ignored) {
            }
        }
        // The month goes from Calendar straight into the picker and back, so it is 0-based in both
        // directions.
        new DatePickerDialog(activity, (v, y, m, d) -> {
            when.set(y, m, d);
            new TimePickerDialog(activity, (v2, hh, mm) -> {
                when.set(Calendar.HOUR_OF_DAY, hh);
                when.set(Calendar.MINUTE, mm);
                when.set(Calendar.SECOND, 0);
                // The stored form has minute precision, 16 characters with no seconds.
                final String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT)
                        .format(when.getTime());
                // A rejected value shows a toast, is not stored, and after is not run.
                if (!valid(ts)) {
                    Toast.makeText(activity, Tx.s(R.string.game_not_a_valid_date_time, ts), Toast.LENGTH_LONG).show();
                    return;
                }
                Prefs.timeOverride(activity, ts);
                after.run();
            }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
        }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static String label(final Context context) {
        final String t = Prefs.timeOverride(context);
        // An empty value means no override. Otherwise the T is shown as a space.
        return t.isEmpty() ? Tx.s(R.string.game_the_phone_s_clock) : t.replace('T', ' ');
    }

    // Strict check of the override format, with no lenient parsing.
    public static boolean valid(final String t) {
        // The pattern allows the 16-character minute form and the 19-character form with seconds.
        if (t == null || !t.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")) return false;
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, that lenient
        // parsing would roll over into the next year.
        f.setLenient(false);
        try {
            f.parse(t.length() == 16 ? t + ":00" : t);
            return true;
        } catch (final ParseException ignored) {
            return false;
        }
    }
}
