/*
 * Joins two calls on a conference server along one of two routes. Built for a conference that is
 * already up, execution transfers both parties to its URI at once; built from a URI, the
 * constructor creates a new conference, execution registers a call for it and starts it, and the
 * parties are transferred only once the conference reaches state 1040. The pending set links
 * transferParties to the transfer and end events, and is locked on every access. Transfer
 * completions remove entries until the set is empty, which is success; a failed transfer, or the
 * end of the conference or of a still pending party, is failure.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import android.text.TextUtils;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Conversation;

import java.util.HashSet;
import java.util.Set;

/**
 * Joins two calls in a conference on the conference server: calls the server's conference URI
 * (unless a conference is already up), then transfers the other party of each call to it.
 * Succeeds when both transfers have completed; the conference call then stands for them.
 */
public class ServerConferenceFeature extends TelephonyFeature {

	private final SipConference conference;
	private final boolean newConference;
	private final String uri;
	private final int partyCount;
	private final SipConversation conversationA;
	private final SipConversation conversationB;
	/**
	 * Handles of parties whose transfer to the server has not yet completed.
	 */
	private final Set<Integer> pending = new HashSet<Integer>();
	private CallData conferenceCall;

	/** Adds the calls to a conference that is already up. */
	public ServerConferenceFeature(CallManager manager, SipConference conference, SipConversation conversationA, SipConversation conversationB) {
		super(manager);
		this.conference = conference;
		this.newConference = false;
		// With no call known for the conference handle, uri stays null and canExecute returns
		// false.
		CallData call = conference != null ? manager.getCall(conference.handle()) : null;
		this.uri = call != null ? call.getRemoteUri() : null;
		// -1 means the party count is unknown, and toString then omits it.
		this.partyCount = -1;
		this.conversationA = conversationA;
		this.conversationB = conversationB;
	}

	public ServerConferenceFeature(CallManager manager, String uri, SipConversation conversationA, SipConversation conversationB) {
		this(manager, uri, -1, conversationA, conversationB);
	}

	/** partyCount is the number of parties the server reported for the conference, -1 if unknown. */
	public ServerConferenceFeature(CallManager manager, String uri, int partyCount, SipConversation conversationA, SipConversation conversationB) {
		super(manager);
		// The conference is created only when conversationA and a URI are both given, so getCallId
		// returns its handle even before execution; otherwise it is null and the feature cannot
		// execute.
		this.conference = conversationA != null && !TextUtils.isEmpty(uri) ? SipConversationApi.get(conversationA.getApi().getAccount()).newConference() : null;
		this.newConference = true;
		this.uri = uri;
		this.partyCount = partyCount;
		this.conversationA = conversationA;
		this.conversationB = conversationB;
	}

	public SipConference getConference() {
		return conference;
	}

	@Override
	public int getCallId() {
		return conference != null ? conference.handle() : -1;
	}

	@Override
	public boolean canExecute() {
		return conference != null && !TextUtils.isEmpty(uri) && conversationA != null && conversationB != null;
	}

	@Override
	protected void executeFeature() {
		listen(conference.getApi().getAccount(), conference.handle(), conversationA.handle(), conversationB.handle());
		// Correct for an existing conference; for a new one this is replaced by the call created
		// below.
		conferenceCall = manager.getCall(conference.handle());
		if (!newConference) {
			transferParties();
			return;
		}
		CallData callA = manager.getCall(conversationA.handle());
		conferenceCall = new CallData(conference.handle(), uri);
		// The conference call inherits the account nickname of call A, or "" if the manager has no
		// call A.
		conferenceCall.setAccountNickname(callA != null ? callA.getAccountNickname() : "");
		conferenceCall.setDirection(0);
		conferenceCall.setPrevCallState(ECallStates.STATE_NULL);
		conferenceCall.setCallState(ECallStates.STATE_CALLING);
		conferenceCall.setInServerConference(true);
		manager.addCall(conferenceCall, conference);
		// Only audio is enabled, offered with direction 1 and the account's encryption mode.
		conference.addParticipant(uri);
		conference.setMediaEnabled(1, true);
		conference.setMediaEnabled(2, false);
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(1);
		manager.applyEncryptionMode(conference.getApi().getAccount(), audio);
		conference.configureMedia(audio);
		conference.start();
	}

	private void transferParties() {
		synchronized (pending) {
			pending.add(conversationA.handle());
			pending.add(conversationB.handle());
			// A party that is the conference itself is neither awaited nor transferred; for
			// example, with A being the conference (handle 7) and B handle 9, pending ends up as
			// {9}.
			pending.remove(conference.handle());
		}
		for (SipConversation conversation : new SipConversation[] { conversationA, conversationB }) {
			if (conversation.handle() == conference.handle())
				continue;
			CallData call = manager.getCall(conversation.handle());
			if (call != null)
				call.setInServerConference(true);
			conversation.transfer(uri);
		}
	}

	/** Hangs up the conference call. */
	public void cancel() {
		conference.end();
	}

	@Override
	public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		// State events of the two parties are ignored; only the conference's own state drives the
		// feature.
		if (conversation.handle() != conference.handle())
			return;
		if (event.getConversationState() == 1040) {
			// Reaching 1040 is reported only as progress, since success waits until every transfer
			// has completed.
			progress(conferenceCall, 200);
			transferParties();
		} else {
			progress(conferenceCall, event.getConversationState() == 1020 ? 180 : 100);
		}
	}

	@Override
	public void onTransferProgressEvent(SipConversation conversation, Conversation.ConversationEvents.TransferProgressEvent event) {
		CallData call = manager.getCall(conversation.handle());
		if (event.getProgressEventType() == 1330 || event.getProgressEventType() == 1340) {
			// The failure carries the party's call when the manager still has it, otherwise the
			// conference call; a zero SIP code becomes 500.
			failure(call != null ? call : conferenceCall, event.getSipResponseCode() != 0 ? event.getSipResponseCode() : 500);
		} else if (event.getProgressEventType() == 1320) {
			boolean all;
			synchronized (pending) {
				// With pending {5, 9}, completion on 5 leaves {9} and nothing is reported;
				// completion on 9 empties the set and the feature succeeds.
				pending.remove(conversation.handle());
				all = pending.isEmpty();
			}
			if (all)
				success(conferenceCall, 200);
		}
	}

	@Override
	public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
		boolean waited;
		synchronized (pending) {
			waited = pending.contains(conversation.handle());
		}
		// The end of a party whose transfer already completed is ignored; a zero SIP code becomes
		// 487.
		if (conversation.handle() == conference.handle() || waited)
			failure(conferenceCall, event.getSipResponseCode() != 0 ? event.getSipResponseCode() : 487);
	}

	@Override
	public String toString() {
		return super.toString() + (partyCount >= 0 ? ", " + partyCount + " parties" : "");
	}
}
