package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

import java.util.EventListener;

/**
 * Told of the progress of a telephony feature, then of its success or failure (one of them, once).
 */
public interface TelephonyFeatureListener extends EventListener {

	void executionProgress(TelephonyFeatureEvent event);

	void executionSuccess(TelephonyFeatureEvent event);

	void executionFailure(TelephonyFeatureEvent event);
}
