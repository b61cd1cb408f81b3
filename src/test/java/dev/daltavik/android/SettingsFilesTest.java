package dev.daltavik.android;

import static dev.daltavik.android.HomeAddGameTest.find;
import static dev.daltavik.android.UsersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Settings rows that install or remove files: GPU driver, Lossless DLL, storage cleanup, and the readiness check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrepareOnDeviceTest.AllFiles.class) // the user has given all-files access
public class SettingsFilesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** "GPU driver" › Install › "Pick a zip…" (request 4): the zip is unpacked and the driver picked. */
  @Test public void aPickedDriverZipIsInstalledAndPicked() throws Exception {
    MainActivity home = settings();
    row(home, Tx.s(R.string.common_gpu_driver)).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // no zip waits in the app's folder: "Pick a zip…"
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    File zip = new File(app.getCacheDir(), "Turnip-25.zip");
    Files.write(zip.toPath(), driverZip());
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    until(() -> GpuDriver.selected(app) != null);
    GpuDriver.Info picked = GpuDriver.selected(app);
    assertEquals("Turnip 25", picked.name);
    assertEquals(new File(app.getFilesDir(), "gpu_drivers"), picked.dir.getParentFile());
    assertTrue(new File(picked.dir, "vulkan.turnip.so").isFile());
    assertEquals(picked.dir.getName(), Prefs.of(app).getString("gpu_driver", null));
  }

  /** Defaults › "Frame generation" › "Pick Lossless.dll" (request 3): the DLL is copied into the app. */
  @Test public void aPickedLosslessDllIsInstalled() throws Exception {
    MainActivity home = settings();
    row(home, Tx.s(R.string.common_defaults_for_all_games)).performClick();
    idle();
    row(home, Tx.s(R.string.settings_frame_generation)).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
    File dll = new File(app.getCacheDir(), "Lossless.dll");
    Files.write(dll.toPath(), new byte[] {'M', 'Z', 0, 0});
    shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dll)));
    assertEquals(Tx.s(R.string.home_lossless_dll_installed), ShadowToast.getTextOfLatestToast());
    assertEquals(new File(app.getFilesDir(), "lsfg/Lossless.dll"), Lsfg.find(app));
    assertEquals(4, Lsfg.find(app).length());
  }

  /** "Storage" refuses while a game runs; then it removes the ticked leftovers (an old log) and keeps the rest. */
  @Test public void storageRemovesLeftoversButNotWhileAGameRuns() throws Exception {
    File logs = new File(AppStorage.root(app), "logs");
    logs.mkdirs();
    File old = new File(logs, "0100ABCD00000000-1.log"), newest = new File(logs, "0100ABCD00000000-2.log");
    Files.write(old.toPath(), "old run".getBytes(StandardCharsets.UTF_8));
    Files.write(newest.toPath(), "last run".getBytes(StandardCharsets.UTF_8));
    MainActivity home = settings();

    ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
    game.processName = app.getPackageName() + ":game";
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
    row(home, Tx.s(R.string.settings_storage)).performClick();
    idle();
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("A game is running"));
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());

    AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
    row(home, Tx.s(R.string.settings_storage)).performClick();
    AlertDialog sheet = next(refused, Tx.s(R.string.game_remove_ticked));
    sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the old log is ticked from the start
    idle();
    AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
    sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // "Removing…", then the bytes freed.
    until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith(" freed."));
    assertFalse(old.exists());
    assertTrue(newest.exists());
  }

  /** Help › "Readiness check": the report is shared and copied; its "Pick a GPU driver" (result 1) opens the driver list. */
  @Test public void readinessReportIsSharedAndItsDriverFixOpensTheDriverList() throws Exception {
    MainActivity home = settings();
    row(home, Tx.s(R.string.common_readiness_check)).performClick();
    ShadowActivity.IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
    assertEquals(ReadinessActivity.class.getName(), start.intent.getComponent().getClassName());

    ReadinessActivity check = Robolectric.buildActivity(ReadinessActivity.class, start.intent).setup().get();
    until(() -> find(check.getWindow().getDecorView(), Tx.s(R.string.ready_checking)) == null); // the verdict is in
    find(check.getWindow().getDecorView(), Tx.s(R.string.ready_share)).performClick();
    Intent chooser = shadowOf(check).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    String report = send.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(report, report.startsWith(Tx.s(R.string.ready_daltavik_readiness_report)));
    find(check.getWindow().getDecorView(), Tx.s(R.string.common_copy_report)).performClick();
    assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

    // The stand-in host has no Vulkan device: the GPU row fails and offers a driver, which answers FIX_DRIVER.
    find(check.getWindow().getDecorView(), "Pick a GPU driver").performClick();
    assertTrue(check.isFinishing());
    assertEquals(ReadinessActivity.FIX_DRIVER, shadowOf(check).getResultCode());
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(home).receiveResult(start.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
    AlertDialog drivers = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(drivers != before && drivers.isShowing());
    assertEquals(Tx.s(R.string.game_gpu_driver_takes_effect_at), shadowOf(drivers).getTitle().toString());
  }

  /** A driver zip as driver repositories publish them: meta.json and the library it names. */
  private static byte[] driverZip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("meta.json"));
      zip.write(("{\"name\":\"Turnip 25\",\"driverVersion\":\"25.0\",\"vendor\":\"Mesa\","
          + "\"libraryName\":\"vulkan.turnip.so\"}").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("vulkan.turnip.so"));
      zip.write(new byte[64]);
    }
    return bytes.toByteArray();
  }

  /** The home screen, then its settings button. */
  private MainActivity settings() {
    // The home screen's banana background drifts for as long as it shows: frames run only as the clock moves.
    ShadowChoreographer.setPaused(true);
    PackServiceTest.bindInProcess(app);
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(home.getWindow().getDecorView(), Tx.s(R.string.home_settings)).performClick();
    idle();
    return home;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Runs the main looper while a worker finishes, until the condition holds. */
  private static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
    if (!done.getAsBoolean()) fail("timed out; toast: " + ShadowToast.getTextOfLatestToast());
  }

  /** The dialog a worker opens after the given one, with a positive button of that text when one is given. */
  private static AlertDialog next(AlertDialog before, String positive) throws InterruptedException {
    AlertDialog[] now = new AlertDialog[1];
    until(() -> {
      now[0] = ShadowAlertDialog.getLatestAlertDialog();
      return now[0] != before && now[0].isShowing() && (positive == null
          || now[0].getButton(AlertDialog.BUTTON_POSITIVE) != null
          && positive.contentEquals(now[0].getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    });
    return now[0];
  }
}
