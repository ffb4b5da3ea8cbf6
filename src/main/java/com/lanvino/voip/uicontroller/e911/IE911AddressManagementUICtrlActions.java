package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;

public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {

	/**
	 * Asks the server for the emergency address; observers hear when it arrives.
	 */
	public void requestE911Address();

	/**
	 * @return the last emergency address received, formatted for display
	 */
	public String getFormattedE911Address();
}
