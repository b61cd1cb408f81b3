/*
 * Looks up app strings, string arrays and plurals through the application-wide NxApp.app
 * resources, so no Context is needed.
 */
package dev.daltavik.android;

import android.content.res.Resources;

final class Tx {
    private Tx() {
    }

    private static Resources res() {
        return NxApp.app.getResources();
    }

    public static String s(final int id, final Object... args) {
        // Without arguments the plain lookup is used, so format characters in the string are left
        // as they are.
        return args.length == 0 ? res().getString(id) : res().getString(id, args);
    }

    public static String[] arr(final int id) {
        return res().getStringArray(id);
    }

    public static String n(final int id, final int n, final Object... args) {
        return res().getQuantityString(id, n, args);
    }
}
