package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's text and tables come from its resources and assets: Tx formats a string, picks a
 * plural and reads an array, and the advanced page's table parses from its asset.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void textThroughTx() {
        // The manifest's Application (NxApp) has set NxApp.app, which Tx reads.
        // A formatted string: its argument goes in, and "100%%" comes out as one percent sign.
        assertEquals("Dynamic resolution: 60% to 100%", Tx.s(R.string.game_drs_title_to_100, "60%"));
        // Without arguments the text is not formatted.
        assertEquals("Opacity (%)", Tx.s(R.string.settings_opacity_percent));
        // A plural picks its form by the count.
        assertEquals("1 save backed up.", Tx.n(R.plurals.settings_update_saves_backed_up, 1, 1));
        assertEquals("3 saves backed up.", Tx.n(R.plurals.settings_update_saves_backed_up, 3, 3));
        // Arrays follow the code that indexes them: the overlay's label choices by LayerStatus'
        // modes, the Xbox label modes in step with Prefs.XBOX_NAMES, the last mode included.
        assertEquals(LayerStatus.LABEL_FULL + 1, Overlay.labelChoices().length);
        assertEquals(Prefs.XBOX_NAMES.length, Tx.arr(R.array.arr_xbox).length);
        assertEquals("Swap labels for X/Y, swap buttons A/B", Prefs.xboxLabel(Prefs.XBOX_NAMES.length - 1));
    }

    @Test
    public void advancedTableFromItsAsset() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<AdvancedTable.Row> rows = AdvancedSettings.table(ctx);
        assertFalse(rows.isEmpty());
        // The settings the code writes itself are rows that take the values it writes.
        AdvancedTable.Row soft = AdvancedTable.find(rows, "DM_VK_TEX_SOFT");
        assertNotNull(soft);
        assertTrue(soft.editable() && soft.accepts("1") && soft.accepts("0"));
        AdvancedTable.Row part = AdvancedTable.find(rows, "DM_VK_PLACE_PART_MB");
        assertNotNull(part);
        assertTrue(part.accepts("256"));
        assertFalse(part.accepts("99999"));
        assertEquals("MB", part.unit());
        assertTrue(AdvancedTable.find(rows, "DM_VK_MESH").accepts("0"));
        // A value the bridge stores for a game comes back as an environment line for that game.
        AdvancedSettings.set(ctx, "DM_VK_PLACE_PART_MB", "0100000000010000", "256");
        assertTrue(AdvancedSettings.lines(ctx, "0100000000010000", null).contains("DM_VK_PLACE_PART_MB=256"));
        // Its meaning for the info sheet comes from the second asset.
        assertNotNull(AdvancedSettings.meaning(ctx, "DM_VK_MESH"));
    }
}
