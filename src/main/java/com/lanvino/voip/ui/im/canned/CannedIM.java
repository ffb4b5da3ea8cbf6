package com.lanvino.voip.ui.im.canned;

/**
 * A ready-made message that the user can insert into the message field.
 */
public class CannedIM {
	private String mMessage;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
