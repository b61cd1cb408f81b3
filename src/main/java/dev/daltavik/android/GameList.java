/*
 * Works out which library entries are the same game, so the shelf draws each game once. Paths are
 * compared only after canon. Entries count as one game when they share a folder, or share a title
 * and a non-null path key. collapse groups these links transitively with a union-find and keeps
 * the best row of each group; matches and others answer the same question for a single game.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Game identity on the shelf. {@link #collapse} picks one entry per game to draw;
 * {@link #others} lists the other entries with the same title.
 */
final class GameList {

    /** What the two rules need from a list entry. */
    public interface View {
        String gameDir();

        String titleId();

        /** Decides which copy of a set stays on the shelf when readiness ties. */
        long used();
    }

    private GameList() {
    }

    /**
     * The one spelling every path comparison goes by: normalised, and resolved to the
     * canonical path when the file exists.
     */
    public static String canon(String p) {
        // Null or empty input is returned unchanged.
        if (p == null || p.isEmpty()) {
            return p;
        }
        p = Frontend.normal(p);
        try {
            File f = new File(p);
            if (f.exists()) { // only an existing path can be resolved
                // Frontend.normal is applied again after resolving, so resolved and unresolved
                // paths share one spelling.
                p = Frontend.normal(f.getCanonicalPath());
            }
        } catch (IOException | SecurityException ignored) {
            // keep the normalised spelling
        }
        return p;
    }

    /** Whether two paths name the same place after {@link #canon}. */
    public static boolean samePath(String a, String b) {
        // False when either side is null, even when both are.
        return a != null && b != null && canon(a).equals(canon(b));
    }

    /** Whether two entries are the same game: same folder, or same title with the same
     *  non-null path key. */
    public static boolean same(View a, String pathA, View b, String pathB) {
        // A null pathA never matches by key, even against a null pathB.
        return samePath(a.gameDir(), b.gameDir())
                || (a.titleId().equalsIgnoreCase(b.titleId()) && pathA != null && pathA.equals(pathB));
    }

    /** The indices of the entries that are this game: same canonical folder, or same title
     *  with the same key. */
    public static <T extends View> List<Integer> matches(List<T> games,
            String titleId, String gameDir, String planned, Function<T, String> plain) {
        ArrayList<Integer> out = new ArrayList<>();
        // The wanted folder is resolved once, outside the loop.
        String want = canon(gameDir);
        for (int i = 0; i < games.size(); i++) {
            T g = games.get(i);
            if (canon(g.gameDir()).equals(want)) {
                out.add(i);
            } else if (planned != null && g.titleId().equalsIgnoreCase(titleId)
                    && planned.equals(plain.apply(g))) {
                out.add(i);
            }
        }
        return out;
    }

    /** The OTHER rows with the SAME titleID, whatever shape the folders have. */
    public static <T extends View> List<Integer> others(List<T> games,
            String titleId, String gameDir, String planned, Function<T, String> plain) {
        List<Integer> all = matches(games, titleId, gameDir, planned, plain);
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < games.size(); i++) {
            // Rows found by matches are excluded; the rest need only the same title, ignoring
            // case.
            if (!all.contains(i) && games.get(i).titleId().equalsIgnoreCase(titleId)) {
                out.add(i);
            }
        }
        return out;
    }

    // --- The collapse: entries linked by same(), grouped by union-find ---

    /** Readiness probed lazily and at most once per row. */
    private static <T extends View> boolean readyAt(List<T> games,
            Predicate<T> ready, Boolean[] memo, int i) {
        // A null slot means not yet probed, so ready.test runs at most once per row, however often
        // better asks.
        if (memo[i] == null) {
            memo[i] = ready.test(games.get(i));
        }
        return memo[i];
    }

    /** Which row represents a set: the ready one first, then the higher used(), then the
     *  later row. */
    private static <T extends View> boolean better(List<T> games,
            Predicate<T> ready, Boolean[] memo, int a, int b) {
        // Example: when both rows are ready, with used() 5 and 9, the second row wins; when used()
        // also ties, the later index wins.
        boolean ra = readyAt(games, ready, memo, a);
        if (ra != readyAt(games, ready, memo, b)) {
            return ra;
        }
        long ua = games.get(a).used(), ub = games.get(b).used();
        if (ua != ub) {
            return ua > ub;
        }
        return a > b;
    }

    private static int find(int[] p, int x) {
        while (p[x] != x) {
            // Path halving: each step points x at its grandparent, shortening the chain for later
            // finds.
            x = p[x] = p[p[x]]; // path halving
        }
        return x;
    }

    private static void union(int[] p, int a, int b) {
        int ra = find(p, a), rb = find(p, b);
        if (ra != rb) {
            // The larger root is hung under the smaller, so each set's root is its lowest index.
            p[Math.max(ra, rb)] = Math.min(ra, rb);
        }
    }

    /**
     * One representative per game. Entries are linked by {@link #same} and grouped
     * transitively, so a chain of matches ends up in one set.
     */
    public static <T extends View> List<T> collapse(List<T> games, Function<T, String> path,
            Predicate<T> ready) {
        int n = games.size();
        // Path keys are computed once per row rather than on every pair comparison.
        String[] p = new String[n];
        for (int i = 0; i < n; i++) {
            p[i] = path.apply(games.get(i));
        }
        int[] root = new int[n];
        for (int i = 0; i < n; i++) {
            root[i] = i;
        }
        // Every pair is compared. If A shares a folder with B, and B shares a title and key with
        // C, then A and C land in one set even though they do not match directly.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (same(games.get(i), p[i], games.get(j), p[j])) {
                    union(root, i, j);
                }
            }
        }
        Boolean[] memo = new Boolean[n]; // one readiness probe per row, never more
        int[] best = new int[n];
        Arrays.fill(best, -1);
        for (int i = 0; i < n; i++) {
            int r = find(root, i);
            // best is indexed by set root and holds the winning row so far; -1 means the set has
            // no candidate yet.
            if (best[r] < 0 || better(games, ready, memo, i, best[r])) {
                best[r] = i;
            }
        }
        ArrayList<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Walks rows in their original order, so the shelf keeps the list's order among
            // representatives.
            if (best[find(root, i)] == i) {
                out.add(games.get(i));
            }
        }
        return out;
    }
}
