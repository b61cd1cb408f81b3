/*
 * Resolves the folders for packs and saves under one storage root, preferring the app-specific
 * external folder and falling back to internal storage.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/**
 * The storage root for user files: the app-specific external files folder, or the internal
 * files folder when Android cannot provide the external one.
 */
final class AppStorage {

    private AppStorage() {}

    /** One pack file under the packs folder, recovered by PackZip first. */
    public static File pack(Context context, String key) {
        File archive = new File(packs(context), key);
        // PackZip.recover runs on every lookup, before the file is handed back.
        PackZip.recover(archive);
        return archive;
    }

    /** The folder holding the game packs. */
    public static File packs(Context context) {
        return new File(root(context), "packs");
    }

    public static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        // packs() and save() both build on this, so they always share the same root.
        return external != null ? external : context.getFilesDir();
    }

    /** One game's save folder. */
    public static File save(Context context, String gameId) {
        return new File(root(context), "saves/" + gameId);
    }
}
