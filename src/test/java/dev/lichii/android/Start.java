package dev.lichii.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts a program as Android does: Robolectric builds the manifest's Application and launches the program's
 * launcher activity; this prints the texts the screen shows and writes a PNG of it to target/.
 * Not part of the normal test run: {@code mvn -B test -Dtest=Start#launcher} or {@code -Dtest=Start#frontend}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launcher() throws Exception {
        // on a device PackService runs and answers the home screen's bind with its messenger
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, dev.daltavik.android.PackService.class),
                Robolectric.buildService(dev.daltavik.android.PackService.class).create().get().onBind(null));
        show("dev.daltavik.android.MainActivity", "target/launcher.png");
    }

    @Test
    public void frontend() throws Exception {
        show("org.galsatia.yuzu_emu.ui.main.MainActivity", "target/frontend.png");
    }

    @SuppressWarnings("unchecked")
    private static void show(String activity, String png) throws Exception {
        // a device has shared storage; Robolectric's user environment starts with none
        ShadowEnvironment.addExternalDir(new java.io.File("target/sdcard").getAbsolutePath());
        // a device draws a frame per vsync; Robolectric would otherwise run an endless animation's frames at once
        ShadowChoreographer.setPaused(true);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity);
        Activity a = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // a few frames: layout and drawing
        View root = a.getWindow().getDecorView();
        System.out.println("== " + activity + " (" + a.getApplication().getClass().getName() + ")");
        print(root);
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screen " + root.getWidth() + "x" + root.getHeight() + " written to " + png);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
