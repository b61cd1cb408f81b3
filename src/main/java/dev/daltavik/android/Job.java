/*
 * Keeps one game's conversion job as a JSON object in memory: create or adopt builds it, read or
 * of loads it, and save writes it back to work/ondevice/job.json. Every change goes through the
 * synchronized methods, which edit the shared jobJson and a per-step object under "steps" holding
 * state, done, total, stage and timestamps. The progress and status methods read those step
 * objects to build display text, an overall fraction and a shader ETA. Some calls must follow an
 * order: state(...) clears the pause and failure details, so reasonDetail, fail's details and
 * failApk must be set after it.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One game being prepared; persisted as JSON in job.json under the work folder.
 *
 *  format     2
 *  title_id   the game's ID
 *  name       the game's name, for display only
 *  version    the game's version
 *  dump       the game's dump folder
 *  work       the conversion's work folder
 *  apk        the tool versions of this app; when they change the shaders are
 *             translated again
 *  state      pending | running | paused | done | failed
 *  step       the step being worked on
 *  steps      {name: {state, done, total, stage, ...}}, what each step has done
 *  reason     why it stopped (thermal, battery, user, ...)
 *  error      the error text of a failed conversion
 *  reason_detail, go_on  the detail of a pause, and whether it may go on
 *  error_detail, fix  the failure's detail text and the repair offered
 *  fail_apk   the app install the failure was seen with
 *  pack       the game's pack
 *  own_pack   whether the pack folder was new when the job began
 *  shader_cache  where the shader library is, when not in the work folder
 *  adopted, redo_code  the pack an adopted job came from, and whether its code is redone
 *  shaders_missing  two numbers about missing shaders
 *  try_anyway   the user wants to go on despite an untested game
 *  code_only    only the code is rewritten, no shaders come into play
 *  code_modules the code modules to rewrite */
final class Job {

  /** Indexes into STEPS. */
  static final int FIRST_CHAIN_STEP = 3;
  /**
   * FORMAT is also the job.json format number that read checks and create writes; as a step index
   * it names "split", and resetChainSteps uses it that way.
   */
  static final int REWRITE = 1, FORMAT = 2, SHADERS = 3, PACK = 4;

  /**
   * Order matters: the index constants, WEIGHT and USES all line up with these positions, and
   * next() walks them in this order.
   */
  static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};

  // Step weights for the overall progress.
  private static final int[] WEIGHT = {1, 5, 12, 78, 4};

  /** Step dependencies, handed to Outputs.redo. */
  private static final int[][] USES = {null, {4}, null, {4}, null};

  /** The first sample of the shader translation rate, for the ETA: a time and a
   * done count, -1 when unset. */
  private long rateT0;
  /**
   * rateT0 and rateD0 are not saved to JSON, so a job loaded by read or of starts with no sample
   * and shows no ETA until the rate has been measured again.
   */
  private long rateD0 = -1;

  /**
   * Always fileOf(work) for created jobs; save writes here and dir() is its parent, the folder for
   * lib, logs and step outputs.
   */
  final File file;
  private JSONObject jobJson;

  public static Job create(DumpCheck.Result result, File pack) throws JSONException {
    return create(result, pack, false);
  }

  /**
   * Called by stepProgress for the shader step only; d1 and t1 are the reported done and total
   * counts.
   */
  private long shadersEta(long d1, long t1, String stage) {
    // Outside the "translate" stage, or with no total, the sample is dropped so that a later
    // translate stage measures its own rate.
    if (!"translate".equals(stage) || t1 <= 0) {
      rateD0 = -1;
      return -1;
    }
    long now = System.nanoTime();
    // No earlier sample, or the count went back: start the clock over.
    if (rateD0 < 0 || d1 < rateD0) {
      rateT0 = now;
      rateD0 = d1;
      return -1;
    }
    long dd = d1 - rateD0, dt = now - rateT0;
    // At least 32 shaders and 15 s since the first sample are needed before the rate is trusted;
    // until then the ETA stays -1.
    if (dd < 32 || dt < 15_000_000_000L) return -1;
    // Seconds elapsed times shaders left divided by shaders done since the sample. Example: sample
    // at 100 done, 20 s later 500 of 2100 done: 20 × 1600 / 400 = 80 s.
    return Math.max(0, Math.round(dt / 1e9 * (t1 - d1) / dd));
  }

  /** A step's name for display. */
  public static String stepText(int index) {
    // index follows STEPS; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    return new String[]{Tx.s(R.string.prepare_step_checking_the_dump),
        Tx.s(R.string.prepare_step_rewriting_the_game_s_code), Tx.s(R.string.prepare_step_finding_the_shaders),
        Tx.s(R.string.prepare_step_translating_shaders), Tx.s(R.string.prepare_step_finishing_the_pack)}[index];
  }

  /** Why a conversion stopped, in words. */
  public static String reasonText(String reason) {
    // reason is the "reason" field, e.g. "apk" as set by resetChainSteps; an unknown reason is
    // shown as it stands.
    switch (reason) {
      case "thermal":
        return "the phone reports it is too hot: it goes on when it has cooled";
      case "timeout":
        return "Android's daily limit for background work: open the app and tap Resume";
      case "battery":
        return "battery below 20 %: plug in the charger to go on";
      case "apk":
        return "the app was updated with other shader tools: the shaders are translated again";
      case "user":
        return "by you";
      case "refused":
        return "Android did not let it start in the background: open the app and tap Resume";
      default:
        return reason.isEmpty() ? "stopped" : reason;
    }
  }

  /** The job saved in file; an IOException when it cannot be read or has another format. */
  public static Job read(File file) throws IOException {
    try {
      JSONObject jobJson = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      // A missing "format" reads as 0, so files without it are rejected as well.
      if (jobJson.optInt("format") != FORMAT) throw new IOException(file + ": job format " + jobJson.optInt("format") + ", this app writes " + FORMAT);
      return new Job(file, jobJson);
    } catch (JSONException error) { throw new IOException(file + ": " + error.getMessage()); }
  }

  /** A fresh job for a new conversion, its file under the work folder. */
  public static Job create(DumpCheck.Result result, File pack, boolean codeOnly) throws JSONException {
    // The name falls back to the title id when no Profile is known for it.
    JSONObject jobJson = new JSONObject().put("format", FORMAT).put("title_id", result.titleId)
        .put("name", Profile.of(result.titleId) != null ? Profile.of(result.titleId).name : result.titleId)
        .put("version", result.version).put("dump", result.dump.getPath())
        .put("work", result.work.getPath()).put("apk", apk())
        .put("state", "pending").put("reason", "").put("error", "")
        .put("step", STEPS[0]).put("created", System.currentTimeMillis())
        .put("try_anyway", result.untested);
    jobJson.put("pack", pack.getPath());
    jobJson.put("own_pack", isNew(pack));
    JSONObject steps = new JSONObject();
    for (String name : STEPS)
      steps.put(name, new JSONObject().put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
    jobJson.put("steps", steps);
    // The job exists only in memory here; nothing reaches disk until save is called.
    Job job = new Job(fileOf(result.work), jobJson);
    // Code-only also marks the split and shader steps done, so they are skipped from the start.
    if (codeOnly) job.codeOnly(true);
    return job;
  }

  /** A job for an existing pack, whose steps count as done unless they are redone.
   *
   *  redoCode     the code is rewritten again
   *  redoShaders  the shaders are found and translated again; otherwise the
   *               pack's own shaders are used */
  public static Job adopt(DumpCheck.Result result, File pack, boolean redoCode, boolean redoShaders) throws JSONException {
    // create already recorded the pack and whether it was new; ownsPack still returns false
    // because "adopted" is set below.
    Job job = create(result, pack);
    boolean finished = !redoCode && !redoShaders; // nothing redone: the pack is taken as it is
    job.jobJson.put("pack", pack.getPath());
    // identify always counts as done; rewrite when the code is kept; split and shaders when the
    // shaders are kept; every step, pack included, only when nothing is redone. Example: redoCode
    // true, redoShaders false leaves rewrite and pack pending.
    for (String name : STEPS)
      if (finished || name.equals(STEPS[0]) || !redoCode && name.equals(STEPS[1])
          || !redoShaders && (name.equals(STEPS[2]) || name.equals(STEPS[3])))
        job.stepState(name, "done");
    // Kept shaders are read from the pack's own shaders folder instead of the work folder's lib.
    if (!redoShaders && !finished)
      job.jobJson.put("shader_cache", new File(pack, "shaders").getPath());
    // A pack without a shader library is converted code-only.
    if (!redoShaders && !finished && Pack.libraryOf(pack) == null) job.codeOnly(true);
    if (finished) job.jobJson.put("state", "done");
    job.jobJson.put("adopted", pack.getPath());
    // redoesCode reads this back; jobs that were never adopted default to true.
    job.jobJson.put("redo_code", redoCode);
    return job;
  }

  /** The tool versions this app converts with, recorded with a job. */
  public static JSONObject apk() {
    try {
      // apkChanged compares only engine and the three chain/source entries, so a new version_code
      // alone does not make the shaders translate again.
      return new JSONObject().put("engine", "native").put("dmsh_chain", "c87c663335cf")
          .put("dmsh_vk_chain", "35ab6d63d120")
          .put("xlate_source", "7316b83422981976")
          .put("version_code", 42);
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  private Job(File file, JSONObject jobJson) {
    this.file = file;
    this.jobJson = jobJson;
  }

  /** Where the job is saved for a work folder. */
  public static File fileOf(File work) { return new File(new File(work, "ondevice"), "job.json"); }

  /** The folder the job file is in. */
  public File dir() { return file.getParentFile(); }

  /** Whether the job failed asking for an app update while the given app install was in place. */
  public synchronized boolean brokenApk(long apk) {
    // apk is meant to be the value from installed(context), compared with the install time failApk
    // recorded.
    return "failed".equals(state()) && "update".equals(fix()) && jobJson.optLong("fail_apk", -1) == apk;
  }

  /**
   * The result folder is chosen by Outputs from the job folder, the app's no-backup folder and the
   * title id.
   */
  public synchronized File results(android.content.Context context) { return Outputs.results(dir(), context.getNoBackupFilesDir(), titleId()); }

  public synchronized void deleteResults(Context context) {
    // Every folder Outputs lists for this job is removed, whether it lies in the job folder or in
    // the no-backup folder.
    for (File folder : Outputs.resultFolders(dir(), context.getNoBackupFilesDir(), titleId())) deleteTree(folder);
  }

  /** Where the split scan keeps its files, per title id, outside the work folder. */
  public synchronized File splitScan(android.content.Context context) { return new File(context.getNoBackupFilesDir(), "split.scan/" + titleId()); }

  /** The library folder, the work folder's own unless set otherwise. */
  public synchronized File shaderCache() {
    String cache = jobJson.optString("shader_cache", "");
    // With no "shader_cache" the library sits at work/ondevice/lib; resetChainSteps and
    // dropMissing remove the field to return to that default.
    return cache.isEmpty() ? new File(dir(), "lib") : new File(cache);
  }

  public synchronized String titleId() { return jobJson.optString("title_id"); }
  public synchronized String name() { return jobJson.optString("name"); }
  public synchronized long version() { return jobJson.optLong("version"); }
  public synchronized File dump() { return new File(jobJson.optString("dump")); }
  public synchronized File work() { return new File(jobJson.optString("work")); }
  public synchronized File pack() { return new File(jobJson.optString("pack")); }

  public synchronized void pack(File pack) {
    try {
      // Must be called before the new folder is filled, since own_pack records whether it is
      // missing or empty right now.
      jobJson.put("own_pack", isNew(pack));
      jobJson.put("pack", pack.getPath());
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized List<String> codeModules() {
    JSONArray modules = jobJson.optJSONArray("code_modules");
    List<String> result = new ArrayList<>();
    // Empty entries are skipped, and an absent or all-empty list falls back to ["main"], so
    // callers always get at least one module.
    if (modules != null)
      for (int module = 0; module < modules.length(); module++)
        if (!modules.optString(module).isEmpty()) result.add(modules.optString(module));
    if (result.isEmpty()) result.add("main");
    return result;
  }

  public synchronized void codeModules(List<String> modules) {
    // Stored as given; empty names are filtered only when read back.
    try { jobJson.put("code_modules", new JSONArray(modules)); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized boolean codeOnly() { return jobJson.optBoolean("code_only"); }

  /** Whether the pack was new when the job began and the job was not adopted. */
  public synchronized boolean ownsPack() { return jobJson.optBoolean("own_pack", false) && adopted().isEmpty(); }

  /** Marks the job code-only; the split and shader steps then count as done. */
  public synchronized void codeOnly(boolean codeOnly) {
    try {
      jobJson.put("code_only", codeOnly);
      // Passing false clears the flag only; the split and shader steps stay done.
      if (codeOnly) for (String name : new String[]{STEPS[2], STEPS[3]}) stepState(name, "done");
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  /** Whether the tool versions recorded with the job differ from this app's. */
  public synchronized boolean apkChanged() {
    // Example: a code-only job converted with other tool versions still reports false.
    if (codeOnly()) return false; // a code-only conversion involves no shader tools
    JSONObject apk = jobJson.optJSONObject("apk"), now = apk();
    if (apk == null) return true; // no versions recorded
    // version_code is left out of the comparison on purpose of this list, so only these four
    // values decide.
    for (String name : new String[]{"engine", "dmsh_chain", "dmsh_vk_chain", "xlate_source"})
      if (!now.optString(name).equals(apk.optString(name))) return true;
    return false;
  }

  public synchronized String state() { return jobJson.optString("state"); }

  public synchronized void state(String state, String reason, String error) {
    try {
      // null reason or error is stored as "", so reason() and error() never return null.
      jobJson.put("state", state).put("reason", reason == null ? "" : reason).put("error", error == null ? "" : error);
      // Every state change drops the pause and failure details; callers add new details after this
      // call.
      jobJson.remove("reason_detail");
      jobJson.remove("go_on");
      jobJson.remove("error_detail");
      jobJson.remove("fix");
      jobJson.remove("fail_apk");
    } catch (JSONException error2) { throw new IllegalStateException(error2); }
  }

  /** The shader step's last ETA in seconds while running, else -1. */
  public synchronized long shadersEta() { return "running".equals(state()) ? step(STEPS[SHADERS]).optLong("eta", -1) : -1; }

  /** How long the running job has not shown a sign of life, or "" when unknown. */
  public synchronized String quietText() {
    if (!"running".equals(state())) return "";
    // "seen" is refreshed by stepProgress, stepNote and starting a step; the result is seconds
    // since then, handed to PrepareText.
    long seen = step(STEPS[current()]).optLong("seen");
    return seen <= 0 ? "" : PrepareText.quietText((System.currentTimeMillis() - seen) / 1000);
  }

  public synchronized String currentStep() { return jobJson.optString("step"); }
  public synchronized String reason() { return jobJson.optString("reason"); }
  /** The detail of a pause, "" when none. */
  public synchronized String reasonDetail() { return jobJson.optString("reason_detail"); }

  /**
   * goOn is what canGoOn reads back; call this after state("paused", ...), which would erase it.
   */
  public synchronized void reasonDetail(String detail, boolean goOn) {
    try { jobJson.put("reason_detail", detail).put("go_on", goOn); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized String error() { return jobJson.optString("error"); }
  /** Text to copy when reporting a problem: the failure and where the job's files are. */
  public synchronized String errorDetail() {
    // The failure part appears only for a failed job; the location lines are always included.
    String error = "failed".equals(state()) ? PrepareText.failedDetail(error(),
        jobJson.optString("error_detail"), jobJson.has("fix")) : "";
    return (error.isEmpty() ? "" : error + "\n\n") + "Game: " + name() + " (" + titleId() + "), "
        + Profile.versionName(version()) + (tryAnyway() ? ", Try anyway" : "")
        + "\nDump: " + dump() + "\nPack: " + pack()
        + "\nWorking files: " + dir() + "\nLogs: " + new File(dir(), "logs");
  }

  /** A failure's text, detail, and the kind of repair offered. */
  public synchronized void fail(PrepareText.Failure error) {
    // state() wipes any earlier detail and fix, then this failure's own are stored.
    state("failed", null, error.text);
    try { jobJson.put("error_detail", error.detail).put("fix", error.fix); }
    catch (JSONException e) { throw new IllegalStateException(e); }
  }

  public synchronized void failApk(long apk) {
    // Must come after fail, since fail's call to state removes fail_apk.
    try { jobJson.put("fail_apk", apk); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }

  /** The kind of repair a failure offers, "retry" when none was recorded. */
  public synchronized String fix() { return jobJson.optString("fix", "retry"); }

  /** The app's last install or update time, -1 when unknown. */
  public static long installed(android.content.Context context) {
    // lastUpdateTime is in milliseconds; any failure of the lookup yields -1.
    try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime; }
    catch (Exception e) { return -1; }
  }

  /** Whether a paused job was marked as able to go on. */
  public synchronized boolean canGoOn() {
    return "paused".equals(state()) && jobJson.optBoolean("go_on", false);
  }

  /** Whether a stopped job's next step is one of the shader steps, which could be skipped. */
  public synchronized boolean canSkipShaders() {
    // Only a paused or failed job that is not code-only can offer to skip shaders.
    if (!codeOnly() && ("paused".equals(state()) || "failed".equals(state()))) {
      int resume = next();
      // resume is the first step not done, so this holds when the stop happened at split or
      // shaders.
      return resume >= 0 && (STEPS[resume].equals(STEPS[2]) || STEPS[resume].equals(STEPS[3]));
    }
    return false;
  }

  /** Resets the steps from the split (or, when its output is complete, from the
   * shaders) on, for new tool versions. */
  public synchronized void resetChainSteps() throws JSONException {
    // A code-only job has no shader steps to redo; only the recorded tool versions are brought up
    // to date.
    if (codeOnly()) { jobJson.put("apk", apk()); return; }
    // A complete split output is kept, so the reset starts at the shaders.
    int first = Outputs.complete(new File(dir(), STEPS[2])) ? SHADERS : FORMAT;
    // Steps before first keep their state, so identify and rewrite are never redone here.
    for (int s = first; s < STEPS.length; s++)
      jobJson.getJSONObject("steps").put(STEPS[s], new JSONObject()
          .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
    // The library returns to the work folder's lib, since an adopted pack's shaders came from the
    // old tools.
    jobJson.remove("shader_cache");
    jobJson.put("apk", apk());
    // A finished job becomes paused with reason "apk", which reasonText explains; pending, running
    // or failed jobs keep their state.
    if ("done".equals(state())) jobJson.put("state", "paused").put("reason", "apk");
  }

  /** Resets the done steps whose output is missing, and returns their names. */
  public synchronized List<String> dropMissing() {
    int length = STEPS.length;
    boolean[] done = new boolean[length], complete = new boolean[length];
    for (int s = 0; s < length; s++) {
      done[s] = "done".equals(stepState(STEPS[s]));
      // Only rewrite and shaders are checked on disk; the other steps are taken as complete.
      complete[s] = true;
    }
    complete[REWRITE] = Outputs.codeComplete(pack(), codeModules());
    // The string matches the dmsh_vk_chain value in apk(), so the two must change together.
    complete[SHADERS] = codeOnly() || Outputs.libraryComplete(shaderCache(), "35ab6d63d120");
    // USES gives rewrite and shaders each a link to step 4, the pack; Outputs.redo returns which
    // steps are to be reset.
    boolean[] redo = Outputs.redo(done, complete, USES);
    List<String> dropped = new ArrayList<>();
    for (int s = 0; s < length; s++) {
      try {
        if (redo[s]) {
          jobJson.getJSONObject("steps").put(STEPS[s], new JSONObject()
              .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
          // A reset shader step also returns the library to the work folder's lib.
          if (s == SHADERS) jobJson.remove("shader_cache");
          dropped.add(STEPS[s]);
        }
      } catch (JSONException error) { throw new IllegalStateException(error); }
    }
    return dropped;
  }

  public static void deleteTree(File folder) { Outputs.deleteTree(folder); }

  /**
   * While the shader step's stage is "keep", overall, detailText and shadersKept leave out its
   * counts.
   */
  public synchronized boolean keeping() { return "keep".equals(step(STEPS[SHADERS]).optString("stage")) && !"done".equals(stepState(STEPS[SHADERS])); }

  /** The ETA in words, "about N h M min left"; "" when unknown. */
  public static String etaText(long seconds) {
    if (seconds < 0) return "";
    if (seconds < 60) return Tx.s(R.string.prepare_under_a_minute_left);
    // Minutes round up. Example: 61 s gives 2 min; 3700 s gives 62 min, "about 1 h 02 min left".
    long minutes = (seconds + 59) / 60;
    if (minutes < 60) return "about " + minutes + " min left";
    return String.format(Locale.getDefault(), "about %d h %02d min left", minutes / 60, minutes % 60);
  }

  /** Whether a folder is missing or empty. */
  public static boolean isNew(File file) {
    // list() gives null for a path that is not a directory or cannot be read, so an existing file
    // counts as not new.
    String[] names = file.list();
    return !file.exists() || names != null && names.length == 0;
  }

  /** A step's note, unless progress was reported after it. */
  private String note(int index) {
    JSONObject node = step(STEPS[index]);
    String note = node.optString("note");
    // Example: note_at 1000 and progress_at 1500 hide the note; without later progress it stays
    // shown.
    return !note.isEmpty() && node.optLong("progress_at") > node.optLong("note_at") ? "" : note;
  }

  private static String capital(String text) {
    return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
  }

  public synchronized String json() { return jobJson.toString(); }

  /** A job from JSON text, or null when it does not parse. */
  public static Job of(File file, String jobJson) {
    // Unlike read, the format number is not checked here.
    try { return new Job(file, new JSONObject(jobJson)); } catch (JSONException ignored) { return null; }
  }

  /** Remembers the job file (or none) in the app's preferences. */
  public static void remember(Context context, File file) {
    // commit writes synchronously; a null file stores null for the "job" key.
    Prefs.open(context, "ondevice").edit().putString("job", file == null ? null : file.getPath()).commit();
  }

  public static File remembered(Context context) {
    String path = Prefs.open(context, "ondevice").getString("job", null);
    // Only the path is returned; the file may no longer exist.
    return path == null ? null : new File(path);
  }

  public synchronized int current() {
    // at is the step named in the "step" field, -1 when that name is not in STEPS.
    int at = Arrays.asList(STEPS).indexOf(jobJson.optString("step")),
        resume = next();
    // With every step done the last index, 4, is returned; otherwise the recorded step while it is
    // running, else the first step not done.
    return resume < 0 ? STEPS.length - 1 : at >= 0 && "running".equals(stepState(STEPS[at])) ? at : resume;
  }

  /** index of the first step not done, -1 when everything is done. */
  public synchronized int next() {
    // Steps missing from JSON read as pending, so they count as not done.
    for (int s = 0; s < STEPS.length; s++) if (!"done".equals(stepState(STEPS[s]))) return s;
    return -1;
  }

  /** Weighted progress over the steps, 0 to 1. */
  public synchronized double overall() {
    double done = 0, total = 0;
    for (int s = 0; s < STEPS.length; s++) {
      // Code-only jobs drop split and shaders, so the weights total 10 instead of 100.
      if (codeOnly() && (s == SHADERS || STEPS[s].equals(STEPS[2]))) continue;
      total += WEIGHT[s];
      JSONObject step = step(STEPS[s]);
      if ("done".equals(step.optString("state"))) done += WEIGHT[s];
      else if (step.optLong("total") > 0) {
        // A shader step in the "keep" stage adds nothing until it is done.
        if (s == SHADERS && keeping()) continue;
        // Example: identify, rewrite and split done, shaders 500 of 1000: (1 + 5 + 12 + 39) / 100
        // = 0.57.
        done += WEIGHT[s] * Math.min(1.0, (double) step.optLong("done") / step.optLong("total"));
      }
    }
    // total is never zero, since identify's weight is always counted.
    return done / total;
  }

  /** The current step in words, with its progress or note. */
  public synchronized String stepText() {
    int at = current();
    String note = note(at);
    // The shader step's text depends on its stage: library writing, checking, keeping or
    // translating counts.
    if (at == SHADERS) {
      String situation = step(STEPS[at]).optString("stage");
      if (note.isEmpty())
        return situation.equals("library") || situation.equals("done")
            ? "Writing the shader library"
            : situation.equals("check") ? "Checking the shader library"
            : keeping() ? PrepareText.keepText(stepDone(at), stepTotal(at)) : shadersStepText();
      // In the library, check and done stages the note replaces the step name; otherwise it is
      // added to it.
      return situation.equals("library") || situation.equals("check") || situation.equals("done")
          ? PrepareText.capital(note) : PrepareText.withNote(stepText(at), note, "");
    }
    if (at == REWRITE) {
      long done = stepDone(at), total = stepTotal(at);
      String situation = step(STEPS[at]).optString("stage"), risk = step(STEPS[at]).optString("note");
      String text = risk.isEmpty() ? stepText(at) + " (a few minutes)" : PrepareText.withNote(stepText(at), risk, "");
      // The percentage appears only in the "code" stage with a known total, capped at 100.
      return situation.equals("code") && total > 0 ? text + " (" + Math.min(100, done * 100 / total) + " %)" : text;
    }
    // Steps other than rewrite and shaders show their note, when present, in place of counts.
    if (!note.isEmpty()) return PrepareText.withNote(stepText(at), note, "");
    long done = stepDone(at), total = stepTotal(at);
    String situation = step(STEPS[at]).optString("stage"), risk = step(STEPS[at]).optString("note");
    return risk.isEmpty()
        ? PrepareText.stepCountText(stepText(at), STEPS[at].equals(STEPS[2]), done, total, situation)
        : PrepareText.withNote(stepText(at), risk,
            PrepareText.countText(STEPS[at].equals(STEPS[2]), done, total, situation));
  }

  public synchronized long stepDone(int index) { return step(STEPS[index]).optLong("done"); }

  /** A notice shown for a step until progress comes after it. */
  public synchronized void stepNote(String step, String note) {
    try {
      long now = System.currentTimeMillis();
      // Setting "seen" here also resets what quietText reports.
      step0(step).put("note", note).put("note_at", now).put("seen", now);
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized void stepProgress(String step, long done, long total, String stage) {
    try {
      long now = System.currentTimeMillis();
      // A null stage is stored as "", which shadersTotal, shadersKept and detailText read as not
      // started.
      JSONObject node = step0(step).put("done", done).put("total", total).put("stage", stage == null ? "" : stage)
          .put("progress_at", now).put("seen", now);
      // The ETA is stored with the step, so shadersEta() can read it later without new progress.
      if (step.equals(STEPS[SHADERS])) node.put("eta", shadersEta(done, total, stage));
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized long stepTotal(int index) { return step(STEPS[index]).optLong("total"); }
  public synchronized String stepState(String step) { return step(step).optString("state", "pending"); }
  public synchronized boolean tryAnyway() { return jobJson.optBoolean("try_anyway", false); }
  public synchronized void tryAnyway(boolean tryAnyway) {
    try { jobJson.put("try_anyway", tryAnyway); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized void stepState(String step, String state) {
    try {
      // step0 creates the step object when missing, so any name, even one outside STEPS, gets one.
      JSONObject node = step0(step).put("state", state);
      if (state.equals("running")) {
        // Only a step marked running becomes the job's current step; done or paused leave "step"
        // unchanged.
        jobJson.put("step", step);
        node.remove("note"); node.remove("note_at"); // a fresh attempt drops the last run's note
        node.put("seen", System.currentTimeMillis());
      }
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized long[] shadersMissing() {
    JSONArray missing = jobJson.optJSONArray("shaders_missing");
    // A job without the field reports two zeros.
    return missing == null ? new long[]{0, 0} : new long[]{missing.optLong(0), missing.optLong(1)};
  }

  public synchronized void shadersMissing(long first, long second) {
    try { jobJson.put("shaders_missing", new JSONArray().put(first).put(second)); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }

  public synchronized long shadersTotal() {
    long total = stepTotal(SHADERS);
    Profile profile = Profile.of(titleId());
    // Before the shader step reports a total above 1 or any stage, the Profile's expected count
    // stands in, 0 when there is no Profile.
    return total > 1 || !step(STEPS[SHADERS]).optString("stage").isEmpty()
        ? total : profile != null ? profile.shaderTotal : 0;
  }

  public synchronized String adopted() { return jobJson.optString("adopted", ""); }
  public synchronized boolean redoesCode() {
    // Jobs that were never adopted count as redoing their code.
    return jobJson.optBoolean("redo_code", !jobJson.has("adopted"));
  }
  public synchronized long created() { return jobJson.optLong("created"); }
  public synchronized long updated() { return jobJson.optLong("updated"); }

  /** Writes the job: to a temporary file, synced, then moved over the job file. */
  public synchronized void save() throws IOException {
    // The "updated" time goes into the same write, so updated() reflects the last save.
    try { jobJson.put("updated", System.currentTimeMillis()); }
    catch (JSONException error) { throw new IOException(error); }
    File parent = this.file.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot make " + parent);
    File temp = new File(parent, this.file.getName() + ".tmp");
    // Writing to a temporary file and syncing it before the move leaves the job file either in its
    // old or its new form if the process stops midway.
    try (FileOutputStream stream = new FileOutputStream(temp)) {
      stream.write(jobJson.toString(1).getBytes(StandardCharsets.UTF_8));
      stream.getFD().sync();
    } catch (JSONException error) { throw new IOException(error); }
    // REPLACE_EXISTING with ATOMIC_MOVE replaces the old job file in one step; the temporary file
    // is in the same folder.
    Files.move(temp.toPath(), this.file.toPath(),
        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  /** The overall progress as one line, with the shader counts while they are translated. */
  public synchronized String detailText() {
    // In the keep stage only the percentage is shown, with no shader counts.
    if (keeping()) return PrepareText.progressLine(Math.round(overall() * 100), false, 0, 0, "", 0);
    // Counts are live when the shader step has begun (a stage is set) but is not done.
    boolean live = !"done".equals(stepState(STEPS[SHADERS])) && !step(STEPS[SHADERS]).optString("stage").isEmpty();
    return PrepareText.progressLine(Math.round(overall() * 100), live, shadersDone(), shadersTotal(), etaText(shadersEta()), shadersKept());
  }

  /** Counts a start of the step and returns how many starts it has had. */
  public synchronized int start(String step) {
    try {
      JSONObject node = step0(step);
      // A missing counter starts at 0, so the first start returns 1.
      int starts = node.optInt("starts", 0) + 1;
      node.put("starts", starts);
      return starts;
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }
  public synchronized void ended(String step) {
    // Resetting to 0 lets the next start count from 1 again.
    try { step0(step).put("starts", 0); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }
  public synchronized void endedAll() { for (String step : STEPS) ended(step); }

  public synchronized String statusText(boolean step) {
    String state = state();
    // current() is zero-based, so the first step shows as "step 1 of 5".
    String where = "step " + (current() + 1) + " of " + STEPS.length;
    switch (state) {
      case "pending": return "Not started yet.";
      case "done": return codeOnly() ? PrepareText.READY_CODE_ONLY() : Tx.s(R.string.prepare_ready_to_play_2);
      case "paused":
        // The go-on hint is added only when step is true and the pause allows going on.
        return "Paused: " + reasonText(reason()) + ". " + stepText() + "."
            + (reasonDetail().isEmpty() ? "" : "\n" + capital(reasonDetail()) + ".")
            + (canGoOn() && step ? Tx.s(R.string.prepare_nif_the_phone_is_not) : "");
      case "failed": return PrepareText.failedText(stepText(current()), error(), jobJson.has("fix"));
      case "running":
        // step false treats a running state as an interruption, a job whose process is no longer
        // running it.
        return step ? stepText() + " (" + where + ")" + quietText() + "."
            : "Interrupted at " + stepText() + Tx.s(R.string.prepare_tap_resume_to_go_on);
      default: return state;
    }
  }

  public synchronized String shadersCountText() {
    String eta = etaText(shadersEta());
    return String.format(Locale.getDefault(), "%,d of %,d \u00b7 %,d left", shadersDone(), shadersTotal(), shadersLeft())
        + (eta.isEmpty() ? "" : " \u00b7 " + eta);
  }

  public synchronized String shadersStepText() {
    long done = shadersDone(), total = shadersTotal(), kept = shadersKept(), left = shadersLeft();
    String eta = etaText(shadersEta());
    // A zero total with kept shaders, or a done step, means nothing had to be translated.
    if (total == 0 && (kept > 0 || "done".equals(stepState(STEPS[SHADERS]))))
      return Tx.s(R.string.prepare_shaders_up_to_date_nothing_3);
    if (kept > 0) {
      // total here counts only the new shaders, since kept is the Profile's total minus this
      // step's total.
      String text = String.format(Locale.getDefault(), "Translating %,d new shaders (the other %,d are reused)", total, kept);
      if (done > 0)
        text = text.concat(String.format(Locale.getDefault(), ": %,d of %,d \u00b7 %,d left", done, total, left));
      return !eta.isEmpty() ? text + " \u00b7 " + eta : text;
    }
    return stepText(SHADERS) + ": " + shadersCountText();
  }

  public synchronized long shadersDone() {
    // A done step reports its full total, whatever count was last stored.
    return "done".equals(stepState(STEPS[SHADERS])) ? shadersTotal()
        : stepDone(SHADERS);
  }

  public synchronized long shadersKept() {
    if (keeping()) return 0;
    Profile profile = Profile.of(titleId());
    // Example: Profile total 10000 and step total 2500 give 7500 kept; 0 while keeping or before a
    // stage is set.
    return profile == null || step(STEPS[SHADERS]).optString("stage").isEmpty()
        ? 0 : Math.max(0, profile.shaderTotal - stepTotal(SHADERS));
  }

  /**
   * Never negative, even when done exceeds total.
   */
  public synchronized long shadersLeft() { return Math.max(0, shadersTotal() - shadersDone()); }

  private JSONObject step(String step) {
    JSONObject steps = jobJson.optJSONObject("steps"), node = steps != null ? steps.optJSONObject(step) : null;
    // A missing step yields a detached empty object, so writes to it are lost; writers use step0.
    return node != null ? node : new JSONObject();
  }

  /** The step's object, created as pending when missing. */
  private JSONObject step0(String step) throws JSONException {
    JSONObject steps = jobJson.optJSONObject("steps");
    // The "steps" object is recreated when a loaded job lacks it, with steps filled in as pending
    // on demand.
    if (steps == null) jobJson.put("steps", steps = new JSONObject());
    JSONObject node = steps.optJSONObject(step);
    if (node == null)
      steps.put(step, node = new JSONObject()
          .put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
    return node;
  }
}
