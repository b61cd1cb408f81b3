/*
 * Picks how many threads to use for shader translation by counting the CPU cores whose top clock
 * comes close to the fastest core's. It reads each core's maximum clock from the sysfs cpufreq
 * files.
 */
package dev.daltavik.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Lastverteilung der Shader-Übersetzung über die CPU-Kerne. */
final class CpuCores {

    /** Anteil vom schnellsten Kern, ab dem ein Kern als "groß" gilt. */
    static final double LITTLE = 0.75;

    /** Obergrenze der Worker-Threads. */
    static final int MAX_WORKERS = 4;

    /**
     * Anzahl der Worker-Threads zur Shader-Übersetzung.
     *
     * Die Zahl der Kerne mit mindestens {@link #LITTLE} des höchsten Takts ist die der Threads
     * (1 bis {@link #MAX_WORKERS}). Sind die Taktfrequenzen unbekannt, bleiben 2 Kerne frei.
     */
    public static int shaderWorkers(long[] maxKhz, int cores) {
        long fastest = 0;
        for (long khz : maxKhz) fastest = Math.max(fastest, khz);
        // With no readable clock, two cores are left free. Eight cores give min(4, 6) = 4, and two
        // cores give max(1, 0) = 1.
        if (fastest == 0) return Math.max(1, Math.min(MAX_WORKERS, cores - 2));

        int little = 0;
        // For clocks {3000000, 2400000, 1800000}, the threshold is 2250000, so two cores count and
        // the result is two workers.
        for (long khz : maxKhz) if (khz >= fastest * LITTLE) little++;
        return Math.max(1, Math.min(MAX_WORKERS, little));
    }

    public static int shaderWorkers() {
        int cores = Runtime.getRuntime().availableProcessors();
        return shaderWorkers(maxClocks(new File("/sys/devices/system/cpu"), cores), cores);
    }

    private CpuCores() {}

    /** Maximale Taktfrequenz je Kern (kHz); unlesbare Kerne zählen nicht als "groß". */
    public static long[] maxClocks(File cpuRoot, int cores) {
        long[] khz = new long[cores];
        for (int i = 0; i < cores; i++) {
            try {
                // Any failure sets the entry to 0, such as a missing file or text that is not a
                // number. Such a core stays below every threshold unless all entries are 0.
                String raw = new String(
                        Files.readAllBytes(new File(cpuRoot,
                                "cpu" + i + "/cpufreq/cpuinfo_max_freq").toPath()),
                        StandardCharsets.US_ASCII).trim();
                khz[i] = Long.parseLong(raw);
            } catch (Exception e) {
                khz[i] = 0;
            }
        }
        return khz;
    }
}
