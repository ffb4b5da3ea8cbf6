/*
 * Builds a toast whose view is a plain TextView with white text on a rounded dark
 * GradientDrawable, sized in dp so it looks the same at any screen density.
 */
package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with the app's own look: the text, white, on a dark rounded box.
 */
public class CustomToast extends Toast {

	private CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeCustText(Context context, int resId, int duration) {
		return makeCustText(context, context.getText(resId), duration);
	}

	public static CustomToast makeCustText(Context context, CharSequence text, int duration) {
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in dp: at density 2.0 the padding is 24 px and the corner radius is 16 px.
		int padding = (int) (12 * density);

		GradientDrawable background = new GradientDrawable();
		background.setColor(0xE0303030);
		background.setCornerRadius(8 * density);

		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setPadding(padding, padding, padding, padding);
		view.setBackground(background);

		CustomToast toast = new CustomToast(context);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}
}
