/*
 * Checks an extracted dump by asking DumpLayout for its title, version, build and build-ids,
 * copying them into a Result and then testing the folder beside the dump. Free space is measured
 * on the work folder, or on its parent if the folder is missing yet. When space checking is on,
 * anything under 2 GiB is refused, and the work folder's ondevice subfolder must already exist or
 * be creatable. Every failure comes back as a message in Result.error and is never thrown; the NSO
 * build-id helpers hand the read to BuildCheck.
 */
package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Validates an extracted dump and checks the free space beside it.
 */
final class DumpCheck {

    /**
     * Filled by the private check; fields set before a failing step keep their values, so a failed
     * Result can still show titleId and detail.
     */
    public static final class Result {
        File dump;
        String titleId;
        long version;
        /**
         * Stays -1 when DumpLayout reports an error, because build is copied only after the error
         * test.
         */
        long build = -1L;
        Map<String, String> buildIds = new LinkedHashMap<>();
        boolean otherBuild;
        boolean untested;
        String detail = "";
        /** Free bytes beside the dump. */
        long free;
        File work;
        int dlc;
        /** Blocking problem, or null. */
        String error;

        public boolean ok() { return error == null; }
    }

    /** Minimum free space beside the dump: 2 GiB. */
    static final long NEED_BYTES = 2147483648L;

    /** Full check of an extracted dump. */
    public static Result check(File controlNacp, boolean space) {
        return check(controlNacp, space, false);
    }

    /** Reads the build-id of an NSO from its first 0x60 bytes. */
    public static String nsoBuildId(File nso) throws IOException {
        // readFully throws EOFException when the file is shorter than 0x60 bytes, so a truncated
        // NSO fails here before any parsing.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(nso, "r")) {
            byte[] head = new byte[0x60];
            f.readFully(head);
            return nsoBuildId(head, nso.getName());
        }
    }

    public static Result check(File controlNacp, boolean space, boolean lax) {
        Result r = new Result();
        r.dump = controlNacp;
        // The returned message is kept as error, so ok() is true only when every step passed.
        r.error = check(r, space, lax);
        return r;
    }

    /** Fills in the result and returns the error, or null. */
    private static String check(Result r, boolean space, boolean lax) {
        DumpLayout.Found d = DumpLayout.find(r.dump, lax);
        r.titleId = d.titleId;
        r.otherBuild = d.otherBuild;
        r.untested = d.untested;
        r.detail = d.detail;
        if (d.error != null) return d.error;
        r.version = d.version;
        r.build = d.build;
        // Entries are copied one by one into the result's own LinkedHashMap, which keeps
        // DumpLayout's order.
        for (Map.Entry<String, String> entry : d.buildIds.entrySet()) {
            r.buildIds.put(entry.getKey(), entry.getValue());
        }
        r.dlc = d.dlc;

        // The work tree lives beside the dump, so measure the folder that
        // actually receives it.
        r.work = workOf(r.dump, r.titleId);
        // Before the first run the work folder does not exist yet, so the parent is measured,
        // which sits on the same volume.
        File measure = r.work.isDirectory() ? r.work : r.work.getParentFile();
        try {
            r.free = new StatFs(measure.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return "Cannot read the free space of " + measure + ".";
        }
        // The message prints NEED_BYTES / 1073741824.0, which is 2.0, next to the measured free
        // space in the same units.
        if (space && r.free < NEED_BYTES) {
            return String.format(Locale.ROOT,
                    "Preparing needs %.1f GB free beside the dump; %s has %.2f GB free.",
                    NEED_BYTES / 1073741824.0, measure, r.free / 1073741824.0);
        }
        // It must also be writable.
        File ondevice = new File(r.work, "ondevice");
        // mkdirs also creates a missing work folder; it fails too where another check has just made
        // the folder, so only a failure that leaves no folder shows that nothing can be written.
        if (!ondevice.mkdirs() && !ondevice.isDirectory())
            return "Cannot make " + ondevice + ": the folder beside the dump is not writable.";
        return null;
    }

    public static String versionPath(File controlNacp, long version, String titleId) {
        return DumpLayout.path(controlNacp, version, titleId);
    }

    /** Overrides the work folder: {@code fn(dump, titleId)}. */
    static BiFunction<File, String, File> workOverride;

    /** The work folder for a dump: <parent>/<titleid>-work. */
    public static File workOf(File controlNacp, String titleId) {
        // Any workOverride that has been set takes priority over the sibling-folder rule.
        if (workOverride != null) return workOverride.apply(controlNacp, titleId);
        File dump = controlNacp.getAbsoluteFile();
        File parent = dump.getParentFile();
        // A bare relative name has no parent even in absolute form only in odd cases, and then the
        // dump path itself becomes the base; for /x/control.nacp with titleId abc the result is
        // /x/abc-work.
        if (parent == null) parent = controlNacp;
        return new File(parent, titleId + "-work");
    }

    /** Build-id of a program/subsdk NSO from its first 0x60 bytes. */
    public static String nsoBuildId(byte[] head, String name) throws IOException {
        return BuildCheck.nsoBuildId(head, name);
    }

    private DumpCheck() {}
}
