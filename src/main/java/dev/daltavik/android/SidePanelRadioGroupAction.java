/*
 * Radio-group listener that carries three untyped values and, by classId, casts them for either a
 * SidePanel handler or one of three GameUpscaler handlers, then forwards the group and triad.
 */
package dev.daltavik.android;

import android.content.Context;
import android.widget.RadioGroup;

import java.io.Serializable;
import java.util.function.BiConsumer;

public final class SidePanelRadioGroupAction implements RadioGroup.OnCheckedChangeListener {
	private final int classId;
	private final Object target;
	/**
	 * Declared Serializable so that it can hold either the String used by the GameUpscaler cases
	 * or the String[] used by case 0.
	 */
	private final Serializable value;
	private final Object extra;

	public SidePanelRadioGroupAction(Object target, Serializable value, Object extra, int classId) {
		this.classId = classId;
		this.target = target;
		this.value = value;
		this.extra = extra;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int triad) {
		// Case 0 expects a BiConsumer, a String[] and a Profile.Render. The other ids expect a
		// Context and a String; case 1 needs an Updater$$ExternalSyntheticLambda0 extra, while
		// case 2 and the default need a GameUpscaler$$ExternalSyntheticLambda1.
		switch (classId) {
			case 2 -> GameUpscaler.onScreenScalePicked((Context) target, (String) value, (GameUpscaler$$ExternalSyntheticLambda1) extra, group, triad);
			case 1 -> GameUpscaler.onDlssModePicked((Context) target, (String) value, (Updater$$ExternalSyntheticLambda0) extra, group, triad);
			case 0 -> SidePanel.applyOutputResolution((BiConsumer) target, (String[]) value, (Profile.Render) extra, group, triad);
			default -> GameUpscaler.onModePicked((Context) target, (String) value, (GameUpscaler$$ExternalSyntheticLambda1) extra, group, triad);
		}
	}
}
