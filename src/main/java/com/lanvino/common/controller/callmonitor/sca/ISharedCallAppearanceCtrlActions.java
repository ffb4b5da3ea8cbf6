package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.controller.callmonitor.MonitoredLine;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;

import java.util.List;

/**
 * Shared call appearance actions; a call on a shared line is named by the line handle and its
 * appearance number.
 */
public interface ISharedCallAppearanceCtrlActions {

	void answerCall(PhoneBox aPhoneBox);

	void scapBridgeIn(String aLineHandle, int aAppearance);

	void scapHold(String aLineHandle, int aHoldProperty);

	void scapJoin(String aLineHandle, int aAppearance);

	void makeExclusive(String aLineHandle, int aAppearance, boolean aLock);

	void makeCall(String aSipAccountUri, String aNumber);

	void makeConferenceCall(String aSipAccountUri, int aCallId, int aType);

	List<MonitoredLine> getAllMonitoredLines();

	String getSelectedMonitoredLine();

	MonitoredLine getMonitoredLine(String aMonitoredLineUri);

	void setSelectedMonitoredLine(String aMonitoredLineUri);
}
