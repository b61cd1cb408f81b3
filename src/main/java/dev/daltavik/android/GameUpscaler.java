/*
 * Keeps per-game and global upscaler settings in shared preferences, builds the game page rows
 * that edit them, and turns them into env lines for the graphics layer. Each per-game getter reads
 * the game's own key and otherwise falls back to a recommendation or a global default. Each
 * per-game setter writes or removes its key with a synchronous commit and then calls push, which
 * appends the current env lines to ctl.txt so a running game sees the change. Games for which
 * Prefs.dlssGame is true take a separate path through DlssTune, both for the lines and for the
 * rows. The row builders check the current choice first, then install listeners that turn radio
 * ids back into indexes by subtracting a fixed base per group, and run a refresh that hides or
 * shows the dependent rows.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

// Per-game upscaler settings: stored in prefs, shown as rows on the game page and handed to
// the layer as env lines. Modes: 0 nearest, 1 bilinear, 2 FSR1, 3 native, 4 SGSR.
final class GameUpscaler {
    private GameUpscaler() {}

    /**
     * The index into this array is the stored mode value; NDSR, MODE_FSR, MODE_DEFAULT and the
     * 3100-based button ids all rely on this order.
     */
    static final String[] MODES = {"Nearest neighbor (fastest, blocky)", "Bilinear "
        + "(fastest, softest)", "FSR 1 (sharp, fast; too bright on Qualcomm's driver in some "
        + "games)", "Native (sharpest, slowest)", "SGSR 1 (sharp, fast, one pass)"};
    // DM_VK_NDSR value for each entry of MODES
    static final int[] NDSR = {3, 1, 2, 0, 4};
    /**
     * Sharpness values are stored as exact floats and matched by ==, so a stored value that is not
     * in this table matches no button; entry i pairs with label i of arr_fsr_sharp.
     */
    static final float[] SHARPS = {-1f, 1f, 0.5f, 0.25f, 0f};
    /**
     * English labels in the same order as SHARPS.
     */
    static final String[] SHARP_NAMES = {"Off", "Softer", "Soft", "Default", "Max"};
    // the MODES index of FSR 1, and the global mode before anything is stored
    static final int MODE_FSR = 2;
    /**
     * Index 4 is the SGSR 1 entry of MODES.
     */
    static final int MODE_DEFAULT = 4;

    // whether the upscaler section applies; a game that once saw the layer keeps it shown
    public static boolean shown(Context ctx, String game) {
        // A positive status marks the game as seen. A negative status shows the section without
        // marking the game, and zero shows it only when the flag was stored earlier.
        int status = Native.ndsrStatus();
        String key = Prefs.gameKey("ndsr_seen", game);
        if (status > 0 && !Prefs.of(ctx).getBoolean(key, false)) {
            Prefs.of(ctx).edit().putBoolean(key, true).apply(); // remember seen layers
        }
        return status != 0 || Prefs.of(ctx).getBoolean(key, false);
    }

    public static int mode(Context ctx) {
        // A stored value outside 0..4, for example 7, falls back to MODE_DEFAULT (4).
        int m = Prefs.of(ctx).getInt("ndsr_choice2", MODE_DEFAULT);
        return m >= 0 && m < MODES.length ? m : MODE_DEFAULT;
    }

    public static void modeDefault(Context ctx, int m) {
        // The global pick has no game, so nothing is pushed; commit writes synchronously, so the
        // next read sees the new value.
        Prefs.of(ctx).edit().putInt("ndsr_choice2", m).commit();
    }

    public static float sharp(Context ctx) {
        // 0.25 is the "Default" entry of SHARPS.
        return Prefs.of(ctx).getFloat("ndsr_sharp", 0.25f);
    }

    public static void sharpDefault(Context ctx, float s) {
        Prefs.of(ctx).edit().putFloat("ndsr_sharp", s).commit();
    }

    // the screen scale recommended for the game's mode
    public static int screenDefault(Context ctx, String game) {
        // This is based on the game's effective mode, not on any stored scale.
        return DlssTune.screenOf(mode(ctx, game));
    }

    // the game's own screen scale, or null when none is stored
    public static Integer storedScreen(Context ctx, String game) {
        // The contains check is what makes null possible; without it, getInt would hand back its
        // -1 default for an unset key.
        if (!ownScreen(ctx, game)) return null;
        return Prefs.of(ctx).getInt(Prefs.gameKey("screen_scale", game), -1);
    }

    public static int screen(Context ctx, String game) {
        // The result is used as an index into the screen scale rows, which screenRows compares
        // with each button index.
        return DlssTune.screen(storedScreen(ctx, game), mode(ctx, game));
    }

    public static void screen(Context ctx, String game, Integer scale) {
        // Passing null drops the game's own scale, so screen() falls back to the scale for its
        // mode; every write is followed by a push.
        if (scale == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("screen_scale", game)).commit();
        else Prefs.of(ctx).edit().putInt(Prefs.gameKey("screen_scale", game), scale).commit();
        push(ctx, game);
    }

    public static boolean ownScreen(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("screen_scale", game));
    }

    public static void dlssMode(Context ctx, String game, Integer mode) {
        if (mode == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("dlss_mode", game)).commit();
        else Prefs.of(ctx).edit().putInt(Prefs.gameKey("dlss_mode", game), mode).commit();
        push(ctx, game);
    }

    public static int dlssMode(Context ctx, String game) {
        // The recommendation bank entry for the game is turned into an index into DLSS_MODES, and
        // is negative when nothing matches.
        int rec = Recommend.index(Recommend.DLSS_MODES, Prefs.rec(ctx, game, "upscaler"));
        if (rec < 0) rec = 0; // no recommendation -> the first mode
        return DlssTune.clamp(Prefs.of(ctx).getInt(Prefs.gameKey("dlss_mode", game), rec),
            Tx.arr(R.array.arr_dlss_modes).length, rec);
    }

    public static boolean ownDlssMode(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("dlss_mode", game));
    }

    public static void dlssSharp(Context ctx, String game, Integer sharp) {
        if (sharp == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("dlss_sharp", game)).commit();
        else Prefs.of(ctx).edit().putInt(Prefs.gameKey("dlss_sharp", game), sharp).commit();
        push(ctx, game);
    }

    public static int dlssSharp(Context ctx, String game) {
        // When the game has no stored sharpness, 3 is used; it is also the fallback passed to
        // clamp.
        return DlssTune.clamp(Prefs.of(ctx).getInt(Prefs.gameKey("dlss_sharp", game), 3),
            DlssTune.SHARPS.length, 3);
    }

    public static boolean ownDlssSharp(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("dlss_sharp", game));
    }

    public static void clarity(Context ctx, String game, Integer c) {
        if (c == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("gsr2_clarity", game)).commit();
        else Prefs.of(ctx).edit().putInt(Prefs.gameKey("gsr2_clarity", game), c).commit();
        push(ctx, game);
    }

    // GSR2 motion clarity, from Steady to Clear; 2 by default
    public static int clarity(Context ctx, String game) {
        return DlssTune.clamp(Prefs.of(ctx).getInt(Prefs.gameKey("gsr2_clarity", game), 2),
            DlssTune.CLARITY_NAMES.length, 2);
    }

    public static boolean ownClarity(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("gsr2_clarity", game));
    }

    // the mode to show for a game: its own choice, else the recommendation, else the global one
    public static int mode(Context ctx, String game) {
        // DLSS games skip the bank and go straight to the global pick. As a trace, a bank entry
        // for FSR gives rec 2; with nothing stored the result is 2, and a stored 9 also gives 2.
        int rec = Prefs.dlssGame(game) ? -1 : Recommend.index(Recommend.UPSCALERS, Prefs.rec(ctx, game, "upscaler"));
        if (rec < 0) rec = mode(ctx); // no bank recommendation -> the user's global pick
        int m = Prefs.of(ctx).getInt(Prefs.gameKey("ndsr_choice2", game), rec);
        // a stored value out of range falls back to the recommended mode
        return m >= 0 && m < MODES.length ? m : rec;
    }

    public static float sharp(Context ctx, String game) {
        // The per-game sharpness falls back to the global value, which itself defaults to 0.25.
        return Prefs.of(ctx).getFloat(Prefs.gameKey("ndsr_sharp", game), sharp(ctx));
    }

    public static void mode(Context ctx, String game, Integer mode) {
        if (mode == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("ndsr_choice2", game)).commit();
        else Prefs.of(ctx).edit().putInt(Prefs.gameKey("ndsr_choice2", game), mode).commit();
        push(ctx, game);
    }

    public static void sharp(Context ctx, String game, Float s) {
        if (s == null) Prefs.of(ctx).edit().remove(Prefs.gameKey("ndsr_sharp", game)).commit();
        else Prefs.of(ctx).edit().putFloat(Prefs.gameKey("ndsr_sharp", game), s).commit();
        push(ctx, game);
    }

    public static boolean ownMode(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("ndsr_choice2", game));
    }

    public static boolean ownSharp(Context ctx, String game) {
        return Prefs.of(ctx).contains(Prefs.gameKey("ndsr_sharp", game));
    }

    /**
     * An unknown value maps to index 0 ("Off"). Exact comparison works because the stored values
     * come from this same table.
     */
    public static int sharpIndex(float s) {
        for (int i = 0; i < SHARPS.length; i++) if (SHARPS[i] == s) return i;
        return 0;
    }

    public static String sharpName(float s) {
        // A value that is not in SHARPS gets the label of the first entry.
        for (int i = 0; i < SHARPS.length; i++) if (SHARPS[i] == s) return Tx.arr(R.array.arr_fsr_sharp)[i];
        return Tx.arr(R.array.arr_fsr_sharp)[0];
    }

    public static String sharpName(Context ctx, String game) {
        return sharpName(sharp(ctx, game));
    }

    // appends the game's current env lines to ctl.txt, where the running game picks them up
    static void push(Context ctx, String game) {
        // getExternalFilesDir can return null when external storage is unavailable; the preference
        // is already committed, so the setting still applies at the next start.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) return;
        // The second argument opens the file for appending, so each change adds a new block after
        // the earlier ones instead of replacing them.
        try (FileWriter w = new FileWriter(new File(dir, "ctl.txt"), true)) {
            // DLSS games use DlssTune.ctlLines here, while env() and lines() use DlssTune.lines,
            // so the running-game lines and the launch lines come from different builders.
            List<String> lines = Prefs.dlssGame(game) ? DlssTune.ctlLines(dlssMode(ctx, game),
                clarity(ctx, game), dlssSharp(ctx, game), mode(ctx, game), sharp(ctx, game),
                storedScreen(ctx, game)) : lines(ctx, game);
            StringBuilder out = new StringBuilder();
            // Each line gets the prefix "env ", for example "env DM_VK_NDSR=4".
            for (String l : lines) out.append("env ").append(l).append('\n');
            w.write(out.toString());
        } catch (IOException e) {
            // When the write fails, the failure is only reported; the stored preference is kept.
            Native.note("[RED] game upscaler: the setting could not be sent to the game (" + e.getMessage() + "); it applies at the next start");
        }
    }

    public static void env(Context ctx, String game, List<String> list) {
        // Adds the same lines that lines() returns, for use when the game is started.
        list.addAll(lines(ctx, game));
    }

    // the env lines for the game's current settings
    public static List<String> lines(Context ctx, String game) {
        int mode = mode(ctx, game);
        float sharp = sharp(ctx, game);
        if (Prefs.dlssGame(game)) return DlssTune.lines(dlssMode(ctx, game),
            clarity(ctx, game), dlssSharp(ctx, game), mode, sharp, storedScreen(ctx, game));
        // Worked example: mode 2 with sharp 0.5 gives NDSR=2, NDSR_SHARP=0.5, FSR=1, FSR_SHARP=0.5
        // and PRESENT_NEAREST=0. Mode 0 maps to NDSR 3, which is the only case that sets
        // PRESENT_NEAREST=1. Both sharp lines always carry the same value.
        return Arrays.asList(
            "DM_VK_NDSR=" + NDSR[mode],
            "DM_VK_NDSR_SHARP=" + sharp,
            "DM_VK_FSR=" + (mode == MODE_FSR ? 1 : 0),
            "DM_VK_FSR_SHARP=" + sharp,
            "DM_VK_PRESENT_NEAREST=" + (NDSR[mode] == 3 ? 1 : 0));
    }

    // the upscaler rows for the per-game page; the sharpness row shows only for FSR 1.
    // Button ids are the index plus a base per group.
    public static void rows(Context ctx, String game, LinearLayout layout) {
        if (Prefs.dlssGame(game)) {
            dlssRows(ctx, game, layout);
            return;
        }
        TextView title = new TextView(ctx);
        title.setText(Tx.s(R.string.common_upscaler));
        title.setPadding(0, 24, 0, 0);
        layout.addView(title);
        RadioGroup group = new RadioGroup(ctx);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton button = new RadioButton(ctx);
            button.setText(MODES[i]);
            // The 3100 base keeps these five ids apart from the 3200 sharpness group; the listener
            // subtracts the base to get the mode back.
            button.setId(i + 3100);
            group.addView(button);
            // Buttons are checked before any listener is attached, so building the rows never
            // writes a preference or triggers a push.
            if (i == mode(ctx, game)) button.setChecked(true);
        }
        layout.addView(group);
        TextView sharpTitle = new TextView(ctx);
        sharpTitle.setText(Tx.s(R.string.common_fsr_sharpness));
        layout.addView(sharpTitle);
        RadioGroup sharpGroup = new RadioGroup(ctx);
        sharpGroup.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton button = new RadioButton(ctx);
            button.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            button.setId(i + 3200);
            sharpGroup.addView(button);
            if (SHARPS[i] == sharp(ctx, game)) button.setChecked(true);
        }
        // The listener subtracts the base from the id to index SHARPS, so the ids must stay at
        // 3200 plus the index.
        sharpGroup.setOnCheckedChangeListener((g, id) -> sharp(ctx, game, SHARPS[id - 3200]));
        layout.addView(sharpGroup);
        Runnable refresh = () -> {
            int visibility = mode(ctx, game) == MODE_FSR ? View.VISIBLE : View.GONE;
            sharpTitle.setVisibility(visibility);
            sharpGroup.setVisibility(visibility);
        };
        // Runs once up front so the sharpness rows match the starting mode before the user touches
        // anything.
        refresh.run();
        group.setOnCheckedChangeListener((g, id) -> {
            // This stores an explicit per-game mode even when it equals the recommendation, so
            // ownMode becomes true from then on.
            mode(ctx, game, id - 3100);
            refresh.run();
        });
    }

    // the rows for a DLSS game: source mode, motion clarity and sharpness, each slider shown
    // only for the modes that use it
    private static void dlssRows(Context ctx, String game, LinearLayout layout) {
        TextView title = new TextView(ctx);
        title.setText(Tx.s(R.string.common_game_upscaler));
        title.setPadding(0, 24, 0, 0);
        layout.addView(title);
        RadioGroup group = new RadioGroup(ctx);
        for (int i = 0; i < Tx.arr(R.array.arr_dlss_modes).length; i++) {
            RadioButton button = new RadioButton(ctx);
            button.setText(Tx.arr(R.array.arr_dlss_modes)[i]);
            button.setId(i + 3300);
            group.addView(button);
            // The button matching the clamped current mode is checked here, still before the group
            // listener exists.
            if (i == dlssMode(ctx, game)) button.setChecked(true);
        }
        layout.addView(group);
        TextView clarityTitle = new TextView(ctx);
        layout.addView(clarityTitle);
        // Moving the slider calls the clarity setter, which stores the value and pushes it.
        LinearLayout clarityRow = StepSlider.view(ctx, Tx.s(R.string.game_motion_clarity), DlssTune.clarityNames(),
            clarity(ctx, game), "Steady", "Clear", t -> clarityTitle.setText(t),
            c -> clarity(ctx, game, c));
        layout.addView(clarityRow);
        TextView sharpTitle = new TextView(ctx);
        layout.addView(sharpTitle);
        LinearLayout sharpRow = StepSlider.view(ctx, DlssTune.sharpTitle(dlssMode(ctx, game)),
            DlssTune.sharpNames(), dlssSharp(ctx, game), Tx.s(R.string.game_softer), Tx.s(R.string.game_sharper),
            t -> sharpTitle.setText(DlssTune.sharpTitle(dlssMode(ctx, game)) + t.substring(t.indexOf(':'))),
            v -> dlssSharp(ctx, game, v));
        layout.addView(sharpRow);
        Runnable refresh = () -> {
            int mode = dlssMode(ctx, game);
            int clarityVisibility = DlssTune.showsClarity(mode) ? View.VISIBLE : View.GONE;
            int sharpVisibility = DlssTune.showsSharp(mode) ? View.VISIBLE : View.GONE;
            clarityTitle.setVisibility(clarityVisibility);
            clarityRow.setVisibility(clarityVisibility);
            sharpTitle.setVisibility(sharpVisibility);
            sharpRow.setVisibility(sharpVisibility);
            // The title depends on the mode, so it is rebuilt here as well as in the slider
            // callback.
            sharpTitle.setText(StepSlider.title(DlssTune.sharpTitle(mode), DlssTune.sharpNames(), dlssSharp(ctx, game)));
        };
        refresh.run();
        group.setOnCheckedChangeListener((g, id) -> {
            dlssMode(ctx, game, id - 3300);
            refresh.run();
        });
    }

    // the screen scale rows; the sharpness row shows only for scales that use it
    public static void screenRows(Context ctx, String game, LinearLayout layout) {
        TextView title = new TextView(ctx);
        title.setText(Tx.s(R.string.common_screen_scaling));
        title.setPadding(0, 24, 0, 0);
        layout.addView(title);
        RadioGroup group = new RadioGroup(ctx);
        // The count comes from DlssTune.SCREEN_NAMES but the labels come from arr_screen_scale, so
        // both must have the same length.
        for (int i = 0; i < DlssTune.SCREEN_NAMES.length; i++) {
            RadioButton button = new RadioButton(ctx);
            button.setText(Tx.arr(R.array.arr_screen_scale)[i]);
            button.setId(i + 3400);
            group.addView(button);
            // screen() gives the effective scale, so when nothing is stored, the mode's
            // recommended scale is the one checked.
            if (i == screen(ctx, game)) button.setChecked(true);
        }
        layout.addView(group);
        TextView sharpTitle = new TextView(ctx);
        sharpTitle.setText(Tx.s(R.string.common_screen_sharpness));
        layout.addView(sharpTitle);
        RadioGroup sharpGroup = new RadioGroup(ctx);
        sharpGroup.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton button = new RadioButton(ctx);
            button.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            button.setId(i + 3500);
            sharpGroup.addView(button);
            // This group reads and writes the same per-game ndsr_sharp value as the FSR sharpness
            // row, so changing one also changes the other.
            if (SHARPS[i] == sharp(ctx, game)) button.setChecked(true);
        }
        sharpGroup.setOnCheckedChangeListener((g, id) -> sharp(ctx, game, SHARPS[id - 3500]));
        layout.addView(sharpGroup);
        Runnable refresh = () -> {
            int visibility = DlssTune.showsScreenSharp(screen(ctx, game)) ? View.VISIBLE : View.GONE;
            sharpTitle.setVisibility(visibility);
            sharpGroup.setVisibility(visibility);
        };
        refresh.run();
        group.setOnCheckedChangeListener((g, id) -> {
            // Picking a scale always stores an explicit per-game value, which is pushed, and the
            // refresh then shows or hides the sharpness row for the new scale.
            screen(ctx, game, id - 3400);
            refresh.run();
        });
    }

    /** The mode group's listener: stores the picked mode, then refreshes the sharpness rows. */
    static void onModePicked(Context ctx, String game, GameUpscaler$$ExternalSyntheticLambda1 refresh, RadioGroup g, int id) {
        mode(ctx, game, id - 3100);
        refresh.run();
    }

    /** The screen scale group's listener. */
    static void onScreenScalePicked(Context ctx, String game, GameUpscaler$$ExternalSyntheticLambda1 refresh, RadioGroup g, int id) {
        screen(ctx, game, id - 3400);
        refresh.run();
    }

    /** The DLSS mode group's listener. */
    static void onDlssModePicked(Context ctx, String game, Runnable refresh, RadioGroup g, int id) {
        dlssMode(ctx, game, id - 3300);
        refresh.run();
    }

    /** The mode rows' refresh: the sharpness rows show only for FSR 1. */
    static void updateModeSharpRows(Context ctx, String game, View sharpTitle, View sharpGroup) {
        int visibility = mode(ctx, game) == MODE_FSR ? View.VISIBLE : View.GONE;
        sharpTitle.setVisibility(visibility);
        sharpGroup.setVisibility(visibility);
    }

    /** The screen rows' refresh: the sharpness rows show only for scales that use it. */
    static void updateScreenSharpRows(Context ctx, String game, View sharpTitle, View sharpGroup) {
        int visibility = DlssTune.showsScreenSharp(screen(ctx, game)) ? View.VISIBLE : View.GONE;
        sharpTitle.setVisibility(visibility);
        sharpGroup.setVisibility(visibility);
    }

    /** The sharpness slider's title under the current DLSS mode (PadMapUi$$ExternalSyntheticLambda2). */
    static void setDlssSharpTitle(TextView sharpTitle, Context ctx, String game, String t) {
        sharpTitle.setText(DlssTune.sharpTitle(dlssMode(ctx, game)) + t.substring(t.indexOf(':')));
    }
}
