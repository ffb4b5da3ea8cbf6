/*
 * Observers of the Good Dynamics controller; this declares no events of its own.
 */
package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGoodControllerObserver extends IRealCtrlObserver {
}
