package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * The BroadWorks contacts' place among the UI controllers. The screens reach the BroadWorks
 * contacts through their controller (Controllers.get().bwContact), so this one offers no action.
 */
public class BWContactUICtrl extends SpecUICtrl<IUICtrlObserver, IUICtrlEvents, Void>
		implements IUIBaseType.BWContact, IUICtrlEvents {

	public BWContactUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
	}

	@Override
	public IUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}
}
