/*
 * Normalizes and compares Android paths without touching the file system. normal folds duplicate
 * slashes, single-dot segments and known aliases of the primary volume onto /storage/emulated/0,
 * and same and card compare paths through it. volumePath anchors user text under a volume root.
 * fileUri, decode, titleId and embeddedPath pull a local path or Title ID out of a URI, a setting
 * or a document ID.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Pure path decisions for the Android front-end.
 *
 * <p>Every rule here takes a path or text and touches no Android framework
 * type or file, so a test can replay it on the workstation.
 */
final class Frontend {
    private Frontend() {}

    private static final String PRIMARY = "/storage/emulated/0";
    private static final String[] ALIASES = {
            "/sdcard", "/mnt/sdcard", "/storage/self/primary",
            "/mnt/user/0/primary", "/storage/emulated/legacy",
    };

    /** Lexical path cleanup without a filesystem probe. */
    public static String normal(String path) {
        if (path == null || path.isEmpty()) return path;
        // For example, /sdcard//Games/ becomes /sdcard/Games and then /storage/emulated/0/Games.
        String out = path.replaceAll("/+", "/").replaceAll("/(\\./)+", "/");
        if (out.endsWith("/.")) out = out.substring(0, out.length() - 2);
        if (out.length() > 1 && out.endsWith("/")) out = out.substring(0, out.length() - 1);
        for (String alias : ALIASES) {
            // The alias must be followed by a slash or end the path, so /sdcardx is not taken for
            // /sdcard.
            if (out.equals(alias) || out.startsWith(alias + "/")) {
                return PRIMARY + out.substring(alias.length());
            }
        }
        return out;
    }

    /** Android volume aliases spell one file several ways. */
    public static boolean same(String a, String b) {
        return a != null && b != null && normal(a).equals(normal(b));
    }

    /** Places a user path under the volume root, unless it already lies under it. */
    public static String volumePath(String primary, String userPath) {
        // Empty or null input means the volume root itself.
        if (userPath == null || userPath.isEmpty()) return primary;
        String path = "/" + userPath.replaceFirst("^/+", "");
        if (!path.equals(primary) && !path.startsWith(primary + "/")) {
            String normal = normal(path);
            // An absolute path that already names the primary volume under an alias is kept as
            // written, for example /sdcard/Games. A relative path, or one outside that volume, is
            // prefixed; for example, Games with root /storage/emulated/0 gives
            // /storage/emulated/0/Games.
            if (!userPath.startsWith("/") || !normal(primary).equals(PRIMARY)
                    || !(normal.equals(PRIMARY) || normal.startsWith(PRIMARY + "/"))) {
                return primary + path;
            }
        }
        return path;
    }

    /** The index of the card whose path is the same file, or -1. */
    public static int card(List<String> paths, String file) {
        for (int i = 0; i < paths.size(); i++) if (same(paths.get(i), file)) return i;
        return -1;
    }

    /** A path from a file URI, or null for a non-local authority. */
    public static String fileUri(String uri) {
        String prefix = "file:";
        if (uri == null || !uri.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        String rest = uri.substring(prefix.length());
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            if (slash < 0) return null;
            String authority = rest.substring(2, slash);
            if (!authority.isEmpty() && !authority.equalsIgnoreCase("localhost")) return null;
            rest = rest.substring(slash);
        }
        // The query and fragment are cut off before decoding, so an escaped %3F stays in the path.
        int end = indexOfAny(rest, "?#");
        String path = decode(end < 0 ? rest : rest.substring(0, end));
        return path.startsWith("/") ? path : null;
    }

    /** A Title ID given as 16 hex digits, optionally after 0x, in upper case; else null. */
    public static String titleId(String value) {
        if (value == null) return null;
        String hex = value.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        // For example, 0x0123456789abcdef gives 0123456789ABCDEF, while 15 or 17 digits give null.
        return hex.matches("[0-9A-Fa-f]{16}") ? hex.toUpperCase(Locale.ROOT) : null;
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /** Percent-decodes text as UTF-8; malformed escapes stay as they are. */
    public static String decode(String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // i + 2 < length ensures both hex digits exist; a short or non-hex escape such as %zz
            // is copied as text.
            if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0
                    && hex(text.charAt(i + 2)) >= 0) {
                raw.write(hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2)));
                i += 2;
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            // A surrogate pair is encoded as one code point, because each half on its own would be
            // replaced by ? when encoded.
            if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                bytes = text.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                i++;
            }
            raw.write(bytes, 0, bytes.length);
        }
        return new String(raw.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The filesystem path embedded in a document id, or null. */
    public static String embeddedPath(String documentId) {
        if (documentId == null) return null;
        String[] roots = {"/storage/", "/sdcard/", "/mnt/media_rw/"};
        // Roots are tried in this order, and the path starts at the first occurrence of the first
        // root found; for example, x:/storage/emulated/0/a.iso gives /storage/emulated/0/a.iso.
        for (String root : roots) {
            int i = documentId.indexOf(root);
            if (i >= 0) return documentId.substring(i);
        }
        return null;
    }
}
