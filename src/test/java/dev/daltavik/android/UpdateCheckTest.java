package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the update check, against the release stand-in: the running build is
 * 0.3.55-preview, the channel decides which newer releases count, and a download can be stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Path prefix inside the served folder: each release is a folder named by its tag and holds
     * its assets.
     */
    private static final String APP = "example-dev/BananaNative/";
    private final UpdateCheck.Source github = UpdateCheck.github(UpdateCheck.REPO);

    @Before
    public void serve() throws Exception {
        ReleaseStandIn.folder();
    }

    @Test
    public void findsTheNewerReleaseAndDownloadsItsApk() throws Exception {
        byte[] apk = "a newer build".getBytes(StandardCharsets.UTF_8);
        ReleaseStandIn.put(APP + "v0.3.54/banana-native-v0.3.54.apk", new byte[3]);
        ReleaseStandIn.put(APP + "v0.3.56/banana-native-v0.3.56.apk", apk);
        // A second APK in the same release, with a suffix; the later assertion expects the
        // unsuffixed one to be picked.
        ReleaseStandIn.put(APP + "v0.3.56/banana-native-v0.3.56-android12.apk", new byte[5]);
        ReleaseStandIn.put(APP + "v0.3.56/release.md", "## Fixes\n\n- **faster** start".getBytes(StandardCharsets.UTF_8));

        // 0.3.54 is below the running 0.3.55-preview, so 0.3.56 is the only newer release.
        UpdateCheck.Update update = UpdateCheck.find(github, "stable", "0.3.55-preview", "preview");
        assertEquals("0.3.56", update.label());
        assertEquals("major", UpdateCheck.kind(update.release));
        assertEquals("banana-native-v0.3.56.apk", update.apk.name);
        assertEquals("## Fixes\n\n- **faster** start", update.release.body);

        File to = File.createTempFile("update", ".apk");
        // The one-element array holds the stop flag; false here lets the copy run to the end.
        UpdateCheck.download(update.apk, to, new boolean[] {false}, done -> { });
        assertArrayEquals(apk, Files.readAllBytes(to.toPath()));
        // A stop asked for ends the download and leaves no file.
        try {
            UpdateCheck.download(update.apk, to, new boolean[] {true}, done -> { });
            fail("a stopped download went on");
        } catch (DriverFetch.Failure expected) {
            assertEquals("stopped", expected.getMessage());
        }
        assertFalse(to.exists());
    }

    @Test
    public void theMajorChannelSkipsHotfixes() throws Exception {
        ReleaseStandIn.put(APP + "v0.3.54/banana-native-v0.3.54.apk", new byte[3]);
        ReleaseStandIn.put(APP + "v0.3.55-preview/banana-native-v0.3.55-preview.apk", new byte[3]);
        ReleaseStandIn.put(APP + "v0.3.56-hotfix/banana-native-v0.3.56-hotfix.apk", new byte[3]);

        // The major channel skips hotfixes, so nothing is newer there; the stable one offers it.
        assertNull(UpdateCheck.find(github, "major", "0.3.55-preview", "preview"));
        UpdateCheck.Update hotfix = UpdateCheck.find(github, "stable", "0.3.55-preview", "preview");
        assertEquals("0.3.56-hotfix", hotfix.label());
        assertEquals("hotfix", UpdateCheck.kind(hotfix.release));
        assertEquals("major", UpdateCheck.channel(null, false));
    }
}
