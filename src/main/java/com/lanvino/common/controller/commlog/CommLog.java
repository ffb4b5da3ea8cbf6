/*
 * A mutable holder for one call's log data, with a setter for each ICommLog getter, so a caller
 * fills it field by field before handing it on. Strings start as "" and ids as -1, so a reader
 * such as LocalCallLogController gets empty values rather than null for any field left unset.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;

import java.util.Date;

/**
 * The call-log entry the phone controller fills in for a finished or failed call.
 */
public class CommLog implements ICommLog {
	/**
	 * LocalCallLogController compares this with 1: 1 is stored as incoming and any other value as
	 * outgoing, unless the filter type is MISSED.
	 */
	private int mDirection;
	/**
	 * Defaults to answered, so a caller reporting a missed, cancelled or terminated call must set
	 * it.
	 */
	private ECallStatus mCallStatus = ECallStatus.CALL_STATUS_ANSWERED;
	private long mCallDuration;
	private int mStatus;
	/**
	 * Set to the moment the object is built, and LocalCallLogController stores its millisecond
	 * value as the row's time, so an entry left unset carries its construction time.
	 */
	private Date mTime = new Date();
	private String mRemoteExtension = "";
	private String mRemoteDomain = "";
	private String mDisplayName = "";
	private String mRemoteName = "";
	/**
	 * -1 is the no-contact value, the same -1 that BroadWorks rows and local rows with a cleared
	 * contact carry.
	 */
	private long mContactID = -1;
	private String mAccountNickname = "";
	private String mAccountDomain = "";
	private String mAccountUsername = "";
	/**
	 * LocalCallLogController uses this to find the call's temporary recording and rename it after
	 * the inserted row; it stays -1 when unset.
	 */
	private int mOrigCallId = -1;
	private String mRecordingFile = "";
	private String mForwardTo = "";
	private boolean mEnterpriseCall;
	/**
	 * ALL by default; MISSED makes LocalCallLogController store the entry as a missed call
	 * whatever its direction, which also marks it as new.
	 */
	private LocalCallLogController.ECallLogFilterType mCallFilterType = LocalCallLogController.ECallLogFilterType.ALL;

	@Override
	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		mDirection = direction;
	}

	@Override
	public ECallStatus getCallStatus() {
		return mCallStatus;
	}

	public void setCallStatus(ECallStatus callStatus) {
		mCallStatus = callStatus;
	}

	@Override
	public long getCallDuration() {
		return mCallDuration;
	}

	public void setCallDuration(long callDuration) {
		mCallDuration = callDuration;
	}

	@Override
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	@Override
	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		mTime = time;
	}

	@Override
	public String getRemoteExtension() {
		return mRemoteExtension;
	}

	public void setRemoteExtension(String remoteExtension) {
		mRemoteExtension = remoteExtension;
	}

	@Override
	public String getRemoteDomain() {
		return mRemoteDomain;
	}

	public void setRemoteDomain(String remoteDomain) {
		mRemoteDomain = remoteDomain;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	@Override
	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String remoteName) {
		mRemoteName = remoteName;
	}

	@Override
	public long getContactID() {
		return mContactID;
	}

	public void setContactID(long contactID) {
		mContactID = contactID;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String accountNickname) {
		mAccountNickname = accountNickname;
	}

	@Override
	public String getAccountDomain() {
		return mAccountDomain;
	}

	public void setAccountDomain(String accountDomain) {
		mAccountDomain = accountDomain;
	}

	@Override
	public String getAccountUsername() {
		return mAccountUsername;
	}

	public void setAccountUsername(String accountUsername) {
		mAccountUsername = accountUsername;
	}

	@Override
	public int getOrigCallId() {
		return mOrigCallId;
	}

	public void setOrigCallId(int origCallId) {
		mOrigCallId = origCallId;
	}

	@Override
	public String getRecordingFile() {
		return mRecordingFile;
	}

	public void setRecordingFile(String recordingFile) {
		mRecordingFile = recordingFile;
	}

	@Override
	public String getForwardTo() {
		return mForwardTo;
	}

	public void setForwardTo(String forwardTo) {
		mForwardTo = forwardTo;
	}

	@Override
	public boolean isEnterpriseCall() {
		return mEnterpriseCall;
	}

	public void setEnterpriseCall(boolean enterpriseCall) {
		mEnterpriseCall = enterpriseCall;
	}

	@Override
	public LocalCallLogController.ECallLogFilterType getCallFilterType() {
		return mCallFilterType;
	}

	public void setCallFilterType(LocalCallLogController.ECallLogFilterType callFilterType) {
		mCallFilterType = callFilterType;
	}
}
