package com.lanvino.common.uiframework.coloring;

import com.lanvino.common.controller.settings.ESetting;

/**
 * How {@link ColoringHelper#colorViews} recolors one view: the view id, the text (or icon) color
 * setting, the background color setting, the coloring mode, and whether the background is a
 * selector that shows only while the view is pressed or selected. A null setting is not applied.
 */
public class ColoringData {

	public final int viewId;
	public final ESetting textColor;
	public final ESetting backgroundColor;
	public final ColoringHelper.EColoringMode mode;
	public final boolean selector;

	public ColoringData(int viewId, ESetting textColor, ESetting backgroundColor, ColoringHelper.EColoringMode mode) {
		this(viewId, textColor, backgroundColor, mode, false);
	}

	public ColoringData(int viewId, ESetting textColor, ESetting backgroundColor, ColoringHelper.EColoringMode mode, boolean selector) {
		this.viewId = viewId;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.mode = mode;
		this.selector = selector;
	}
}
