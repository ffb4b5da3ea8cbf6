package com.lanvino.common.connectivity;

/**
 * Callbacks of the connectivity controller: data connection, cell mode and cellular service
 * state changes.
 */
public interface IConnectivityCtrlObserver {

	/** Kind of data connection the device uses. */
	enum EDataConType { eNone, eWiFi, eCell, eVPN }

	/** Cellular service state, as android.telephony.ServiceState reports it. */
	enum EServiceState { eAvailable, eOutOfService, eEmergencyOnly, ePowOff }

	void onDataConnected(EDataConType aType, IConnectivityEvents.ECellType aCellType, boolean aSimultaneous);

	void onDataDisconnected_();

	void onDataSuspended(boolean aSuspended);

	void onCellModeChanged(boolean aIsInCallModeWanted);

	void onServiceStatusChanged(EServiceState aState);
}
