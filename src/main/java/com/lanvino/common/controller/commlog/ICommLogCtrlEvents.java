/*
 * Declares the call-log controller's operations: the current log item, reload and refresh,
 * creating and deleting entries, filter and counts, and mark-as-read. It also matches log entries
 * against contact sources and updates contact data stored in the log. For each contact source, a
 * check method returns the matches for one log entry, and the paired update method applies them.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogCtrlEvents
{
	/*Common*/
	CallLogDataObject getCommLogDataObject();
	void setCommLogDataObject(CallLogDataObject aCommLogDataObject);

	void reloadCommLogData();
	
	String getNumberWithoutDomain(CallLogDataObject aLog);
	String getNumberWithDomain(CallLogDataObject aLog);
	
	/*Updaters*/
	void refreshCallList();
	/**
	 * The entry is identified by its database id together with its number and creation date.
	 */
	void deleteLog(int dbId, String number, int createdDate);

	void deleteAllLog();
	void deleteMissedCallsLog();
	void createNewLog(ICommLog aCommLog);
	boolean deleteRecordingFile(int dbId, String number);

	/**
	 * Matches GENBAND contacts and call log.
	 */
	List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject aLog);
	
	/**
	 * Takes the list returned by checkGenbandOnly for the same log entry, so the check must run
	 * first.
	 */
	int updateGenband(List<GenbandContactDataObject> aContactList, CallLogDataObject aLog);
	
	/**
	 * Matches genericContacts (Android) and call log.
	 */
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject aLog);
	
	/**
	 * Applies the pairs returned by checkGenericOnly for the same log entry.
	 */
	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aContactList, CallLogDataObject aLog);
	
	/*Getters*/
	CallLogDataObject getCommLogItem(int aItemId);
	List<CallLogDataObject> getAllCallLogs() ;
	public CallLogDataObject getLastDialedItem();
	public CallLogDataObject getLastMissedCall();
	int getListSize();
	int getMissedCallCount();
	LocalCallLogController.ECallLogFilterType getCallLogFilterType();
	void setCallLogFilterType(LocalCallLogController.ECallLogFilterType aCallLogFilterType);
	int markAllRead();
	
	/**
	 * Do checks for new XMPP buddies against actual log
	 */
	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject aLog);
	
	
	/**
	 * Update log list with changes made by checkXMPPBuddiesOnly()
	 */
	int updateXMPPBuddies(ArrayList<XmppBuddy> aBuddyList, CallLogDataObject aLog);
	
	/**
	 * Declaring the parameter final has no effect on implementers or callers.
	 */
	void addContactTypeForNumber(String aNumber, final ContactFullInfo.ContactFullInfoType aType);

	void setPositionForScreen(int aItemId);

	/**
	 * These updates key on a phone number or a contact id rather than on a log entry, and each
	 * returns an int.
	 */
	int updateContactIdByPhoneNumberAndName(String aPhoneNumber, String aName, long aContactId);
	int updateContactNameById(String aNewName, long aContactId);
	int updateNumberType(String aPhoneNumber, int aType);
}
