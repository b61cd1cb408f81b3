/*
 * Reads .nup packages and plaintext .nsp files as one table of contents (TOC): package records,
 * directories, files, child indices and a name pool, laid out as Nsp.build writes it. An .nsp is
 * turned into a TOC by Nsp.build; a .nup carries its TOC itself:
 *
 *   0x00  "NUP\1"  u32 0  u64 TOC offset  u64 TOC size  u64 0       (header, 0x20 bytes)
 *
 * A file record gives the entry's size, its data offset in the container and its stored size;
 * a stored size other than the size means the stored bytes are one zstd frame. Children of a
 * directory are sorted by unsigned bytes, so lookups search them by halves. Package selectors:
 * "base" for the base, the version number for an update. A spec "<file>:<selector>/<part>"
 * names a part of a package; parse() reads it back. Picked documents (PickedNup) are opened
 * through their descriptor, so no Context is needed here.
 */
package dev.daltavik.android;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Nup {
    static final long NONE = 0xFFFFFFFFL;
    private static final int NUP_HEAD = 0x20;

    final File file;
    final List<Pkg> packages = new ArrayList<>();
    /** The container's path, size and time: what a cached verdict is keyed by. */
    final String identity;
    private final byte[] toc;
    private final long nDirs, nFiles, dirOff, fileOff, kidOff, poolOff;

    private Nup(File file, String identity, byte[] toc) throws IOException {
        this.file = file;
        this.identity = identity;
        this.toc = toc;
        if (toc.length < 0x30 || toc[0] != 'T' || toc[1] != 'O' || toc[2] != 'C' || toc[3] != 1) {
            throw new IOException(file.getName() + ": no table of contents");
        }
        long nPkgs = u32(toc, 4);
        nDirs = u64(toc, 8);
        nFiles = u64(toc, 16);
        poolOff = u64(toc, 24);
        long poolSize = u64(toc, 32);
        dirOff = 0x30 + 0x40 * nPkgs;
        fileOff = dirOff + 0x18 * nDirs;
        kidOff = fileOff + 0x50 * nFiles;
        if (nPkgs > 0xFFFF || nDirs > toc.length || nFiles > toc.length || kidOff > poolOff
                || poolOff + poolSize > toc.length) {
            throw new IOException(file.getName() + ": the table of contents is damaged");
        }
        for (int i = 0; i < nPkgs; i++) {
            int at = 0x30 + 0x40 * i;
            packages.add(new Pkg(i, u64(toc, at), u32(toc, at + 8), u32(toc, at + 12), u32(toc, at + 16),
                    u32(toc, at + 20), toc[at + 24] & 0xff, toc[at + 25] & 0xff));
        }
    }

    /** A directory or file of the TOC. */
    static final class Node {
        boolean dir;
        long childCount;
        long index, firstChild, size, offset, stored;
        byte[] name;
    }

    /** One package record: a base, an update or a DLC. */
    static final class Pkg {
        int index;
        long titleId, root, exefsDir, romfsDir, version;
        int kind, flags;

        Pkg(int index, long titleId, long root, long exefsDir, long romfsDir, long version, int kind, int flags) {
            this.index = index;
            this.titleId = titleId;
            this.root = root;
            this.exefsDir = exefsDir;
            this.romfsDir = romfsDir;
            this.version = version;
            this.kind = kind;
            this.flags = flags;
        }

        /** "base", the update's version number, or null for a DLC. */
        String selector() {
            return kind == 0 ? "base" : kind == 1 ? String.valueOf(version) : null;
        }
    }

    /** Random access to the container file, plain or picked. */
    static final class Source implements Closeable {
        final long size;
        final String key;
        private final FileChannel channel;
        private final Closeable owner;

        Source(FileChannel channel, Closeable owner, long size, String key) {
            this.channel = channel;
            this.owner = owner;
            this.size = size;
            this.key = key;
        }

        /** Reads exactly {@code n} bytes at {@code off}. */
        void read(long off, byte[] b, int o, int n) throws IOException {
            ByteBuffer buf = ByteBuffer.wrap(b, o, n);
            long at = off;
            while (buf.hasRemaining()) {
                int got = channel.read(buf, at);
                if (got < 0) throw new EOFException("the file ends at " + at);
                at += got;
            }
        }

        @Override
        public void close() throws IOException {
            owner.close();
        }
    }

    /** What the control data says of a game. */
    static final class Meta {
        String title, version, publisher;
        byte[] icon;

        /** Name, publisher and display version out of a control.nacp block. */
        static Meta parse(byte[] b) throws IOException {
            if (b == null || b.length < 0x300) throw new IOException("the control data is too short");
            Meta m = new Meta();
            byte[] titles = Nacp.titles(b);
            int e = Nacp.entry(titles, Nacp.language(Nacp.phoneLanguage()));
            if (e >= 0) {
                m.title = Nacp.text(titles, e * 0x300, 0x200);
                m.publisher = Nacp.text(titles, e * 0x300 + 0x200, 0x100);
            }
            m.version = b.length >= 0x3070 ? Nacp.text(b, 0x3060, 0x10) : null;
            return m;
        }
    }

    /** A spec taken apart: the container, the package selector (null = newest) and the part. */
    static final class Ref {
        final String path, selector, sub;

        Ref(String path, String selector, String sub) {
            this.path = path;
            this.selector = selector;
            this.sub = sub;
        }
    }

    // ---- names ----------------------------------------------------------------------------

    static boolean isNup(File f) {
        return extOf(f.getName()) != null;
    }

    static String extOf(String name) {
        return name.endsWith(".nup") ? ".nup" : name.endsWith(".nsp") ? ".nsp" : null;
    }

    /** Ends in .nup or .nsp in another letter case. */
    static boolean wrongCase(File f) {
        String lower = f.getName().toLowerCase(Locale.ROOT);
        return (lower.endsWith(".nup") || lower.endsWith(".nsp")) && !isNup(f);
    }

    static boolean picked(File f) {
        return PickedNup.registered(f);
    }

    static String versionSelector(long v) {
        return v == 0 ? "base" : String.valueOf(v);
    }

    static String spec(File holder, String selector, String part) {
        return holder.getPath() + ":" + selector + (part == null || part.isEmpty() ? "" : "/" + part);
    }

    private static final Pattern SPEC = Pattern.compile("(.+?\\.(?:nup|nsp))(?::([^/]+))?(?:/(.*))?");

    /** A spec made by {@link #spec}, or a bare container path; null for anything else. */
    static Ref parse(String path) {
        if (path == null) return null;
        Matcher m = SPEC.matcher(path);
        if (!m.matches()) return null;
        return new Ref(m.group(1), m.group(2), m.group(3) == null ? "" : m.group(3));
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    static long u32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    static long u64(byte[] b, int off) {
        return u32(b, off) | u32(b, off + 4) << 32;
    }

    // ---- opening --------------------------------------------------------------------------

    static Source source(File f) throws IOException {
        if (picked(f)) {
            ParcelFileDescriptor pfd = PickedNup.open(f);
            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            FileChannel ch = in.getChannel();
            long size = pfd.getStatSize() >= 0 ? pfd.getStatSize() : ch.size();
            return new Source(ch, () -> {
                in.close();
                pfd.close();
            }, size, f.getAbsolutePath() + ":" + size + ":picked");
        }
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        long size = raf.length();
        return new Source(raf.getChannel(), raf, size, f.getAbsolutePath() + ":" + size + ":" + f.lastModified());
    }

    private static final Map<String, Nup> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, Nup>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Nup> e) {
                    return size() > 8;
                }
            });

    /** Opens a .nup or .nsp (plain or picked) and reads its table of contents. */
    static Nup open(File f) throws IOException {
        try (Source src = source(f)) {
            Nup known = CACHE.get(src.key);
            if (known != null) return known;
            Nup nup;
            if (f.getName().endsWith(".nsp")) {
                nup = new Nup(f, src.key, Nsp.build(src, f.getName()).toc);
            } else {
                if (src.size < NUP_HEAD) throw new IOException(f.getName() + " is too short for a .nup");
                byte[] head = new byte[NUP_HEAD];
                src.read(0, head, 0, NUP_HEAD);
                if (head[0] != 'N' || head[1] != 'U' || head[2] != 'P' || head[3] != 1) {
                    throw new IOException(f.getName() + " is not a .nup (no NUP header)");
                }
                long off = u64(head, 8), len = u64(head, 16);
                if (off < NUP_HEAD || len < 0x30 || len > (1 << 30) || off > src.size - len) {
                    throw new IOException(f.getName() + ": the table of contents lies outside the file");
                }
                byte[] toc = new byte[(int) len];
                src.read(off, toc, 0, toc.length);
                nup = new Nup(f, src.key, toc);
            }
            CACHE.put(src.key, nup);
            return nup;
        }
    }

    /** The package records and names only; the TOC is one read, so this is open. */
    static Nup peek(File f) throws IOException {
        return open(f);
    }

    /** The other .nup/.nsp files beside {@code f} that belong to the same game. */
    static List<Nup> companions(File f) {
        List<Nup> out = new ArrayList<>();
        File dir = f.getAbsoluteFile().getParentFile();
        File[] kids = picked(f) || dir == null ? null : dir.listFiles();
        if (kids == null) return out;
        Nup own;
        try {
            own = open(f);
        } catch (IOException e) {
            return out;
        }
        long title = own.gameTitle();
        if (title < 0) return out;
        Arrays.sort(kids);
        for (File k : kids) {
            if (k.getName().startsWith(".") || !k.isFile() || !isNup(k) || k.getAbsoluteFile().equals(f.getAbsoluteFile())) continue;
            try {
                Nup other = open(k);
                for (Pkg p : other.packages) {
                    long delta = p.titleId - title - 0x1000;
                    if (p.titleId == title || p.kind == 2 && delta > 0 && delta <= 2000) {
                        out.add(other);
                        break;
                    }
                }
            } catch (IOException | RuntimeException unreadable) {
                // not a companion
            }
        }
        return out;
    }

    /** The file, {@code f} or a companion, that holds the package a selector names. */
    static File holder(File f, String selector) {
        try {
            if (open(f).find(selector) != null) return f;
        } catch (IOException unreadable) {
            return f;
        }
        for (Nup other : companions(f)) if (other.find(selector) != null) return other.file;
        return f;
    }

    // ---- packages -------------------------------------------------------------------------

    private long gameTitle() {
        Pkg p = newest();
        if (p != null) return p.titleId;
        for (Pkg d : packages) if (d.kind == 2) return (d.titleId - 0x1000) & ~0xFFFL;
        return -1;
    }

    Pkg base() {
        for (Pkg p : packages) if (p.kind == 0) return p;
        return null;
    }

    Pkg find(String selector) {
        if (selector == null) return null;
        for (Pkg p : packages) if (selector.equals(p.selector())) return p;
        return null;
    }

    /** The game package (base or update) of the highest version. */
    Pkg newest() {
        Pkg best = null;
        for (Pkg p : packages) {
            if (p.kind != 0 && p.kind != 1) continue;
            long v = p.kind == 0 ? 0 : p.version;
            if (best == null || v > (best.kind == 0 ? 0 : best.version)) best = p;
        }
        return best;
    }

    List<Pkg> of(int kind) {
        List<Pkg> out = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) out.add(p);
        return out;
    }

    // ---- nodes ----------------------------------------------------------------------------

    Node dir(long index) throws IOException {
        if (index == NONE) return null;
        if (index < 0 || index >= nDirs) throw new IOException(file.getName() + ": no directory " + index);
        return node(index);
    }

    /** Node {@code i}: directories first, then files. */
    private Node node(long i) throws IOException {
        Node n = new Node();
        n.index = i;
        if (i < nDirs) {
            int at = (int) (dirOff + 0x18 * i);
            n.dir = true;
            n.name = name(u32(toc, at), u32(toc, at + 4));
            n.firstChild = u32(toc, at + 8);
            n.childCount = u32(toc, at + 12);
            if (n.firstChild + n.childCount > (poolOff - kidOff) / 4) throw new IOException(file.getName() + ": a bad directory");
        } else if (i - nDirs < nFiles) {
            int at = (int) (fileOff + 0x50 * (i - nDirs));
            n.name = name(u32(toc, at), u32(toc, at + 4));
            n.size = u64(toc, at + 8);
            n.offset = u64(toc, at + 16);
            n.stored = u64(toc, at + 24);
        } else {
            throw new IOException(file.getName() + ": no entry " + i);
        }
        return n;
    }

    private byte[] name(long off, long len) throws IOException {
        if (off + len > toc.length - poolOff) throw new IOException(file.getName() + ": a name outside the pool");
        return Arrays.copyOfRange(toc, (int) (poolOff + off), (int) (poolOff + off + len));
    }

    private Node child(Node d, byte[] want) throws IOException {
        long lo = 0, hi = d.childCount - 1;
        while (lo <= hi) {
            long mid = (lo + hi) >>> 1;
            Node k = node(u32(toc, (int) (kidOff + 4 * (d.firstChild + mid))));
            int c = compare(k.name, want);
            if (c == 0) return k;
            if (c < 0) lo = mid + 1;
            else hi = mid - 1;
        }
        return null;
    }

    private static int compare(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }

    /** The node at {@code path} under the package's root, or null. */
    Node lookup(Pkg p, String path) {
        try {
            Node at = dir(p.root);
            for (String part : path.split("/")) {
                if (part.isEmpty()) continue;
                if (at == null || !at.dir) return null;
                at = child(at, part.getBytes(StandardCharsets.UTF_8));
            }
            return at;
        } catch (IOException damaged) {
            return null;
        }
    }

    /** A file's bytes; {@code max >= 0} keeps only the first {@code max}. */
    byte[] read(Node n, long max) throws IOException {
        if (n == null || n.dir) throw new IOException("not a file");
        long want = max < 0 ? n.size : Math.min(max, n.size);
        if (want > Integer.MAX_VALUE - 16) throw new IOException(file.getName() + ": an entry too large to read at once");
        try (Source src = source(file)) {
            if (n.stored == n.size) {
                byte[] out = new byte[(int) want];
                src.read(n.offset, out, 0, out.length);
                return out;
            }
            byte[] frame = stored(src, n);
            byte[] out = Zstd.decode(frame, 0, frame.length, max < 0 ? -1 : want);
            return out.length > want ? Arrays.copyOf(out, (int) want) : out;
        }
    }

    private byte[] stored(Source src, Node n) throws IOException {
        if (n.stored > Integer.MAX_VALUE - 16 || n.offset > src.size - n.stored) {
            throw new IOException(file.getName() + ": an entry outside the file");
        }
        byte[] frame = new byte[(int) n.stored];
        src.read(n.offset, frame, 0, frame.length);
        return frame;
    }

    /** Feeds a file's bytes to a digest. */
    void hashTo(Node n, MessageDigest d) throws IOException {
        if (n == null || n.dir) throw new IOException("not a file");
        try (Source src = source(file)) {
            if (n.stored == n.size) {
                byte[] buf = new byte[1 << 16];
                for (long at = 0; at < n.size; ) {
                    int len = (int) Math.min(buf.length, n.size - at);
                    src.read(n.offset + at, buf, 0, len);
                    d.update(buf, 0, len);
                    at += len;
                }
                return;
            }
            byte[] frame = stored(src, n);
            Zstd.decodeTo(frame, 0, frame.length, 1L << 27, d::update);
        }
    }

    /** The package's control data (control/control.nacp), or null when it has none. */
    byte[] metaBlock(Pkg p) throws IOException {
        Node n = lookup(p, "control/control.nacp");
        return n == null || n.dir ? null : read(n, -1);
    }

    /** Name, version, publisher and icon of the game, from its newest package with control data. */
    Meta gameMeta() throws IOException {
        List<Pkg> order = new ArrayList<>();
        Pkg newest = newest();
        if (newest != null) order.add(newest);
        if (base() != null && base() != newest) order.add(base());
        for (Pkg p : order) {
            byte[] block = metaBlock(p);
            if (block == null) continue;
            Meta m = Meta.parse(block);
            int lang = Nacp.language(Nacp.phoneLanguage());
            for (String k : new String[]{Nacp.LANGUAGES[lang][1], Nacp.LANGUAGES[0][1]}) {
                Node icon = lookup(p, "control/icon_" + k + ".dat");
                if (icon != null && !icon.dir) {
                    m.icon = read(icon, 1 << 20);
                    break;
                }
            }
            return m;
        }
        return new Meta();
    }
}
