package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The patching recipe's digest: the rewriter's {@code game.tsv} build/fps_decouple
 * rows plus {@code patches.py} plus scripts.
 */
final class RewriteKey {

    static final String ROWS = "game.tsv build rows";
    static final String EQUIV = "dm/tools/rewriter_equiv/";

    private RewriteKey() {}

    /**
     * The build and fps_decouple rows of a {@code game.tsv}, each field
     * stripped of surrounding whitespace.
     */
    public static byte[] buildRows(byte[] tsv) {
        StringBuilder rows = new StringBuilder();
        for (String line : new String(tsv, StandardCharsets.ISO_8859_1).split("\n", -1)) {
            String[] cols = line.split("\t", -1);
            for (int i = 0; i < cols.length; i++) cols[i] = strip(cols[i]);
            if (cols[0].equals("build") || cols[0].equals("fps_decouple")) {
                rows.append(String.join("\t", cols)).append('\n');
            }
        }
        return rows.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Every recipe key the tools could produce: each tool's bundled script or
     * any of its equivalents under {@code rewriter_equiv/}, hashed with the
     * recipe, the module's material, {@code patches.py} and each
     * {@code game.tsv} variant (the build rows, the bundled table, and
     * {@code alternate} when it differs only outside the build rows).
     *
     * @param files the bundled files by path
     * @param tools the tools' names
     * @param dir   the directory holding {@code patches.py} and {@code game.tsv}
     * @param alternate another {@code game.tsv}, or null
     */
    public static List<String> keys(Map<String, byte[]> files, String[] tools, String dir,
                                    String recipe, Module extra, byte[] alternate)
        throws IOException {
        List<List<Object[]>> tupleSets = new ArrayList<>();
        tupleSets.add(new ArrayList<Object[]>());
        for (String tool : tools) {
            byte[] direct = files.get("dm/tools/" + tool);
            if (direct == null) {
                throw new IOException("the APK's tools have no dm/tools/" + tool);
            }
            List<byte[]> variants = new ArrayList<>();
            variants.add(direct);
            String eqDir = EQUIV + tool + ".";
            for (Map.Entry<String, byte[]> e : new TreeMap<>(files).entrySet()) {
                String name = e.getKey();
                if (name.startsWith(eqDir) && name.length() > eqDir.length()
                    && name.indexOf('.', eqDir.length()) < 0) {
                    variants.add(e.getValue());
                }
            }
            List<List<Object[]>> grown = new ArrayList<>();
            for (List<Object[]> base : tupleSets) {
                for (byte[] variant : variants) {
                    List<Object[]> g = new ArrayList<>(base);
                    g.add(new Object[]{tool, variant});
                    grown.add(g);
                }
            }
            tupleSets = grown;
        }
        List<MessageDigest> hashers = new ArrayList<>();
        for (List<Object[]> tupleSet : tupleSets) {
            MessageDigest hasher = sha256();
            for (Object[] entry : tupleSet) {
                part(hasher, (String) entry[0], (byte[]) entry[1]);
            }
            hashers.add(hasher);
        }
        // Shared material goes into every candidate hasher at once.
        MessageDigest head = new Tee(hashers);
        head.update((recipe + "\u0000").getBytes(StandardCharsets.UTF_8));
        extra.hash(head);
        byte[] patches = files.get(dir + "patches.py");
        if (patches != null) part(head, "patches.py", patches);
        byte[] tsv = files.get(dir + "game.tsv");
        if (tsv == null) {
            throw new IOException("the APK's tools have no " + dir + "game.tsv");
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{ROWS, buildRows(tsv)});
        rows.add(new Object[]{"game.tsv", tsv});
        if (alternate != null && !Arrays.equals(alternate, tsv)
            && Arrays.equals(buildRows(alternate), buildRows(tsv))) {
            rows.add(new Object[]{"game.tsv", alternate});
        }
        List<String> out = new ArrayList<>();
        for (Object[] row : rows) {
            for (MessageDigest hasher : hashers) {
                MessageDigest copy;
                try {
                    copy = (MessageDigest) hasher.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IOException(e);
                }
                part(copy, (String) row[0], (byte[]) row[1]);
                StringBuilder hex = new StringBuilder();
                for (byte b : copy.digest()) {
                    hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                out.add(hex + " target=android");
            }
        }
        return out;
    }

    private static void part(MessageDigest hasher, String label, byte[] data) {
        hasher.update((label + "\u0000").getBytes(StandardCharsets.UTF_8));
        hasher.update(data);
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String strip(String s) {
        final String justStuff = " \r\u000b\f";
        int a = 0, b = s.length();
        while (a < b && justStuff.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && justStuff.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    /** The recipe material beyond the scripts and {@code game.tsv}. */
    public interface Module {
        void hash(MessageDigest hasher) throws IOException;
    }

    /** Hashes every byte fed to it, into each of a set of hashers. */
    public static final class Tee extends MessageDigest {
        private final List<MessageDigest> hashers;

        public Tee(List<MessageDigest> hashers) {
            super("tee");
            this.hashers = hashers;
        }

        @Override
        public void engineUpdate(byte input) {
            for (MessageDigest h : hashers) h.update(input);
        }

        @Override
        public void engineUpdate(byte[] input, int offset, int len) {
            for (MessageDigest h : hashers) h.update(input, offset, len);
        }

        @Override
        public byte[] engineDigest() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineReset() {
            for (MessageDigest h : hashers) h.reset();
        }
    }
}
