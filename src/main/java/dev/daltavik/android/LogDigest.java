/*
 * Turns a runtime log into a verdict and a console summary. Text enters through readTail, which
 * reads only the file's last maxBytes from a line start, or through feedText, which splits text
 * into lines and calls feed once per line. feed drops key-like lines, then updates the shared
 * state: stage flags, rule hits, error groups, the first native crash, the first
 * uncaught-exception crash and a 12-line context window. After all lines are fed, verdict picks an
 * exit kind from a save map, an exit cause code and the collected hits, and render turns that
 * state plus the verdict into text. The rule and noise tables are parsed from tab-separated text
 * by rules() and noise() and handed to the constructor.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reader for the runtime log. Lines are fed one by one, then a verdict and a console
// summary are assembled from what was collected.
final class LogDigest {
    // Desktop JVMs get Unicode character classes; Android's Pattern does not take the flag.
    private static final int FLAGS = "The Android Project".equals(System.getProperty("java.vendor")) ? 0 : Pattern.UNICODE_CHARACTER_CLASS;

    /**
     * One ASCII hex digit, shared by the key patterns and the hex-run patterns below.
     */
    private static final String HEX = "[0-9a-fA-F]";
    // "key" + word characters, then 32+ hex digits: a key-shaped line -- never quote these.
    static final Pattern KEY_LINE = Pattern.compile("(?i)key\\w*[\\s=:\"'\\[\\],]*" + HEX + "{32,}", FLAGS);
    // Key value lines named by a key word (title, master, prod, common, aes, kek, rights):
    // '=' or ':' as the last separator, then 32+ hex digits.
    static final Pattern KEY_LINE2 = Pattern.compile("(?i)(?:title|master|prod|common|aes|kek|rights)[\\w ]*[=:]\\s*\"?" + HEX + "{32,}\\b", FLAGS);
    /**
     * Any run of 32 or more hex digits. redact masks these as <hex> whether or not a key word is
     * present.
     */
    private static final Pattern HEX_RUN = Pattern.compile(HEX + "{32,}");
    /**
     * Exactly 32 hex digits anywhere in the line. keyLike uses it as a pre-check before the two
     * key patterns.
     */
    private static final Pattern HEX_LONG = Pattern.compile(HEX + "{32}");

    // --- privacy: paths and the home directory are replaced before a line is quoted ----------
    private static final Pattern[] PATHS = {
        Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/Android/data/[\\w.]+/files", FLAGS), Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/files", FLAGS), Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/cache", FLAGS), Pattern.compile("/data/app/[^\\s/]*/[\\w.]+-[^\\s/]+/", FLAGS), Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/", FLAGS),
        Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}/", FLAGS), Pattern.compile("/(?:Users|home)/[^\\s/]+", FLAGS),
    };
    /**
     * Replacements paired with PATHS by index. The order matters: the app-specific paths are tried
     * before the generic sdcard prefix, so "/sdcard/Android/data/a.b/files/x" becomes "<app
     * files>/x" and not "<sdcard>/Android/data/...".
     */
    private static final String[] PATH_REP = {"<app files>", "<app internal>", "<app cache>", "<apk>/", "<sdcard>/", "<sd card>/", "~"};
    /**
     * Empty when the property is unset; redact then skips the home replacement.
     */
    private static final String HOME = System.getProperty("user.home", "");

    static final String NOISE_ASSET = "digest/log_noise.tsv";
    static final String RULES_ASSET = "digest/log_rules.tsv";

    /**
     * Prefix that Verdict.docUrl joins with a rule's doc field.
     */
    static final String DOCS_BASE = "https://code.example/owner/project/src/branch/android/";

    // Normalisation for error grouping: paths, hex values and numbers collapse, so variants
    // of one message share a group.
    private static final Pattern[] NORM = {
        Pattern.compile("(?:/[\\w.~@+%=,-]+)+/?", FLAGS), Pattern.compile("\\b0x[0-9a-fA-F]+\\b", FLAGS),
        Pattern.compile("\\b(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{6,}\\b", FLAGS), Pattern.compile("\\d+(?:\\.\\d+)?", FLAGS), Pattern.compile("\\s+", FLAGS),
    };
    /**
     * Replacements paired with NORM by index and applied in that order. Paths go first so their
     * digits survive as <path>, and 0x values go before bare hex. For example "open /a/b1 failed
     * 0x1F at 12.5s" becomes "open <path> failed # at #s".
     */
    private static final String[] NORM_REP = {"<path>", "#", "#", "#", " "};

    /**
     * Nine startup markers in progress order. verdict0 takes the highest index seen as the stage
     * reached, so a gap in earlier markers does not matter.
     */
    private static final Pattern[] STAGES = {
        Pattern.compile("^\\[nxlaunch\\] (env |arg |hooks: )", FLAGS), Pattern.compile("^\\[dm\\] build: commit ", FLAGS), Pattern.compile("^\\[dm\\] thread slots: ", FLAGS), Pattern.compile("^\\[dm\\] (stubs=|sdk: NintendoSDK )", FLAGS), Pattern.compile("^\\[dm\\] (>>> nnosInitialize|guest AS )", FLAGS), Pattern.compile("^\\[dm\\] >>> nnMain", FLAGS), Pattern.compile("^\\[dm\\] \\[nvn\\] device API ", FLAGS), Pattern.compile("^\\[dm\\] (\\[nvn\\] (frame \\d+:|frame interval up to|timing up to)|\\[vk\\] fps: |\\[longframe\\] frame )", FLAGS),
        Pattern.compile("^\\[dm\\] \\[mark\\] frame ", FLAGS),
    };

    /**
     * 2 MiB, i.e. 2,097,152 bytes.
     */
    static final long TAIL_BYTES = 2 * 1024 * 1024L;
    /**
     * The same heading text that render writes out literally.
     */
    static final String ADV_TITLE = "Settings changed from the defaults";

    // --- state collected while feeding lines --------------------------------------------------
    String name = "";
    /**
     * Length of the whole file, even when only its tail is fed; render prints it in MB.
     */
    long bytes;
    /**
     * Running line number. readTail presets it to the newline count of the skipped head, so line
     * numbers match the whole file.
     */
    int n;
    /**
     * Lines dropped by keyLike; they still advance the line number.
     */
    int droppedKeys;
    /**
     * Holds at most 12 entries; feed trims the oldest. Key-like lines never enter it.
     */
    final ArrayDeque<Object[]> before = new ArrayDeque<>();  // recent lines: [line, rstripped text]
    // startup progress: which of the STAGES markers appeared (matched only at line starts)
    final boolean[] stage = new boolean[STAGES.length];
    /**
     * Lines containing "graceful exit"; verdict0 only checks whether this is above zero.
     */
    int graceful;
    /**
     * Keyed by normalised text cut to 400 code points. The insertion order is kept, so render
     * lists groups in first-seen order.
     */
    final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
    /**
     * Error lines that would have opened a new group after TRACK_GROUPS groups existed.
     */
    int untracked;
    /**
     * All stub lines, counted even when their group could not be tracked.
     */
    int expectedN;
    /**
     * Stub groups keyed by normalised text cut to 160 code points, mapped to their counts.
     */
    final HashMap<String, Integer> expected = new HashMap<>();
    /**
     * Cap on both groups and expected, which bounds memory on very noisy logs.
     */
    static final int TRACK_GROUPS = 4000;
    /**
     * Every CRASH line is counted, but only the first one is recorded in crash.
     */
    int crashN;
    /**
     * Null until the first "[dm] CRASH sig=" line arrives.
     */
    Crash crash;
    /**
     * Lines still to pass to crashMore. crash() sets it to 80, and it drops to 0 once both bt and
     * stack scan have been captured.
     */
    int crashWait;
    /**
     * Set by the first uncaught-exception line that matches JAVA_CRASH_RX; later such lines are
     * ignored.
     */
    Java java;
    /**
     * Default cap for redact, in code points.
     */
    static final int CUT = 200;
    /**
     * One error group: its count, the first and last line numbers, and the raw text of its first
     * line, which is redacted only in render.
     */
    public static final class Group {
        int count;
        int first;
        int last;
        String example;
    }
    /**
     * Per-rule tally, stored in hits under the rule's index in rules.
     */
    public static final class Hit {
        int count;
        int first;
        int last;
        String example;
    }

    /**
     * The uncaught-exception crash: its line, its thread name and up to 8 redacted trace lines.
     */
    public static final class Java {
        int line;
        String thread;
        final List<String> trace = new ArrayList<>();
    }
    /**
     * Only the first rule that matches a line is counted for that line, so earlier table rows
     * shadow later ones.
     */
    final Map<Integer, Hit> hits = new HashMap<>();
    private static final Pattern ERROR_RX = Pattern.compile("\\[RED\\]|\\bFATAL |CRASH sig=|terminating due to|Abort message|Fatal signal", FLAGS);
    private static final Pattern EXPECTED_RX = Pattern.compile("not yet on (?:Android|Vulkan)", FLAGS);

    // crash section: record the first CRASH line's fields, keep the noise-filtered context
    // before it, and follow up to 80 lines for the bt: and stack scan lines after it.
    private static final Pattern CRASH_RX = Pattern.compile("^\\[dm\\] CRASH sig=(\\d+)(.*)$", FLAGS);
    /**
     * key=value tokens after the signal number; the value runs up to the next whitespace.
     */
    private static final Pattern CRASH_FIELD = Pattern.compile("\\b(addr|pc|lr|sp)=(\\S+)", FLAGS);
    /**
     * Captures the token after a bracketed signed offset, so "[+16]main+0x1a0" yields
     * "main+0x1a0".
     */
    private static final Pattern STACK_SCAN = Pattern.compile("\\[[+-]\\d+\\](\\S+)", FLAGS);
    // a frame inside the game's own modules: module name + offset
    private static final Pattern GAME_MOD = Pattern.compile("^(main|sdk|subsdk\\d*|rtld)\\+0x[0-9a-f]+$", FLAGS);
    /**
     * feed calls this before the current line is otherwise processed. It keeps only the first
     * "bt:" line and the first "stack scan" line that follow the CRASH line.
     */
    private void crashMore(String text) {
        // Every line spends one unit of the budget, whether or not it matches.
        crashWait--;
        Crash c = crash;
        if (c == null) { crashWait = 0; return; }
        if (text.startsWith("[dm] bt:") && c.bt.isEmpty()) {
            // substring(8) drops the 8-character "[dm] bt:" prefix; "[dm] bt: main+0x10 sdk+0x20"
            // gives [main+0x10, sdk+0x20], capped at 8 tokens.
            for (String tok : text.substring(8).trim().split("\\s+")) if (!tok.isEmpty() && c.bt.size() < 8) c.bt.add(tok);
        } else if (text.startsWith("[dm] stack scan") && c.stackScan.isEmpty()) {
            Matcher m = STACK_SCAN.matcher(text); while (m.find() && c.stackScan.size() < 6) c.stackScan.add(m.group(1));
        }
        // Ends the follow-up early once both parts are filled.
        if (!c.bt.isEmpty() && !c.stackScan.isEmpty()) crashWait = 0;
    }
    /**
     * Both a 32-hex run and a key word are needed. A line holding only a 32-digit hex value is
     * kept and masked later by redact; "title key = " followed by 32 hex digits is dropped.
     */
    public static boolean keyLike(String text) { return HEX_LONG.matcher(text).find() && (KEY_LINE.matcher(text).find() || KEY_LINE2.matcher(text).find()); }

    /**
     * 64 KiB. It serves both as the head window scanned for [adv] lines and as the read chunk in
     * countNewlines.
     */
    static final int HEAD_BYTES = 64 * 1024;
    final List<String> adv = new ArrayList<>();
    /**
     * Tells an "[adv] none" line apart from no [adv] line at all; render prints "none" only in the
     * first case.
     */
    boolean advSeen;
    /**
     * Allows any number of "[nxlaunch] " prefixes before the [adv] tag.
     */
    static final Pattern ADV_RX = Pattern.compile("^(?:\\[nxlaunch\\] )*\\[adv\\] (.*)$");
    static final int MAX_ADV = 300;
    // the app's fatal uncaught-exception line
    private static final Pattern JAVA_CRASH_RX = Pattern.compile("\\[RED\\] crash: uncaught exception on thread (.+?), the game process ends", FLAGS);
    /**
     * search returns the first matching index, so the row order decides which rule a line counts
     * toward.
     */
    final List<Row> rules;
    /**
     * Only used to filter the context lines stored with a crash.
     */
    final List<Row> noise;

    public LogDigest(List<Row> rules, List<Row> noise) {
        this.rules = rules;
        this.noise = noise;
    }

    // [adv] lines list the settings changed from the defaults ("none" when there are none).
    private void advLine(String rst) {
        // A cheap contains check spares the regex on most lines.
        if (!rst.contains("[adv] ")) return;
        Matcher m = ADV_RX.matcher(rst);
        if (!m.find()) return;
        advSeen = true;
        // An entry starting with "none" only sets advSeen. Entries are redacted on capture,
        // because the raw line is not kept.
        if (!m.group(1).startsWith("none") && adv.size() < MAX_ADV)
            adv.add(redact(m.group(1)));
    }

    // The number of '\n' in the first bytes of the file: the line number before the first line
    // that follows them (a lone \r does not count).
    private static int countNewlines(File path, long bytes) throws IOException {
        byte[] buf = new byte[HEAD_BYTES];
        int n = 0;
        try (var in = new FileInputStream(path)) {
            for (long left = bytes; left > 0;) {
                // The cast cannot overflow: the value is at most the 64 KiB buffer length.
                int got = in.read(buf, 0, (int) Math.min(buf.length, left));
                // A file shorter than bytes stops the count early.
                if (got < 0) break;
                for (int i = 0; i < got; i++) if (buf[i] == '\n') n++;
                left -= got;
            }
        }
        return n;
    }

    // --- the fold --------------------------------------------------------------------------
    private void advanceStages(String rst) {
        // Each flag is set at most once, and the stages may appear in any order.
        for (int i = 0; i < STAGES.length; i++)
            if (!stage[i] && STAGES[i].matcher(rst).lookingAt()) stage[i] = true;
    }

    /**
     * Uses find, so a rule matches anywhere in the line; returns -1 when no row matches.
     */
    public static int search(List<Row> rules, String text) {
        for (int i = 0; i < rules.size(); i++) if (rules.get(i).rx.matcher(text).find()) return i;
        return -1;
    }

    /**
     * Fields are parsed only for the first CRASH line; later ones just raise crashN.
     */
    private void crash(int line, String text) {
        crashN++;
        if (crash != null) return;
        Crash c = new Crash();
        String rest = "";
        Matcher m = CRASH_RX.matcher(text);
        // If the anchored pattern fails, sig stays null and no fields are read, because rest is
        // empty.
        if (m.lookingAt()) { c.sig = Integer.valueOf(m.group(1)); rest = m.group(2); }
        m = CRASH_FIELD.matcher(rest);
        while (m.find())
            switch (m.group(1)) {
                case "addr" -> c.addr = m.group(2); case "pc" -> c.pc = m.group(2); case "lr" -> c.lr = m.group(2);
            }
        c.line = line;
        c.text = text;
        // The current line is not yet in before, so the context holds only the lines before the
        // CRASH line, with lines matching a noise rule removed.
        for (Object[] b : before)
            if (search(noise, (String) b[1]) < 0) c.before.add(b);  // the noise-filtered context
        crash = c;
        // The next 80 lines are offered to crashMore.
        crashWait = 80;
    }

    private static String cut(String s, int n) {
        // The length test skips the code-point count for short strings. Cutting by code points
        // keeps a surrogate pair whole.
        return s.length() > n && s.codePointCount(0, s.length()) > n ? s.substring(0, s.offsetByCodePoints(0, n)) : s;
    }

    // stub lines ("X not yet on Android/Vulkan") are expected: they are only counted, in
    // their own groups.
    private void error(int line, String text) {
        if (EXPECTED_RX.matcher(text).find()) {
            expectedN++;
            String f = cut(normalise(text), 160);
            // Once the cap is reached, existing stub groups keep counting and new ones are left
            // out, while expectedN still counts every line.
            if (expected.size() < TRACK_GROUPS || expected.containsKey(f)) expected.merge(f, 1, Integer::sum);
            return;
        }
        String key = cut(normalise(text), 400);
        Group g = groups.get(key);
        if (g == null) {
            // A line that would open a new group past the cap is only tallied in untracked.
            if (groups.size() >= TRACK_GROUPS) { untracked++; return; }
            g = new Group();
            g.first = line;
            g.example = text;
            groups.put(key, g);
        }
        g.count++;
        g.last = line;
    }

    /**
     * before holds [line number, text] pairs. bt and stackScan are filled later by crashMore.
     */
    public static final class Crash {
        int line;
        String text;
        Integer sig;
        String addr;
        String pc;
        String lr;
        final List<Object[]> before = new ArrayList<>();
        List<String> bt = new ArrayList<>();
        List<String> stackScan = new ArrayList<>();
    }

    // cheap contains() checks first, then the error regex
    public static boolean errorLine(String text) {
        // The contains checks are case-sensitive and only pre-filter; ERROR_RX decides, so "FATAL"
        // must be followed by a space to count.
        return (text.contains("[RED]") || text.contains("FATAL") || text.contains("CRASH") || text.contains("terminating") || text.contains("Abort") || text.contains("Fatal")) && ERROR_RX.matcher(text).find();
    }

    /**
     * Returns the lowest-indexed rule of the kind that fired, not the one that fired earliest in
     * the log.
     */
    private int firstRule(String kind) {
        for (int i = 0; i < rules.size(); i++) if (rules.get(i).kind.equals(kind)) if (hits.containsKey(i)) return i;
        return -1;
    }

    /**
     * Exit cause codes that verdict receives as lc.
     */
    private static final int R_EXIT_SELF = 1, R_SIGNALED = 2, R_LOW_MEMORY = 3, R_CRASH = 4, R_CRASH_NATIVE = 5, R_ANR = 6, R_RESOURCES = 9;

    private static String fmtLines(int a, int b) {
        // Gives "L5" for a single line and "L5–L9" (en dash) for a range.
        return "L" + a + (b != a ? "\u2013L" + b : "");
    }

    private boolean isGracefulExitRule(Integer i) {
        return rules.get(i).id.equals("graceful-exit") && rules.get(i).kind.equals("info");
    }

    static final int MAX_GROUPS = 15;

    /**
     * Orders by first hit line, with ties broken by rule id.
     */
    private int compareHitsThenId(Integer a, Integer b) {
        int c = Integer.compare(hits.get(a).first, hits.get(b).first);
        return c != 0 ? c : rules.get(a).id.compareTo(rules.get(b.intValue()).id);
    }

    /**
     * Noise rows reuse this type with kind, meaning and doc empty, and with their note stored as
     * cause.
     */
    public static final class Row {
        final String id;
        final String kind;
        final String regex;
        final Pattern rx;
        final String cause;
        final String meaning;
        final String doc;

        public Row(String id, String kind, String regex, String cause, String meaning, String doc) {
            this.id = id;
            this.kind = kind;
            this.regex = regex;
            this.cause = cause;
            this.meaning = meaning;
            this.doc = doc;
            // An invalid regex throws while the table is parsed, so a bad row fails the whole
            // load.
            this.rx = Pattern.compile(regex, LogDigest.FLAGS);
        }
    }

    // TSV tables: a header line, then rows; empty lines and lines starting with # are skipped
    public static List<Row> table(String text, String... header) {
        List<Row> out = new ArrayList<>();
        int n = 0; boolean seen = false;
        // n counts every line, including skipped ones, so the header error names the real line
        // number.
        for (String line : text.split("\n", -1)) {
            ++n;
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (!seen) {
                // The first kept line must start with the expected columns exactly; extra trailing
                // columns are allowed.
                for (int i = 0; i < header.length; i++) if (i >= f.length || !f[i].equals(header[i])) throw new IllegalArgumentException("line " + n + ": header is not " + String.join(" ", header));
                seen = true;
                continue;
            }
            String[] r = new String[header.length];
            // Short rows are padded with empty strings, so no field is ever null.
            for (int i = 0; i < r.length; i++) r[i] = i < f.length ? f[i] : "";
            // Six columns build a rule row; the three-column noise layout maps id, regex and note.
            out.add(header.length == 6 ? new Row(r[0], r[1], r[2], r[3], r[4], r[5]) : new Row(r[0], "", r[1], r[2], "", ""));
        }
        return out;
    }

    public void readTail(File path, long maxBytes) throws IOException {
        name = path.getName();
        bytes = path.length();
        // Zero when the whole file fits.
        long offset = Math.max(0, bytes - maxBytes);
        byte[] data;
        try (var in = new RandomAccessFile(path, "r")) {
            if (offset > 0) {
                // Start at the beginning of the next whole line.
                in.seek(offset - 1);
                for (int c = in.read(); c >= 0 && c != '\n';) { offset++; c = in.read(); }
                // With no newline before EOF the loop overshoots to bytes+1, and this clamps it so
                // the tail is empty.
                if (offset >= bytes) offset = bytes;
            }
            // The cast holds as long as maxBytes is below 2 GiB.
            data = new byte[(int) (bytes - offset)];
            in.seek(offset);
            in.readFully(data);
        }
        // Presets the counter so the first fed line gets its true line number.
        n = offset > 0 ? countNewlines(path, offset) : 0;
        // [adv] lines come early in the log: when only the tail is fed, the whole lines of the
        // head window are scanned for them as well.
        if (offset > 0) {
            // The head window ends at offset, so it never overlaps the fed tail.
            byte[] hb = new byte[(int) Math.min(HEAD_BYTES, offset)];
            try (var in = new RandomAccessFile(path, "r")) { in.readFully(hb); }
            String head = new String(hb, StandardCharsets.UTF_8);
            // Only text up to the last newline is used, which drops a cut final line. With no
            // newline at all, nothing is scanned.
            for (String ln : head.substring(0, head.lastIndexOf('\n') + 1).split("\n"))
                advLine(rstripNl(ln));
        }
        // offset sits at a line start, so the decoded text never begins mid-character.
        feedText(new String(data, StandardCharsets.UTF_8));
    }

    public void feed(String raw) {
        // The line number is taken before the key check, so dropped lines still count.
        int line = ++n;
        String rst = rstripNl(raw);
        // key-like lines are dropped before anything else reads them
        if (keyLike(rst)) { droppedKeys++; return; }
        // Runs before crash(), so the CRASH line itself is never scanned for bt or stack scan
        // data.
        if (crashWait > 0) crashMore(rst);
        advLine(rst);
        advanceStages(rst);
        if (rst.contains("graceful exit")) graceful++;
        int ri = search(rules, rst);
        if (ri >= 0) {
            Hit h = hits.get(ri);
            if (h == null) {
                h = new Hit();
                h.first = line;
                h.example = rst;
                hits.put(ri, h);
            }
            h.count++;
            h.last = line;
        }
        if (errorLine(rst)) error(line, rst);
        // These branches exclude each other. A line that opens the Java crash is not added to its
        // own trace, and later lines join the trace only if they carry the "[RED] crash: " marker,
        // up to 8 lines.
        if (rst.startsWith("[dm] CRASH sig=")) crash(line, rst);
        else if (rst.contains("uncaught exception on thread") && java == null) {
            Matcher jc = JAVA_CRASH_RX.matcher(rst);
            if (jc.find()) {
                java = new Java();
                java.line = line;
                java.thread = jc.group(1);
            }
        } else if (java != null && java.trace.size() < 8) {
            // the crash trace lines that follow the uncaught-exception line
            if (rst.contains("[RED] crash: ") && line > java.line)
                java.trace.add(redact(rst.substring(rst.indexOf("[RED] crash: ") + 13)));
        }
        // Added last, so crash() saw only earlier lines as context.
        before.addLast(new Object[]{line, rst});
        while (before.size() > 12) before.removeFirst();
    }

    /**
     * Steps in order: home directory to "~", known path prefixes, hex runs of 32 or more digits to
     * <hex>, then the cap. A 250-code-point text with cap 200 becomes 199 code points plus "…".
     */
    public static String redact(String text, int cap) {
        // Skipping "/" avoids turning every slash into "~".
        if (!HOME.isEmpty() && !HOME.equals("/") && text.contains(HOME)) text = text.replace(HOME, "~");
        // Lines without '/' skip the path patterns entirely.
        if (text.indexOf('/') >= 0) for (int i = 0; i < PATHS.length; i++)
            text = PATHS[i].matcher(text).replaceAll(Matcher.quoteReplacement(PATH_REP[i]));
        text = HEX_RUN.matcher(rstripNl(text)).replaceAll("<hex>");
        return text.codePointCount(0, text.length()) <= cap ? text : cut(text, cap - 1) + "\u2026";
    }

    public static String redact(String text) { return redact(text, CUT); }

    // strips trailing \r and \n only; the rest of the line is untouched
    private static String rstripNl(String s) {
        // Trims only trailing CR and LF; other whitespace is kept.
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == '\r' || s.charAt(e - 1) == '\n')) e--;
        return s.substring(0, e);
    }

    public void feedText(String text) {
        int ti = 0, tl = text.length();
        while (ti < tl) {
            int le = ti;  // line ends: \r\n, \r or \n
            while (le < tl && text.charAt(le) != '\n' && text.charAt(le) != '\r') le++;
            feed(text.substring(ti, le));
            // "\r\n" counts as one break. A final newline adds no empty line, but "\n\n" feeds an
            // empty line between them: "a\r\nb\n" feeds "a" and "b".
            if (le < tl) le += (text.charAt(le) == '\r' && le + 1 < tl && text.charAt(le + 1) == '\n') ? 2 : 1;
            ti = le;
        }
    }

    public static List<Row> rules(String text) {
        return table(text, "id", "kind", "regex", "cause", "meaning", "doc");
    }

    // --- assembly: verdict -------------------------------------------------------------------
    public static final class Verdict {
        String kind;
        String label;
        String sentence;
        String rule;
        String cause;
        String meaning;
        String doc;

        /**
         * First hit line of the chosen rule; it stays 0 when no rule is attached, and render then
         * omits it.
         */
        int line;

        public String docUrl() {
            return doc == null || doc.isEmpty() ? null : DOCS_BASE + doc;
        }
    }

    private static void set(Verdict v, String k, String label, String s) {
        v.kind = k;
        v.label = label;
        v.sentence = s;
    }

    public static List<Row> noise(String text) {
        return table(text, "id", "regex", "note");
    }

    // the cause of the verdict's rule, unless it is empty or the same as the given text
    public static String likely(Verdict v, String bi) {
        // bi is compared exactly, so a cause that differs only in case is still returned.
        if (v == null || v.cause == null || v.cause.isEmpty() || v.cause.equals(bi)) return null;
        return v.cause;
    }

    private static String lower(String s) {
        // Null maps to "". Locale.ROOT keeps the lowering independent of the device locale.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public static String normalise(String text) {
        for (int i = 0; i < NORM.length; i++) text = NORM[i].matcher(text).replaceAll(NORM_REP[i]);
        // Trims with Character.isWhitespace, after NORM has already collapsed inner whitespace to
        // single spaces.
        int s = 0, e = text.length();
        while (s < e && Character.isWhitespace(text.charAt(s))) s++;
        while (e > s && Character.isWhitespace(text.charAt(e - 1))) e--;
        return text.substring(s, e);
    }

    /**
     * The branches are tried in priority order and the first match wins. save supplies "state" and
     * "rc"; raw is free text searched for memory words.
     */
    private Verdict verdict0(
            Map<String, String> save, int cause, int status, String raw, boolean background) {
        String state = save.get("state");
        String bi = lower(raw);
        int i_driver = firstRule("driver"), i_oom = firstRule("oom");
        int i_fatal = firstRule("fatal"), i_hang = firstRule("hang");

        int lc = cause;
        // The memory words are plain substring tests on the lowered raw text.
        boolean low = lc == R_LOW_MEMORY || bi.contains("lmk") || bi.contains("low memory") || bi.contains("lowmemory") || bi.contains("oom");
        // Any recorded native crash marks the run as bad, whatever the state says.
        boolean bad = lc == R_CRASH_NATIVE || "native".equals(state) || crash != null;

        Verdict v = new Verdict();
        String rix;
        // The state and the listed cause codes override everything else, including a driver rule
        // that fired.
        if ("stopped".equals(state) || lc == 10 || lc == 11 || lc == 15 || lc == 16) {
            set(v, "stopped", "stopped by the player", null);
            rix = null;
        } else if (i_driver >= 0) {
            set(v, "driver_lost", "driver lost", ExitNotice.GPU());
            rix = "driver";
        } else if ("java".equals(state) || lc == R_CRASH || java != null) {
            set(v, "java_crash", "crashed (the app)", ExitNotice.JAVA());
            rix = "crash";
        } else if (bad && crash != null && crash.sig != null && crash.sig == 14 && i_hang >= 0) {
            // a crash by signal 14 while a hang rule fired: reported as the hang
            set(v, "hang", "hang (watchdog)", rules.get(i_hang).cause);
            rix = "hang";
        } else if (bad && i_oom < 0) {
            if (i_fatal >= 0) {
                set(v, "host_fatal", "host FATAL", ExitNotice.FATAL());
                rix = "fatal";
            } else {
                set(v, "crashed", "crashed", ExitNotice.NATIVE());
                rix = "crash";
            }
        } else if (bad) {
            set(v, "out_of_memory", "out of memory", ExitNotice.MEMORY());
            rix = "oom";
        } else if (i_hang >= 0 && rules.get(i_hang).id.equals("watchdog")) {
            set(v, "hang", "hang (watchdog)", rules.get(i_hang).cause);
            rix = "hang";
        } else if ("host_exit".equals(state)) {
            // A missing "rc" counts as "0", which is a normal exit.
            if ("0".equals(save.getOrDefault("rc", "0"))) {
                set(v, "normal_exit", "ran and exited normally", null);
                rix = null;
            } else {
                set(v, "host_error", "host error", ExitNotice.HOST_ERROR());
                rix = "fatal";
            }
        } else if (low) {
            set(v, "out_of_memory", "out of memory", background ? ExitNotice.MEMORY_BG() : ExitNotice.MEMORY());
            rix = "oom";
        } else if (lc == R_ANR) {
            set(v, "anr", "not responding", ExitNotice.ANR_TEXT());
            rix = null;
        } else if (lc == R_RESOURCES) {
            set(v, "killed", "killed by Android", ExitNotice.RESOURCES());
            rix = null;
        } else if (lc == R_SIGNALED) {
            set(
                    v,
                    "killed",
                    "killed by Android",
                    background && status == 9
                            ? ExitNotice.MEMORY_BG()
                            : status == 9 ? ExitNotice.KILLED() : ExitNotice.NATIVE());
            rix = null;
        } else if (i_fatal >= 0) {
            set(v, "host_fatal", "host FATAL", ExitNotice.FATAL());
            rix = "fatal";
        } else {
            // Fallback: any graceful exit line wins, then a self exit with a nonzero status;
            // otherwise the log is treated as cut short.
            if (graceful > 0) set(v, "normal_exit", "ran and exited normally", null);
            else if (lc == R_EXIT_SELF && status != 0)
                set(v, "host_error", "host error", ExitNotice.HOST_ERROR());
            else
                set(v,
                        "cut_short",
                        "log cut short",
                        ExitNotice.UNKNOWN_TEXT()
                                + " The log ends without an exit line (stopped from outside, or the log was cut).");
            rix = null;
        }

        int via = -1;
        if (rix != null) {
            // Attaches the lowest-indexed fired rule of the chosen kind. If none fired, rule stays
            // null and render prints no likely-cause line.
            via = firstRule(rix);
            if (via >= 0) {
                Row ru = rules.get(via);
                v.rule = ru.id;
                v.cause = ru.cause;
                v.meaning = ru.meaning;
                v.doc = ru.doc;
                v.line = hits.get(via).first;
            }
        }

        int stage_n = -1;
        // stage_n is the highest stage index reached plus one, so 1 to 9, or -1 when none was
        // reached.
        for (int i = 0; i < stage.length; i++) if (stage[i]) stage_n = i + 1;
        // Only a cut-short run from stages 1 to 7 gets the hint: reaching index 3 gives stage_n 4
        // and "It stopped before stage 5.".
        if (v.kind.equals("cut_short") && stage_n > 0 && stage_n < 8)
            v.sentence += " It stopped before stage " + (stage_n + 1) + ".";
        return v;
    }

    public Verdict verdict(
            Map<String, String> save, int lc, int status, String raw, boolean background) {
        return Words.english(() -> verdict0(save, lc, status, raw, background));
    }

    // --- assembly: the console summary ---------------------------------------------------
    public String render(Verdict v) {
        StringBuilder sb = new StringBuilder();
        // Decimal megabytes with one digit; Locale.ROOT keeps the '.' separator, so 2,500,000
        // bytes prints "2.5".
        sb.append("== log digest: ").append(name).append(" (").append(n).append(" lines, ")
                .append(String.format(Locale.ROOT, "%.1f", bytes / 1e6)).append(" MB)\n");
        if (advSeen) {
            if (adv.isEmpty()) {
                sb.append("-- Settings changed from the defaults: none\n");
            } else {
                sb.append("-- Settings changed from the defaults (").append(adv.size())
                        .append(")\n");
                for (String l : adv) sb.append("  ").append(l).append('\n');
            }
        }
        sb.append("-- verdict\n  ").append(v.label).append(v.sentence != null ? ": " + v.sentence : "").append('\n');
        if (v.rule != null) {
            sb.append("  likely cause [").append(v.rule)
                    .append(v.line > 0 ? ", L" + v.line : "")
                    .append("]: ")
                    .append(v.cause)
                    .append(
                            v.doc == null || v.doc.isEmpty() ? "" : " (" + v.doc + ")")
                    .append('\n');
        }

        if (crash != null || java != null) {
            sb.append("-- crash\n");
            Crash c = crash;
            if (c != null) {
                // Prints up to the last 3 noise-filtered context lines before the CRASH line.
                for (int i = Math.max(0, c.before.size() - 3); i < c.before.size(); i++)
                    sb.append("  L").append(c.before.get(i)[0]).append(": ").append(redact((String) c.before.get(i)[1])).append('\n');
                sb.append("  L").append(c.line).append(": ").append(redact(c.text))
                        .append(crashN > 1 ? "  (+" + (crashN - 1) + " more CRASH lines)" : "").append('\n');
                List<String> fr = new ArrayList<>();
                // Candidates are tried in the order pc, lr, then bt. A null pc or lr is skipped
                // below.
                fr.add(c.pc);
                fr.add(c.lr);
                fr.addAll(c.bt);
                String gm = null;
                for (String t : fr)
                    if (t != null && !t.isEmpty() && GAME_MOD.matcher(t).matches()) {
                        gm = t;
                        break;
                    }
                if (gm != null) sb.append("  first game frame: ").append(gm).append('\n');
                if (!c.bt.isEmpty()) sb.append("  bt: ").append(String.join(" ", c.bt)).append('\n');
                if (!c.stackScan.isEmpty()) sb.append("  stack scan: ").append(String.join(" ", c.stackScan)).append('\n');
            }
            if (java != null) {
                sb.append("  L").append(java.line).append(": uncaught exception on thread ").append(java.thread).append('\n');
                for (String tl : java.trace) sb.append("    ").append(tl).append('\n');
            }
        }

        if (!groups.isEmpty() || expectedN > 0) {
            int total = untracked;
            for (Group g : groups.values()) total += g.count;
            // Groups beyond the first 15, plus one extra for untracked lines. With 20 groups and 3
            // untracked lines the header shows 21 groups and "+6 more groups".
            int facets = Math.max(0, groups.size() - MAX_GROUPS)
                    + (untracked > 0 ? 1 : 0);
            sb.append("-- [RED] / error lines (").append(total).append(" in ").append(Math.min(groups.size(), MAX_GROUPS) + facets).append(" groups)\n");
            int shown = 0;
            for (Group g : groups.values()) {
                // The post-increment check stops after exactly MAX_GROUPS lines.
                if (shown++ == MAX_GROUPS) break;
                sb.append("  \u00d7").append(g.count).append(' ').append(fmtLines(g.first, g.last)).append(": ").append(redact(g.example)).append('\n');
            }
            if (facets > 0) sb.append("  +").append(facets).append(" more groups\n");
            if (expectedN > 0) sb
                    .append("  expected stubs (\"not yet on Android/Vulkan\"): ")
                    .append(expectedN)
                    .append(" lines in ")
                    .append(expected.size())
                    .append(" groups\n");
        }

        List<Integer> fired = new ArrayList<>(hits.keySet());
        // The graceful-exit info rule is left out of the list, though it still counts as a hit.
        fired.removeIf(this::isGracefulExitRule);
        fired.sort(this::compareHitsThenId);
        if (!fired.isEmpty()) {
            sb.append("-- rules\n");
            for (int i = 0; i < Math.min(12, fired.size()); i++) {
                Row rl = rules.get(fired.get(i));
                Hit h = hits.get(fired.get(i));
                // rl.doc is never null, because table pads missing fields with "".
                sb.append("  [").append(rl.id).append("] ").append(rl.kind).append(" \u00d7").append(h.count).append(" L").append(h.first).append(": ").append(rl.cause).append(rl.doc.isEmpty() ? "" : " (" + rl.doc + ")").append('\n');
            }
            if (fired.size() > 12)
                sb.append("  +")
                        .append(fired.size() - 12)
                        .append(" more rules\n");
        }

        if (droppedKeys > 0)
            sb.append("(")
                    .append(droppedKeys)
                    .append(" key-like line(s) left out)\n");
        sb.append("(the launcher's short digest of the log's last 2 MB; python3 scripts/log_digest.py on the log gives the whole digest)\n");
        return sb.toString();
    }
}
