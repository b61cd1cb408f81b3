/*
 * View click listener that stores an owner and three untyped values, then casts them by classId
 * for a SidePanel handler, two AdvancedPage handlers or a MainActivity handler, appending the
 * clicked view.
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class SidePanelClick implements View.OnClickListener {
	private final int classId;
	private final Object first;
	private final Object second;
	private final KeyEvent.Callback owner;
	private final Object third;

	public SidePanelClick(KeyEvent.Callback owner, Object first, Object second, Object third, int classId) {
		this.classId = classId;
		this.owner = owner;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Fixes classId at 2 and stores the path in first and the titleId in second.
	 */
	public SidePanelClick(MainActivity mainActivity, String titleId, String path, Runnable[] runnables) {
		classId = 2;
		this.owner = mainActivity;
		this.second = titleId;
		this.first = path;
		this.third = runnables;
	}

	@Override
	public void onClick(View view) {
		// Case 0 needs a SidePanel owner with a List, a String and a GameActivity. Case 1 needs a
		// Row, a String and a Setting. Case 2 passes second before first, so its handler receives
		// titleId then path. Every other id expects a LinearLayout, a TextView and a click
		// listener.
		switch (classId) {
			case 0 -> SidePanel.pickPlayerPad((SidePanel)owner, (List) first, (String) second, (GameActivity) third, view);
			case 1 -> AdvancedPage.onRowClick((MainActivity)owner, (AdvancedTable.Row) first, (String) second, (Ui.Setting) third, view);
			case 2 -> AdvancedPage.onResetAllClick((MainActivity)owner, (String) second, (String) first, (Runnable[]) third, view);
			default -> MainActivity.routeTileTap((MainActivity)owner, (LinearLayout) first, (TextView) second, (View.OnClickListener) third, view);
		}
	}
}
