/*
 * Observers of the dialog controller; this adds no events to IRealCtrlObserver.
 */
package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
