package com.lanvino.common.controller.im.rogers;

/**
 * One SMS message of a synchronised thread, as the SMS sync server lists it.
 */
public class SmsMessage {

	private final String mBody;
	private final boolean mIncoming;
	private final long mDate;
	private final String mId;

	public SmsMessage(String aBody, boolean aIncoming, long aDate) {
		this(null, aBody, aIncoming, aDate);
	}

	/** aId: the server's id of the message, or null when the server gives none. */
	public SmsMessage(String aId, String aBody, boolean aIncoming, long aDate) {
		mId = aId;
		mBody = aBody;
		mIncoming = aIncoming;
		mDate = aDate;
	}

	public String getId() {
		return mId;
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
