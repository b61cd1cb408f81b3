/*
 * Shader libraries (shaders/v-<fp>/dmsh_vk.lib) and what is said about them. The 128-byte
 * header, little-endian: u32 magic "MSVK" at 0, u32 format 1 at 4, the game's title id at 8..23,
 * the ABI at 24..39, the fingerprint (the chain the folder is named after) at 40..55 and the
 * profile-inputs stamp at 56..71 (each text NUL-terminated or 16 bytes long), then u32 entry
 * count and offset at 72/76 (64-byte entries), u32 bind count/offset at 80/84, u32 module
 * count/offset at 88/92, u64 blob offset at 96 and u64 blob size at 104. Also here: known
 * transitions (an older library moved in as the current one without a sampled check, through
 * shaders/.known-<fp>), the sampled-check settings, the shader layer's reach and time texts.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class ShaderLibs {
    private ShaderLibs() {}

    static final long MAGIC = 0x4B56534DL;
    static final int HEADER = 128;
    /** Chains whose libraries translate the same as this app's, so they are taken over without a check. */
    static final List<String> KNOWN = Arrays.asList(Pack.FP);
    private static final long STALE_MS = 24L * 3600 * 1000;

    /** The app's external files folder, set at process start (may be null). */
    static File appFiles;
    /** Why the last known move did not happen. */
    static String knownWhy;

    static final class Header {
        String game = "", inputs = "", vkChain = "", abi = "";
        long bindCount, bindOff, blobOff, blobSize, entryCount, entryOff, modCount, modOff;
    }

    private static String text(byte[] b, int off) {
        int end = off;
        while (end < off + 16 && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.US_ASCII);
    }

    static Header header(File f) {
        if (f == null || f.length() < HEADER) return null;
        byte[] h = new byte[HEADER];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.readFully(h);
        } catch (IOException e) {
            return null;
        }
        if (Nup.u32(h, 0) != MAGIC || Nup.u32(h, 4) != 1) return null;
        Header out = new Header();
        out.game = text(h, 8).toUpperCase(Locale.ROOT);
        out.abi = text(h, 24);
        out.vkChain = text(h, 40);
        out.inputs = text(h, 56);
        out.entryCount = Nup.u32(h, 72);
        out.entryOff = Nup.u32(h, 76);
        out.bindCount = Nup.u32(h, 80);
        out.bindOff = Nup.u32(h, 84);
        out.modCount = Nup.u32(h, 88);
        out.modOff = Nup.u32(h, 92);
        out.blobOff = Nup.u64(h, 96);
        out.blobSize = Nup.u64(h, 104);
        return out;
    }

    /** Null when the tables of the header lie inside the file. */
    static String tableProblem(Header header, long fileLength) {
        if (header.entryOff < HEADER || header.entryOff + 64 * header.entryCount > fileLength) {
            return "the shader library's entry table lies outside the file";
        }
        if (header.bindCount > 0 && (header.bindOff < HEADER || header.bindOff > fileLength)
                || header.modCount > 0 && (header.modOff < HEADER || header.modOff > fileLength)) {
            return "the shader library's tables lie outside the file";
        }
        if (header.blobOff < 0 || header.blobSize < 0 || header.blobOff + header.blobSize > fileLength) {
            return "the shader library's data lies outside the file (it may be cut off)";
        }
        return null;
    }

    /** Why an imported library cannot be used for {@code titleId}, or null. */
    static String importProblem(Header header, long length, String titleId, String fp, String abi,
            String acceptedAbis, String profileInputs) {
        if (header == null) return "This is not a shader library (no MSVK header of format 1).";
        String table = tableProblem(header, length);
        if (table != null) return "The library is damaged: " + table + ".";
        if (!header.game.equalsIgnoreCase(titleId)) {
            return "The library is for another game (" + (header.game.isEmpty() ? "none named" : header.game) + ").";
        }
        if (!header.vkChain.matches("[0-9a-f]{12}")) return "The library names no shader chain.";
        if (!header.vkChain.equals(fp) && !header.abi.equals(abi)
                && !Arrays.asList(acceptedAbis.trim().split("\\s+")).contains(header.abi)) {
            return "The library was built for another app build (ABI " + header.abi + ").";
        }
        if (profileInputs != null && !profileInputs.isEmpty() && !profileInputs.equals(header.inputs)) {
            return "The library was built from other game data than this app's (" + header.inputs + ").";
        }
        return null;
    }

    /** Fingerprints of the older libraries of this title in the pack, newest first. */
    static List<String> older(File packDir, String titleId, String fp) {
        List<String> out = new ArrayList<>();
        for (String name : Pack.olderNames(packDir, titleId)) if (!name.equals(fp)) out.add(name);
        return out;
    }

    /** Whether the layer builds this title's shaders while playing under {@code layerEnv} (null: not asked). */
    static boolean layerCovers(String titleId, String layerEnv) {
        return ShaderState.layerOff(titleId, true, layerEnv, true) == ShaderState.Off.NONE;
    }

    static File tempOf(String titleId) {
        File base = appFiles != null ? appFiles : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, LayerDir.TEMP_NAME + "/" + titleId);
    }

    static boolean layerWritable(File packDir, File tempLayer) {
        return SaveZip.writable(new File(packDir, "shaders/" + LayerDir.NAME)) || SaveZip.writable(tempLayer);
    }

    /** Whether a library was kept by a sampled check or a known move (its coverage is not trusted). */
    static boolean kept(File lib) {
        return new File(lib.getParentFile(), ".kept").exists();
    }

    private static int envInt(String env, String key, int dflt) {
        if (env == null) return dflt;
        for (String entry : env.split("[\\s;,]+")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equals(key)) {
                try {
                    return Math.max(1, Integer.parseInt(entry.substring(eq + 1).trim()));
                } catch (NumberFormatException bad) {
                    return dflt;
                }
            }
        }
        return dflt;
    }

    static int sampleSize(String layerEnv) {
        return envInt(layerEnv, "DM_SAMPLE_N", 300);
    }

    static int sampleFirst(String layerEnv) {
        return envInt(layerEnv, "DM_SAMPLE_FIRST", 200);
    }

    static File sampleResultFile(File pack, String fp) {
        return new File(pack, "shaders/.sample-" + fp + ".json");
    }

    // ---- known transitions ----------------------------------------------------------------

    static boolean knownTransition(String from, String vkChain) {
        return vkChain != null && KNOWN.contains(vkChain) && (from == null || from.isEmpty() || KNOWN.contains(from));
    }

    /** Whether a "started <millis>" line of a move is older than a day. */
    private static boolean stale(long nowMillis, String line) {
        String[] part = line.trim().split("\\s+");
        try {
            return part.length == 2 && part[0].equals("started") && nowMillis - Long.parseLong(part[1]) > STALE_MS;
        } catch (NumberFormatException bad) {
            return false;
        }
    }

    static boolean isStaleMove(long nowMillis, String line) {
        return stale(nowMillis, line);
    }

    /**
     * Moves {@code candidate}'s folder in as the library of {@code fp}: copied into
     * shaders/.known-<fp>, restamped there, then renamed into place. Returns the fingerprint moved
     * in, or null with {@link #knownWhy} set.
     */
    static String knownKeep(File packDir, File candidate, String fp, String abi, String chain, String extra, long nowMillis) {
        Header h = header(candidate);
        if (h == null) return why("the older library cannot be read");
        if (!knownTransition(extra, h.vkChain)) return why("chain " + h.vkChain + " is not a known transition to " + chain);
        if (!h.abi.isEmpty() && !h.abi.equals(abi) && !Pack.SAME_ABIS.contains(h.abi)) return why("ABI " + h.abi + " differs");
        File shaders = new File(packDir, "shaders");
        File work = new File(shaders, ".known-" + fp), dest = new File(shaders, "v-" + fp);
        if (dest.exists()) return why(dest + " exists already");
        try {
            SaveStore.deleteTree(work);
            SaveStore.copyTree(candidate.getParentFile(), work);
            Files.write(new File(work, "started").toPath(), ("started " + nowMillis + "\n").getBytes(StandardCharsets.US_ASCII));
            try (RandomAccessFile raf = new RandomAccessFile(new File(work, Pack.LIB), "rw")) {
                raf.seek(40);
                raf.write(Arrays.copyOf(fp.getBytes(StandardCharsets.US_ASCII), 16));
            }
            Files.write(new File(work, ".kept").toPath(), new byte[0]);
            new File(work, "started").delete();
            if (!work.renameTo(dest)) return why("cannot move " + work + " to " + dest);
            knownWhy = null;
            return fp;
        } catch (IOException e) {
            SaveStore.deleteTree(work);
            return why(e.getMessage());
        }
    }

    private static String why(String reason) {
        knownWhy = reason;
        return null;
    }

    /** Finishes a move left by a stop; false, with knownWhy set, when there was none to finish. */
    static boolean knownRecover(File packDir, String fp, long nowMillis) {
        File shaders = new File(packDir, "shaders");
        File work = new File(shaders, ".known-" + fp), dest = new File(shaders, "v-" + fp);
        if (!work.isDirectory()) return why("no move was left") != null;
        File started = new File(work, "started");
        boolean half = started.exists();
        try {
            if (half && Files.readAllLines(started.toPath()).stream()
                    .noneMatch(line -> stale(nowMillis, line))) {
                return why("a move is still running") != null;
            }
        } catch (IOException e) {
            half = true;
        }
        if (half || dest.exists() || header(new File(work, Pack.LIB)) == null) {
            SaveStore.deleteTree(work);
            return why(half ? "the move was cut off; it was thrown away" : "nothing to finish") != null;
        }
        if (!work.renameTo(dest)) return why("cannot move " + work + " to " + dest) != null;
        knownWhy = null;
        return true;
    }

    // ---- texts ----------------------------------------------------------------------------

    /** {low, high} minutes to build {@code shaders} on the phone. */
    static int[] minutes(int shaders) {
        int lo = Math.max(1, Math.round(shaders / 1200f));
        int hi = Math.max(lo + 1, Math.round(shaders / 600f));
        return new int[]{lo, hi};
    }

    static String minutesText(long shaders) {
        int[] m = minutes((int) Math.min(Integer.MAX_VALUE, shaders));
        return "about " + m[0] + "-" + m[1] + " min";
    }

    /** The background job runs at a lower pace than a build while nothing else runs. */
    static String jobMinutesText(long shaders) {
        int[] m = minutes((int) Math.min(Integer.MAX_VALUE, shaders));
        return "about " + 2 * m[0] + "-" + 2 * m[1] + " min";
    }

    static String legacyWarning(boolean dump) {
        return dump ? "This pack's shaders are from an older app version: the game plays, and they are updated from the dump."
                : "This pack's shaders are from an older app version: the game plays, but some scenes may stutter until they are updated.";
    }

    static String updatingText(Locale locale, long done, long total, String eta, boolean paused) {
        String count = String.format(locale, "%,d/%,d", done, total);
        return (paused ? "Shader update paused " : "Updating shaders ") + count
                + (eta == null || eta.isEmpty() || paused ? "" : " · " + eta);
    }

    /** Starts the layer build of every shader of the title, from its pack. */
    static void buildAll(Activity a, String titleId) {
        Game game = null;
        for (Game g : Game.load(a)) if (g.titleId.equals(titleId)) game = g;
        if (game == null) return;
        File pack = new File(game.packDir);
        File root = LayerDir.resolve(pack, pack);
        try {
            a.startForegroundService(new Intent(a, LayerService.class)
                    .putExtra(LayerService.EXTRA_GAME, titleId)
                    .putExtra(LayerService.EXTRA_ROOT, root.getPath())
                    .putExtra("procs", 3).putExtra("warm_ok", true));
            Toast.makeText(a, "Building all shaders", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException refused) {
            Toast.makeText(a, "The shader build cannot start now: " + refused.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
