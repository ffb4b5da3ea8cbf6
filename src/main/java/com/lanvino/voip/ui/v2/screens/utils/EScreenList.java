package com.lanvino.voip.ui.v2.screens.utils;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.CoordinatorScreen;

/**
 * The screens of the new window manager, each with the class that UiManager.create instantiates.
 */
public enum EScreenList {

	CoordinatorScreen(CoordinatorScreen.class);

	private final Class<? extends AbstractScreen> mScreenClass;

	EScreenList(Class<? extends AbstractScreen> screenClass) {
		mScreenClass = screenClass;
	}

	public Class<? extends AbstractScreen> getScreenClass() {
		return mScreenClass;
	}
}
