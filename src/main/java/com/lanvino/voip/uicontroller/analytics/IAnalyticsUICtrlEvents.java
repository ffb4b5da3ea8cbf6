package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface IAnalyticsUICtrlEvents extends IUICtrlEvents {

	/**
	 * Records that the event happened, for the next analytics report.
	 */
	public void collectAnalyticsData(EAnalyticsEvents event);
}
