/*
 * Passes each event that a screen records straight to the analytics controller. The constructor
 * fetches that controller's actions once. Nothing is observed, so shutdown has nothing to detach.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Hands the events that the screens record on to the analytics controller.
 */
public class AnalyticsUICtrl extends SpecUICtrl<IUICtrlObserver, IAnalyticsUICtrlEvents, IUIStateEnum>
							 implements IUIBaseType.AnalyticsInterface, IAnalyticsUICtrlEvents {

	private IAnalyticsCtrlActions mAnalyticsCtrl;

	public AnalyticsUICtrl(IController ctrl, IUIController uiCtrl) {
		// Only the controller argument is read; its analytics events object is cast to the actions
		// interface and kept.
		mAnalyticsCtrl = (IAnalyticsCtrlActions) ctrl.getAnalyticsCtrl().getEvents();
	}

	@Override
	public IAnalyticsUICtrlEvents getUICtrlEvents() {
		return this;
	}

	/**
	 * Empty because the constructor attached no observer.
	 */
	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void collectAnalyticsData(EAnalyticsEvents event) {
		mAnalyticsCtrl.collectAnalyticsData(event);
	}
}
