/*
 * Shows the buddy list in a RecyclerView whose adapter reads the buddy controller's data provider.
 * A single BuddyListListeners object handles both taps and long presses. While the screen is
 * started it observes the buddy UI controller: filter changes and list updates tell the adapter to
 * read the provider again. onStop detaches the observer and closes any dialogs the listeners
 * opened.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.BuddyListListeners;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.good.gd.R;

/**
 * The legacy buddy list: the buddies of the buddy controller, in its current filter.
 */
public class BuddiesListScreen extends BaseScreen implements IBuddyUICtrlObserver {

	/**
	 * onCreate uses this field, so the injection has to have run before then.
	 */
	@Inject(id = R.id.buddies_list_screen_list, col = false)
	private RecyclerView mList;

	private BuddyListAdapter mAdapter;
	private BuddyListListeners mListeners;

	public BuddiesListScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.buddies_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BuddyListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mToolbarLeft.setTitle(R.string.tContactFilterBuddies);
		mList.setLayoutManager(new LinearLayoutManager(getMainActivity()));
		mAdapter = new BuddyListAdapter(mList, R.layout.buddy_list_item_new);
		mAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());
		// The same listeners object takes clicks and long clicks, so the single dismissDialogs
		// call in onStop covers dialogs from both.
		mListeners = new BuddyListListeners(getMainActivity(), mAdapter);
		mAdapter.setOnItemClickListener(mListeners);
		mAdapter.setOnItemLongClickListener(mListeners);
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		// Nothing is observed while the screen is stopped, so the adapter is refreshed on each
		// start.
		mAdapter.notifyDataChanged();
	}

	@Override
	protected void onStop() {
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		mListeners.dismissDialogs();
		super.onStop();
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType) {
		mAdapter.notifyDataChanged();
	}

	/**
	 * Contact filter changes do not affect this list.
	 */
	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType filterType) {
	}

	@Override
	public void onBuddyListUpdated() {
		mAdapter.notifyDataChanged();
	}

	/**
	 * No screen state is kept; restoring does nothing either.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}
}
