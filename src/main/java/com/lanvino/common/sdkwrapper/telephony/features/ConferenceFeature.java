/*
 * Builds a local conference from the call manager's live calls. canExecute requires at least two
 * calls that are not disconnected and still have an SDK conversation. executeFeature marks each of
 * them as in the conference, listens to all of them, and asks the SDK to take each held one off
 * hold. pending holds the ids still waiting for an unhold media change; media and ended events
 * then decide the outcome.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins every call into a local conference: each call is marked as in the conference and each
 * held one is taken off hold, so that all parties are heard together. Succeeds when no call is
 * held any more, fails when a call ends or stays held.
 */
public class ConferenceFeature extends TelephonyFeature {

	/**
	 * Ids of conference calls still waiting to be taken off hold; locked on itself while the
	 * events update it.
	 */
	private final Set<Integer> pending = new HashSet<Integer>();
	private CallData firstCall;

	public ConferenceFeature(CallManager manager) {
		super(manager);
	}

	@Override
	public int getCallId() {
		return firstCall != null ? firstCall.getCallId() : -1;
	}

	@Override
	public boolean canExecute() {
		return members().size() >= 2;
	}

	private List<CallData> members() {
		List<CallData> calls = new ArrayList<CallData>();
		for (CallData call : manager.getCalls()) {
			if (call.getCallState() != ECallStates.STATE_DISCONNECTED && manager.getConversation(call.getCallId()) != null)
				calls.add(call);
		}
		return calls;
	}

	@Override
	protected void executeFeature() {
		List<CallData> calls = members();
		// The first member is the one getCallId reports and the one an ended call's failure is
		// reported on.
		firstCall = calls.get(0);
		synchronized (pending) {
			pending.clear();
			for (CallData call : calls) {
				call.setInConference(true);
				if (call.getOnHold())
					pending.add(call.getCallId());
			}
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (CallData call : calls)
			ids.add(call.getCallId());
		listenToCalls(ids);
		if (pending.isEmpty()) {
			success(firstCall, 200);
			return;
		}
		// Iterates over a copy, since media events may remove ids from pending while the offers
		// are sent.
		for (int callId : new ArrayList<Integer>(pending)) {
			SipConversation conversation = manager.getConversation(callId);
			offerHold(conversation, false);
		}
	}

	@Override
	public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		synchronized (pending) {
			if (!pending.contains(conversation.handle()))
				return;
		}
		CallData call = manager.getCall(conversation.handle());
		// If the change still holds the call, the feature fails. Otherwise, with calls a and b
		// held, pending starts as {a, b}: a's change reports progress for a, and b's change
		// empties pending and reports success for b.
		if (isHold(event)) {
			failure(call, 488);
			return;
		}
		boolean all;
		synchronized (pending) {
			pending.remove(conversation.handle());
			all = pending.isEmpty();
		}
		progress(call, 200);
		if (all)
			success(call, 200);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
		// Ending any listened call fails the whole feature, reported on the first call.
		failure(firstCall, 487);
	}
}
