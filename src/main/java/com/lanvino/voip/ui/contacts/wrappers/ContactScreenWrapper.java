/*
 * Gives typed access to the views of the contact details layout, looking each one up by id in the
 * wrapped ViewGroup on every call rather than keeping references. Each getter casts what
 * findViewById returns, so a missing id yields null and a view of another type fails with a
 * ClassCastException.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.good.gd.R;

/**
 * The views of the contact details screen (layout contact_details_screen).
 */
public class ContactScreenWrapper {

	private final ViewGroup mLayout;

	public ContactScreenWrapper(ViewGroup layout) {
		mLayout = layout;
	}

	public TextView getContactNameInfo() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_tvContactName);
	}

	public ImageView getContactImage() {
		return (ImageView) mLayout.findViewById(R.id.contacts_view_ivContactImage);
	}

	public TextView getCompany() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_tvCompany);
	}

	public ImageView getPresenceImage() {
		return (ImageView) mLayout.findViewById(R.id.contacts_view_ivPresence);
	}

	public LinearLayout getPhoneContainer() {
		return (LinearLayout) mLayout.findViewById(R.id.contacts_view_llPhoneContainer);
	}

	public View getPhoneDivider() {
		return mLayout.findViewById(R.id.contacts_view_phoneDivider);
	}

	/** The label above the IM button. */
	public TextView getSendIM() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_tvSendIM);
	}

	/**
	 * The IM and e-mail buttons are cast to TextView, so the layout must give them a TextView or
	 * one of its subclasses.
	 */
	public TextView getSendIMButton() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_ibSendIM);
	}

	/** The label above the e-mail button. */
	public TextView getSendEMail() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_tvSendMail);
	}

	public TextView getSendEmailButton() {
		return (TextView) mLayout.findViewById(R.id.contacts_view_ibSendMail);
	}

	public View getAddAsFriendButton() {
		return mLayout.findViewById(R.id.contacts_view_ibAddAsFriend);
	}

	public View getAddToNativeButton() {
		return mLayout.findViewById(R.id.contacts_view_ibAddToNative);
	}
}
