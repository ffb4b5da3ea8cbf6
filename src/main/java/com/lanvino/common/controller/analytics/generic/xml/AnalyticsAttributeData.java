package com.lanvino.common.controller.analytics.generic.xml;

/**
 * An attribute of a report template element: its name, the template value read from the
 * template ("#n:name" or plain text) and the real value filled in when the report is built.
 */
public class AnalyticsAttributeData {

	private final String mName;
	private final String mTemplateValue;
	private String mRealValue;

	public AnalyticsAttributeData(String aName, String aTemplateValue) {
		mName = aName;
		mTemplateValue = aTemplateValue;
	}

	public String getName() {
		return mName;
	}

	public String getTemplateValue() {
		return mTemplateValue;
	}

	public String getRealValue() {
		return mRealValue;
	}

	public void setRealValue(String aRealValue) {
		mRealValue = aRealValue;
	}
}
