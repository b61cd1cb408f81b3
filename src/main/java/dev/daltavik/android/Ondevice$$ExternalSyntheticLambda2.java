/*
 * A Predicate that tests its argument against a captured long, with the id choosing one of three
 * static checks. Ids 0 and 1 expect a String argument and any other id expects a Long, and a
 * mismatch throws ClassCastException.
 */
package dev.daltavik.android;

import java.util.function.Predicate;

public final class Ondevice$$ExternalSyntheticLambda2 implements Predicate {
    public final int $r8$classId;
    /**
     * Passed as the first argument to whichever check the id selects.
     */
    public final long f$0;

    public Ondevice$$ExternalSyntheticLambda2(int i, long l) {
        $r8$classId = i;
        f$0 = l;
    }

    @Override
    public final boolean test(Object o) {
        switch ($r8$classId) {
            case 0:
                return Ondevice.sampleMayStart(f$0, (String) o);
            case 1:
                return ShaderLibs.isStaleMove(f$0, (String) o);
            default:
                return BananaBackgroundView.hasGrownBack(f$0, (Long) o);
        }
    }
}
