package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Ends a call (hangs up, cancels or declines it). Succeeds when the conversation has ended.
 */
public class CancelFeature extends TelephonyFeature {

	private final SipConversation conversation;
	/** Kept from the start, since the manager drops the call when it ends. */
	private final CallData call;

	public CancelFeature(CallManager manager, SipConversation conversation) {
		super(manager);
		this.conversation = conversation;
		this.call = manager.getCall(conversation.handle());
	}

	@Override
	public int getCallId() {
		return conversation.handle();
	}

	@Override
	public boolean canExecute() {
		return call != null;
	}

	@Override
	protected void executeFeature() {
		listen(conversation.getApi().getAccount(), conversation.handle());
		call.setHangupRequested(true);
		conversation.end();
	}

	@Override
	public void terminate() {
		failure(call, 408);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		success(call, 200);
	}
}
