/*
 * Scans a directory for .r results files and reads each file's status, key and error from its
 * header and JSON record. Files whose status is not "ok" are deleted. dropFailed lists and sorts
 * the files and calls head() on each. head() checks the 8-byte magic, reads a 4-byte little-endian
 * record size and pulls the fields out with regexes rather than a JSON parser. A file head()
 * cannot read stays in place and is not reported.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the shader results files ({@code .r}): a magic, a little-endian record size and a JSON record whose
 *  {@code st}, {@code key} and {@code err} fields are read. */
final class ShaderResults {
    /** Whether a file in the result directory is a results file. */
    /** The results filter (Nacp$$ExternalSyntheticLambda0, default id). */
    static boolean acceptsResultFile(File dir, String name) {
        return isResultFile(dir, name);
    }

    private static boolean isResultFile(File dir, String name) {
        return name.endsWith(".r");
    }

    /** Magic at offset 0 of each results file. */
    static final byte[] MAGIC = "DMVKRES1".getBytes(StandardCharsets.US_ASCII);

    public static final class Failed {
        final String key;
        final String status;
        final String reason;

        public Failed(String key, String status, String reason) {
            this.key = key;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public String toString() {
            // reason must be non-null; head() gives "" when err is absent.
            return key + ": " + status + (reason.isEmpty() ? "" : ": " + reason);
        }
    }

    private ShaderResults() {}

    /** Deletes the results files in {@code dir} whose status is not {@code ok} and returns them, in file name
     *  order; empty when {@code dir} cannot be listed. Throws when a failed file cannot be deleted. */
    public static List<Failed> dropFailed(File dir) throws IOException {
        List<Failed> failed = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> isResultFile(d, n));
        if (files == null) return failed;
        // Sorting the files by path gives the file-name order of the returned list.
        Arrays.sort(files);
        for (File f : files) {
            String[] head = head(f);
            // head[0] is the status; a file whose status is ok, or one head() cannot read, is
            // kept.
            if (head != null && !head[0].equals("ok")) {
                // A failed delete is an error only while the file still exists; a file that has
                // already gone counts as deleted.
                if (!f.delete() && f.exists()) throw new IOException("cannot delete " + f);
                // head() returns status, key and error in that order, so the indexes are reordered
                // here for the constructor.
                failed.add(new Failed(head[1], head[0], head[2]));
            }
        }
        return failed;
    }

    /** The status, key and error of a results file ({@code err} empty when absent, the key from the file name
     *  when absent); {@code null} for a truncated, untagged or unreadable file. */
    public static String[] head(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[12];
            if (raf.read(h) != h.length || !Arrays.equals(Arrays.copyOf(h, 8), MAGIC)) return null;
            // Bytes 8 to 11, least significant first: 0x10 0x00 0x00 0x00 gives 16.
            long recSize = (h[8] & 0xFFL) | (h[9] & 0xFFL) << 8
                    | (h[10] & 0xFFL) << 16 | (h[11] & 0xFFL) << 24;
            // The size must be positive and fit within what follows the 12-byte header; a larger
            // size means a truncated file.
            if (recSize <= 0 || recSize > raf.length() - 12) return null;
            /* the first 4 KiB of the record are probed first; only a miss reads the whole record */
            int headLen = (int) Math.min(recSize, 4096);
            byte[] buf = new byte[headLen];
            raf.readFully(buf);
            String s = new String(buf, StandardCharsets.UTF_8);
            Matcher m = ST.matcher(s);
            if (!m.find()) {
                // When the probe already covered the whole record, a missing st field means the
                // file has no result.
                if (headLen == recSize) return null;
                buf = new byte[(int) recSize];
                // Seeks back to the record start, right after the 12-byte header, because the
                // probe has moved the file pointer.
                raf.seek(12);
                raf.readFully(buf);
                s = new String(buf, StandardCharsets.UTF_8);
                m = ST.matcher(s);
                if (!m.find()) return null;
            }
            String st = m.group(1);
            Matcher k = KEY.matcher(s);
            Matcher e = ERR.matcher(s);
            // A missing key falls back to the file name without .r: "abc.r" gives "abc".
            String key = k.find() ? k.group(1) : f.getName().replaceFirst("\\.r$", "");
            // Values are returned with their JSON escapes as written, so an escaped quote stays a
            // backslash followed by a quote.
            return new String[] { st, key, e.find() ? e.group(1) : "" };
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each pattern captures a quoted string value, allowing escaped characters but no spaces
     * around the colon; the first occurrence in the record wins.
     */
    private static final Pattern ST = Pattern.compile("\"st\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern KEY = Pattern.compile("\"key\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ERR = Pattern.compile("\"err\":\"((?:[^\"\\\\]|\\\\.)*)\"");
}
