package dev.daltavik.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A settings row with a switch, built as the settings page builds it. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @Test
    public void switchRowWritesItsPreference() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.testerRows(a, false);
        Ui.Setting row = new Ui.Setting(a, "\uD83E\uDDEA", "Tester rows", null)
                .toggle(a, Prefs.testerRows(a), c -> Prefs.testerRows(a, c))
                .says("on", "off");
        // A tap anywhere on the row flips its switch, and the change is stored at once.
        row.view.performClick();
        assertTrue(Prefs.testerRows(a));
        assertTrue(row.value.getText().toString().equals("on"));
        row.toggle.performClick();
        assertFalse(Prefs.testerRows(a));
    }
}
