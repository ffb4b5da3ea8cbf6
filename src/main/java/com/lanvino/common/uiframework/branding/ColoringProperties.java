package com.lanvino.common.uiframework.branding;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Recolors one view with brand colors taken from the settings. The background setting paints
 * the background (for a list, its selector); with fade the background turns lighter while
 * pressed. The foreground setting paints a text or an icon; inverted, the foreground is the
 * contrast color of the background (or of the foreground setting when there is no background).
 * {@link ESetting#ColorTransparent} means "not given". The tag is the view's elevation in dp.
 */
public class ColoringProperties {

	protected View mTarget;
	protected ESetting mBackground;
	protected ESetting mForeground;
	protected boolean mInverted;
	protected boolean mShouldFade;
	protected boolean mThinFont;
	protected int mTag;

	public void setTarget(View target) {
		mTarget = target;
	}

	public void setBackgroundColor(ESetting background) {
		mBackground = background;
	}

	public void setForegroundColor(ESetting foreground, boolean inverted) {
		mForeground = foreground;
		mInverted = inverted;
	}

	public void setTag(int tag) {
		mTag = tag;
	}

	public void setShouldFade(boolean shouldFade) {
		mShouldFade = shouldFade;
	}

	public void setThinFont(boolean thinFont) {
		mThinFont = thinFont;
	}

	/**
	 * @return the background color, or null when none is given
	 */
	protected Integer getBackgroundColor() {
		return readColor(mBackground);
	}

	/**
	 * @return the foreground color after inversion, or null when none follows from the settings
	 */
	protected Integer getForegroundColor() {
		Integer foreground = readColor(mForeground);
		if (mInverted) {
			Integer base = getBackgroundColor() != null ? getBackgroundColor() : foreground;
			foreground = base != null ? Coloring.get().getContrastColor(base) : null;
		}
		return foreground;
	}

	private static Integer readColor(ESetting setting) {
		if (setting == null || setting == ESetting.ColorTransparent) {
			return null;
		}
		return Coloring.get().decodeColor(Controllers.get().settings.getStr(setting));
	}

	public void applyChanges() {
		if (mTarget == null) {
			return;
		}
		Coloring coloring = Coloring.get();
		Integer background = getBackgroundColor();
		if (background != null) {
			Drawable drawable = mShouldFade
					? coloring.createBackgroundDrawable(background, coloring.lightenColor(background), background, true)
					: coloring.createBackgroundDrawable(background, background, background, false);
			if (mTarget instanceof AbsListView) {
				((AbsListView) mTarget).setSelector(drawable);
			} else {
				mTarget.setBackground(drawable);
			}
		}
		Integer foreground = getForegroundColor();
		if (foreground != null) {
			if (mTarget instanceof TextView) {
				((TextView) mTarget).setTextColor(foreground);
			} else if (mTarget instanceof ImageView && ((ImageView) mTarget).getDrawable() != null) {
				ImageView image = (ImageView) mTarget;
				image.setImageDrawable(coloring.colorDrawable(image.getDrawable(), foreground));
			}
		}
		if (mThinFont && mTarget instanceof TextView) {
			((TextView) mTarget).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}
		if (mTag > 0) {
			ViewCompat.setElevation(mTarget, mTag * mTarget.getResources().getDisplayMetrics().density);
		}
	}
}
