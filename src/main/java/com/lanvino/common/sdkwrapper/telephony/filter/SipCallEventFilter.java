package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.SipConversation;

/**
 * Selects the conversation events that a conversation listener receives: those of the given
 * conversation handles.
 */
public class SipCallEventFilter {

	private final int[] handles;

	public SipCallEventFilter(int... handles) {
		this.handles = handles;
	}

	public boolean accept(SipConversation conversation) {
		for (int handle : handles) {
			if (conversation.handle() == handle)
				return true;
		}
		return false;
	}
}
