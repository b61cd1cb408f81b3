/*
 * Writes a backup folder and its .manifest.tsv as a zip, checks a zip against that manifest, and
 * unpacks and arranges imported zips. write puts the manifest first, then each file listed by
 * PackZip.files, then one entry per folder. check recomputes a digest and size for every entry and
 * compares both ways with the manifest's entries. unpack refuses names that safeName rejects,
 * paths that resolve outside the target, duplicate paths, more than MAX_FILES files and more than
 * MAX_BYTES bytes. importRoot then finds the save root in the unpacked folder and turns a
 * main/device backup layout into a <name>.save folder with its device folder beside it.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A save as a zip: writing one, checking one against its manifest, and unpacking one.
 * Everything goes through ZipInputStream and ZipOutputStream.
 */
final class SaveZip {

    /** The most files an unpacked zip may hold. */
    static final int MAX_FILES = 100_000;

    /** The most bytes a zip may unpack to: 4 GiB. */
    static final long MAX_BYTES = 4L * 1024 * 1024 * 1024;


    private SaveZip() {}

    /** The name the zip is saved under: save-<version>-<stamp, made safe>.zip. */
    public static String zipName(final String version, final String stamp) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so stamp 12:30 gives 12_30; version is used as given.
        return "save-" + version + "-" + stamp.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /** The backup folder {@code save-backups/<name>} under {@code filesDir}. */
    public static File appBackups(final File filesDir, final String name) {
        return new File(filesDir, "save-backups/" + name);
    }


    /**
     * The root of an unpacked save. It is the folder named by the only manifest beside it, or
     * else the only folder there is (with or without its {@code _device} folder); a backup
     * layout found there is laid out into a save layout.
     */
    public static File importRoot(File saved) throws IOException {

        // Entries come in name order, so when folders x and x_device are present, x is dirs.get(0)
        // and x_device, which sorts after it, is dirs.get(1).
        final List<File> entries = list(saved);
        final List<File> manifests = new ArrayList<>();
        final List<File> dirs = new ArrayList<>();
        for (final File entry : entries) {

            if (entry.isFile() && entry.getName().endsWith(".manifest.tsv")) manifests.add(entry);
            if (entry.isDirectory()) dirs.add(entry);
        }

        // A single manifest names the root.
        if (manifests.size() == 1) {

            final String name = manifests.get(0).getName();
            // 13 is the length of .manifest.tsv, so a.manifest.tsv names folder a. If that folder
            // is missing, the rules below are tried instead.
            final File root = new File(saved, name.substring(0, name.length() - 13));
            if (root.isDirectory()) return root;
        }
        // A single folder with nothing else beside it becomes the root. Two folders x and x_device
        // with nothing else give x. In every other case saved itself stays the root.
        if (entries.size() == 1 && dirs.size() == 1) saved = dirs.get(0);
        // A save folder beside its device folder.
        else if (entries.size() == 2 && dirs.size() == 2 &&
                 dirs.get(1).getName().equals(dirs.get(0).getName() + "_device")) {
            saved = dirs.get(0);
        }
        // Whichever folder was chosen is then tested for the backup layout.
        return backupLayout(saved);
    }

    /**
     * A backup layout is a folder holding {@code main/} and maybe {@code device/}, and nothing
     * else. Such a folder is laid out as {@code <name>.save} with its device folder beside it;
     * any other folder is returned as it is.
     */
    private static File backupLayout(final File root) throws IOException {

        // trees is set by any entry other than the main and device folders, files included, so one
        // extra entry leaves the folder as it is.
        boolean main = false, trees = false;
        for (final File entry : list(root)) {

            if (entry.isDirectory() && entry.getName().equals("main")) main = true;
            else if (!(entry.isDirectory() && entry.getName().equals("device"))) trees = true;
        }
        if (!main || trees) return root;

        // Example: root imp/x holding main and device becomes imp/x.save, with the device folder
        // that SaveStore.device gives for it. An existing target stops the move instead of being
        // merged into.
        final File laid = new File(root.getParentFile(), root.getName() + ".save");
        final File device = SaveStore.device(laid);
        if (laid.exists() || device.exists()) {
            throw new IOException("cannot lay out " + root);
        }
        if (!new File(root, "main").renameTo(laid)) {
            throw new IOException("cannot move " + new File(root, "main"));
        }
        // root itself stays behind once main and device have been moved out of it.
        final File deviceIn = new File(root, "device");
        if (deviceIn.isDirectory() && !deviceIn.renameTo(device)) {
            throw new IOException("cannot move " + deviceIn);
        }
        return laid;
    }

    /** The children of a folder, in name order. */
    private static List<File> list(final File root) {
        final List<File> entries = new ArrayList<>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        final File[] children = root.listFiles();
        if (children != null) {
            for (final File child : children) entries.add(child);
        }
        // String.compareTo orders names by UTF-16 code unit and is case-sensitive, so Z sorts
        // before a.
        entries.sort(new java.util.Comparator<File>() {
            @Override public int compare(final File a, final File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return entries;
    }

    /**
     * Reads a save zip and compares it with the manifest beside {@code lay}.
     *
     * @return null when the zip matches the manifest, or why it does not.
     */
    public static String check(final InputStream zip, final File lay) throws IOException {

        // The manifest is read from the file beside lay, not from the zip; the zip's copy only has
        // to be present.
        final SaveStore.Manifest manifest = SaveStore.readManifest(
            new File(lay.getParentFile(), lay.getName() + ".manifest.tsv"));

        final Map<String, String> got = new TreeMap<>();
        boolean hasManifest = false;
        final String prefix = lay.getName() + "/";

        final ZipInputStream in = new ZipInputStream(zip);
        final byte[] buffer = new byte[65536];
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {

            final String name = entry.getName();
            if (name.equals(lay.getName() + ".manifest.tsv")) {

                hasManifest = true;
                continue;
            }
            // Only entries under lay's name and a slash are compared. The bare folder entry and
            // anything outside it are skipped, so they never count as extra.
            if (!name.startsWith(prefix) || name.length() == prefix.length()) continue;

            final String rel = name.substring(prefix.length());
            if (entry.isDirectory()) {

                // A folder entry ends in a slash, which is cut off, and is recorded as d; e.g.
                // x/sub/ is stored as sub with value d.
                got.put(rel.substring(0, rel.length() - 1), "d");
                continue;
            }
            // File values take the form f <hex digest> <size>, the strings the manifest entries
            // must equal below. The size is counted from the bytes read, whatever the entry header
            // says.
            final MessageDigest digest = Nup.sha256();
            long size = 0;
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
                size += read;
            }
            got.put(rel, "f " + hex(digest.digest()) + " " + size);
        }

        // The missing manifest is reported only after the whole zip has been read.
        if (!hasManifest) return "the manifest is missing";

        // Every manifest entry must be in the zip, unchanged, and nothing else may be.
        for (final Map.Entry<String, String> expected : manifest.entries.entrySet()) {

            // A path given twice in the zip replaces the earlier value in got, so only the last
            // copy is compared.
            final String value = got.get(expected.getKey());
            if (value == null) return expected.getKey() + " is missing";
            if (!value.equals(expected.getValue())) return expected.getKey() + " differs";
        }
        for (final String name : got.keySet()) {

            if (!manifest.entries.containsKey(name)) return name + " is extra";
        }
        return null;
    }

    /**
     * Writes a backup as a zip: its manifest first, then its files, then its folders.
     *
     * <p>It does not close {@code out}: the caller owns it.
     */
    public static void write(final File lay, final OutputStream out) throws IOException {

        // A backup without its manifest is refused before anything is written to out.
        final File manifest = new File(lay.getParentFile(), lay.getName() + ".manifest.tsv");
        if (!manifest.isFile()) {
            throw new IOException("the backup " + lay + " has no manifest");
        }

        // The zip stream is finished and flushed but not closed, because closing it would close
        // out.
        final ZipOutputStream zip = new ZipOutputStream(out);
        final byte[] buffer = new byte[65536];

        put(zip, manifest.getName(), manifest, buffer);
        // The root folder entry follows the manifest, so the zip holds lay's name and a slash even
        // when the backup is empty.
        zip.putNextEntry(new ZipEntry(lay.getName() + "/"));
        zip.closeEntry();

        final Map<String, File> files = PackZip.files(lay);
        for (final Map.Entry<String, File> entry : files.entrySet()) {

            put(zip, lay.getName() + "/" + entry.getKey(), entry.getValue(), buffer);
        }
        final List<String> dirs = new ArrayList<>();
        // Folder entries come after all the files, from a depth-first walk, so empty folders are
        // carried in the zip too.
        dirs(lay, "", dirs);
        for (final String dir : dirs) {

            zip.putNextEntry(new ZipEntry(lay.getName() + "/" + dir + "/"));
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }

    /**
     * Whether a zip may be exported to {@code folder}: always, unless the root is protected,
     * and then only inside the app's own folder.
     */
    public static boolean export(final File folder, final File filesDir, final boolean protectedRoot) {

        // With an unprotected root every folder is allowed, and filesDir is consulted only when
        // protectedRoot is true.
        return !protectedRoot || CopyPlan.inApp(filesDir, folder.getPath());
    }

    /** Adds the folders under {@code base} to {@code found}, as paths relative to the root. */
    private static void dirs(final File base, final String rel, final List<String> found) {

        final File[] children = base.listFiles(new FileFilter() {
            @Override public boolean accept(final File file) {
                return file.isDirectory();
            }
        });
        // A null from listFiles stops the walk for that folder. Children are visited in listFiles
        // order, not sorted.
        if (children == null) return;
        for (final File child : children) {

            // e.g. under a/b the child c is recorded as a/b/c, and then its own children are
            // visited.
            final String child_rel = rel.isEmpty() ? child.getName() : rel + "/" + child.getName();
            found.add(child_rel);
            dirs(child, child_rel, found);
        }
    }

    /**
     * A zip entry as a relative path, or the error that says it is not one. An empty name, an
     * absolute name, a backslash, a NUL, a drive, an empty part, {@code .} or {@code ..} stops
     * the import.
     */
    public static String safeName(final String name) throws IOException {

        final String fail = "the zip has an entry outside its folder (" + name +
                            "), so nothing of it is imported";

        // Backslashes, NUL, a leading slash and a drive prefix such as C:x are refused before the
        // path is split.
        if (name.isEmpty() || name.indexOf('\\') >= 0 || name.startsWith("/") ||
            name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*")) {
            throw new IOException(fail);
        }
        // Only one trailing slash is dropped, so a/b/ gives a/b while a/b// keeps an empty last
        // part and fails; the -1 limit keeps trailing empty parts in the split.
        final String relative = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        for (final String part : relative.split("/", -1)) {

            if (part.isEmpty() || part.equals("..") || part.equals(".")) {
                throw new IOException(fail);
            }
        }
        return relative;
    }

    /**
     * Unpacks a zip into a folder.
     *
     * @param into the folder the entries go into (created if there is none)
     * @return the number of files written
     */
    public static int unpack(final InputStream zip, final File into) throws IOException {

        if (!into.isDirectory() && !into.mkdirs()) {
            throw new IOException("cannot make " + into);
        }
        // The separator added to the canonical root keeps a sibling such as /x/into2 from passing
        // the startsWith test for /x/into.
        final String root = into.getCanonicalPath() + File.separator;

        final ZipInputStream in = new ZipInputStream(zip);
        final byte[] buffer = new byte[65536];
        int files = 0;
        long total = 0;
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {

            // The name is checked first, then the resolved path below, which also catches symbolic
            // links that point outside into.
            final String relative = safeName(entry.getName());
            final File target = new File(into, relative);

            // The resolved path must stay inside the folder too.
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("the zip has an entry outside its folder (" + entry.getName() +
                                      "), so nothing of it is imported");
            }
            if (entry.isDirectory()) {

                // Folder entries are created but not counted toward MAX_FILES.
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("cannot make " + target);
                }
                continue;
            }
            // The count rises before the test, so the 100,001st file entry fails.
            if (++files > MAX_FILES) {
                throw new IOException("the zip has more than " + MAX_FILES + " files: it is" +
                                      " not a save");
            }
            final File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            // The same path twice is refused, not overwritten.
            if (target.exists()) {
                // An existing file is never overwritten, so a path repeated in the zip, or a file
                // already in into, stops the unpack.
                throw new IOException("the zip has " + relative + " twice");
            }
            try (OutputStream out = new FileOutputStream(target)) {
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // The size is counted from the bytes read, not from what the entry claims.
                    if ((total += read) > MAX_BYTES) {
                        // total runs across all files, so the limit applies to the whole zip;
                        // MAX_BYTES >> 30 is 4 in the message.
                        throw new IOException("the zip unpacks to more than " + (MAX_BYTES >> 30) +
                                              " GiB: it is not a save");
                    }
                    out.write(buffer, 0, read);
                }
            }
        }

        // A zip of folder entries only passes if something ended up in into. A zip with no entries
        // fails only when into is still empty.
        if (files == 0 && list(into).isEmpty()) {
            throw new IOException("the zip is empty");
        }
        return files;
    }

    private static void put(final ZipOutputStream zip, final String name, final File data,
                            final byte[] buffer) throws IOException {

        // Each file is streamed into its own entry through the buffer the caller shares.
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(data)) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }

    public static String hex(final byte[] bytes) {
        final StringBuilder out = new StringBuilder();
        // b & 0xff makes each byte unsigned, so -1 prints as ff: two lowercase digits per byte,
        // the same form check compares with the manifest.
        for (final byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Whether a folder can be written. A folder that does not exist yet answers from the
     * nearest one above it that does.
     */
    public static boolean writable(final File candidate) {

        // e.g. /a/b/c when only /a exists answers from /a. An existing file on the path gives
        // false, and so does a path where nothing exists up to the root.
        File dir = candidate.getAbsoluteFile();
        while (dir != null) {
            if (dir.exists()) return dir.isDirectory() && dir.canWrite();
            dir = dir.getParentFile();
        }
        return false;
    }
}
