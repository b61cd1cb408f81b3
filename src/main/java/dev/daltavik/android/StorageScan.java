/*
 * Walks the app's storage folders and lists packs, game copies, logs, temporary folders, driver
 * files and downloads that can be removed, each tagged with a Kind and measured in bytes. scan and
 * gameData only read the disk and build Item lists, which distinct, total, byKind and bytes
 * prepare for display. delete then takes the chosen Items and runs each path through refuse again
 * before removing it, so the Items can be used safely after the disk has changed. Roots carries
 * the app folders and the protected save folders, and every step that adds or deletes goes through
 * refuse.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds the copies, caches and leftovers the app left behind. The scan never
 * deletes; delete removes chosen items and checks each path again first.
 */
final class StorageScan {

    private StorageScan() {}

    /**
     * Each constant passes a key and English text to Words.s for its title and description; the
     * five kinds with preselected true are the leftovers that can be regenerated or discarded, and
     * the rest cost rebuild time or a Prepare.
     */
    public enum Kind {
        OLD_SHADERS(Words.s("game_old_shader_library_versions", "Old shader library versions"), true,
                Words.s("game_libraries_of_earlier_app_versions",
                        "Libraries of earlier app versions in packs that already have this version's library.")),
        UNFINISHED(Words.s("game_unfinished_copies_and_imports", "Unfinished copies and imports"), true,
                Words.s("game_left_by_a_copy_pack",
                        "Left by a copy, pack import, driver install or restamp that was stopped part way.")),
        DOWNLOADS(Words.s("game_downloads", "Downloads"), true,
                Words.s("game_update_and_driver_downloads_left", "Update and driver downloads left in the cache.")),
        FILEBACK(Words.s("game_ram_saver_files", "RAM saver files"), true,
                Words.s("game_memory_files_a_game_left", "Memory files a game left behind when it was stopped.")),
        OLD_LOGS(Words.s("game_old_logs", "Old logs"), true,
                Words.s("game_run_logs_except_the_newest", "Run logs, except the newest of each game.")),
        LAYER(Words.s("game_shader_cache_built_while_playing", "Shader cache built while playing"), false,
                Words.s("game_shaders_a_game_asked_for",
                        "Shaders a game asked for that its library lacked, built while you played (each pack's shaders/layer). Rebuilt as you play: the first minutes after may stutter or look incomplete again.")),
        GAME_TEMP(Words.s("game_game_temporary_files", "Game temporary files"), false,
                Words.s("game_each_game_s_temporary_folder",
                        "Each game's temporary folder and pipeline cache. They come back as you play; the first minutes may stutter again.")),
        UNUSED_PACKS(Words.s("game_packs_of_games_not_in", "Packs of games not in your list"), false,
                Words.s("game_adding_such_a_game_again", "Adding such a game again would need Prepare again.")),
        UNUSED_COPIES(Words.s("game_game_copies_not_in_your", "Game copies not in your list"), false,
                Words.s("game_copies_made_with_copy_into",
                        "Copies made with Copy into the app that no game in the list uses.")),
        GAME_DATA(Words.s("game_game_data", "Game data"), false,
                Words.s("game_the_game_s_pack_with",
                        "The game's pack with its shaders, temporary files, logs and DLC links. Play then needs Prepare again; saves stay."));

        /**
         * Shown as the heading of the group in byKind order.
         */
        final String title;
        /**
         * Whether a group starts out chosen; true for the first five constants only.
         */
        final boolean preselected;
        final String about;

        Kind(String title, boolean preselected, String about) {
            this.title = title;
            this.preselected = preselected;
            this.about = about;
        }
    }

    /**
     * Suffix of the file that accompanies each run log; it is built by replacing the log's ".log"
     * ending, so "x-1.log" pairs with "x-1.digest.txt".
     */
    static final String DIGEST = ".digest.txt";

    /** A found item: its kind, where it is, how large. The bytes were measured at scan time. */
    public static final class Item {
        final Kind kind;
        final File file;
        final String label;
        /**
         * Measured once by size when the Item is made; delete adds this figure to freed and does
         * not measure again.
         */
        final long bytes;
        public Item(Kind kind, File file, String label, long bytes) {
            this.kind = kind; this.file = file; this.label = label; this.bytes = bytes;
        }
        @Override
        public String toString() { return kind + " " + label + " " + bytes; }
    }

    /** The outcome: how much was freed and what could not be removed. */
    public static final class Result {
        /**
         * Sum of Item.bytes for items whose removal threw nothing; an item that is partly removed
         * adds nothing here.
         */
        long freed;
        final List<String> problems = new ArrayList<>();
    }

    /** The app's data folders, and the save folders that refuse protects within them. */
    public static final class Roots {
        final File ext, files, cache, noBackup;
        final List<File> saves = new ArrayList<>();

        /**
         * Only ext and files get save folders, four names under each; a null root is skipped, so
         * passing only cache and noBackup leaves saves empty.
         */
        public Roots(File ext, File files, File cache, File noBackup) {
            this.ext = ext; this.files = files; this.cache = cache; this.noBackup = noBackup;
            for (File root : new File[]{ext, files}) {
                if (root == null) continue;
                for (String s : new String[]{ "saves", "save", "save-backups", "save-import" }) {
                    saves.add(new File(root, s));
                }
            }
        }
        public List<File> all() {
            List<File> out = new ArrayList<>();
            // Null roots are dropped, so refuse checks against whichever of the four folders
            // exist.
            for (File r : new File[]{ ext, files, cache, noBackup }) if (r != null) out.add(r);
            return out;
        }
        /** Adds a further save folder to the protected set. */
        public Roots save(File f) {
            if (f != null) saves.add(f);
            return this;
        }
    }

    // Names the scan recognizes.
    static final String TITLE = "[0-9A-Fa-f]{16}";
    static final String PACK_PARTIAL = ".partial";
    static final String PACK_REPLACED = ".replaced";
    static final String DRIVER_REPLACED = ".replaced-";
    static final String DRIVER_INSTALLING = ".installing";

    /** A game in the list, with its title id, where its copy is and where its pack is. */
    public static final class Listed {
        final String titleId, gameDir, packDir;
        public Listed(String title, String game, String pack) {
            this.titleId = title; this.gameDir = game; this.packDir = pack;
        }
    }

    /** Lists the copies, caches and leftovers found under the app's folders. It changes
     * nothing; the download at installing is left out. */
    public static List<Item> scan(Roots roots, List<Listed> listed, String library, File installing) {
        List<Item> out = new ArrayList<>();
        // A missing ext gives a null packs folder, which list turns into an empty loop.
        File packs = roots.ext == null ? null : new File(roots.ext, "packs");
        for (File p : list(packs)) {
            String n = p.getName();
            // 8 is the length of ".partial", so "0123456789abcdef.partial" checks
            // "0123456789abcdef" against the 16-hex-digit TITLE pattern.
            if (n.endsWith(PACK_PARTIAL) && n.substring(0, n.length() - 8).matches(TITLE)) {
                add(roots, out, Kind.UNFINISHED, p, roots.ext);
            } else if (n.endsWith(PACK_REPLACED)) {
                String title = n.substring(0, n.length() - PACK_REPLACED.length());
                // A ".replaced" pack counts only when the pack of the same title holds pack.tsv,
                // so the old copy is never offered while it is the only one.
                if (title.matches(TITLE) && new File(new File(packs, title), "pack.tsv").isFile()) {
                    add(roots, out, Kind.UNFINISHED, p, roots.ext);
                }
            } else if (n.matches(TITLE) && p.isDirectory()) {
                boolean usedByAnyListed = false;
                for (Listed l : listed) {
                    // A pack is in use if a listed game has its title, in any letter case, or if a
                    // listed pack path resolves to this folder or below it.
                    if (l.titleId.equalsIgnoreCase(n) || within(l.packDir, p)) {
                        usedByAnyListed = true;
                    }
                }
                if (!usedByAnyListed) {
                    add(roots, out, Kind.UNUSED_PACKS, p, roots.ext);
                } else {
                    // Old library versions are only listed once this version's library is in place.
                    File shaders = new File(p, "shaders");
                    // Without a library name, or without this version's dmsh_vk.lib in place,
                    // current stays false and no v- folder is listed.
                    boolean current = library != null && !library.isEmpty()
                            && new File(new File(shaders, "v-" + library), "dmsh_vk.lib").isFile();
                    for (File s : list(shaders)) {
                        String sn = s.getName();
                        // Restamp leftovers are listed whether or not current is true.
                        if (sn.startsWith(".restamp-")) {
                            add(roots, out, Kind.UNFINISHED, s, roots.ext);
                        } else if (current && sn.startsWith("v-") && !sn.equals("v-" + library)
                                && s.isDirectory()) {
                            add(roots, out, Kind.OLD_SHADERS, s, roots.ext);
                        }
                    }
                }
            }
        }
        // Every pack's layer once, even where games share the pack.
        java.util.Set<String> doneLayers = new java.util.HashSet<>();
        // Layers are taken from each listed packDir wherever it lies; the canonical path is the
        // dedupe key, and a layer that cannot be resolved is skipped.
        for (Listed l : listed) {
            if (l.packDir == null) continue;
            File layer = new File(l.packDir, "shaders/layer");
            if (!layer.isDirectory()) continue;
            String key;
            try { key = canon(layer); } catch (IOException e) { continue; }
            if (doneLayers.add(key)) add(roots, out, Kind.LAYER, layer, roots.ext);
        }
        // Any entry of the games folder whose name ends in ".part" is unfinished; any other entry
        // is unused when no listed gameDir resolves to it or lies within it.
        for (File g : list(roots.ext == null ? null : CopyPlan.games(roots.ext))) {
            if (g.getName().endsWith(".part")) {
                add(roots, out, Kind.UNFINISHED, g, roots.ext);
            } else {
                boolean used = false;
                for (Listed l : listed) { if (within(l.gameDir, g)) used = true; }
                if (!used) add(roots, out, Kind.UNUSED_COPIES, g, roots.ext);
            }
        }
        // Groups log files by the text before the first hyphen; names with no hyphen, or one at
        // position 0, are ignored.
        Map<String, List<File>> runs = new HashMap<>();
        for (File f : list(roots.ext == null ? null : new File(roots.ext, "logs"))) {
            String n = f.getName();
            if (!n.endsWith(".log") || n.indexOf('-') <= 0) continue;
            runs.computeIfAbsent(n.substring(0, n.indexOf('-')), k -> new ArrayList<>()).add(f);
        }
        // Each group has at least one file because computeIfAbsent only makes a group when adding
        // to it, so subList never gets a negative end. After sorting by path, "a-1.log" and
        // "a-2.log" list only "a-1.log" and its digest.
        for (List<File> g : runs.values()) {
            g.sort(null);
            for (File old : g.subList(0, g.size() - 1)) {
                // Every log of a game but the last by name, each with its digest.
                add(roots, out, Kind.OLD_LOGS, old, roots.ext);
                // The digest is added only if it exists, since add drops missing paths.
                add(roots, out, Kind.OLD_LOGS,
                        new File(old.getParentFile(), old.getName().replaceFirst("\\.log$", "")
                                + DIGEST), roots.ext);
            }
        }
        // Every title-named temp folder is listed, whether or not its game is in the list.
        for (File t : list(roots.ext == null ? null : new File(roots.ext, "temp"))) {
            if (!t.getName().matches(TITLE) || !t.isDirectory()) continue;
            add(roots, out, Kind.GAME_TEMP, t, roots.ext);
        }
        // Driver installs left part way: the install marker, and a moved-away original
        // whose replacement is in place.
        for (File f : list(roots.files == null ? null : new File(roots.files, "gpu_drivers"))) {
            // DRIVER_INSTALLING must match the whole name; a ".replaced-NAME" entry counts only
            // while gpu_drivers holds NAME itself.
            String n = f.getName();
            if (n.equals(DRIVER_INSTALLING)) {
                add(roots, out, Kind.UNFINISHED, f, roots.files);
            } else if (n.startsWith(DRIVER_REPLACED)
                    && new File(new File(roots.files, "gpu_drivers"),
                    n.substring(DRIVER_REPLACED.length())).exists()) {
                add(roots, out, Kind.UNFINISHED, f, roots.files);
            }
        }
        // Every ".tmp" entry directly in files/pack is treated as unfinished.
        for (File f : list(roots.files == null ? null : new File(roots.files, "pack"))) {
            if (f.getName().endsWith(".tmp")) add(roots, out, Kind.UNFINISHED, f, roots.files);
        }
        // Every update download but the one being installed.
        for (File f : list(roots.cache == null ? null : new File(roots.cache, "updates"))) {
            // same compares canonical paths, so a download reached through another path to the
            // installing file is still kept; a null installing lists every download.
            if (installing == null || !same(f, installing.getPath())) {
                add(roots, out, Kind.DOWNLOADS, f, roots.cache);
            }
        }
        // Only the top level of cache is looked at here; files inside its subfolders are not
        // matched by these prefixes.
        for (File f : list(roots.cache)) {
            String n = f.getName();
            if (n.startsWith("driver-") && n.endsWith(".zip")) {
                add(roots, out, Kind.DOWNLOADS, f, roots.cache);
            } else if (n.startsWith("dm_fileback_")) {
                add(roots, out, Kind.FILEBACK, f, roots.cache);
            }
        }
        return out;
    }

    /** What removing one game would free: its pack unless another game shares it, its
     * temporary folder, its logs and its DLC links. */
    public static List<Item> gameData(Roots roots, Listed game, List<Listed> listed) {
        List<Item> out = new ArrayList<>();
        File packs = roots.ext == null ? null : new File(roots.ext, "packs");
        // The pack is offered only when it lies below ext/packs, so a pack elsewhere is never part
        // of a game's data.
        if (packs != null && game.packDir != null && within(game.packDir, packs)) {
            boolean shared = false;
            for (Listed l : listed) {
                // Another entry with the same gameDir is taken as the same game, so only a
                // different game resolving to the same pack keeps it.
                if (l != game && !l.gameDir.equals(game.gameDir)
                        && same(new File(game.packDir), l.packDir)) {
                    shared = true;
                }
            }
            if (!shared) add(roots, out, Kind.GAME_DATA, new File(game.packDir), roots.ext);
        }
        // The temp folder is offered under the game's title; add drops it if it does not exist.
        if (roots.ext != null) {
            add(roots, out, Kind.GAME_DATA, new File(roots.ext, "temp/" + game.titleId), roots.ext);
            // The prefix "TITLE-" also matches that game's digest files, so logs and digests go
            // together.
            for (File f : list(new File(roots.ext, "logs"))) {
                if (f.getName().startsWith(game.titleId + "-")) add(roots, out, Kind.GAME_DATA, f, roots.ext);
            }
        }
        if (roots.files != null) {
            // The game's DLC link folder under files/aoc; add leaves it out when absent.
            add(roots, out, Kind.GAME_DATA, new File(roots.files, "aoc/" + game.titleId), roots.files);
        }
        return out;
    }

    /**
     * Adds an item, unless the path does not exist or refuse turns it down. The label is
     * the path relative to roothint where it lies below it, else the whole path.
     */
    private static void add(Roots roots, List<Item> out, Kind k, File f, File roothint) {
        // A dangling link has exists() false, so the link check keeps it in the list for removal.
        if (!f.exists() && !java.nio.file.Files.isSymbolicLink(f.toPath())) return;
        // refuse runs at scan time too, so a protected path is never shown to the user.
        if (refuse(roots, f) != null) return;
        String label = f.getPath();
        // With roothint "/d/ext" and f "/d/ext/packs/X", the label becomes "packs/X"; the added
        // separator stops "/d/ext2/..." from matching.
        if (roothint != null && f.getPath().startsWith(roothint.getPath() + File.separator)) {
            label = f.getPath().substring(roothint.getPath().length() + 1);
        }
        out.add(new Item(k, f, label, size(f)));
    }

    private static boolean within(String dir, File f) {
        // A missing or unresolvable directory counts as not containing f.
        if (dir == null) return false;
        try {
            // Both sides are canonical, so links and ".." in either path do not change the answer.
            String d = canon(new File(dir)), p = canon(f);
            return d.equals(p) || inside(d, p);
        } catch (IOException e) {
            return false;
        }
    }

    private static File[] list(File dir) {
        // listFiles gives null for a missing, unreadable or non-directory path, which becomes an
        // empty array.
        File[] l = dir == null ? null : dir.listFiles();
        if (l == null) return new File[0];
        // Sorting by path keeps the order stable between scans and makes the logs sort in scan
        // rely on names.
        Arrays.sort(l);
        return l;
    }

    /** The items with each absolute path only once, the first kept. */
    public static List<Item> distinct(List<Item> items) {
        Set<String> seen = new HashSet<>();
        List<Item> out = new ArrayList<>();
        // Keys are absolute, not canonical, paths, so the same file reached through a link can
        // appear twice.
        for (Item it : items) if (seen.add(it.file.getAbsolutePath())) out.add(it);
        return out;
    }

    /**
     * Sums the bytes stored at scan time; no path is measured again.
     */
    public static long total(List<Item> items) {
        long n = 0;
        for (Item it : items) n += it.bytes;
        return n;
    }

    /**
     * A null path never matches.
     */
    private static boolean same(File f, String path) {
        if (path == null) return false;
        try {
            return f.getCanonicalFile().equals(new File(path).getCanonicalFile());
        } catch (IOException e) {
            // If either side cannot be resolved, plain absolute paths are compared, without
            // following links.
            return f.getAbsoluteFile().equals(new File(path).getAbsoluteFile());
        }
    }

    /**
     * Powers of 1024 choose the unit: 1536000 is below 1073741824, so 1536000 / 1048576 = 1.46
     * gives "1.5 MB".
     */
    public static String bytes(long n) {
        if (n < 1024) return n + " B";
        else if (n < 1048576) return String.format(Locale.ROOT, "%.0f KB", n / 1024.0);
        else if (n < 1073741824L) return String.format(Locale.ROOT, "%.1f MB", n / 1048576.0);
        else return String.format(Locale.ROOT, "%.2f GB", n / 1073741824.0);
    }

    /**
     * Why a path may not be deleted, or null where it may. Paths are compared in
     * canonical form, so every link and every ".." is resolved first. A path that
     * cannot be resolved is refused.
     */
    public static String refuse(Roots roots, File f) {
        // Each non-null answer is a reason text that delete puts into Result.problems.
        if (f == null) return Words.s("game_no_path", "no path");
        String p;
        try { p = canon(f); }
        catch (IOException e) { return "cannot resolve " + f; }
        // inApp becomes true when the path lies strictly below at least one app root.
        boolean inApp = false;
        for (File r : roots.all()) {
            try {
                // A root that cannot be resolved is skipped instead of refusing everything.
                String rc = canon(r);
                // Equality with a root is refused before containment is checked, so a root is
                // never removed whole.
                if (p.equals(rc)) return "an app folder itself: " + f;
                if (inside(p, rc)) inApp = true;
            } catch (IOException ignored) { }
        }
        // Reached when no root contains the path, including when no root could be resolved.
        if (!inApp) return Words.s("game_outside_the_app_s_folders", "outside the app's folders: ") + f;
        String name = new File(p).getName(), parent = new File(p).getParent();
        // Every save folder is checked, so one that cannot be resolved refuses every path.
        for (File s : roots.saves) {
            String sc;
            try { sc = canon(s); }
            catch (IOException e) { return Words.s("game_a_save_folder_cannot_be", "a save folder cannot be resolved: ") + s; }
            // The path is a save folder or lies within one.
            if (p.equals(sc) || inside(p, sc)) return "a save: " + f;
            // The path is a parent of a save folder, so removing it would take the save with it.
            if (inside(sc, p)) return "holds a save: " + f;
            File sp = new File(sc);
            // Catches siblings that start with the save folder's name: with a save folder
            // ".../saves", the path ".../saves-old" is refused.
            if (parent != null && parent.equals(sp.getParent()) && name.startsWith(sp.getName())) {
                return "beside a save, named after it: " + f;
            }
        }
        return null;
    }

    private static boolean inside(String path, String dir) {
        // The separator is appended so "/a/bc" is not counted inside "/a/b"; path equal to dir is
        // not inside.
        return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    private static String canon(File f) throws IOException {
        // All path comparisons in refuse, within and the layer dedupe use this canonical form.
        return f.getCanonicalPath();
    }

    /**
     * Deletes the chosen items, checking each path again first. What was removed is
     * counted freed; what was refused or could not be fully removed is reported.
     */
    public static Result delete(Roots roots, List<Item> items) {
        Result r = new Result();
        for (Item it : items) {
            // Checked again at delete time because the disk may have changed since the scan, for
            // example a folder replaced by a link.
            String refusal = refuse(roots, it.file);
            if (refusal != null) {
                r.problems.add("not removed (" + refusal + ")");
                continue;
            }
            try {
                // A link is removed itself and a directory is emptied from the bottom up, so a
                // link inside an item never leads outside it.
                deleteTree(it.file.toPath());
                // Reached only when deleteTree threw nothing; the figure is the scan-time size.
                r.freed += it.bytes;
            } catch (IOException | SecurityException e) {
                r.problems.add(Words.s("game_not_all_of", "not all of ")
                        + it.label + Words.s("game_could_be_removed", " could be removed: ")
                        + e.getMessage());
            }
        }
        return r;
    }

    /** Removes a path; a directory is emptied first, a link is removed itself and never followed. */
    private static void deleteTree(java.nio.file.Path p) throws IOException {
        // A link or a plain file is removed directly; deleteIfExists makes an already-missing path
        // succeed.
        if (java.nio.file.Files.isSymbolicLink(p) || !java.nio.file.Files.isDirectory(p)) {
            java.nio.file.Files.deleteIfExists(p);
            return;
        }
        // walkFileTree does not follow links without FOLLOW_LINKS, so a link met inside is visited
        // as an entry and removed itself.
        java.nio.file.Files.walkFileTree(p, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
            @Override public java.nio.file.FileVisitResult visitFile(
                    java.nio.file.Path f, java.nio.file.attribute.BasicFileAttributes a)
                    throws IOException {
                // Each entry is removed as it is visited, so a directory is empty by the time
                // postVisitDirectory runs.
                java.nio.file.Files.deleteIfExists(f);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
            @Override public java.nio.file.FileVisitResult postVisitDirectory(
                    java.nio.file.Path d, IOException e) throws IOException {
                // A failure while reading the directory stops the whole walk and reaches delete as
                // a problem, leaving the directory in place.
                if (e != null) throw e;
                java.nio.file.Files.deleteIfExists(d);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
    }

    /** The bytes a path holds, without following links; entries that cannot be read are skipped. */
    public static long size(File f) {
        java.nio.file.Path p = f.toPath();
        // A link holds no bytes of its own here, so a linked folder is never counted twice.
        if (java.nio.file.Files.isSymbolicLink(p)) return 0;
        // For a missing path, File.length gives 0.
        if (!java.nio.file.Files.isDirectory(p)) return f.length();
        // A one-element array lets the anonymous visitor add to the total.
        final long[] n = {0};
        try {
            java.nio.file.Files.walkFileTree(p, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
                @Override public java.nio.file.FileVisitResult visitFile(
                        java.nio.file.Path f, java.nio.file.attribute.BasicFileAttributes a) {
                    // Only regular files count, so directories and links met during the walk add
                    // nothing.
                    if (a.isRegularFile()) n[0] += a.size();
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
                @Override public java.nio.file.FileVisitResult visitFileFailed(
                        java.nio.file.Path f, IOException e) {
                    // An entry that cannot be read is skipped and the walk goes on, so the total
                    // may be smaller than the real size.
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) { }
        return n[0];
    }

    /** The items grouped by kind, in the order of Kind. */
    public static Map<Kind, List<Item>> byKind(List<Item> items) {
        // EnumMap keeps keys in the order the constants are declared; a kind with no items gets no
        // key.
        Map<Kind, List<Item>> out = new EnumMap<>(Kind.class);
        for (Item it : items) out.computeIfAbsent(it.kind, k -> new ArrayList<>()).add(it);
        return out;
    }
}
