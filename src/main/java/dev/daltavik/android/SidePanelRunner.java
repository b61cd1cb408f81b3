/*
 * Runnable that calls one of two SidePanel static handlers with the stored panel and index,
 * selected by classId.
 */
package dev.daltavik.android;

public final class SidePanelRunner implements Runnable {
	private final int classId;
	private final SidePanel panel;
	private final int index;

	public SidePanelRunner(SidePanel panel, int index, int classId) {
		this.classId = classId;
		this.panel = panel;
		this.index = index;
	}

	@Override
	public void run() {
		// classId 0 picks the first handler; every other id runs the default one.
		switch (classId) {
			case 0 -> SidePanel.showTab(panel, index);
			default -> SidePanel.focusRow(panel, index);
		}
	}
}
