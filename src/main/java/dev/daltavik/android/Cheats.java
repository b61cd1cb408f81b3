/*
 * Per-game cheat files. Imported files sit in files/cheats/<title id> as .txt files; the pack may
 * ship the game's own as cheats/<build id>.txt, named by the first 16 hex digits of a module's
 * build id. A cheats zip holds cheats/<file> entries plus cheats.tsv with rows "title", "build",
 * "master" (1 or 0) and one "on" row per cheat switched on; export and import round-trip it. The
 * on-set is stored as sorted, newline-separated names.
 */
package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class Cheats {
    private Cheats() {}

    static final int MAX_FILE = 256 * 1024;
    static final int MAX_FILES = 64;

    /** What a cheats zip carries; master and on are null when the zip leaves them out. */
    static final class ZipContent {
        Boolean master;
        Set<String> on;
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    /** The 16-digit build ids in a text of build ids or "module=id" words, in order. */
    static Set<String> builds16(String buildText) {
        Set<String> out = new LinkedHashSet<>();
        if (buildText == null) return out;
        for (String w : buildText.trim().split("\\s+")) {
            String id = w.substring(w.indexOf('=') + 1);
            if (id.length() >= 16 && id.substring(0, 16).matches("[0-9a-fA-F]{16}")) {
                out.add(id.substring(0, 16).toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static boolean isCheatFile(File dir, String name) {
        return name.endsWith(".txt") && !name.startsWith(".");
    }

    private static boolean isPart(File dir, String name) {
        return name.endsWith(".part");
    }

    static boolean acceptsCheatFile(File dir, String name) {
        return isCheatFile(dir, name);
    }

    static boolean acceptsPart(File dir, String name) {
        return isPart(dir, name);
    }

    static List<File> importedFiles(File dir) {
        File[] files = dir.listFiles(Cheats::isCheatFile);
        List<File> out = new ArrayList<>();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) if (f.isFile()) out.add(f);
        return out;
    }

    static File packFile(File packDir, String build) {
        if (build == null || build.isEmpty()) return null;
        File f = new File(packDir, "cheats/" + build.toUpperCase(Locale.ROOT) + ".txt");
        return f.isFile() ? f : null;
    }

    private static void checkText(byte[] data, String name) throws IOException {
        if (data.length > MAX_FILE) throw new IOException(name + " is larger than 256 KB");
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.indexOf('\0') >= 0) throw new IOException(name + " is not a text file");
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (l.startsWith("[") || l.startsWith("{")) return;
        }
        throw new IOException(name + " holds no cheat ([name] lines)");
    }

    private static void write(File f, byte[] data) throws IOException {
        File part = new File(f.getParentFile(), f.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!part.renameTo(f)) {
            part.delete();
            throw new IOException("cannot write " + f);
        }
    }

    /**
     * Stores a picked cheat file. A name that is a build id of the game keeps it; any other gets
     * the game's first build id in front, and a number when that name is taken.
     */
    static File importFile(File dir, byte[] data, String name, Set<String> builds) throws IOException {
        String safe = name == null ? null : CopyPlan.safeName(name);
        String base = safe == null ? "cheats" : safe.replaceFirst("\\.[^.]*$", "");
        checkText(data, base);
        String file;
        if (base.matches("[0-9a-fA-F]{16}")) file = base.toUpperCase(Locale.ROOT);
        else file = (builds.isEmpty() ? "" : builds.iterator().next() + "-") + base;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File out = new File(dir, file + ".txt");
        for (int n = 2; out.exists(); n++) out = new File(dir, file + "-" + n + ".txt");
        write(out, data);
        return out;
    }

    static boolean remove(File dir, String name) {
        String safe = CopyPlan.safeName(name);
        return safe != null && new File(dir, safe).delete();
    }

    static String zipName(String titleId, String stamp) {
        return "cheats-" + titleId + "-" + stamp + ".zip";
    }

    static void exportZip(OutputStream out, String titleId, String build, File dir, boolean master, Set<String> on)
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        StringBuilder tsv = new StringBuilder("title\t" + titleId + "\nbuild\t" + build + "\nmaster\t" + (master ? 1 : 0) + "\n");
        for (String o : new TreeSet<>(on)) tsv.append("on\t").append(o).append('\n');
        zip.putNextEntry(new ZipEntry("cheats.tsv"));
        zip.write(tsv.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        for (File f : importedFiles(dir)) {
            zip.putNextEntry(new ZipEntry("cheats/" + f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }

    static ZipContent readZip(InputStream in, String titleId, Set<String> builds) throws IOException {
        ZipContent content = new ZipContent();
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buf = new byte[8192];
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n; (n = zip.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
                if (bytes.size() > MAX_FILE) throw new IOException(e.getName() + " is larger than 256 KB");
            }
            String name = e.getName();
            if (name.equals("cheats.tsv")) {
                for (String line : bytes.toString("UTF-8").split("\n")) {
                    String[] c = line.split("\t", 2);
                    if (c.length < 2) continue;
                    if (c[0].equals("title") && !c[1].trim().equalsIgnoreCase(titleId)) {
                        throw new IOException("the zip is for another game (" + c[1].trim() + ")");
                    }
                    if (c[0].equals("master")) content.master = c[1].trim().equals("1");
                    if (c[0].equals("on")) {
                        if (content.on == null) content.on = new TreeSet<>();
                        content.on.add(c[1]);
                    }
                }
            } else if (name.startsWith("cheats/") && name.indexOf('/', 7) < 0) {
                String file = CopyPlan.safeName(name.substring(7));
                if (file == null || !isCheatFile(null, file)) continue;
                checkText(bytes.toByteArray(), file);
                if (content.files.size() >= MAX_FILES) throw new IOException("the zip holds too many files");
                content.files.put(file, bytes.toByteArray());
            }
        }
        if (content.files.isEmpty() && content.master == null && content.on == null) {
            throw new IOException("this is not a cheats zip (no cheats.tsv and no cheats/ files)");
        }
        return content;
    }

    /** Writes the zip's files into the folder, replacing files of the same name. */
    static int takeZip(File dir, ZipContent content, Set<String> builds) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File[] parts = dir.listFiles(Cheats::isPart);
        if (parts != null) for (File p : parts) p.delete();
        int n = 0;
        for (Map.Entry<String, byte[]> f : content.files.entrySet()) {
            write(new File(dir, f.getKey()), f.getValue());
            n++;
        }
        return n;
    }

    static Set<String> decodeOn(String stored) {
        Set<String> on = new TreeSet<>();
        if (stored == null) return on;
        for (String line : stored.split("\n")) if (!line.isEmpty()) on.add(line);
        return on;
    }

    static String encodeOn(Set<String> on) {
        return String.join("\n", new TreeSet<>(on));
    }
}
