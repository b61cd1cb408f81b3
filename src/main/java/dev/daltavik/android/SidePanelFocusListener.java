/*
 * Global focus-change listener that passes old and new focus either to a SidePanel handler
 * (classId 0) or to a MainActivity handler (any other id).
 */
package dev.daltavik.android;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public final class SidePanelFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
	private final int classId;
	/**
	 * Typed as KeyEvent.Callback so that one field can hold either a SidePanel or a MainActivity;
	 * the switch casts it to match the chosen handler.
	 */
	private final KeyEvent.Callback target;

	public SidePanelFocusListener(KeyEvent.Callback target, int classId) {
		this.classId = classId;
		this.target = target;
	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		switch (classId) {
			default -> MainActivity.onFocusChanged((MainActivity)target, oldFocus, newFocus);
			case 0 -> SidePanel.keepFocusedRowVisible((SidePanel)target, oldFocus, newFocus);
		}
	}
}
