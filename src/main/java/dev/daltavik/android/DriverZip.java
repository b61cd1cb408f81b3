/*
 * Installs a driver zip under a driver directory so that a failed or interrupted install leaves
 * the earlier driver in place. install takes LOCK, runs recover, creates the .installing scratch
 * directory and calls unpack. unpack flattens the entries into scratch within the caps, checks
 * meta.json through the caller's MetaReader, and swaps scratch into <driverPath>/<name> via a
 * .replaced- side copy. install always deletes scratch afterwards and rewrites exceptions so that
 * each carries readable text.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

/**
 * Unpacks a driver zip into {@code <driver_path>/<name>/}:
 *
 *  - the zip is unpacked into a hidden {@code .installing} staging directory,
 *    checked and renamed into place only on success;
 *  - an installed driver of the same name is moved aside as
 *    {@code .replaced-<name>} first and restored if the new one cannot be
 *    moved into place;
 *  - {@link #recover} clears what an interrupted install left behind.
 */
final class DriverZip {
    /**
     * Caps against a hostile or corrupt archive: total unpacked bytes, number
     * of files, and size of meta.json.
     */
    static final long MAX_BYTES = 512L * 1024 * 1024;
    static final int MAX_FILES = 256;
    static final int MAX_META = 64 * 1024;
    /**
     * Both markers start with a dot, and safe() strips leading dots, so neither can collide with
     * an installed driver's directory name.
     */
    static final String INSTALLING = ".installing";
    static final String REPLACED = ".replaced-";

    /** Serializes installs. */
    private static final Object LOCK = new Object();

    private DriverZip() {}

    /**
     * Parses meta.json: returns {id, library file name}, or null when it is
     * not a valid driver description.
     */
    public interface MetaReader {
        /**
         * unpack reads indexes 0 and 1, so a non-null result needs at least two elements; either
         * element may be null.
         */
        String[] read(byte[] meta);
    }

    /**
     * Unzip {@code in} into a freshly installed driver directory under {@code
     * driverPath} and return it. Every entry is flattened to its file name (no
     * paths), and meta.json must name a library that is in the zip. The
     * directory is named after meta.json's id, else {@code fallbackName}, else
     * "driver"; an installed driver of that name is replaced.
     */
    @SneakyThrows
    public static File install(File driverPath, InputStream in, String fallbackName,
            MetaReader metaReader) {
        // recover runs under the lock too, so within these calls it cannot delete the scratch
        // directory of an install that is still running.
        synchronized (LOCK) {
            // If the directory cannot be created, this fails before any installed driver is
            // touched.
            if (!driverPath.isDirectory() && !driverPath.mkdirs()) {
                throw new IOException("cannot create " + driverPath);
            }
            recover(driverPath);
            File scratch = new File(driverPath, INSTALLING);
            // mkdirs fails if .installing still exists after recover, or if it cannot be created.
            if (!scratch.mkdirs()) {
                throw new IOException("cannot create " + scratch);
            }
            try {
                return unpack(driverPath, scratch, in, fallbackName, metaReader);
            } catch (IOException e) {
                // An IOException without a message, as a truncated stream can give, is wrapped
                // with readable text. IOExceptions that already carry text, including the cap and
                // meta.json checks in unpack, pass through unchanged.
                if (e.getMessage() == null || e.getMessage().isEmpty()) {
                    throw new IOException("the zip cannot be read (damaged or cut short: "
                            + e.getClass().getSimpleName() + ")", e);
                }
                throw e;
            } catch (RuntimeException e) {
                // A damaged zip or an entry name that is not valid UTF-8 surfaces
                // as a RuntimeException from ZipInputStream.
                throw new IOException("the zip cannot be read (damaged, or a file name in it is not UTF-8): "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
            } finally {
                // After a successful rename, scratch no longer exists, so this only removes a
                // failed attempt's files.
                deleteTree(scratch);
            }
        }
    }

    /**
     * Read {@code meta.json} bounded: a missing, oversized or unreadable file
     * gives null.
     */
    public static byte[] readMeta(File file) {
        // The length is checked before reading, so a meta.json over 64 KiB is never loaded into
        // memory.
        if (!file.isFile() || file.length() > MAX_META) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return Streams.readAll(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Clears a leftover {@code .installing} directory and restores a
     * {@code .replaced-X} as {@code X} unless {@code X} exists again.
     */
    public static void recover(File driverPath) {
        // listFiles returns null when driverPath is not a readable directory, and nothing is
        // recovered then.
        File[] entries = driverPath.listFiles();
        if (entries == null) {
            return;
        }
        for (File staged : entries) {
            String name = staged.getName();
            if (name.equals(INSTALLING)) {
                deleteTree(staged);
            } else if (name.startsWith(REPLACED)) {
                // The target is the name after the prefix; for example, .replaced-turnip is
                // restored as turnip.
                File target = new File(driverPath, name.substring(REPLACED.length()));
                if (!target.exists() && staged.renameTo(target)) {
                    continue;
                }
                // Target present or restore failed: drop the displaced copy.
                deleteTree(staged);
            }
        }
    }

    /**
     * Identifier -> directory-name mapping: runs of characters other than
     * [A-Za-z0-9._-] become "_", leading dots and underscores are dropped, and
     * the result is cut to 64 characters.
     */
    public static String safe(String s) {
        // For example, "  My Driver!" becomes "_My_Driver_" and then "My_Driver_", while "..."
        // becomes empty, which install treats as no name.
        String r = s.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
        return r.length() > 64 ? r.substring(0, 64) : r;
    }

    /**
     * Deletes children before their directory so that each directory is empty when deleted; failed
     * deletes are ignored, and a missing path does nothing.
     */
    public static void deleteTree(File d) {
        File[] kids = d.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        d.delete();
    }

    @SneakyThrows
    private static File unpack(File driverPath, File scratch, InputStream in, String fallbackName,
            MetaReader metaReader) throws IOException {
        // Unpack into scratch/<flat file names>: only the base name of each
        // entry is kept.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            byte[] buf = new byte[65536];
            ZipEntry e;
            long total = 0;
            int files = 0;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                // Backslashes become slashes first, so getName keeps only the last segment; for
                // example, lib\arm64\x.so and ../a/x.so both give x.so. Entries that share a base
                // name write the same file, so the later one replaces the earlier.
                String base = new File(e.getName().replace('\\', '/')).getName();
                if (base.isEmpty() || base.startsWith(".")) {
                    continue;   // empty or hidden names
                }
                // Only entries that will be written are counted, after directories and empty or
                // hidden names are skipped; the 257th such entry throws.
                if (++files > MAX_FILES) {
                    throw new IOException("more than " + MAX_FILES + " files: not a driver zip");
                }
                try (OutputStream out = new FileOutputStream(new File(scratch, base))) {
                    int n;
                    // total spans all entries, so the cap covers the whole unpack and is checked
                    // before each write.
                    while ((n = zis.read(buf)) > 0) {
                        total += n;
                        if (total > MAX_BYTES) {
                            throw new IOException("more than " + (MAX_BYTES >> 20) + " MB unpacked: not a driver zip");
                        }
                        out.write(buf, 0, n);
                    }
                }
            }
        }

        // meta.json must exist and name a library that is in the zip.
        byte[] metaBytes = readMeta(new File(scratch, "meta.json"));
        // A missing or oversized meta.json and a MetaReader rejection all give this same error.
        String[] meta = metaBytes == null ? null : metaReader.read(metaBytes);
        if (meta == null) {
            throw new IOException("no meta.json in the zip: not a driver package (or not a zip)");
        }
        String driverSo = meta[1];
        if (driverSo == null) {
            driverSo = "";
        }
        // The library must be a bare file name that exists in scratch, because every entry was
        // flattened to its base name.
        if (driverSo.isEmpty() || driverSo.contains("/") || driverSo.contains("\\")
                || !new File(scratch, driverSo).isFile()) {
            throw new IOException("meta.json names "
                    + (driverSo.isEmpty() ? "no library" : driverSo + ", which is not in the zip"));
        }

        // The new driver replaces an installed one of the same name; the
        // earlier directory is moved aside first and restored if the new one
        // cannot be moved into place.
        String id = safe(meta[0] != null ? meta[0] : "");
        String name = id.isEmpty() ? safe(fallbackName) : id;
        if (name.isEmpty()) {
            name = "driver";
        }
        File out = new File(driverPath, name);
        File replaced = new File(driverPath, REPLACED + name);
        // Any earlier side copy is cleared so that out can be renamed onto that name.
        deleteTree(replaced);
        if (out.exists() && !out.renameTo(replaced)) {
            throw new IOException("cannot replace the installed " + name);
        }
        // If the move fails, the earlier driver is renamed back; only if that also fails does it
        // stay under the side name, where a later recover restores it.
        if (!scratch.renameTo(out)) {
            if (replaced.exists() && !replaced.renameTo(out)) {
                throw new IOException("cannot move the driver to " + out
                        + " (the earlier one is kept as " + replaced + ")");
            }
            throw new IOException("cannot move the driver to " + out);
        }
        // This is reached only once the new directory is in place, so the earlier driver is
        // discarded only after its replacement exists.
        deleteTree(replaced);
        return out;
    }
}
