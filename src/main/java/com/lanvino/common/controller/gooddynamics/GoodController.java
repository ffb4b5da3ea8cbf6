package com.lanvino.common.controller.gooddynamics;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * Good Dynamics container state. This flavour carries no Good Dynamics library (GoodLibraryWrapper does nothing), so there is no container state to follow and no event for the observers.
 */
public class GoodController extends RCtrlBase<IGoodControllerObserver, IGoodController> implements IGoodController {

	@Override
	public IGoodController getEvents() {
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
