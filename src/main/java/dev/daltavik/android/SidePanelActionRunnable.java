/*
 * Runnable bound to a single SidePanel that runs one of nine panel actions chosen by classId; one
 * id calls open directly and the rest go to SidePanel static handlers.
 */
package dev.daltavik.android;

public final class SidePanelActionRunnable implements Runnable {
	private final int classId;
	private final SidePanel panel;

	public SidePanelActionRunnable(SidePanel panel, int classId) {
		this.classId = classId;
		this.panel = panel;
	}

	@Override
	public void run() {
		// Ids 0 through 7 each have their own action; any id outside that range runs the default
		// handler. Only id 1 calls panel.open() directly.
		switch (classId) {
			default -> SidePanel.hidePanelHint(panel);
			case 7 -> SidePanel.focusFirstRow(panel);
			case 6 -> SidePanel.editTouchLayout(panel);
			case 5 -> SidePanel.updateStatusLine(panel);
			case 4 -> SidePanel.togglePause(panel);
			case 3 -> SidePanel.confirmStop(panel);
			case 2 -> SidePanel.closePanel(panel);
			case 1 -> panel.open();
			case 0 -> SidePanel.rebuildTab(panel);
		}
	}
}
