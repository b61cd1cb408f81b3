/*
 * Checks the built-in profile table for one listed title and one unlisted title: the lookup, the
 * reason given for a missing title, and how DumpLayout labels a version with and without a
 * profile.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The built-in table: a title this app plays, and one it does not. */
public class ProfileTest {
    @Test
    public void knownAndUnknownTitle() {
        Profile known = Profile.of("0400486024dec000");
        assertNotNull(known);
        // The id is in upper case here, and missing still returns null for it, so the table's
        // match is expected not to depend on case.
        assertNull(Profile.missing("0400486024DEC000", null));
        assertEquals("1.0.0", DumpLayout.versionLabel(known, 0));
        assertEquals(1, known.buildMap().size());

        assertNull(Profile.of("0100000000010000"));
        String why = Profile.missing("0100000000010000", "Other");
        assertTrue(why, why.startsWith("Other (0100000000010000) is not supported"));
        assertEquals("65536", DumpLayout.versionLabel(null, 65536));
    }
}
