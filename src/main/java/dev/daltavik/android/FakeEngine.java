/*
 * Stands in for the packaging scripts: run picks a simulation from the last path component of cwd,
 * appends progress lines to the log at logPath and writes placeholder outputs under folders taken
 * from argv. Every wait goes through work, which polls the stop flag that interrupt sets from
 * another thread. Translate keeps its count in fake.done and resumes from it. The shader build
 * runs translate and then library in one cache folder.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * The simulated build engine.
 *
 * <p>It writes the same kinds of files and prints the same progress lines as the
 * real backends, but quickly. NX_FAKE_FAIL names a script whose simulated run
 * fails, so the red paths can be walked through.
 *
 * <p>Everything it produces is marked as simulated.
 */
final class FakeEngine implements PackEngine {
    /** The shader count used when the game's profile gives none. */
    static final int DKB_SHADERS = 22852;

    /**
     * Volatile because interrupt sets it from another thread. run clears it at the start, so an
     * interrupt sent before run begins has no effect.
     */
    private volatile boolean stop;

    /**
     * The value after the flag, or "." when the flag is absent or is the last argument.
     */
    private static String arg(List<String> args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : ".";
    }

    /**
     * A variable the service handed the engine through setenv, else the process's own. The JVM a
     * test runs on keeps System.getenv as it was at its start, so setenv alone would not reach it.
     */
    private static String env(String name) {
        synchronized (ENV) {
            if (ENV.containsKey(name)) return ENV.get(name);
        }
        return System.getenv(name);
    }

    private static String game() {
        String id = env("DM_GAME");
        return id == null || id.isEmpty() ? Profile.first().titleId : id;
    }

    /**
     * Rebuilds the library folder: 11 progress lines at 600 ms each take about 6.6 s. fake.done
     * lies outside the deleted folder, so a later run resumes translate at the full count and
     * comes straight here.
     */
    private int library(PrintStream out, File lib) throws IOException, InterruptedException {
        File cache = new File(lib, "v-35ab6d63d120");
        Job.deleteTree(cache);
        cache.mkdirs();
        for (int i = 0; i <= 10; i++) {
            out.println("progress " + i + " 10 library");
            work(600);
        }
        write(new File(cache, "dmsh_vk.lib"), "");
        write(new File(cache, "inputs.tsv"), "game\t" + game() + "\n");
        return 0;
    }

    /**
     * Assembles the package: the shader library, the patched modules and the manifest. A null
     * cache (no --shader-cache) is a code-only pack: no library, and no shaders line.
     */
    private int pack(PrintStream out, File out2, File cache)
            throws IOException, InterruptedException {
        out.println("progress 0 1 pack");
        work(1500);
        if (cache != null) {
            File dest = new File(out2, "shaders/v-35ab6d63d120/dmsh_vk.lib");
            dest.getParentFile().mkdirs();
            File src = new File(cache, "v-35ab6d63d120/dmsh_vk.lib");
            // The library must come from a finished vk_android_build.py run on the same cache.
            // Otherwise nothing is copied and the step returns 1.
            if (!src.isFile()) {
                out.println("[RED] no library in " + cache);
                return 1;
            }
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Fills in missing patched binaries and keys, so pack works without a prior --code-only
        // run. Files already there are kept.
        for (String m : new String[] {"main", "sdk"}) {
            File bin = new File(out2, m + ".patched.bin");
            if (!bin.isFile()) write(bin, "");
            File key = new File(out2, m + ".android.key");
            if (!key.isFile()) write(key, "simulated\n");
        }
        // romfs is base when NX_PACK_VERSION is "0"; otherwise, for example, version 3 gives
        // updates/3/romfs.
        write(new File(out2, "pack.tsv"),
                "format\t1\ntarget\tandroid\ntitle_id\t" + game() + "\nname\t"
                        + (Profile.of(game()) != null
                                ? Profile.of(game()).name : game())
                        + " (simulated)\nversion\t" + env("NX_PACK_VERSION")
                        + "\nmodules\tmain sdk\nromfs\t"
                        + ("0".equals(env("NX_PACK_VERSION")) ? "base"
                                : "updates/" + env("NX_PACK_VERSION"))
                        + "/romfs\n" + (cache != null ? "shaders\tshaders/v-35ab6d63d120/dmsh_vk.lib\n" : "")
                        + "simulated\t1\n");
        out.println("progress 1 1 pack");
        return 0;
    }

    /**
     * Patches main and then sdk, waiting 4 s for each. The failure check comes after the first
     * wait and before any write, so a failing run writes no patched files.
     */
    private int rewrite(PrintStream out, File out2, boolean fail)
            throws IOException, InterruptedException {
        out2.mkdirs();
        for (int i = 0; i < 2; i++) {
            out.println("progress " + i + " 2 rewrite " + (i == 0 ? "main" : "sdk"));
            work(4000);
            if (fail) {
                out.println("[RED] simulated failure (NX_FAKE_FAIL)");
                return 1;
            }
            write(new File(out2, (i == 0 ? "main" : "sdk") + ".patched.bin"), "");
            write(new File(out2, (i == 0 ? "main" : "sdk") + ".android.key"),
                    "simulated\n");
            out.println("rewrote " + (i == 0 ? "main" : "sdk") + " (simulated)");
        }
        out.println("progress 2 2 rewrite");
        return 0;
    }

    /**
     * Prints 80 lines at 150 ms each, about 12 s in all. A failure needs i above 79000, so it
     * strikes right after progress: 80000/158000. The four tables are written only on success.
     */
    private int split(PrintStream out, File cache, boolean fail)
            throws IOException, InterruptedException {
        cache.mkdirs();
        int total = 158000;
        for (int i = 0; i <= total; i += 2000) {
            out.println("progress: " + i + "/" + total);
            if (fail && i > total / 2) {
                out.println("[RED] simulated failure (NX_FAKE_FAIL)");
                return 1;
            }
            work(150);
        }
        new File(cache, "pkg").mkdirs();
        for (String f : new String[] {
                "shader_map.tsv", "shader_facts.tsv", "shader_pairs.tsv", "pso_pairs.tsv" }) {
            write(new File(cache, f), "# simulated\n");
        }
        return 0;
    }

    private int translate(PrintStream out, File cache, boolean fail)
            throws IOException, InterruptedException {
        cache.mkdirs();
        // The shader count from the game's Profile, when it has one.
        int total = Profile.of(game()) != null && Profile.of(game()).shaderTotal > 0
                ? Profile.of(game()).shaderTotal : 22852;
        File done = new File(cache, "fake.done");
        int have = 0;
        // A missing or unreadable checkpoint counts as zero.
        try {
            have = Integer.parseInt(new String(Files.readAllBytes(done.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException ignored) {
        }
        if (have > 0) out.println("resuming: " + have + " of " + total + " shaders have results");
        // Simulated throughput, in shaders a second.
        int rate = 250;
        try {
            // When the variable is unset, parseInt throws NumberFormatException and 250 is kept.
            // The floor of 1 keeps the batch delay from dividing by zero.
            rate = Math.max(1, Integer.parseInt(env("NX_FAKE_RATE")));
        } catch (NumberFormatException ignored) {
        }
        int jobs = 1;
        try {
            jobs = Integer.parseInt(env("NX_PACK_JOBS"));
        } catch (NumberFormatException ignored) {
        }
        out.println("translating " + (total - have) + " shaders with " + jobs
                        + " workers (simulated, " + rate + " a second)");
        long lastProgress = 0;
        while (have < total) {
            try {
                // At 250 a second, each batch of 25 waits 1000*25/250 = 100 ms, so 22852 shaders
                // take about 91 s.
                int batch = Math.min(25, total - have);
                work(Math.max(1, 1000L * batch / rate));
                have += batch;
                // Checked before the checkpoint is written. With 22852 shaders the failure comes
                // at 11450 while fake.done holds 11400, so a rerun resumes there and fails on its
                // next batch.
                if (fail && have > total / 2) {
                    out.println("[RED] simulated failure (NX_FAKE_FAIL)");
                    return 1;
                }
                // Checkpoints fall at multiples of 100 and at the end, for example 22800 and then
                // 22852, so a resume repeats at most 75 shaders.
                if (have % 100 == 0 || have == total) {
                    write(done, String.valueOf(have));
                }
                long now = System.nanoTime();
                if (now - lastProgress > 250_000_000L || have == total) {
                    out.println("progress " + have + " " + total + " translate");
                    lastProgress = now;
                }
            } catch (InterruptedException cancelled) {
                // The checkpoint remains for the next run, and run turns the rethrown exception
                // into 130.
                out.println("stopped after " + have + " shaders");
                throw cancelled;
            }
        }
        return 0;
    }

    /**
     * Sleeps in slices of 1 to 50 ms and checks stop between them, so an interrupt takes effect
     * within about 50 ms. The last check catches a stop that arrives during the final slice.
     */
    private void work(long millis) throws InterruptedException {
        long until = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < until) {
            if (stop) throw new InterruptedException();
            Thread.sleep(Math.min(50, Math.max(1, (until - System.nanoTime()) / 1_000_000)));
        }
        if (stop) throw new InterruptedException();
    }

    private static void write(File f, String text) throws IOException {
        // Atomic: a kill must not leave a half-written file.
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override public boolean simulated() { return true; }

    @Override public void interrupt() { stop = true; }

    @Override public int run(String cwd, String[] argv, String logPath) {
        stop = false;
        List<String> args = Arrays.asList(argv);
        // Appends to the log and flushes on each println, so the log grows as the run goes. If the
        // log cannot be opened, the outer catch returns 1 with nothing logged.
        try (PrintStream out = new PrintStream(new FileOutputStream(logPath, true), true, "UTF-8")) {
            out.println("[fake] " + cwd + " " + String.join(" ", argv));
            String name = new File(cwd).getName();
            // For example, NX_FAKE_FAIL=shader_split.py makes only the split step fail.
            boolean fail = name.equals(env("NX_FAKE_FAIL"));
            try {
                if (name.equals("pack_android.py") && args.contains("--code-only")) {
                    return rewrite(out, new File(arg(args, "--out")), fail);
                } else if (name.equals("pack_android.py")) {
                    if (fail) {
                        out.println("[RED] simulated failure (NX_FAKE_FAIL)");
                        return 1;
                    }
                    return pack(out, new File(arg(args, "--out")),
                            args.contains("--shader-cache") ? new File(arg(args, "--shader-cache")) : null);
                } else if (name.equals("shader_split.py")) {
                    return split(out, new File(argv[2]).getParentFile(), fail);
                } else if (name.equals("vk_android_build.py")) {
                    // library runs only when translate returned 0, and it uses the same folder.
                    int done = translate(out, new File(argv[3]), fail);
                    return done == 0 ? library(out, new File(argv[3])) : done;
                } else {
                    out.println("[RED] fake engine: no simulation for " + cwd);
                    return 2;
                }
            } catch (InterruptedException e) {
                return 130;
            } catch (IOException e) {
                out.println("[RED] " + e);
                return 1;
            }
        } catch (IOException e) {
            return 1;
        }
    }
}
