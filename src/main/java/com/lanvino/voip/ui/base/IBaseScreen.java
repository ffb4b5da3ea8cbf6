package com.lanvino.voip.ui.base;

import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;

/**
 * A screen that ScreenManager shows in one of the main activity's containers.
 */
public interface IBaseScreen {

	public EScreen getScreen();

	public EScreenGroup getScreenGroup();

	public ViewGroup getScreenLayout();

	/**
	 * The key that the screen's state is saved under: its screen id plus its instance ids.
	 */
	public ScreenStateStorage.ScreenKey getScreenKey();

	public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event);
}
