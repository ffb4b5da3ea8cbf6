/*
 * Observers told when the emergency (E911) address has been updated.
 */
package com.lanvino.common.controller.e911;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Emergency (E911) address events.
 */
public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver {

	void onE911AddressUpdated();
}
