/*
 * Holds one process-wide theme object and routes the game screen through it. set installs the
 * theme; menu hands it a Screen wrapping the game activity and side panel so it can build the
 * in-game Menu; the style methods pass pause-screen labels to it. Screen is the theme's whole view
 * of the game, forwarding to GameActivity, SidePanel, TouchControls, GpuDriver and the launch
 * intent's extras.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hook for an optional in-game theme. When a {@link Ui} is installed via {@link #set}, it
 * builds the in-game menu and restyles the pause screen's labels; with none installed,
 * every entry point here does nothing.
 */
public final class HokkaidoInGame {
    private HokkaidoInGame() {}

    /**
     * Replaces whatever theme was installed. Passing null turns every hook back into a no-op.
     */
    public static void set(Ui d) { ui = d; }

    /** Builds the themed in-game menu over {@code panel}, or null when no theme is installed. */
    public static Menu menu(GameActivity act, SidePanel panel) {
        // Without a theme, no back callback is registered and the caller gets null.
        if (ui == null) return null;
        // Back gestures go to the activity's own back handling
        act.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> act.onBackPressed());
        return ui.create(new Screen(act, panel));
    }

    /** Whether a theme is installed. */
    public static boolean on() { return ui != null; }

    /** Restyle a pause-screen overlay TextView with the installed theme; no-op without one. */
    public static void styleOverlay(TextView v) { if (ui != null) ui.styleOverlay(v); }

    /** Restyle the paused label with the installed theme; no-op without one. */
    public static void stylePaused(TextView v) { if (ui != null) ui.stylePaused(v); }

    /**
     * Static, so one theme applies to every game activity in the process until set changes it.
     */
    private static Ui ui;

    /** The installed theme: builds the menu and restyles the pause screen. */
    public interface Ui {
        Menu create(Screen screen);

        void styleOverlay(TextView view);

        void stylePaused(TextView view);
    }

    /** What the themed menu may see and do in the running game. */
    public static final class Screen {
        private final SidePanel panel; private final GameActivity act;

        public Screen(GameActivity a, SidePanel p) { act = a; panel = p; }

        /** Ends the game, then kills the whole process shortly after. */
        public void stop() {
            Native.note("stopped by the user");
            ExitWatch.stopped();
            act.finish();
            // The kill is posted 300 ms later on the main looper, after finish has been requested,
            // rather than killing the process right away.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
        }

        /**
         * Hands out a copy so the theme cannot change SidePanel.TAB_NAMES.
         */
        public String[] tabs() { return SidePanel.TAB_NAMES.clone(); }
        /** Open one of the side panel's tabs. */
        public void showTab(int i) { panel.hokkaidoTab(i); }
        /** This game's themes from the launch intent; empty when none were given. */
        public int[] themes() {
            int[] t = act.getIntent().getIntArrayExtra("hokkaido_themes");
            return t != null ? t : new int[0];
        }
        public void close() { panel.close(); }
        public Activity activity() { return act; }

        /** True when touch controls are drawn right now: mode 1 always, mode 0 only
         *  while no gamepad is connected. */
        public boolean controlsShown() {
            // Mode 0 follows the pad: with a gamepad connected it reports false. Mode 2, or any
            // value other than 0 or 1, always reports false.
            int m = TouchControls.mode(act);
            return m == 1 || (m == 0 && !act.gamepadConnected());
        }

        /** Shows (mode 1) or hides (mode 2) the touch controls and remembers the choice. */
        public void showControls(boolean show) {
            // Only 1 or 2 is ever written, so a choice made here replaces mode 0 until changed
            // again. The mode is saved first, then applied to the live controls view.
            int m = show ? 1 : 2;
            TouchControls.mode(act, m);
            act.touchControls().setMode(m);
        }

        /** This game's pinned GPU driver, or null for the system driver. */
        public String driver() {
            Activity a = act;
            String id = a.getIntent().getStringExtra("title_id");
            // A missing title_id becomes the string "null" as the lookup key. The ":system" choice
            // is reported the same as no choice at all.
            String p = GpuDriver.choice(a, String.valueOf(id));
            return p == null || p.equals(":system") ? null : p;
        }
        /** The game's name, or empty when the launch intent has none. */
        public String name() { String n = act.getIntent().getStringExtra("name"); return n != null ? n : ""; }
        /** Night look: the launch intent decides, defaulting to the system's night mode. */
        public boolean night() {
            int mode = act.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            // The intent extra wins whenever it is present; the system night bit is only the
            // default.
            return act.getIntent().getBooleanExtra("hokkaido_night",
                    mode == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        }
        public boolean paused() { return act.paused(); }
        public void pause()  { act.pause(); }
        public void resume() { act.unpause(); }

        /** The delayed end of the process after stop (CoverUi$$ExternalSyntheticLambda0 id 11). */
        static void endProcess() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** The themed in-game menu built by a {@link Ui}. */
    public interface Menu {
        void built(int tab, LinearLayout content);

        void close();

        void focus();

        void open();

        boolean padKey(KeyEvent event, int confirm, int menuKey);

        boolean padMotion(MotionEvent event);

        View view();
    }
}
