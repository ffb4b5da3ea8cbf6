/*
 * Callbacks of the busy lamp field controller. BusyLampFieldController sends only onPhoneBoxAdded,
 * once per configured line from onReadyCtrl, passing the line's URI as aPhoneBoxUri.
 */
package com.lanvino.common.controller.callmonitor.blf;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Phone box events of the busy lamp field controller.
 */
public interface IBusyLampFieldCtrlObserver extends IRealCtrlObserver {

	void onPhoneBoxAdded(String aPhoneBoxUri, PhoneBox aPhoneBox);

	void onPhoneBoxUpdated(String aPhoneBoxUri, PhoneBox aPhoneBox);

	void onPhoneBoxRemoved(String aPhoneBoxId);

	void onPhoneBoxCallAdded(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallUpdated(String aPhoneBoxId, PhoneBoxCall aCall);

	void onPhoneBoxCallRemoved(String aPhoneBoxId, String aPhoneBoxUri);
}
