/*
 * Attaches to the IM UI controller's observable in onCreate and detaches in onDestroy. On each
 * session-list change, received or queued message and unread-count update, it hands all active
 * sessions to the adapter and retitles the toolbar by the current session type. The options menu
 * is filled in onPrepareOptionsMenu from the ImPresence and Sms settings. Switching the type there
 * refreshes the list and invalidates the menu. Screen state is neither saved nor restored; the
 * refresh in onStart rebuilds the list instead.
 */
package com.lanvino.voip.ui.im.list;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.good.gd.R;

/**
 * The IM tab's list of conversations of the current session type (IM or SMS), newest first. A tap
 * opens the conversation, a long press offers the session's actions (ImListAdapter). The menu
 * switches between IM and SMS conversations when both are on, starts a new SMS and opens the user's
 * own status.
 */
public class ImListScreen extends IMBaseScreen implements IImUICtrlObserver {
	private static final String LOG_TAG = ImListScreen.class.getSimpleName();

	/**
	 * The constructor body uses both injected views right after super, so injection must already
	 * have filled them by then; otherwise setAdapter throws a NullPointerException.
	 */
	@Inject(R.id.im_list_screen_lvSessions)
	private ListView mListView;

	@Inject(R.id.im_list_screen_tvEmpty)
	private TextView mEmptyView;

	private ImListAdapter mAdapter;

	public ImListScreen(MainActivity activity) {
		super(activity);
		// One adapter is the data source, the row click listener and the context menu builder.
		mAdapter = new ImListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
		// The list shows the empty view whenever the adapter has no rows.
		mListView.setEmptyView(mEmptyView);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_list_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSessionScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// Pairs with the detach in onDestroy; until then every listed event reruns refresh.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {}

	private void refresh() {
		// the session list may still change while the controllers shut down
		if (Controllers.isDestroyed()) {
			return;
		}
		// Read on every refresh, so the title follows a type change made through the menu.
		boolean sms = mImUICtrl.getSessionType() == ESessionType.eSMS;
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(sms ? R.string.tImShowSmsMessages : R.string.tImShowInstantMessages);
		// The adapter gets every active session; notifyDataSetChanged then redraws the rows from
		// it.
		mAdapter.assignData(Controllers.get().im.getAllActiveSessions());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean sms = mImUICtrl.getSessionType() == ESessionType.eSMS;
		if (mSettingsUICtrl.getBool(ESetting.ImPresence) && mSettingsUICtrl.getBool(ESetting.Sms)) {
			// Shown only with both ImPresence and Sms on; its label names the other type. For
			// example, while SMS conversations are shown it reads tImShowInstantMessages. The
			// three items all go to the overflow.
			menu.add(Menu.NONE, R.id.miImSwitchSessionType, Menu.NONE, sms ? R.string.tImShowInstantMessages : R.string.tImShowSmsMessages)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (mSettingsUICtrl.getBool(ESetting.Sms)) {
			menu.add(Menu.NONE, R.id.miImNewSms, Menu.NONE, R.string.tSmsStatusBarTickerText).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (mSettingsUICtrl.getBool(ESetting.ImPresence)) {
			menu.add(Menu.NONE, R.id.miImMyStatus, Menu.NONE, R.string.tImStatusChangeTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.miImSwitchSessionType) {
			// Toggles the session type: eSMS becomes eIM, and any other type becomes eSMS.
			mImUICtrl.setSessionType(mImUICtrl.getSessionType() == ESessionType.eSMS ? ESessionType.eIM : ESessionType.eSMS);
			refresh();
			// Makes onPrepareOptionsMenu run again so the switch item's label flips.
			getMainActivity().supportInvalidateOptionsMenu();
		} else if (item.getItemId() == R.id.miImNewSms) {
			newSms();
		} else if (item.getItemId() == R.id.miImMyStatus) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImStatusChangeScreen);
		} else {
			// Items not handled here go to the base screen; each handled item returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Opens the new SMS screen over the primary account, as the contacts' "Send SMS" does. */
	private void newSms() {
		// Only the primary account is tried. If there is none, or it isn't registered, a toast is
		// shown and no session starts.
		Account account = mAccountsUICtrl.getPrimaryAccount();
		if (account == null || !account.isRegistered()) {
			CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
			return;
		}
		// Passes the nickname, the fixed "#SMS_SESSION#" and eSMS. A null result leaves the
		// current screen as it is.
		ImSession session = mImUICtrl.startImSession(account.getStr(EAccSetting.Nickname), "#SMS_SESSION#", ESessionType.eSMS);
		if (session != null) {
			Log.d(LOG_TAG, "new SMS over " + account.getStr(EAccSetting.Nickname));
			mImUICtrl.setLastIMSession(session);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
		}
	}

	@Override
	public void onImSessionListChanged() {
		// Each of these four events reruns refresh; the remaining observer callbacks leave the
		// list alone.
		refresh();
	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		refresh();
	}

	@Override
	public void onMessageQueued(InstantMessage message) {
		refresh();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int totalNumberOfUnreadMessages) {
		refresh();
	}

	@Override
	public void onUserTyping(ImSession session) {}

	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {}

	@Override
	public void onMUCRoomActivated(ImSession session) {}

	@Override
	public void onImSyncLoadingComplete() {}

	@Override
	public void onAccountChangedDeletedOrAdded() {}

	@Override
	public void onImUIShutdown() {}
}
