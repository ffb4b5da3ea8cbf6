package com.lanvino.voip.ui.dialogs;

/**
 * The kinds of text a notification dialog shows.
 */
public class NotificationDialog {

	public enum ETextType {
		eSimpleHtml
	}
}
