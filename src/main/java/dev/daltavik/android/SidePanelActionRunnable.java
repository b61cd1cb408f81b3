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
			default -> SidePanel.$r8$lambda$Ulgk7YhTeR5at9YvOdPwL2V5mOE(panel);
			case 7 -> SidePanel.$r8$lambda$glRcyt7GqeTsSDU7rn2PM4D9tXs(panel);
			case 6 -> SidePanel.$r8$lambda$yh0lHroI_WdxlyJ_MxAJ1Z1ngjA(panel);
			case 5 -> SidePanel.$r8$lambda$QV6JNwR6cTyN0jeyRe4yFi2TuOk(panel);
			case 4 -> SidePanel.$r8$lambda$RNeOz7hhikepgNiioD7XWhRjVpQ(panel);
			case 3 -> SidePanel.$r8$lambda$0_yede2Q05iFskLsU9GOCorQ9oU(panel);
			case 2 -> SidePanel.$r8$lambda$OaVrEAWSxPQs_7ZTgmQb_0j9_58(panel);
			case 1 -> panel.open();
			case 0 -> SidePanel.$r8$lambda$TsHjSt_mbNIJUX4ETthdkh1X0BA(panel);
		}
	}
}
