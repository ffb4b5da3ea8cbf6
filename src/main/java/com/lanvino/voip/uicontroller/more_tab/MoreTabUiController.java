package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;

/**
 * State of the More tab that outlives its screens: whether the account template screen is to be
 * left when the main activity stops.
 */
public class MoreTabUiController extends SpecUICtrl<IUICtrlObserver, IMoreTabUiController, IUIStateEnum>
								 implements IUIBaseType.MoreTab, IMoreTabUiController {

	private boolean mSkipAccTemplateScreen = false;

	@Override
	public IMoreTabUiController getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public boolean getSkipAccTemplateScreen() {
		return mSkipAccTemplateScreen;
	}

	@Override
	public void setSkipAccTemplateScreen(boolean skip) {
		mSkipAccTemplateScreen = skip;
	}
}
