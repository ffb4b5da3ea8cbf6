/*
 * Observer type of AirWatchController; it adds no callbacks to IRealCtrlObserver.
 */
package com.lanvino.common.controller.airwatch;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAirWatchControllerObserver extends IRealCtrlObserver {
}
