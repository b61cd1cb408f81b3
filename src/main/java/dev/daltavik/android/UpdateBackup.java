/*
 * Decides for each game save whether to copy it before an update and records why when it does not.
 * run walks the items in order, reporting progress, and hands each one to one. one checks in a
 * fixed order: empty, refused, in use, then unchanged since an earlier backup, and only then
 * copies through SaveStore. blocked runs the same refusal check ahead of time so the caller can
 * warn first. gamesBackedUp and with summarize the results. one throws nothing: copy errors come
 * back as FAILED results.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backing up game saves before an update. A save that already matches an earlier backup is not
 * copied again.
 */
final class UpdateBackup {

    /** {@link #run}'s seam for "is an emulator using this save right now". */
    public interface Busy {
        /**
         * True makes one return IN_USE for this item without copying.
         */
        boolean busy(Item it);
    }

    /** {@link #run}'s seam for reporting what is being copied. */
    public interface Progress {
        /**
         * Index counts from 0 per item; a final call passes index equal to total and a null item.
         */
        void at(int index, int total, Item it);
    }

    /** Refusal reason: the backups would land in app storage or inside the destination. */
    static final String IN_APP = "in-app";

    /** Refusal reason: the save is not writable. */
    static final String NO_ACCESS = "no-access";

    /** Suffix of backup names. */
    static final String BEFORE_UPDATE = "-before-update";

    private UpdateBackup() {}

    /**
     * Every destination that would be refused, so the confirmation can say so before anything
     * starts. Empty when all is well.
     */
    public static List<Result> blocked(List<Item> items, File dest) {
        // Empty saves are skipped as in one, which returns EMPTY before checking refusal, so this
        // lists exactly what run would refuse.
        List<Result> out = new ArrayList<>();
        for (Item it : items) {
            if (empty(it.save)) continue;
            String why = refuse(it, dest);
            if (why != null) out.add(new Result(it, Outcome.REFUSED, why));
        }
        return out;
    }

    /** Nothing in {@code save} to lose: every save kind present is empty or missing. */
    public static boolean empty(File save) {
        // A save with no parts at all also counts as empty.
        for (File part : SaveStore.parts(save).values()) {
            if (SaveStore.hasFiles(part)) return false;
        }
        return true;
    }

    public static int gamesBackedUp(List<Result> results) {
        Set<String> titles = new HashSet<>();
        // Counts distinct title ids, so two profiles of one title backed up count as one game.
        for (Result r : results) if (r.outcome == Outcome.BACKED_UP) titles.add(r.item.titleId);
        return titles.size();
    }

    /** The name given to a backup of {@code it}, so each profile keeps its own. */
    public static String name(String stamp, Item it) {
        // With stamp "S" and user "1" this gives "S-before-update-user-1"; a blank user gives
        // "S-before-update".
        return stamp + BEFORE_UPDATE + (it.user.isEmpty() ? "" : "-user-" + it.user);
    }

    /**
     * Backs up one save, deciding nothing beyond it ({@link #empty}, {@link #refuse},
     * {@link #unchangedSince} and the real copy).
     */
    public static Result one(Item it, File dest, String stamp, Busy busy) {
        if (empty(it.save)) return new Result(it, Outcome.EMPTY, null);
        String why = refuse(it, dest);
        if (why != null) return new Result(it, Outcome.REFUSED, why);
        // && binds tighter than ||, so the Busy callback runs only when given; the lock file and
        // the save are checked either way.
        if (busy != null && busy.busy(it) || SaveStore.inUse(it.lock) || SaveStore.inUse(it.save))
            return new Result(it, Outcome.IN_USE, null);
        SaveStore.Backup earlier = unchangedSince(it.save, it.backups);
        // The detail holds the path of the earlier backup that already matches.
        if (earlier != null) return new Result(it, Outcome.UNCHANGED, earlier.dir.getPath());
        try {
            SaveStore.Backup made = SaveStore.backup(it.save, it.backups, name(stamp, it));
            return new Result(it, Outcome.BACKED_UP, made.dir.getPath());
        } catch (IOException | RuntimeException e) {
            // Falls back to the exception's class name when it has no message, so FAILED always
            // carries some text.
            return new Result(it, Outcome.FAILED,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Backs up every save. Refusals and copy failures come back as results; a {@link Progress}
     * call happens before each title so the screen can show what is running.
     */
    public static List<Result> run(List<Item> items, File dest, String stamp, Busy busy, Progress prog) {
        List<Result> out = new ArrayList<>();
        int i = 0;
        for (Item it : items) {
            // Reports before copying, so the screen names the item now running.
            if (prog != null) prog.at(i++, items.size(), it);
            out.add(one(it, dest, stamp, busy));
        }
        // A closing call with a null item marks the end.
        if (prog != null) prog.at(items.size(), items.size(), null);
        return out;
    }

    /**
     * The backup already holding {@code save} as it stands, or null when none does. Only the first
     * listed backup taken from this save is checked: its copy must still match its manifest, and
     * the save as it is now must match that manifest too.
     */
    public static SaveStore.Backup unchangedSince(File save, File backups) {
        // A pending save is never treated as unchanged, so it is copied again.
        if (SaveStore.pending(save)) return null;
        Map<String, File> now = SaveStore.parts(save);
        // When the save is not a directory, the main entry is dropped before comparing.
        if (!save.isDirectory()) now.remove("main");
        for (SaveStore.Backup b : SaveStore.list(backups)) {
            // Skips backups with no source or from another save; a differing path still matches
            // when SaveStore.same accepts it.
            if (b.source.isEmpty()
                    || !b.source.equals(save.getAbsolutePath()) && !SaveStore.same(new File(b.source), save))
                continue;
            try {
                SaveStore.Manifest of = SaveStore.readManifest(new File(backups, b.name + ".manifest.tsv"));
                // If the stored copy no longer matches its own manifest, the answer is null and no
                // other backup is tried.
                if (of.diff(SaveStore.scan(b.dir)) != null) return null;
                if (of.diff(SaveStore.scanParts(now)) == null) return b;
            } catch (IOException | RuntimeException ignored) {
            }
            // The first backup from this save decides; a manifest read error also yields null.
            return null;
        }
        return null;
    }

    /**
     * Refusal reason for copying {@code it} to {@code dest}, or null when it can go. Backups may
     * not sit in app storage or inside the destination, and the save must be writable.
     */
    public static String refuse(Item it, File dest) {
        // Location is checked before writability, so an unwritable save with a bad destination
        // reports IN_APP.
        if (CopyPlan.inApp(dest, it.backups.getAbsolutePath()) || SaveStore.inside(it.backups, dest))
            return IN_APP;
        if (!it.writable) return NO_ACCESS;
        return null;
    }

    /** What happened to one item; {@code BACKED_UP} and {@code UNCHANGED} have a backup. */
    public enum Outcome {BACKED_UP, UNCHANGED, EMPTY, IN_USE, REFUSED, FAILED}

    /** The results with the given outcome. */
    public static List<Result> with(List<Result> results, Outcome outcome) {
        List<Result> out = new ArrayList<>();
        // Keeps the input order.
        for (Result r : results) if (r.outcome == outcome) out.add(r);
        return out;
    }

    /** One save to back up: a title's save for one profile, or with a blank profile. */
    public static final class Item {

        final String titleId;

        final String name;

        final String user;

        final File save;

        final File lock;

        final File backups;

        final boolean writable;

        public Item(String titleId, String name, String user, File save, File lock, File backups,
                    boolean writable) {
            this.titleId = titleId;
            this.name = name;
            // A null user becomes "", so name and isEmpty never see null.
            this.user = user == null ? "" : user;
            this.save = save;
            this.lock = lock;
            this.backups = backups;
            this.writable = writable;
        }
    }

    /** An item and what became of it. */
    public static final class Result {

        final Item item;

        final Outcome outcome;

        /**
         * Backup path for BACKED_UP and UNCHANGED, refusal reason for REFUSED, error text for
         * FAILED, otherwise null.
         */
        final String detail;

        public Result(Item item, Outcome outcome, String detail) {
            this.item = item;
            this.outcome = outcome;
            this.detail = detail;
        }
    }
}
