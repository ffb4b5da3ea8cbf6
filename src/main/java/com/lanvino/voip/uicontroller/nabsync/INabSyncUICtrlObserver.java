package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the address book sync; it declares no callback of its own.
 */
public interface INabSyncUICtrlObserver extends IUICtrlObserver {
}
