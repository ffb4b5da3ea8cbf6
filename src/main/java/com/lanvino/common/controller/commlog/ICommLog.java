package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;

import java.util.Date;

/**
 * A new call-log entry as the phone controller reports it when a call ends, for the call-log
 * controllers to store.
 */
public interface ICommLog {

	/** How the call went. */
	enum ECallStatus {
		CALL_STATUS_ANSWERED,
		CALL_STATUS_MISSED,
		CALL_STATUS_CANCELLED,
		CALL_STATUS_TERMINATED
	}

	/** 0 outgoing, 1 incoming. */
	int getDirection();

	ECallStatus getCallStatus();

	/** In seconds. */
	long getCallDuration();

	int getStatus();

	Date getTime();

	/** The remote party as logged: its user, or user@domain when the domain is not the account's. */
	String getRemoteExtension();

	String getRemoteDomain();

	String getDisplayName();

	String getRemoteName();

	/** The local contact of the remote party, -1 when none matched. */
	long getContactID();

	String getAccountNickname();

	String getAccountDomain();

	String getAccountUsername();

	int getOrigCallId();

	String getRecordingFile();

	String getForwardTo();

	boolean isEnterpriseCall();

	LocalCallLogController.ECallLogFilterType getCallFilterType();
}
