/*
 * Keeps the user's own presence and the presence of remote contacts in step across SIP and XMPP
 * accounts, and holds the list of incoming buddy requests. Observers attached in onStartCtrl pass
 * account, provisioning and settings changes to the connect and disconnect handling. That handling
 * creates SIP publications, starts buddy subscriptions and attaches SDK handlers, and SDK
 * callbacks then send remote status changes back out as observer notifications. The user's status
 * flows from updatePresence into per-account publish or notify calls, while mPresence and
 * mForcedPresence together decide what getPresence reports. onReadyCtrl must run before presence
 * is read, since it is what sets mPresence.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EBuddyRequestType;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EGenbandResponseType;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest.EXmppResponseType;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Presence.PresenceEvents.IncomingPresenceStatusEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.NewPresenceSubscriptionEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationFailureEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationRemoveEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationSuccessEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceReadyToSendEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionEndedEvent;
import com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent;
import com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings;
import com.rendator.sdk.pb.Xmpproster.ResourceItem;
import com.rendator.sdk.pb.Xmpproster.RosterItem;
import com.rendator.sdk.pb.Xmpproster.XmppCannedPresence;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterErrorEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the controller and as its own IPresenceCtrlEvents action interface, so getEvents
 * returns this instance; it is also added as the SDK handler for SIP publications, SIP
 * subscriptions and XMPP rosters of each connected account.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> implements
		IAccountsCtrlObserver,
		IPresenceCtrlEvents,
		IProvisioningCtrlObserver,
		ISettingsObserver,
		SipPresencePublicationHandler,
		SipPresenceSubscriptionHandler,
		XmppRosterHandler
{
	private static final String LOG_TAG = PresenceController.class.getSimpleName();

	/**
	 * Created in onStartCtrl with no looper argument, so it posts to the looper of the thread that
	 * started the controller; it carries the delayed buddy subscription and the processing of XMPP
	 * roster presence events.
	 */
	private Handler mHandler;

	private IController mCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;

	private BuddyRequestsDataProvider mDataProvider;

	/**
	 * Set true whenever a presence update is fired to observers; updatePresence resets it to false
	 * when no account took the new status, and isPresenceChanged reports it.
	 */
	private boolean mIsPresenceChanged;
	private Presence mPresence;

	/**
	 * Presence returned instead of mPresence when their statuses differ
	 */
	private Presence mForcedPresence;
	/**
	 * Read once at start. When true, the controller subscribes to the account's own address and
	 * adopts incoming self presence as its own, and a registered account does not force the status
	 * online.
	 */
	private boolean mFeaturePassivePresence;

	/**
	 * Every tracked SIP subscription, incoming (type 1300) and outgoing (type 1310), keyed by the
	 * SDK object; as a ConcurrentHashMap it can be iterated while entries are removed without
	 * throwing.
	 */
	private ConcurrentHashMap<SipPresenceSubscription, PresenceSubInfo> subscriptions = 
			new ConcurrentHashMap<SipPresenceSubscription, PresenceSubInfo>();
	/**
	 * Active SIP publications mapped to the nickname of the account that created them;
	 * updateSipPresence publishes through them and removePublication ends them on disconnect.
	 */
	private ConcurrentHashMap<SipPresencePublication, String> publications = new ConcurrentHashMap<SipPresencePublication, String>();
	
	/**
	 * Per account nickname, whether buddy subscriptions were already started, so a repeated
	 * Registered status does not subscribe again; a missing entry reads as false.
	 */
	private HashMap<String, Boolean> mAccBuddySubscribed = new HashMap<String, Boolean>();
	/**
	 * Pending buddy requests in arrival order; isRequestInList rejects duplicates by equals, and
	 * the data provider exposes this same list by position.
	 */
	private List<BuddyRequest> mBuddyRequstsList = new ArrayList<BuddyRequest>();
	private RegistrationManager mRegMgr;
	private boolean mImpsEnabled;
	/**
	 * Status and note last sent by updateSipPresence; reused when a new incoming subscription is
	 * accepted, so the subscriber receives the current state at once.
	 */
	private Presence.EPresenceStatus mLastStatus = Presence.EPresenceStatus.eUnknown;
	private String mLastCNote = "";
	/**
	 * Last status taken from any incoming SIP presence event, shared by all subscriptions; used to
	 * drop an unknown status that follows an available, connected or on-the-phone one.
	 */
	private Presence.EPresenceStatus mLastSipPresenceRecvd = Presence.EPresenceStatus.eUnknown;
	private int publishFailRetry = 0;
	
	@Override
	public void onStartCtrl( IController controller, Context context )
	{
		mCtrl = controller;
		mSettingsCtrl = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) controller.getAccountsCtrl().getEvents();
		mDataProvider = new BuddyRequestsDataProvider();
		mRegMgr = SipStackManager.getInstance().getRegistrationManager();
		// Each of these three registrations is paired with a detach call in onDestroyCtrl.
		mCtrl.getProvisioningCtrl().getObservable().attachObserver( this );
		mCtrl.getAccountsCtrl().getObservable().attachObserver( this );
		mCtrl.getSettingsCtrl().getObservable().attachObserver( this );
		// Until an account event or updatePresence replaces it, the forced presence is Offline, so
		// getPresence reports Offline even while mPresence from onReadyCtrl holds another status.
		mForcedPresence = new Presence( null, null );
		mForcedPresence.setStatus(EPresenceStatus.eOffline);
		mFeaturePassivePresence = mSettingsCtrl.getBool( ESetting.FeaturePassivePresence );
		mHandler = new Handler();
	}

	@Override
	public void onReadyCtrl()
	{
		// IMPS counts as enabled only when the app feature and the user's presence setting are
		// both on; onSettingsChanged recomputes it the same way.
		mImpsEnabled = mSettingsCtrl.checkAppFeature( ESetting.FeatureImps ) && mSettingsCtrl.getBool( ESetting.ImPresence );
		// The saved presence is loaded with a default status that depends on Genband; the default
		// applies when nothing valid is stored.
		mPresence = getPresenceFromSettings( 
				mSettingsCtrl.genbandEnabled()? EPresenceStatus.eConnected : EPresenceStatus.eAvailable );
	}
	
	@Override
	public void onDestroyCtrl()
	{
		mCtrl.getProvisioningCtrl().getObservable().detachObserver( this );
		mCtrl.getAccountsCtrl().getObservable().detachObserver( this );
		mCtrl.getSettingsCtrl().getObservable().detachObserver( this );
		// Passing null drops every pending runnable, including a buddy subscription still waiting
		// out its 100 ms delay and any queued roster presence events.
		mHandler.removeCallbacksAndMessages( null );
	}

	@Override
	public IPresenceCtrlEvents getEvents()
	{
		return this;
	}

	/* 
	 * IPresenceCtrlEvents implementation 
	 */
	@Override
	public void updatePresence( Presence aPresence, boolean aPublishProvisioning )
	{	
		Log.d( LOG_TAG, "updatePresence - " + aPublishProvisioning + " " + aPresence.getStatus().getString() + " " + aPresence.getRealPresenceNote() );

		// Do-not-disturb or Offline with at least one active account is accepted even when no IM
		// account reported a change, so such a status is still stored and announced.
		boolean withoutAccount = ( aPresence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb || 
								 aPresence.getStatus() == Presence.EPresenceStatus.eOffline ) &&
								 !mAccountsCtrl.getAccounts( IAccountsFilter.ACTIVE ).isEmpty();
								 
		boolean presenceDataChanged = false;
		ArrayList<Account> activeAccounts = (ArrayList<Account>) mAccountsCtrl.getActiveImAccounts();
		for( Account account : activeAccounts )
		{
			EAccountType type = account.getType();
			Log.d( LOG_TAG, "updatePresence " + account.getId() + " " + account.getStr( EAccSetting.Nickname ) + " type: " + type );
			
			if( type == EAccountType.Sip )
			{
				boolean updated = updateSipPresence( account, aPresence, aPublishProvisioning );
				// Once any account reports an update the flag stays true, and the remaining
				// accounts are still updated.
				presenceDataChanged = presenceDataChanged ? true : updated;
			} 
			else if( type == EAccountType.Xmpp )
			{
				boolean updated = updateXmppPresence( account, aPresence, aPublishProvisioning );
				presenceDataChanged = presenceDataChanged ? true : updated;
			}
		}
		
		// Example: status Available with only an XMPP account while XMPP is unavailable leaves
		// both flags false, so nothing is stored and isPresenceChanged returns false.
		if( !presenceDataChanged && !withoutAccount )
		{
			mIsPresenceChanged = false;
			return;
		}
		
		mPresence = aPresence;
		// Storing the same instance in both fields makes the statuses match, so getPresence then
		// returns a fresh copy.
		mForcedPresence = mPresence;
		fireOnPresenceUpdate( aPresence );
		mIsPresenceChanged = true;
	}
	
	@Override
	public boolean isPresenceChanged()
	{
		return mIsPresenceChanged;
	}
	
	@Override
	public void savePresenceToSettings( Presence aPresence )
	{
		if( aPresence == null )
		{
			return;
		}
		
		// The status is stored by enum ordinal, so reordering EPresenceStatus changes the meaning
		// of values already saved.
		String statStr = "" +  aPresence.getStatus().ordinal();
		String noteStr = aPresence.getRealPresenceNote() != null? aPresence.getRealPresenceNote() : "";
		try
		{
			// URL encoding turns '#' and '!' into escapes, so an encoded note can never contain
			// the separator and the stored string splits into at most two parts.
			noteStr = URLEncoder.encode( noteStr, "UTF-8" );
		} catch( UnsupportedEncodingException e )
		{
			Log.w( LOG_TAG, "UnsupportedEncodingException" );
		}
		// Example: ordinal 3 with note "at lunch" is saved as 3#!#!#at+lunch.
		String settingStr = String.format( "%s%s%s", statStr, "#!#!#", noteStr );
		
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set( ESetting.ImPresenceData, settingStr );
		transaction.commitUpdates();
	}

	/**
	 * Parses the string written by savePresenceToSettings back into a Presence with no address or
	 * account; the given status and an empty note are used when nothing is stored.
	 */
	@Override
	public Presence getPresenceFromSettings( EPresenceStatus aDefStatus )
	{
		Presence presence = new Presence( null, null );		
		presence.setStatus( aDefStatus );
		presence.setPresenceNote( "" );
		
		String presInSettings = mSettingsCtrl.getStr( ESetting.ImPresenceData );
		// An empty string or a bare separator carries no status, so the defaults are returned.
		if( TextUtils.isEmpty( presInSettings ) || presInSettings.equals( "#!#!#" ) )
		{
			return presence;
		}
		
		// A stored value without the separator is ignored and the defaults stay.
		if( presInSettings.contains( "#!#!#" ) )
		{
			String[] stringSplitArray = presInSettings.split( "#!#!#" );
			
			// An unparsable or out-of-range status becomes eUnknown, not the given default.
			EPresenceStatus status = getPresenceStatus( stringSplitArray[0] );
			presence.setStatus( status );		

			// split drops trailing empty strings, so "3#!#!#" yields one element and the note
			// stays empty.
			if( stringSplitArray.length > 1 )
			{
				try
				{
					stringSplitArray[1] = URLDecoder.decode( stringSplitArray[1], "UTF-8" );
				} catch( UnsupportedEncodingException e )
				{
					Log.w( LOG_TAG, "UnsupportedEncodingException" );
				}
				presence.setPresenceNote( stringSplitArray[1] );
			}
		}
		return presence;
	}

	@Override
	public Presence getPresence()
	{
		// When the forced and real statuses agree, callers get a copy of mPresence; otherwise the
		// forced presence object itself is returned. Example: right after onReadyCtrl mPresence
		// may be Available while the forced one is Offline, so Offline is reported.
		if( mPresence.getStatus().equals( mForcedPresence.getStatus() ) )
		{
			return getPresenceCopy( mPresence );
		}
		
		return mForcedPresence;
	}

	@Override
	public void accountIsBeingDisabled( Account aAccount )
	{
		accountDisconnected( aAccount );
	}

	@Override
	public boolean sipSubscribe( String accountId, String remoteAddress )
	{
		// Returns false when IMPS is off, an argument is empty or the registration manager has no
		// SIP account for the id; returns true both for a new subscription and for one that
		// already exists.
		if( !mImpsEnabled || TextUtils.isEmpty( accountId ) || TextUtils.isEmpty( remoteAddress ) )
		{
			return false;
		}
		SipAccount acc = mRegMgr.getSipAccount( accountId );
		
		if( acc == null )
		{
			return false;
		}
		
		SipPresenceApi api = SipPresenceApi.get( acc );
		// Only an outgoing (1310) subscription on this account's presence API to the same address
		// counts as existing, so repeated calls create no duplicates.
		SipPresenceSubscription sub = findSub( api, accountId, remoteAddress, 1310 );
		
		if( sub == null )
		{
			Account accWrapper = mRegMgr.getAccount( acc );
			sub = api.createSubscription();
			
			PresenceSubscriptionSettings settings = new PresenceSubscriptionSettings();
			// The account's subscribe refresh is used for the expiry and for both resubscribe
			// bounds, so all three SDK timing values hold the same number of seconds.
			int subRefresh  =  accWrapper.getInt( EAccSetting.SubscribeRefresh );
			settings.setExpiresSeconds( subRefresh );
			settings.setMinTimeBeforeResubscribeInSeconds( subRefresh );
			settings.setMaxTimeBeforeResubscribeInSeconds( subRefresh );
			sub.applySubscriptionSettings( settings );
			
			// The info records the caller's account id and the address as given, before SIP
			// formatting; findSub compares against this raw address.
			PresenceSubInfo subInfo = new PresenceSubInfo( accountId, remoteAddress, 1310 );
						
			String toAddr = ImpsUtils.toSipAddress( remoteAddress );
			sub.addParticipant( toAddr );
			sub.start();
			subscriptions.put( sub, subInfo );
			// Observers get eUnknown for the contact at once so it has an entry before the first
			// notification; the address goes back through unSipAddress, the same form later
			// incoming events use.
			fireOnRemotePartyPresenceStatusChanged( accountId, ImpsUtils.unSipAddress( toAddr ), EPresenceStatus.eUnknown, "");
		}
		
		return true;
	}

	@Override
	public boolean sipUnsubscribe( String accountId, String remoteAddress )
	{
		// With a null API the search matches the outgoing subscription on any API, as long as the
		// stored account id and address are equal.
		SipPresenceSubscription sub = findSub( null, accountId, remoteAddress, 1310 );
		
		if( sub != null )
		{
			sub.end();
			// Removing the entry after ending it means a later ended event for this subscription
			// finds no info and does nothing.
			PresenceSubInfo subInfo = subscriptions.remove( sub );
			Account accWrapper = mRegMgr.getAccount( sub.getApi().getAccount() );
			
			// Still returns true without an account wrapper; only the offline notification is
			// skipped.
			if( accWrapper == null )
			{
				return true;
			}
			if( subInfo != null )
			{
				fireOnRemotePartyPresenceStatusChanged( accWrapper.getStr( EAccSetting.Nickname ), 
							subInfo.mRemoteAddress, EPresenceStatus.eOffline, "" );
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean xmppSubscribe( String accountId, String remoteJid, String contactName, String rosterGroup )
	{
		if( !mImpsEnabled || TextUtils.isEmpty( accountId ) || TextUtils.isEmpty( remoteJid ) )
		{
			return false;
		}

		// IMPS and the SDK's XMPP availability must both hold before a roster is looked up.
		if( !RegistrationManager.isXmppAvailable() )
			return false;

		XmppRoster xmppRoster = ImpsUtils.getXmppRoster( accountId );
		
		if( xmppRoster != null )
		{
			Log.d( LOG_TAG, "xmppSubscribe " + xmppRoster.hashCode() + " acc:" + accountId + " jid: " + remoteJid + 
					"display_name: " +  contactName );
			
			ArrayList<String> groups = new ArrayList<String>();
			
			// An empty contact name falls back to the JID as display name; the extra groups list
			// is always empty, and the single roster group is passed separately.
			xmppRoster.subscribePresence( remoteJid, 
					contactName.isEmpty() ? remoteJid : contactName, rosterGroup, groups );
		}
		else
		{
			Log.e( LOG_TAG, "xmppSubscribe error - xmppRoster is null!" );
			return false;
		}
		return true;
	}
	
	@Override
	public boolean xmppUnsubscribe( String accountId, String remoteJid )
	{
		if( !mImpsEnabled || TextUtils.isEmpty( accountId ) || TextUtils.isEmpty( remoteJid ) )
		{
			return false;
		}
		
		if( !RegistrationManager.isXmppAvailable() )
			return false;
		
		XmppRoster xmppRoster = ImpsUtils.getXmppRoster( accountId );
		
		if( xmppRoster != null )
		{
			Log.d( LOG_TAG, "xmppUnsubscribe " + xmppRoster.hashCode() + " acc:" + accountId + " jid: " + remoteJid );
			// Both directions are dropped: the subscription to the contact's presence and the
			// contact's accepted subscription to ours.
			xmppRoster.unsubscribePresence( remoteJid );
			xmppRoster.cancelAcceptedSubscription( remoteJid, "" );
		}
		else
		{
			Log.e( LOG_TAG, "xmppUnsubscribe error - xmppRoster is null!" );
			return false;
		}
		return true;
	}
	
	@Override
	public List<BuddyRequest> getBuddyRequestsList()
	{
		if( !mImpsEnabled )
		{
			return new ArrayList<BuddyRequest>();
		}
		// Returns a copy, so callers can iterate while requests are added or removed; with IMPS
		// off the list reads as empty even if entries remain.
		return new ArrayList<BuddyRequest>( mBuddyRequstsList );
	}
	
	@Override
	public List<BuddyRequest> getBuddyRequestsList( EBuddyRequestType aType )
	{
		if( !mImpsEnabled )
		{
			return new ArrayList<BuddyRequest>();
		}
		
		Log.d( LOG_TAG, "getBuddyRequestsList() called for type: " + aType.toString() );
		ArrayList<BuddyRequest> filteredList = new ArrayList<BuddyRequest>();
		for( BuddyRequest request : mBuddyRequstsList )
		{
			if( request.getType() == aType )
			{
				filteredList.add( request );			
			}
		}
		return filteredList;
	}
	
	@Override
	public void addNewBuddyRequest( BuddyRequest aRequest, boolean aFireEvents )
	{
		Log.d( LOG_TAG, "Adding request to list: " + aRequest.getUri() );

		if( !mImpsEnabled )
		{
			Log.d( LOG_TAG, "Adding request to list - IMPS disabled, ignore" );
			return;
		}
		
		if( isRequestInList( aRequest ) )
		{
			// Already added
			return;
		}
		
		// New requests are marked unseen, so getNewRequestsCount includes them until
		// setAllBuddyRequestsSeen runs.
		aRequest.setIsNewRequest( true );
		mBuddyRequstsList.add( aRequest );

		// With false the list changes silently, and observers keep the old counts until another
		// count event fires.
		if( aFireEvents )
		{
			fireOnBuddyRequestNumberChanged( getNewRequestsCount(), getBuddyRequestsCount() );
			fireOnSubscriptionRequest();
		}
	}

	@Override
	public void removeRequestFromList( BuddyRequest aRequest )
	{
		Log.d( LOG_TAG, "Removing request from list: " + aRequest.getUri() );
		
		if( !isRequestInList( aRequest ) )
		{
			// Already removed
			return;
		}
		
		// Fires updated counts after each removal; handleGenbandResponse and handleXmppResponse
		// both end here.
		mBuddyRequstsList.remove( aRequest );
		fireOnBuddyRequestNumberChanged( getNewRequestsCount(), getBuddyRequestsCount() );
	}
	
	@Override
	public int getBuddyRequestsCount()
	{
		if( !mImpsEnabled )
		{
			return 0;
		}
		Log.d( LOG_TAG, "getBuddyRequestsCount() called : " + mBuddyRequstsList.size() );			
		return mBuddyRequstsList.size();
	}
	
	@Override
	public int getNewRequestsCount()
	{
		if( !mImpsEnabled )
		{
			return 0;
		}
		
		Log.d( LOG_TAG, "getNewRequestsCount() called" );
		int count = 0;
		for( BuddyRequest request : mBuddyRequstsList )
		{
			if( request.isNewRequest() )
				count++;
		}
		return count;
	}
	
	
	@Override
	public void setAllBuddyRequestsSeen()
	{
		// Skips the notification when nothing is unseen, which includes the IMPS-off case where
		// the count reads zero.
		if( getNewRequestsCount() <= 0 )
		{
			return;
		}
		
		for( BuddyRequest request : mBuddyRequstsList )
		{
			request.setIsNewRequest( false );
		}
		
		fireOnBuddyRequestNumberChanged( 0, mBuddyRequstsList.size() );
	}
	
	@Override
	public void handleGenbandResponse( BuddyRequest aRequest, final EGenbandResponseType aResponseType )
	{
		// The account is looked up by the request's nickname; if it is missing the request is only
		// logged and stays in the list.
		Account account = mAccountsCtrl.getAccount( aRequest.getAccountNickname() );
		if( account == null )
		{
			Log.e( LOG_TAG, "Genband account not defined!" );
		}
		else
		{
			// Credentials and server are read on the calling thread and captured as finals for the
			// worker thread.
			final String username = account.getStr( EAccSetting.UserName ) + "@" + account.getStr( EAccSetting.Domain );
			final String password = account.getStr( EAccSetting.Password );
			final String server = account.getStr( EAccSetting.GenbandAccSopiServer );
			final String URI = aRequest.getUri();
			String userAgent = ( (ISettingsCtrlActions)mCtrl.getSettingsCtrl().getEvents() ).getStr( ESetting.HttpUserAgent );
			final String userAgent2 = LocalString.getBrandedString( userAgent );
			final boolean ignoreSopiCertVerify = account.getBool( EAccSetting.GenbandAccIgnoreSopiCertVerify );
			
			Runnable genbandResponse = new Runnable() {
				@Override
				public void run() {
					try {
						// Approve and ApproveAndAdd send the same authorization; adding the
						// contact to the address book happens in acceptAllBuddyRequests, not here.
						switch( aResponseType )
						{
						case Approve:
						case ApproveAndAdd:
							PresenceAuthorizationSopiClient.addAuthorizedUserRequest( username, password, 
									server, URI, userAgent2, ignoreSopiCertVerify );
							break;
						case Decline:
							PresenceAuthorizationSopiClient.addBannedUserRequest( username, password, 
									server, URI, userAgent2, ignoreSopiCertVerify );
							break;
						case ShowOffline:
							PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest( username, password, 
									server, URI, userAgent2, ignoreSopiCertVerify );
							break;
						default:
							Log.d( LOG_TAG, "Unknown response type!" );
							break;
						}
						
					} catch( GenbandException e ) {
						Log.d( LOG_TAG, "Error executing SOPI request: "  + e.getMessage() );
					}
				}
			};
			
			// The HTTP request runs on its own thread, and the request is removed right away
			// without waiting for the result.
			Thread t = new Thread( genbandResponse );
			t.start();
			
			removeRequestFromList( aRequest );
		}
	}
	
	@Override
	public void handleXmppResponse( BuddyRequest aRequest, EXmppResponseType aResponseType )
	{
		if( aRequest == null )
		{
			Log.e( LOG_TAG, "handleXmppResponse error, request is null!" );
			return;
		}
		
		// The acknowledgment is handed to the buddy controller, then the request leaves the list.
		IBuddyCtrlEvents buddyCtrlEvents = (IBuddyCtrlEvents)mCtrl.getBuddyCtrl().getEvents();
		buddyCtrlEvents.acknowledgeSubscriptionRequest( aRequest, aResponseType );

		removeRequestFromList( aRequest );
	}

	@Override
	public void acceptAllBuddyRequests()
	{
		// Iterates a copy, since the response handlers remove each request from mBuddyRequstsList
		// and iterating that ArrayList directly would throw ConcurrentModificationException.
		List<BuddyRequest> buddyRequestList = new ArrayList<BuddyRequest>();
		buddyRequestList.addAll( mBuddyRequstsList );		
		
		for( BuddyRequest request : buddyRequestList )
		{
			if( request.getType() == EBuddyRequestType.Genband )
			{
				handleGenbandResponse( request, EGenbandResponseType.Approve );
				// Add buddy to Address book
				IGenbandContactCtrlEvents addressBook = (IGenbandContactCtrlEvents)mCtrl.getGenbandContactCtrl().getEvents();
				// An approved Genband requester is added as a personal address-book buddy only
				// when no contact with that address exists for the account; the name falls back to
				// the URI when no display name is set.
				List<GenbandContactDataObject> presenceBuddy = addressBook.getContactByAddress( request.getUri(), request.getAccountNickname() );
				if( presenceBuddy == null || presenceBuddy.isEmpty() )
				{
					GenbandContactDataObject contact = new GenbandContactDataObject();
					contact.setAccountId( request.getAccountNickname() );
					contact.setPrimaryContact( request.getUri() );
					contact.setName( TextUtils.isEmpty( request.getDisplayName() ) ? request.getUri() : request.getDisplayName() );
					contact.setType( ContactType.ePab );
					contact.setBuddy( true );
					
					addressBook.addAddressBookEntry( contact );
				}
			}
			else if( request.getType() == EBuddyRequestType.Xmpp )
			{
				handleXmppResponse( request, EXmppResponseType.Accept );
			}
		}
	}

	@Override
	public void declineAllBuddyRequests()
	{
		List<BuddyRequest> buddyRequestList = new ArrayList<BuddyRequest>();
		buddyRequestList.addAll( mBuddyRequstsList );
		
		for( BuddyRequest request : buddyRequestList )
		{
			if( request.getType() == EBuddyRequestType.Genband )
			{
				// Genband requests are banned and XMPP requests blocked; requests of any other
				// type stay in the list.
				handleGenbandResponse( request, EGenbandResponseType.Decline );
			}
			else if( request.getType() == EBuddyRequestType.Xmpp )
			{
				handleXmppResponse( request, EXmppResponseType.Block );
			}
		}
	}

	@Override
	public ISimpleDataProvider<IBuddyRequest> getDataProvider()
	{
		return mDataProvider;
	}

	/* 
	 * IAccountsCtrlObserver implementation 
	 */
	@Override
	public void onAccountStatusChanged( Account aAccount )
	{	
		// TryingToRegister returns early, leaving presence and subscriptions untouched.
		if( aAccount.getAccountStatus() == EAccountStatus.TryingToRegister )
		{
			return;
		}
		
		// Registered sets up handlers and subscriptions, and the four failure or off states tear
		// them down; any other status skips both and only runs the presence logic below.
		if( aAccount.getAccountStatus() == EAccountStatus.Registered )
		{
			accountConnected( aAccount );
		}
		else if( aAccount.getAccountStatus() == EAccountStatus.Unregistered ||
				 aAccount.getAccountStatus() == EAccountStatus.Disabled ||
				 aAccount.getAccountStatus() == EAccountStatus.Deregistered ||
				 aAccount.getAccountStatus() == EAccountStatus.RegistrationFailed )
		{
			accountDisconnected( aAccount );
		}		
		
		// activeAccounts ends up true when no active IM account remains, and always when IMPS is
		// off; in that case presence is forced below.
		boolean activeAccounts = true;
		final Presence savedOnSettings = getPresenceFromSettings( mPresence.getStatus() );
		EPresenceStatus savedStatus = savedOnSettings.getStatus();
		
		if( mImpsEnabled )
		{
			activeAccounts = mAccountsCtrl.getActiveImAccounts().isEmpty();
		}
		
		if( activeAccounts )
		{
			boolean allAccDisabled = mAccountsCtrl.getAccounts( IAccountsFilter.ACTIVE ).isEmpty();
			EPresenceStatus status = EPresenceStatus.eOffline;
			
			// Example: IMPS on, one active account, saved status DND gives a forced DND; with all
			// accounts disabled the same case gives Offline.
			if( mImpsEnabled && !allAccDisabled && savedStatus == EPresenceStatus.eDoNotDisturb )
			{
				status = savedStatus;
			}
			
			// Only mForcedPresence changes here, so getPresence reports the forced status while
			// mPresence keeps the user's choice.
			mForcedPresence = new Presence(null, null);
			mForcedPresence.setStatus( status );
			mIsPresenceChanged = true;
			fireOnPresenceUpdate( mForcedPresence );
		}
		else if( aAccount.isRegistered() && !mFeaturePassivePresence )
		{	// force Presence to be ONLINE when some account is registered
						
			// A saved Offline is raised to Connected or Available so that a registered account
			// shows online; any other saved status is reapplied as is through updatePresence.
			if( savedStatus == EPresenceStatus.eOffline )
				savedOnSettings.setStatus( mSettingsCtrl.genbandEnabled()?
						EPresenceStatus.eConnected : EPresenceStatus.eAvailable );
			
			updatePresence( savedOnSettings, false );
		}
	}

	@Override
	public void onAccountsChanged( AccountsChangeInfo aInfo )
	{}

	@Override
	public void onPrimaryAccountChanged( Account aNewPrimaryAccount )
	{}

	@Override
	public void onAccountVMNumberChanged( VoiceMail aNewVMObj )
	{}

	/* 
	 * provisioning listener
	 */

	@Override
	public void onProvisioningLoginStateChanged( EProvisioningLoginState aProvLoginState )
	{
		if( aProvLoginState == EProvisioningLoginState.LoggedOut )
		{
			// On logout all buddy requests are dropped and observers get zero counts, then
			// presence is forced as in onAccountStatusChanged: DND survives only with IMPS on and
			// an active account, and anything else becomes Offline.
			clearBuddyRequestsList();
			
			EPresenceStatus savedStatus = getPresenceFromSettings( mPresence.getStatus() ).getStatus();
			EPresenceStatus status = EPresenceStatus.eOffline;
			boolean allAccDisabled = mAccountsCtrl.getAccounts( IAccountsFilter.ACTIVE ).isEmpty();
			
			if( mImpsEnabled && !allAccDisabled && savedStatus == EPresenceStatus.eDoNotDisturb )
			{
				status = savedStatus;
			}

			mForcedPresence = new Presence( null, null );
			mForcedPresence.setStatus( status );
			mIsPresenceChanged = true;
			fireOnPresenceUpdate( mForcedPresence );
		}
	}

	@Override
	public void onProvisioningError( ProvisioningError aProvisioningError )
	{}

	/*
	 * SipPresencePublicationHandler impl
	 */
	@Override
	public void onPublicationSuccess(
		SipPresencePublication publication,
		PresencePublicationSuccessEvent e )
	{
		Log.i( LOG_TAG, "PublishPresence: publication success = " + e );
	}
	
	@Override
	public void onPublicationFailure(
		SipPresencePublication publication,
		PresencePublicationFailureEvent e )
	{
		Log.i( LOG_TAG, "PublishPresence: publication failure = " + e.getReason() );
		// A failed publication is forgotten and ended; it is not recreated here, so that account
		// publishes nothing until accountConnected runs again.
		publications.remove( publication );
		publication.end();
	}

	@Override
	public void onPublicationRemove(
		SipPresencePublication publication,
		PresencePublicationRemoveEvent e )
	{
		Log.i( LOG_TAG, "PublishPresence: publication remove = " + e );
		publishFailRetry = 0;
	}

	/*
	 * SipPresenceSubscriptionHandler impl
	 */

	@Override
	public void onNewPresenceSubscriptionEvent( 
		SipPresenceSubscription s,
		NewPresenceSubscriptionEvent e )
	{

		Log.d( LOG_TAG, "onNewPresenceSubscriptionEvent t:" + e.getSubscriptionType() + " h:" + s.handle() );
		
		// Only incoming subscriptions (type 1300) are handled here; outgoing ones are created by
		// sipSubscribe.
		if( e.getSubscriptionType() == 1300 )
		{
			Account acc = mRegMgr.getAccount( s.getApi().getAccount() );
			PresenceSubInfo subInfo = new PresenceSubInfo( acc.getStr( EAccSetting.Nickname ), 
					e.getRemoteAddress(), 1300 );
			
			// Rejected with code 404 when the subscriber's host differs from the account's domain,
			// as isAddressInDomain compares them, or when IM presence is off for the account.
			if( !isAddressInDomain( subInfo.mRemoteAddress, acc.getStr( EAccSetting.Domain ) ) || !acc.getBool( EAccSetting.IsIMPresence ))
		
			{
				s.reject( 404 );
				return; 
			}
			else
			{
				subscriptions.put( s, subInfo );
				// Accepting with the last published status and note gives the subscriber the
				// current state; before any updatePresence these are eUnknown and an empty note.
				s.accept( TypeMapping.mapPresenceStatus( mLastStatus ), mLastCNote ); 
				Log.d( LOG_TAG, "Subscription accepted, subscribing to remoteAddress: " + subInfo.mRemoteAddress );
				
				// Subscribe back to get the remote party's presence
				sipSubscribe( acc.getStr( EAccSetting.Nickname), subInfo.mRemoteAddress);
			}
		}
	}

	/**
	 * Handles a subscription that ended, either from the SDK or from accountDisconnected with
	 * retry time 0. It must run while the subscription is still in the map, since an unknown one
	 * is ignored.
	 */
	private void handleSubscriptionEnded( SipPresenceSubscription aSub, int aRetryTime )
	{
		PresenceSubInfo subInfo = subscriptions.get( aSub );
		
		if( subInfo == null )
		{
			return;
		}
		
		Log.d( LOG_TAG, "handleSubscriptionEnded a:" + subInfo.mRemoteAddress + " t:" + subInfo.mType );
		
		// An incoming subscription that ended with no retry is dropped, and sipUnsubscribe then
		// ends the matching outgoing subscription to the same party on the same account.
		if( aRetryTime == 0 && subInfo.mType == 1300 )
		{
			subscriptions.remove( aSub );
			sipUnsubscribe( subInfo.mAccountId, subInfo.mRemoteAddress );
		}
		
		// For an outgoing subscription the contact is shown offline, but the entry stays in the
		// map here.
		if( subInfo.mType == 1310 )
		{
			Account accWrapper = mRegMgr.getAccount( aSub.getApi().getAccount() );
			fireOnRemotePartyPresenceStatusChanged( accWrapper.getStr( EAccSetting.Nickname ), subInfo.mRemoteAddress, 
						EPresenceStatus.eOffline, "" );
		}
	}
	
	@Override
	public void onPresenceSubscriptionEndedEvent( 
		SipPresenceSubscription s,
		PresenceSubscriptionEndedEvent e )
	{
		Log.i( LOG_TAG, "onPresenceSubscriptionEndedEvent end reason:" + e.getEndReason() + " h:" + s.handle() );
		handleSubscriptionEnded( s, e.getRetryTime() );
	}

	@Override
	public void onPresenceReadyToSendEvent( 
		SipPresenceSubscription s,
		PresenceReadyToSendEvent e )
	{
		
	}

	@Override
	public void onIncomingPresenceStatusEvent( 
		SipPresenceSubscription s,
		IncomingPresenceStatusEvent e )
	{
		Log.d( LOG_TAG, "onIncomingPresenceStatusEvent h:" + s.handle() + " s:" + e.getStatus() );
		PresenceSubInfo subInfo = subscriptions.get( s );
		if( subInfo == null )
		{
			Log.w( "Incoming presence status for unrecognized subscription " + s.handle() );
			return;
		}
		// The SDK's canned status gives the first value; the note comes from the status update's
		// nano part when present.
		EPresenceStatus uiStatus = TypeMapping.mapCannedStatus( e.getStatus() );
		String statusText = "";
		
		if( e.getStatusUpdate() != null && e.getStatusUpdate().getNano() != null )
		{
			statusText = e.getStatusUpdate().getNano().note;
		}
		
		// Statuses the mapping cannot name are read again from the raw presence XML, using its
		// rpid:other and basic elements.
		if( uiStatus == EPresenceStatus.eOther ||
			uiStatus == EPresenceStatus.eUnknown )
		{
			Pair<EPresenceStatus, String> otherStatus = mapOtherPresenceFromXml( e.getXml() );
			uiStatus = otherStatus.first;
			statusText = otherStatus.second;
		}
		
		// Example: last received Available, new event maps to eUnknown, so the event is dropped,
		// observers keep Available and mLastSipPresenceRecvd is not changed.
		if( uiStatus == EPresenceStatus.eUnknown && 
			( ( mLastSipPresenceRecvd == EPresenceStatus.eOnThePhone || 
				mLastSipPresenceRecvd == EPresenceStatus.eAvailable || 
				mLastSipPresenceRecvd == EPresenceStatus.eConnected ) ) ) 
		{
			return;
		}
		
		mLastSipPresenceRecvd = uiStatus;
		
		Account accWrapper = mRegMgr.getAccount( s.getApi().getAccount() );
		String aAccNick = accWrapper.getStr( EAccSetting.Nickname );
		String remoteAddr = ImpsUtils.unSipAddress( subInfo.mRemoteAddress );
		
		// In passive presence mode, a notification about the account's own address becomes the
		// user's presence, both real and forced.
		if( mFeaturePassivePresence && 
				TextUtils.equals( ImpsUtils.getAddressWithDomain( accWrapper ), remoteAddr ) )
		{
			Log.d( LOG_TAG, "onIncomingPresenceStatusEvent - incoming self presence, a:" + remoteAddr + 
					" acc:" + aAccNick );
			/* A note that only repeats the status name is not shown as status message */
			if( statusText != null && 
				TextUtils.equals( uiStatus.getString().toLowerCase(), statusText.toLowerCase() ) )
			{
				statusText = "";
			}
			
			Presence presence = new Presence( null, null );
			presence.setStatus( uiStatus );
			presence.setPresenceNote( statusText );
			mPresence = presence;
			mForcedPresence = mPresence;
			
			fireOnPresenceUpdate( presence );
			mIsPresenceChanged = true;
		}
		
		Log.d( LOG_TAG, "incoming presence a:" + remoteAddr + " s:" + uiStatus.getString() +
							" n:" + statusText + " acc:" + aAccNick );
		
		// Observers always get the remote status as well, self presence included.
		fireOnRemotePartyPresenceStatusChanged( aAccNick, remoteAddr, uiStatus, statusText );
	}
	
	@Override
	public void onPresenceSubscriptionStateChangedEvent( 
		SipPresenceSubscription s,
		PresenceSubscriptionStateChangedEvent e )
	{
		Log.i( LOG_TAG, "onPresenceSubscriptionStateChangedEvent = " + e.getSubscriptionState() );
		if( subscriptions.containsKey(s) )
		{
			Account accWrapper = mRegMgr.getAccount( s.getApi().getAccount() );
			String aAccNick = accWrapper.getStr( EAccSetting.Nickname );
			EPresenceStatus uiStatus = null;
			PresenceSubInfo subInfo = subscriptions.get( s );
			
			// State 1410 shows the contact as pending authorization and 1400 or 1430 as unknown;
			// any other state sends no event.
			switch( e.getSubscriptionState() )
			{
			case 1410:
				uiStatus = EPresenceStatus.ePendingAuthorization;
				break;
			case 1400:
			case 1430:
				uiStatus = EPresenceStatus.eUnknown;
				break;
			default:
				break;
			}
			
			if( uiStatus != null )
			{
				fireOnRemotePartyPresenceStatusChanged( aAccNick, subInfo.mRemoteAddress, uiStatus, "" );
			}
		}
	}

	/*
	 * XmppRosterHandler impl
	 */
	@Override
	public void onXmppRosterPresenceEvent(
		final XmppRoster xmppRoster,
		final XmppRosterPresenceEvent evt )
	{
		// Work is posted to mHandler, so roster handling and notification run on the controller's
		// looper thread instead of the thread that delivered the callback; nothing happens if the
		// registration manager was never set.
		if( mRegMgr != null )
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					String accId = null;
					String cNote = "";
					
					// Only roster events for an account that AccountsCtrl still reports as
					// registered are processed.
					Account accWrapper = getRegisteredXmppAcc( xmppRoster.getApi().getAccount() );
					if( accWrapper == null )
					{
						Log.d( LOG_TAG, "onXmppRosterPresenceEvent - acc null or not registered, skip operation" );
						return;
					}
					
					accId = accWrapper.getStr( EAccSetting.Nickname );
					RosterItem rosterItem = evt.getRosterItem();
					String remoteAddr = ImpsUtils.getRemoteAddress( rosterItem.getAddress() );
					EPresenceStatus uiStatus = EPresenceStatus.eOffline;
					StringBuilder logBuilder = null;
					
					// A composite canned presence, when present, is used as is; otherwise the
					// status is built from the contact's resources.
					if( evt.getCompositeCannedPresence() != null )
					{
						XmppCannedPresence xmppCannedPresence = evt.getCompositeCannedPresence();
						uiStatus = ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus( xmppCannedPresence.getStatus() );
						cNote = xmppCannedPresence.getNote();
								
						Log.d( LOG_TAG, "onXmppRosterPresenceEvent - acc:" + accId + " jid:" + remoteAddr + " " +
								xmppCannedPresence.getStatus() + " " + uiStatus + " " + cNote );
					}
					else
					{
						int presenceType = -1;
						int userActivityGeneralType = -1;
						int userActivitySpecificType = -1;
						
						String xmppCpresStr = cNote;
						ResourceItem resourceItem;
						
						logBuilder = new StringBuilder( "jid: " + remoteAddr + 
								", res: " + evt.getResource() + 
								", resCount:" + rosterItem.getResourceCount() );
						
						if( rosterItem.getResourceCount() > 0 )
						{
							// Keep the resource with the highest aggregation priority
							for( Iterator<ResourceItem> i = rosterItem.getResourceList().iterator(); i.hasNext(); )
							{
								resourceItem = i.next();
								cNote = resourceItem.getPresenceStatusText();
								presenceType = resourceItem.getPresenceType();
								userActivityGeneralType = resourceItem.getUserActivityGeneralType();
								userActivitySpecificType = resourceItem.getUserActivitySpecificType();
								EPresenceStatus currentStatus = ImpsUtils.getXmppUIPresenceStatusFromJni( 
										presenceType, 
										userActivityGeneralType, 
										userActivitySpecificType );
								
								logBuilder.append( "[res: " + resourceItem.getResource() + " - " +
										currentStatus.getString() + " (pt:" + presenceType + 
										", ga:" + userActivityGeneralType + 
										", sa: " + userActivitySpecificType + ")] " );
								// Only strictly higher priority wins, so among equal resources the
								// first keeps its status and note; the running status starts at
								// Offline, so a resource counts only when it ranks above Offline.
								if( ImpsUtils.getAggregationPriority( currentStatus ) > 
									ImpsUtils.getAggregationPriority( uiStatus ) )
								{
									uiStatus = currentStatus;
									xmppCpresStr = cNote;
								}
							}
						}
						Log.d( LOG_TAG, "onXmppRosterPresenceEvent " + 
								( logBuilder != null ? logBuilder.toString() : "" ) );
						// Example: resources A Away and B Available; if Available has the higher
						// aggregation priority the result is Available with B's note. With no
						// resources the status stays Offline and the note empty.
						cNote = xmppCpresStr;
					}
					// Remote 'appear offline' is shown as offline
					if( uiStatus == EPresenceStatus.eAppearOffline )
						uiStatus = EPresenceStatus.eOffline;
					fireOnRemotePartyPresenceStatusChanged( accId, remoteAddr, uiStatus, cNote );
				}
		} );
	}
	
	@Override
	public void onXmppRosterSubscriptionRequestEvent(
		final XmppRoster xmppRoster,
		final XmppRosterSubscriptionRequestEvent evt )
	{
		Log.d( LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + evt.getAddress() );
	}
	
	@Override
	public void onXmppRosterUnsubscriptionRequestEvent(
		XmppRoster xmppRoster,
		XmppRosterUnsubscriptionRequestEvent evt )
	{
		Log.d( LOG_TAG, "onXmppRosterUnsubscriptionRequestEvent" );
	}

	@Override
	public void onXmppRosterUpdateEvent( XmppRoster r, XmppRosterUpdateEvent e )
	{
		;
	}

	@Override
	public void onXmppRosterUpdateFailedEvent( 
		XmppRoster r,
		XmppRosterUpdateFailedEvent e )
	{
		;
	}

	@Override
	public void onXmppRosterErrorEvent( XmppRoster r, XmppRosterErrorEvent e )
	{
		Log.d( LOG_TAG, "onXmppRosterErrorEvent" );		
	}

	@Override
	public void onSettingsChanged( Set<ESetting> aChangedSettings )
	{
		if( aChangedSettings.contains( ESetting.ImPresence ) )
		{
			mImpsEnabled = mSettingsCtrl.checkAppFeature( ESetting.FeatureImps ) && 
					mSettingsCtrl.getBool( ESetting.ImPresence );
			
			// Turning IMPS on while presence is Offline reloads the saved presence with the usual
			// default; the forced presence is left as it is.
			if( mImpsEnabled && mPresence != null && 
					mPresence.getStatus() == Presence.EPresenceStatus.eOffline )
				mPresence = getPresenceFromSettings( 
						mSettingsCtrl.genbandEnabled()? EPresenceStatus.eConnected 
														: EPresenceStatus.eAvailable );
		}
	}

	private void accountConnected( Account aAcc )
	{
		String nickname = aAcc.getStr( EAccSetting.Nickname );
		Log.i( LOG_TAG, "accountConnected " + nickname );
		
		// A disabled account is only logged and gets no setup.
		if( !aAcc.isEnabled() )
		{
			Log.e( LOG_TAG, "accountConnected - Unexpected case, account is disabled " + nickname );
			return;
		}
		
		if( aAcc.getType() == EAccountType.Sip )
		{
			// For SIP, nothing is set up unless IMPS is enabled for this account.
			boolean enableIMS = ImpsUtils.isImpsEnabled( aAcc );
			
			Log.d( LOG_TAG, "accountConnected - IMPS: " + enableIMS + " SMS: "
					+ aAcc.getBool( EAccSetting.IsSMS ) );
			
			if( enableIMS )
			{
				SipAccount acc = mRegMgr.getSipAccount( aAcc );
				
				Log.d( LOG_TAG, "IMPS is enabled for account: " + nickname );

				// Start listening for incoming MESSAGE/PRESENCE events
				if( aAcc.getBool( EAccSetting.IsPresenceAgent ) )
				{
					Log.i( LOG_TAG, "PublishPresence:  Attempt to create publication" );
					// Presence agent accounts get one publication with the account's publish
					// refresh, and this controller as publication handler; it is tracked by
					// nickname so updateSipPresence and removePublication find it.
					int pubRefresh  =  aAcc.getInt( EAccSetting.PublishRefresh );
					SipPresencePublication pub = 
							SipPresenceApi.get( acc ).createPublication( pubRefresh );
					SipPresenceApi.get( acc ).addPublicationHandler( this );
					
					Log.i(LOG_TAG, "PublishPresence: create publication finished" );
					publications.put( pub, nickname );
				}
				
				SipPresenceApi.get( acc ).addSubscriptionHandler( this );

				// The per-nickname flag stops a second round of buddy subscriptions on repeated
				// Registered events; it is set right away, though the subscriptions themselves
				// start 100 ms later.
				if( getAccountBuddySubscribed( nickname ) )
				{
					Log.d( LOG_TAG, "accountConnected - buddies already subscribed." );
				}
				else
				{
					subscribeSipBuddies( aAcc );
								
					// This self subscription uses user name at domain; subscribeSipBuddies
					// subscribes to self again, and sipSubscribe's duplicate check skips that call
					// when both addresses are equal.
					if( mFeaturePassivePresence )
					{
						String domain = aAcc.getStr( EAccSetting.Domain );
						String userName = aAcc.getStr( EAccSetting.UserName );
						String addressWithDomain = userName + "@" + domain;

						Log.d( LOG_TAG, "accountConnected - Subscribing to self" + addressWithDomain + " on account " + nickname );
						sipSubscribe( nickname, addressWithDomain );
					}
					setAccountBuddySubscribed( nickname , true );
				}
			}
		}
		else
		{
			if( aAcc.getType() == EAccountType.Xmpp )
			{
				XmppAccount acc = mRegMgr.getXmppAccount( aAcc );
				if( acc != null )
				{
					XmppApiRoster rosterApi = XmppApiRoster.get(acc);
					// Checking the handler list first keeps this controller from being added twice
					// and getting each roster event twice.
					if( !rosterApi.getHandlers().contains( this ) )
						rosterApi.addHandler( this );
				}
			}
		}
	}
	
	private void accountDisconnected( Account wrapper )
	{
		if( wrapper == null )
		{
			return;
		}
		String nickname = wrapper.getStr( EAccSetting.Nickname );
		
		// Pending buddy requests of the account are removed first, for every account type.
		removeRequestsForDisconectedAccount( nickname );
		
		if( wrapper.getType() == EAccountType.Sip )
		{
			Log.i( LOG_TAG, "accountDisConnected. Reset buddy subscribe flag for account: " + nickname );
			
			SipAccount acc = mRegMgr.getSipAccount( wrapper );
			
			// Without a SIP account or presence API the whole SIP cleanup is skipped, including
			// the subscribed flag.
			if( acc == null || SipPresenceApi.get( acc ) == null )
			{
				return;
			}
			if( wrapper.getBool( EAccSetting.IsPresenceAgent ) )
			{
				Log.i( LOG_TAG, "accountDisConnected - remove publication" );
				removePublication( wrapper.getStr( EAccSetting.Nickname ) );
				SipPresenceApi.get( acc ).removePublicationHandler( this );
			}
			SipPresenceApi.get( acc ).removeSubscriptionHandler( this );

			
			if( getAccountBuddySubscribed( nickname ) )
			{
				// The key set is copied, then every subscription belonging to this account's
				// presence API is ended.
				ArrayList<SipPresenceSubscription> subsToRemove = 
						new ArrayList<SipPresenceSubscription>( subscriptions.keySet() );
				
				for( SipPresenceSubscription sub : subsToRemove )
				{
					if( sub.getApi() == SipPresenceApi.get( acc ) )
					{
						sub.end();
						// handleSubscriptionEnded runs before the entry is removed, so it still
						// finds the info and shows outgoing contacts offline; removing first would
						// skip that notification.
						handleSubscriptionEnded( sub, 0 );
						subscriptions.remove( sub );
					}
				}
				
				// Clearing the flag lets the next Registered event subscribe the buddies again.
				setAccountBuddySubscribed( nickname, false );
			}
		}
		else if( wrapper.getType() == EAccountType.Xmpp )
		{
			XmppAccount acc = mRegMgr.getXmppAccount( wrapper );
			if( acc != null )
			{
				XmppApiRoster rosterApi = XmppApiRoster.get( acc );
				if( rosterApi != null && rosterApi.getHandlers().contains( this ) )
					rosterApi.removeHandler( this );
			}
		}
	}
	
	private void subscribeSipBuddies( final Account account )
	{
		// Runs on mHandler after 100 ms; subscribes to every address ContactsDB returns for the
		// account's nickname and domain, then to self in passive mode.
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run(){
				String accId = account.getStr( EAccSetting.Nickname );
				
				Log.d( LOG_TAG, "subscribeSipBuddies - connecting on all buddies, acc " + accId );

				for( String addr : ContactsDB.get().getExtensions( accId, 
							account.getStr( EAccSetting.Domain ) ) )
				{
					Log.d( LOG_TAG, "subscribeSipBuddies - subscribing to " + addr + " on account " + accId );
					sipSubscribe( accId, addr );
				}
				
				if( mFeaturePassivePresence )
				{
					String addressWithDomain = ImpsUtils.getAddressWithDomain( account );
					Log.d( LOG_TAG, "subscribeSipBuddies - subscribing to self " + addressWithDomain + " on account " + accId );
					sipSubscribe( accId, addressWithDomain );
				}
				setAccountBuddySubscribed( accId, true );
			}
		}, 100);
	}
	
	/**
	 * Linear search over subscriptions: a null api matches any API and type -1 matches any type,
	 * while the address and account id must be equal. Returns the first match in map iteration
	 * order, or null.
	 */
	private SipPresenceSubscription findSub( SipPresenceApi api, String accountId, 
			String remoteAddress, int type )
	{
		for( Map.Entry<SipPresenceSubscription, PresenceSubInfo> entry : subscriptions.entrySet() )
		{
			if( ( ( api == null || api.equals( entry.getKey().getApi() ) ) && ( type == -1 || 
			 		entry.getValue().mType == type) && remoteAddress.equals( entry.getValue().mRemoteAddress ) ) && 
			 		entry.getValue().mAccountId.equals(accountId ) )
			{
				return entry.getKey();
			}
		}
		return null;
	}
	
	private void removePublication( String accountId )
	{
		// Ending and removing entries while iterating works, since ConcurrentHashMap iterators do
		// not throw on concurrent change; every publication of the account is ended. Matching here
		// is case-sensitive, unlike findPublicationsForAcountId.
		for( Map.Entry<SipPresencePublication, String> entry : publications.entrySet() )
		{
			if( accountId.equals( entry.getValue() ) )
			{
				SipPresencePublication pub = entry.getKey();
				pub.end();
				publications.remove( pub );
			}
		}
	}
	
	private ArrayList<SipPresencePublication> findPublicationsForAcountId( String accId )
	{
		ArrayList<SipPresencePublication> resList = new ArrayList<SipPresencePublication>();
		for( Map.Entry<SipPresencePublication, String> entry : publications.entrySet() )
		{
			// Nicknames are compared ignoring case.
			if( accId.equalsIgnoreCase( entry.getValue() ) )
				resList.add( entry.getKey() );
		}
		return resList;
	}
	
	private boolean isPublicationExist()
	{
		return !publications.isEmpty();
	}
	
	private boolean updateSipPresence( Account aActiveImAccount, 
				Presence aPresence, boolean aPublishProvisioning )
	{
		// Both Telefonica Genband modes overwrite the note on the caller's Presence object with
		// the fixed DND text, so the presence that updatePresence stores and fires carries it too.
		boolean isAccGenbandTelefonica = aActiveImAccount.getInt( EAccSetting.GenbandPresenceMode ) == 
									Presence.GENBAND_PRESENCE_MODE_TELEFONICA ||
									aActiveImAccount.getInt( EAccSetting.GenbandPresenceMode ) == 
									Presence.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE;
		
		if( isAccGenbandTelefonica )
		{
			aPresence.setPresenceNote( Presence.TELEFONICA_DND_TEXT );
		}
		
		// The status and note kept here are what new incoming subscribers are accepted with.
		mLastStatus = aPresence.getStatus();
		int status = TypeMapping.mapPresenceStatus( mLastStatus );
		mLastCNote = aPresence.getRealPresenceNote();
		boolean disableMyStatusNote = ( (ISettingsCtrlActions)mCtrl.getSettingsCtrl().getEvents() )
				.getBool( ESetting.FeatureDisableMyStatusNote );
		
		// The note is cleared when status notes are disabled app-wide or the status is appear
		// offline.
		if( disableMyStatusNote || mLastStatus == EPresenceStatus.eAppearOffline )
		{
			mLastCNote = "";
		}

		if( isPublicationExist() )
		{
			Log.i( LOG_TAG, "PublishPresence publish status = " + status );
			for( SipPresencePublication pub : 
				findPublicationsForAcountId( aActiveImAccount.getStr( EAccSetting.Nickname ) ) )
			{
				if( pub != null )
				{
					pub.publish( status, mLastCNote );
				}
			}
		}
		
		// Notify incoming subscribers from the account's domain
		for( Map.Entry<SipPresenceSubscription, PresenceSubInfo> entry : subscriptions.entrySet() )
		{
			if( entry.getValue().mType == 1300 && 
					isAddressInDomain( entry.getValue().mRemoteAddress, aActiveImAccount.getStr( EAccSetting.Domain ) ) )
			{
				entry.getKey().notify( status, mLastCNote );
			}
		}
		// Always reports an update, so any active SIP account makes updatePresence store and fire
		// the status.
		return true;
	}
	
	private boolean updateXmppPresence( Account aActiveImAccount, 
			Presence aPresence, boolean aPublishProvisioning )
	{
		String accName = aActiveImAccount.getStr( EAccSetting.Nickname );
		Log.i( LOG_TAG, "updateXmppPresence " + accName + " " + aPresence.getStatus() + "  " + aPresence.getPresenceNote() + " " + aPublishProvisioning + " " + RegistrationManager.isXmppAvailable() );
		if( !RegistrationManager.isXmppAvailable() )
			return false;
		String cNote = aPresence.getPresenceNote();
		boolean disableMyStatusNote = ( (ISettingsCtrlActions)mCtrl.getSettingsCtrl().getEvents() )
				.getBool( ESetting.FeatureDisableMyStatusNote );
		
		// Status 'appear offline' must have empty note
		if( aPresence.getStatus() == EPresenceStatus.eAppearOffline )
			cNote = "";
		
		// A null note also becomes empty, so publishCannedPresence always gets a non-null note.
		if( disableMyStatusNote || cNote == null )
		{
			cNote = "";
		}
		
		// The SDK account is found by nickname; without it the method reports no update.
		XmppAccount acc = mRegMgr.getXmppAccount( accName );
		if( acc != null )
		{
			int xmppPreseSDKStatus = ImpsUtils.getXmppSDKCannedPresenceFromUiPresence( aPresence.getStatus() );
			Log.i( LOG_TAG, "updateXmppPresence " + xmppPreseSDKStatus + " " + cNote );
			acc.publishCannedPresence( xmppPreseSDKStatus, cNote );
		}
		else
		{
			Log.i( LOG_TAG, "updateXmppPresence no account" );
			return false;
		}
		
		return true;
	}

	private EPresenceStatus getPresenceStatus( String stats )
	{
		EPresenceStatus ret = EPresenceStatus.eUnknown;
		
		try
		{
			// Matches the saved number against the enum ordinals; a number with no matching
			// ordinal falls through to eUnknown, and a non-number throws NumberFormatException,
			// which is logged and also yields eUnknown.
			int statsInt = Integer.parseInt( stats );
			
			for( EPresenceStatus s : EPresenceStatus.values() )
			{
				if( s.ordinal() == statsInt )
					return s;
			}
			
		} catch( Exception e )
		
		{
			Log.e( LOG_TAG, "getPresenceStatus from " + stats + " - error: " + e.getLocalizedMessage() );
		}
		
		return ret;
	}
	
	private Presence getPresenceCopy( Presence aPresence )
	{
		if( aPresence != null )
		{
			// Copies address, image, nickname, real note, status and subscription flag into a new
			// object, so callers cannot change mPresence through the result.
			Presence copyPresence = new Presence( aPresence.getAddress(), 
					mAccountsCtrl.getAccount( aPresence.getAccountId() ) );
			
			copyPresence.setImage( aPresence.getImage() );
			copyPresence.setNickname( aPresence.getNickname() );
			copyPresence.setPresenceNote( aPresence.getRealPresenceNote() );
			copyPresence.setStatus( aPresence.getStatus() );
			copyPresence.setSubscription( aPresence.isSubscribed() );
			
			return copyPresence;
		}
		
		return null;
	}
	
	private void clearBuddyRequestsList()
	{
		Log.d( LOG_TAG, "Deleting buddy requests list!" );
		mBuddyRequstsList.clear();
		fireOnBuddyRequestNumberChanged( 0, 0 );
	}
	
	private void removeRequestsForDisconectedAccount( String aAccountNick )
	{
		boolean notify = false;
		// Uses the iterator's remove to delete while walking the list, and fires the counts once,
		// only if something was removed.
		Iterator<BuddyRequest> i = mBuddyRequstsList.iterator();
		while( i.hasNext() )
		{
			if( i.next().getAccountNickname().equals( aAccountNick ) )
			{
				notify = true;
				i.remove();
			}
		}
		
		if( notify )
			fireOnBuddyRequestNumberChanged( getNewRequestsCount(), getBuddyRequestsCount() );
	}
	
	private boolean isRequestInList( BuddyRequest aRequest )
	{
		for( BuddyRequest request : mBuddyRequstsList )
		{
			if( request.equals( aRequest ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean getAccountBuddySubscribed( String accId )
	{
		Boolean res = mAccBuddySubscribed.get( accId );
		return res != null && res;
	}
	
	private void setAccountBuddySubscribed( String accId, boolean subscr )
	{	
		mAccBuddySubscribed.put( accId, subscr );
	}
	
	private Account getRegisteredXmppAcc( XmppAccount xAcc )
	{
		Account ret = null;
		if( mRegMgr != null && xAcc != null )
		{
			// The SDK account is mapped to a settings account, then fetched again by nickname from
			// AccountsCtrl, and that controller's account is what the registration check uses;
			// null when any step fails or the account is not registered.
			Account anXSettingsAcc = mRegMgr.getAccount( xAcc );
			if( anXSettingsAcc != null )
			{
				anXSettingsAcc = mAccountsCtrl.getAccount( anXSettingsAcc.getStr( EAccSetting.Nickname ) );
				if( anXSettingsAcc != null && anXSettingsAcc.isRegistered() )
					ret = anXSettingsAcc;
			}
		}
		return ret;
	}
	
	/*
	 * 
	 * Notification for observers
	 * 
	 */
	
	private void fireOnRemotePartyPresenceStatusChanged( final String accID,
								final String remoteAddr, 
								final EPresenceStatus presenceStatus,
								final String statusMsg )
	{
		// Observers are notified on the main thread: directly when already there, otherwise
		// through Threading.executeOnMainThread.
		if( Threading.isOnMainThread() )
		{
			notifyObserver( new INotificationAction<IPresenceCtrlObserver>() {
				@Override
				public void execute( IPresenceCtrlObserver aObserver )
				{
					aObserver.onRemoteEndPresenceChanged( accID, remoteAddr, presenceStatus, statusMsg );
				}
			} );			
		} else 
		{
			Threading.executeOnMainThread( new Runnable() {
				@Override
				public void run()
				{
					notifyObserver( new INotificationAction<IPresenceCtrlObserver>() {
						@Override
						public void execute( IPresenceCtrlObserver aObserver )
						{
							aObserver.onRemoteEndPresenceChanged( accID, remoteAddr, presenceStatus, statusMsg );
						}
					} );
				}
			} );
		}
	}
	
	private void fireOnPresenceUpdate( final Presence aForcedPresence )
	{
		// Unlike the remote status and count notifications, this one runs on the calling thread
		// with no hop to the main thread.
		notifyObserver( new INotificationAction<IPresenceCtrlObserver>() {
			@Override
			public void execute( IPresenceCtrlObserver aObserver )
			{
				aObserver.onPresenceUpdate( aForcedPresence );
			}
		} );
	}
	
	private void fireOnSubscriptionRequest()
	{
		notifyObserver( new INotificationAction<IPresenceCtrlObserver>() {
			@Override
			public void execute( IPresenceCtrlObserver aObserver )
			{
				aObserver.onSubscriptionRequest();
			}
		} );
	}
	
	private void fireOnBuddyRequestNumberChanged( final int aNewRequestsCount , final int aAllRequestsCount )
	{
		// Uses the same main-thread dispatch as fireOnRemotePartyPresenceStatusChanged.
		if( Threading.isOnMainThread() )
		{
			buddyReqNoChangedNotifyObservers( aNewRequestsCount, aAllRequestsCount );
		} else 
		{
			Threading.executeOnMainThread( new Runnable() {
				@Override
				public void run()
				{
					buddyReqNoChangedNotifyObservers( aNewRequestsCount, aAllRequestsCount );
				}
			} );
		}
	}
	
	private void buddyReqNoChangedNotifyObservers( final int aNewRequestsCount , final int aAllRequestsCount )
	{
		notifyObserver( new INotificationAction<IPresenceCtrlObserver>() {
			@Override
			public void execute( IPresenceCtrlObserver aObserver )
			{
				aObserver.onBuddyRequestNumberChanged( aNewRequestsCount , aAllRequestsCount );
			}
		} );
	}
	
	/*
	 * 
	 * Helpers
	 * 
	 */
	private Pair<EPresenceStatus, String> mapOtherPresenceFromXml( String aXml )
	{
		// The rpid:other text decides the status: a match with the localized be-right-back string,
		// ignoring case, gives BeRightBack with no note.
		String other = findTagValueInXml( aXml, "rpid:other" );
		
		if( TextUtils.isEmpty( other ) )
		{
			return new Pair<EPresenceStatus, String>( EPresenceStatus.eUnknown, "" );
		}
		
		if( other.equalsIgnoreCase( Utils.getResourceString("pr_status_be_right_back" ) ) ) 
		{
			return new Pair<EPresenceStatus, String>( EPresenceStatus.eBeRightBack, "" );
		}
		else if( mSettingsCtrl.genbandEnabled() )
		{	
			// With Genband, the basic element picks the status and the rpid:other text becomes the
			// note. Example: other "In a meeting" with basic "closed" gives DoNotDisturb with note
			// "In a meeting".
			String basic = findTagValueInXml( aXml, "basic" );
			
			if( basic.equalsIgnoreCase( "open" ) )
			{
				return new Pair<EPresenceStatus, String>( EPresenceStatus.eAway, other );
			}
			else if( basic.equalsIgnoreCase( "closed" ) )
			{
				return new Pair<EPresenceStatus, String>( EPresenceStatus.eDoNotDisturb, other );
			}
		}
		
		// Any other basic value, or Genband off, yields unknown with no note.
		return new Pair<EPresenceStatus, String>( EPresenceStatus.eUnknown, "" );
	}

	private static boolean isAddressInDomain( String aAddress, String aDomain )
	{
		if( aAddress == null || aDomain == null )
		{
			return false;
		}
		// The last '@' splits user from host, so an address without one never matches.
		int at = aAddress.lastIndexOf( '@' );
		if( at == -1 )
		{
			return false;
		}
		return getHostPart( aAddress.substring( at + 1 ) ).equalsIgnoreCase( getHostPart( aDomain ) );
	}

	private static String getHostPart( String aValue )
	{
		// Cuts at the earliest of ':', ';', '>', '?' or '/' and trims; a value with none of them
		// is only trimmed.
		int end = aValue.length();
		for( char c : new char[] { ':', ';', '>', '?', '/' } )
		{
			int idx = aValue.indexOf( c );
			if( idx != -1 && idx < end )
			{
				end = idx;
			}
		}
		return aValue.substring( 0, end ).trim();
	}

	private String findTagValueInXml( String aXml, String aTag )
	{
		String value = null;
		// Plain text search for the exact opening tag, so a tag with attributes or another
		// namespace prefix is not found; only the first occurrence is read.
		String start = "<" + aTag + ">";
		String end   = "</" + aTag + ">";
		
		int from = aXml.indexOf( start );
		if( from != -1 )
		{
			int to = aXml.indexOf( end, from + start.length() );
			if( to != -1 )
			{
				value = aXml.substring( from + start.length(), to );
			}
		}
		
		// A missing tag gives an empty string, never null.
		return value != null? value : "";
	}
	
	/*
	 * 
	 * Classes
	 * 
	 */
	
	private class PresenceSubInfo
	{
		/**
		 * Unchanging record of a tracked subscription: mAccountId holds the account id or nickname
		 * and mRemoteAddress the address as given when the entry was made.
		 */
		public final String mAccountId;
		public final String mRemoteAddress;
		/** Subscription type: 1300 incoming, 1310 outgoing */
		public final int mType;
		
		public PresenceSubInfo( String aAccountId, String aRemoteAddress, int aType )
		{
			mAccountId = aAccountId;
			mRemoteAddress = aRemoteAddress;
			mType = aType;
		}
	}
	
	/**
	 * Exposes mBuddyRequstsList by position directly, without the IMPS check that
	 * getBuddyRequestsCount applies; clean does nothing.
	 */
	private class BuddyRequestsDataProvider implements ISimpleDataProvider<IBuddyRequest>
	{
		
		@Override
		public int getItemsCount()
		{
			return mBuddyRequstsList.size();
		}

		@Override
		public IBuddyRequest getItemAt( int aPosition )
		{
			return mBuddyRequstsList.get( aPosition );
		}

		@Override
		public void clean()
		{
			;
		}
	}
}
