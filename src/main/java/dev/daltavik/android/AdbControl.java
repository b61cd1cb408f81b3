/*
 * Holds a fixed, ordered list of extra names and two stateless static checks: allowed gates a
 * request on whether adb is active and an extra is set, and asked filters the list through a
 * caller-supplied predicate.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

final class AdbControl {

    /** Names of the extras that may be read, in order. */
    static final List<String> EXTRAS = Collections.unmodifiableList(Arrays.asList(
            "game", "add_game", "pack", "save", "run", "no_pause",
            "ondevice_dump", "ondevice_start", "ondevice_pause", "ondevice_go_on",
            "ondevice_pack", "show_when_locked",
            "gpu_driver_zip", "gpu_driver",
            "pack_title", "pack_game", "pack_export", "pack_import",
            "release_page_sample"
    ));

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static members.
     */
    private AdbControl() {
    }

    /**
     * Returns true unless {@code adbActive} is set while {@code extraSet} is not.
     */
    public static boolean allowed(boolean adbActive, boolean extraSet) {
        // When adbActive is false the result is always true; (true, false) gives false and (true,
        // true) gives true.
        return !adbActive || extraSet;
    }

    /**
     * The extras from {@link #EXTRAS} that the predicate accepts, in order.
     */
    public static List<String> asked(Predicate<String> hasExtra) {
        // Returns a new list that is empty when the predicate accepts nothing and has no repeats,
        // since EXTRAS holds none.
        ArrayList<String> present = new ArrayList<>();
        for (String extra : EXTRAS) {
            if (hasExtra.test(extra)) {
                present.add(extra);
            }
        }
        return present;
    }
}
