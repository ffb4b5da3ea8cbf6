/*
 * Read-only view of connectivity: an observable for controller observers, plus queries for
 * connection type, data connectivity, signal strength and cell mode.
 */
package com.lanvino.common.connectivity;

import android.telephony.SignalStrength;

import com.lanvino.common.util.IObservable;

public interface IConnectivityController {
		IObservable<IConnectivityCtrlObserver> getObservable();
		IConnectivityCtrlObserver.EDataConType getConnectionType();
		boolean isDataConnected();
		SignalStrength getSignalStrength();
		IConnectivityEvents.ECellType getCellModeType();
}
