package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Callbacks of the network controller.
 */
public interface INetworkCtrlObserver extends IRealCtrlObserver {

	/** Connection type as the network controller reports it; cellular split by speed. */
	enum EConnType {
		Initial("Initial"), None("None"), Wifi("WiFi"), CellUnknown("Cellular"), CellLowSpeed("Cellular (low speed)"),
		CellHighSpeed("Cellular (high speed)");

		private final String mName;

		EConnType(String aName) {
			mName = aName;
		}

		/** Readable name, shown in the connection lost message. */
		public String getName() {
			return mName;
		}

		public boolean isWiFi() {
			return this == Wifi;
		}

		public boolean isCell() {
			return this == CellUnknown || this == CellLowSpeed || this == CellHighSpeed;
		}
	}

	void onDataConnected(EConnType aConnType);

	void onDataDisconnected();

	void onConnectionLost(String aNetworkName);
}
