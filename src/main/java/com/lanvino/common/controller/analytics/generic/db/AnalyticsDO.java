package com.lanvino.common.controller.analytics.generic.db;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * One analytics record (a call or an account row): named values kept as strings, in the order
 * they were set. The names are the column names of the analytics database.
 */
public class AnalyticsDO {

	private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

	/**
	 * Stores the value's text; null is stored as null.
	 */
	public void setValue(String aName, Object aValue) {
		mValues.put(aName, aValue == null ? null : String.valueOf(aValue));
	}

	/**
	 * Null when the name was never set.
	 */
	public String getValue(String aName) {
		return mValues.get(aName);
	}

	public Set<String> getFields() {
		return mValues.keySet();
	}
}
