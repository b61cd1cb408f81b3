/*
 * Checked-change listener for one Profile.Option, forwarding the panel, the option, the button and
 * the new state to one of two SidePanel static handlers by classId.
 */
package dev.daltavik.android;

import android.widget.CompoundButton;

public final class SidePanelOptionChanged implements CompoundButton.OnCheckedChangeListener {
	private final int classId;
	private final Profile.Option option;
	private final SidePanel panel;

	public SidePanelOptionChanged(SidePanel panel, Profile.Option option, int classId) {
		this.classId = classId;
		this.panel = panel;
		this.option = option;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// classId 0 selects its own handler; every other value uses the default.
		switch (classId) {
			default -> SidePanel.onNextStartOptionToggled(panel, option, button, checked);
			case 0 -> SidePanel.onLiveOptionToggled(panel, option, button, checked);
		}
	}
}
