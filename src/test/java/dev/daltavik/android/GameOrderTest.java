package dev.daltavik.android;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's order: moves clamp to the ends, and a renamed game keeps its old place. */
@RunWith(RobolectricTestRunner.class)
public class GameOrderTest {
    @Test
    public void moveClampsAndRenamedGameTakesItsFreeSlot() {
        List<String> order = GameOrder.decode("DUMP|a\nNUP|b\nDUMP|c");
        assertEquals(Arrays.asList("DUMP|a", "DUMP|c", "NUP|b"), GameOrder.move(order, "NUP|b", 10));
        // "DUMP|c" was renamed to "DUMP|z": it takes the free DUMP slot, not the end of the list
        List<String> items = Arrays.asList(GameOrder.id("nup", "b"), GameOrder.id("dump", "z"), GameOrder.id("dump", "a"));
        assertEquals(Arrays.asList("DUMP|a", "NUP|b", "DUMP|z"), GameOrder.sort(items, order, s -> s));
    }
}
