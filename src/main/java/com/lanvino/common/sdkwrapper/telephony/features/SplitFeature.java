/*
 * Breaks up the local conference and leaves the user talking to one party. Members are the calls
 * marked in conference that still have a conversation. Execution clears the conference flag on
 * every member, keeps the last member active and offers hold on the others that are not yet held.
 * Their handles stay in pending until media changes confirm the hold; success follows the last
 * confirmation, while a change that is not a hold, or the end of any listened conversation, means
 * failure.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits the local conference: every call leaves it, and all but the last one are put on hold, so
 * that the user talks to one party again. Succeeds when those calls are held.
 */
public class SplitFeature extends TelephonyFeature {

	private final Set<Integer> pending = new HashSet<Integer>();
	/**
	 * The member left active; its id is the feature's call id, -1 before execution.
	 */
	private CallData lastCall;

	public SplitFeature(CallManager manager) {
		super(manager);
	}

	@Override
	public int getCallId() {
		return lastCall != null ? lastCall.getCallId() : -1;
	}

	@Override
	public boolean canExecute() {
		// Guarantees at least one member, which executeFeature relies on when it takes the last
		// element.
		return !members().isEmpty();
	}

	private List<CallData> members() {
		List<CallData> calls = new ArrayList<CallData>();
		for (CallData call : manager.getCalls()) {
			if (call.getInConference() && manager.getConversation(call.getCallId()) != null)
				calls.add(call);
		}
		return calls;
	}

	@Override
	protected void executeFeature() {
		List<CallData> calls = members();
		lastCall = calls.get(calls.size() - 1);
		synchronized (pending) {
			pending.clear();
			for (CallData call : calls) {
				call.setInConference(false);
				// For members A (held), B and C, C stays active and pending becomes {B}.
				if (call != lastCall && !call.getOnHold())
					pending.add(call.getCallId());
			}
		}
		// When every other member is already held, nothing needs to wait for a media change.
		if (pending.isEmpty()) {
			success(lastCall, 200);
			return;
		}
		listenToCalls(new ArrayList<Integer>(pending));
		for (int callId : new ArrayList<Integer>(pending)) {
			SipConversation conversation = manager.getConversation(callId);
			offerHold(conversation, true);
		}
	}

	@Override
	public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		synchronized (pending) {
			// Ignores changes for calls that were never pending or whose hold was already
			// confirmed.
			if (!pending.contains(conversation.handle()))
				return;
		}
		CallData call = manager.getCall(conversation.handle());
		if (!isHold(event)) {
			failure(call, 488);
			return;
		}
		boolean all;
		synchronized (pending) {
			pending.remove(conversation.handle());
			all = pending.isEmpty();
		}
		progress(call, 200);
		// The success event carries the last call confirmed as held, not lastCall.
		if (all)
			success(call, 200);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
		failure(lastCall, 487);
	}
}
