package com.lanvino.common.controller.contact.discovery;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Contact discovery: which contacts can be reached as softphone users. No setting or server of
 * this build names a discovery service, so no contact is discovered.
 */
public class ContactDiscoveryController extends RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions>
		implements IContactDiscoveryCtrlActions {

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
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

	@Override
	public ContactDiscoverySyncThread.Number getDiscoveryNumber(int aContactId) {
		return null;
	}
}
