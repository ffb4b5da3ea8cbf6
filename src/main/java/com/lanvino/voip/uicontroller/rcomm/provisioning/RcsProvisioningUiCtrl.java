/*
 * Attaches itself to the RCS provisioning controller's observable in the constructor and detaches
 * in onUiCtrlShutDown, so each instance must be shut down or the controller keeps a reference to
 * it. A server message arrives through onUserMessageReceived and is passed to the attached UI
 * observers through notifyObserver. The user's answer, respondToConditions, goes straight to the
 * controller's actions interface with the same handle, which ties the answer to the message it
 * replies to.
 */
package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Fronts the RCS provisioning controller: the server's messages for the user reach the UI
 * observers, and the user's answer goes back to the controller.
 */
public class RcsProvisioningUiCtrl extends SpecUICtrl<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlEvents, IUIStateEnum>
								   implements IRcsProvisioningCtrlObserver, IUIBaseType.RcsProvisionInterface, IRcsProvisioningUICtrlEvents {

	private IController mCtrl;
	private IRcsProvisioningCtrlActions mRcsProvisioningCtrl;

	public RcsProvisioningUiCtrl(IController ctrl, IUIController uiCtrl) {
		mCtrl = ctrl;
		// The controller's events object is cast to its actions interface, and respondToConditions
		// reaches the controller through that cast.
		mRcsProvisioningCtrl = (IRcsProvisioningCtrlActions) mCtrl.getRcsProvisioningCtrl().getEvents();
		mCtrl.getRcsProvisioningCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IRcsProvisioningUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getRcsProvisioningCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void respondToConditions(boolean accept, int handle) {
		mRcsProvisioningCtrl.respondToConditions(accept, handle);
	}

	@Override
	public void onUserMessageReceived(final int handle, final String title, final String message, final boolean showAcceptButton, final boolean showRejectButton) {
		// The parameters are final so the anonymous action can capture them. notifyObserver then
		// applies that action to the attached observers.
		notifyObserver(new INotificationAction<IRcsProvisioningUICtrlObserver>() {
			@Override
			public void execute(IRcsProvisioningUICtrlObserver observer) {
				observer.onUserMessageReceived(handle, title, message, showAcceptButton, showRejectButton);
			}
		});
	}
}
