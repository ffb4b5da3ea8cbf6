/*
 * Static helpers for instant messaging and presence: normalising addresses, building lookup keys
 * for sessions and buddies, generating message and broadcast ids, classifying SIP response codes,
 * and converting between UI presence statuses and the SDK's integer presence codes. Process-wide
 * ConcurrentHashMap caches are shared by every caller: group-chat servers per domain, room
 * participant JIDs, remote-sync flags per account nickname and XMPP rosters. Each cache must be
 * filled before it is read: onLearnGroupChatSupport before getGroupChatServer, cacheParticipant
 * before getJidForRoomFromCache, setRemoteSyncForAcc before remoteSyncEnabledForAcc and
 * createXmppRoster before getXmppRoster. Until then, lookups return null, false or the input
 * unchanged.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ImpsUtils {
	private static final String LOG_TAG = ImpsUtils.class.getSimpleName();
	/**
	 * When false, getGroupChatServer returns null without consulting the cache.
	 */
	private static boolean GROUP_CHAT_SUPPORTED = true;

	/**
	 * Maps a domain, with any port removed, to its group-chat server; filled by
	 * onLearnGroupChatSupport.
	 */
	private static ConcurrentHashMap<String, String> mGroupChatSupports = new ConcurrentHashMap<String, String>();

	/**
	 * Maps "room/nickname" to the participant JID; filled by cacheParticipant.
	 */
	private static ConcurrentHashMap<String, String> mResourceNameMap = new ConcurrentHashMap<String, String>();

	/**
	 * Maps an account's Nickname setting to its RemoteSyncEnabled flag; ConcurrentHashMap rejects
	 * null keys, so a null nickname makes put and get throw NullPointerException.
	 */
	private static ConcurrentHashMap<String, Boolean> mRemoteSyncAccMap = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Holds one XmppRoster per remote sync name until removeXmppRoster drops it.
	 */
	private static ConcurrentHashMap<String, XmppRoster> mXmppAccRoster = new ConcurrentHashMap<String, XmppRoster>();
	/**
	 * Source of the fallback names in getBroadcastUniqueId.
	 */
	private static Random sRand = new Random();

	/**
	 * Null until the first isGenbandEnabled call, which caches the setting, so later changes to
	 * that setting are not picked up.
	 */
	private static Boolean mGenbandEnabled;
	
				//****************//
	 			//   Utils        //
				//****************//
				
	public static String removeDomainFromAddress(String address) {
		// Everything from the first '@' on is cut, so "alice@host" becomes "alice"; null and empty
		// input come back unchanged.
		if (!TextUtils.isEmpty(address) && address.contains("@")) {
			address = address.substring(0, address.indexOf("@"));
		} 
		return address;
	}
	
	//Returns user@domain, e.g. 1234%provider@203.0.113.11
	public static String getAddressWithDomain(String userName, String provider) {
		// The user part is stripped of any domain first, so "bob@old" with provider "new" gives
		// "bob@new".
		return String.format("%s@%s", removeDomainFromAddress(userName), provider);
	}	

	//Returns user@domain, e.g. 1234%provider@203.0.113.11
	public static String getAddressWithDomain(Account acc) {
		// Unlike the overload above, the UserName setting is used as stored, without removing any
		// domain it may already carry.
		return String.format("%s@%s", acc.getStr(EAccSetting.UserName), acc.getStr(EAccSetting.Domain));
	}	

	public static String removePortFromDomain(String domain){
		// Cuts at the first ':', so "host:5060" becomes "host"; a null domain throws
		// NullPointerException.
		if (domain.contains(":")){
			domain = domain.substring(0, domain.indexOf(":"));
		}
		return domain;
	}
	
	// with chat room    -> ownContact|chatRoom
	// without chat room -> ownContact|remoteAddr|threadId|sessionType
	static String getGroupChatSessionKey(String ownContact, String remoteAddr, String threadId, ImSession.ESessionType sessionType, String chatRoom) {
		String key;
		// A chat room takes precedence, and remote address, thread id and session type are then
		// ignored.
		if (chatRoom != null){			
			key = String.format("%s|%s", ownContact, chatRoom);
		}else{
			String remAddr = removeDomainFromAddress(remoteAddr);
			// SMS keys use only the last 7 characters of the remote address
			if (sessionType.ordinal() == ImSession.ESessionType.eSMS.ordinal() && remAddr.length() > 7){
				remAddr = remAddr.substring(remAddr.length()-7);
			}
			// Locale.CANADA fixes how the ordinal is formatted, so the same inputs give the same
			// key whatever the default locale; own "me", remote "alice@host" and thread "t1" give
			// "me|alice|t1|n", with n the type's ordinal.
			key = String.format(Locale.CANADA,"%s|%s|%s|%d",ownContact, remAddr, threadId, sessionType.ordinal());
		}
		
		return key;
	}
	
	// with chat room    -> identityKey|chatRoom
	// without chat room -> identityKey|remAddr|sessionType
	public static String getImSessionKey(String identityKey, String remAddr, ImSession.ESessionType sessType, String chatRoom) {
		String key;
		// As in getGroupChatSessionKey, a non-null chat room alone identifies the session.
		if (chatRoom != null){			
			key = String.format("%s|%s", identityKey, chatRoom);
		}else{
			remAddr = removeDomainFromAddress(remAddr);
			// SMS keys use only the last 10 characters of the remote address
			if (sessType == ImSession.ESessionType.eSMS && remAddr.length() > 10){
				remAddr = remAddr.substring(remAddr.length()-10);
			}
			// Identity "id1" with remote "alice@host" and type eIM gives "id1|alice|n", with n the
			// ordinal of eIM; the ordinal keeps sessions of different types with the same remote
			// user apart.
			key = String.format(Locale.CANADA,"%s|%s|%d",identityKey, remAddr, sessType.ordinal());
		}
		
		return key;
	}
	
	public static String getImSessionKey(ImSession imObj){
		// Builds the same key the four-argument form gives for the session's account id, remote
		// address, type and MUC room.
		return getImSessionKey(imObj.getAccountId(), imObj.getRemoteAddress(), imObj.getSessionType(), imObj.getMUCRoom());
	}
	
	public static String getImSessionKey(Buddy objBuddy) {
		// A buddy maps to a one-to-one eIM session without a chat room, so its key equals that of
		// such a session with the same account and address.
		return getImSessionKey(objBuddy.getAccount(), objBuddy.getImAddress(), ImSession.ESessionType.eIM, null);
	}
	
	public static String toSipAddress(String address){
		// Adds the prefix only when it is missing, so applying this twice has no further effect.
		return address.startsWith("sip:") ? address : "sip:" + address;
	}
	
	public static String unSipAddress(String address){
		// Removes exactly one leading "sip:"; other addresses are returned as given.
		return address.startsWith("sip:") ? address.substring("sip:".length()) : address;
	}

	static String cleanupUri(String pSipUri) {
		// Example: " <sip:alice@host> " is trimmed, loses everything up to and including "sip:"
		// and then the trailing '>', giving "alice@host".
		String sipUri = pSipUri.trim();
		if (sipUri.contains("sip:")) {
			sipUri = sipUri.substring(sipUri.indexOf("sip:")+4, sipUri.length());
		}
		
		// Because the string ends with '>', the last '>' is its final character, so only that
		// character is removed.
		if (sipUri.endsWith(">")) {
			sipUri = sipUri.substring(0, sipUri.lastIndexOf(">"));
		}
		return sipUri;
	}
	
	static String removeExtraStrFromAddress(String remoteAddressName) {
		//sometimes sip address comes in format "<tel:+[number]>" - that's why we need to modify it
		if (remoteAddressName.startsWith("<tel:+")) {
			int startIndex = remoteAddressName.indexOf("+");
			startIndex++;
			if (startIndex > 0) {
				remoteAddressName = remoteAddressName.subSequence(startIndex, remoteAddressName.length()).toString();
			}
		}
		
		return remoteAddressName;
	}

	//****************//
	// Metadata utils //
	//****************//
	
	public static enum EImErrorType {
		/**
		 * getSipImErrorType also returns eNoError for codes below 400 and from 700 up.
		 */
		eNoError,
		eNotFound,
		eNotImplemented, 
		eClientError, 
		eServerError,
		eGlobalFailure
	}
	static String getSipMsgUniqueId(SipInstantMessage sipMsg){
		// phone hash, message handle and current time are joined as text
		return "" + (long)System.identityHashCode(sipMsg.getApi().getAccount().getPhone())
				+ sipMsg.handle()
				+ System.currentTimeMillis();
	}
	
	static String getBroadcastUniqueId(String toCollapse, String name) {
		// An empty or null name is replaced by a random number from 1000 to 9999, giving ids like
		// "list:4821:" followed by the current milliseconds.
		if (TextUtils.isEmpty(name)) {
			name = String.valueOf(1000 + sRand.nextInt(9000)); 
		}

		return String.format("%s:%s:%d", toCollapse, name, System.currentTimeMillis());
	}

	// strips the resource part ("/...") from the address
	public static String getRemoteAddress(String address) {
		// Example: "alice@host/phone" gives "alice@host".
		return address.contains("/") ? address.substring(0, address.indexOf("/")) : address;
	}

	static EImErrorType getSipImErrorType(int sipCode) {
		// 404 and 501 are tested before the ranges containing them, so they get their own types;
		// other 4xx codes are client errors, 5xx server errors and 6xx global failures, while
		// anything else, 2xx included, stays eNoError.
		EImErrorType errorType = EImErrorType.eNoError;
		if (sipCode == 404) {
			errorType = EImErrorType.eNotFound;
		} else if (sipCode == 501) {
			errorType = EImErrorType.eNotImplemented;
		} else if (sipCode >= 400 && sipCode < 500) {
			errorType = EImErrorType.eClientError;
		} else if (sipCode >= 500 && sipCode < 600) {
			errorType = EImErrorType.eServerError;
		} else if (sipCode >= 600 && sipCode < 700) {
			errorType = EImErrorType.eGlobalFailure;
		}
		return errorType;
	}
		
	static void onLearnGroupChatSupport(String n, String srv, boolean newServer){
		Log.i(LOG_TAG, "OnLearnGroupChatSupport n: " + n + " " + srv + " " + newServer);

		// Text from the first ':' on is dropped, so "host:5222" is stored under "host"; without a
		// server name, "conference." plus that domain is used.
		int t = n.indexOf(":");
		String d = t > -1 ? n.substring(0, t) : n;
		String s = srv == null ? "conference." + d : srv;

		Log.i(LOG_TAG, "d: " + d + " s: " + s);
		// An existing entry is replaced only when newServer is set; otherwise the first server
		// learned stays.
		if (mGroupChatSupports.containsKey(d)) {
			if (newServer) {
				mGroupChatSupports.remove(d);
				mGroupChatSupports.put(d, s);
			}
		} else {
			mGroupChatSupports.put(d, s);
		}

	}

	public static String getGroupChatServer(String groupChatRoom) {
		String gcServer = null;
		if (GROUP_CHAT_SUPPORTED) {
			// drop anything after ':' (e.g. a port) before looking up the cached server
			int t = groupChatRoom.indexOf(":");
			// Keys are normalised as in onLearnGroupChatSupport, so "host:5222" finds the server
			// learned for "host"; null is returned when nothing was learned for that domain.
			String d = t > -1 ? groupChatRoom.substring(0, t) : groupChatRoom;
			Log.i(LOG_TAG, "getGroupChatServer for " + d + " (" + groupChatRoom + "): " + mGroupChatSupports.containsKey(d) + "; server: " + mGroupChatSupports.get(d));
			if (!mGroupChatSupports.isEmpty()) {
				gcServer = mGroupChatSupports.containsKey(d) ? mGroupChatSupports.get(d) : null;
			}

		}
		return gcServer;
	}

	//convert room and nickname to jid
	static String getJidForRoomFromCache(String room, String achName) {

		// The nickname comes back unchanged when no JID was cached for "room/nickname".
		if (!mResourceNameMap.isEmpty()) {
			String resWithKey = room + "/" + achName;
			Log.d(LOG_TAG, "CCheck - " + resWithKey);
			if (mResourceNameMap.containsKey(resWithKey)) {
				String jid = mResourceNameMap.get(resWithKey);
				Log.d(LOG_TAG, "Found " + jid);
				achName = jid;
			}
		}
		return achName;
	}
	
	static void cacheParticipant(String room, String jid, String achName) {

		// A later call for the same room and nickname overwrites the earlier JID.
		String resWithKey = room + "/" + achName;
		if (mResourceNameMap.containsKey(resWithKey)){
			mResourceNameMap.remove(resWithKey);
		}
		mResourceNameMap.put(resWithKey, jid);
		
	}

	//Returns accountName|imAddress with the domain removed from the address
	public static String getBuddyKey(String accountName, String imAddress) {
		// Example: account "acc1" and "bob@host" give "acc1|bob".
		return String.format("%s|%s", accountName, removeDomainFromAddress(imAddress));
	}
	
	public static String getBuddyKey(Buddy objBuddy) {
		return getBuddyKey(objBuddy.getAccount(), objBuddy.getImAddress());
	}

	//*****************//
	// Values convert //
	//*****************//
	
	public static XmppRoster getXmppRoster(String strRemoteSyncName) {
		return mXmppAccRoster.get(strRemoteSyncName);
	}
	public static void removeXmppRoster(String strRemoteSyncName) {
		mXmppAccRoster.remove(strRemoteSyncName);
	}
	
	public static void createXmppRoster(String strRemoteSyncName, XmppApiRoster xmppApi_) {
		// An existing roster for the name is kept; the new one is stored only when the name has
		// none yet.
		mXmppAccRoster.putIfAbsent(strRemoteSyncName, xmppApi_.createRoster());
	}
	
	public static int getXmppSDKCannedPresenceFromUiPresence(Presence.EPresenceStatus uiPresence)
	{
		// Starts at 2, which eIdle and eAway keep; unlisted statuses such as eOffline or eUnknown
		// fall to default and get 13, and a null status throws NullPointerException at the switch.
		int cannedPresence = 2;
		
		switch(uiPresence)
		{
			case eConnected:
			case eAvailable:
				cannedPresence = 0;
			break;
	
			case eIdle:
			case eAway:
			break;

			case eAppearOffline:
				cannedPresence = 13;
			break;
	
			case eBusy:
				cannedPresence = 4;
			break;

			case eOnThePhone:
				cannedPresence = 9;
			break;
	
			case eOutToLunch:
				cannedPresence = 5;
			break;
			
			case eOnVacation:				
				cannedPresence = 6;
			break;

			case eOnHoliday:
				cannedPresence = 7;
			break;
				
			case eOther:
				cannedPresence = 14;
			break;
				
			case eDoNotDisturb:				
				cannedPresence = 10;
			break;
		
			default:
				cannedPresence = 13;
			break;
		}
		
		return cannedPresence;
	}
	
	public static Presence.EPresenceStatus getXmppUIPresenceStatusFromJni(int showFlag, int subState, int subStateEx)
	{
		// Stays eUnknown for show flags other than 0, 2, 3, 4 and 5.
		Presence.EPresenceStatus uiPresence = Presence.EPresenceStatus.eUnknown;
		
		switch(showFlag)
		{
		case 0:
			uiPresence = Presence.EPresenceStatus.eAvailable;
			// When the cached settings flag read by the private helper below is true, flag 0
			// becomes eConnected instead of eAvailable.
			if(ImpsUtils.isGenbandEnabled())
			{
				uiPresence = Presence.EPresenceStatus.eConnected;
			}
		break;
		
		case 2:
			uiPresence = Presence.EPresenceStatus.eAway;
		break;
			
		case 3:
			// Flag 3 defaults to eDoNotDisturb and is refined only by the exact subState and
			// subStateEx pairs below, for example 11 with 40 gives eBusy; any other pair stays
			// eDoNotDisturb.
			uiPresence = Presence.EPresenceStatus.eDoNotDisturb;
				if(subState == 11 && subStateEx == 40)
				{
					uiPresence = Presence.EPresenceStatus.eBusy;
				}
				else if(subState == 8 && subStateEx == 37)
				{
					uiPresence = Presence.EPresenceStatus.eOnThePhone;
				}
				else if(subState == 2 && subStateEx == 25)
				{
					uiPresence = Presence.EPresenceStatus.eOutToLunch;
				}
				else if(subState == 6 && subStateEx == 38)
				{
					uiPresence = Presence.EPresenceStatus.eOnVacation;
				}
				else if(subState == 6 && subStateEx == 48)
				{
					uiPresence = Presence.EPresenceStatus.eOnHoliday;
				}
		break;
			
		case 4:
			uiPresence = Presence.EPresenceStatus.eAppearOffline;
		break;
			
		case 5:
			uiPresence = Presence.EPresenceStatus.eOffline;
		break;
		
		default:
		break;
		}
		return uiPresence;
	}
	
	public static Presence.EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int cannedPresence)
	{
		// Codes outside 0 to 14 stay eUnknown. Several codes share a status (1, 4 and 11 give
		// eBusy; 2 and 3 give eAway; 8 and 14 give eOther), so converting back need not return the
		// original code: 1 becomes eBusy and then 4.
		Presence.EPresenceStatus uiPresenceStatus = Presence.EPresenceStatus.eUnknown;
		
		switch(cannedPresence)
		{
			case 0:
				uiPresenceStatus = Presence.EPresenceStatus.eAvailable;
				if(ImpsUtils.isGenbandEnabled())
				{
					uiPresenceStatus = Presence.EPresenceStatus.eConnected;				
				}
			break;
			
			case 1:
			case 4:
				uiPresenceStatus = Presence.EPresenceStatus.eBusy;
			break;
	
			case 2:
			case 3:
				uiPresenceStatus = Presence.EPresenceStatus.eAway;
			break;
	
			case 5:
				uiPresenceStatus = Presence.EPresenceStatus.eOutToLunch;
			break;	
		
			case 6:
				uiPresenceStatus = Presence.EPresenceStatus.eOnVacation;
			break;

			case 7:
				uiPresenceStatus = Presence.EPresenceStatus.eOnHoliday;
			break;
			
			case 8:
			case 14:
				uiPresenceStatus = Presence.EPresenceStatus.eOther;
			break;

			case 9:
				uiPresenceStatus = Presence.EPresenceStatus.eOnThePhone;
			break;
			
			case 10:
				uiPresenceStatus = Presence.EPresenceStatus.eDoNotDisturb;
			break;

			case 11:
				uiPresenceStatus = Presence.EPresenceStatus.eBusy;
			break;

			case 12:
				uiPresenceStatus = Presence.EPresenceStatus.eAppearOffline;
			break;
				
			case 13:
				uiPresenceStatus = Presence.EPresenceStatus.eOffline;
			break;	
			
			default:
			break;
		}
		
		return uiPresenceStatus;
	}
	
	public static int getAggregationPriority(Presence.EPresenceStatus status) {
		// eAppearOffline ranks highest at 1000, then eDoNotDisturb 900, eOnThePhone 700, eBusy,
		// eOnVacation and eBeRightBack 300, available states 100, away states 50 and unlisted ones
		// 0. eOffline sits at -100, and only null is lower, at -200.
		int p = 0;
		if (status == null) {
			p = -200;
		} else {
			switch (status) {
					// very high priority.

				case eConnected:
				case eAvailable:
					p = 100;
					break;

				case eOutToLunch:
				case eIdle:
				case eAway:
					p = 50;
					break;

				case eAppearOffline:
					p = 1000;
					break;

					// less then very high but might be more than the medium.
				case eBeRightBack:
				case eOnVacation:
				case eBusy:
					p = 300;
					break;

				case eOnThePhone:
					p = 700;
					break;

				case eDoNotDisturb:
					p = 900;
					break;

					//very low priority
				case eOffline:
					p = -100;
					break;
				default:
					p = 0;
					break;
			}
		}
		return p;
	}

	public static boolean isImpsEnabled(Account account) {
		// Both the global ImPresence setting and the account's IsIMPresence flag must be set, and
		// the global one is checked first.
		return isImpsEnabled() && account.getBool(EAccSetting.IsIMPresence);
	}

	public static boolean isImpsEnabled() {
		return Controllers.get().settings.getBool(ESetting.ImPresence);
	}

	public static boolean isSmsEnabled() {
		return Controllers.get().settings.getBool(ESetting.Sms);
	}

	public static boolean isImpsFeatureEnabled() {
		// Unlike the settings checks around it, this asks checkAppFeature about
		// ESetting.FeatureImps.
		return Controllers.get().settings.checkAppFeature(ESetting.FeatureImps);
	}
	
	public static boolean imUpdateRequired(InstantMessage oldIm, InstantMessage newIm){
		// Creation dates are compared in whole seconds, so 1500 ms and 1999 ms count as equal
		// while 999 ms and 1000 ms do not; TextUtils.equals treats two nulls as equal.
		boolean result = oldIm.isRead() != newIm.isRead() 
			|| oldIm.isDeleted() != newIm.isDeleted() 
			|| oldIm.getDateCreated().getTime()/1000 != newIm.getDateCreated().getTime()/1000 
			|| oldIm.getXmppServerId() != newIm.getXmppServerId()
			|| oldIm.getXmppSyncRevision() != newIm.getXmppSyncRevision()
			|| !TextUtils.equals(oldIm.getExternalId(), newIm.getExternalId())
			|| !TextUtils.equals(oldIm.getXmppThreadId(), newIm.getXmppThreadId());
		return result;
	}
	
	public static boolean remoteSyncEnabledForAcc(Account acc){
		Boolean syncFlag = mRemoteSyncAccMap.get(acc.getStr(EAccSetting.Nickname));
		// An account whose nickname was never stored by setRemoteSyncForAcc yields false.
		return syncFlag != null ? syncFlag.booleanValue() : false;
	}
	
	public static void setRemoteSyncForAcc(Account acc){
		// Accounts sharing a Nickname share one flag, and the last call wins.
		mRemoteSyncAccMap.put(acc.getStr(EAccSetting.Nickname), acc.getBool(EAccSetting.RemoteSyncEnabled));
	}
	
	private static boolean isGenbandEnabled() {
		if(mGenbandEnabled == null)
			mGenbandEnabled = Controllers.get().settings.genbandEnabled();
		return mGenbandEnabled;
	}
	
	public static List<Account> getAccListWithSameDomain(IAccountsCtrlActions ctrlActions, final Account compareWith) {
		
		final String oldDomain = compareWith.getStr(EAccSetting.Domain); 
		List<Account> objAccounts = ctrlActions.getAccounts(new IAccountsFilter()
		{
			@Override
			public boolean pass(Account a)
			{
				// compareWith passes its own filter whenever it is enabled, so in that case it is
				// part of the result.
				return a.getType() == compareWith.getType() && a.isEnabled()
						&& TextUtils.equals(a.getStr(EAccSetting.Domain), oldDomain);
				
			}
		});
		return objAccounts;
	}

	// roster subscription states 8, 4 and 5 count as subscribed
	public static boolean isSubscribed(int aState) {
		return aState == 8 || aState == 4 || aState == 5;
	}

}
