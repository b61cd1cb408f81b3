/*
 * Decides whether a title should be played through the program that DumpLayout finds at index 1 of
 * its game directory, and builds the game to launch when it should. program1 reads that program's
 * id from exefs/main.npdm through Pack.programId and caches the result per file state. on and set
 * keep a per-title preference. offered requires that id to exist, to have a Profile and to differ
 * from the current title. forPlay and control combine the preference with offered to pick a pack
 * directory or a control folder.
 */
package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Edition {
    /**
     * Keys are path, length and modification time joined by colons; an empty value records a
     * failed read. Every access synchronizes on the map itself.
     */
    private static final Map<String, String> cache = new HashMap<>();

    private Edition() {
    }

    public static File control(Context context, Game game) {
        // A game that already is program 1 always goes on; any other game needs both the
        // preference and offered.
        if (!isProgram1(game) && (!on(context, game.titleId) || !offered(game))) {
            return null;
        }
        File dir = new File(game.gameDir);
        File programDir = DumpLayout.programDir(dir, 1);
        File control = programDir == null ? null : new File(programDir, "control");
        // The folder is returned only when control.nacp is a regular file inside it; otherwise the
        // result is null.
        return control != null && new File(control, "control.nacp").isFile() ? control : null;
    }

    public static Game forPlay(Context context, Game game) {
        // Returning the original game means "play as is"; null is kept for when neither candidate
        // holds a pack.
        if (!on(context, game.titleId) || !offered(game)) {
            return game;
        }
        String program1 = program1(new File(game.gameDir));
        File dir = new File(game.gameDir).getAbsoluteFile();
        // Candidates in order: the app-storage pack for the id, then "<id>-work/android-pack"
        // beside the game directory, so a game in /g/T looks in /g/<id>-work/android-pack.
        File[] candidates = new File[]{AppStorage.pack(context, program1), new File(dir.getParentFile(), program1 + "-work/android-pack")};
        // The first pass prefers a pack with a library per Pack.libraryOf; the second accepts any
        // pack.tsv, keeping the same order.
        for (File file : candidates) {
            if (new File(file, "pack.tsv").isFile() && Pack.libraryOf(file) != null) {
                return new Game(program1, name(game), game.gameDir, file.getPath());
            }
        }
        for (File file : candidates) {
            if (new File(file, "pack.tsv").isFile()) {
                return new Game(program1, name(game), game.gameDir, file.getPath());
            }
        }
        return null;
    }

    public static boolean isProgram1(Game game) {
        // A null program1 makes equals false, so a directory without program 1 is never program 1.
        return game.titleId.equals(program1(new File(game.gameDir)));
    }

    public static String name(Game game) {
        return game.name + " - Nintendo Switch 2 Edition";
    }

    public static boolean offered(Game game) {
        String program1 = program1(new File(game.gameDir));
        return program1 != null && Profile.of(program1) != null && !program1.equals(game.titleId);
    }

    public static boolean on(Context context, String titleId) {
        return Prefs.of(context).getBoolean(Prefs.gameKey("edition_program1", titleId), false);
    }

    public static String program1(File sourceDir) {
        File programDir = DumpLayout.programDir(sourceDir, 1);
        if (programDir == null) {
            return null;
        }
        File main = new File(programDir, "exefs/main.npdm");
        // Replacing or touching main.npdm changes the key, so an id cached for an older file is
        // not reused.
        String key = main.getAbsolutePath() + ":" + main.length() + ":" + main.lastModified();
        synchronized (cache) {
            if (cache.containsKey(key)) {
                String cached = cache.get(key);
                return cached.isEmpty() ? null : cached;
            }
        }
        String program;
        try {
            program = Pack.programId(main);
        } catch (IOException e) {
            // A read failure is cached as empty, so the file is not read again until its key
            // changes.
            program = "";
        }
        synchronized (cache) {
            cache.put(key, program);
        }
        return program.isEmpty() ? null : program;
    }

    public static void set(Context context, String titleId, boolean value) {
        // Uses the same preference key that on reads; apply writes it in the background.
        Prefs.of(context).edit().putBoolean(Prefs.gameKey("edition_program1", titleId), value).apply();
    }
}
