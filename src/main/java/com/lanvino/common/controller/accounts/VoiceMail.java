package com.lanvino.common.controller.accounts;

/**
 * Voice mail state of one account (message waiting indication).
 */
public class VoiceMail {

	private final String mAccountNickname;
	private final int mNewMessageCount;
	private final int mOldMessageCount;

	public VoiceMail(String aAccountNickname, int aNewMessageCount, int aOldMessageCount) {
		mAccountNickname = aAccountNickname;
		mNewMessageCount = aNewMessageCount;
		mOldMessageCount = aOldMessageCount;
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public int getNewMessageCount() {
		return mNewMessageCount;
	}

	public int getOldMessageCount() {
		return mOldMessageCount;
	}
}
