/*
 * Keeps the list's order as newline-separated ids of the form upper-cased kind, '|', name. move,
 * front and write return new lists and leave their input alone. sort places items by their ids'
 * positions, then lets an unmatched item take an unclaimed slot whose part before the first '|'
 * equals its own. recent prepends ids the order does not yet cover. decode and encode turn the
 * list into stored text and back.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/** The order games sit in the list, which is a user's to change. */
final class GameOrder {

    private GameOrder() {}

    /** The id the order names an entry by. */
    public static String id(String kind, String name) {
        // Locale.ROOT keeps upper-casing the same whatever the device language, so stored ids stay
        // stable.
        return kind.toUpperCase(java.util.Locale.ROOT) + "|" + name;
    }

    public static List<String> decode(String text) {
        List<String> order = new ArrayList<>();
        if (text == null) return order;
        for (String line : text.split("\n"))
            if (!line.isEmpty() && !order.contains(line)) order.add(line);
        return order;
    }

    public static String encode(List<String> order) {
        return String.join("\n", order);
    }

    /** A copy of the order. */
    public static List<String> write(List<String> order) {
        return new ArrayList<>(order);
    }

    /**
     * @return a copy with id moved by where places, clamped to the ends, or
     *     unchanged where the id is not in it
     */
    public static List<String> move(List<String> order, String id, int where) {
        List<String> out = new ArrayList<>(order);
        int from = out.indexOf(id);
        if (from < 0) return out;
        // Size 5, from 3: where +4 clamps to 4, and where -10 clamps to 0. After the removal,
        // index size-1 is one past the end, so add appends there.
        int to = Math.max(0, Math.min(out.size() - 1, from + where));
        out.remove(from);
        out.add(to, id);
        return out;
    }

    /**
     * @return the order with id first and its other occurrences removed
     */
    public static List<String> front(List<String> order, String id) {
        List<String> out = new ArrayList<>(order.size() + 1);
        out.add(id);
        for (String o : order) if (!o.equals(id)) out.add(o);
        return out;
    }

    /**
     * Sorts items by where their ids stand in the order. An item whose id is not
     * in it takes a free slot whose id no item has and whose title matches its
     * own; items with no slot at all come last.
     *
     * @return the items in that order
     */
    public static <T> List<T> sort(List<T> items, List<String> order, Function<T, String> id) {
        int n = items.size();
        int[] slot = new int[n];
        // A claimed slot cannot be reused. Of two items with the same id, only the first gets the
        // exact slot, and the second falls to the second pass.
        boolean[] ordered = new boolean[order.size()];
        Set<String> listed = new HashSet<>();
        for (T item : items) listed.add(id.apply(item));
        for (int i = 0; i < n; i++) {
            slot[i] = -1;
            int s = order.indexOf(id.apply(items.get(i)));
            if (s >= 0 && !ordered[s]) { slot[i] = s; ordered[s] = true; }
        }
        for (int i = 0; i < n; i++) {
            if (slot[i] >= 0) continue;
            String key = title(id.apply(items.get(i)));
            for (int s = 0; s < order.size(); s++) {
                if (ordered[s]) continue;
                // a slot named by an item's own id is left to that item
                if (listed.contains(order.get(s))) continue;
                if (title(order.get(s)).equals(key)) { slot[i] = s; ordered[s] = true; break; }
            }
        }
        Integer[] rank = new Integer[n];
        for (int i = 0; i < n; i++) rank[i] = i;
        // Arrays.sort on objects is stable. Slotless items, all ranked MAX_VALUE, keep their input
        // order at the end.
        Arrays.sort(rank, (a, b) -> Integer.compare(
                slot[a] < 0 ? Integer.MAX_VALUE : slot[a], slot[b] < 0 ? Integer.MAX_VALUE : slot[b]));
        List<T> out = new ArrayList<>(n);
        for (int r : rank) out.add(items.get(r));
        return out;
    }

    /** The part of an id before the first '|', or the whole id. */
    private static String title(String id) {
        // For ids built by id(), this is the upper-cased kind.
        int bar = id.indexOf('|');
        return bar < 0 ? id : id.substring(0, bar);
    }

    /**
     * @return order with the ids it does not yet name prepended; null where
     *     there are none
     */
    public static List<String> recent(List<String> order, List<String> ids) {
        Set<String> taken = new HashSet<>();
        for (String o : order) taken.add(title(o));
        List<String> fresh = new ArrayList<>();
        for (String id : ids)
            // An id neither listed nor sharing a title with a listed one
            if (!order.contains(id) && !taken.contains(title(id))) fresh.add(0, id);
        if (fresh.isEmpty()) return null;
        fresh.addAll(order);
        return fresh;
    }
}
