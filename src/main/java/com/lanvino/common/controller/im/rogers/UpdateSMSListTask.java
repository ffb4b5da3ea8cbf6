/*
 * Merges the server's SMS threads into the session map and the IM database on a background thread,
 * holding the IM controller's update lock so that no other update touches the sessions at the same
 * time. mergeThreads picks the SMS account, then for each thread finds or creates the session
 * keyed by the account's nickname and the remote number. It makes sure the stored messages are
 * loaded, gives each SMS a stable external id, and writes only the messages the session accepts.
 * The callback runs on the main thread once the merge ends.
 */
package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Merges the SMS threads from the sync server into the SMS sessions of the SMS account and the IM
 * database, in the background and under the IM update lock. A message is stored once: its
 * external id ("VAS-SMS-" and the server's id) tells it apart.
 */
public class UpdateSMSListTask extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = "UpdateSMSListTask";
	static final String EXT_ID_PREFIX = "VAS-SMS-";

	public interface ICallBack {
		void onFinishUpdateSmsListTask();
	}

	private final ICallBack mCallBack;
	private final IController mCtrl;
	private final SmsThreadsParsedResult mThreads;
	private final ConcurrentHashMap<String, ImSession> mSessionsMap;
	private final ImDatabaseHelper mImDbHelper;

	public UpdateSMSListTask(ICallBack aCallBack, IController aCtrl, SmsThreadsParsedResult aThreads,
			ConcurrentHashMap<String, ImSession> aSessionsMap, ImDatabaseHelper aImDbHelper) {
		mCallBack = aCallBack;
		mCtrl = aCtrl;
		mThreads = aThreads;
		mSessionsMap = aSessionsMap;
		mImDbHelper = aImDbHelper;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		Lock lock = ((IImCtrlEvents) mCtrl.getImCtrl().getEvents()).getImUpdateLock();
		try {
			// An interrupt while waiting for the lock skips the merge altogether. Those threads
			// are dropped, not retried.
			lock.lockInterruptibly();
		} catch (InterruptedException e) {
			return null;
		}
		try {
			mergeThreads(mCtrl, mThreads.getThreads(), mSessionsMap, mImDbHelper);
		} finally {
			// Unlocking in finally keeps an exception during the merge from blocking every later
			// IM update.
			lock.unlock();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after the background work, including when the merge was skipped,
		// unless the task was cancelled.
		mCallBack.onFinishUpdateSmsListTask();
	}

	/**
	 * Adds each thread's messages that the session lacks, creating the session when needed.
	 * Returns the number of messages added; 0 when no account has SMS.
	 */
	static int mergeThreads(IController aCtrl, List<SmsThreadsParsedResult.SmsThread> aThreads,
			ConcurrentHashMap<String, ImSession> aSessionsMap, ImDatabaseHelper aImDbHelper) {
		Account account = getSmsAccount(aCtrl);
		if (account == null) {
			Log.w(LOG_TAG, "mergeThreads - no SMS account, threads dropped");
			return 0;
		}
		int added = 0;
		for (SmsThreadsParsedResult.SmsThread thread : aThreads) {
			// The key includes the account nickname and the eSMS type, so the same number under
			// another account or in another session type is a separate session.
			String key = ImpsUtils.getImSessionKey(account.getStr(EAccSetting.Nickname), thread.remoteNumber, ImSession.ESessionType.eSMS, null);
			ImSession session = aSessionsMap.get(key);
			// A new session has nothing stored yet, so it is marked loaded. Its conversation row
			// is created before the session enters the map.
			if (session == null) {
				session = new ImSession(account, thread.remoteNumber, ImSession.ESessionType.eSMS);
				session.setMessagesLoaded(true);
				aImDbHelper.createImConversation(session);
				aSessionsMap.put(key, session);
			} else if (!session.areMessagesLoaded()) {
				// An existing session loads its stored messages before the merge, so the session
				// knows what is already kept when it decides which messages to accept.
				aImDbHelper.getAllConversationMessages(session);
			}

			for (SmsMessage sms : thread.messages) {
				Date date = new Date(sms.getDate());
				InstantMessage im = new InstantMessage(session, sms.isIncoming() ? InstantMessage.EInstantMessageType.Incoming
						: InstantMessage.EInstantMessageType.Outgoing, sms.getBody(), date, date);
				// With a server id of "42" this gives "VAS-SMS-42". Without an id, a message dated
				// 1000, incoming, with body "hi" gives "VAS-SMS-1000i" plus the hex of
				// "hi".hashCode() (3329), which is "VAS-SMS-1000id01". A null body is hashed as
				// the string "null".
				im.setExternalId(EXT_ID_PREFIX + (sms.getId() != null ? sms.getId()
						: sms.getDate() + (sms.isIncoming() ? "i" : "o") + Integer.toHexString(String.valueOf(sms.getBody()).hashCode())));
				// Outgoing messages start read and incoming ones start unread.
				im.setRead(!sms.isIncoming());
				// The message is written to the database and counted only when the session accepts
				// it.
				if (session.addImToSession(im)) {
					aImDbHelper.createImSkipIfExists(im);
					added++;
				}
			}
			// The conversation's modification time is updated for every thread, even one that
			// added no message.
			aImDbHelper.updateImConversationModTime(session);
		}
		Log.d(LOG_TAG, "mergeThreads - threads: " + aThreads.size() + ", messages added: " + added);
		return added;
	}

	/**
	 * The primary account when it has SMS, else the first enabled account that has it.
	 */
	private static Account getSmsAccount(IController aCtrl) {
		IAccountsCtrlActions accounts = (IAccountsCtrlActions) aCtrl.getAccountsCtrl().getEvents();
		Account primary = accounts.getPrimaryAccount();
		// The primary account qualifies on its IsSMS setting alone, while the other accounts must
		// also be enabled.
		if (primary != null && primary.getBool(EAccSetting.IsSMS)) {
			return primary;
		}
		// When the primary account does not qualify, the first enabled SMS account in the
		// controller's order is used.
		for (Account account : accounts.getAccounts()) {
			if (account.isEnabled() && account.getBool(EAccSetting.IsSMS)) {
				return account;
			}
		}
		return null;
	}
}
