/*
 * Manages the folder that holds one translate command's output. That output is a code file and a
 * key file for each module, plus a marker file whose presence means the set was fully written. The
 * write sequence is begin, which clears and recreates the folder, then the caller's writes, then
 * finish, which syncs every file before moving the marker into place atomically. delete always
 * drops the marker before anything else. complete and codeComplete check a folder, redo picks the
 * dependent entries to rebuild, and resultFolders and results say where a title's output lives.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The output set of one translate command: code plus the paired key sidecar.
 */
final class Outputs {
    private Outputs() {}

    /**
     * Module files are named by suffix: a module "core" has core.patched.bin and core.android.key.
     */
    static final String CODE = ".patched.bin";
    static final String CODE_KEY = ".android.key";
    /** Written by {@code finish} once the whole set is on disk. */
    static final String MARKER = "complete";

    /** Clears the folder and makes it anew. */
    public static void begin(File dir) throws IOException {
        // Going through delete removes the marker first, so a failure partway through begin never
        // leaves a marked folder of stale files.
        delete(dir);
        // deleteTree ignores failures, so the folder may survive it; it is then reused, and only
        // an absent folder that cannot be made is an error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
    }

    /** The sorted names of the modules whose code and key files are both in the folder. */
    public static List<String> codeModules(File dir) {
        ArrayList<String> modules = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                // For example, "core.android.key" together with "core.patched.bin" yields "core".
                // A key file without its code file is skipped, and a code file alone is never
                // examined.
                if (name.endsWith(CODE_KEY)
                        && new File(dir, name.substring(0, name.length() - CODE_KEY.length()) + CODE).isFile()) {
                    modules.add(name.substring(0, name.length() - CODE_KEY.length()));
                }
            }
        }
        // Sorting makes the result independent of dir.list, whose order is unspecified.
        Collections.sort(modules);
        return modules;
    }

    /** Whether every listed module has both of its files in place; false for no modules. */
    public static boolean codeComplete(File dir, List<String> recorded) {
        // A null or empty record counts as incomplete, so an empty set never passes as finished.
        if (recorded == null || recorded.isEmpty()) {
            return false;
        }
        for (String name : recorded) {
            if (!new File(dir, name + CODE).isFile() || !new File(dir, name + CODE_KEY).isFile()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the folder carries the marker. */
    public static boolean complete(File dir) {
        return new File(dir, MARKER).isFile();
    }

    /**
     * Flushes every file, then writes the marker to a temp file, syncs it and moves it
     * over the marker atomically.
     */
    public static void finish(File dir) throws IOException {
        // File contents reach storage before the marker is written, so the marker cannot be
        // durable while the data it vouches for is not.
        syncTree(dir);
        File mark = new File(dir, MARKER);
        File tmp = new File(dir, MARKER + ".tmp");
        // The temp file is written and synced in full before the move, so a reader sees either no
        // marker or a whole one.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write((MARKER + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // ATOMIC_MOVE makes the rename all or nothing; on a file system that cannot do that, the
        // move throws and the marker is not placed. REPLACE_EXISTING lets a leftover marker be
        // overwritten.
        Files.move(tmp.toPath(), mark.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Forces every file under {@code dir} to stable storage, so a sealed folder's bytes survive power loss before its mark does. A symlink yields no listing here, so it is not followed, matching deleteTree. */
    public static void syncTree(File dir) throws IOException {
        // Every regular file is opened for writing and forced, including any existing marker. A
        // file that cannot be opened for writing throws IOException and ends the sync at that
        // point.
        java.io.File[] kids = java.nio.file.Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (kids == null) return;
        for (java.io.File f : kids) {
            if (f.isDirectory()) syncTree(f);
            else { try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(
                    f.toPath(), java.nio.file.StandardOpenOption.WRITE)) { ch.force(true); } }
        }
    }

    /** Drops the mark and every file under it. */
    public static void delete(File dir) throws IOException {
        // Unmark first, so the folder never carries the mark over a partly deleted set.
        File mark = new File(dir, MARKER);
        // A missing marker is fine. A marker that cannot be deleted throws before any other file
        // is touched.
        if (mark.exists() && !mark.delete()) {
            throw new IOException("cannot delete " + mark);
        }
        deleteTree(dir);
    }

    /** Removes a folder's whole subtree, best effort: failed deletes are ignored. */
    public static void deleteTree(File dir) {
        // A symlink is removed as a link and never followed into its target: the node is only
        // listed when it is not a link, and the link itself is unlinked.
        if (!java.nio.file.Files.isSymbolicLink(dir.toPath())) {
            // Every folder on the way down loses its marker before its other entries are removed.
            new File(dir, MARKER).delete();
        }

        java.io.File[] kids = java.nio.file.Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (kids != null) {
            for (java.io.File f : kids) {
                if (f.isDirectory()) deleteTree(f);
                else f.delete();
            }
        }

        // The delete of the folder itself fails silently if anything inside it survived.
        dir.delete();
    }

    /** Whether the library for {@code lib} is in place. */
    public static boolean libraryComplete(File resultDir, String lib) {
        // The check looks for resultDir/v-<lib>/dmsh_vk.lib, so lib "x" is checked at
        // v-x/dmsh_vk.lib.
        return new File(new File(resultDir, "v-" + lib), "dmsh_vk.lib").isFile();
    }

    /**
     * The entries to redo: each present ({@code have}) and not held entry that depends
     * on a missing one, then, spread to a fixed point, every present dependency of an
     * entry already marked. {@code deps[i]} holds entry {@code i}'s dependencies' indices.
     */
    public static boolean[] redo(boolean[] have, boolean[] held, int[][] deps) {
        // have, held and deps must all have the same length n, and every index in deps must lie in
        // 0 to n-1. The spreading pass does not look at held, so a held entry can still be marked
        // when it is a dependency of a marked one. For example, with have {true, true, false} and
        // deps[0] {1, 2}: entry 0 is marked because entry 2 is missing, and the spread then marks
        // entry 1, giving {true, true, false}.
        int n = have.length;
        boolean[] dirty = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!have[i] || held[i] || deps[i] == null) continue;
            for (int d : deps[i]) {
                if (!have[d]) { dirty[i] = true; break; }
            }
        }
        // Repeat until a pass marks nothing new.
        for (boolean spread = true; spread; ) {
            spread = false;
            for (int i = 0; i < n; i++) {
                if (!dirty[i] || deps[i] == null) continue;
                for (int d : deps[i]) {
                    // Each pass either marks at least one new entry or ends the loop, so there are
                    // at most n + 1 passes.
                    if (have[d] && !dirty[d]) { dirty[d] = spread = true; }
                }
            }
        }
        return dirty;
    }

    // The two places a title's results may sit.
    public static List<File> resultFolders(File share, File files, String title) {
        // The order is fixed: the shared folder first, then the title's own folder at
        // files/xlate/title.
        return java.util.Arrays.asList(
                new File(share, "xlate"),
                new File(files, "xlate/" + title));
    }

    /** The shared results folder if it exists, else the title's own one. */
    public static File results(File share, File files, String title) {
        // Only whether the shared folder exists decides the answer. The title's folder is returned
        // even when it does not exist.
        File dir = new File(share, "xlate");
        if (dir.isDirectory()) return dir;
        return new File(files, "xlate/" + title);
    }
}
