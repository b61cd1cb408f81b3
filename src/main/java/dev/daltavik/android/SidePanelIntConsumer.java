/*
 * Wraps a SidePanel as an IntConsumer, sending each accepted int to one of two SidePanel static
 * handlers picked by classId.
 */
package dev.daltavik.android;

import java.util.function.IntConsumer;

public final class SidePanelIntConsumer implements IntConsumer {
	private final int classId;
	private final SidePanel panel;

	public SidePanelIntConsumer(SidePanel panel, int classId) {
		this.classId = classId;
		this.panel = panel;
	}

	@Override
	public void accept(int value) {
		// Only classId 0 takes its own branch; all other ids share the default handler.
		switch (classId) {
			default -> SidePanel.stepTab(panel, value);
			case 0 -> SidePanel.applyFrameRateCap(panel, value);
		}
	}
}
