/*
 * Prepares a game on this device from a dump and keeps the home screen's card in step with that
 * work. The static entry points pass activity lifecycle, intents, picker results and taps to one
 * Panel. The Panel binds to PackService over Messengers, rereads the job file every second while
 * it is resumed, and redraws its card. A pick is checked on a worker thread and handed back to
 * checked() on the main thread, which resumes, explains or starts a job. A second flow pumps a
 * queue of sampled shader checks every two seconds on the main looper and starts LayerService for
 * one pack at a time. It holds back while a game runs, a prepare is alive or an earlier sample is
 * still stopping.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Prepares a game on this device from a dump in storage: the card that
 * follows the packer's job, and the queue of sampled shader checks.
 */
final class Ondevice {

    /**
     * Holds only static state and entry points, so no instance is ever made.
     */
    private Ondevice() {}

    /**
     * The folder picker's request code; activityResult() handles this code and no other.
     */
    static final int PICK_DUMP = 100;
    /**
     * The request code that startService() passes to requestPermissions() when the notification
     * permission is missing.
     */
    static final int ASK_NOTIFY = 101;

	// The tile cases: running, queued, paused, failed, done.
	public static int tileState() {
		// A hidden or absent card gives no job, and that case reports TILE_RUNNING as the default.
		// After that, the checks run in order: failed, then done, then paused only while nothing
		// is alive.
		Job job = panel != null && panel.view.getVisibility() == View.VISIBLE
			? panel.job : null;
		if (job == null) return TILE_RUNNING;
		String state = job.state();
		boolean alive = panel.alive();
		if ("failed".equals(state)) return TILE_FAILED;
		if ("done".equals(state)) return TILE_DONE;
		// A paused job counts as paused only while no prepare is alive. A paused job that the
		// service still reports alive falls through to TILE_RUNNING.
		if ("paused".equals(state) && !alive) return TILE_PAUSED;
		// A pending job reads as queued, and so does a job saved as "running" while alive() is
		// false. For example, state "running" with alive() false gives TILE_QUEUED, and with
		// alive() true it gives TILE_RUNNING.
		return "pending".equals(state) || !alive && "running".equals(state)
			? TILE_QUEUED : TILE_RUNNING;
	}

	/**
	 * These are the distinct codes that tileState() returns.
	 */
	static final int TILE_RUNNING = 0;
	static final int TILE_QUEUED = 1;
	static final int TILE_PAUSED = 2;
	static final int TILE_FAILED = 3;
	static final int TILE_DONE = 4;

	// The card of the job shown on the attached activity.
    private static Panel panel;

	// Dump paths already tried automatically, once per process.
	private static final Set<String> autoTried = new HashSet<>();

	/** Starts a shader update when the setting allows it and no sampled check keeps the pack. */
	public static void autoUpdate(MainActivity act, File dump, File packDir, String titleId) {
		// Works out whether the folder is a dump, then delegates.
		autoUpdate(act, dump, packDir, titleId, isDump(dump));
	}

	/**
	 * Pack paths for which knownKeep() already started a known move. Each path gets one attempt
	 * per process, because add() returns false on the second try.
	 */
	private static final Set<String> knownTried = ConcurrentHashMap.newKeySet();

	public static void autoUpdate(MainActivity act, File dump, File packDir, String titleId,
						   boolean dumpFound) {
		// Acts only when the auto-update setting is on and this activity's panel is idle. A
		// sampled keep goes first; only when it does not keep the pack can a delta update start.
		if (!Prefs.autoShaderUpdate(act)) return;
		if (panel != null && panel.activity == act && !panel.alive()) {
			if (sampledKeep(act, dump, packDir, titleId, dumpFound)) return;
			// The conditions are evaluated left to right, so autoTried.add() records the dump
			// before the optional test. For that reason, a dump whose update turns out optional is
			// not tried again in this process.
			if (Pack.deltaAutomatic(packDir, titleId)
			    && autoTried.add(dump.getPath())
			    && !Pack.shaderUpdateOptional(packDir, titleId,
				Prefs.layerEnv(act, titleId)))
				panel.picked(dump, true, packDir, false, true);
		}
	}

	/** Queues a sampled check of the pack's older shader library; true while it keeps the pack. */
	public static boolean sampledKeep(Context ctx, File dump, File packDir, String titleId) {
		// Works out whether the folder is a dump, then delegates.
		return sampledKeep(ctx, dump, packDir, titleId, isDump(dump));
	}

	/**
	 * Returns true while a known move or a sampled check holds the pack, and false when no check
	 * applies. It may queue and start work as a side effect.
	 */
	public static boolean sampledKeep(Context ctx, File dump, File packDir, String titleId, boolean dumpFound) {
		// Only titles with a profile and a present dump are sampled.
		if (Profile.of(titleId) == null) return false;
		if (!dumpFound) return false;
		// A leftover known-transition folder is recovered first. The outcome of the recovery is
		// only logged and does not change what follows.
		File ownPack = new File(packDir, "shaders/.known-35ab6d63d120");
		if (ownPack.isDirectory()) Log.i("daltavik",
			"sampled keep: known transition: "
				+ (ShaderLibs.knownRecover(packDir, "35ab6d63d120",
				System.currentTimeMillis()) ? "a move left by a stop is finished"
				: ShaderLibs.knownWhy));
		// The candidate is the older shader library the check would test. When there is none,
		// nothing is kept.
		File candidate = Pack.sampledKeepCandidate(
			packDir, titleId, Prefs.layerEnv(ctx, titleId));
		if (candidate == null) return false;
		String path = packDir.getPath();
		// A known move replaces the sample. While it runs, or when it has just started, the pack
		// counts as kept.
		if (knownKeep(ctx, packDir, candidate)) return true;
		// selfPackage is set once, from the first context seen, before LayerPending.building() is
		// asked.
		if (LayerPending.selfPackage == null)
			LayerPending.selfPackage = ctx.getPackageName();
		// A sample not queued here is already building in this pack's work folder.
		if (LayerPending.building(sampleWork(packDir), System.currentTimeMillis())
			&& !SAMPLES.active(path))
			return true;
		// A path that already had its check, or was cancelled, is never queued again by this
		// method.
		if (SAMPLES.tried(path) || SAMPLES.cancelled(path)) return false;
		// A skip record made for this app build keeps the pack out of the queue. The record is
		// checked against the current time.
		if (SampleQueue.skipped(packDir, "35ab6d63d120", sampleApk(),
				System.currentTimeMillis())) return false;
		// The item is stored before enqueue() so that the pump can find it by path. Putting the
		// same path again replaces the earlier item.
		sampleItems.put(path, new SampleItem(dump, packDir, titleId));
		SAMPLES.enqueue(path);
		samplePump(ctx);
		// The result follows SAMPLES.active() for this path after the pump has taken one step.
		return SAMPLES.active(path);
	}

	/**
	 * Starts at most one known move per pack path per process, on a worker thread. knownRunning
	 * marks the path until the worker ends, so sampling() and repeat calls see the pack as busy in
	 * the meantime.
	 */
	private static boolean knownKeep(Context ctx, File packDir, File candidate) {
		String path = packDir.getPath();
		if (knownRunning.contains(path)) return true;
		ShaderLibs.Header old = ShaderLibs.header(candidate);
		// Only a candidate with a readable header, whose chain ShaderLibs accepts as a known
		// transition, qualifies.
		if (old == null || !ShaderLibs.knownTransition("", old.vkChain)) return false;
		// A path that was tried before and whose move has ended returns false, which leaves the
		// decision to the sampled check.
		if (!knownTried.add(path)) return false;
		knownRunning.add(path);
		// The worker keeps the application context rather than the activity, because it may
		// outlive the activity.
		Context app = ctx.getApplicationContext();
		new Thread(() -> {
			String signature;
			try {
				signature = ShaderLibs.knownKeep(packDir, candidate, "35ab6d63d120",
					"2059ca1e9d54", "c87c663335cf", "", System.currentTimeMillis());
			} finally {
				// Removed in finally so that a move that throws still frees the path.
				knownRunning.remove(path);
			}
			Log.i("daltavik", "sampled keep: known transition " + old.vkChain
				+ " to 35ab6d63d120"
				+ (signature != null
					? ": library v-" + signature + " moved in, no check"
					: ": not moved (" + ShaderLibs.knownWhy
						+ "; the sampled check decides)"));
			// The toast is posted to the main looper because the worker thread has no looper of
			// its own.
			if (signature != null)
				sampleUi.post(() -> Toast.makeText(app,
					"Shaders up to date", Toast.LENGTH_SHORT).show());
		}, "nxknown").start();
		// Returns true at once. The move's result is only logged, and toasted when the library
		// moved in.
		return true;
	}

	/**
	 * Rewrites the pack's code without asking, once per dump, while no
	 * prepare and no game runs. True when a prepare started.
	 */
	public static boolean autoCodeUpdate(MainActivity act, File dump, File packDir) {
		// The rewrite may start only on this activity's idle panel, and only while no ":game"
		// process runs.
		if (panel == null || panel.activity != act || panel.alive()
		    || gameRunning(act))
			return false;
		// The "code:" prefix keeps these entries apart from the plain dump paths that autoUpdate()
		// records in the same set. It also limits the rewrite to one attempt per dump.
		if (!autoTried.add("code:" + dump.getPath())) return false;
		// Runs as a reconnect with freshDump set. checked() then treats the code as stale unless
		// PackCheck.code() reported it current, and it stays silent on errors.
		panel.picked(dump, true, packDir, true, true);
		return true;
	}

	public static boolean codeUpdateTried(File dump) {
		// Reports whether autoCodeUpdate() has already used its one attempt for this dump.
		return autoTried.contains("code:" + dump.getPath());
	}

	// A process named ":game" means a game is running.
	private static boolean gameRunning(Context ctx) {
		// Matches on the process-name suffix. With no ActivityManager, or no process list, the
		// answer is false.
		ActivityManager am =
			(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs =
			am == null ? null : am.getRunningAppProcesses();
		if (procs != null)
			for (ActivityManager.RunningAppProcessInfo p : procs)
				if (p.processName.endsWith(":game")) return true;
		return false;
	}

	public static boolean busy(MainActivity act) {
		// Counts this activity's panel only, unlike busyNow().
		return panel != null && panel.activity == act && panel.alive();
	}

	/** A prepare is running, in any activity. */
	private static boolean busyNow() {
		return panel != null && panel.alive();
	}

	// The job of this game's card: the panel's, else the remembered one
	// read from its file. Null when it belongs to another game.
	public static Job cardJob(MainActivity act, Game g) {
		// The live panel's job takes precedence over the remembered file. A file that fails to
		// read gives no job.
		Job job = panel != null && panel.activity == act ? panel.job : null;
		if (job == null) {
			File remembered = Job.remembered(act);
			if (remembered != null && remembered.isFile()) try {
				job = Job.read(remembered);
			} catch (IOException e) {
				job = null;
			}
		}
		// The game's dump and pack paths must both match, compared with GameList.samePath().
		return job != null && GameList.samePath(g.gameDir, job.dump().getPath())
			&& GameList.samePath(g.packDir, job.pack().getPath()) ? job : null;
	}

	/** A picked folder (PICK_DUMP), turned into the filesystem path the packer needs. */
	public static boolean activityResult(MainActivity act, int requestCode, int resultCode,
										 Intent data) {
		// Other request codes are left to the caller, which is told so by false.
		if (requestCode != PICK_DUMP) return false;
		// A cancelled pick, or a panel on another activity, is consumed without any action but
		// still returns true.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
			&& panel != null && panel.activity == act) {
			// treeToPath() gives null for a tree outside file storage, and that case is reported
			// as an error.
			String path = PathUtil.treeToPath(data.getData());
			if (path == null)
				act.error(Tx.s(R.string.err_folder_not_on_storage, data.getData()));
			else panel.picked(new File(path), false, null);
		}
		return true;
	}

	public static void attach(MainActivity act) {
		// The previous panel unbinds and drops its keep-screen flag before the new one replaces
		// it.
		if (panel != null) panel.detach();
		panel = new Panel(act);
	}

	// The extras an intent (adb, a notification) uses to drive the panel.
	public static void fromIntent(MainActivity act, Intent intent) {
		// An intent aimed at an activity other than the panel's is ignored entirely, including its
		// lock-screen extras. With no panel at all, only the lock-screen extras apply.
		if (panel != null && panel.activity != act) return;
		if (intent.getBooleanExtra("show_when_locked", false)) {
			act.setShowWhenLocked(true);
			act.setTurnScreenOn(true);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		String dump = intent.getStringExtra("ondevice_dump");
		String pack = intent.getStringExtra("ondevice_pack");
		// The boolean "ondevice_start" becomes userTap, so when it is set the job starts without a
		// question.
		if (dump != null && panel != null)
			panel.picked(new File(dump), intent.getBooleanExtra("ondevice_start", false),
				pack == null ? null : new File(pack));
		// Pause and go-on are sent to PackService as actions, and they apply whether or not a dump
		// was given.
		if (intent.getBooleanExtra("ondevice_pause", false) && panel != null)
			panel.pauseJob("adb");
		if (intent.getBooleanExtra("ondevice_go_on", false) && panel != null)
			panel.goOnAnyway("adb");
	}

	public static void manageJob(MainActivity act) {
		if (panel != null && panel.activity == act) panel.manage();
	}

	public static void pause(MainActivity act) {
		if (panel != null && panel.activity == act) panel.pause();
	}

	public static void resume(MainActivity act) {
		if (panel != null && panel.activity == act) panel.resume();
	}

	public static void prepare(MainActivity act, File dump, boolean freshDump) {
		// Starts a pick that is not a tap, so checked() asks before it starts anything.
		if (panel != null && panel.activity == act) panel.picked(dump, false, null, freshDump);
	}

	public static void prepareShaders(MainActivity act, File dump, boolean freshDump) {
		if (panel != null && panel.activity == act) {
			// The next picked() reads wantShaders and clears it. A reconnect pick clears it
			// without using it.
			panel.wantShaders = true;
			panel.picked(dump, false, null, freshDump);
		}
	}

	/** True when the pack was made by this app, or by this dump's job. */
	public static boolean ownPack(File dump, File packDir, String titleId) {
		// Any IOException or runtime exception while reading counts as "not own".
		try {
			if (Pack.read(packDir).madeByApp()) return true;
			// Otherwise falls back to the job in the dump's work folder. That job must own its
			// pack, and its pack must be this exact folder.
			File jobFile = Job.fileOf(DumpCheck.workOf(dump, titleId));
			if (!jobFile.isFile()) return false;
			Job j = Job.read(jobFile);
			if (j.ownsPack() && GameList.samePath(j.pack().getPath(), packDir.getPath()))
				return true;
		} catch (IOException | RuntimeException ignored) {}
		return false;
	}

	public static String jobName() {
		// Gives "" rather than null when there is no panel or no job.
		return panel == null || panel.job == null ? "" : panel.job.name();
	}

	public static boolean showing() { return panel != null && panel.view.getVisibility() == View.VISIBLE; }

	/** True when the shown job is this game's prepare. */
	public static boolean shows(Game g) {
		// Matches on the same dump-and-pack pair that cardJob() uses, but only for a visible card.
		Job job = panel != null && panel.view.getVisibility() == View.VISIBLE
			? panel.job : null;
		return job != null && GameList.samePath(g.gameDir, job.dump().getPath())
			&& GameList.samePath(g.packDir, job.pack().getPath());
	}

	/** The shown job's fill, 0..1, or -1 with no prepare shown. */
	public static float progress() {
		Job job = panel != null && panel.view.getVisibility() == View.VISIBLE
			? panel.job : null;
		// -1 separates "no card" from a job that sits at 0.
		return job == null ? -1 : (float) job.overall();
	}

	/** The card's status line, "" with no panel. */
	public static String progressLine() {
		// Reads the text the card last drew. A hidden card still returns its last text.
		return panel == null ? "" : panel.status.getText().toString();
	}

	/** The card is open in its sheet. */
	public static boolean sheetShowing() {
		return sheetDialog != null && sheetDialog.isShowing();
	}

	public static void closeSheet() {
		if (sheetDialog != null && sheetDialog.isShowing()) sheetDialog.dismiss();
	}

	/** Shows the card in a bottom sheet, while it is shown on this activity. */
	public static void sheet(MainActivity act) {
		// Only the visible card of this activity moves into the sheet.
		if (panel == null || panel.activity != act
			|| panel.view.getVisibility() != View.VISIBLE) return;
		closeSheet();
		View card = panel.view;
		// A view has only one parent, so the card leaves its place on the home screen before the
		// scroll view takes it.
		if (card.getParent() instanceof ViewGroup)
			((ViewGroup) card.getParent()).removeView(card);
		LinearLayout col = new LinearLayout(act);
		col.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(act);
		scroll.addView(card);
		// Width is match_parent and height is 0 with weight 1, so the scroll view fills whatever
		// the close button leaves.
		col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
		// A one-slot array lets the close button's lambda reach the dialog, which is built after
		// the button.
		AlertDialog[] dlg = new AlertDialog[1];
		Ui.add(col, Ui.button(act, Tx.s(R.string.common_close), Ui.Kind.QUIET,
			v -> dlg[0].dismiss()), 8);
		AlertDialog dialog = new PadFocus.Builder(act).setView(col).create();
		sheetDialog = dialog;
		dlg[0] = dialog;
		dialog.setCanceledOnTouchOutside(true);
		// Releases the card view when the sheet closes.
		sheetDialog.setOnDismissListener(d -> {
			scroll.removeAllViews();
			col.removeAllViews();
		});
		Window window = sheetDialog.getWindow();
		if (window != null) {
			// A transparent window background and bottom gravity make the dialog sit at the bottom
			// of the screen like a sheet.
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setGravity(Gravity.BOTTOM);
		}
		sheetDialog.show();
	}

	/** The running prepare's dump (null when there is none). */
	public static File jobDump() {
		// Returns the panel's job dump whatever the job's state, not only while it runs.
		return panel != null && panel.job != null ? panel.job.dump() : null;
	}

	public static boolean isDump(File f) { return Pack.isDump(f); }

	public static int deltaShaders(File packDir, String titleId) {
		return Pack.deltaShaders(packDir, titleId);
	}

	/** The app build the sample skip records are kept for. */
	private static String sampleApk() {
		// The build string that skip records are written with and compared against. A skip made by
		// another build does not match.
		return "0.3.55-preview-15966b9a3fde";
	}

	/** The shaders part of a status line, decided by what the pack already has. */
	public static String shadersText(File dump, String id) {
		// delta is the count of new shaders. 0 means up to date; a positive value with a profile
		// gives the count line; anything else gives the full translation text. For example, delta
		// 120 with shaderTotal 2000 reads "Translating 120 new shaders (the other 1,880 are
		// reused; …)".
		int delta = deltaShaders(dump, id);
		Profile p = Profile.of(id);
		if (delta == 0)
			return Tx.s(R.string.prepare_shaders_up_to_date_nothing_2);
		if (delta > 0 && p != null)
			return String.format(Locale.getDefault(),
				"Translating %,d new shaders (the other %,d are reused; %s,"
					+ " in the background).",
				delta, p.shaderTotal - delta, ShaderLibs.minutesText(delta));
		return Tx.s(R.string.prepare_translating_shaders_from_your_dump)
			+ (p != null
			? ShaderLibs.minutesText(p.shaderTotal)
			: Tx.s(R.string.prepare_about_20_35_minutes))
			+ Tx.s(R.string.prepare_in_the_background);
	}

	/**
	 * Holds what the pump needs to start one sample: the dump, the pack and its title.
	 */
	public static final class SampleItem {
		final File pack, dump;
		final String titleId;

		public SampleItem(File dump, File pack, String titleId) {
			this.dump = dump;
			this.pack = pack;
			this.titleId = titleId;
		}
	}

	/**
	 * Holds what the card shows for a pack's sample: text, detail, a bar value from
	 * SampleQueue.bar (0 while waiting), and whether it runs.
	 */
	public static final class SampleView {
		final String text, detail;
		final int bar;
		final boolean running;

		public SampleView(String text, String detail, int bar, boolean running) {
			this.text = text;
			this.detail = detail;
			this.bar = bar;
			this.running = running;
		}
	}

	/**
	 * The pump's period. It is also the slack that sampleEnded() allows when comparing file times
	 * with the start.
	 */
	private static final long SAMPLE_BEAT_MS = 2000L;

	/**
	 * A started sample counts as alive for this long, even before its work folder shows it
	 * building.
	 */
	private static final long SAMPLE_START_GRACE_MS = 15_000L;

	/**
	 * After a game starts, no sample starts for this long.
	 */
	private static final long SAMPLE_PLAY_HOLD_MS = 20_000L;

	/**
	 * Keyed by pack path. Entries are never removed here, so a path that is stopping can still be
	 * looked up.
	 */
	private static final Map<String, SampleItem> sampleItems = new ConcurrentHashMap<>();

	/**
	 * The queue's order and each path's standing: queued, running, tried or cancelled.
	 */
	private static final SampleQueue SAMPLES = new SampleQueue();

	/**
	 * Posts the pump beat and worker toasts to the main thread.
	 */
	private static final Handler sampleUi = new Handler(Looper.getMainLooper());

	private static final Set<String> knownRunning = ConcurrentHashMap.newKeySet();

	/**
	 * The application context kept for SAMPLE_RUN, which has no caller to hand it one.
	 */
	private static Context sampleCtx;

	private static final Runnable SAMPLE_RUN = () -> samplePump(sampleCtx);

	/**
	 * The start time on two clocks: elapsed time for the grace window, and wall time for comparing
	 * file modification times.
	 */
	private static long sampleStartedAt, sampleStartedWall;

	/**
	 * An elapsed-realtime moment; the pump starts no sample before it.
	 */
	private static long sampleNotBefore;

	/**
	 * Records whether the running sample began with a resume file, which its running text
	 * reflects.
	 */
	private static boolean sampleResuming;

	/**
	 * The path being stopped. While it is set, the pump does nothing else until that path's work
	 * folder stops building.
	 */
	private static String sampleStopping;

	/**
	 * Becomes true once the running sample is seen building. If a run ends with this still false
	 * and no new files, it counts as a refusal.
	 */
	private static boolean sampleSeen;

	/**
	 * The last hold reason, as card text, or empty when nothing holds.
	 */
	private static String sampleHold = "";

	public static boolean sampleAny() { return SAMPLES.any(); }

	private static boolean sampleAlive(SampleItem item) {
		// Alive while the work folder reports building, or within 15 s of the start. For example,
		// a sample started 10 s ago that is not building yet still counts as alive.
		return LayerPending.building(sampleWork(item.pack), System.currentTimeMillis())
			|| SystemClock.elapsedRealtime() - sampleStartedAt
			< SAMPLE_START_GRACE_MS;
	}

	/** A game starts: the running sample stops, and none starts for a while. */
	public static void playTakesLead(Context ctx) {
		// Stops whatever sample runs and moves sampleNotBefore 20 s ahead. It then pumps again so
		// that waiting items start once the hold has passed.
		sampleCtx = ctx.getApplicationContext();
		String stopped = SAMPLES.playTakesLead();
		sampleNotBefore = SystemClock.elapsedRealtime() + SAMPLE_PLAY_HOLD_MS;
		if (stopped != null) stopSample(sampleCtx, stopped);
		if (SAMPLES.any()) samplePump(sampleCtx);
	}

	private static void stopSample(Context ctx, String path) {
		if (path == null) return;
		// The path is marked before the stop request so that the pump waits for it. If the service
		// start is refused, the refusal is ignored.
		sampleStopping = path;
		try { ctx.startService(new Intent(ctx, LayerService.class)
			.putExtra("sample_stop", true)); } catch (RuntimeException ignored) {}
	}

	private static void samplePump(Context ctx) {
		sampleCtx = ctx.getApplicationContext();
		// Removing the pending beat keeps at most one SAMPLE_RUN queued, however often the pump is
		// called.
		sampleUi.removeCallbacks(SAMPLE_RUN);
		// With an empty queue and nothing stopping, the beat ends until the next call.
		if (!SAMPLES.any() && sampleStopping == null) return;
		// A runtime exception in one step is logged and the beat goes on.
		try { sampleStep(sampleCtx); } catch (RuntimeException fault) {
			Log.w("daltavik", "sampled keep queue: " + fault);
		}
		sampleUi.postDelayed(SAMPLE_RUN, SAMPLE_BEAT_MS);
	}

	private static void sampleStep(Context ctx) {
		boolean game = gameRunning(ctx);
		// A stop in progress blocks everything until its work folder no longer builds. A path with
		// no item clears at once.
		if (sampleStopping != null) {
			SampleItem cancelled = sampleItems.get(sampleStopping);
			if (cancelled != null && LayerPending.building(sampleWork(cancelled.pack),
					System.currentTimeMillis()))
				return;
			sampleStopping = null;
		}
		// The running path, if any, is handled before any new start.
		String active = SAMPLES.running();
		if (active != null) {
			SampleItem item = sampleItems.get(active);
			// A game takes the GPU: the running sample is asked to stop.
			if (game) {
				// Moves the running path out of the lead and stops it. The step returns, and the
				// next beat waits for the stop.
				stopSample(ctx, SAMPLES.playTakesLead());
				return;
			}
			// A running path with no item is ended so that the queue can move on.
			if (item == null) { SAMPLES.ended(active); return; }
			if (LayerPending.building(sampleWork(item.pack), System.currentTimeMillis()))
				sampleSeen = true;
			// While the sample is still alive the step ends. Once it is no longer alive,
			// sampleEnded() decides between success and refusal.
			if (sampleAlive(item)) return;
			sampleEnded(ctx, active, item);
			return;
		}
		// Nothing runs now. Any pack still building, a stop in progress or a live prepare counts
		// as busy for holdReason().
		boolean building = false;
		for (SampleItem item : sampleItems.values())
			building |= LayerPending.building(sampleWork(item.pack),
				System.currentTimeMillis());
		long now = SystemClock.elapsedRealtime();
		// holdReason() weighs uptime since the process started, whether a game runs, the busy
		// flag, background calm and sampleNotBefore. A non-null reason also becomes the waiting
		// text.
		String hold = SampleQueue.holdReason(SystemClock.uptimeMillis()
				- android.os.Process.getStartUptimeMillis(),
			game, building || sampleStopping != null || busyNow(), LayerWatch.backgroundCalm(ctx), now, sampleNotBefore);
		sampleHold = hold == null ? "" : holdText(hold);
		if (hold != null) return;
		// The same wall clock is passed to backoffLeft() for every candidate in this pass.
		long deadline = System.currentTimeMillis();
		// Only an item whose interrupted run has waited out its backoff starts.
		String path = SAMPLES.startNext(next -> sampleMayStart(deadline, next));
		if (path == null) return;
		SampleItem item = sampleItems.get(path);
		File candidate = item == null ? null
			: Pack.sampledKeepCandidate(item.pack, item.titleId,
				Prefs.layerEnv(ctx, item.titleId));
		// With no item or no candidate library left, the path ends without a sample.
		if (candidate == null) {
			SAMPLES.ended(path);
			return;
		}
		startSample(ctx, path, item, candidate);
	}

	/** Whether a queued path may start: its interrupted run has waited out its backoff. */
	static boolean sampleMayStart(long deadline, String next) {
		SampleItem waiting = sampleItems.get(next);
		// An item missing from the map is let through, so that the check below ends it.
		return waiting == null || SampleQueue.backoffLeft(
			SampleQueue.interruptedAt(sampleWork(waiting.pack)), deadline) == 0;
	}

	/** The pump's beat. */
	static void sampleBeat() { samplePump(sampleCtx); }

	/** The sheet's close button. */
	static void onSheetCloseClick(AlertDialog[] dlg, View v) { dlg[0].dismiss(); }

	/** The files a sampled check leaves in the pack's shaders folder. */
	static boolean isSampleFile(File d, String n) {
		return n.startsWith(".sample-") && n.endsWith(".json");
	}

	private static void startSample(Context ctx, String path, SampleItem item,
	                                File candidate) {
		// Old progress and refusal files are removed first, so that only the new run's files are
		// read afterwards.
		File dir = sampleWork(item.pack);
		dir.mkdirs();
		new File(dir, "progress.json").delete();
		new File(dir, "refused.txt").delete();
		// Pack.read() may throw IOException here, which goes to the second catch and may count
		// toward a skip.
		try {
			Intent svc = new Intent(ctx, LayerService.class)
				.putExtra("game", item.titleId)
				.putExtra("root", dir.getPath())
				.putExtra("sample_old", candidate.getParentFile().getName()
					.substring(2))
				.putExtra("sample_pack", item.pack.getPath())
				.putExtra("sample_dump", item.dump.getPath())
				.putExtra("sample_version", Pack.read(item.pack).version)
				.putExtra("sample_n", ShaderLibs.sampleSize(
					Prefs.layerEnv(ctx, item.titleId)))
				.putExtra("sample_first", ShaderLibs.sampleFirst(
					Prefs.layerEnv(ctx, item.titleId)))
				.putExtra("procs", 1).putExtra("warm_ok", true);
			// The timing and flags are reset just before the start, so sampleAlive()'s grace
			// window counts from this moment.
			sampleStartedAt = SystemClock.elapsedRealtime();
			sampleStartedWall = System.currentTimeMillis();
			sampleSeen = false;
			sampleResuming = new File(dir, "resume.json").isFile();
			ctx.startForegroundService(svc);
		} catch (IllegalStateException busy) {
			// The service may not start now: retry later without a skip record.
			SAMPLES.startFailed(path, false);
			// A failed start waits 30 s before the pump tries again, whichever way it failed.
			sampleNotBefore = SystemClock.elapsedRealtime() + 30_000L;
		} catch (IOException | RuntimeException broken) {
			// A broken start counts toward a skip. The skip is recorded only when startFailed()
			// returns true.
			if (SAMPLES.startFailed(path, true))
				recordSkip(item.pack, "failed");
			sampleNotBefore = SystemClock.elapsedRealtime() + 30_000L;
		}
	}

	private static void sampleEnded(Context ctx, String path, SampleItem item) {
		// A sample counts as having run if a library is now present, or if any .sample-*.json was
		// modified since the start minus one beat. For example, with a start at wall time T, a
		// file modified at T-1500 ms still counts.
		File lib = Pack.libraryOf(item.pack);
		boolean changed = lib != null;
		File[] libs = new File(item.pack, "shaders")
			.listFiles((d, n) -> n.startsWith(".sample-") && n.endsWith(".json"));
		if (libs != null) for (File f : libs)
			changed |= f.lastModified() >= sampleStartedWall - SAMPLE_BEAT_MS;
		// Never seen building and nothing changed means the service refused the sample or never
		// ran it. refused.txt, when readable, says why.
		if (!sampleSeen && !changed) {
			String refusal = null;
			try {
				refusal = new String(Files.readAllBytes(new File(sampleWork(item.pack),
						"refused.txt").toPath()),
					StandardCharsets.US_ASCII).trim();
			} catch (IOException | RuntimeException ignored) {}
			// A "busy" or "calm" refusal is a wait, not a failure.
			boolean wait = "busy".equals(refusal) || "calm".equals(refusal);
			// The second argument of startFailed() tells whether the failure counts. A wait passes
			// false, and a skip is recorded only when startFailed() returns true.
			if (SAMPLES.startFailed(path, !wait)) recordSkip(item.pack, "failed");
			sampleNotBefore = SystemClock.elapsedRealtime() + 30_000L;
			return;
		}
		// A real run ends the path. The toast appears only when a library is present.
		SAMPLES.ended(path);
		if (Pack.libraryOf(item.pack) != null)
			Toast.makeText(ctx, "Shaders up to date", Toast.LENGTH_SHORT).show();
	}

	private static void recordSkip(File packDir, String reason) {
		// The skip record carries the last progress counts, or 0 of 0 when progress.json is absent
		// or unreadable.
		SampleQueue.Progress progress = sampleProgress(packDir);
		SampleQueue.writeSkip(packDir, "35ab6d63d120", reason,
			System.currentTimeMillis(), sampleApk(),
			progress == null ? 0 : progress.done,
			progress == null ? 0 : progress.total);
	}

	private static String holdText(String hold) {
		// Turns the known hold reasons into card text. Any other reason shows nothing.
		return hold.equals("a game runs") ? "Waits for the game to end"
			: hold.equals("the battery is low") ? "Waits for the battery"
			: hold.equals("the packer is busy") ? "Waits for the other job"
			: "";
	}

	public static boolean sampling(File packDir) {
		// True while the path is queued or running, while a known move runs, or while the work
		// folder builds even outside the queue.
		return SAMPLES.active(packDir.getPath()) || knownRunning.contains(packDir.getPath())
			|| LayerPending.building(sampleWork(packDir), System.currentTimeMillis());
	}

	public static boolean sampleSkipHolds(File pack) {
		return SampleQueue.skipped(pack, "35ab6d63d120", sampleApk(),
			System.currentTimeMillis());
	}

	/**
	 * Every sample for a pack uses this one folder under the pack's shaders.
	 */
	public static File sampleWork(File pack) { return new File(pack, "shaders/.sample-work"); }

	public static void sampleSkip(Context ctx, File packDir) {
		// The skip is written first, so sampledKeep() will not queue the pack again. A stop
		// request is sent only when SAMPLES.cancel() returns true.
		String path = packDir.getPath();
		recordSkip(packDir, "skip");
		if (SAMPLES.cancel(path))
			stopSample(ctx.getApplicationContext(), path);
		// Pumping at once lets the step see sampleStopping, or move on to the next path.
		samplePump(sampleCtx = ctx.getApplicationContext());
	}

	public static void sampleAgain(Context ctx, File dump, File packDir, String titleId) {
		// Deleting the skip file lets sampledKeep() consider the pack again. A path already tried
		// or cancelled is still refused there.
		SampleQueue.skipFile(packDir, "35ab6d63d120").delete();
		sampledKeep(ctx, dump, packDir, titleId);
	}

	private static SampleQueue.Progress sampleProgress(File packDir) {
		// Returns null on any read or parse failure.
		try {
			return SampleQueue.parse(new String(Files.readAllBytes(
				new File(sampleWork(packDir), "progress.json").toPath()),
				StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException ignored) {
			return null;
		}
	}

	public static SampleView sampleView(File pack) {
		String path = pack.getPath();
		// For a running sample, progress.json feeds the text and bar; failing that, the last "seed
		// " line of sample.log does.
		if (SAMPLES.isRunning(path)) {
			SampleQueue.Progress progress = sampleProgress(pack);
			if (progress == null) progress = SampleQueue.parseSeedLine(
				LayerPending.lastLineWith(new File(sampleWork(pack),
					"sample.log"), "seed "));
			return new SampleView(SampleQueue.runningText(progress, sampleResuming),
				"", SampleQueue.bar(progress), true);
		}
		int ahead = SAMPLES.ahead(path);
		// A path that is not queued gets no view.
		if (ahead < 0) return null;
		long left = SampleQueue.backoffLeft(SampleQueue.interruptedAt(
			sampleWork(pack)), System.currentTimeMillis());
		String text = SampleQueue.waitingText(ahead,
			new File(sampleWork(pack), "resume.json").isFile());
		// The detail shows a backoff wait first. Otherwise it shows the hold text, but only for
		// the next in line or when nothing runs.
		return new SampleView(text, !SampleQueue.backoffText(left).isEmpty()
			? SampleQueue.backoffText(left)
			: ahead == 0 || SAMPLES.running() == null ? sampleHold : "",
			0, false);
	}

	public static String sampleSignature() { return SAMPLES.signature(); }

	/**
	 * The dialog that holds the card. There is at most one, because sheet() closes the old one
	 * before showing a new one.
	 */
	private static AlertDialog sheetDialog;

	/** The card that follows the packer's job on one activity. */
	public static final class Panel implements ServiceConnection {
		final MainActivity activity;
		final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Status replies from PackService arrive on the main looper through onMessage().
		 */
		final Messenger client = new Messenger(
			new Handler(Looper.getMainLooper(), this::onMessage));
		final LinearLayout view;
		final LinearLayout card;
		final TextView tile, head, title;
		final View more;
		final TextView status, detail;
		final ProgressBar bar;

		// The recorded error: one expander under the status line.
		final Ui.Details why;
		final Button go, update, goOn, anyway, skip;
		final Ui.Action play;
		/**
		 * Set by onServiceConnected() and null while unbound. alive() treats null as leave to
		 * trust the job file briefly.
		 */
		Messenger service;
		/**
		 * jobAlive comes only from service messages. bound mirrors bindService()'s result, and
		 * resumed follows the activity.
		 */
		boolean jobAlive, bound, resumed;
		/**
		 * The time the card last resumed or started a job. alive()'s 2.5 s window counts from
		 * here.
		 */
		long resumedAt;

		/**
		 * Tracks the window flag so that keepScreen() changes it only when the value differs.
		 */
		private boolean screenKept;

		/**
		 * The job on the card, taken from a service message, the job file or a new pick.
		 */
		Job job;
		/**
		 * placedFor is the placed job's dump and pack paths, joined by a newline. metaLine is that
		 * job's loaded meta text.
		 */
		private String placedFor, metaLine;

		// The sheet opens by itself once per new need; the first show only
		// records the need.
		private boolean needBase;

		private String needSeen;
		/**
		 * playsOld()'s cached answer, its uptime stamp and the dump and pack it was worked out for.
		 */
		private boolean oldOk;
		private long oldAt;
		private String oldFor;

		// A prepare the user asked for opens the sheet once it starts.
		private boolean userAsked;

		// Asked for the shaders too: read by the next pick.
		boolean wantShaders;

        /**
         * Builds the card from top to bottom, then loads the remembered job and draws it. Binding
         * waits for resume().
         */
        public Panel(MainActivity activity) {
			this.activity = activity;
			view = Ui.card(activity);
			card = view;
			LinearLayout head0 = Ui.row(activity);
			head0.setGravity(Gravity.TOP);
			tile = Ui.tile(activity, "", 52);
			head0.addView(tile);
			head = Ui.text(activity, "", 17, R.color.bn_text, 700);
			head.setMaxLines(2);
			head.setEllipsize(TextUtils.TruncateAt.END);
			title = Ui.small(activity, "");
			LinearLayout texts = new LinearLayout(activity);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(dp(14), 0, dp(4), 0);
			texts.addView(head);
			texts.addView(title);
			head0.addView(texts, Ui.weight());
			more = Ui.more(activity, Tx.s(R.string.prepare_manage),
					v -> {
						Game game = job != null ? listedGame(job) : null;
						if (game != null) activity.manageGame(game);
						else manage();
					});
			LinearLayout.LayoutParams mp =
				(LinearLayout.LayoutParams) more.getLayoutParams();
			mp.leftMargin = dp(8);
			head0.addView(more, mp);
			card.addView(head0);
			status = Ui.body(activity, "");
			// Read out by accessibility services as it changes.
			status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			Ui.add(card, status, 10);
			bar = Ui.progress(activity);
            // Progress is kept in thousandths, matching show()'s job.overall() * 1000.
            bar.setMax(1000);
            Ui.add(card, bar, 10);
			detail = Ui.small(activity, "");
			Ui.add(card, detail, 8);
			why = Ui.details(activity, "");
			Ui.add(card, why, 4);
			go = Ui.button(activity, "", Ui.Kind.TONAL, v -> goOrPause());
			go.setPadding(dp(12), 0, dp(12), 0);
			go.setMinHeight(dp(56));
			go.setMinimumHeight(dp(56));
			play = Ui.action(activity, R.drawable.ic_play, Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> play());
			// Play sits beside the main button.
			Ui.add(card, Ui.pair(activity, go, play), 16);
			goOn = Ui.button(activity, Tx.s(R.string.prepare_go_on_anyway), Ui.Kind.SOFT,
						v -> goOnAnyway("launcher"));
			goOn.setVisibility(View.GONE);
			Ui.add(card, goOn, 8);
			anyway = Ui.button(activity, Tx.s(R.string.prepare_try_anyway), Ui.Kind.SOFT,
						v -> tryAnyway());
			anyway.setVisibility(View.GONE);
			Ui.add(card, anyway, 8);
			skip = Ui.button(activity, PrepareText.SKIP_SHADERS(), Ui.Kind.SOFT, v -> {
						if (canSkip(job)) skipShaders(job);
					});
			skip.setVisibility(View.GONE);
			Ui.add(card, skip, 8);
			update = Ui.button(activity, Tx.s(R.string.common_check_for_updates), Ui.Kind.SOFT, v -> Updater.checkNow(activity));
			update.setVisibility(View.GONE);
			Ui.add(card, update, 8);
			// The remembered job must load before show() decides whether the card is visible.
			load();
			show();
		}

		/**
		 * The shorter overloads fill in the defaults: not a fresh dump, not a reconnect, no
		 * try-anyway.
		 */
		public void picked(File dump, boolean userTap, File startPack) {
			picked(dump, userTap, startPack, false);
		}

		public void picked(File dump, boolean userTap, File startPack, boolean freshDump) {
			picked(dump, userTap, startPack, freshDump, false);
		}

		public void picked(File dump, boolean userTap, File startPack, boolean freshDump,
						   boolean reconnect) {
			picked(dump, userTap, startPack, freshDump, reconnect, false);
		}

		// Checks the dump, its earlier job and the pack it would use off the
		// main thread, then hands the findings to checked() on it.
		public void picked(File dump, boolean userTap, File startPack, boolean freshDump,
						   boolean reconnect, boolean tryAnyway) {
			// A reconnect never carries the shaders wish, and the wish is cleared either way so
			// that it serves one pick.
			boolean shadersToo = wantShaders && !reconnect;
			wantShaders = false;
			// When needAccess() returns true, the pick ends here.
			if (activity.needAccess(dump)) return;
			// Any pick that is not a reconnect opens the sheet once its job starts.
			userAsked = !reconnect;
			Toast.makeText(activity, Tx.s(R.string.home_checking_name, dump.getName()),
				Toast.LENGTH_SHORT).show();
			new Thread(() -> {
				// A try-anyway recorded on the dump's earlier job carries over into the check.
				boolean forceAnyway = tryAnyway;
				Found found = new Found();
				found.wantShaders = shadersToo;
				try {
					// The work folder comes from the dump and its title id. An unreadable job file
					// is ignored.
					File jobFile = Job.fileOf(DumpCheck.workOf(dump, Pack.titleIdOf(dump)));
					if (jobFile.isFile()) {
						found.existing = jobFile;
						forceAnyway = Job.read(jobFile).tryAnyway() | forceAnyway;
					}
				} catch (IOException ignored) {}
				// The pack is looked up only for a good dump, and only when no pack was preset or
				// this is a reconnect, in which case the preset pack is used.
				if ((found.r = DumpCheck.check(dump, found.existing == null, forceAnyway)).ok()
					&& (startPack == null || reconnect)) {
					File packDir = reconnect ? startPack
						: Folders.packFor(activity, found.r.dump, found.r.titleId);
					found.packDir = packDir;
					try {
						Pack pack = packDir == null ? null : Pack.read(packDir);
						// A simulated pack, or a pack of another title, leaves found.pack null,
						// while found.packDir still names it.
						if (pack != null && !pack.simulated && pack.titleId.equals(found.r.titleId)) {
							found.pack = pack;
							// build holds PackCheck's blocking reason. code is asked only when
							// nothing blocks; otherwise it stays null.
							if ((found.build = PackCheck.blocking(activity, pack, found.r.dump)) == null)
								found.code = PackCheck.code(activity, pack, found.r.dump);
						}
					} catch (IOException ignored) {}
				}
				// The findings go back to the main thread, because checked() touches views and
				// dialogs.
				handler.post(() -> checked(found, userTap, startPack, freshDump, reconnect));
			}, "nxpack-check").start();
		}

		// Opens the sheet once when a new need appears, not on every tick.
		private void autoSheet(String need) {
			// The first call after a reset only records the need. Later, a different non-null need
			// opens the sheet, if the card is resumed and no sheet is open. For example, null then
			// "failed" opens it; "failed" then "failed" does not.
			boolean fresh = needBase && need != null && !need.equals(needSeen);
			needSeen = need;
			needBase = true;
			if (!fresh || !resumed || sheetShowing()) return;
			sheet(activity);
		}

		public void adopt(DumpCheck.Result r, File packDir, boolean codeOnly,
				   boolean alsoShaders) {
			try {
				// The job is saved and remembered before it is placed, so that ticks and restarts
				// find it.
				Job adopted = Job.adopt(r, packDir, codeOnly, alsoShaders);
				adopted.save();
				Job.remember(activity, adopted.file);
				job = adopted;
				if (!codeOnly && !alsoShaders) {
					// A finished pack: list the game, nothing to run.
					Prefs.open(activity, "ondevice").edit().putString("added", addedKey(adopted)).apply();
					Pack base = Pack.read(packDir);
					Game game = new Game(r.titleId,
						base.name.isEmpty() ? adopted.name() : base.name,
						r.dump.getPath(), packDir.getPath());
					Game.put(activity, game);
					activity.refresh();
					show();
					new PadFocus.Builder(activity)
						.setTitle(Tx.s(R.string.prepare_ready_to_play))
						.setMessage(Tx.s(R.string.prepare_pack_fits, packDir.toString()))
						.setPositiveButton(android.R.string.ok, null).show();
					return;
				}
				// Code or shaders are still to do, so the service runs the adopted job.
				show();
				startService(adopted);
			} catch (Exception e) {
				activity.error(Tx.s(R.string.err_cannot_use_pack, packDir.toString(), e.getMessage()));
			}
		}

		/** The job file and when this job was created. */
		public static String addedKey(Job j) { return j.file.getPath() + "@" + j.created(); }

		// True when either folder holds the other.
		public static boolean inside(File child, File parent) {
			// The trailing slash keeps /a/bc from counting as inside /a/b. /a/b/c against /a/b is
			// true in either order.
			String c = child.getAbsolutePath() + "/";
			String p = parent.getAbsolutePath() + "/";
			return c.startsWith(p) || p.startsWith(c);
		}

		// The service says the job runs; or, right after a resume and before
		// the service answered, the job file says it runs.
		public boolean alive() {
			// For 2.5 s after a resume or a start, with no service connected, a job saved as
			// "running" counts as alive. After that, or once the service connects, only jobAlive
			// counts.
			return jobAlive || service == null
				&& SystemClock.elapsedRealtime() - resumedAt < 2500
				&& job != null && "running".equals(job.state());
		}

		// The "shaders too" switch, only where it applies.
		public Ui.Setting alsoShaders(boolean localDump, boolean preselected) {
			// Returns null when the flag is false. askPrepare() passes codeOnly here, so the
			// switch shows only for code-only prepares.
			if (!localDump) return null;
			return new Ui.Setting(activity, "\ud83d\udd28",
				PrepareText.ALSO_SHADERS(), null)
				.toggle(activity, preselected, null);
		}

		// What the worker found decides the next step: resume a job, explain
		// an error, update the pack, or prepare a new one.
		public void checked(Found found, boolean userTap, File startPack,
				boolean freshDump, boolean reconnect) {
			DumpCheck.Result r = found.r;
			// A failed check goes no further.
			if (!r.ok()) {
				if (reconnect) return; // never explain an error the user did not ask for
				// A dump of another build gets the unsupported-version dialog, which offers to try
				// anyway. Other errors are explained.
				if (r.otherBuild) untested(r, userTap, startPack, freshDump);
				else
					Ui.explain(activity, Tx.s(R.string.prepare_cannot_prepare_this_dump), r.error, r.detail)
						.setPositiveButton(android.R.string.ok, null).show();
				show();
				return;
			}
			// Resume only a job of this dump, this version and this pack.
			File existingFile = found.existing;
			if (existingFile != null) {
				try {
					Job e = Job.read(existingFile);
					// "Same" means the same dump path and version, plus the same pack when one was
					// preset.
					boolean same = e.dump().getPath().equals(r.dump.getPath())
						&& e.version() == r.version
						&& (startPack == null || startPack.equals(e.pack()));
					String st = e.state();
					// An unfinished state resumes this job. "done" and empty states fall through
					// to a new prepare.
					if (same && (st.equals("running") || st.equals("paused") || st.equals("failed") || st.equals("pending"))) {
						Job.remember(activity, found.existing);
						// A reconnect leaves a job the user paused alone, and does not place it.
						if (reconnect && st.equals("paused") && "user".equals(e.reason())) return;
						job = e;
						show();
						// A tap starts the job at once. Otherwise the user confirms, with a
						// skip-shaders choice when canSkip() allows it.
						if (userTap) startService(e);
						else if (canSkip(e))
							new PadFocus.Builder(activity).setTitle(Tx.s(R.string.prepare_resume_preparing))
				.setMessage(e.statusText(false) + "\n\n" + Tx.s(R.string.prepare_it_goes_on) + " " + PrepareText.SKIP_SHADERS_TEXT())
				.setPositiveButton(Tx.s(R.string.prepare_resume), (d, w) -> startService(e))
				.setNeutralButton(PrepareText.SKIP_SHADERS(), (d, w) -> skipShaders(e))
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
						else confirm(Tx.s(R.string.prepare_resume_preparing),
				e.statusText(false) + Tx.s(R.string.prepare_n_nit_goes_on_from),
				Tx.s(R.string.prepare_resume), () -> startService(e));
						return;
					}
					if (!st.equals("done") && !st.isEmpty()) {
						// An unfinished job of another version: shown, not replaced.
						if (reconnect) return;
						Ui.explain(activity, Tx.s(R.string.prepare_preparing_is_not_finished),
							Tx.s(R.string.prepare_already_being_prepared),
							e.statusText(false) + "\n\n" + e.errorDetail())
							.setPositiveButton(android.R.string.ok, null).show();
						Job.remember(activity, found.existing);
						job = e;
						show();
						return;
					}
				} catch (IOException ignored) {}
			}
			// The panel's own job, if alive and unfinished, blocks a second prepare; its name and
			// status are shown instead.
			if (alive() && job != null && !"done".equals(job.state())) { activity.error(Tx.s(R.string.err_being_prepared_now, job.name(), job.statusText(true))); return; }

			// A reconnect goes on only with a readable pack of this title that nothing blocks.
			if (reconnect) {
				if (found.pack == null || found.build != null) return;
			}
			// A readable pack of this title: update it in place.
			if (found.pack != null) {
				File packDir = found.packDir;
				String shaderProblem = PackCheck.shaders(packDir, r.titleId);
				String titleEnv = Prefs.layerEnv(activity, r.titleId);
				// The code needs a rewrite when a blocker was found, or for a fresh dump unless
				// PackCheck.code() said true. A null answer counts as not current.
				boolean code = found.build != null
					|| freshDump && !Boolean.TRUE.equals(found.code);
				boolean shaders = shaderProblem != null;
				boolean shaderWarning =
					Pack.shadersOnDemand(packDir, r.titleId, titleEnv);
				// The pack needs warming when it has no current library but has a playable or
				// legacy one.
				boolean needsWarm = Pack.libraryOf(packDir) == null
					&& (Pack.playableLibrary(packDir, r.titleId) != null
						|| Pack.legacyLibrary(packDir, r.titleId) != null);
				boolean warmStandby = shaderWarning
					|| Pack.shaderLayerFills(packDir, r.titleId, titleEnv);
				// ShaderState.need() folds the four flags into one need. NOTHING adopts the pack
				// as finished, with nothing to run.
				ShaderState.Need adopt = ShaderState.need(shaderWarning, needsWarm, code, shaders);
				if (adopt == ShaderState.Need.NOTHING) {
					adopt(r, packDir, false, false);
					return;
				}
				// A reconnect never starts a code-and-shaders job on its own.
				if (reconnect && adopt == ShaderState.Need.CODE_AND_SHADERS)
					return;
				// why collects the reasons shown under the dialog: the blocker, or the fresh-dump
				// code note, then any shader problem.
				String why = found.build != null
					? found.build + "\n\n"
					: freshDump && code ? Tx.s(R.string.prepare_the_pack_s_game_code_2) : "";
				why += shaderProblem != null ? shaderProblem + "\n\n" : "";
				// fresh is the new shader count when shaders are needed, and -1 otherwise. -1
				// makes the time text use the profile's full total.
				int fresh = shaders ? deltaShaders(packDir, r.titleId) : -1;
				String exactShaderTime = ShaderLibs.minutesText(fresh >= 0 ? fresh
					: Profile.of(r.titleId).shaderTotal);
				// Here the shaders are optional. A tap rewrites the code alone, and otherwise
				// askCode() offers the shaders switch.
				if (adopt == ShaderState.Need.CODE_SHADERS_OPTIONAL) {
					if (userTap) { adopt(r, packDir, true, false); return; }
					askCode(r, packDir, why,
						PrepareText.recommendText(exactShaderTime, warmStandby),
						found.wantShaders);
					return;
				}
				// update carries the code and shaders flags computed above into adopt().
				Runnable update = () -> adopt(r, packDir, code, shaders);
				if (userTap) { update.run(); return; }
				boolean shadersOnly = adopt == ShaderState.Need.SHADERS_OPTIONAL;
				// Shaders only: the delta line when positive, plus the recommendation. Code and
				// shaders: shadersText() when the count is known, else the job-minute estimate.
				// Code alone: the rewrite text. Otherwise: shadersText().
				String text = shadersOnly
					? (fresh > 0 ? shadersText(packDir, r.titleId) + " " : "")
					+ PrepareText.recommendText(exactShaderTime, warmStandby)
					: code && shaders
					? (fresh >= 0
					? Tx.s(R.string.prepare_rewriting_the_game_s_code_3)
					+ shadersText(packDir, r.titleId)
					: Tx.s(R.string.prepare_rewriting_the_game_s_code_2)
					+ ShaderLibs.jobMinutesText(Profile.of(r.titleId).shaderTotal)
					+ Tx.s(R.string.prepare_in_the_background))
					: code ? Tx.s(R.string.prepare_rewriting_the_game_s_code)
					: shadersText(packDir, r.titleId);
				// The title and button name the largest part of the work. The neutral button lets
				// the user pick another pack folder instead.
				Ui.explain(activity,
					code ? Tx.s(R.string.prepare_update_the_pack)
					: shadersOnly ? Tx.s(R.string.prepare_build_all_shaders_now)
					: Tx.s(R.string.prepare_prepare_shaders), text,
					why + "Pack: " + packDir).setPositiveButton(
					code ? Tx.s(R.string.common_prepare_again)
					: shadersOnly ? Tx.s(R.string.prepare_build_shaders)
					: Tx.s(R.string.common_prepare), (d, w) -> update.run())
					.setNeutralButton(Tx.s(R.string.prepare_pick_another_pack_folder),
						(d, w) -> Folders.pickPack(activity))
					.setNegativeButton(Tx.s(R.string.common_cancel), null)
					.show();
				return;
			}

			// No pack yet: the packer makes one from the dump.
			Profile profile = Profile.of(r.titleId);
			String env = Prefs.layerEnv(activity, r.titleId);
			// When the shader layer covers this title and its env, the new job is code-only unless
			// the shaders switch is turned on.
			boolean codeOnly = ShaderLibs.layerCovers(r.titleId, env);
			// Version 0 is labelled as the base game; any other value is labelled with its update
			// number.
			String kind = (r.version == 0 ? Tx.s(R.string.prepare_base_game) : "Update " + r.version)
				+ (r.untested ? Tx.s(R.string.prepare_untested_version_try_anyway) : "");
			String title = kind + ", " + r.dlc + " DLC.\n\n";
			// Free space is shown in GiB with one decimal, as r.free divided by 1 << 30. For
			// example, 3,221,225,472 bytes reads 3.0.
			String summary = codeOnly
				? title + PrepareText.codeOnlyText(ShaderLibs.minutesText(profile.shaderTotal))
					+ Tx.s(R.string.prepare_n_nneeds_about_1_5)
				+ String.format(Locale.getDefault(), "%.1f", r.free / (double) (1 << 30))
				+ Tx.s(R.string.prepare_gb_free_now)
				: String.format(Locale.getDefault(),
					"%s, %d DLC.\n\nThe app makes the game's pack from your dump: rewrites the game's code (a few minutes) and translates %,d shaders (%s in the background, best on the charger). You can pause any time.\n\nNeeds about 1.5 GB of free space (%.1f GB free now).",
					kind, r.dlc, profile.shaderTotal,
					ShaderLibs.jobMinutesText(profile.shaderTotal),
					r.free / (double) (1 << 30));
			// The build line appears only when the code build is known and differs from the
			// version.
			String paths = "Dump: " + r.dump + "\nWorking files: " + r.work
				+ "\nPack: " + AppStorage.pack(activity, r.titleId)
				+ (r.build >= 0 && r.build != r.version
					? Tx.s(R.string.prepare_nits_code_is)
					+ profile.buildName(r.build) : "")
				+ (r.buildIds.isEmpty() ? "" : "\nBuild IDs: " + r.buildIds);
			// open creates the job under the app's pack folder, or the preset pack, then saves and
			// remembers it before starting the service.
			Consumer<Boolean> open = withShaders -> {
				try {
					Job j = Job.create(r, AppStorage.pack(activity, r.titleId),
						codeOnly && !withShaders);
					if (startPack != null) j.pack(startPack);
					j.save();
					Job.remember(activity, j.file);
					job = j;
					show();
					startService(j);
				} catch (Exception e) {
					activity.error(Tx.s(R.string.err_cannot_start_reason, e.getMessage()));
				}
			};
			// A tap starts at once, with the shaders switch treated as off.
			if (userTap) { open.accept(false); return; }
			askPrepare(r, profile, summary, paths, codeOnly, open);
		}

		// The code of an existing pack is rewritten; the shaders optionally too.
		public void askCode(DumpCheck.Result r, File packDir, String why, String recommend,
							boolean preselected) {
			LinearLayout col = new LinearLayout(activity);
			col.setOrientation(LinearLayout.VERTICAL);
			Ui.add(col, Ui.body(activity, Tx.s(R.string.prepare_rewriting_code_few_minutes) + " " + recommend), 0);
			// localDump is passed as true, so the switch is always present here.
			Ui.Setting also = alsoShaders(true, preselected);
			Ui.add(col, also.view, 8);
			Ui.add(col, Ui.details(activity, why + "Pack: " + packDir), 8);
			Ui.sheet(activity, Tx.s(R.string.prepare_update_the_pack), col)
					.setPositiveButton(Tx.s(R.string.common_prepare_again),
							(d, w) -> adopt(r, packDir, true, also.toggle.isChecked()))
					.setNeutralButton(Tx.s(R.string.prepare_pick_another_pack_folder),
							(d, w) -> Folders.pickPack(activity))
					.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
		}

		/**
		 * Prepare from the dump, or use a pack made elsewhere: prepare is the
		 * positive button, the two pack doors sit below the text.
		 */
		public void askPrepare(DumpCheck.Result r, Profile profile, String title,
						String paths, boolean codeOnly, Consumer<Boolean> openPrepare) {
			LinearLayout col = new LinearLayout(activity);
			col.setOrientation(LinearLayout.VERTICAL);
			Ui.add(col, Ui.body(activity, title), 0);
			Ui.Setting also = alsoShaders(codeOnly, false);
			if (also != null) Ui.add(col, also.view, 8);
			Ui.add(col, Ui.details(activity, paths), 8);
			Ui.add(col, Ui.small(activity, Tx.s(R.string.prepare_have_a_pack_made_elsewhere)), 16);
			// A one-slot array lets the pack buttons dismiss the dialog, which is created after
			// them.
			final AlertDialog[] dlg = new AlertDialog[1];
			// Both pack buttons close this sheet before handing over to the pack picker or the
			// import.
			Ui.add(col, Ui.button(activity, Tx.s(R.string.prepare_use_an_existing_pack), Ui.Kind.SOFT,
					v -> { dlg[0].dismiss(); activity.pickPackFor(r.dump, r.titleId); }), 8);
			Ui.add(col, Ui.button(activity, Tx.s(R.string.common_import_pack), Ui.Kind.SOFT,
					v -> { dlg[0].dismiss(); PackUi.importPick(activity, activity.cardFor(r.dump, r.titleId)); }), 8);
			dlg[0] = Ui.sheet(activity, Tx.s(R.string.prepare_prepare_name, profile.name), col)
					.setPositiveButton(Tx.s(R.string.common_prepare),
							(d, w) -> openPrepare.accept(also != null && also.toggle.isChecked()))
					.setNegativeButton(Tx.s(R.string.common_cancel), null)
						.show();
		}

		public void confirm(String heading, String message, String action, Runnable act) {
			new PadFocus.Builder(activity).setTitle(heading).setMessage(message)
					.setPositiveButton(action, (d, w) -> act.run())
					.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
		}

		/**
		 * Deletes the job's working files, and with withPack the pack the app
		 * made; never a folder that holds the dump or the saves.
		 */
		public void deleteWork(Job j, boolean withPack) {
			// The roots are the work folder and, when it lies outside it, the app's own pack. The
			// delete stops if any root holds, or lies inside, the dump or the save folder.
			File work = j.dir();
			File pack = withPack ? ownPack(j) : null;
			File gameFolder = Folders.save(activity, new Game(
				j.titleId(), j.name(), j.dump().getPath(), j.pack().getPath()));
			ArrayList<File> roots = new ArrayList<>();
			roots.add(work);
			// A pack inside the work folder goes along with it, so it is not listed twice.
			if (pack != null && !inside(pack, work)) roots.add(pack);
			// inside() checks both directions, so a root within the dump is refused as well as one
			// holding it.
			for (File root : roots)
				if (inside(root, j.dump()) || gameFolder != null && inside(root, gameFolder)) {
					activity.error(Tx.s(R.string.err_not_deleted_holds, root.toString(),
						inside(root, j.dump()) ? Tx.s(R.string.prepare_your_dump)
						: Tx.s(R.string.prepare_your_save_folder)));
					return;
				}
			StringBuilder msg = new StringBuilder(Tx.s(R.string.prepare_deleted_n_the_working_files) + work
					+ Tx.s(R.string.prepare_rewritten_code_split_and_translate)
					+ Tx.s(R.string.prepare_n_the_split_s_kept));
			if (pack != null)
				msg.append(inside(pack, work)
					? Tx.s(R.string.prepare_with_the_pack_inside_it)
					: Tx.s(R.string.prepare_n_the_prepared_pack_and) + pack);
			msg.append(Tx.s(R.string.prepare_n_nkept_your_dump) + j.dump()
					+ Tx.s(R.string.prepare_and_your_saves))
				.append(gameFolder != null ? " (" + gameFolder + ")" : "")
				.append(pack == null ? Tx.s(R.string.prepare_and_the_pack) + j.pack() + ")" : "")
				.append(Tx.s(R.string.prepare_saves_are_never_deleted_here))
				.append(pack != null ? Tx.s(R.string.prepare_n_nthe_game_will_not) : Tx.s(R.string.prepare_n_na_new_prepare_starts));
			// Nothing is deleted until the user confirms the danger dialog.
			Ui.confirmDanger(activity,
					pack != null ? Tx.s(R.string.prepare_delete_the_prepared_pack) : Tx.s(R.string.prepare_delete_working_files_2), msg,
					Tx.s(R.string.prepare_delete), () -> {
						// Deleting runs off the main thread behind a "deleting" dialog.
						AlertDialog wait = new AlertDialog.Builder(activity).setMessage(Tx.s(R.string.prepare_deleting)).setCancelable(false).show();
						// The trees, split scan and results are deleted off the main thread. The
						// card resets back on the main thread afterwards.
						new Thread(() -> {
							for (File r : roots) Job.deleteTree(r);
							Job.deleteTree(j.splitScan(activity));
							j.deleteResults(activity);
							handler.post(() -> onWorkDeleted(this, wait));
						}, "nxpack-delete").start();
			});
		}

		/** Back on the main thread after deleteWork: the card resets. */
		static void onWorkDeleted(Panel panel, AlertDialog wait) {
			wait.dismiss();
			// The job is forgotten after its files are gone, so show() hides
			// the card.
			Job.remember(panel.activity, null);
			panel.job = null;
			panel.show();
			panel.activity.refresh();
			Toast.makeText(panel.activity, Tx.s(R.string.prepare_deleted_your_dump_and_saves),
						Toast.LENGTH_LONG).show();
		}

		static void startService(Panel panel, Job j) { panel.startService(j); }

		static void retryPickAnyway(Panel panel, DumpCheck.Result r, boolean userTap,
				File startPack, boolean freshDump, android.content.DialogInterface d, int w) {
			panel.picked(r.dump, userTap, startPack, freshDump, false, true);
		}

		/** A placed job's icon and meta line; dropped when another job is placed meanwhile. */
		static void onMetaLoaded(Panel panel, String dumpPack, GameMeta meta) {
			// Results for a job that is no longer placed are dropped. A new meta line
			// triggers one more redraw.
			if (dumpPack.equals(panel.placedFor)) {
				if (meta.icon != null) Ui.tileIcon(panel.tile, meta.icon);
				if ((panel.metaLine = meta.line()) != null) panel.show();
			}
		}

		// Bodies for the Ondevice$Panel$$ExternalSyntheticLambda dispatchers and ActivityClick
		// id 1; each does what the matching listener in this class does.

		/** The card's buttons: go or pause, play, go on anyway, try anyway, skip shaders. */
		static void goOrPause(Panel panel, View v) { panel.goOrPause(); }
		static void play(Panel panel, View v) { panel.play(); }
		static void goOnAnyway(Panel panel, View v) { panel.goOnAnyway("launcher"); }
		static void tryAnyway(Panel panel, View v) { panel.tryAnyway(); }
		static void onSkipShadersClick(Panel panel, View v) {
			if (panel.canSkip(panel.job)) panel.skipShaders(panel.job);
		}

		/** The card's update button. */
		static void checkNow(MainActivity activity, View v) { Updater.checkNow(activity); }

		/** The manage sheet's job buttons: each closes the sheet first. */
		static void onManageSkipClick(Panel panel, AlertDialog[] dlg, Job job, View v) {
			dlg[0].dismiss();
			panel.skipShaders(job);
		}
		static void onManageDeleteClick(Panel panel, AlertDialog[] dlg, Job job, View v) {
			dlg[0].dismiss();
			panel.deleteWork(job, false);
		}
		static void onManageDeletePackClick(Panel panel, AlertDialog[] dlg, Job job, View v) {
			dlg[0].dismiss();
			panel.deleteWork(job, true);
		}

		/** The prepare sheet's pack doors: an existing pack folder, or a pack zip. */
		static void onUseExistingPackClick(Panel panel, AlertDialog[] dlg, DumpCheck.Result r, View v) {
			dlg[0].dismiss();
			panel.activity.pickPackFor(r.dump, r.titleId);
		}
		static void onImportPackClick(Panel panel, AlertDialog[] dlg, DumpCheck.Result r, View v) {
			dlg[0].dismiss();
			PackUi.importPick(panel.activity, panel.activity.cardFor(r.dump, r.titleId));
		}

		/** "Pick another pack folder" in the update and prepare dialogs. */
		static void pickOtherPackForUpdate(Panel panel, android.content.DialogInterface d, int w) {
			Folders.pickPack(panel.activity);
		}
		static void pickOtherPackForPrepare(Panel panel, android.content.DialogInterface d, int w) {
			Folders.pickPack(panel.activity);
		}

		/** A job's dialog buttons: resume, skip shaders, and the confirmed try anyway. */
		static void onResumeJobClick(Panel panel, Job j, android.content.DialogInterface d, int w) {
			panel.startService(j);
		}
		static void onResumeSkipShadersClick(Panel panel, Job j, android.content.DialogInterface d, int w) {
			panel.skipShaders(j);
		}
		static void onTryAnywayConfirmed(Panel panel, Job j, android.content.DialogInterface d, int w) {
			if (panel.activity.needAccess(j.dump())) return;
			try {
				j.tryAnyway(true);
				j.save();
			} catch (IOException e) {
				panel.activity.error(Tx.s(R.string.err_could_not_save_job, e.getMessage()));
				return;
			}
			panel.show();
			panel.startService(j);
		}

		/** The sheet posted when a prepare the user asked for starts; the redraw after a change. */
		static void openSheetOnStart(Panel panel) { sheet(panel.activity); }
		static void show(Panel panel) { panel.show(); }

		/** The update of an existing pack with the flags worked out before. */
		static void runPackUpdate(Panel panel, DumpCheck.Result r, File packDir,
				boolean code, boolean shaders) {
			panel.adopt(r, packDir, code, shaders);
		}

		/** A new job from the dump, code only unless the shaders switch is on. */
		static void startNewJob(Panel panel, DumpCheck.Result r, boolean codeOnly,
				File startPack, Boolean withShaders) {
			try {
				Job j = Job.create(r, AppStorage.pack(panel.activity, r.titleId), codeOnly && !withShaders);
				if (startPack != null) j.pack(startPack);
				j.save();
				Job.remember(panel.activity, j.file);
				panel.job = j;
				panel.show();
				panel.startService(j);
			} catch (Exception e) {
				panel.activity.error(Tx.s(R.string.err_cannot_start_reason, e.getMessage()));
			}
		}

		public void detach() {
			// Drops the keep-screen flag and unbinds, as the activity's pause would.
			keepScreen(false);
			pause();
		}

		public int dp(int v) {
			// Converts dp to pixels. For example, 14 dp at density 2.75 gives 38.5, which rounds
			// to 39 px.
			return Math.round(v * activity.getResources().getDisplayMetrics().density);
		}

		// Forgets the job without deleting its files.
		public void forget() {
			// Nothing to forget without a job.
			if (job == null) return;
			Ui.confirmDanger(activity, Tx.s(R.string.prepare_forget_this_job_2),
					Tx.s(R.string.prepare_forget_message, job.dir().toString()),
					Tx.s(R.string.prepare_forget), () -> {
						Job.remember(activity, null);
						job = null;
						show();
					});
		}

		public void goOnAnyway(String from) {
			// Sent to PackService as an action. "from" names the source of the request.
			activity.startService(new Intent(activity, PackService.class)
				.setAction("dev.daltavik.android.pack.GO_ON").putExtra("from", from));
		}

		public void goOrPause() {
			if (job == null) return;
			// The button's current label decides: while it reads Pause, a tap pauses the job.
			if (go.getText().toString().equals(Tx.s(R.string.prepare_pause))) {
				pauseJob("launcher");
				return;
			}
			// A game this app version does not support: say so instead.
			String missing = Profile.missing(job.titleId(), job.name());
			if (missing != null) {
				activity.error(missing);
				return;
			}
			// A start needs access to the dump first.
			if (activity.needAccess(job.dump())) return;
			startService(job);
		}

		// Whether the job may go on without building its shaders.
		public boolean canSkip(Job j) {
			// Never while a prepare is alive. ShaderState then weighs layer cover, any existing
			// library, a code redo and whether the listed pack still plays.
			if (j == null || !j.canSkipShaders() || alive()) return false;
			boolean layer = Pack.playableLibrary(j.pack(), j.titleId()) != null
				|| Pack.legacyLibrary(j.pack(), j.titleId()) != null;
			return ShaderState.canSkipShaders(
				ShaderLibs.layerCovers(j.titleId(), Prefs.layerEnv(activity, j.titleId())),
				layer, j.redoesCode(), playsOld(j));
		}

		public void skipShaders(Job j) {
			if (activity.needAccess(j.dump())) return;
			// The job becomes code-only and is saved before it starts again. A failed save starts
			// nothing.
			try { j.codeOnly(true); j.save(); }
			catch (IOException | RuntimeException e) {
				activity.error(Tx.s(R.string.err_could_not_save_job, e.getMessage()));
				return;
			}
			show();
			startService(j);
		}

		public void keepScreen(boolean on) {
			// A repeated value changes nothing, so show() can call this on every tick.
			if (on == screenKept) return;
			screenKept = on;
			if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			Log.i("nxpack", "keep screen on while preparing: " + (on ? "on" : "off"));
		}

		public boolean listed(Job j) {
			// Reloads the game list on each call, and matches both the dump and the pack path.
			for (Game g : Game.load(activity))
				if (GameList.samePath(g.gameDir, j.dump().getPath())
					&& GameList.samePath(g.packDir, j.pack().getPath()))
					return true;
			return false;
		}

		public Game listedGame(Job j) {
			// Uses the same match as listed(), but returns the game.
			for (Game g : Game.load(activity))
				if (GameList.samePath(g.gameDir, j.dump().getPath())
					&& GameList.samePath(g.packDir, j.pack().getPath()))
					return g;
			return null;
		}

		public void load() {
			File remembered = Job.remembered(activity);
			// A missing remembered file clears the job, while a read failure keeps the current
			// one.
			if (remembered == null || !remembered.isFile()) {
				job = null;
				return;
			}
			try {
				job = Job.read(remembered);
			} catch (IOException e) {
				// Keep the last good job on screen.
			}
		}

		public void manage() {
			// A local copy, so that the buttons below act on the job the sheet opened for, even if
			// this.job changes meanwhile.
			Job job = this.job;
			if (job == null) return;
			// "Running" includes a pause the service made itself. A pause by the user, or by
			// timeout, leaves the actions enabled.
			boolean running = alive() && ("running".equals(job.state())
				|| "paused".equals(job.state())
				&& !"user".equals(job.reason()) && !"timeout".equals(job.reason()));
			LinearLayout col = new LinearLayout(activity);
			col.setOrientation(LinearLayout.VERTICAL);
			TextView where = Ui.small(activity, job.statusText(alive())
				+ "\n\nDump: " + job.dump()
				+ "\nWorking files: " + job.dir() + "\nPack: " + job.pack()
				+ "\nLogs: " + new File(job.dir(), "logs"));
			where.setTextIsSelectable(true);
			col.addView(where);
			final AlertDialog[] dlg = new AlertDialog[1];
			View rule = new View(activity);
			rule.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
			// A 1 dp divider across the full width.
			Ui.add(col, rule, 20, new LinearLayout.LayoutParams(-1, dp(1)));
			if (running)
				Ui.add(col, Ui.small(activity, Tx.s(R.string.prepare_pause_first_to_forget_or)), 14);
			if (canSkip(job)) {
				Ui.add(col, Ui.small(activity, PrepareText.SKIP_SHADERS_TEXT()), 14);
				Ui.add(col, Ui.button(activity, PrepareText.SKIP_SHADERS(),
						Ui.Kind.TONAL, v -> { dlg[0].dismiss(); skipShaders(job); }), 8, Ui.wrap());
			}
			View forget = Ui.button(activity, Tx.s(R.string.prepare_forget_this_job), Ui.Kind.QUIET,
					v -> { dlg[0].dismiss(); forget(); });
			// Forget and delete are disabled rather than hidden while the job runs.
			forget.setEnabled(!running);
			Ui.add(col, forget, 10, Ui.wrap());
			View deleteWork = Ui.button(activity, Tx.s(R.string.prepare_delete_working_files), Ui.Kind.DANGER,
					v -> { dlg[0].dismiss(); deleteWork(job, false); });
			deleteWork.setEnabled(!running);
			Ui.add(col, deleteWork, 8, Ui.wrap());
			// The pack delete is offered only when ownPack() finds a pack the app made.
			if (ownPack(job) != null) {
				View deleteBoth = Ui.button(activity, Tx.s(R.string.prepare_delete_the_prepared_pack_too), Ui.Kind.DANGER,
						v -> { dlg[0].dismiss(); deleteWork(job, true); });
				deleteBoth.setEnabled(!running);
				Ui.add(col, deleteBoth, 8, Ui.wrap());
			}
			dlg[0] = Ui.sheet(activity, Tx.s(R.string.prepare_preparing_name, job.name()), col)
					.setPositiveButton(Tx.s(R.string.common_done), null)
					.show();
		}

		/** The job's pack when the app made it in its own folder; else null. */
		public File ownPack(Job j) {
			// The pack must be the app's pack folder for this title, or sit directly in the work
			// folder or the job folder. It must also hold a pack.tsv.
			if (!j.ownsPack()) return null;
			File pack = j.pack();
			File work = j.work();
			if (!pack.equals(AppStorage.pack(activity, j.titleId()))
				&& (pack.getParentFile() == null
				|| !pack.getParentFile().equals(work) && !pack.getParentFile().equals(j.dir())))
				return null;
			return new File(pack, "pack.tsv").isFile() ? pack : null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			// A dead binding stays bound: unbind it, and bind again while resumed.
			service = null;
			// Clearing both makes alive() fall back to the job file while no service answers.
			jobAlive = false;
			if (bound) { activity.unbindService(this); bound = false; }
			// Flag 0 binds without creating the service, so the card connects only to a service
			// that is already running.
			if (resumed)
				bound = activity.bindService(new Intent(activity, PackService.class),
					this, 0);
		}

		// The service's status of the job.
		public boolean onMessage(Message m) {
			// Only message 3 carries status; other messages are left unhandled.
			if (m.what != 3) return false;
			BaseBundle d = m.getData();
			// The job is rebuilt from the sent file path and JSON text, which default to "" and
			// "{}".
			Job j = Job.of(new File(d.getString("file", "")),
				d.getString("job", "{}"));
			// Null when the job file cannot be read: keep the last good status.
			if (j != null) job = j;
			// The service's own view of whether the job runs overrides the job file's state.
			jobAlive = d.getBoolean("alive");
			show();
			return true;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// Message 1 registers client for status replies. A failed send leaves service null, so
			// alive() relies on the job file.
			Message hello = Message.obtain(null, 1);
			hello.replyTo = client;
			try { service.send(hello); } catch (RemoteException e) {
				service = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A dead service is not a live prepare.
			service = null;
			jobAlive = false;
			show();
		}

        public void pause() {
			resumed = false;
			// Removing every callback also stops tick() from repeating.
			handler.removeCallbacksAndMessages(null);
			if (bound) {
				if (service != null) {
					// Message 2 unregisters client before the unbind.
					Message goodbye = Message.obtain(null, 2);
					goodbye.replyTo = client;
					try { service.send(goodbye); } catch (RemoteException ignored) {}
				}
				activity.unbindService(this);
				bound = false;
				service = null;
				jobAlive = false;
			}
		}

		public void pauseJob(String from) {
			activity.startService(new Intent(activity, PackService.class)
				.setAction("dev.daltavik.android.pack.PAUSE").putExtra("from", from));
		}

		/** Launches the built pack; else the listed game an older pack still plays. */
		public void play() {
			if (job == null) return;
			// A ready pack is listed and launched. Otherwise the listed game plays on its older
			// pack, when playsOld() allows it.
			if (ready(job)) {
				Pack info;
				try { info = Pack.read(job.pack()); }
				catch (IOException e) { activity.error(e.getMessage()); return; }
				// A simulated pack cannot be played.
				if (info.simulated) {
					activity.error(Tx.s(R.string.prepare_this_pack_was_made_by));
					return;
				}
				Game game = new Game(job.titleId(),
					info.name.isEmpty() ? job.name() : info.name,
					job.dump().getPath(), job.pack().getPath());
				// The game is put and the list refreshed before the launch, so the launched game
				// appears in the list.
				Game.put(activity, game);
				activity.refresh();
				activity.launch(game);
				return;
			}
			Game old = playsOld(job) ? listedGame(job) : null;
			if (old != null) activity.launch(old);
		}

		// A listed game whose pack still plays while this job runs: an older
		// library, or shaders on demand. Cached for five seconds: show() asks
		// on every tick.
		public boolean playsOld(Job j) {
			long now = SystemClock.uptimeMillis();
			String key = j.dump().getPath() + "\n" + j.pack().getPath() + "\n" + j.titleId();
			// Recomputed at most every 5 s of uptime for the same dump and pack, and at once for
			// another. For example, calls at 0, 3 and 6 s after a refresh recompute at 0 and 6.
			if (now - oldAt > 5000 || !key.equals(oldFor)) {
				oldAt = now;
				oldFor = key;
				oldOk = listedGame(j) != null
					&& (Pack.playableLibrary(j.pack(), j.titleId()) != null
						|| Pack.legacyLibrary(j.pack(), j.titleId()) != null
						|| playsOnLayer(j));
			}
			return oldOk;
		}

		// A finished pack of this title that builds its shaders on demand.
		public boolean playsOnLayer(Job j) {
			// A pack that fails to read does not count as playing on the layer.
			try {
				Pack layer = Pack.read(j.pack());
				return layer.unfinishedModule() == null
					&& layer.titleId.equals(j.titleId())
					&& Pack.shadersOnDemand(j.pack(), j.titleId(),
						Prefs.layerEnv(activity, j.titleId()));
			} catch (IOException fault) { return false; }
		}

		/** Done by this app build, and its pack is this title's finished pack. */
		public boolean ready(Job j) {
			// A job done by another app build is never ready. The pack must also read, name this
			// title and have no unfinished module.
			if (!"done".equals(j.state()) || j.apkChanged()) return false;
			try {
				Pack pack = Pack.read(j.pack());
				// A code-only pack ships no library.
				if ((j.codeOnly()
					|| Pack.libraryProblem(j.pack(), j.titleId()) == null)
				    && pack.unfinishedModule() == null
				    && pack.titleId.equals(j.titleId())) return true;
			} catch (IOException ignored) {}
			return false;
		}

        public void resume() {
			// resumedAt opens alive()'s grace window, and tick() starts the once-a-second redraw.
			resumed = true;
			resumedAt = SystemClock.elapsedRealtime();
			if (!bound) bound = activity.bindService(new Intent(activity, PackService.class), this, 0);
			tick();
        }

		public void show() {
			// Draws the whole card from job and alive(). tick() calls this every second, and each
			// service status calls it too.
			boolean running = job != null && alive();
			boolean ready = job != null && ready(job);
			// A ready, idle job that is not yet recorded under "added" is listed once, through
			// addGame().
			if (ready && !running && !addedKey(job).equals(
				Prefs.open(activity, "ondevice").getString("added", "")))
				addGame(job);
			// A finished job whose game is listed leaves the card to the game list.
			boolean wasShown = view.getVisibility() == View.VISIBLE;
			// With no job, or a finished job whose game is listed, the card hides and the need
			// tracking resets.
			if (job == null || ready && listed(job)) {
				keepScreen(false);
				view.setVisibility(View.GONE);
				placedFor = null;
				needSeen = null;
				needBase = false;
				closeSheet();
				// The home screen refreshes only when the card actually disappeared.
				if (wasShown) activity.refresh();
				return;
			}
			view.setVisibility(View.VISIBLE);
			// The icon and meta line load once per placed job, and only land
			// while that job is still the one placed.
			String dumpPack = job.dump().getPath() + "\n" + job.pack().getPath();
			// A new or reshown job clears the icon and meta line and loads them again.
			if (!wasShown || !dumpPack.equals(placedFor)) {
				placedFor = dumpPack;
				activity.refresh();
				Ui.tileIcon(tile, null);
				metaLine = null;
				GameMeta.load(job.dump(), meta -> onMetaLoaded(this, dumpPack, meta));
			}
			String state = job.state();
			head.setText(job.name());
			String word = job.name().trim();
			// Takes the first code point, uppercased, so a name that starts with a surrogate pair
			// is not split. An empty name shows "?".
			tile.setText(word.isEmpty() ? "?"
				: word.substring(0, word.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
			// A title this app version lacks replaces the status with its message, and hides the
			// bar and detail.
			String blocked = Profile.missing(job.titleId(), job.name());
			title.setText((metaLine != null ? metaLine + " · " : "")
				+ (blocked != null ? Tx.s(R.string.common_not_in_this_app_version)
				: "done".equals(state) ? Tx.s(R.string.prepare_prepared)
				: "pending".equals(state) ? Tx.s(R.string.prepare_ready_to_prepare)
				: "failed".equals(state)
				? Tx.s(R.string.prepare_could_not_prepare)
				: "paused".equals(state)
				? Tx.s(R.string.prepare_paused)
				: Tx.s(R.string.common_preparing)) + (job.tryAnyway() ? Tx.s(R.string.prepare_tried_anyway) : "") + "");
			status.setText(blocked != null ? blocked : job.statusText(running));
			// 0..1000 feeds the bar; accessibility reads the percent.
			int barValue = (int) Math.round(job.overall() * 1000);
			bar.setProgress(barValue);
			bar.setStateDescription(barValue / 10 + " percent");
			detail.setText(job.detailText());
			bar.setVisibility(blocked != null ? View.GONE : View.VISIBLE);
			detail.setVisibility(blocked != null ? View.GONE : View.VISIBLE);
			why.set("failed".equals(state) || blocked != null ? job.errorDetail() : "");
			// Running per the service, whatever the saved state says.
			boolean live = running && ("running".equals(state)
				|| "paused".equals(state)
				&& !"user".equals(job.reason()) && !"timeout".equals(job.reason()));
			// A blocked title, or a failure with no fix, hides Go and Play.
			boolean hopeless = blocked != null
				|| "failed".equals(state) && "none".equals(job.fix());
			// A failure the installed build can't get past shows the update button instead of Go,
			// when an update is available.
			boolean updateNeeded = "failed".equals(state) && !running
				&& job.brokenApk(Job.installed(activity));
			// The label order matters: Pause while live, then Prepare again, Retry, Start, and
			// Resume for everything else.
			go.setText(live ? Tx.s(R.string.prepare_pause)
				: "done".equals(state) && !job.apkChanged() ? Tx.s(R.string.common_prepare_again)
				: "failed".equals(state) ? Tx.s(R.string.prepare_retry)
				: "pending".equals(state) ? Tx.s(R.string.prepare_start)
				: Tx.s(R.string.prepare_resume));
			// Only a job done by this build disables the button.
			go.setEnabled(!"done".equals(state) || job.apkChanged());
			go.setVisibility(!hopeless && !updateNeeded ? View.VISIBLE : View.GONE);
			update.setVisibility(updateNeeded && Updater.available(activity)
				? View.VISIBLE : View.GONE);
			goOn.setVisibility(running && job.canGoOn() ? View.VISIBLE : View.GONE);
			// Try anyway shows only after a failure whose fix is "anyway", and only once per job.
			anyway.setVisibility(!running && "failed".equals(state)
				&& !hopeless && "anyway".equals(job.fix()) && !job.tryAnyway()
				? View.VISIBLE : View.GONE);
			skip.setVisibility(blocked == null && !updateNeeded && canSkip(job)
				? View.VISIBLE : View.GONE);
			// The screen stays on only while the job is live and the setting allows it.
			keepScreen(live && Prefs.keepScreenPreparing(activity));
			// Play works on a ready pack when nothing is live, or on an older listed pack while
			// the job is not ready.
			play.setEnabled(ready && !live || !ready && playsOld(job));
			play.setVisibility(hopeless ? View.GONE : View.VISIBLE);
			autoSheet(needsTap(job, running));
		}

		/** Why a prepare waits for a tap right now ("failed" / "goon"), null when it does not. */
		public static String needsTap(Job j, boolean live) {
			// A failure takes priority. "goon" applies only while live and while the job can go
			// on.
			if ("failed".equals(j.state())) return "failed";
			return live && j.canGoOn() ? "goon" : null;
		}

		/** Lists the finished job's game once, and says what it plays with. */
		public void addGame(Job j) {
			// The key is stored before any check, so a job that is listed or simulated is not
			// processed again.
			Prefs.open(activity, "ondevice").edit().putString("added", addedKey(j)).apply();
			if (listed(j)) return;
			// A simulated pack does not enter the game list.
			Pack pack;
			try { pack = Pack.read(j.pack()); }
			catch (IOException fault) { return; }
			if (pack.simulated) return;
			Game game = new Game(j.titleId(),
				pack.name.isEmpty() ? j.name() : pack.name,
				j.dump().getPath(), j.pack().getPath());
			Game.put(activity, game);
			String pinned = Folders.pickedPack(activity, game.titleId);
			// A pinned pack choice that differs is moved to this pack.
			if (pinned != null && !pinned.equals(game.packDir))
				Folders.pickedPack(activity, game.titleId, game.packDir);
			activity.refresh();
			// When shadersMissing()'s first value is above zero and a profile exists, the toast
			// adds the missing-shaders line.
			long[] absent = j.shadersMissing();
			Profile pr = Profile.of(j.titleId());
			Toast.makeText(activity, Tx.s(R.string.prepare_name_is_ready, game.name)
				+ (!j.codeOnly() ? "" : ShaderLibs.layerCovers(j.titleId(),
					Prefs.layerEnv(activity, j.titleId()))
					? Tx.s(R.string.prepare_it_builds_shaders_while_you)
					: Tx.s(R.string.prepare_it_plays_on_its_older_shaders))
				+ (absent[0] > 0 && pr != null
					? " " + PrepareText.missingShadersText(absent[0],
						absent[1], pr.supportedShort())
					: ""),
				Toast.LENGTH_LONG).show();
		}

		public void startService(Job j) {
			// A prepare the user asked for opens the sheet once.
			if (userAsked) {
				// The sheet is posted, so it opens after the current redraw.
				userAsked = false;
				if (!sheetShowing()) handler.post(() -> sheet(activity));
			}
			// Notifications need the permission: ask when a prepare starts.
			if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
				!= PackageManager.PERMISSION_GRANTED)
				activity.requestPermissions(
					new String[] {"android.permission.POST_NOTIFICATIONS"}, ASK_NOTIFY);
			// The START action carries the job file's path.
			activity.startForegroundService(new Intent(activity, PackService.class)
				.setAction("dev.daltavik.android.pack.START")
				.putExtra("job", j.file.getPath()));
			// Binds if needed, and resets resumedAt so that alive() trusts the running job file
			// until the service answers.
			if (!bound) bound = activity.bindService(new Intent(activity, PackService.class), this, 0);
			resumedAt = SystemClock.elapsedRealtime();
		}

		public void tick() {
			// Stops once paused. pause() also removes the queued tick.
			if (!resumed) return;
			// Read the job file only while no live status arrives.
			if (service == null || !jobAlive) load();
			// Redraws from whatever job the service or the file gave, then schedules the next tick
			// a second later.
			show();
			handler.postDelayed(this::tick, 1000);
		}

		public void tryAnyway() {
			Job j = job;
			// Not while a prepare is alive. The confirmed tap saves tryAnyway before starting.
			if (j == null || alive()) return;
			new PadFocus.Builder(activity).setTitle(Tx.s(R.string.prepare_try_anyway_2))
				.setMessage(PrepareText.ANYWAY_WARNING())
				.setPositiveButton(Tx.s(R.string.prepare_try_anyway_3), (d, w) -> {
					if (activity.needAccess(j.dump())) return;
					try {
						j.tryAnyway(true);
						j.save();
					} catch (IOException e) {
						activity.error(Tx.s(R.string.err_could_not_save_job, e.getMessage()));
						return;
					}
					show();
					startService(j);
				}).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
		}

		public void untested(DumpCheck.Result r, boolean userTap, File startPack, boolean freshDump) {
			// Names the game by its profile where one is known.
			Profile p = Profile.of(r.titleId);
			// Try anyway repeats the pick with tryAnyway set, and not as a reconnect.
			Ui.explain(activity, p != null ? Tx.s(R.string.prepare_unsupported_version_of, p.name)
					: Tx.s(R.string.prepare_unsupported_version),
					r.error + "\n\n" + PrepareText.UNSUPPORTED_WARNING(),
					r.detail)
					.setPositiveButton(Tx.s(R.string.prepare_try_anyway_3),
						(d, w) -> picked(r.dump, userTap, startPack, freshDump, false, true))
					.setNeutralButton(Tx.s(R.string.prepare_use_a_pack),
						(d, w) -> activity.pickPackFor(r.dump, r.titleId))
					.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
		}

		/** What the worker found about a picked dump. */
		public static final class Found {
			/**
			 * The job file in the dump's work folder, when one exists.
			 */
			File existing;
			DumpCheck.Result r;

			// The pack that would be used; pack is null when it cannot be
			// read or belongs to another title.
			File packDir;
			Pack pack;
			/**
			 * build is PackCheck's blocking reason. code is asked only when build is null, and
			 * stays null if never asked.
			 */
			String build;
			Boolean code;

			/**
			 * Copied from the panel's wantShaders when the pick began.
			 */
			boolean wantShaders;
		}
    }

}
