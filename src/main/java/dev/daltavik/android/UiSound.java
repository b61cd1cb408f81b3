/*
 * Plays short interface sounds through one shared SoundPool. The sound is either a user-picked
 * audio file kept in app files, or two tones synthesized into cached WAV files. init builds the
 * pool lazily and loads both sounds; tick and select check the preference and go through play,
 * which calls init first, so callers need no setup step. pick and clearCustom change the custom
 * file and then call reload, which releases the pool and builds it again. All state is static and
 * shared: loaded is set by load callbacks, and lastTick throttles ticks.
 */
package dev.daltavik.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class UiSound {

    private static SoundPool pool;
    private static int tick, select;
    private static boolean loaded;
    private static long lastTick;

    private UiSound() {}

    /** Removes the custom sound (falling back to the synthesized tones) and reloads. */
    public static void clearCustom(Context ctx) {
        custom(ctx).delete();
        reload(ctx);
    }

    /** The user-picked audio file ({@code filesDir/ui_sound}), if one is set. */
    public static File custom(Context ctx) {
        return new File(ctx.getFilesDir(), "ui_sound");
    }

    public static synchronized void init(Context ctx) {
        if (pool != null) return;
        pool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Any load-complete callback sets loaded; play checks only this flag and a nonzero id
        // before playing.
        pool.setOnLoadCompleteListener((p, id, status) -> loaded = true);
        try {
            File custom = custom(ctx);
            if (custom.isFile()) {
                // A custom sound plays for both tick and select.
                tick = select = pool.load(custom.getPath(), 1);
            } else {
                // Short procedural tones, enveloped so they don't click.
                tick = pool.load(wav(ctx, "ui_tick.wav", new int[]{1500}, new int[]{28}, 0.35f), 1);
                // Select is two tones back to back, 660 Hz for 55 ms then 990 Hz for 85 ms, at
                // half amplitude; tick is one 1500 Hz tone for 28 ms, which is 617 samples at
                // 22050 Hz.
                select = pool.load(wav(ctx, "ui_select.wav", new int[]{660, 990}, new int[]{55, 85}, 0.5f), 1);
            }
        } catch (IOException e) {
            // The pool stays built even when a tone cannot be written, so init will not retry
            // until reload; play skips an id still at 0.
            Log.w("daltavik", "ui sound: " + e.getMessage());
        }
    }

    /** Sets a custom sound from a picked audio uri, then reloads. False if it could not be read. */
    public static boolean pick(Context ctx, android.net.Uri source) {
        // Copying goes to a staging file first, so a failed or oversized read leaves the current
        // custom sound in place.
        File staging = new File(ctx.getFilesDir(), "ui_sound.tmp");
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(staging)) {
            byte[] buffer = new byte[16384];
            long copied = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                copied += read;
                // The check runs before writing the chunk, so a source of exactly 2,000,000 bytes
                // is accepted and one byte more is rejected.
                if (copied > 2_000_000) { staging.delete(); return false; } // size limit for a custom sound
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            staging.delete();
            return false;
        }
        File target = custom(ctx);
        if (target.exists()) target.delete();
        // The pool is rebuilt only after the staged copy has become the custom file that init
        // loads.
        if (!staging.renameTo(target)) return false;
        reload(ctx);
        return true;
    }

    private static void play(Context ctx, int sfx, float volume) {
        init(ctx);
        // Same volume on both channels, priority 1, no loop, normal rate.
        if (loaded && sfx != 0) pool.play(sfx, volume, volume, 1, 0, 1f);
    }

    /** Reloads sounds after a custom sound is set or cleared. */
    public static synchronized void reload(Context ctx) {
        // Shares the class lock with init, so a release and rebuild cannot interleave with another
        // init.
        if (pool != null) { pool.release(); pool = null; loaded = false; }
        init(ctx);
    }

    public static void select(Context ctx) {
        if (Prefs.uiSounds(ctx)) play(ctx, select, 1f);
    }

    /** Rate-limited so fast scrolling doesn't stack tones. */
    public static void tick(Context ctx) {
        if (!Prefs.uiSounds(ctx)) return;
        long now = SystemClock.uptimeMillis();
        // Inside a 60 ms window later ticks are dropped: calls at 0, 30 and 70 ms play at 0 and 70
        // only.
        if (now - lastTick < 60) return;
        lastTick = now;
        play(ctx, tick, 0.6f);
    }

    /** Writes (once) a mono 16-bit PCM wav built from a list of fading tones; returns its path. */
    private static String wav(Context ctx, String name, int[] hz, int[] ms, float amp) throws IOException {
        File f = new File(ctx.getCacheDir(), name);
        // An existing cache file with this name is returned as is, so changed tone parameters take
        // effect only once the cache is gone.
        if (f.isFile()) return f.getPath();
        final int rate = 22050;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int t = 0; t < hz.length; t++) {
            // Sample count for this tone, e.g. 22050 * 55 / 1000 = 1212.
            int n = rate * ms[t] / 1000;
            for (int i = 0; i < n; i++) {
                // Falls from 1 toward 0 along a square curve over the tone's samples.
                double env = Math.pow(1.0 - (double) i / n, 2); // quick fade-out
                // A short linear fade-in kills the start click.
                double attack = Math.min(1.0, i / 40.0);
                // Attack reaches 1 after 40 samples, about 1.8 ms at 22050 Hz; every factor is at
                // most 1 or amp, so the product fits a short.
                short s = (short) (Math.sin(2 * Math.PI * hz[t] * i / rate) * env * attack * amp * Short.MAX_VALUE);
                // Little-endian sample bytes: low byte first, then high.
                pcm.write(s & 0xff);
                pcm.write(s >> 8 & 0xff);
            }
        }
        byte[] data = pcm.toByteArray();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Bytes per second for mono 16-bit audio, 2 bytes per sample.
            int byteRate = rate * 2;
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // Header fields in order: RIFF size (36 plus data), fmt chunk size 16, format 1 (PCM),
            // 1 channel, sample rate, byte rate, block align 2, 16 bits per sample, then the data
            // chunk size.
            h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(byteRate)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
            out.write(h.array());
            out.write(data);
        }
        return f.getPath();
    }
}
