/*
 * Mirrors a server-side personal address book (PAB) and global directory search for the registered
 * SIP account, and merges the PAB with the buddy list into one friends view for the UI.
 * Registration in onAccountStatusChanged creates the SOPI client and subscribes to the address
 * book. Each PAB event is converted and handed to reloadPabsData on a worker thread, which diffs
 * it against mPabMap and queues presence subscribe or unsubscribe work. It then has
 * reloadBuddyList rebuild mFriendsMap on the main thread. PAB edits, loads and batch subscriptions
 * synchronize on the controller instance. Presence changes reach observers through a throttled
 * refresh built on three atomic flags.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.IPresenceWatcherSubsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.genband.PabAvatarCache;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.SipPresenceCfgApi;
import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as controller, SOPI event handler and observer of the accounts, buddy, presence,
 * provisioning and presence-watcher controllers; getEvents returns the instance itself, so callers
 * of the events interface reach these methods directly.
 */
public class GenbandContactCtrl extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
implements IAccountsCtrlObserver, IBuddyCtrlObserver, IGenbandContactCtrlEvents, IPresenceCtrlObserver, IProvisioningCtrlObserver, IPresenceWatcherSubsObserver, SipGenbandSopiHandler {

	private static final String LOG_TAG = GenbandContactCtrl.class.getSimpleName();

	/**
	 * Event interfaces of sibling controllers, resolved once in onStartCtrl; the methods below use
	 * them without null checks, so onStartCtrl must run before anything else.
	 */
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private IBuddyCtrlEvents mBuddyCtrl;
	private IController mController;
	private IImCtrlEvents mImCtrl;
	private IPresenceCtrlEvents mPresenceCtrl;

	/**
	 * Latest provisioning state; onAccountStatusChanged starts address-book work only when this is
	 * LoggedIn at the moment the SIP account registers.
	 */
	private EProvisioningLoginState mLoginState;
	/**
	 * SOPI API and client handle; onDestroyCtrl sets the handle to -1, and the public entry points
	 * return early when the handle is -1 or the API is null.
	 */
	private SipGenbandSopiApi mSopiApi;
	private int mSopiHandle;

	/**
	 * Query of the directory search currently wanted; results echo their query and are dropped
	 * unless it equals this value.
	 */
	private String mDirectorySearchString;
	private String mFriendsSearchString;
	/**
	 * Current directory results; an accepted search result replaces the list object, while
	 * clearing the search empties it in place.
	 */
	private ArrayList<GenbandContactDataObject> mDirectorySearchData;
	/**
	 * PAB entries keyed by GenbandUtils.getFriendKey; reloadPabsData swaps in a newly built map
	 * instead of editing the old one on a full load or diff.
	 */
	private ConcurrentHashMap<String, GenbandContactDataObject> mPabMap;
	/**
	 * Friends view: a copy of mPabMap overlaid with buddies, rebuilt by reloadBuddyList; a buddy
	 * whose key equals a PAB key replaces that PAB entry.
	 */
	private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsMap;
	/**
	 * Work queues filled while a PAB is diffed and drained at the end of reloadPabsData,
	 * unsubscribes first.
	 */
	private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsToSubscribe;
	private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsToUnSubscribe;
	private IGenbandContactCtrlEvents.EFriendFilterType mFriendFilterType;
	private GbFriendDataProvider mFriendDataProvider;
	private GbDirectoryDataProvider mDirectoryDataProvider;
	/**
	 * Number of successful SIP presence subscriptions; initSubscription only subscribes while this
	 * stays below mAccMaxSubsc.
	 */
	private AtomicInteger mPresenceSubscrCounter = new AtomicInteger(0);
	/**
	 * Subscription cap, set to 99999 each time the SIP account registers.
	 */
	private int mAccMaxSubsc;
	/**
	 * Registered SIP account used for nicknames and domain; null while disconnected, and PAB edits
	 * and loads return early then.
	 */
	private Account mGenbandAccount;
	/**
	 * False until reloadPabsData has processed one PAB; selects a full load (false) or a diff
	 * against mPabMap (true).
	 */
	private boolean mPabFriendsInitialised;
	/**
	 * Moves Uninitialised to InProgress on the first PAB event and to Finished when that load
	 * completes on the main thread; cleanFriendList and registration reset it.
	 */
	private FirstLoadingFriendsStatusType mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
	/**
	 * While true, presence changes do not trigger a UI refresh; batch subscription sets it and
	 * subscribeGdoList lifts it briefly every fifth subscription.
	 */
	private boolean mPreventRefresh;
	private boolean mDirectorySearchInProgress;
	private boolean mAllFriendsUnsubscribedInBackground;
	private boolean mFriendsEnabled;
	private boolean mDirectoryEnabled;
	/**
	 * Subscribe and unsubscribe loops check this between contacts and stop when it is true;
	 * reloadPabsData resets it to false before draining its queues.
	 */
	private boolean mBatchSubscribeToStop;

	/**
	 * Non-null while a PAB load thread is running; a PAB event that arrives meanwhile is parked in
	 * mPendingPabList instead of starting a second load.
	 */
	private Thread mLoadingFriendsCdThread;
	/**
	 * Written on the SOPI callback thread and read on the main thread, hence volatile; only the
	 * newest parked list is kept, because a later event overwrites it.
	 */
	private volatile ArrayList<GenbandContactDataObject> mPendingPabList;
	private PresenceWatcherSubsClient mPresenceWatcherSubs;

	private Context mContext;
	private String errorMessage;
	/**
	 * Set true by the reload worker and false on the main thread just before the merge, so
	 * reloadBuddyList does not start another reload while one is marked running.
	 */
	private boolean mReloadBuddyListThreadRunning;

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mController = aController;
		mContext = aContext;
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mBuddyCtrl = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
		mPresenceCtrl = (IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents();
		mImCtrl = (IImCtrlEvents) mController.getImCtrl().getEvents();

		if(mSettingsCtrl.genbandEnabled()){
			mController.getPresenceCtrl().getObservable().attachObserver(this);
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
			mController.getBuddyCtrl().getObservable().attachObserver(this);

			mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mController);
			// The watcher client may be missing; here only the failure is logged and startup
			// continues.
			if(mPresenceWatcherSubs != null)
				mPresenceWatcherSubs.attachObserver(this);
			else
				Log.e(LOG_TAG, "Failed to get instace of PresenceWatcherSubsClient");
		}

		// The maps are created here and cleared again in onDestroyCtrl; other methods replace
		// mPabMap and mFriendsMap with new instances.
		mPabMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
		mFriendsMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
		mFriendsToSubscribe = new ConcurrentHashMap<String, GenbandContactDataObject>();
		mFriendsToUnSubscribe = new ConcurrentHashMap<String, GenbandContactDataObject>();
		mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
		mFriendFilterType = EFriendFilterType.ALL;
		// Both providers snapshot their source lists in their constructors, so the collections
		// above must exist first.
		mFriendDataProvider = new GbFriendDataProvider();
		mDirectoryDataProvider = new GbDirectoryDataProvider();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		if(mSettingsCtrl.genbandEnabled()){
			if(mSopiApi != null)
				mSopiApi.destroy(mSopiHandle);
			mSopiApi = null;
			mSopiHandle = -1;

			mController.getPresenceCtrl().getObservable().detachObserver(this);
			mController.getAccountsCtrl().getObservable().detachObserver(this);
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
			mController.getBuddyCtrl().getObservable().detachObserver(this);

			if(mPresenceWatcherSubs != null)
				mPresenceWatcherSubs.detachObserver(this);
		}

		mPabMap.clear();
		mFriendsMap.clear();
	}

	@Override
	public IGenbandContactCtrlEvents getEvents() {
		return this;
	}

	@Override
	public IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider() {
		return mFriendDataProvider;
	}

	@Override
	public IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider() {
		return mDirectoryDataProvider;
	}

	@Override
	public void setFriendFilterType(EFriendFilterType filterType) {
		mFriendFilterType = filterType;
		mFriendDataProvider.updateList();
		refreshFrendListNow();
	}

	@Override
	public EFriendFilterType getFriendFilterType() {
		return mFriendFilterType;
	}

	@Override
	public List<GenbandContactDataObject> getFriendsList() {
		return getFriendsList(true, false);
	}

	@Override
	public List<GenbandContactDataObject> getFriendsOnlineList() {
		return getFriendsList(false, false);
	}

	@Override
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList() {
		return getFriendsList(true, true);
	}

	@Override
	public List<GenbandContactDataObject> getDirectorySearchList() {
		return mDirectorySearchData;
	}

	@Override
	public GenbandContactDataObject getContactByNickname(String nickname, String accountNick) {
		return getGContactByNickname(mFriendsMap, nickname, accountNick);
	}

	@Override
	public ArrayList<GenbandContactDataObject> getContactByAddress(String address, String accountNick) {
		return getGContactByAddress(mFriendsMap, address, accountNick);
	}

	@Override
	public ArrayList<GenbandContactDataObject> getContactByAddressAndPhone(String number, String accountNick) {
		return getGContactByAddressAndPhone(mFriendsMap, number, accountNick);
	}

	@Override
	public void setGenbandSubscription(SipAccount sipAccount, Account genbandAccount) {
		mSopiApi = SipGenbandSopiApi.get(PhoneHolder.get());
		mSopiApi.setSubscriptionHandler(sipAccount.handle());
		Genbandsopi.GenbandSopiClientSettings settings = new Genbandsopi.GenbandSopiClientSettings();
		settings.setUsername(genbandAccount.getStr(EAccSetting.UserName)+"@"+genbandAccount.getStr(EAccSetting.Domain));
		settings.setPassword(genbandAccount.getStr(EAccSetting.Password));

		// Only one brand build overrides the user agent sent to the server; other builds keep the
		// client default.
		if (Utils.getBrandName().equals("GENBAND-BTSpain"))
			settings.setUserAgent("GENCom Android 3.1.0.1");

		settings.setServerUrl(genbandAccount.getStr(EAccSetting.GenbandAccSopiServer));
		settings.ignoreCertValidation(genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
		mSopiHandle = mSopiApi.createClient(settings);
	}

	@Override
	public synchronized void addAddressBookEntry(GenbandContactDataObject aContact) {
		try {

			if(mSopiHandle == -1 || mSopiApi == null){
				return;
			}

			Log.d(LOG_TAG, "addAddrBookEntry " + aContact.getName());

			if(mGenbandAccount == null){
				Log.e(LOG_TAG, "addAddrBookEntry error, no genband account");
				return;
			}

			// The owner account nickname is part of the friend key, so lookups by account find the
			// entry later.
			aContact.setAccountId(mGenbandAccount.getStr(EAccSetting.Nickname));

			// A missing display name is built from first and last name, e.g. "Ann" and "Lee" give
			// "Ann Lee", and "Ann" alone gives "Ann" after the trailing space is trimmed.
			if(TextUtils.isEmpty(aContact.getName())){
				StringBuilder name = new StringBuilder();

				if(aContact.getFirstName() != null)
					name.append(aContact.getFirstName()).append(" ");

				if(aContact.getLastName() != null)
					name.append(aContact.getLastName());

				aContact.setName(name.toString().trim());
			}

			// Without a primary contact, the first non-empty of home, business and mobile number
			// is used; if all three are empty the primary stays empty.
			if(TextUtils.isEmpty(aContact.getPrimaryContact())){
				if(!TextUtils.isEmpty(aContact.getHomePhoneNumber()))
					aContact.setPrimaryContact(aContact.getHomePhoneNumber());
				else if(!TextUtils.isEmpty(aContact.getBusinessPhoneNumber()))
					aContact.setPrimaryContact(aContact.getBusinessPhoneNumber());
				else if(!TextUtils.isEmpty(aContact.getMobile()))
					aContact.setPrimaryContact(aContact.getMobile());
			}else{
				if(mSettingsCtrl.getBool(ESetting.ShowUriDomain) && !aContact.getPrimaryContact().contains("@"))
					aContact.setPrimaryContact(aContact.getPrimaryContact()+"@"+mGenbandAccount.getStr(EAccSetting.Domain));
			}

			// A contact of type eGab is sent as ePab, so the entry is stored as a personal
			// address-book entry.
			if(aContact.getType() == GenbandContactDataObject.ContactType.eGab)
				aContact.setType(GenbandContactDataObject.ContactType.ePab);

			Genbandsopi.AddressBookEntry abe = GenbandContactDataConversion.getAddressBookEntry(aContact);
			mSopiApi.addAddressBookEntry(mSopiHandle, abe);
		} catch (Exception e) {
			Log.e(LOG_TAG, "addAddrBookEntry error: "+ e.getMessage());
			mSopiApi.requestAddressBook(mSopiHandle);
		}
		// Reached after success or a caught failure; the early returns above skip this refresh.
		refreshFrendListNow();
	}

	@Override
	public void modifyAddressBookEntryService(final String name, final GenbandContactDataObject aContact) {
		if(mSopiHandle == -1 || mSopiApi == null){
			return;
		}else{
			final Runnable modifAddrBookEntry = new Runnable() {
				@Override
				public void run() {
					modifyAddrBookEntry(name, aContact);
				}
			};

			Thread thread = new Thread(modifAddrBookEntry, "modAddrBookEntry");
			thread.start();
		}
	}

	@Override
	public void deleteAddressBookEntryService(final GenbandContactDataObject aContact) {
		if(mSopiHandle == -1 || mSopiApi == null){
			return;
		}else{
			final Runnable delAddrBookEntry = new Runnable() {
				@Override
				public void run() {
					deleteAddrBookEntry(aContact);

				}
			};
			Thread thread = new Thread(delAddrBookEntry, "delAddrBookEntry");
			thread.start();
		}
	}

	@Override
	public void subscribeFriendList() {
		Log.d(LOG_TAG, "subscribeFriendList");
		if(mFriendsMap != null && !mFriendsMap.isEmpty() && mFriendsEnabled){
			Runnable subscFriends = new Runnable() {
				@Override
				public void run() {
					subscribeGdoList(mFriendsMap.values());
				}
			};

			Thread subscribeFriendList = new Thread(subscFriends, "subscFriends");
			subscribeFriendList.start();

			// Cleared at once, before the background subscription has finished.
			mAllFriendsUnsubscribedInBackground = false;

			//only for accounts with presence watcher enabled
			for(Account acc : mAccountsCtrl.getAccountsWithEnabledPWA()){
				mPresenceWatcherSubs.startPresenceWatcherSubscription(acc);
			}
		}
	}

	@Override
	public void unsubscribeFriendList(final boolean aToDisable) {
		Log.d(LOG_TAG, "unsubscribeFriendList; dueToBG =" + aToDisable);
		mFriendsToUnSubscribe.putAll(mFriendsMap);
		if(mFriendsToUnSubscribe != null && !mFriendsToUnSubscribe.isEmpty()){
			Runnable unsubscFriends = new Runnable() {
				@Override
				public void run() {
					// Locks on the controller instance, the same monitor as the synchronized
					// methods, so this waits for any PAB load or edit in progress.
					synchronized (GenbandContactCtrl.this) {
						// Account lookup cache shared by all contacts in this pass.
						HashMap<String, Account> accounts = new HashMap<String, Account>();
						// Pending subscriptions are dropped so a later drain does not subscribe
						// again what is being unsubscribed here.
						mFriendsToSubscribe.clear();
						for(GenbandContactDataObject curContact : mFriendsToUnSubscribe.values()){
							// XMPP contacts are neither unsubscribed nor removed, so they stay in
							// the unsubscribe queue.
							if(curContact.getType() != GenbandContactDataObject.ContactType.eXmpp){
								if(curContact.isSubscribed())
									endSubscription(curContact,accounts, aToDisable);

								// Removing while iterating is allowed because ConcurrentHashMap
								// iterators are weakly consistent and never throw
								// ConcurrentModificationException.
								mFriendsToUnSubscribe.remove(GenbandUtils.getFriendKey(curContact)); //TODO do we have to remove it? what if PAB not have been loaded yet?
							}
						}						

						Log.d(LOG_TAG, " done unsubscribeFriendList ");
					}
				}
			};
			Thread unsubscribeFriendList = new Thread(unsubscFriends, "unsubscFriendList");
			unsubscribeFriendList.start();
			Log.d(LOG_TAG, "unsubscribeFriendList end =" + aToDisable);

			if(mPresenceWatcherSubs != null)
				mPresenceWatcherSubs.stopPresenceWatcherSubscription();

			// Set right after the thread starts, not when it finishes.
			mAllFriendsUnsubscribedInBackground = true;
		}
	}

	@Override
	public boolean getAllFriendsUnsubscribedInBackground() {
		return mAllFriendsUnsubscribedInBackground;
	}

	@Override
	public void reloadBuddyList() {
		if(!mReloadBuddyListThreadRunning){
			Runnable reloadBuddyRunnable = new Runnable() {
				// Filled by the worker thread and read only by the main-thread runnable posted
				// after filling has finished.
				final ArrayList<GenbandContactDataObject> buddiesList = new ArrayList<GenbandContactDataObject>();
				@Override
				public void run() {
					mReloadBuddyListThreadRunning = true;
					Log.d(LOG_TAG, "reloadBuddyList start");

					for(Buddy curList :  mBuddyCtrl.getListOfBuddies()){
						GenbandContactDataObject curContact = GenbandContactDataConversion.getDataObject(curList);
						buddiesList.add(curContact);
					}

					Log.d(LOG_TAG, "reloadBuddyList end, no of buddies: " + buddiesList.size());
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							mReloadBuddyListThreadRunning = false;
							ConcurrentHashMap<String, GenbandContactDataObject> freshFMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
							// Starts from the current PAB; buddies put afterwards overwrite PAB
							// entries that have the same friend key.
							freshFMap.putAll(mPabMap);

							for(GenbandContactDataObject curContact : buddiesList){
								freshFMap.put(GenbandUtils.getFriendKey(curContact), curContact);
							}
							// Swapping the reference means readers iterating the old map never see
							// a half-built one.
							mFriendsMap = freshFMap;
							mFriendDataProvider.updateList();
							refreshFrendListNow();
						}
					});
				}
			};
			Thread loadBuddy = new Thread(reloadBuddyRunnable, "reloadBuddyList");
			loadBuddy.start();
		}
	}

	@Override
	public String getFriendsSearchString() {
		return mFriendsSearchString;
	}

	@Override
	public void setFriendsSearchString(String aSearchString) {
		mFriendsSearchString = aSearchString;
	}

	@Override
	public void setDirectorySearchString(String aSearchString) {
		if(!mDirectoryEnabled){
			Log.w(LOG_TAG, "setDirectorySearchString - directory disabled! Ignore search.");
		}else if (!TextUtils.equals(aSearchString, mDirectorySearchString)){
			mDirectorySearchString  = aSearchString;

			if (TextUtils.isEmpty(aSearchString)){
				mDirectorySearchData.clear();
				fireOnDirectorySearchListUpdated();
			} else{
				// The new string is already stored at this point; without a client no search is
				// sent.
				if(mSopiHandle == -1 || mSopiApi == null)
					return;

				mDirectorySearchInProgress = true;
				// Asks for at most 100 entries.
				mSopiApi.searchGlobalDirectory(mSopiHandle, aSearchString, 100);
			}
		}
	}

	@Override
	public boolean isDirectorySearchInProgress() {
		return mDirectorySearchInProgress && !TextUtils.isEmpty(mDirectorySearchString);
	}

	@Override
	public String getAndEraseErrorMessage() {
		String str = errorMessage;
		errorMessage = null;
		return str;
	}

	@Override
	public boolean isFirstLoadingFriends() {
		return (mFriendsEnabled && mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress);
	}

	@Override
	public boolean areFriendsLoaded() {
		return (mPabFriendsInitialised && mFriendsEnabled);
	}


	public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> aPhoneNumbers) throws GenbandException {
		return false;
	}

	public boolean isCommunityNumber(int aNumberType) {
		return false;
	}

	@Override
	public String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject gcontact) {
		if (gcontact == null || TextUtils.isEmpty(number)) {
			Log.e(LOG_TAG, "getPhoneTypeForGenbandFriend error, number is null/empty or gcontact is null");
			return "";
		}
		
		
		// The contact is converted to its full-info form to reach its phone, softphone and SIP
		// address lists.
		ContactFullInfo contact = GenbandContactDataConversion.getFriendsContactFullInfo(gcontact);
		
		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();

		for(PhoneNumber curPhone : contact.getPhones()){
			if(curPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
				numbers.add(curPhone);
		}
		
		for(PhoneNumber curPhone : contact.getSoftphones()){
			numbers.add(curPhone);
		}
		
		if(!TextUtils.isEmpty(contact.getSipAddress())){
			PhoneNumber sipAd = new PhoneNumber();
			sipAd.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			sipAd.setSubType(0);
			sipAd.setNumber(contact.getSipAddress());
			numbers.add(sipAd);
		}
		
		// Exact string comparison with no number normalisation, so "+1 555" does not match
		// "+1555".
		for(PhoneNumber curNumber : numbers){
			if(TextUtils.equals(number, curNumber.getNumber()))
				return curNumber.getSubTypeString();
		}
		return "";
	}

	public void acceptFriend(String user,String searchedIn) {
		mPresenceWatcherSubs.acceptSubscription(user, searchedIn);
	}

	public void rejectFriend(String searchedIn) {
		mPresenceWatcherSubs.rejectSubscription(searchedIn);
	}

	@Override
	// expected that call onPersonalAddressBookUpdated is async
	public int onPersonalAddressBookUpdated(SipGenbandSopiApi aApi, Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated aEvent) {
		Log.d(LOG_TAG, "onPersonalAddressBookUpdated, count: "+ aEvent.getAddressBookUpdatedEvent().getAddressEntriesCount());
		if (mFriendsEnabled && mLoadingFriendsCdThread == null) {
			if(mGenbandAccount == null){
				Log.e(LOG_TAG, "onPersonalAddressBookUpdated error, no genband account");
				return 0;
			}

			String nickname = mGenbandAccount.getStr(EAccSetting.Nickname);

			// The first event marks the first load as in progress, and the refresh lets the UI
			// show the loading state.
			if(mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.Uninitialised)
				mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.InProgress;

			refreshFrendListNow();
			// The entries are converted on the callback thread, before the worker thread starts.
			final ArrayList<GenbandContactDataObject> freshPabList = GenbandContactDataConversion.getDataObjectList(aEvent.getAddressBookUpdatedEvent().getAddressEntriesList(), nickname, true);

			final Runnable loadPabsData = new Runnable() {
				@Override
				public void run() {
					reloadPabsData(freshPabList);
				}
			};

			mLoadingFriendsCdThread = new Thread(loadPabsData, "loadPabsData");
			mLoadingFriendsCdThread.start();
		} else if (mFriendsEnabled && mGenbandAccount != null) {
			// A newer event arriving before the load finishes replaces this list, so only the
			// latest address book is loaded next.
			mPendingPabList = GenbandContactDataConversion.getDataObjectList(aEvent.getAddressBookUpdatedEvent().getAddressEntriesList(), mGenbandAccount.getStr(EAccSetting.Nickname), true);
		}
		// PersonalAddressBookUpdated is rather async, return 0 as result rc is not important
		return 0;
	}

	@Override
	// expected that call onPersonalAddressBookGroupsUpdated is async
	public int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi aApi, Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated aEvent) {
		// TODO: in future changes when we should handle update groups
		Log.d(LOG_TAG, "onPersonalAddressBookGroupsUpdated, count: "+ aEvent.getAddressBookGroupsUpdatedEvent().getGroupsCount());
		// onPersonalAddressBookGroupsUpdated is rather async, return 0 as result rc is not important
		return 0;
	}

	@Override
	public int onGlobalAddressBookSearchResult(SipGenbandSopiApi aApi, Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult aEvent) {
		int ctn = 0;
		String searchQuery = aEvent.getSearchGlobalAddressBookResultEvent().getSearchQuery();
		
		if (TextUtils.isEmpty(mDirectorySearchString) || !TextUtils.equals(mDirectorySearchString, searchQuery)){
			Log.d(LOG_TAG, "onGlobalAddressBookSearchResult - skip directory search refresh, entered: '" + mDirectorySearchString + "' retrieved results for: '" + searchQuery + "'");
		}else{
			// The flag is cleared only for a matching result, so a stale result leaves the search
			// pending.
			mDirectorySearchInProgress = false;
			Log.d(LOG_TAG, "onGlobalAddressBookSearchResult, search: '"+ mDirectorySearchString + "' count: "+ aEvent.getSearchGlobalAddressBookResultEvent().getAddressBookEntryCount());
			if(mGenbandAccount == null){
				Log.e(LOG_TAG, "onGlobalAddressBookSearchResult error, no genband account");
				return ctn;
			}

			String nickname = mGenbandAccount.getStr(EAccSetting.Nickname);

			final ArrayList<GenbandContactDataObject> freshPabList = GenbandContactDataConversion.getDataObjectList(aEvent.getSearchGlobalAddressBookResultEvent().getAddressBookEntryList(), nickname, false);
			
			// Duplicates are removed through the HashSet, which uses the data object's equals and
			// hashCode, and the list is then sorted because the set loses order.
			HashSet<GenbandContactDataObject> hashSetNoDuplicates = new HashSet<GenbandContactDataObject>();
			hashSetNoDuplicates.addAll(freshPabList);
			freshPabList.clear();
			freshPabList.addAll(hashSetNoDuplicates);
			Collections.sort(freshPabList);

			// The field gets a new list, and the provider snapshot is refreshed by
			// fireOnDirectorySearchListUpdated.
			mDirectorySearchData = freshPabList;
			fireOnDirectorySearchListUpdated();
			ctn = mDirectorySearchData.size();
		}

		// onGlobalAddressBookSearchResult is rather async, return ctn of entries
		return ctn;
	}

	@Override
	public int onGetAuthorizedUsers(SipGenbandSopiApi aSopiApi, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers aEvent) {
		return 0;
	}

	@Override
	public int onGetBannedUsers(SipGenbandSopiApi aSopiApi, Genbandsopi.GenbandSopiEvents.GetBannedUsers aEvent) {
		return 0;
	}

	@Override
	public int onGetPoliteBlockedUsers(SipGenbandSopiApi aSopiApi, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers aEvent) {
		return 0;
	}

	@Override
	public int onError(SipGenbandSopiApi aSopiApi, Genbandsopi.GenbandSopiEvents.onErrorEvent aEvent) {
		Log.d(LOG_TAG, "onError - "+ aEvent.getErrorText());
		mDirectorySearchInProgress = false;
		Toast.makeText(mContext, aEvent.getErrorText(), Toast.LENGTH_LONG).show();
		return 0;
	}

	//Presence changed for contact.
	@Override
	public void onRemoteEndPresenceChanged(String aAccNick, String aAddr, Presence.EPresenceStatus aStatus, String aStatusText) {

		if(TextUtils.isEmpty(aAccNick) || TextUtils.isEmpty(aAddr) || aStatus == null){
			Log.e(LOG_TAG, "onPresenceStatusChanged error, acc is null or addr is null/empty or presence is null");
			return;
		}

		boolean updateGUI = false;
		for(GenbandContactDataObject curContact : getContactByAddress(aAddr, aAccNick)){
			if(curContact.isBuddy() && curContact.getPresence()!= null){
				// A change counts when the status differs or a non-empty note differs; an empty
				// note never counts as a change.
				if(!curContact.getPresence().getStatus().equals(aStatus) || (!TextUtils.isEmpty(aStatusText) && !TextUtils.equals(curContact.getPresence().getRealPresenceNote(), aStatusText))){
					try {
						curContact.getPresence().setStatus(aStatus);
						curContact.getPresence().setPresenceNote(aStatusText);
					} catch (Exception e) {}
					updateGUI = true;
				}
			}
		}

		// Suppressed during batch subscription, whose loop refreshes at pauses and at the end;
		// false marks a presence-only update.
		if(updateGUI && mPreventRefresh==false)
			fireOnFriendsContactListUpdated(false);
	}

	@Override
	public void onPresenceUpdate(Presence presence) {

	}

	@Override
	public void onAccountStatusChanged(Account acc) {
		Log.d(LOG_TAG, "onAccountStatusChanged " + acc.getAccountStatus().toString());
		if(acc.getType() == EAccountType.Sip){  //Sip genband account is a primary ctrl for genband 
			if(acc.getAccountStatus().isRegistered() && mLoginState == EProvisioningLoginState.LoggedIn){
				Log.d(LOG_TAG, "onAccountStatusChanged primary account " + acc.getStr(EAccSetting.Nickname) + " registered");
				mGenbandAccount = acc;
				// Resets load state so the next PAB event is treated as a first load.
				mPabFriendsInitialised = false;
				mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
				mPresenceSubscrCounter.set(0);
				mFriendsEnabled = acc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
				mDirectoryEnabled = acc.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
				mAccMaxSubsc = 99999;

				SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getSipAccount(acc);
				// The SOPI client is created only once and then reused across re-registrations
				// with the settings from the first one.
				if(mSopiApi == null){
					setGenbandSubscription(sipAccount, acc);
				}

				// Checking first stops repeated registration events from adding this handler more
				// than once.
				if(!mSopiApi.getHandlers().contains(this))
					mSopiApi.addHandler(this);

				if(acc.getBool(EAccSetting.GenbandAccEnablePresenceWatcher))
					mPresenceWatcherSubs.startPresenceWatcherSubscription(acc);

				if(mFriendsEnabled){
					// Address-book events start arriving only after this subscribe, and only when
					// friends are enabled.
					mSopiApi.subscribe(mSopiHandle, sipAccount.handle());
					SipPresenceCfgApi sipApi = SipPresenceCfgApi.get(PhoneHolder.get());
					if(sipApi != null)
						sipApi.setSipPresenceModel(1);
				}
			}else if(acc.getAccountStatus() == EAccountStatus.Unregistered || acc.getAccountStatus() == EAccountStatus.Disabled || acc.getAccountStatus() == EAccountStatus.Deregistered || acc.getAccountStatus() == EAccountStatus.RegistrationFailed){
				accountDisconnected();
			}

			// Disabling the account also drops cached avatars; other down states keep them.
			if(acc.getAccountStatus() == EAccountStatus.Disabled)
				PabAvatarCache.clearCache();
		}
	}	

	/**
	 * Clears the account first so PAB edits and loads return early, unsubscribes friends in the
	 * background, drops PAB-sourced friends while keeping XMPP ones, and detaches from the SOPI
	 * client without destroying it.
	 */
	private void accountDisconnected(){
		mGenbandAccount = null;
		unsubscribeFriendList(false);
		cleanFriendList(true);
		refreshFrendListNow();
		if(mSopiApi != null){
			mSopiApi.unsubscribe(mSopiHandle);
			if(mSopiApi.getHandlers().contains(this))
				mSopiApi.removeHandler(this);
		}
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo info) {
	}

	@Override
	public void onPrimaryAccountChanged(Account acc) {

	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmail) {

	}

	public void onVpnConnectionFailed(int failedReason, String failedConnectionAddr) {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
		// Logging out removes all friends, including XMPP ones, and resets the friends search
		// string.
		mLoginState = aLoginState;
		if(aLoginState == EProvisioningLoginState.LoggedOut){
			cleanFriendList(false);
			PabAvatarCache.clearCache();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	@Override
	public void onBuddyListUpdated() {
		if(mSettingsCtrl.genbandEnabled()){
			reloadBuddyList();
		}	
	}

	@Override
	public void onBuddyPresenceChanged(Presence aBuddyPresence) { }

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aType) { }

	@Override
	public void onBuddyRequestNumberChanged(int aRequests, int aPending) {
		if(aRequests > 0)
			setFriendFilterType(EFriendFilterType.REQUESTS);
		else if(aPending == 0)
			setFriendFilterType(EFriendFilterType.ALL);
	}

	@Override
	public void onSubscriptionRequest() { }

	@Override
	public void onPresenceWatcherListChanged(int aSize, String aAddress) {  }

	private enum FirstLoadingFriendsStatusType { Uninitialised, InProgress, Finished };

	private Account getAccountFromUri(String aUri){
		IImCtrlEvents.SplittedAddress splittedAdress = new IImCtrlEvents.SplittedAddress(aUri);
		if(splittedAdress.hasDomain()){
			String aDomain = splittedAdress.Domain;
			for(Account acc : mAccountsCtrl.getAccounts()){
				if(TextUtils.equals(acc.getStr(EAccSetting.Domain), aDomain)){
					return acc;
				}
			}
		}
		return null;
	}

	private Account getGenbandAccount() throws GenbandException{
		return getGenbandAccount(null, null);
	}

	private Account getGenbandAccount(String aAccNick) throws GenbandException{
		return getGenbandAccount(aAccNick, null);
	}

	/**
	 * An empty nickname selects the primary account, otherwise the cache and then the accounts
	 * controller are tried; a found account is cached under its own nickname, and a missing one
	 * throws GenbandException.
	 */
	private Account getGenbandAccount(String aAccNick, HashMap<String, Account> fastAccounts) throws GenbandException{
		Account acc;

		if(TextUtils.isEmpty(aAccNick))
			acc = mAccountsCtrl.getPrimaryAccount();
		else if(fastAccounts != null && fastAccounts.containsKey(aAccNick))
			acc = fastAccounts.get(aAccNick);
		else
			acc = mAccountsCtrl.getAccount(aAccNick);

		if(fastAccounts != null && acc!=null && !fastAccounts.containsKey(acc.getStr(EAccSetting.Nickname))){
			fastAccounts.put(acc.getStr(EAccSetting.Nickname), acc);
		}

		if(acc != null)
			return acc;
		else
			throw new GenbandException("Account does not exist. accNick="+aAccNick);
	}

	/**
	 * Feeds the friends provider; it ignores the search string: ALL returns every friend, ONLINE
	 * returns friends with a presence that is neither offline nor unknown, and every other filter
	 * returns an empty list, all sorted.
	 */
	private List<GenbandContactDataObject> getFriendsList_() {
		List<GenbandContactDataObject> filteredValues;
		if(mFriendFilterType == EFriendFilterType.ALL)
			filteredValues = new ArrayList<GenbandContactDataObject>(mFriendsMap.values());

		else if (mFriendFilterType == EFriendFilterType.ONLINE) {

			filteredValues = new ArrayList<GenbandContactDataObject>();
			for(GenbandContactDataObject curContact : mFriendsMap.values()){
				Presence pres = curContact.getPresence();
				if(pres != null && !Presence.isOfflineOrUnknown(pres.getStatus()))
					filteredValues.add(curContact);
			}

		}
		else
			filteredValues = new ArrayList<GenbandContactDataObject>();

		Collections.sort(filteredValues);
		return filteredValues;
	}

	/**
	 * bigFlag true keeps friends with any presence and false keeps only online ones; contains true
	 * ignores the search string, e.g. search "an" with bigFlag false keeps an online "Ann" and
	 * drops an offline "Dan".
	 */
	private List<GenbandContactDataObject> getFriendsList(boolean bigFlag, boolean contains){

		List<GenbandContactDataObject> filteredValues;

		// With no search string the search does not narrow the result, whatever contains is.
		if(contains || TextUtils.isEmpty(mFriendsSearchString)){
			if(bigFlag)
				filteredValues = new ArrayList<GenbandContactDataObject>(mFriendsMap.values());
			else{
				filteredValues = new ArrayList<GenbandContactDataObject>();
				for(GenbandContactDataObject curContact : mFriendsMap.values()){
					Presence pres = curContact.getPresence();
					if(pres != null && !Presence.isOfflineOrUnknown(pres.getStatus()))
						filteredValues.add(curContact);
				}
			}
		}else{
			filteredValues = new ArrayList<GenbandContactDataObject>();
			for(GenbandContactDataObject curContact : mFriendsMap.values()){
				if(!bigFlag){
					Presence pres = curContact.getPresence();
					if(pres == null || Presence.isOfflineOrUnknown(pres.getStatus()))
						continue;
				}

				if(isMatchingSearchedFilter(curContact))
					filteredValues.add(curContact);
			}
		}
		Collections.sort(filteredValues);
		return filteredValues;
	}

	/**
	 * Case-insensitive substring match of the friends search string against first, last or full
	 * name; callers use it only when that string is non-empty.
	 */
	private boolean isMatchingSearchedFilter(GenbandContactDataObject contact){
		if( (contact.getFirstName() != null && contact.getFirstName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US))) ||
				(contact.getLastName() != null && contact.getLastName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US))) || 
				(contact.getName() != null && contact.getName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US))) )
			return true;
		else
			return false;
	}

	/**
	 * Expects s already lowercased, as performFiltering does; contact names are lowercased with
	 * the default locale here.
	 */
	private boolean isMatchingFilter(GenbandContactDataObject contact, String s) {
		if(	(contact.getFirstName() != null && contact.getFirstName().toLowerCase().contains(s)) ||
				(contact.getLastName() != null && contact.getLastName().toLowerCase().contains(s)) ||
				(contact.getName() != null && contact.getName().toLowerCase().contains(s)))
			return true;
		else
			return false;
	}

	private GenbandContactDataObject getGContactByNickname(ConcurrentHashMap<String, GenbandContactDataObject> gContacts, String aNickname, String aAccNick){
		GenbandContactDataObject result = null;
		// Nickname, account nickname and a non-empty map are all required; otherwise null is
		// returned.
		if(!gContacts.isEmpty() && !TextUtils.isEmpty(aNickname) && !TextUtils.isEmpty(aAccNick)){
			String aKey = GenbandUtils.getFriendKey(aAccNick, aNickname);
			if(gContacts.containsKey(aKey)){
				result = gContacts.get(aKey);								
			}
		}
		return result;
	}

	private ArrayList<GenbandContactDataObject> getGContactByAddress(ConcurrentHashMap<String, GenbandContactDataObject> gContacts, String address, String aAccNick) {
		ArrayList<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();
		if(gContacts == null || gContacts.isEmpty() || TextUtils.isEmpty(address))
			return result;

		// Without an account nickname, the account is found from the address domain; if none is
		// found, an empty list is returned.
		if(TextUtils.isEmpty(aAccNick)){
			Account acc = getAccountFromUri(address);
			if(acc != null)
				aAccNick = acc.getStr(EAccSetting.Nickname);
			if(TextUtils.isEmpty(aAccNick))
				return result;
		}

		// Exact match on primary contact and account; several friends can share an address, so a
		// list is returned.
		for( GenbandContactDataObject curContact : gContacts.values()){
			if(TextUtils.equals(address, curContact.getPrimaryContact()) && TextUtils.equals(aAccNick, curContact.getAccountId())){
				result.add(curContact);
			}
		}
		return result;
	}

	private ArrayList<GenbandContactDataObject> getGContactByAddressAndPhone(ConcurrentHashMap<String, GenbandContactDataObject> gContacts, String aPhoneOrAddr, String aAccNick){
		ArrayList<GenbandContactDataObject> contacts = new ArrayList<GenbandContactDataObject>();
		// Unlike the address lookup, this one needs an account nickname, and then matches the
		// primary contact or any of the four phone fields exactly.
		if(!gContacts.isEmpty() && !TextUtils.isEmpty(aAccNick) && !TextUtils.isEmpty(aPhoneOrAddr)){
			for( GenbandContactDataObject curContact : gContacts.values()){
				if (aAccNick.equals(curContact.getAccountId()) && (aPhoneOrAddr.equals(curContact.getPrimaryContact()) ||
						aPhoneOrAddr.equals(curContact.getBusinessPhoneNumber()) || aPhoneOrAddr.equals(curContact.getHomePhoneNumber()) || 
						aPhoneOrAddr.equals(curContact.getMobile()) || aPhoneOrAddr.equals(curContact.getFax())))
					contacts.add(curContact);
			}
		}
		return contacts;
	}

	/**
	 * Its second argument is used as the account nickname when the key is built.
	 */
	private GenbandContactDataObject getPabContactByNickname(String aNickname, String aAddr){
		return getGContactByNickname(mPabMap, aNickname, aAddr);
	}

	/**
	 * Synchronized, so edits and presence batches wait for it; it builds or diffs mPabMap, posts
	 * completion to the main thread, then runs the queued unsubscribes and subscribes on this
	 * worker thread.
	 */
	private synchronized void reloadPabsData(ArrayList<GenbandContactDataObject>  freshPabList) {

		ArrayList<Buddy> addedBuddies = new ArrayList<Buddy>();
		ArrayList<Buddy> removedBuddies = new ArrayList<Buddy>();
		ArrayList<Buddy> updatedBuddies = new ArrayList<Buddy>();
		// On a full load every entry is queued for subscription and avatars come from the cache;
		// the IM controller is not told about buddies on this path.
		if(!mPabFriendsInitialised){
			mFriendsToUnSubscribe.clear();
			Log.d(LOG_TAG, "New PAB received");
			mPresenceSubscrCounter.set(0);
			ConcurrentHashMap<String, GenbandContactDataObject> freshFMap = new ConcurrentHashMap<String, GenbandContactDataObject>();

			for(GenbandContactDataObject curContact : freshPabList){
				String addr = GenbandUtils.getFriendKey(curContact);
				freshFMap.put(addr, curContact);
				// Every entry is queued; subscribeGdoList later skips non-buddies, XMPP contacts
				// and contacts already subscribed.
				mFriendsToSubscribe.put(addr, curContact);
				PabAvatarCache.loadAvatarFromCache(curContact);
			}
			mPabMap = freshFMap;

			// Avatars cached for contacts no longer in the PAB are pruned.
			PabAvatarCache.removeRedundantFromCache(freshFMap);
		}else{
			Log.d(LOG_TAG, "PAB Updated");
			for(GenbandContactDataObject curContact : freshPabList){
				String addr = GenbandUtils.getFriendKey(curContact);
				GenbandContactDataObject oldContact;
				if(mPabMap.containsKey(addr)){
					oldContact = mPabMap.get(addr);
					// A non-zero compareFull means some field changed, so the contact is reported
					// to IM as updated.
					if(oldContact.compareFull(curContact) != 0){
						//add/update in IM
						Buddy currentBuddy = GenbandContactDataConversion.getSipBuddy(curContact);
						updatedBuddies.add(currentBuddy);

						// A changed primary contact moves the subscription, e.g. old "100" and new
						// "200": the old buddy is unsubscribed and the new one subscribed if it is
						// a buddy.
						if(!TextUtils.equals(oldContact.getPrimaryContact(), curContact.getPrimaryContact())){
							if(curContact.isBuddy()) //the case if primary changes 
								mFriendsToSubscribe.put(addr, curContact);
							if(oldContact.isBuddy())
								mFriendsToUnSubscribe.put(addr, oldContact);
						}else{ // not-buddies are NOT subscribed -> comparison with null
							if(oldContact.isBuddy() && curContact.isBuddy())
								curContact.setPresence(oldContact.getPresence());
							else if (oldContact.isBuddy() && !curContact.isBuddy())
								mFriendsToUnSubscribe.put(addr, oldContact);
							else if(!oldContact.isBuddy() && curContact.isBuddy())
								mFriendsToSubscribe.put(addr, curContact);
						}
					}else{
						// An unchanged entry inherits the subscribed flag, so the new object
						// reflects the subscription already in place.
						curContact.setSubscribed(oldContact.isSubscribed());
					}

					if(oldContact.getPresence() != null && oldContact.isBuddy())
						curContact.setPresence(oldContact.getPresence());						

					// The decoded photo is reused only when the photo URL is non-null and
					// unchanged and the old bitmap is loaded; otherwise the cache is tried.
					if(curContact.getPhotoURL() != null && TextUtils.equals(curContact.getPhotoURL(), oldContact.getPhotoURL())
							&& oldContact.getLoadedPhotoBitmap() != null)
						curContact.setPhotoBitmap(oldContact.getLoadedPhotoBitmap());
					else
						PabAvatarCache.loadAvatarFromCache(curContact);

				}else{
					//add to subscribe and to IM
					mFriendsToSubscribe.put(addr, curContact);
					Buddy currentBuddy = GenbandContactDataConversion.getSipBuddy(curContact);
					addedBuddies.add(currentBuddy);
				}
			}

			// Keys in the old map missing from the new list are entries deleted on the server;
			// they are queued for unsubscription and reported as removed.
			ConcurrentHashMap<String, GenbandContactDataObject> freshMap = new ConcurrentHashMap<String, GenbandContactDataObject>();
			for(GenbandContactDataObject curConctact : freshPabList)
				freshMap.put(GenbandUtils.getFriendKey(curConctact), curConctact);

			for(GenbandContactDataObject oldContact : mPabMap.values()){
				String keyCurContact = GenbandUtils.getFriendKey(oldContact);
				if(!freshMap.containsKey(keyCurContact)){
					mFriendsToUnSubscribe.put(keyCurContact, oldContact);

					Buddy currentBuddy = GenbandContactDataConversion.getSipBuddy(oldContact);
					removedBuddies.add(currentBuddy);
				}
			}
			mPabMap = freshMap;

			// The IM controller is called only when at least one list is non-empty.
			if( !addedBuddies.isEmpty() || !removedBuddies.isEmpty() || !updatedBuddies.isEmpty()){
				//Add or update requestedContact		
				mImCtrl.buddiesUpdated(addedBuddies, removedBuddies, updatedBuddies);
			}
		}
		mBatchSubscribeToStop = false;
		// Posted before the queues are drained, so the UI gets the new list while subscriptions
		// still run on this thread; a parked list starts a new load thread, which blocks on the
		// lock until this call returns.
		Threading.executeOnMainThread(new Runnable() {

			@Override
			public void run() {
				mLoadingFriendsCdThread = null;
				if(mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress)
					mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Finished;
				mPabFriendsInitialised = true;
				reloadBuddyList();
				final ArrayList<GenbandContactDataObject> pendingList = mPendingPabList;
				mPendingPabList = null;
				if(pendingList != null && mFriendsEnabled){
					mLoadingFriendsCdThread = new Thread(new Runnable() {
						@Override
						public void run() {
							reloadPabsData(pendingList);
						}
					}, "loadPabsData");
					mLoadingFriendsCdThread.start();
				}
			}
		});
		// Refreshes stay suppressed while the queues drain, so each presence reply does not
		// trigger its own redraw.
		if(!mBatchSubscribeToStop && (!mFriendsToUnSubscribe.isEmpty() || !mFriendsToSubscribe.isEmpty())){
			mPreventRefresh = true;

			if(!mFriendsToUnSubscribe.isEmpty()){
				Log.d(LOG_TAG, "Number of contacts to unsubscribe: " + mFriendsToUnSubscribe.size());
				HashMap<String, Account> accounts = new HashMap<String, Account>();

				for( GenbandContactDataObject contact : mFriendsToUnSubscribe.values()){
					if(mBatchSubscribeToStop)
						break;

					endSubscription(contact,accounts, false);
				}
				// The queue is cleared even if the loop stopped early, so stopped entries are not
				// retried.
				mFriendsToUnSubscribe.clear();
				Log.d(LOG_TAG, "Done unsubscribing contacts");
			}

			if(!mFriendsToSubscribe.isEmpty()){
				Log.d(LOG_TAG, "Number of friends to subscribe: " + mFriendsToSubscribe.size());
				subscribeGdoList(mFriendsToSubscribe.values());
				mFriendsToSubscribe.clear();
				Log.d(LOG_TAG, "Done subscribing friends");
			}
			mPreventRefresh = false;
		}

		mAllFriendsUnsubscribedInBackground = false;
	}

	private synchronized void modifyAddrBookEntry(String oldName, GenbandContactDataObject aContact) {
		// Sends the update keyed by the old name, adjusts presence subscriptions for
		// primary-contact and buddy changes, stores the edited data in the existing object, and
		// reports it to IM as updated; any failure re-requests the whole address book.
		try {
			Log.d(LOG_TAG, "modifyAddrBookEntry " + aContact.getName());
			if(mGenbandAccount == null){
				Log.e(LOG_TAG, "modifyAddrBookEntry error, no genband account");
				return;
			}

			Genbandsopi.AddressBookEntry abe = GenbandContactDataConversion.getAddressBookEntry(aContact);
			mSopiApi.updateAddressBookEntry(mSopiHandle, oldName, abe);

			// The old entry is looked up in mPabMap by old name and the new contact's account.
			GenbandContactDataObject oldContact = getPabContactByNickname(oldName, aContact.getAccountId());
			// A changed primary contact ends the old subscription, dropping its presence, and
			// subscribes the new address if the contact is still a buddy.
			if (!TextUtils.equals(oldContact.getPrimaryContact(), aContact.getPrimaryContact())) {
				//unsubscribe old number, subscribe the new number (may be different)
				if (oldContact.isBuddy() && oldContact.isSubscribed())
					endSubscription(oldContact, false);
				if (aContact.isBuddy() && !aContact.isSubscribed())
					initSubscription(aContact);
			}else if (!TextUtils.isEmpty(oldContact.getPrimaryContact())){
				if (oldContact.isBuddy() && oldContact.isSubscribed()){
					aContact.setPresence(oldContact.getPresence());
					if(aContact.getPresence() != null)
						aContact.getPresence().setNickname(aContact.getDisplayName());
					if (aContact.isBuddy()) 
						aContact.setSubscribed(true);
					else{
						endSubscription(oldContact, false);
						aContact.setSubscribed(false);
					}
				}else if (aContact.isBuddy() && !aContact.isSubscribed())
					initSubscription(aContact);
			}

			// A renamed entry gets a new friend key, so the old key is removed from both maps
			// before the object is stored again.
			if (!TextUtils.equals(oldName, aContact.getName())){
				Log.d(LOG_TAG, "Old name: "+oldName+" new: "+oldContact.getName());
				String aAddr = GenbandUtils.getFriendKey(oldContact);
				mPabMap.remove(aAddr);
				mFriendsMap.remove(aAddr);
			}
			// copy some settings to keep unmodified
			aContact.setPhotoURL(oldContact.getPhotoURL());
			oldContact.clone(aContact, true);

			// The key is computed from oldContact after clone(aContact, true), and that object is
			// what both maps hold.
			final String aAddr = GenbandUtils.getFriendKey(oldContact);
			mPabMap.put(aAddr, oldContact);
			mFriendsMap.put(aAddr, oldContact);

			ArrayList<Buddy> listToUpdate = new ArrayList<Buddy>();
			Buddy currentBuddy = GenbandContactDataConversion.getSipBuddy(oldContact);
			listToUpdate.add(currentBuddy);
			mImCtrl.buddiesUpdated(null, null, listToUpdate);
		} catch (Exception e) {
			Log.e(LOG_TAG, "modifyAddrBookEntry error: " + e.getMessage());
			mSopiApi.requestAddressBook(mSopiHandle);
		}
		refreshFrendListNow();
	}

	private synchronized void deleteAddrBookEntry(GenbandContactDataObject aContact) {
		// Sends the delete by name; a subscribed buddy has its subscription ended, and if the
		// count is under the cap the first other unsubscribed buddy takes the slot; IM is told the
		// contact was removed.
		try {
			Log.d(LOG_TAG, "deleteAddrBookEntry " + aContact.getName());
			if(mGenbandAccount == null){
				Log.e(LOG_TAG, "deleteAddrBookEntry error, no genband account");
				return;
			}

			final String oldName = aContact.getName();
			final String accNick = aContact.getAccountId();
			mSopiApi.deleteAddressBookEntry(mSopiHandle, aContact.getName());

			GenbandContactDataObject oldContact = getPabContactByNickname(oldName, accNick);
			if(oldContact!=null){
				if (oldContact.isBuddy() && oldContact.isSubscribed()){
					endSubscription(oldContact, false);
					// Only one replacement is subscribed per deletion.
					if(mAccMaxSubsc > mPresenceSubscrCounter.get()){
						for(GenbandContactDataObject curContact : mPabMap.values()){
							if(curContact.isBuddy() && !curContact.isSubscribed() && curContact.compareFull(oldContact) != 0){
								initSubscription(curContact);
								break;
							}
						}
					}
				}
				// When the deleted contact was the only PAB entry, the PAB map is emptied and the
				// friend removed from mFriendsMap; otherwise the maps are left as they are.
				if(mPabMap.size() == 1){
					mPabMap.clear();
					mFriendsMap.remove(GenbandUtils.getFriendKey(oldContact));
				}

				ArrayList<Buddy> listToUpdate = new ArrayList<Buddy>();
				Buddy currentBuddy = GenbandContactDataConversion.getSipBuddy(oldContact);
				listToUpdate.add(currentBuddy);
				mImCtrl.buddiesUpdated(null, listToUpdate, null);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "deleteAddrBookEntry error: " + e.getMessage());
			mSopiApi.requestAddressBook(mSopiHandle);
		}
		refreshFrendListNow();		
	}

	private boolean toUnsubscFriendsList(boolean aIsSubscribed, GenbandContactDataObject contact, HashMap<String, Account> accounts)  {
		boolean aIsSubscribedVal = aIsSubscribed;
		if(!aIsSubscribedVal){
			Account acc = null;
			try {
				acc = getGenbandAccount(contact.getAccountId(), accounts);
				accounts.put(acc.getStr(EAccSetting.Nickname), acc);
			} catch (GenbandException e) {
				Log.w(LOG_TAG, e.getMessage());
			}
			if(acc != null){
				String presenceListUri = acc.getStr(EAccSetting.GenbandPresenceListUri);
				aIsSubscribedVal = ( (presenceListUri != null) && (!presenceListUri.trim().equals("")) );
			}			
		}
		return aIsSubscribedVal;
	}

	/**
	 * Subscribes buddies that are not XMPP and not yet subscribed, in map order, and refreshes the
	 * friends list at the end.
	 */
	private synchronized void subscribeGdoList(Collection<GenbandContactDataObject> gContacts) {
		if(gContacts == null || gContacts.isEmpty())
			return;

		mPreventRefresh = true;
		int rc;
		HashMap<String, Account> accounts = new HashMap<String, Account>();

		int counter = 0;
		contactsLoop:
		for(GenbandContactDataObject contact : gContacts){
			if(mBatchSubscribeToStop)
				break;

			if(contact.getType() != GenbandContactDataObject.ContactType.eXmpp && contact.isBuddy() && !contact.isSubscribed() )
			{
				// 1 counts as a subscription attempt; every fifth attempt the loop allows
				// refreshes, sleeps 500 ms and empties the account cache, e.g. 12 attempts pause
				// after the 5th and 10th.
				rc = initSubscription(contact, accounts);
				switch(rc){
				case 1:
					counter++;
					if(counter%5 == 0){
						mPreventRefresh = false;
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						mPreventRefresh = true;
						accounts.clear();
					}
					break;
				// -1 means logout in progress or the account is missing or unregistered, so no
				// later contact can succeed and the whole batch stops.
				case -1:
					Log.w(LOG_TAG, "App wide failure. Abandon2");
					break contactsLoop;
				// 0 lands here as well: already subscribed, presence-list mode, cap reached or a
				// caught exception.
				default:
					Log.w(LOG_TAG, "Failed to subscribe friend: " + contact.getName() + " rc =" + rc);
				}
			}
		}
		mPreventRefresh = false;
		Log.d(LOG_TAG, "Done subscribeGdoList");

		refreshFrendListNow();
	}

	private int initSubscription(GenbandContactDataObject aContact) {
		return initSubscription(aContact, null);
	}

	/**
	 * Static, so it is shared by every instance; set to true when any account with a presence list
	 * URI is used in initSubscription, and never reset in this class.
	 */
	public static boolean PRESENCE_LIST_ENABLED;

	/**
	 * Returns -1 on logout or when the account is missing or unregistered, 0 when nothing is sent,
	 * and 1 once a SIP subscribe was attempted, whether or not it succeeded.
	 */
	private int initSubscription(GenbandContactDataObject aContact, HashMap<String, Account> accounts) {
		Account acc;

		if(RegistrationManager.getToLogoutAll()) {
			Log.d(LOG_TAG, "Client to logout all");
			return -1;
		}

		if(aContact.isSubscribed()){
			Log.d(LOG_TAG, "Already subscribed - " + aContact.getDisplayName());
			return 0;
		}

		try {
			acc = getGenbandAccount(aContact.getAccountId(), accounts);
		} catch (GenbandException e) {
			Log.w(LOG_TAG, e.getMessage());
			return -1;
		}

		if(acc == null || acc.getAccountStatus() != EAccountStatus.Registered){
			Log.w(LOG_TAG, "initSubscription - account not registered");
			return -1;
		}

		String presenceListUri = acc.getStr(EAccSetting.GenbandPresenceListUri);
		Log.d(LOG_TAG, "initSubscription - presenceListUri:" + presenceListUri + ", addr:" + aContact.getPrimaryContact() + ", buddy:" + aContact.isBuddy() + ", subscribed:" + aContact.isSubscribed());

		// With a presence list URI the contact is marked subscribed with an offline presence, and
		// no SIP subscribe is sent.
		boolean realSub = true;
		if(presenceListUri != null && !presenceListUri.trim().equals("")){
			PRESENCE_LIST_ENABLED = true;
			realSub = false;
		}

		//realSub: temporary hack for generic IP Com account. If NOT N8T server, then
		// a) call real sub/unsub/block only once,
		// b) register each buddy in IM, just copy status
		try{
			if(aContact.isBuddy() && !aContact.isSubscribed() && mAccMaxSubsc > mPresenceSubscrCounter.get()){	
				// A new offline presence is created when no account has enabled presence lists, or
				// when the contact has none yet.
				if(!PRESENCE_LIST_ENABLED || aContact.getPresence() == null){
					Presence presence = new Presence(aContact.getPrimaryContact(), acc);
					presence.setStatus(Presence.EPresenceStatus.eOffline);
					presence.setNickname(aContact.getDisplayName());
					presence.setSubscription(true);
					aContact.setPresence(presence);

					if(!realSub){
						aContact.setSubscribed(true);
						return 0;
					}
				}

				boolean isAlreadySubscribedContact = aContact.isSubscribed();
				// Only a successful SIP subscribe raises the counter; on failure the presence
				// object is dropped and the contact stays unsubscribed.
				if(mPresenceCtrl.sipSubscribe(acc.getStr(EAccSetting.Nickname), aContact.getPrimaryContact())){
					mPresenceSubscrCounter.incrementAndGet();
					aContact.setSubscribed(true);
				}
				else{
					aContact.setPresence(null);
					if(isAlreadySubscribedContact)
						mPresenceSubscrCounter.decrementAndGet();

					aContact.setSubscribed(false);
				}

				// 1 is returned even for a failed subscribe, so subscribeGdoList paces on
				// attempts.
				return 1;
			}
		}catch (Exception e) {
			Log.w(LOG_TAG, e.getMessage());
		}

		return 0;
	}

	private void endSubscription(GenbandContactDataObject contact, boolean keepPresence) {
		endSubscription(contact, null, keepPresence);
	}

	/**
	 * Skips XMPP contacts; clears the subscribed flag, drops presence unless a presence list URI
	 * is set and keepPresence is true, and sends a SIP unsubscribe only without a presence list
	 * and with a known account.
	 */
	private void endSubscription(GenbandContactDataObject contact, HashMap<String, Account> accounts, boolean keepPresence) {
		if (contact.getType() != GenbandContactDataObject.ContactType.eXmpp) {
			Account acc = null;
			try {
				acc = getGenbandAccount(contact.getAccountId(), accounts);
			} catch (GenbandException e) {
				Log.w(LOG_TAG, e.getMessage());
			}

			//realSub: temporary hack for generic IP Com account. If NOT N8T server, then
			//a) call real sub/unsub/block only once,
			//b) register each buddy in IM, just copy status
			boolean realEndSub = true;
			if(acc != null){
				String presenceListUri = acc.getStr(EAccSetting.GenbandPresenceListUri);
				if(!TextUtils.isEmpty(presenceListUri))
					realEndSub = false;
			}

			Log.d(LOG_TAG, "endSubscription - realEndSub:" + realEndSub + ", addr:" + contact.getPrimaryContact());

			if(realEndSub || !keepPresence)
				contact.setPresence(null);

			boolean isAlreadySubscribedContact = contact.isSubscribed();
			contact.setSubscribed(false);

			if(realEndSub && acc != null){
				// The counter falls only if the unsubscribe succeeded and the contact had been
				// subscribed, so it never counts a subscription twice.
				if(mPresenceCtrl.sipUnsubscribe(acc.getStr(EAccSetting.Nickname), contact.getPrimaryContact()) && isAlreadySubscribedContact )
					mPresenceSubscrCounter.decrementAndGet();
			}
		}
	}

	/**
	 * true drops PAB-sourced friends and keeps XMPP ones; false clears all friends and the search
	 * string; either way each PAB buddy is removed from the buddy controller and the load state is
	 * reset.
	 */
	private void cleanFriendList(boolean aCleanOnlyPab) {

		if(!aCleanOnlyPab){
			mFriendsMap.clear();
			mFriendsSearchString = "";
		}else{
			ArrayList<String> forRemove = new ArrayList<String>();
			for(GenbandContactDataObject cur : mFriendsMap.values()){
				if(cur.getType() != GenbandContactDataObject.ContactType.eXmpp)
					forRemove.add(GenbandUtils.getFriendKey(cur));
			}
			for(String cur : forRemove){
				mFriendsMap.remove(cur);
			}
		}
		// The provider is rebuilt before mPabMap is cleared, from the already trimmed mFriendsMap.
		mFriendDataProvider.updateList();
		refreshFrendListNow();

		for (GenbandContactDataObject c : mPabMap.values()){
			mBuddyCtrl.removeBuddy(c.getAccountId(), c.getPrimaryContact(), true);
		}
		mPabMap.clear();
		mPabFriendsInitialised = false;
		mPresenceSubscrCounter.set(0);
		mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
	}

	public int addAuthorizedUser(String user) {
		// Returns -1 without a client, otherwise whatever the API returns.
		return (mSopiHandle == -1 || mSopiApi == null) ? -1 : mSopiApi.AddAuthorizedUser(mSopiHandle, user);
	}

	public void removeAuthorizedUser(String user) {
		if(mSopiHandle != -1 && mSopiApi != null){
			mSopiApi.RemoveAuthorizedUser(mSopiHandle, user);
		}	
	}

	public void addBannedUser(String user) {
		if(mSopiHandle != -1 && mSopiApi != null){
			mSopiApi.AddBannedUser(mSopiHandle, user);
		}
	}

	public void addPoliteBlockedUser(String user) {
		if(mSopiHandle != -1 && mSopiApi != null){
			mSopiApi.AddPoliteBlockedUser(mSopiHandle, user);
		}
	}

	/**
	 * The provider snapshot is refreshed before observers are told, so they read the new results.
	 */
	private void fireOnDirectorySearchListUpdated(){
		mDirectoryDataProvider.updateList();
		notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>(){
			public void execute(IGenbandContactCtrlObserver aObserver) {
				aObserver.onDirectoryContactListUpdated();
			}
		});
	}

	private void fireOnDisplayMessage(final String header, final String message){
		Threading.executeOnMainThread(new Runnable(){
			@Override
			public void run() {
				notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>(){
					@Override
					public void execute(IGenbandContactCtrlObserver aObserver) {
						aObserver.onDisplayMessage(header, message);
					}
				});	
			}			
		});
	}

	/**
	 * Marks the list as changed, so the posted runnable rebuilds the provider and sends a
	 * full-list update.
	 */
	private void refreshFrendListNow(){
		friendsListChanged.set(true);
		Threading.executeOnMainThread(mRefreshFriendsRunnable);
	}

	/**
	 * Refreshes now and opens a 300 ms window; presence updates inside it only set
	 * friendsShouldBeUpdated, and delayedCheckForFriendsUpdate refreshes once more at the end if
	 * any came.
	 */
	private void refreshFriendsListAndDelayCheck(){
		isFriendsUpdateDelayed.set(true);
		Threading.executeOnMainThread(mRefreshFriendsRunnable);
		Threading.executeOnMainThreadDelayed(delayedCheckForFriendsUpdate, 300);
	}

	/**
	 * Adds isAddedRemoved to the changed flag; outside a delay window it calls
	 * refreshFrendListNow, which marks the list as changed, and inside one it only records that a
	 * refresh is due.
	 */
	public void fireOnFriendsContactListUpdated(boolean isAddedRemoved){
		friendsListChanged.set(friendsListChanged.get() | isAddedRemoved);

		if(!isFriendsUpdateDelayed.get()){
			refreshFrendListNow();
			return;
		}

		friendsShouldBeUpdated.set(true);
	}

	/**
	 * Set when updates arrive inside a delay window and cleared by each refresh.
	 */
	private AtomicBoolean friendsShouldBeUpdated = new AtomicBoolean();
	/**
	 * When set, the next refresh rebuilds the provider and sends a full update instead of a
	 * presence-only one.
	 */
	private AtomicBoolean friendsListChanged = new AtomicBoolean();
	/**
	 * True while a 300 ms delay window is open.
	 */
	private AtomicBoolean isFriendsUpdateDelayed = new AtomicBoolean();

	/**
	 * Runs on the main thread; clears the pending flag and sends either a full update with a new
	 * provider list or just a presence-changed notification.
	 */
	private Runnable mRefreshFriendsRunnable = new Runnable() {

		@Override
		public void run() {
			friendsShouldBeUpdated.set(false);
			if(friendsListChanged.get()){
				friendsListChanged.set(false);
				mFriendDataProvider.updateList();

				notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>(){
					public void execute(IGenbandContactCtrlObserver aObserver) {
						aObserver.onFriendsContactListUpdated();
					}
				});	

			}else{
				notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>(){
					public void execute(IGenbandContactCtrlObserver aObserver) {
						aObserver.onFriendsContactListPresenceChanged();
					}
				});
			}
		}
	};


	/**
	 * Closes the window; if updates came in during it, it refreshes and opens a new window, so
	 * steady traffic is redrawn at most about every 300 ms.
	 */
	private Runnable delayedCheckForFriendsUpdate = new Runnable() {

		@Override
		public void run() {
			isFriendsUpdateDelayed.set(false);
			if(friendsShouldBeUpdated.get())
				refreshFriendsListAndDelayCheck();
		}
	};



	/**
	 * Friends list for the UI; it is also its own Android Filter, and with a text filter set,
	 * updateList filters asynchronously instead of replacing the list at once.
	 */
	public class GbFriendDataProvider extends Filter implements Filterable, IFilterableSimpleDataProvider<GenbandContactDataObject>{

		private List<GenbandContactDataObject> mFriendsList;
		/**
		 * Last text filter; empty means the unfiltered sorted list is shown.
		 */
		private CharSequence mlastFilter = "";

		public GbFriendDataProvider(){
			mFriendsList = getListForProvider();
		}

		@Override
		public int getItemsCount() {
			return mFriendsList.size();
		}

		@Override
		public GenbandContactDataObject getItemAt(int aIndex) {
			return mFriendsList.get(aIndex);
		}

		@Override
		public void clean() { }

		/**
		 * With a filter active the list is replaced later in publishResults, not within this call.
		 */
		public void updateList(){
			if(TextUtils.isEmpty(mlastFilter))
				mFriendsList = getListForProvider();
			else
				getFilter().filter(mlastFilter);
		}

		private List<GenbandContactDataObject> getListForProvider() {
			return getFriendsList_();
		}

		//start Filtering

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			mlastFilter = constraint;
			FilterResults filterResults;
			if(constraint.length() == 0)
				filterResults = null;
			else{
				List<GenbandContactDataObject> filterList = new ArrayList<GenbandContactDataObject>();
				// Splitting on single whitespace characters yields empty words for repeated
				// spaces, and those are skipped below.
				String[] filterParts = constraint.toString().toLowerCase().split("\\s");

				boolean done;
				boolean matched;
				for(GenbandContactDataObject curContact : getListForProvider()){

					done = false;
					matched = false;
					for(String curWord : filterParts){
						if(!TextUtils.isEmpty(curWord)){
							if(!isMatchingFilter(curContact, curWord)){
								done = true;
								break;
							}
							matched = true;
						}
					}

					// added only if at least one non-empty word was given and all of them match
					if(!done && matched)
						filterList.add(curContact);
				}

				filterResults = new FilterResults();
				filterResults.values = filterList;
				filterResults.count = filterList.size();
			}
			return filterResults;

		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if(constraint.length() == 0)
				mFriendsList = getListForProvider();
			else
				mFriendsList = (List<GenbandContactDataObject>) results.values;

			notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>(){
				public void execute(IGenbandContactCtrlObserver aObserver) {
					aObserver.onFriendsContactListUpdated();
				}});
		}

		@Override
		public Filter getFilter() {
			return this;
		}
	}

	/**
	 * Directory results for the UI, read from a copy that changes only in updateList; there is no
	 * filtering, so getFilter returns null.
	 */
	public class GbDirectoryDataProvider implements IFilterableSimpleDataProvider<GenbandContactDataObject>{

		private List<GenbandContactDataObject> mSearchList;

		public GbDirectoryDataProvider(){
			mSearchList = getListForProvider();
		}

		@Override
		public int getItemsCount() {
			return mSearchList.size();
		}

		@Override
		public GenbandContactDataObject getItemAt(int aIndex) {
			return mSearchList.get(aIndex);
		}


		@Override
		public void clean() { }

		public void updateList(){
			mSearchList = getListForProvider();
		}

		/**
		 * Copying keeps the provider stable if mDirectorySearchData is cleared in place before the
		 * next updateList.
		 */
		private List<GenbandContactDataObject> getListForProvider(){
			ArrayList<GenbandContactDataObject> data = mDirectorySearchData;
			int size = data.size();
			ArrayList<GenbandContactDataObject> copy = new ArrayList<GenbandContactDataObject>(size);
			for(int i = 0; i < size; i++){
				copy.add(data.get(i));
			}
			return copy;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}

}
