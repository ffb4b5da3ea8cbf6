/*
 * Keeps call management items by key and the item the user opened last, and answers whether any
 * item is active. Items are made on first request and kept as long as this object. The controller
 * is observed from the constructor to onUiCtrlShutDown. requestActiveRule only writes a debug log
 * line, and this class sends nothing to its observers.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.HashMap;
import java.util.Map;

/**
 * The call management items (one per web page, by key) and the one the user opened last; a rule is
 * active while one of the items is. The call management controller offers no rule query: a
 * request is only logged.
 */
public class CallManagementUICtrl extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, IUIStateEnum>
								  implements ICallManagementCtrlObserver, IUIBaseType.CallManagementinterface, ICallManagementUICtrlActions {

	private static final String LOG_TAG = CallManagementUICtrl.class.getSimpleName();

	private IController mCtrl;
	/**
	 * Guarded by the object's lock in hasActiveRule and getItem.
	 */
	private final Map<String, CallManagementItem> mItems = new HashMap<String, CallManagementItem>();
	private CallManagementItem mCurrentItem;

	public CallManagementUICtrl(IController ctrl, IUIController uiCtrl) {
		mCtrl = ctrl;
		mCtrl.getCallManagementCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ICallManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getCallManagementCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void requestActiveRule() {
		Log.d(LOG_TAG, "requestActiveRule: the call management controller offers no rule query");
	}

	@Override
	public synchronized boolean hasActiveRule() {
		// Stops at the first active item; with no items yet the result is false.
		for (CallManagementItem item : mItems.values()) {
			if (item.isActive())
				return true;
		}
		return false;
	}

	@Override
	public synchronized CallManagementItem getItem(String key) {
		CallManagementItem item = mItems.get(key);
		// A key asked for the first time gets a new item, which is stored, so later calls with the
		// same key return the same instance.
		if (item == null) {
			item = new CallManagementItem(key);
			mItems.put(key, item);
		}
		return item;
	}

	@Override
	public CallManagementItem getCallManagementItem() {
		return mCurrentItem;
	}

	@Override
	public void setCallManagementItem(CallManagementItem item) {
		mCurrentItem = item;
	}
}
