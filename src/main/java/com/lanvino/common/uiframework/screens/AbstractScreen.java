package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.annotations.AnnotationParser;

/**
 * Base of the screens of the new window manager ({@link UiManager}). The screen's layout and menu
 * come from its {@link com.lanvino.common.uiframework.annotations.Layout} and
 * {@link com.lanvino.common.uiframework.annotations.Menu} annotations; its
 * {@link com.lanvino.common.uiframework.annotations.Inject} fields are filled when the layout is
 * inflated. The manager drives the lifecycle hooks.
 */
public abstract class AbstractScreen {

	/** Set from the Menu annotation by {@link AnnotationParser#parsePredefinedFields(Object)}. */
	private int mMenuId = -1;
	/** Set from the Layout annotation by {@link AnnotationParser#parsePredefinedFields(Object)}. */
	private int mLayoutId = -1;

	private View mScreenLayout;

	protected AbstractScreen() {
		AnnotationParser.parsePredefinedFields(this);
	}

	public int getMenuId() {
		return mMenuId;
	}

	public View getScreenLayout() {
		return mScreenLayout;
	}

	/**
	 * Inflates the layout into the container, injects the annotated views and runs onCreate.
	 */
	final View inflate(ViewGroup container, Bundle bundle) {
		mScreenLayout = LayoutInflater.from(container.getContext()).inflate(mLayoutId, container, false);
		AnnotationParser.parseViews(this, mScreenLayout, false);
		AnnotationParser.parseViews(this, mScreenLayout, true);
		onCreate(bundle);
		return mScreenLayout;
	}

	protected void onCreate(Bundle bundle) {}

	protected void onStart() {}

	protected void onResume() {}

	protected void onPause() {}

	protected void onStop() {}

	protected void onDestroy() {}

	protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

	protected void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}
}
