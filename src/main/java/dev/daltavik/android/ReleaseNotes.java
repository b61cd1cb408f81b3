/*
 * Turns a Markdown string, capped at MAX characters, into a flat list of Block records (headings,
 * paragraphs, bullet and numbered items, images), each holding plain text plus Span offsets that
 * mark styled ranges of that text. parse first normalizes line endings, strips HTML comments and
 * rewrites <img> tags as Markdown images, then walks the input line by line. It keeps the current
 * block's raw text in a builder until a blank line, rule, heading or list marker calls flush.
 * flush runs inline, which recursively removes emphasis, code and link markup while recording
 * spans, and collects https images that become IMAGE blocks placed after the text block. plain
 * renders the blocks back as indented text.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded Markdown parser producing structural blocks. */
final class ReleaseNotes {
    public enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER, IMAGE }
    public enum Style { BOLD, ITALIC, CODE, LINK }

    /**
     * Offsets are half-open, [start, end), into the owning Block's text; url is set only for LINK
     * spans.
     */
    public static final class Span {
        final Style style;
        final int start;
        final int end;
        final String url;

        public Span(Style style, int start, int end, String url) {
            this.style = style;
            this.start = start;
            this.end = end;
            this.url = url;
        }

        @Override
        public String toString() {
            return style + "[" + start + "," + end + ")" + (url == null ? "" : url);
        }
    }

    /**
     * level is 1 to 6 for HEADING, list depth 0 to 4 for items and 0 otherwise; label holds the
     * number and delimiter, such as "3.", only for NUMBER; url is set only for IMAGE, whose text
     * is the alt text.
     */
    public static final class Block {
        final Kind kind;
        final int level;
        final String label;
        final String text;
        final List<Span> spans;
        final String url;

        public Block(Kind kind, int level, String label, String text, List<Span> spans) {
            this(kind, level, label, text, spans, null);
        }

        public Block(Kind kind, int level, String label, String text, List<Span> spans, String url) {
            this.kind = kind;
            this.level = level;
            this.label = label;
            this.text = text;
            this.spans = spans;
            this.url = url;
        }
    }

    /**
     * Input is truncated to this length before any other step, so a construct can be cut off
     * midway.
     */
    private static final int MAX = 20000;
    /**
     * Matched against the trimmed line, and trailing closing hashes are dropped: "## Fixes ##"
     * gives level 2 and the text "Fixes".
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*");
    private static final Pattern BULLET = Pattern.compile("(\\s*)[-*+]\\s+(.*)");
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d{1,9})([.)])\\s+(.*)");
    private static final Pattern IMG_TAG = Pattern.compile("(?is)<img\\b[^>]*>");
    /**
     * Three or more of the same character, optionally spaced, such as "***" or "- - -"; parse
     * tests this before BULLET, so "- - -" is read as a rule and not as a bullet.
     */
    private static final Pattern RULE = Pattern.compile("\\s*([-*_])(\\s*\\1){2,}\\s*");

    /**
     * The value is taken from the double-quoted, single-quoted or bare form of the first match,
     * and only &amp; and &quot; are decoded; name goes into the regex unescaped, so callers pass
     * plain words.
     */
    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        if (!m.find()) return null;
        String v = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
        return v.trim().replace("&amp;", "&").replace("&quot;", "\"");
    }

    /**
     * Returns the index of the first valid closing delimiter d at or after from, or -1. Escaped
     * characters and whole backtick code spans are skipped, so markers inside code never close; a
     * candidate preceded by whitespace is rejected, a doubled single delimiter is stepped over as
     * a pair, and an underscore followed by a letter or digit is treated as intraword.
     */
    private static int closing(String s, int from, String d) {
        char c = d.charAt(0);
        for (int i = from; i < s.length(); i++) {
            char x = s.charAt(i);
            if (x == '\\') { i++; continue; }
            if (x == '`') {
                int r = run(s, i, '`');
                int e = s.indexOf(s.substring(i, i + r), i + r);
                // With no matching backtick run, the backticks are scanned as ordinary characters.
                if (e > 0) { i = e + r - 1; continue; }
            }
            if (!s.startsWith(d, i) || Character.isWhitespace(s.charAt(i - 1))) continue;
            int j = i + d.length();
            if (d.length() == 1 && j < s.length() && s.charAt(j) == c) { i = j; continue; }
            if (c == '_' && j < s.length() && Character.isLetterOrDigit(s.charAt(j))) continue;
            return i;
        }
        return -1;
    }

    /**
     * Tabs count as four spaces and every two spaces add a level, capped at 4: four leading spaces
     * give depth 2.
     */
    private static int depth(String whitespace) {
        return Math.min(4, whitespace.replace("\t", "    ").length() / 2);
    }

    /**
     * Does nothing when no block is pending. Empty headings and paragraphs are dropped, but an
     * empty list item is kept so its marker still shows, unless the item held only images.
     */
    private static void flush(List<Block> out, Kind kind, int level, String label, StringBuilder raw) {
        if (kind == null || raw == null) return;
        StringBuilder text = new StringBuilder();
        ArrayList<Span> spans = new ArrayList<>();
        ArrayList<String[]> images = new ArrayList<>();
        inline(raw.toString().trim(), text, spans, images);
        String value = text.toString().trim();
        int lead = 0;
        while (lead < text.length() && text.charAt(lead) <= ' ') lead++;
        ArrayList<Span> shifted = new ArrayList<>();
        for (Span sp : spans) {
            shifted.add(new Span(sp.style, Math.max(0, Math.min(value.length(), sp.start - lead)),
                    Math.max(0, Math.min(value.length(), sp.end - lead)), sp.url));
        }
        boolean requiredItem = (kind == Kind.BULLET || kind == Kind.NUMBER);
        if (!value.isEmpty() || (requiredItem && images.isEmpty())) {
            out.add(new Block(kind, level, label, value, shifted));
        }
        for (String[] src : images) {
            out.add(new Block(Kind.IMAGE, 0, null, src[1], new ArrayList<Span>(), src[0]));
        }
    }

    /**
     * s[i] must be '['; finds the matching ']' while tracking nesting and escapes, and requires
     * '(' right after it. Returns {index of ']', url start, url end, index after ')'}; the URL
     * ends at a ' "' title before the first ')'. For [a](u "t") the result is {2, 4, 5, 10}.
     */
    private static int[] link(String s, int i) {
        int depth = 0;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') { j++; continue; }
            if (c == '[') depth++;
            else if (c == ']' && --depth == 0) {
                if (j + 1 >= s.length() || s.charAt(j + 1) != '(') return null;
                int close = s.indexOf(')', j + 2);
                if (close < 0) return null;
                int sep = s.indexOf(" \"", j + 2);
                int urlEnd = sep > 0 && sep < close ? sep : close;
                return new int[] {j, j + 2, urlEnd, close + 1};
            }
        }
        return null;
    }

    public static void inline(String s, StringBuilder text, List<Span> spans) {
        inline(s, text, spans, new ArrayList<String[]>());
    }

    /**
     * Span offsets are taken from text's current length, so recursive calls share one buffer and
     * nested spans line up. The checks run in a fixed order: escapes, code, images, links, then
     * bold before italic, so "**" is never read as two italic markers.
     */
    private static void inline(String s, StringBuilder text, List<Span> spans, List<String[]> images) {
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            // Only the listed punctuation can be escaped; any other backslash is kept as a literal
            // character.
            if (c == '\\' && i + 1 < s.length() && "\\`*_[]()#+-.!<>".indexOf(s.charAt(i + 1)) >= 0) {
                text.append(s.charAt(i + 1)); i += 2; continue;
            }
            if (c == '`') {
                int n = run(s, i, '`');
                // The closing run must have the same length; code content is copied literally,
                // without recursion.
                int end = s.indexOf(s.substring(i, i + n), i + n);
                if (end > 0) {
                    int start = text.length();
                    text.append(s, i + n, end);
                    spans.add(new Span(Style.CODE, start, text.length(), null));
                    i = end + n; continue;
                }
                text.append(s, i, i + n); i += n; continue;
            }
            if (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '[') {
                int[] l = link(s, i + 1);
                if (l != null) {
                    String source = s.substring(l[1], l[2]).trim();
                    if (source.startsWith("<") && source.endsWith(">") && source.length() > 2) source = source.substring(1, source.length() - 1);
                    // Only https sources become images, with alt text flattened through a
                    // throwaway inline pass; any other image, along with its alt text, is dropped
                    // from the output.
                    if (source.startsWith("https://") && source.length() > "https://".length()) {
                        StringBuilder alt = new StringBuilder();
                        inline(s.substring(i + 2, l[0]), alt, new ArrayList<Span>(), new ArrayList<String[]>());
                        images.add(new String[] {source, alt.toString().trim()});
                    }
                    i = l[3]; continue;
                }
            }
            if (c == '[') {
                int[] l = link(s, i);
                if (l != null) {
                    int start = text.length();
                    // Link text is parsed recursively so emphasis inside a link is kept; the URL
                    // is stored as written.
                    inline(s.substring(i + 1, l[0]), text, spans, images);
                    spans.add(new Span(Style.LINK, start, text.length(), s.substring(l[1], l[2]).trim()));
                    i = l[3]; continue;
                }
            }
            if ((c == '*' || c == '_') && i + 1 < s.length() && s.charAt(i + 1) == c && opens(s, i, 2)) {
                String d = "" + c + c;
                int end = closing(s, i + 2, d);
                // Requiring end > i + 2 rejects an empty pair such as "****", which then falls
                // through to the italic and literal cases.
                if (end > i + 2) {
                    int start = text.length();
                    String content = s.substring(i + 2, end);
                    inline(content, text, spans, images);
                    spans.add(new Span(Style.BOLD, start, text.length(), null));
                    i = end + 2; continue;
                }
            }
            if ((c == '*' || c == '_') && opens(s, i, 1)) {
                String d = String.valueOf(c);
                int end = closing(s, i + 1, d);
                if (end > i + 1) {
                    int start = text.length();
                    inline(s.substring(i + 1, end), text, spans, images);
                    spans.add(new Span(Style.ITALIC, start, text.length(), null));
                    i = end + 1; continue;
                }
            }
            text.append(c); i++;
        }
    }

    /**
     * Counts leading spaces only; a tab stops the count.
     */
    private static int indent(String s) {
        int n = 0;
        while (n < s.length() && s.charAt(n) == ' ') n++;
        return n;
    }

    /**
     * Each <img> becomes ![alt](src), and tags without src are removed. Brackets and newlines in
     * alt become spaces, and ')' and spaces in src are percent-encoded so link finds the right
     * closing parenthesis; quoteReplacement keeps '$' and '\' literal.
     */
    private static String htmlImages(String source) {
        Matcher m = IMG_TAG.matcher(source);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            String src = attr(tag, "src");
            String label = attr(tag, "alt");
            String markdown = src == null ? "" : "![" + (label == null ? "" : label.replaceAll("[\\[\\]\n]", " "))
                    + "](" + src.replace(")", "%29").replace(" ", "%20") + ")";
            m.appendReplacement(sb, Matcher.quoteReplacement(markdown));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A delimiter of n characters at i opens only if followed by a non-space; an underscore
     * preceded by a letter or digit never opens, so snake_case stays literal.
     */
    private static boolean opens(String s, int i, int n) {
        int j = i + n;
        if (j >= s.length() || Character.isWhitespace(s.charAt(j))) return false;
        return s.charAt(i) != '_' || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1));
    }

    public static List<Block> parse(String markdown) {
        ArrayList<Block> blocks = new ArrayList<>();
        if (markdown == null) return blocks;
        if (markdown.length() > MAX) markdown = markdown.substring(0, MAX);
        // CRLF is replaced before lone CR so no empty lines appear; an unterminated HTML comment
        // removes the rest of the input.
        markdown = htmlImages(markdown.replace("\r\n", "\n").replace('\r', '\n').replaceAll("(?s)<!--.*?(-->|$)", ""));
        Kind pending = null;
        int pendingLevel = 0;
        String pendingLabel = null;
        StringBuilder raw = null;
        for (String line : markdown.split("\n", -1)) {
            // A blank line or rule ends the pending block; the rule itself produces nothing.
            if (line.trim().isEmpty() || RULE.matcher(line).matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, raw);
                pending = null;
                raw = null;
                continue;
            }
            Matcher heading = HEADING.matcher(line.trim());
            // indent counts only spaces, so a heading indented with tabs is still accepted.
            if (heading.matches() && indent(line) < 4) {
                flush(blocks, pending, pendingLevel, pendingLabel, raw);
                // A heading is flushed at once and never continues onto the next line.
                flush(blocks, Kind.HEADING, heading.group(1).length(), null, new StringBuilder(heading.group(2)));
                pending = null;
                raw = null;
                continue;
            }

            Matcher bullet = BULLET.matcher(line);
            if (bullet.matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, raw);
                pending = Kind.BULLET;
                pendingLevel = depth(bullet.group(1));
                pendingLabel = null;
                raw = new StringBuilder(bullet.group(2));
                continue;
            }

            Matcher number = NUMBER.matcher(line);
            if (number.matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, raw);
                pending = Kind.NUMBER;
                pendingLevel = depth(number.group(1));
                pendingLabel = number.group(2) + number.group(3);
                raw = new StringBuilder(number.group(4));
                continue;
            }

            // A plain line continues any pending block, including a list item, joined by a single
            // space; otherwise it starts a paragraph.
            if (raw != null) {
                raw.append(' ').append(line.trim());
            } else {
                pending = Kind.PARAGRAPH;
                pendingLevel = 0;
                pendingLabel = null;
                raw = new StringBuilder(line.trim());
            }
        }
        flush(blocks, pending, pendingLevel, pendingLabel, raw);
        return blocks;
    }

    /**
     * Blocks are joined with newlines and span styles are dropped; a NUMBER block at level 1 with
     * label "2." and text "x" renders as "  2. x".
     */
    public static String plain(List<Block> blocks) {
        StringBuilder sb = new StringBuilder();
        for (Block block : blocks) {
            if (sb.length() > 0) sb.append('\n');
            if (block.kind == Kind.IMAGE) {
                sb.append("[image: ").append(block.text).append(']');
                continue;
            }
            if (block.kind == Kind.BULLET || block.kind == Kind.NUMBER) sb.append("  ".repeat(block.level))
                    .append(block.kind == Kind.BULLET ? "• " : block.label + " ");
            sb.append(block.text);
        }
        return sb.toString();
    }

    /**
     * Returns how many consecutive c start at i, or 0 when s[i] is not c.
     */
    private static int run(String s, int i, char c) {
        int n = i;
        while (n < s.length() && s.charAt(n) == c) n++;
        return n - i;
    }

    /**
     * Only static methods are offered, so instances are never created.
     */
    private ReleaseNotes() {
    }
}
