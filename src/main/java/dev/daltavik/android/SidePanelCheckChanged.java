/*
 * Forwards CompoundButton checked changes, with the owning SidePanel, to one of four SidePanel
 * static handlers selected by the classId fixed at construction.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

public final class SidePanelCheckChanged implements CompoundButton.OnCheckedChangeListener {
	private final int classId;
	private final SidePanel panel;

	public SidePanelCheckChanged(SidePanel panel, int classId) {
		this.classId = classId;
		this.panel = panel;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Case order does not affect matching: ids 0, 1 and 2 each have their own handler, and
		// every other id goes to the default branch.
		switch (classId) {
			default -> SidePanel.onRumbleToggled(panel, button, checked);
			case 2 -> SidePanel.onHoldSixtyToggled(panel, button, checked);
			case 1 -> SidePanel.onDecoupleToggled(panel, button, checked);
			case 0 -> SidePanel.onStatisticsToggled(panel, button, checked);
		}
	}
}
