/*
 * Runs a readiness check for the phone, the GPU driver and every game profile, then shows the
 * results as expandable rows and keeps a plain-text report for sharing or copying. run() starts a
 * background thread that calls probe. probe asks the native side for GPU facts, at most once per
 * picked driver, and caches them in static fields that last as long as the process. It then calls
 * collect, which builds the sections, the report, a level and the wording, and posts the Result
 * back to the main thread, where show rebuilds the list. Fix buttons either return FIX_DRIVER and
 * end the process through leave, or open a settings screen; onResume then runs the check again.
 * onCreate must create mark, verdict, summary and list, and try Native.load, before its first
 * run().
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Readiness check screen: phone, GPU/driver and per-game checks with
 * per-check fix buttons, plus a report that can be shared or copied.
 */
public final class ReadinessActivity extends Activity {
    /** Returned from a fix button. */
    static final int FIX_DRIVER = 1;
    /** How far back low-memory kills are counted (7 days). */
    private static final long KILL_WINDOW_MS = 604800000L;
    static final int REQUEST = 7;
    /** Facts from the last native probe, or "unchecked=..." when loading failed. */
    private static String vulkan;
    /** Driver path the facts were probed with. */
    private static String probedDriver;

    /**
     * Tied to the main looper so the probe thread can hand its Result back to the views, and so
     * leave can delay the process kill without blocking the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds one heading and card per section and is cleared and rebuilt by every show. onResume
     * treats a non-empty list as the sign that the first check has finished.
     */
    private LinearLayout list;
    /**
     * Round badge on the verdict card. setMark restyles it for levels 0, 1 and 2, and shows an
     * ellipsis for any other value while a check runs.
     */
    private TextView mark;
    /**
     * Set in run() and cleared in finishRun(), both on the main thread, so a "Run again" tap or a
     * resume while a probe is still underway starts no second thread.
     */
    private boolean running;
    private TextView summary;
    private TextView verdict;
    /**
     * Starts empty, so Share, Copy or a long press before the first result sends an empty report.
     * It is replaced whole by each show.
     */
    private String report = "";

    /**
     * Builds the "settings changed from the defaults" block from AdvancedSettings.active. Each map
     * value holds the raw value at [0] and its table name at [1]. Every entry becomes "key=value
     * (Advanced, table)", with the value first passed through AdvancedTable.redact together with
     * its key. The global call (gameOnly false) always writes a heading, ending in ": none --"
     * when nothing is changed. Per-game calls keep only "game" entries and return "" when none
     * remain. Example: two global changes give "... (every game) (2) --" followed by two lines.
     */
    public static String advanced(android.content.Context context, String titleId, boolean gameOnly) {
        StringBuilder result = new StringBuilder();
        java.util.ArrayList<String> changed = new java.util.ArrayList<String>();
        for (java.util.Map.Entry<String, String[]> e
                : AdvancedSettings.active(context, titleId, null).entrySet()) {
            if (gameOnly && !"game".equals(e.getValue()[1])) {
                continue; // game-table keys only in per-game sections
            }
            changed.add(e.getKey() + "=" + AdvancedTable.redact(
                    e.getKey(), e.getValue()[0]) + " (Advanced, "
                    + e.getValue()[1] + ")");
        }
        if (gameOnly && changed.isEmpty()) {
            return ""; // clean game: no empty section
        }
        // A null titleId marks the global call made by collect; any other titleId labels the block
        // as belonging to that game.
        result.append(Tx.s(R.string.ready_settings_changed_from_the_defaults))
                .append(titleId == null ? " (every game)" : " (this game)");
        if (changed.isEmpty()) {
            return result.append(": none --\n").toString();
        }
        result.append(" (").append(changed.size()).append(") --\n");
        for (String line : changed) {
            result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Runs on the probe thread and touches no views. It merges the raw native facts with RAM and
     * SDK level, builds the phone section, the GPU section and one section per profile, and writes
     * the report in the same order: header, phone, GPU, global overrides, games, saved start
     * reports, facts. env is true when the facts were probed with a driver other than the one now
     * picked.
     */
    private static Result collect(Context context, String raw, boolean env) {
        Result result = new Result();
        Map<String, String> facts = Readiness.merge(raw, ramGib(context), Build.VERSION.SDK_INT);
        List<Readiness.Check> phone = phoneChecks(context);
        GpuDriver.Info driver = GpuDriver.selected(context);
        List<Readiness.Check> gpu = new ArrayList<Readiness.Check>();
        // Rules for the GPU row's status: env forces WARNING whatever the facts say. Otherwise a
        // "gpu.name" fact gives INFO, an "error" fact without a name gives FAIL, and neither key
        // gives WARNING. The driver key lets the row offer a driver pick.
        gpu.add(new Readiness.Check(Tx.s(R.string.ready_gpu_and_driver), env
                ? Readiness.Status.WARNING
                : facts.containsKey("gpu.name") ? Readiness.Status.INFO
                        : facts.containsKey("error") ? Readiness.Status.FAIL : Readiness.Status.WARNING,
                Readiness.gpu(facts) + (env ? Tx.s(R.string.ready_the_gpu_driver_was_changed) : ""), "driver"));
        // A null GpuDriver.selected means the system driver, so the label falls back to the
        // "system" string.
        gpu.add(new Readiness.Check(Tx.s(R.string.ready_gpu_driver_picked), Readiness.Status.INFO,
                (driver == null ? Tx.s(R.string.common_system) : driver.label())
                        + Tx.s(R.string.ready_settings_gpu_driver), "driver"));
        // Order matters here: show treats sections.get(1) as the GPU section, so the phone section
        // must stay first and the GPU section second, ahead of every game.
        result.sections.add(new Section(Tx.s(R.string.ready_this_phone), phone));
        result.sections.add(new Section("GPU", gpu));

        // A null game name leaves the "Game:" line out of the header, since this report covers
        // every game.
        String header = header(context, null);
        StringBuilder log = new StringBuilder().append(header).append('\n');
        for (Readiness.Check c : phone) {
            log.append(c).append('\n');
        }
        for (Readiness.Check c : gpu) {
            log.append(c).append('\n');
        }
        // The global block is always written, so the report states "none" when nothing is changed
        // rather than leaving the reader to guess.
        log.append(advanced(context, null, false)); // global overrides

        List<Game> games = Game.load(context);
        int failed = 0;
        int warned = 0;
        // Game sections follow Profile.all(), not the installed games. A profile with no matching
        // Game keeps its titleId as its heading and gets no game-files row.
        for (Profile profile : Profile.all()) {
            List<Readiness.Check> shown = new ArrayList<Readiness.Check>();
            // Readiness.status can yield null, in which case no catalog row is added and the
            // section begins with the requirement checks.
            Readiness.Check status = Readiness.status(profile.status);
            if (status != null) {
                shown.add(status); // catalog verdict first
            }
            shown.addAll(Readiness.evaluate(facts, Readiness.parseReqs(profile.reqs)));
            // Drivers are compared by dir. They match when both are null (both system) or when
            // both are set with equal dirs. Any other pairing is a WARNING, because the facts used
            // above were probed with the global driver. Example: global null and game X gives the
            // warning naming X and "system".
            if (GpuDriver.choice(context, profile.titleId) != null) { // the game has its own driver choice
                GpuDriver.Info mine = GpuDriver.selected(context, profile.titleId);
                String mineLabel = mine == null ? Tx.s(R.string.common_system)
                        : mine.label();
                String globalLabel = driver == null ? Tx.s(R.string.common_system)
                        : driver.label();
                shown.add((mine == null ? driver == null
                        : driver != null && mine.dir.equals(driver.dir))
                        ? new Readiness.Check(
                        Tx.s(R.string.ready_its_own_gpu_driver), Readiness.Status.INFO,
                        mineLabel + Tx.s(R.string.ready_the_one_this_screen_checked), "driver")
                        : new Readiness.Check(
                        Tx.s(R.string.ready_its_own_gpu_driver),
                        Readiness.Status.WARNING,
                        Tx.s(R.string.ready_this_game_uses_its_own) + mineLabel
                                + Tx.s(R.string.ready_this_screen_checked) + globalLabel
                                + Tx.s(R.string.ready_the_check_before_the_game), "driver"));
            }
            // The heading uses the first Game whose titleId matches and falls back to the titleId
            // itself.
            String name = profile.titleId;
            for (Game game : games) {
                if (game.titleId.equals(profile.titleId)) {
                    name = game.name;
                    break;
                }
            }
            // Unlike the name lookup, every matching Game adds its own files row, so duplicate
            // titleIds produce several rows in one section.
            for (Game game : games) {
                if (game.titleId.equals(profile.titleId)) {
                    shown.add(gameFiles(context, game));
                }
            }
            result.sections.add(new Section(name, shown));
            // Each game counts once: any FAIL puts it in failed, and only a game with no FAIL but
            // some WARNING is counted in warned.
            boolean fail = Readiness.any(shown, Readiness.Status.FAIL);
            if (fail) {
                failed++;
            } else if (Readiness.any(shown, Readiness.Status.WARNING)) {
                warned++;
            }
            log.append("-- game ").append(profile.titleId).append(" --\n");
            for (Readiness.Check c : shown) {
                log.append(c).append('\n');
            }
            log.append(advanced(context, profile.titleId, true)); // this game's overrides
        }
        // Reports saved by earlier game starts go after every game section and before the facts,
        // which must stay last in the report.
        String stored = lastReports(context);
        if (!stored.isEmpty()) {
            log.append(stored); // reports saved by earlier game starts
        }
        log.append("-- facts --\n");
        for (Map.Entry<String, String> fact : facts.entrySet()) {
            log.append(fact.getKey()).append('=').append(fact.getValue()).append('\n');
        }
        result.report = log.toString();
        // Phone FAIL rows raise the level like a failing game. Phone WARNING rows never change the
        // level; they only pick between the two "ready" summary strings.
        int phone_fails = Readiness.of(phone, Readiness.Status.FAIL).size();
        int phone_warns = Readiness.of(phone, Readiness.Status.WARNING).size();
        // The level is 2 for any failing game or phone check, 1 for at least one warned game, and
        // 0 otherwise. It drives the verdict, the summary and setMark's badge. Example: failed=0,
        // phone_fails=0, warned=2 gives level 1 and the summary "2 games run" plus the string that
        // follows.
        result.level = failed > 0 || phone_fails > 0 ? 2
                : warned > 0 ? 1 : 0;
        result.verdict = result.level == 2 ? Tx.s(R.string.ready_not_ready)
                : result.level == 1 ? Tx.s(R.string.ready_ready_with_limits)
                        : Words.s("home_ready", "Ready");
        // At level 2 the two counts are joined by "; " only when both are non-zero. Example:
        // failed=2 and phone_fails=1 give "2 games lack…; 1 phone problem." With failed=0 and
        // phone_fails=1 the result is just "1 phone problem."
        result.summary = result.level == 2
                ? (failed > 0 ? failed + (failed == 1 ? " game lacks" : " games lack") + Tx.s(R.string.ready_what_it_needs) : "")
                + (failed > 0 && phone_fails > 0 ? "; " : "")
                + (phone_fails > 0 ? phone_fails + " phone problem" + (phone_fails == 1 ? "" : "s") : "") + "."
                : result.level == 1 ? warned + (warned == 1 ? " game runs" : " games run") + Tx.s(R.string.ready_with_less_here)
                        : phone_warns > 0 ? Tx.s(R.string.ready_every_game_s_needs_are_2) : Tx.s(R.string.ready_every_game_s_needs_are);
        return result;
    }

    /**
     * The toast is shown even when no ClipboardManager is returned and nothing was copied.
     */
    public static void copy(Context context, String text) {
        ClipboardManager clipboardManager = context.getSystemService(ClipboardManager.class);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(Tx.s(R.string.ready_readiness_report), text));
        }
        Toast.makeText(context, Tx.s(R.string.ready_readiness_report_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Names the exit reasons that phoneChecks does not describe itself. Any other code reads
     * "reason N" with the raw number.
     */
    private static String exitName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED: return Tx.s(R.string.ready_a_signal);
            case ApplicationExitInfo.REASON_FREEZER: return Tx.s(R.string.ready_frozen_in_the_background);
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return Tx.s(R.string.ready_too_many_resources);
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return Tx.s(R.string.ready_a_permission_change);
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return Tx.s(R.string.ready_start_failed);
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return Tx.s(R.string.ready_a_dependency_ended);
            default: return "reason " + reason;
        }
    }

    /** Click action for a check's fix key, or null when it has none. */
    private View.OnClickListener fix(Readiness.Check check) {
        // No fix key means no listener, and row then adds no button.
        if (check.fix == null) {
            return null;
        }
        switch (check.fix) {
            case "driver": return new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Sets FIX_DRIVER as the result for the activity that started this screen,
                    // then leaves, which also ends the process shortly after.
                    ReadinessActivity.this.setResult(ReadinessActivity.FIX_DRIVER);
                    ReadinessActivity.this.leave();
                }
            };
            case "access": return new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Opens the all-files-access page for this package. settings() falls back to
                    // the main settings page when the device lacks it.
                    ReadinessActivity.this.settings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                }
            };
            case "app": return new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    ReadinessActivity.this.settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                }
            };
            default: return null;
        }
    }

    /** Button label for a fix key. */
    private static String fixLabel(String fix) {
        // Only called from row after fix(check) returned a listener, so fix is never null here.
        // "driver" and "access" have fixed labels; every other key, including "app", gets the
        // app-settings label.
        switch (fix) {
            case "driver": return "Pick a GPU driver";
            case "access": return "Allow file access";
            default: return Tx.s(R.string.ready_open_the_app_s_settings);
        }
    }

    /** Checks that a game's files are still there and can be read. */
    public static Readiness.Check gameFiles(Context context, Game game) {
        // Tries the cases in a fixed order: a picked nup, then a folder that is gone, then a
        // folder that is a nup, then a readable directory. Anything left is a FAIL with an access
        // button. The first case that matches decides the row, so a picked nup never reaches the
        // folder tests.
        File folder = new File(game.gameDir);
        // A picked nup is checked by opening it, not by the folder probes.
        if (PickedNup.is(context, game.gameDir)) {
            try {
                Nup picked = Nup.open(folder);
                return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.PASS,
                        folder.getName() + Tx.s(R.string.ready_a_nup_used_where_it) + picked.packages.size()
                                + Tx.s(R.string.ready_packages_its_table_of_contents), null);
            } catch (IOException e) {
                // PickedNup.Lost gets the "gone" wording and the card's re-pick hint. Any other
                // IOException shows its message, and neither case offers a fix button.
                return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.FAIL,
                        e instanceof PickedNup.Lost
                                ? GameFile.goneText(folder.getName())
                                + Tx.s(R.string.ready_its_card_s_button_picks_2)
                                : folder.getName() + Tx.s(R.string.ready_cannot_be_used) + e.getMessage(), null);
            }
        }
        // GameFile.gone is given whether the folder exists, and whether the app can see it at all:
        // with all-files access, or because the path lies inside the app's own storage.
        if (GameFile.gone(folder.exists(),
                Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(context), game.gameDir))) {
            return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.FAIL,
                    GameFile.goneText(folder.getName()) + " (" + folder
                    + Tx.s(R.string.ready_its_card_s_button_picks), null);
        }
        if (Nup.isNup(folder)) {
            try {
                Nup nup = Nup.open(folder);
                StringBuilder kinds = new StringBuilder();
                for (Nup.Pkg pkg : nup.packages) {
                    // Lists each package by its selector when it has one, else as "kind N", joined
                    // with ", ". Example: selectors "a" and null with kind 3 give "a, kind 3".
                    kinds.append(kinds.length() == 0 ? "" : ", ")
                            .append(pkg.selector() != null ? pkg.selector() : "kind " + pkg.kind);
                }
                return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.PASS,
                        folder + Tx.s(R.string.ready_a_nup_that_reads_and) + kinds + ").", null);
            } catch (IOException e) {
                return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.FAIL,
                        folder + Tx.s(R.string.ready_cannot_be_used) + e.getMessage(),
                        !folder.canRead() ? "access" : null);
            }
        }
        if (folder.isDirectory() && folder.canRead()) {
            // A readable directory passes only when Pack.npdmOf finds something in it.
            return Pack.npdmOf(folder) == null
                    ? new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.FAIL,
                    folder + Tx.s(R.string.ready_has_no_main_npdm_base), null)
                    : new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.PASS,
                    folder + Tx.s(R.string.ready_a_folder_that_reads), null);
        }
        // Reached for plain files and unreadable directories; the access button lets the user
        // grant broader file access.
        return new Readiness.Check(Tx.s(R.string.home_game_files), Readiness.Status.FAIL,
                folder + Tx.s(R.string.ready_is_not_a_folder_this), "access");
    }

    /** Total memory as Android reports it, in GiB. */
    public static double ramGib(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / (1024.0 * 1024 * 1024);
    }

    /** First lines of a readiness report: build, signer and device. */
    public static String header(Context context, String gameName) {
        // Build.SUPPORTED_ABIS[0] is the device's preferred ABI. The "Game:" line is added only
        // when a game name is given.
        return Tx.s(R.string.ready_daltavik_readiness_report) + Prefs.buildTag(context)
                + "\nSigner: " + Prefs.signerId(context)
                + Tx.s(R.string.ready_sha_256_of_the_signing) + Build.MANUFACTURER + " "
                + Build.MODEL + " (" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                + "), Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0] + (gameName == null ? "" : "\nGame: " + gameName);
    }

    /**
     * Ends this app's own process; leave schedules it after closing the screen.
     */
    /** The delayed end of the process after leave (CoverUi$$ExternalSyntheticLambda0). */
    static void endProcess() {
        killProcess();
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returning true marks the long press as handled, so a long press only copies.
     */
    /** Bodies for the shared dispatchers: the report's long press (HomeLayout$$ExternalSyntheticLambda3),
     *  the probe thread and the posted result (GpuGl$$ExternalSyntheticLambda0 ids 26 and 10). */
    static boolean onReportLongClick(ReadinessActivity a, View v) {
        return a.copyOnLongPress(v);
    }

    static void probeInBackground(ReadinessActivity a, Context context) {
        a.probe(context);
    }

    static void onProbeDone(ReadinessActivity a, Result result) {
        a.finishRun(result);
    }

    private boolean copyOnLongPress(View ignored) {
        copy(ReadinessActivity.this, report);
        return true;
    }

    // --------------------------------------------------------------- phone --

    /** Phone-wide checks, including how the last game process ended and recent low-memory kills. */
    private static List<Readiness.Check> phoneChecks(Context context) {
        // Builds the phone section in a fixed order. Storage and exit-history rows are left out
        // when their system calls throw, so the list length can vary between devices.
        List<Readiness.Check> phone = new ArrayList<Readiness.Check>();
        // Only arm64-v8a among the 64-bit ABIs passes. A device without it gets FAIL, which
        // collect counts as a phone problem and which makes the level 2.
        boolean v8a = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        phone.add(new Readiness.Check(Tx.s(R.string.ready_phone),
                v8a ? Readiness.Status.PASS : Readiness.Status.FAIL,
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + (v8a ? ", 64-bit ARM" : Tx.s(R.string.ready_not_a_64_bit_arm)), null));

        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Memory uses 2^30-byte units to match the "GiB" in the text. The row is always INFO, so
        // low memory is reported but never lowers the level.
        double gigabyte = 1024.0 * 1024 * 1024;
        phone.add(new Readiness.Check(Tx.s(R.string.ready_memory), Readiness.Status.INFO, String.format(
                Locale.ROOT, "%.1f GiB as Android reports it (less than the label), %.1f GiB free now%s.",
                memoryInfo.totalMem / gigabyte, memoryInfo.availMem / gigabyte,
                memoryInfo.lowMemory ? Tx.s(R.string.ready_which_android_counts_as_low) : ""), null));

        // Missing all-files access is only a WARNING, with an access button.
        boolean allFiles = Environment.isExternalStorageManager();
        phone.add(new Readiness.Check(Tx.s(R.string.ready_all_files_access),
                allFiles ? Readiness.Status.PASS : Readiness.Status.WARNING,
                allFiles ? "Granted."
                        : Tx.s(R.string.ready_not_granted_the_app_reads)
                + Tx.s(R.string.ready_on_the_phone), "access"));
        try {
            File files = context.getExternalFilesDir(null);
            // Uses decimal gigabytes (1e9 bytes), unlike the memory row. It measures the external
            // files dir, or internal storage when that is null. Example: 9.5e9 bytes free gives
            // "9.5 GB free" plus the pack-size warning, since the pass mark is 10.
            double freeGb = new StatFs((files == null ? context.getFilesDir() : files).getPath())
                    .getAvailableBytes() / 1e9;
            phone.add(new Readiness.Check(Tx.s(R.string.ready_free_storage),
                    freeGb >= 10 ? Readiness.Status.PASS : Readiness.Status.WARNING,
                    String.format(Locale.ROOT, "%.1f GB free%s", freeGb,
                            freeGb >= 10 ? "."
                                    : Tx.s(R.string.ready_a_game_s_pack_takes)), null));
        } catch (IllegalArgumentException ignored) {
            // The path cannot be measured - skip this check.
        }

        // A background restriction takes precedence; the restricted standby bucket is checked only
        // when there is none and a UsageStatsManager exists. Both warnings offer the app-settings
        // button.
        UsageStatsManager usage = context.getSystemService(UsageStatsManager.class);
        boolean restricted = activityManager.isBackgroundRestricted();
        boolean standbyRestricted = !restricted && usage != null
                && usage.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RESTRICTED;
        phone.add(restricted
                ? new Readiness.Check(Tx.s(R.string.ready_battery), Readiness.Status.WARNING,
                Tx.s(R.string.ready_battery_use_is_restricted_android), "app")
                : standbyRestricted
                ? new Readiness.Check(Tx.s(R.string.ready_battery), Readiness.Status.WARNING,
                Tx.s(R.string.ready_the_app_is_in_android), "app")
                : new Readiness.Check(Tx.s(R.string.ready_battery), Readiness.Status.PASS,
                Tx.s(R.string.ready_no_restriction), null));

        try {
            // Passing pid 0 and maxNum 0 asks for every recorded exit of this package. Any
            // RuntimeException drops both exit rows.
            List<android.app.ApplicationExitInfo> exits =
                    activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0);
            long weekAgo = System.currentTimeMillis() - KILL_WINDOW_MS;
            android.app.ApplicationExitInfo latest = null;
            int lmk = 0;
            long lmkLatest = 0;
            for (android.app.ApplicationExitInfo entry : exits) {
                // Only processes whose name ends in ":game" count, so exits of this screen's own
                // process are ignored.
                if (entry.getProcessName() == null || !entry.getProcessName().endsWith(":game")) {
                    continue; // game process exits only
                }
                // Picks the newest game exit by timestamp, because the loop does not depend on the
                // list's order.
                if (latest == null || entry.getTimestamp() > latest.getTimestamp()) {
                    latest = entry;
                }
                // Memory kills are counted only inside the seven-day window, while latest may be
                // older. So "last game exit" can describe a memory kill that the count leaves out.
                if (entry.getTimestamp() >= weekAgo && memoryKill(entry)) {
                    lmk++;
                    lmkLatest = Math.max(lmkLatest, entry.getTimestamp());
                }
            }
            if (latest == null) {
                phone.add(new Readiness.Check(Tx.s(R.string.ready_last_game_exit), Readiness.Status.INFO,
                        Tx.s(R.string.ready_no_game_has_run_yet), null));
            } else {
                CharSequence when = DateUtils.getRelativeTimeSpanString(
                        latest.getTimestamp(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                int reason = latest.getReason();
                // Only self exit, user request and user stop count as clean and give PASS. Every
                // other reason, memory kills included, gives WARNING.
                boolean clean = reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_USER_STOPPED;
                // The first matching description wins: memory kill, then ANR, then Java or native
                // crash, then clean. Anything else reads "ended (…)" with exitName's wording.
                String how = memoryKill(latest) ? Tx.s(R.string.ready_stopped_by_android_for_memory)
                        : reason == ApplicationExitInfo.REASON_ANR ? Tx.s(R.string.ready_stopped_responding)
                        : reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_CRASH_NATIVE ? "crashed"
                        : clean ? Tx.s(R.string.ready_ended_normally) : "ended (" + exitName(reason) + ")";
                String detail = latest.getDescription();
                // The system's description is appended in parentheses only for exits that were not
                // clean and only when it is non-empty.
                phone.add(new Readiness.Check(Tx.s(R.string.ready_last_game_exit), clean
                        ? Readiness.Status.PASS : Readiness.Status.WARNING,
                        Tx.s(R.string.ready_the_last_game)
                        + how + ", " + when
                        + (detail == null || detail.isEmpty() || clean ? "" : " (" + detail + ")")
                        + (clean ? "." : Tx.s(R.string.ready_settings_share_log_sends_its)), null));
            }
            // The time shown is that of the newest memory kill inside the window, not of the last
            // exit overall.
            if (lmk > 0) {
                phone.add(new Readiness.Check(Tx.s(R.string.ready_memory_kills), Readiness.Status.WARNING,
                        lmk + (lmk == 1 ? " game was" : " games were")
                        + Tx.s(R.string.ready_stopped_for_memory_in_the)
                        + DateUtils.getRelativeTimeSpanString(
                        lmkLatest, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                        + ". Close other apps before playing.", null));
            } else {
                phone.add(new Readiness.Check(Tx.s(R.string.ready_memory_kills), Readiness.Status.PASS,
                        Tx.s(R.string.ready_none_in_the_last_7), null));
            }
        } catch (RuntimeException ignored) {
            // Exit history unavailable - skip these checks.
        }

        // Diagnostic switches are listed only in the test app. The row reads env.txt from the
        // external files dir and is always INFO.
        if (GameActivity.testApp()) {
            File folder = context.getExternalFilesDir(null);
            File environment = new File(folder, "env.txt");
            List<String> names = new ArrayList<String>();
            try {
                if (environment.isFile()) {
                    for (String line : GameActivity.envLines(new String(
                            Files.readAllBytes(environment.toPath()),
                            StandardCharsets.UTF_8))) {
                        // Keeps only the text before the first '=' of each line, so switch names
                        // reach the report but their values never do.
                        names.add(line.substring(0, line.indexOf('=')).trim());
                    }
                }
            } catch (IOException | SecurityException ignored) {
                // A read failure still yields a row, with a placeholder name instead of the switch
                // list.
                names.add("(env.txt unreadable)");
            }
            phone.add(new Readiness.Check(
                    Tx.s(R.string.ready_diagnostic_switches), Readiness.Status.INFO,
                    names.isEmpty() ? Tx.s(R.string.ready_none_in_env_txt)
                    : Tx.s(R.string.ready_on_in_env_txt)
                    + String.join(", ", names) + ".", null));
        }
        return phone;
    }

    /** Whether an exit was a low-memory kill. */
    private static boolean memoryKill(android.app.ApplicationExitInfo exit) {
        // Also counts exits whose description mentions "lmk" (case-sensitive) or "low memory" (any
        // case), so kills reported under other reason codes still count.
        if (exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY) {
            return true;
        }
        String detail = exit.getDescription();
        return detail != null && (detail.contains("lmk")
                || detail.toLowerCase(Locale.ROOT).contains("low memory"));
    }

    /**
     * The saved report of each game, newest block only and without its
     * facts section.
     */
    private static String lastReports(Context context) {
        // Reads readiness-<titleId>.txt from the external files dir for every profile, in
        // Profile.all() order. Missing or unreadable files are skipped, and each block gets a
        // heading with the file's modification time as relative text.
        StringBuilder stored = new StringBuilder();
        File folder = context.getExternalFilesDir(null);
        for (Profile profile : Profile.all()) {
            File report = new File(folder, "readiness-" + profile.titleId + ".txt");
            if (!report.isFile()) {
                continue;
            }
            try {
                String text = new String(
                        Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
                if (text.contains("\n[")) {
                    // Drops everything up to the first line break that is followed by '['. A file
                    // with no such line is kept whole.
                    text = text.substring(text.indexOf("\n[") + 1); // keep only the newest block
                }
                // The saved facts are cut off because the combined report ends with one facts
                // section of its own from the current probe.
                int facts = text.indexOf("-- facts --");
                stored.append(Tx.s(R.string.ready_last_start_of)).append(profile.titleId)
                        .append(" (").append(DateUtils.getRelativeTimeSpanString(report.lastModified()))
                        .append(") --\n").append(facts >= 0 ? text.substring(0, facts) : text);
            } catch (IOException ignored) {
                // This report is unreadable - the others are worth showing.
            }
        }
        return stored.toString();
    }

    // --------------------------------------------------------------- chrome ---

    /** Closes the screen and ends the process shortly after. */
    private void leave() {
        // The kill is posted 300 ms later on the main handler rather than run at once, so finish()
        // returns first. Ending the process also clears the static vulkan and probedDriver, so the
        // next visit probes afresh.
        finish();
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                killProcess();
            }
        }, 300);
    }

    /**
     * Runs on the main thread through the posted Runnable. running is cleared before show, so a
     * later resume or tap can start a new check.
     */
    private void finishRun(Result result) {
        running = false;
        show(result);
    }

    /**
     * Runs on the probe thread. A "unchecked=" value in vulkan means Native.load failed, so the
     * native probe is skipped. Otherwise it probes only when no driver has been probed yet or the
     * picked path equals the probed one; "" stands for the system driver. Example: probed with ""
     * and now /d picked means no new probe, and env is true.
     */
    private void probe(Context context) {
        GpuDriver.Info driver = GpuDriver.selected(context);
        String path = driver == null ? "" : driver.dir.getPath();
        if (vulkan == null || !vulkan.startsWith("unchecked=")) {
            if (probedDriver == null || probedDriver.equals(path)) {
                ArrayList<String> gpuEnv = new ArrayList<String>();
                GpuDriver.env(context, null, gpuEnv);
                // The driver's environment from GpuDriver.env is turned into the probe's input by
                // Readiness.driverEnv, so the facts describe the picked driver rather than
                // whatever the process already loaded.
                vulkan = Native.readiness(Readiness.driverEnv(gpuEnv));
                // Remember what this probe read for the driver it ran with.
                Prefs.rememberFacts(context,
                        driver == null ? ":system" : driver.dir.getName(), vulkan);
                probedDriver = path;
            }
        }
        // The facts came from another driver than the one now picked.
        boolean env = probedDriver != null && !probedDriver.equals(path);
        // collect runs here on the probe thread. Only finishRun, and thus show, goes through the
        // main handler.
        final Result result = collect(context, vulkan, env);
        ui.post(new Runnable() {
            @Override
            public void run() {
                finishRun(result);
            }
        });
    }

    /**
     * Builds one row. FAIL and WARNING rows are tinted, start open and may carry a fix button;
     * PASS and INFO rows do not. gpuRow makes INFO rows start open as well. Tapping the row
     * toggles the details and turns the chevron between -90 (open) and 90 (closed).
     */
    private View row(Readiness.Check check, boolean gpuRow) {
        boolean bad = check.status == Readiness.Status.FAIL
                || check.status == Readiness.Status.WARNING;
        // Problems start open; on the GPU section INFO rows start open too.
        boolean expand = bad || (gpuRow && check.status == Readiness.Status.INFO);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 10), Ui.dp(this, 12),
                Ui.dp(this, 12), Ui.dp(this, 12));
        box.setBackground(Ui.ripple(this, Ui.round(
                !bad ? Color.TRANSPARENT
                        : Ui.col(this, check.status == Readiness.Status.FAIL
                        ? R.color.bn_danger_tint : R.color.bn_warn_tint),
                Ui.dp(this, 16), 0, 0)));

        ViewGroup head = Ui.row(this);
        // Each status gets its own glyph. WARNING and INFO share the secondary text colour, so
        // only the glyph tells them apart.
        TextView mark = Ui.text(this,
                check.status == Readiness.Status.PASS ? "\u2713"
                        : check.status == Readiness.Status.WARNING ? "!"
                        : check.status == Readiness.Status.FAIL ? "\u2715" : "i", 15,
                check.status == Readiness.Status.FAIL ? R.color.bn_danger
                        : check.status == Readiness.Status.PASS ? R.color.bn_leaf : R.color.bn_text_2, 900);
        mark.setGravity(Gravity.CENTER);
        head.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(this, check.title, 15, R.color.bn_text, 600);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        head.addView(title, Ui.weight());
        final ImageView chevron = new ImageView(this);
        chevron.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        chevron.setRotation(expand ? -90 : 90);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        box.addView(head);

        final LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        // Indent past the mark column and gap (24 + 8 dp).
        details.setPadding(Ui.dp(this, 32), 0, 0, 0);
        TextView message = Ui.small(this, check.message);
        // Selectable text would take taps on the message for itself; left unselectable, the taps
        // reach the row's toggle listener.
        message.setTextIsSelectable(false);
        details.addView(message);
        View.OnClickListener fix = fix(check);
        // A fix key on a PASS or INFO row adds no button, because its problem is not shown as
        // open.
        if (fix != null && bad) {
            Ui.add(details, Ui.button(this, fixLabel(check.fix),
                    Ui.Kind.SOFT, fix), 8, Ui.wrap());
        }
        Ui.add(box, details, 4);
        details.setVisibility(expand ? View.VISIBLE : View.GONE);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // Visibility is read back from the view itself, so the toggle keeps no separate
                // open flag.
                boolean open = details.getVisibility() != View.VISIBLE;
                details.setVisibility(open ? View.VISIBLE : View.GONE);
                chevron.setRotation(open ? -90 : 90);
            }
        });
        return box;
    }

    /**
     * Repeated calls while a probe runs are ignored. The verdict card returns to its checking
     * state before the thread starts, and probe receives the application context.
     */
    private void run() {
        if (running) {
            return;
        }
        running = true;
        verdict.setText(Tx.s(R.string.ready_checking));
        summary.setText("");
        setMark(-1);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                probe(context);
            }
        }, "nxreadiness").start(); // off the main thread
    }

    /**
     * Level 1 and any unknown level share the banana colour; only the glyph tells "!" from the
     * ellipsis.
     */
    private void setMark(int level) {
        mark.setText(level == 0 ? "\u2713" : level == 1 ? "!" : level == 2 ? "\u2715" : "\u2026");
        int colour = level == 0 ? R.color.bn_leaf
                : level == 2 ? R.color.bn_danger : R.color.bn_banana;
        mark.setTextColor(Ui.col(this,
                level == 0 ? R.color.bn_on_leaf
                        : level == 2 ? R.color.bn_card : R.color.bn_on_banana));
        mark.setBackground(Ui.round(Ui.col(this, colour),
                Ui.dp(this, 999), 0, 0));
    }

    /**
     * Opens the given settings page for this package. A device that cannot resolve it gets the
     * general settings screen instead.
     */
    private void settings(String action) {
        try {
            startActivity(new Intent(action,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException none) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Sends the last report as plain text through a chooser. The report stays empty until the
     * first check finishes.
     */
    private void share() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "daltavik readiness report")
                        .putExtra(Intent.EXTRA_TEXT, report),
                Tx.s(R.string.ready_share_the_readiness_report)));
    }

    /**
     * A result that arrives after leave() or a destroy is dropped, since its views no longer
     * matter.
     */
    private void show(Result result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        this.report = result.report;
        verdict.setText(result.verdict);
        summary.setText(result.summary);
        setMark(result.level);
        list.removeAllViews();
        for (Section section : result.sections) {
            Ui.add(list, Ui.section(this, section.heading), 24);
            LinearLayout card = Ui.add(list, Ui.listCard(this), 8);
            // the GPU section also shows its INFO rows open
            boolean open = section == result.sections.get(1);
            for (Readiness.Check check : section.checks) {
                Ui.add(card, row(check, open), 2);
            }
        }
    }

    /**
     * Back goes through leave, so leaving by back also ends the process after the delay.
     */
    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * Builds the page, with the verdict card holding Run again, Share (long press copies) and
     * Copy, and an empty list below. It then loads the native side for the first profile and
     * starts the first check. The views must exist before setMark and run, because both write to
     * them.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(frame);
        LinearLayout content = Ui.page(this, frame, 640);
        content.addView(Ui.header(this, Ui.back(this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        leave();
                    }
                }), Tx.s(R.string.ready_readiness_check), null));

        LinearLayout verdictCard = Ui.add(content, Ui.card(this), 16);
        ViewGroup verdictRow = Ui.row(this);
        mark = Ui.text(this, "\u2026", 26, R.color.bn_on_banana, 900);
        mark.setGravity(Gravity.CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        verdictRow.addView(mark, new LinearLayout.LayoutParams(
                Ui.dp(this, 52), Ui.dp(this, 52)));
        LinearLayout wording = new LinearLayout(this);
        wording.setOrientation(LinearLayout.VERTICAL);
        wording.setPadding(Ui.dp(this, 14), 0, 0, 0);
        verdict = Ui.heading(this, Tx.s(R.string.ready_checking));
        wording.addView(verdict);
        summary = Ui.small(this, "");
        wording.addView(summary);
        verdictRow.addView(wording, Ui.weight());
        verdictCard.addView(verdictRow);
        setMark(-1);

        View shareWhat = Ui.button(this,
                Tx.s(R.string.ready_share), Ui.Kind.TONAL,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        share();
                    }
                });
        // Long-press on Share copies the report.
        shareWhat.setOnLongClickListener(this::copyOnLongPress);
        Ui.add(verdictCard, Ui.pair(this,
                Ui.button(this, Tx.s(R.string.ready_run_again),
                        Ui.Kind.TONAL, new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                run();
                            }
                        }),
                shareWhat), 16);
        Ui.add(verdictCard, Ui.button(this, Tx.s(R.string.common_copy_report),
                Ui.Kind.QUIET, new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        copy(ReadinessActivity.this, report);
                    }
                }), 6, Ui.wrap());

        list = Ui.add(content, new LinearLayout(this), 0);
        list.setOrientation(LinearLayout.VERTICAL);
        // A load failure is stored in the static vulkan, which makes probe skip the native call
        // and keeps the reason in the facts.
        try {
            Native.load(Profile.first().titleId);
        } catch (RuntimeException there) {
            vulkan = "unchecked=" + there.getMessage(); // the probe is skipped; the report keeps the reason
        }
        run();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-check once the user came back from a settings screen; skip the
        // initial resume (onCreate already started a check).
        if (list != null && list.getChildCount() > 0) {
            run();
        }
    }

    /**
     * One grouped card on the readiness screen: a heading plus every check
     * under it - the phone, the GPU/driver, and each game.
     */
    public static final class Section {
        /**
         * Heading shown above the card. For game sections it is the game's name or, failing that,
         * its titleId.
         */
        final String heading;
        final List<Readiness.Check> checks;

        public Section(String heading, List<Readiness.Check> checks) {
            this.heading = heading;
            this.checks = checks;
        }
    }

    /** Output of collect: data only, no views. */
    public static final class Result {
        /**
         * Order matters: phone first, GPU second, then one section per profile, as show relies on.
         */
        final List<Section> sections = new ArrayList<Section>();
        String report;
        String verdict;
        String summary;
        /**
         * 0 ready, 1 ready with limits, 2 not ready. setMark uses the same values, plus -1 while
         * checking.
         */
        int level;

        /**
         * Private so that only collect creates a Result.
         */
        private Result() {
        }
    }
}
