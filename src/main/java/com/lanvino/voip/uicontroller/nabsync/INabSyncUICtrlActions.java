/*
 * Lets screens ask for a contact sync and say what triggered the request.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;

public interface INabSyncUICtrlActions extends IUICtrlEvents {

	public void syncContacts(NabSyncController.NabSyncTrigger trigger);
}
