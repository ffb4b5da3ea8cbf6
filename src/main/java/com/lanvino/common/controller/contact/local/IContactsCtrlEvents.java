/*
 * Declares the contract for a local contacts controller: refreshing and sorting the contact list,
 * filtering by text and groups, and looking up contacts by id, phone number or name. It also
 * covers loading photos, keeping favourites and checking RCS capabilities. Callers work only
 * through these signatures, so an implementing class must supply every method. Several methods
 * come as overload pairs where one form adds an argument, such as a peer URI or a peer label.
 */
package com.lanvino.common.controller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.suainterface.TrieWrapperWrapper;

import java.util.ArrayList;
import java.util.Collection;

public interface IContactsCtrlEvents {
	// management
	void updateContactsInBackground();
	int[] searchContacts(String pattern);
	void initDeviceContactOrder(boolean useLastNameDirIsSet);
	String getSortOrderQuery();
	void resortList();
	boolean isUpdateInProgress();
	Collection<? extends ContactData> getContacts();
	ArrayList<String> getContactGroups();
	ContactData getContactById( int id );
	ContactData getCachedContactById( int id );
	int getNumberOfContacts();
	void setFilterText(String aFilterText);
	void setGroupsForDisplay(ArrayList<String> groups);
	String getRingTone(String aPhoneNumber);
	int getNumberOfContactsByPhoneNumber(String querry);
	/**
	 * Returns id and number pairs, unlike getNumberOfContactsByPhoneNumber, which returns only a
	 * count for the same kind of query.
	 */
	ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String querry);
	String getExtensionAndDomainForUser(int userId);
	int getContactID(String number);
	
	// search by peer name
	ContactData getContactFullName(ContactDataBase base);
	
	
	// search by address
	TrieWrapperWrapper getPhoneNumbersTrie();
	ContactData getContactByNumber(String querry);
	ContactData getContactByNumberAndName(String querry, String name);
	ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String querry, int limit);
	public String getContactNameById(int userId);
	
	/**
	 * The boolean overload lets the caller limit photo loading to complete contact profiles; the
	 * one-argument form on the next line leaves that choice to the implementation.
	 */
	void loadPhotos(int contactId, boolean onlyCompleteContactProfiles);
	void loadPhotos(int contactId);
	void setAboutToViewContact(ContactFullInfo contactFullInfo);
	ContactFullInfo getAboutToViewContact();
	boolean isCursorLoaded();
	void setCursorLoaded(boolean isNotNull);
	/**
	 * Takes an Android Cursor over the full contacts data as the source for an update, unlike
	 * updateContactsInBackground, which takes no input.
	 */
	void requestContactsUpdate(Cursor contactsFullCursor);
	PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contactFullInfo);
	ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId);
	boolean areAllContactsSentToUI( );

	ContactDataBase getBaseContactById(int userId);
	ContactDataBase getBaseContactDataForNumber(String mActualNumber);
	ArrayList<String> getGroupsForDisplay();
	String getPhoneTypeForNumber(final String number, final int dataId);
	
	boolean isBuggyOs();
	void setAllContactsSentToUI(boolean b);
	
	Collection<? extends ContactData> getFavourites();
	void updateFavourites(int contactId, boolean isFavourite);
	String getPhoneNumberForDataId(long dataId);
	String getFilterText();
	Collection<? extends ContactData> getContactsToDisplay();
	int deleteContactById(int mUserid);
	
	boolean isContactRcsCapable(int contactId);
	boolean isContactRcsCapable(int contactId, String peeruri);
	void requestAllPhonesRcsCapabilities();
	/**
	 * Capability checks take an ERcsCapability value naming the capability to test; the second
	 * overload adds a peer label alongside the number.
	 */
	boolean checkRcsCapability(String phoneNumber, ERcsCapability capability);
	boolean checkRcsCapability(String peerLabel, String phoneNumber, ERcsCapability capability);
}
