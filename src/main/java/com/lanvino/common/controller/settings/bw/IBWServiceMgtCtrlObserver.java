/*
 * Observer of the BroadWorks service management controller, with no callbacks.
 */
package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
}
