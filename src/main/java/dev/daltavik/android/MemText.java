/*
 * Turns byte counts into short "App … GiB" and "RAM used/total GiB" labels, and parses the
 * resident-set size out of process status text. vmRss feeds app, which shows "?" when parsing
 * failed. All output uses binary gigabytes with one decimal.
 */
package dev.daltavik.android;

import java.util.Locale;

/** Formatting of raw memory into user-facing strings. */
final class MemText {

  /**
   * Binary gigabyte, 1073741824 bytes, so 1610612736 bytes formats as "1.5".
   */
  private static final double GIB = 1024.0 * 1024.0 * 1024.0;
  private static final String KEY = "VmRSS:";

  private MemText() {}

  public static String app(long vmRssBytes) {
    // A negative count, such as the -1 that vmRss returns when parsing fails, shows "?" instead of
    // a number.
    return vmRssBytes < 0 ? "App ? GiB" : "App " + gib(vmRssBytes) + " GiB";
  }

  private static String gib(long bytes) {
    // Locale.ROOT keeps '.' as the decimal separator whatever the device language.
    return String.format(Locale.ROOT, "%.1f", bytes / GIB);
  }

  /** RAM actually in use: total minus available, in GiB. */
  public static String system(long totalMem, long availMem) {
    if (totalMem <= 0) return "RAM ?";
    // A negative availMem counts as 0, and availMem above totalMem clamps used to 0; total 8 GiB
    // with 3 GiB available gives "RAM 5.0/8.0 GiB".
    long used = Math.max(0, totalMem - Math.max(0, availMem));
    return "RAM " + gib(used) + "/" + gib(totalMem) + " GiB";
  }

  /** Resident memory (VmRSS) from the text of a /proc status file, in bytes, or -1. */
  public static long vmRss(CharSequence statusText) {
    final int len = statusText.length();
    final int keyLen = KEY.length();
    for (int i = 0; i + keyLen <= len; i++) {
      // The key only counts at the start of the text or right after a newline, so a mid-line
      // "VmRSS:" is ignored.
      if (i > 0 && statusText.charAt(i - 1) != '\n') continue;
      boolean match = true;
      for (int k = 0; k < keyLen && match; k++) {
        match = statusText.charAt(i + k) == KEY.charAt(k);
      }
      if (!match) continue;
      int p = i + keyLen;
      while (p < len && (statusText.charAt(p) == ' ' || statusText.charAt(p) == '\t')) p++;
      long kb = 0;
      int digits = 0;
      while (p < len && statusText.charAt(p) >= '0' && statusText.charAt(p) <= '9') {
        kb = kb * 10 + (statusText.charAt(p) - '0');
        p++;
        digits++;
      }
      // The first matching line decides the result: "VmRSS:   2048 kB" yields 2048 × 1024 =
      // 2097152, and a matching line with no digits returns -1 without searching further.
      return digits > 0 ? kb * 1024 : -1;
    }
    return -1;
  }
}
