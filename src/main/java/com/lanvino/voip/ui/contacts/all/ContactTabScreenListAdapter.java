package com.lanvino.voip.ui.contacts.all;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.voip.ui.MainActivity;

import java.util.ArrayList;

/**
 * The contacts that the contacts controller has for display, in its order, one name per row.
 */
public class ContactTabScreenListAdapter extends BaseAdapter {

	protected final MainActivity mMainActivity;
	protected final ArrayList<ContactData> mItems = new ArrayList<ContactData>();

	public ContactTabScreenListAdapter(MainActivity activity) {
		mMainActivity = activity;
		loadAll();
	}

	/** Reads the contacts again from the contacts controller. */
	public void reload() {
		loadAll();
	}

	private void loadAll() {
		mItems.clear();
		// null until the contacts controller has filtered its first load
		if (Controllers.get().contacts.getContactsToDisplay() != null)
			mItems.addAll(Controllers.get().contacts.getContactsToDisplay());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ContactData getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView : View.inflate(mMainActivity, android.R.layout.simple_list_item_1, null));
		row.setText(mItems.get(position).getDisplayName());
		return row;
	}
}
