package com.lanvino.common.controller.ssm;

/**
 * One server side message (announcement) as the SSM server lists it: its id and the URL of its
 * content.
 */
public class SsmMessage {

	private final int mMessageId;
	private final String mContentUrl;

	public SsmMessage(int aMessageId, String aContentUrl) {
		mMessageId = aMessageId;
		mContentUrl = aContentUrl;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public String getContentUrl() {
		return mContentUrl;
	}
}
