/*
 * Decides whether a game dump matches the module builds a pack recorded, and whether the app
 * supports them. build() turns the pack's "module=id" entries into a map, opens each module
 * through mod() (a loose exefs file found by module(), or an entry inside a .nup), reads its first
 * 96 bytes with Mod.head, and turns them into a hex id with nsoBuildId. A missing, unreadable or
 * differing module ends the check with a Result. Only when every recorded id matches does it
 * consult the Profile build table and then RomfsCheck. gameKey reuses the same path on the newest
 * main module to make a key, and every passing check returns the shared OK instance.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks whether the module builds a pack records match the game dump that is
 * offered, and whether this app supports that build.
 */
final class BuildCheck {

    /** What {@link #build} found. */
    public enum Kind {
        /** Every recorded build reads the same; go on. */
        OK,
        /** A module is a different build than a recorded one. */
        OTHER_BUILD,
        /** The pack records a build this game doesn't carry at all. */
        MISSING,
        /** A module couldn't be opened. */
        UNREADABLE,
        /** The pack's builds are none this app supports. */
        UNSUPPORTED,
        /** The loose ROMFS belongs to a different game version than the offered code. */
        ROMFS
    }

    /** The NSO header bytes read: enough to reach the build id at 0x40..0x60. */
    private static final int HASH_BYTES = 96;

    /** The one result every passing check shares; it is read, never written. */
    static final Result OK = new Result(Kind.OK, null, "");

    /** What {@link #build} found: the kind, its banner line, and the log's brief. */
    public static final class Result {
        final Kind kind;
        /** The one banner line, with the versions; null when OK (nothing to say). */
        final String message;
        /** What the log shows; empty when {@link #kind} is OK. */
        final String detail;

        public Result(final Kind kind, final String message, final String detail) {
            this.kind = kind;
            this.message = message;
            this.detail = detail;
        }

        /** A short title for the result; null when OK. */
        public String label() {
            // OTHER_BUILD has no case of its own and gets its title from the default branch.
            switch (kind) {
                case OK: return null;
                case MISSING: return "Pack is for another update";
                case UNREADABLE: return "Game file cannot be read";
                case UNSUPPORTED: return "Unsupported game version";
                case ROMFS: return "Game data of another version";
                default: return "Pack is for another build";
            }
        }

        /** Whether the check found nothing wrong. */
        public boolean ok() { return kind == Kind.OK; }
    }

    private BuildCheck() {}

    /** A key for the dump's newest main build: title, version and build id prefix; null if unreadable. */
    public static String gameKey(final File dump, final String title) {
        try {
            // A negative value means no version was found; the decimal string then serves as the
            // same kind of update selector that build passes to mod.
            final long version = DumpLayout.newest(dump);
            if (version < 0) return null;
            final String update = String.valueOf(version);
            final Mod main = mod(dump, update, "main");
            if (!main.exists()) return null;
            // nsoBuildId yields 64 hex digits, so the key keeps the first 32 (16 bytes), e.g.
            // title "0100abc" and version 3 give "0100ABC:3:" plus 32 hex digits.
            final String build = nsoBuildId(main.head(HASH_BYTES), main.label);
            return title.toUpperCase(Locale.ROOT) + ":" + update + ":"
                    + build.substring(0, 32);
        } catch (final IOException | RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /** The pack's recorded module builds, module name to lowercase build id. */
    public static Map<String, String> builds(final Pack pack) {
        // Insertion order keeps build() checking and reporting modules in the pack's order; a
        // repeated name keeps its first position but the last id.
        final Map<String, String> builds = new LinkedHashMap<>();
        for (final String entry : pack.builds) {
            final int at = entry.indexOf('=');
            // Entries without '=' or with an empty name are skipped. Ids are lowercased to match
            // nsoBuildId's lowercase hex, e.g. "main=ABCD" becomes main to "abcd".
            if (at > 0) {
                builds.put(entry.substring(0, at),
                        entry.substring(at + 1).toLowerCase(Locale.ROOT));
            }
        }
        return builds;
    }

    /** One module of the offered copy: a loose {@code exefs} file, or an entry of a {@code .nup}. */
    public static final class Mod {
        /** Non-null for a loose file; null means the module is a {@code .nup} entry. */
        final File file;
        /**
         * For a .nup module; node stays null when the package or its exefs entry wasn't found,
         * which exists() reports as missing.
         */
        final Nup nup;
        final Nup.Node node;
        /** Where the module was looked for, for messages. */
        final String label;
        /**
         * Set when the module couldn't be located at all; hash and head rethrow it, and build
         * reports it as UNREADABLE.
         */
        final String error;

        private Mod(final File file, final Nup nup, final Nup.Node node,
            final String label, final String error) {
            this.file = file;
            this.nup = nup;
            this.node = node;
            this.label = label;
            this.error = error;
        }

        /** Missing also covers "this .nup does not carry a patch". */
        public boolean exists() { return file != null ? file.isFile() : node != null && !node.dir; }

        /** Feeds the whole module to the digest. */
        public void hash(final MessageDigest digest) throws IOException {
            // Checked first because an errored Mod has file, nup and node all null.
            if (error != null) throw new IOException(error);
            if (nup != null) {
                nup.hashTo(node, digest);
                return;
            }
            // Streams the file in 64 KiB chunks until read signals the end.
            try (final InputStream in = new FileInputStream(file)) {
                final byte[] buf = new byte[1 << 16];
                for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            }
        }

        /** The module's first bytes, where the build id lives. */
        public byte[] head(final int max) throws IOException {
            if (error != null) throw new IOException(error);
            if (nup != null) return nup.read(node, max);
            try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The array is capped at the file's length, so a file shorter than 96 bytes gives
                // a short array that nsoBuildId then rejects.
                final byte[] out = new byte[(int) Math.min(max, raf.length())];
                raf.readFully(out);
                return out;
            }
        }

        /** What changes when the file does, for a verdict cache. */
        public String stamp() {
            // A loose file's stamp changes with its size or time; a .nup entry is keyed by the
            // archive's identity and the entry path; an errored Mod gives "none".
            if (file != null) return file.length() + ":" + file.lastModified();
            return nup == null ? "none" : nup.identity + ":" + label;
        }
    }

    /** Opens one {@link Mod} under a dump folder or its {@code .nup}. */
    public static Mod mod(final File root, final String update, final String name) {
        // Not a .nup, so the module is a loose file and its label is the path relative to the
        // dump.
        if (!Nup.isNup(root)) {
            final File file = module(root, update, name);
            return new Mod(file, null, null, rel(root, file), null);
        }
        // "program/" selectors can't be served from a .nup, so this returns an errored Mod that
        // build reports as UNREADABLE.
        if (update.startsWith("program/")) {
            return new Mod(null, null, null, update + "/exefs/" + name,
                    Words.s("err_a_nup_holds_program_0",
                            "a .nup holds program 0 only; this pack's ") + update
                    + Words.s("err_is_read_from_a_dump",
                            " is read from a dump folder"));
        }
        long version = -1;
        // A non-numeric update leaves version at -1.
        try { version = Long.parseLong(update); } catch (final NumberFormatException ignored) {}
        // A non-numeric update names its own package path in the .nup.
        final String under = version < 0 ? "update/" + update : DumpLayout.selector(root, version, false);
        final String label = under + "/exefs/" + name;
        try {
            // Any IOException while opening or searching the .nup becomes an errored Mod rather
            // than propagating.
            final Nup nup = Nup.open(Nup.holder(root, under));
            final Nup.Pkg pkg = nup.find(under);
            // A missing package or entry gives a null node, so build reports MISSING rather than
            // UNREADABLE.
            return new Mod(null, nup,
                    pkg == null ? null : nup.lookup(pkg, "exefs/" + name), label, null);
        } catch (final IOException e) {
            return new Mod(null, null, null, label, e.getMessage());
        }
    }

    /** Reads the build verdict from the dump's offered update against the pack. */
    public static Result build(final Pack pack, final File game) {
        final Map<String, String> recorded = builds(pack);
        // With no recorded builds there is nothing to compare against, so the pack passes.
        if (recorded.isEmpty()) return OK;
        // An unnamed pack is shown by its title id.
        final String name = pack.name.isEmpty() ? pack.titleId : pack.name;

        // The version the dump offers.
        final StringBuilder found = new StringBuilder();
        // These three hold only the first differing module, for the banner; found collects every
        // difference for the log.
        String changedKey = null;
        String changedHash = null;
        String changedNow = null;
        // The offered version chooses which update of the dump each module is read from.
        final String gameVersion = pack.gameVersion(game);
        // Every build the pack records gets read and compared.
        for (final Map.Entry<String, String> entry : recorded.entrySet()) {
            final Mod mod = mod(game, gameVersion, entry.getKey());
            // The first module that can't be located ends the check; later modules are not read.
            if (mod.error != null) {
                return new Result(Kind.UNREADABLE, mod.error,
                        mod.label + ": " + mod.error);
            }
            if (!mod.exists()) {
                return new Result(Kind.MISSING,
                        Words.s("err_the_pack_is_for", "The pack is for ") + name + " "
                                + Profile.versionName(parse(pack.version)) + Words.s("err_but_the_game", ", but the game ")
                                + (mod.nup != null ? ".nup" : "folder") + " has no " + mod.label
                                + Words.s("err_pick_the_dump_that_has", ". Pick the dump that has that update, or Prepare again from this one."),
                        "no " + mod.label + " (pack version " + pack.version + ")");
            }
            final String actual;
            try {
                // A short or non-NSO header throws here too and becomes UNREADABLE.
                actual = nsoBuildId(mod.head(HASH_BYTES), mod.label);
            } catch (final IOException e) {
                return new Result(Kind.UNREADABLE,
                        mod.label + Words.s("err_cannot_be_read_2", " cannot be read: ") + e.getMessage(),
                        mod.label + ": " + e.getMessage());
            }
            // A recorded build may be a prefix of the full id.
            if (!actual.startsWith(entry.getValue())) {
                // Builds one "; "-separated line, e.g. "main: pack 0123456789abcdef, game
                // fedcba9876543210 (exefs/main)".
                if (found.length() > 0) found.append("; ");
                found.append(entry.getKey()).append(": pack ").append(shortId(entry.getValue()))
                        .append(", game ").append(shortId(actual))
                        .append(" (").append(mod.label).append(')');
                if (changedKey == null) {
                    changedKey = entry.getKey();
                    changedHash = entry.getValue();
                    changedNow = actual;
                }
            }
        }
        if (changedKey != null) {
            return new Result(Kind.OTHER_BUILD,
                    Words.s("err_the_pack_was_made_from", "The pack was made from another build of ")
                    + name + " (" + changedKey + " " + shortId(changedHash)
                    + Words.s("err_than_the_one_in_the", "…) than the one in the game ")
                    + (Nup.isNup(game) ? ".nup" : "folder") + " (" + shortId(changedNow) + "…, "
                    + Profile.versionName(parse(pack.version))
                    + Words.s("err_its_code_would_crash_with", "). Its code would crash with this game: Prepare again rewrites the game's code from this dump (a few minutes; shaders are kept).\n\nBuild IDs that differ: ")
                    + found, found.toString());
        }

        // The recorded builds match the game as-is; now the app's build table
        // judges whether it supports them.
        final Profile profile = Profile.of(pack.titleId);
        // Without a profile the table is empty and the support check is skipped.
        final Map<Long, Map<String, String>> builds = profile == null
                ? Collections.emptyMap() : profile.buildMap();
        // Unsupported only when the app has a table and no version in it matches every recorded
        // id.
        if (!builds.isEmpty()
                && builds.values().stream().noneMatch(b -> sameBuild(b, recorded))) {
            // The table entry for the pack's own version; a non-numeric version parses to -1 and
            // so usually finds none.
            final Map<String, String> expected = builds.get(parse(pack.version));
            final StringBuilder deviation = new StringBuilder();
            if (expected != null) {
                for (final Map.Entry<String, String> e : expected.entrySet()) {
                    final String actual = recorded.get(e.getKey());
                    // Modules the pack didn't record, or whose ids agree by prefix in either
                    // direction, are not listed.
                    if (actual == null || actual.startsWith(e.getValue())
                            || e.getValue().startsWith(actual)) continue;
                    deviation.append(deviation.length() == 0 ? "" : "; ").append(e.getKey())
                            .append(": pack ").append(shortId(actual))
                            .append(", app ").append(shortId(e.getValue()));
                }
            }
            final StringBuilder versions = new StringBuilder();
            for (final long v : builds.keySet()) {
                versions.append(versions.length() == 0 ? "" : ", ").append(v);
            }
            // profile is non-null here, since a non-empty table implies one.
            return new Result(Kind.UNSUPPORTED,
                    Words.s("err_the_pack_is_for", "The pack is for ") + name + " (" + Profile.versionName(parse(pack.version))
                            + Words.s("err_a_version_this_app_does", "), a version this app does not support (it supports ")
                            + profile.supportedShort() + ").",
                    (expected == null
                            ? "pack version " + pack.version + ", app supports " + versions
                            : deviation.toString()) + "\n" + profile.supported());
        }

        // The version the modules were matched to, falling back to the offered one.
        long checked = parse(gameVersion);
        // The first table entry that matches wins, in the map's iteration order.
        for (final Map.Entry<Long, Map<String, String>> entry : builds.entrySet()) {
            if (sameBuild(entry.getValue(), recorded)) {
                checked = entry.getKey();
                break;
            }
        }
        // The loose romfs must belong to the same version as the code.
        String fs = null;
        try {
            // When the path can't be resolved, fs stays null and RomfsCheck gets null.
            fs = pack.romfsPath(game);
        } catch (final IOException ignored) {
        }
        // RomfsCheck returns null when the data fits, else the banner text.
        final String wrong = RomfsCheck.check(profile, fs, recorded.get("main"), checked);
        if (wrong != null) {
            // The log keeps the text between the first '(' and the last ").", e.g. "Data is 1.2
            // (romfs 1.1)." gives "romfs 1.1"; otherwise the whole message.
            final int at = wrong.indexOf('(');
            final int end = wrong.lastIndexOf(").");
            return new Result(Kind.ROMFS, wrong,
                    at >= 0 && end > at ? wrong.substring(at + 1, end) : wrong);
        }
        return OK;
    }

    /** A game module's build id: the hex of the NSO header's 32 bytes at 0x40. */
    public static String nsoBuildId(final byte[] head, final String label) throws IOException {
        // Needs all 96 header bytes and the "NSO0" magic before reading the id.
        if (head.length < HASH_BYTES || head[0] != 'N' || head[1] != 'S'
                || head[2] != 'O' || head[3] != '0') {
            throw new IOException(label + " is not an NSO");
        }
        final StringBuilder hex = new StringBuilder();
        // Bytes 0x40 to 0x5f give 64 hex digits; masking with 0xff keeps a negative byte such as
        // -1 as "ff".
        for (int i = 0x40; i < 0x60; i++) {
            hex.append(String.format(Locale.ROOT, "%02x", head[i] & 0xff));
        }
        return hex.toString();
    }

    /** Sixteen hex digits are plenty to tell builds apart and keep the line readable. */
    private static String shortId(final String hex) {
        return hex.length() > 16 ? hex.substring(0, 16) : hex;
    }

    /**
     * The loose {@code exefs} file of a module: under a program folder, an
     * update folder, or the layout's path for a numbered version, falling back
     * to the dump's own {@code exefs} when only that exists.
     */
    public static File module(final File root, final String update, final String name) {
        // "program/" is 8 characters, so "program/2" asks for program 2; a non-number there throws
        // NumberFormatException.
        if (update.startsWith("program/")) {
            final File dir = DumpLayout.programDir(root, Integer.parseInt(update.substring(8)));
            // When the layout knows no program folder, root/program/N is used as is.
            return new File(dir != null ? dir : new File(root, update), "exefs/" + name);
        }
        final long version;
        try { version = Long.parseLong(update); } catch (final NumberFormatException e) {
            // A non-numeric update is looked up under "updates/".
            return new File(root, "updates/" + update + "/exefs/" + name);
        }
        final File loose = new File(DumpLayout.path(root, version, "exefs/" + name));
        // The layout's path wins; the dump's own exefs is the fallback; when neither exists, the
        // layout path is returned so the label names where the module was expected.
        if (loose.isFile()) return loose;
        final File dump = new File(root, "exefs/" + name);
        return dump.isFile() ? dump : loose;
    }

    /** {@code path} relative to {@code root}, to say where a file was found. */
    private static String rel(final File root, final File path) {
        final String base = root.getPath() + "/";
        // A path outside root is returned in full.
        return path.getPath().startsWith(base)
                ? path.getPath().substring(base.length()) : path.getPath();
    }

    private static long parse(final String number) {
        // A non-numeric or null string gives -1.
        try { return Long.parseLong(number); } catch (final NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whether the app's every stamp matches what the pack recorded, each
     * prefix-or-containment. A stamp the pack does not carry counts as a match.
     */
    private static boolean sameBuild(final Map<String, String> mine,
                                     final Map<String, String> recorded) {
        // An empty table entry would otherwise match any pack, so it never counts.
        if (mine.isEmpty()) return false;
        for (final Map.Entry<String, String> e : mine.entrySet()) {
            final String their = recorded.get(e.getKey());
            if (their == null) continue;
            // Containment in either direction counts, e.g. "abcd" and "abcdef12" match.
            if (!their.startsWith(e.getValue()) && !e.getValue().startsWith(their)) return false;
        }
        return true;
    }
}
