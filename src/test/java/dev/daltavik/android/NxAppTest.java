/*
 * Checks the process start: the Robolectric application is stored in NxApp.app, and Words.source
 * resolves string resources by name, giving null for an unknown name.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process start: the manifest's Application wires name lookups against the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class NxAppTest {
    @Test
    public void startWiresStringLookupByName() {
        assertSame(RuntimeEnvironment.getApplication(), NxApp.app);
        assertEquals("Lichii", Words.source.string("app_name"));
        assertNull(Words.source.string("no_such_string_name"));
    }
}
