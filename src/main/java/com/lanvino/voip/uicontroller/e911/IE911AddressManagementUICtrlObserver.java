/*
 * Screens implement this to hear when the emergency address changes.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IE911AddressManagementUICtrlObserver extends IUICtrlObserver {

	public void onE911AddressUpdated();
}
