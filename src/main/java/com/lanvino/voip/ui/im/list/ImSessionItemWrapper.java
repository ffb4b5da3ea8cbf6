/*
 * Finds the row's presence icon, RCS icon, first and last name, last message text and date, and
 * unread count once, when the row view is given. A caller holding the wrapper can then set each
 * view without searching the row again.
 */
package com.lanvino.voip.ui.im.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.good.gd.R;

/**
 * Holds the views of a row of the IM session list.
 */
public class ImSessionItemWrapper {
	private ImageView mContactPresence;
	private ImageView mJoynIcon;
	private TextView mContactFirstName;
	private TextView mContactLastName;
	private TextView mLastMessageText;
	private TextView mLastMessageDate;
	private TextView mUnreadMessages;

	/**
	 * The row must contain every one of these ids. Any id missing from it leaves its getter
	 * returning null, and a view of the wrong type throws a ClassCastException here.
	 */
	public ImSessionItemWrapper(View row) {
		mContactPresence = (ImageView) row.findViewById(R.id.im_session_item_ivPresence);
		mJoynIcon = (ImageView) row.findViewById(R.id.im_session_item_ivJoyn);
		mContactFirstName = (TextView) row.findViewById(R.id.im_session_item_tvFirstName);
		mContactLastName = (TextView) row.findViewById(R.id.im_session_item_tvLastName);
		mLastMessageText = (TextView) row.findViewById(R.id.im_session_item_tvLastMessage);
		mLastMessageDate = (TextView) row.findViewById(R.id.im_session_item_tvDate);
		mUnreadMessages = (TextView) row.findViewById(R.id.im_session_item_tvUnread);
	}

	public ImageView getContactPresence() {
		return mContactPresence;
	}

	/** Shows that the buddy is RCS capable. */
	public ImageView getJoynIcon() {
		return mJoynIcon;
	}

	public TextView getContactFirstName() {
		return mContactFirstName;
	}

	public TextView getContactLastName() {
		return mContactLastName;
	}

	public TextView getLastMessageText() {
		return mLastMessageText;
	}

	public TextView getLastMessageDate() {
		return mLastMessageDate;
	}

	public TextView getUnreadMessages() {
		return mUnreadMessages;
	}
}
