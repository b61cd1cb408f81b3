/*
 * Describes a game dump for the app, whether the dump is an unpacked folder tree or a NUP package
 * file, so callers can ask the same questions of either. Almost every public method first asks
 * Nup.isNup and then takes either a package branch or a folder branch. versions() lists the
 * game-code versions, oldest first, and most other methods build on it. path(), dir(), root() and
 * selector() turn a version and a part into a location, falling back to the base when an update
 * lacks that part. find() runs the full validation: it matches the profile's builds, newest
 * version first, then checks the NPDM title and the RomFS.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a dump in both of its layouts: a dump folder (base/, updates/&lt;version&gt;/,
 * dlc/) or a NUP package. The same calls answer the same questions for either.
 */
final class DumpLayout {
    /** What {@link #find} made of a dump, plus facts the caller can show. */
    public static final class Found {
        /** Human message when the dump cannot be used, or null when it can. */
        String error;
        /** Title ID the game was identified by, when one was found. */
        String titleId;
        /** Version the game was identified at: 0 the base, an update's, -1 nothing. */
        long version = -1;
        /** The profile build that matched, -1 when none did. */
        long build = -1;
        /** Module name -> build id, for the modules that were read. */
        final Map<String, String> buildIds = new LinkedHashMap<>();
        /** Set when no version holds a build the profile supports. */
        boolean otherBuild;
        /** Set when a version was accepted without a matching build. */
        boolean untested;
        /** Longer explanation when no supported build was found. */
        String detail = "";
        /** How many DLC sit in the dump. */
        int dlc;
    }

    /** One line for the file picker: what the item is and whether it is usable. */
    public static final class Item {
        /**
         * One of the four tags that contents() produces; isDlcItem compares against "dlc" exactly,
         * so spelling matters.
         */
        final String kind;    // "base" | "update" | "dlc" | "problem"
        final String title;
        final String detail;  // null if none

        public Item(String kind, String title, String detail) {
            this.kind = kind;
            this.title = title;
            this.detail = detail;
        }

        /**
         * Renders as "kind: title", adding " — detail" only when detail is non-null, e.g. "dlc:
         * DLC 0A — empty".
         */
        @Override
        public String toString() {
            return kind + ": " + title + (detail == null ? "" : " — " + detail);
        }
    }


    /**
     * Everything in a dump folder or a NUP, as lines for a person picking it:
     * what each item is, and whether it is a build this app supports.
     */
    public static List<Item> contents(File in, Profile profile) {
        // Builds the picker lines in dump order, and never throws: any read failure becomes a
        // single "problem" line after whatever lines were already added.
        List<Item> items = new ArrayList<>();
        // The build numbers the profile maps; with no profile the set is empty, so no line claims
        // support.
        Set<Long> supported = profile == null ? Collections.emptySet() : profile.buildMap().keySet();
        try {
            // A NUP is read together with its companion packages, so one picked file shows
            // everything packed alongside it.
            if (Nup.isNup(in)) {
                List<Nup> sets = new ArrayList<>();
                sets.add(Nup.open(in));
                sets.addAll(Nup.companions(in));
                for (Nup nup : sets) for (Nup.Pkg p : nup.packages) {
                    // Package kinds as this code uses them: 0 is the base, 1 an update, 2 a DLC;
                    // any other kind adds no line.
                    if (p.kind == 0) {
                        // exefsDir 0xFFFFFFFF marks a package with no exefs of its own.
                        items.add(new Item("base", "Base game", p.exefsDir == 0xFFFFFFFFL
                                ? "no game code of its own" : null));
                    } else if (p.kind == 1) {
                        // Example: version 65536, listed by the profile and with non-zero flags,
                        // gives "version 65536, a build this app supports, a whole game (packed
                        // from an update dump)".
                        items.add(new Item("update", "Update " + versionLabel(profile, p.version),
                                "version " + p.version + (supported.contains(p.version)
                                        ? ", a build this app supports" : "")
                                        + (p.flags != 0 ? ", a whole game (packed from an update dump)" : "")));
                    } else if (p.kind == 2) {
                        // The DLC name comes from the package's meta block when it can be read;
                        // otherwise the line falls back to the hex title id.
                        String name = null;
                        try {
                            byte[] meta = nup.metaBlock(p);
                            if (meta != null) name = Nup.Meta.parse(meta).title;
                        } catch (IOException ignore) { /* no name is not an error */ }
                        // The title id printed as 16 upper-case hex digits, zero-padded,
                        // independent of the device locale.
                        String addOn = String.format(
                                Locale.ROOT, "%016X", p.titleId);
                        // With a name, the hex id becomes the detail; without one, the detail is
                        // the low 12 bits of the title id as a decimal add-on number.
                        items.add(new Item("dlc", name != null ? name : "DLC " + addOn,
                                name != null ? addOn : "add-on " + (p.titleId & 0xFFF)));
                    }
                }
            } else {
                // Folder dumps list only versions with game code (see versions()), so an update
                // folder without exefs/main gets no line here.
                for (long version : versions(in)) {
                    items.add(version == 0 ? new Item("base", "Base game",
                                    supported.contains(0L) ? "a build this app supports" : null)
                            : new Item("update", "Update " + versionLabel(profile, version),
                                    "version " + version + (supported.contains(version)
                                            ? ", a build this app supports" : "")));
                }
                // Only subfolders of dlc/ count; plain files there are ignored, and a missing dlc/
                // gives null, which is skipped.
                File[] dlcDirs = new File(in, "dlc").listFiles(File::isDirectory);
                if (dlcDirs != null) {
                    // Sorting by path keeps the DLC lines in a stable order, because listFiles
                    // guarantees no order.
                    Arrays.sort(dlcDirs);
                    for (File d : dlcDirs) {
                        String[] vers = d.list();
                        // No subfolder: empty; one: nothing to add; more: say how many.
                        String detail = (vers == null || vers.length == 0) ? "empty"
                                : vers.length == 1 ? null : vers.length + " versions";
                        items.add(new Item("dlc", "DLC " + d.getName().toUpperCase(Locale.ROOT), detail));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            items.add(new Item("problem", "Cannot be read", e.getMessage()));
        }
        // A DLC line always appears, even after a "problem" line, so the picker can always say
        // something about DLC.
        if (items.stream().noneMatch(DumpLayout::isDlcItem)) {
            items.add(new Item("dlc", "No DLC", null));
        }
        return items;
    }

    private static boolean isDlcItem(Item item) {
        return item.kind.equals("dlc");
    }


    /** The folder that carries control.nacp, newest update first, or null (always for a NUP). */
    public static File controlDir(File in) {
        // A NUP has no folder to return, so callers must read its control data some other way.
        if (Nup.isNup(in)) {
            return null;
        }
        // Candidates are tried newest update first, then base/, then the dump folder itself; the
        // first match wins.
        List<File> candidates = numbered(new File(in, "updates"));
        candidates.sort(DumpLayout::compareVersionDirs);
        candidates.add(new File(in, "base"));
        candidates.add(in);
        // In each candidate, three places are tried in turn: control beside the located
        // exefs/romfs root, program/0/control, and a plain control folder.
        for (File at : candidates) for (File dir : new File[]{
                new File(root(at), "control"), new File(at, "program/0/control"),
                new File(at, "control")}) {
            if (new File(dir, "control.nacp").isFile()) return dir;
        }
        return null;
    }

    /**
     * The arguments are compared in reverse, so the order is descending: 131072 sorts before
     * 65536. The parse cannot fail, because numbered() accepts only names of at most 18 digits,
     * which always fit in a long.
     */
    private static int compareVersionDirs(File a, File b) {
        return Long.compare(Long.parseLong(b.getName()), Long.parseLong(a.getName()));
    }

    /** The versions a dump holds, in words, with the start of each main's build id. */
    public static String describe(File in) {
        // Example result: "the base (main 0123456789abcdef…), update 65536 and update 131072",
        // where a version whose build id cannot be read has no bracket.
        List<Long> versions = versions(in);
        if (versions.isEmpty()) {
            return "no game code (no exefs/main in the base or an update)";
        }
        StringBuilder text = new StringBuilder();
        for (int at = 0; at < versions.size(); at++) {
            long version = versions.get(at);
            // Nothing goes before the first name, " and " goes before the last, and ", " goes
            // between the others; a single version is just its name.
            text.append(at == 0 ? "" : at == versions.size() - 1 ? " and " : ", ")
                    .append(name(version));
            String buildId = mainBuild(in, version);
            if (buildId != null) {
                // mainBuild returns 32 characters, so taking the first 16 cannot run past the end.
                text.append(" (main ").append(buildId, 0, 16).append("…)");
            }
        }
        return text.toString();
    }


    /** Where a version keeps its own files: the root its exefs/ or romfs/ lives under. */
    public static File dir(File in, long version) {
        // An update always resolves under updates/<version>, whether or not that folder exists;
        // root() then descends into program/0 if needed.
        if (version != 0) {
            return root(new File(in, "updates/" + version));
        }
        File base = new File(in, "base");
        // The bare-root case applies only when base/ is missing and the folder itself has exefs/;
        // otherwise base/ is used even if absent.
        if (!base.isDirectory() && new File(in, "exefs").isDirectory()) {
            return in;                       // a bare title root without base/
        }
        return root(base);
    }

    /** Whether a version holds a file at {@code path}, resolved like {@link #path}. */
    public static boolean exists(File in, long version, String path) {
        // Folder dumps go through path(), so an update without the file is answered with the
        // base's copy.
        if (!Nup.isNup(in)) {
            return new File(path(in, version, path)).isFile();
        }
        try {
            // The romfs flag lets selector() point a romfs path at the base package when the
            // update package has no RomFS of its own.
            String selector = selector(in, version, path.startsWith("romfs"));
            Nup nup = Nup.open(Nup.holder(in, selector));
            Nup.Pkg p = nup.find(selector);
            return p != null && isFile(nup, p, path);
        } catch (IOException e) {
            // An unreadable package counts as not holding the file, rather than as an error.
            return false;
        }
    }

    /** Whether a version has a RomFS with files, its own or the base's. */
    public static boolean hasRomfs(File in, long version) {
        // A version "has" a RomFS only when it holds at least one entry; an empty romfs folder or
        // directory does not count.
        try {
            if (Nup.isNup(in)) {
                String selector = selector(in, version, true);
                Nup nup = Nup.open(Nup.holder(in, selector));
                Nup.Pkg pkg = nup.find(selector);
                return pkg != null && hasRomfs(nup, pkg);
            }
            // path() already falls back to the base's romfs folder, which is how the base's RomFS
            // counts for an update.
            return nonEmpty(new File(path(in, version, "romfs")));
        } catch (IOException shown) {
            return false;
        }
    }

    private static boolean hasRomfs(Nup nup,
            Nup.Pkg p) throws IOException {
        // A package with no RomFS gives a null root node, which counts as no RomFS.
        Nup.Node romfsRoot = nup.dir(p.romfsDir);
        return romfsRoot != null && romfsRoot.childCount > 0;
    }

    /** Inspects a candidate dump folder OR a NUP package directly. */
    public static Found find(File in) {
        // Runs strictly: only a build the profile lists is accepted.
        return find(in, false);
    }

    /**
     * Inspects a dump folder OR a NUP: must hold the title's supported build, at a
     * version with exefs/main.npdm and a RomFS. {@code untested} also accepts a
     * version whose build the profile does not list.
     */
    public static Found find(File in, boolean untested) {
        // The result is filled in even when error is set, so the caller can still show the title
        // id or the DLC count gathered before the failure.
        Found found = new Found();
        found.error = find(found, in, untested);
        return found;
    }

    /** Shared body of {@link #find(File)} and {@link #find(File, boolean)}. */
    private static String find(Found found, File in, boolean untested) {
        // Each check below returns the first failure as text and skips the rest; null means the
        // dump is usable.
        String name = in.getName();
        boolean nup = Nup.isNup(in);
        // The file name's case is checked before anything is opened, because a wrongly cased
        // suffix fails elsewhere.
        if (Nup.wrongCase(in)) {
            return name + ": rename it so that its name ends in \".nup\" or \".nsp\" "
                    + "(lower case); the tools and the game read only that name.";
        }
        if (nup) {
            // A file granted by the picker need not be readable as a plain file.
            if (!Nup.picked(in) && !(in.isFile() && in.canRead())) {
                return in + " is not a file this app can read. Check that "
                        + "All files access is on.";
            }
            // Opening the package here turns a corrupt or unsupported NUP into a clear message
            // before any version is read.
            try {
                Nup.open(in);
            } catch (IOException shown) {
                return name + " cannot be used: " + shown.getMessage();
            }
        } else if (!in.isDirectory()) {
            return in + " is not a folder this app can read. Check that "
                    + "All files access is on.";
        }
        // versions() swallows read errors, so a broken dump shows up here as having no versions.
        List<Long> all = versions(in);
        if (all.isEmpty()) {
            // A folder with exefs/main.npdm at its top is a single version's folder, not a whole
            // dump; it gets its own hint.
            if (!nup && new File(in, "exefs/main.npdm").isFile()) {
                return name + " is one version's folder. Pick the dump folder above it, "
                        + "the one with base/ (and updates/).";
            }
            if (nup) {
                return name + " holds no game code: no exefs/main in its base or an "
                        + "update package.";
            }
            return in + " is not a dump folder: it has no base/exefs/main and no "
                    + "updates/<version>/exefs/main. Pick the folder with base/ or "
                    + "updates/ (and dlc/).";
        }
        String titleId;
        try {
            // Stored in found before the profile lookup, so it is kept even when the title has no
            // profile.
            titleId = found.titleId = Pack.titleIdOf(in);
        } catch (IOException shown) {
            return shown.getMessage();
        }
        Profile profile = Profile.of(titleId);
        if (profile == null) {
            // A title that is its own playable one is missing; another one is not included.
            String playable;
            try {
                // If the playable id cannot be read, it is taken to be the title id itself, which
                // leads to the "missing" message.
                playable = Pack.playableIdOf(in);
            } catch (IOException shown) {
                playable = found.titleId;
            }
            return playable.equals(found.titleId)
                    ? Profile.missing(found.titleId, null)
                    : Profile.notIncluded(found.titleId, null);
        }
        Map<Long, Map<String, String>> builds = profile.buildMap();
        // Versions are tried newest first, and for each one the builds in the profile's map order;
        // the labelled break leaves both loops at the first build whose modules all match.
        newest: for (int at = all.size() - 1; at >= 0 && found.version < 0; at--) {
            long version = all.get(at);
            for (Map.Entry<Long, Map<String, String>> build : builds.entrySet()) {
                Map<String, String> ids = ids(in, version, build.getValue());
                if (ids != null) {
                    found.version = version;
                    found.build = build.getKey();
                    found.buildIds.putAll(ids);
                    break newest;
                }
            }
        }
        // Opt-in: take the newest version with main.npdm and a RomFS, reading the
        // build ids of the modules the profile's first build names.
        if (found.version < 0 && untested) {
            // Only the module names of the first build are used; their expected id prefixes are
            // ignored in this mode.
            Map<String, String> moduleMaps = builds.isEmpty() ? Collections.emptyMap()
                    : builds.values().iterator().next();
            for (int at = all.size() - 1; at >= 0 && found.version < 0; at--) {
                long version = all.get(at);
                // A version without main.npdm or without a RomFS is skipped before any module is
                // read.
                if (!exists(in, version, "exefs/main.npdm")
                        || !hasRomfs(in, version)) {
                    continue;
                }
                Map<String, String> ids = new LinkedHashMap<>();
                for (String name2 : moduleMaps.keySet()) {
                    try {
                        BuildCheck.Mod link = BuildCheck.mod(in,
                                String.valueOf(version), name2);
                        if (link.exists()) {
                            ids.put(name2, BuildCheck.nsoBuildId(
                                    link.head(96), link.label));
                        }
                    } catch (IOException shown) {
                        // A module that cannot be read is skipped.
                    }
                }
                // A version is accepted only if main's build id was read; the other modules are
                // optional and are recorded when present.
                if (ids.containsKey("main")) {
                    found.version = version;
                    found.untested = true;
                    found.buildIds.putAll(ids);
                }
            }
        }
        // No version matched (and, in untested mode, none had main): the message names the newest
        // version in the dump.
        if (found.version < 0) {
            found.otherBuild = true;
            found.detail = "The dump holds " + describe(in) + ".\n"
                    + profile.supported();
            return "This dump holds " + profile.name + " ("
                    + Profile.versionName(all.get(all.size() - 1))
                    + "), not a build this app supports (it supports "
                    + profile.supportedShort()
                    + "). Dump that version, or Try anyway: parts of the picture "
                    + "are likely to be missing, or it may not start or crash.";
        }
        // For a NUP, the selector names the package inside the file, e.g. "game.nup:base" when the
        // update borrows the base's exefs.
        String selector = nup ? name + ":" + selector(in, found.version, false)
                : name(found.version);
        if (!exists(in, found.version, "exefs/main.npdm")) {
            return selector + " has no exefs/main.npdm: the dump is incomplete.";
        }
        if (!hasRomfs(in, found.version)) {
            return name(found.version) + " of " + name
                    + " has no RomFS with files (neither its own nor the base's): the dump is incomplete.";
        }
        try {
            String mainProgram = npdmTitle(in, found.version);
            // The NPDM's program id must equal the dump's title id; a mismatch means the matched
            // version belongs to another program.
            if (!mainProgram.equals(titleId)) {
                return selector + " is of " + mainProgram + ", the game is "
                        + titleId + ".";
            }
            if (nup) {
                // For a NUP, the DLC count comes from the picked file only, not from its
                // companions.
                found.dlc = Nup.open(in).of(2)
                        .size();
            }
        } catch (IOException shown) {
            return selector + ": " + shown.getMessage();
        }
        if (!nup) {
            // For a folder, every subfolder of dlc/ counts as one DLC, whatever it holds.
            File[] dlc = new File(in, "dlc").listFiles(File::isDirectory);
            found.dlc = dlc != null ? dlc.length : 0;
        }
        if (found.untested) {
            // An untested build is not checked against the profile's RomFS.
            return null;
        }
        // Refuse early what would fail later when preparing.
        return RomfsCheck.check(profile, path(in, found.version, "romfs"),
                found.buildIds.get("main"),
                // The build that matched, or the version when none is known.
                found.build >= 0 ? found.build : found.version);
    }

    /**
     * Returns the full build id of each wanted module, but only when every module exists and its
     * id starts with the expected prefix. For example, want {main: "ab12"} and an id "ab12cd…"
     * match. Any missing module, mismatch or read error gives null.
     */
    private static Map<String, String> ids(File in, long version, Map<String, String> want) {
        Map<String, String> got = new LinkedHashMap<>();
        // An empty wanted map returns null, so a build that names no modules can never match.
        if (want.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> row : want.entrySet()) {
            try {
                BuildCheck.Mod link = BuildCheck.mod(in, String.valueOf(version), row.getKey());
                if (!link.exists()) {
                    return null;
                }
                // The build id is taken from the first 96 bytes of the module, as read by
                // BuildCheck.
                String id = BuildCheck.nsoBuildId(link.head(96), link.label);
                if (!id.startsWith(row.getValue())) {
                    return null;
                }
                got.put(row.getKey(), id);
            } catch (IOException shown) {
                return null;
            }
        }
        return got;
    }

    /** A folder named by a version number. */
    private static boolean isNumberedDirectory(File folder) {
        // Up to 18 digits, so Long.parseLong on the name cannot overflow.
        return folder.isDirectory() && folder.getName().matches("\\d{1,18}");
    }


    /**
     * Returns an empty, modifiable list when the parent is missing, so callers can sort or append
     * to it.
     */
    private static List<File> numbered(File parent) {
        List<File> files = new ArrayList<>();
        File[] entries = parent.listFiles(DumpLayout::isNumberedDirectory);
        if (entries != null) {
            files.addAll(Arrays.asList(entries));
        }
        return files;
    }

    /** The first 32 characters of main's build id, lower case, or null. */
    public static String mainBuild(File in, long version) {
        try {
            BuildCheck.Mod link = BuildCheck.mod(in, String.valueOf(version), "main");
            if (!link.exists()) {
                return null;
            }
            // Cut to 32 characters and lower-cased; a shorter id makes substring throw, which is
            // caught and gives null.
            return BuildCheck.nsoBuildId(link.head(96), link.label)
                    .substring(0, 32).toLowerCase(Locale.ROOT);
        } catch (IOException | RuntimeException problem) {
            return null;
        }
    }

    /** A version spelled out as text. */
    public static String name(long version) {
        // Version 0 always means the base; any other number is an update.
        return version == 0 ? "the base" : "update " + version;
    }

    /** The newest version present, or -1 when the folder holds none. */
    public static long newest(File in) {
        // versions() is sorted ascending, so its last entry is the highest version number.
        List<Long> all = versions(in);
        return all.isEmpty() ? -1 : all.get(all.size() - 1);
    }

    private static boolean nonEmpty(File folder) {
        String[] children = folder.list();
        return children != null && children.length > 0;
    }

    /** The title id a version's exefs/main.npdm is of. */
    public static String npdmTitle(File in, long version) throws IOException {
        // Folder dumps go through path(), so an update without its own main.npdm reads the base's.
        if (!Nup.isNup(in)) {
            return Pack.programId(new File(path(in, version, "exefs/main.npdm")));
        }
        Nup nup = Nup.open(in);
        String selector = selector(in, version, false);
        Nup.Pkg pkg = nup.find(selector);
        Nup.Node npdm = pkg == null ? null
                : nup.lookup(pkg, "exefs/main.npdm");
        // A directory at that path counts as missing, the same as no node at all.
        if (npdm == null || npdm.dir) {
            throw new IOException("no exefs/main.npdm");
        }
        // The label passed with the bytes names the package entry, e.g.
        // "game.nup:65536/exefs/main.npdm", for messages.
        return Pack.programId(nup.read(npdm, -1),
                in.getName() + ":" + selector + "/exefs/main.npdm");
    }


    /** The newest folder holding exefs/main.npdm for program {@code index}, or null
     *  (always for a NUP). */
    public static File programDir(File in, int index) {
        if (Nup.isNup(in)) return null;
        // Each candidate holds a version, a folder, and a flag that is true when the folder itself
        // is the program root (the switch2 layouts).
        List<Object[]> candidates = new ArrayList<>(); 
        for (File dir:numbered(new File(in,"updates"))) {
            candidates.add(new Object[]{Long.parseLong(dir.getName()),dir,false});
        }
        candidates.add(new Object[]{0L,new File(in,"base"),false});
        candidates.add(new Object[]{0L,in,false});
        // The switch2 folders are tried only for program 1, after all the regular candidates.
        if(index==1){
            for (File dir : numbered(new File(in, "switch2/updates"))) {
                candidates.add(new Object[]{Long.parseLong(dir.getName()), dir, true});
            }
            candidates.add(new Object[]{0L, new File(in, "switch2/base"), true});
        }
        // The newest version that holds the program wins.
        long selectedVersion = -1;
        File selected = null;
        for (Object[] candidate : candidates) {
            long version=(long)candidate[0];
            File versionDir=(File)candidate[1];
            List<File> roots=new ArrayList<>();
            if((boolean)candidate[2]) roots.add(versionDir);
            else{
                roots.add(new File(versionDir,"program/"+index));
                roots.add(new File(versionDir,"program/"+index+"/program"));
                final int exact=index;
                // Matches folders such as "program1" or "program01", comparing the number after
                // the prefix with index; zero or a leading-zero-only name never matches, so index
                // 0 gets no variants.
                File[] variants=versionDir.listFiles(f-> f.isDirectory()
                    &&f.getName().matches("program0*[1-9]\\d{0,2}")
                    &&Integer.parseInt(f.getName().substring(7))==exact);
                if(variants!=null){ Arrays.sort(variants); roots.addAll(Arrays.asList(variants)); }
            }
            // A candidate replaces the current choice only when its version is strictly higher, so
            // at equal versions the earlier candidate wins: base/ over the dump folder, and a
            // regular update over a switch2 one. The first root in the list that has the file is
            // taken.
            for(File root:roots) if(version>selectedVersion&&new File(root,"exefs/main.npdm").isFile()){
                selectedVersion=version; selected=root; break;
            }
        }
        return selected;
    }

    /** The folder under {@code start} that holds exefs/ or romfs/, else {@code start}. */
    public static File root(File start) {
        File at = start;
        String[] levels = {"", "program/0", "program/0/program"};
        // Each level is relative to start (at never changes): start itself, then start/program/0,
        // then start/program/0/program.
        for (int pass = 0; pass < 3; pass++) {
            File next = levels[pass].isEmpty() ? at : new File(at, levels[pass]);
            if (new File(next, "exefs").isDirectory() || new File(next, "romfs").isDirectory()) {
                return next;
            }
        }
        // Returning start when nothing matched lets callers build paths that simply will not
        // exist.
        return at;
    }

    /** Where a version's {@code part} lives: a NUP spec, or a path in the folder. */
    public static String path(File in, long version, String part) {
        // Both "romfs" and anything under "romfs/" count as RomFS parts, which affects the
        // selector and the base fallback.
        boolean fromRomfs = part.equals("romfs") || part.startsWith("romfs/");
        if (Nup.isNup(in)) {
            String selector = selector(in, version, fromRomfs);
            return Nup.spec(Nup.holder(in,selector),selector,part);
        }
        // An update folder without the part uses the base's when the base has it.
        File own = dir(in, version);
        File prev = dir(in, 0);
        // The fallback applies only when the update folder exists; a missing update folder keeps
        // its own path. Example: update 65536 with an empty romfs and a populated base romfs
        // resolves "romfs" to the base's.
        if (version != 0 && own.isDirectory()
                && !has(own, fromRomfs, part) && has(prev, fromRomfs, part)) {
            return new File(prev, part).getPath();
        }
        return new File(own, part).getPath();
    }

    /**
     * For RomFS parts, only whether the romfs folder has entries matters, not the exact subpath,
     * so "romfs/a" follows the whole RomFS.
     */
    private static boolean has(File where, boolean fromRomfs, String part) {
        if (!fromRomfs) {
            return new File(where, part).exists();
        }
        String[] children = new File(where, "romfs").list();
        return children != null && children.length > 0;
    }

    /** Whether some version has both exefs/main.npdm and a RomFS with files. */
    public static boolean preparable(File in) {
        // Checks versions oldest first and stops at the first one that passes both tests.
        for (long version : versions(in)) {
            if (exists(in, version, "exefs/main.npdm") && hasRomfs(in, version)) {
                return true;
            }
        }
        return false;
    }


    /** The NUP package selector for a version: "base" when the version's own package
     *  lacks the part (RomFS or exefs) and the base has it. */
    public static String selector(File in, long version, boolean re) {
        // The base's selector is returned as is; only updates can be redirected.
        String selector = Nup.versionSelector(version);
        if (version != 0) {
            try {
                Nup nup = Nup.open(Nup.holder(
                        in, selector));
                Nup.Pkg own = nup.find(selector);
                Nup.Pkg base = nup.base();
                // The flag picks what "has files" means: a RomFS with entries, or an exefs
                // directory that is not the no-exefs marker.
                boolean ownHasFiles = own != null && (re
                        ? hasRomfs(nup, own) : own.exefsDir != 0xFFFFFFFFL);
                boolean baseHasFiles = base != null && (re
                        ? hasRomfs(nup, base) : base.exefsDir != 0xFFFFFFFFL);
                // Redirects only when the update's package exists; an update with no package keeps
                // its own selector, so the lookup fails later.
                if (!ownHasFiles && own != null && baseHasFiles) {
                    return "base";
                }
            } catch (IOException ignored) {
                // Keep the version's own selector.
            }
        }
        return selector;
    }

    /** The version as the profile writes it, the raw number when it names none. */
    public static String versionLabel(Profile p, long version) {
        // With no profile, or no display name for the version, the raw number is shown, e.g.
        // "65536".
        String shown = p == null ? null : p.display(version);
        return shown != null ? shown : String.valueOf(version);
    }


    /** The newest version whose modules carry the build ids in {@code wanted}, or -1. */
    public static long versionWith(File in, Map<String, String> wanted) {
        // Null or empty means nothing to match, which gives -1 here; ids() would treat an empty
        // map the same way.
        if (wanted == null || wanted.isEmpty()) {
            return -1;
        }
        List<Long> all = versions(in);
        // Searched newest first, so the highest matching version is returned.
        for (int at = all.size() - 1; at >= 0; at--) {
            if (ids(in, all.get(at), wanted) != null) {
                return all.get(at);
            }
        }
        return -1;
    }

    /** Versions holding an exefs/main, oldest first. An unreadable container
     *  gives what was read before the failure. */
    public static List<Long> versions(File in) {
        // Only versions that have exefs/main are listed; a version with only RomFS data is left
        // out.
        List<Long> found = new ArrayList<>();
        try {
            if (Nup.isNup(in)) {
                List<Nup> sets = new ArrayList<>();
                sets.add(Nup.open(in));
                sets.addAll(Nup.companions(in));
                for (Nup nup : sets) for (Nup.Pkg p : nup.packages) {
                    // Base packages count as version 0 whatever their own version field holds.
                    long version = p.kind == 0 ? 0 : p.version;
                    // Duplicates across companion packages are added once; the contains check is
                    // linear, which is fine for short lists.
                    if ((p.kind == 0 || p.kind == 1)
                            && isFile(nup, p, "exefs/main") && !found.contains(version)) {
                        found.add(version);
                    }
                }
            } else {
                // The base is located through root(), so the program/0 layouts are found as well.
                if (new File(root(new File(in, "base")), "exefs/main").isFile()) {
                    found.add(0L);
                }
                File updates = new File(in, "updates");
                File[] folders = updates.listFiles(File::isDirectory);
                if (folders != null) {
                    for (File folder : folders) {
                        // Any all-digit folder counts; other names under updates/ are ignored.
                        if (folder.getName().matches("\\d+")
                                && new File(root(folder), "exefs/main").isFile()) {
                            found.add(Long.parseLong(folder.getName()));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Keep what was found so far.
        }
        // Sorted at the end because listFiles and package order are unspecified, and callers rely
        // on oldest first.
        Collections.sort(found);
        return found;
    }

    private static boolean isFile(Nup nup, Nup.Pkg p,
            String path) throws IOException {
        // A missing node or a directory counts as no file.
        Nup.Node node = nup.lookup(p, path);
        return node != null && !node.dir;
    }

    /**
     * A static helper; it is never instantiated.
     */
    private DumpLayout() {
    }
}
