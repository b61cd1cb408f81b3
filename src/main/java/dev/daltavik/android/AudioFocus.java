/*
 * Turns audio focus changes into a pause decision and remembers, in one flag, whether focus has to
 * be asked for again. changed() is fed each focus change, requested() records each request's
 * outcome, and askAgain() reads the flag that both maintain.
 */
package dev.daltavik.android;

/**
 * The audio-focus decision of a played game, separated from the AudioManager plumbing.
 * Pure logic, unit-testable.
 */
final class AudioFocus {

    static final int GAIN = 1;          // AudioManager.AUDIOFOCUS_GAIN
    static final int LOSS = -1;         // AudioManager.AUDIOFOCUS_LOSS
    static final int LOSS_TRANSIENT = -2;          // AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
    static final int LOSS_TRANSIENT_CAN_DUCK = -3; // AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK

    private boolean dropped;

    public AudioFocus() {}

    /**
     * The pause decision of a focus change: true = the game must pause now. A permanent loss
     * pauses unless keepPlaying is set; both transient losses pause.
     */
    public boolean changed(int focusChange, boolean keepPlaying) {
        if (focusChange == GAIN) {
            dropped = false;
            return false;
        }
        if (focusChange == LOSS) {
            dropped = true;
            return !keepPlaying;
        }
        // Transient losses pause but leave the flag as it was, so askAgain() does not report them;
        // any other code returns false.
        return focusChange == LOSS_TRANSIENT || focusChange == LOSS_TRANSIENT_CAN_DUCK;
    }

    public boolean changed(int focusChange) {
        return changed(focusChange, false);
    }

    /** True when focus should be requested again: a request failed or focus was lost for good. */
    public boolean askAgain() { return dropped; }

    /** The outcome of a focus request: a denied request counts as dropped focus. */
    public void requested(boolean granted) { dropped = !granted; }
}
