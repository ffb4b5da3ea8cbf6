package com.lanvino.common.controller.phone;

/**
 * What call statistics gathering (ActiveCallStats) needs of the phone controller.
 */
public interface IPhoneCtrlCallStat {

	/** Kinds of call statistics events. */
	enum ECallStatEvent { PACKET_LOSS, NETWORK_ISSUE, CALL_QUALITY }

	void fireCallStatEvent(ECallStatEvent aEvent, boolean aLowQuality, int aLoss, int aAvgLoss, int aCallQuality);

	boolean showingPacketLossInfo();

	boolean isThisVersionRated();
}
