/*
 * Call management callbacks: the active rule state changed, or an item's web view needs reloading.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface ICallManagementUICtrlObserver extends IUICtrlObserver {

	public void onActiveRuleUpdated(boolean active);

	public void onRefreshWebview(CallManagementItem item);
}
