/*
 * Observer type of call management; it declares no callbacks of its own.
 */
package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICallManagementCtrlObserver extends IRealCtrlObserver {
}
