package com.lanvino.common.uiframework.coloring;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Collection;
import java.util.List;

/**
 * Recolors views of a layout with the brand colors of the settings.
 */
public final class ColoringHelper {

	private static final String TAG = ColoringHelper.class.getSimpleName();

	public enum EColoringMode {
		/** Text (or icon) in the text color, background in the background color. */
		Simple,
		/** Text (or icon) in the contrast color of the background color; the background stays. */
		Inverse,
		/** Only the icons of the view, in the text color. */
		IconOnly,
		/** A button in the brand color, lighter while pressed, with contrasting text. */
		LoginButton
	}

	private ColoringHelper() {}

	/**
	 * Recolors each view of the data found under the root; ids not found are skipped.
	 */
	public static void colorViews(View root, Collection<ColoringData> data) {
		if (root == null || data == null) {
			return;
		}
		for (ColoringData item : data) {
			View view = root.findViewById(item.viewId);
			if (view == null) {
				Log.w(TAG, "No view to color for id " + item.viewId);
				continue;
			}
			colorView(view, item);
		}
	}

	private static void colorView(View view, ColoringData data) {
		Coloring coloring = Coloring.get();
		Integer text = color(data.textColor);
		Integer background = color(data.backgroundColor);
		switch (data.mode) {
		case Simple:
			if (background != null) {
				view.setBackground(data.selector
						? coloring.createBackgroundDrawable(Color.TRANSPARENT, background, Color.TRANSPARENT, true)
						: coloring.createBackgroundDrawable(background, background, background, false));
			}
			if (text != null) {
				colorForeground(view, text);
			}
			break;
		case Inverse:
			if (background != null) {
				colorForeground(view, coloring.getContrastColor(background));
			}
			break;
		case IconOnly:
			if (text != null) {
				colorIcons(view, text);
			}
			break;
		case LoginButton:
			int base = color(ESetting.ColorBrandDefault);
			int pressed = coloring.lightenColor(coloring.lightenColor(coloring.lightenColor(base)));
			view.setBackground(coloring.createBackgroundDrawable(base, pressed, pressed, true));
			if (view instanceof TextView) {
				((TextView) view).setTextColor(coloring.createContrastStateColors(coloring.getContrastColor(base), pressed));
			}
			break;
		}
	}

	private static void colorForeground(View view, int color) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else {
			colorIcons(view, color);
		}
	}

	private static void colorIcons(View view, int color) {
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			if (image.getDrawable() != null) {
				image.setImageDrawable(Coloring.get().colorDrawable(image.getDrawable(), color));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Drawable[] icons = textView.getCompoundDrawablesRelative();
			for (int i = 0; i < icons.length; i++) {
				if (icons[i] != null) {
					icons[i] = Coloring.get().colorDrawable(icons[i], color);
				}
			}
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[0], icons[1], icons[2], icons[3]);
		}
	}

	private static Integer color(ESetting setting) {
		return setting == null ? null : Coloring.get().decodeColor(Controllers.get().settings.getStr(setting));
	}

	/**
	 * @param iconResIds the tab's icon, or its normal and its selected icon
	 * @return the tab icon in the tab color, and in the selected tab color while selected
	 */
	public static Drawable colorNavigationIcon(int[] iconResIds) {
		Coloring coloring = Coloring.get();
		StateListDrawable result = new StateListDrawable();
		result.addState(new int[] { android.R.attr.state_selected },
				coloring.colorDrawable(iconResIds[iconResIds.length - 1], color(ESetting.ColorTabSelected)));
		result.addState(new int[] {}, coloring.colorDrawable(iconResIds[0], color(ESetting.ColorTabNormal)));
		return result;
	}

	/**
	 * @param color the color of the notification icon; -1 keeps the icon's own colors
	 */
	public static Drawable colorNavigationNotification(int iconResId, int color) {
		Drawable icon = ContextCompat.getDrawable(Utils.getContext(), iconResId);
		return color == -1 ? icon : Coloring.get().colorDrawable(icon, color);
	}

	/**
	 * Colors the active filter of a filter bar as active and the others as inactive.
	 */
	public static void recolorFilters(TextView activeFilter, List<TextView> inactiveFilters, int shapeResId) {
		recolorActiveFilter(activeFilter, shapeResId);
		for (TextView filter : inactiveFilters) {
			recolorInactiveFilter(filter, shapeResId);
		}
	}

	/**
	 * The active filter of a segmented filter bar: the filter shape in the segment color, with
	 * contrasting text.
	 */
	public static void recolorActiveFilter(TextView filter, int shapeResId) {
		int segment = color(ESetting.ColorSegControl);
		filter.setBackground(Coloring.get().colorDrawable(shapeResId, segment));
		filter.setTextColor(Coloring.get().getContrastColor(segment));
	}

	/**
	 * An inactive filter: no shape, text in the segment color.
	 */
	public static void recolorInactiveFilter(TextView filter, int shapeResId) {
		filter.setBackground(Coloring.get().colorDrawable(shapeResId, Color.TRANSPARENT));
		filter.setTextColor(color(ESetting.ColorSegControl));
	}
}
