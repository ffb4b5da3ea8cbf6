package com.lanvino.common.uiframework.branding;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Recolors a view group: its background as any view, and its foreground on the texts inside it.
 * A toolbar's title and subtitle always take the foreground, or the contrast color of the
 * background, so they stay readable on the brand color.
 */
public class ViewGroupCustomizer extends ColoringProperties {

	@Override
	public void applyChanges() {
		super.applyChanges();
		if (mTarget instanceof Toolbar) {
			Integer color = getForegroundColor();
			if (color == null && getBackgroundColor() != null) {
				mInverted = true;
				color = getForegroundColor();
			}
			if (color != null) {
				((Toolbar) mTarget).setTitleTextColor(color);
				((Toolbar) mTarget).setSubtitleTextColor(color);
			}
		} else if (mTarget instanceof ViewGroup && getForegroundColor() != null) {
			colorTexts((ViewGroup) mTarget, getForegroundColor());
		}
	}

	private static void colorTexts(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTextColor(color);
			} else if (child instanceof ViewGroup) {
				colorTexts((ViewGroup) child, color);
			}
		}
	}
}
