/*
 * Dialog click listener shared by two callers: a SidePanel confirm that carries a List, a flag and
 * a Profile, and a GameActivity confirm that carries a CheckBox, a package name and a flag. The
 * classId picks the static handler and decides how the untyped fields are cast back.
 */
package dev.daltavik.android;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;

import java.util.List;

public final class SidePanelDialogConfirm implements DialogInterface.OnClickListener {
	private final int classId;
	/**
	 * Holds the List for the SidePanel cases and the CheckBox for the GameActivity case.
	 */
	private final Object first;
	/**
	 * Holds the Profile for the SidePanel cases and the package name for the GameActivity case.
	 */
	private final Object second;
	private final KeyEvent.Callback owner;
	private final boolean flag;

	/**
	 * classId here should be 0 or 1, since any other value routes to the GameActivity branch,
	 * whose casts cannot accept these arguments.
	 */
	public SidePanelDialogConfirm(SidePanel panel, List list, boolean flag, Profile profile, int classId) {
		this.classId = classId;
		this.owner = panel;
		this.first = list;
		this.flag = flag;
		this.second = profile;
	}

	public SidePanelDialogConfirm(GameActivity activity, CheckBox box, String packageName, boolean flag) {
		// A fixed id of 2 always reaches the default GameActivity branch.
		classId = 2;
		this.owner = activity;
		this.first = box;
		this.second = packageName;
		this.flag = flag;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		switch (classId) {
			default -> GameActivity.onAppSettingsOfferAnswer((GameActivity)owner, (CheckBox) first, (String) second, flag, dialog, button);
			case 1 -> SidePanel.saveOptionsForLater((SidePanel)owner, (List)first, flag, (Profile) second, dialog, button);
			case 0 -> SidePanel.saveOptionsAndStop((SidePanel)owner, (List)first, flag, (Profile) second, dialog, button);
		}
	}
}
