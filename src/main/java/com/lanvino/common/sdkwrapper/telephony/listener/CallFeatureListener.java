package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;

import java.util.EventListener;

/**
 * Told once when a call feature requested from the call manager has completed; the event may be
 * null when there is no status to report.
 */
public interface CallFeatureListener extends EventListener {

	void featureCompleted(CallFeatureEvent event);
}
