package com.lanvino.common.controller.phone;

/**
 * DTMF digits to send after a pause in a dialed number: the pause in seconds and the digits.
 */
public class DialingPauseBean {

	private int mTime;
	private String mDtmfDigits;

	public int getTime() {
		return mTime;
	}

	public void setTime(int aSeconds) {
		mTime = aSeconds;
	}

	public String getDtmfDigits() {
		return mDtmfDigits;
	}

	public void setDtmfDigits(String aDigits) {
		mDtmfDigits = aDigits;
	}
}
