package com.lanvino.voip.ui.contacts.all;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.good.gd.R;

/**
 * Lists the contacts to pick one for a number (call log, IM, SMS recipient): the pick goes to the
 * callback with the contact's full data and the number, and the dialog closes.
 */
public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener {

	private final MainActivity mMainActivity;
	private final IContactsAddToExistingCallback mCallback;
	private final String mNumber;
	private final ContactTabScreenListAdapter mAdapter;

	/**
	 * @param theme the dialog theme, 0 for the default one
	 */
	public ContactsAddToExisting(MainActivity activity, IContactsAddToExistingCallback callback, String number, int theme) {
		super(activity, theme);
		mMainActivity = activity;
		mCallback = callback;
		mNumber = number;
		setTitle(R.string.updateExistingLogContactDetails);
		mAdapter = new ContactTabScreenListAdapter(activity);
		ListView list = new ListView(activity);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactFullInfo contact = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
				.getFullContactData(mAdapter.getItem(position).getId());
		dismiss();
		mCallback.onExistingContactSelected(contact, mNumber);
	}
}
