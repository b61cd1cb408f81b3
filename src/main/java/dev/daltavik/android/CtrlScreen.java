/*
 * Keeps a full-screen list over the current GameActivity for as long as the native controller
 * request stays open. changed, screen and gone update two shared static values, the current screen
 * and the open flag, and then call sync, which builds the list or removes it. Once the list is
 * built, TICK reads Native.ctrlState every 100 ms on the main looper and repaints the hint, the
 * buttons and one card per slot line. TICK keeps rescheduling itself until hide drops its pending
 * callback.
 */
package dev.daltavik.android;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

// The controller applet, drawn over the game's own screen while the native side has a
// request open. The list polls the native state and sends its buttons' presses back
// through Native.ctrlButton.
final class CtrlScreen {
    /**
     * The activity the list hangs on. It is set by screen and cleared by gone, and it is checked
     * for null before cards are built, because each card needs it as a Context.
     */
    private static GameActivity screen;
    /**
     * changed writes this flag and then posts sync to the main looper, so volatile lets reads
     * there see the latest value. It is true only while the last known native state began with
     * "open".
     */
    private static volatile boolean open;
    /**
     * The display density, refreshed in show before any view is sized; button, card and
     * layoutParams all multiply by it.
     */
    private static float dp;

    private static View view;            // the open list (null while closed)
    /**
     * Holds one card per slot line, and fill reaches each card by its position in slot order.
     */
    private static LinearLayout cards;
    private static TextView hint;
    private static Button ok;
    private static Button touchJoin;     // the on-screen controls join, while it is offered

    /**
     * Every view change and every tick runs through this main-looper handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // the list syncs with the applet while open: it looks up every 100 ms
    // (rebuilt only when the count changes)
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            // A tick still pending after hide finds view null and stops without rescheduling,
            // which ends the loop.
            if (view == null) return;
            String[] lines = state().split("\n");
            // While the native state is not open, for example "closed", nothing is repainted but
            // polling goes on.
            if (lines.length == 0 || !lines[0].startsWith("open")) {
                UI.postDelayed(this, 100);
                return;
            }
            String[] head = lines[0].split("\t", -1);
            // The header fields after "open" are tab-separated. num turns a missing or non-numeric
            // field into 0, so held and ready default to false. Field 3 is not read here.
            int min = num(head, 1), count = num(head, 2);
            boolean held = num(head, 4) != 0, ready = num(head, 5) != 0;
            // For count 1 the hint uses the one-player string. For min 2 and count 4 it shows the
            // range "2–4". For min 1 and count 4, or min 4 and count 4, it shows just "4".
            hint.setText(Tx.s(R.string.game_press_lr_hint,
                    count == 1 ? Tx.s(R.string.game_1_player)
                            : Tx.s(R.string.game_n_players,
                                    min > 1 && min != count ? min + "\u2013" + count : String.valueOf(count))));
            // OK can be pressed only while the native side reports the held flag; otherwise it is
            // dimmed to 40% alpha.
            ok.setEnabled(held);
            ok.setAlpha(held ? 1f : 0.4f);
            // The touch join button shows only when the applet reports ready and the current
            // screen has no gamepad connected.
            boolean wantJoin = ready && screen != null && !screen.gamepadConnected();
            touchJoin.setVisibility(wantJoin ? View.VISIBLE : View.GONE);
            // the cards rebuild when the slot count changes
            if (screen != null && cards.getChildCount() != lines.length - 1) {
                cards.removeAllViews();
                for (int i = 1; i < lines.length; i++) cards.addView(card(screen));
            }
            // Bounding the loop by the child count keeps fill inside the cards that exist when the
            // rebuild was skipped.
            for (int i = 1; i < lines.length && i - 1 < cards.getChildCount(); i++)
                fill((LinearLayout) cards.getChildAt(i - 1), lines[i].split("\t", -1));
            UI.postDelayed(this, 100);
        }
    };

    private CtrlScreen() {}

    // the native applet state, "closed" when there is none
    private static String state() {
        // A null native result counts as no applet at all.
        byte[] st = Native.ctrlState();
        return st == null ? "closed" : new String(st, StandardCharsets.UTF_8);
    }

    // the native side reports the applet opening or closing
    public static void changed(boolean open) {
        // sync touches views, so it is posted to the main looper instead of being run here.
        CtrlScreen.open = open;
        UI.post(CtrlScreen::sync);
    }

    // a screen came to the front: the list follows it
    public static void screen(GameActivity activity) {
        // A list still hanging on another screen is taken down so it can be built on this one.
        if (screen != activity) hide();
        screen = activity;
        // The open flag is read again from the native state for the new screen, instead of relying
        // on the last changed report.
        open = state().startsWith("open");
        sync();
    }

    // a screen is going away: the list goes, and an open request is answered like a
    // cancel press when the screen is finishing. Only the screen holding the list may do that
    public static void gone(GameActivity s) {
        // A late gone from a screen that has already handed the list to another screen is ignored.
        if (screen != s) return;
        hide();
        screen = null;
        // Only a finishing screen answers with a cancel. A screen that is merely stopped leaves
        // the request open, so the list can come back on the next screen call.
        if (open && s.isFinishing()) {
            Native.note("[RED] controller applet: the game's screen closed while it was up: the game gets a cancel");
            Native.ctrlButton(0);
        }
    }

    // Back cancels an open applet
    public static boolean back() {
        // Returns whether Back was used up here; when nothing is open, the caller keeps its usual
        // handling.
        if (!open) return false;
        Native.ctrlButton(0);
        return true;
    }

    /** The posted sync step (CoverUi$$ExternalSyntheticLambda0 id 1). */
    static void runSync() {
        sync();
    }

    private static void sync() {
        // A closed applet or an unusable screen hides the list, and hide does nothing when no list
        // is shown.
        if (!open || screen == null || screen.isFinishing() || screen.isDestroyed()) {
            hide();
            return;
        }
        // A list that is already shown is left alone, so repeated syncs neither stack views nor
        // start a second tick loop.
        if (view == null) show(screen); // the tick paints right away
    }

    private static void show(GameActivity screen) {
        // dp must be set before the helpers below, because they all size views by it.
        dp = screen.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(screen);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER);
        list.setBackgroundColor(0xE0101418);
        // Being clickable, the backdrop takes touches itself, so they do not reach the game view
        // underneath. Being not focusable, it leaves key focus where it was.
        list.setClickable(true);
        list.setFocusable(false);
        int pad = Math.round(24 * dp);
        list.setPadding(pad, pad, pad, pad);

        TextView title = text(screen, Tx.s(R.string.game_controllers), 24, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        list.addView(title);
        hint = text(screen, "", 15, 0xFFB8C4CC);
        list.addView(hint, layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        // one card per slot
        cards = new LinearLayout(screen);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        cards.setGravity(Gravity.CENTER);
        list.addView(cards, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));

        LinearLayout buttons = new LinearLayout(screen);
        buttons.setGravity(Gravity.CENTER);
        // The button codes sent to the native side are 0 for cancel, 2 for joining with on-screen
        // controls and 1 for OK; back and gone reuse 0.
        Button notNow = button(screen, Tx.s(R.string.game_cancel_b), v -> Native.ctrlButton(0));
        touchJoin = button(screen, Tx.s(R.string.game_join_with_on_screen_controls), v -> Native.ctrlButton(2));
        ok = button(screen, Tx.s(R.string.game_ok_a), v -> Native.ctrlButton(1));
        buttons.addView(notNow);
        buttons.addView(touchJoin);
        buttons.addView(ok);
        list.addView(buttons, layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 20));

        // the list goes just under the panel view, or on top when there is none
        ViewGroup root = screen.rootView();
        // indexOfChild gives -1 when the panel view is not a direct child of root, and then the
        // list is appended last and drawn on top. Otherwise, inserting at the panel's index draws
        // the list just beneath it.
        int panelAt = root.indexOfChild(screen.panelView());
        root.addView(list, panelAt < 0 ? root.getChildCount() : panelAt,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        view = list;
        // The first tick paints at once and schedules every later tick.
        TICK.run();
    }

    private static void hide() {
        if (view == null) return;
        // Dropping the pending tick stops the poll loop before the view reference is cleared.
        UI.removeCallbacks(TICK);
        // The list is detached only when its parent is a FrameLayout. view is cleared either way,
        // so the next show builds a new list.
        if (view.getParent() instanceof FrameLayout) ((FrameLayout) view.getParent()).removeView(view);
        view = null;
    }

    private static TextView text(GameActivity screen, String text, int sp, int color) {
        TextView t = new TextView(screen);
        t.setText(text);
        // setTextSize with one argument takes scaled pixels.
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static int num(String[] fields, int at) {
        try {
            // Whitespace is trimmed first, and a missing or unparsable field reads as 0.
            return at < fields.length ? Integer.parseInt(fields[at].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Button button(GameActivity screen, String text, View.OnClickListener click) {
        Button b = new Button(screen);
        b.setText(text);
        b.setAllCaps(false);
        // Kept unfocusable like the list itself, so showing the buttons does not move key focus.
        b.setFocusable(false);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Math.round(8 * dp), 0, Math.round(8 * dp), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private static LinearLayout.LayoutParams layoutParams(int w, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(topDp * dp);
        return lp;
    }

    /**
     * Each card holds exactly three TextViews, in the fixed order that fill reads by index 0, 1
     * and 2, at a fixed size of 150 by 130 dp.
     */
    private static LinearLayout card(GameActivity screen) {
        LinearLayout c = new LinearLayout(screen);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(12 * dp);
        c.setPadding(pad, pad, pad, pad);
        c.addView(text(screen, "", 18, 0xFFFFFFFF));      // "Player N"
        c.addView(text(screen, "", 14, 0xFFFFFFFF));      // the bound pad's name, or the "press L/R"
        c.addView(text(screen, "", 12, 0xFFB8C4CC));      // the slot's detail line
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(150 * dp), Math.round(130 * dp));
        lp.setMargins(Math.round(6 * dp), 0, Math.round(6 * dp), 0);
        c.setLayoutParams(lp);
        return c;
    }

    // fills a slot card from its line: player number, "-1" when the slot is free,
    // pad name, color as 8 hex digits or "-", detail line
    private static void fill(LinearLayout card, String[] fields) {
        // A line with fewer than five fields leaves the card as it was.
        if (fields.length < 5) return;
        boolean open = "-1".equals(fields[1]);
        int color;
        // A value of "-", or anything that is not exactly 8 characters long, falls back to the
        // dark default plate color.
        if ("-".equals(fields[3]) || fields[3].length() != 8) color = 0xFF2E3A44;
        else {
            // For "FF8800FF" the parse gives 0xFF8800FF, the shift leaves 0xFF8800, and the or
            // makes 0xFFFF8800. An unparsable string falls back to the default color.
            try {
                // the low byte of the 8 hex digits is dropped, the rest drawn opaque
                color = (int) (Long.parseLong(fields[3], 16) >>> 8 | 0xFF000000);
            } catch (NumberFormatException e) {
                color = 0xFF2E3A44;
            }
        }
        android.graphics.drawable.GradientDrawable plate
                = new android.graphics.drawable.GradientDrawable();
        plate.setCornerRadius(10 * dp);
        // A free slot gets a transparent plate with a grey outline, while a taken slot is filled
        // and outlined in its own color.
        plate.setColor(open ? 0x00000000 : color);
        plate.setStroke(Math.round(2 * dp), open ? 0xFF55626C : color);
        card.setBackground(plate);
        ((TextView) card.getChildAt(0)).setText(Tx.s(R.string.game_player_n, fields[0]));
        ((TextView) card.getChildAt(1)).setText(open ? Tx.s(R.string.game_press_l_r) : fields[2]);
        ((TextView) card.getChildAt(1)).setAlpha(open ? 0.6f : 1f);
        ((TextView) card.getChildAt(2)).setText(fields[4]);
    }
}
