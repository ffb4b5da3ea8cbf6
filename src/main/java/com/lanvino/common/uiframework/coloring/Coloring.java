package com.lanvino.common.uiframework.coloring;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.branding.ColoringProperties;
import com.lanvino.common.uiframework.branding.IndexLettersCustomizer;
import com.lanvino.common.uiframework.branding.ViewGroupCustomizer;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Color arithmetic and colored drawables for the brand colors, which the settings hold as
 * "#RRGGBB" or "#AARRGGBB" strings. State drawables show their pressed look while the view is
 * pressed, and also while it is selected or focused when asked to.
 */
public final class Coloring {

	private static final String TAG = Coloring.class.getSimpleName();

	/** Share of white mixed in by {@link #lightenColor(int)}. */
	private static final float LIGHTEN_FACTOR = 0.2f;
	/** Share of each channel kept by {@link #darkenColor(int)}. */
	private static final float DARKEN_FACTOR = 0.8f;

	private static final Coloring sInstance = new Coloring();

	private Coloring() {}

	public static Coloring get() {
		return sInstance;
	}

	/**
	 * @param color a color such as "#1E88E5", with or without the '#'
	 * @return the color, or black when the text is no color
	 */
	public int decodeColor(String color) {
		if (color == null || color.trim().isEmpty()) {
			Log.w(TAG, "No color to decode");
			return Color.BLACK;
		}
		String text = color.trim();
		if (!text.startsWith("#")) {
			text = "#" + text;
		}
		try {
			return Color.parseColor(text);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Not a color: " + color);
			return Color.BLACK;
		}
	}

	/**
	 * @return black on light colors, white on dark ones
	 */
	public int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	public int lightenColor(int color) {
		return Color.argb(Color.alpha(color),
				lighten(Color.red(color)), lighten(Color.green(color)), lighten(Color.blue(color)));
	}

	public int darkenColor(int color) {
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * DARKEN_FACTOR),
				(int) (Color.green(color) * DARKEN_FACTOR), (int) (Color.blue(color) * DARKEN_FACTOR));
	}

	private static int lighten(int channel) {
		return (int) (channel + (255 - channel) * LIGHTEN_FACTOR);
	}

	/**
	 * @return a copy of the drawable painted in the color; the drawable itself is not changed
	 */
	public Drawable colorDrawable(Drawable drawable, int color) {
		Drawable.ConstantState state = drawable.getConstantState();
		Drawable result = (state != null ? state.newDrawable() : drawable).mutate();
		result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return result;
	}

	public Drawable colorDrawable(int drawableId, int color) {
		return colorDrawable(ContextCompat.getDrawable(Utils.getContext(), drawableId), color);
	}

	/**
	 * @param alsoSelected whether the pressed look also shows while selected or focused
	 */
	public Drawable createMultiStateDrawable(Drawable normal, Drawable pressed, Drawable disabled, boolean alsoSelected) {
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		result.addState(new int[] { android.R.attr.state_pressed }, pressed);
		if (alsoSelected) {
			result.addState(new int[] { android.R.attr.state_selected }, pressed);
			result.addState(new int[] { android.R.attr.state_focused }, pressed);
		}
		result.addState(new int[] {}, normal);
		return result;
	}

	public Drawable createBackgroundDrawable(int normal, int pressed, int disabled, boolean alsoSelected) {
		return createMultiStateDrawable(new ColorDrawable(normal), new ColorDrawable(pressed),
				new ColorDrawable(disabled), alsoSelected);
	}

	/**
	 * As {@link #createBackgroundDrawable(int, int, int, boolean)}, sized to the bounds.
	 */
	public Drawable createBackgroundDrawable(int normal, int pressed, int disabled, boolean alsoSelected, Rect bounds) {
		Drawable result = createBackgroundDrawable(normal, pressed, disabled, alsoSelected);
		result.setBounds(bounds);
		return result;
	}

	/**
	 * @return the color, turning to the contrast color of the background while pressed or selected
	 */
	public ColorStateList createContrastStateColors(int color, int pressedBackground) {
		int contrast = getContrastColor(pressedBackground);
		return new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
				new int[] { contrast, contrast, color });
	}

	/**
	 * @return the icon in the color, turning to the contrast color of the background while pressed
	 */
	public Drawable createContrastStateDrawable(int color, int pressedBackground, boolean alsoSelected, Drawable icon) {
		Drawable normal = colorDrawable(icon, color);
		return createMultiStateDrawable(normal, colorDrawable(icon, getContrastColor(pressedBackground)), normal, alsoSelected);
	}

	/**
	 * @return the recoloring helper for views of the type: the most specific one known
	 */
	public ColoringProperties getCustomizer(Class<?> viewType) {
		if (IndexLettersView.class.isAssignableFrom(viewType)) {
			return new IndexLettersCustomizer(Controllers.get().base);
		}
		if (ViewGroup.class.isAssignableFrom(viewType)) {
			return new ViewGroupCustomizer();
		}
		return new ColoringProperties();
	}
}
