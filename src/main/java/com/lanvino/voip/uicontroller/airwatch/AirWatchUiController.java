package com.lanvino.voip.uicontroller.airwatch;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * Fronts the AirWatch controller for the main activity of AirWatch builds. Neither side offers an
 * action yet: it only follows the controller while the UI lives.
 */
public class AirWatchUiController extends SpecUICtrl<IUICtrlObserver, IAirWatchUiController, IUIStateEnum>
								  implements IAirWatchControllerObserver, IUIBaseType.AirWatchInterface, IAirWatchUiController {

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	public AirWatchUiController(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mCtrl.getEvents().getAirWatchCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IAirWatchUiController getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getAirWatchCtrl().getObservable().detachObserver(this);
	}
}
