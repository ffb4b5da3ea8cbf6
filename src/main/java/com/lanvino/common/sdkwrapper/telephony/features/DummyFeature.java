package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallManager;

/**
 * A feature that does nothing and succeeds at once; it wakes the feature queue, for example when
 * the manager stops.
 */
public class DummyFeature extends TelephonyFeature {

	public DummyFeature(CallManager manager) {
		super(manager);
	}

	@Override
	public int getCallId() {
		return -1;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	protected void executeFeature() {
		success(null, 200);
	}
}
