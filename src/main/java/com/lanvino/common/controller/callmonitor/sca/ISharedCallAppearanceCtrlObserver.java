/*
 * Callbacks from the shared call appearance controller: phone box and call changes, the selected
 * line changing, and the outcome of an exclusive lock request. SharedCallAppearanceController
 * sends the selection callback on every selection and the failure callback on every lock request.
 */
package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Phone box and line selection events of the shared call appearance controller.
 */
public interface ISharedCallAppearanceCtrlObserver extends IRealCtrlObserver {

	void onPhoneBoxAdded(String aPhoneBoxUri, PhoneBox aPhoneBox);

	void onPhoneBoxUpdated(String aPhoneBoxUri, PhoneBox aPhoneBox);

	void onPhoneBoxRemoved(String aPhoneBoxId);

	void onPhoneBoxCallAdded(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallUpdated(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallRemoved(String aPhoneBoxId, String aPhoneBoxUri);

	/**
	 * Carries the URI exactly as passed to setSelectedMonitoredLine, which may be null.
	 */
	void onSelectedMonitoredLineChanged(String aMonitoredLineUri);

	void onScaMakeExclusiveFailure(String aPhoneBoxId, PhoneBox aPhoneBox);

	void onScaMakeExclusiveSuccess(String aPhoneBoxId, PhoneBox aPhoneBox);
}
