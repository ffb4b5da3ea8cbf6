package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * The BroadWorks service management's place among the UI controllers. Its screen reaches the
 * services through their controller (Controllers.get().bwServiceMgt), so this one offers no action.
 */
public class BWServiceMgtUICtrl extends SpecUICtrl<IUICtrlObserver, IUICtrlEvents, Void>
		implements IUIBaseType.BWServiceMgt, IUICtrlEvents {

	public BWServiceMgtUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
	}

	@Override
	public IUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}
}
