/*
 * Routes dialog button clicks, with the owning SidePanel, the dialog and the button code, to one
 * of two SidePanel static handlers chosen by classId.
 */
package dev.daltavik.android;

import android.content.DialogInterface;

public final class SidePanelDialogClick implements DialogInterface.OnClickListener {
	private final int classId;
	private final SidePanel panel;

	public SidePanelDialogClick(SidePanel panel, int classId) {
		this.classId = classId;
		this.panel = panel;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Any classId other than 0 lands on the default handler.
		switch (classId) {
			default -> SidePanel.onStopCancelled(panel, dialog, button);
			case 0 -> SidePanel.onStopConfirmed(panel, dialog, button);
		}
	}
}
