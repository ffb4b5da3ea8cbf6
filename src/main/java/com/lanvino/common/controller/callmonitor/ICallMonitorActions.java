/*
 * Operations the call monitor offers: call control on a phone box, keeping an ordered favourites
 * list, list queries over incoming, active, favourite and subscribed boxes, and choosing the SCA
 * line used for outgoing calls.
 */
package com.lanvino.common.controller.callmonitor;

import com.lanvino.common.controller.callmonitor.data.CallMonitorGroup;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;

import java.util.List;

/**
 * Call monitor actions over the phone boxes of busy lamp field (BLF) and shared call appearance
 * (SCA) monitoring.
 */
public interface ICallMonitorActions {

	void answerCall(PhoneBox aPhoneBox);

	void bargeIn(PhoneBox aPhoneBox, int aCallId, int aLocalLineId);

	void park(PhoneBox aPhoneBox, int aHoldProperty);

	void pickUp(PhoneBox aPhoneBox);

	void makeExclusive(PhoneBox aPhoneBox, boolean aLock);

	void makeCall(String aSipAccountUri, String aNumber);

	void makeConferenceCall(String aSipAccountUri, int aCallId, int aType);

	void hangup(PhoneBox aPhoneBox, int aCallId);

	void addToFavorites(PhoneBox aPhoneBox);

	/**
	 * aNewPosition is the box's new place in the favourites order.
	 */
	void moveFavorite(PhoneBox aPhoneBox, int aNewPosition);

	/**
	 * Favourites are removed by the phone box id, not by the box.
	 */
	void removeFromFavorites(String aPhoneBoxId);

	List<PhoneBox> getAllIncomingCalls();

	List<PhoneBox> getAllActiveCalls();

	List<PhoneBox> getAllFavorites();

	List<PhoneBox> getAllSubscribed();

	List<PhoneBox> getPhoneBoxListPerCall();

	void clearAllMonitoringData();

	List<CallMonitorGroup> getGroupsData();

	List<MonitoredLine> getAllScaMonitoredLines();

	/**
	 * The SCA controller's matching query returns null until a line is selected.
	 */
	String getSelectedScaMonitoredLine();

	MonitoredLine getScaMonitoredLine(String aMonitoredLineUri);

	void setSelectedScaMonitoredLine(String aMonitoredLineUri);

	String getLastDialedNumber();
}
