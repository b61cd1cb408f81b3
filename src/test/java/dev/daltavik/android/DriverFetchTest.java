/*
 * Exercises DriverFetch against files placed with ReleaseStandIn. One test walks the repo dialog
 * and then the asset dialog until a driver zip is installed and picked. The other hands fetch an
 * http URL and expects a Failure with nothing installed. Each dialog step advances through next,
 * which pumps the main looper and polls, since the answers come from a worker. driverZip builds a
 * minimal package: a meta.json that names the library, and an entry of that name.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GPU drivers from GitHub releases, through the release stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriverFetchTest {

    @Test
    public void listsARepoAndInstallsThePickedZip() throws Exception {
        ReleaseStandIn.folder();
        ReleaseStandIn.put("dev-six/Adreno-Tools-Drivers/v891.14/Qualcomm-891.14.adpkg.zip",
                driverZip("Qualcomm 891.14", "libvulkan_adreno.so"));
        // A second file in the same release; the asset list below holds one entry, so this file is
        // not offered.
        ReleaseStandIn.put("dev-six/Adreno-Tools-Drivers/v891.14/notes.txt", new byte[4]);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The user opens the picker, picks the last repo, then the one zip it lists.
        DriverFetch.dialog(activity, 0);
        AlertDialog repos = ShadowAlertDialog.getLatestAlertDialog();
        // The put paths start with dev-six/Adreno-Tools-Drivers, so the last REPOS entry must be
        // that repo for the listing to find them.
        shadowOf(repos).clickOnItem(DriverFetch.REPOS.length - 1);
        AlertDialog assets = next(repos);
        assertEquals(1, assets.getListView().getCount());
        assertTrue(String.valueOf(assets.getListView().getItemAtPosition(0)).startsWith("(recommended) v891.14"));
        shadowOf(assets).clickOnItem(0);
        // Waits for the dialog that follows the pick, so the install has finished before the
        // selection is read.
        next(assets);

        GpuDriver.Info picked = GpuDriver.selected(activity);
        // The name comes from meta.json's "name" field.
        assertEquals("Qualcomm 891.14", picked.name);
        assertEquals(1, GpuDriver.installed(activity).size());
        assertEquals(Tx.s(R.string.game_installed_and_picked, picked.label()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesANonHttpsLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DriverFetch.Asset plain = new DriverFetch.Asset("dev-six/Adreno-Tools-Drivers", "v1", "d.zip",
                "http://github.com/dev-six/Adreno-Tools-Drivers/releases/download/v1/d.zip", 10);
        try {
            DriverFetch.fetch(activity, plain);
            fail("an http link was fetched");
        } catch (DriverFetch.Failure expected) {
            // The check fails before anything is written, as the empty installed list confirms.
            assertTrue(expected.getMessage().startsWith("not an https link"));
        }
        assertTrue(GpuDriver.installed(activity).isEmpty());
    }

    /** Runs the main looper until the worker's answer has opened another dialog. */
    private static AlertDialog next(AlertDialog before) throws InterruptedException {
        // At most 600 rounds with a 50 ms sleep each, about 30 seconds plus idle time.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
            // Only a different dialog that is showing and has a list counts, so the dialog just
            // clicked never ends the wait.
            if (now != before && now != null && now.isShowing() && now.getListView() != null) return now;
            Thread.sleep(50);
        }
        fail("no dialog followed; toast: " + ShadowToast.getTextOfLatestToast());
        // fail always throws; this return only satisfies the return type.
        return null;
    }

    private static byte[] driverZip(String name, String library) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            // The JSON is built by concatenation, so the name and library must not contain quotes.
            // For example, "Qualcomm 891.14" gives {"name":"Qualcomm 891.14",...}.
            zip.write(("{\"name\":\"" + name + "\",\"driverVersion\":\"891.14\",\"vendor\":\"Qualcomm\","
                    + "\"libraryName\":\"" + library + "\"}").getBytes(StandardCharsets.UTF_8));
            // The entry name equals libraryName, so the library that meta.json names is present in
            // the zip.
            zip.putNextEntry(new ZipEntry(library));
            zip.write(new byte[64]);
        }
        // The bytes are read only after the try block closes the zip, so the zip's closing
        // directory has been written.
        return bytes.toByteArray();
    }
}
