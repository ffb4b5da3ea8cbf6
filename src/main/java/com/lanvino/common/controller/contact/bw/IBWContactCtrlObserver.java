/*
 * One callback, on top of the shared observer base, for refreshes of the directory contact list.
 */
package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * BroadWorks directory events.
 */
public interface IBWContactCtrlObserver extends IRealCtrlObserver {

	void onContactListUpdated();
}
