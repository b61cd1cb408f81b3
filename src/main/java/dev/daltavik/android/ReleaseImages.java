/*
 * Loads the pictures that release notes name. load refuses at once any link that is not https or
 * whose host the release's Source does not allow, and otherwise fetches the picture on a worker
 * thread: redirects are followed by hand so every hop is checked against the same hosts, the body
 * is capped, and the bitmap is decoded at a power-of-two sample size that keeps it close to the
 * asked width. The result, or null on any failure, is handed to Done on the main thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Pictures of the release notes, scaled, from the release source's hosts only. */
final class ReleaseImages {

    private static final String TAG = "nxupdate";
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** Largest picture file read. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;

    private ReleaseImages() {}

    /** A decoded picture and its size in pixels. */
    static final class Pic {
        final Bitmap bitmap;
        final int width, height;

        Pic(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    /** Receives the picture on the main thread; null means it did not load. */
    interface Done {
        void done(Pic pic);
    }

    /** Fetches and decodes the picture off the main thread, for a width of {@code width} px. */
    static void load(Activity a, String url, UpdateCheck.Source where, int width, Done done) {
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !where.allows(uri.getHost())) {
            Log.i(TAG, "release notes picture refused: " + url);
            UI.post(new GpuGl$$ExternalSyntheticLambda0(done, 11, null));
            return;
        }
        new Thread(new DriverFetch$$ExternalSyntheticLambda0(a.getApplicationContext(), url, where,
                width, uri.getHost(), done), "nx-release-picture").start();
    }

    /** The worker: fetch, decode, and post the result. host is the link's host, for the log. */
    static void fetchAndDeliver(Context c, String url, UpdateCheck.Source where,
            int width, String host, Done done) {
        Pic pic = null;
        try {
            pic = decode(fetch(url, where), width);
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "release notes picture from " + host + " not loaded: " + e);
        }
        UI.post(new GpuGl$$ExternalSyntheticLambda0(done, 11, pic));
    }

    /** Main-thread delivery. */
    static void deliverPicture(Done done, Pic pic) {
        done.done(pic);
    }

    /** The picture's bytes; every redirect must stay on https and on an allowed host. */
    private static byte[] fetch(String url, UpdateCheck.Source where) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol()) || !where.allows(u.getHost())) {
                throw new IOException("host refused: " + u.getHost());
            }
            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "BananaNative-release-notes");
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try {
                int code = c.getResponseCode();
                if (code / 100 == 3 && c.getHeaderField("Location") != null) {
                    url = new URL(u, c.getHeaderField("Location")).toString();
                    continue;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                try (InputStream in = c.getInputStream()) {
                    byte[] b = Streams.readUpTo(in, MAX_BYTES + 1);
                    if (b.length > MAX_BYTES) throw new IOException("picture larger than 8 MB");
                    return b;
                }
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /** Decodes at the largest power-of-two reduction that still leaves at least {@code width} px. */
    private static Pic decode(byte[] b, int width) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not a picture");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (width > 0 && bounds.outWidth / (opts.inSampleSize * 2) >= width) opts.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, opts);
        if (bitmap == null) throw new IOException("not a picture");
        return new Pic(bitmap);
    }
}
