/*
 * Draws the on-screen game controls over the view, lays them out for the current view size and
 * hands that layout, the picture rectangle and every touch to the native side. Each layout builds
 * the automatic positions, pushes overlapping controls apart, applies the editor's per-group
 * offsets and scales, drops hidden controls, and packs the result for Native.touchControlsSet. The
 * native side reports pressed buttons and stick values back through poll(), which the drawing
 * reads. An editor mode reuses the same layout but keeps hidden controls and takes all touches
 * itself. Its changes are saved under keys suffixed with a screen-size profile, so each rounded
 * screen size has its own layout. Static helpers read and write the shared and per-game look and
 * mode settings in the "touch_controls" preferences, and build the settings rows.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/** The on-screen controls drawn over the game, with a show / hide button in the top centre and an
 *  editor that moves, scales and hides groups of controls per screen size. */
final class TouchControls extends View {
    /**
     * The index into this array is the mode value, so it lines up with MODE_AUTO, MODE_ON and
     * MODE_OFF. The readers below treat any stored value outside its range as invalid.
     */
    static final String[] MODE_NAMES = {"Auto", "On", "Off"};

    static final int MODE_AUTO = 0;
    static final int MODE_ON = 1;
    static final int MODE_OFF = 2;

    /**
     * Control kinds kept in kind[]. They are sent to the native side as floats in the packed
     * layout.
     */
    private static final int BUTTON = 0;
    private static final int STICK = 1;
    private static final int DPAD = 2;

    /** The groups the editor moves and scales together. */
    private static final String[] GROUP_NAME =
            {"left stick", "D-pad", "A B X Y", "right stick", "ZL L \u2212", "ZR R +"};

    /**
     * Must match GROUP_NAME's length and the range groupOf returns. The value GROUPS itself is
     * also used by dragG to mean the picture rather than a group.
     */
    private static final int GROUPS = 6;

    /** The button bits sent to the native side. */
    private static final long A = 1;
    /**
     * Each button is a single bit, and its bit index is its position in KEY_NAMES. controlKey uses
     * that to name a button: X = 4 is bit 2, which gives "x".
     */
    private static final long B = 2;
    private static final long X = 4;
    private static final long Y = 8;
    private static final long L3 = 1L << 4;
    private static final long R3 = 1L << 5;
    private static final long L = 1L << 6;
    private static final long R_SHOULDER = 1L << 7;
    private static final long ZL = 1L << 8;
    private static final long ZR = 1L << 9;
    private static final long PLUS = 1L << 10;
    private static final long MINUS = 1L << 11;
    /**
     * The four directions. The D-pad control carries all four bits at once, and drawDpad lights
     * each arm by testing its own bit.
     */
    private static final long LEFT = 1L << 12;
    private static final long UP = 1L << 13;
    private static final long RIGHT = 1L << 14;
    private static final long DOWN = 1L << 15;

    /**
     * Shared mode key. A game's own mode is stored under Prefs.gameKey(MODE, game).
     */
    private static final String MODE = "mode";

    /** The editor tools in their row. Top, centre and bottom place the picture in the free space. */
    private static final String[] TOOL = {"Top", "Centre", "Bottom", "Reset", "Done"};

    /**
     * Round controls are hit-tested and drawn as circles. Shoulder controls are rectangles 2r wide
     * and 1.24r high.
     */
    private static final int SHAPE_ROUND = 0;
    private static final int SHAPE_SHOULDER = 1;

    /**
     * Capacity of the parallel control arrays. The layout adds fifteen controls; add refuses any
     * past this number.
     */
    private static final int MAX = 24;

    private static final String PREF_SHOWN = "shown";
    private static final String PREF_HAPTICS = "haptics";
    private static final String PREF_OPACITY = "opacity";
    private static final String PREF_SCALE = "scale";

    /** The settings a game can have its own value of. */
    static final String[] LOOK_KEYS = {
            PREF_OPACITY, PREF_SCALE, PREF_HAPTICS, "log", "button"};

    /** Key names of the button bits, in bit order. */
    private static final String[] KEY_NAMES = {
            "a", "b", "x", "y", "l3", "r3", "l", "r", "zl", "zr", "plus", "minus",
            "left", "up", "right", "down"};

    /** The controls: kind, button bits or stick, shape, centre and radius in pixels. */
    private final int[] kind = new int[MAX];
    private final int[] stick = new int[MAX];
    private final int[] shape = new int[MAX];
    private final long[] buttons = new long[MAX];
    private final float[] cx = new float[MAX];
    private final float[] cy = new float[MAX];
    private final float[] radius = new float[MAX];
    private final String[] label = new String[MAX];
    private final boolean[] hid = new boolean[MAX];
    /**
     * Number of filled slots in the arrays above. Entries at count and beyond are stale and never
     * read.
     */
    private int count;

    /**
     * When false, no touch, layout or enable call reaches the native side. The layout result is
     * then -1, so available stays false and nothing is drawn.
     */
    private final boolean input;
    private final String game;
    /**
     * The user's show / hide choice, saved under PREF_SHOWN. It only matters while the show / hide
     * button is on.
     */
    private boolean shown = true;
    private boolean haptics;
    private float opacity;
    private float scale;
    /**
     * Whether the show / hide button is drawn and hit-tested. When it is off, active() ignores
     * shown.
     */
    private boolean button = true;

    Consumer<Boolean> onSwitch;
    /**
     * Last visibility reported to onSwitch. It starts true, so the first call only fires when the
     * mode alone would hide the controls.
     */
    private boolean told = true;

    Runnable openSettings;

    Runnable onEditStart;
    Runnable onEditEnd;

    private int mode = MODE_AUTO;
    private boolean gamepad;
    /**
     * While set, nothing is drawn and every touch is forwarded to the game unchanged.
     */
    private boolean clean;
    /**
     * Set by layout when the native side accepted every control. Drawing and the toggle hit test
     * need it.
     */
    private boolean available;
    /** Pressed now and at the last poll: one vibration per press, not per redraw. */
    private final long[] pressed = new long[MAX];
    /**
     * Bits pressed at the previous poll, compared with pressed to find new presses.
     */
    private final long[] prev = new long[MAX];
    /**
     * Two sticks as x, y pairs: stick s reads from indices s * 2 and s * 2 + 1.
     */
    private final float[] sticks = new float[4];
    /**
     * Set by the long-press runnable, so the finger's later up does not also toggle the controls.
     */
    private boolean toggleLong;
    /** Pointer on the show / hide button: its moves and its up are not sent to the game. */
    private int toggleId = -1;
    /**
     * Posted 600 ms after a press on the show / hide button. Lifting or cancelling that press
     * first removes it.
     */
    private final Runnable longPress = () -> {
        toggleLong = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        settings();
    };
    /**
     * Centre and radius of the show / hide button, set by each layout.
     */
    private float toggleX, toggleY, toggleR;

    private boolean editing;
    /** Per group: the editor's offset in units and its scale. */
    private final float[] gdx = new float[GROUPS];
    private final float[] gdy = new float[GROUPS];
    /**
     * Group scales. The pinch keeps them between 0.5 and 2, and 1 means no change.
     */
    private final float[] gsc = new float[GROUPS];
    /** Where the picture stands, as a fraction of the free space on each axis. */
    private float placeX = .5f;
    private float placeY = .5f;
    /**
     * Picture size as normalised by PictureFit.size. setPicture compares against it to skip
     * needless layouts.
     */
    private int pictureSize = 100;
    private float aspect = 16f / 9f;
    private boolean stretch;
    /** The picture's rectangle as fractions of the view. */
    private float picX, picY;
    /**
     * Before the first layout, the picture covers the whole view.
     */
    private float picW = 1, picH = 1;
    /** The screen size the layout is saved for; null before the first layout. */
    private String prof;
    /** The bounds of each group as last laid out, null for an empty group. */
    private final RectF[] gbox = new RectF[GROUPS];
    /** What the editor holds: a group, GROUPS for the picture, or -1; and the finger holding it. */
    private int dragG = -1;
    /**
     * Pointer id of the finger holding dragG; -1 when none.
     */
    private int dragId = -1;
    /**
     * Last position of the holding finger. Each move adds only the delta since this point.
     */
    private float lastX, lastY;
    /** A second finger scaling the held group. */
    private int pinchId = -1;
    private float pinchD0;
    /**
     * Finger distance and group scale at the moment the pinch began. Later distances are scaled
     * relative to them.
     */
    private float pinchS0;
    /** Whether the finger has moved far enough not to count as a tap. */
    private boolean moved;
    /**
     * Where the holding finger went down, used for the tap threshold.
     */
    private float downX, downY;
    /** The control under the first finger, hidden or shown again if the press stays a tap. */
    private int tapI = -1;
    /** The tool buttons' rectangles, filled when the editor is drawn. */
    private final RectF[] tool = new RectF[TOOL.length];
    /**
     * Keys of the controls hidden on this screen size. A LinkedHashSet keeps insertion order for
     * TouchHidden.encode.
     */
    private Set<String> hidden = new LinkedHashSet<>();

    /**
     * Shared paints, recoloured for every shape. onDraw sets the stroke width before any drawing.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Scratch rectangle reused by every drawing step to avoid allocations.
     */
    private final RectF rect = new RectF();

    /** Lowers the opacity of hidden controls while the editor draws them. */
    private float dim = 1;

    /**
     * Reads the game's look settings once. After this, the rows in controlRows change the fields
     * directly and save them.
     */
    public TouchControls(Context context, boolean mobile) {
        super(context);
        input = mobile;

        game = Prefs.gameOf(context);
        opacity = opacity(context, game);
        scale = scale(context, game);
        haptics = haptics(context, game);
        shown = prefs().getBoolean(PREF_SHOWN, true);

        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    /**
     * The preferences file that holds every setting of this class.
     */
    private static SharedPreferences file(Context c) {
        return Prefs.open(c, "touch_controls");
    }

    /**
     * Game o's vibration setting, with a default of true.
     */
    public static boolean haptics(Context c, String o) {
        return OwnSetting.bool(store(c), PREF_HAPTICS, o, true);
    }

    public static float opacity(Context c, String o) {
        return OwnSetting.real(store(c), PREF_OPACITY, o, 0.6f);
    }

    public static boolean ownLook(Context c, String game) {
        return OwnSetting.own(store(c), LOOK_KEYS, game);
    }

    /**
     * True when a per-game mode key is stored; mode(c, o, null) removes it.
     */
    public static boolean ownMode(Context c, String game) {
        return Prefs.open(c, "touch_controls").contains(Prefs.gameKey(MODE, game));
    }

    /**
     * A stored value outside 0..2, such as 5, reads as Auto.
     */
    public static int mode(Context c) {
        int v = Prefs.open(c, "touch_controls").getInt(MODE, MODE_AUTO);
        return v >= 0 && v < MODE_NAMES.length ? v : MODE_AUTO;
    }

    /**
     * Stores without a range check; the readers validate the value.
     */
    public static void mode(Context c, int v) {
        Prefs.open(c, "touch_controls").edit().putInt(MODE, v).commit();
    }

    /** A game's own mode, or the shared one. */
    public static int mode(Context c, String game) {
        // A game with no mode of its own inherits the shared one, and an invalid stored value also
        // falls back to the shared one.
        int v = Prefs.open(c, "touch_controls").getInt(Prefs.gameKey(MODE, game), mode(c));
        return v >= 0 && v < MODE_NAMES.length ? v : mode(c);
    }

    /**
     * Writes all three look values for the game in a single commit.
     */
    public static void look(Context c, String game, float opacity, float scale, boolean haptics) {
        file(c).edit().putFloat(lookKey(PREF_OPACITY, game), opacity).putFloat(lookKey(PREF_SCALE, game), scale)
                .putBoolean(lookKey(PREF_HAPTICS, game), haptics).commit();
    }

    public static void lookBool(Context c, String game, String key, boolean v) {
        file(c).edit().putBoolean(lookKey(key, game), v).commit();
    }

    /**
     * Removes the game's own look keys, so later reads fall back to the shared values.
     */
    public static void lookDefault(Context c, String game) {
        Prefs.remove(file(c), OwnSetting.ownKeys(LOOK_KEYS, game));
    }

    private static String lookKey(String k, String game) {
        return OwnSetting.key(k, game);
    }

    /**
     * Game o's control size, with a default of 1.0.
     */
    public static float scale(Context c, String o) {
        return OwnSetting.real(store(c), PREF_SCALE, o, 1.0f);
    }

    public static boolean showLog(Context c, String o) {
        return OwnSetting.bool(store(c), "log", o, false);
    }

    /**
     * Reads only the shared key. The two-argument form reads through OwnSetting for a game.
     */
    public static boolean toggleButton(Context c) {
        return Prefs.open(c, "touch_controls").getBoolean("button", true);
    }

    public static boolean toggleButton(Context c, String o) {
        return OwnSetting.bool(store(c), "button", o, true);
    }

    /** Sets a game's own mode; null goes back to the shared one. */
    public static void mode(Context c, String o, Integer v) {
        // A null value removes the game's key so that mode(c, game) falls back to the shared mode.
        SharedPreferences.Editor e = Prefs.open(c, "touch_controls").edit();
        String k = Prefs.gameKey(MODE, o);
        if (v == null) {
            e.remove(k);
        } else {
            e.putInt(k, v);
        }
        e.commit();
    }

    public static void toggleButton(Context c, boolean v) {
        Prefs.open(c, "touch_controls").edit().putBoolean("button", v).commit();
    }

    /** The settings rows for a game's look, or the shared one when game is null. */
    public static void lookRows(Context c, LinearLayout host, String game) {
        // Both sliders run 0..90 and are offset when read: opacity = progress + 10 percent, size =
        // progress + 60 percent. For example, opacity 0.6 sets progress 50, and scale 1.0 sets
        // progress 40.
        TextView clabel = new TextView(c);
        TextView dlabel = new TextView(c);
        SeekBar colour = new SeekBar(c);
        SeekBar size = new SeekBar(c);
        CheckBox hap = new CheckBox(c);
        CheckBox showLog = new CheckBox(c);
        CheckBox showButton = new CheckBox(c);
        colour.setMax(90);
        colour.setProgress(Math.round(opacity(c, game) * 100) - 10);
        size.setMax(90);
        size.setProgress(Math.round(scale(c, game) * 100) - 60);
        colour.setKeyProgressIncrement(5);
        size.setKeyProgressIncrement(5);
        hap.setText(Tx.s(R.string.game_vibrate_on_press));
        hap.setChecked(haptics(c, game));
        showLog.setText(Tx.s(R.string.game_show_the_log_over_the));
        showLog.setChecked(showLog(c, game));
        showButton.setText(Tx.s(R.string.game_show_hide_button_top_centre));
        showButton.setChecked(toggleButton(c, game));
        Runnable labels = () -> {
            clabel.setText(Tx.s(R.string.game_opacity_pct, colour.getProgress() + 10));
            dlabel.setText(Tx.s(R.string.game_size_percent, size.getProgress() + 60));
        };
        labels.run();
        Runnable save = () -> saveLook(c, game, colour, size, hap);
        SeekBar.OnSeekBarChangeListener onSlide = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int p, boolean fromUser) {
                labels.run();
                // Only user drags save. The setProgress calls during construction do not write the
                // values back.
                if (fromUser) {
                    save.run();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        };
        colour.setOnSeekBarChangeListener(onSlide);
        size.setOnSeekBarChangeListener(onSlide);
        // Any vibration change saves all three look values through saveLook.
        hap.setOnCheckedChangeListener((v, b) -> runOnCheck(save, v, b));
        showLog.setOnCheckedChangeListener((v, b) -> lookBool(c, game, "log", b));
        showButton.setOnCheckedChangeListener((v, b) -> lookBool(c, game, "button", b));
        host.addView(clabel);
        host.addView(colour);
        host.addView(dlabel);
        host.addView(size);
        host.addView(hap);
        host.addView(showLog);
        // The show / hide button row is offered only for a game's own settings.
        if (game != null) {
            host.addView(showButton);
        }
    }

    /**
     * Appends a control and returns its index, or -1 once MAX is reached. The layout ignores the
     * result.
     */
    private int add(int kind, long buttons, int stick, int shape, float x, float y, float r, String label) {
        if (count >= MAX) {
            return -1;
        }

        this.kind[count] = kind;
        this.buttons[count] = buttons;
        this.stick[count] = stick;
        this.shape[count] = shape;
        cx[count] = x;
        cy[count] = y;
        radius[count] = r;
        this.label[count] = label;

        return count++;
    }

    /** Whether the controls are drawn and take touches. */
    private boolean active() {
        // For example, in Auto mode with a gamepad connected this is false, while On mode stays
        // true with a gamepad. With the button off, a user's hide no longer applies.
        return visible()
                && (shown || !button)
                && !clean
                && (mode == MODE_ON || !gamepad);
    }

    private boolean visible() {
        // Unlike active(), this ignores the user's hide and the cleared state. It is used for the
        // toggle button and for drawing it.
        return available && (mode == MODE_ON || mode == MODE_AUTO && !gamepad);
    }

    /** The key a control is saved under in the hidden set. */
    private String controlKey(int i) {
        // Sticks become "stick0" or "stick1" and the D-pad "dpad". A button is named by its lowest
        // set bit, so this relies on each button control carrying exactly one bit.
        if (kind[i] == STICK) {
            return "stick" + stick[i];
        }
        if (kind[i] == DPAD) {
            return "dpad";
        }
        return KEY_NAMES[Long.numberOfTrailingZeros(buttons[i])];
    }

    /**
     * Every key the layout can produce, used by TouchHidden when parsing and toggling the hidden
     * set.
     */
    private static List<String> allKeys() {
        return Arrays.asList("zl", "l", "zr", "r", "minus", "plus", "stick0", "dpad", "l3", "a", "b",
                "x", "y", "stick1", "r3");
    }

    /** Whether this screen's layout differs from the automatic one. */
    private boolean custom() {
        // Any moved or scaled group, a moved picture or a hidden control counts as custom. The
        // result is only used in log notes.
        for (int i = 0; i < GROUPS; i++) {
            if (gdx[i] != 0 || gdy[i] != 0 || gsc[i] != 1) return true;
        }
        if (placeX != .5f || placeY != defY()) return true;
        return !hidden.isEmpty();
    }

    /** The picture goes to the top in portrait, to the centre otherwise. */
    private float defY() {
        // Portrait is judged from the view's current size, so the default depends on the layout in
        // progress.
        return getHeight() > getWidth() ? 0f : 0.5f;
    }

    private void drawControls(Canvas canvas) {
        // Draws the controls in array order. In the editor, hidden controls are drawn at 35%
        // through dim, which is reset after each control so the editor frames draw at full
        // opacity.
        for (int i = 0; i < count; i++) {
            boolean off = editing && hid[i];
            // A control looks held only while the native side reports bits for it. Struck-through
            // controls never look held.
            boolean held = pressed[i] != 0 && !off;
            dim = off ? 0.35f : 1;
            fill.setColor(held ? Color.argb(alpha(0.55f), 255, 255, 255) : Color.argb(alpha(0.35f), 0, 0, 0));
            line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));

            if (kind[i] == STICK) {
                drawStick(canvas, i);
            } else if (kind[i] == DPAD) {
                drawDpad(canvas, i);
            } else {
                if (shape[i] == SHAPE_SHOULDER) {
                    rect.set(cx[i] - radius[i], cy[i] - radius[i] * 0.62f, cx[i] + radius[i], cy[i] + radius[i] * 0.62f);
                    canvas.drawRoundRect(rect, radius[i] * 0.5f, radius[i] * 0.5f, fill);
                    canvas.drawRoundRect(rect, radius[i] * 0.5f, radius[i] * 0.5f, line);
                } else {
                    canvas.drawCircle(cx[i], cy[i], radius[i], fill);
                    canvas.drawCircle(cx[i], cy[i], radius[i], line);
                }

                text.setColor(held ? Color.argb(alpha(1f), 0, 0, 0) : Color.argb(alpha(1), 255,
                        255, 255));
                /** Two-letter labels are drawn smaller. */
                text.setTextSize(radius[i] * (label[i].length() > 1 ? 0.72f : 0.95f));
                // Ascent is negative, so shifting the baseline by minus half of (ascent + descent)
                // puts the middle of the glyphs on the centre.
                canvas.drawText(label[i], cx[i], cy[i] - (text.ascent() + text.descent()) / 2, text);
            }
            /** A hidden control stays in the editor, struck through, so it can be shown again. */
            if (off) {
                line.setColor(Color.argb(Math.round(255 * 0.8f), 255, 120, 120));
                canvas.drawLine(cx[i] - radius[i] * 0.7f, cy[i] + radius[i] * 0.7f,
                        cx[i] + radius[i] * 0.7f, cy[i] - radius[i] * 0.7f, line);
            }
            dim = 1;
        }
    }

    /**
     * Draws a base circle and four triangular arms. An arm is lit when its own direction bit is
     * pressed in this control's state.
     */
    private void drawDpad(Canvas canvas, int i) {
        float x = cx[i], y = cy[i], r = radius[i];
        float h = 0.36f * r;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, line);
        /** One arm pointing up, turned a quarter for each direction: up, right, down, left. */
        long[] dir = {UP, RIGHT, DOWN, LEFT};
        for (int arm = 0; arm < 4; arm++) {
            boolean lit = (pressed[i] & dir[arm]) != 0;
            path.reset();
            // Triangle pointing up from the centre, since screen y grows downward. Each turn maps
            // (px, py) to (-py, px), a clockwise quarter turn: the apex (0, -0.82r) turns once
            // into (0.82r, 0), which is the right arm.
            float[][] up = {{0, -0.82f * r}, {h, -0.38f * r}, {-h, -0.38f * r}};
            for (int p = 0; p < 3; p++) {
                float px = up[p][0], py = up[p][1];
                for (int a = 0; a < arm; a++) {
                    float tmp = px;
                    px = -py;
                    py = tmp;
                }
                if (p == 0) {
                    path.moveTo(x + px, y + py);
                } else {
                    path.lineTo(x + px, y + py);
                }
            }
            path.close();
            fill.setColor(Color.argb(alpha(lit ? 0.9f : 0.35f), 255, 255, 255));
            canvas.drawPath(path, fill);
        }
    }

    /** The editor's frames, tool row and hints. */
    private void drawEditor(Canvas canvas, float density) {
        int w = getWidth(), h = getHeight();
        float unit = unit();

        line.setColor(Color.argb(200, 255, 210, 60));
        rect.set(picX * w, picY * h, (picX + picW) * w, (picY + picH) * h);
        if (dragG == GROUPS) {
            fill.setColor(Color.argb(50, 255, 210, 60));
            canvas.drawRect(rect, fill);
        }
        canvas.drawRect(rect, line);

        for (int g = 0; g < GROUPS; g++) {
            if (gbox[g] == null) continue;
            line.setColor(g == dragG ? Color.argb(255, 255, 210, 60) : Color.argb(160, 255, 255, 255));
            rect.set(gbox[g]);
            rect.inset(-4 * unit, -4 * unit);
            if (g == dragG) {
                fill.setColor(Color.argb(60, 255, 210, 60));
                canvas.drawRoundRect(rect, unit * 8, unit * 8, fill);
            }
            canvas.drawRoundRect(rect, 8 * unit, 8 * unit, line);
        }

        float tw = 74 * unit, th = 34 * unit, gap = 8 * unit;
        // Centres the row: five tools of 74 units plus four gaps of 8 units make 402 units, so the
        // row starts at (w - 402 units) / 2.
        float x = (w - ((TOOL.length - 1) * gap + TOOL.length * tw)) / 2f;
        float y = unit * 14;
        text.setTextSize(unit * 15);
        for (int i = 0; i < TOOL.length; i++) {
            if (tool[i] == null) tool[i] = new RectF();
            tool[i].set(x, y, x + tw, y + th);
            /** The position tool matching the picture's place is lit. */
            boolean picked = i <= 2 && Math.abs(placeY - i * 0.5f) < 0.01f;
            fill.setColor(i == 4 ? Color.argb(230, 255, 210, 60) : picked ? Color.argb(230, 255, 255, 255)
                    : Color.argb(200, 40, 40, 40));
            canvas.drawRoundRect(tool[i], gap, gap, fill);
            line.setColor(Color.argb(220, 255, 255, 255));
            canvas.drawRoundRect(tool[i], gap, gap, line);
            text.setColor(i == 4 || picked ? Color.BLACK : Color.WHITE);
            // Tool labels come from a string array indexed in the same order as TOOL.
            canvas.drawText(Tx.arr(R.array.arr_touch_tool)[i], tool[i].centerX(),
                    tool[i].centerY() - (text.ascent() + text.descent()) / 2, text);
            x += tw + gap;
        }

        text.setTextSize(13 * unit);
        text.setColor(Color.argb(230, 255, 255, 255));
        String key;
        // The first hint names the held group and its scale in percent, or the picture, or gives
        // the general instruction when nothing is held.
        if (dragG >= 0 && dragG < GROUPS) {
            key = Tx.s(R.string.game_group_drag_to_move, GROUP_NAME[dragG],
                    Math.round(gsc[dragG] * 100));
        } else if (dragG == GROUPS) {
            key = Tx.s(R.string.game_picture_drag_into_the_black);
        } else {
            key = Tx.s(R.string.game_drag_a_control_or_the);
        }
        canvas.drawText(key, w / 2f, y + th + 22 * unit, text);
        canvas.drawText(Tx.s(R.string.game_tap_a_control_to_hide_or_show), w / 2f, y + th + 42 * unit,
                text);
    }

    /** A stick: its base and the knob moved by the stick's current value. */
    private void drawStick(Canvas canvas, int i) {
        // The knob moves up to 0.55 r from the centre. Stick y is subtracted because screen y
        // grows downward: a full push right (x = 1) puts the knob at cx + 0.55 r.
        int s = stick[i];
        float x = sticks[s * 2], y = sticks[s * 2 + 1];
        boolean lit = x != 0 || y != 0;

        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(cx[i], cy[i], radius[i], fill);
        canvas.drawCircle(cx[i], cy[i], radius[i], line);

        float nx = cx[i] + x * radius[i] * 0.55f;
        float ny = cy[i] - y * radius[i] * 0.55f;
        fill.setColor(Color.argb(alpha(lit ? 0.6f : 0.4f), lit ? 255 : 90, lit ? 255 : 90, lit ?
                255 :
                90));
        canvas.drawCircle(nx, ny, radius[i] * 0.45f, fill);
        canvas.drawCircle(nx, ny, radius[i] * 0.45f, line);
    }

    /**
     * Clears editing before saving and laying out, so the relayout drops hidden controls and logs
     * the final layout. That layout's apply also re-enables native input.
     */
    private void endEditLayout() {
        editing = false;
        dragG = -1;
        dragId = -1;
        pinchId = -1;
        saveLayout();
        relayout();
        if (onEditEnd != null) {
            onEditEnd.run();
        }
    }

    /**
     * Multiplies the wanted alpha by the user's opacity and the editor dim, then clamps to 0..255.
     * For example, 0.35 at opacity 0.6 gives round(53.55) = 54.
     */
    private int alpha(float wanted) {
        return Math.max(0, Math.min(255, Math.round(wanted * 255 * opacity * dim)));
    }

    /** The group a control belongs to, by its kind and button, not by where it stands. */
    private int groupOf(int i) {
        if (kind[i] == STICK) {
            return stick[i] == 0 ? 0 : 3;
        }
        if (kind[i] == DPAD) {
            return 1;
        }
        // L3 moves with the left stick and R3 with the right stick.
        if (buttons[i] == L3) {
            return 0;
        }
        if (buttons[i] == R3) {
            return 3;
        }
        if ((buttons[i] & (A | B | X | Y)) != 0) {
            return 2;
        }
        if ((buttons[i] & (ZL | L | MINUS)) != 0) {
            return 4;
        }
        // Every remaining button (ZR, R and plus) falls into the right shoulder group.
        return 5;
    }

    /** Applies each group's scale and offset and keeps the group on screen. */
    private void groups(int w, int h, float unit) {
        // For each group, scales the controls about their centroid, then shifts them by the offset
        // in units. For example, at scale 1.5, a control 20 px right of the centroid moves to 30
        // px, and its radius grows by half.
        for (int g = 0; g < GROUPS; g++) {
            float sx = 0, sy = 0;
            int n = 0;
            for (int i = 0; i < count; i++) {
                if (groupOf(i) != g) continue;
                sx += cx[i];
                sy += cy[i];
                n++;
            }
            if (n == 0) {
                gbox[g] = null;
                continue;
            }
            float bx = sx / n, by = sy / n;
            float s = gsc[g];
            // Starts the bounds empty, so the first control sets them.
            float left = Float.MAX_VALUE, top = left, right = -left, bottom = right;
            for (int i = 0; i < count; i++) {
                if (groupOf(i) != g) continue;
                cx[i] = bx + (cx[i] - bx) * s + gdx[g] * unit;
                cy[i] = by + (cy[i] - by) * s + gdy[g] * unit;
                radius[i] *= s;
                left = Math.min(left, cx[i] - radius[i]);
                top = Math.min(top, cy[i] - radius[i]);
                right = Math.max(right, cx[i] + radius[i]);
                bottom = Math.max(bottom, cy[i] + radius[i]);
            }
            /** A group pushed past an edge is pulled back onto the screen. */
            float mx = 0, my = 0;
            // Only one edge per axis is corrected. When a group overflows both sides, the left or
            // top edge is kept on screen.
            if (left < 0) mx = -left;
            else if (right > w) mx = w - right;
            if (top < 0) my = -top;
            else if (bottom > h) my = h - bottom;
            if (mx != 0 || my != 0) {
                for (int i = 0; i < count; i++) {
                    if (groupOf(i) != g) continue;
                    cx[i] += mx;
                    cy[i] += my;
                }
            }
            // Bounds after the correction, used by the editor for frames and hit tests.
            gbox[g] = new RectF(left + mx, top + my, right + mx, bottom + my);
        }
    }

    /** Drops the hidden controls from the arrays. */
    private void hideFromLayout() {
        // Compacts the arrays in place, keeping order, so indices after a hidden control shift
        // down. The hid flags of the kept controls are reset.
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (hid[i]) continue;
            if (kept != i) {
                kind[kept] = kind[i];
                buttons[kept] = buttons[i];
                stick[kept] = stick[i];
                shape[kept] = shape[i];
                cx[kept] = cx[i];
                cy[kept] = cy[i];
                radius[kept] = radius[i];
                label[kept] = label[i];
            }
            hid[kept] = false;
            kept++;
        }
        count = kept;
    }

    /** Reads this screen size's saved layout. */
    private void load() {
        // The button setting is reloaded with each profile, since the game's own value may differ
        // from the shared one.
        button = toggleButton(getContext(), game);

        for (int i = 0; i < GROUPS; i++) {
            // Each group is stored as "dx dy scale". A missing part throws an index exception and
            // a bad number a parse exception; both are caught as RuntimeException.
            String[] p = prefs().getString("group" + i + "@" + prof, "0 0 1").split(" ");
            try {
                gdx[i] = Float.parseFloat(p[0]);
                gdy[i] = Float.parseFloat(p[1]);
                gsc[i] = Float.parseFloat(p[2]);
            } catch (RuntimeException e) {
                // Unreadable values fall back to the automatic layout.
                gdx[i] = 0;
                gdy[i] = 0;
                gsc[i] = 1;
            }
        }
        // Parsed against allKeys, the list of known keys.
        hidden = TouchHidden.parse(prefs().getString("hidden@" + prof, ""), allKeys());
        // The default places the picture at the middle horizontally and at defY vertically for
        // this view.
        String[] y = prefs().getString("picture@" + prof, "0.5 " + defY()).split(" ");
        try {
            placeX = Float.parseFloat(y[0]);
            placeY = Float.parseFloat(y[1]);
        } catch (RuntimeException e) {
            placeX = .5f;
            placeY = defY();
        }
    }

    /**
     * The touch area reaches 2.4 times the drawn radius: with toggleR = 10 units, a press within
     * 24 units counts. It is never hit while hidden by the mode or while the button is off.
     */
    private boolean onToggle(float x, float y) {
        float dx = x - toggleX;
        float dy = y - toggleY;
        float reach = toggleR * 2.4f;
        return button && visible() && dy * dy + dx * dx <= reach * reach;
    }

    /** Reads the pressed buttons and sticks back from the native side. */
    private void poll() {
        // Nothing is read while the controls are inactive.
        if (!active()) {
            return;
        }

        float[] before = {sticks[0], sticks[1], sticks[2], sticks[3]};
        // The native side fills the per-control button bits and the four stick values in place.
        Native.touchControlsState(pressed, sticks);
        boolean moved = before[0] != sticks[0] || before[1] != sticks[1]
                || before[2] != sticks[2] || before[3] != sticks[3];

        boolean press = false;
        for (int i = 0; i < count; i++) {
            // Any change asks for a redraw, but only newly set bits vibrate. For example, going
            // from 0b01 to 0b11 adds a bit and vibrates, while a release does not.
            if (pressed[i] != prev[i]) moved = true;
            if ((pressed[i] & ~prev[i]) != 0) press = true;
            prev[i] = pressed[i];
        }
        if (press && haptics) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
        }

        if (moved) {
            invalidate();
        }
    }

    private SharedPreferences prefs() {
        return Prefs.open(getContext(), "touch_controls");
    }

    private void relayout() {
        layout(getWidth(), getHeight());
    }

    private static OwnSetting.Store store(Context c) {
        return Prefs.store(file(c));
    }

    /**
     * Calls onSwitch only when normalVisible changes.
     */
    private void tell() {
        boolean now = normalVisible();
        if (now == told) {
            return;
        }
        told = now;
        if (onSwitch != null) {
            onSwitch.accept(now);
        }
    }

    /** The show / hide button. */
    private void toggle() {
        // Saves the choice right away so it survives the next start, then re-enables or disables
        // native input through apply.
        shown = !shown;
        prefs().edit().putBoolean(PREF_SHOWN, shown).commit();
        Native.note("on-screen controls " + (active() ? "shown" : "hidden") + " by the user");
        apply();
    }

    private void toggleHidden(int i) {
        // When TouchHidden returns an unchanged set, the tap does nothing: no vibration, note or
        // save.
        Set<String> updated = TouchHidden.toggle(hidden, controlKey(i), allKeys());
        if (updated.equals(hidden)) return;
        hidden = updated;
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
        Native.note("on-screen controls: " + controlKey(i)
                + (hidden.contains(controlKey(i)) ? " hidden" : " shown") + " on screen " + prof);
        // Lays out again first, so the control disappears or returns before the layout is saved.
        relayout();
        saveLayout();
    }

    private void toolTap(int i) {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
        // Tools 0 to 2 set the picture to top, centre or bottom. Tool 3 resets the layout, and the
        // last tool closes the editor.
        if (i <= 2) {
            placeY = i * 0.5f;
            relayout();
            saveLayout();
        } else if (i == 3) {
            resetLayout();
        } else {
            endEditLayout();
            Native.note("on-screen controls: layout kept for screen " + prof
                    + (custom() ? "" : " (the automatic one)"));
        }
        invalidate();
    }

    /** Pixels per unit: the measured dpi when it is plausible, else the display density. */
    private float unit() {
        // Unit: the measured dpi divided by 135, used only while it lies within 0.6 to 1.6 times
        // the density. For example, with density 2.75 and 400 dpi, 2.96 lies in 1.65..4.4 and is
        // used. An implausible reading falls back to the density.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpi = (metrics.xdpi + metrics.ydpi) / 2 / 135;
        float density = metrics.density;
        return dpi > 0.6f * density && dpi < 1.6f * density ? dpi : density;
    }

    public void controlRows(Context c, LinearLayout host) {
        // Radio ids are the mode plus 4000, so onModeChecked recovers the mode as id - 4000.
        RadioGroup mode = new RadioGroup(c);
        mode.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < MODE_NAMES.length; i++) {
            RadioButton r = new RadioButton(c);
            r.setId(i + 4000);
            r.setText(Tx.arr(R.array.arr_touch_mode)[i]);
            mode.addView(r);
        }
        mode.check(this.mode + 4000);
        mode.setOnCheckedChangeListener((g, id) -> onModeChecked(c, g, id));
        host.addView(mode);

        TextView clabel = new TextView(c);
        TextView dlabel = new TextView(c);
        SeekBar colour = new SeekBar(c);
        SeekBar size = new SeekBar(c);
        CheckBox hap = new CheckBox(c);
        CheckBox showLog = new CheckBox(c);
        CheckBox showButton = new CheckBox(c);
        colour.setMax(90);
        // Starts from the live fields rather than the stored settings, using the same progress
        // offsets as lookRows.
        colour.setProgress(Math.round(opacity * 100) - 10);
        size.setMax(90);
        size.setProgress(Math.round(scale * 100) - 60);
        colour.setKeyProgressIncrement(5);
        size.setKeyProgressIncrement(5);
        hap.setText(Tx.s(R.string.game_vibrate_on_press));
        hap.setChecked(haptics);
        showLog.setText(Tx.s(R.string.game_show_the_log_over_the));
        showLog.setChecked(showLog(c, game));
        showButton.setText(Tx.s(R.string.game_show_hide_button_top_centre));
        showButton.setChecked(button);
        showButton.setOnCheckedChangeListener(
                (v, b) -> setToggleButton(b));

        Runnable labels = () -> {
            clabel.setText(Tx.s(R.string.game_opacity_pct, colour.getProgress() + 10));
            dlabel.setText(Tx.s(R.string.game_size_percent, size.getProgress() + 60));
        };
        labels.run();

        SeekBar.OnSeekBarChangeListener onSlide = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int p, boolean fromUser) {
                labels.run();
                // Applies changes live: opacity only needs a redraw, while a new scale needs a
                // full layout. Every change is saved, including ones set by the reset button.
                opacity = (colour.getProgress() + 10) / 100f;
                float s = (size.getProgress() + 60) / 100f;
                if (s != scale) {
                    scale = s;
                    layout(getWidth(), getHeight());
                }
                invalidate();
                save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        };
        colour.setOnSeekBarChangeListener(onSlide);
        size.setOnSeekBarChangeListener(onSlide);
        hap.setOnCheckedChangeListener((v, b) -> {
            // Changes the live field used by poll and the editor, then saves all three look
            // values.
            haptics = b;
            save();
        });
        showLog.setOnCheckedChangeListener(
                (v, b) -> lookBool(c, game, "log", b));
        Button reset = new Button(c);
        reset.setText(Tx.s(R.string.game_reset_the_controls));
        // Setting the progress fires the slider listener, which applies and saves the defaults.
        reset.setOnClickListener(v -> resetControls(colour, size, hap, v));
        host.addView(clabel);
        host.addView(colour);
        host.addView(dlabel);
        host.addView(size);
        host.addView(hap);
        host.addView(showLog);
        host.addView(showButton);
        host.addView(reset);

        Button edit = new Button(c);
        edit.setText(Tx.s(R.string.game_edit_the_controls_layout));
        edit.setOnClickListener(v -> onEditClick(v));
        host.addView(edit);
    }

    private void settings() {
        if (openSettings != null) {
            openSettings.run();
        }
    }

    /**
     * Clamps to 0..1.
     */
    private static float snap(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Snaps a position near an end or the middle onto it. */
    private static float snapEnd(float v) {
        // A value within 0.06 of 0, 0.5 or 1 becomes that value: 0.46 becomes 0.5, while 0.44
        // stays.
        for (float t : new float[]{0.0f, 0.5f, 1.0f}) {
            if (Math.abs(v - t) < 0.06f) {
                return t;
            }
        }
        return v;
    }

    /** Touches while the editor is open: tools, dragging groups or the picture, pinching a group,
     *  tapping a control to hide or show it. */
    private boolean editTouch(MotionEvent e) {
        // Always consumes the touch, so nothing reaches the game while editing.
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        int id = e.getPointerId(index);
        float x = e.getX(index), y = e.getY(index);
        switch (action) {
            case MotionEvent.ACTION_DOWN -> {
                // Tool buttons win over everything below them. Their rectangles exist only once
                // the editor has been drawn.
                for (int i = 0; i < tool.length; i++) {
                    if (tool[i] != null && tool[i].contains(x, y)) {
                        toolTap(i);
                        return true;
                    }
                }
                dragG = -1;
                // A group is hit within 10 units outside its bounds, and the first match in group
                // order wins.
                float reach = unit() * 10;
                for (int g = 0; g < GROUPS; g++) {
                    RectF b = gbox[g];
                    if (b != null && x >= b.left - reach && x <= b.right + reach
                            && y >= b.top - reach && y <= b.bottom + reach) {
                        dragG = g;
                        break;
                    }
                }
                // The picture is only grabbed when no group is.
                if (dragG < 0 && x >= picX * getWidth() && x <= (picX + picW) * getWidth()
                        && y >= picY * getHeight() && y <= (picY + picH) * getHeight()) {
                    dragG = GROUPS;
                }
                dragId = id;
                lastX = x;
                lastY = y;
                downX = x;
                downY = y;
                moved = false;
                // Recorded even when nothing is held, so a tap can still hide or show a control.
                tapI = controlAt(x, y);
                invalidate();
            }
            case MotionEvent.ACTION_MOVE -> {
                int p = e.findPointerIndex(dragId);
                // A move with nothing held, or with the holding finger gone, is ignored.
                if (dragG < 0 || p < 0) {
                    return true;
                }
                float nx = e.getX(p), ny = e.getY(p);
                float unit = unit();

                /** A small move is still a tap; the drag counts from where it left that range. */
                if (!moved && pinchId < 0) {
                    // Moves under 8 units keep the press a tap. Once past that, lastX and lastY
                    // restart from here so the group does not jump by the threshold.
                    if (Math.hypot(nx - downX, ny - downY) < 8 * unit) {
                        return true;
                    }
                    moved = true;
                    lastX = nx;
                    lastY = ny;
                }
                if (pinchId >= 0) {
                    int s = e.findPointerIndex(pinchId);
                    if (s >= 0 && pinchD0 > 0) {
                        // New scale = starting scale × current distance / starting distance,
                        // clamped to 0.5..2. For example, from 1 with the fingers going from 100
                        // to 150 px, the scale becomes 1.5.
                        gsc[dragG] = Math.max(0.5f, Math.min(2f,
                                pinchS0 * (float) Math.hypot(nx - e.getX(s), ny - e.getY(s)) / pinchD0));
                    }
                } else if (dragG < GROUPS) {
                    // Offsets are stored in units, so a saved layout keeps its physical size.
                    gdx[dragG] += (nx - lastX) / unit;
                    gdy[dragG] += (ny - lastY) / unit;
                } else {
                    /** The picture moves within the free space around it. */
                    float fx = getWidth() * (1 - picW);
                    float fy = getHeight() * (1 - picH);
                    // When the picture fills an axis, the free space is 0 and that axis does not
                    // move, which also avoids dividing by it.
                    if (fx > 1) placeX = snap(placeX + (nx - lastX) / fx);
                    if (fy > 1) placeY = snap(placeY + (ny - lastY) / fy);
                }
                lastX = nx;
                lastY = ny;
                relayout();
            }
            case MotionEvent.ACTION_POINTER_DOWN -> {
                // Only groups can be pinched, and only by a second finger while the first still
                // holds one.
                if (dragG >= 0 && dragG < GROUPS && pinchId < 0) {
                    int p = e.findPointerIndex(dragId);
                    if (p < 0) {
                        return true;
                    }
                    pinchId = id;
                    pinchD0 = (float) Math.hypot(x - e.getX(p), y - e.getY(p));
                    pinchS0 = gsc[dragG];
                }
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                if (id == pinchId) {
                    pinchId = -1;
                    // Marks the press as moved, so the first finger's later up does not count as a
                    // tap.
                    moved = true;
                } else if (id == dragId) {
                    // When the holding finger lifts first, the drag ends and a remaining pinch
                    // finger holds nothing.
                    dragG = -1;
                    dragId = -1;
                    pinchId = -1;
                }
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real up that stayed a tap hides or shows the control; a cancel never
                // does.
                if (action == MotionEvent.ACTION_UP && !moved && tapI >= 0) {
                    toggleHidden(tapI);
                }
                if (dragG == GROUPS) {
                    // The picture snaps to an end or the middle when it is released close to one.
                    placeX = snapEnd(placeX);
                    placeY = snapEnd(placeY);
                    relayout();
                }
                dragG = -1;
                dragId = -1;
                pinchId = -1;
                tapI = -1;
                // Every release saves, so an interrupted edit keeps what was done.
                saveLayout();
                invalidate();
            }
            default -> {
            }
        }
        return true;
    }

    private void resetLayout() {
        // Returns to the automatic layout for this screen only. Other screen sizes keep their
        // saved layouts.
        Arrays.fill(gdx, 0);
        Arrays.fill(gdy, 0);
        Arrays.fill(gsc, 1);
        placeX = .5f;
        placeY = defY();
        hidden = new LinkedHashSet<>();
        relayout();
        saveLayout();
    }

    private void save() {
        look(getContext(), game, opacity, scale, haptics);
    }

    /** Saves the layout for this screen size. */
    private void saveLayout() {
        // Writes the same "dx dy scale", hidden and picture keys, suffixed with the profile, that
        // load reads.
        SharedPreferences.Editor f = prefs().edit();
        for (int i = 0; i < GROUPS; i++) {
            f.putString("group" + i + "@" + prof, gdx[i] + " " + gdy[i] + " " + gsc[i]);
        }
        f.putString("hidden@" + prof, TouchHidden.encode(hidden));
        f.putString("picture@" + prof, placeX + " " + placeY).commit();
    }

    /** Sends a touch in view fractions. */
    private void send(int action, int p, float x, float y) {
        // Coordinates go out as fractions of the view: x = 540 in a 1080 px wide view is sent as
        // 0.5.
        if (input) {
            Native.touch(p, action, x / getWidth(), y / getHeight());
        }
    }

    private void onEditClick(View v) {
        startEditLayout();
    }

    /** The topmost control under a point; shoulder buttons are flat rectangles. */
    private int controlAt(float x, float y) {
        // Walks from the last control down, so among overlapping controls the one added later
        // wins. The shoulder test uses the same 0.62 half height as the drawing.
        for (int i = count - 1; i >= 0; i--) {
            float dx = Math.abs(x - cx[i]), dy = Math.abs(y - cy[i]);
            if (shape[i] == SHAPE_SHOULDER) {
                if (dx <= radius[i] && dy <= radius[i] * 0.62f) {
                    return i;
                }
            } else if (dx * dx + dy * dy <= radius[i] * radius[i]) {
                return i;
            }
        }
        return -1;
    }

    public float picturePosition() {
        return placeY;
    }

    public boolean editing() {
        return editing;
    }

    /** Whether the mode alone would show the controls. */
    public boolean normalVisible() {
        // Ignores availability, the cleared state and the user's hide; onSwitch reports this
        // value.
        return mode == MODE_ON || mode == MODE_AUTO && !gamepad;
    }

    private void apply() {
        // Native input is enabled only while the controls are active and the editor is closed.
        if (input) {
            Native.touchControlsEnable(active() && !editing);
        }
        // Clears the pressed and stick state, so a press from before is neither drawn nor counted
        // as new at the next poll.
        Arrays.fill(pressed, 0);
        Arrays.fill(prev, 0);
        Arrays.fill(sticks, 0);
        invalidate();
    }

    public void positionRows(Context c, LinearLayout host) {
        TextView label = new TextView(c);
        label.setText(Tx.s(R.string.game_position_this_screen));

        // Radio ids start at 4100, and the button matching the current placeY within 0.01 starts
        // checked.
        RadioGroup position = new RadioGroup(c);
        position.setOrientation(RadioGroup.HORIZONTAL);
        String[] names = {Tx.s(R.string.game_top), Tx.s(R.string.game_centre),
                Tx.s(R.string.game_bottom)};
        float[] spots = {0, 0.5f, 1};
        for (int i = 0; i < names.length; i++) {
            RadioButton r = new RadioButton(c);
            r.setText(names[i]);
            r.setId(i + 4100);
            position.addView(r);
            if (Math.abs(placeY - spots[i]) < 0.01f) {
                r.setChecked(true);
            }
            float spot = spots[i];
            r.setOnCheckedChangeListener((v, checked) -> {
                // Only the button becoming checked acts; the one being unchecked is ignored.
                if (checked) {
                    setPicturePosition(spot);
                }
            });
        }
        host.addView(label);
        host.addView(position);
    }

    private void onModeChecked(Context c, RadioGroup group, int id) {
        // With a game, the choice becomes that game's own mode; without one, it sets the shared
        // mode.
        int next = id - 4000;
        if (game != null) {
            mode(c, game, next);
        } else {
            mode(c, next);
        }
        setMode(next);
    }

    private static void resetControls(SeekBar colour, SeekBar size, CheckBox hap, View v) {
        // Progress 50 is 60% opacity and 40 is 100% size, the same defaults the readers use.
        colour.setProgress(50);
        size.setProgress(40);
        hap.setChecked(true);
    }

    private static void saveLook(Context c, String game, SeekBar colour, SeekBar size, CheckBox hap) {
        // Converts the slider progress back with the same offsets used to set it.
        look(c, game, (colour.getProgress() + 10) / 100f, (size.getProgress() + 60) / 100f,
                hap.isChecked());
    }

    private static void runOnCheck(Runnable save, CompoundButton button, boolean checked) {
        save.run();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The editor draws even when the mode would hide the controls, but never without an
        // accepted layout or while cleared.
        if (available && !clean && (visible() || editing)) {
            float density = getResources().getDisplayMetrics().density;
            // At least 1.5 px, so lines stay visible on low-density screens.
            line.setStrokeWidth(Math.max(1.5f, 1.6f * density));
            if (editing) {
                drawControls(canvas);
                drawEditor(canvas, density);
                return;
            }
            boolean active = active();
            // The button stays drawn while the controls are hidden, dimmed to 70%, so the user can
            // bring them back.
            if (button) {
                float f = active ? 1f : 0.7f;
                fill.setColor(Color.argb(Math.round(38.25f * f), 0, 0, 0));
                canvas.drawCircle(toggleX, toggleY, toggleR, fill);
                line.setColor(Color.argb(Math.round(f * 102), 255, 255, 255));
                canvas.drawCircle(toggleX, toggleY, toggleR, line);
                rect.set(toggleX - toggleR * 0.6f, toggleY - toggleR * 0.3f,
                        0.6f * toggleR + toggleX, toggleR * 0.35f + toggleY);
                canvas.drawRoundRect(rect, toggleR * 0.3f, toggleR * 0.3f, line);
                /** Struck through while the controls are hidden. */
                if (!active) {
                    canvas.drawLine(toggleX - toggleR * 0.65f, toggleR * 0.65f + toggleY,
                            toggleR * 0.65f + toggleX, toggleY - toggleR * 0.65f, line);
                }
            }
            if (active) {
                drawControls(canvas);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change runs a full layout, which may switch to another saved profile.
        layout(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (editing) {
            // The editor takes every touch; none reaches the game.
            return editTouch(e);
        }
        int action = e.getActionMasked();
        /** With the controls cleared every touch goes to the game. */
        if (clean) {
            switch (action) {
                case MotionEvent.ACTION_MOVE -> {
                    for (int i = 0; i < e.getPointerCount(); i++) {
                        send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                    }
                }
                case MotionEvent.ACTION_CANCEL -> send(action, 0, 0, 0);
                case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN,
                        MotionEvent.ACTION_POINTER_UP -> {
                    int index = e.getActionIndex();
                    send(action, e.getPointerId(index), e.getX(index), e.getY(index));
                }
                default -> {
                }
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE -> {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    // The finger on the show / hide button is never forwarded to the game.
                    if (e.getPointerId(i) != toggleId) {
                        send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                    }
                }
                poll();
            }
            case MotionEvent.ACTION_CANCEL -> {
                toggleId = -1;
                removeCallbacks(longPress);
                send(action, 0, 0, 0);
                poll();
            }
            case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                int index = e.getActionIndex();
                int id = e.getPointerId(index);
                // Only one finger can hold the button at a time. Its down is not forwarded, and
                // the long press is scheduled for 600 ms.
                if (toggleId < 0 && onToggle(e.getX(index), e.getY(index))) {
                    /** A press on the show / hide button; held long it opens the settings. */
                    toggleId = id;
                    toggleLong = false;
                    postDelayed(longPress, 600);
                    if (haptics) {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                    }
                    return true;
                }
                send(action, id, e.getX(index), e.getY(index));
                poll();
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                int index = e.getActionIndex();
                int id = e.getPointerId(index);
                // The toggle happens only if no long press fired and the finger lifts within the
                // button's reach.
                if (id == toggleId) {
                    toggleId = -1;
                    removeCallbacks(longPress);
                    if (!toggleLong && onToggle(e.getX(index), e.getY(index))) {
                        toggle();
                    }
                    return true;
                }
                send(action, id, e.getX(index), e.getY(index));
                poll();
            }
            default -> {
            }
        }
        return true;
    }

    public void setAspect(float ratio) {
        // Non-positive ratios are ignored, as is a ratio equal to the current one, which avoids a
        // relayout.
        if (ratio > 0 && ratio != aspect) {
            aspect = ratio;
            layout(getWidth(), getHeight());
            invalidate();
        }
    }

    public void setClean(boolean clean) {
        // Only a real change re-enables or disables native input and redraws.
        if (this.clean == clean) {
            return;
        }
        this.clean = clean;
        apply();
        invalidate();
    }

    public void setGamepad(boolean connected) {
        if (gamepad == connected) {
            return;
        }
        // The note reports active() after the change. tell runs before apply so onSwitch sees the
        // new mode visibility.
        gamepad = connected;
        Native.note("on-screen controls " + (active() ? "shown" : "hidden")
                + (connected ? ": a gamepad is connected" : ": no gamepad"));
        tell();
        apply();
    }

    public void setMode(int next) {
        // The value is used as an index into MODE_NAMES for the note.
        mode = next;
        Native.note("on-screen controls: " + MODE_NAMES[next]
                + " (" + (active() ? "shown" : "hidden") + ")");
        tell();
        apply();
    }

    public void setPicture(boolean dynamic, int size) {
        // The size is normalised first, so a request that normalises to the current size does no
        // layout.
        int s = PictureFit.size(size);
        if (stretch == dynamic && pictureSize == s) {
            return;
        }
        stretch = dynamic;
        pictureSize = s;
        layout(getWidth(), getHeight());
        invalidate();
    }

    public void setPicturePosition(float y) {
        // Before the first layout there is no profile to save under, so the call is ignored.
        if (prof == null) return;
        placeY = Math.max(0, Math.min(1, y));
        relayout();
        saveLayout();
        Native.note(String.format(Locale.ROOT, "picture placed at y %.2f of the free space on screen %s",
                placeY, prof));
    }

    public void setToggleButton(boolean v) {
        // Saved as the game's own value, and apply refreshes native input because active() depends
        // on it.
        lookBool(getContext(), game, "button", v);
        button = v;
        Native.note("on-screen controls: show / hide button " + (v ? "on" : "off"));
        apply();
    }

    public void startEditLayout() {
        // Opening the editor forces the controls shown and treats the gamepad as gone, so every
        // control can be seen and moved. The relayout then keeps hidden controls struck through,
        // and apply turns native input off.
        if (!editing && prof != null) {
            if (onEditStart != null) {
                onEditStart.run();
            }
            editing = true;
            shown = true;
            gamepad = false;
            Native.note("on-screen controls: the layout editor is open (screen " + prof + ")");
            relayout();
            apply();
        }
    }

    /** Places the picture and the controls for a view size and hands the layout to the native side. */
    private void layout(int w, int h) {
        // A zero-sized view is skipped, as happens before the first measure.
        if (w <= 0 || h <= 0) {
            return;
        }

        // One dp in pixels, used only to report the view's height in the log note.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        float unit = unit();
        float high = h / unit;

        /** One saved layout per screen size, counted in steps of 40 units. */
        String screen = Math.round(w / unit / 40f) + "x" + Math.round(high / 40f);
        if (!screen.equals(prof)) {
            prof = screen;
            load();
        }

        // The picture rectangle comes back as fractions of the view: x, y, width, height.
        float[] fit = PictureFit.rect(w, h, placeX, placeY, stretch, pictureSize, aspect);
        picX = fit[0];
        picY = fit[1];
        picW = fit[2];
        picH = fit[3];
        if (input) {
            Native.picturePlace(placeX, placeY);
            Native.touchLayout(1 - picY - picH, picX, w, h, scale, opacity);
        }

        // Views at least 340 units high keep full size. Shorter ones shrink the controls in
        // proportion: 255 units gives 0.75.
        float used = Math.min(1, high / 340f);
        float unitH = scale * unit * used;
        float margin = unit * 14;
        /** The controls stand in a band at the bottom of the view. */
        float band = Math.max(0, h - 380 * unitH);
        float bandH = h - band;
        float picLeft = picX * w;

        float leftStick = unitH * 60, rightStick = unitH * 54, dpad = unitH * 50;
        float shr = unitH * 25, sides = unitH * 17, siw = shr * 1.65f;

        count = 0;
        // Y of the shoulder row: the margin below the band top plus 0.7 of a shoulder radius.
        float level = 0.7f * shr + (band + margin);
        add(BUTTON, ZL, 0, SHAPE_SHOULDER, margin + shr, level, shr, "ZL");
        float gap = unitH * 10;
        add(BUTTON, L, 0, SHAPE_SHOULDER, margin + shr * 3 + gap, level, shr, "L");
        float right = w - margin;
        add(BUTTON, ZR, 0, SHAPE_SHOULDER, right - shr, level, shr, "ZR");
        add(BUTTON, R_SHOULDER, 0, SHAPE_SHOULDER, right - shr * 3 - gap, level, shr, "R");
        add(BUTTON, MINUS, 0, SHAPE_ROUND, margin + shr * 4 + unitH * 22 + sides, level, sides, "\u2212");
        add(BUTTON, PLUS, 0, SHAPE_ROUND, right - shr * 4 - unitH * 22 - sides, level, sides, "+");

        // Half the space left of the picture. The left stick and D-pad move to its middle when
        // that lies beyond their minimum inset.
        float half = picLeft / 2f;
        float lx = Math.max(margin + leftStick, half);
        // The stick sits at 45% down the band, but never higher than a full stick radius below the
        // shoulder row.
        float ly = Math.max(bandH * 0.45f + band, level + shr + gap + leftStick);
        add(STICK, 0, 0, SHAPE_ROUND, lx, ly, leftStick, "");

        float bottom = h - margin;
        add(DPAD, UP | DOWN | LEFT | RIGHT, 0, SHAPE_ROUND, Math.max(margin + dpad, half), bottom - dpad, dpad, "");

        float lift = unitH * 6;
        // 0.7071 is cos 45°, so L3 sits diagonally down-right of the left stick, at a distance of
        // the two radii plus a small lift.
        float l3 = (leftStick + sides + lift) * 0.7071f;
        add(BUTTON, L3, 0, SHAPE_ROUND, lx + l3, ly + l3, sides, "L3");

        // The mirror of half on the right side keeps the face buttons and right stick near the
        // middle of the space right of the picture.
        float limit = w - half;
        float fx = Math.min(right - shr - siw, limit);
        // The face buttons form a diamond around (fx + siw, ly), with A right, B below, X above
        // and Y left.
        add(BUTTON, A, 0, SHAPE_ROUND, fx + siw, ly, shr, "A");
        add(BUTTON, B, 0, SHAPE_ROUND, fx, ly + siw, shr, "B");
        add(BUTTON, X, 0, SHAPE_ROUND, fx, ly - siw, shr, "X");
        add(BUTTON, Y, 0, SHAPE_ROUND, fx - siw, ly, shr, "Y");

        float sx = Math.min(right - rightStick, limit);
        float sy = bottom - rightStick;
        add(STICK, 0, 1, SHAPE_ROUND, sx, sy, rightStick, "");
        float r3 = (rightStick + sides + lift) * 0.7071f;
        // R3 sits diagonally up-left of the right stick.
        add(BUTTON, R3, 0, SHAPE_ROUND, sx - r3, sy - r3, sides, "R3");

        /** Overlapping controls are pushed apart sideways. */
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < i; j++) {
                    float dx = cx[i] - cx[j], dy = cy[i] - cy[j];
                    float need = 2 * unitH + (radius[j] + radius[i]);
                    if (dx * dx + dy * dy >= need * need) {
                        continue;
                    }
                    float push = (float) Math.sqrt(Math.max(0, need * need - dy * dy)) - Math.abs(dx);
                    if (!(cx[i] < w / 2f)) {
                        push = -push;
                    }
                    cx[i] += push;
                }
            }
        }

        // Group offsets and scales apply to the automatic positions after the overlap passes, so
        // saved offsets are relative to those positions.
        groups(w, h, unit);

        ArrayList<String> all = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            all.add(controlKey(i));
        }
        // Keys are collected before any removal, so each flag matches its index.
        for (int i = 0; i < count; i++) {
            hid[i] = hidden.contains(all.get(i));
        }
        /** The editor keeps hidden controls so they can be shown again. */
        if (!editing) hideFromLayout();

        // The show / hide button is 10 units in radius and sits at the top centre below the
        // margin.
        toggleR = 10 * unit;
        toggleX = w / 2f;
        toggleY = margin + toggleR;

        /** Six values per control: kind, buttons, stick, centre and radius as view fractions. */
        float[] packed = new float[count * 6];
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            packed[o] = kind[i];
            packed[o + 1] = buttons[i];
            packed[o + 2] = stick[i];
            packed[o + 3] = cx[i] / w;
            packed[o + 4] = cy[i] / h;
            packed[o + 5] = radius[i] / h;
        }
        // The native side answers with the number of controls it took. Anything other than count
        // leaves the controls unavailable, and a note is written only when they first become
        // unavailable.
        int n = input ? Native.touchControlsSet(packed) : -1;
        boolean was = available;
        available = n == count;
        if (!available && was != available) {
            Native.note("on-screen controls: this host takes no layout (" + n + "): not drawn");
        }
        // The editor's many relayouts during drags are left out of the log.
        if (!editing) {
            Native.note(String.format(Locale.ROOT,
                    "on-screen controls: %d in a %dx%d view (%.1f dp high, %.2f px a unit, band from y %.0f, screen %s%s),"
                            + " picture x %.3f y %.3f, size %.2f, opacity %.2f, %s",
                    count, w, h, h / dp, unit, band, prof, custom() ? ", the user's layout" : "",
                    picX, picY, scale, opacity, active() ? "shown" : "hidden")
                    + (stretch || pictureSize < 100
                            ? ", picture " + (stretch ? "stretched" : "fitted") + " at "
                            + pictureSize + " %" : ""));
        }
        // Ends every layout by refreshing native input and clearing the pressed and stick state.
        apply();
    }

    /** The Edit layout button (Ondevice$$ExternalSyntheticLambda0 id 3). */
    static void onEditLayoutClick(TouchControls tc, View v) {
        tc.onEditClick(v);
    }
}
