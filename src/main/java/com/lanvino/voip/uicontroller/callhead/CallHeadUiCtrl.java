/*
 * Passes the call head controller through to the UI layer. getUICtrlEvents hands out that
 * controller's own actions, and the head created and head clicked events it sends here are
 * relayed, with the same head, to each UI observer. Registration with the call head controller
 * lasts from the constructor to onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.UIController;

/**
 * Fronts the call head controller: its actions are handed out as they are, and its head events
 * reach the UI observers.
 */
public class CallHeadUiCtrl extends SpecUICtrl<ICallHeadCtrlObserver, ICallHeadCtrlActions, IUIStateEnum>
							implements ICallHeadCtrlObserver {

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	public CallHeadUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// Registered here and removed only in onUiCtrlShutDown; until then every head event is
		// relayed.
		mCtrl.getEvents().getCallHeadCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ICallHeadCtrlActions getUICtrlEvents() {
		// Not this object: callers act on the call head controller directly.
		return mCtrl.getEvents().getCallHeadCtrl().getEvents();
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getCallHeadCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onHeadCreated(final CallHeadData head) {
		// The same head object goes to every observer.
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(ICallHeadCtrlObserver observer) {
				observer.onHeadCreated(head);
			}
		});
	}

	@Override
	public void onHeadClicked(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(ICallHeadCtrlObserver observer) {
				observer.onHeadClicked(head);
			}
		});
	}
}
