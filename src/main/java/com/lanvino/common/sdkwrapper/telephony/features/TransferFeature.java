package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Transfers the other party of a call: blind, to a target address, or attended, to the party of a
 * second call, which the transfer replaces. Transfer progress is reported with its SIP code;
 * progress type 1320 is success, 1330 and 1340 failure.
 */
public class TransferFeature extends TelephonyFeature {

	private final SipConversation conversation;
	private final String target;
	private final SipConversation replaced;
	/** Kept from the start, since the manager drops the call when it ends. */
	private final CallData call;

	public TransferFeature(CallManager manager, SipConversation conversation, String target) {
		this(manager, conversation, target, null);
	}

	public TransferFeature(CallManager manager, SipConversation conversation, SipConversation replaced) {
		this(manager, conversation, null, replaced);
	}

	private TransferFeature(CallManager manager, SipConversation conversation, String target, SipConversation replaced) {
		super(manager);
		this.conversation = conversation;
		this.target = target;
		this.replaced = replaced;
		this.call = manager.getCall(conversation.handle());
	}

	@Override
	public int getCallId() {
		return conversation.handle();
	}

	@Override
	public boolean canExecute() {
		return call != null && call.getCallState() != ECallStates.STATE_DISCONNECTED
				&& (replaced != null ? manager.getCall(replaced.handle()) != null : target != null && target.length() > 0);
	}

	@Override
	protected void executeFeature() {
		listen(conversation.getApi().getAccount(), conversation.handle());
		if (replaced != null)
			conversation.transfer(replaced);
		else
			conversation.transfer(target);
	}

	/** Ends the call being transferred; the transfer fails with 487 unless it completed first. */
	public void cancel() {
		conversation.end();
	}

	@Override
	public void onTransferProgressEvent(SipConversation conv, Conversation.ConversationEvents.TransferProgressEvent event) {
		int code = event.getSipResponseCode();
		if (event.getProgressEventType() == 1320)
			success(call, code != 0 ? code : 200);
		else if (event.getProgressEventType() == 1330 || event.getProgressEventType() == 1340)
			failure(call, code != 0 ? code : 500);
		else
			progress(call, code);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(call, 487);
	}
}
