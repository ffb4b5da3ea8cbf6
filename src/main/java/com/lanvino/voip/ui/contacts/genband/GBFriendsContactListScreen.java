/*
 * Shows the Genband friends in a recycler list backed by the controller's friends data provider,
 * with clicks and long clicks handled by GbFriendsListListeners. While the screen is started it
 * observes the Genband contact controller. A friends-list update and a presence change both redraw
 * the list through refresh, which posts the redraw to the UI thread. The directory and message
 * callbacks have empty bodies.
 */
package com.lanvino.voip.ui.contacts.genband;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.GbFriendsListListeners;
import com.good.gd.R;

/**
 * The legacy Genband friends list (personal address book and buddies).
 */
public class GBFriendsContactListScreen extends BaseScreen implements IGenbandContactCtrlObserver {

	@Inject(id = R.id.gb_friends_contact_list_screen_list, col = false)
	private RecyclerView mList;

	private GbFriendsListAdapter mAdapter;
	private GbFriendsListListeners mListeners;

	public GBFriendsContactListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.gb_friends_contact_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eGBFriendsContactListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactFilterFriends);
		mList.setLayoutManager(new LinearLayoutManager(getMainActivity()));
		// the friends rows show the friends' own avatars, no loaded images
		mAdapter = new GbFriendsListAdapter(mList, null);
		mAdapter.setDataProvider(Controllers.get().genbandContact.getFriendsDataProvider());
		mListeners = new GbFriendsListListeners(getMainActivity(), mAdapter);
		mAdapter.setOnItemClickListener(mListeners);
		mAdapter.setOnItemLongClickListener(mListeners);
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Observables.get().genbandContact.attachObserver(this);
		// Updates that happened while the screen was stopped were not observed, so the list is
		// redrawn as soon as the screen is attached again.
		mAdapter.notifyDataChanged();
	}

	@Override
	protected void onStop() {
		// The observer is detached before the dialogs are dismissed and super.onStop runs.
		// mListeners comes from onCreate, so onCreate must have run.
		Observables.get().genbandContact.detachObserver(this);
		mListeners.dismissDialogs();
		super.onStop();
	}

	private void refresh() {
		// The observer callbacks may come off the UI thread, and the adapter may only be notified
		// on it.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataChanged();
			}
		});
	}

	@Override
	public void onFriendsContactListUpdated() {
		refresh();
	}

	@Override
	public void onFriendsContactListPresenceChanged() {
		// A presence change redraws the whole list rather than one row, so every friend's status
		// is read again from the provider.
		refresh();
	}

	@Override
	public void onDirectoryContactListUpdated() {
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
