/*
 * Drains an InputStream into a byte array, either to its end or up to a byte cap.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads stream contents into memory. */
final class Streams {

    private Streams() {}

    public static byte[] readAll(InputStream in) throws IOException {
        // Integer.MAX_VALUE as the cap means reading to the end.
        return readUpTo(in, Integer.MAX_VALUE);
    }

    /** Reads until the end of the stream or until {@code maxBytes} have been read. */
    public static byte[] readUpTo(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int remaining = maxBytes;
        // A cap of zero or less returns an empty array without reading.
        while (remaining > 0) {
            // Each read asks for no more than what remains, so at most maxBytes are kept; a cap of
            // 10000 reads 8192, then at most 1808.
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
