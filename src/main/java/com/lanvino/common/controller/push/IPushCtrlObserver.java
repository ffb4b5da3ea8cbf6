/*
 * Observer of the push controller; its one event reports an app shutdown that push started.
 */
package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Push controller events.
 */
public interface IPushCtrlObserver extends IRealCtrlObserver {

	void onPushInitiatedShutdown();
}
