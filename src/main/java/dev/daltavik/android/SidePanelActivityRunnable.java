/*
 * Runnable that pairs a SidePanel with a GameActivity and, by classId, calls one of two SidePanel
 * static handlers.
 */
package dev.daltavik.android;

public final class SidePanelActivityRunnable implements Runnable {
	private final int classId;
	private final SidePanel panel;
	private final GameActivity activity;

	public SidePanelActivityRunnable(SidePanel panel, GameActivity activity, int classId) {
		this.classId = classId;
		this.panel = panel;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Both handlers take the activity first and the panel second, the reverse of the
		// constructor order.
		switch (classId) {
			default -> SidePanel.goHome(activity, panel);
			case 0 -> SidePanel.stopGame(activity, panel);
		}
	}
}
