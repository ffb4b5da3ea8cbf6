/*
 * Gives typed access to the add XMPP buddy screen's fields and buttons by looking each one up by
 * id in the wrapped layout on every call; nothing is cached, and an id absent from the layout
 * gives null.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.good.gd.R;

/**
 * The views of the add XMPP buddy screen (layout add_xmpp_buddy_screen).
 */
public class AddXmppBuddyScreenWrapper {

	private final ViewGroup mLayout;

	public AddXmppBuddyScreenWrapper(ViewGroup layout) {
		mLayout = layout;
	}

	public EditText getUsername() {
		return (EditText) mLayout.findViewById(R.id.add_xmpp_buddy_etUsername);
	}

	public EditText getDisplayName() {
		return (EditText) mLayout.findViewById(R.id.add_xmpp_buddy_etDisplayName);
	}

	public View getSaveButton() {
		return mLayout.findViewById(R.id.b_save_xmpp_buddy);
	}

	public View getCancelButton() {
		return mLayout.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list);
	}
}
