/*
 * Keeps the app's account list as tab-separated text in preferences and derives per-account save
 * directories, avatars and launch-environment entries from it. Every read goes through list(),
 * whose parse() step puts FIRST in slot 0 and keeps at most MAX records. Every change reads the
 * list afresh, edits that copy and writes the whole list back through store(). defaultUid() checks
 * the stored default against the current list, and both activeSave() and env(Context) build on it,
 * so a removed or unknown default falls back to FIRST.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The app's user accounts: up to MAX of them, each with a 32 lowercase-hex id
// and a display name of at most NAME_MAX UTF-8 bytes. FIRST is the permanent
// first user; its saves use the plain save directory, while every other user's
// saves live in a sibling directory named after its id.
//
// The list, the default user and the avatar picks are kept in the app's
// preferences.
final class Users {

    /** One account. */
    public static final class User {
        /**
         * The id serves as the key of the avatar preference, as the save-directory suffix and as
         * the id part of a DM_USERS entry.
         */
        final String uid;          /**< 32 lowercase hex — the save-directory key */
        final String name;

        public User(final String uid, final String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    /** The most accounts kept. */
    static final int MAX = 8;
    /** The longest accepted display-name, in UTF-8 bytes. */
    static final int NAME_MAX = 32;
    /** The avatar count — a selected avatar-id is a value below this. */
    static final int AVATARS = 12;
    /** The permanent first user's id; its saves use the plain save directory. */
    static final String FIRST = "78626c000000000153574e4154495645";
    /**
     * KEY holds the text built by format(), and KEY_DEFAULT holds a bare id.
     */
    static private final String KEY = "users";
    static private final String KEY_DEFAULT = "user_default";

    private Users() {}

    /** The stored line format: one record per line, the raw 32 lowercase hex
     *  of the id, a tab, then the name with tab/linefeed flattened to single
     *  spaces. */
    static public String format(final List<User> users) {
        final StringBuilder sb = new StringBuilder();

        // A user ("ab…", "A\tB") becomes the line "ab…\tA B\n". A linefeed left in a name would
        // split the record into two lines when parse() reads it.
        for (final var u : users)
            sb.append(u.uid).append('\t')
                .append(u.name.replace('\n', ' ').replace('\t', ' '))
                .append('\n');

        return sb.toString();
    }

    /** Parse the stored format back. Malformed and duplicate lines are skipped
     *  and an empty or corrupt list degrades to the single default user rather
     *  than throwing. FIRST is always present — prepended when absent, moved to
     *  the front when not. */
    static public List<User> parse(final String raw) {
        final List<User> out = new ArrayList<>();

        // An empty stored string splits into a single empty line, which fails the tab test, so out
        // stays empty and falls through to the FIRST insertion below.
        for (final var line : raw.split("\n")) {
            // A record is its 32 lowercase-hex id, a tab, then the name.
            if (line.indexOf('\t') != 32 || !line.substring(0, 32).matches("[0-9a-f]{32}"))
                continue;
            // The cap counts only accepted records, so every line after the eighth valid one is
            // ignored.
            if (out.size() >= MAX)
                break;
            final String uid = line.substring(0, 32);
            boolean dup = false;
            // The first record with a given id wins. A later line with the same id and another
            // name is dropped.
            for (final var u : out)
                dup |= u.uid.equals(uid);
            if (!dup)
                out.add(new User(uid, line.substring(33)));
        }

        if (out.isEmpty() || !out.get(0).uid.equals(FIRST)) {
            // FIRST keeps its record (and its name, were it listed), never a
            // duplicate, always in slot 0.
            User first = new User(FIRST, "Player");
            for (final var u : out)
                if (u.uid.equals(FIRST))
                    first = u;
            // Removing before inserting keeps FIRST from appearing twice. With eight records and
            // no FIRST, the insert makes nine, and the loop below drops the last one.
            out.removeIf(u -> u.uid.equals(FIRST));
            out.add(0, first);
            while (out.size() > MAX)
                out.remove(out.size() - 1);
        }

        return out;
    }

    /** Percent-encode one name field of an env record: every control byte,
     *  non-ASCII byte, ',' (the record separator) or '%' becomes %HH. */
    static public String pct(final String s) {
        final StringBuilder b = new StringBuilder();
        // The encoding works on UTF-8 bytes, so "é" becomes %C3%A9 and "a,b" becomes "a%2Cb". 0x7F
        // is also escaped because of the >= test.
        for (final byte by : s.getBytes(StandardCharsets.UTF_8)) {
            final int v = by & 0xFF;
            if (v < 0x20 || v >= 0x7F || v == ',' || v == '%')
                b.append(String.format(Locale.ROOT, "%%%02X", v));
            else
                b.append((char)v);
        }
        return b.toString();
    }

    /** Read the stored user list from preferences (empty / unreadable → just
     *  the default user). */
    static public List<User> list(final Context context)
        { return parse(Prefs.of(context).getString(KEY, "")); }

    /** Fill a new slot: mint a fresh id (non-zero, not FIRST) and persist.
     *  Null when the list is already at MAX. */
    static public User add(final Context context, final String name) {
        // The list is re-read here, so a concurrent edit made since the caller's own list() call
        // is not overwritten.
        final List<User> users = list(context);

        if (users.size() >= MAX)
            return null;

        final var rng = new SecureRandom();
        String uid;

        // Sixteen random bytes give the 32 lowercase hex characters that parse() requires. The
        // draw is repeated until it matches neither excluded id.
        do {
            final var b = new byte[16];
            rng.nextBytes(b);
            uid = hex(b);
        } while (uid.equals("0".repeat(32)) || uid.equals(FIRST));

        final var u = new User(uid, clean(name));
        users.add(u);
        store(context, users);

        return u;
    }

    /** Drop a user (FIRST is never dropped) and, should it have been the
     *  default, fall back to FIRST as the default. */
    static public void remove(final Context context, final String uid) {
        // The stored default is checked after the list is written, so a default that pointed at
        // the removed user is reset to FIRST. An id that is not listed still causes the list to be
        // rewritten unchanged.
        if (uid.equals(FIRST))
            return;
        final List<User> users = list(context);
        users.removeIf(u -> u.uid.equals(uid));
        store(context, users);
        if (uid.equals(Prefs.of(context).getString(KEY_DEFAULT, FIRST))) {
            setDefault(context, FIRST);
        }
    }

    /** Rename a user; the name is cleaned as by clean(). */
    static public void rename(final Context context, final String uid, final String name) {
        final List<User> users = list(context);
        // An id with no match leaves the list as it was, but it is still stored.
        for (int i = 0; i < users.size(); ++i)
            if (users.get(i).uid.equals(uid))
                users.set(i, new User(uid, clean(name)));
        store(context, users);
    }

    /** Turn tabs and linefeeds into spaces, trim, and drop code points from the
     *  end until the name fits NAME_MAX UTF-8 bytes. */
    static public String clean(final String name) {
        String s = name.replace('\n', ' ').replace('\t', ' ').trim();
        // Each pass drops one whole code point, so surrogate pairs are never split. For example,
        // 11 × "€" is 33 bytes, and one pass leaves 10 × "€" at 30 bytes.
        while (s.getBytes(StandardCharsets.UTF_8).length > NAME_MAX)
            s = s.substring(0, s.offsetByCodePoints(0, s.codePointCount(0, s.length()) - 1));

        // A second trim removes a space that the cut may have exposed at the end.
        return s.trim();
    }

    /** Lowercase hex of a byte array. */
    static private String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder();

        for (final byte b : bytes)
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));

        return sb.toString();
    }

    static private void store(final Context context, final List<User> users) {
        Prefs.of(context).edit().putString(KEY, format(users)).apply();
    }

    /** The stored default user, or FIRST when that id is not a listed user. */
    static public String defaultUid(final Context context) {
        // The raw stored value is accepted only while it names a listed user.
        final String uid = Prefs.of(context).getString(KEY_DEFAULT, FIRST);

        for (final var u : list(context))
            if (u.uid.equals(uid))
                return uid;

        return FIRST;
    }

    /** Remember which account to launch the game under. */
    static public void setDefault(final Context context, final String uid) {
        Prefs.of(context).edit().putString(KEY_DEFAULT, uid).apply();
    }

    /** The directory a save lives in for one account: the given directory
     *  itself for FIRST, a "_user_<id>" suffixed sibling for everyone else. */
    static public File saveDir(final File identity, final String uid) {
        // For example, identity /x/save and id "ab…" give /x/save_user_ab…, a directory next to
        // the plain one.
        return uid.equals(FIRST) ? identity
            : new File(identity.getParentFile(), identity.getName() + "_user_" + uid);
    }

    /** The save directory of the default account. */
    static public File activeSave(final Context context, final File identity) {
        // A null identity yields null rather than a directory.
        return null == identity ? null : saveDir(identity, defaultUid(context));
    }

    /** Each user's avatar (0..AVATARS-1); FIRST defaults to 0, everyone else
     *  to a pick derived from the id. */
    static public int avatar(final Context context, final String uid) {
        // floorMod keeps a negative hash in range: hashCode -5 gives 7. The stored value is
        // wrapped the same way on read, so a stored 13 reads as 1.
        final int def = uid.equals(FIRST) ? 0
            : Math.floorMod(uid.hashCode(), AVATARS);

        return Math.floorMod(Prefs.of(context).getInt("user_avatar_" + uid, def), AVATARS);
    }

    /** Remember a user's chosen avatar. */
    static public void setAvatar(final Context context, final String uid, final int pick) {
        // Values are wrapped before storing, so pick 12 stores 0 and -1 stores 11.
        Prefs.of(context).edit()
            .putInt("user_avatar_" + uid, Math.floorMod(pick, AVATARS)).apply();
    }

    /** The users in the engine's launch environment: DM_USERS is the
     *  comma-separated id:percent-encoded-name list and DM_USER names the
     *  active account; both are emitted together. */
    static public List<String> env(final Context context)
        { return env(list(context), defaultUid(context)); }

    static public List<String> env(final List<User> users, final String active) {
        final var env = new ArrayList<String>();

        // A lone user still named "Player": emit nothing.
        if (users.size() == 1 && users.get(0).name.equals("Player"))
            return env;

        final var sb = new StringBuilder("DM_USERS=");
        // Two users give, for example, "DM_USERS=" + FIRST + ":Player,ab…:Sam%2C%20Jr" — the comma
        // in the name is escaped so it cannot split records.
        for (int i = 0; i < users.size(); ++i)
            sb.append(i > 0 ? "," : "").append(users.get(i).uid)
                .append(':').append(pct(users.get(i).name));

        env.add(sb.toString());
        // This overload does not check active against users. env(Context) passes defaultUid(),
        // which is always a listed id.
        env.add("DM_USER=" + active);

        return env;
    }
}
