package com.lanvino.common.controller.airwatch;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * AirWatch management state. Its interface offers nothing yet and no management agent reports to it, so it holds no state.
 */
public class AirWatchController extends RCtrlBase<IAirWatchControllerObserver, IAirWatchController> implements IAirWatchController {

	@Override
	public IAirWatchController getEvents() {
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
