/*
 * A prepared pack folder: pack.tsv (tab-separated key and value per line: format, target,
 * title_id, name, version, modules, romfs, shaders, simulated, builds as "module=id" words,
 * scenes as "name=folder" entries split by ';', and made_by "app" for packs this app made), the
 * patched modules with their .android.key files, and shader libraries under shaders/v-<fp>/.
 * The static questions about libraries decide every "shaders ready / update / build while
 * playing" branch; this app's library fingerprint is 35ab6d63d120. The dump helpers read title
 * ids from exefs/main.npdm of a folder, or through Nup for a .nup/.nsp.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pack {
    /** This app's shader library fingerprint and ABI, and the ABIs whose libraries still play. */
    static final String FP = "35ab6d63d120";
    static final String ABI = "2059ca1e9d54";
    static final List<String> SAME_ABIS = Arrays.asList(ABI, "4fbeb79f5ab7", "228b73bd10f6");
    static final String LIB = "dmsh_vk.lib";

    File dir;
    String titleId = "";
    String name = "";
    String version = "0";
    List<String> builds = new ArrayList<>();
    String[] modules = new String[0];
    Map<String, String> scenes = new LinkedHashMap<>();
    boolean simulated;
    String romfsRel = "";
    private String madeBy = "";

    private Pack() {}

    static Pack read(File dir) throws IOException {
        File tsv = new File(dir, "pack.tsv");
        if (!tsv.isFile()) throw new IOException(dir + " has no pack.tsv");
        Pack p = new Pack();
        p.dir = dir;
        for (String line : new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8).split("\n")) {
            int tab = line.indexOf('\t');
            if (tab <= 0) continue;
            String key = line.substring(0, tab), value = line.substring(tab + 1).trim();
            switch (key) {
                case "title_id": p.titleId = value.toUpperCase(Locale.ROOT); break;
                case "name": p.name = value; break;
                case "version": p.version = value; break;
                case "modules": p.modules = value.isEmpty() ? new String[0] : value.split("\\s+"); break;
                case "romfs": p.romfsRel = value; break;
                case "simulated": p.simulated = value.equals("1"); break;
                case "made_by": p.madeBy = value; break;
                case "builds":
                    if (!value.isEmpty()) p.builds.addAll(Arrays.asList(value.split("\\s+")));
                    break;
                case "scenes":
                    for (String s : value.split(";")) {
                        int eq = s.indexOf('=');
                        if (eq > 0) p.scenes.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                    }
                    break;
                default:
                    break;
            }
        }
        if (p.titleId.isEmpty()) throw new IOException(tsv + ": pack.tsv has no title_id");
        return p;
    }

    boolean madeByApp() {
        return madeBy.equals("app");
    }

    /** The first module whose .android.key is missing, else null. */
    String unfinishedModule() {
        for (String m : modules) if (!new File(dir, m + Outputs.CODE_KEY).isFile()) return m;
        return null;
    }

    private static long number(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Where in {@code game} this pack's modules are read: the version with its builds, else its own. */
    String gameVersion(File game) {
        Map<String, String> wanted = BuildCheck.builds(this);
        long v = DumpLayout.versionWith(game, wanted);
        if (v >= 0) return String.valueOf(v);
        if (!Nup.isNup(game) && titleId.equals(Edition.program1(game))) return "program/1";
        return version;
    }

    /** The RomFS folder of a folder dump that this pack needs, or null. */
    File romfs(File game) {
        if (!romfsRel.isEmpty()) {
            File own = new File(game, romfsRel);
            if (own.isDirectory()) return own;
        }
        long v = number(version);
        if (v < 0) return null;
        File at = new File(DumpLayout.path(game, v, "romfs"));
        String[] kids = at.list();
        return kids != null && kids.length > 0 ? at : null;
    }

    /** The RomFS source for RomfsCheck: a Nup spec for a .nup/.nsp, a folder path otherwise. */
    String romfsPath(File game) throws IOException {
        if (!Nup.isNup(game)) {
            File f = romfs(game);
            return f == null ? null : f.getPath();
        }
        Nup.open(game);
        long v = romfsVersion();
        if (v < 0 || !DumpLayout.hasRomfs(game, v)) return null;
        return DumpLayout.path(game, v, "romfs");
    }

    private long romfsVersion() {
        if (romfsRel.startsWith("base")) return 0;
        if (romfsRel.startsWith("updates/")) {
            String[] part = romfsRel.split("/");
            if (part.length > 1 && number(part[1]) >= 0) return number(part[1]);
        }
        return number(version);
    }

    /** The package selector the RomFS comes from. */
    String romfsSelector() {
        long v = romfsVersion();
        return v < 0 ? version : Nup.versionSelector(v);
    }

    // ---- dumps ----------------------------------------------------------------------------

    static boolean isDump(File f) {
        if (Nup.isNup(f) || Nup.picked(f)) return true;
        return f.isDirectory() && (new File(f, "base").isDirectory() || new File(f, "updates").isDirectory());
    }

    static File npdmOf(File f) {
        File dir = DumpLayout.programDir(f, 0);
        if (dir != null) return new File(dir, "exefs/main.npdm");
        for (File at : new File[]{DumpLayout.root(new File(f, "base")), DumpLayout.root(f)}) {
            File npdm = new File(at, "exefs/main.npdm");
            if (npdm.isFile()) return npdm;
        }
        return null;
    }

    static String programId(File npdm) throws IOException {
        if (!npdm.isFile()) throw new IOException(npdm + " is not there");
        long len = npdm.length();
        if (len > (1 << 20)) throw new IOException(npdm + " is too large for an NPDM");
        return programId(Files.readAllBytes(npdm.toPath()), npdm.getPath());
    }

    /** The program id in an NPDM's ACI0 section, 16 upper-case hex digits. */
    static String programId(byte[] npdm, String label) throws IOException {
        if (npdm.length < 0x80 || npdm[0] != 'M' || npdm[1] != 'E' || npdm[2] != 'T' || npdm[3] != 'A') {
            throw new IOException(label + " is not an NPDM (no META header)");
        }
        long aci = Nup.u32(npdm, 0x70), size = Nup.u32(npdm, 0x74);
        if (aci < 0x80 || size < 0x18 || aci + size > npdm.length || npdm[(int) aci] != 'A'
                || npdm[(int) aci + 1] != 'C' || npdm[(int) aci + 2] != 'I' || npdm[(int) aci + 3] != '0') {
            throw new IOException(label + ": the NPDM has no ACI0 section");
        }
        return String.format(Locale.ROOT, "%016X", Nup.u64(npdm, (int) aci + 0x10));
    }

    /** The dump's own title id: its program 0, or the game package of a .nup/.nsp. */
    static String titleIdOf(File f) throws IOException {
        if (Nup.isNup(f) || Nup.picked(f)) {
            Nup nup = Nup.open(f);
            Nup.Pkg p = nup.base() != null ? nup.base() : nup.newest();
            if (p == null) {
                if (f.getName().endsWith(".nsp")) throw new Nsp.Refused(Nsp.DLC_ONLY, f.getName() + ": only DLC");
                throw new IOException(f.getName() + " holds no game, only DLC");
            }
            return String.format(Locale.ROOT, "%016X", p.titleId);
        }
        File npdm = npdmOf(f);
        if (npdm == null) throw new IOException(f.getName() + " has no exefs/main.npdm");
        return programId(npdm);
    }

    /** The title to play: the dump's own when the app knows it, else its Switch 2 program when known. */
    static String playableIdOf(File f) throws IOException {
        String own = titleIdOf(f);
        if (Profile.of(own) != null || Nup.isNup(f) || Nup.picked(f)) return own;
        String program1 = Edition.program1(f);
        return program1 != null && Profile.of(program1) != null ? program1 : own;
    }

    /** A pack folder of {@code titleId} beside or inside {@code gameDir}, or null. */
    static File find(File gameDir, String titleId) {
        File here = gameDir.getAbsoluteFile();
        File parent = here.getParentFile();
        List<File> tries = new ArrayList<>();
        if (here.isDirectory()) {
            tries.add(new File(here, "android-pack"));
            tries.add(new File(here, titleId + "-work/android-pack"));
            tries.add(new File(here, titleId));
        }
        if (parent != null) {
            tries.add(new File(parent, titleId + "-work/android-pack"));
            tries.add(new File(parent, "android-pack"));
        }
        for (File t : tries) {
            try {
                if (read(t).titleId.equalsIgnoreCase(titleId)) return t;
            } catch (IOException notAPack) {
                // next
            }
        }
        return null;
    }

    // ---- shader libraries -----------------------------------------------------------------

    static File libraryOf(File packDir) {
        File lib = new File(packDir, "shaders/v-" + FP + "/" + LIB);
        return lib.isFile() ? lib : null;
    }

    static String libraryProblem(File packDir, String titleId) {
        File lib = libraryOf(packDir);
        if (lib == null) return "The pack has no shader library of this app (v-" + FP + ").";
        ShaderLibs.Header h = ShaderLibs.header(lib);
        if (h == null) return "The shader library " + lib.getParentFile().getName() + " cannot be read.";
        String table = ShaderLibs.tableProblem(h, lib.length());
        if (table != null) return table;
        if (!h.game.isEmpty() && !h.game.equalsIgnoreCase(titleId)) {
            return "The shader library is of another game (" + h.game + ").";
        }
        return null;
    }

    /** Older libraries of this title, fingerprint to file, newest first. */
    private static Map<String, File> older(File packDir, String titleId) {
        Map<String, File> out = new LinkedHashMap<>();
        File[] dirs = new File(packDir, "shaders").listFiles(d -> d.isDirectory() && d.getName().startsWith("v-")
                && !d.getName().equals("v-" + FP) && new File(d, LIB).isFile());
        if (dirs == null) return out;
        Arrays.sort(dirs, (a, b) -> Long.compare(new File(b, LIB).lastModified(), new File(a, LIB).lastModified()));
        for (File d : dirs) {
            ShaderLibs.Header h = ShaderLibs.header(new File(d, LIB));
            if (h == null || !h.game.isEmpty() && !h.game.equalsIgnoreCase(titleId)) continue;
            out.put(d.getName().substring(2), new File(d, LIB));
        }
        return out;
    }

    static List<String> olderNames(File packDir, String titleId) {
        return new ArrayList<>(older(packDir, titleId).keySet());
    }

    /** An older library of a same-ABI build, which plays as it is. */
    static File playableLibrary(File packDir, String titleId) {
        if (libraryOf(packDir) != null) return null;
        for (File lib : older(packDir, titleId).values()) {
            ShaderLibs.Header h = ShaderLibs.header(lib);
            if (h != null && SAME_ABIS.contains(h.abi) && ShaderLibs.tableProblem(h, lib.length()) == null) return lib;
        }
        return null;
    }

    /** An older library of another ABI, which plays only after one update. */
    static File legacyLibrary(File packDir, String titleId) {
        if (libraryOf(packDir) != null || playableLibrary(packDir, titleId) != null) return null;
        for (File lib : older(packDir, titleId).values()) return lib;
        return null;
    }

    static boolean shadersOnDemand(File packDir, String titleId, String env) {
        return libraryProblem(packDir, titleId) != null && playableLibrary(packDir, titleId) == null
                && legacyLibrary(packDir, titleId) == null && ShaderLibs.layerCovers(titleId, env);
    }

    static boolean shaderLayerFills(File packDir, String titleId, String env) {
        return libraryProblem(packDir, titleId) != null
                && (playableLibrary(packDir, titleId) != null || legacyLibrary(packDir, titleId) != null)
                && ShaderLibs.layerCovers(titleId, env);
    }

    static String libraryBlock(File packDir, String titleId, String env) {
        String problem = libraryProblem(packDir, titleId);
        return problem != null && !shadersOnDemand(packDir, titleId, env) ? problem : null;
    }

    static boolean shaderUpdateAvailable(File packDir, String titleId) {
        return libraryOf(packDir) == null
                && (playableLibrary(packDir, titleId) != null || legacyLibrary(packDir, titleId) != null);
    }

    static boolean shaderUpdateOptional(File packDir, String titleId, String env) {
        return shaderUpdateAvailable(packDir, titleId) && playableLibrary(packDir, titleId) != null
                && ShaderLibs.layerCovers(titleId, env);
    }

    static File sampledKeepCandidate(File packDir, String titleId, String env) {
        if (libraryOf(packDir) != null) return null;
        File playable = playableLibrary(packDir, titleId);
        return playable != null ? playable : legacyLibrary(packDir, titleId);
    }

    /** Shaders a delta update must translate: the profile's total less the older library's; -1 when none applies. */
    static int deltaShaders(File packDir, String titleId) {
        Profile p = Profile.of(titleId);
        File old = sampledKeepCandidate(packDir, titleId, null);
        if (p == null || old == null) return -1;
        ShaderLibs.Header h = ShaderLibs.header(old);
        if (h == null) return -1;
        return (int) Math.max(0, p.shaderTotal - h.entryCount);
    }

    static boolean deltaAutomatic(File packDir, String titleId) {
        return deltaShaders(packDir, titleId) >= 0 && playableLibrary(packDir, titleId) != null;
    }

    /**
     * Takes over an older library built with this app's own ABI as the current one: its folder is
     * renamed to v-35ab6d63d120 and the fingerprint in its header rewritten. Returns the old one.
     */
    static String restamp(File packDir, String titleId) {
        if (libraryOf(packDir) != null) return null;
        for (Map.Entry<String, File> e : older(packDir, titleId).entrySet()) {
            ShaderLibs.Header h = ShaderLibs.header(e.getValue());
            if (h == null || !ABI.equals(h.abi)) continue;
            File from = e.getValue().getParentFile(), to = new File(from.getParentFile(), "v-" + FP);
            if (to.exists() || !from.renameTo(to)) return null;
            try (RandomAccessFile raf = new RandomAccessFile(new File(to, LIB), "rw")) {
                byte[] fp = Arrays.copyOf(FP.getBytes(StandardCharsets.US_ASCII), 16);
                raf.seek(40);
                raf.write(fp);
            } catch (IOException failed) {
                to.renameTo(from);
                return null;
            }
            return e.getKey();
        }
        return null;
    }
}
