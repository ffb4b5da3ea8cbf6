package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Puts a call on hold: plays the hold sound into it and offers its audio as send-only. Succeeds
 * when the media change puts the call on hold, fails when it does not or the call ends.
 */
public class HoldFeature extends TelephonyFeature {

	private final SipConversation conversation;

	public HoldFeature(CallManager manager, SipConversation conversation) {
		super(manager);
		this.conversation = conversation;
	}

	@Override
	public int getCallId() {
		return conversation.handle();
	}

	@Override
	public boolean canExecute() {
		CallData call = manager.getCall(getCallId());
		return call != null && !call.getOnHold() && call.getCallState() != ECallStates.STATE_DISCONNECTED;
	}

	@Override
	protected void executeFeature() {
		listen(conversation.getApi().getAccount(), conversation.handle());
		offerHold(conversation, true);
	}

	@Override
	public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		if (isHold(event))
			success(manager.getCall(getCallId()), 200);
		else
			failure(manager.getCall(getCallId()), 488);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(manager.getCall(getCallId()), 487);
	}
}
