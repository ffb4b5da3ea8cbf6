package com.lanvino.common.controller.callmonitor.blf;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;

/**
 * Busy lamp field actions on monitored lines.
 */
public interface IBusyLampFieldCtrlActions {

	void answerCall(PhoneBox aPhoneBox);

	/** Barges into the monitored dialog aDialogId of aRemoteLineUri from local line aLocalLineId. */
	void joinCall(String aRemoteLineUri, String aDialogId, int aLocalLineId, int aCallId);
}
