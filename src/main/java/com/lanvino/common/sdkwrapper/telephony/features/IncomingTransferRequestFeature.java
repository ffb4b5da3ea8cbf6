package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Follows a transfer request of the other party: calls the transfer target on the conversation
 * that the SDK made for it, which takes the place of the call being replaced. Succeeds when the
 * target answers, fails when the new call ends first.
 */
public class IncomingTransferRequestFeature extends TelephonyFeature {

	private final int callBeingReplacedId;
	private final SipConversation conversation;
	private final EEncryptAudio encryptAudio;
	private final CallData call;
	private boolean blindTransfer;

	public IncomingTransferRequestFeature(CallManager manager, int callBeingReplacedId, SipConversation conversation, EEncryptAudio encryptAudio, CallData call) {
		super(manager);
		this.callBeingReplacedId = callBeingReplacedId;
		this.conversation = conversation;
		this.encryptAudio = encryptAudio;
		this.call = call;
	}

	/** True when the replaced call was the only one (a blind transfer). */
	public void setBlindTransfer(boolean blindTransfer) {
		this.blindTransfer = blindTransfer;
	}

	public int getCallBeingReplacedId() {
		return callBeingReplacedId;
	}

	@Override
	public int getCallId() {
		return call.getCallId();
	}

	@Override
	public boolean canExecute() {
		return conversation != null && call.getCallState() != ECallStates.STATE_DISCONNECTED;
	}

	@Override
	protected void executeFeature() {
		listen(conversation.getApi().getAccount(), conversation.handle());
		call.setDirection(0);
		call.setPrevCallState(ECallStates.STATE_NULL);
		call.setCallState(ECallStates.STATE_CALLING);
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(1);
		manager.applyEncryptionMode(conversation.getApi().getAccount(), audio);
		conversation.setBestEffortMediaEncryption(encryptAudio == EEncryptAudio.BestEffort);
		conversation.configureMedia(audio);
		conversation.acceptIncomingTransferRequest();
	}

	/** Hangs up the transfer target's call. */
	public void cancel() {
		conversation.end();
	}

	@Override
	public void onConversationStateChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		if (event.getConversationState() == 1040)
			success(call, 200);
		else
			progress(call, event.getConversationState() == 1020 ? 180 : 100);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(call, event.getSipResponseCode() != 0 ? event.getSipResponseCode() : 487);
	}

	@Override
	public String toString() {
		return super.toString() + (blindTransfer ? " blind" : " attended") + ", replaces call " + callBeingReplacedId;
	}
}
