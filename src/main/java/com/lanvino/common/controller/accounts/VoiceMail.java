/*
 * Immutable pair of an account nickname and its new-message count, both set only by the
 * constructor; observers receive it through onAccountVMNumberChanged.
 */
package com.lanvino.common.controller.accounts;

/**
 * Voice mail state of one account (message waiting indication).
 */
public class VoiceMail {

	private final String mAccountNickname;
	private final int mNewMessageCount;

	public VoiceMail(String aAccountNickname, int aNewMessageCount) {
		mAccountNickname = aAccountNickname;
		mNewMessageCount = aNewMessageCount;
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public int getNewMessageCount() {
		return mNewMessageCount;
	}
}
