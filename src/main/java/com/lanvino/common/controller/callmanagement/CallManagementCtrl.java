/*
 * Answers signal strength queries by delegating to the connectivity controller reached through the
 * network controller's events. The reference is taken in onStartCtrl, so getSignalStrength needs
 * that call first. The controller serves as its own events interface.
 */
package com.lanvino.common.controller.callmanagement;

import android.content.Context;
import android.telephony.SignalStrength;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Call management: the cellular signal strength, as the network controller's connectivity
 * controller last saw it.
 */
public class CallManagementCtrl extends RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents>
		implements ICallManagementCtrlEvents {

	private INetworkCtrlEvents mNetworkCtrl;

	@Override
	public ICallManagementCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		// Until this runs, mNetworkCtrl is null.
		mNetworkCtrl = (INetworkCtrlEvents) aController.getNetworkCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public SignalStrength getSignalStrength() {
		// Read afresh on each call; nothing is cached here.
		return mNetworkCtrl.getConnectivityCtrl().getSignalStrength();
	}
}
