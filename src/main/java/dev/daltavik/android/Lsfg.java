/*
 * Frame generation: its settings and the user's own Lossless.dll. The settings are "lsfg" (on),
 * "lsfg_mult" (2-4 frames per game frame), "lsfg_target" (fps, 0 = none), "lsfg_flow" (flow
 * scale %) and "lsfg_quality" (high quality); stored globally, and per game under gameKey when
 * the game has its own. The DLL is taken from the app's copy (files/lsfg/Lossless.dll) or from
 * Documents; install copies a picked file in. Frame generation itself runs in the game process.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Lsfg {
    private Lsfg() {}

    static final String DLL = "Lossless.dll";
    static final String[] KEYS = {"lsfg", "lsfg_mult", "lsfg_target", "lsfg_flow", "lsfg_quality"};
    private static final int[] MULTS = {2, 3, 4};
    private static final int[] TARGETS = {0, 60, 90, 120};
    private static final int[] FLOWS = {100, 75, 50};

    /** The sheet's opening note. */
    static String note = "Frame generation adds generated frames between the game's own, for smoother motion at "
            + "some extra delay. It needs Lossless.dll from your own copy of Lossless Scaling.";

    private static SharedPreferences prefs(Context c) {
        return Prefs.of(c);
    }

    private static String key(String key, String tid) {
        return tid == null ? key : Prefs.gameKey(key, tid);
    }

    /** Where the game's values come from: its own keys, else the global ones. */
    private static String from(Context c, String tid) {
        return tid != null && own(c, tid) ? tid : null;
    }

    private static boolean flag(Context c, String tid, String k, boolean dflt) {
        return prefs(c).getBoolean(key(k, from(c, tid)), dflt);
    }

    private static int number(Context c, String tid, String k, int dflt) {
        return prefs(c).getInt(key(k, from(c, tid)), dflt);
    }

    static boolean on(Context c) {
        return prefs(c).getBoolean("lsfg", false);
    }

    static boolean own(Context c, String tid) {
        return prefs(c).contains(Prefs.gameKey("lsfg", tid));
    }

    /** True copies the global values to the game; false drops the game's own. */
    static void own(Context c, String tid, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (on) {
            e.putBoolean(Prefs.gameKey("lsfg", tid), flag(c, null, "lsfg", false))
                    .putInt(Prefs.gameKey("lsfg_mult", tid), number(c, null, "lsfg_mult", 2))
                    .putInt(Prefs.gameKey("lsfg_target", tid), number(c, null, "lsfg_target", 0))
                    .putInt(Prefs.gameKey("lsfg_flow", tid), number(c, null, "lsfg_flow", 100))
                    .putBoolean(Prefs.gameKey("lsfg_quality", tid), flag(c, null, "lsfg_quality", false));
        } else {
            for (String k : KEYS) e.remove(Prefs.gameKey(k, tid));
        }
        e.commit();
    }

    /** "×2, 60 fps" for the settings in effect (the global ones when tid is null), or "Off". */
    static String label(Context c, String tid) {
        if (!flag(c, tid, "lsfg", false)) return "Off";
        int target = number(c, tid, "lsfg_target", 0);
        return "×" + number(c, tid, "lsfg_mult", 2) + (target > 0 ? ", " + target + " fps" : "");
    }

    /** Hands the settings in effect for the game to the runtime: on, target fps, frames per game frame, flow scale
     *  and quality. */
    static void apply(Context c, String tid) {
        Native.frameGenSet(flag(c, tid, "lsfg", false), number(c, tid, "lsfg_target", 0),
                number(c, tid, "lsfg_mult", 2), number(c, tid, "lsfg_flow", 100));
        Native.frameGenQuality(flag(c, tid, "lsfg_quality", false));
    }

    static File find(Context c) {
        File mine = new File(c.getFilesDir(), "lsfg/" + DLL);
        if (mine.isFile()) return mine;
        File docs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), DLL);
        return docs.isFile() ? docs : null;
    }

    /** Opens the picker for the DLL; the result (request 3) comes back through install. */
    static void pick(Activity a) {
        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 3);
    }

    /** Copies the picked DLL into the app; the problem text, or null when it is in place. */
    static String install(Context c, Uri uri) {
        if (uri == null) return "no file was picked";
        File dest = new File(c.getFilesDir(), "lsfg/" + DLL);
        File part = new File(dest.getParentFile(), DLL + ".part");
        dest.getParentFile().mkdirs();
        long size = 0;
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(part)) {
            if (in == null) return "the file cannot be opened";
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                size += n;
            }
            out.getFD().sync();
        } catch (IOException | SecurityException e) {
            part.delete();
            return e.getMessage() != null ? e.getMessage() : "the file cannot be copied";
        }
        if (size == 0) {
            part.delete();
            return "the file is empty";
        }
        if (!part.renameTo(dest)) {
            part.delete();
            return "the file cannot be stored in the app";
        }
        return null;
    }

    private static int next(int[] steps, int now) {
        for (int i = 0; i < steps.length; i++) if (steps[i] == now) return steps[(i + 1) % steps.length];
        return steps[0];
    }

    /** A game's first change gives it its own settings, starting from the global ones. */
    private static void adopt(Context c, String tid) {
        if (tid != null && !own(c, tid)) own(c, tid, true);
    }

    private static void set(Context c, String tid, String k, int v, Runnable changed) {
        adopt(c, tid);
        prefs(c).edit().putInt(key(k, tid), v).commit();
        if (changed != null) changed.run();
    }

    /** Flips frame generation for the game (globally when tid is null) and runs the hook. */
    private static void flip(Context c, String tid, Runnable changed) {
        adopt(c, tid);
        prefs(c).edit().putBoolean(key("lsfg", tid), !flag(c, tid, "lsfg", false)).commit();
        if (changed != null) changed.run();
    }

    static void toggleFrameGen(Context c, String tid, Runnable changed) {
        flip(c, tid, changed);
    }

    /** The setting rows into {@code col}: the switch, frames, target, flow scale and quality. */
    static void rows(Context c, LinearLayout col, String note, Runnable changed, String titleIdOrNull) {
        String tid = titleIdOrNull;
        if (note != null && !note.isEmpty()) Ui.add(col, Ui.small(c, note), 4);
        Runnable redraw = () -> {
            col.removeAllViews();
            rows(c, col, note, changed, tid);
            if (changed != null) changed.run();
        };
        Ui.Setting sw = new Ui.Setting(c, "\u2728", "Frame generation", (Ui.Tap) null)
                .toggle(c, flag(c, tid, "lsfg", false), (Ui.Flip) on -> flip(c, tid, redraw));
        col.addView(sw.view);
        int mult = number(c, tid, "lsfg_mult", 2), target = number(c, tid, "lsfg_target", 0);
        int flow = number(c, tid, "lsfg_flow", 100);
        col.addView(new Ui.Setting(c, "\uD83C\uDF9E\uFE0F", "Frames", (Ui.Tap) () -> set(c, tid, "lsfg_mult", next(MULTS, mult), redraw))
                .value("×" + mult).view);
        col.addView(new Ui.Setting(c, "\uD83C\uDFAF", "Target", (Ui.Tap) () -> set(c, tid, "lsfg_target", next(TARGETS, target), redraw))
                .value(target > 0 ? target + " fps" : "None").view);
        col.addView(new Ui.Setting(c, "\uD83C\uDF0A", "Flow scale", (Ui.Tap) () -> set(c, tid, "lsfg_flow", next(FLOWS, flow), redraw))
                .value(flow + " %").view);
        col.addView(new Ui.Setting(c, "\uD83D\uDC8E", "High quality", (Ui.Tap) null)
                .toggle(c, flag(c, tid, "lsfg_quality", false), (Ui.Flip) on -> {
                    adopt(c, tid);
                    prefs(c).edit().putBoolean(key("lsfg_quality", tid), on).commit();
                    if (changed != null) changed.run();
                }).view);
    }

    /** The per-game sheet's body. */
    static void fill(Context a, String tid, LinearLayout box) {
        rows(a, box, note + (find(a) != null ? "" : Tx.s(R.string.game_put_dll_in_documents)), null, tid);
    }
}
