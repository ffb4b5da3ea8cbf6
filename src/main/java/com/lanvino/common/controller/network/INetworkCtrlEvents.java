package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Queries of the network controller: the current connection type and the connectivity controller
 * below it.
 */
public interface INetworkCtrlEvents {

	EConnType getConnectionStatus();

	IConnectivityController getConnectivityCtrl();

	boolean isCellServiceReady();

	NetworkController.NetworkInterfaceInfo getDirectConnNetworkInterface(boolean aUpdate);

	NetworkController.NetworkInterfaceInfo getVpnNetworkInterface(boolean aUpdate);
}
