package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A save backed up before an update, exported as a zip and checked against its manifest. */
@RunWith(RobolectricTestRunner.class)
public class SaveBackupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void backupZipMatchesItsManifest() throws Exception {
        File save = tmp.newFolder("0400486024DEC000");
        put(new File(save, "slot/game.sav"), "progress");
        put(new File(SaveStore.device(save), "settings.bin"), "device");
        File backups = tmp.newFolder("save-backups");
        UpdateBackup.Item item = new UpdateBackup.Item("0400486024DEC000", "Game", "", save, save, backups, true);
        File dest = tmp.newFolder("elsewhere");

        UpdateBackup.Result made = UpdateBackup.one(item, dest, "20260101", null);
        assertEquals(UpdateBackup.Outcome.BACKED_UP, made.outcome);
        File lay = new File(made.detail);
        // Backed up again unchanged: the earlier backup is named.
        UpdateBackup.Result again = UpdateBackup.one(item, dest, "20260102", null);
        assertEquals(UpdateBackup.Outcome.UNCHANGED, again.outcome);
        assertEquals(lay.getPath(), again.detail);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        SaveZip.write(lay, zip);
        assertNull(SaveZip.check(new ByteArrayInputStream(zip.toByteArray()), lay));

        // A file of the backup that changed is found by the check.
        put(new File(lay, "main/slot/game.sav"), "other");
        zip.reset();
        SaveZip.write(lay, zip);
        assertEquals("main/slot/game.sav differs", SaveZip.check(new ByteArrayInputStream(zip.toByteArray()), lay));
        // ... and the changed backup no longer counts as holding the save.
        assertSame(null, UpdateBackup.unchangedSince(save, backups));
        assertEquals(Collections.emptyList(), SaveStore.list(tmp.newFolder("none")));
    }
}
