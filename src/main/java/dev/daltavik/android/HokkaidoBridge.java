/*
 * Connects a front end to the game runtime. install sets up the library hooks, and plan turns a
 * picked dump path into one Plan. play, prepare and prepareStart then act on that Plan, which
 * carries the dump check result, the job, the pack folder and what must be built, so later steps
 * use exactly what was planned. Watch follows a pack build by messaging the pack service; while it
 * is not connected, it rereads the remembered job file every second instead. Watch reports
 * Progress on the main thread and adds finished games to the game list. Per-title state that must
 * survive restarts lives in preference keys built from the title id.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The entry points the Hokkaido front end uses to plan, prepare and start
 * games in Banana Native.
 */
public final class HokkaidoBridge {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private HokkaidoBridge() {
    }

    /** The extra Banana Native receives a title's themes under. */
    static final String EXTRA_THEMES = "hokkaido_themes";
    /** The extra that carries the night setting. */
    static final String EXTRA_NIGHT = "hokkaido_night";
    // How far the automatic settings have been applied.
    private static final int STARTING_SETTINGS = 2;

    /** The per-game toggles this bridge reads and writes. */
    public static final int OPTION_FULL_VEGETATION = 0,
            OPTION_RAM_SAVER = 1,
            OPTION_SOFT_TEXTURES = 2,
            /** The harder half of ram saving: turning it on also turns on {@link #OPTION_RAM_SAVER}. */
            OPTION_RAM_SAVER_STRONG = 3;

    /** One game's translation, or what is happening to it, in a form the screen can show. */
    public static final class Progress {
        /** The game's name. */
        public final String name;
        /** done, running, paused, failed... */
        public final String state;
        /** The job's status line. */
        public final String text;
        /** 0 to 1 across the whole job. */
        public final double overall;
        /** Whether the service is alive right now. */
        public final boolean alive;
        /** Playing needs the code verified too, not only the pack done. */
        public final boolean ready;
        /** What failed, or empty. */
        public final String error;

        /**
         * Takes a snapshot of the job at this moment. The status text depends on whether the
         * service is alive, and error is filled only when the state is "failed", so in every other
         * state it is empty even if the job holds error detail.
         */
        public Progress(Job job, boolean alive, boolean ready) {
            this.name = job.name();
            this.state = job.state();
            this.text = job.statusText(alive);
            this.overall = job.overall();
            this.alive = alive;
            this.ready = ready;
            this.error = "failed".equals(job.state()) ? job.errorDetail() : "";
        }
    }

    /**
     * Watch calls this only between start and stop, because report returns early once stopped is
     * set.
     */
    public interface Listener {
        /** Called on the main thread, about once a second while watching. */
        void onProgress(Progress progress);
    }

    /** Looks for the pack service's process. */
    public static final class PackServiceWatch {
        private PackServiceWatch() {
        }

        /** Whether a pack service process is running right now. */
        public static boolean alive(Context context) {
            // Looks for any process whose name ends in ":pack". With no ActivityManager or no
            // process list, the answer is false.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null
                    : am.getRunningAppProcesses();
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo p : procs) {
                    if (p.processName.endsWith(":pack")) return true;
                }
            }
            return false;
        }
    }

    /** Watches the pack build from outside the service: it asks the service
     *  over a Messenger and looks again once a second. */
    public static final class Watch implements ServiceConnection {
        /**
         * Drives the once-a-second tick; stop clears every callback on it, so no tick outlives a
         * stop.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Receives the service's replies on the main looper, so replies, ticks and reports all
         * touch lastJob and lastAlive from one thread. A reply whose job does not parse keeps the
         * previous job but still updates the alive flag and reports.
         */
        private final Messenger client = new Messenger(
                new Handler(Looper.getMainLooper(), m -> {
                    // Returning false for any other message code leaves it to the Handler's normal
                    // handling.
                    if (m.what != 3) return false;
                    BaseBundle b = m.getData();
                    // The defaults give an empty path and an empty JSON object when a key is
                    // missing, rather than null.
                    Job j = Job.of(new File(b.getString("file", "")), b.getString("job", "{}"));
                    if (j != null) lastJob = j;
                    lastAlive = b.getBoolean("alive");
                    report();
                    return true;
                }));
        /**
         * The application context is kept, so a Watch created from an Activity does not hold on to
         * that Activity.
         */
        private final Context context;
        private final Listener listener;
        /**
         * Non-null only after a connection whose first send succeeded. tick uses null as the sign
         * to fall back to reading the job file.
         */
        private Messenger service;
        /**
         * Binding uses flags 0, so it never creates the service; the connection arrives only when
         * something else has started it.
         */
        private boolean bound;
        private boolean stopped;
        /**
         * Starts false and goes false again on disconnect, so reports built from the job file
         * alone treat the service as gone.
         */
        private boolean lastAlive;
        /**
         * Stays null until the first reply or file read, and report does nothing until then.
         */
        private Job lastJob;

        public Watch(Context context, Listener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        /**
         * Starts watching: binds to the service and starts the once-a-second look.
         */
        public void start() {
            // Clearing stopped lets a Watch be started again after stop.
            stopped = false;
            bound = context.bindService(new Intent(context, PackService.class), this, 0);
            // Ticks at once, so a report from the job file can go out before the service answers.
            tick();
        }

        /**
         * Order matters: stopped is set first so a queued reply or tick does nothing, pending
         * ticks are removed, the service is sent message 2 with this client as replyTo, and only
         * then does it unbind.
         */
        public void stop() {
            stopped = true;
            handler.removeCallbacksAndMessages(null);
            if (service != null) {
                Message m = Message.obtain(null, 2);
                m.replyTo = client;
                try {
                    // A failed send means the service is already gone; unbinding still goes ahead.
                    service.send(m);
                } catch (RemoteException ignored) {
                }
            }
            if (bound) {
                context.unbindService(this);
                bound = false;
            }
            // With service null, a later start goes back to file polling until the service
            // connects again.
            service = null;
        }

        /** The name the Kotlin side stops a watch by. */
        public void close() { stop(); }

        /**
         * Runs every 1000 ms until stop. While connected, it only reschedules itself, because the
         * service pushes replies. While not connected, it rereads the remembered job, retries
         * binding and reports.
         */
        private void tick() {
            if (stopped) return;
            // Without a service connection the remembered job file is the only source.
            if (service == null) {
                File r = Job.remembered(context);
                if (r != null) {
                    try {
                        // A missing or unreadable job file leaves lastJob as it was.
                        if (r.isFile()) lastJob = Job.read(r);
                    } catch (IOException ignored) {
                    }
                }
                // Binding is tried again each second only while the earlier bind was refused.
                if (!bound) {
                    bound = context.bindService(new Intent(context, PackService.class), this, 0);
                }
                report();
            }
            // Rescheduled whether or not a service is connected, so the loop keeps going until
            // stop removes it.
            handler.postDelayed(() -> tick(), 1000);
        }

        /**
         * Reads the pack from disk on every call through ready(Job). Example: a job in state done,
         * with a good pack and no live service, is added to the game list and reported as ready.
         * addGame returns early for a game already listed, so repeated reports each second add no
         * duplicates.
         */
        private void report() {
            if (lastJob == null || stopped) return;
            boolean ready = HokkaidoBridge.ready(lastJob);
            // A finished job with no service left is added to the game list.
            if (ready && !lastAlive) addGame(context, lastJob);
            listener.onProgress(new Progress(lastJob, lastAlive, ready));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Sends message 1 with this client as replyTo. If that send fails, service goes back
            // to null, so tick keeps polling the file.
            service = new Messenger(binder);
            Message m = Message.obtain(null, 1);
            m.replyTo = client;
            try {
                service.send(m);
            } catch (RemoteException e) {
                service = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the alive flag before reporting lets a finished job be added to the game
            // list right after the service goes away.
            service = null;
            lastAlive = false;
            report();
        }
    }

    /** A game's pack found for a dump, with its game list card if there is one. */
    public static final class Found {
        /**
         * card is null when the dump has no game list entry; packDir and pack are always set by
         * found.
         */
        final Game card;
        final File packDir;
        final Pack pack;

        public Found(Game card, File packDir, Pack pack) {
            this.card = card;
            this.packDir = packDir;
            this.pack = pack;
        }
    }

    // ------------------------------------------------------------- services

    /** Hands this app's resources and folders to Hokkaido Lib. */
    public static void install(Context context) {
        // Sets static fields in other classes, so a second call only overwrites them with values
        // from the same application.
        Application app = (Application) context.getApplicationContext();
        NxApp.app = app;
        // Hokkaido Lib's strings come from this app's resources.
        Words.source = new Words.Source() {
            @Override
            public String plural(String key, int count) {
                // getQuantityText picks the plural form that the device language uses for count,
                // so count 1 and count 5 can give different text.
                int id = app.getResources().getIdentifier(key, "plurals", app.getPackageName());
                return id == 0 ? null
                        : app.getResources().getQuantityText(id, count).toString();
            }

            @Override
            public String string(String key) {
                int id = app.getResources().getIdentifier(key, "string", app.getPackageName());
                return id == 0 ? null : app.getResources().getString(id);
            }
        };
        PickedNup.install(context);
        // getExternalFilesDir can return null when shared storage is not available, and that null
        // is stored as it is.
        ShaderLibs.appFiles = app.getExternalFilesDir(null);
        Readiness.minSdk = 33;
        UpdateCheck.android12 = false;
        // Sends every work folder lookup through workFolder, with the application as the context.
        DumpCheck.workOverride = (dump, titleId) -> workFolder(app, dump, titleId);
    }

    /** Where a dump keeps its working folder: next to the dump, in the old
     *  folder only while an unfinished job for a pack in this app's storage
     *  still lives there. */
    public static File workFolder(Context context, File dump, String titleId) {
        // A dump with no parent (a filesystem root) uses the dump itself as the parent. Example:
        // dump /storage/g/game.nsp with title T gives the fresh folder under /storage/g named T
        // plus the newer suffix, and the old folder /storage/g/T-work.
        File parent = dump.getAbsoluteFile().getParentFile();
        if (parent == null) parent = dump;
        File fresh = new File(parent, titleId + "-hokkaido-work");
        File old = new File(parent, titleId + "-work");
        // Once the fresh folder exists, the old one is never chosen again for that dump.
        if (!fresh.exists()) {
            File job = Job.fileOf(old);
            if (job.isFile()) {
                try {
                    Job read = Job.read(job);
                    // The old folder is kept only when its job is not done and that job's pack
                    // lies inside this app's pack storage. A done job, or a pack elsewhere, gives
                    // the fresh folder.
                    if (!"done".equals(read.state())
                            && SaveStore.inside(read.pack(), AppStorage.packs(context))) {
                        return old;
                    }
                } catch (IOException assumeFresh) {
                    // An unreadable job keeps nothing in the old folder.
                }
            }
        }
        return fresh;
    }

    public static boolean embedded() {
        // Always true.
        return true;
    }

    // The title that gets its own starting settings.
    private static final String OCARINA_OF_TIME = "0400486024DEC000";

    /** Turns compute mesh skinning off for a RADV driver on a Samsung SoC, and
     *  undoes that once the driver no longer calls for it. */
    private static void meshThroughCompute(Context context, String titleId, String driver) {
        // Requires a non-null driver name, so the system driver (passed as null) never counts as
        // bad, and any value set earlier is removed.
        boolean bad = "Samsung".equalsIgnoreCase(Build.SOC_MANUFACTURER) && driver != null
                && driver.toLowerCase(java.util.Locale.ROOT).contains("radv");
        // Per-title marker recording that this method wrote the mesh setting.
        String done = "hokkaido_mesh_" + titleId;
        if (bad) {
            AdvancedSettings.set(context, "DM_VK_MESH", titleId, "0");
            Prefs.of(context).edit().putBoolean(done, true).commit();
        } else if (Prefs.of(context).getBoolean(done, false)) {
            // Only a value this code set is taken back.
            AdvancedSettings.set(context, "DM_VK_MESH", titleId, null);
            Prefs.of(context).edit().remove(done).commit();
        }
    }

    /**
     * Applies one-time defaults per title in two stages, counted in an int preference. Example:
     * with done at 0 on a low-RAM phone, both stages run and the count becomes 2; with done at 1,
     * only the second stage runs. Other titles just record 2, so later calls return at once.
     */
    private static void startingSettings(Context context, String titleId) {
        String key = "hokkaido_settings_" + titleId;
        int done = Prefs.of(context).getInt(key, 0);
        if (done >= STARTING_SETTINGS) return;
        if (OCARINA_OF_TIME.equals(titleId)) {
            if (done < 1) {
                // First stage: ram saver off and hold60 on.
                Prefs.ramSaver(context, titleId, false);
                Prefs.hold60(context, titleId, true);
                // Set once, as the default: the toggle stays where the user puts it.
                Prefs.fullVegetation(context, titleId, false);
            }
            // Low RAM is judged only at this call. A phone not judged low then is never checked
            // again, because the count is set to 2 either way.
            if (done < 2 && Prefs.lowRam(context)) {
                // Only on phones with little RAM.
                AdvancedSettings.set(context, "DM_VK_TEX_SOFT", titleId, "1");
                AdvancedSettings.set(context, "DM_VK_PLACE_PART_MB", titleId, "256");
            }
        }
        // Written for every title, including titles with nothing to apply, so each title pays the
        // check only once.
        Prefs.of(context).edit().putInt(key, STARTING_SETTINGS).commit();
    }

    /** The running game's title id and name, read from the record the game
        wrote, or null when no game process is running. */
    public static String[] runningGame(Context context) {
        // Depends only on a ":game" process being alive; the record file is read only then.
        Integer child = gameProcess(context);
        if (child == null) return null;
        // If the record is unreadable, the result is two empty strings rather than null, so
        // callers still see a running game, just with no id.
        String id = "", name = "";
        try {
            for (String l : java.nio.file.Files.readAllLines(ExitWatch.record(context).toPath())) {
                // Example: the line "title=ABC" gives "ABC", because substring(6) drops the
                // six-character prefix. A key that repeats keeps its last value.
                if (l.startsWith("title=")) id = l.substring(6);
                else if (l.startsWith("name=")) name = l.substring(5);
            }
        } catch (IOException ignored) {
        }
        return new String[]{id, name};
    }

    /** Stops the game if it is the one running. */
    public static void closeGame(Context context, String titleId) {
        String[] running = runningGame(context);
        // Compares ids ignoring case. An empty id from an unreadable record matches no non-empty
        // title, so the game is then left running.
        if (running != null && running[0].equalsIgnoreCase(titleId)) {
            stopRunningGame(context);
        }
    }

    /** The game's own process. */
    private static Integer gameProcess(Context context) {
        // Returns the pid of the first process whose name ends in ":game".
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return null;
        for (ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName.endsWith(":game")) return p.pid;
        return null;
    }

    /**
     * Ends the running game's process, then waits up to three seconds for it
     * to be gone.
     */
    public static void stopRunningGame(Context context) {
        Integer pid = gameProcess(context);
        if (pid == null) return;
        // Kills the process and then polls below; the method is synchronous and blocks its caller.
        android.os.Process.killProcess(pid);
        // Checks before each sleep, so it returns as soon as the process is gone. Thirty 100 ms
        // waits make the three-second limit, and an interrupt ends the wait early.
        for (int i = 0; i < 30 && gameProcess(context) != null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    /** Whether the game offers the option at all. */
    public static boolean hasOption(String titleId, int option) {
        // Any profiled title offers every option except full vegetation, which also needs
        // vegetationDetail. A title with no profile offers none.
        Profile profile = Profile.of(titleId);
        return profile != null && (option != OPTION_FULL_VEGETATION || profile.vegetationDetail);
    }

    public static boolean option(Context context, String titleId, int option) {
        // Every option number other than 0, 1 and 3, OPTION_SOFT_TEXTURES included, falls to the
        // default branch. There, only an effective value of "1" counts as on.
        switch (option) {
            case OPTION_FULL_VEGETATION:
                return Prefs.fullVegetation(context, titleId);
            case OPTION_RAM_SAVER:
                return Prefs.ramSaver(context, titleId);
            case OPTION_RAM_SAVER_STRONG:
                return Prefs.ramSaverStrong(context, titleId);
            default:
                return "1".equals(AdvancedSettings.effective(context, "DM_VK_TEX_SOFT", titleId));
        }
    }

    /** Pauses the pack service's job. */
    public static void pause(Context context) {
        // A plain startService with the pause action, not a foreground start.
        context.startService(new Intent(context, PackService.class)
                .setAction("dev.daltavik.android.pack.PAUSE")
                .putExtra("from", "hokkaido"));
    }

    public static void setOption(Context context, String titleId, int option, boolean on) {
        // Keeps the rule that strong implies ram saver: turning ram saver off clears strong, and
        // turning strong on sets ram saver. Turning strong off leaves ram saver as it was.
        switch (option) {
            case OPTION_FULL_VEGETATION:
                Prefs.fullVegetation(context, titleId, on);
                break;
            case OPTION_RAM_SAVER:
                Prefs.ramSaver(context, titleId, on);
                if (!on) Prefs.ramSaverStrong(context, titleId, false);
                break;
            case OPTION_RAM_SAVER_STRONG:
                Prefs.ramSaverStrong(context, titleId, on);
                if (on) Prefs.ramSaver(context, titleId, true);
                break;
            default:
                // Writes "0" explicitly when off rather than clearing the setting, so a later
                // lookup sees the user's choice.
                AdvancedSettings.set(context, "DM_VK_TEX_SOFT", titleId, on ? "1" : "0");
                break;
        }
    }

    /** The game's support status, or null for a game without a profile. */
    public static String status(String titleId) {
        // The lookup upper-cases the id with the ROOT locale; a null id is looked up as an empty
        // string.
        Profile profile = Profile.of(titleId == null ? "" : titleId.toUpperCase(Locale.ROOT));
        if (profile == null) return null;
        return profile.status;
    }

    /** The title id a game holds (a package's header, a dump folder's main.npdm), or null when it holds none. */
    public static String titleId(File game) {
        try {
            return Pack.titleIdOf(game);
        } catch (IOException none) {
            return null;
        }
    }

    /**
     * The app's newest release on the update channel that is later than this build, as its
     * version, its APK's link and its page; null when there is none.
     */
    public static String[] update(Context context) throws IOException, JSONException {
        UpdateCheck.Update found = UpdateCheck.find(UpdateCheck.github(UpdateCheck.REPO),
                Prefs.updateChannel(context), Updater.RUNNING, Prefs.buildKind());
        return found == null ? null : new String[]{found.label(), found.apk.url,
                "https://github.com/" + UpdateCheck.REPO + "/releases/tag/" + found.release.tag};
    }

    /**
     * Puts a pack zip in place as the game's pack. Returns null on success, or
     * what went wrong.
     */
    public static String importPack(Context context, File zip, String titleId, String dumpPath) {
        // Checks in order: the game is not running, the folder can be made, there is space, and no
        // unfinished job targets this pack. Only then does it stage, check and swap. Any
        // IOException or RuntimeException becomes the returned text, falling back to toString when
        // the message is null or empty.
        File packs = AppStorage.packs(context);
        File target = AppStorage.pack(context, titleId);
        try {
            String[] running = runningGame(context);
            if (running != null && running[0].equalsIgnoreCase(titleId)) {
                throw new IOException("the game is running in Banana Native: close it first");
            }
            if (!packs.isDirectory() && !packs.mkdirs()) {
                throw new IOException("cannot create " + packs);
            }
            long length = zip.length();
            // 256 MB spare beyond the zip's own size.
            if (packs.getUsableSpace() < 268435456L + length) {
                throw new IOException("the pack needs " + SaveStore.size(length) + ", and the phone has "
                        + SaveStore.size(packs.getUsableSpace()) + " free");
            }
            File remembered = Job.remembered(context);
            if (remembered != null && remembered.isFile()) {
                Job job = Job.read(remembered);
                // A done job for the same pack does not block the import.
                if (SaveStore.same(job.pack(), target) && !"done".equals(job.state())) {
                    throw new IOException("this game is being prepared: let it finish, or start it once and cancel the Prepare");
                }
            }
            // Staged inside the packs folder first, so the target is not touched until the check
            // passes.
            Pack staged = PackZip.stage(zip, packs, titleId);
            try {
                // A null dumpPath skips the check against the dump entirely.
                String blocking = dumpPath == null ? null
                        : PackCheck.blocking(context, staged, new File(dumpPath));
                if (blocking != null) {
                    throw new IOException(blocking);
                }
                PackZip.swapIn(staged.dir, target);
            } finally {
                // Runs on success and on failure. A staging folder that swapIn consumed no longer
                // exists and is left alone.
                if (staged.dir.exists()) {
                    SaveStore.deleteTree(staged.dir);
                }
            }
            // Reached only after a successful swap; the title's picked pack is set to null.
            Folders.pickedPack(context, titleId, null);
            return null;
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage();
            return message == null || message.isEmpty() ? e.toString() : message;
        }
    }

    // ----------------------------------------------------------------- plans

    /**
     * What a picked path should do, computed once so the screen and the button
     * cannot disagree.
     */
    public static final class Plan {
        /** Play right away, no dialog. */
        public static final int READY = 0;
        /** Build the pack. */
        public static final int PREPARE = 1;
        /** Continue a job that stopped in the middle. */
        public static final int RESUME = 2;
        /** A job is already running for this file: show its progress, build nothing. */
        public static final int RUNNING = 3;
        /** Cannot be prepared as it is. Says why. */
        public static final int PROBLEM = 4;

        /**
         * One of the five constants above; it decides which of the carried fields below are set.
         */
        public final int kind;
        /** Short headline: the game, or that it cannot be done. */
        public final String title;
        /** Plain-English sentences. */
        public final String message;
        /** Optional technical detail, never null. */
        public final String detail;
        /** Whether a {@link #PROBLEM} can be worked past by trying anyway. */
        public final boolean canTryAnyway;

        // Carried through so preparing works from exactly what was planned.
        final String dump;
        /**
         * READY plans carry only game; PREPARE plans carry result and sometimes packDir; RESUME
         * and RUNNING plans carry job; problem plans carry none of these.
         */
        final DumpCheck.Result result;
        final Job job;
        final java.io.File packDir;
        final boolean code, shaders;
        final Game game;

        public Plan(int kind, String title, String message, String detail, boolean canTryAnyway,
                String dump, Game game,
                DumpCheck.Result result, Job job, java.io.File packDir, boolean code,
                boolean shaders) {
            this.kind = kind;
            this.title = title;
            this.message = message;
            // A null detail becomes empty, which is what keeps the never-null promise on the
            // field.
            this.detail = detail == null ? "" : detail;
            this.canTryAnyway = canTryAnyway;
            this.dump = dump;
            this.game = game;
            this.result = result;
            this.job = job;
            this.packDir = packDir;
            this.code = code;
            this.shaders = shaders;
        }

        /** A {@link #PROBLEM} that cannot be worked past. */
        public static Plan problem(String title, String message, String detail) {
            // Carries no dump and cannot be tried anyway, so prepare rejects it.
            return new Plan(PROBLEM, title, message, detail, false, null, null, null, null,
                    null, false, false);
        }

        /** The title id of the plan's game, or empty. */
        public String titleId() {
            // Only READY plans carry a game, so every other kind returns the empty string.
            return game != null ? game.titleId : "";
        }
    }

    /** The pack's check result when it is an untested or unsupported build
        that could otherwise be played; null otherwise. */
    private static BuildCheck.Result untested(Context context, Pack pack, java.io.File dump) {
        // Returns null while a module is unfinished or the code is being rewritten. Otherwise,
        // only the UNSUPPORTED and ROMFS build kinds count as untested.
        if (pack.unfinishedModule() != null) return null;
        if (PackCheck.rewriting(context, pack.dir, dump, pack.titleId) != null) return null;
        BuildCheck.Result build = BuildCheck.build(pack, dump);
        return build.kind == BuildCheck.Kind.UNSUPPORTED
                || build.kind == BuildCheck.Kind.ROMFS ? build : null;
    }

    /** The game's pack for this dump, or null if there is none that fits. */
    private static Found found(Context context, File dump, String titleId) {
        // Takes the first game card matching the title, path or key. Without a card, the pack
        // folder comes from Folders.packFor.
        List<Game> games = Game.load(context);
        List<Integer> matches = GameList.matches(games, titleId, dump.getPath(),
                Game.key(dump.getPath(), titleId), game -> Game.key(game.gameDir, game.titleId));
        Game game = matches.isEmpty() ? null : games.get(matches.get(0));
        File packDir = game != null ? new File(game.packDir) : Folders.packFor(context, dump, titleId);
        if (packDir == null) return null;
        try {
            Pack pack = Pack.read(packDir);
            // Rejects a pack for another title (compared ignoring case) and one whose romfs does
            // not resolve for this dump. Nup dumps use romfsPath instead. A pack that cannot be
            // read also gives null.
            if (!pack.titleId.equalsIgnoreCase(titleId)) return null;
            if (Nup.isNup(dump) ? pack.romfsPath(dump) == null : pack.romfs(dump) == null) return null;
            return new Found(game, packDir, pack);
        } catch (IOException e) {
            return null;
        }
    }

    /** The game card to play this dump with, or null when it cannot be played yet. */
    private static Game ready(Context context, File dump, String titleId, boolean tryAnyway) {
        // A title that SaveUi reports as busy counts as not ready.
        Found found = SaveUi.busy(titleId) ? null : found(context, dump, titleId);
        if (found == null) return null;
        // A blocking problem stops play unless tryAnyway is set and the build is one that untested
        // accepts.
        if (PackCheck.blocking(context, found.pack, dump) != null
                && (!tryAnyway || untested(context, found.pack, dump) == null)) {
            return null;
        }
        // A library block is fatal only when neither a playable nor a legacy library exists.
        if (Pack.libraryBlock(found.packDir, titleId, Prefs.layerEnv(context, titleId)) != null
                && Pack.playableLibrary(found.packDir, titleId) == null
                && Pack.legacyLibrary(found.packDir, titleId) == null) {
            return null;
        }
        // The card is reused only when it points at this very dump. Otherwise a card is stored for
        // this path, named after the existing card, then the pack's name, then the title id.
        if (found.card != null && GameList.samePath(found.card.gameDir, dump.getPath())) {
            return found.card;
        }
        String name = found.card != null ? found.card.name
                : found.pack.name.isEmpty() ? titleId : found.pack.name;
        return Game.put(context, new Game(titleId, name, dump.getPath(), found.packDir.getPath()));
    }

    /**
     * Everything that is true about a picked path: whether it plays, is being
     * built, or needs a question answered first.
     */
    public static Plan plan(Context context, String raw, boolean tryAnyway) {
        // Decides in order: existence, readability, title id, profile, ready to play, untested
        // warning, work job, dump check, resume or running, existing pack, then a fresh prepare.
        // The first match returns.
        raw = Frontend.normal(raw);
        java.io.File dump = new java.io.File(raw);
        if (!dump.exists()) return Plan.problem("Game not found", dump + " is not there.", null);
        if (!dump.canRead()) {
            return Plan.problem("Cannot read the game",
                    dump + " cannot be read. Check that All files access is on.", null);
        }
        String finding;
        try {
            finding = Pack.playableIdOf(dump);
        } catch (IOException failing) {
            return Plan.problem("Cannot read the game", failing.getMessage(), null);
        }
        String missing = Profile.missing(finding, "This game");
        if (missing != null) return Plan.problem("Not supported by Banana Native", missing, null);
        Game ready = ready(context, dump, finding, tryAnyway);
        // A READY plan carries only the game card, which is all play needs.
        if (ready != null) return new Plan(Plan.READY, ready.name, "", null, false, dump.getPath(), ready, null, null, null, false, false);
        // Without tryAnyway, an untested build that would otherwise play becomes a PROBLEM with
        // canTryAnyway true. Calling plan again with tryAnyway then lets ready pass the block.
        if (!tryAnyway) {
            Found found = found(context, dump, finding);
            BuildCheck.Result unknown = found == null ? null : untested(context, found.pack, dump);
            if (unknown != null) {
                String how = unknown.kind == BuildCheck.Kind.UNSUPPORTED
                        ? PrepareText.UNSUPPORTED_WARNING()
                        : PrepareText.ANYWAY_WARNING();
                Profile profile = Profile.of(finding);
                return new Plan(Plan.PROBLEM,
                        "Untested version" + (profile == null ? "" : " of " + profile.name),
                        unknown.message + "\n\n" + how, unknown.detail,
                        true, dump.getPath(), null, null, null, null, false, false);
            }
        }
        java.io.File workJob;
        try {
            // A missing job file, or an IOException while locating it, leaves no work job.
            workJob = Job.fileOf(DumpCheck.workOf(dump,
                    Pack.titleIdOf(dump)));
            if (!workJob.isFile()) workJob = null;
        } catch (IOException ignored) {
            workJob = null;
        }
        // A job started with try anyway keeps it.
        if (!tryAnyway && workJob != null) {
            try {
                // An unreadable job leaves tryAnyway false.
                tryAnyway = Job.read(workJob).tryAnyway();
            } catch (IOException ignored) {
            }
        }
        // The second argument is true only when no job file exists.
        DumpCheck.Result result = DumpCheck.check(dump, workJob == null, tryAnyway);
        if (!result.ok()) {
            Profile profile = Profile.of(finding);
            // canTryAnyway follows otherBuild, and only that case gets the warning appended to the
            // error.
            return new Plan(Plan.PROBLEM,
                    result.otherBuild
                            ? "Untested version" + (profile == null ? "" : " of " + profile.name)
                            : "Cannot prepare this game",
                    // Trying anyway is offered only for another build of the game.
                    result.otherBuild
                            ? result.error + "\n\n" + PrepareText.ANYWAY_WARNING()
                            : result.error, result.detail, result.otherBuild, dump.getPath(), null,
                    null, null, null, false, false);
        }
        Profile profile = Profile.of(result.titleId);
        String name = profile != null ? profile.name : result.titleId;

        if (workJob != null) {
            try {
                Job job = Job.read(workJob);
                String state = job.state();
                // The job counts only for the same dump path and version that the check found;
                // otherwise planning goes on to the pack checks.
                if (job.dump().getPath().equals(result.dump.getPath()) && job.version() == result.version) {
                    // A job recorded as running whose service is dead is not shown as RUNNING; it
                    // falls to RESUME below.
                    if ("running".equals(state) && PackServiceWatch.alive(context)) {
                        return new Plan(Plan.RUNNING, name, job.statusText(true), null, false, dump.getPath(), null, result, job, null, false, false);
                    }
                    if ("running".equals(state) || "paused".equals(state)
                            || "failed".equals(state) || "pending".equals(state)) {
                        return new Plan(Plan.RESUME, name,
                                job.statusText(false)
                                        + "\n\nIt goes on from where it stopped.",
                                job.errorDetail(), false, dump.getPath(), null, result, job, null,
                                false, false);
                    }
                }
            } catch (IOException ignored) {
            }
        }

        // A pack that is already there says which halves are still missing.
        File pack = Folders.packFor(context, result.dump, result.titleId);
        // An unreadable pack is treated as no pack, which leads to the fresh prepare at the end.
        Pack existing;
        try {
            existing = pack == null ? null : Pack.read(pack);
        } catch (IOException unreadable) {
            existing = null;
        }
        // Simulated packs and packs of another title also take the fresh path.
        if (existing != null && !existing.simulated && existing.titleId.equals(result.titleId)) {
            String blocking = PackCheck.blocking(context, existing, result.dump);
            String shaders = PackCheck.shaders(pack, result.titleId);
            // The code must be rewritten whenever the pack check reports a blocking problem.
            boolean code = blocking != null;
            boolean shaderCode = ShaderLibs.layerCovers(result.titleId, Prefs.layerEnv(context, result.titleId));
            // Example: shaders missing, the layer covering this title, code needed and no library
            // gives false, so only the code is rewritten.
            boolean buildsShaders = shaders != null
                    && (!shaderCode || !code
                            || Pack.libraryOf(pack) != null);
            String shaderText = code && buildsShaders
                    ? "Rewrites the game's code (a few minutes) and "
                    + Ondevice.shadersText(pack, result.titleId)
                    : code
                    ? "Rewrites the game's code (a few minutes, in the background)."
                    : Ondevice.shadersText(pack, result.titleId);
            String status = (blocking != null ? blocking + "\n\n" : "")
                    + (shaders == null ? "" : shaders);
            // With nothing to build, the plan still has kind PREPARE; prepare then adopts a job
            // and adds the game without starting the service.
            String message = code || buildsShaders
                    ? shaderText
                    : "Its pack fits: nothing needs preparing.";
            return new Plan(Plan.PREPARE, name, message, status.trim(), false, dump.getPath(), null, result, null, pack, code, buildsShaders);
        }
        boolean layerCovers = ShaderLibs.layerCovers(result.titleId,
                Prefs.layerEnv(context, result.titleId));
        // Without a profile, the shader total is 0.
        int total = profile == null ? 0 : profile.shaderTotal;
        // Example: version 0 with 2 DLC gives "Base game, 2 DLC."; version 3 marked untested gives
        // "Update 3 (untested version), ...".
        String summary = (result.version == 0 ? "Base game" : "Update " + result.version)
                + (result.untested ? " (untested version)" : "")
                + ", " + result.dlc + " DLC.\n\n";
        String message = layerCovers
                ? summary + PrepareText.codeOnlyText(ShaderLibs.minutesText(total))
                : summary + String.format(java.util.Locale.getDefault(),
                "Banana Native makes the game's pack from your dump: it rewrites the "
                        + "game's code (a few minutes) and translates %,d shaders (%s in "
                        + "the background, best on the charger). You can pause any time.",
                total, ShaderLibs.jobMinutesText(total));
        // Example: 3221225472 free bytes show as 3.0 GB.
        message += String.format(java.util.Locale.getDefault(),
                "\n\nNeeds about 1.5 GB of free space (%.1f GB free now).",
                result.free / (1024.0 * 1024 * 1024));
        String detail = "Game: " + result.dump + "\n"
                + "Working files: " + result.work + "\n"
                + "Pack: " + AppStorage.pack(context, result.titleId);
        // A fresh plan always rewrites code, and builds shaders unless the layer covers them.
        // packDir is null, so prepare creates a new job.
        return new Plan(Plan.PREPARE, name, message, detail, false, dump.getPath(), null, result, null, null, true, !layerCovers);
    }

    /** Starts a {@link Plan#READY} game. */
    public static void play(Context context, Plan plan, int[] themes, boolean night) {
        // Expects a READY plan; only those carry a game. FLAG_ACTIVITY_NEW_TASK is needed because
        // the context may not be an Activity.
        Game game = plan.game;
        context.startActivity(new Intent(context, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", game.titleId).putExtra("name", game.name).putExtra("game", game.gameDir)
                .putExtra("pack", game.packDir).putExtra(EXTRA_THEMES, themes).putExtra(EXTRA_NIGHT, night)
                .putExtra("frontend", true));
    }

    /**
     * Hands the plan's job to the pack service. Returns false when nothing had
     * to be built and the game was added right away.
     */
    public static boolean prepare(Context context, Plan plan) throws IOException, JSONException {
        int kind = plan.kind;
        Job job;
        // RESUME and RUNNING reuse the planned job as it is.
        if (kind == Plan.RESUME || kind == Plan.RUNNING) {
            job = plan.job;
        } else if (kind == Plan.PREPARE && plan.packDir != null) {
            // An existing pack gets a job adopted for just the halves still missing.
            job = Job.adopt(plan.result, plan.packDir, plan.code, plan.shaders);
            job.save();
            // When nothing needs building, the job is remembered and the game is added without
            // starting the service, which is the false return.
            if (!plan.code && !plan.shaders) {
                Job.remember(context, job.file);
                addGame(context, job);
                return false;
            }
        } else {
            // READY and PROBLEM plans cannot be prepared.
            if (kind != Plan.PREPARE) {
                throw new IllegalStateException("nothing to prepare");
            }
            DumpCheck.Result result = plan.result;
            job = Job.create(result, AppStorage.pack(context, result.titleId), !plan.shaders);
            job.save();
        }
        // Remembered so that a Watch without a service connection can still find this job file.
        Job.remember(context, job.file);
        context.startForegroundService(new Intent(context, PackService.class)
                .setAction("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()));
        return true;
    }

    /**
     * Applies the front end's choices before a game starts: its window, the
     * starting settings, the GPU driver and the save folder.
     */
    public static void prepareStart(Context context, Plan plan, String driverPath, String savePath,
            String window) throws IOException {
        // Expects a READY plan, since only those carry a game.
        String titleId = plan.game.titleId;
        String windowKey = "hokkaido_window_" + titleId;
        String driver = null;
        // The window is compared with the last value this method stored, not with the current game
        // window. A change made elsewhere survives until the front end passes a different value.
        if (window != null && !window.isEmpty() && !window.equals(Prefs.of(context).getString(windowKey, null))) {
            Prefs.gameWindow(context, titleId, window);
            Prefs.of(context).edit().putString(windowKey, window).commit();
        }
        // Runs before the driver choice and the mesh check.
        startingSettings(context, titleId);
        if (driverPath != null && !driverPath.isEmpty()) {
            // The installed copy's folder name becomes both the title's driver choice and the name
            // given to the mesh check. An empty path chooses the system driver and leaves driver
            // null.
            driver = installedDriver(context, new File(driverPath)).dir.getName();
            GpuDriver.choice(context, titleId, driver);
        } else {
            GpuDriver.choice(context, titleId, ":system");
        }
        meshThroughCompute(context, titleId, driver);
        if (savePath != null && !savePath.isEmpty()) {
            File saves = new File(savePath);
            if (!saves.isDirectory() && !saves.mkdirs()) {
                throw new IOException("cannot create the save folder " + saves);
            }
            File current = AppStorage.save(context, titleId);
            // The first time a save folder is chosen, the saves made so far move along.
            if (Prefs.folder(context, "save_" + titleId) == null
                    && isEmpty(saves) && !current.getAbsoluteFile().equals(saves.getAbsoluteFile())
                    && !isEmpty(current)) {
                copyTree(current, saves);
            }
            // Recorded on every call that passes a save path, so later calls skip the copy.
            Prefs.folder(context, "save_" + titleId, saves.getPath());
        }
    }

    /** Installs a GPU driver file once; later calls find the installed copy
        while the file's size and date are unchanged. */
    private static GpuDriver.Info installedDriver(Context context, File driver) throws IOException {
        // The stored value is size:date:folder. Example: a file of 5000 bytes with date 42,
        // installed as d1, stores "5000:42:d1".
        if (!driver.isFile()) {
            throw new IOException("The GPU driver " + driver + " is not there: pick another one in Hokkaido.");
        }
        String key = "hokkaido_driver_" + driver.getPath();
        String stamp = driver.length() + ":" + driver.lastModified();
        String stored = Prefs.of(context).getString(key, "");
        // Matching stamp + ":" keeps the stamp 5000:42 from matching a stored 5000:421. A stamp
        // that matches but whose folder is no longer installed falls through to a new install,
        // which overwrites the entry.
        if (stored.startsWith(stamp + ":")) {
            String dirName = stored.substring(stamp.length() + 1);
            for (GpuDriver.Info info : GpuDriver.installed(context)) {
                if (info.dir.getName().equals(dirName)) {
                    return info;
                }
            }
        }
        GpuDriver.Info info = GpuDriver.install(context, driver);
        Prefs.of(context).edit().putString(key, stamp + ":" + info.dir.getName()).commit();
        return info;
    }

    private static boolean isEmpty(File dir) {
        // A null listing, from a missing path, a non-folder or an unreadable folder, counts as
        // empty.
        String[] names = dir.list();
        return names == null || names.length == 0;
    }

    /**
     * Copies recursively, replacing files that already exist. A source with no listing creates
     * nothing, not even the target folder.
     */
    private static void copyTree(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files != null) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            for (File file : files) {
                File target = new File(to, file.getName());
                if (file.isDirectory()) {
                    copyTree(file, target);
                } else {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean ready(Job job) {
        // Ready means done, the APK unchanged, the pack readable with no library problem (a
        // code-only pack ships no library) and no unfinished module, and the title ids equal with
        // case counted.
        if (!"done".equals(job.state()) || job.apkChanged()) return false;
        try {
            Pack read = Pack.read(job.pack());
            if (!job.codeOnly() && Pack.libraryProblem(job.pack(), job.titleId()) != null
                    || read.unfinishedModule() != null
                    || !read.titleId.equals(job.titleId())) return false;
        } catch (IOException broken) {
            return false;
        }
        return true;
    }

    /** Adds a finished job's game to the game list, unless it is there already. */
    private static void addGame(Context context, Job job) {
        // A game already listed with the same dump and pack paths is not added again, so repeated
        // reports are harmless.
        for (Game known : Game.load(context)) {
            if (GameList.samePath(known.gameDir, job.dump().getPath())
                    && GameList.samePath(known.packDir, job.pack().getPath())) return;
        }
        Pack pack;
        try {
            pack = Pack.read(job.pack());
        } catch (IOException unreadable) {
            return;
        }
        // Simulated packs are never added.
        if (pack.simulated) return;
        Game game = new Game(job.titleId(),
                pack.name.isEmpty() ? job.name() : pack.name,
                job.dump().getPath(), job.pack().getPath());
        Game.put(context, game);
        // A picked pack elsewhere is moved to this one.
        String pick = Folders.pickedPack(context, game.titleId);
        // A picked pack is moved only when it differs from the new pack folder.
        if (pick != null && !pick.equals(game.packDir))
            Folders.pickedPack(context, game.titleId, game.packDir);
    }

    /**
     * Plans a shader-only build. It needs an existing, non-simulated pack for the title, and shows
     * a running job instead when the service is alive. The PREPARE it returns has code false and
     * shaders true, so prepare adopts a job for the shaders alone.
     */
    public static Plan shadersPlan(Context context, String raw) {
        java.io.File dump = new java.io.File(Frontend.normal(raw));
        String finding;
        try {
            finding = Pack.playableIdOf(dump);
        } catch (IOException failing) {
            return Plan.problem("Cannot read the game", failing.getMessage(), null);
        }
        Profile profile = Profile.of(finding);
        if (profile == null) return Plan.problem("Not supported by Banana Native",
                Profile.missing(finding, "This game"), null);
        // A build in flight is shown instead of starting another.
        boolean any = false;
        try {
            java.io.File work = Job.fileOf(DumpCheck.workOf(dump,
                    Pack.titleIdOf(dump)));
            if (work.isFile()) {
                Job open = Job.read(work);
                // The job's tryAnyway is passed on to the dump check, even when the job is not
                // running.
                any = open.tryAnyway();
                if ("running".equals(open.state())
                        && PackServiceWatch.alive(context))
                    return new Plan(Plan.RUNNING, profile.name, open.statusText(true),
                            null, false, dump.getPath(), null, null, open, null, false, false);
            }
        } catch (IOException ignored) {
        }
        // Unlike plan, this always passes false as the second argument, whether or not a job file
        // exists.
        DumpCheck.Result result = DumpCheck.check(dump, false, any);
        if (!result.ok()) return Plan.problem("Cannot prepare this game", result.error, result.detail);
        java.io.File pack = Folders.packFor(context, result.dump, result.titleId);
        Pack existing;
        try {
            existing = pack == null ? null : Pack.read(pack);
        } catch (IOException unreadable) {
            existing = null;
        }
        // Without a fitting pack there is nothing to add shaders to, so the user is told to start
        // the game once first.
        if (existing == null || existing.simulated || !existing.titleId.equals(result.titleId))
            return Plan.problem(profile.name, "Start the game once on Banana Native "
                    + "first: its code is prepared then.", null);
        return new Plan(Plan.PREPARE, profile.name,
                "Translates all of the game's shaders now, so new scenes no longer "
                        + "show up white or with parts missing while their shaders are "
                        + "built. It takes a while and uses the CPU hard: best on the "
                        + "charger. Shaders the set lacks are still built while you play.",
                null, false, dump.getPath(), null, result, null, pack, false, true);
    }
}
