/*
 * Builds small plaintext .nsp images in memory, all little-endian. The outer PFS0 holds a meta
 * NCA, whose CNMT sets the meta type and one content record, and a program NCA, whose PFS0 carries
 * main and a main.npdm that holds the title id. One test checks that a game package (0x80) is
 * found, named and read through Nup and DumpLayout, and that a spec of a part parses back. The
 * other checks that an update (0x81) is refused with Nsp.PATCH. nsp(long, int) is public so other
 * tests can build packages too.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A plaintext .nsp as a game file: its title, versions and files come through Nup. */
@RunWith(RobolectricTestRunner.class)
public class NspReadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written as the NCA program id, the npdm's ACI0 id and the CNMT title; Pack.titleIdOf reports
     * it as "0400486024DEC000".
     */
    static final long TITLE = 0x0400486024DEC000L;

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A PFS0 of the named files. */
    static byte[] pfs0(String[] names, byte[][] data) {
        // String table: each name ends in a NUL and records its start offset; the table is then
        // zero-padded to a multiple of 4. For "main" and "main.npdm", the offsets are 0 and 5 and
        // 15 bytes pad to 16.
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int[] nameOff = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            nameOff[i] = strings.size();
            byte[] n = names[i].getBytes(StandardCharsets.UTF_8);
            strings.write(n, 0, n.length);
            strings.write(0);
        }
        while (strings.size() % 4 != 0) strings.write(0);
        int total = 0;
        for (byte[] d : data) total += d.length;
        ByteBuffer b = le(16 + 0x18 * names.length + strings.size() + total);
        // 16-byte header: magic, file count, string table size and a zero word. Then comes one
        // 0x18-byte entry per file: data offset counted from the start of the data area, size,
        // name offset and a zero word.
        b.put("PFS0".getBytes(StandardCharsets.US_ASCII)).putInt(names.length).putInt(strings.size()).putInt(0);
        long at = 0;
        for (int i = 0; i < names.length; i++) {
            b.putLong(at).putLong(data[i].length).putInt(nameOff[i]).putInt(0);
            at += data[i].length;
        }
        b.put(strings.toByteArray());
        for (byte[] d : data) b.put(d);
        return b.array();
    }

    /** A plain NCA3 with one PFS0 section. */
    static byte[] nca(long programId, int contentType, byte[] pfs) {
        // Rounds the PFS0 up to whole 0x200-byte units, so 0x3F0 bytes take 2 units and the buffer
        // is 0xC00 + 0x400.
        int blocks = (pfs.length + 0x1FF) / 0x200;
        ByteBuffer b = le(0xC00 + blocks * 0x200);
        b.put(0x200, (byte) 'N').put(0x201, (byte) 'C').put(0x202, (byte) 'A').put(0x203, (byte) '3');
        b.put(0x205, (byte) contentType).putLong(0x210, programId);
        // The section starts at unit 6 and ends at 6 + blocks; 6 * 0x200 is 0xC00, exactly where
        // the PFS0 is placed below.
        b.putInt(0x240, 6).putInt(0x244, 6 + blocks);
        b.put(0x402, (byte) 1).put(0x403, (byte) 2).put(0x404, (byte) 1);
        // Offset 0 and size pfs.length of the PFS0 within the section.
        b.putLong(0x440, 0).putLong(0x448, pfs.length);
        b.position(0xC00);
        b.put(pfs);
        return b.array();
    }

    static byte[] nsp(int metaType) {
        return nsp(TITLE, metaType);
    }

    /** A game package (metaType 0x80) or an update (0x81) of the title. */
    public static byte[] nsp(long title, int metaType) {
        // Only these fields are set: "META" at 0, 0x80 and 0x40 at 0x70 and 0x74, "ACI0" at 0x80
        // and the title at 0x90.
        ByteBuffer npdm = le(0x100);
        npdm.put("META".getBytes(StandardCharsets.US_ASCII)).putInt(0x70, 0x80).putInt(0x74, 0x40);
        npdm.position(0x80);
        npdm.put("ACI0".getBytes(StandardCharsets.US_ASCII)).putLong(0x90, title);
        byte[] program = nca(title, 0, pfs0(new String[]{"main", "main.npdm"},
                new byte[][]{"code".getBytes(StandardCharsets.US_ASCII), npdm.array()}));
        // Sixteen 0xAB bytes, whose hex form is the 32-character id used in the outer file names
        // below.
        byte[] contentId = new byte[16];
        Arrays.fill(contentId, (byte) 0xAB);
        // 0x20-byte header (title, zero, meta type, 0, then 1 at offset 16), then a 0x38-byte
        // content record holding the content id at 0x40 and 1 at 0x56, then 0x20 trailing zero
        // bytes.
        ByteBuffer cnmt = le(0x20 + 0x38 + 0x20);
        cnmt.putLong(0, title).putInt(8, 0).put(12, (byte) metaType).putShort(14, (short) 0).putShort(16, (short) 1);
        cnmt.position(0x20 + 0x20);
        cnmt.put(contentId);
        cnmt.put(0x20 + 0x36, (byte) 1);
        // Content type 1 marks the meta NCA, where the program NCA was built with 0.
        byte[] meta = nca(title, 1, pfs0(new String[]{"Application_0400486024dec000.cnmt"}, new byte[][]{cnmt.array()}));
        String id = "abababababababababababababababab";
        return pfs0(new String[]{id + ".cnmt.nca", id + ".nca"}, new byte[][]{meta, program});
    }

    @Test
    public void gameNspReadsAsOnePackage() throws Exception {
        File game = new File(tmp.getRoot(), "game.nsp");
        Files.write(game.toPath(), nsp(0x80));

        assertTrue(Nup.isNup(game));
        assertEquals("0400486024DEC000", Pack.titleIdOf(game));
        // A single package gives the single version 0.
        assertEquals(Collections.singletonList(0L), DumpLayout.versions(game));
        Nup nup = Nup.open(game);
        assertEquals(1, nup.packages.size());
        assertEquals("base", nup.packages.get(0).selector());
        assertTrue(DumpLayout.exists(game, 0, "exefs/main.npdm"));
        // The program PFS0 holds "main" only, so no main.nso path exists.
        assertFalse(DumpLayout.exists(game, 0, "exefs/main.nso"));
        Nup.Node npdm = nup.lookup(nup.base(), "exefs/main.npdm");
        assertEquals("0400486024DEC000", Pack.programId(nup.read(npdm, -1), "npdm"));
        assertEquals("code", new String(nup.read(nup.lookup(nup.base(), "exefs/main"), -1), StandardCharsets.US_ASCII));
        // A spec of a part names it inside the file and reads back.
        Nup.Ref ref = Nup.parse(DumpLayout.path(game, 0, "romfs"));
        assertEquals(game.getPath(), ref.path);
        assertEquals("base", ref.selector);
        assertEquals("romfs", ref.sub);
    }

    @Test
    public void patchNspIsRefused() throws Exception {
        File patch = new File(tmp.getRoot(), "patch.nsp");
        Files.write(patch.toPath(), nsp(0x81));
        // An update package must fail at open with Nsp.Refused whose plain value is Nsp.PATCH;
        // reaching fail() means nothing was thrown.
        try {
            Nup.open(patch);
            fail();
        } catch (Nsp.Refused refused) {
            assertEquals(Nsp.PATCH, refused.plain);
        }
    }
}
