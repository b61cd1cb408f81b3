/*
 * Tracks shader build state under a store root. building() judges the .building marker by its age
 * and, for a marker naming this install's package, by whether its pid is alive; clearStale()
 * deletes the marker once that check fails. forRows() reads one built.tsv table and feeds each
 * accepted row to a small callback, so built, settled, builtKeys and pending differ only in how
 * they fold rows. pending() first lists the req/ keys, then removes resolved ones. The static
 * selfPackage and alive fields are shared by every call and may be replaced at any time.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;

/**
 * Shader build state under a store root: the .ctl request files in req/,
 * the built.tsv table of resolved keys keyed by status and profile version,
 * and the .building marker. Pure java.io.
 *
 * <p>Pending is built from two reads: every .ctl request file, minus every
 * built.tsv key recorded as resolved.
 */
final class LayerPending {
    static final String BUILDING = ".building";
    static final long BEAT_MS = 30_000L;
    /** A building marker this old is stale even if its process still
     * exists. */
    static final long BUILDING_MS = 180_000L;
    /** Intent extra names for the running game and the store root. */
    static final String EXTRA_GAME = "game";
    static final String EXTRA_ROOT = "root";

    /** This install's own package. While {@code null}, every fresh marker
     * reads as building. */
    static volatile String selfPackage;
    /** Whether a pid is alive; by default checked through /proc. */
    static volatile IntPredicate alive = pid ->
            new File("/proc/" + pid).isDirectory();

    private LayerPending() {
    }

    /**
     * True while a fresh marker exists. Only a marker held by our own
     * package is also held to its pid being alive.
     */
    public static boolean building(File root, long now) {
        File marker = new File(root, BUILDING);
        long mt = marker.lastModified();
        // lastModified gives 0 for a missing marker, so absence reads as not building; a marker
        // stamped at 1_000_000 is stale at now 1_180_000, since the difference reaches
        // BUILDING_MS.
        if (mt <= 0 || now - mt >= BUILDING_MS) return false;
        String us = selfPackage;
        Object[] o = us == null ? null : owner(marker);
        // An unreadable or malformed marker, or one naming another package, counts as building
        // with no pid check; only our own package's pid goes to alive.
        return o == null || !us.equals(o[1]) || alive.test((int) o[0]);
    }

    /** The game's marker is {@code pid<TAB>package}: name the holder so
     * only our own package is held to the process check. */
    private static Object[] owner(File marker) {
        try {
            // Trimming drops the trailing newline written by markerText, so "1234\tpkg\n" splits
            // into exactly two fields; a non-numeric pid throws NumberFormatException, which the
            // RuntimeException catch turns into null.
            String[] f = new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.US_ASCII).trim().split("\t");
            return f.length == 2 ? new Object[]{Integer.parseInt(f[0]), f[1]} : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Drop the marker once {@link #building} no longer holds for it.
     * {@code true} when it deleted one. */
    public static boolean clearStale(File root, long now) {
        File marker = new File(root, BUILDING);
        // The isFile test runs first, so delete is only tried on an existing marker that
        // building() has already judged stale.
        return marker.isFile() && !building(root, now) && marker.delete();
    }

    /** Request names are a 16-character key plus ".ctl". */
    /** The request and control filters (Nacp$$ExternalSyntheticLambda0 ids 6 and 7). */
    static boolean acceptsRequestName(File dir, String n) {
        return isRequestName(dir, n);
    }

    static boolean acceptsCtlName(File dir, String n) {
        return isCtlName(dir, n);
    }

    private static boolean isRequestName(File dir, String n) {
        // The total length of 20 means exactly 16 characters before ".ctl", which lets callers cut
        // the key with substring(0, 16).
        return n.endsWith(".ctl") && n.length() == 16 + 4;
    }

    /**
     * Same test as isRequestName, so requested() and pending() start from the same key set.
     */
    private static boolean isCtlName(File dir, String n) {
        return n.endsWith(".ctl") && n.length() == 16 + 4;
    }

    /** The built.tsv under the profile version's lib/v-&lt;version&gt; directory. */
    public static File builtFile(File root, String v) {
        File lib = new File(root, "lib");
        // For version "3" this gives root/lib/v-3/built.tsv.
        return new File(new File(lib, "v-" + v), "built.tsv");
    }

    public interface Row {
        void row(String key, String status, String ver);
    }

    /** Rows of the versioned table when it exists, else of the root table.
     * The root table counts every row under a null version, otherwise only
     * rows tagged with that version. */
    private static void forRows(File root, String v, Row r) {
        File versioned = v == null ? null : builtFile(root, v);
        File f = versioned != null && versioned.isFile() ? versioned : new File(root, "built.tsv");
        // legacyOk is false only when a version was given but its table is missing and the root
        // table is used; then only rows whose third field equals that version pass.
        boolean legacyOk = v == null || f == versioned;
        if (!f.isFile()) return;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            for (String line; (line = br.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so "key\tok\t" yields an empty version
                // rather than a missing one; rows with no third field also get "".
                String[] t = line.split("\t", -1);
                String ver = t.length > 2 ? t[2] : "";
                if (t.length >= 2 && t[0].length() == 16 && (legacyOk || ver.equals(v)))
                    r.row(t[0], t[1], ver);
            }
        } catch (IOException ignored) {}
    }

    private static void countBuiltRow(int[] c, String k, String s, String ver) {
        if ("ok".equals(s)) c[0]++;
    }

    private static void countSettled(String v, int[] c, String k, String s, String ver) {
        // With v "3", a "fail" row tagged "2" is skipped while an "ok" row tagged "2" still
        // counts.
        if (v != null && !"ok".equals(s) && !v.equals(ver)) return;
        c[0]++;
    }

    private static void addOkKey(Set<String> keys, String k, String s, String ver) {
        if ("ok".equals(s)) keys.add(k);
    }

    private static void removePending(String v, Set<String> pending, String k, String s, String ver) {
        // Uses the same rule as countSettled, so a key leaves pending exactly when its row counts
        // as settled.
        if (v != null && !"ok".equals(s) && !v.equals(ver)) return;
        pending.remove(k);
    }

    /** Rows this profile version holds as "ok" (fail excluded). */
    public static int built(File root, String v) {
        int[] built = {0};
        // A one-element array lets the lambda bump the count, since captured locals must be
        // effectively final.
        forRows(root, v, (k, s, ver) -> countBuiltRow(built, k, s, ver));
        return built[0];
    }

    /** Rows settled for this profile version: every "ok" row, plus other
     * rows tagged with this version; every row when the version is null. */
    public static int settled(File root, String v) {
        int[] settled = {0};
        forRows(root, v, (k, s, ver) -> countSettled(v, settled, k, s, ver));
        return settled[0];
    }

    /** The built keys of this profile version. Fail rows are excluded. */
    public static Set<String> builtKeys(File root, String v) {
        Set<String> keys = new TreeSet<>();
        forRows(root, v, (k, s, ver) -> addOkKey(keys, k, s, ver));
        return keys;
    }

    /**
     * Keys the game is waiting on for this profile version: every .ctl
     * request, minus "ok" rows and rows tagged with this version. A null
     * version removes the key of every row.
     */
    public static Set<String> pending(File root, String v) {
        Set<String> pending = new TreeSet<>();
        // listFiles returns null when req/ is missing or unreadable, which yields an empty set.
        File[] reqs = new File(root, "req").listFiles((d, n) -> isRequestName(d, n));
        if (reqs == null) return pending;
        for (File f : reqs) pending.add(f.getName().substring(0, 16));
        // Rows whose keys were never requested are harmless here; remove simply finds nothing.
        forRows(root, v, (k, s, ver) -> removePending(v, pending, k, s, ver));
        return pending;
    }

    /** Pending set without a profile version. */
    public static Set<String> pending(File root) {
        return pending(root, null);
    }

    /** Raw .ctl request keys. */
    public static Set<String> requested(File root) {
        Set<String> keys = new TreeSet<>();
        File[] reqs = new File(root, "req").listFiles((d, n) -> isCtlName(d, n));
        if (reqs != null) {
            for (File f : reqs) keys.add(f.getName().substring(0, 16));
        }
        return keys;
    }

    /** The panel's progress line. */
    public static String text(int built) {
        return "Building shaders (" + built + ")";
    }

    /** The last timing line in the log tail. {@code null} while none has
     * landed (or the log is unreadable). */
    public static String lastTiming(File log) {
        return lastLineWith(log, "shader_layer timing: ");
    }

    /** Last line starting with {@code prefix} within the log's final 64K, so a multi-meg
     * session is never read whole; later occurrences win. {@code null} when absent
     * (or the log is unreadable). */
    public static String lastLineWith(File log, String prefix) {
        try (RandomAccessFile raf = new RandomAccessFile(log, "r")) {
            // Capping at 64K keeps the int cast in range; the first line of the tail may be cut
            // mid-line.
            long n = Math.min(raf.length(), 65536L);
            byte[] tail = new byte[(int) n];
            raf.seek(raf.length() - n);
            raf.readFully(tail);
            String last = null;
            for (String line : new String(tail, StandardCharsets.UTF_8).split("\n")) {
                // Each match overwrites the last, so the final occurrence wins; trim also removes
                // a trailing carriage return.
                if (line.startsWith(prefix)) last = line.trim();
            }
            return last;
        } catch (IOException e) {
            return null;
        }
    }

    /** The marker line: pid, tab, package, newline. */
    public static String markerText(int pid, String pkg) {
        // markerText(1234, "a.b") gives "1234\ta.b\n", the form owner() parses back into pid and
        // package.
        return pid + "\t" + pkg + "\n";
    }
}
