/*
 * Decides whether a pack folder can be launched, and whether its game code matches what this
 * build's tools derive. blocking reports problems in a fixed order: an unfinished module key, then
 * a live rewrite job, then the build check's message. code builds a material string from the
 * sizes, times and match stamps of the inputs, and caches its verdict under it in memory. It also
 * keeps the verdict in preferences tied to the app build. The uncached check, codeNow, runs under
 * CODE_LOCK so at most one runs at a time, and it reads the tool and game files that tools loads
 * once per process.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackCheck {
    /**
     * Verdicts keyed by material string. A null value is a cached unknown, which is why lookups
     * use containsKey rather than testing get for null. Guarded by its own monitor.
     */
    private static final Map<String, Boolean> codeCache = new HashMap();
    /**
     * Held around the uncached check so that only one runs at a time. It is always taken before
     * codeCache, never while codeCache is held.
     */
    private static final Object CODE_LOCK = new Object();
    /**
     * Set only after a complete read of the archive. Guarded by the class monitor through the
     * synchronized tools method.
     */
    private static Map<String, byte[]> toolsCache;

    private PackCheck() {
    }

    /**
     * Identifies the installed app build, so that code verdicts kept by
     * another build are not trusted.  Null when the package can't be
     * looked up; verdicts are then neither read nor kept.
     */
    private static String apkStamp(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // lastUpdateTime changes with every reinstall or update, so the stamp changes even
            // when versionName stays the same.
            return pi.versionName + ":" + pi.lastUpdateTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Why this pack can't be launched now, or null when it can.
     *
     * <p>An unfinished pack and a pack whose code is being rewritten
     * are reported before the build check.</p>
     */
    public static String blocking(Context context, Pack pack, File work) {
        // Checked first: without every module key, the code check could only answer unknown.
        String missing = pack.unfinishedModule();
        if (missing != null) {
            return "The pack's game code is unfinished ("
                    + missing
                    + ".android.key is missing: an update of "
                    + "the pack was stopped part way). Prepare again "
                    + "finishes it (a few minutes; shaders are kept).";
        }
        // Only a job whose rewrite step is running counts here; any other job falls through to the
        // build check.
        Job live = rewriting(context, pack.dir, work, pack.titleId);
        if (live != null) {
            return "The pack's game code is being rewritten ("
                    + live.name()
                    + ": "
                    + live.statusText(false)
                    + "). Let preparing finish first.";
        }
        return build(pack, work);
    }

    /**
     * Whether the pack's game code matches the keys this build's tools
     * derive for it.
     *
     * <p>Null when that can't be told.  Verdicts are cached in memory and
     * kept in preferences, keyed by the pack's key files, its game.tsv,
     * the matched modules and the app build.</p>
     */
    public static Boolean code(
            Context context,
            Pack pack,
            File work
    ) {
        // The material holds every input the verdict depends on: the pack and work paths; then,
        // per module, the key file's length, modified time and the build match stamp, plus the
        // variants' key files; then game.tsv. A missing file gives length 0 and time 0, so its
        // later creation changes the material.
        String[] modules = pack.modules;
        String key = pack.gameVersion(work);
        StringBuilder material = new StringBuilder(pack.dir.getPath());
        material.append('|').append(work.getPath());
        for (String mod : modules) {
            File keyFile = new File(
                    pack.dir,
                    mod + ".android.key"
            );
            material.append('|')
                    .append(keyFile.length())
                    .append(':')
                    .append(keyFile.lastModified())
                    .append(':')
                    .append(mod(work, key, mod).stamp());
            // The variants' key files count too.
            Profile profile = Profile.of(pack.titleId);
            if (profile != null) {
                // Variants are comma-separated name=value items; items with nothing before '=' are
                // skipped. The variant files are appended once for every module.
                for (String item : profile.variants.split(",")) {
                    int cut = item.indexOf('=');
                    if (cut <= 0) {
                        continue;
                    }
                    File variantFile = new File(
                            new File(pack.dir, item.substring(0, cut)),
                            mod + ".android.key"
                    );
                    material.append('|')
                            .append(variantFile.length())
                            .append(':')
                            .append(variantFile.lastModified());
                }
            }
        }
        File tsv = new File(pack.dir, "game.tsv");
        material.append('|')
                .append(tsv.length())
                .append(':')
                .append(tsv.lastModified());
        // First lookup is made without CODE_LOCK, so a cached verdict is returned even while
        // another check is running.
        synchronized (codeCache) {
            if (codeCache.containsKey(material.toString())) {
                return codeCache.get(material.toString());
            }
        }
        String stamp = apkStamp(context);
        // The salt mixes the whole material with the app stamp. The name depends only on the pack
        // and work paths.
        String salt = Verdict.stamp(material.toString(), stamp);
        String name = Verdict.stamp(
                pack.dir.getPath() + "|" + work.getPath(), "slot"
        );
        // Only the first 24 characters of the path stamp name the slot; when the inputs change,
        // the salt changes, not the name.
        name = name.substring(0, 24);
        Boolean vetoed = stamp == null ? null : Verdict.read(
                f -> Prefs.open(context, "packcheck").getString(f, null),
                name,
                salt
        );
        // A kept verdict is copied into memory, so later calls with the same material skip the
        // preferences too.
        if (vetoed != null) {
            synchronized (codeCache) {
                codeCache.put(material.toString(), vetoed);
            }
            return vetoed;
        }
        Boolean result;
        // Re-checked under CODE_LOCK: a caller that waited here while another computed the same
        // material gets that result instead of repeating the check.
        synchronized (CODE_LOCK) {
            synchronized (codeCache) {
                if (codeCache.containsKey(
                        material.toString()
                )) {
                    return codeCache.get(
                            material.toString()
                    );
                }
            }
            try {
                result = codeNow(context, pack, work);
            } catch (OutOfMemoryError e) {
                Log.w(
                        "daltavik",
                        pack.titleId
                        + ": the code check ran out of memory;"
                        + " its result is left unknown"
                );
                return null;
            }
        }
        // Stored only when the app build could be identified.
        if (stamp != null) {
            Verdict.keep(
                    (f, v) -> Prefs.open(context, "packcheck")
                            .edit().putString(f, v)
                            .commit(),
                    name,
                    salt,
                    result
            );
        }
        // Null results are cached in memory too, so an unknown verdict is not recomputed until the
        // material changes.
        synchronized (codeCache) {
            codeCache.put(material.toString(), result);
        }
        return result;
    }

    /** The uncached verdict behind {@link #code}. */
    private static Boolean codeNow(
            Context context,
            Pack pack,
            File work
    ) {
        // Null from tools means the archive could not be read; the verdict is then unknown, not
        // false.
        Map<String, byte[]> all = tools(context);
        if (all == null) {
            return null;
        }
        // A title with no game.tsv among the bundled files has nothing to derive keys from, so its
        // verdict is unknown.
        String base = "dm/games/" + pack.titleId + "/";
        if (!all.containsKey(base + "game.tsv")) {
            return null;
        }
        // The pack's own game.tsv, not the bundled one, goes to the key derivation; it is null
        // when absent.
        byte[] tsv = null;
        try {
            File workTsv = new File(pack.dir, "game.tsv");
            tsv = workTsv.isFile()
                    ? java.nio.file.Files.readAllBytes(workTsv.toPath())
                    : null;
        } catch (IOException e) {
            // An unreadable listing is judged as a missing one.
        }
        // Script names passed, together with the bundled files, to RewriteKey.keys; each module's
        // key must be one of the keys it returns.
        String[] rewriters =
                ("patch_nso.py nso.py nso_code.py nso_asm.py nso_match.py"
                + " sdk_patches.py engine_patches.py jump_solver.py ue_cvar.py"
                + " ue_malloc.py fps_target.py ue_region.py loader_census.py"
                + " monolith_fps.py ue_fixed_rate.py unity_fps.py"
                + " unity_bucket.py ue_ring.py snowdrop_pools.py")
                .split(" ");
        // Any single module can decide for the whole pack: unknown or false returns at once, and
        // true needs every module and every variant key to pass.
        for (String mod : pack.modules) {
            File bodyFile = new File(
                    pack.dir,
                    mod + ".android.key"
            );
            BuildCheck.Mod match = mod(
                    work, pack.gameVersion(work), mod
            );
            if (!bodyFile.isFile()) {
                Log.w("daltavik",
                        pack.titleId
                        + ": the pack has no "
                        + bodyFile.getName()
                        + ": its rewrite did not finish"
                        + " (or the pack is from before keys);"
                        + " ⋯ › Prepare again remakes it");
                return null;
            }
            // Without a build match there is no hash for the derivation, so the verdict is
            // unknown.
            if (!match.exists()) {
                return null;
            }
            try {
                // Key text is trimmed, so a trailing newline in the file makes no difference.
                String body = new String(
                        java.nio.file.Files.readAllBytes(
                                bodyFile.toPath()
                        ),
                        java.nio.charset.StandardCharsets.UTF_8
                ).trim();
                List<String> oracle = RewriteKey.keys(
                        all, rewriters, base, mod,
                        match::hash, tsv
                );
                // A key not among the derived keys makes the verdict false, not unknown.
                if (!oracle.contains(body)) {
                    return false;
                }
                Profile profile = Profile.of(
                        pack.titleId
                );
                if (profile != null) {
                    for (String item : profile.variants.split(",")) {
                        int cut = item.indexOf('=');
                        if (cut <= 0) {
                            continue;
                        }
                        String route = item.substring(0, cut);
                        // Which modules a variant patches comes from the bundled game.tsv; a
                        // variant that doesn't list this module needs no key for it.
                        if (!variantModules(
                                all.get(base + "game.tsv"),
                                route
                        ).contains(mod)) {
                            continue;
                        }
                        File key = new File(
                                new File(pack.dir, route),
                                mod + ".android.key"
                        );
                        if (!key.isFile()) {
                            // A variant that patches this module needs
                            // its own key.
                            return false;
                        }
                        String keyText = new String(
                                java.nio.file.Files.readAllBytes(
                                        key.toPath()
                                ),
                                java.nio.charset.StandardCharsets.UTF_8
                        ).trim();
                        // Example: for route hd the file must read K variant=hd, where K alone is
                        // among the derived keys. A bare K, or K tagged with another route, fails.
                        String suffix = " variant=" + route;
                        if (!keyText.endsWith(suffix)
                                || !oracle.contains(keyText.substring(
                                        0,
                                        keyText.length() - suffix.length()
                                ))) {
                            // The variant key must be a derived key
                            // tagged with its variant.
                            return false;
                        }
                    }
                }
            } catch (IOException e) {
                // An unreadable key file leaves the verdict unknown.
                return null;
            }
        }
        return true;
    }

    /** Module names game.tsv lists for a variant; "main" when its row names none. */
    public static List<String> variantModules(byte[] tsv, String dir) {
        List<String> names = new ArrayList<String>();
        if (tsv == null) {
            return names;
        }
        for (String raw : new String(
                tsv, java.nio.charset.StandardCharsets.UTF_8
        ).split("\n")) {
            // The -1 limit keeps empty trailing fields, so a row whose third column is blank still
            // has three fields and falls back to main.
            String[] f = raw.split("\t", -1);
            if (f.length > 1
                    && f[0].trim().equals("variant")
                    && f[1].trim().equals(dir)) {
                // Example: the row variant, hd, main,extra (tab-separated) gives [main, extra],
                // and variant, hd alone gives [main]. Commas and runs of spaces both separate
                // names. Several rows for one variant add up, and rows for other variants add
                // nothing.
                String mods = f.length > 2
                        && !f[2].trim().isEmpty()
                        ? f[2].trim()
                        : "main";
                for (String m : mods.replace(',', ' ').split(" +")) {
                    if (!m.isEmpty()) {
                        names.add(m);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Tool and game files from the bundled tools.zip, by path.  Read once
     * per process; null when the archive can't be read, which is not
     * cached, so a later call tries again.
     */
    private static synchronized Map<String, byte[]> tools(Context context) {
        // The cached map is returned as is to every caller; the code here only reads it.
        if (toolsCache != null) {
            return toolsCache;
        }
        Map<String, byte[]> out = new HashMap<String, byte[]>();
        try (java.io.InputStream stream =
                context.getAssets().open("pack/tools.zip");
                java.util.zip.ZipInputStream zip =
                        new java.util.zip.ZipInputStream(stream)) {
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Kept entries are: files directly in dm/tools/ (no '/' after its 9 characters);
                // files directly in dm/tools/rewriter_equiv/ (24 characters); and any patches.py
                // or game.tsv under dm/games/. Since && binds tighter than ||, the directory test
                // applies to all three.
                if ((name.startsWith("dm/tools/")
                                && name.indexOf('/', 9) < 0
                        || name.startsWith("dm/tools/rewriter_equiv/")
                                && name.indexOf('/', 24) < 0
                        || name.startsWith("dm/games/")
                                && (name.endsWith("/patches.py")
                                        || name.endsWith("/game.tsv")))
                        && !entry.isDirectory()) {
                    // ZipInputStream is positioned at this entry, so the read takes only its
                    // bytes.
                    out.put(name, Streams.readAll(zip));
                }
            }
        } catch (IOException unreadable) {
            // The verdict stays unknown.
            return null;
        }
        // Only a complete read is cached; an IOException part way through leaves toolsCache null.
        toolsCache = out;
        return out;
    }

    /** The shader library problem of this pack, or null when there is none. */
    public static String shaders(File work, String titleId) {
        return Pack.libraryProblem(work, titleId);
    }

    /** The build check's message for this pack, or null when it passes. */
    public static String build(Pack pack, File work) {
        return BuildCheck.build(pack, work).message;
    }

    /** The build check's match for one module. */
    public static BuildCheck.Mod mod(
            File work,
            String workKey,
            String name
    ) {
        return BuildCheck.mod(work, workKey, name);
    }

    /** The job rewriting this pack's code right now, or null. */
    public static Job rewriting(
            Context context,
            File dir,
            File work,
            String titleId
    ) {
        // Two records are consulted: the job remembered for the app, and the job file in this
        // title's dump work folder. Either may be null or absent and is then skipped.
        File[] records = {
            Job.remembered(context),
            Job.fileOf(DumpCheck.workOf(work, titleId))
        };
        for (File record : records) {
            if (record == null || !record.isFile()) {
                continue;
            }
            try {
                Job job = Job.read(record);
                // Paths are compared in absolute form. A job counts only while its overall state
                // is not done and its rewrite step reads running; the first such record wins.
                if (job.pack()
                        .getAbsolutePath()
                        .equals(dir.getAbsolutePath())
                        && !"done".equals(job.state())
                        && "running".equals(
                                job.stepState("rewrite")
                        )) {
                    return job;
                }
            } catch (IOException ignored) {
                // An unreadable record answers nothing.
            }
        }
        return null;
    }
}
