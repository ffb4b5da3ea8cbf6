package com.lanvino.common.controller.commlog;

import android.database.Cursor;

import com.lanvino.common.util.Validator;

/**
 * One stored call-log entry, read from a row of the call-log table (CallLogDBHelper). The call
 * status is the stored one: 0 incoming, 1 outgoing, 2 missed.
 */
public class CallLogDataObject {
	private int mId;
	private int mContactId;
	private String mName;
	private String mNumber;
	private int mDuration;
	private long mTime;
	private int mCallStatus;
	private String mAccount;
	private String mRecordingFile;
	private String mAccountDomain;
	private String mRemoteHost;
	private String mRemoteName;
	private String mGenbandKey = "";

	/** The entry at the cursor's current row. */
	public CallLogDataObject(Cursor c) {
		mId = c.getInt(c.getColumnIndex("_id"));
		mContactId = (int) c.getLong(c.getColumnIndex("commlog_contact_id"));
		mName = c.getString(c.getColumnIndex("name"));
		mNumber = c.getString(c.getColumnIndex("number"));
		mDuration = c.getInt(c.getColumnIndex("duration"));
		mTime = c.getLong(c.getColumnIndex("dtime"));
		mCallStatus = c.getInt(c.getColumnIndex("callstat"));
		mAccount = c.getString(c.getColumnIndex("account"));
		mRecordingFile = c.getString(c.getColumnIndex("recording_file"));
		mAccountDomain = c.getString(c.getColumnIndex("account_domain"));
		mRemoteHost = c.getString(c.getColumnIndex("remote_host"));
		mRemoteName = c.getString(c.getColumnIndex("remote_name"));
	}

	public int getId() {
		return mId;
	}

	public int getContactId() {
		return mContactId;
	}

	public String getName() {
		return mName;
	}

	public String getNumber() {
		return mNumber;
	}

	/** In seconds. */
	public int getDuration() {
		return mDuration;
	}

	/** Start of the call, in milliseconds. */
	public long getTime() {
		return mTime;
	}

	public int getCallStatus() {
		return mCallStatus;
	}

	/** Nickname of the account of the call. */
	public String getAccount() {
		return mAccount;
	}

	public String getRecordingFile() {
		return mRecordingFile;
	}

	public String getAccountDomain() {
		return mAccountDomain;
	}

	public String getRemoteHost() {
		return mRemoteHost;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	/** Nickname of the Genband contact matched to the entry, "" when none. */
	public String getGenbandKey() {
		return mGenbandKey;
	}

	public void setGenbandKey(String genbandKey) {
		mGenbandKey = genbandKey;
	}

	/** Whether the remote party withheld its identity (anonymous@anonymous.invalid). */
	public boolean isAnonymous() {
		return Validator.isAnonymousAddress(mNumber) || "anonymous.invalid".equalsIgnoreCase(mRemoteHost);
	}
}
