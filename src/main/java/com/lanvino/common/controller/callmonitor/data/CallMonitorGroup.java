package com.lanvino.common.controller.callmonitor.data;

/**
 * A named group of monitored phone boxes.
 */
public class CallMonitorGroup {

	private final String mName;

	public CallMonitorGroup(String aName) {
		mName = aName;
	}

	public String getName() {
		return mName;
	}
}
