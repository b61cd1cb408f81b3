/*
 * Keeps the set of hidden touch-control button ids as a comma-separated string. parse reads it,
 * keeping only allowed ids, and encode writes it back. toggle hides or shows one button but
 * refuses to hide the last visible one.
 */
package dev.daltavik.android;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

final class TouchHidden {
    private TouchHidden() {
    }

    /**
     * Blank items and unknown ids are dropped, and duplicates collapse. A null string gives an
     * empty set.
     */
    public static Set<String> parse(final String csv, final Collection<String> allowed) {
        final Set<String> hidden = new LinkedHashSet<>();
        if (csv == null) return hidden;

        for (final String item : csv.split(",")) {
            final String id = item.trim();
            if (!id.isEmpty() && allowed.contains(id)) hidden.add(id);
        }
        return hidden;
    }

    public static String encode(final Set<String> hidden) {
        return String.join(",", hidden);
    }

    // Flip one button's visibility for the touch controls.
    public static Set<String> toggle(final Set<String> hidden, final String id, final Collection<String> allowed) {
        // Works on a copy, so the set passed in is never changed.
        final Set<String> next = new LinkedHashSet<>(hidden);
        if (!allowed.contains(id)) return next;
        // A hidden id is shown again, with no further checks.
        if (next.remove(id)) return next;

        next.add(id);
        // For example, with allowed {A, B} and hidden {A}, toggling B makes {A, B}. No button is
        // left visible, so the original {A} comes back.
        for (final String button : allowed) {
            if (!next.contains(button))
                return next;
        }
        // Never hide every button.
        return new LinkedHashSet<>(hidden);
    }
}
