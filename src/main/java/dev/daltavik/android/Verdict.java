/*
 * Stores and reads back yes/no verdicts tied to an id through caller-supplied put and get
 * callbacks, so the class holds no storage of its own. keep() writes format(id, ok), and read()
 * fetches a record and hands it to parse(), which accepts only the exact id followed by ":1" or
 * ":0". Both keep() and read() turn a RuntimeException from the callback into false or null.
 * stamp() independently builds a hex SHA-256 digest of two strings.
 */
package dev.daltavik.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;
import java.util.function.Function;

// A stored yes/no verdict: the value it applies to, followed by ":1" or ":0".
// Anything that does not read back as exactly that is treated as no verdict.
final class Verdict {

    static private final String FLAG_ONE = ":1";
    static private final String FLAG_ZERO = ":0";

    private Verdict() {}

    /** The record format: the id, then ":1" or ":0". */
    static public String format(final String id, final boolean ok)
        { return id + (ok ? FLAG_ONE : FLAG_ZERO); }

    /** Write a verdict for [id] under [key]; false when there is no verdict or
     *  the write fails. */
    static public boolean keep(final BiConsumer<String, String> put, final String key,
            final String id, final Boolean ok) {
        // A null verdict means there is nothing to keep, so put is never called.
        if (ok == null)
            return false;

        try {
            put.accept(key, format(id, ok));
            return true;
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /** The verdict a record holds for [id], or null when it holds none. */
    static public Boolean parse(final String record, final String id) {
        // The exact length check rejects longer ids that share the prefix. For id "abc", the
        // record "abc:1" gives TRUE, while "abcd:1" (length 6, not 5) and "abc:10" give null.
        if (record != null && id != null && record.length() == id.length() + 2 && record.startsWith(id)) {
            final String flag = record.substring(id.length());
            if (flag.equals(FLAG_ONE))
                return Boolean.TRUE;
            if (flag.equals(FLAG_ZERO))
                return Boolean.FALSE;
        }
        return null;
    }

    /** Read the record under [key] and parse it for [id]; null when the read
     *  fails. */
    static public Boolean read(final Function<String, String> get, final String key, final String id) {
        try {
            // A get that returns null falls through parse() to null.
            return parse(get.apply(key), id);
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** Lowercase hex SHA-256 of the two values joined by a NUL. */
    static public String stamp(final String first, final String second) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((first + "\0" + second).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();

            for (final byte b : digest)
                sb.append(String.format("%02x", b & 0xFF));

            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
