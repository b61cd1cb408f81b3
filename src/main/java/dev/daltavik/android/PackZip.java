package dev.daltavik.android;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Exporting packs to zips, extracting zips safely, and staging,
 * checking and swapping in an imported pack.
 */
final class PackZip {

    private PackZip() {}

    /** CRC-32 of a file, the checksum a zip entry carries. */
    private static long crc(File file) throws IOException {
        CRC32 c = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) c.update(buf, 0, n);
        }
        return c.getValue();
    }

    /**
     * Writes the pack as a zip in outDir under a free name, stored
     * without compression. The zip is written to a `.partial` file,
     * read back and checked against what was written, and only then
     * given its name; the partial file is never kept.
     */
    public static File export(File packDir, File outDir) throws IOException {
        Pack pack = Pack.read(packDir);
        if (SaveStore.inside(outDir, packDir))
            throw new IOException("the zip cannot go inside the pack folder " + packDir);
        if (!outDir.isDirectory() && !outDir.mkdirs())
            throw new IOException("cannot create " + outDir);
        TreeMap<String, File> files = PackZip.files(packDir, true);
        File zip = freeFile(outDir, exportName(pack));
        File part = new File(zip.getPath() + PARTIAL);
        // Size and checksum of every entry written, checked against the
        // finished zip below.
        TreeMap<String, long[]> entries = new TreeMap<>();
        try {
            try (FileOutputStream out = new FileOutputStream(part);
                 ZipOutputStream zo = new ZipOutputStream(out)) {
                zo.setMethod(ZipOutputStream.STORED);
                byte[] buf = new byte[1 << 16];
                for (Map.Entry<String, File> e : files.entrySet()) {
                    File f = e.getValue();
                    // A stored entry declares its size and checksum up
                    // front; a file that changes meanwhile shows in the
                    // byte count.
                    long size = f.length(), checksum = crc(f);
                    ZipEntry ze = new ZipEntry(e.getKey());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(size);
                    ze.setCompressedSize(size);
                    ze.setCrc(checksum);
                    ze.setTime(f.lastModified());
                    zo.putNextEntry(ze);
                    long copied = 0;
                    try (InputStream in = new FileInputStream(f)) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            zo.write(buf, 0, n);
                            copied += n;
                        }
                    }
                    if (copied != size)
                        throw new IOException(e.getKey() + " changed while it was written");
                    zo.closeEntry();
                    entries.put(e.getKey(), new long[]{size, checksum});
                }
                zo.finish();
                // On storage before the rename makes the zip permanent.
                out.getFD().sync();
            }
            // The finished zip must hold exactly the entries written.
            try (ZipFile check = new ZipFile(part)) {
                int entryCount = 0;
                for (java.util.Enumeration<? extends ZipEntry> en = check.entries(); en.hasMoreElements(); entryCount++) {
                    ZipEntry e = en.nextElement();
                    long[] expect = entries.get(e.getName());
                    if (expect == null || expect[0] != e.getSize() || expect[1] != e.getCrc())
                        throw new IOException("the zip does not match the pack at " + e.getName());
                }
                if (entryCount != entries.size())
                    throw new IOException(
                            "the zip has " + entryCount + " files, the pack " + entries.size());
            }
            if (!part.renameTo(zip))
                throw new IOException("cannot name the zip " + zip);
            return zip;
        } finally {
            if (part.exists()) part.delete();
        }
    }

    /** The zip file name a pack carries out of the app. */
    public static String exportName(Pack pack) {
        return "banana-pack-" + pack.titleId + "-"
                + pack.version.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /**
     * Whether a pack-relative path goes into an export: not the shader
     * layer, and no temporary, partial or building leftovers.
     */
    public static boolean exported(String name) {
        if (name.equals(LAYER) || name.startsWith(LAYER + "/")) return false;
        String base = name.substring(name.lastIndexOf('/') + 1);
        return !base.endsWith(".tmp") && !base.endsWith(PARTIAL) && !base.equals(BUILDING);
    }

    // The folder a pack build works in.
    static final String BUILDING = ".building";
    // The name a pack is kept under while a new one is swapped in.
    static final String REPLACED = ".replaced";
    /** The subtree an export leaves out. */
    static final String LAYER = "shaders/layer";
    /** The suffix of files and folders that are not whole yet. */
    static final String PARTIAL = ".partial";

    /**
     * Stages a pack for import from a folder or a zip: fails with a
     * one-line message if the source is not a pack this engine can use,
     * otherwise returns the checked pack in `<title id>.partial` under
     * packsDir, ready to swap in.
     *
     * `expected`, when set, is the title ID the caller asked for; a pack
     * for another title is turned back before it is unpacked. The
     * staging folder is removed on every failure.
     */
    @SneakyThrows
    public static Pack stage(File source, File packsDir, String expected) {
        String titleId = titleOf(source);
        if (!titleId.matches("[0-9A-F]{16}"))
            throw new IOException("pack.tsv names the title " + titleId + ", not a title ID");
        String unknown = Profile.missing(titleId, null);
        if (unknown != null) throw new IOException(unknown);
        if (expected != null && !expected.equals(titleId))
            throw new IOException("that pack is for " + titleId + ", not " + expected);
        File staging = new File(packsDir, titleId + PARTIAL);
        if (SaveStore.inside(source, packsDir) || SaveStore.inside(packsDir, source))
            throw new IOException(source + " is the app's own pack folder (or holds it): nothing to import");
        if (staging.exists()) SaveStore.deleteTree(staging);
        if (staging.exists()) throw new IOException("cannot clear " + staging);
        try {
            if (source.isDirectory()) {
                if (!staging.mkdirs()) throw new IOException("cannot create " + staging);
                for (Map.Entry<String, File> e : files(source).entrySet()) {
                    File dest = new File(staging, e.getKey());
                    if (!dest.getParentFile().isDirectory()
                            && !dest.getParentFile().mkdirs())
                        throw new IOException("cannot create " + dest.getParentFile());
                    SaveStore.copyTree(e.getValue(), dest);
                }
            } else {
                extract(source, staging);
            }
            Pack staged = Pack.read(staging);
            if (!staged.titleId.equals(titleId))
                throw new IOException("pack.tsv names " + staged.titleId);
            if (staged.simulated)
                throw new IOException("that pack is a placeholder of the simulated engine, "
                        + "not a pack to play");
            String half = staged.unfinishedModule();
            if (half != null)
                throw new IOException("the pack's code is unfinished (" + half
                        + " has no .android.key): prepare it again where it was made");
            return staged;
        } catch (IOException | RuntimeException failure) {
            SaveStore.deleteTree(staging);
            throw failure instanceof IOException
                    ? (IOException) failure
                    : new IOException(failure.getMessage(), failure);
        }
    }

    /**
     * Puts a pack kept aside under `.replaced` back under its own name
     * when that name holds no pack.
     */
    public static void recover(File title) {
        File aside = new File(title.getPath() + REPLACED);
        if (!title.exists() && aside.isDirectory())
            aside.renameTo(title);
    }

    /**
     * Replaces the pack at title with the staged one, keeping the old
     * pack aside until the new one has its name and restoring it if the
     * rename fails.
     */
    public static void swapIn(File staged, File title) throws IOException {
        File aside = new File(title.getPath() + REPLACED);
        recover(title);
        if (aside.exists()) SaveStore.deleteTree(aside);
        if (title.exists() && !title.renameTo(aside))
            throw new IOException("cannot move the current pack " + title + " aside");
        if (!staged.renameTo(title)) {
            if (aside.exists() && !aside.renameTo(title))
                throw new IOException("cannot name the new pack " + title
                        + ", and the old one stays as " + aside);
            throw new IOException("cannot name the new pack " + title + "; the old one is kept");
        }
        SaveStore.deleteTree(aside);
    }

    /**
     * The name of an entry below the zip's top folder; null for the
     * folder itself. Absolute names, backslashes, NUL characters, drive
     * letters and "." or ".." segments are refused.
     */
    public static String safeName(String entry, String prefix) throws IOException {
        if (entry.indexOf('\\') >= 0 || entry.startsWith("/")
                || entry.indexOf('\u0000') >= 0
                || entry.matches("^[A-Za-z]:.*")) // drive letter
            throw new IOException("the zip has an entry outside the pack (" + entry + "): it is not imported");
        for (String seg : entry.split("/", -1))
            if (seg.equals("..") || seg.equals("."))
                throw new IOException("the zip has an entry outside the pack (" + entry + "): it is not imported");
        String out = entry;
        if (!prefix.isEmpty()) {
            if (!out.startsWith(prefix))
                throw new IOException("the zip has files beside its top folder (" + out + ")");
            out = out.substring(prefix.length());
        }
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out.isEmpty() ? null : out;
    }

    /**
     * The top folder a pack zip unpacks from, with its trailing slash,
     * or "" when pack.tsv is at the root. Every entry must sit in the
     * one top folder, and that folder must hold pack.tsv.
     */
    public static String prefix(ZipFile zip) throws IOException {
        if (zip.getEntry("pack.tsv") != null) return "";
        String prefix = null;
        for (java.util.Enumeration<? extends ZipEntry> en = zip.entries();
                en.hasMoreElements(); ) {
            String name = en.nextElement().getName();
            int s = name.indexOf('/');
            String top = s < 0 ? null : name.substring(0, s + 1);
            if (top == null || prefix != null && !prefix.equals(top))
                throw new IOException("the zip has no pack.tsv at its root");
            prefix = top;
        }
        if (prefix == null || zip.getEntry(prefix + "pack.tsv") == null)
            throw new IOException("the zip has no pack.tsv (it is not a pack made by Export pack…)");
        return prefix;
    }

    /**
     * A file in outDir named root, or, when that name or its `.partial`
     * name is taken, root with a `-N` suffix before `.zip`.
     */
    public static File freeFile(File outDir, String root) {
        File out = new File(outDir, root);
        if (root.endsWith(".zip")) root = root.substring(0, root.length() - 4);
        for (int n = 2; out.exists()
                || new File(out.getPath() + PARTIAL).exists(); ++n)
            out = new File(outDir, root + "-" + n + ".zip");
        return out;
    }

    /** The title ID a pack folder's or pack zip's pack.tsv names. */
    public static String titleOf(File source) throws IOException {
        byte[] bytes;
        if (!source.isDirectory()) {
            try (ZipFile zip = new ZipFile(source);
                 InputStream in = zip.getInputStream(zip.getEntry(prefix(zip) + "pack.tsv"))) {
                bytes = Streams.readAll(in);
            } catch (ZipException broken) {
                throw new IOException(
                        source.getName() + " is not a zip file (" + broken.getMessage() + ")");
            }
        } else {
            File tsv = new File(source, "pack.tsv");
            if (!tsv.isFile())
                throw new IOException(source + " has no pack.tsv: not a pack folder");
            bytes = Files.readAllBytes(tsv.toPath());
        }
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
            if (line.startsWith("title_id\t"))
                return line.substring(9).trim().toUpperCase(Locale.ROOT);
        throw new IOException("pack.tsv has no title_id");
    }

    // ── common idioms ─────────────────────────────────────────────────

    /** A pack folder's files by their forward-slash relative path. */
    public static TreeMap<String, File> files(File root) throws IOException {
        return files(root, false);
    }

    /**
     * A pack folder's files by their forward-slash relative path; with
     * exportedOnly, only those {@link #exported} takes. Links and
     * anything that is not a plain file or folder are refused.
     */
    public static TreeMap<String, File> files(File root, boolean exportedOnly) throws IOException {
        TreeMap<String, File> out = new TreeMap<>();
        files(root, "", out, exportedOnly);
        return out;
    }

    private static void files(File dir,
                              String path,
                              TreeMap<String, File> out,
                              boolean exportedOnly) throws IOException {
        String[] names = dir.list();
        if (names == null) throw new IOException("cannot list " + dir);
        for (String name : names) {
            File f = new File(dir, name);
            if (!path.isEmpty()) name = path + "/" + name;
            if (exportedOnly && !exported(name)) continue;
            if (Files.isSymbolicLink(f.toPath()))
                throw new IOException(name + " is a link: a pack holds files and folders only");
            if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                files(f, name, out, exportedOnly);
            } else {
                if (!Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS))
                    throw new IOException(name + " is neither a file nor a folder");
                out.put(name, f);
            }
        }
    }

    /**
     * Unpacks a pack zip into destDir, which must not exist yet. Every
     * entry name is checked before anything is written, and each target
     * is checked again against destDir's canonical path. A zip that
     * cannot be read fails with a one-line message.
     */
    public static void extract(File zip, File destDir) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            String prefix = prefix(zf);
            List<ZipEntry> all = new ArrayList<>();
            for (java.util.Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); )
                all.add(en.nextElement());
            // Every name is checked before the first write.
            for (ZipEntry e : all) safeName(e.getName(), prefix);
            if (!destDir.mkdirs())
                throw new IOException("cannot create " + destDir);
            String root = destDir.getCanonicalPath() + File.separator;
            byte[] buf = new byte[1 << 16];
            for (ZipEntry e : all) {
                String name = safeName(e.getName(), prefix);
                if (name == null) continue; // the top folder itself
                File target = new File(destDir, name);
                if (!target.getCanonicalPath().startsWith(root))
                    throw new IOException("the zip has an entry outside the pack ("
                            + e.getName() + "): it is not imported");
                if (e.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs())
                        throw new IOException("cannot create " + target);
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("cannot create " + parent);
                // Two entries of one name are refused rather than
                // letting one overwrite the other.
                if (target.exists())
                    throw new IOException("the zip has " + name + " twice");
                try (InputStream in = zf.getInputStream(e);
                     FileOutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    out.getFD().sync();
                }
            }
        } catch (ZipException broken) {
            throw new IOException(
                    zip.getName() + " is not a whole zip file (" + broken.getMessage() + ")");
        }
    }
}
