package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;

/**
 * Places an intercom call: one to one, or one to many (paging), where the caller only speaks.
 */
public class OutgoingIntercomCallFeature extends OutgoingCallFeature {

	private final ECallType intercomType;

	public OutgoingIntercomCallFeature(CallManager manager, String accountId, String number, EEncryptAudio encryptAudio, boolean video, ECallType intercomType) {
		super(manager, accountId, number, encryptAudio, video);
		this.intercomType = intercomType;
	}

	@Override
	public int getNewCallId() {
		int callId = super.getNewCallId();
		call.setCallType(intercomType);
		return callId;
	}

	@Override
	protected int audioDirection() {
		return intercomType == ECallType.INTERCOM_1TOMANY ? 2 : 1;
	}

	/**
	 * With the intercom feature on, a number whose host is a multicast address (a paging group,
	 * 224.0.0.0 to 239.255.255.255) is a one-to-many intercom call; any other number is a generic
	 * call.
	 */
	public static ECallType isIntercomNumber(ISettingsCtrlActions settings, String number) {
		if (number == null || !settings.getBool(ESetting.FeatureIntercom))
			return ECallType.Generic;
		String host = number.substring(number.indexOf('@') + 1);
		for (char end : new char[] { ':', ';', '>' }) {
			if (host.indexOf(end) >= 0)
				host = host.substring(0, host.indexOf(end));
		}
		String[] parts = host.split("\\.");
		if (parts.length == 4 && parts[0].matches("\\d{3}")) {
			int first = Integer.parseInt(parts[0]);
			if (first >= 224 && first <= 239)
				return ECallType.INTERCOM_1TOMANY;
		}
		return ECallType.Generic;
	}
}
