/*
 * Fetches the placed, received and missed lists from the XSI server, merges them into one list
 * sorted by time, and serves it through the same ICommLogCtrlEvents calls as the device log. A
 * load runs on its own thread and replaces mAllLogs and mLogPaths wholesale. The main thread then
 * clears mLoadingThread and notifies observers, so only one load runs at a time. Deletes are sent
 * to the server and followed by a reload instead of editing the lists locally. Whether a missed
 * call is new is tracked on the device through mReadTime, and the contact-matching calls return
 * empty lists or 0.
 */
package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import android.database.MatrixCursor;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.phone.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The enterprise call log that the BroadWorks XSI server keeps (used while BroadWorks and its
 * enterprise call log are on). It is loaded on a thread at start, on refresh and after each call;
 * entries are numbered by their position in the loaded list, newest first. The server has no read
 * flag: a missed call is new until markAllRead.
 */
public class BroadWorksCallLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements ICommLogCtrlEvents, ISettingsObserver {

	private static final String TAG = "BroadWorksCallLogController";
	/**
	 * These are the same column names the device table uses; setLogs builds a MatrixCursor with
	 * them so that CallLogDataObject is built the same way as from a database row.
	 */
	private static final String[] COLUMNS = { "_id", "commlog_contact_id", "name", "number", "duration", "dtime",
			"callstat", "account", "recording_file", "account_domain", "remote_host", "remote_name" };
	/**
	 * Same values as the device log's stored call status, so code reading
	 * CallLogDataObject.getCallStatus treats both logs alike.
	 */
	private static final int STATUS_INCOMING = 0;
	private static final int STATUS_OUTGOING = 1;
	private static final int STATUS_MISSED = 2;

	private Context mContext;
	private IController mController;
	private ISettingsCtrlActions mSettings;
	/**
	 * The loading thread replaces this list but never changes it in place, and a for-each reads
	 * the field once, so a load finishing mid-read can't alter the list being iterated.
	 */
	private volatile List<CallLogDataObject> mAllLogs = new ArrayList<CallLogDataObject>();
	/**
	 * Server path of each entry, aligned by index with mAllLogs: entry i's path is at i, or null
	 * when the server gave no id.
	 */
	private volatile List<String> mLogPaths = new ArrayList<String>();
	private ECallLogFilterType mFilterType = ECallLogFilterType.ALL;
	private CallLogDataObject mCommLogDataObject;
	/**
	 * Device-clock milliseconds of the last markAllRead; while it is 0, every missed entry with a
	 * parsed time counts as new.
	 */
	private long mReadTime = 0;
	/**
	 * Non-null while a load runs; it is checked and cleared under this object's lock.
	 */
	private Thread mLoadingThread = null;

	/**
	 * Each finished call triggers a reload, and the reported entry itself is not written anywhere.
	 */
	private final PhoneObserverAdapter mPhoneObserver = new PhoneObserverAdapter() {
		@Override
		public void OnNewCommLog(ICommLog aComLog) {
			// the server logs the call itself
			createNewLog(aComLog);
		}
	};

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mContext = context;
		mController = controller;
		mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
		controller.getSettingsCtrl().getObservable().attachObserver(this);
		controller.getPhoneCtrl().getObservable().attachObserver(mPhoneObserver);
	}

	@Override
	public void onReadyCtrl() {
		// The first load waits until the controller is ready, after onStartCtrl has set the
		// mSettings that isEnabled reads.
		reloadCommLogData();
	}

	@Override
	public void onDestroyCtrl() {
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		mController.getPhoneCtrl().getObservable().detachObserver(mPhoneObserver);
	}

	@Override
	public ICommLogCtrlEvents getEvents() {
		return this;
	}

	private boolean isEnabled() {
		return mSettings.isBroadworksEnabled() && mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
		// Only these two switches matter; turning either off empties the list at once instead of
		// waiting for a load.
		if (settings.contains(ESetting.BroadWorksEnabled) || settings.contains(ESetting.BroadWorksEnterpriseCallLog)) {
			if (isEnabled()) {
				reloadCommLogData();
			} else {
				mAllLogs = new ArrayList<CallLogDataObject>();
				fireOnLogListUpdated();
			}
		}
	}

	@Override
	public CallLogDataObject getCommLogDataObject() {
		return mCommLogDataObject;
	}

	@Override
	public void setCommLogDataObject(CallLogDataObject aCommLogDataObject) {
		mCommLogDataObject = aCommLogDataObject;
	}

	/** Loads the server's call logs on a thread; a call made while a load runs is ignored. */
	@Override
	public synchronized void reloadCommLogData() {
		// Also returns when the feature is off, so no thread starts and no observer is told.
		if (mLoadingThread != null || !isEnabled())
			return;
		final Account account;
		try {
			account = mSettings.getBroadWorksAccount();
		} catch (BroadWorksException e) {
			Log.w(TAG, e.getMessage());
			return;
		}
		final String server = mSettings.getStr(ESetting.BroadWorksXsiServer);
		mLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CallLogs logs = BroadWorksConnectionManager.loadCallLogs(account.getStr(EAccSetting.BwUserName),
							account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.BwPassword), server);
					// Reached only when the load succeeded; on a failure the previous lists stay
					// as they were.
					setLogs(logs, account);
				} catch (final BroadWorksException e) {
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed") + "\n"
									+ e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
				// Runs after a success and after a BroadWorksException alike, so the guard is
				// released and observers redraw with whatever list is current.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Takes the same lock that reloadCommLogData holds, so a reload check
						// can't interleave with this reset.
						synchronized (BroadWorksCallLogController.this) {
							mLoadingThread = null;
						}
						fireOnLogListUpdated();
						fireOnMissedCallListUpdated(getMissedCallCount());
					}
				});
			}
		});
		mLoadingThread.start();
	}

	/**
	 * One server entry tagged with the list it came from, its stored status and its parsed time,
	 * kept while the three lists are merged.
	 */
	private static class Entry {
		CallLogsEntry entry;
		String list;
		int status;
		long time;
	}

	private static long parseTime(String aTime) {
		// Null or unparsable text gives 0, which sorts the entry after all others.
		if (aTime == null)
			return 0;
		// ISO 8601 as XSI writes it, e.g. 2012-01-12T13:04:17.718+02:00; the offset is made RFC 822
		String time = aTime.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// Milliseconds are tried first: "2012-01-12T13:04:17.718+0200" matches the first pattern,
		// while "2012-01-12T13:04:17+0000" (from a trailing Z) matches only the second.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(time).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		}
		return 0;
	}

	private static void addEntries(List<Entry> aEntries, CallLogsEntries aList, String aListName, int aStatus) {
		// A list the server left out adds nothing.
		if (aList == null)
			return;
		for (CallLogsEntry callLogsEntry : aList.getCallLogsEntries()) {
			Entry e = new Entry();
			e.entry = callLogsEntry;
			e.list = aListName;
			e.status = aStatus;
			e.time = parseTime(callLogsEntry.getTime());
			aEntries.add(e);
		}
	}

	private void setLogs(CallLogs aLogs, Account aAccount) {
		List<Entry> entries = new ArrayList<Entry>();
		// Placed, Received and Missed are added in this order, and Collections.sort is stable, so
		// entries with equal times keep that order.
		addEntries(entries, aLogs.getPlaced(), "Placed", STATUS_OUTGOING);
		addEntries(entries, aLogs.getReceived(), "Received", STATUS_INCOMING);
		addEntries(entries, aLogs.getMissed(), "Missed", STATUS_MISSED);
		Collections.sort(entries, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				// Newest first: a later time gives -1. Comparing the times avoids the overflow a
				// long subtraction cast to int could give.
				return a.time < b.time ? 1 : (a.time > b.time ? -1 : 0);
			}
		});

		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			// _id is the sorted position i, which deleteLog later receives; the server gives no
			// duration, recording, remote host or contact, so these are 0, empty or -1.
			cursor.addRow(new Object[] { i, -1, e.entry.getName(), e.entry.getPhoneNumber(), 0, e.time, e.status,
					aAccount.getStr(EAccSetting.Nickname), "", aAccount.getStr(EAccSetting.Domain), "", e.entry.getName() });
			// The path is the list name plus the server id, e.g. "Missed/42" for id 42 in the
			// missed list.
			paths.add(e.entry.getCallLogId() == null ? null : e.list + "/" + e.entry.getCallLogId());
		}
		List<CallLogDataObject> logs = new ArrayList<CallLogDataObject>();
		while (cursor.moveToNext())
			logs.add(new CallLogDataObject(cursor));
		cursor.close();
		// Both lists are new objects, so nothing from the previous load is shared or altered.
		mLogPaths = paths;
		mAllLogs = logs;
	}

	private List<CallLogDataObject> getShownLogs() {
		List<CallLogDataObject> all = mAllLogs;
		// MISSED builds a new list on every call, so a position refers to the missed entries only.
		if (mFilterType == ECallLogFilterType.ALL)
			return all;
		List<CallLogDataObject> missed = new ArrayList<CallLogDataObject>();
		for (CallLogDataObject log : all) {
			if (log.getCallStatus() == STATUS_MISSED)
				missed.add(log);
		}
		return missed;
	}

	@Override
	public String getNumberWithoutDomain(CallLogDataObject aLog) {
		String number = aLog.getNumber() == null ? "" : aLog.getNumber();
		// "1001@pbx" gives "1001", and a null number gives an empty string.
		int at = number.indexOf('@');
		return at < 0 ? number : number.substring(0, at);
	}

	@Override
	public String getNumberWithDomain(CallLogDataObject aLog) {
		String number = aLog.getNumber() == null ? "" : aLog.getNumber();
		// Only a bare number gets the account's domain: "1001" with domain "pbx" gives "1001@pbx",
		// and with no domain the number comes back unchanged.
		if (number.contains("@") || aLog.getAccountDomain() == null || aLog.getAccountDomain().length() == 0)
			return number;
		return number + "@" + aLog.getAccountDomain();
	}

	@Override
	public void refreshCallList() {
		reloadCommLogData();
	}

	// deletes on the server, then reloads; runs on a thread like the load
	private void deleteOnServer(final String aLogPath) {
		final Account account;
		try {
			account = mSettings.getBroadWorksAccount();
		} catch (BroadWorksException e) {
			Log.w(TAG, e.getMessage());
			return;
		}
		final String server = mSettings.getStr(ESetting.BroadWorksXsiServer);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.deleteCallLogs(account.getStr(EAccSetting.BwUserName),
							account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.BwPassword), server, aLogPath);
				} catch (BroadWorksException e) {
					// A failed delete is only logged; the reload still runs, so the list shows
					// what the server kept.
					Log.w(TAG, "delete " + aLogPath + " failed: " + e.getMessage());
				}
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Goes through the same guard as any reload, so it is skipped when a load
						// is already running.
						reloadCommLogData();
					}
				});
			}
		}).start();
	}

	/** aDbId is the entry's position in the loaded list; an entry that the server gave no id can't be deleted. */
	@Override
	public void deleteLog(int dbId, String number, int createdDate) {
		List<String> paths = mLogPaths;
		// dbId is checked against the full list, not the filtered one: with MISSED shown, ids are
		// still the full-list positions written in setLogs.
		if (dbId < 0 || dbId >= paths.size() || paths.get(dbId) == null) {
			Log.w(TAG, "deleteLog - no server id for entry " + dbId);
			return;
		}
		deleteOnServer(paths.get(dbId));
	}

	@Override
	public void deleteAllLog() {
		// The empty path here and "Missed" below are passed to the connection manager in place of
		// an entry path.
		deleteOnServer("");
	}

	@Override
	public void deleteMissedCallsLog() {
		deleteOnServer("Missed");
	}

	@Override
	public void createNewLog(ICommLog aCommLog) {
		reloadCommLogData();
	}

	/** Server entries have no recording. */
	@Override
	public boolean deleteRecordingFile(int dbId, String number) {
		return false;
	}

	// Server entries carry the server's names: nothing is matched against the contacts.

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject aLog) {
		return new ArrayList<GenbandContactDataObject>();
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> aContactList, CallLogDataObject aLog) {
		return 0;
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject aLog) {
		return new ArrayList<ContactIDPhoneNumberPair>();
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aContactList, CallLogDataObject aLog) {
		return 0;
	}

	@Override
	public CallLogDataObject getCommLogItem(int aItemId) {
		// aItemId indexes the list as currently filtered, and an index outside it throws
		// IndexOutOfBoundsException.
		return getShownLogs().get(aItemId);
	}

	@Override
	public List<CallLogDataObject> getAllCallLogs() {
		return new ArrayList<CallLogDataObject>(mAllLogs);
	}

	private CallLogDataObject getNewest(int aCallStatus) {
		// mAllLogs is newest first, so the first match is the newest entry with that status, or
		// null if there is none.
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
		return getShownLogs().size();
	}

	@Override
	public int getMissedCallCount() {
		int count = 0;
		for (CallLogDataObject log : mAllLogs) {
			// Server times are compared with the device clock; an entry whose time failed to parse
			// (0) never counts.
			if (log.getCallStatus() == STATUS_MISSED && log.getTime() > mReadTime)
				count++;
		}
		return count;
	}

	@Override
	public ECallLogFilterType getCallLogFilterType() {
		return mFilterType;
	}

	@Override
	public void setCallLogFilterType(final ECallLogFilterType aCallLogFilterType) {
		// No reload is needed because getShownLogs filters on every call.
		mFilterType = aCallLogFilterType;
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
		// Counted before mReadTime moves, so the result is how many were new; observers hear 0
		// only when that number was above 0.
		int count = getMissedCallCount();
		mReadTime = System.currentTimeMillis();
		if (count > 0)
			fireOnMissedCallListUpdated(0);
		return count;
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject aLog) {
		return new ArrayList<XmppBuddy>();
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> aBuddyList, CallLogDataObject aLog) {
		return 0;
	}

	@Override
	public void addContactTypeForNumber(String aNumber, final ContactFullInfo.ContactFullInfoType aType) {
	}

	@Override
	public void setPositionForScreen(int aItemId) {
		// A position out of range leaves the selected entry unchanged.
		List<CallLogDataObject> shown = getShownLogs();
		if (aItemId >= 0 && aItemId < shown.size())
			mCommLogDataObject = shown.get(aItemId);
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String aPhoneNumber, String aName, long aContactId) {
		return 0;
	}

	@Override
	public int updateContactNameById(String aNewName, long aContactId) {
		return 0;
	}

	@Override
	public int updateNumberType(String aPhoneNumber, int aType) {
		return 0;
	}

	private void fireOnLogListUpdated() {
		notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
			@Override
			public void execute(ICommLogCtrlObserver observer) {
				observer.onLogListUpdated();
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
