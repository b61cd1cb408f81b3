/*
 * Builds a styled, multi-line status text once per tick from the items switched on in the game's
 * preferences, and Block rasterizes such text into a pixel buffer handed to a native overlay slot.
 * tick() raises a tick counter that paces the costlier reads: battery, thermal headroom and memory
 * refresh on ticks 1, 5, 9 and so on, while CPU caps and thermal status are read every tick.
 * Memory is read on one shared daemon thread, so the fields it writes are volatile. rows builds
 * the settings checkboxes that write the same preferences tick reads.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/** Stats shown over the running game: frame rate, frame time, throttle, GPU time, CPU caps, battery and memory. */
final class Overlay {
  /** A text block drawn into a bitmap and handed to a native overlay slot. */
  public static final class Block {
    /**
     * Native slot index passed to every overlaySet call from this block.
     */
    private final int slot;
    /**
     * Bitmap, canvas and pixels are replaced together only when the padded text no longer fits, so
     * all three always match in size.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private ByteBuffer pixels;
    private final TextView view;
    /**
     * True after a successful send; false makes the next host redraw even when the text is
     * unchanged.
     */
    private boolean sent;
    /**
     * Change key of the last text sent; null after null text was sent.
     */
    private String key;
    /**
     * Padding in pixels on the left, top and right; there is no bottom inset, so the output height
     * adds only inT.
     */
    private int inL;
    private int inT;
    private int inR;

    public Block(int slot, TextView view) {
      this.slot = slot;
      this.view = view;
      // A view with no parent gets wrap-content params; a view that already has params keeps them.
      if (view.getLayoutParams() == null) {
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

    /** Render the text into the slot's pixels; an empty measure clears the slot instead. */
    private boolean draw(CharSequence text) {
      view.setText(text);
      // UNSPECIFIED specs let the text take its natural size with no wrap width.
      view.measure(
          android.view.View.MeasureSpec.UNSPECIFIED,
          android.view.View.MeasureSpec.UNSPECIFIED);
      final int w = view.getMeasuredWidth();
      final int h = view.getMeasuredHeight();
      // Text with no size clears the slot with a null buffer, and that call's result becomes the
      // send result.
      if (w <= 0 || h <= 0) {
        return Native.overlaySet(slot, null, 0, 0, 0);
      }
      view.layout(0, 0, w, h);
      // Example: 200x40 text with insets 12, 6, 12 gives a 224x46 output.
      final int outW = w + inL + inR;
      final int outH = h + inT;
      // A new bitmap gets 32 px of width and 16 px of height slack and never shrinks, so 224x46
      // allocates 256x62 and small growth reuses it.
      if (bitmap == null || bitmap.getWidth() < outW || bitmap.getHeight() < outH) {
        bitmap = Bitmap.createBitmap(
            Math.max(outW + 32, bitmap != null ? bitmap.getWidth() : 0),
            Math.max(outH + 16, bitmap != null ? bitmap.getHeight() : 0),
            Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Sized to the whole bitmap, because copyPixelsToBuffer copies every row at full stride.
        pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
      }
      // Clears pixels left by a larger earlier text, since the bitmap can exceed outW x outH.
      bitmap.eraseColor(Color.TRANSPARENT);
      // apply the view's alpha to the whole text as one layer
      canvas.save();
      canvas.translate(inL, inT);
      // Layer bounds are in translated coordinates, so they cover just the text; alpha 0.5 gives
      // 128.
      final int layer = canvas.saveLayerAlpha(
          0,
          0,
          w,
          h,
          Math.round(255 * view.getAlpha()));
      view.draw(canvas);
      // The layer is restored before the translation save it was nested in.
      canvas.restoreToCount(layer);
      canvas.restore();
      // copyPixelsToBuffer writes from the current position and advances it, so without the rewind
      // the next frame would overflow.
      pixels.rewind();
      bitmap.copyPixelsToBuffer(pixels);
      // Only outW x outH is used, with the full row stride, so the reader skips the slack columns.
      return Native.overlaySet(slot, pixels, outW, outH, bitmap.getRowBytes());
    }

    /** @return true when the text is sent and the native overlay state is 1 */
    public boolean host(CharSequence text) {
      // A negative state sends nothing and clears sent, so text is redrawn once a game is back.
      int state = Native.overlayState();
      if (state < 0) {
        sent = false;
        return false; // no game to host onto; send nothing
      }
      // skip unchanged text unless the last send failed
      final String wanted = text == null ? null : key(text);
      // With unchanged text after a good send, the state read above decides the result.
      if (!sent || !Objects.equals(wanted, key)) {
        key = wanted;
        // Null text clears the slot instead of drawing.
        sent = text == null ? Native.overlaySet(slot, null, 0, 0, 0) : draw(text);
        // re-read the state after sending
        state = Native.overlayState();
      }
      return sent && state == 1;
    }

    /** Pad the drawn block (left, top, right) clear of the layer's curved corner. */
    public void inset(int left, int top, int right) {
      // Unchanged insets keep sent, so no redraw is forced.
      if (left == inL && top == inT && right == inR) {
        return;
      }
      inL = left;
      inT = top;
      inR = right;
      sent = false; // redraw with the padding on the next host
    }

  }

  /** Item key and label pairs for the settings rows. */
  static final String[][] ITEMS = {
      { "fps", Tx.s(R.string.game_frame_rate_and_frame_time) },
      { "throttle", Tx.s(R.string.game_throttle_dot_green_yellow_red) },
      { "gpu", Tx.s(R.string.game_gpu_time_a_frame) },
      { "cpu", Tx.s(R.string.game_cpu_clock_caps) },
      { "battery", Tx.s(R.string.game_battery_temperature_and_level) },
      { "tag", Tx.s(R.string.game_build_tag) },
      { "memory", Tx.s(R.string.game_memory_the_game_s_and) }};

  /** Throttle dot colors: green, yellow, red. */
  private static final int[] DOT = { 0xFF4CAF50, 0xFFFFC107, 0xFFF44336 };

  /** The overlay checkbox and its per-item choices under a label row. */
  public static void rows(
      Context ctx,
      LinearLayout col,
      String labelKey,
      String settingsKey) {

    // labelKey is appended as given; null adds nothing.
    final CheckBox show = new CheckBox(ctx);
    show.setText(
        Tx.s(R.string.game_show_overlay) +
            (labelKey == null ? "" : labelKey));
    show.setChecked(Prefs.overlay(ctx, settingsKey));
    col.addView(show);

    final ArrayList<CheckBox> items = new ArrayList<>();
    // 24 dp in pixels, e.g. 66 at density 2.75.
    final int indent = Math.round(24 * ctx.getResources().getDisplayMetrics().density);
    for (String[] item : ITEMS) {
      final CheckBox cb = new CheckBox(ctx);
      cb.setText(item[1]);
      cb.setChecked(Prefs.overlayItem(ctx, item[0], settingsKey));
      // Items start disabled while the overlay is off; the listener below keeps them in step.
      cb.setEnabled(show.isChecked());
      // Each item writes its own preference at once, under its key and settingsKey.
      cb.setOnCheckedChangeListener((b, on) -> Prefs.overlayItem(ctx, item[0], settingsKey, on));
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(-2, -2);
      lp.leftMargin = indent;
      col.addView(cb, lp);
      items.add(cb);
    }
    // Set after the loop, so every item checkbox is in the list it toggles.
    show.setOnCheckedChangeListener(
        (b, on) -> {
          Prefs.overlay(ctx, settingsKey, on);
          for (CheckBox cb : items) {
            cb.setEnabled(on);
          }
        });
  }

  /** The overlay relabel choices. */
  public static String[] labelChoices() {
    return Tx.arr(R.array.arr_layer_label);
  }

  private final Context ctx;

  /**
   * Game id from Prefs; every item preference tick reads is keyed by it.
   */
  private final String game;

  /** From Native.fps: [0] frame rate, [1] generated frame rate, [2] frame time in ms, [3] LSFG state, [5] GPU time in ms. */
  private final float[] rate = new float[6];

  /** Reused for every memory read, which runs off the render thread. */
  private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

  /**
   * Bound once, so each refresh submits the same Runnable.
   */
  private final Runnable readMem = this::readMemory;

  private final PowerManager power;

  private final ActivityManager am;

  /** cpufreq policies, most cores first; null until the first read. */
  private List<Cluster> clusters;

  /** Throttle level 0..2 (green, yellow, red) for the dot; -1 unknown. */
  private int level = -1;

  /**
   * Counts tick calls; it is raised first, so the first tick is 1 and matches the checks for ticks
   * % 4 == 1.
   */
  private int ticks;

  /** Level last written to the log, so not every tick logs. */
  private int noted = -2;

  /** When the note above was taken, to log at most one change per 10 s. */
  private long notedAt;

  /**
   * Volatile because the memory thread writes it and tick reads it.
   */
  private volatile long memAvail;

  private volatile boolean memLow;

  private volatile long memTotal;

  /**
   * Battery percent 0..100; -1 unknown.
   */
  private int batLevel = -1;

  /**
   * Battery temperature in degrees Celsius.
   */
  private float batTemp = Float.NaN;

  private boolean charging;

  /** PowerManager thermal status; -1 unknown. */
  private int thermal = -1;

  /** Thermal headroom forecast; NaN until read. */
  private float headroom = Float.NaN;

  /** VmRSS of this process, read off-thread; -1 unknown. */
  private volatile long rss = -1;

  /**
   * Static, so all instances share one memory thread, created lazily under the class lock.
   */
  private static ExecutorService memThread;

  /**
   * Either service may come back null; the readers check before use.
   */
  public Overlay(Context ctx) {
    this.ctx = ctx;
    game = Prefs.gameOf(ctx);
    power =
        ctx.getSystemService(PowerManager.class);
    am =
        ctx.getSystemService(ActivityManager.class);
  }

  /** Change key for a text: the plain text plus the start and color of each foreground span. */
  public static String key(CharSequence text) {
    if (!(text instanceof Spanned)) {
      return text.toString();
    }
    // Only foreground spans enter the key, so size spans never force a redraw; "60 fps" with a
    // green span at 0 gives "60 fps", NUL, "0:-11751600".
    final StringBuilder k = new StringBuilder(text);
    final Spanned spanned = (Spanned) text;
    for (android.text.style.ForegroundColorSpan span :
        spanned.getSpans(
            0,
            text.length(),
            android.text.style.ForegroundColorSpan.class)) {
      k.append('\0')
          .append(spanned.getSpanStart(span))
          .append(':')
          .append(span.getForegroundColor());
    }
    return k.toString();
  }

  /** Refresh memory stats on a background thread, every fourth tick or until a first read succeeds. */
  private void askMemory() {
    // Until a first read sets memTotal, every tick queues a read.
    if (ticks % 4 != 1 && memTotal > 0) {
      return;
    }
    // The class lock guards the static executor across instances.
    synchronized (Overlay.class) {
      if (memThread == null) {
        memThread =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                r -> {
                  final Thread t = new Thread(r, "overlay-mem");
                  t.setDaemon(true);
                  return t;
                });
      }
    }
    memThread.execute(readMem);
  }

  /** Per-cluster caps as 'CPU cap/max' lines in GHz, or 'CPU cap ?' when none is readable. */
  private void caps(SpannableStringBuilder cpu) {
    // Only the first printed cap gets the "CPU " prefix, and " GHz" is added once after the last.
    int shown = 0;
    for (Cluster cc : clusters) {
      // Skips unreadable caps, where readLong gave -1.
      if (cc.capKHz <= 0) {
        continue;
      }
      // Example: cap 1804800 kHz of max 2841600 kHz prints "1.8/2.8"; two clusters give "CPU
      // 1.8/2.8", newline, "2.0/3.0 GHz".
      line(
          cpu,
          (shown++ == 0 ? "CPU " : "") +
              String.format(
                  Locale.ROOT,
                  "%.1f/%.1f",
                  (double) cc.capKHz / 1e6,
                  cc.maxKHz / 1e6));
    }
    if (shown == 0) {
      line(cpu, "CPU cap ?");
    } else {
      cpu.append(" GHz");
    }
  }

  /** cpufreq policies from sysfs; a policy without a readable max is left out. */
  private void findClusters() {
    // Assigned before the scan, so with no policies the list is empty and readCpu never scans
    // again.
    clusters = new ArrayList<>();
    final File[] policies =
        new File("/sys/devices/system/cpu/cpufreq").listFiles((d, n) -> n.startsWith("policy"));
    // listFiles returns null when the folder is missing or unreadable.
    if (policies == null) {
      return;
    }
    for (File p : policies) {
      final Cluster cluster = new Cluster();
      cluster.dir = p.getPath();
      cluster.maxKHz = readLong(new File(p, "cpuinfo_max_freq"));
      try {
        // Core count is the number of whitespace-separated entries, e.g. "4 5 6" gives 3; a read
        // failure counts 1.
        cluster.cores =
            new String(
                java.nio.file.Files.readAllBytes(
                    new File(p, "related_cpus").toPath()),
                java.nio.charset.StandardCharsets.US_ASCII)
                .trim()
                .split("\\s+")
                .length;
      } catch (java.io.IOException | RuntimeException e) {
        cluster.cores = 1;
      }
      if (cluster.maxKHz > 0) {
        clusters.add(cluster);
      }
    }
    // most cores first, then by lower max clock
    clusters.sort(
        (a, b) ->
            a.cores != b.cores
                ? Integer.compare(b.cores, a.cores)
                : Long.compare(a.maxKHz, b.maxKHz));
  }

  /** Append a line, starting a new one unless the text is still empty. */
  private static void line(SpannableStringBuilder b, String s) {
    b.append(b.length() > 0 ? "\n" : "").append(s);
  }

  /** The first cluster's cap as a fraction of its max clock; NaN when unreadable. */
  private float mainCap() {
    if (clusters == null || clusters.isEmpty()) {
      return Float.NaN;
    }
    final Cluster main = clusters.get(0);
    // The first cluster has the most cores; cap 1804800 of max 2841600 gives about 0.635.
    return main.capKHz > 0 ? main.capKHz / (float) main.maxKHz : Float.NaN;
  }

  /** Map the gathered signals onto the throttle dot, -1 when none of them is known. */
  private int level() {
    final float cap = mainCap();
    // -1 only when all three signals are unknown.
    if (thermal < 0 && Float.isNaN(headroom) && Float.isNaN(cap)) {
      return -1;
    }
    // Comparisons with NaN are false, so an unknown signal never raises the level; a cap of 0.635
    // alone gives red.
    if (thermal >= 2 || headroom >= 1 || cap < 0.65f) {
      return 2;
    }
    return thermal >= 1 || headroom >= 0.85f || cap < 0.85f ? 1 : 0;
  }

  /** Traces where the dot actually changed; tuning stays verifiable from the log afterwards. */
  private void note() {
    final long now = android.os.SystemClock.elapsedRealtime();
    // noted starts at -2 and notedAt at 0, so the first tick always logs, even an unknown level; a
    // change within 10 s waits for a later tick.
    if (level != noted && now - notedAt >= 10_000) {
      noted = level;
      notedAt = now;
      final StringBuilder caps = new StringBuilder();
      if (clusters != null) {
        for (Cluster c : clusters) {
          // Caps and max clocks in MHz by integer division; unreadable caps print as 0.
          caps.append(' ').append(c.capKHz / 1000).append('/').append(c.maxKHz / 1000);
        }
      }
      Native.note(
          String.format(
              Locale.ROOT,
              "[overlay] throttle %s: thermal status %d, headroom %.2f, CPU caps (MHz)%s",
              level < 0 ? "unknown" : new String[] { "green", "yellow", "red" }[level],
              thermal,
              headroom,
              caps.length() > 0 ? caps : " unreadable"));
    }
  }

  /** Sticky battery broadcast, read every fourth tick or until a level is known. */
  private void readBattery() {
    if (ticks % 4 != 1 && batLevel >= 0) {
      return;
    }
    // With a null receiver this returns the current sticky battery intent without registering
    // anything.
    final Intent i =
        ctx.registerReceiver(
            null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (i == null) {
      return;
    }
    final int lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    final int scl = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    final int temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
    final int st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    // Level scaled to a percent, e.g. 87 of 100 gives 87; a missing level or zero scale gives -1.
    batLevel = lvl >= 0 && scl > 0 ? lvl * 100 / scl : -1;
    // The extra is in tenths of a degree, e.g. 312 gives 31.2.
    batTemp = temp != Integer.MIN_VALUE ? temp / 10f : Float.NaN;
    // Counts as charging when full or plugged in, not only while charging.
    charging =
        st == BatteryManager.BATTERY_STATUS_CHARGING
            || st == BatteryManager.BATTERY_STATUS_FULL
            || i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }

  /** Current clock cap of each cluster. */
  private void readCpu() {
    if (clusters == null) {
      findClusters();
    }
    // An unreadable cap becomes -1, which caps skips and mainCap reads as unknown.
    for (Cluster cc : clusters) {
      cc.capKHz = readLong(new File(cc.dir, "scaling_max_freq"));
    }
  }

  /**
   * -1 for a missing, unreadable or non-numeric file.
   */
  private static long readLong(File f) {
    try {
      return Long.parseLong(
          new String(
              java.nio.file.Files.readAllBytes(f.toPath()),
              java.nio.charset.StandardCharsets.US_ASCII)
              .trim());
    } catch (java.io.IOException | RuntimeException e) {
      return -1;
    }
  }

  /**
   * Runs on the memory thread; rss falls back to -1 when the status read or parse fails.
   */
  private void readMemory() {
    try {
      rss =
          MemText.vmRss(
              new String(
                  java.nio.file.Files.readAllBytes(
                      new File("/proc/self/status").toPath()),
                  java.nio.charset.StandardCharsets.US_ASCII));
    } catch (java.io.IOException | RuntimeException e) {
      rss = -1;
    }
    if (am == null) {
      return;
    }
    // Only the memory thread fills memInfo, since the executor is single-threaded.
    am.getMemoryInfo(memInfo);
    memAvail = memInfo.availMem;
    memLow = memInfo.lowMemory;
    memTotal = memInfo.totalMem;
  }

  /** Read the thermal status each tick and refresh the headroom forecast every fourth tick. */
  private void readThermal() {
    // level() treats status 1 as yellow and 2 or above as red.
    thermal = power != null ? power.getCurrentThermalStatus() : -1;
    if (power != null && ticks % 4 == 1) {
      // Forecast for 10 seconds ahead; 0.85 and above is yellow, 1 and above red.
      headroom = power.getThermalHeadroom(10);
    }
  }

  /** One frame of text per the chosen items, or null with everything off. */
  public CharSequence tick() {
    ticks++;
    // Preferences are read every tick, so a toggle shows on the next tick; the tag item is not
    // read here.
    final boolean fps = Prefs.overlayItem(ctx, "fps", game);
    final boolean throttle = Prefs.overlayItem(ctx, "throttle", game);
    final boolean gpu = Prefs.overlayItem(ctx, "gpu", game);
    final boolean cpu = Prefs.overlayItem(ctx, "cpu", game);
    final boolean battery = Prefs.overlayItem(ctx, "battery", game);
    final boolean memory = Prefs.overlayItem(ctx, "memory", game);
    if (!fps && !throttle && !gpu && !cpu && !battery && !memory) {
      return null;
    }
    if (memory) {
      askMemory();
    }
    if (throttle || cpu) {
      readCpu();
    }
    if (throttle) {
      readThermal();
      level = level();
      note();
    }
    if (battery) {
      readBattery();
    }
    // Native.fps is called only when fps or gpu is shown.
    final boolean haveRate = (fps || gpu) && Native.fps(rate);

    final SpannableStringBuilder out = new SpannableStringBuilder();
    if (throttle) {
      // A filled circle at 1.3x size, colored by level and gray while unknown.
      out.append("\u25cf");
      out.setSpan(
          new ForegroundColorSpan(level >= 0 ? DOT[level] : Color.GRAY),
          out.length() - 1,
          out.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      out.setSpan(
          new RelativeSizeSpan(1.3f),
          out.length() - 1,
          out.length(),
          Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      if (fps) {
        out.append(" ");
      }
    }
    if (fps) {
      if (!haveRate) {
        out.append("-- fps");
      } else if (rate[3] == 1f || rate[3] == 2f) {
        out.append(String.format(Locale.ROOT, "%.0f\u2192%.0f fps", rate[0], rate[1]));
      } else {
        out.append(String.format(Locale.ROOT, "%.0f fps", rate[0]));
      }
    }
    if (fps && haveRate) {
      line(out, String.format(Locale.ROOT, "%.1f ms", rate[2]));
    }
    // These checks read rate[3] whether or not this tick's read succeeded, so they use whatever
    // rate holds.
    if (fps && (rate[3] == 1f || rate[3] == 2f)) {
      line(out, "LSFG");
    }
    if (fps && rate[3] < 0f) {
      line(out, "no LSFG");
    }
    if (gpu && haveRate && rate[5] >= 0f) {
      line(out, String.format(Locale.ROOT, "GPU %.1f ms", rate[5]));
    }
    if (cpu) {
      caps(out);
    }
    // Example line: "31°C 87% ⚡"; a missing temperature drops the first part.
    if (battery && batLevel >= 0) {
      line(
          out,
          (Float.isNaN(batTemp) ? "" : String.format(Locale.ROOT, "%.0f\u00b0C ", batTemp)) +
              batLevel +
              (charging ? "% \u26a1\ufe0e" : "%"));
    }
    // memTotal stays 0 until the first memory read succeeds, so no memory lines show before then.
    if (memory && memTotal > 0) {
      line(out, MemText.app(rss));
      line(out, MemText.system(memTotal, memAvail));
      if (memLow) {
        // The red span covers the last three characters, the word "low" after its space.
        out.append(" low");
        out.setSpan(
            new ForegroundColorSpan(DOT[2]),
            out.length() - 3,
            out.length(),
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
    }
    return out;
  }

  /** One cpufreq policy: its sysfs folder, core count, max clock and current cap. */
  public static final class Cluster {
    /**
     * Current cap from scaling_max_freq in kHz; -1 when unreadable.
     */
    long capKHz;
    int cores;
    long maxKHz;
    String dir;
  }

    /** The cpufreq policy filter (Nacp$$ExternalSyntheticLambda0 id 9). */
    static boolean isPolicyDir(File d, String n) {
        return n.startsWith("policy");
    }
}
