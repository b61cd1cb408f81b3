package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installed GPU drivers and the global and per-game pick, handed to the game
 * as {@code DM_VK_DRIVER}. The phone's own driver is the default (empty pick).
 *
 * Layout: {@code filesDir/gpu_drivers/<folder>/meta.json} (+ the driver library
 * named by its {@code libraryName}), one folder per driver.
 */
final class GpuDriver {

    /** Per-game pick meaning the phone's own driver. */
    static final String SYSTEM = ":system";

    /** Driver version marked as recommended in the dialog. */
    static final String RECOMMENDED_VERSION = "891.14";

    /** Repository and release tag of the recommended driver. */
    static final String RECOMMENDED_REPO = "example-user/Adreno-Tools-Drivers";
    static final String RECOMMENDED_TAG = "v" + RECOMMENDED_VERSION;

    /** Install results (failures included) go back to the main thread, so the
     * progress dialog is always dismissed. */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private GpuDriver() {}

    /** The folder (<filesDir>/gpu_drivers) where driver folders live. */
    public static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    /**
     * The external folder (Android/data/<pkg>/files/gpu_drivers), or null when
     * there is no external files dir. Driver ZIPs dropped there show up by name
     * in the install dialog.
     */
    public static File zipFolder(Context c) {
        File e = c.getExternalFilesDir(null);
        return e == null ? null : new File(e, "gpu_drivers");
    }

    /** ZIP archives waiting in {@link #zipFolder}, sorted by name. */
    public static List<File> found(Context c) {
        ArrayList<File> out = new ArrayList<>();
        File d = zipFolder(c);
        File[] fs = d == null ? null : d.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (fs != null) {
            Arrays.sort(fs);
            for (File f : fs) if (f.isFile()) out.add(f);
        }
        return out;
    }

    /** One installed driver, read from its meta.json. */
    public static final class Info {
        final File dir;
        final String name;
        final String version;
        final String vendor;
        final String library; // driver library inside dir (may be empty)

        public Info(File dir, JSONObject m) {
            this.dir = dir;
            this.name = m.optString("name", dir.getName());
            this.version = m.optString("driverVersion", "");
            this.vendor = m.optString("vendor", "");
            this.library = m.optString("libraryName", "");
        }

        /** The name, followed by the version in parentheses if there is one. */
        public String label() {
            return name + (version.isEmpty() ? "" : " (" + version + ")");
        }
    }

    /** Every installed driver whose library is present, sorted by folder. */
    public static List<Info> installed(Context c) {
        ArrayList<Info> out = new ArrayList<>();
        File[] dirs = root(c).listFiles(GpuDriver::isDriverDir);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                JSONObject m = meta(new File(dir, "meta.json"));
                if (m != null && new File(dir, m.optString("libraryName", "-")).isFile()) {
                    out.add(new Info(dir, m));
                }
            }
        }
        return out;
    }

    private static JSONObject meta(File metaJson) {
        byte[] b = DriverZip.readMeta(metaJson);
        try { return b == null ? null : new JSONObject(new String(b, java.nio.charset.StandardCharsets.UTF_8)); }
        catch (org.json.JSONException e) { return null; }
    }

    /** The name and library name from a driver ZIP's meta.json, or null if it is not JSON. */
    private static String[] metaFields(byte[] b) {
        try {
            JSONObject o = new JSONObject(new String(b, StandardCharsets.UTF_8));
            return new String[]{o.optString("name", ""), o.optString("libraryName", "")};
        } catch (JSONException e) { return null; }
    }

    /** The selected driver, or null for the system default ("" stored). */
    public static Info selected(Context c) {
        String sel = Prefs.of(c).getString("gpu_driver", "");
        if (sel.isEmpty()) return null;
        for (Info d : installed(c)) if (d.dir.getName().equals(sel)) return d;
        return null;
    }

    /** Persists {@code info} as the global selection (null = system default). */
    public static void select(Context c, Info info) {
        Prefs.of(c).edit().putString("gpu_driver", info == null ? "" : info.dir.getName()).commit();
    }

    /** This game's own GPU-driver choice, or null when it has none. */
    public static String choice(Context c, String id) {
        return Prefs.of(c).getString(Prefs.gameKey("gpu_driver", id), null);
    }

    /** Pins {@code sel} (a driver folder name, {@link #SYSTEM}, or null = no own pick)
     * for one game — wins over the global selection from now on. */
    public static void choice(Context c, String id, String sel) {
        String k = Prefs.gameKey("gpu_driver", id);
        if (sel == null) Prefs.of(c).edit().remove(k).commit();
        else Prefs.of(c).edit().putString(k, sel).commit();
    }

    /** The driver THIS game launches with: its own pick if set, else the one
     * recommended for it, else the global selection. Null = the system runs it. */
    public static Info selected(Context c, String id) {
        String own = choice(c, id);
        String gid = own != null ? own : Prefs.recommendedDriver(c, id);
        if (gid == null) return selected(c); // follows the global selection
        if (gid.equals(SYSTEM)) return null;
        for (Info d : installed(c)) if (d.dir.getName().equals(gid)) return d;
        return null;
    }

    /** True when the name, vendor or library mentions Turnip, Mesa or Freedreno. */
    public static boolean isMesa(Info i) {
        String s = (i.name + " " + i.vendor + " " + i.library).toLowerCase(Locale.ROOT);
        return s.contains("turnip") || s.contains("mesa") || s.contains("freedreno");
    }

    /** True for the recommended driver version, by name or folder. */
    public static boolean recommended(Info i) {
        return i.name.contains(RECOMMENDED_VERSION) || i.dir.getName().contains(RECOMMENDED_VERSION);
    }

    /** Adds DM_VK_DRIVER for this game's driver to {@code extraEnv} and returns a
     * line describing it; nothing is added for the system driver. */
    public static String env(Context c, String id, List<String> extraEnv) {
        Info d = selected(c, id);
        if (d == null) return Tx.s(R.string.game_gpu_driver_system);
        extraEnv.add("DM_VK_DRIVER=" + d.dir.getPath());
        return "GPU driver: " + d.label() + " (" + d.dir + ")";
    }

    /** The driver picker: system or an installed driver, install, remove. */
    public static void dialog(Activity a, int booting) {
        List<Info> installed = installed(a);
        Info sel = selected(a);
        ArrayList<String> items = new ArrayList<>();
        items.add(Tx.s(R.string.game_system_the_phone_s_own));
        int checked = 0;
        for (int i = 0; i < installed.size(); i++) {
            items.add(installed.get(i).label() + (recommended(installed.get(i)) ? " (recommended)" : ""));
            if (sel != null && installed.get(i).dir.equals(sel.dir)) checked = i + 1;
        }
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_gpu_driver_takes_effect_at))
                .setSingleChoiceItems(items.toArray(new String[0]), checked,
                        (d, which) -> selectFromDialog(a, installed, d, which))
                .setPositiveButton(Tx.s(R.string.game_install), (d, which) -> selectFromPicker(a, booting))
                .setNeutralButton(sel != null ? Tx.s(R.string.game_remove_picked) : Tx.s(R.string.common_close),
                        (d, which) -> confirmRemove(sel, a, d, which))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    // ---- install ----

    /** A background install step that returns the installed driver. */
    @FunctionalInterface
    public interface Job {
        Info run() throws IOException;
    }

    /** Extracts a driver ZIP into a new folder under {@link #root} and returns its info. */
    public static Info install(Context c, InputStream in, String name) throws IOException {
        File dir = DriverZip.install(root(c), in, name, GpuDriver::metaFields);
        JSONObject m = meta(new File(dir, "meta.json"));
        if (m == null) throw new IOException("cannot read the installed " + dir + "/meta.json");
        return new Info(dir, m);
    }

    public static Info install(Context c, Uri uri) throws IOException {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            String n = uri.getLastPathSegment();
            return install(c, in, n == null ? "driver"
                    : n.replaceAll(".*[/:]", "").replaceAll("\\.zip$", ""));
        }
    }

    public static Info install(Context c, File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return install(c, in, f.getName().replaceAll("\\.zip$", ""));
        }
    }

    private static void selectFromDialog(Activity a, List<Info> installed, DialogInterface dlg, int which) {
        select(a, which == 0 ? null : installed.get(which - 1));
        dlg.dismiss();
    }

    /** Bodies for the shared dispatchers: the driver zip filter (Nacp$$ExternalSyntheticLambda0
     *  id 3), selecting by name after an install and removing a driver (GpuGl$$ExternalSyntheticLambda0
     *  ids 4 and 3). */
    static boolean isZipFile(File dir, String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    static void selectNamedDriver(Activity a, String n) {
        selectByName(a, n);
    }

    static void deleteDriver(Info d, Activity a) {
        removeDriver(d, a);
    }

    private static void selectByName(Activity a, String n) {
        Info pick = null;
        for (Info d : installed(a)) if (d.dir.getName().equals(n)) pick = d;
        select(a, pick);
        Toast.makeText(a, Tx.s(R.string.game_gpu_driver_colon,
                pick == null ? Tx.s(R.string.game_system_driver) : pick.label()), Toast.LENGTH_SHORT).show();
    }

    private static Info installFile(Activity a, File f) throws IOException {
        return install(a, f);
    }

    private static Info installUri(Activity a, Uri uri) throws IOException {
        return install(a, uri);
    }

    private static void onPickedFile(List<File> found, Activity a, int booting,
                                     DialogInterface dlg, int which) {
        if (which == found.size() + 1) {
            DriverFetch.dialog(a, booting);
            return;
        }
        if (which == found.size()) {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*") // zips aren't always typed as application/zip
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "application/octet-stream"}), booting);
            return;
        }
        File f = found.get(which);
        installInBackground(a, f.getName(), () -> installFile(a, f), null);
    }

    private static void installDialog(Activity a, int booting) {
        List<File> found = found(a);
        ArrayList<String> items = new ArrayList<>();
        for (File f : found) items.add(f.getName() + Tx.s(R.string.game_the_app_s_gpu_drivers));
        items.add(Tx.s(R.string.game_pick_a_zip));
        items.add(Tx.s(R.string.game_download));
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_install_a_driver_zip_with))
                .setItems(items.toArray(new String[0]),
                        (d, i) -> onPickedFile(found, a, booting, d, i))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    // ---- flow ----

    /** Handles the launch intent: {@code gpu_driver_zip} names a driver ZIP to install,
     * {@code gpu_driver} picks an installed driver by folder name (after the install,
     * when both are given). */
    public static void fromIntent(Activity a, Intent i) {
        String zip = i.getStringExtra("gpu_driver_zip");
        String sel = i.getStringExtra("gpu_driver");
        Runnable go = sel == null ? null : () -> selectByName(a, sel);
        if (zip != null) {
            installInBackground(a, new File(zip).getName(),
                    () -> installFromName(a, zip), go);
            return;
        }
        if (go != null) go.run();
    }

    private static Info installFromName(Activity a, String n) throws IOException {
        return install(a, new File(n));
    }

    private static void selectFromPicker(Activity a, int booting) {
        installDialog(a, booting);
    }

    /** Runs {@code job} on a worker thread behind a progress dialog, selects its
     * driver, reports the result and then runs {@code onDone}. */
    public static void installInBackground(Activity a, String name, Job job,
                                           Runnable onDone) {
        Context app = a.getApplicationContext();
        AlertDialog busy = new PadFocus.Builder(a)
                .setMessage(Tx.s(R.string.game_installing_what, name))
                .setCancelable(false).create();
        busy.show();
        new Thread(() -> runInstall(job, app, a, busy, onDone), "driver-install").start();
    }

    /** Installs a driver ZIP picked through the document picker, in the background. */
    public static void picked(Activity a, Uri src) {
        String n = src.getLastPathSegment();
        n = n == null ? Tx.s(R.string.game_the_driver) : n.replaceAll(".*[/:]", "");
        installInBackground(a, n, () -> installUri(a, src), null);
    }

    private static void runInstall(Job job, Context app, Activity a, AlertDialog busy,
                                   Runnable onDone) {
        Info picked = null;
        String error = null;
        try {
            picked = job.run();
            select(app, picked);
        } catch (Throwable t) {
            // the message tells the user what failed
            error = why(t);
        }
        Info done = picked;
        String fail = error;
        UI.post(() -> onInstalled(a, busy, app, fail, done, onDone));
    }

    /** Dismisses the progress dialog while the activity is alive, then reports
     * the result through the app context. */
    private static void onInstalled(Activity a, AlertDialog busy, Context app,
                                    String error, Info picked, Runnable onDone) {
        if (!a.isFinishing() && !a.isDestroyed()) {
            try { busy.dismiss(); } catch (RuntimeException ignored) {}
        }
        Toast.makeText(app, error != null
                        ? Tx.s(R.string.game_gpu_driver_not_installed, error)
                        : Tx.s(R.string.game_gpu_driver_installed_picked, picked.label()),
                Toast.LENGTH_LONG).show();
        if (onDone != null) onDone.run();
    }

    /** The exception's message, or its class name when it has none; shown to the user. */
    public static String why(Throwable t) {
        String m = t.getMessage();
        return m == null || m.isEmpty() ? t.getClass().getSimpleName() : m;
    }

    private static boolean isDriverDir(File d) {
        return d.isDirectory() && !d.getName().startsWith(".");
    }

    private static void removeDriver(Info d, Activity a) {
        DriverZip.deleteTree(d.dir);
        select(a, null);
        Toast.makeText(a, Tx.s(R.string.game_driver_removed, d.label()), Toast.LENGTH_LONG).show();
    }

    private static void confirmRemove(Info d, Activity a, DialogInterface dlg, int which) {
        if (d == null) return;
        Ui.confirmDanger(a, Tx.s(R.string.game_remove_driver_question, d.label()),
                Tx.s(R.string.game_remove_driver_message, d.dir.toString()),
                Tx.s(R.string.game_remove_driver), () -> removeDriver(d, a));
    }

}
