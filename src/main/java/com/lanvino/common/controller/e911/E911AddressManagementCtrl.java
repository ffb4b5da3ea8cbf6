package com.lanvino.common.controller.e911;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Plain stand-in for the operator's emergency (E911) address service, whose protocol can't be had
 * here: its interface offers no action, so no address update is ever reported to the observers.
 */
public class E911AddressManagementCtrl extends RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> implements IE911AddressManagementCtrlEvents {

	@Override
	public IE911AddressManagementCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}
}
