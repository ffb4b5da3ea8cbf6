package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface IMoreTabUiController extends IUICtrlEvents {

	/**
	 * Whether the account template screen is to be left when the main activity stops.
	 */
	public boolean getSkipAccTemplateScreen();

	public void setSkipAccTemplateScreen(boolean skip);
}
