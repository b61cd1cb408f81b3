/*
 * Manages per-game mod folders: imports zips into them, lists and counts them, deletes them, and
 * builds the overlay path string for the enabled ones. The disabled set travels as
 * newline-separated text through encodeOff and decodeOff. overlay joins the paths of the enabled
 * folders, and addTo merges that string into an environment list. importZip extracts into a hidden
 * staging folder, descends through wrapper folders, then renames the result into place and always
 * deletes the staging folder.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * User mods: each mod is a folder on disk, and the enabled ones are handed to the emulator through
 * <code>DM_ROMFS_OVERLAY</code>, a ':'-separated path list.
 *
 * <pre>
 *   files/mods/&lt;game&gt;/&lt;mod&gt;/        one folder per mod
 * </pre>
 */
final class Mods {

  /** Imports are bounded in size and file count. */
  static final long MAX_BYTES = 6L << 30;

  /**
   * Counts file entries only; directory entries do not count toward this limit.
   */
  static final int MAX_FILES = 200_000;

  private Mods() {}

  /** Appends, or extends, the DM_ROMFS_OVERLAY line, joining several overlays with ':'. */
  public static void addTo(List<String> env, String overlay) {
    // An empty overlay, for example when every mod is disabled, adds nothing to env.
    if (overlay.isEmpty()) return;
    final int existing = env.size() - 1;

    // Searches from the end, so the last existing overlay line is extended:
    // ["DM_ROMFS_OVERLAY=/x"] plus "/y" becomes "DM_ROMFS_OVERLAY=/x:/y".
    for (int i = existing; i >= 0; i--) {
      if (env.get(i).startsWith("DM_ROMFS_OVERLAY=")) {
        env.set(i, env.get(i) + ":" + overlay);
        return;
      }
    }
    env.add("DM_ROMFS_OVERLAY=" + overlay);
  }

  /** How many real files sit under a mod folder, for the list. */
  public static int countFiles(File dir) {
    int n = 0;
    File[] kids = dir.listFiles();
    if (kids == null) return 0;
    // Recurses into subfolders; folders themselves are not counted.
    for (File k : kids) n += k.isDirectory() ? countFiles(k) : 1;
    return n;
  }

  /** The disabled-mod list, one name per line, sorted. */
  public static Set<String> decodeOff(String text) {
    final Set<String> off = new TreeSet<>();
    if (text == null) return off;

    // Blank lines are dropped, and the sorted set collapses duplicates.
    for (String line : text.split("\n")) {
      if (!line.isEmpty()) off.add(line);
    }
    return off;
  }

  /** Deletes a file or a whole folder tree. */
  public static void deleteTree(File file) {
    // listFiles returns null for a plain file, so files are deleted directly, while folders are
    // emptied first because File.delete does not remove a non-empty directory.
    File[] kids = file.listFiles();
    if (kids != null) {
      for (File k : kids) deleteTree(k);
    }
    file.delete();
  }

  public static String encodeOff(Set<String> off) {
    // Copies into a TreeSet so the text is sorted whatever set type the caller passes, and
    // decodeOff reads it back to the same set.
    return String.join("\n", new TreeSet<>(off));
  }

  /**
   * Unpacks a zip into a folder. Every entry is checked against the folder before it is written,
   * and the sizes are bounded, so a malicious zip cannot escape it or exhaust the device.
   *
   * @return the number of files
   */
  private static int extract(InputStream in, File dir) throws IOException {
    final byte[] buf = new byte[65536];
    long total = 0;
    int files = 0;
    // The trailing separator stops a sibling such as "dir2" from passing the prefix test meant for
    // "dir".
    final String root = dir.getCanonicalPath() + File.separator;

    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        // Backslashes become '/', so Windows-style paths are checked and created as real
        // subfolders.
        final String name = e.getName().replace('\\', '/');

        // macOS cruft a mod never needs.
        if (name.startsWith("__MACOSX/") || name.endsWith(".DS_Store")) continue;

        // A zip with an absolute path or a drive letter is hostile, not a mod.
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
          throw new IOException("a path outside the mod: " + e.getName());
        }

        final File out = new File(dir, name);
        // The canonical path resolves ".." and links, so an entry like "../x" lands outside root
        // and is refused.
        if (!out.getCanonicalPath().startsWith(root)) {
          throw new IOException("a path outside the mod: " + e.getName());
        }

        if (e.isDirectory()) {
          out.mkdirs();
          continue;
        }

        if (++files > MAX_FILES) {
          throw new IOException("more than " + MAX_FILES + " files");
        }

        final File parent = out.getParentFile();

        // Parent folders are created on demand, because a zip may omit directory entries.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
          throw new IOException("a folder cannot be made");
        }

        try (OutputStream os = Files.newOutputStream(out.toPath())) {
          for (int n; (n = zip.read(buf)) > 0; ) {
            // The total spans all entries and is checked before writing, so the chunk that crosses
            // the limit is never written.
            total += n;
            if (total > MAX_BYTES) {
              throw new IOException("more than " + (MAX_BYTES >> 30) + " GB");
            }
            os.write(buf, 0, n);
          }
        }
      }
    }
    return files;
  }

  /**
   * Imports a zip as a mod: extract into a staging folder, unwrap packaging folders, and rename the
   * result into {@code <gameDir>/<name>}.
   *
   * @param name what the mod is called, cleaned by {@link #safeName}
   */
  public static Imported importZip(InputStream in, File gameDir, String name) throws IOException {
    // The name is cleaned first, so the wrapper test and the destination both use the final name.
    name = safeName(name);
    final File modsDir = gameDir;
    if (!modsDir.isDirectory() && !modsDir.mkdirs()) {
      throw new IOException("the mods folder cannot be made");
    }

    // Extract into a sibling, then rename: a failed import leaves no half-mod.
    final File staging = new File(modsDir, ".import-" + System.nanoTime());
    if (!staging.mkdir()) throw new IOException("the mods folder cannot be written");

    try {
      int files = extract(in, staging);

      if (files == 0) throw new IOException("the zip has no files");

      // Follow up to four single wrapper folders down to the mod's tree.
      File src = staging;

      // Unwraps only while the folder holds exactly one visible child that is a folder; importing
      // "MyMod" from "MyMod/romfs/…" descends twice.
      for (int i = 0; i < 4; i++) {
        File[] kids =
            src.listFiles((d, n) -> !n.equals("__MACOSX") && !n.equals(".DS_Store"));

        if (kids == null || kids.length != 1 || !kids[0].isDirectory()) break;
        String k = kids[0].getName();

        if (!wrapper(k, name)) {
          break;
        }
        src = kids[0];
      }

      File dest = new File(modsDir, name);
      // Avoids overwriting an existing mod by appending a number: "MyMod 2", then "MyMod 3".
      for (int n = 2; dest.exists(); n++) dest = new File(modsDir, name + " " + n);

      if (!src.renameTo(dest)) throw new IOException("the mod cannot be placed");

      return new Imported(dest, files);
    } finally {
      // Runs on success too: after the rename it removes only the leftover wrapper folders, and on
      // failure it removes the partial extraction.
      deleteTree(staging);
    }
  }

  /** How many mods are enabled. */
  public static int on(File gameDir, Set<String> off) {
    int n = 0;
    // Names in off that have no folder do not lower the count.
    for (File d : list(gameDir)) if (!off.contains(d.getName())) n++;
    return n;
  }

  /** One mod per directory, alphabetical, hidden folders skipped. */
  public static List<File> list(File gameDir) {
    final File[] kids =
        gameDir
            .listFiles(
                f -> f.isDirectory() && !f.getName().startsWith(".")
            );

    if (kids == null) return Collections.emptyList();
    // The sort ignores case, so "alpha" comes before "Beta".
    Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(kids);
  }

  public static List<String> names(File gameDir) {
    final List<String> out = new ArrayList<>();
    for (File d : list(gameDir)) out.add(d.getName());
    return out;
  }

  /** The DM_ROMFS_OVERLAY value: every enabled mod's path, joined with ':'. */
  public static String overlay(File gameDir, Set<String> off) {
    final StringBuilder sb = new StringBuilder();

    for (File d : list(gameDir)) {
      if (off.contains(d.getName())) continue;
      // ':' goes only between entries, so if every mod is disabled the result is "", which addTo
      // then ignores.
      if (sb.length() > 0) sb.append(':');
      sb.append(d.getPath());
    }
    return sb.toString();
  }

  /** Deletes a mod by name. */
  public static void remove(File gameDir, String name) {
    // Only a direct, non-hidden child of gameDir is deleted; names with '/' or a leading dot, such
    // as ".." or staging folders, are ignored.
    if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) return;
    deleteTree(new File(gameDir, name));
  }

  /** Where a game's mods live: files/mods/&lt;game&gt;. */
  public static File root(File internalDir, String gameCode) {
    return new File(new File(internalDir, "mods"), gameCode);
  }

  public static String safeName(String name) {
    name = name == null ? "" : name;
    // Keeps only the last path segment, so "a/b/My Mod!.zip" becomes "My Mod!.zip", which then
    // becomes "My Mod_".
    name = name.substring(name.lastIndexOf('/') + 1);

    if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
      name = name.substring(0, name.length() - 4);
    }

    name = name.replaceAll("[^A-Za-z0-9 ._()+\\-]", "_").trim();

    // Leading dots are stripped, because list would skip a folder whose name starts with '.'.
    while (name.startsWith(".")) {
      name = name.substring(1);
    }

    if (name.length() > 60) name = name.substring(0, 60).trim();

    // Falls back to "mod" when nothing usable remains, so the result is never empty.
    return name.isEmpty() ? "mod" : name;
  }

  /** Packager folders rather than the mod: follow them down to the real tree. */
  private static boolean wrapper(String folder, String mod) {
    // Wrapper folders are "romfs", names made of digits and dots such as "1.0.2", or the mod's own
    // name.
    return folder.equalsIgnoreCase("romfs")
        || folder.matches("[0-9][0-9.]*")
        || folder.equalsIgnoreCase(mod);
  }

  /**
   * The folder where the mod finally landed, and the number of files extracted into it.
   */
  public static final class Imported {

    final File dir;
    final int files;

    public Imported(File dir, int files) {
      this.dir = dir;
      this.files = files;
    }
  }
}
