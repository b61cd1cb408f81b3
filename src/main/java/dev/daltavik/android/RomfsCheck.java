/*
 * Checks each profile RomFS row against the game's actual files and turns the first failure into a
 * message telling the user to dump again. `check` walks the semicolon-separated rows and reads
 * each value in one of two ways: with `key` from a MessagePack map, which may be zstd-framed, or
 * with `line` from a text file. Both readers get their bytes from `bytes`, which picks a Nup
 * package or a plain folder from the shape of the source path. `MsgPack` is a forward-only cursor,
 * so callers must read the map header first and then alternate key and value reads.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Checks that a game's RomFS files hold the values a profile expects before
 * it is patched, reading either a {@link Nup} package or a plain folder.
 */
final class RomfsCheck {
    private RomfsCheck() {}

    /**
     * The mismatch message for the first of the profile's RomFS checks that
     * fails, or null when all of them pass.
     */
    public static String check(Profile p, String sourcePath, String romfsOf,
                               long baseMaterial) {
        // No profile, no checks or no source path means nothing can be compared, so the check
        // passes.
        if (p == null || p.romfsChecks.isEmpty() || sourcePath == null) return null;
        for (String row : p.romfsChecks.split(";")) {
            // The -1 limit keeps trailing empty fields, so a row "file|3|" still has three fields
            // and expects an empty line. Rows with any other field count are ignored.
            String[] f = row.split("\\|", -1);
            if (f.length != 3) continue;
            // A second field such as "key:version" names a map key. Anything else must parse as a
            // line number, or the row is skipped.
            String key = f[1].startsWith("key:") ? f[1].substring(4) : null;
            int line = 0;
            if (key == null) {
                try {
                    line = Integer.parseInt(f[1]);
                } catch (NumberFormatException bad) {
                    continue;
                }
            }
            // A main check can only run with a build ID to compare against.
            boolean needsBuildId = f[2].equals("main");
            // Without a build ID, a main row cannot be judged and is passed over rather than
            // failed.
            if (needsBuildId && romfsOf == null) continue;
            String value = null;
            try {
                value = key != null ? key(sourcePath, f[0], key)
                    : line(sourcePath, f[0], line);
            } catch (IOException unreadable) {
                // reported as missing below
            }
            // Main rows compare by build-ID prefix. Other rows need exact equality, which also
            // counts case and, for key values, untrimmed spaces.
            boolean ok = value != null && (needsBuildId ? sameBuild(value, romfsOf)
                : value.equals(f[2]));
            if (ok) continue;
            // The package-or-folder wording uses the same path test as `bytes`, so the message
            // names the source that was read.
            String package_ = Nup.parse(sourcePath) != null ? ".nup" : "folder";
            String version = baseMaterial == 0 ? "the base game's RomFS"
                : "version " + baseMaterial + "'s full update RomFS";
            String where = key != null ? key : "line " + line;
            // Long values are cut to their first 48 characters plus an ellipsis. A 60-character
            // value shows 48.
            String here = value == null ? "missing"
                : where + " is \"" + (value.length() > 48 ? value.substring(0, 48) + "\u2026" : value) + "\"";
            // Reached only for main rows, where `romfsOf` is known to be non-null.
            String want = needsBuildId ? "main's build ID "
                + romfsOf.substring(0, Math.min(16, romfsOf.length())) + "\u2026"
                : "\"" + f[2] + "\"";
            // The "under key" or "on line N" suffix appears only when the value is missing,
            // because otherwise `here` already names the location.
            return "This game " + package_ + "'s "
                + (baseMaterial == 0 ? "" : "update ") + "data is not " + version
                + " (" + f[0] + ": " + here + ", expected " + want
                + (value == null ? (key != null ? " under " : " on ") + where : "")
                + "). Dump or extract the " + (baseMaterial == 0 ? "game" : "update")
                + " again as the patched RomFS"
                + (package_.equals(".nup") ? "." : ", or use the .nup.");
        }
        return null;
    }

    /**
     * A key's string value out of a MessagePack map file, zstd framing
     * recognized; null when the key is absent.
     */
    public static String key(String sourcePath, String inner, String key)
        throws IOException {
        byte[] data = bytes(sourcePath, inner);
        // zstd frame magic
        if (data.length >= 4 && Zstd.le32(data, 0) == -47205080) {
            data = Zstd.decode(data, 0, data.length, -1L);
        }
        MsgPack pack = new MsgPack(data);
        // A negative count means the file is empty or its top level is not a map.
        long entries = pack.mapHeader();
        if (entries < 0) {
            throw new IOException(sourcePath + "/" + inner + " is not a MessagePack map");
        }
        for (long i = 0; i < entries; i++) {
            // A key that is not a string reads as null and never matches. A matching key with a
            // non-string value also yields null, so it looks the same as an absent key.
            if (key.equals(pack.string())) return pack.string();
            pack.skip();
        }
        return null;
    }

    /** Line {@code line} (1-based) of a text file, trimmed; null past the end. */
    public static String line(String sourcePath, String inner, int line)
        throws IOException {
        String[] lines = new String(bytes(sourcePath, inner),
            StandardCharsets.UTF_8).split("\r?\n", -1);
        return line <= lines.length ? lines[line - 1].trim() : null;
    }

    /** A content file's bytes, from a package's RomFS or a plain folder. */
    private static byte[] bytes(String sourcePath, String inner) throws IOException {
        Nup.Ref ref = Nup.parse(sourcePath);
        if (ref != null) {
            Nup d = Nup.open(new File(ref.path));
            // Without a selector, the newest package in the file is used.
            Nup.Pkg pkg = ref.selector == null ? d.newest()
                : d.find(ref.selector);
            if (pkg == null) throw new IOException(sourcePath + ": no such package");
            // An empty sub-path puts the file under the package's "romfs" tree.
            Nup.Node node = d.lookup(pkg, (ref.sub.isEmpty() ? "romfs" : ref.sub)
                + "/" + inner);
            if (node == null || node.dir) {
                throw new IOException(sourcePath + "/" + inner + " is not there");
            }
            return d.read(node, 1L << 20);
        }
        File file = new File(sourcePath, inner);
        if (!file.isFile()) throw new IOException(file + " is not there");
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Whether two build IDs name one build: the first, trimmed, is a hex ID of
     * at least 16 digits, and either one is a prefix of the other, case aside.
     */
    public static boolean sameBuild(String guid, String built) {
        guid = guid.trim().toLowerCase(Locale.ROOT);
        built = built.toLowerCase(Locale.ROOT);
        // Only the first ID is trimmed and has its digits checked. For example, "0123456789ABCDEF"
        // matches "0123456789abcdef00", and "ABC" always fails because it is too short.
        if (guid.length() < 16 || !guid.matches("[0-9a-f]+")) return false;
        return built.startsWith(guid) || guid.startsWith(built);
    }

    /** Just enough MessagePack to read string values out of a map. */
    public static final class MsgPack {
        private final byte[] data;
        /**
         * The read cursor, which every read method moves forward.
         */
        private int p;

        public MsgPack(byte[] data) {
            this.data = data;
        }

        private void advance(long n) throws IOException {
            // Compared as a remaining length so that a huge declared size cannot overflow `p`.
            if (n < 0 || n > data.length - p) throw new IOException("MessagePack: cut short");
            p += (int) n;
        }

        private int b8() throws IOException {
            if (p >= data.length) throw new IOException("MessagePack: cut short");
            return data[p++] & 0xff;
        }

        private long be(int size) throws IOException {
            long v = 0;
            // Big-endian and unsigned. The bytes 01 02 give 258.
            for (int i = 0; i < size; i++) v = v << 8 | b8();
            return v;
        }

        public long mapHeader() throws IOException {
            // Leaves the cursor in place when it returns -1.
            if (p >= data.length) return -1;
            int tag = data[p] & 0xff;
            if (tag >= 0x80 && tag <= 0x8f) {
                p++;
                return tag & 0xf;
            }
            if (tag == 0xde) {
                p++;
                return be(2);
            }
            if (tag == 0xdf) {
                p++;
                return be(4);
            }
            return -1;
        }

        public void skip() throws IOException {
            int tag = b8();
            // Positive and negative fixints, nil, false and true are all a single byte.
            if (tag <= 0x7f || tag >= 0xe0 || tag == 0xc0 || tag == 0xc2 || tag == 0xc3) return;
            // A fixmap holds twice its count in items, one key and one value per entry.
            if (tag <= 0x8f) for (long n = 0, m = 2L * (tag & 0xf); n < m; n++) skip();
            else if (tag <= 0x9f) for (long n = 0, m = tag & 0xf; n < m; n++) skip();
            else if (tag <= 0xbf) advance(tag & 0x1f);
            else switch (tag) {
                case 0xc4, 0xd9 -> advance(be(1));
                case 0xc5, 0xda -> advance(be(2));
                case 0xc6, 0xdb -> advance(be(4));
                // Ext payloads are preceded by one type byte, hence the extra 1.
                case 0xc7 -> advance(1 + be(1));
                case 0xc8 -> advance(1 + be(2));
                case 0xc9 -> advance(1 + be(4));
                case 0xca, 0xce, 0xd2 -> advance(4);
                case 0xcb, 0xcf, 0xd3 -> advance(8);
                case 0xcc, 0xd0 -> advance(1);
                case 0xcd, 0xd1 -> advance(2);
                // Fixext sizes are one type byte plus 1, 2, 4, 8 or 16 data bytes.
                case 0xd4 -> advance(2);
                case 0xd5 -> advance(3);
                case 0xd6 -> advance(5);
                case 0xd7 -> advance(9);
                case 0xd8 -> advance(17);
                case 0xdc -> { for (long n = 0, m = be(2); n < m; n++) skip(); }
                case 0xdd -> { for (long n = 0, m = be(4); n < m; n++) skip(); }
                case 0xde -> { for (long n = 0, m = 2L * be(2); n < m; n++) skip(); }
                case 0xdf -> { for (long n = 0, m = 2L * be(4); n < m; n++) skip(); }
                default -> throw new IOException("MessagePack: reserved byte " + Integer.toHexString(tag));
            }
        }

        public String string() throws IOException {
            if (p >= data.length) throw new IOException("MessagePack: cut short");
            int tag = data[p] & 0xff;
            // The width is a fixstr length when zero or more. Otherwise -2, -3 and -5 mean a
            // length header of 1, 2 or 4 bytes (-width-1), and -1 means the item is not a string.
            long width = tag >= 0xa0 && tag <= 0xbf ? tag & 0x1f
                : tag == 0xd9 ? -2 : tag == 0xda ? -3 : tag == 0xdb ? -5 : -1;
            if (width == -1) {
                // Skipping the non-string keeps the cursor aligned for the caller's next read.
                skip();
                return null;
            }
            p++;
            long size = width < -1 ? be((int) -width - 1) : width;
            int start = p;
            advance(size);
            // The cast cannot overflow because `advance` has already bounded `size` by the array
            // length.
            return new String(data, start, (int) size, StandardCharsets.UTF_8);
        }
    }
}
