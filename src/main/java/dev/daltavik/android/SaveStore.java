/*
 * Save folders on disk. A save X has its device part X_device beside it; parts() names both as
 * "main" and "device". A manifest lists every folder ("d") and file ("f <sha256> <size>") of a
 * tree by relative path; a backup is backups/<name>/{main,device} with backups/<name>.manifest.tsv
 * beside it, whose first row names the save it was taken from. Locks are file locks on a hidden
 * file beside the save, so a game process holding one shows as inUse. Commit markers and a .old
 * tree beside a save mean a commit or restore did not finish.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class SaveStore {
    private SaveStore() {}

    static final String MANIFEST = ".manifest.tsv";

    /** A backup: its folder, its name and the save it was taken from ("" when unknown). */
    static final class Backup {
        String name, source;
        File dir;

        Backup(String name, String source, File dir) {
            this.name = name;
            this.source = source;
            this.dir = dir;
        }
    }

    /** An exclusive lock on a save folder, released by close. */
    static final class Lock implements Closeable {
        private final RandomAccessFile file;
        private final FileLock lock;

        private Lock(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }

        @Override
        public void close() throws IOException {
            try {
                lock.release();
            } finally {
                file.close();
            }
        }
    }

    /** Relative path to "d" or "f <sha256 hex> <size>", in path order. */
    static final class Manifest {
        String source = "";
        Map<String, String> entries = new TreeMap<>();

        /** The entries under {@code prefix}/, relative to it. */
        Manifest sub(String prefix) {
            Manifest out = new Manifest();
            out.source = source;
            String head = prefix + "/";
            for (Map.Entry<String, String> e : entries.entrySet()) {
                if (e.getKey().startsWith(head)) out.entries.put(e.getKey().substring(head.length()), e.getValue());
            }
            return out;
        }

        /** Null when {@code other} holds the same tree, else the first difference. */
        String diff(Manifest other) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                String there = other.entries.get(e.getKey());
                if (there == null) return e.getKey() + " is missing";
                if (!there.equals(e.getValue())) return e.getKey() + " differs";
            }
            for (String name : other.entries.keySet()) {
                if (!entries.containsKey(name)) return name + " is extra";
            }
            return null;
        }
    }

    static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    static boolean same(File a, File b) {
        return canon(a).equals(canon(b));
    }

    /** Whether {@code dir} is {@code root} or lies under it. */
    static boolean inside(File dir, File root) {
        String d = canon(dir), r = canon(root);
        return d.equals(r) || d.startsWith(r.endsWith("/") ? r : r + "/");
    }

    static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
    }

    static File device(File dir) {
        return new File(dir.getPath() + "_device");
    }

    static void deleteTree(File f) {
        File[] kids = f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot create " + to);
            String[] names = from.list();
            if (names == null) throw new IOException("cannot list " + from);
            Arrays.sort(names);
            for (String n : names) copyTree(new File(from, n), new File(to, n));
            return;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            ((FileOutputStream) out).getFD().sync();
        }
    }

    /** Flushes a folder's entries (after renames) where the system allows it. */
    static void dirSync(File dir) {
        try (FileChannel ch = FileChannel.open(dir.toPath(), java.nio.file.StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException | RuntimeException ignored) {
            // Not every file system lets a folder be opened for this.
        }
    }

    static boolean hasFiles(File f) {
        File[] kids = f.listFiles();
        if (kids == null) return false;
        for (File k : kids) if (k.isFile() || k.isDirectory() && hasFiles(k)) return true;
        return false;
    }

    /** Commit marker of a slot (1 or 2), beside the save. */
    static File marker(File root, int slot) {
        return new File(root.getParentFile(), "." + root.getName() + ".commit" + slot);
    }

    /** Whether a commit or restore of the save (or its device part) did not finish. */
    static boolean pending(File f) {
        for (File root : new File[]{f, device(f)}) {
            if (new File(root.getPath() + ".old").exists()) return true;
            if (marker(root, 1).exists() || marker(root, 2).exists()) return true;
        }
        return false;
    }

    /** "main" the save, and "device" its device folder when there is one. */
    static Map<String, File> parts(File save) {
        Map<String, File> out = new LinkedHashMap<>();
        out.put("main", save);
        File device = device(save);
        if (device.isDirectory()) out.put("device", device);
        return out;
    }

    private static File lockFile(File dir) {
        File abs = dir.getAbsoluteFile();
        return new File(abs.getParentFile(), "." + abs.getName() + ".lock");
    }

    static Lock lock(File dir) throws IOException {
        File f = lockFile(dir);
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        FileLock lock = null;
        try {
            lock = raf.getChannel().tryLock();
        } catch (OverlappingFileLockException held) {
            // held in this process
        } catch (IOException e) {
            try {
                raf.close();
            } catch (IOException c) {
                e.addSuppressed(c);
            }
            throw e;
        }
        if (lock == null) {
            raf.close();
            throw new IOException(dir + " is in use");
        }
        return new Lock(raf, lock);
    }

    /** Whether some process holds the lock of {@code f}. */
    static boolean inUse(File f) {
        File lf = lockFile(f);
        if (!lf.isFile()) return false;
        try (RandomAccessFile raf = new RandomAccessFile(lf, "rw")) {
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null) return true;
            lock.release();
            return false;
        } catch (OverlappingFileLockException held) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Manifest scan(File dir) throws IOException {
        Manifest m = new Manifest();
        scan(dir, "", m.entries);
        return m;
    }

    static Manifest scanParts(Map<String, File> parts) throws IOException {
        Manifest m = new Manifest();
        for (Map.Entry<String, File> p : parts.entrySet()) {
            if (!p.getValue().isDirectory()) continue;
            m.entries.put(p.getKey(), "d");
            scan(p.getValue(), p.getKey() + "/", m.entries);
        }
        return m;
    }

    private static void scan(File dir, String prefix, Map<String, String> out) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            if (dir.exists()) throw new IOException("cannot list " + dir);
            return;
        }
        for (String n : names) {
            File f = new File(dir, n);
            if (f.isDirectory()) {
                out.put(prefix + n, "d");
                scan(f, prefix + n + "/", out);
            } else {
                MessageDigest d = Nup.sha256();
                long size = 0;
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[1 << 16];
                    for (int r; (r = in.read(buf)) > 0; ) {
                        d.update(buf, 0, r);
                        size += r;
                    }
                }
                out.put(prefix + n, "f " + SaveZip.hex(d.digest()) + " " + size);
            }
        }
    }

    /** Rows: "source" and the save path, then "d" and a path, or "f", digest, size and a path. */
    static Manifest readManifest(File f) throws IOException {
        Manifest m = new Manifest();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String[] c = line.split("\t", -1);
                if (c[0].equals("source") && c.length == 2) m.source = c[1];
                else if (c[0].equals("d") && c.length == 2) m.entries.put(c[1], "d");
                else if (c[0].equals("f") && c.length == 4) m.entries.put(c[3], "f " + c[1] + " " + c[2]);
                else throw new IOException(f + ": a bad row: " + line);
            }
        }
        return m;
    }

    private static void writeManifest(Manifest m, File f) throws IOException {
        try (FileOutputStream fo = new FileOutputStream(f)) {
            Writer w = new OutputStreamWriter(fo, StandardCharsets.UTF_8);
            w.write("source\t" + m.source + "\n");
            for (Map.Entry<String, String> e : m.entries.entrySet()) {
                String v = e.getValue();
                w.write(v.equals("d") ? "d\t" + e.getKey() + "\n"
                        : "f\t" + v.substring(2).replace(' ', '\t') + "\t" + e.getKey() + "\n");
            }
            w.flush();
            fo.getFD().sync();
        }
    }

    /**
     * Copies the save's parts into {@code backups/<name>/} and writes the manifest beside it,
     * after checking the copy against the save.
     */
    static Backup backup(File save, File backups, String name) throws IOException {
        Map<String, File> parts = parts(save);
        if (!save.isDirectory()) parts.remove("main");
        File dir = new File(backups, name);
        File manifest = new File(backups, name + MANIFEST);
        if (dir.exists() || manifest.exists()) throw new IOException(dir + " exists already");
        if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
        try {
            Manifest m = scanParts(parts);
            m.source = save.getAbsolutePath();
            for (Map.Entry<String, File> p : parts.entrySet()) copyTree(p.getValue(), new File(dir, p.getKey()));
            String wrong = m.diff(scan(dir));
            if (wrong != null) throw new IOException("the backup does not match the save (" + wrong + ")");
            writeManifest(m, manifest);
            dirSync(backups);
        } catch (IOException | RuntimeException e) {
            deleteTree(dir);
            manifest.delete();
            throw e;
        }
        return new Backup(name, save.getAbsolutePath(), dir);
    }

    /** The backups in a folder (those with a manifest), newest first. */
    static List<Backup> list(File backups) {
        List<Backup> out = new ArrayList<>();
        File[] files = backups.listFiles((d, n) -> n.endsWith(MANIFEST));
        if (files == null) return out;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()) != 0
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - MANIFEST.length());
            File dir = new File(backups, name);
            if (!dir.isDirectory()) continue;
            String source = "";
            try {
                source = readManifest(f).source;
            } catch (IOException ignored) {
                // listed without a source
            }
            out.add(new Backup(name, source, dir));
        }
        return out;
    }
}
