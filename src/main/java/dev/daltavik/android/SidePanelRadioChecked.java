/*
 * Routes RadioGroup checked changes to one of three SidePanel static handlers by classId, casting
 * the stored target to whatever type that handler takes.
 */
package dev.daltavik.android;

import android.widget.RadioGroup;

public final class SidePanelRadioChecked implements RadioGroup.OnCheckedChangeListener {
	private final int classId;
	private final Object target;

	public SidePanelRadioChecked(int classId, Object target) {
		this.classId = classId;
		this.target = target;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int triad) {
		// Ids 0 and 1 need a SidePanel target, and any other id needs an
		// Lsfg$$ExternalSyntheticLambda7; a mismatched target throws ClassCastException only when
		// the group changes.
		switch (classId) {
			case 0 -> SidePanel.applyPanelText((SidePanel)target, group, triad);
			case 1 -> SidePanel.applyPanelSize((SidePanel)target, group, triad);
			default -> SidePanel.runFrameGenChoice((Lsfg$$ExternalSyntheticLambda7)target, group, triad);
		}
	}
}
