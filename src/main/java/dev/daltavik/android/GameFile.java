/*
 * Pure decisions and English messages for a library entry whose game file, pack folder or save
 * folder needs attention. Callers do the probing and pass in the facts as booleans or strings;
 * nothing here touches the disk.
 */
package dev.daltavik.android;

import java.util.List;

/**
 * Checks and messages for a game whose file or save folder is missing, unreadable or holds
 * another game.
 */
final class GameFile {

    private GameFile() {
    }

    /** The pack folder to switch to, or null when it stays as it is. */
    public static String packFix(String packDir, boolean editionMixed, String covered, String bound) {
        // A mixed edition never gets a new pack folder. Otherwise a differing covered folder wins,
        // and then bound. Example: packDir "/p1", covered null, bound "/p2" gives "/p2"; with
        // covered "/p1", bound "/p1" the result is null. bound must be non-null whenever this step
        // is reached.
        if (editionMixed) {
            return null;
        }
        if (covered != null && !covered.equals(packDir)) {
            return covered;
        }
        return bound.equals(packDir) ? null : bound;
    }

    public static boolean gone(boolean exists, boolean manualImport) {
        // Only a manual import can be gone; a missing folder that was not picked by hand returns
        // false.
        return manualImport && !exists;
    }

    public static String goneText(String fileName) {
        return "The game file is gone: " + fileName + ". Pick it again, or remove the game.";
    }

    /** Index of the entry with this game folder, or -1. */
    public static <T extends GameList.View> int index(List<T> games, String gameDir) {
        for (int i = 0; i < games.size(); i++) {
            // Compares the stored strings exactly, without canon, and returns the first match.
            if (games.get(i).gameDir().equals(gameDir)) {
                return i;
            }
        }
        return -1;
    }

    /** Why a picked file cannot be linked to this game, or null when it can. */
    public static String relinkProblem(String wantId, String wantName, String gotId, String fileName) {
        // A null id means the picked file could not be identified as any game.
        if (gotId == null) {
            return fileName + " is not a game this app can read.";
        }
        // Title ids are compared ignoring case, so "0100abc" and "0100ABC" are the same game.
        if (!gotId.equalsIgnoreCase(wantId)) {
            return fileName + " holds another game (" + gotId + "), not " + wantName + " ("
                    + wantId + "). Pick " + wantName + "'s file, or add it with Add game.";
        }
        return null;
    }

    public static boolean saveGone(String gameSaves, boolean exists, boolean manual) {
        // All three must hold: a save path is set, it was picked by hand, and it no longer exists.
        return gameSaves != null && manual && !exists;
    }

    public static String saveGoneText(String folder) {
        return "The save folder " + folder + " is gone. Use the app's save, or pick the folder again.";
    }

    public static boolean saveLocked(boolean service, boolean readable, boolean exists) {
        // Applies only when service is true, and then a missing folder counts as locked just as an
        // unreadable one does.
        return service && (!readable || !exists);
    }

    public static String saveLockedText(String folder) {
        return "The save folder " + folder
                + " is there, but this app cannot read or write it (it was made or replaced"
                + " outside the app, by a file manager or adb). Nothing was changed. Move"
                + " that folder out with the tool that made it, then use Import save on"
                + " the game's page.";
    }
}
