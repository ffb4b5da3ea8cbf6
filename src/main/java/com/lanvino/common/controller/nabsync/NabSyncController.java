package com.lanvino.common.controller.nabsync;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Network address book synchronisation. The sync is asked for by the UI (NabSyncUICtrl) with what
 * triggered it; this controller's interface offers no action of its own.
 */
public class NabSyncController extends RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> implements INabSyncCtrlActions {

	/** What asks for a synchronisation: a contact changed in the app, or the app went to the background or foreground. */
	public enum NabSyncTrigger {
		CONTACTCHANGEINTERNAL,
		BACKGROUND,
		FOREGROUND
	}

	@Override
	public INabSyncCtrlActions getEvents() {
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
