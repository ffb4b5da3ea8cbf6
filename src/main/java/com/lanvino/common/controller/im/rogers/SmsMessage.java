package com.lanvino.common.controller.im.rogers;

/**
 * One SMS message of a synchronised thread, as the SMS sync server lists it.
 */
public class SmsMessage {

	private final String mBody;
	private final boolean mIncoming;
	private final long mDate;

	public SmsMessage(String aBody, boolean aIncoming, long aDate) {
		mBody = aBody;
		mIncoming = aIncoming;
		mDate = aDate;
	}

	public String getBody() {
		return mBody;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public long getDate() {
		return mDate;
	}
}
