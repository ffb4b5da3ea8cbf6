/*
 * Observer type for NabSyncController; it adds no callbacks of its own.
 */
package com.lanvino.common.controller.nabsync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INabSyncCtrlObserver extends IRealCtrlObserver {
}
