/*
 * Looks up UI text by key in the optional Source held in a shared field, falls back to the
 * caller's English template, then formats the result with Locale.ROOT. english() sets a per-thread
 * flag for the length of a block, so s() and n() on that thread skip the Source. It then restores
 * the earlier value, so nested blocks unwind correctly.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.function.Supplier;

// Resolves UI wording against an optional installed Source, with the caller's
// text as fallback. Inside english() the Source is bypassed.
final class Words {

    interface Source {
        String string(String key);
        String plural(String key, int count);
    }

    /**
     * Volatile, so a Source installed on one thread is seen by lookups on others. Null means only
     * fallbacks are used.
     */
    static volatile Source source;

    static private final ThreadLocal<Boolean> ENGLISH = new ThreadLocal<>();

    private Words() {}

    /** Run a wording block with the fallback (English) texts pinned. */
    static public <T> T english(final Supplier<T> block) {
        final var was = ENGLISH.get();
        ENGLISH.set(true);

        try {
            return block.get();
        } finally {
            // Restoring the saved value, which is null outside any block, keeps an enclosing
            // english() block pinned after an inner one ends.
            ENGLISH.set(was);
        }
    }

    static private String format(final String template, final Object[] args) {
        // Without args the template is returned as is, so a text such as "100%" is never read as a
        // format pattern.
        return args.length == 0 ? template : String.format(Locale.ROOT, template, args);
    }

    /** A plural-aware format: the source's text for [count], the
     *  [one]/[other] pair as fallback. */
    static public String n(final String key, final int count, final String one,
            final String other, final Object... args) {
        final var src = ENGLISH.get() == null ? source : null;
        final var shipped = null != src ? src.plural(key, count) : null;
        // When no source text is found, count 1 picks one and every other count, including 0,
        // picks other.
        final var picked = null != shipped ? shipped : (1 == count ? one : other);

        return format(picked, args);
    }

    /** A format: the source's text when it has one, the caller's fallback
     *  template otherwise. */
    static public String s(final String key, final String fallback, final Object... args) {
        final var src = ENGLISH.get() == null ? source : null;
        final var shipped = null != src ? src.string(key) : null;

        return format(null != shipped ? shipped : fallback, args);
    }
}
