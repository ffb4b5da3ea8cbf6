package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Takes a call off hold: stops the hold sound and offers its audio as send-receive. While another
 * call is active (and not in a conference) it fails with 599, carrying that call, so that the
 * caller holds it first.
 */
public class ResumeFeature extends TelephonyFeature {

	private final SipConversation conversation;

	public ResumeFeature(CallManager manager, SipConversation conversation) {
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
		return call != null && call.getOnHold();
	}

	@Override
	protected void executeFeature() {
		for (CallData other : manager.getCalls()) {
			if (other.getCallId() != getCallId() && !other.getOnHold() && !other.getInConference()
					&& other.getAudioMediaStatus() == EMediaStatus.ACTIVE) {
				failure(other, 599);
				return;
			}
		}
		listen(conversation.getApi().getAccount(), conversation.handle());
		offerHold(conversation, false);
	}

	@Override
	public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		if (isHold(event))
			failure(manager.getCall(getCallId()), 488);
		else
			success(manager.getCall(getCallId()), 200);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(manager.getCall(getCallId()), 487);
	}
}
