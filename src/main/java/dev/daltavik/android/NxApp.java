/*
 * Runs once at process start. It records the Application in a static field, makes the Words string
 * lookup resolve names against this package's Android resources, sets static flags on a few other
 * classes, and then applies the saved theme. applyTheme is public and static, so it can be called
 * again later to apply a changed preference.
 */
package dev.daltavik.android;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;

/**
 * Process entry: wires string lookup, installs app-wide hooks and applies the theme.
 */
public class NxApp extends Application {
    /** Maps the theme preference (1 light, 2 dark, else follow the system) to the night mode. */
    public static void applyTheme(Context ctx) {
        UiModeManager ui = ctx.getSystemService(UiModeManager.class);
        // Without a UiModeManager the night mode is left unchanged.
        if (ui == null) return;
        int t = Prefs.theme(ctx);
        // Any stored value other than 1 or 2, such as 0 or 3, falls through to MODE_NIGHT_AUTO.
        ui.setApplicationNightMode(t == 1 ? UiModeManager.MODE_NIGHT_NO
                : t == 2 ? UiModeManager.MODE_NIGHT_YES
                : UiModeManager.MODE_NIGHT_AUTO);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application is stored before the rest of the setup, so code run from the later steps
        // can already reach it through app.
        app = this;
        Words.source = new Words.Source() {
            public String plural(String name, int n) {
                // Resources are found by name. getIdentifier returns 0 when nothing matches, and
                // that case becomes null so a caller can tell a missing name from real text.
                int id = getResources().getIdentifier(name, "plurals", getPackageName());
                return id == 0 ? null : getResources().getQuantityText(id, n).toString();
            }
            public String string(String name) {
                int id = getResources().getIdentifier(name, "string", getPackageName());
                return id == 0 ? null : getResources().getString(id);
            }
        };
        PickedNup.install(this);
        ShaderLibs.appFiles = getExternalFilesDir(null);
        Readiness.minSdk = 33;
        UpdateCheck.android12 = false;

        applyTheme(this);
    }

    /**
     * Set in onCreate, and null before that runs.
     */
    static Application app;
}
