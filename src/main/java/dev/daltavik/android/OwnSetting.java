/*
 * Reads settings through a Store where a value under "name@own" overrides the shared "name". Each
 * reader first takes the shared value with the caller's fallback, then uses it as the default for
 * the override, so a missing override falls through to the shared value and then to the fallback.
 * own and ownKeys find which override keys exist, e.g. for clearing.
 */
package dev.daltavik.android;

/**
 * Settings with a per-owner override: a value stored under 'name@own' shadows the shared one.
 * With no owner (own == null) the shared value is read.
 */
final class OwnSetting {
  /** Key-value store the settings are read from. */
  public interface Store {
    boolean bool(String k, boolean def);

    boolean has(String k);

    int num(String k, int def);

    float real(String k, float def);
  }

  private OwnSetting() {}

  /**
   * The named setting from the owner's override when one is stored, the shared value otherwise.
   */
  public static boolean bool(Store def, String name, String own, boolean fallback) {
    final boolean base = def.bool(name, fallback);
    // The shared value is the override's default, so an owner with no override sees the shared
    // setting.
    return own == null ? base : def.bool(key(name, own), base);
  }

  /** The override key of a name, or the name itself with no owner. */
  public static String key(String name, String own) {
    // Example: name "fps" with owner "x" gives "fps@x".
    return own == null ? name : name + "@" + own;
  }

  /** As {@link #bool}, for an int. */
  public static int num(Store def, String name, String own, int fallback) {
    final int base = def.num(name, fallback);
    return own == null ? base : def.num(key(name, own), base);
  }

  /** Whether any of the names has an override stored for the owner. */
  public static boolean own(Store s, String[] names, String own) {
    // Without an owner there are no override keys to find.
    if (own == null) {
      return false;
    }
    for (String name : names) {
      if (s.has(key(name, own))) {
        return true;
      }
    }
    return false;
  }

  /** The override keys of the given names. */
  public static String[] ownKeys(String[] names, String own) {
    // With a null owner this returns the names unchanged, in a new array.
    final String[] out = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      out[i] = key(names[i], own);
    }
    return out;
  }

  /** As {@link #bool}, for a float. */
  public static float real(Store def, String name, String own, float fallback) {
    final float base = def.real(name, fallback);
    return own == null ? base : def.real(key(name, own), base);
  }
}
