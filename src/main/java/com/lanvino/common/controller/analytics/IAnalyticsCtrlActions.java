package com.lanvino.common.controller.analytics;

/**
 * Analytics collection: events and prepared event data.
 */
public interface IAnalyticsCtrlActions {

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents aEvent);

	void collectAnalyticsData(AnalyticsData aEventData);

	void destroyCtrl();
}
