/*
 * Keeps one in-memory buddy map, keyed by account nickname plus address, and exposes it to the UI
 * through a filterable data provider. SIP buddies are rebuilt from stored contact extensions, and
 * XMPP buddies come from roster and vCard callbacks. onStartCtrl wires the sibling controllers and
 * attaches observers. onReadyCtrl and the account, settings, contact, billing and migration
 * callbacks then load, re-tag or reset entries. Most changes end in fireOnBuddyListUpdated, which
 * counts pending refreshes and posts one shared runnable to the main thread so bursts of updates
 * collapse into fewer list rebuilds. onDestroyCtrl detaches everything, and nulling mRegMngr marks
 * shutdown for late vCard callbacks.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IDataProvider;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppApiVCard;
import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.handler.XmppVCardHandler;
import com.rendator.sdk.pb.Xmpproster;
import com.rendator.sdk.pb.Xmppvcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own events interface (getEvents returns this) and is the handler registered with
 * each XMPP account's roster and vCard APIs, so SDK callbacks arrive directly in the methods
 * below.
 */
public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> implements
		IAccountsCtrlObserver, IBillingCtrlObserver, IBuddyCtrlEvents, IContactsCtrlObserver,
		IMigrateCtrlObserver, IPresenceCtrlObserver,
		ISettingsObserver, IDataProvider<IBuddyListItem>, XmppRosterHandler, XmppVCardHandler
{
	private final static String			LOG_TAG					= BuddyController.class.getSimpleName();

	/**
	 * Set true while a roster event or a SIP reload is being applied and reported by
	 * isBuddyLoadingInProgress; it is a plain field with no locking.
	 */
	private boolean 					mLoadingInProgress;
	
	/**
	 * The fields from here to mRegMngr are filled in onStartCtrl, so no other method may run
	 * before it.
	 */
	private IController 				mCtrl;
	private IAccountsCtrlActions		mAccountsCtrl;
	private IContactsCtrlEvents 		mContactsCtrl;
	private IPresenceCtrlEvents 		mPresenceController;
	/**
	 * Maps between app Account objects and SDK XmppAccount objects; it is set to null at the end
	 * of onDestroyCtrl, and onVCardFetched and getRegisteredXmppAcc read null as shutdown.
	 */
	private RegistrationManager 		mRegMngr;
	
	/**
	 * Keys come from ImpsUtils.getBuddyKey with the account nickname; SIP buddies with no matching
	 * IM account are filed under the nickname "unknownAcc". Being concurrent, the map tolerates
	 * removal through its values iterator while other loops read it.
	 */
	private final ConcurrentHashMap<String, Buddy> 	mBuddyMap 				= new ConcurrentHashMap<String, Buddy>();
	/**
	 * Maps an XMPP account handle to the handle of the one XmppVCard object reused for that
	 * account across roster events.
	 */
	private final SparseIntArray 						mVCardMap 				= new SparseIntArray();
	/**
	 * Chooses whether the provider shows all buddies or only online ones; it starts as ALL in
	 * onStartCtrl.
	 */
	private EBuddyFilterType							mBuddyFilterType;
	/**
	 * Must be created after mBuddyFilterType is set, because its constructor switches on that
	 * field and a switch on a null enum throws.
	 */
	private BuddyDataProvider 							mDataProvider;
	/**
	 * Created in onStartCtrl on the calling thread; it runs delayed vCard fetches, vCard parsing
	 * and SIP account switching, and onDestroyCtrl drops everything still queued on it.
	 */
	private Handler										mHandler;
	
	/**
	 * Count of refresh requests not yet served: each fireOnBuddyListUpdated adds one, and each run
	 * of the runnable below either serves them all or removes one.
	 */
	private int mNoOfBuddyRefreshOnHold = 0;
	//used - for UI - to do not flood 
	private final Runnable 								mRefreshBListRunnable = new Runnable() {
		@Override
		public void run() {
			// Refreshes when this is the last pending request or when 30 or more are waiting. For
			// example, if three requests are posted and each runs once, the first two runs lower
			// the count from 3 to 2 and then to 1, and the third run rebuilds the list. A long
			// burst of 30 or more refreshes at once, so the UI still moves.
			if (mNoOfBuddyRefreshOnHold == 1 || mNoOfBuddyRefreshOnHold >= 30) {
				mNoOfBuddyRefreshOnHold = 0;
				// Rebuilds the provider list and reapplies any text filter the user last typed.
				mDataProvider.updateListWithLastFiltering();
				// Drops any other queued copies of this runnable, since the rebuild just done
				// already covers them.
				Threading.removeCallbacks(mRefreshBListRunnable);
				notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
					@Override
					public void execute(IBuddyCtrlObserver aObserver) {
						aObserver.onBuddyListUpdated();
					}
				});
			} else {
				mNoOfBuddyRefreshOnHold--;
			}
		}
	};
	
	/**
	 * Resolves the accounts, contacts and presence controllers through their event interfaces,
	 * then observes six sibling controllers; the same six are detached in onDestroyCtrl.
	 */
	@Override
	public void onStartCtrl(IController aCtrl, Context ctx) 
	{
		mCtrl = aCtrl;
		
		mAccountsCtrl = (IAccountsCtrlActions) mCtrl.getAccountsCtrl().getEvents();
		mContactsCtrl = (IContactsCtrlEvents) mCtrl.getContactsCtrl().getEvents();
		mPresenceController = (IPresenceCtrlEvents) mCtrl.getPresenceCtrl().getEvents();

		// Taken from the SIP stack singleton and used to translate between Account and
		// XmppAccount.
		mRegMngr = SipStackManager.getInstance().getRegistrationManager();
		
		mCtrl.getPresenceCtrl().getObservable().attachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
		mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
		mCtrl.getContactsCtrl().getObservable().attachObserver(this);
		mCtrl.getBillingCtrl().getObservable().attachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().attachObserver(this);
		
		mBuddyFilterType = EBuddyFilterType.ALL;
		mDataProvider = new BuddyDataProvider();
		mHandler = new Handler();
	}
	
	/**
	 * Loads SIP buddies only when the global IM presence setting is on; otherwise the map stays
	 * empty until that setting, an account change or an IMPS purchase triggers a load.
	 */
	@Override
	public void onReadyCtrl() 
   	{
		ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		if (settingsCtrl.getBool(ESetting.ImPresence)) 
		{
			loadSipBuddiesFromDB();
		}
	}
	
	/**
	 * Undoes onStartCtrl, then removes this handler from the roster and vCard APIs of each XMPP
	 * account so the SDK stops calling back into a stopped controller.
	 */
	@Override
	public void onDestroyCtrl() 
	{
		Log.d(LOG_TAG, "shutdown()");
				
		mCtrl.getPresenceCtrl().getObservable().detachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
		mCtrl.getContactsCtrl().getObservable().detachObserver(this);
		mCtrl.getBillingCtrl().getObservable().detachObserver(this);
		mCtrl.getMigrateCtrl().getObservable().detachObserver(this);
		
		// This loop still needs mRegMngr, so the field is nulled only after it.
		for (Account acc : mAccountsCtrl.getAccounts()) {
			if (acc.getType() == EAccountType.Xmpp) {
				XmppAccount xmppAcc = mRegMngr.getXmppAccount(acc);
				if (xmppAcc != null) {
					XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAcc);
					if (xmppApiVCard != null && xmppApiVCard.getHandlers().contains(BuddyController.this)) {
						xmppApiVCard.removeHandler(this);
					}
					XmppApiRoster xmppApicRoster = XmppApiRoster.get(xmppAcc);
					if (xmppApicRoster != null && xmppApicRoster.getHandlers().contains(BuddyController.this)) {
						xmppApicRoster.removeHandler(this);
					}
				}
			}
		}
		mRegMngr = null;
		
		mBuddyMap.clear();
		mVCardMap.clear();
		// Passing null clears every pending runnable and message on mHandler, including scheduled
		// vCard fetches and SIP account switches.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public IBuddyCtrlEvents getEvents() 
	{
		return this;
	}

	// IPresenceCtrlObserver implementation  	 	
	@Override
	public void onPresenceUpdate(Presence aPresence) 
	{
	}

	/**
	 * Strips the SIP form from the address before building the key, so a notification matches the
	 * stored entry; presence for buddies not in the map is ignored. A buddy with no presence yet
	 * gets one built from the unstripped address and the account looked up by nickname. SIP
	 * buddies are marked subscribed on any such notification, and one delayed list refresh
	 * follows.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String accNickname, String buddyImAddress,
			Presence.EPresenceStatus status, String note) 
	{
		String unSipAddress = ImpsUtils.unSipAddress(buddyImAddress);
		String buddyKey = ImpsUtils.getBuddyKey(accNickname, unSipAddress);
		if (mBuddyMap.containsKey(buddyKey)) {
			Buddy buddy =  mBuddyMap.get(buddyKey);
			
			Presence presence = buddy.getPresence();
			if (presence != null) {
				presence.setStatus(status);
				presence.setPresenceNote(note);
			} else {
				Account account = mAccountsCtrl.getAccount(accNickname);
				presence = new Presence(buddyImAddress, account);
				presence.setStatus(status);
				presence.setPresenceNote(note);
			}
			
			if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
				presence.setSubscription(true);
			}
			
			buddy.setPresence(presence);
			fireOnBuddyListUpdated();
		}
	}

	@Override
	public void onSubscriptionRequest(){}
	@Override
	public void onBuddyRequestNumberChanged(int aSubscriptionRequests, int aSyncRequests){ /*not used*/ }

		
	/**
	 * Always returns true, even when no roster exists for the account. On Accept the server
	 * request is accepted first; a known buddy keeps its display name and its roster item is
	 * updated, otherwise a roster item is added with the requester's name. A subscription back to
	 * the requester is sent either way. On Block the buddy is removed locally and on the server
	 * before the request is rejected. Any other response type does nothing.
	 */
	@Override
	public boolean acknowledgeSubscriptionRequest(BuddyRequest aRequest, IBuddyRequest.EXmppResponseType aResponseType) 
	{
		Log.d(LOG_TAG, "acknowledgeSubscriptionRequest " + aRequest + " " + aResponseType);
		
		XmppRoster xmppRoster = ImpsUtils.getXmppRoster(aRequest.getAccountNickname());
		
		if (xmppRoster != null) {
			String accNickname = aRequest.getAccountNickname();
			String buddyAdress = aRequest.getUri();
			String fullName = aRequest.getDisplayName();
			
			// An empty nickname here is resolved through getAccountFromImUri, which only succeeds
			// for a buddy already in the map.
			Buddy buddy = getBuddy(buddyAdress, accNickname);
			
			if (aResponseType == IBuddyRequest.EXmppResponseType.Accept) {
				xmppRoster.acceptSubscriptionRequest(buddyAdress);

				if (buddy != null) {
					// change displayName if exists
					fullName = buddy.getDisplayName();
					// update roaster
					updateXmppRoster(accNickname, buddyAdress, fullName);
				} else {
					// add new buddy
					addXmppRoster(accNickname, buddyAdress, fullName);
				}
				// send subscription request
				mPresenceController.xmppSubscribe(accNickname, buddyAdress, fullName, "");
				
			} else if (aResponseType == IBuddyRequest.EXmppResponseType.Block) {
				removeBuddy(accNickname, buddyAdress, true); 
				xmppRoster.rejectSubscriptionRequest(buddyAdress);
			}
		} else {
			Log.e(LOG_TAG, "acknowledgeSubscriptionRequest - unexpected case, xmppRoaster is null!");
		}
		
		return true;
	}
		
	/**
	 * Splits a full name at its first space: the first token becomes the first name and the
	 * remaining tokens, rejoined with single spaces and trimmed, become the last name. For
	 * example, "Ann Marie Lee" gives "Ann" and "Marie Lee", and "Ann  Lee" with two spaces yields
	 * tokens "Ann", "" and "Lee", so the last name trims to "Lee". A name without a space goes
	 * entirely into the first name.
	 */
	@Override
	public boolean addNewBuddyWithName(String aAccNickname, String buddyAddress, int aContactId, String aFullName, String aNote, EAccountType aType) {
		Log.d(LOG_TAG, "addNewBuddy(" + aAccNickname + ", " + buddyAddress + ", " + aFullName + ", " + aType);
		String firstName = "", lastName = "";
		if (!TextUtils.isEmpty(aFullName) && aFullName.contains(" ")) {
			String[] tmpName = aFullName.split(" ");
			firstName = tmpName[0];
			String tmpLastName = "";
			
			for(int i = 1; i < tmpName.length; i++) {
				tmpLastName += tmpName[i] + " "; 
			}
			
			lastName = tmpLastName.trim();
		} else {
			firstName = aFullName;
		}
		
		return addNewBuddyWithName(aAccNickname, buddyAddress, aContactId, firstName, lastName, aNote, aType);
	}
	
	/**
	 * Returns false and changes nothing when no account can be found. An empty nickname is
	 * resolved from the address, which only works for a buddy already in the map; otherwise the
	 * account is looked up by nickname. The account's domain is read for completing XMPP
	 * addresses.
	 */
	@Override
	public boolean addNewBuddyWithName(String aAccNickname, String buddyAddress, int aContactId, String aFirstName, String aLastName, String aNote, EAccountType aType) 
	{
		boolean result = false;
		String domain = null;
		String fullName = (aFirstName + " " + aLastName).trim();
		
		Account account;
		if (TextUtils.isEmpty(aAccNickname)) {
			account = getAccountFromImUri(buddyAddress); 
			if (account != null) {
				aAccNickname = account.getStr(EAccSetting.Nickname);
				domain =  account.getStr(EAccSetting.Domain);
			}
		} else {
			account = mAccountsCtrl.getAccount(aAccNickname);
			if (account != null) {
				domain =  account.getStr(EAccSetting.Domain);
			}
		}
		
		if (account != null)
		{
			if (aType == EAccountType.Xmpp) 
			{
				if (!buddyAddress.contains("@")){
					if (!TextUtils.isEmpty(domain)) {
						buddyAddress = String.format("%s@%s", buddyAddress, domain);
					} else {
						Log.e(LOG_TAG, "addNewBuddyWithName - unexpected case, domain for: " + buddyAddress + " is NULL!");
					}
				}
				
				//lets try to subscribe 
				if (account.isRegistered()) {
					//first update
					addXmppRoster(aAccNickname, buddyAddress, fullName);
					
					// Falls back to the address as the subscription nickname when both name parts
					// are empty.
					String buddyNickName = fullName.isEmpty() ? buddyAddress : fullName;
					result = mPresenceController.xmppSubscribe(aAccNickname, buddyAddress, buddyNickName, aNote);
				}
			} 
			else if (aType == EAccountType.Sip) 
			{
				//first subscribe
				result = mPresenceController.sipSubscribe(aAccNickname, buddyAddress);

				// The SIP entry is built only after the subscription succeeds, so a failed
				// subscribe leaves the map untouched and fires no refresh.
				if (result) {
					SipBuddy buddy = new SipBuddy();
					String buddyKey = ImpsUtils.getBuddyKey(aAccNickname, buddyAddress);
					// Takes out any existing entry under the same key and reuses its presence, so
					// the last known status survives; a fresh presence starts as subscribed with
					// the full name as nickname.
					Buddy oldBuddy = mBuddyMap.remove(buddyKey);
					
					Presence presence;
					if (oldBuddy != null && oldBuddy.getPresence() != null) { 
						presence = oldBuddy.getPresence();
						if (oldBuddy instanceof SipBuddy) {
							//without unsubscribe remove CID + ext
							ContactsDB.get().deleteExtension(((SipBuddy) oldBuddy).getContactId());
						}
					} else {
						presence = new Presence(buddyAddress, account);
						presence.setSubscription(true);
						presence.setNickname(fullName);
					}
					
					buddy.setAccount(aAccNickname);
					buddy.setContactId(aContactId);
					buddy.setDisplayName(fullName);
					buddy.setImAddress(buddyAddress);
					// The contact photo and first and last names come from the native contact when
					// it exists; otherwise the new buddy has only the display name.
					ContactDataBase contact = mContactsCtrl.getBaseContactById(aContactId);
					if (contact != null) {
						presence.setImage(contact.getPhoto());
						
						ContactData contactData = mContactsCtrl.getContactFullName(contact);
						if (contactData != null) {
							buddy.setFirstName(contactData.getFirstName());
							buddy.setLastName(contactData.getLastName());
						}
					}
					buddy.setPresence(presence);
					mBuddyMap.put(buddyKey, buddy);
				}
			}
		}

		if(result){
			fireOnBuddyListUpdated();
		}
		return result;
	}

	
	/**
	 * With removeFromServer false, or with no entry under the key, nothing is removed and only a
	 * list refresh is fired. An empty nickname is resolved from the address the same way as in
	 * addNewBuddyWithName.
	 */
	@Override
	public void removeBuddy(String aAccNickname, String buddyAddress, boolean removeFromServer) 
	{
		Log.d(LOG_TAG, "removeBuddy " + aAccNickname + " " + buddyAddress + " " + removeFromServer);
		if (TextUtils.isEmpty(aAccNickname)) {
			Account account = getAccountFromImUri(buddyAddress); 
			if (account != null) {
				aAccNickname = account.getStr(EAccSetting.Nickname);
			}
		}
		
		String buddyKey = ImpsUtils.getBuddyKey(aAccNickname, buddyAddress);
		if (mBuddyMap.containsKey(buddyKey)) {
			if (removeFromServer) {
				Buddy buddy = mBuddyMap.get(buddyKey);
				
				// For XMPP the local entry is dropped only when the account's roster exists, after
				// unsubscribing and removing the roster item; without a roster the entry stays.
				if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) 
				{
					mPresenceController.xmppUnsubscribe(aAccNickname, buddyAddress);
					
					final XmppRoster xmppRoster = ImpsUtils.getXmppRoster(aAccNickname);
					if (xmppRoster != null) {
						xmppRoster.removeRosterItem(buddyAddress);
						mBuddyMap.remove(buddyKey);
						mDataProvider.updateListWithLastFiltering();
					} else {
						Log.e(LOG_TAG, "removeBuddy xmpp 1 - xmppRoaster is null!");
					}
				} 
				else if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) 
				{
					mPresenceController.sipUnsubscribe(aAccNickname, buddyAddress);
					mBuddyMap.remove(buddyKey);
					mDataProvider.updateListWithLastFiltering();
				}
				
				//tell IM controller buddies are updated
				ArrayList<Buddy> removedBuddies = new ArrayList<Buddy>();
				// The IM controller receives the buddy in the removed list in both branches.
				removedBuddies.add(buddy);
				((IImCtrlEvents)mCtrl.getImCtrl().getEvents()).buddiesUpdated(null, removedBuddies, null);
			}
		}
		
		fireOnBuddyListUpdated();
	}
	
	/**
	 * The local display name changes even when the account is offline, but the roster update, list
	 * refresh and IM controller notice happen only for a registered account.
	 */
	@Override
	public void editBuddyName (String aAccNickname, String aBuddyAddress, String aNewName) 
	{
		String buddyKey = ImpsUtils.getBuddyKey(aAccNickname, aBuddyAddress);
		if (mBuddyMap.containsKey(buddyKey)) {
			Buddy buddy = mBuddyMap.get(buddyKey);
			buddy.setDisplayName(aNewName);
			
			Account account = mAccountsCtrl.getAccount(aAccNickname);
			if (account != null && account.isRegistered()){
				updateXmppRoster(aAccNickname, aBuddyAddress, aNewName);
				
				fireOnBuddyListUpdated();
				
				ArrayList<Buddy> updatedBuddies = new ArrayList<Buddy>();
				updatedBuddies.add(buddy);
				
				//tell IM controller buddies are updated
				((IImCtrlEvents)mCtrl.getImCtrl().getEvents()).buddiesUpdated(null, null, updatedBuddies);
			}
		}
	}

	// getters	
	@Override
	public ArrayList<Buddy> getListOfBuddies() 
	{
		// Works on a snapshot of the map values. syncWithNativeContactList may drop SIP buddies
		// whose contact is gone, from this list and from the map, before sorting by Buddy's
		// natural order.
		ArrayList<Buddy> buddyList = new ArrayList<Buddy>(mBuddyMap.values());
		
		syncWithNativeContactList(buddyList);
		
		Collections.sort(buddyList);
		return buddyList;
	}

	/**
	 * Filters by buddy type without the contact sync; switchSipBuddies2NewAcc uses it to get SIP
	 * buddies.
	 */
	public ArrayList<Buddy> getListOfBuddies(Buddy.EBuddyType buddyType) 
	{
		ArrayList<Buddy> buddyList = new ArrayList<Buddy>();
		for (Buddy buddy : mBuddyMap.values()) {
			if (buddy.getBuddyType() == buddyType) {
				buddyList.add(buddy);
			}
		}
		
		Collections.sort(buddyList);
		return buddyList;
	}
	
	@Override
	public ArrayList<Buddy> getListOfOnlineBuddies() 
	{
		// A buddy counts as online when it has a presence whose status Presence.isOfflineOrUnknown
		// rejects; the result is then synced with contacts and sorted.
		ArrayList<Buddy> onlineBuddies = new ArrayList<Buddy>();
		for (Buddy buddy : mBuddyMap.values()) {
			Presence presence = buddy.getPresence();
			if (presence != null && !Presence.isOfflineOrUnknown(presence.getStatus())) {
				onlineBuddies.add(buddy);
			}
		}
		syncWithNativeContactList(onlineBuddies);
				
		Collections.sort(onlineBuddies);
		return onlineBuddies;
	}
	
	@Override
	public Buddy getBuddy(String aBuddyKey) 
	{
		return mBuddyMap.get(aBuddyKey);
	}
	
	/**
	 * An empty nickname is resolved from the address first. For "unknownAcc" lookups a non-SIP
	 * match is rejected when its stored address differs from the one asked for. SIP matches are
	 * kept even then, because loadSipBuddiesFromDB keys SIP buddies by the bare extension number
	 * while their stored address carries the domain.
	 */
	@Override
	public Buddy getBuddy(String aBuddyAddress, String aAccNickname) {
		
		if (TextUtils.isEmpty(aAccNickname)) {
			Account account = getAccountFromImUri(aBuddyAddress); 
			if (account != null) {
				aAccNickname = account.getStr(EAccSetting.Nickname);
			}
		}
		
		String buddyKey = ImpsUtils.getBuddyKey(aAccNickname, aBuddyAddress);
		Buddy buddy = getBuddy(buddyKey);
		
		if (buddy != null && TextUtils.equals(aAccNickname, "unknownAcc") &&
			!TextUtils.equals(buddy.getImAddress(), aBuddyAddress) && !(buddy instanceof SipBuddy)) {
			buddy = null;
		}
		
		return buddy;
	}
	
	/**
	 * Falls back to the "unknownAcc" bucket when no buddy is stored under the session's account
	 * and that account is missing or is a disabled SIP account. These are the cases where
	 * loadSipBuddiesFromDB files SIP buddies under "unknownAcc".
	 */
	@Override
	public Buddy getBuddy(ImSession aSession) 
	{
		String buddyKey = ImpsUtils.getBuddyKey(aSession.getAccountId(), aSession.getRemoteAddress());
		Buddy buddy = getBuddy(buddyKey);
		
		if (buddy == null && !TextUtils.equals(aSession.getAccountId(), "unknownAcc")) {
			Account account = mAccountsCtrl.getAccount(aSession.getAccountId());
			if (account == null || (!account.isEnabled() && account.getType() == EAccountType.Sip)) {
				buddy = getBuddy(aSession.getRemoteAddress(), "unknownAcc");
			}
		}
		
		return buddy;
	}
	
	/**
	 * Returns the first XMPP buddy whose vCard lists exactly this number, skipping buddies without
	 * a vCard. The map has no fixed iteration order, so when several buddies share a number, which
	 * one is returned is not fixed. An empty number is logged and gives null.
	 */
	@Override
	public XmppBuddy getXmppBuddyByPhoneNumber(String aNumber) 
	{
		XmppBuddy buddy = null;
		if (!TextUtils.isEmpty(aNumber)) {
			for (Buddy b : mBuddyMap.values()) {
				if (b.getBuddyType() == Buddy.EBuddyType.XMPP)
				{
					// Reuses the outer variable as the loop cursor, but the method still returns
					// null unless a number matches.
					buddy = (XmppBuddy) b;
					
					if (buddy.getVCard() == null) {
						continue;
					}
					
					for (VCard.PhoneNumberType number : buddy.getVCard().getPhoneList()) {
						if (TextUtils.equals(aNumber, number.number)) {
							return buddy;
						}
					}
				}
			}
		} else {
			Log.e(LOG_TAG, "getXmppBuddyByPhoneNumber number is null/empty");
		}
		
		return null;
	}
	
	/**
	 * Collects every XMPP buddy with a vCard listing this exact number; the inner break adds each
	 * buddy at most once. An empty number gives an empty list.
	 */
	@Override
	public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aNumber) 
	{
		ArrayList<XmppBuddy> list = new ArrayList<XmppBuddy>();
		
		if (!TextUtils.isEmpty(aNumber)) {
			for (Buddy b : mBuddyMap.values()) {
				if (b.getBuddyType() == Buddy.EBuddyType.XMPP)
				{
					XmppBuddy xmppBuddy = (XmppBuddy) b;
					
					if (xmppBuddy.getVCard() == null) {
						continue;
					}
					
					for (VCard.PhoneNumberType number : xmppBuddy.getVCard().getPhoneList()) {
						if (aNumber.equals(number.number)) {
							list.add(xmppBuddy);
							break;
						}
					}
				}
			}
		}
		
		return list;
	}
		
	/**
	 * Builds a detached contact record flagged as a buddy contact. It expects the buddy to carry a
	 * presence, since the copied presence is marked subscribed directly.
	 */
	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy aBuddy) 
	{
		ContactFullInfo contact = new ContactFullInfo();

		contact.setBuddyContact(true);
		contact.setDisplayName(aBuddy.getDisplayName());
		contact.setFirstName(aBuddy.getFirstName());
		contact.setLastName(aBuddy.getLastName());
		contact.setPresence(aBuddy.getPresence());
		contact.getPresence().setSubscription(true);
		
		Bitmap bmp = null; 
		if (aBuddy.getPresence() != null) {
			bmp = aBuddy.getPresence().getImage();
		}
		
		// A vCard overrides the presence image even when the vCard has no avatar, in which case no
		// photo is set.
		if (aBuddy.getVCard() != null) {
			bmp = aBuddy.getVCard().getAvatar();
		}
		
		if (bmp != null) {
			contact.setPhoto(bmp);
		}

		return contact;
	}

	@Override
	public boolean isBuddyLoadingInProgress() {
		return mLoadingInProgress;
	}

	@Override
	public IFilterableSimpleDataProvider<IBuddyListItem> getDataProvider() {
		return mDataProvider;
	}

	@Override
	public EBuddyFilterType getBuddyFilterType() {
		return mBuddyFilterType;
	}


	/**
	 * Rebuilds the list without the remembered text filter, then tells observers right away.
	 */
	@Override
	public void setBuddyFilterType(EBuddyFilterType aBuddyFilterType) {
		mBuddyFilterType = aBuddyFilterType;
		
		mDataProvider.updateList();
		fireOnBuddyFilterChanged();
	}

	/**
	 * Counts every entry in the map, SIP and XMPP alike.
	 */
	@Override
	public int getNumberOfContactsWithPresence(){
		return mBuddyMap.size();
	}
	
	/**
	 * Only SIP buddies are checked against the contacts controller, with no specific capability;
	 * XMPP buddies and null always give false.
	 */
	@Override
	public boolean isBuddyRcsCapable(final Buddy aBuddy) {
		if (aBuddy == null) {
			return false;
		}
		
		if (aBuddy.getBuddyType() == Buddy.EBuddyType.SIP) {
			return mContactsCtrl.checkRcsCapability(aBuddy.getImAddress(), aBuddy.getAccount(), null);
		}
		
		return false;
	}
	
	/**
	 * Same as isBuddyRcsCapable but asks about one capability.
	 */
	@Override
	public boolean checkBuddyRcsCapability(final Buddy aBuddy, ERcsCapability aCap) {
		if (aBuddy == null) {
			return false;
		}
		
		if (aBuddy.getBuddyType() == Buddy.EBuddyType.SIP) {
			return mContactsCtrl.checkRcsCapability(aBuddy.getImAddress(), aBuddy.getAccount(), aCap);
		}
		
		return false;
	}
	
	/**
	 * Collects enabled SIP accounts that have IM presence on, keyed by nickname; two accounts with
	 * the same nickname would leave only the later one.
	 */
	private HashMap<String, Account> getSipImAccMap() 
	{
		HashMap<String, Account> sipImEnabledAccounts = new HashMap<String, Account>();
		
		List<Account> list = mAccountsCtrl.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(Account aAcc) {
				return (aAcc.getType() == EAccountType.Sip && 
						aAcc.getBool(EAccSetting.IsIMPresence) && 
						aAcc.isEnabled());
			}
		});
		
		if (list != null && !list.isEmpty()){
			for (Account account : list) {
				String accNickname = account.getStr(EAccSetting.Nickname);
				sipImEnabledAccounts.put(accNickname, account);
			}
		}
		
		return sipImEnabledAccounts; 
	}
	
	/**
	 * Applies one roster delta for an XMPP account. It marks loading and schedules an early
	 * refresh, makes sure vCard callbacks reach this controller, and finds or creates the
	 * account's shared vCard object. It then applies added, removed and updated items, queues
	 * vCard fetches, clears loading and refreshes again. Finally it sends the three change lists
	 * to the IM controller.
	 */
	@Override
	public void onXmppRosterUpdateEvent(final XmppRoster aXmppRoster, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent aEvent) 
	{
		mLoadingInProgress = true;
		
		final int added = aEvent.getAddedCount();
		final int removed = aEvent.getRemovedCount();
		final int updated = aEvent.getUpdatedCount();
		// A single change waits 100 ms so it can merge with what follows; for example, one added
		// item gives 100, while five changes give 0 for an immediate post.
		int waitTime = (added+removed+updated) == 1 ? 100 : 0;
		fireOnBuddyListUpdated(waitTime);
		
		Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added: " + added + ", removed: "	+ removed + ", updated: " + updated);
		
		final XmppAccount xmppAcc = aXmppRoster.getApi().getAccount();
		XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAcc);
		if (!xmppApiVCard.getHandlers().contains(BuddyController.this)) {
			xmppApiVCard.addHandler(BuddyController.this);
		}
		
		XmppVCard cardTmp = null;
		Integer cardHandle = null;
		// Scans the sparse array for this account's handle; when it is absent, cardHandle stays
		// null.
		for (int i=0; i<mVCardMap.size(); i++) {
			int card = mVCardMap.keyAt(i);
			if(card == xmppAcc.handle().get()){
				cardHandle = mVCardMap.valueAt(i);
				break;
			}
		}
		
		// The first event for an account creates its vCard object and stores the handle; later
		// events fetch the same object by handle.
		if(cardHandle == null){
			cardTmp = xmppApiVCard.newVCard();
			cardHandle = cardTmp.handle();
			mVCardMap.put(xmppAcc.handle().get(), cardHandle);
		}else{
			cardTmp = xmppApiVCard.getVCard(cardHandle);
		}
		
		final XmppVCard xmppVCard = cardTmp;
		final Account account = mRegMngr.getAccount(xmppAcc);
		final String accNickname = account.getStr(EAccSetting.Nickname);

		ArrayList<Buddy> addedBuddies = new ArrayList<Buddy>(added);
		ArrayList<Buddy> removedBuddies = new ArrayList<Buddy>(removed);
		ArrayList<Buddy> updatedBuddies = new ArrayList<Buddy>(updated);
		
		for (int i=0; i<added; i++) 
		{
			Xmpproster.RosterItem item = aEvent.getAdded(i).getItem();
			final String currAddress = ImpsUtils.getRemoteAddress(item.getAddress());
			
			int subscription = item.getSubscription();
			boolean subscribed = ImpsUtils.isSubscribed(subscription);
			
			// Each added item gets a new buddy; put replaces any entry already under the key,
			// together with its vCard.
			Buddy buddy = new XmppBuddy();
			buddy.setAccount(accNickname);
			buddy.setImAddress(currAddress);
			buddy.setDisplayName(item.getDisplayName());
			
			Presence presence = new Presence(currAddress, account);
			// An unsubscribed item starts as blocked; a subscribed one starts as offline until
			// presence arrives.
			presence.setStatus(subscribed ? Presence.EPresenceStatus.eOffline : Presence.EPresenceStatus.eBlocked);
			presence.setSubscription(subscribed);
			presence.setNickname(item.getDisplayName());
			buddy.setPresence(presence);
			
			String buddyKey = ImpsUtils.getBuddyKey(buddy);
			
			mBuddyMap.put(buddyKey, buddy);

			addedBuddies.add(buddy);
			
			// Items with an empty address or a subscription value of 0 get no vCard fetch.
			// Otherwise the fetch runs 500 ms later on mHandler, and its result arrives in
			// onVCardFetched.
			if (!TextUtils.isEmpty(currAddress) && subscription != 0){
				//lets update information for user from vcard
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						xmppVCard.fetchVCard(currAddress);
					}
				}, 500);
			}

			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - added " + currAddress + ", subscription: " + subscription);
		}

		for (int i=0; i<removed; i++) 
		{
			String currAddress = ImpsUtils.getRemoteAddress(aEvent.getRemoved(i).getAddress());
			
			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - removed " + currAddress);
			
			if (!TextUtils.isEmpty(currAddress)) {
				Buddy removedBuddy = mBuddyMap.remove(ImpsUtils.getBuddyKey(accNickname, currAddress));
				// An address absent from the map is only logged and is left out of the removed
				// list sent to the IM controller.
				if (removedBuddy == null){
					Log.e(LOG_TAG, "onXmppRosterUpdateEvent - unexpected case, " + currAddress+ " NOT in buddy list!");
				} else {
					removedBuddies.add(removedBuddy);
				}
			}
		}

		for (int i=0; i<updated; i++) 
		{
			Xmpproster.RosterItem item = aEvent.getUpdated(i).getItem();
			final String currAddress = ImpsUtils.getRemoteAddress(item.getAddress());
			
			int subscription = item.getSubscription();
			
			String buddyKey = ImpsUtils.getBuddyKey(accNickname, currAddress);
			Buddy updatedBuddy = mBuddyMap.get(buddyKey);
			// Only items already in the map get the new name and subscription; losing the
			// subscription sets the status to blocked, while gaining it leaves the status
			// unchanged. A missing presence is created with the account found by nickname.
			if(updatedBuddy != null){
				updatedBuddy.setDisplayName(item.getDisplayName());
				Presence presence = updatedBuddy.getPresence();
				if(presence == null){
					Account acc = mAccountsCtrl.getAccount(accNickname);
					
					presence= new Presence(currAddress, acc);
				}
				presence.setSubscription(ImpsUtils.isSubscribed(subscription));
				if (!presence.isSubscribed()) {
					presence.setStatus(Presence.EPresenceStatus.eBlocked);
				}
				updatedBuddy.setPresence(presence);
				updatedBuddies.add(updatedBuddy);
			}
			
			// The vCard fetch is scheduled even for updated items not present in the map.
			if (!TextUtils.isEmpty(currAddress) && subscription != 0) {
				//lets update information for user from vcard
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						xmppVCard.fetchVCard(currAddress);
					}
				}, 500);
			}			
						
			Log.d(LOG_TAG, "onXmppRosterUpdateEvent - updated " + currAddress + ", subsription: " + subscription);
		}

		// Loading is cleared before the final refresh is queued, so that refresh sees the finished
		// state.
		mLoadingInProgress = false;
		
		fireOnBuddyListUpdated();
		
		//tell IM controller buddies are updated
		((IImCtrlEvents)mCtrl.getImCtrl().getEvents()).buddiesUpdated(addedBuddies, removedBuddies, updatedBuddies);
	}

	@Override
	public void onXmppRosterUpdateFailedEvent(XmppRoster aXmppRoster, Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent aEvent){
		Log.d(LOG_TAG, "onXmppRosterUpdateFailedEvent");
	}
	@Override
	public void onXmppRosterErrorEvent(XmppRoster aXmppRoster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent aEvent) {
		Log.d(LOG_TAG, "onXmppRosterErrorEvent");
	}
	@Override
	public void onXmppRosterPresenceEvent(XmppRoster aXmppRoster, Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent aEvent){}
		
	/**
	 * Turns an incoming XMPP subscription request into a pending buddy request for the presence
	 * controller. An unknown sender gets a temporary buddy that is not put into the map and only
	 * supplies the display name. A stored buddy without presence gets a blocked presence, which
	 * stays on the stored entry.
	 */
	@Override
	public void onXmppRosterSubscriptionRequestEvent(final XmppRoster aXmppRoster, Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent aEvent) 
	{
		Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + aEvent.getAddress());
		
		String address = ImpsUtils.getRemoteAddress(aEvent.getAddress());
		XmppAccount xmppAccount = aXmppRoster.getApi().getAccount();
		Account account = mRegMngr.getAccount(xmppAccount);
		String accNickname = account.getStr(EAccSetting.Nickname);
		
		// check if buddy is already in buddy list
		String buddyKey = ImpsUtils.getBuddyKey(accNickname, address);
		Buddy buddy = mBuddyMap.get(buddyKey);
		if(buddy == null){
			buddy = new XmppBuddy();
			buddy.setAccount(accNickname);
			buddy.setImAddress(address);
		}
		
		if (buddy.getPresence() == null) {
			Presence pr = new Presence(address, account);
			pr.setStatus(Presence.EPresenceStatus.eBlocked);
			buddy.setPresence(pr);
		}
		
		BuddyRequest request = new BuddyRequest(address, buddy.getDisplayName(), accNickname, IBuddyRequest.EBuddyRequestType.Xmpp, true);
		mPresenceController.addNewBuddyRequest(request, true);
		
		fireOnBuddyListUpdated();
	}

	@Override
	public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster aXmppRoster,
			Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent aEvent) {}

	
	/**
	 * Returns early after shutdown or while global IM presence is off, and otherwise parses the
	 * vCard on mHandler. Inside the runnable the work stops unless the SDK account maps to a
	 * registered account.
	 */
	@Override
	public void onVCardFetched(final XmppVCard aVCard, final Xmppvcard.XmppVCardEvents.VCardFetchedEvent aEvt) 
	{
		if (mRegMngr == null) {
			//shutdownCtrl process finished
			Log.e(LOG_TAG, "onVCardFetched - after shutdown");
			return;
		}
		
		ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		if (!settingsCtrl.getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "onVCardFetched - global IMPS disabled");
			return;
		}
		
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() {
				XmppAccount xmppAccount = aVCard.getApi().getAccount();
				final Account regAccount = getRegisteredXmppAcc(xmppAccount);

				if (regAccount == null) {
					Log.d(LOG_TAG, "onVCardFetched - acc is null or not registered, skip operation");
					return;
				}
				
				final String accNickname = regAccount.getStr(EAccSetting.Nickname);
				
				Log.d(LOG_TAG, "onVCardFetched - jid: " + aEvt.getJid() + ", acc: " + accNickname);
				Xmppvcard.XmppVCardDetail response = aEvt.getDetail();
				
				VCard vcard = new VCard();
				vcard.setAccount(accNickname);
				vcard.setJid(aEvt.getJid());
				vcard.setOrganization(response.getOrganization().getName());
				vcard.setFormattedName(response.getFormattedname());
				vcard.setFamilyName(response.getName().getFamily());
				
				// Missing name parts are taken from the formatted name: the text after the first
				// space becomes the family name, and the text before it, or the whole name when
				// there is no space, becomes the given name. For example, "Ann Marie Lee" gives
				// family "Marie Lee" and given "Ann". A formatted name without a space leaves the
				// family name empty.
				if (TextUtils.isEmpty(vcard.getFamilyName())) {
					String formattedName = vcard.getFormattedName();
					if (formattedName.contains(" ")) {
						vcard.setFamilyName(formattedName.substring(formattedName.indexOf(" ") + 1, formattedName.length()));
					}
				}
				
				vcard.setGivenName(response.getName().getGiven());// firstName
				
				if (TextUtils.isEmpty(vcard.getGivenName())) {
					String formattedName = vcard.getFormattedName();
					
					if (!formattedName.contains(" ")) {
						vcard.setGivenName(formattedName);
					} else {
						vcard.setGivenName(formattedName.substring(0, formattedName.indexOf(" ")));
					}
				}
				
				// Each non-empty number is filed under the first flag set, in the fixed order fax,
				// pager, cell, video, bbs, modem, isdn, pcs, home, work, voice; a number with none
				// of these flags is dropped.
				for (Xmppvcard.XmppVCardDetail.Telephone den : response.getTelephoneListList()) {
					if(!TextUtils.isEmpty(den.getNumber())){
						if (den.getFax()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Fax, den.getNumber(), den.getPref());
						} else if (den.getPager()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.PagerVCard, den.getNumber(), den.getPref());
						} else if (den.getCell()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Cell, den.getNumber(), den.getPref());
						} else if (den.getVideo()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Video, den.getNumber(), den.getPref());
						} else if (den.getBbs()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Bbs, den.getNumber(), den.getPref());
						} else if (den.getModem()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Modem, den.getNumber(), den.getPref());
						} else if (den.getIsdn()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Isdn, den.getNumber(), den.getPref());
						} else if (den.getPcs()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Pcs, den.getNumber(), den.getPref());
						} else if (den.getHome()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Home, den.getNumber(), den.getPref());
						} else if (den.getWork()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Work, den.getNumber(), den.getPref());
						} else if (den.getVoice()) {
							vcard.insertPhoneNumber(VCard.EPhoneType.Voice, den.getNumber(), den.getPref());
						}	
					}
				}
				
				// Each email carrying any of the listed flags overwrites the previous one, so the
				// last flagged address in the list is kept and unflagged ones are ignored.
				for (Xmppvcard.XmppVCardDetail.Email email : response.getEmailListList()) {
					if (email.getX400()) {
						vcard.setEmail(email.getUserid());
					} else if (email.getPref()) {
						vcard.setEmail(email.getUserid());
					} else if (email.getInternet()) {
						vcard.setEmail(email.getUserid());
					} else if (email.getWork()) {
						vcard.setEmail(email.getUserid());
					} else if (email.getHome()) {
						vcard.setEmail(email.getUserid());
					}
				}

				// Converting photo bytes to Bitmap
				try {
					final byte[] data = response.getPhoto().getBinval();
					if(data.length > 0){
						int SIZE = 96;
						
						BitmapFactory.Options o = new BitmapFactory.Options();
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inJustDecodeBounds = true;
						
						o.inJustDecodeBounds = true;
	
						//Find the scale value that fits the avatar into SIZE x SIZE
						BitmapFactory.decodeByteArray(data, 0, data.length, o);
						
						int resScale = 1;
						if (o.outHeight > SIZE || o.outWidth > SIZE) {
							// Each side's scale is the rounded-up ratio to 96, and the larger one
							// is used. For example, 300x200 gives 300/96 = 3 plus 1 for the
							// remainder, so 4, and 200/96 = 2 plus 1, so 3. The sample size is 4,
							// giving a 75x50 bitmap. BitmapFactory rounds the sample size down to
							// a power of two.
							int wScale = (o.outWidth / SIZE) + (o.outWidth % SIZE > 0 ? 1 : 0);
							int hScale = (o.outHeight / SIZE) + (o.outHeight % SIZE > 0 ? 1 : 0);
							resScale = wScale > hScale ? wScale : hScale;
							Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:" + o.outWidth + ", h:" + o.outHeight +"; new scale"+resScale);
						}
						
						o.inJustDecodeBounds = false;
						o.inSampleSize = resScale;
						
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
						vcard.setAvatar(bmp);
					}
				} catch (Exception e) {
					// Any failure, such as missing photo data, is only logged, and the vCard is
					// kept without an avatar.
					Log.e(LOG_TAG, "Avatar decode problem " + e);
				}
				
				final String buddyKey = ImpsUtils.getBuddyKey(accNickname, vcard.getJid());
				// The vCard is attached only when the buddy is in the map. The cast assumes the
				// entry under this key is an XMPP buddy with a presence, and the IM controller is
				// told about the vCard in every case.
				if (mBuddyMap.containsKey(buddyKey)) {
					XmppBuddy buddy = (XmppBuddy) mBuddyMap.get(buddyKey);
					if (vcard.getAvatar() != null) {
						buddy.getPresence().setImage(vcard.getAvatar());
					}
					buddy.setVCard(vcard);
				}

				fireOnBuddyListUpdated();

				((IImCtrlEvents)mCtrl.getImCtrl().getEvents()).vCardUpdated(vcard);
			}
		});
	}

	@Override
	public void onVCardOperationResult(XmppVCard aVCard, Xmppvcard.XmppVCardEvents.VCardOperationResultEvent aEvent){
		Log.d(LOG_TAG, "onVCardOperationResult");
	}
	
	@Override
	public void onError(XmppVCard aVCard, Xmppvcard.XmppVCardEvents.ErrorEvent aEvent){ 
		Log.d(LOG_TAG, "onError");
	}
	
	// IAccountsCtrlObserver
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		EAccountStatus accStatus = aAccount.getAccountStatus();
		
		if(accStatus.isRegistered()){
			accountConnected(aAccount);
		} else if(accStatus == EAccountStatus.Unregistered ||
				accStatus == EAccountStatus.Disabled ||
				accStatus == EAccountStatus.Deregistered ||
				accStatus == EAccountStatus.RegistrationFailed){
			accountDisconnected(aAccount);
			removeAccountPresenceChange(aAccount);
			if (accStatus == EAccountStatus.Disabled) {
				switchSipBuddies2NewAcc(aAccount);
			}
		} 
	}
	
	/**
	 * Added or changed SIP accounts lead to a single reload from the database at the end. For
	 * removed SIP accounts, presences are reset and the account switch is scheduled 200 ms later,
	 * so it runs after that reload. Removed XMPP accounts lose their buddies here without a
	 * refresh being fired.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo) 
	{
		boolean loadSipBuddies = false;
		for (Account acc : aAccountsChangeInfo.getAddedAccounts()) {
			if (acc.getType() == EAccountType.Sip) {
				loadSipBuddies = true;
			}
		}
				
		if(!aAccountsChangeInfo.getRemovedAccounts().isEmpty()){
			for(Account acc : aAccountsChangeInfo.getRemovedAccounts()){
				if(acc.getType() == EAccountType.Sip){
					removeAccountPresenceChange(acc);
					switchSipBuddies2NewAcc(acc);
				} else if(acc.getType() == EAccountType.Xmpp){
					removeXmppBuddies4Acc(acc);
				}
			}
		}
		
		for (Account acc : aAccountsChangeInfo.getChangedAccounts()) 
		{
			if (acc.getType() == EAccountType.Sip) {
				loadSipBuddies = true;
			}
		}
		
		if (loadSipBuddies) {
			loadSipBuddiesFromDB();
		} 
	}
	
	// IAccountsCtrlObserver
	@Override
	public void onPrimaryAccountChanged(Account aAccount){}
	@Override
	public void onAccountVMNumberChanged(VoiceMail aVmInfo){}
	
	// ISettingsObserver
	@Override
	public void onSettingsChanged(Set<ESetting> aSettings) {
		refreshBuddyStuff(aSettings, false);
	}

	
	/**
	 * force bypasses the settings check; the billing path passes null with force true. With IM
	 * presence off, every presence is set to unknown and buddies are kept, with a refresh only if
	 * a status changed. With it on, the whole map is cleared, XMPP entries included, and only SIP
	 * buddies are reloaded here.
	 */
	private void refreshBuddyStuff(Set<ESetting> settings, boolean force) {
		if (!force && settings == null) {
			return;
		}
		
		Log.d(LOG_TAG, "onSettingsChanged()");
		
		if (force || settings.contains(ESetting.ImPresence)) {
			final ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
			if (!settingsCtrl.getBool(ESetting.ImPresence)) {
				boolean changed = false;
				for (Buddy b : mBuddyMap.values()) {
					Presence presence = b.getPresence();
					if (presence != null && presence.getStatus() != Presence.EPresenceStatus.eUnknown) {
						presence.setStatus(Presence.EPresenceStatus.eUnknown);
						changed = true;
					}
				}
				
				if (changed) {
					fireOnBuddyListUpdated();
				}
			} else {
				mBuddyMap.clear();
				loadSipBuddiesFromDB();
			}
		}
	}
	
	// IContactsCtrlObserver
	@Override
	public void onContactListChanged(){
		// Any change in the native contacts rebuilds the SIP buddies from the database.
		loadSipBuddiesFromDB();
	}
	@Override
	public void onPhoneNumberListUpdated(){}
	@Override
	public void onContactDeleted(){}

	// IBillingCtrlObserver
	@Override
	public void onItemPurchasedStateChange(EBillingItem sku, boolean aWasPurchaseSuccessful) 
	{
		try{
			Log.v(LOG_TAG, "onItemPurchasedStateChange");
			if(sku == EBillingItem.IMPSFeature) {
				Log.v(LOG_TAG, "IMPS");
				refreshBuddyStuff(null, true);
			}
		}catch(Exception e){
			Log.v(LOG_TAG, "e: " + e);
		}
	}

	// IBillingCtrlObserver
	@Override
	public void onBillingNotificationPending() {}

	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState state){
		// A successful import may bring new extensions, so SIP buddies are reloaded.
		if(state == MigrateImport.EMigrateImportState.ImportSuccess){
			loadSipBuddiesFromDB();
		}
	}
	
	/**
	 * For XMPP, the contains checks keep handlers from being added twice when the account
	 * reconnects. For a SIP account with IM presence, a reload runs only when the database has
	 * extensions of this domain with no known account, so they can be bound to it now.
	 */
	private void accountConnected(Account aAccount) 
	{
		String accNickname = aAccount.getStr(EAccSetting.Nickname);
		Log.d(LOG_TAG, "accountConnected " + accNickname);
		
		if(aAccount.getType() == EAccountType.Xmpp){
			
			XmppAccount xmppAcc = mRegMngr.getXmppAccount(aAccount);
			if (xmppAcc != null) {
				XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAcc);
				if (!xmppApiVCard.getHandlers().contains(BuddyController.this)) {
					xmppApiVCard.addHandler(this);
				}
				
				XmppApiRoster xmppApicRoster = XmppApiRoster.get(xmppAcc);
				if (!xmppApicRoster.getHandlers().contains(BuddyController.this)) {
					xmppApicRoster.addHandler(this);
				}
				// the account's roster, through which buddies are added, renamed and removed
				ImpsUtils.createXmppRoster(accNickname, xmppApicRoster);
			}
		} else if (aAccount.getType() == EAccountType.Sip) {
			if (aAccount.getBool(EAccSetting.IsIMPresence)) {
				String domain = aAccount.getStr(EAccSetting.Domain);
				boolean extUnknownAcc = ContactsDB.get().hasExtensionsWithUnknownAcc(domain);
				if (extUnknownAcc) {
					loadSipBuddiesFromDB();
				}
			}
		}
	}
	
	/**
	 * Acts only on XMPP accounts: it detaches this handler, drops the roster for the nickname and
	 * removes that account's buddies, firing a refresh only if any were removed.
	 */
	private void accountDisconnected(Account aAccount)
	{
		if (aAccount != null && aAccount.getType() == EAccountType.Xmpp) {
			XmppAccount xmppAcc = mRegMngr.getXmppAccount(aAccount);
			if (xmppAcc != null) {
				XmppApiVCard xmppApiVCard = XmppApiVCard.get(xmppAcc);
				if (xmppApiVCard != null && xmppApiVCard.getHandlers().contains(BuddyController.this)) {
					xmppApiVCard.removeHandler(this);
				}
				
				XmppApiRoster xmppApicRoster = XmppApiRoster.get(xmppAcc);
				if (xmppApicRoster != null && xmppApicRoster.getHandlers().contains(BuddyController.this)) {
					xmppApicRoster.removeHandler(this);
				}
			}
			
			ImpsUtils.removeXmppRoster(aAccount.getStr(EAccSetting.Nickname));
			int removed = removeXmppBuddies4Acc(aAccount);
			if(removed > 0 ){
				fireOnBuddyListUpdated();
			}
		}
	}
	
	/**
	 * Removes every entry whose account nickname matches, whatever the buddy type, and returns how
	 * many were removed; non-XMPP accounts return 0 at once. Removing through the values iterator
	 * also removes the map entry.
	 */
	private int removeXmppBuddies4Acc(Account aAccount){
		int removed = 0;
		
		String accNickname = aAccount.getStr(EAccSetting.Nickname);
		if (aAccount.getType() != EAccountType.Xmpp) {
			Log.w(LOG_TAG, "removeXmppBuddies4Acc, acc " + accNickname + " is not XMPP type");
			return removed;
		}
		
		Iterator<Buddy> ite = mBuddyMap.values().iterator();
		while (ite.hasNext()) {
			Buddy b = ite.next();
			if (b.getAccount().equals(accNickname)) {
				removed++;
				ite.remove();
			}
		}
		
		return removed;
	}
	
	
	/* SIP SIMPLE BUDDIES */
	private synchronized void loadSipBuddiesFromDB() 
	{
		Log.d(LOG_TAG, "loadSipBuddiesFromDB()");
		
		mLoadingInProgress = true;
    	fireOnBuddyListUpdated(0);
    	
    	HashMap<String, Account> sipImEnabledAccounts = getSipImAccMap();
				
		ArrayList<ContactsDB.Extension> extensions = ContactsDB.get().getAllExtensionsData();
		
		SipBuddy buddy;
		String buddyKey;
		
		Presence presence;
		Account acc;
		String accName;
		
		boolean updated = false;
		boolean imEnabled;
		HashMap<String, Buddy> removeMap = removeBuddies(Buddy.EBuddyType.SIP); //remove sip buddies and return map

		// add new or update current
		for(ContactsDB.Extension ext : extensions)
		{	
			// Extensions missing a number or domain are skipped, as are those whose contact no
			// longer exists.
			if (TextUtils.isEmpty(ext.number) || TextUtils.isEmpty(ext.domain)) {
				continue;
			}
			
			String buddyAddress = ImpsUtils.getAddressWithDomain(ext.number, ext.domain);
			ContactDataBase baseContact = mContactsCtrl.getBaseContactById(ext.contactId);
			if(baseContact == null){
				continue;
			}

			acc = getAccForBuddy(ext, sipImEnabledAccounts);
			if(acc != null) {
				accName = acc.getStr(EAccSetting.Nickname);
				imEnabled = acc.getBool(EAccSetting.IsIMPresence);
			} else {
				//could be also NULL acc
				accName = "unknownAcc";
				imEnabled = false;
			}

			// The key uses the bare extension number while the stored address includes the domain;
			// getBuddy with an "unknownAcc" nickname depends on this difference.
			buddyKey = ImpsUtils.getBuddyKey(accName, ext.number);

			presence = null;
			
			ContactData firstLastName = mContactsCtrl.getContactFullName(baseContact);
			
			// SIP entries were taken out of the map above, so this finds only an entry placed
			// earlier in this loop under the same key, or a non-SIP entry sharing it.
			Buddy buddyDB = getBuddy(buddyKey);
			if(buddyDB != null && buddyDB.getPresence() != null){
				presence = buddyDB.getPresence();
			}
						
			updated = false;
			// A reused buddy keeps its presence and subscription and only gets a fresh photo.
			// Taking it out of removeMap keeps it from being unsubscribed at the end.
			if (removeMap.containsKey(buddyKey)) {
				buddy = (SipBuddy) removeMap.get(buddyKey);
				removeMap.remove(buddyKey);
				updated = true;
			} else {
				buddy = new SipBuddy();
			}
			mBuddyMap.put(buddyKey, buddy);

			buddy.setContactId(ext.contactId);
			buddy.setImAddress(buddyAddress);
			buddy.setDisplayName(baseContact.getDisplayName());
			buddy.setAccount(accName);
			
			if(firstLastName != null){
				buddy.setFirstName(firstLastName.getFirstName());
				buddy.setLastName(firstLastName.getLastName());
				buddy.setDisplayName(firstLastName.getDisplayName());
			}
			
			if (updated) {
				if (buddy.getPresence() != null) {
					buddy.getPresence().setImage(baseContact.getPhoto());
				}
				
				continue;
			}
			
			// With IM enabled, a presence already found under the key is reused; without IM, or
			// without an account, the buddy gets a fresh presence with unknown status.
			if (imEnabled) { // enable IM for this buddy
				if(presence == null){
					presence = new Presence(buddyAddress, acc);
					
					if(acc == null || !acc.isEnabled()){
						presence.setStatus(Presence.EPresenceStatus.eUnknown);
					}
				}
			} else {
				presence = new Presence(buddyAddress, acc);
				presence.setStatus(Presence.EPresenceStatus.eUnknown);
			}
			
			presence.setNickname(baseContact.getDisplayName());
			presence.setImage(baseContact.getPhoto());
			buddy.setPresence(presence);

		}
				
		// Leftovers are SIP buddies with no valid extension any more; they are unsubscribed and
		// are not put back into the map.
		for (Buddy unsubscribeBuddy : removeMap.values()) { // unsubscribe extra buddies
			mPresenceController.sipUnsubscribe(unsubscribeBuddy.getAccount(), unsubscribeBuddy.getImAddress());
		}
			
		mLoadingInProgress = false;
		
		fireOnBuddyListUpdated();
	}
	
	/**
	 * Looks for the account first by the extension's stored nickname, unless it is empty or
	 * "unknownAcc", and then takes the first IM-enabled SIP account with the same domain. The map
	 * has no fixed order, so with several such accounts the choice is not fixed. A match is
	 * written back to the extension and the database, so the next load finds it by nickname.
	 */
	private Account getAccForBuddy(ContactsDB.Extension ext, HashMap<String, Account> sipImEnabledAccounts) 
	{
		Account acc = null;
		
		String accNickname = ext.accId;
		if(!TextUtils.isEmpty(accNickname) && !TextUtils.equals(accNickname, "unknownAcc")){
			acc = sipImEnabledAccounts.get(accNickname);
		}
		
		if(acc == null){
			for(Account a : sipImEnabledAccounts.values()){
				if(TextUtils.equals(ext.domain, a.getStr(EAccSetting.Domain))) {
					acc = a;
					break;
				}
			}
		}
		
		if(acc != null && !TextUtils.equals(acc.getStr(EAccSetting.Nickname), "unknownAcc")){
			ext.accId = acc.getStr(EAccSetting.Nickname); 
			ContactsDB.get().updateExtension(ext);
		}
		
		return acc;
	}
	
	
	/**
	 * Relies on Buddy.EBuddyType.SIP and EAccountType.Sip having the same ordinal; reordering
	 * either enum changes which buddies are checked. SIP buddies whose contact is gone are removed
	 * from the list and the map. Names are refreshed when the display name or presence nickname
	 * differs from the contact's. Every SIP buddy is expected to carry a presence.
	 */
	private void syncWithNativeContactList(ArrayList<Buddy> buddyList) 
	{
		for (Iterator<Buddy> buddyIt = buddyList.iterator(); buddyIt.hasNext();) {
			Buddy buddy = buddyIt.next();
			
			if (buddy.getBuddyType().ordinal() == EAccountType.Sip.ordinal()){
				SipBuddy sipBuddy = (SipBuddy) buddy;
				int cId = sipBuddy.getContactId();
				ContactDataBase contact = mContactsCtrl.getBaseContactById(cId);
				
				if (contact == null) {
					//probably contact is removed
					buddyIt.remove();
					String buddyKey = ImpsUtils.getBuddyKey(buddy.getAccount(), buddy.getImAddress());
					mBuddyMap.remove(buddyKey);
					continue;
				}
				
				String contactName = contact.getDisplayName();

				if (!TextUtils.equals(sipBuddy.getDisplayName(), contactName) ||
						!TextUtils.equals(sipBuddy.getPresence().getNickname(), contactName)) {

					sipBuddy.setDisplayName(contactName);
					sipBuddy.getPresence().setNickname(contactName);
					
					ContactData contactData = mContactsCtrl.getContactFullName(contact);
					if (contactData != null) {
						sipBuddy.setFirstName(contactData.getFirstName());
						sipBuddy.setLastName(contactData.getLastName());
					}
				}
			}
		}
	}

    /**
     * Returns the first account whose domain matches the URI's domain and under whose nickname
     * this exact URI is already stored; a URI without a domain, or one not yet in the map, gives
     * null.
     */
    private Account getAccountFromImUri(String imUri) {
		Account accountFromImUri = null;
		IImCtrlEvents.SplittedAddress remote = new IImCtrlEvents.SplittedAddress(imUri);

		if (remote.hasDomain()) {
			List<Account> accList = mAccountsCtrl.getAccounts();
			String domain = remote.Domain;

			for (Account account : accList) {
				if (TextUtils.equals(account.getStr(EAccSetting.Domain), domain)) {
					String buddyKey = ImpsUtils.getBuddyKey(account.getStr(EAccSetting.Nickname), imUri);
					if (mBuddyMap.containsKey(buddyKey)) {
						accountFromImUri = account;
						break;
					}
				}
			}
		}

		return accountFromImUri;
	}
	   
	
	/**
	 * Applies only to SIP accounts: each buddy of that nickname gets status unknown and an empty
	 * note, with one observer notice per buddy, then a single list refresh if any changed.
	 */
	private void removeAccountPresenceChange(Account aAccount){
		if(aAccount.getType() == EAccountType.Sip){
			boolean updated = false;
			
			for(Buddy buddy : mBuddyMap.values()){
				if(buddy.getAccount().equals(aAccount.getStr(EAccSetting.Nickname))){
					Presence oldPresence = buddy.getPresence();
			
					if(oldPresence != null){
						oldPresence.setStatus(Presence.EPresenceStatus.eUnknown);
						oldPresence.setPresenceNote("");
						updated = true;
						
						fireOnBuddyPresenceChanged(oldPresence);
					}
				}
			}
			
			if(updated){
				fireOnBuddyListUpdated();
			}
		}
	}

	/**
	 * Does nothing unless XMPP is available and a roster exists for the nickname; a null name
	 * becomes an empty display name, and no groups are set.
	 */
	private void addXmppRoster(String accNickname, String ownBuddyId, String aBuddyName) 
	{
		if (RegistrationManager.isXmppAvailable()) {
			String xmppDisplayName = "";

			if (aBuddyName != null) {
				xmppDisplayName = aBuddyName;
			}
			
			XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accNickname);
			
			if (xmppRoster != null) {
				ArrayList<String> groups = new ArrayList<String>();
				xmppRoster.addRosterItem(ownBuddyId, xmppDisplayName, groups);
			}
		}
	}
	
	/**
	 * Same guards and defaults as addXmppRoster, but updates an existing roster item.
	 */
	private void updateXmppRoster(String accNickname, String ownBuddyId, String aBuddyName) 
	{
		if (RegistrationManager.isXmppAvailable()) {
			String xmppDisplayName = "";

			if (aBuddyName != null) {
				xmppDisplayName = aBuddyName;
			}
			
			XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accNickname);
			
			if (xmppRoster != null) {
				ArrayList<String> groups = new ArrayList<String>();
				xmppRoster.updateRosterItem(ownBuddyId, xmppDisplayName, groups);
			}
		}
	}
	
	/**
	 * Moves every buddy of the given type out of mBuddyMap into a new map under the same key,
	 * leaving the caller to decide which ones go back.
	 */
	private HashMap<String, Buddy> removeBuddies(Buddy.EBuddyType aBuddyType) 
	{
		HashMap<String, Buddy> removeMap = new HashMap<String, Buddy>();
		Iterator<Buddy> ite = mBuddyMap.values().iterator();

		Buddy tmp;
		while (ite.hasNext()) {
			tmp = ite.next();
			
			if (tmp.getBuddyType() == aBuddyType) { 
				removeMap.put(ImpsUtils.getBuddyKey(tmp), tmp);
				ite.remove();
			}
		}
		
		return removeMap;
	}
	
	/**
	 * Runs 200 ms later on mHandler. The new account is the first one ImpsUtils lists with the old
	 * account's domain, or "unknownAcc" when there is none. Each SIP buddy of the old account is
	 * unsubscribed, re-keyed under the new nickname and given a new presence that keeps the
	 * nickname and image but resets the status. It is resubscribed only for a real account. Stored
	 * extensions are re-tagged only when at least one SIP buddy exists.
	 */
	private void switchSipBuddies2NewAcc(final Account aOldAcc) 
	{
		if(aOldAcc == null || aOldAcc.getType() != EAccountType.Sip){
			return;
		}
		
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Account newAcc = null;
				
				List<Account> accList = ImpsUtils.getAccListWithSameDomain(mAccountsCtrl, aOldAcc);
				
				String newAccNickname = "unknownAcc";
				if(accList != null && !accList.isEmpty()){
					newAcc = accList.get(0);
					newAccNickname = newAcc.getStr(EAccSetting.Nickname);
				}
				
				StringBuilder result = new StringBuilder();
				result.append("newAcc:").append(newAccNickname);
				
				String oldAccNickname = aOldAcc.getStr(EAccSetting.Nickname);
				ArrayList<Buddy> buddies = getListOfBuddies(Buddy.EBuddyType.SIP);
				int noOfExtensionsChanged = 0;
				if (buddies != null && !buddies.isEmpty()) {
					for (Buddy buddy : buddies) {
						if (buddy.getBuddyType() == Buddy.EBuddyType.SIP && buddy.getAccount().equals(oldAccNickname)) {
							
							String buddyKey = ImpsUtils.getBuddyKey(buddy);
							mPresenceController.sipUnsubscribe(buddy.getAccount(), buddy.getImAddress());
							mBuddyMap.remove(buddyKey);
							
							buddy.setAccount(newAccNickname);
							Presence presence = new Presence(buddy.getImAddress(), newAcc);
							// Assumes the old buddy has a presence, which holds for SIP buddies
							// built by this controller.
							presence.setNickname(buddy.getPresence().getNickname());
							presence.setImage(buddy.getPresence().getImage());
							buddy.setPresence(presence);
							
							buddyKey = ImpsUtils.getBuddyKey(buddy);
							mBuddyMap.put(buddyKey, buddy);
							
							if (!newAccNickname.equals("unknownAcc")) {
								mPresenceController.sipSubscribe(newAccNickname, buddy.getImAddress());
							}
						}
					}
					
					noOfExtensionsChanged = ContactsDB.get().replaceExtensionsAccId(oldAccNickname, newAccNickname);
				}
				
				result.append(" noOfExtensionsChanged:").append(noOfExtensionsChanged);
				
				Log.d(LOG_TAG, "switchSipBuddies2NewAcc - " + result);
			}
		}, 200); 
	}
	
	/**
	 * Maps the SDK account to an Account and looks it up again by nickname in the accounts
	 * controller; the result is returned only when that account is registered, and null is
	 * returned after shutdown or for a null argument.
	 */
	private Account getRegisteredXmppAcc(XmppAccount aXmppAccount) 
	{
		Account regAcc = null;
		
		if (mRegMngr == null || aXmppAccount == null) {
			return regAcc;
		}
		
		Account acc = mRegMngr.getAccount(aXmppAccount);
		if (acc != null) {
			acc = mAccountsCtrl.getAccount(acc.getStr(EAccSetting.Nickname));
			if (acc != null && acc.isRegistered()) {
				regAcc = acc;
			}
		}
		
		return regAcc;
	}

	//--------------------------------------------------------
	// notifications
	//--------------------------------------------------------
	
	private void fireOnBuddyListUpdated()
	{
		fireOnBuddyListUpdated(100);
	}
	
	/**
	 * Raises the pending count before posting, so the shared runnable can tell whether more
	 * requests are still queued behind it.
	 */
	private void fireOnBuddyListUpdated(final int waitTime)
	{
		mNoOfBuddyRefreshOnHold++;
		
		Threading.executeOnMainThreadDelayed(mRefreshBListRunnable, waitTime);
	}
	
	/**
	 * Observers are notified directly in the calling thread's call.
	 */
	private void fireOnBuddyPresenceChanged(final Presence aPresence) 
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>(){
			public void execute(IBuddyCtrlObserver aObserver){
	    			aObserver.onBuddyPresenceChanged(aPresence);
			}});
	}

	private void fireOnBuddyFilterChanged() 
	{
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>(){
			public void execute(IBuddyCtrlObserver aObserver){
	    			aObserver.onBuddyFilterChanged(mBuddyFilterType);
			}});
	}
	
	/**
	 * An Android Filter that is also its own Filterable, so typing into the UI and background
	 * refreshes share one state. lastAppliedFilter lets refreshes reapply the user's text instead
	 * of showing the full list.
	 */
	public class BuddyDataProvider extends Filter implements Filterable, IFilterableSimpleDataProvider<IBuddyListItem>
	{
		private List<Buddy>	mBuddyList;
		private CharSequence lastAppliedFilter = "";
		
		public BuddyDataProvider(){
			mBuddyList = getListForProvider();
		}

		@Override
		public int getItemsCount() {
			return mBuddyList != null ? mBuddyList.size() : 0;
		}

		@Override
		public IBuddyListItem getItemAt(int aIndex) {
			// There is no bounds check, so the index must be below getItemsCount.
			return mBuddyList.get(aIndex);
		}

		@Override
		public void clean() {}
		
		/**
		 * Ignores the remembered text but does not clear it, so the next
		 * updateListWithLastFiltering applies it again.
		 */
		public void updateList(){
			mBuddyList = getListForProvider();
		}
		
		/**
		 * With no text the list is rebuilt in place; otherwise filtering is asynchronous, and the
		 * list changes later in publishResults.
		 */
		public void updateListWithLastFiltering() {
			if (TextUtils.isEmpty(lastAppliedFilter)) {
				mBuddyList = getListForProvider();	
			} else {
				getFilter().filter(lastAppliedFilter);
			}
		}
		
		/**
		 * ALL and ONLINE both run the contact sync, so building the list can also remove stale SIP
		 * buddies from the map; any other filter type gives an empty list.
		 */
		private List<Buddy> getListForProvider()
		{
			List<Buddy> list = null;
			switch (mBuddyFilterType){
				case ALL:
					list = getListOfBuddies();
					break;
				case ONLINE:
					list = getListOfOnlineBuddies();
					break;
				default:
					Log.w(LOG_TAG, "Other types not supported yet. Please implement.");
					list = new ArrayList<Buddy>();
					break;
			}

			return list;
		}

		@Override
		protected FilterResults performFiltering(CharSequence aConstraint) {
			FilterResults results = null;
			lastAppliedFilter = aConstraint;
			
			if (aConstraint.length() == 0) {
				results = null;
			} else {
				ArrayList<Buddy> updatedContacts= new ArrayList<Buddy>();

				String constraintStr = aConstraint.toString().toLowerCase();
				for(IBuddyListItem buddy: getListForProvider()){
					boolean firstNameMatches = checkNamePartFilterMatch(buddy.getFirstName(), constraintStr);
					if(firstNameMatches){
						updatedContacts.add((Buddy)buddy);
					} else {//Add buddy if only last name matches
						boolean lastNameMatches = checkNamePartFilterMatch(buddy.getLastName(), constraintStr);
						if(lastNameMatches){
							updatedContacts.add((Buddy)buddy);
						}
					}
				}

				results = new FilterResults();
				results.values = updatedContacts;
				results.count = updatedContacts.size();
			}

			return results;
		}

		/**
		 * The constraint must already be lowercased, since only the name is lowercased here; the
		 * name is split on runs of whitespace.
		 */
		private boolean checkNamePartFilterMatch(String fullNamePart, String filterContraint) {
			boolean matches = false;
			String[] strArr = fullNamePart.toLowerCase().split("\\s+");
			for (String s : strArr) {
				if (s.toString().startsWith(filterContraint)) {
					matches = true;
					break;
				}
			}
			return matches;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// An empty constraint restores the full list rather than reading the null results.
			if (constraint.length() == 0){
				mBuddyList = getListForProvider();
			} else {
				mBuddyList = (List<Buddy>) results.values;
			}
			// Observers are told through the filter-changed notice even though the filter type
			// itself is unchanged.
			fireOnBuddyFilterChanged();
		}

		@Override
		public Filter getFilter() {
			// Returns this, so every caller shares the same remembered constraint and list.
			return this;
		}
	}
}
