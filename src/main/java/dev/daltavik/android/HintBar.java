/*
 * A horizontal strip of key hints on a rounded, mostly opaque card-colored background, kept out of
 * focus, clicks and accessibility. set rebuilds every child from scratch on each call, so callers
 * pass the full list every time. hasPad separately reports whether any connected input device is a
 * gamepad.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One thin line of hints: each key shows as a pill, its hint as plain text after it, all on
 * one line. GONE until {@link #set} is given its first pair; {@code set()} with nothing in it
 * goes GONE again.
 */
final class HintBar extends LinearLayout {
    public HintBar(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Info, not action: nothing here is focused, clickable or announced
        setFocusable(false); setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // p is Ui.dp of 1, and every size below is a multiple of it; for example, the bar gets 12
        // * p of horizontal and 6 * p of vertical padding.
        int p = Ui.dp(c, 1);
        setPadding(12 * p, 6 * p, 12 * p, 6 * p);
        /* The card color's rgb at ~85% alpha. */
        setBackground(Ui.round(0xd8000000 | (Ui.col(c, R.color.bn_card) & 0x00ffffff),
                Ui.dp(c, 999), 0, 0));
        // Starts hidden, so an empty bar takes no room until set gives it content.
        setVisibility(GONE);
    }

    /** "Is an actual pad plugged in" — only devices reporting SOURCE_GAMEPAD count, so
     *  keyboards and mice don't. */
    public static boolean hasPad(android.content.Context c) {
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            // Requires every SOURCE_GAMEPAD bit, not just some overlap, so a device whose source
            // mask only shares some of those bits does not count.
            if (d != null && (d.getSources() & android.view.InputDevice.SOURCE_GAMEPAD)
                    == android.view.InputDevice.SOURCE_GAMEPAD) return true;
        }
        return false;
    }

    /** {@code {keyLabel, text}} per hint; a null keyLabel draws no pill. */
    public void set(String[]... pairs) {
        // Old children go first, so repeated calls replace the hints rather than add to them.
        removeAllViews();
        if (pairs.length == 0) { setVisibility(GONE); return; }
        Context c = getContext();
        int p = Ui.dp(c, 1);
        for (int i = 0; i < pairs.length; i++) {
            String key = pairs[i][0], hint = pairs[i][1];
            if (key != null) {
                TextView pill = Ui.text(c, key, 11, R.color.bn_on_banana, 800);
                pill.setGravity(Gravity.CENTER);
                pill.setIncludeFontPadding(false);
                pill.setBackground(Ui.round(Ui.col(c, R.color.bn_banana), Ui.dp(c, 999), 0, 0));
                LinearLayout.LayoutParams pp = new LayoutParams(LayoutParams.WRAP_CONTENT, 20 * p);
                // Height and minimum width are both 20 * p, so a one-character key gets a 20 by 20
                // pill while longer labels grow wider.
                pill.setMinWidth(20 * p); pill.setPadding(5 * p, 0, 5 * p, 0);   // square-ish for one glyph ("A")
                addView(pill, pp);
            }
            TextView t = Ui.text(c, hint, 12, R.color.bn_text_2, 600);
            t.setMaxLines(1); t.setEllipsize(android.text.TextUtils.TruncateAt.END);   // truncates the hint, never the key
            LinearLayout.LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 5 * p separates the hint from its pill; with no pill, the text starts flush.
            tp.setMarginStart(key != null ? 5 * p : 0);
            /* 14 dp gap after every item but the last. */
            if (i < pairs.length - 1) tp.setMarginEnd(14 * p);
            // With three pairs, items 0 and 1 get the end gap and item 2 ends flush against the
            // bar's padding.
            addView(t, tp);
        }
        setVisibility(VISIBLE);
    }
}
