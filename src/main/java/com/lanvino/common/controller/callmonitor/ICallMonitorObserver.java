/*
 * Call monitor callbacks; they mirror the BLF and SCA observers but name boxes only by id or by
 * the box itself, with no separate URI argument.
 */
package com.lanvino.common.controller.callmonitor;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Call monitor events, merged from the BLF and SCA controllers.
 */
public interface ICallMonitorObserver extends IRealCtrlObserver {

	void onClearAllMonitoringData();

	void onPhoneBoxAdded(PhoneBox aPhoneBox);

	void onPhoneBoxUpdated(PhoneBox aPhoneBox);

	void onPhoneBoxRemoved(String aPhoneBoxId);

	void onPhoneBoxCallAdded(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallUpdated(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallRemoved(String aPhoneBoxId, String aCallId);

	void onSelectedMonitoredLineChanged(String aMonitoredLineUri);

	/**
	 * SharedCallAppearanceController.makeExclusive always ends in the failure callback, never the
	 * success one.
	 */
	void onScaMakeExclusiveFailure(String aPhoneBoxId, PhoneBox aPhoneBox);

	void onScaMakeExclusiveSuccess(String aPhoneBoxId, PhoneBox aPhoneBox);
}
