/*
 * Defines an activity with a nested Problem record for one checked game; label and prepare are
 * fixed when it is built, and the other fields are filled in later.
 */
package dev.daltavik.android;

import android.app.Activity;

import java.io.File;

public final class MainActivity extends Activity {

    /** A game's problem, as found when the game is checked. */
    public static final class Problem {
        final String label;
        final boolean prepare;
        ShaderState.Off off = ShaderState.Off.NONE;
        boolean onDemand, legacy, shadersOnly, anyway, working, playable;
        /**
         * These start empty rather than null.
         */
        String reason = "", detail = "";
        boolean repick, resume;
        File saveGone;

        public Problem(String label, boolean prepare) { this.label = label; this.prepare = prepare; }
    }
}
