package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Utils;

/**
 * A message for the user that the notifications UI controller hands to its observers: a status
 * message shows as a toast, an error or urgent one in a dialog with the title.
 */
public class StatusMessage {

	public enum EStatusMsgCategory {
		PHONE_CATEGORY,
		NETWORK_CATEGORY,
		LOGIN_CATEGORY,
		SEND_LOG_CATEGORY,
		OTHER_CATEGORY
	}

	public enum EStatusMsgType {
		MSG_TYPE_STATUS,
		MSG_TYPE_ERROR,
		MSG_TYPE_URGENT
	}

	public String Message;
	public String Title;
	public EStatusMsgCategory Category;
	public EStatusMsgType Type;

	public StatusMessage() {
	}

	/**
	 * An error message under the application's name.
	 */
	public StatusMessage(String aMessage) {
		this(aMessage, Utils.getApplicationName(), EStatusMsgCategory.OTHER_CATEGORY, EStatusMsgType.MSG_TYPE_ERROR);
	}

	/**
	 * A message in the given category, as an error message under the application's name.
	 */
	public StatusMessage(String aMessage, EStatusMsgCategory aCategory) {
		this(aMessage, Utils.getApplicationName(), aCategory, EStatusMsgType.MSG_TYPE_ERROR);
	}

	/**
	 * The error's description, as an error message under the application's name.
	 */
	public StatusMessage(BriaError aError, EStatusMsgCategory aCategory) {
		this(aError.getDescription(), Utils.getApplicationName(), aCategory, EStatusMsgType.MSG_TYPE_ERROR);
	}

	public StatusMessage(String aMessage, String aTitle, EStatusMsgCategory aCategory, EStatusMsgType aType) {
		Message = aMessage;
		Title = aTitle;
		Category = aCategory;
		Type = aType;
	}
}
