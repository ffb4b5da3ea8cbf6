/*
 * One analytics event plus a string-keyed parameter map, filled with setParam before the object is
 * passed to collectAnalyticsData.
 */
package com.lanvino.common.controller.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event with its named parameters (e.g. "callData", "instantMessage").
 */
public class AnalyticsData {

	private final AnalyticsControllerConstants.EAnalyticsEvents mAnalyticsEvent;
	/**
	 * Setting a name twice keeps the last value. A null value is stored, so containsParam tells it
	 * apart from an unset name, while getParam returns null for both.
	 */
	private final Map<String, Object> mParams = new HashMap<String, Object>();

	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents aEvent) {
		mAnalyticsEvent = aEvent;
	}

	public AnalyticsControllerConstants.EAnalyticsEvents getAnalyticsEvent() {
		return mAnalyticsEvent;
	}

	public void setParam(String aName, Object aValue) {
		mParams.put(aName, aValue);
	}

	public Object getParam(String aName) {
		return mParams.get(aName);
	}

	public boolean containsParam(String aName) {
		return mParams.containsKey(aName);
	}
}
