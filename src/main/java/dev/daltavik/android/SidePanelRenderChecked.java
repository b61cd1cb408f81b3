/*
 * Adapts a RadioGroup checked-change callback to one of two SidePanel static handlers chosen by a
 * fixed classId, forwarding the stored consumer and render together with the group and triad.
 */
package dev.daltavik.android;

import android.widget.RadioGroup;

import java.util.function.BiConsumer;

public final class SidePanelRenderChecked implements RadioGroup.OnCheckedChangeListener {
	private final int classId;
	private final BiConsumer consumer;
	private final Profile.Render render;

	public SidePanelRenderChecked(BiConsumer consumer, Profile.Render render, int classId) {
		this.classId = classId;
		this.consumer = consumer;
		this.render = render;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int triad) {
		// Only classId 0 selects the first handler; every other value, not just 1, reaches the
		// default one.
		switch (classId) {
			case 0 -> SidePanel.applyRenderScale(consumer, render, group, triad);
			default -> SidePanel.applyGraphicsQuality(consumer, render, group, triad);
		}
	}
}
