package com.lanvino.common.sdkwrapper.telephony.features;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Conversation;

/**
 * Places a call from an account. The conversation and its call (in the calling state) exist as
 * soon as the call id is taken, before the feature runs; executing it offers the media and starts
 * the call. Ringing and other early states are reported as progress, the answer as success, and
 * an end before the answer as failure.
 */
public class OutgoingCallFeature extends TelephonyFeature {

	protected final String accountId;
	protected final String number;
	protected final EEncryptAudio encryptAudio;
	protected final boolean video;

	private SipAccount sipAccount;
	private ECallType callType = ECallType.Generic;
	protected SipConversation conversation;
	protected CallData call;
	private volatile boolean cancelInProgress;

	public OutgoingCallFeature(CallManager manager, String accountId, String number, EEncryptAudio encryptAudio, boolean video) {
		super(manager);
		this.accountId = accountId;
		this.number = number;
		this.encryptAudio = encryptAudio;
		this.video = video;
	}

	public void setSipAccount(SipAccount sipAccount, ECallType callType) {
		this.sipAccount = sipAccount;
		if (callType != null)
			this.callType = callType;
	}

	/** Creates the conversation and its call, once, and returns the call id. */
	public int getNewCallId() {
		if (call == null) {
			conversation = SipConversationApi.get(sipAccount).newConversation();
			call = new CallData(conversation.handle(), number);
			call.setCallType(callType);
			call.setAccountNickname(accountId);
			call.setDirection(0);
			call.setPrevCallState(ECallStates.STATE_NULL);
			call.setCallState(ECallStates.STATE_CALLING);
			manager.addCall(call, conversation);
		}
		return call.getCallId();
	}

	@Override
	public int getCallId() {
		return call != null ? call.getCallId() : -1;
	}

	@Override
	public boolean canExecute() {
		return !cancelInProgress && !TextUtils.isEmpty(number) && (call == null || call.getCallState() == ECallStates.STATE_CALLING);
	}

	@Override
	protected void executeFeature() {
		getNewCallId();
		listen(sipAccount, conversation.handle());
		conversation.addParticipant(number);
		conversation.setMediaEnabled(1, true);
		conversation.setMediaEnabled(2, video);
		conversation.setBestEffortMediaEncryption(encryptAudio == EEncryptAudio.BestEffort);
		conversation.configureMedia(media(1, audioDirection()));
		if (video)
			conversation.configureMedia(media(2, 1));
		conversation.start();
	}

	/** Send and receive; an intercom call may only send. */
	protected int audioDirection() {
		return 1;
	}

	private Conversation.MediaInfo media(int type, int direction) {
		Conversation.MediaInfo info = new Conversation.MediaInfo();
		info.setMediaType(type);
		info.setMediaDirection(direction);
		manager.applyEncryptionMode(sipAccount, info);
		return info;
	}

	public boolean isCancelInProgress() {
		return cancelInProgress;
	}

	/** Hangs up the call being placed; the feature then fails when the conversation ends. */
	public void cancel() {
		cancelInProgress = true;
		if (call != null)
			call.setHangupRequested(true);
		if (conversation != null)
			conversation.end();
	}

	@Override
	public void onConversationStateChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		switch (event.getConversationState()) {
			case 1040:
				success(call, 200);
				break;
			case 1020:
				progress(call, 180);
				break;
			case 1000:
				progress(call, 100);
				break;
			default:
				progress(call, 183);
				break;
		}
	}

	@Override
	public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(call, event.getSipResponseCode() != 0 ? event.getSipResponseCode() : 487);
	}
}
