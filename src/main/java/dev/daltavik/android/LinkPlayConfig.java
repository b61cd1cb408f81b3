/*
 * Validates and normalizes the settings for joining or hosting a linked game and turns them into
 * launch environment strings. Host entries go through parseAddress, which yields a normalized
 * endpoint plus the IPv4 value as an unsigned number; addressError classifies that value, and
 * valid combines it with the room check. env and hostEnv read valid and room to emit either a
 * join/host configuration or the same three-variable "off" list. Room codes are 16 symbols of B32,
 * produced by newRoom and canonicalized by room.
 */
package dev.daltavik.android;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

final class LinkPlayConfig {
    /**
     * 32 symbols without I, L, O or U, so room and newRoom can use any character's index as a
     * 5-bit value.
     */
    private static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    static final int PORT = 47600;

    private LinkPlayConfig() {
    }

    /**
     * The connect address a client needs for a host entry: normalized "ip:port" or
     * "localhost:port", with the default port filled in when none is given.
     * Null when the entry is invalid.
     */
    public static String address(String host) {
        Address parsed = parseAddress(host);
        return parsed == null ? null : parsed.endpoint;
    }

    /**
     * Validates a connect-address entry. Returns a user-facing reason it is invalid,
     * or null when it is acceptable: an IPv4 host (optionally with a port).
     * Unspecified, broadcast, multicast and 0.x addresses are rejected, and without
     * internet mode only loopback, private and link-local addresses are accepted.
     */
    public static String addressError(String host, boolean internet) {
        Address parsed = parseAddress(host);
        if (parsed == null) {
            return "Enter an IPv4 address, optionally followed by :port (1-65535).";
        }
        // The address is held unsigned in a long, so the shifts below compare prefixes without
        // sign trouble; localhost arrives here as 0x7F000001.
        long ip = parsed.ip;
        if (ip == 0 || ip == 0xFFFFFFFFL
                || (ip >>> 28) == 0xE
                || (ip >>> 24) == 0) {
            return "Enter a host address, not an unspecified, broadcast or multicast address.";
        }
        long first = ip >>> 24;
        boolean local = first == 127 || first == 10 || (ip >>> 20) == 0xAC1
                || (ip >>> 16) == 0xC0A8 || (ip >>> 16) == 0xA9FE;
        if (internet || local) {
            return null;
        }
        return "Turn on Internet / Tailscale and enter the host's room code for this address.";
    }

    /**
     * Strict numeric parse: ASCII digits only, value in [0, max]; -1 otherwise.
     */
    private static int decimal(String text, int max) {
        if (text.isEmpty()) {
            return -1;
        }
        // The range is checked after every digit, so the value never grows past max and cannot
        // overflow; leading zeros are accepted, so "007" gives 7.
        int value = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
            if (value > max) {
                return -1;
            }
        }
        return value;
    }

    private static Address parseAddress(String entry) {
        if (entry == null) {
            return null;
        }
        String input = entry.trim();
        int colon = input.indexOf(':');
        String host = colon < 0 ? input : input.substring(0, colon);
        int port = colon < 0 ? PORT : decimal(input.substring(colon + 1), 65535);
        // decimal returns 0 for "0" and -1 on failure; this one test refuses both.
        if (port <= 0) {
            return null;
        }
        // The match is exact and case-sensitive after trimming, so "LOCALHOST" goes on to octet
        // parsing and fails there.
        if ("localhost".equals(host)) {
            return new Address("localhost:" + port, 0x7F000001L);
        }
        // The -1 limit keeps trailing empty strings, so "1.2.3." splits into four parts and is
        // rejected when the empty last part fails decimal.
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4) {
            return null;
        }
        long ip = 0;
        StringBuilder normalized = new StringBuilder();
        for (int j = 0; j < octets.length; j++) {
            // The length cap allows at most three characters per octet, so "010" is read as 10 but
            // "0010" is refused.
            if (octets[j].length() > 3) {
                return null;
            }
            int octet = decimal(octets[j], 255);
            if (octet < 0) {
                return null;
            }
            ip = (ip << 8) | octet;
            if (j != 0) {
                normalized.append('.');
            }
            normalized.append(octet);
        }
        return new Address(normalized + ":" + port, ip);
    }

    public static final class Address {
        final String endpoint;
        final long ip;

        public Address(String endpoint, long ip) {
            this.endpoint = endpoint;
            this.ip = ip;
        }
    }

    /**
     * Normalizes a room code the way client and host must agree: case- and
     * separator-insensitive Crockford base32, ambiguous glyphs folded
     * (O->0, I/L->1). Null unless the result is exactly 16 valid symbols.
     */
    public static String room(String code) {
        if (code == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Dashes and spaces are skipped anywhere, so "abcd efgh-..." and grouped codes both
            // normalize to the same 16 symbols.
            if (c == '-' || c == ' ') {
                continue;
            }
            if (c >= 'a' && c <= 'z') {
                // Only ASCII lowercase is shifted to uppercase; any other non-alphabet character
                // fails the check below.
                c = (char) (c - 32);
            }
            if (c == 'O') {
                c = '0';
            } else if (c == 'I' || c == 'L') {
                c = '1';
            }
            // Testing the length before appending refuses a 17th symbol right away; a U, even
            // after folding, is not in B32 and also yields null.
            if (B32.indexOf(c) < 0 || out.length() == 16) {
                return null;
            }
            out.append(c);
        }
        return out.length() == 16 ? out.toString() : null;
    }

    /** The room code grouped for display (4-4-4-4); invalid input passes through. */
    public static String group(String code) {
        String r = room(code);
        // When the code is invalid it is returned unchanged, including null.
        return r == null
                ? code
                : r.substring(0, 4) + "-" + r.substring(4, 8) + "-" + r.substring(8, 12) + "-" + r.substring(12);
    }

    /**
     * The launch environment for joining a host; co-op is off when the fields are
     * not valid.
     */
    public static List<String> env(boolean join, String host, boolean internet, String room) {
        if (!join || !valid(host, internet, room)) {
            // All three variables are always listed, so the "off" state explicitly clears any
            // earlier internet or room setting.
            return Arrays.asList("DM_COOP=off", "DM_COOP_INTERNET=0", "DM_COOP_ROOM=");
        }
        // valid has already passed, so address(host) below is non-null; the room is sent only in
        // internet mode and local joins publish an empty one.
        String normalized = room(room);
        return Arrays.asList("DM_COOP=join:" + address(host),
                "DM_COOP_INTERNET=" + (internet ? "1" : "0"),
                "DM_COOP_ROOM=" + (internet ? normalized : ""));
    }

    /**
     * The launch environment for hosting. Internet hosting needs a valid code;
     * local hosting publishes no room.
     */
    public static List<String> hostEnv(boolean internet, String room) {
        // In local mode the room text is ignored entirely, even if it is invalid.
        if (internet && room(room) == null) {
            return Arrays.asList("DM_COOP=off", "DM_COOP_INTERNET=0", "DM_COOP_ROOM=");
        }
        return Arrays.asList("DM_COOP=host:" + PORT,
                "DM_COOP_INTERNET=" + (internet ? "1" : "0"),
                "DM_COOP_ROOM=" + (internet ? room(room) : ""));
    }

    /** Fresh room code: 16 Crockford base32 glyphs drawn from the given source. */
    public static String newRoom(Random random) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // nextInt(32) covers exactly the alphabet, so every result passes room() unchanged.
            out.append(B32.charAt(random.nextInt(32)));
        }
        return out.toString();
    }

    /** True when the field set can actually start a game. */
    public static boolean valid(String host, boolean internet, String room) {
        // A room code is required only when internet is on; local play needs just an acceptable
        // address.
        return addressError(host, internet) == null && (!internet || room(room) != null);
    }
}
