/*
 * Two stateless boolean checks over flags and entry strings passed in by the caller.
 */
package dev.daltavik.android;

/**
 * The pure verdicts behind the running-guest guards.
 */
final class RunGuard {

    private RunGuard() {}

    /**
     * True when a guest was running and {@code camePlaying} is not set.
     */
    public static boolean endsProcess(boolean guestRunning, boolean camePlaying) {
        return guestRunning && !camePlaying;
    }

    /**
     * True when a guest plays and the running entry is known and is not
     * our own.
     */
    public static boolean otherRunning(boolean guestPlaying, String runningEntry, String ownEntry) {
        // A null running entry gives false, so an unknown entry never counts as another guest's.
        return guestPlaying
            && runningEntry != null
            && !runningEntry.equals(ownEntry);
    }
}
