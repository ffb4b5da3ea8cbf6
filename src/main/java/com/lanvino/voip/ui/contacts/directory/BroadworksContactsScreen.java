/*
 * Shows the BroadWorks directory entries from the controller's data provider in a RecyclerView.
 * Each start attaches the screen as an observer and then asks the controller to reload the data.
 * The controller's update callback then refreshes the adapter on the UI thread. Taps go to
 * BroadworksListListeners; there is no long-press handler.
 */
package com.lanvino.voip.ui.contacts.directory;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.BroadworksListListeners;
import com.good.gd.R;

/**
 * The legacy BroadWorks enterprise directory: loaded again on each start, a tap on an entry
 * offers its actions.
 */
public class BroadworksContactsScreen extends BaseScreen implements IBWContactCtrlObserver {

	@Inject(id = R.id.broadworks_contacts_screen_list, col = false)
	private RecyclerView mList;

	private BroadworksListAdapter mAdapter;

	public BroadworksContactsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.broadworks_contacts_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BroadworksContactsScreen;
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
		mAdapter = new BroadworksListAdapter(mList);
		mAdapter.setDataProvider(Controllers.get().broadworksContacts.getDataProvider());
		// Only a tap listener is set, so long presses on entries do nothing here.
		mAdapter.setOnItemClickListener(new BroadworksListListeners(getMainActivity(), mAdapter));
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The observer is attached before the reload is asked for, so an update that the reload
		// reports right away is not missed.
		Observables.get().bwContact.attachObserver(this);
		Controllers.get().broadworksContacts.reloadContactData();
	}

	@Override
	protected void onStop() {
		Observables.get().bwContact.detachObserver(this);
		super.onStop();
	}

	@Override
	public void onContactListUpdated() {
		// runOnUiThread lets the controller report from any thread while the adapter is only ever
		// notified on the UI thread.
		getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataChanged();
			}
		});
	}

	/**
	 * No screen state is kept; a restart reloads the directory instead.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
