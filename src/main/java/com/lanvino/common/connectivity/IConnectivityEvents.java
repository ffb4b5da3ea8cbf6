package com.lanvino.common.connectivity;

/**
 * Events that drive the connectivity state machine (BaseConnectivityState and its subclasses).
 */
public interface IConnectivityEvents {

	/** Generation of the cellular data network. */
	enum ECellType { eNone, e2G, e2_5G, e3G, e3_5G, e3_75G, e4G, eEvDo0, eEvDoA }

	void onPowerOff();

	void onConnectedWifi();

	void onConnectedCell(ECellType aType);

	void onCell(ECellType aType);

	void onCellDisconnected();

	void onDisconnected();

	void onSuspended();
}
