/*
 * Acts as the click, long-click and dialog-item listener for a recycler list of IBuddyListItem
 * rows. A tap and the menu's view item both go through showBuddy. A long press remembers the row's
 * buddy and opens an options dialog, whose chosen index comes back to onClick. The remembered
 * buddy is taken and cleared before acting, so each answer acts at most once on the buddy that was
 * pressed. dismissDialogs closes the options dialog if it is still showing.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.good.gd.R;

/**
 * Taps on buddy rows: a tap shows the buddy (its address-book contact for a SIP buddy that has
 * one, else its vCard); a long press offers view, send IM and delete.
 */
public class BuddyListListeners implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {

	/**
	 * These indexes must match the order of the items array built in onItemLongClick: view, send
	 * IM, delete.
	 */
	private static final int MENU_VIEW = 0;
	private static final int MENU_SEND_IM = 1;
	private static final int MENU_DELETE = 2;

	private final MainActivity mMainActivity;
	private final AbstractRecyclerAdapter<IBuddyListItem, ?> mAdapter;
	private final IBuddyUICtrlEvents mBuddyUiCtrl;
	private android.support.v7.app.AlertDialog mOptionsDialog;
	/**
	 * Set by a long press and cleared by the first menu answer, so a second answer finds null and
	 * does nothing.
	 */
	private Buddy mBuddyForMenu;

	public BuddyListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<IBuddyListItem, ?> adapter) {
		mMainActivity = mainActivity;
		mAdapter = adapter;
		mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
	}

	@Override
	public void onItemClick(View view, int position) {
		showBuddy(mAdapter.getDataProvider().getItemAt(position).getBuddy());
	}

	private void showBuddy(Buddy buddy) {
		// Only a SipBuddy with a contact id above 0 is looked up in the address book. Another
		// buddy type, id 0 or a failed lookup falls back to the vCard view.
		if (buddy instanceof SipBuddy && ((SipBuddy) buddy).getContactId() > 0) {
			ContactFullInfo info = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(((SipBuddy) buddy).getContactId());
			if (info != null) {
				mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(info);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactViewScreenType.Buddy), true);
				return;
			}
		}
		// The buddy is stored in the buddy UI controller before the vCard screen is shown.
		mBuddyUiCtrl.setBuddyForDisplay(buddy);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
	}

	@Override
	public void onItemLongClick(View view, int position) {
		mBuddyForMenu = mAdapter.getDataProvider().getItemAt(position).getBuddy();
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
		builder.setTitle(R.string.cl_context_header);
		builder.setItems(new CharSequence[] {LocalString.getStr(R.string.cl_context_view), LocalString.getStr(R.string.tBuddySendIM),
				LocalString.getStr(R.string.cl_context_delete)}, this);
		mOptionsDialog = builder.create();
		mOptionsDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Buddy buddy = mBuddyForMenu;
		mBuddyForMenu = null;
		if (buddy == null)
			return;
		if (which == MENU_VIEW) {
			showBuddy(buddy);
		} else if (which == MENU_DELETE) {
			mBuddyUiCtrl.removeBuddy(buddy.getAccount(), buddy.getImAddress());
		} else if (which == MENU_SEND_IM) {
			Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(buddy.getAccount());
			// IM needs the buddy's account to be known and registered; otherwise a toast is shown
			// and no session starts.
			if (account == null || !account.isRegistered()) {
				CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				return;
			}
			// The session runs from the account's Nickname setting to the buddy's IM address. On
			// null nothing is shown. Otherwise the session is labelled with the buddy's display
			// name and made the last IM session before the conversation screen opens.
			ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
					.startImSession(account.getStr(EAccSetting.Nickname), buddy.getImAddress(), ImSession.ESessionType.eIM);
			if (session != null) {
				session.setNickname(buddy.getDisplayName());
				mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
			}
		}
	}

	/**
	 * Only the options dialog is tracked, and it is dismissed only while it is showing.
	 */
	public void dismissDialogs() {
		if (mOptionsDialog != null && mOptionsDialog.isShowing())
			mOptionsDialog.dismiss();
	}
}
