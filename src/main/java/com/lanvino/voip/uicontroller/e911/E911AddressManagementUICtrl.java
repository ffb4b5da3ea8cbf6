package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Plain stand-in for the operator's E911 address service, whose protocol can't be had here and
 * which nothing in the code describes. It fronts the E911 address controller and relays its
 * address updates to the UI observers; a request is only logged, and it reports no address (""),
 * so the dialer shows its loading prompt; the dialer's edit button opens the address portal page.
 */
public class E911AddressManagementUICtrl extends SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IUIStateEnum>
										 implements IE911AddressManagementCtrlObserver, IUIBaseType.E911AddressManagement, IE911AddressManagementUICtrlActions {

	private static final String LOG_TAG = E911AddressManagementUICtrl.class.getSimpleName();

	private IController mCtrl;

	public E911AddressManagementUICtrl(IController ctrl, IUIController uiCtrl) {
		mCtrl = ctrl;
		mCtrl.getE911AddressCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IE911AddressManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getE911AddressCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void requestE911Address() {
		Log.d(LOG_TAG, "requestE911Address: the E911 controller offers no address request");
	}

	@Override
	public String getFormattedE911Address() {
		// the controller holds no address, so the screens show theirs as loading
		return "";
	}

	@Override
	public void onE911AddressUpdated() {
		notifyObserver(new INotificationAction<IE911AddressManagementUICtrlObserver>() {
			@Override
			public void execute(IE911AddressManagementUICtrlObserver observer) {
				observer.onE911AddressUpdated();
			}
		});
	}
}
