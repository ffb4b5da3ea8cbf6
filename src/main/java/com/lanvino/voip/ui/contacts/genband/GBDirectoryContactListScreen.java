/*
 * Shows Genband directory search results in a recycler list and sends each edit of the search box
 * to the Genband contact controller as the new search string. onCreate connects the adapter to the
 * controller's directory data provider and passes clicks and long clicks to
 * GbDirectoryListListeners. Between onStart and onStop the screen is attached as an observer. A
 * directory update makes refresh post notifyDataChanged to the UI thread. The friends, presence
 * and message callbacks have empty bodies, and no screen state is saved or restored.
 */
package com.lanvino.voip.ui.contacts.genband;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.GbDirectoryListListeners;
import com.good.gd.R;

/**
 * The legacy Genband global directory: the search text is searched in the directory, a tap shows
 * the entry.
 */
public class GBDirectoryContactListScreen extends BaseScreen implements IGenbandContactCtrlObserver {

	@Inject(id = R.id.gb_directory_contact_list_screen_list, col = false)
	private RecyclerView mList;

	@Inject(id = R.id.gb_directory_contact_list_screen_search, col = false)
	private EditText mSearchBox;

	private GbDirectoryListAdapter mAdapter;
	private GbDirectoryListListeners mListeners;

	public GBDirectoryContactListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.gb_directory_contact_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGBDirectoryContactListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactFilterDirectory);
		mList.setLayoutManager(new LinearLayoutManager(getMainActivity()));
		mAdapter = new GbDirectoryListAdapter(mList);
		// Rows come from the controller's directory provider, and the search string below goes to
		// the same controller; the list is redrawn only when onDirectoryContactListUpdated reports
		// new results.
		mAdapter.setDataProvider(Controllers.get().genbandContact.getDirectoryDataProvider());
		mListeners = new GbDirectoryListListeners(getMainActivity(), mAdapter);
		mAdapter.setOnItemClickListener(mListeners);
		mAdapter.setOnItemLongClickListener(mListeners);
		mList.setAdapter(mAdapter);
		mSearchBox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit sends the whole current text, not just the changed part, so typing
				// "ann" sends "a", then "an", then "ann", and clearing the box sends an empty
				// string.
				Controllers.get().genbandContact.setDirectorySearchString(s.toString());
			}

			public void afterTextChanged(Editable s) {}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Observables.get().genbandContact.attachObserver(this);
	}

	@Override
	protected void onStop() {
		// The screen is detached before it dismisses the dialogs and stops. mListeners is created
		// in onCreate, so this relies on onCreate having run first.
		Observables.get().genbandContact.detachObserver(this);
		mListeners.dismissDialogs();
		super.onStop();
	}

	private void refresh() {
		// The adapter has to be touched on the UI thread, but the observer callback runs on
		// whatever thread the controller notifies from, so the redraw is posted.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataChanged();
			}
		});
	}

	@Override
	public void onDirectoryContactListUpdated() {
		refresh();
	}

	/**
	 * Only directory results feed this list, so friends and presence events need no redraw here.
	 */
	@Override
	public void onFriendsContactListUpdated() {
	}

	@Override
	public void onFriendsContactListPresenceChanged() {
	}

	@Override
	public void onDisplayMessage(String title, String message) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
