/*
 * View click listener that hands the clicked view, with the owning SidePanel, to one of two
 * SidePanel static handlers picked by classId.
 */
package dev.daltavik.android;

import android.view.View;

public final class SidePanelViewClick implements View.OnClickListener {
	private final int classId;
	private final SidePanel panel;

	public SidePanelViewClick(SidePanel panel, int classId) {
		this.classId = classId;
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		// Only classId 0 takes the first branch; other ids use the default.
		switch (classId) {
			case 0 -> SidePanel.onTabClick(panel, view);
			default -> SidePanel.onOutsideTap(panel, view);
		}
	}
}
