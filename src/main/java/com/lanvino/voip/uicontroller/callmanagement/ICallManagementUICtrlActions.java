package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface ICallManagementUICtrlActions extends IUICtrlEvents {

	/**
	 * Asks the server which call management rule is active; observers hear the answer.
	 */
	public void requestActiveRule();

	public boolean hasActiveRule();

	/**
	 * @return the item of the given key (such as "call_management_911")
	 */
	public CallManagementItem getItem(String key);

	/**
	 * The item the user opened last.
	 */
	public CallManagementItem getCallManagementItem();

	public void setCallManagementItem(CallManagementItem item);
}
