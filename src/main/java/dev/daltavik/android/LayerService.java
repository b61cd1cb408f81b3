/*
 * Takes start intents, ends the service early when the game id or root is missing, the device
 * should pause, or PackLock is held, and otherwise hands one job to a worker thread. The worker
 * writes a .building marker, which a daemon beat thread keeps fresh. It then runs either the
 * sample check under a wake lock, or the optional seed followed by the layer build. Each step runs
 * a Python tool through a PackEngine and logs into the root. Static fields share the running state
 * between the worker, stop requests and onTimeout. The worker's finally block always drops the
 * marker, releases the lock and stops the service.
 */
package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Runs a game's shader layer work on a worker thread: the layer build
 *  (optionally preceded by the starter-set seed), or the post-update sample
 *  check, which runs as a foreground service. */
public final class LayerService extends Service {
  private static final String TAG = "nxlayer";
  private static final String CHANNEL = "sample";
  private static final int NOTE = 1443;

  /**
   * Intent extra keys; the game id must be sixteen uppercase hex digits and the root names the
   * work directory.
   */
  static final String EXTRA_GAME = "game", EXTRA_ROOT = "root";
  // A refused sample start leaves refused.txt in the root with the reason.
  static final String REFUSED = "refused.txt";
  /** The post-update check: null = the normal build. */
  static final String EXTRA_SAMPLE_OLD = "sample_old", EXTRA_SAMPLE_PACK = "sample_pack",
      EXTRA_SAMPLE_DUMP = "sample_dump", EXTRA_SAMPLE_N = "sample_n",
      EXTRA_SAMPLE_FIRST = "sample_first", EXTRA_SAMPLE_VERSION = "sample_version";
  /**
   * When this boolean extra is true, the intent only asks the running sample to stop and starts no
   * work.
   */
  static final String EXTRA_STOP = "sample_stop";

  // True while a worker thread runs.
  private static volatile boolean working;
  /** The running sample's engine, so a stop request can interrupt it.
   *  volatile: set on the worker thread, read by onStartCommand. */
  private static volatile PackEngine sampleEngine;
  /**
   * Set by a stop request or onTimeout and read by sample just before the engine runs, so a stop
   * that arrives before sampleEngine is set still takes effect; every new worker clears it.
   */
  private static volatile boolean sampleStop;

  // Open descriptors of picked dumps, keyed by absolute path.
  private static final Map<String, ParcelFileDescriptor> nupFds = new HashMap<>();

  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * Creates the low-importance channel and promotes the service with the data-sync type; returns
   * false instead of throwing when the platform refuses, so the caller can write a refusal.
   */
  private boolean foreground() {
    try {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Checking shaders",
              NotificationManager.IMPORTANCE_LOW));
      startForeground(NOTE, new Notification.Builder(this, CHANNEL)
          .setSmallIcon(R.drawable.ic_banana_mono).setOnlyAlertOnce(true)
          .setCategory(Notification.CATEGORY_PROGRESS)
          .setContentTitle("Checking shaders")
          .setContentText("A quick check of the shaders after an update")
          .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      return true;
    } catch (RuntimeException e) {
      android.util.Log.w(TAG, "sampled keep: no foreground: " + e);
      return false;
    }
  }

  /** Writes the refusal reason into the root, only for a sample request. */
  private static void refused(Intent it, String root, String why) {
    // A normal build request carries no EXTRA_SAMPLE_OLD, so it never leaves a refusal file.
    if (it.getStringExtra(EXTRA_SAMPLE_OLD) == null) return;
    try {
      File h = new File(root);
      // On an early refusal the root may not exist yet.
      h.mkdirs();
      Files.write(new File(h, REFUSED).toPath(),
          why.getBytes(StandardCharsets.US_ASCII));
    } catch (java.io.IOException | RuntimeException e) {
      android.util.Log.w(TAG, "no refusal note: " + e);
    }
  }

  // Keeps the build marker fresh until interrupted.
  private static void beat(File marker) {
    // Every 30 s the marker's modification time moves forward; the loop ends only when the worker
    // interrupts this thread, either during the sleep or at the next sleep, which throws at once
    // because the interrupt flag stays set.
    try {
      while (true) {
        Thread.sleep(30_000);
        marker.setLastModified(System.currentTimeMillis());
      }
    } catch (InterruptedException inBeat) {
      // End of the build.
    }
  }

  /**
   * Checks run in order: stop request, foreground for a sample, well-formed game id and root,
   * pause reason, then the shared lock; each refusal ends the service and returns
   * START_NOT_STICKY.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Stop request: interrupt the running sample; its worker ends the service.
    if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
      sampleStop = true;
      PackEngine e = sampleEngine;
      if (e != null) {
        e.interrupt();
      }
      // When a worker runs, it calls stopSelf itself once the interrupted engine returns.
      if (!working) stopSelf(startId); // nothing in flight: settle the service
      return START_NOT_STICKY;
    }
    // A sample runs in the foreground; without it the sample is refused.
    final boolean sampling = intent != null
        && intent.getStringExtra(EXTRA_SAMPLE_OLD) != null;
    // A sample that cannot go foreground is refused as "other" before any other check.
    if (sampling && !foreground()) {
      refused(intent, intent.getStringExtra(EXTRA_ROOT), "other");
      end(startId);
      return START_NOT_STICKY;
    }
    String gid = intent == null ? null : intent.getStringExtra(EXTRA_GAME);
    String root = intent == null ? null : intent.getStringExtra(EXTRA_ROOT);
    // Example: "0100ABCD00000000" passes; lowercase hex or fifteen digits ends the service without
    // a refusal note.
    if (gid == null || root == null
        || !gid.matches("[0-9A-F]{16}")) { end(startId); return START_NOT_STICKY; }
    // A sample uses the background pause test; a build uses pauseReason with the intent's warm_ok
    // flag.
    String why = sampling ? LayerWatch.backgroundPause(this)
        : LayerWatch.pauseReason(this, intent.getBooleanExtra("warm_ok", false));
    if (why != null) {
      refused(intent, root, "calm");
      android.util.Log.i(TAG, "layer build waits: " + why);
      end(startId);
      return START_NOT_STICKY;
    }
    // One build at a time, shared with the Prepare job.
    if (!PackLock.tryLayer()) {
      refused(intent, root, "busy");
      android.util.Log.i(TAG, "layer build waits: "
          + (PackLock.jobRunning() ? "a Prepare job runs" : "a build runs"));
      end(startId);
      return START_NOT_STICKY;
    }
    // Set before the thread starts, so end() calls from later intents leave the service to this
    // worker.
    working = true;
    // Clears a stop left over from an earlier sample.
    sampleStop = false;
    final String seedDump = intent.getStringExtra("seed_dump");
    final String seedVersion = intent.getStringExtra("seed_version");
    final String kept = intent.getStringExtra("kept"); // null = no kept tier
    final String sampleOld = intent.getStringExtra(EXTRA_SAMPLE_OLD);
    final boolean verify = intent.getBooleanExtra("verify", false);
    final String samplePack = intent.getStringExtra(EXTRA_SAMPLE_PACK);
    final String sampleDump = intent.getStringExtra(EXTRA_SAMPLE_DUMP);
    final String sampleVersion = intent.getStringExtra(EXTRA_SAMPLE_VERSION);
    // Defaults apply when the request omits them: 300 and 200 sample sizes, and max_bytes of 2L <<
    // 30 = 2147483648 bytes.
    final int sampleN = intent.getIntExtra(EXTRA_SAMPLE_N, 300);
    final int sampleFirst = intent.getIntExtra(EXTRA_SAMPLE_FIRST, 200);
    final long maxBytes = intent.getLongExtra("max_bytes", 2L << 30);
    // 1..3, a missing extra falls back to 1
    final int procs = Math.max(1, Math.min(3, intent.getIntExtra("procs", 1)));
    File rootDir = new File(root);
    final File marker = new File(rootDir, ".building");
    new Thread(() -> {
      PowerManager.WakeLock keep = null;
      Thread beater = null;
      try {
        // The marker text comes from LayerPending.markerText with this pid and package name; a
        // failed write is only logged and the job still runs.
        rootDir.mkdirs();
        try { java.nio.file.Files.write(marker.toPath(),
            LayerPending.markerText(android.os.Process.myPid(), getPackageName())
                .getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) { android.util.Log.w(TAG, "no build marker: " + e); }
        // Daemon, so this thread never holds up process exit.
        beater = new Thread(() -> beat(marker), "nxlayer-beat");
        beater.setDaemon(true);
        beater.start();
        // All three sample extras must be present; otherwise the request takes the build path.
        if (sampleOld != null && samplePack != null && sampleDump != null) {
          PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
          try {
            if (pm != null) {
              keep = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:sample");
              keep.acquire(30 * 60 * 1000L); // timeout backstops a lost end
            }
          } catch (RuntimeException e) {
            // A wake lock failure is only logged; the sample still runs.
            android.util.Log.w(TAG, "sampled keep: no wake lock: " + e);
          }
          try {
            sample(gid, rootDir, new File(samplePack), new File(sampleDump),
                sampleVersion, sampleOld, sampleN, sampleFirst, procs);
          } finally {
            // Released even when sample throws, before the outer catch logs the failure.
            if (keep != null && keep.isHeld()) keep.release();
          }
        } else {
          if (seedDump != null) {
            // A failed seed is logged and the build runs anyway.
            try { seed(gid, rootDir, new File(seedDump), seedVersion, procs); }
            catch (IOException | RuntimeException e) {
              android.util.Log.w(TAG, "starter set not seeded", e); }
          }
          build(gid, rootDir, maxBytes, procs, kept, verify);
        }
      } catch (IOException | RuntimeException e) {
        android.util.Log.e(TAG, "layer build failed", e);
      } finally {
        if (beater != null) beater.interrupt(); // stop the beat, then drop the marker
        marker.delete();
        // After the marker goes, working is cleared and the lock released before the service
        // stops; stopSelf without an id stops it even if later intents arrived meanwhile.
        working = false;
        PackLock.endLayer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    }, "nxlayer").start();
    // Returns at once; all work continues on the nxlayer thread.
    return START_NOT_STICKY;
  }

  /**
   * Stops the service for a refused request, unless a worker is running.
   */
  private void end(int startId) {
    if (working) return; // a running worker settles the service itself
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
  }

  /** The foreground time limit ran out: stop the sample and the service. */
  @Override
  public void onTimeout(int startId, int fgsType) {
    sampleStop = true;
    PackEngine e = sampleEngine;
    if (e != null) e.interrupt();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private void build(String gid, File rootDir, long maxBytes, int procs,
      String kept, boolean verify) {
    // A simulated engine makes the build a no-op. Otherwise the environment is set,
    // shader_layer.py runs synchronously, and the exit code, duration and last timing line of
    // layer.log are logged.
    PackEngine eng = PackEngine.create(this);
    if (eng.simulated()) return;
    eng.setenv("DM_GAME", gid);
    eng.setenv("XLATE", "libdmsh_xlate.so");
    eng.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
    // Both parallelism variables take the clamped procs value.
    eng.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
    eng.setenv("DMSH_VK_PROCS", Integer.toString(procs));
    eng.setenv("TMPDIR", getCacheDir().getPath());
    eng.setenv("DM_PACKER_COMMIT", "15966b9a3fde");
    File log = new File(rootDir, "layer.log");
    rootDir.mkdirs();
    // Checked after setup, so a Prepare job that asked for the lock in the meantime takes
    // precedence before the tool starts.
    if (PackLock.layerStopAsked()) {
      android.util.Log.i(TAG, "layer build not started: a Prepare job starts");
      return;
    }
    long t0 = System.currentTimeMillis();
    String[] args = {"--game", gid, "--root", rootDir.getPath(), "--build",
        "--max-bytes", Long.toString(maxBytes)};
    // The kept tier, with --verify only alongside it.
    if (kept != null) {
      // Example: with kept and verify, the seven base arguments grow to ten, ending --kept, the
      // kept value, --verify; with kept alone they grow to nine. Without kept, verify is ignored.
      args = java.util.Arrays.copyOf(args, args.length + (verify ? 3 : 2));
      args[args.length - (verify ? 3 : 2)] = "--kept";
      args[args.length - (verify ? 2 : 1)] = kept;
      if (verify) args[args.length - 1] = "--verify";
    }
    // Blocks until the tool exits; its output goes to layer.log, and rc is only logged.
    int rc = eng.run("dm/gfx/tools/shader_layer.py", args, log.getPath());
    long secs = (System.currentTimeMillis() - t0) / 1000;
    android.util.Log.i(TAG, "shader_layer.py: exit " + rc + " in " + secs + " s"
        + " (log " + log + ")");
    String result = LayerPending.lastTiming(log);
    if (result != null) android.util.Log.i(TAG, result);
  }

  /** Seeds the starter set from the game's shader_first.tsv, once per root. */
  private void seed(String gid, File root, File dump, String version,
      int procs) throws IOException {
    PackEngine eng = PackEngine.create(this);
    if (eng.simulated()) return;
    File first = new File(PackNative.repo(), "dm/games/" + gid + "/shader_first.tsv");
    File seeded = new File(root, ".seeded-35ab6d63d120");
    // Seeding is skipped when the game has no shader_first.tsv, when the root's seeded marker
    // already exists, or when a Prepare job asks for the lock.
    if (!first.isFile() || seeded.exists() || PackLock.layerStopAsked()) return;
    long ver;
    // A missing version counts as 0; text that is not a number skips seeding without a log line.
    try { ver = Long.parseLong(version == null ? "0" : version.trim()); }
    catch (NumberFormatException bad) { return; }
    String nup = "";
    // A picked dump is reached through an open descriptor, cached per absolute path in nupFds
    // under its lock so later runs reuse it; DM_NUP_FD then holds "fd:path", and stays empty for
    // any other dump.
    if (Nup.picked(dump)) {
      try { synchronized (nupFds) {
        ParcelFileDescriptor p = nupFds.get(dump.getAbsolutePath());
        if (p == null) { p = PickedNup.descriptor(this, dump);
          nupFds.put(dump.getAbsolutePath(), p); }
        nup = p.getFd() + ":" + dump.getAbsolutePath(); } }
      catch (IOException io) { android.util.Log.w(TAG, "starter set: " + io.getMessage()); return; }
    }
    eng.setenv("DM_GAME", gid);
    eng.setenv("J", "1");
    eng.setenv("DM_NUP_FD", nup);
    eng.setenv("TMPDIR", getCacheDir().getPath());
    eng.setenv("DM_PACKER_COMMIT", "15966b9a3fde");
    root.mkdirs();
    long t0 = System.currentTimeMillis();
    int rc = eng.run("dm/gfx/tools/shader_seed.py",
        new String[]{"--game", gid, "--root", root.getPath(),
            "--first", first.getPath(),
            "--romfs", DumpCheck.versionPath(dump, ver, "romfs"),
            "--main", DumpCheck.versionPath(dump, ver, "exefs/main")},
        new File(root, "seed.log").getPath());
    long secs = (System.currentTimeMillis() - t0) / 1000;
    android.util.Log.i(TAG, "shader_seed.py: exit " + rc + " in " + secs + " s (log "
        + new File(root, "seed.log") + ")");
    // Only exit 0 creates the marker; any other code leaves seeding to the next build request.
    if (rc == 0) {
      try { seeded.createNewFile(); }
      catch (IOException ignored) { } // not marked: the next run seeds again
    }
  }

  /** The post-update check: runs shader_sample.py and drops the work tree
   *  once a fresh result file was written. */
  private void sample(String gid, File root, File pack, File dump,
      String vstr, String old, int n, int first, int procs) throws IOException {
    // Returns quietly on a simulated engine, a non-numeric version, an unknown Profile or a
    // pending Prepare job; unlike in seed, a descriptor error here propagates as IOException to
    // the worker.
    PackEngine eng = PackEngine.create(this);
    if (eng.simulated()) return;
    long version;
    try { version = Long.parseLong(vstr == null ? "0" : vstr.trim()); }
    catch (NumberFormatException bad) { return; }
    Profile p = Profile.of(gid);
    if (p == null || PackLock.layerStopAsked()) return;
    String nup = "";
    if (Nup.picked(dump)) {
      synchronized (nupFds) {
        ParcelFileDescriptor pfd = nupFds.get(dump.getAbsolutePath());
        if (pfd == null) { pfd = PickedNup.descriptor(this, dump);
          nupFds.put(dump.getAbsolutePath(), pfd); }
        nup = pfd.getFd() + ":" + dump.getAbsolutePath(); }
    }
    eng.setenv("DM_GAME", gid);
    eng.setenv("J", "1");
    eng.setenv("DM_NUP_FD", nup);
    eng.setenv("XLATE", "libdmsh_xlate.so");
    eng.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
    eng.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
    eng.setenv("DMSH_VK_PROCS", Integer.toString(procs));
    eng.setenv("TMPDIR", getCacheDir().getPath());
    eng.setenv("DM_PACKER_COMMIT", "15966b9a3fde");
    root.mkdirs();
    // Interruptible from here on through sampleEngine.
    sampleEngine = eng;
    // Last check before the run; a stop after this point reaches the engine through sampleEngine.
    if (sampleStop) {
      sampleEngine = null;
      android.util.Log.i(TAG, "sampled keep: stopped before it started");
      return;
    }
    long t0 = System.currentTimeMillis();
    int rc;
    // Cleared in finally, so a later stop request never interrupts a finished engine.
    try { rc = eng.run("dm/gfx/tools/shader_sample.py",
        new String[]{"--game", gid, "--pack", pack.getPath(), "--old", old,
            "--abi", "2059ca1e9d54", "--same-abis", "4fbeb79f5ab7 228b73bd10f6",
            "--inputs", p.shaderInputs,
            "--work", root.getPath(),
            "--romfs", DumpCheck.versionPath(dump, version, "romfs"),
            "--main", DumpCheck.versionPath(dump, version, "exefs/main"),
            "--n", Integer.toString(n), "--first", Integer.toString(first)},
        new File(root, "sample.log").getPath()); }
    finally { sampleEngine = null; }
    long secs = (System.currentTimeMillis() - t0) / 1000;
    // Exit 10 means differences, 12 and 130 both mean stopped, and any code other than 0 is logged
    // as not kept.
    String verdict = switch (rc) {
      case 0 -> "accepted";
      case 10 -> "differences, not accepted";
      case 12, 130 -> "stopped, no verdict";
      default -> "not kept";
    };
    android.util.Log.i(TAG, "shader_sample.py: exit " + rc + " in "
        + secs + " s (" + verdict + ")");
    // Copies the tool's last "sampled keep: " line from sample.log into logcat.
    String kept = LayerPending.lastLineWith(new File(root, "sample.log"), "sampled keep: ");
    if (kept != null) android.util.Log.i(TAG, kept);
    // Only a result written by this run counts.
    File result = ShaderLibs.sampleResultFile(pack, "35ab6d63d120");
    // A two-second margin allows for coarse file times: a result modified at t0 − 1500 ms counts,
    // while one at t0 − 3000 ms from an earlier run does not, and the tree stays.
    if (result.isFile() && result.lastModified() >= t0 - 2000) {
      // The .building marker and the logs go with the tree; the worker's later marker.delete()
      // then finds nothing.
      deleteTree(root);
    }
  }

  /**
   * Depth first, children before their directory, because File.delete removes only empty
   * directories; listFiles returns null for a plain file, which ends the recursion. Failed deletes
   * are ignored.
   */
  private static void deleteTree(File dir) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) deleteTree(child);
    }
    dir.delete();
  }

}
