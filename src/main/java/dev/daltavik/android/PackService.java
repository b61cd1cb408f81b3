/*
 * The foreground "Prepare" service of the :pack process. START runs the job in the job.json it is
 * given on a worker thread, step by step (identify, rewrite, split, shaders, pack), each tool
 * through the engine PackEngine.create picks; PAUSE stops the running tool and leaves the job
 * paused by the user; GO_ON lets a job paused by the phone's state go on when the job allows it.
 * Clients bind with a Messenger: message 1 registers replyTo, 2 unregisters it, and every change
 * of the job is pushed to them as message 3 with {file, job, alive}. The worker follows each
 * tool's log for progress lines and its stop reason, pauses while the battery is low (PackPolicy),
 * holds the shared PackLock so no shader layer build runs alongside, and saves the job after every
 * change so that a client without a connection reads the same state from the file.
 */
package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs one game's prepare job: the packer's tools, one step after another. */
public final class PackService extends Service {
  static final String START = "dev.daltavik.android.pack.START";
  static final String PAUSE = "dev.daltavik.android.pack.PAUSE";
  static final String GO_ON = "dev.daltavik.android.pack.GO_ON";
  private static final String TAG = "nxpack";
  private static final String CHANNEL = "prepare";
  private static final int NOTE = 1442;
  /** A step started this often without ending was stopped by Android each time. */
  private static final int KILLED_AFTER = 3;
  /** How often the battery is looked at while a job runs or waits. */
  private static final long POLICY_MS = 30_000;
  /** "progress 3 10 library", "progress 0 2 rewrite main" and "progress: 2000/158000". */
  private static final Pattern PROGRESS = Pattern.compile("^progress:? (\\d+)[ /](\\d+)(?: (\\S+))?");

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));
  /** Registered clients; touched on the main thread only. */
  private final List<Messenger> clients = new ArrayList<>();
  private final Object waiting = new Object();
  private final Runnable watcher = this::watch;

  /** The job shown to clients, the running one while alive. */
  private volatile Job job;
  /** A worker runs the job; set and cleared on the main thread. */
  private volatile boolean alive;
  private Thread worker;
  /** The engine of the running tool, so PAUSE can interrupt it. */
  private volatile PackEngine engine;
  /** Why the job is being stopped ("user", "timeout"), null while it may run. */
  private volatile String stop;
  /** The running tool was stopped for the phone's state: the job waits, then goes on. */
  private volatile boolean held;
  /** GO_ON was asked for the present pause; it holds while the job runs on. */
  private volatile boolean goOn;
  private long pushedAt;
  private PowerManager.WakeLock wake;
  private ParcelFileDescriptor nup;

  @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    String from = intent == null ? null : intent.getStringExtra("from");
    if (START.equals(action) && intent.getStringExtra("job") != null) {
      start(new File(intent.getStringExtra("job")));
    } else if (PAUSE.equals(action)) {
      Log.i(TAG, "pause asked by " + from);
      halt("user");
    } else if (GO_ON.equals(action)) {
      Job j = job;
      // Only a pause the job marked as one it may go on from is lifted.
      if (alive && j != null && j.canGoOn()) {
        Log.i(TAG, "go on asked by " + from);
        goOn = true;
        synchronized (waiting) { waiting.notifyAll(); }
      }
    }
    if (!alive) settle(startId);
    return START_NOT_STICKY;
  }

  /** The dataSync time limit ran out: the job stops as paused, to be resumed from the app. */
  @Override
  public void onTimeout(int startId, int fgsType) {
    halt("timeout");
    if (!alive) settle(startId);
  }

  private void settle(int startId) {
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
  }

  /** Stops the running tool; the worker records why and ends. */
  private void halt(String why) {
    if (!alive) return;
    stop = why;
    PackEngine e = engine;
    if (e != null) e.interrupt();
    synchronized (waiting) { waiting.notifyAll(); }
  }

  private boolean onMessage(Message m) {
    if (m.what == 1 && m.replyTo != null) {
      if (!clients.contains(m.replyTo)) clients.add(m.replyTo);
      send(m.replyTo);
      return true;
    }
    if (m.what == 2) {
      clients.remove(m.replyTo);
      return true;
    }
    return false;
  }

  /** Sends the job to every client, from any thread. */
  private void push() {
    main.post(() -> {
      for (Messenger client : new ArrayList<>(clients)) send(client);
      Job j = job;
      if (alive && j != null) {
        try { getSystemService(NotificationManager.class).notify(NOTE, note(j)); }
        catch (RuntimeException e) { Log.w(TAG, "notification: " + e); }
      }
    });
  }

  private void send(Messenger client) {
    Job j = job;
    if (j == null) return;
    Message m = Message.obtain(null, 3);
    Bundle data = new Bundle();
    data.putString("file", j.file.getPath());
    data.putString("job", j.json());
    data.putBoolean("alive", alive);
    m.setData(data);
    try { client.send(m); } catch (RemoteException gone) { clients.remove(client); }
  }

  private Notification note(Job j) {
    Notification.Builder b = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_banana_mono).setOnlyAlertOnce(true).setOngoing(true)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setContentTitle("Preparing " + j.name())
        .setContentText(j.statusText(true))
        .setProgress(1000, (int) Math.round(j.overall() * 1000), false);
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (open != null)
      b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
    return b.build();
  }

  /** Promotes the service; false when Android refuses it. */
  private boolean foreground(Job j) {
    try {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Preparing games", NotificationManager.IMPORTANCE_LOW));
      startForeground(NOTE, note(j), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      return true;
    } catch (RuntimeException e) {
      Log.w(TAG, "no foreground: " + e);
      return false;
    }
  }

  private void start(File file) {
    Job j;
    try { j = Job.read(file); } catch (IOException e) {
      Log.w(TAG, "cannot start: " + e.getMessage());
      return;
    }
    // Every START came through startForegroundService, so the service goes foreground each time.
    boolean foreground = foreground(alive ? job : j);
    if (alive) {
      if (!job.file.equals(file)) Log.w(TAG, "a job runs already, " + file + " waits");
      push();
      return;
    }
    if (!foreground) {
      // Written so that the card says why nothing runs.
      j.state("paused", "refused", null);
      try { j.save(); } catch (IOException e) { Log.w(TAG, "job " + file + ": " + e); }
      job = j;
      push();
      return;
    }
    job = j;
    stop = null;
    held = false;
    goOn = false;
    alive = true;
    Thread me = new Thread(() -> work(j), "nxpack-job");
    worker = me;
    me.start();
    main.removeCallbacks(watcher);
    main.postDelayed(watcher, POLICY_MS);
    push();
  }

  /** While a step runs: a low battery stops its tool, unless GO_ON was asked, and the worker waits before it goes on. */
  private void watch() {
    if (!alive) return;
    Job j = job;
    if (stop == null && !held && !goOn && j != null && policy(j) != null) {
      held = true;
      PackEngine e = engine;
      if (e != null) e.interrupt();
    }
    main.postDelayed(watcher, POLICY_MS);
  }

  private int battery() {
    BatteryManager bm = getSystemService(BatteryManager.class);
    return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
  }

  private boolean charging() {
    BatteryManager bm = getSystemService(BatteryManager.class);
    return bm != null && bm.isCharging();
  }

  /** Why the job may not run now, or null. An unknown battery level never pauses, as in LayerGuard. */
  private String policy(Job j) {
    int battery = battery();
    return battery < 0 ? null
        : PackPolicy.reason(battery, charging(), LayerWatch.thermal(this), j.titleId(), goOn);
  }

  private void work(Job j) {
    Thread me = Thread.currentThread();
    PowerManager pm = getSystemService(PowerManager.class);
    try {
      if (pm != null) {
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:prepare");
        wake.acquire(6 * 60 * 60 * 1000L); // the dataSync limit ends the job before this
      }
    } catch (RuntimeException e) { Log.w(TAG, "no wake lock: " + e); }
    boolean layer = PackLock.beginJob();
    try {
      if (j.apkChanged()) j.resetChainSteps();
      List<String> dropped = j.dropMissing();
      if (!dropped.isEmpty()) Log.i(TAG, "outputs missing, again: " + dropped);
      j.state("running", null, null);
      // The layer build sees the job through PackLock and yields.
      if (layer) {
        j.stepNote(Job.STEPS[j.current()], PackLock.WAITING);
        save(j);
        while (stop == null && !PackLock.awaitLayerEnd(1000)) Log.i(TAG, PackLock.WAITING);
      }
      save(j);
      for (int s; stop == null && (s = j.next()) >= 0; ) {
        if (!mayRun(j) || !step(j, s)) break;
      }
      if ("failed".equals(j.state())) {
        Log.i(TAG, "the job failed: " + j.error());
      } else if (j.next() < 0) {
        j.state("done", null, null);
        j.endedAll();
      } else if (stop != null) {
        j.state("paused", stop, null);
      }
      save(j);
    } catch (Exception e) {
      Log.e(TAG, "the job stopped", e);
      j.fail(PrepareText.crashed(Job.stepText(j.current()), e.toString()));
      try { j.save(); } catch (IOException again) { Log.w(TAG, "job not saved: " + again); }
    } finally {
      PackLock.endJob();
      if (wake != null && wake.isHeld()) wake.release();
      if (nup != null) {
        try { nup.close(); } catch (IOException ignored) { }
        nup = null;
      }
      main.post(() -> {
        if (worker != me) return;
        worker = null;
        alive = false;
        push();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      });
    }
  }

  /** Waits while the phone's state pauses the job; false when it is stopped meanwhile. */
  private boolean mayRun(Job j) throws IOException, InterruptedException {
    held = false;
    String why = policy(j);
    if (why == null) return true;
    int thermal = LayerWatch.thermal(this);
    j.state("paused", why, null);
    j.reasonDetail(PackPolicy.readings(battery(), charging(), thermal, LayerWatch.headroom(this)),
        PackPolicy.canOverride(j.titleId(), thermal));
    save(j);
    synchronized (waiting) {
      while (stop == null && !goOn && policy(j) != null) waiting.wait(POLICY_MS);
    }
    if (stop != null) return false;
    j.state("running", null, null);
    save(j);
    return true;
  }

  private void save(Job j) throws IOException {
    j.save();
    pushedAt = System.currentTimeMillis();
    push();
  }

  /** Runs step s; true when it is done or waits for the phone, false when the job stops here. */
  private boolean step(Job j, int s) throws IOException {
    String name = Job.STEPS[s];
    int starts = j.start(name);
    if (starts > KILLED_AFTER) {
      j.ended(name);
      j.fail(PrepareText.killed(Job.stepText(s), starts - 1, "3"));
      save(j);
      return false;
    }
    j.stepState(name, "running");
    save(j);
    if (s == 0) return identify(j);
    File log = new File(new File(j.dir(), "logs"), name + ".log");
    log.getParentFile().mkdirs();
    PrepareText.StopReason reason = new PrepareText.StopReason();
    int rc = tool(j, s, log, reason);
    if (rc == 0) {
      j.stepState(name, "done");
      j.ended(name);
      save(j);
      return true;
    }
    j.ended(name);
    if (rc == PackEngine.INTERRUPTED && (stop != null || held)) {
      j.stepState(name, "paused");
      held = false;
      save(j);
      return stop == null;
    }
    PrepareText.Failure failure = PrepareText.toolStopped(Job.stepText(s), rc, reason.reason, log.getPath());
    j.fail(failure);
    if (PrepareText.FIX_UPDATE.equals(failure.fix)) j.failApk(Job.installed(this));
    save(j);
    return false;
  }

  /** The dump is still the one the job was made from. */
  private boolean identify(Job j) throws IOException {
    String missing = Profile.missing(j.titleId(), j.name());
    if (missing != null) {
      j.fail(PrepareText.notIncluded(missing));
      save(j);
      return false;
    }
    DumpCheck.Result r = DumpCheck.check(j.dump(), false, j.tryAnyway());
    String error = !r.ok() ? r.error : !j.titleId().equals(r.titleId) || j.version() != r.version
        ? j.dump() + " now holds " + r.titleId + " version " + r.version + ", not the game this job prepares" : null;
    if (error != null) {
      j.fail(new PrepareText.Failure(error, r.detail, PrepareText.FIX_RETRY));
      save(j);
      return false;
    }
    j.stepProgress(Job.STEPS[0], 1, 1, "");
    j.stepState(Job.STEPS[0], "done");
    j.ended(Job.STEPS[0]);
    save(j);
    return true;
  }

  /** Runs the tool of step s and follows its log; returns its exit code. */
  private int tool(Job j, int s, File log, PrepareText.StopReason reason) throws IOException {
    PackEngine eng = PackEngine.create(this);
    File dump = j.dump(), pack = j.pack(), cache = j.shaderCache(), split = new File(j.dir(), Job.STEPS[2]);
    long version = j.version();
    int jobs = PackPolicy.workers(CpuCores.shaderWorkers(), LayerWatch.thermal(this));
    eng.setenv("DM_GAME", j.titleId());
    eng.setenv("NX_PACK_VERSION", Long.toString(version));
    eng.setenv("NX_PACK_JOBS", Integer.toString(jobs));
    eng.setenv("TMPDIR", getCacheDir().getPath());
    eng.setenv("DM_PACKER_COMMIT", "15966b9a3fde");
    if (nup == null && Nup.picked(dump)) nup = PickedNup.descriptor(this, dump);
    eng.setenv("DM_NUP_FD", nup == null ? "" : nup.getFd() + ":" + dump.getAbsolutePath());
    String romfs = DumpCheck.versionPath(dump, version, "romfs");
    String main = DumpCheck.versionPath(dump, version, "exefs/main");
    String script;
    String[] args;
    File out = null;
    if (s == Job.REWRITE) {
      // The code goes to its own output set first, and into the pack only once complete.
      out = j.results(this);
      Outputs.begin(out);
      script = "scripts/pack_android.py";
      args = new String[]{"--code-only", "--game", j.titleId(),
          "--exefs", DumpCheck.versionPath(dump, version, "exefs"), "--out", out.getPath()};
    } else if (s == Job.FORMAT) {
      if (Outputs.complete(split)) return 0;
      out = split;
      Outputs.begin(out);
      script = "scripts/shader_split.py";
      args = new String[]{"--scan", j.splitScan(this).getPath(), new File(split, "shader_map.tsv").getPath(),
          "--romfs", romfs, "--main", main};
    } else if (s == Job.SHADERS) {
      eng.setenv("XLATE", "libdmsh_xlate.so");
      eng.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
      eng.setenv("DMSH_VK_XLATE_J", Integer.toString(jobs));
      eng.setenv("DMSH_VK_PROCS", Integer.toString(jobs));
      script = "scripts/vk_android_build.py";
      args = new String[]{"--game", j.titleId(), "--cache", cache.getPath(), "--split", split.getPath(),
          "--romfs", romfs, "--main", main};
    } else {
      script = "scripts/pack_android.py";
      args = j.codeOnly() ? new String[]{"--out", pack.getPath()}
          : new String[]{"--out", pack.getPath(), "--shader-cache", cache.getPath()};
    }
    pack.mkdirs();
    long[] at = {log.length()};
    int[] rc = {1};
    engine = eng;
    if (stop != null) {
      engine = null;
      return PackEngine.INTERRUPTED;
    }
    Thread run = new Thread(() -> rc[0] = eng.run(script, args, log.getPath()), "nxpack-tool");
    try {
      run.start();
      do {
        run.join(250);
        at[0] = follow(j, Job.STEPS[s], log, at[0], reason);
      } while (run.isAlive());
    } catch (InterruptedException e) {
      eng.interrupt();
      return PackEngine.INTERRUPTED;
    } finally {
      engine = null;
    }
    follow(j, Job.STEPS[s], log, at[0], reason);
    if (rc[0] == 0 && s == Job.REWRITE) {
      Outputs.finish(out);
      List<String> modules = Outputs.codeModules(out);
      j.codeModules(modules);
      for (String m : modules)
        for (String kind : new String[]{Outputs.CODE, Outputs.CODE_KEY})
          Files.copy(new File(out, m + kind).toPath(), new File(pack, m + kind).toPath(),
              StandardCopyOption.REPLACE_EXISTING);
    } else if (rc[0] == 0 && s == Job.FORMAT) {
      Outputs.finish(out);
    }
    return rc[0];
  }

  /** Reads the log's new whole lines from at on; returns where the next read starts. */
  private long follow(Job j, String step, File log, long at, PrepareText.StopReason reason) {
    long size = log.length();
    if (size <= at) return at;
    byte[] bytes = new byte[(int) Math.min(size - at, 1 << 20)];
    try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
      f.seek(at);
      f.readFully(bytes);
    } catch (IOException e) {
      return at;
    }
    int end = bytes.length;
    while (end > 0 && bytes[end - 1] != '\n') end--;
    if (end == 0) return at;
    for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
      line = line.trim();
      reason.line(line);
      long[] missing = PrepareText.missingShaders(line);
      if (missing != null) j.shadersMissing(missing[0], missing[1]);
      Matcher m = PROGRESS.matcher(line);
      if (m.find())
        j.stepProgress(step, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)),
            m.group(3) == null ? "" : m.group(3));
    }
    if (System.currentTimeMillis() - pushedAt >= 1000) {
      try { save(j); } catch (IOException e) { Log.w(TAG, "job not saved: " + e); }
    }
    return at + end;
  }
}
