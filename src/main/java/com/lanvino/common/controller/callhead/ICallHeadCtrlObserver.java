/*
 * Callbacks an observer receives when a call head is created or clicked.
 */
package com.lanvino.common.controller.callhead;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Call head events.
 */
public interface ICallHeadCtrlObserver extends IRealCtrlObserver {

	void onHeadCreated(CallHeadData aHead);

	void onHeadClicked(CallHeadData aHead);
}
