package com.lanvino.voip.ui.im.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Watches the search field of the buddy chooser dialog: narrows the buddy list to the typed text
 * and shows the clear button while there is text.
 */
public class DialogSearchWatcher implements TextWatcher {
	private View mClearButton;
	private BuddyListAdapter mAdapter;

	public void setClearButton(View clearButton) {
		mClearButton = clearButton;
		mClearButton.setVisibility(View.GONE);
	}

	public void setAdapter(BuddyListAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		if (mClearButton != null) {
			mClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (mAdapter != null) {
			mAdapter.getFilter().filter(s);
		}
	}
}
