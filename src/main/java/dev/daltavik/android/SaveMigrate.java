/*
 * Copies a save from an old folder into the app's save folder, but only when the app has none. The
 * copy is made in a staging folder beside the app folder, checked, and then renamed into place.
 * needed and hasSave let a caller ask first. migrate asks again under locks on both folders and
 * refuses an old save that has commit markers or .old trees. The manifest scanned from the old
 * save is the reference for three comparisons: the staged copy, a second scan of the old save, and
 * the trees after the move. Every outcome comes back as a Result rather than an exception, and the
 * staging folder is removed on every exit.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies an old save into the app's save folder. The old save is only read, never changed.
 *
 * <p>The copy is checked against the old save before anything in the app's folder is deleted.
 * Both folders are locked while it runs, the app's first, then the old one.
 */
final class SaveMigrate {

    /** What a migration did. */
    public enum State {
        /** The old save was copied and the copy was checked. */
        COPIED,
        /** The app already has a save, or both folders are the same: nothing is copied. */
        APP_HAS_SAVE,
        /** There is no old save: there is nothing to copy. */
        NO_OLD_SAVE,
        /** The copy did not finish: {@code message} says why. */
        FAILED
    }

    /**
     * @param state   what was done or why not
     * @param message why the copy stopped, if it did
     * @param copied  what was copied, if the copy finished
     */
    public static final class Result {
        /** Not null. */
        final State state;
        /** Set only for {@link State#FAILED}. */
        final String message;
        /** Not null only for {@link State#COPIED}. */
        final SaveStore.Manifest copied;

        public Result(final State state, final String message, final SaveStore.Manifest copied) {
            this.state   = state;
            this.message = message;
            this.copied  = copied;
        }

        @Override
        public String toString() {
            // With no message only the state name is printed, e.g. APP_HAS_SAVE; with one it reads
            // like FAILED: cannot create X.
            return state + (message != null ? ": " + message : "");
        }
    }

    /** The suffix of the staging folder the copy is made in. */
    static final String STAGING = ".migrate";


    private SaveMigrate() {}


    /** Whether {@link #migrate} would copy something: the app has no save, and the old folder has one. */
    public static boolean needed(final File oldDir, final File appDir) {

        // These are migrate's first checks in the same order, without the locks and without
        // oldPending, so true here can still end in APP_HAS_SAVE or FAILED if the folders change
        // or the old save has an unfinished commit.
        return !SaveStore.same(oldDir, appDir) &&
                !SaveStore.hasFiles(appDir) &&
                !SaveStore.pending(appDir)  &&
                hasSave(oldDir);
    }

    /** Whether the old folder or its device folder holds any files. */
    public static boolean hasSave(final File oldDir) {

        // A save held only in the device folder still counts, so an old save with an empty or
        // missing main folder is migrated for its device part alone.
        return SaveStore.hasFiles(oldDir) ||
                SaveStore.hasFiles(SaveStore.device(oldDir));
    }

    /**
     * The folder the copy is made in. What a previous try left there is thrown away before
     * copying again.
     *
     * @param appDir the save of the app (its parent folder is used, its files are not read)
     * @return {@code <parent of appDir>/.<name of appDir>.migrate}
     */
    public static File staging(final File appDir) {

        // Example: appDir saves/game gives saves/.game.migrate. The absolute form means a relative
        // appDir with no parent of its own still gets one, the working directory.
        return new File(appDir.getAbsoluteFile().getParentFile(), '.' + appDir.getName() + STAGING);
    }

    /**
     * Whether the old save has an unfinished commit or restore. Copying it now would copy
     * whatever it was writing.
     */
    public static boolean oldPending(final File oldDir) {

        if (SaveStore.pending(oldDir)) return true;

        // The old folder and its device folder are each checked for a sibling named with .old
        // appended and for the markers of slots 1 and 2; any single hit counts as pending.
        for (final File root : new File[] {oldDir, SaveStore.device(oldDir)}) {

            // A leftover .old copy of the tree.
            if (new File(root.getPath() + ".old").exists()) return true;

            // Commit markers of either slot.
            for (int slot = 1; slot <= 2; slot++) {

                if (SaveStore.marker(root, slot).exists()) return true;
            }
        }

        return false;
    }

    /**
     * Copies the old save into {@code appDir}, through a staging folder. The old save is left
     * where it was.
     *
     * <p>The copy is compared with the old save after it is made, the old save is compared with
     * itself to see that it did not change meanwhile, and the app's folders are compared again
     * after the move.
     *
     * @param oldDir the old save
     * @param appDir the app's save
     */
    public static Result migrate(final File oldDir, final File appDir) {

        // Identical folders are reported as APP_HAS_SAVE, so a save is never copied onto itself.
        if (SaveStore.same(oldDir, appDir)) return new Result(State.APP_HAS_SAVE, null, null);
        // A pending commit in the app folder counts as a save, so a half-written app save is never
        // replaced.
        if (SaveStore.hasFiles(appDir) || SaveStore.pending(appDir)) {
            return new Result(State.APP_HAS_SAVE, null, null);
        }
        if (!hasSave(oldDir)) return new Result(State.NO_OLD_SAVE, null, null);

        final File staging = staging(appDir);
        try {
            // The app folder is locked before the old one. The resources close in reverse order
            // before the outer finally removes the staging folder.
            try (SaveStore.Lock appLock = SaveStore.lock(appDir);
                 SaveStore.Lock oldLock = SaveStore.lock(oldDir)) {

                // Checked again under the locks.
                if (SaveStore.hasFiles(appDir) || SaveStore.pending(appDir)) {
                    return new Result(State.APP_HAS_SAVE, null, null);
                }
                if (!hasSave(oldDir)) return new Result(State.NO_OLD_SAVE, null, null);
                // An unfinished commit in the old save fails at once instead of waiting; as the
                // message says, it is finished at this start and copied at the next.
                if (oldPending(oldDir)) {
                    return new Result(State.FAILED,
                                      "the save in " + oldDir + " has an unfinished commit" +
                                          " or restore: it is finished at this start, and" +
                                          " copied at the next", null);
                }

                // The part names, main and device, become the subfolder names in staging and are
                // mapped back to appDir and the device folder for the last check.
                final Map<String, File> source = SaveStore.parts(oldDir);
                // Without a main folder, only the other parts are copied.
                if (!oldDir.isDirectory()) source.remove("main");

                // This manifest is taken before anything is copied and is the reference for every
                // later comparison.
                final SaveStore.Manifest copied = SaveStore.scanParts(source);
                copied.source = oldDir.getAbsolutePath();

                // A device save the app already holds is kept only if it is a copy of the
                // old one.
                final File device = SaveStore.device(appDir);
                if (SaveStore.hasFiles(device)) {

                    // The app device save is replaced by the move below, so it is allowed only
                    // when it matches the old one exactly. With no old device part, any app device
                    // files mean failure.
                    final String mismatch = source.containsKey("device") ?
                            copied.sub("device").diff(SaveStore.scan(device)) :
                            "the old save has none";
                    if (mismatch != null) {
                        return new Result(State.FAILED,
                                          device + " holds a device save but " + appDir +
                                              " has no save, and it is not a copy of " +
                                              SaveStore.device(oldDir) + " (" + mismatch + ")",
                                          null);
                    }
                }

                // What a previous try left in the staging folder is thrown away.
                if (staging.exists()) SaveStore.deleteTree(staging);
                // The second exists check catches a deleteTree that left something behind, so a
                // new copy never mixes with files from an earlier try.
                if (staging.exists() || !staging.mkdirs()) {
                    throw new IOException("cannot create " + staging);
                }

                for (final Map.Entry<String, File> entry : source.entrySet()) {

                    // Each part lands in staging/<part name>, e.g. staging/main and
                    // staging/device.
                    SaveStore.copyTree(entry.getValue(), new File(staging, entry.getKey()));
                }

                // From here on, an IOException is caught below and becomes FAILED, and the finally
                // removes the staging folder.
                final String ownMismatch = copied.diff(SaveStore.scan(staging));
                if (ownMismatch != null) {
                    throw new IOException("the copy does not match the save (" + ownMismatch +
                                              ")");
                }
                // A second scan of the source, compared with the first, shows whether the old save
                // changed while it was being copied.
                final String unstable = copied.diff(SaveStore.scanParts(source));
                if (unstable != null) {
                    throw new IOException("the save changed while it was copied (" + unstable +
                                              ")");
                }

                // The move: the device save, then the main one.
                final File stagedMain = new File(staging, "main");
                final File stagedDev  = new File(staging, "device");
                // The device tree goes in before the main one. appDir was found empty under the
                // lock, so deleting it only clears the way for the rename.
                if (device.exists()) SaveStore.deleteTree(device);
                if (stagedDev.isDirectory() && !stagedDev.renameTo(device)) {
                    throw new IOException("cannot move " + stagedDev + " to " + device);
                }
                if (appDir.exists()) SaveStore.deleteTree(appDir);
                if (appDir.exists()) {
                    throw new IOException("cannot clear the empty " + appDir);
                }
                // Without a staged main part, appDir is still created empty, so the folder exists
                // after every COPIED result.
                if (stagedMain.isDirectory()) {
                    if (!stagedMain.renameTo(appDir)) {
                        throw new IOException("cannot move " + stagedMain + " to " + appDir);
                    }
                } else if (!appDir.mkdirs()) {
                    throw new IOException("cannot create " + appDir);
                }
                SaveStore.dirSync(appDir);

                // The last check reads the trees where they were moved to, not the staging.
                final Map<String, File> moved = new LinkedHashMap<>();
                for (final String part : source.keySet()) {

                    // Every part other than main maps to the app device folder, so each manifest
                    // part is compared with the tree at its new place.
                    moved.put(part, part.equals("main") ? appDir : device);
                }
                final String check = copied.diff(SaveStore.scanParts(moved));
                if (check != null) {
                    // The old save is untouched: only the app's copy is removed.
                    SaveStore.deleteTree(appDir);
                    SaveStore.deleteTree(device);
                    throw new IOException("the app's copy does not match the save after the" +
                                              " move (" + check + ")");
                }
                return new Result(State.COPIED, null, copied);
            }
            catch (final IOException | RuntimeException e) {
                // Runtime exceptions are caught too, so every failure ends as a Result; message is
                // null when the exception has none.
                return new Result(State.FAILED, e.getMessage(), null);
            }
        }
        finally {
            // The staging folder is removed on every way out.
            if (staging.exists()) SaveStore.deleteTree(staging);
        }
    }
}
