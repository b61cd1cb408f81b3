/*
 * Reads a game's control.nacp from a directory into a Control holding title, publisher, version
 * and an icon, choosing the language from a locale tag. read maps the tag to a LANGUAGES index
 * with language. It then gets the title block from titles, picks a 0x300-byte entry with entry and
 * pulls NUL-ended UTF-8 fields out with text. icon uses the same index to choose an icon file
 * beside the nacp. A missing file or a read error makes read return null.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/** Reads a game's control.nacp: title, publisher, version and icon. */
final class Nacp {
    private Nacp() {}

    /** The icon for the language, else the American English one, else the first icon_*.dat
     *  in name order; null when there is none. */
    public static byte[] icon(File dir, int uiLanguage) throws IOException {
        // uiLanguage indexes LANGUAGES directly, so it must be 0 to 15. For example, 2 tries
        // icon_Japanese.dat, then icon_AmericanEnglish.dat.
        String[] keys = {LANGUAGES[uiLanguage][1], LANGUAGES[0][1]};
        for (String k : keys) {
            File f = new File(dir, "icon_" + k + ".dat");
            if (f.isFile()) return Files.readAllBytes(f.toPath());
        }
        // listFiles gives null when dir cannot be listed, which counts as no icon.
        File[] any = dir.listFiles((d, n) -> n.startsWith("icon_") && n.endsWith(".dat"));
        if (any == null || any.length == 0) return null;
        java.util.Arrays.sort(any);
        return Files.readAllBytes(any[0].toPath());
    }

    /** The game's own records: name, publisher, version and the icon in the picked language. */
    public static final class Control {
        final String title, publisher, version;
        final byte[] icon;

        public Control(String title, String publisher, String version, byte[] icon) {
            this.title = title;
            this.publisher = publisher;
            this.version = version;
            this.icon = icon;
        }
    }

    /** NACP language slots in order: locale tag and icon name. */
    static final String[][] LANGUAGES = {
            {"en-US", "AmericanEnglish"}, {"en-GB", "BritishEnglish"}, {"ja", "Japanese"},
            {"fr", "French"}, {"de", "German"}, {"es-419", "LatinAmericanSpanish"},
            {"es", "Spanish"}, {"it", "Italian"}, {"nl", "Dutch"},
            {"fr-CA", "CanadianFrench"}, {"pt", "Portuguese"}, {"ru", "Russian"},
            {"ko", "Korean"}, {"zh-Hant", "TraditionalChinese"}, {"zh-Hans", "SimplifiedChinese"},
            {"pt-BR", "BrazilianPortuguese"}};

    /** The phone's default locale as a language tag. */
    public static String phoneLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /** The nearest shipped language for a tag: exact list match, then Chinese by script or
     *  region from the full tag, then the same primary language, else American English. */
    public static int language(String tag) {
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i][0].equalsIgnoreCase(tag)) return i;
        String primary = tag.split("-", 2)[0];
        // Chinese tags not in the list go by script or region: zh-TW and zh-Hant-HK give 13, and
        // zh-CN gives 14.
        if (primary.equals("zh"))
            return tag.contains("Hant") || tag.endsWith("TW") || tag.endsWith("HK") ? 13 : 14;
        // Only the primary subtag is compared, so es-MX lands on Spanish (6) rather than es-419.
        // en-AU finds no bare en and falls through to 0.
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i][0].equalsIgnoreCase(primary)) return i;
        return 0;
    }

    public static Control read(File dir, String uiLanguage) {
        File f = new File(dir, "control.nacp");
        if (!f.isFile()) return null;
        try {
            byte[] nacp = Files.readAllBytes(f.toPath());
            int lang = language(uiLanguage);
            byte[] titles = titles(nacp);
            int e = entry(titles, lang);
            // Entry e starts at e * 0x300, with 0x200 bytes of name followed by 0x100 of
            // publisher; for entry 2 those start at 0x600 and 0x800. The publisher comes from the
            // same entry even when empty.
            String name = e < 0 ? null : text(titles, e * 0x300, 0x200);
            String pub = e < 0 ? null : text(titles, e * 0x300 + 0x200, 0x100);
            // The file must reach 0x3070 for the 0x10 bytes at 0x3060 to exist; a shorter file
            // gives a null version.
            String ver = nacp.length >= 0x3070 ? text(nacp, 0x3060, 0x10) : null;
            return new Control(name, pub, ver, icon(dir, lang));
        } catch (IOException e) {
            // Also reached when the icon read fails, so an unreadable icon loses the whole record.
            return null;
        }
    }

    /** The title entry to read: the language's own, else the first readable one, else -1. */
    static int entry(byte[] titles, int lang) {
        int entry = 0x300;
        // The language's own entry counts only if it lies wholly inside the block and its name
        // reads as text.
        if (lang * entry + entry <= titles.length
                && text(titles, lang * entry, 0x200) != null) return lang;
        for (int i = 0; i * entry + entry <= titles.length; i++)
            if (text(titles, i * entry, 0x200) != null) return i;
        return -1;
    }

    static String text(byte[] b, int off, int max) {
        // Length stops at max, at the array's end or at the first NUL, whichever comes first; an
        // offset past the end gives length 0 and null.
        int len = 0;
        while (len < max && off + len < b.length && b[off + len] != 0) len++;
        if (len == 0) return null;
        // Decoding turns malformed UTF-8 into U+FFFD, which the loop below rejects; trim runs
        // first, so control characters at either end are dropped rather than rejecting the field.
        String s = new String(b, off, len, StandardCharsets.UTF_8).trim();
        // Control characters or replacement characters mean the bytes are not text.
        for (int i = 0; i < s.length(); i++)
            if (Character.isISOControl(s.charAt(i)) || s.charAt(i) == 0xFFFD) return null;
        return s.isEmpty() ? null : s;
    }

    /** The title entries: after a 2-byte little-endian length, raw deflate data that must
     *  inflate to exactly 24576 bytes; otherwise the first 12288 bytes as they are. */
    public static byte[] titles(byte[] b) {
        if (b.length >= 2) {
            int clen = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
            if (clen > 0 && 2 + clen <= b.length) {
                java.util.zip.Inflater inf = new java.util.zip.Inflater(true);
                try {
                    inf.setInput(b, 2, clen);
                    // One byte more than the expected 0x6000, so output that runs longer fills the
                    // extra byte and fails the size check.
                    byte[] out = new byte[0x6001];
                    int total = 0;
                    while (total < out.length) {
                        int n = inf.inflate(out, total, out.length - total);
                        if (n <= 0) break;
                        total += n;
                    }
                    // Only a finished stream of exactly 0x6000 bytes is kept; a truncated or
                    // oversized one falls back to the raw bytes.
                    if (inf.finished() && total == 0x6000) return Arrays.copyOf(out, total);
                } catch (java.util.zip.DataFormatException ignored) {
                    // falls back to the raw bytes
                } finally {
                    inf.end();
                }
            }
        }
        // At most 12288 bytes; a shorter file gives a shorter block, and entry scans only the
        // whole entries it holds.
        return Arrays.copyOf(b, Math.min(b.length, 12288));
    }
}
