/*
 * Observer of RCS capability changes; RcsCapabilityController reports account changes only while
 * FeatureRCS is on, and capability changes after each answer.
 */
package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * RCS capability events.
 */
public interface IRcsCapabilityCtrlObserver extends IRealCtrlObserver {

	void onRcsAccountChanged(Account aAccount);

	void onRcsCapabilitiesChanged();
}
