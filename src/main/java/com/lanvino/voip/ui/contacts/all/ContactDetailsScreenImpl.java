/*
 * Shows one contact's details and routes the edit action by contact kind. A GENBAND_FRIEND with a
 * negative id is looked up by nickname and account and opened in the friend edit screen. An LDAP
 * entry with a negative id is fetched and opened in the contact edit screen once the
 * write-contacts permission is held. Any other contact is loaded by id and opened in the NORMAL or
 * GENBAND edit screen. The screen observes presence for its lifetime, and also accounts when the
 * FeatureRCS setting was on at construction, so RCS controls refresh on account status changes.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.pm.PackageManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

public class ContactDetailsScreenImpl extends ContactDetailsScreen
										implements IPermissionCallback, IPresenceUIObserver {

	/**
	 * Used both for the check and for the runtime request; the request code below identifies the
	 * reply in onRequestPermissionsResult.
	 */
	private static final String PERMISSION_WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
	private static final int REQUEST_CODE_PERM_WRITE_CONTACTS_FROM_LDAP_DETAILS_SCREEN = 121;

	/**
	 * Raw key of the LDAP contact waiting on the write-contacts permission, set before the check
	 * so onRequestPermissionsResult can still reach it after the asynchronous grant.
	 */
	private String mRawKey;
	/**
	 * Read once at construction, so onCreate and onDestroy attach and detach the accounts observer
	 * under the same condition even if the setting changes meanwhile.
	 */
	private boolean mFeatureRcs;
	
	public ContactDetailsScreenImpl( MainActivity aActivity ) {
		super(aActivity);
		
		mFeatureRcs = ((ISettingsUiCtrlActions)getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureRCS);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ViewContacts;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		if(mFeatureRcs){
			getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		if(mFeatureRcs){
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onEditContactClicked(ContactFullInfo aInfo) {
		// A negative id sends a GENBAND_FRIEND to a lookup by raw key as nickname plus account,
		// instead of the lookup by id used in the final branch.
		if (aInfo.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND && aInfo 
				   .getId() < 0) {
			
			GenbandContactDataObject gdoj = getMainActivity().getUIController().
				    getGenbandContactUICBase().getUICtrlEvents().
				    getContactByNickname(aInfo.getRawKey(),
				        aInfo.getAccountId());
		
			if(gdoj!=null){
				ContactFullInfo friend = GenbandContactDataConversion.getFriendsContactFullInfo(gdoj);
				getContactUICtrl().setContactForScreens(friend);
				
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
			}else{
				
				// No matching friend came back, so the unified contacts screen opens with the
				// FRIENDS filter and a long toast tells the user.
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
				CustomToast.makeCustText(getMainActivity(), R.string.tSynchronizationWithTheServerHasHappened, Toast.LENGTH_LONG).show();
			}		    		
		} else if (aInfo.getType() == ContactFullInfo.ContactFullInfoType.LDAP && aInfo.getId() < 0) {
		       
			mRawKey = aInfo.getRawKey();
			// With the permission already held the contact is added at once; otherwise the answer
			// arrives in onRequestPermissionsResult, which reads mRawKey.
			if(PermissionHandler.checkPermission(getMainActivity(), PERMISSION_WRITE_CONTACTS)) {			    		
				addContactFromLdap(mRawKey);
			} else {
				PermissionHandler.requestPermission(getMainActivity(), PERMISSION_WRITE_CONTACTS, REQUEST_CODE_PERM_WRITE_CONTACTS_FROM_LDAP_DETAILS_SCREEN, getMainActivity().getString(R.string.tPermissionContacts), this);
			}
								
		} else {
		  ContactFullInfo fullInfo = getContactUICtrl().getFullContactData(aInfo.getId());
	  
		  getContactUICtrl().setContactForScreens(fullInfo);
	  
		  // Ordinals are compared, so only the Regular view type gives the NORMAL edit screen and
		  // every other view type gives GENBAND.
		  ContactEditScreen.ContactEditScreenType contEdScrType = (getContactViewScreenType().ordinal() == ContactDetailsScreen.ContactViewScreenType.Regular.ordinal()) ? ContactEditScreen.ContactEditScreenType.NORMAL : ContactEditScreen.ContactEditScreenType.GENBAND;
	  
		  ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), contEdScrType);
	  
		  getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, key);
		}
	}

	/**
	 * Fetches the LDAP entry by raw key, converts it to a ContactFullInfo, or null when no entry
	 * comes back, and opens the contact edit screen with it; an LdapException anywhere in the try
	 * shows its message in a long toast and opens no screen.
	 */
	private void addContactFromLdap(String rawKey) {
		try {
			
			LdapContactDataObject ldo = getMainActivity().getUIController().
			    getLdapContactUICBase().getUICtrlEvents().getContact(rawKey);
			ContactFullInfo ldapContact = (ldo != null ? LdapContactDataConversion.getDirectoryContactFullInfo(ldo) : null);
				
			getContactUICtrl().setContactForScreens(ldapContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	         
		} catch (LdapException e) {
			CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}		
	}
	
	@Override
	public void onRemoteEndPresenceChanged(String account, String uri,
			Presence.EPresenceStatus status, String note) {
		// Forwards to the base class handler, which takes the same four arguments under another
		// name.
		super.onRemotePartyPresenceStatusChanged(account, uri, status, note);
	}
	
	@Override
	public void onPresenceUpdate(Presence presence) {
		
	}

	@Override
	public void onBuddyRequestNumberChanged(int aPreviousRequestCount,
			int aRequestCount) {
		
	}

	@Override
	protected void searchContacts(CharSequence query) {
		
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The base class handles the result first; only the LDAP write-contacts request code is
		// acted on here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
			case REQUEST_CODE_PERM_WRITE_CONTACTS_FROM_LDAP_DETAILS_SCREEN: 
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {			    
					addContactFromLdap(mRawKey);
					// Cleared once the pending contact has been added.
					mRawKey = null;
				}
				break;
		}
	}

	@Override
	public void onAccountStatusChanged(Account anAccount) {
		if(mFeatureRcs){
			// Runs on every account status change while the flag is on, which is also the only
			// case in which this observer was attached.
			showHideRcsFeatures(true);
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account anAccount) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aInfo) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aMail) {}
	
}
