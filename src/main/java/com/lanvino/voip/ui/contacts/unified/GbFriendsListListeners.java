/*
 * Handles taps and long-presses on a friends list and the dialogs they open. A tap opens a details
 * screen chosen by contact type: PAB entries and local contacts go through the contacts UI
 * controller as ContactFullInfo, and XMPP entries go through the buddy controller as XmppBuddy. A
 * long-press builds a context menu whose entries vary by contact, records each entry's index in
 * the position fields, and saves the contact's name and account id. The menu's onClick then looks
 * the contact up again by those keys and acts on the chosen index, so it depends on
 * onItemLongClick having run first. dismissDialogs lets the owner close whichever dialog is still
 * open.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registered as the options menu's item listener in onItemLongClick, so onClick receives the index
 * of the chosen menu entry; the delete confirmation dialog uses its own anonymous listeners
 * instead.
 */
public class GbFriendsListListeners implements DialogInterface.OnClickListener, OnRecyclerItemClickListener, OnRecyclerItemLongClickListener{

	private static final String TAG = GbFriendsListListeners.class.getSimpleName();
	private final MainActivity mMainActivity;
	private final AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> mAdapter;
	private android.support.v7.app.AlertDialog mOptionsDialog;
	private AlertDialog mDeleteDialog;
	/**
	 * Name and account id of the long-pressed contact, kept between building the menu and handling
	 * the choice; onClick clears both whether or not the lookup succeeds.
	 */
	private String mFriendNameForMenu;
	private String mFriendAccForMenu;
	private final IContactsUICtrlEvents mContactUiCtrl;
	private final IBuddyUICtrlEvents mBuddyUiCtrl;
	
	/**
	 * Index of each entry in the current menu, or -2 when the entry is absent, so an absent entry
	 * never matches an item index, which starts at 0.
	 */
	private int mView;
	private int mEdit;
	private int mDelete;
	private int mSendIm;
	private int mSendSms;

    public GbFriendsListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> adapter){

    	mMainActivity = mainActivity;
    	mAdapter = adapter;
    	mContactUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
    	mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
    }

	@Override
	public void onItemClick(View view, int position) {
		if (mAdapter != null && mMainActivity != null) {
			// The position indexes the adapter's data provider directly and is taken to be in
			// range.
			GenbandContactDataObject contact = mAdapter.getDataProvider().getItemAt(position);
			// Type checks come first, so a PAB or XMPP entry never reaches the id-based lookup;
			// any other type opens only with a positive local id, otherwise the tap does nothing.
			if (contact.getType() == ContactType.ePab) {
				ContactFullInfo crInfo = GenbandContactDataConversion.getFriendsContactFullInfo(contact);
				// The stored display name is replaced with the combined form from getDisplayName
				// before the contact is handed to the screens.
				crInfo.setDisplayName(getDisplayName(contact));
				mContactUiCtrl.setContactForScreens(crInfo);
				ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
						ContactViewScreenType.GenbandFriend);
				
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key ,true);
			}else if(contact.getType() == ContactType.eXmpp){
				XmppBuddy crInfo = GenbandContactDataConversion.getXmppBuddy(contact);
				mBuddyUiCtrl.setBuddyForDisplay(crInfo);
				
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
			}else if(contact.getId()>0){
				// Full data for a local contact comes from the controller by id; the list item's
				// combined name and presence are then copied onto it.
				ContactFullInfo info = mContactUiCtrl.getFullContactData(contact.getId());
				info.setDisplayName(getDisplayName(contact));
				info.setPresence(contact.getPresence());
				mContactUiCtrl.setContactForScreens(info);
				ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
						ContactViewScreenType.GenbandFriend);
				
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key ,true);
			}
		} else {
			Log.w(TAG, String.format("onItemClick - Cannot perform friend click. Adapter is %s, activity is %s",
					mAdapter == null ? "null" : "not null",
					mMainActivity == null ? "null" : "not null"));
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
		// Reset before building so entries missing from this menu, such as Edit for XMPP, stay at
		// -2 and cannot match an index left over from an earlier menu.
		resetPositions();
		ArrayList<String> names = new ArrayList<>();
		GenbandContactDataObject contact = mAdapter.getDataProvider().getItemAt(position);
		
		mFriendNameForMenu = contact.getName();
		mFriendAccForMenu = contact.getAccountId();

		// Example: a PAB contact with IM and SMS enabled gets View 0, Edit 1, Delete 2, Send IM 3,
		// Send SMS 4; an XMPP contact with IM enabled gets View 0, Delete 1, Send IM 2, and Edit
		// and SMS stay -2.
		names.add(LocalString.getStr(R.string.cl_context_view));
		mView = names.size()-1;

		// VCARD doesn't support Edit
		if (contact.getType() != ContactType.eXmpp) {
			names.add(LocalString.getStr(R.string.cl_context_edit));
			mEdit = names.size() - 1;
		}
		names.add(LocalString.getStr(R.string.cl_context_delete));
		mDelete = names.size()-1;
		
		// IM and SMS entries appear only when the IMPS feature flag is on, and each also needs its
		// own setting; SMS is never offered for XMPP contacts.
		if(ImpsUtils.isImpsFeatureEnabled()) {
			if (ImpsUtils.isImpsEnabled()) {
				names.add(LocalString.getStr(R.string.tBuddySendIM));
				mSendIm = names.size() - 1;
			}

			if (contact.getType() != ContactType.eXmpp && ImpsUtils.isSmsEnabled()) {
				names.add(LocalString.getStr(R.string.cl_context_send_sms));
				mSendSms = names.size()-1;
			}
		}

		// Adding each element in as Strings.
		CharSequence[] contextArr = new CharSequence[names.size()];
		int i = 0;
		for(String name : names)
			contextArr[i++] = name;

		// Show the context menu.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
		builder.setItems(contextArr, this);
		builder.setTitle(R.string.cl_context_header);
		// Kept in a field so dismissDialogs can close it later.
		mOptionsDialog = builder.create();
		mOptionsDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ContactFullInfo info = null;
		// The contact is fetched again from the genband controller by the saved name and account
		// id; if it is no longer found, the keys are cleared and the choice is ignored.
		GenbandContactDataObject genDO = Controllers.get().genbandContact.getContactByNickname(mFriendNameForMenu, mFriendAccForMenu);

		if(genDO == null) {
			Log.e(TAG, "onClick, unexpexted case, no Friend for key: " + mFriendNameForMenu + "|" + mFriendAccForMenu);
			mFriendNameForMenu = null;
			mFriendAccForMenu = null;
			return;
		}
		// Clearing the keys here means a later callback without a new long-press finds no contact.
		mFriendNameForMenu = null;
		mFriendAccForMenu = null;

		// Present entries have distinct indices and absent ones are -2, so at most one branch
		// matches the chosen index.
		if(which == mView) {// View
			if (genDO.getType() == ContactType.ePab) {
				info = GenbandContactDataConversion.getFriendsContactFullInfo(genDO);
				mContactUiCtrl.setContactForScreens(info);
				ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        ContactViewScreenType.GenbandFriend);

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, true);
			} else if (genDO.getType() == ContactType.eXmpp) {
				XmppBuddy buddy = GenbandContactDataConversion.getXmppBuddy(genDO);
				mBuddyUiCtrl.setBuddyForDisplay(buddy);

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard, true);
			}else if(genDO.getId()>0){
				info = mContactUiCtrl.getFullContactData(genDO.getId());
				mContactUiCtrl.setContactForScreens(info);
				ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
						ContactViewScreenType.Genband);
				
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key ,true);
			}
		} else if(which == mEdit) { // Edit
			// PAB entries open the dedicated friend edit screen; other types with a positive id
			// open the generic edit screen with the GENBAND type. XMPP never gets an Edit entry.
			if (genDO.getType() == ContactType.ePab) {
				info = GenbandContactDataConversion.getFriendsContactFullInfo(genDO);
				mContactUiCtrl.setContactForScreens(info);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen ,true);
			} else if(genDO.getId()>0){
				info = mContactUiCtrl.getFullContactData(genDO.getId());
				mContactUiCtrl.setContactForScreens(info);
				ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(),
						ContactEditScreenType.GENBAND);
				
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key ,true);
			}
		} else if(which == mDelete) { // Delete
			// Stored so dismissDialogs can close it; the actual deletion happens only from the
			// dialog's Yes button.
			mDeleteDialog = createDeleteContactDialog(genDO);
			mDeleteDialog.show();
		} else if(which == mSendSms) { // Send SMS
			Account acctObj = Controllers.get().accounts.getAccount(genDO.getAccountId());
			// SMS needs the contact's account to exist and be registered; otherwise a toast is
			// shown and nothing is started.
			if(acctObj == null || !acctObj.isRegistered()) {
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_LONG).show();
				return;
			}

			// The account's Nickname setting serves as the local id of the SMS session.
			String imLocalId = acctObj.getStr(EAccSetting.Nickname);

			String sendTo = null, displayName = genDO.getDisplayName();

			int contactId = -1;
			
			// Full info is built for PAB entries or loaded for a positive id; otherwise info stays
			// null and the fields of the list object are used below.
			if (genDO.getType() == ContactType.ePab) {
				info = GenbandContactDataConversion.getFriendsContactFullInfo(genDO);
			} else if(genDO.getId()>0){
				info = mContactUiCtrl.getFullContactData(genDO.getId());
			}
			
			// With full info, the first mobile number wins, then the first softphone, then the
			// "#SMS_SESSION#" string. Example: no mobile and softphones "1001", "1002" gives
			// "1001". Without info the order is mobile, business, primary contact, home, then the
			// same string.
			if(info != null) {
				boolean mobileFound = false;
				for (PhoneNumber phone : info.getPhones()) {
					if (phone.isMobile()) {
						sendTo = phone.getNumber();
						mobileFound = true;
						break;
					}
				}
				// without a mobile number, fall back to the first softphone
				if (!mobileFound) {
					Iterator<PhoneNumber> softphones = info.getSoftphones().iterator();
					sendTo = softphones.hasNext() ? softphones.next().getNumber() : "#SMS_SESSION#";
				}
				displayName = info.getDisplayName();
				contactId = info.getId();
			}else if(!TextUtils.isEmpty(genDO.getMobile())){
				sendTo = genDO.getMobile();
			}else if(!TextUtils.isEmpty(genDO.getBusinessPhoneNumber())){
				sendTo = genDO.getBusinessPhoneNumber();
			}else if(!TextUtils.isEmpty(genDO.getPrimaryContact())){
				sendTo = genDO.getPrimaryContact();
			}else if(!TextUtils.isEmpty(genDO.getHomePhoneNumber())){
				sendTo = genDO.getHomePhoneNumber();
			}else{
				sendTo = "#SMS_SESSION#";
			}

			// If no session comes back, no screen is opened and the user gets no feedback.
			ImSession imSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(imLocalId, sendTo, ImSession.ESessionType.eSMS);
			if (imSession != null) {
				imSession.setNickname(displayName);
				imSession.setContactId(contactId);
				mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
			}
		} else if(which == mSendIm) { // Send IM
			Account acctObj = Controllers.get().accounts.getAccount(genDO.getAccountId());
			// A missing account ends the IM path silently; an unregistered one shows a toast only
			// after the address has been resolved.
			if(acctObj == null)
				return;
			
			String impsLocal = acctObj.getStr(EAccSetting.Nickname);
			// The "#SMS_SESSION#" default stays when the type matches none of the branches below
			// or no XMPP buddy is found.
			String sendTo = "#SMS_SESSION#", displayName = genDO.getDisplayName();
			int contactId = -1;

			if (genDO.getType() == ContactType.ePab) {
				info = GenbandContactDataConversion.getFriendsContactFullInfo(genDO);
				sendTo = info.getExtension();
				contactId = info.getId();
			} else if(genDO.getType() == ContactType.eSip){
				// The SIP branch loads full data by id without the positive-id check used
				// elsewhere.
				ContactFullInfo infof = mContactUiCtrl.getFullContactData(genDO.getId());
				sendTo = infof.getExtension();
				contactId = infof.getId();
			} else if(genDO.getType() == ContactType.eXmpp){
				Buddy buddy = mBuddyUiCtrl.getBuddy(genDO.getPrimaryContact(), genDO.getAccountId());
				if(buddy != null){
					sendTo = buddy.getImAddress();
					displayName = buddy.getDisplayName();
				}
			}
			
			if(acctObj.isRegistered()) {				
				// The IM session is started through the im controller of Controllers, while the
				// SMS path goes through the IM UI controller.
				ImSession imSession = Controllers.get().im.startImSession(impsLocal, sendTo, ImSession.ESessionType.eIM);
				if(imSession != null){
					imSession.setNickname(displayName);
					imSession.setContactId(contactId);
					mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
			} else { 
				CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets all the menu button positions to invalid values.
	 */
	private void resetPositions() {
		mSendIm = -2;
		mSendSms = -2;
		mDelete = -2;
		mEdit = -2;
		mView = -2;
	}

    /**
     * Joins first and last name and appends the nickname after " | ". Example: "Ann", "Lee",
     * "ann1" gives "Ann Lee | ann1"; empty first and last names give just the nickname.
     */
    private String getDisplayName(GenbandContactDataObject contact){
        String name = (contact.getFirstName()+" "+contact.getLastName()).trim();
        if(TextUtils.isEmpty(name)){
            name = contact.getName();
        } else {
            if(!TextUtils.isEmpty(contact.getName())) {
                name += " | " + contact.getName();
            }
        }
        return name;
    }
	
	/**
	 * Either dialog may still be null if it was never created; only the ones currently showing are
	 * dismissed.
	 */
	public void dismissDialogs(){
		if(mOptionsDialog != null && mOptionsDialog.isShowing()){
			mOptionsDialog.dismiss();
		}
		if(mDeleteDialog != null && mDeleteDialog.isShowing()){
			mDeleteDialog.dismiss();
		}
	}
	
	/**
	 * The confirmation cannot be cancelled by back or an outside touch. Yes deletes by type: PAB
	 * through the address book service, XMPP by removing the buddy by account and primary contact,
	 * and anything else by deleting the local extension by id and removing the buddy by primary
	 * contact.
	 */
	private AlertDialog createDeleteContactDialog(final GenbandContactDataObject gContactDo) {
		return new AlertDialog.Builder(mMainActivity).setMessage(mMainActivity.getString(R.string.tAreYouSureDialog)).setCancelable(false).setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				if (gContactDo.getType() == ContactType.ePab) {
					Controllers.get().genbandContact.deleteAddressBookEntryService(gContactDo);

				} else if (gContactDo.getType() == ContactType.eXmpp) {
					mBuddyUiCtrl.removeBuddy(gContactDo.getAccountId(), gContactDo.getPrimaryContact());
				} else {
					ContactsDB.get().deleteExtension(gContactDo.getId());
					mBuddyUiCtrl.removeBuddy(gContactDo.getPrimaryContact());
				}
			}
		}).setNegativeButton(mMainActivity.getString(R.string.tNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				paramDialogInterface.cancel();
			}
		}).create();
	}
}
