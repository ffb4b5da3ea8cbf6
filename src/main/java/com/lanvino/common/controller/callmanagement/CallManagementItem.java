package com.lanvino.common.controller.callmanagement;

/**
 * One call-management web page (do not disturb, call forwarding, ring my numbers, blocked
 * numbers, 911 address), named by its key, e.g. "call_management_911".
 */
public class CallManagementItem {

	private final String mKey;

	public CallManagementItem(String aKey) {
		mKey = aKey;
	}

	public String getKey() {
		return mKey;
	}

	/** Whether the page's rule is the active one. */
	private boolean mActive;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean aActive) {
		mActive = aActive;
	}

	@Override
	public String toString() {
		return mKey;
	}
}
