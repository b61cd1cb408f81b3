/*
 * Finds where a title's pack lives and which game files a folder offers. candidates gathers
 * possible pack folders in priority order, climbing up to LEVELS parents, and keeps those holding
 * a pack.tsv. best then walks that list and picks by shader tier, asking the judge only about
 * packs it would keep. gamesIn lists game files and unpacked game folders, and uses companion to
 * leave out files that only accompany another game file. volumeRoot finds the storage volume above
 * a path.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Finds the packs and the game files that serve a title. */
final class PackFind {
    /**
     * Parent levels climbed. The loop runs while left is 0 or more, so for /a/b/c/d it scans d, c,
     * b and a.
     */
    static final int LEVELS = 3;
    /**
     * Cap on returned candidate folders; folders later in priority order are dropped.
     */
    static final int MAX_PACKS = 48;

    /** Shader tier 0: the pack's shader library fits. */
    static final int READY = 0;

    /** Shader tier 1: the pack's shader library is older than wanted. */
    static final int UPDATE = 1;

    /** Shader tier 2: the pack has no shader library, but one can be made. */
    static final int ON_DEMAND = 2;

    private PackFind() {
    }

    /**
     * Folders that may hold a pack for the title, in the order to try
     * them.  Work folders are looked for up to {@link #LEVELS} parent
     * levels above the given folder, stopping at the volume root.
     */
    public static List<File> candidates(File user, File data, File externalFiles, String trusted, File external) {
        // LinkedHashSet keeps each folder at its first position, so the order of additions below
        // sets the priority and repeats are ignored. Every entry is absolute, which keeps equal
        // folders equal.
        Set<File> seen = new LinkedHashSet();
        if (user != null) {
            seen.add(user.getAbsoluteFile());
        }
        if (data != null) {
            seen.add(data.getAbsoluteFile());
        }
        File here = externalFiles.getAbsoluteFile();
        File mine = Pack.find(here, trusted);
        if (mine != null) {
            seen.add(mine.getAbsoluteFile());
        }
        File default_ = new File(here, "android-pack");
        if (here.isDirectory()) {
            seen.add(default_);
            addWork(seen, new File(here, trusted + "-work"));
        }
        // When externalFiles doesn't exist yet, its own android-pack and work folders are skipped
        // and the climb starts at its parent.
        File root = here.isDirectory() ? here : here.getParentFile();
        final File mountRoot = external == null ? null : external.getAbsoluteFile();
        int left = LEVELS;
        while (root != null && left >= 0) {
            addWork(seen, new File(root, trusted + "-work"));
            File sibling = new File(root, "android-pack");
            seen.add(sibling);
            // Stops at the volume given as external, so folders above it are never scanned. With
            // no external, the climb ends after the levels or at the file system root.
            if (root.equals(mountRoot)) {
                break;
            }
            root = root.getParentFile();
            left--;
        }
        // Only folders holding a pack.tsv are kept, at most MAX_PACKS.
        List<File> out = new ArrayList();
        for (File dir : seen) {
            if (out.size() >= MAX_PACKS) {
                break;
            }
            if (new File(dir, "pack.tsv").isFile()) {
                out.add(dir);
            }
        }
        return out;
    }

    /** Whether this .nup or .nsp file belongs with another game file in the folder rather than being a game itself. */
    private static boolean companion(File file, File[] siblings) {
        boolean isUpdate = file.getName().endsWith(".nup");
        boolean isDownload = file.getName().endsWith(".nsp");
        if (!isUpdate && !isDownload) {
            return false;
        }
        try {
            // A failure reading this file's own metadata lands in the catch, so the file counts as
            // a game of its own.
            Nup mine = Nup.peek(file);
            if (isUpdate && mine.base() != null) {
                // An update that carries its base is a game of its own.
                return false;
            }
            // An .nsp with no newest package is a companion. An update without one goes on to the
            // kind-2 test below.
            Nup.Pkg keeper = mine.newest();
            if (keeper == null && !isUpdate) {
                return true;
            }
            // The first sibling that claims this file decides. Hidden files, non-game files,
            // unreadable siblings and siblings with no newest package are passed over.
            for (File other : siblings) {
                if (other.equals(file)
                        || other.getName().startsWith(".")
                        || !other.isFile()) {
                    continue;
                }
                boolean otherUpdate = other.getName().endsWith(".nup");
                if (!otherUpdate && !other.getName().endsWith(".nsp")) {
                    continue;
                }
                Nup theirs;
                try {
                    theirs = Nup.peek(other);
                } catch (IOException | RuntimeException unreadable) {
                    continue;
                }
                Nup.Pkg winner = theirs.newest();
                if (winner == null) {
                    continue;
                }
                if (keeper != null) {
                    if (winner.titleId != keeper.titleId) {
                        // Other titles don't make this one a companion.
                        continue;
                    }
                    // Example: a.nsp and b.nsp of one title at equal versions. Checking b, a sorts
                    // first, so b is the companion and only a is listed as a game.
                    if (!otherUpdate && !isUpdate) {
                        // Two .nsp files of one title: the newer one, or
                        // the first by name, is the game.
                        if (winner.version > keeper.version
                                || winner.version == keeper.version && other.getName().compareTo(file.getName()) < 0) {
                            return true;
                        }
                    } else if (otherUpdate && theirs.base() != null) {
                        // An update that carries the base hosts the title.
                        return true;
                    }
                    // Same title but neither rule applies, so the next sibling is tried.
                    continue;
                }
                // Without a newest package of its own, this file belongs to the
                // other one when it holds a kind-2 package just above that title.
                for (Nup.Pkg target : mine.packages) {
                    // Example: a winner titled T and a target titled T + 0x1001 give delta 1,
                    // within 1 to 2000, so a kind-2 target makes this file a companion. A target
                    // of T + 0x1000 gives 0 and doesn't count.
                    long delta = target.titleId - winner.titleId - 0x1000;
                    if (target.kind == 2 && delta > 0 && delta <= 2000) {
                        return true;
                    }
                }
            }
        } catch (IOException | RuntimeException broken) {
            // Unreadable metadata makes no companion.
        }
        return false;
    }

    /**
     * Adds the visible subfolders of parent in name order. A missing parent lists as null and adds
     * nothing.
     */
    private static void addWork(Set<File> out, File parent) {
        File[] work = parent.listFiles(dir -> dir.isDirectory() && !dir.getName().startsWith("."));
        if (work != null) {
            java.util.Arrays.sort(work);
            for (File dir : work) {
                out.add(dir);
            }
        }
    }

    public static Found best(List<File> candidates, String trusted, boolean mounted, Judge judge) {
        return best(candidates, trusted, mounted, judge, false);
    }

    public static int shaderTier(File dir, String trusted, boolean mounted) {
        return shaderTier(dir, trusted, mounted, false);
    }

    /**
     * The pack that serves the title best: the first ready one, else the
     * first that needs a shader update, else the first whose library can
     * be made; null when none serves.  Packs the judge refuses are skipped.
     */
    public static Found best(List<File> candidates, String trusted, boolean mounted, Judge judge, boolean regenerate) {
        Found update = null;
        Found library = null;
        for (File dir : candidates) {
            Pack pack;
            try {
                pack = Pack.read(dir);
            } catch (IOException unreadable) {
                continue;
            }
            // Simulated packs, packs for another title and folders whose pack can't be read are
            // passed over.
            if (pack.simulated || !pack.titleId.equals(trusted)) {
                continue;
            }
            int tier = shaderTier(dir, trusted, mounted, regenerate);
            // Only the first pack of each lower tier is kept.
            if (tier < 0 || tier == UPDATE && update != null || tier == ON_DEMAND && library != null) {
                continue;
            }
            // The judge is asked only once the tier shows the pack would be kept. A refusal just
            // skips the pack, so a later one can still fill the tier.
            String refusal = judge.code(pack);
            if (refusal != null) {
                continue;
            }
            if (tier == READY) {
                return new Found(
                        dir,
                        pack,
                        tier
                );
            }
            if (tier == UPDATE) {
                update = new Found(
                        dir,
                        pack,
                        tier
                );
            } else {
                library = new Found(
                        dir,
                        pack,
                        tier
                );
            }
        }
        // With no ready pack, an update candidate is preferred over one whose library must be
        // made.
        return update == null ? library : update;
    }

    /**
     * The shader tier of a pack folder, or -1 when it can't serve the title.
     * With {@code regenerate}, a pack without a library still counts as
     * {@link #ON_DEMAND} when the title has a profile.
     */
    public static int shaderTier(File dir, String trusted, boolean mounted, boolean regenerate) {
        // Without regenerate, ON_DEMAND is never returned, since shaderTierBlocking gives only
        // READY, UPDATE or -1.
        int tier = shaderTierBlocking(dir, trusted, mounted);
        if (tier < 0 && regenerate && new File(dir, "pack.tsv").isFile() && Pack.libraryOf(dir) == null && Profile.of(trusted) != null) {
            return ON_DEMAND;
        }
        return tier;
    }

    private static int shaderTierBlocking(File dir, String trusted, boolean mounted) {
        String problem = Pack.libraryProblem(dir, trusted);
        if (problem == null) {
            return READY;
        }
        Profile profile = Profile.of(trusted);
        if (profile == null) {
            return -1;
        }
        // The pack needs an update when any ';'-separated entry of the profile's stamp has exactly
        // three ':' parts and its first part is among the names ShaderLibs.older returns for the
        // pack.
        List<String> older = ShaderLibs.older(dir, trusted, "35ab6d63d120");
        for (String chosen : profile.stamp.split(";")) {
            String[] part = chosen.trim().split(":");
            if (part.length == 3 && older.contains(part[0])) {
                return UPDATE;
            }
        }
        // Otherwise, only on a mounted volume, a non-negative result from deltaShaders also counts
        // as UPDATE.
        return mounted && Pack.deltaShaders(dir, trusted) >= 0 ? UPDATE : -1;
    }

    public interface Judge {
        /** Why the pack may not be used, or null when it may. */
        String code(Pack pack);
    }

    /**
     * The chosen folder, its parsed pack and its tier; best only ever returns READY, UPDATE or
     * ON_DEMAND here.
     */
    public static final class Found {
        final File dir;
        final Pack pack;
        final int tier;

        public Found(File dir, Pack pack, int tier) {
            this.dir = dir;
            this.pack = pack;
            this.tier = tier;
        }
    }

    /** The games directly in a folder: game files and unpacked game folders, never packs or work folders. */
    public static List<File> gamesIn(File dir) {
        List<File> out = new ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids == null) {
            return out;
        }
        // Sorted so results come in name order; the same array is passed to companion as the
        // siblings.
        java.util.Arrays.sort(kids);
        for (File kid : kids) {
            if (kid.getName().startsWith(".")) {
                continue;
            }
            if (kid.isFile() && (Nup.isNup(kid) || Nup.wrongCase(kid))) {
                // A companion of another game file here is not offered
                // as a game of its own.
                if (!companion(kid, kids)) {
                    out.add(kid);
                }
            } else {
                // Folders named as 16 hex digits followed by -work, and folders holding a
                // pack.tsv, are left out. Other folders count only when Pack.npdmOf finds
                // something in them.
                if (kid.isDirectory()
                        && !kid.getName().matches("(?i)[0-9a-f]{16}-work")
                        && !new File(kid, "pack.tsv").isFile()
                        && Pack.npdmOf(kid) != null) {
                    out.add(kid);
                }
            }
        }
        return out;
    }

    /**
     * The storage volume folder holding this file (a user folder under
     * /storage/emulated, or a volume under /storage), or null.
     */
    public static File volumeRoot(File file) {
        // Climbs from the file itself. Example: /storage/emulated/0/Download/x gives
        // /storage/emulated/0. A folder directly under /storage also counts unless named emulated
        // or self; those name tests apply only to that case, since && binds tighter than ||.
        // Reaching the root returns null.
        for (File dir = file.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File parent = dir.getParentFile();
            if (parent == null) {
                return null;
            }
            String path = parent.getPath();
            if (path.equals("/storage/emulated") || path.equals("/storage")
                    && !dir.getName().equals("emulated") && !dir.getName().equals("self")) {
                return dir;
            }
        }
        return null;
    }
}
