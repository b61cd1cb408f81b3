package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings row's update check against the release stand-in, from the home screen: the running
 * build is 0.3.55-preview on the default (stable) channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.AllFiles.class)
public class UpdaterTest {
    /** The user has given all-files access (Robolectric's Environment has no storage to ask). */
    @Implements(Environment.class)
    public static class AllFiles extends ShadowEnvironment {
        @Implementation protected static boolean isExternalStorageManager() { return true; }
    }

    private static final String APP = "example-dev/BananaNative/";

    /** The home screen binds the prepare service, which runs in this process as Android would run it. */
    @Before
    public void bindPackService() {
        // No animations, so the home screen's moving background lets the main looper go idle.
        ValueAnimator.setDurationScale(0f);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PackService> service = Robolectric.buildService(PackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackService.class), service.get().onBind(null));
    }

    @After
    public void animationsBack() {
        ValueAnimator.setDurationScale(1f);
    }

    @Test
    public void aNewerReleaseShowsItsPageAndUpdateHandsTheApkToTheInstaller() throws Exception {
        ReleaseStandIn.folder();
        byte[] apk = "the next build".getBytes(StandardCharsets.UTF_8);
        ReleaseStandIn.put(APP + "v0.3.56/banana-native-v0.3.56.apk", apk);
        ReleaseStandIn.put(APP + "v0.3.56/release.md", "## Fixes\n\n- faster start".getBytes(StandardCharsets.UTF_8));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Prefs.backupBeforeUpdate(home, false);
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        waitFor(() -> Updater.available(home));

        Updater.check(home, false);
        ViewGroup content = home.findViewById(android.R.id.content);
        waitFor(() -> find(content, Tx.s(R.string.settings_version_is_available, "0.3.56")) != null);
        View page = content.getChildAt(content.getChildCount() - 1);

        find(page, Tx.s(R.string.settings_update)).performClick();
        PackageInstaller installer = home.getPackageManager().getPackageInstaller();
        // The APK is downloaded, written into an installer session and committed; the installer's
        // answer (Robolectric's comes at once) ends the install.
        waitFor(() -> !installer.getAllSessions().isEmpty() && Updater.pending() == null);
        assertArrayEquals(apk, Files.readAllBytes(new File(home.getCacheDir(), "updates/banana-native-v0.3.56.apk").toPath()));
    }

    @Test
    public void noNewerReleaseSaysSo() throws Exception {
        ReleaseStandIn.folder();
        ReleaseStandIn.put(APP + "v0.3.54/banana-native-v0.3.54.apk", new byte[3]);
        ReleaseStandIn.put(APP + "v0.3.57-preview/banana-native-v0.3.57-preview.apk", new byte[3]);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Updater.available(home));

        Updater.check(home, false);
        waitFor(() -> Updater.available(home));
        assertNull(Updater.waiting);
        assertEquals("0.3.55-preview is the newest build on the Stable channel", ShadowToast.getTextOfLatestToast());
    }

    /** The settings page's "Check for updates" row follows a quiet check (as the home screen's start runs it) to its result. */
    @Test
    public void theUpdateRowShowsAQuietChecksResult() throws Exception {
        ReleaseStandIn.folder();
        ReleaseStandIn.put(APP + "v0.3.54/banana-native-v0.3.54.apk", new byte[3]);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Updater.available(home));
        HomeAddGameTest.find(home.getWindow().getDecorView(), Tx.s(R.string.home_settings)).performClick();
        ReleaseStandIn.put(APP + "v0.3.56/banana-native-v0.3.56.apk", new byte[3]);
        Updater.check(home, true);
        ViewGroup content = home.findViewById(android.R.id.content);
        waitFor(() -> Updater.waiting != null && find(content, Tx.s(R.string.settings_update_ready, Updater.waiting.label())) != null);
    }

    /** The shown view with this text. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Runs the main looper until the condition holds (workers post their results to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
