package com.lanvino.common.controller.callmonitor;

/**
 * A line monitored through shared call appearance, named by its SIP URI.
 */
public class MonitoredLine {

	private final String mUri;
	private final String mDisplayName;

	public MonitoredLine(String aUri, String aDisplayName) {
		mUri = aUri;
		mDisplayName = aDisplayName;
	}

	public String getUri() {
		return mUri;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
