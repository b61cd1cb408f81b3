/*
 * The game screen, run in the app's ":game" process: one process plays one game. onCreate reads
 * the launch extras, opens the session record (ExitWatch) and the run log, loads the runtime
 * (Native.load) and builds the screen in code: the game's SurfaceView, the on-screen controls, the
 * side panel and the labels for pause, hint, statistics and the shader layer. The first surface
 * starts the game on the "nxgame" thread with the launch environment that the game's settings
 * give; when the runtime returns, the screen ends. Around it the activity drives the parts that
 * serve a running game: pads (PadOrder, PadMap, PadMotion, Rumble), audio focus and routes,
 * phone motion, the statistics overlay, the shader layer watch, the controller applet list and
 * the text box (CtrlScreen, TextInput), and an installed in-game theme (HokkaidoInGame). The
 * static handlers at its end are the bodies its dispatcher classes call.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The screen a game plays on, with its side panel and the services of a running game. */
public final class GameActivity extends Activity implements SurfaceHolder.Callback {
    /** Phases passed to {@link Native#lifecycle}: play, hold the game, end it. */
    static final int PHASE_RUN = 0;
    static final int PHASE_PAUSE = 1;
    static final int PHASE_QUIT = 2;

    /** Host key codes of the Switch buttons in PadMap.SWITCH order (A B X Y LS RS L R ZL ZR + - left up right down). */
    private static final int[] SWITCH_KEYS = {96, 97, 99, 100, 106, 107, 102, 103, 104, 105, 108, 109, 21, 19, 22, 20};
    /** The pad axes handed to the host, in this order. */
    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
    /** Run logs of a title kept besides the new one. */
    private static final int KEEP_LOGS = 10;

    /**
     * The game screen in front, if any. The game outlives a screen that is recreated, so a new
     * screen of the same process attaches to the running game instead of starting it again.
     */
    static volatile GameActivity current;
    /** Set once the runtime's start has been called in this process. */
    private static volatile boolean started;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> handles = new HashMap<>();
    private final Map<Integer, PadOrder.Pad> pads = new HashMap<>();
    private final AudioFocus audioFocus = new AudioFocus();
    private final PadMotion padMotion = new PadMotion();
    private final float[] axisValues = new float[AXES.length];
    /** The statistics tick, one object so that pausing the screen can take it off the queue. */
    private final Runnable tick = new GameActivity$$ExternalSyntheticLambda2(this, 0);

    String titleId;
    String name;
    String game;
    String pack;
    private boolean frontend;
    private boolean noPause;

    private FrameLayout root;
    private SurfaceView surface;
    private TouchControls touch;
    private SidePanel panel;
    private HokkaidoInGame.Menu menu;
    private TextView pausedLabel;
    private TextView hint;
    private TextView stats;
    private TextView layerLabel;
    private Overlay overlay;
    private Overlay.Block statsBlock;
    private Overlay.Block layerBlock;
    private Rumble rumble;
    private PadOrder padOrder;
    private PadMap padMap;
    private LayerWatch layerWatch;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    private AudioDeviceCallback routes;
    private InputManager.InputDeviceListener deviceListener;
    /** Keys of the pad combination that opens the panel, held now. */
    private final Set<Integer> held = new HashSet<>();
    private boolean userPaused;
    private boolean backgrounded;
    private boolean failed;

    // ------------------------------------------------------------------ statics used elsewhere ---

    /** True for an attached gamepad or joystick; a null or virtual device is none. */
    static boolean gamepadLike(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** The test app is the preview build: it alone reads diagnostic switches from env.txt. */
    static boolean testApp() {
        return "preview".equals(Prefs.buildKind());
    }

    /** The NAME=value lines of an env text; blank lines, comments and lines without a name are left out. */
    static List<String> envLines(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#") || l.indexOf('=') <= 0) continue;
            out.add(l);
        }
        return out;
    }

    // ------------------------------------------------------------------------------ lifecycle ---

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        titleId = in.getStringExtra("title_id");
        name = in.getStringExtra("name");
        game = in.getStringExtra("game");
        pack = in.getStringExtra("pack");
        frontend = in.getBooleanExtra("frontend", false);
        noPause = in.getBooleanExtra("no_pause", false);
        if (name == null || name.isEmpty()) name = titleId;
        // The session record is opened before anything can fail, so a crash here is explained.
        ExitWatch.game(this, titleId, name, true);
        GameReturn.remember(this, titleId, name, game, pack);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);
        PadFocus.watch(getWindow());
        try {
            Native.load(titleId);
        } catch (RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        openLog();

        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        touch = new TouchControls(this, Native.hasInput());
        touch.openSettings = new GameActivity$$ExternalSyntheticLambda2(this, 4);
        touch.onEditStart = new GameActivity$$ExternalSyntheticLambda2(this, 5);
        touch.onEditEnd = new GameActivity$$ExternalSyntheticLambda2(this, 6);
        touch.setMode(TouchControls.mode(this));
        touch.setGamepad(gamepadConnected());
        root.addView(touch, new FrameLayout.LayoutParams(-1, -1));

        stats = label(Gravity.TOP | Gravity.START);
        HokkaidoInGame.styleOverlay(stats);
        layerLabel = label(Gravity.TOP | Gravity.END);
        HokkaidoInGame.styleOverlay(layerLabel);
        overlay = new Overlay(this);
        // The blocks draw into the host's picture; the labels above stand in when it cannot.
        statsBlock = new Overlay.Block(0, new TextView(this));
        layerBlock = new Overlay.Block(1, new TextView(this));

        pausedLabel = new TextView(this);
        pausedLabel.setText(Tx.s(R.string.prepare_paused));
        pausedLabel.setTextSize(28);
        pausedLabel.setTextColor(0xFFFFFFFF);
        pausedLabel.setGravity(Gravity.CENTER);
        pausedLabel.setBackgroundColor(0x99000000);
        pausedLabel.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        pausedLabel.setOnClickListener(new GameActivity$$ExternalSyntheticLambda1(this, 0));
        HokkaidoInGame.stylePaused(pausedLabel);

        panel = new SidePanel(this);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        menu = HokkaidoInGame.menu(this, panel);
        if (menu != null) root.addView(menu.view(), new FrameLayout.LayoutParams(-1, -1));

        if (!Prefs.panelHinted(this)) {
            hint = label(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            hint.setText("Back, a swipe from the left edge or the pad's panel buttons open the game's panel");
            HokkaidoInGame.styleOverlay(hint);
            hint.setVisibility(View.VISIBLE);
            hint.setOnClickListener(new GameActivity$$ExternalSyntheticLambda1(this, 1));
            ui.postDelayed(new GameActivity$$ExternalSyntheticLambda4(this, hint, 0), 8000);
        }

        rumble = new Rumble(this);
        if (Prefs.rumble(this, titleId) && !rumble.start()) Native.note("rumble: the host takes no listener");
        padMap = PadMap.parse(Prefs.padMap(this, titleId), Prefs.xboxButtons(this, titleId));
        padOrder = new PadOrder(new PadOrder.Host() {
            @Override public int player(int id) { return Native.devicePlayer(id); }
            @Override public int add(PadOrder.Pad pad) { return addPad(pad); }
            @Override public int first(PadOrder.Pad pad) { return Native.deviceFirst(pad.id, vidPid(pad.id)); }
        }, Prefs.padFirst(this));

        audio = getSystemService(AudioManager.class);
        routes = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { Native.audioRouteChanged(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { Native.audioRouteChanged(); }
        };
        ui.post(new GpuGl$$ExternalSyntheticLambda0(this, 20, routes));
        deviceListener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { scanPads(); }
            @Override public void onInputDeviceRemoved(int id) { padRemoved(id); }
            @Override public void onInputDeviceChanged(int id) { }
        };
        getSystemService(InputManager.class).registerInputDeviceListener(deviceListener, ui);

        if (pack != null && Prefs.layerBuild(this, titleId)) {
            layerWatch = new LayerWatch(this, titleId, new File(pack, "shaders/layer"),
                    text -> ui.post(new GameActivity$$ExternalSyntheticLambda4(this, withText(layerLabel, text), 1)));
            layerWatch.start();
        }
        if (GameOrientation.fixedLandscape(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().density))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        root.post(new GpuGl$$ExternalSyntheticLambda0(this, 21, root));
        if (testApp() && "java".equals(envValue("DM_TEST_CRASH"))) ExitWatch.testCrash(ui);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        if (failed) return;
        CtrlScreen.screen(this);
        TextInput.screen(this);
        ui.post(new GameActivity$$ExternalSyntheticLambda2(this, 1));
        ui.post(new GameActivity$$ExternalSyntheticLambda2(this, 8));
        ui.post(new GameActivity$$ExternalSyntheticLambda2(this, 9));
        padMotion.resume();
        rumble.mute(false);
        Native.motionRotation(getWindowManager().getDefaultDisplay().getRotation());
        Native.motionSens(Prefs.motionFactor(this, titleId));
        if (!Native.motionStart()) Native.note("phone motion: no sensors");
        if (started) Native.lifecycle(userPaused ? PHASE_PAUSE : PHASE_RUN);
        // Coming back from the background may leave the game paused, as its setting says.
        if (backgrounded && !noPause && Prefs.pauseOnReturn(this, titleId)) pause();
        backgrounded = false;
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (failed) return;
        TextInput.gone(this);
        CtrlScreen.gone(this);
        padMotion.pause();
        rumble.mute(true);
        Native.motionStop();
        ui.removeCallbacks(tick);
        if (!isFinishing()) {
            backgrounded = true;
            if (started) Native.lifecycle(PHASE_PAUSE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) current = null;
        if (failed) return;
        getSystemService(InputManager.class).unregisterInputDeviceListener(deviceListener);
        if (routes != null) audio.unregisterAudioDeviceCallback(routes);
        if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        if (layerWatch != null) layerWatch.stop();
        padMotion.release();
        rumble.stopAll();
        // A finished screen ends its game; a screen recreated by the system leaves it running.
        if (isFinishing() && started) {
            ExitWatch.stopped();
            Native.lifecycle(PHASE_QUIT);
        }
    }

    @Override
    public void onBackPressed() {
        // An open controller applet takes Back first, then the panel, which Back opens and closes.
        if (failed) {
            finish();
            return;
        }
        if (CtrlScreen.back()) return;
        if (panel.isOpen()) panel.close();
        else panel.open();
    }

    // -------------------------------------------------------------------------------- surface ---

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Native.setSurface(holder.getSurface());
        if (started) return;
        started = true;
        new Thread(null, new GameActivity$$ExternalSyntheticLambda2(this, 2), "nxgame", 16 << 20).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Native.setSurface(null);
    }

    // ------------------------------------------------------------------------------- the game ---

    /** Runs on the "nxgame" thread until the runtime returns. */
    private void runGame() {
        List<String> env = launchEnv();
        List<String> argv = new ArrayList<>(Arrays.asList("nxlaunch", "--title", titleId,
                "--pack", String.valueOf(pack), "--game", String.valueOf(game)));
        for (String line : env) {
            argv.add("-e");
            argv.add(line);
        }
        List<String> fds = new ArrayList<>();
        if (game != null && Nup.picked(new File(game))) {
            try {
                ParcelFileDescriptor p = PickedNup.descriptor(this, new File(game));
                fds.add(p.detachFd() + ":" + new File(game).getAbsolutePath());
            } catch (IOException e) {
                Native.note("[RED] the picked game file cannot be opened: " + e.getMessage());
            }
        }
        // A game that paces its own frames takes its pace as the frame limit, in place of a cap.
        if (Prefs.limited(titleId)) {
            Native.fpsCapSet(0);
            Native.fpsLimitSet(Prefs.paceCap(this, titleId));
        } else Native.fpsCapSet(Prefs.fpsCap(this, titleId));
        Native.decoupleSet(Prefs.decouple(this, titleId));
        Native.hold60Set(Prefs.hold60(this, titleId));
        // Hidden layers off: the runtime skips the layers drawn over later.
        if (Prefs.skipLayersGame(titleId) && Prefs.skipLayers(this, titleId)) Native.prepareSkip();
        Lsfg.apply(this, titleId);
        if (Prefs.cheats(this, titleId)) for (String cheat : Prefs.cheatsOn(this, titleId)) Native.cheatSet(cheat, true);
        // The window the resolution preset picks, at the game's render scale and quality.
        Profile profile = Profile.of(titleId);
        Profile.Render r = Prefs.render(this, profile, titleId);
        Native.renderSet(r.pct, profile == null ? 0
                : Math.max(0, Arrays.asList(profile.renderOutputs()).indexOf(Prefs.startWindow(this, titleId))),
                r.quality ? 1 : 0);
        if (Prefs.pinThreads(this, titleId)) Native.note("threads pinned to " + Native.pinThreads() + " cores");
        saveReport(env);
        File data = getExternalFilesDir(null);
        int rc = Native.start(argv.toArray(new String[0]), fds.toArray(new String[0]),
                getFilesDir().getPath(), data == null ? getFilesDir().getPath() : data.getPath());
        Native.note("the game returned " + rc);
        ui.post(new GameActivity$$ExternalSyntheticLambda2(this, 3));
    }

    /**
     * The launch environment from the game's settings. The switches of env.txt (test app) and the
     * game's own "Extra environment" come last and win over the same names set by the advanced
     * rows, which they keep out.
     */
    List<String> launchEnv() {
        List<String> env = new ArrayList<>();
        Native.note(GpuDriver.env(this, titleId, env));
        env.addAll(LinkPlay.env(this, titleId));
        env.addAll(Users.env(this));
        String lang = GameLanguage.env(Prefs.gameLang(this, titleId), Locale.getDefault().toLanguageTag());
        if (lang != null) env.add(lang);
        File fonts = new File(getFilesDir(), "fonts");
        try {
            GameFonts.place(fonts, GameFonts.STANDARD, asset(GameFonts.ASSET));
            GameFonts.place(fonts, GameFonts.EXT, asset(GameFonts.EXT_ASSET));
            env.add(GameFonts.envLine(fonts));
        } catch (IOException e) {
            Native.note("fonts: " + e.getMessage());
        }
        GameUpscaler.env(this, titleId, env);
        Profile profile = Profile.of(titleId);
        if (profile != null) {
            for (Profile.Option o : profile.options) {
                if (Prefs.gameOption(this, titleId, o.env) || Profile.findImpliedBy(profile.options, o,
                        new GameActivity$$ExternalSyntheticLambda15(this, titleId, 0)) != null)
                    env.add(o.env + "=1");
            }
        }
        // The 3D scene the resolution preset picks: its argument line, or its overlay in the pack.
        List<SceneRes.Preset> scenes = SceneRes.presets(profile);
        String scene = Prefs.startScene(this, titleId);
        File overlay = null;
        try {
            if (pack != null) overlay = SceneRes.overlay(scenes, Pack.read(new File(pack)).scenes, new File(pack), scene);
        } catch (IOException | RuntimeException e) {
            Native.note("scene resolution: the pack cannot be read: " + e.getMessage());
        }
        String note = SceneRes.note(scenes, scene, overlay);
        if (note != null) Native.note(note);
        String args = SceneRes.argLine(scenes, scene);
        if (args != null) env.add(args);
        if (overlay != null) env.add(SceneRes.envLine(overlay));
        Mods.addTo(env, ModsUi.overlay(this, titleId));
        List<String> own = new ArrayList<>();
        if (testApp()) own.addAll(envLines(envText()));
        own.addAll(envLines(Prefs.layerEnv(this, titleId)));
        Set<String> skip = new HashSet<>();
        for (String l : own) skip.add(l.substring(0, l.indexOf('=')).trim());
        env.addAll(AdvancedSettings.lines(this, titleId, skip));
        env.addAll(own);
        return env;
    }

    private String envText() {
        File f = new File(getExternalFilesDir(null), "env.txt");
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String envValue(String key) {
        for (String l : envLines(envText())) if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return null;
    }

    private byte[] asset(String path) throws IOException {
        try (java.io.InputStream in = getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** Opens this run's log, named after the title and the time, and keeps the newest few. */
    private void openLog() {
        File dir = LogProvider.dir(this);
        File log = new File(dir, titleId + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        if (Native.openLog(log.getPath()) != 0) return;
        ExitWatch.log(log);
        Native.note("[nxlaunch] " + name + " (" + titleId + "): daltavik 0.3.55-preview (15966b9a3fde)"
                + BuildKind.logNote(Prefs.buildKind()) + "; device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        File[] old = dir.listFiles(new LogFileFilter(titleId, 1));
        if (old == null) return;
        Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < old.length; i++) {
            boolean digest = old[i].getName().endsWith(".digest.txt");
            if (i >= 2 * KEEP_LOGS && !old[i].equals(log) && (digest || !old[i].getName().equals(log.getName())))
                old[i].delete();
        }
    }

    /** The start report that the readiness screen shows for this game. */
    private void saveReport(List<String> env) {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        StringBuilder b = new StringBuilder("[")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()))
                .append("] ").append(name).append(" (").append(titleId).append(")\n");
        for (String l : env) b.append(l, 0, l.indexOf('=') + 1).append(AdvancedTable.redact(
                l.substring(0, l.indexOf('=')), l.substring(l.indexOf('=') + 1))).append('\n');
        List<String> gpu = new ArrayList<>();
        GpuDriver.env(this, titleId, gpu);
        b.append("-- facts --\n").append(Native.readiness(Readiness.driverEnv(gpu))).append('\n');
        try {
            Files.write(new File(dir, "readiness-" + titleId + ".txt").toPath(),
                    b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Only the readiness screen misses it.
        }
    }

    /** Shows why the game cannot start; OK ends the screen. */
    private void fail(String why) {
        failed = true;
        started = false;
        new PadFocus.Builder(this).setTitle(name).setMessage(why)
                .setPositiveButton(android.R.string.ok, new GameActivity$$ExternalSyntheticLambda23(this, 0))
                .setCancelable(false).show();
    }

    /** Ends the game from the screen: the session is recorded as stopped and the process ends. */
    void stop() {
        Native.note("stopped by the user");
        ExitWatch.stopped();
        Native.lifecycle(PHASE_QUIT);
        finish();
        ui.postDelayed(new GameActivity$$ExternalSyntheticLambda2(this, 10), 300);
    }

    /** Leaves the game running and shows where it was started from. */
    void home() {
        if (frontend) {
            moveTaskToBack(true);
            return;
        }
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // --------------------------------------------------------------------- used by the others ---

    boolean gamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) if (gamepadLike(InputDevice.getDevice(id))) return true;
        return false;
    }

    TouchControls touchControls() { return touch; }

    boolean paused() {
        return userPaused || (started && Native.paused() != 0);
    }

    void pause() {
        if (userPaused) return;
        userPaused = true;
        Native.lifecycle(PHASE_PAUSE);
        rumble.mute(true);
        if (pausedLabel.getParent() == null) ui.post(new GameActivity$$ExternalSyntheticLambda10(pausedLabel, root));
    }

    void unpause() {
        if (!userPaused) return;
        userPaused = false;
        Native.lifecycle(PHASE_RUN);
        rumble.mute(false);
        ui.post(new GameActivity$$ExternalSyntheticLambda10(root, pausedLabel));
    }

    ViewGroup rootView() { return root; }

    View panelView() { return panel; }

    SidePanel panel() { return panel; }

    HokkaidoInGame.Menu menu() { return menu; }

    /** Shows the statistics as a label on the screen, for when the host cannot draw them. */
    void display(Boolean on) {
        stats.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------------------ the input ---

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        if (failed) return super.dispatchKeyEvent(e);
        // The themed menu takes the pad only while it is shown: confirm is the key the pad map puts on A,
        // and the menu key the last of the keys that open the panel.
        int[] open = panelKeys();
        if (menu != null && panel.isOpen() && menu.padKey(e, keyOf(0), open == null ? 0 : open[1])) return true;
        InputDevice d = e.getDevice();
        boolean pad = gamepadLike(d) && (e.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD)) != 0;
        if (pad && panelCombo(e)) return true;
        if (panel.isOpen() || code == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
        if (e.getAction() == KeyEvent.ACTION_MULTIPLE) return super.dispatchKeyEvent(e);
        int action = e.getAction() == KeyEvent.ACTION_DOWN ? 0 : 1;
        if (pad) {
            PadOrder.Pad p = pads.get(d.getId());
            if (p != null && action == 0) padOrder.active(p);
            int source = PadMap.sourceOfKey(code);
            if (source < 0) return Native.key(code, action, false) || super.dispatchKeyEvent(e);
            int target = padMap.target[source];
            // A button mapped to nothing is swallowed.
            return target < 0 || Native.key(SWITCH_KEYS[target], action, false);
        }
        // Volume and the other system keys stay with the system.
        if (e.isSystem()) return super.dispatchKeyEvent(e);
        boolean altGr = (e.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0;
        return Native.key(code, action, altGr) || super.dispatchKeyEvent(e);
    }

    /** The pad keys chosen under "open the in-game panel" open it when held together. */
    private boolean panelCombo(KeyEvent e) {
        int[] keys = panelKeys();
        if (keys == null) return false;
        int code = e.getKeyCode();
        if (code != keys[0] && code != keys[1]) return false;
        if (e.getAction() == KeyEvent.ACTION_UP) {
            held.remove(code);
            return false;
        }
        held.add(code);
        if (held.contains(keys[0]) && held.contains(keys[1]) && e.getRepeatCount() == 0) {
            held.clear();
            if (panel.isOpen()) panel.close();
            else panel.open();
            return true;
        }
        return false;
    }

    /** The pad keys chosen under "open the in-game panel", or null when the pad does not open it. */
    private int[] panelKeys() {
        int mode = Prefs.panelPad(this, titleId);
        return mode == 0 ? new int[]{KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START}
                : mode == 1 ? new int[]{KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR} : null;
    }

    /** The pad key that the pad map puts on Switch button {@code target} (PadMap.SWITCH order), or 0. */
    private int keyOf(int target) {
        for (int i = 0; i < PadMap.KEYCODES.length; i++) if (padMap.target[i] == target) return PadMap.KEYCODES[i];
        return 0;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (failed) return super.dispatchGenericMotionEvent(e);
        if (menu != null && panel.isOpen() && menu.padMotion(e)) return true;
        if (panel.isOpen()) return super.dispatchGenericMotionEvent(e);
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getAction() != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(e);
        for (int i = 0; i < AXES.length; i++) axisValues[i] = e.getAxisValue(AXES[i]);
        PadOrder.Pad p = pads.get(e.getDeviceId());
        if (p != null && PadOrder.wakes(axisValues, AXES.length)) padOrder.active(p);
        Integer handle = handles.get(e.getDeviceId());
        return handle != null && Native.axes(handle, AXES, axisValues);
    }

    /** The pads attached now, newest knowledge first. */
    private void scanPads() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (!gamepadLike(d) || pads.containsKey(id)) continue;
            PadOrder.Pad p = new PadOrder.Pad(id, d.getDescriptor(), d.getName(), d.isExternal(),
                    d.getMotionRange(MotionEvent.AXIS_RZ) != null, d.getVendorId());
            pads.put(id, p);
            padOrder.connected(p);
        }
        if (touch != null) touch.setGamepad(gamepadConnected());
    }

    private int addPad(PadOrder.Pad pad) {
        int handle = Native.deviceAdded(pad.id, vidPid(pad.id), false);
        if (handle < 0) return handle;
        handles.put(pad.id, handle);
        padMotion.attach(pad.id, handle);
        rumble.route(pad.id);
        return handle;
    }

    private void padRemoved(int id) {
        pads.remove(id);
        padOrder.removed(id);
        padMotion.detach(id);
        Integer handle = handles.remove(id);
        if (handle != null) Native.deviceRemoved(handle);
        rumble.reroute(handles.keySet());
        if (touch != null) touch.setGamepad(gamepadConnected());
    }

    private static String vidPid(int id) {
        InputDevice d = InputDevice.getDevice(id);
        return d == null ? "" : String.format(Locale.ROOT, "%04x:%04x", d.getVendorId(), d.getProductId());
    }

    /** Chooses the pad that plays player one, as the panel's pad row does. */
    void choosePad(String key) {
        Prefs.padFirst(this, key);
        padOrder.choose(key);
    }

    List<PadOrder.Pad> knownPads() { return padOrder.known(); }

    // ---------------------------------------------------------------------------- small helpers ---

    private TextView label(int gravity) {
        TextView t = new TextView(this);
        t.setTextColor(0xFFFFFFFF);
        t.setShadowLayer(4f, 0, 0, 0xFF000000);
        t.setTextSize(13);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setVisibility(View.GONE);
        root.addView(t, new FrameLayout.LayoutParams(-2, -2, gravity));
        return t;
    }

    private static TextView withText(TextView t, String text) {
        t.setTag(text);
        return t;
    }

    private void askFocus() {
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(change -> Native.audioInterrupt(audioFocus.changed(change)), ui)
                .build();
        audioFocus.requested(audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    // ------------------------------------------------- bodies called by the dispatcher classes ---

    /** Statistics tick: the overlay text goes to the host, or to the label when it cannot draw it. */
    static void updateStats(GameActivity a) {
        boolean on = Prefs.overlay(a, a.titleId);
        CharSequence text = on ? a.overlay.tick() : null;
        boolean hosted = a.statsBlock.host(text);
        a.stats.setText(text);
        new GameSettingsConsumer(1, a).accept(on && !hosted && text != null);
        a.ui.postDelayed(a.tick, 1000);
    }

    /** Hides the system bars for the game. */
    static void hideSystemBars(GameActivity a) {
        WindowInsetsController c = a.getWindow().getInsetsController();
        if (c == null) return;
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** The body of the "nxgame" thread. */
    static void runGameThread(GameActivity a) {
        a.runGame();
    }

    /** The game returned: the screen ends, and with it the process. */
    static void onGameReturned(GameActivity a) {
        started = false;
        GameActivity c = current;
        if (c != null) a = c;
        if (a.isFinishing() || a.isDestroyed()) return;
        a.finish();
        a.ui.postDelayed(new GameActivity$$ExternalSyntheticLambda2(a, 10), 300);
    }

    /** The on-screen controls ask for the panel. */
    static void openPanelFromControls(GameActivity a) {
        a.panel.open();
    }

    /** The layout editor opens: the panel makes way and the game holds. */
    static void onLayoutEditStart(GameActivity a) {
        a.panel.close();
        a.pause();
        a.pausedLabel.setVisibility(View.GONE);
    }

    /** The layout editor closed: back to the panel. */
    static void onLayoutEditEnd(GameActivity a) {
        a.pausedLabel.setVisibility(View.VISIBLE);
        a.unpause();
        a.panel.open();
    }

    /** The panel has been found: the hint goes for good. */
    static void dismissPanelHint(GameActivity a) {
        Prefs.panelHinted(a, true);
        if (a.hint != null) a.hint.setVisibility(View.GONE);
    }

    /** Audio focus is asked for when there is none. */
    static void ensureAudioFocus(GameActivity a) {
        if (a.focusRequest == null || a.audioFocus.askAgain()) a.askFocus();
    }

    /** Looks for pads attached meanwhile. */
    static void rescanPads(GameActivity a) {
        a.scanPads();
    }

    /** Ends the process after the screen has finished. */
    static void killGameProcess(GameActivity a) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** A tap on the paused screen plays on. */
    static void onPausedLabelClick(GameActivity a, View v) {
        a.unpause();
    }

    /** A tap on the hint opens the panel. */
    static void onHintClick(GameActivity a, View v) {
        a.panel.open();
    }

    /** The panel's "home" button: the game keeps running. */
    static void onPanelHomeClick(GameActivity a, View v) {
        a.panel.close();
        a.home();
    }

    /** Hides a label whose time is up. */
    static void hideLabel(GameActivity a, TextView t) {
        t.setVisibility(View.GONE);
    }

    /** Shows the text a label carries in its tag, through the host when it can draw it. */
    static void showLabelText(GameActivity a, TextView t) {
        String text = (String) t.getTag();
        boolean hosted = t == a.layerLabel && a.layerBlock.host(text == null || text.isEmpty() ? null : text);
        t.setText(text);
        t.setVisibility(text == null || text.isEmpty() || hosted ? View.GONE : View.VISIBLE);
    }

    /** Puts a label over the game. */
    static void attachLabel(FrameLayout f, TextView t) {
        if (t.getParent() == null) f.addView(t, f.getChildCount() > 2 ? 2 : f.getChildCount());
    }

    /** Takes a label away. */
    static void detachLabel(FrameLayout f, TextView t) {
        f.removeView(t);
    }

    /** Whether game option {@code value} is on for title {@code s}. */
    static boolean gameOptionOn(GameActivity a, String s, String value) {
        return Prefs.gameOption(a, s, value);
    }

    /** OK on the start failure: the screen ends. */
    static void onStartFailureOk(GameActivity a, DialogInterface d, int w) {
        d.dismiss();
        a.finish();
    }

    /** "Stop the game" confirmed. */
    static void onStopConfirmed(GameActivity a, DialogInterface d, int w) {
        if (w == DialogInterface.BUTTON_POSITIVE) a.stop();
    }

    /**
     * The answer to an offer to open another app's settings: yes opens them when the flag allows,
     * and a ticked box stops the offer for that app.
     */
    static void onAppSettingsOfferAnswer(GameActivity a, CheckBox box, String pkg, boolean flag,
            DialogInterface d, int w) {
        if (box != null && box.isChecked()) Prefs.of(a).edit().putBoolean("asked_" + pkg, true).apply();
        if (w == DialogInterface.BUTTON_POSITIVE && flag)
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
    }

    /** The run logs of a title and their digests. */
    static boolean isRunLogFile(String prefix, File dir, String name) {
        return name.startsWith(prefix + "-") && (name.endsWith(".log") || name.endsWith(".digest.txt"));
    }

    /** Hides the system bars of the screen in front. */
    static void hideCurrentSystemBars() {
        GameActivity a = current;
        if (a != null) hideSystemBars(a);
    }

    /** Runs a frame-generation task off the main thread. */
    static void startFrameGenThread(GameActivity a, Lsfg$$ExternalSyntheticLambda7 l) {
        new Thread(l, "nx-frame-gen").start();
    }

    /** Follows audio route changes while the screen lives. */
    static void watchAudioRoutes(GameActivity a, AudioDeviceCallback cb) {
        a.audio.registerAudioDeviceCallback(cb, a.ui);
    }

    /** Once the screen has its size: the picture and the controls take it, at the game's aspect ratio. */
    static void fitPictureToScreen(GameActivity a, FrameLayout f) {
        a.touch.setPicture(Prefs.stretch(a, a.titleId), Prefs.pictureSize(a, a.titleId));
        // "W:H", or "screen" for a picture that takes the window's shape; none keeps 16:9.
        String aspect = Prefs.aspect(a, a.titleId);
        int colon = aspect == null ? -1 : aspect.indexOf(':');
        if ("screen".equals(aspect)) a.touch.setAspect(f.getWidth() / (float) f.getHeight());
        else if (colon > 0) a.touch.setAspect(Float.parseFloat(aspect.substring(0, colon)) / Float.parseFloat(aspect.substring(colon + 1)));
    }

    /** A click that runs a label task. */
    static void onLabelTaskClick(GameActivity$$ExternalSyntheticLambda4 l, View v) {
        l.run();
    }
}
