/*
 * Keeps two cached lists, mAllLogs with every visible row and mShownLogs filtered by mFilterType,
 * which reloadCommLogData rebuilds from the database. Writes go to the database first; then
 * changed() reloads the lists and tells observers. Every query and bulk update goes through
 * userSelection and userArgs, which add the provisioning user's filter. New rows come from the
 * phone controller's OnNewCommLog, and once the insert returns the row id, a recording saved under
 * the call's id is renamed after it. Contact, Genband and XMPP matching look names up by number
 * and write a row's name or contact id only when it differs.
 */
package com.lanvino.common.controller.commlog.local;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.db.CallLogColumns;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call log kept on the device (CallLogDBHelper). Each finished call that the phone controller
 * reports becomes a row; the stored call status is 0 incoming, 1 outgoing, 2 missed, and a missed
 * row stays new (newlog 1) until markAllRead. With provisioning, each row belongs to the
 * provisioning user who made it, and only that user's rows are shown.
 */
public class LocalCallLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents {

	private static final String TAG = "LocalCallLogController";

	/** Which entries the call log list shows. */
	public enum ECallLogFilterType { ALL, MISSED }

	/**
	 * Stored in the callstat column; BroadWorksCallLogController uses the same three values.
	 */
	private static final int STATUS_INCOMING = 0;
	private static final int STATUS_OUTGOING = 1;
	private static final int STATUS_MISSED = 2;

	private IController mController;
	private ISettingsCtrlActions mSettings;
	private CallLogDBHelper mDb;
	/**
	 * Rebuilt by reloadCommLogData and read by getAllCallLogs, getNewest and deleteAllLog.
	 */
	private List<CallLogDataObject> mAllLogs = new ArrayList<CallLogDataObject>();
	/**
	 * Holds the same objects as mAllLogs, only the missed ones when mFilterType is MISSED;
	 * getCommLogItem and setPositionForScreen index into it.
	 */
	private List<CallLogDataObject> mShownLogs = new ArrayList<CallLogDataObject>();
	private ECallLogFilterType mFilterType = ECallLogFilterType.ALL;
	private CallLogDataObject mCommLogDataObject;
	/**
	 * Filled by addContactTypeForNumber and keyed by number; a later call for the same number
	 * replaces its type.
	 */
	private final Map<String, ContactFullInfo.ContactFullInfoType> mContactTypes = new HashMap<String, ContactFullInfo.ContactFullInfoType>();

	private final PhoneObserverAdapter mPhoneObserver = new PhoneObserverAdapter() {
		@Override
		public void OnNewCommLog(ICommLog aComLog) {
			createNewLog(aComLog);
		}

		@Override
		public void OnMissedCall() {
			// Writes nothing; it only re-reads the count of new missed rows from the database.
			fireOnMissedCallListUpdated(getMissedCallCount());
		}
	};

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
		mDb = CallLogDBHelper.getInstance(controller);
		controller.getPhoneCtrl().getObservable().attachObserver(mPhoneObserver);
		// Loads at start, before onReadyCtrl, without notifying observers.
		reloadCommLogData();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getPhoneCtrl().getObservable().detachObserver(mPhoneObserver);
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	// the current provisioning user's rows, or every row without provisioning
	private String userSelection(String aSelection) {
		// With provisioning, null becomes "user=?" and "callstat=2" becomes "(callstat=2) AND
		// user=?"; the parentheses keep an OR in the caller's selection from escaping the user
		// filter.
		if (!mSettings.getBool(ESetting.FeatureProvisioning))
			return aSelection;
		return aSelection == null ? "user=?" : "(" + aSelection + ") AND user=?";
	}

	private String[] userArgs(String... aArgs) {
		// Without provisioning an empty argument list becomes null; with it the username goes
		// last, matching the trailing user=? that userSelection adds, so the two must be used as a
		// pair.
		if (!mSettings.getBool(ESetting.FeatureProvisioning))
			return aArgs.length == 0 ? null : aArgs;
		String[] args = new String[aArgs.length + 1];
		System.arraycopy(aArgs, 0, args, 0, aArgs.length);
		args[aArgs.length] = mSettings.getStr(ESetting.ProvisioningUsername);
		return args;
	}

	private List<CallLogDataObject> query(String aSelection, String... aArgs) {
		List<CallLogDataObject> logs = new ArrayList<CallLogDataObject>();
		// No projection and no sort order: every column, with rows in the order the helper returns
		// them.
		Cursor c = mDb.query(CallLogColumns.getContentUri(), null, userSelection(aSelection), userArgs(aArgs), null);
		// A null cursor gives an empty list.
		if (c != null) {
			while (c.moveToNext())
				logs.add(new CallLogDataObject(c));
			c.close();
		}
		return logs;
	}

	private int update(ContentValues aValues, String aSelection, String... aArgs) {
		return mDb.update(CallLogColumns.getContentUri(), aValues, userSelection(aSelection), userArgs(aArgs));
	}

	@Override
	public CallLogDataObject getCommLogDataObject() {
		return mCommLogDataObject;
	}

	@Override
	public void setCommLogDataObject(CallLogDataObject aCommLogDataObject) {
		mCommLogDataObject = aCommLogDataObject;
	}

	@Override
	public synchronized void reloadCommLogData() {
		// Reads the user's rows once and filters them in memory; observers are not told here, so
		// each caller fires the events it needs.
		mAllLogs = query(null);
		List<CallLogDataObject> shown = new ArrayList<CallLogDataObject>();
		for (CallLogDataObject log : mAllLogs) {
			if (mFilterType == ECallLogFilterType.ALL || log.getCallStatus() == STATUS_MISSED)
				shown.add(log);
		}
		mShownLogs = shown;
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject aLog) {
		String number = aLog.getNumber() == null ? "" : aLog.getNumber();
		int at = number.indexOf('@');
		return at < 0 ? number : number.substring(0, at);
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject aLog) {
		String number = aLog.getNumber() == null ? "" : aLog.getNumber();
		// A number that already has a domain is kept unchanged.
		if (number.contains("@"))
			return number;
		// The remote host wins over the account domain: "1001" with remote_host "pbx" gives
		// "1001@pbx", and with both empty it stays "1001".
		String domain = TextUtils.isEmpty(aLog.getRemoteHost()) ? aLog.getAccountDomain() : aLog.getRemoteHost();
		return TextUtils.isEmpty(domain) ? number : number + "@" + domain;
	}

	@Override
	public void refreshCallList() {
		reloadCommLogData();
		// Reloads before firing so observers read the fresh lists, and the missed count is queried
		// after that.
		fireOnCallLogCursorRefreshed();
		fireOnLogListUpdated();
		fireOnMissedCallListUpdated(getMissedCallCount());
	}

	private void changed() {
		reloadCommLogData();
		fireOnLogListUpdated();
	}

	private void deleteRecordings(List<CallLogDataObject> aLogs) {
		for (CallLogDataObject log : aLogs) {
			if (!TextUtils.isEmpty(log.getRecordingFile()))
				RecordingUtils.deleteFile(log.getRecordingFile());
		}
	}

	/** Deletes the row aDbId and its recording. */
	@Override
	public void deleteLog(int dbId, String number, int createdDate) {
		Uri row = ContentUris.withAppendedId(CallLogColumns.getContentUri(), dbId);
		// The recording names are read before the delete, because the row and its file name are
		// gone afterwards.
		deleteRecordings(query("_id=?", String.valueOf(dbId)));
		mDb.delete(row, null, null);
		changed();
		fireOnMissedCallListUpdated(getMissedCallCount());
	}

	@Override
	public void deleteAllLog() {
		// Uses the cached list for the recordings, so the files deleted are those of the rows last
		// loaded for this user.
		deleteRecordings(mAllLogs);
		mDb.delete(CallLogColumns.getContentUri(), userSelection(null), userArgs());
		changed();
		// 0 is sent without a query because every missed row of the user was just deleted.
		fireOnMissedCallListUpdated(0);
	}

	@Override
	public void deleteMissedCallsLog() {
		String missed = "callstat=" + STATUS_MISSED;
		deleteRecordings(query(missed));
		mDb.delete(CallLogColumns.getContentUri(), userSelection(missed), userArgs());
		changed();
		fireOnMissedCallListUpdated(0);
	}

	@Override
	public void createNewLog(ICommLog aCommLog) {
		if (aCommLog == null)
			return;
		int callStatus;
		// A MISSED filter type overrides the direction; otherwise direction 1 is stored as
		// incoming (0) and any other value as outgoing (1).
		if (aCommLog.getCallFilterType() == ECallLogFilterType.MISSED)
			callStatus = STATUS_MISSED;
		else
			callStatus = aCommLog.getDirection() == 1 ? STATUS_INCOMING : STATUS_OUTGOING;

		ContentValues values = new ContentValues();
		values.put("commlog_contact_id", aCommLog.getContactID());
		values.put("name", aCommLog.getDisplayName());
		values.put("number", aCommLog.getRemoteExtension());
		values.put("duration", aCommLog.getCallDuration());
		values.put("dtime", aCommLog.getTime().getTime());
		values.put("action", aCommLog.getDirection());
		values.put("callstat", callStatus);
		// Only missed rows start as new, and those are the rows getMissedCallCount counts and
		// markAllRead clears.
		values.put("newlog", callStatus == STATUS_MISSED ? 1 : 0);
		values.put("account", aCommLog.getAccountNickname());
		values.put("forwarded_to", aCommLog.getForwardTo());
		values.put("account_domain", aCommLog.getAccountDomain());
		values.put("account_username", aCommLog.getAccountUsername());
		// the readers add the remote host to a number without a domain only
		String number = aCommLog.getRemoteExtension();
		values.put("remote_host", number != null && number.contains("@") ? "" : aCommLog.getRemoteDomain());
		values.put("remote_name", aCommLog.getRemoteName());
		// Written in every case; the user filter reads it only when provisioning is on.
		values.put("user", mSettings.getStr(ESetting.ProvisioningUsername));
		values.put("recording_file", aCommLog.getRecordingFile());
		long rowId = mDb.insert(CallLogColumns.getContentUri(), values);
		// On a failed insert nothing is reloaded and no recording is renamed.
		if (rowId <= 0) {
			Log.e(TAG, "createNewLog - insert failed");
			return;
		}

		// a recording of the call waits in the call's temp file: it is named after the new row
		String recording = RecordingUtils.getFileNameFromCallLogId((int) rowId);
		// The column is updated only when the rename succeeded; otherwise the row keeps the
		// recording file the entry reported.
		if (RecordingUtils.renameTempFile(aCommLog.getOrigCallId(), recording)) {
			ContentValues rec = new ContentValues();
			rec.put("recording_file", recording);
			mDb.update(ContentUris.withAppendedId(CallLogColumns.getContentUri(), rowId), rec, null, null);
		}
		// changed() reloads and notifies; no missed-count event is sent here.
		changed();
	}

	@Override
	public boolean deleteRecordingFile(int dbId, String number) {
		List<CallLogDataObject> logs = query("_id=?", String.valueOf(dbId));
		// Returns false and touches nothing when the row isn't the user's or has no recording.
		if (logs.isEmpty() || TextUtils.isEmpty(logs.get(0).getRecordingFile()))
			return false;
		boolean deleted = RecordingUtils.deleteFile(logs.get(0).getRecordingFile());
		ContentValues values = new ContentValues();
		// The column is cleared even if deleting the file failed; the return value tells which
		// happened.
		values.put("recording_file", "");
		mDb.update(ContentUris.withAppendedId(CallLogColumns.getContentUri(), dbId), values, null, null);
		changed();
		return deleted;
	}

	private int updateRow(CallLogDataObject aLog, ContentValues aValues) {
		// Updates by the entry's id, without the user filter and without reloading the cache.
		return mDb.update(ContentUris.withAppendedId(CallLogColumns.getContentUri(), aLog.getId()), aValues, null, null);
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject aLog) {
		// With Genband off, no lookup is made.
		if (!mSettings.genbandEnabled())
			return new ArrayList<GenbandContactDataObject>();
		IGenbandContactCtrlEvents genband = (IGenbandContactCtrlEvents) mController.getGenbandContactCtrl().getEvents();
		return genband.getContactByAddressAndPhone(getNumberWithDomain(aLog), getNumberWithoutDomain(aLog));
	}

	/** The first matching Genband contact names the entry. */
	@Override
	public int updateGenband(List<GenbandContactDataObject> aContactList, CallLogDataObject aLog) {
		if (aContactList == null || aContactList.isEmpty())
			return 0;
		GenbandContactDataObject contact = aContactList.get(0);
		// The key is set on the in-memory entry even when no row changes.
		aLog.setGenbandKey(contact.getName());
		if (TextUtils.equals(contact.getDisplayName(), aLog.getName()))
			return 0;
		ContentValues values = new ContentValues();
		values.put("name", contact.getDisplayName());
		return updateRow(aLog, values);
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject aLog) {
		IContactsCtrlEvents contacts = (IContactsCtrlEvents) mController.getContactsCtrl().getEvents();
		return contacts.getListOfIdsByPhoneNumber(getNumberWithoutDomain(aLog));
	}

	/** The first matching contact becomes the entry's contact; with none, the entry loses its contact. */
	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aContactList, CallLogDataObject aLog) {
		ContentValues values = new ContentValues();
		if (aContactList == null || aContactList.isEmpty()) {
			// An entry that already has no contact (id 0 or below) needs no write.
			if (aLog.getContactId() <= 0)
				return 0;
			values.put("commlog_contact_id", -1);
		} else {
			int contactId = aContactList.get(0).contactId;
			String name = ((IContactsCtrlEvents) mController.getContactsCtrl().getEvents()).getContactNameById(contactId);
			// Nothing is written when both the contact id and its name already match.
			if (contactId == aLog.getContactId() && TextUtils.equals(name, aLog.getName()))
				return 0;
			values.put("commlog_contact_id", contactId);
			// An empty name keeps the old name, while the contact id still changes.
			if (!TextUtils.isEmpty(name))
				values.put("name", name);
		}
		return updateRow(aLog, values);
	}

	@Override
	public CallLogDataObject getCommLogItem(int aItemId) {
		// Throws IndexOutOfBoundsException for a position outside the shown list.
		return mShownLogs.get(aItemId);
	}

	@Override
	public List<CallLogDataObject> getAllCallLogs() {
		return new ArrayList<CallLogDataObject>(mAllLogs);
	}

	private CallLogDataObject getNewest(int aCallStatus) {
		// Returns the first match in query order, or null when no row has that status.
		for (CallLogDataObject log : mAllLogs) {
			if (log.getCallStatus() == aCallStatus)
				return log;
		}
		return null;
	}

	@Override
	public CallLogDataObject getLastDialedItem() {
		return getNewest(STATUS_OUTGOING);
	}

	@Override
	public CallLogDataObject getLastMissedCall() {
		return getNewest(STATUS_MISSED);
	}

	@Override
	public int getListSize() {
		return mShownLogs.size();
	}

	@Override
	public int getMissedCallCount() {
		// Read from the database, not the cache, so it reflects newlog changes that have not been
		// reloaded.
		return query("callstat=" + STATUS_MISSED + " AND newlog=1").size();
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mFilterType;
	}

	@Override
	public void setCallLogFilterType(final ECallLogFilterType aCallLogFilterType) {
		mFilterType = aCallLogFilterType;
		// Needed because mShownLogs is cached, and it must run before observers are told.
		reloadCommLogData();
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onChangeCallLogFilterType(aCallLogFilterType);
			}
		});
		fireOnLogListUpdated();
	}

	@Override
	public int markAllRead() {
		ContentValues values = new ContentValues();
		values.put("newlog", 0);
		// Clears newlog on every row of the user's that has it, and only missed rows are inserted
		// with 1; the cache is not reloaded.
		int count = update(values, "newlog=1");
		if (count > 0)
			fireOnMissedCallListUpdated(0);
		return count;
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject aLog) {
		IBuddyCtrlEvents buddies = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
		return buddies.getXmppBuddiesByPhoneNumber(getNumberWithoutDomain(aLog));
	}

	/** The first matching XMPP buddy names an entry that has no local contact. */
	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> aBuddyList, CallLogDataObject aLog) {
		// Skipped for entries linked to a local contact (id above 0), since the contact names
		// those.
		if (aBuddyList == null || aBuddyList.isEmpty() || aLog.getContactId() > 0)
			return 0;
		String name = aBuddyList.get(0).getDisplayName();
		if (TextUtils.isEmpty(name) || TextUtils.equals(name, aLog.getName()))
			return 0;
		ContentValues values = new ContentValues();
		values.put("name", name);
		return updateRow(aLog, values);
	}

	@Override
	public void addContactTypeForNumber(String aNumber, final ContactFullInfo.ContactFullInfoType aType) {
		mContactTypes.put(aNumber, aType);
	}

	@Override
	public void setPositionForScreen(int aItemId) {
		if (aItemId >= 0 && aItemId < mShownLogs.size())
			mCommLogDataObject = mShownLogs.get(aItemId);
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String aPhoneNumber, String aName, long aContactId) {
		ContentValues values = new ContentValues();
		values.put("commlog_contact_id", aContactId);
		// A null name is matched as the empty string, and the lists are reloaded only when a row
		// changed.
		int count = update(values, "number=? AND name=?", aPhoneNumber, aName == null ? "" : aName);
		if (count > 0)
			changed();
		return count;
	}

	@Override
	public int updateContactNameById(String aNewName, long aContactId) {
		ContentValues values = new ContentValues();
		values.put("name", aNewName);
		int count = update(values, "commlog_contact_id=?", String.valueOf(aContactId));
		if (count > 0)
			changed();
		return count;
	}

	@Override
	public int updateNumberType(String aPhoneNumber, int aType) {
		ContentValues values = new ContentValues();
		// Stored as text, with no reload, so the cache keeps the old type until the next reload.
		values.put("number_type", String.valueOf(aType));
		return update(values, "number=?", aPhoneNumber);
	}

	private void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onLogListUpdated();
			}
		});
	}

	private void fireOnCallLogCursorRefreshed() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onCallLogCursorRefreshed();
			}
		});
	}

	private void fireOnMissedCallListUpdated(final int aMissedCallCount) {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onMissedCallListUpdated(aMissedCallCount);
			}
		});
	}
}
