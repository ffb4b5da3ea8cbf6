package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;

/**
 * A contact badge that opens the system's quick contact card. A call the user starts from that
 * card goes through the native dialer, so the badge has the app intercept it: it keeps the call
 * intercept setting in {@link #initialValue} and sets it to Always; the call intercept receiver
 * puts the kept value back once it has handled the call.
 */
public class BriaQuickContactBadge extends QuickContactBadge {

	/** The call intercept setting before the badge was clicked; null until then. */
	public static String initialValue;

	public BriaQuickContactBadge(Context context) {
		super(context);
	}

	public BriaQuickContactBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		if (!Controllers.isDestroyed()) {
			String current = Controllers.get().settings.getStr(ESetting.CallIntercept);
			if (!EInterceptType.Always.name().equals(current)) {
				initialValue = current;
			}
			Controllers.get().settings.set(ESetting.CallIntercept, EInterceptType.Always.name());
		}
		super.onClick(v);
	}
}
