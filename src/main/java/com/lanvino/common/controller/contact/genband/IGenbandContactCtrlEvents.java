/*
 * Declares what a contact controller offers its UI: data providers for the directory and friends
 * lists, adding, modifying and deleting address book entries, buddy list reload and subscription
 * control, friend filtering and searching, and lookups of contacts by nickname, address or phone.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.rendator.sdk.SipAccount;

import java.util.List;

public interface IGenbandContactCtrlEvents {

	/**
	 * Selects which friends the friends list shows; it is set and read through setFriendFilterType
	 * and getFriendFilterType.
	 */
	enum EFriendFilterType {
		ALL,
		ONLINE,
		REQUESTS
	}

    /**
     * Each provider feeds GenbandContactDataObject items to a filterable list, one for the
     * directory and one for friends.
     */
    IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider();
    IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider();
    /**
	 * Add address book entry
	 */
	void addAddressBookEntry(GenbandContactDataObject object);

	/**
	 * Modify address book entry
	 */
	void modifyAddressBookEntryService(String cookie, GenbandContactDataObject updatingPabData);

	/**
	 * Delete address book entry
	 */
	void deleteAddressBookEntryService(GenbandContactDataObject pabData);

	void reloadBuddyList();

	void setGenbandSubscription(SipAccount account,
	                            Account accountSettings);

	String getPhoneTypeForGenbandFriend(String userName, GenbandContactDataObject sopiEntryInfo);

	void setFriendFilterType(EFriendFilterType filterType);

	EFriendFilterType getFriendFilterType();

	boolean areFriendsLoaded();

	/**
	 * looking for pab contact by userName and domain name
	 * @param username - userName
	 * @param domainName - domain name
	 */
	GenbandContactDataObject getContactByNickname(String username, String domainName);

	List<GenbandContactDataObject> getFriendsList();

	/**
	 * Both address lookups return lists, so one address may match several contacts.
	 */
	public List<GenbandContactDataObject> getContactByAddressAndPhone(String address, String phone);

	public List<GenbandContactDataObject> getContactByAddress(String userName, String domainName);

	boolean isDirectorySearchInProgress();

	void setDirectorySearchString(String directorySearchString);

	List<GenbandContactDataObject> getFriendsOnlineList();

	void setFriendsSearchString(String friendsSearchString);

	String getFriendsSearchString();

	void unsubscribeFriendList(boolean unsubscribeOnlyXmppAccounts);

	void subscribeFriendList();

	String getAndEraseErrorMessage();

	boolean isFirstLoadingFriends();

	boolean getAllFriendsUnsubscribedInBackground();

	List<GenbandContactDataObject> getFriendsIgnoreSearchList();

	List<GenbandContactDataObject> getDirectorySearchList();

}
