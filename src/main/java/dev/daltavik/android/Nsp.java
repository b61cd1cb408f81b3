/*
 * Reads a plaintext NSP through a Nup.Source and flattens its content into one little-endian TOC
 * byte array plus a list of package records. build0 reads the outer PFS0 and takes each *.cnmt.nca
 * in name order. For each one it parses the content meta, opens the content NCAs it lists, and
 * walks their ExeFS PFS0 and RomFS trees into one shared B builder; at the end it lays that
 * builder out as the TOC. B holds directory, file and child records and a name pool, and each
 * directory's children form one contiguous, byte-sorted run of the child list. build turns any
 * IOException or RuntimeException into a Refused that carries one of the user sentences below.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The NSP reader, kept separate from the UI.
 * What this reading takes as a rule:
 *
 * The NSP is built by NSP Box itself and carries no keys: plaintext NCAs,
 * no section encryption. Games, DLC and updates are recognized in one place,
 * by their content meta type.
 *
 * What comes out is one TOC: header, package records, directory records,
 * file records, child indices and string pool.
 *
 * Every call path that can run off the rails of the file (offsets,
 * overflows, broken tables, unsupported sections) ends in a Refused with a
 * one-line reason.
 */
final class Nsp {

    /**
     * No instances; the class is used only through the static build.
     */
    private Nsp() {
    }

    /**
     * The one-line reasons behind {@link Refused}, telling the user what is
     * wrong with this file.
     */
    static final String NOT_PACKAGE =
            "This is not an NSP Box package: it has no content metadata. "
                    + "Only the plain NSPs that NSP Box writes are read.";
    static final String ENCRYPTED =
            "This NSP is encrypted. The app reads only the plain NSPs "
                    + "that NSP Box writes (it has no keys and needs none). "
                    + "Make the NSP with NSP Box, or use a .nup or a dump folder.";
    static final String PATCH =
            "This NSP is an update patch, not a complete game. NSP Box's "
                    + "game NSPs are complete (the update is already in them): "
                    + "use one of those.";
    static final String DLC_ONLY =
            "This NSP holds only DLC, no game. Add the game's own NSP "
                    + "(or .nup); the DLC is found beside it when they are in "
                    + "the same folder.";
    static final String NOT_NSP =
            "This file is not an NSP (it has no NSP header), although its "
                    + "name ends in .nsp. It may be another kind of file, or "
                    + "a download that did not finish.";
    /**
     * Also the plain reason for every failure that is not already a Refused, because build maps
     * plain IOExceptions (failed need checks, unsupported NCA sections) and runtime errors to it.
     */
    static final String CUT_OFF =
            "This NSP is incomplete or damaged (the file ends too early or "
                    + "its tables are wrong). Copy or download it again, and check "
                    + "the file's size.";

    /**
     * An IOException whose message is the technical log line and whose plain field is the sentence
     * shown to the user.
     */
    public static final class Refused extends IOException {
        private static final long serialVersionUID = 1L;

        /** One plain sentence for the user; the message keeps the log line. */
        final String plain;

        public Refused(String plain, String log) {
            super(log);
            this.plain = plain;
        }

        public Refused(String plain, String log, Throwable cause) {
            super(log, cause);
            this.plain = plain;
        }
    }

    /**
     * The result of build: the finished TOC bytes, one Nup.Pkg per package record, the directory
     * and file counts, and the pool's offset and length within toc.
     */
    public static final class Built {
        byte[] toc;
        List<Nup.Pkg> packages = new ArrayList<>();
        long dirs, files, poolOff, poolSize;
    }

    /**
     * Catch order matters because Refused and EOFException are both IOExceptions: Refused is
     * rethrown untouched first, then EOFException or any RuntimeException (such as an index
     * outside a table) gets the file name prepended, ahead of the general IOException case.
     */
    public static Built build(Nup.Source file, String name) throws Refused {
        try {
            return build0(file, name);
        } catch (Refused refused) {
            throw refused;
        } catch (EOFException | RuntimeException runtime) {
            throw new Refused(CUT_OFF, name + ": " + runtime, runtime);
        } catch (IOException io) {
            throw new Refused(CUT_OFF, io.getMessage(), io);
        }
    }

    /**
     * Directory records are long[]{nameOff, nameLen, firstKid, kidCount} and file records are
     * long[]{nameOff, nameLen, size, dataOff}. Each taken entry is {titleId, version, rootDir,
     * romfsDir, kind, flag, exefsDir}, with -1 for a missing tree.
     */
    private static Built build0(Nup.Source file, String name) throws IOException {
        // The whole file is read as one PFS0 whose entries are the NCAs.
        List<Ent> root = readPartitions(file, 0, file.size, name);
        B toc = new B();
        Built out = new Built();
        List<long[]> taken = new ArrayList<>();
        List<Ent> metas = new ArrayList<>();
        for (Ent entry : root) if (entry.name.endsWith(".cnmt.nca")) metas.add(entry);
        if (metas.isEmpty()) throw new Refused(NOT_PACKAGE, name + ": no metadata NCA (*.cnmt.nca): not an NSP Box package");
        // Sorting by name makes package order, and so the record indices, independent of the PFS0
        // entry order.
        metas.sort((one, other) -> one.name.compareTo(other.name));
        for (Ent meta : metas) {
            long[] pid = new long[2];
            List<Sec> secs = readNca(file, meta, pid);
            // The content-type byte must be 1 and the first section must be a PFS0, which is where
            // the .cnmt is read from.
            need(pid[1] == 1 && !secs.isEmpty() && !secs.get(0).romfs, meta.name + ": not a metadata NCA");
            List<Ent> cnmtPfs = readPartitions(file, secs.get(0).off, secs.get(0).size, meta.name);
            // Exactly one entry between 0x30 and 1 MiB, so the whole meta fits in memory and the
            // fixed header fields exist.
            need(cnmtPfs.size() == 1 && cnmtPfs.get(0).size >= 0x30 && cnmtPfs.get(0).size <= (1 << 20), meta.name + ": expected one .cnmt");
            byte[] cnmt = readBytes(file, cnmtPfs.get(0).off, cnmtPfs.get(0).size, meta.name);
            long titleId = readU64(cnmt, 0);
            long version = readU32(cnmt, 8);
            // Fixed header: title ID u64 at 0, version u32 at 8, type byte at 12, extended header
            // length u16 at 14, record count u16 at 16.
            int type = cnmt[12] & 0xff;
            int extLen = Nup.u16(cnmt, 14), nContent = Nup.u16(cnmt, 16);
            // Types 0x81 and 0x83 get the patch sentence; any other type besides 0x80 and 0x82 is
            // refused as not a package.
            if (type != 0x80 && type != 0x82) {
                throw new Refused(
                        (type == 0x81 || type == 0x83) ? PATCH : NOT_PACKAGE,
                        meta.name + ": a content meta of type 0x" + Integer.toHexString(type) + "; only a game snapshot or a DLC is read");
            }
            // Records start at 0x20 + extLen, 0x38 bytes each, and the check also keeps 0x20 bytes
            // past the last one; e.g. extLen 0x10 with two records needs at least
            // 0x20+0x10+0x20+0x70 = 0xC0 bytes.
            need(0x20L + extLen + 0x20L + 0x38L * nContent <= cnmt.length, meta.name + ": the .cnmt is cut off");
            int exe = -1, rom = -1;
            for (int i = 0; i < nContent; i++) {
                int off = 0x20 + extLen + 0x38 * i;
                // Only records whose byte 0x36 is 1 under a type 0x80 meta, or 2 under a type 0x82
                // meta, are opened.
                if ((cnmt[off + 0x36] & 0xff) != (type == 0x80 ? 1 : 2)) continue;
                StringBuilder id = new StringBuilder();
                // The 16 content ID bytes at record offset 0x20 become 32 lowercase hex digits,
                // the entry name looked up in the outer PFS0.
                for (int b = 0; b < 16; b++) id.append(String.format("%02x", cnmt[off + 0x20 + b] & 0xff));
                id.append(".nca");
                Ent content = null;
                // With duplicate names the last matching entry wins.
                for (Ent entry : root) if (entry.name.equals(id.toString())) content = entry;
                need(content != null, "content " + id + " is not in the NSP");
                long[] cpid = new long[2];
                List<Sec> csecs = readNca(file, content, cpid);
                // Each content NCA must carry the meta's title ID as its program ID, so an NCA
                // belonging to another title is refused.
                need(cpid[0] == titleId, id + ": program ID " + Long.toHexString(cpid[0]) + ", the record's is " + Long.toHexString(titleId));
                for (Sec s : csecs) {
                    // Only the first RomFS section over all opened NCAs is walked, and an ExeFS
                    // only for type 0x80; later ones are skipped once rom or exe is no longer
                    // negative.
                    if (s.romfs && rom < 0) rom = readRomfs(file, toc, s);
                    else if (!s.romfs && type == 0x80 && exe < 0) exe = readExefs(file, toc, s, id.toString());
                }
            }
            // The package root is added after its subtrees, so its child run starts at the current
            // end of kids; its empty name writes nothing to the pool.
            int self = toc.dirs.size();
            toc.dirs.add(new long[]{toc.name(new byte[0]), 0, toc.kids.size(), 0});
            // ExeFS is appended before RomFS, which keeps the run sorted because "exefs" precedes
            // "romfs" bytewise.
            if (exe >= 0) {
                toc.dirs.get(self)[3] += 1;
                toc.kids.add((long) exe);
            }
            if (rom >= 0) {
                byte[] romfs = "romfs".getBytes(StandardCharsets.UTF_8);
                // walkDir gave the RomFS root an empty name; it is renamed in place so it appears
                // as a child named romfs under the package root.
                toc.dirs.get(rom)[0] = toc.name(romfs);
                toc.dirs.get(rom)[1] = romfs.length;
                toc.dirs.get(self)[3] += 1;
                toc.kids.add((long) rom);
            }
            // kind is 2 for type 0x82, otherwise 1 when the version is non-zero and 0 for version
            // 0; the flag field is 1 only for kind 1.
            int kind = type == 0x82 ? 2 : (version != 0 ? 1 : 0);
            taken.add(new long[]{titleId, version, self, rom, kind, kind == 1 ? 1 : 0, exe});
        }
        // Lay out the TOC: header, package records, directories, files, child indices, name pool
        long nDirs = toc.dirs.size(), nFiles = toc.files.size(), nPkgs = taken.size();
        byte[] pool = toc.pool.toByteArray();
        // Sections follow each other with fixed strides; e.g. one package, 3 dirs, 2 files and 4
        // kids give dirOff 0x70, fileOff 0xB8, kidOff 0x158 and poolOff 0x168.
        long dirOff = 0x30 + 0x40 * nPkgs, fileOff = dirOff + 0x18 * nDirs, kidOff = fileOff + 0x50 * nFiles, poolOff = kidOff + 0x04 * toc.kids.size();
        // The buffer is zero-filled, so the unwritten tail of each fixed-size record stays zero.
        ByteBuffer b = ByteBuffer.allocate((int) (poolOff + pool.length)).order(ByteOrder.LITTLE_ENDIAN);
        // Header: the magic TOC plus byte 1, the package count as an int, then the directory
        // count, file count, pool offset and pool length as longs, 0x28 bytes in a 0x30 header.
        b.put(new byte[]{'T', 'O', 'C', 0x01}).putInt((int) nPkgs).putLong(nDirs).putLong(nFiles).putLong(poolOff).putLong(pool.length);
        for (int i = 0; i < nPkgs; i++) {
            // The position is set per record, so each record starts at its fixed slot whatever was
            // written before it.
            long[] rec = taken.get(i);
            ((Buffer) b).position(0x30 + 0x40 * i);
            // Record: title ID, root dir index, ExeFS dir index, RomFS dir index, version, kind
            // and flag; a missing tree is written as 0xffffffff.
            b.putLong(rec[0]).putInt((int) rec[2]).putInt((int) (rec[6] < 0 ? 0xffffffffL : rec[6])).putInt((int) (rec[3] < 0 ? 0xffffffffL : rec[3])).putInt((int) rec[1]).put((byte) rec[4]).put((byte) rec[5]);
            out.packages.add(new Nup.Pkg(i, rec[0], rec[2], rec[6] < 0 ? 0xffffffffL : rec[6], rec[3] < 0 ? 0xffffffffL : rec[3], rec[1], (int) rec[4], (int) rec[5]));
        }
        for (int i = 0; i < nDirs; i++) {
      long[] dir = toc.dirs.get(i);
      ((Buffer) b).position((int)(dirOff + 0x18 * i));
      // Four ints: name offset, name length, first child index and child count.
      b.putInt((int) dir[0]).putInt((int) dir[1]).putInt((int) dir[2]).putInt((int) dir[3]);
    }
        for (int i = 0; i < nFiles; i++) {
            long[] file2 = toc.files.get(i);
            ((Buffer) b).position((int) (fileOff + 0x50 * i));
            // Two ints for the name, then three longs taken from size, data offset and size.
            b.putInt((int) file2[0]).putInt((int) file2[1]).putLong(file2[2]).putLong(file2[3]).putLong(file2[2]);
        }
        // File children carry bit 40; their index lands after all directories
        for (int i = 0; i < toc.kids.size(); i++) {
      // Values without bit 40 are directory indices; file values carry bit 40 and map to file
      // index plus nDirs, so with 3 dirs file 1 is written as 4.
      long k = toc.kids.get(i);
      ((Buffer) b).position((int)(kidOff + 4 * i));
      b.putInt((int) ((k & (1L << 40)) != 0 ? (k & ~(1L << 40)) + nDirs : k));
    }
        ((Buffer) b).position((int) poolOff);
        b.put(pool);
        out.toc = b.array();
        out.dirs = nDirs;
        out.files = nFiles;
        out.poolOff = poolOff;
        out.poolSize = pool.length;
        return out;
    }

    /**
     * Adds one exefs directory whose children are the PFS0's entries as files, and returns its
     * index; entry offsets are already absolute, and empty files get offset 0.
     */
    private static int readExefs(Nup.Source f, B toc, Sec sec, String who) throws IOException {
        List<Ent> ents = readPartitions(f, sec.off, sec.size, who);
        List<Kid> kids = new ArrayList<>();
        int self = (int) toc.dirs.size();
        byte[] tex = "exefs".getBytes(StandardCharsets.UTF_8);
        toc.dirs.add(new long[]{toc.name(tex), tex.length, 0, 0});
        for (Ent ent : ents) {
            byte[] nm = ent.name.getBytes(StandardCharsets.UTF_8);
            // readPartitions already refused empty names and names containing '/'; this adds a
            // 0x300-byte limit and refuses . and ..
            need(nm.length <= 0x300 && !ent.name.equals(".") && !ent.name.equals(".."), who + ": a bad ExeFS file name");
            toc.files.add(new long[]{toc.name(nm), nm.length, ent.size, ent.size == 0 ? 0 : ent.off});
            kids.add(new Kid(true, (int) toc.files.size() - 1, nm));
        }
        // Sorting and then comparing neighbours finds any duplicate, since equal names end up
        // adjacent.
        kids.sort(BY_NAME);
        for (int i = 1; i < kids.size(); i++) {
            need(BY_NAME.compare(kids.get(i - 1), kids.get(i)) != 0, who + ": an ExeFS file twice");
        }
        long[] d = toc.dirs.get(self);
        d[2] = toc.kids.size();
        d[3] = kids.size();
        // The run is appended right after firstKid is set to the current end; file indices get bit
        // 40 so the layout step can shift them past the directories.
        for (Kid kid : kids) toc.kids.add(kid.file ? kid.id | (1L << 40) : kid.id);
        return self;
    }

    private static final class Sec {
        long off, size;
        boolean romfs;
    }

    /** The NCA header reader: verify, read the program ID, content type and sections. */
    private static List<Sec> readNca(Nup.Source file, Ent nca, long[] ids) throws IOException {
        // The header is 0xC00 bytes; ids[0] gets the program ID at 0x210 and ids[1] the
        // content-type byte at 0x205.
        need(nca.size >= 0xC00, nca.name + ": shorter than an NCA header");
        byte[] header = readBytes(file, nca.off, 0xC00, nca.name);
        // Without the NCA3 magic at 0x200 the header is taken as encrypted.
        if (header[0x200] != 'N' || header[0x201] != 'C' || header[0x202] != 'A' || header[0x203] != '3') {
            throw new Refused(ENCRYPTED,
                    nca.name + ": no plain NCA3 header (an encrypted, retail NCA: only plaintext NSPs are read, with no keys)");
        }
        ids[0] = readU64(header, 0x210);
        ids[1] = header[0x205] & 0xff;
        List<Sec> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four section entries from 0x240 with a 0x10 stride give start and end in 0x200-byte
            // units; both zero marks an empty slot.
            long start = readU32(header, 0x240 + 0x10 * i), end = readU32(header, 0x244 + 0x10 * i);
            if (start == 0 && end == 0) continue;
            // start >= 6 keeps the section past the 0xC00-byte header; e.g. start 6 and end 10
            // give a 0x800-byte section at NCA offset 0xC00.
            need(start >= 6 && end > start && end * 0x200 <= nca.size, nca.name + ": section " + i + " is outside the NCA");
            // Each section's header block is 0x200 bytes from 0x400; its bytes 2, 3 and 4 give the
            // filesystem type, hash type and crypt type.
            int block = 0x400 + 0x200 * i;
            int fsType = header[block + 2] & 0xff, hashType = header[block + 3] & 0xff, crypt = header[block + 4] & 0xff;
            long size = (end - start) * 0x200;
            long base = nca.off + start * 0x200;
            // Only crypt type 1 is read; every other value is refused as encrypted.
            if (crypt != 1) {
                throw new Refused(ENCRYPTED,
                        nca.name + ": section " + i + " is encrypted (type " + crypt + ")");
            }
            Sec s = new Sec();
            // Hash type 2 with filesystem 1 is read as a PFS0 whose section-relative offset and
            // size sit at block+0x40 and +0x48; any pair other than this and the RomFS case raises
            // a plain IOException, reported as CUT_OFF.
            if (hashType == 2 && fsType == 1) {
                long poff = readU64(header, block + 0x40), psize = readU64(header, block + 0x48);
                // Bounds are checked by subtraction so that poff + psize cannot overflow.
                need(poff >= 0 && psize >= 0 && poff <= size && psize <= size - poff, nca.name + ": section " + i + ": the PFS0 is outside it");
                s.off = base + poff;
                s.size = psize;
            } else if (hashType == 3 && fsType == 0) {
                // Hash type 3 with filesystem 0 is read as RomFS behind an IVFC header.
                int ivfc = block;
                need(header[ivfc + 0x08] == 'I' && header[ivfc + 0x09] == 'V' && header[ivfc + 0x0a] == 'F' && header[ivfc + 0x0b] == 'C', nca.name + ": section " + i + ": no IVFC header");
                long levels = readU32(header, ivfc + 0x14);
                need(levels >= 3 && levels <= 7, nca.name + ": section " + i + ": " + levels + " IVFC levels");
                // Level records are 0x18 bytes from block+0x18, and the one at index levels-2
                // gives the offset and size used; e.g. 7 levels use the record at block+0x90.
                int layer = ivfc + 0x18 + 0x18 * (int) (levels - 2);
                long poff = readU64(header, layer), psize = readU64(header, layer + 8);
                need(poff >= 0 && psize >= 0 && poff <= size && psize <= size - poff, nca.name + ": section " + i + ": the RomFS is outside it");
                s.off = base + poff;
                s.size = psize;
                s.romfs = true;
            } else throw new IOException(nca.name + ": section " + i + ": filesystem " + fsType + " with hash " + hashType + " is not read");
            out.add(s);
        }
        return out;
    }

    /**
     * Failed checks throw a plain IOException rather than a Refused, so build reports them as
     * CUT_OFF with this message as the log line.
     */
    private static void need(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * One PFS0 entry: its name and the absolute offset and size of its data in the source.
     */
    public static final class Ent {
        String name;
        long off, size;
    }

    /**
     * Reads the PFS0 at base, bounded by size, and returns its entries with absolute offsets. The
     * 16-byte header holds the magic, the entry count u32 at 4 and the string table size u32 at 8,
     * followed by 0x18-byte entries and the string table.
     */
    private static List<Ent> readPartitions(Nup.Source f, long base, long size, String who) throws IOException {
        need(size >= 16, who + ": not a plaintext PFS0");
        byte[] head = readBytes(f, base, 16, who);
        need(head[0] == 'P' && head[1] == 'F' && head[2] == 'S' && head[3] == '0', who + ": not a plaintext PFS0");
        long n = readU32(head, 4), strTable = readU32(head, 8);
        // The 2^20 entry cap and this size check bound the table read; e.g. 2 entries with a 0x20
        // string table need at least 16+0x30+0x20 = 0x60 bytes.
        need(n <= (1 << 20) && 16 + 0x18 * n + strTable <= size, who + ": the PFS0 header is cut off");
        byte[] table = readBytes(f, base + 0x10, 0x18 * n + strTable, who);
        // Entry data offsets count from the end of the string table, not from base.
        long data = base + 0x10 + 0x18 * n + strTable;
        List<Ent> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long edata = readU64(table, 0x18 * i), esize = readU64(table, 0x18 * i + 8), ename = readU32(table, 0x18 * i + 0x10);
            // Each entry's data must lie inside the PFS0 after its tables, checked by subtraction
            // to avoid overflow.
            need(ename < strTable && edata >= 0 && esize >= 0 && edata <= size - (data - base) && esize <= size - (data - base) - edata, who + ": entry " + i + " is outside the PFS0");
            int p = (int) (0x18 * n + ename), q = p;
            while (q < table.length && table[q] != 0) q++;
            // A name ends at a NUL or at the end of the table, whichever comes first.
            String name = new String(table, p, q - p, StandardCharsets.UTF_8);
            need(!name.isEmpty() && name.indexOf('/') < 0, who + ": entry " + i + " has a bad name");
            Ent entry = new Ent();
            entry.name = name;
            entry.off = data + edata;
            entry.size = esize;
            out.add(entry);
        }
        return out;
    }

    /**
     * Reads len bytes at off after checking that they lie inside the file and fit in one array.
     */
    private static byte[] readBytes(Nup.Source f, long off, long len, String who) throws IOException {
        need(off >= 0 && len >= 0 && off <= f.size && len <= f.size - off && len < Integer.MAX_VALUE - 16, who + ": a read outside the file");
        byte[] buffer = new byte[(int) len];
        f.read(off, buffer, 0, buffer.length);
        return buffer;
    }

    private static long readU32(byte[] body, int pos) {
        return Nup.u32(body, pos);
    }

    private static long readU64(byte[] body, int pos) {
        return Nup.u64(body, pos);
    }

    /**
     * Compares names as unsigned bytes, and a name that is a prefix of another sorts first; e.g.
     * "a" comes before "ab", and a byte 0xC3 comes after 'z'.
     */
    private static final Comparator<Kid> BY_NAME = (one, other) -> {
        int n = Math.min(one.name.length, other.name.length);
        for (int i = 0; i < n; i++) {
            int d = (one.name[i] & 0xff) - (other.name[i] & 0xff);
            if (d != 0) return d;
        }
        return one.name.length - other.name.length;
    };

    // ---- RomFS reading ----------------------------------------------------

    public static final class B {
        /**
         * Shared TOC builder filled by build0, readExefs and walkDir; positions in dirs and files
         * are the record indices written to the TOC.
         */
        final List<long[]> dirs = new ArrayList<>(), files = new ArrayList<>();
        final List<Long> kids = new ArrayList<>();
        /**
         * Names are concatenated with no separator, which is why every record keeps the name
         * length beside its offset.
         */
        final ByteArrayOutputStream pool = new ByteArrayOutputStream();

        /**
         * Returns the pool offset where text starts; empty text writes nothing and returns the
         * current size.
         */
        public long name(byte[] text) {
            long off = pool.size();
            pool.write(text, 0, text.length);
            return off;
        }
    }

    /**
     * A child waiting to be sorted: whether it is a file, its index in files or dirs, and its name
     * bytes for BY_NAME.
     */
    public static final class Kid {
        final boolean file;
        final int id;
        final byte[] name;

        public Kid(boolean file, int id, byte[] name) {
            this.file = file;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * State shared by one RomFS walk: both metadata tables, the section size, data offset and
     * absolute base, the remaining visit budgets and the builder.
     */
    public static final class Walk {
        byte[] dirTable, fileTable;
        long size, data, base;
        long dleft, fleft;
        B tocBuilder;
    }

    /**
     * Walks one RomFS section into toc and returns the index of its root directory. The 0x50-byte
     * header must begin with its own size; the directory table is at 0x18/0x20, the file table at
     * 0x38/0x40 and the data offset at 0x48, all relative to the section.
     */
    private static int readRomfs(Nup.Source f, B toc, Sec sec) throws IOException {
        need(sec.size >= 0x50, "bad RomFS header");
        byte[] h = readBytes(f, sec.off, 0x50, "the RomFS");
        need(readU64(h, 0) == 0x50, "bad RomFS header");
        long dirTab = readU64(h, 0x18), dirLen = readU64(h, 0x20);
        long fileTab = readU64(h, 0x38), fileLen = readU64(h, 0x40);
        long data = readU64(h, 0x48);
        // dirLen of at least 0x18 guarantees that the root entry at offset 0 can be read.
        need(dirTab >= 0 && dirLen >= 0x18 && dirTab <= sec.size && dirLen <= sec.size - dirTab
                && fileTab >= 0 && fileLen >= 0 && fileTab <= sec.size && fileLen <= sec.size - fileTab
                && data >= 0 && data <= sec.size, "RomFS tables out of bounds");
        Walk tw = new Walk();
        tw.dirTable = readBytes(f, sec.off + dirTab, dirLen, "the RomFS");
        tw.fileTable = readBytes(f, sec.off + fileTab, fileLen, "the RomFS");
        tw.size = sec.size;
        tw.data = data;
        tw.base = sec.off;
        // Entries take at least 0x18 and 0x20 bytes, so more visits than len/size plus one can
        // only come from a loop; e.g. dirLen 0x48 allows 4 directory visits.
        tw.dleft = dirLen / 0x18 + 1;
        tw.fleft = fileLen / 0x20 + 1;
        tw.tocBuilder = toc;
        return walkDir(tw, 0, new byte[0], 0);
    }

    /**
     * Adds the directory at doff named dname, recurses into its subdirectories before writing its
     * own child run, and returns its index; because subtrees append their runs first, each run
     * stays contiguous.
     */
    private static int walkDir(Walk tw, int doff, byte[] dname, int depth) throws IOException {
        need(depth <= 255, "RomFS nested too deep");
        B toc = tw.tocBuilder;
        int self = (int) toc.dirs.size();
        toc.dirs.add(new long[]{toc.name(dname), dname.length, 0, 0});
        List<Kid> kids = new ArrayList<>();
        // A directory entry holds its sibling link at +4, first child directory at +8 and first
        // file at +12; 0xffffffff ends a chain.
        for (long child = readU32(tw.dirTable, doff + 8); child != 0xffffffffL; ) {
            // The budget check catches cycles, and the bounds check covers the 0x18-byte entry
            // before it is read or recursed into.
            need(tw.dleft-- > 0 && child + 0x18 <= tw.dirTable.length, "bad or cyclic RomFS directory");
            long nameLen = readU32(tw.dirTable, (int) (child + 0x14));
            long next = readU32(tw.dirTable, (int) (child + 4));
            // The name length at +0x14 and the name bytes from +0x18 must lie inside the table.
            need(nameLen <= tw.dirTable.length - child - 0x18, "RomFS directory name out of bounds");
            byte[] name = Arrays.copyOfRange(tw.dirTable, (int) (child + 0x18), (int) (child + 0x18 + nameLen));
            int sub = walkDir(tw, (int) child, name, depth + 1);
            kids.add(new Kid(false, sub, name));
            child = next;
        }
        for (long child = readU32(tw.dirTable, doff + 12); child != 0xffffffffL; ) {
            need(tw.fleft-- > 0 && child + 0x20 <= tw.fileTable.length, "bad or cyclic RomFS file");
            // A file entry holds its sibling link at +4, data offset at +8, size at +0x10, name
            // length at +0x1c and name from +0x20.
            long off = readU64(tw.fileTable, (int) (child + 8)), size = readU64(tw.fileTable, (int) (child + 0x10));
            long next = readU32(tw.fileTable, (int) (child + 4));
            long nameLen = readU32(tw.fileTable, (int) (child + 0x1c));
            // The data must lie inside the section after the data offset, checked by subtraction.
            need(nameLen <= tw.fileTable.length - child - 0x20 && off >= 0 && size >= 0 && off <= tw.size - tw.data && size <= tw.size - tw.data - off, "RomFS file out of bounds");
            byte[] name = Arrays.copyOfRange(tw.fileTable, (int) (child + 0x20), (int) (child + 0x20 + nameLen));
            // The stored offset is absolute in the source: section base plus data offset plus the
            // file's offset; empty files get 0.
            toc.files.add(new long[]{toc.name(name), nameLen, size, size == 0 ? 0 : tw.base + tw.data + off});
            kids.add(new Kid(true, toc.files.size() - 1, name));
            child = next;
        }
        // Names are checked only here, after both chains, so every child of this directory is
        // covered.
        for (Kid kid : kids) {
            String text = new String(kid.name, StandardCharsets.UTF_8);
            need(kid.name.length > 0 && kid.name.length <= 0x300 && text.indexOf('/') < 0 && text.indexOf('\0') < 0 && !text.equals(".") && !text.equals(".."), "a RomFS name that is not a plain file name");
        }
        // Sorting then comparing neighbours refuses a name used twice, whether by two files, two
        // directories or one of each.
        kids.sort(BY_NAME);
        for (int i = 1; i < kids.size(); i++) {
            need(BY_NAME.compare(kids.get(i - 1), kids.get(i)) != 0, "a RomFS name twice in a directory");
        }
        // The run starts at the current end of kids, after every subtree run added during the
        // recursion.
        long[] d = toc.dirs.get(self);
        d[2] = toc.kids.size();
        d[3] = kids.size();
        for (Kid kid : kids) toc.kids.add(kid.file ? kid.id | (1L << 40L) : kid.id);
        return self;
    }
}
