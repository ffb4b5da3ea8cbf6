package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image button with an on/off state: a click toggles it before the click listener runs. While
 * checked it shows as selected, which the brand coloring paints as its pressed (lighter) look.
 */
public class ToggleImageButton extends ImageView implements Checkable {

	private boolean mChecked;

	public ToggleImageButton(Context context) {
		this(context, null);
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		updateBackgroundAndForeground();
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	/**
	 * Takes back the toggle of the last click, for when the action it asked for failed.
	 */
	public void redoToggleState() {
		toggle();
	}

	/**
	 * Shows the checked state on the current background and image, after a recoloring has
	 * replaced them.
	 */
	public void updateBackgroundAndForeground() {
		setSelected(mChecked);
		refreshDrawableState();
	}
}
