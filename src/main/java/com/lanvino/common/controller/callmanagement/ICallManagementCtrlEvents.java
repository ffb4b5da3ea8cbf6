package com.lanvino.common.controller.callmanagement;

import android.telephony.SignalStrength;

/**
 * Call management queries.
 */
public interface ICallManagementCtrlEvents {

	/** The last cellular signal strength reported, or null when none is known. */
	SignalStrength getSignalStrength();
}
