package com.lanvino.voip.ui.contacts.all;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactScreen;

import java.util.ArrayList;

/**
 * The contacts of a contact list screen: all contacts to display, or those matching the search
 * text (contacts controller searchContacts). The screen builds the rows.
 */
public class BriaContactsListAdapter extends ContactTabScreenListAdapter {

	private final ContactScreen mScreen;
	/** Ids of the contacts that match the search text; empty without a search. */
	private final ArrayList<Integer> mSearchResults = new ArrayList<Integer>();
	private String mFilter;

	public BriaContactsListAdapter(MainActivity activity, ContactScreen screen) {
		super(activity);
		mScreen = screen;
	}

	public void search(CharSequence filter) {
		mFilter = filter == null ? null : filter.toString().trim();
		reload();
	}

	@Override
	public void reload() {
		if (TextUtils.isEmpty(mFilter)) {
			mSearchResults.clear();
			super.reload();
			return;
		}
		mSearchResults.clear();
		mItems.clear();
		int[] ids = Controllers.get().contacts.searchContacts(mFilter);
		if (ids != null) {
			for (int id : ids) {
				ContactData contact = Controllers.get().contacts.getContactById(id);
				if (contact != null) {
					mSearchResults.add(id);
					mItems.add(contact);
				}
			}
		}
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getSearchResults() {
		return mSearchResults;
	}

	/** Drops the row at the position, as after its contact was deleted. */
	public void removeFromSearchResults(int position) {
		if (position >= 0 && position < mItems.size()) {
			mItems.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mScreen.getItemView(getItem(position), position, convertView);
	}
}
