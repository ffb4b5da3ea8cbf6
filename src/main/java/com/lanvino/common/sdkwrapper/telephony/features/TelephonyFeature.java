package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call operation that the call manager queues and executes: it drives the SDK, listens to the
 * events of its conversations through the account's call listener, and reports progress, then
 * success or failure (once per execution) to its listeners.
 */
public abstract class TelephonyFeature extends SipConversationHandler.SipConversationHandlerAdapter {

	protected static final String LOG_TAG = TelephonyFeature.class.getSimpleName();

	protected final CallManager manager;
	private final List<TelephonyFeatureListener> listeners = new CopyOnWriteArrayList<TelephonyFeatureListener>();
	private final List<SipAccount> listenedAccounts = new CopyOnWriteArrayList<SipAccount>();
	private volatile boolean responseReceived;
	private boolean done;

	protected TelephonyFeature(CallManager manager) {
		this.manager = manager;
	}

	public void addListener(TelephonyFeatureListener listener) {
		listeners.add(listener);
	}

	/** The call the feature works on, -1 for none. */
	public abstract int getCallId();

	/** Whether the feature may run now. */
	public abstract boolean canExecute();

	protected abstract void executeFeature() throws Exception;

	public void execute() throws Exception {
		synchronized (this) {
			done = false;
			responseReceived = false;
		}
		Log.d(LOG_TAG, "execute " + this);
		executeFeature();
	}

	/** Whether the SDK has answered since the feature was executed. */
	public boolean responseReceived() {
		return responseReceived;
	}

	/** Gives up on a feature that got no answer: it fails with 408. */
	public void terminate() {
		Log.d(LOG_TAG, "terminate " + this);
		failure(manager.getCall(getCallId()), 408);
	}

	/**
	 * Receives the events of these conversations of the account until the feature completes (one
	 * call per account, with all its conversations).
	 */
	protected void listen(SipAccount account, int... handles) {
		listenedAccounts.add(account);
		manager.addConversationListener(account, this, new SipCallEventFilter(handles));
	}

	/** Listens to the conversations of these calls, on each of their accounts. */
	protected void listenToCalls(Collection<Integer> callIds) {
		Map<SipAccount, List<Integer>> byAccount = new LinkedHashMap<SipAccount, List<Integer>>();
		for (int callId : callIds) {
			SipConversation conversation = manager.getConversation(callId);
			if (conversation == null)
				continue;
			SipAccount account = conversation.getApi().getAccount();
			if (!byAccount.containsKey(account))
				byAccount.put(account, new ArrayList<Integer>());
			byAccount.get(account).add(callId);
		}
		for (Map.Entry<SipAccount, List<Integer>> entry : byAccount.entrySet()) {
			int[] handles = new int[entry.getValue().size()];
			for (int i = 0; i < handles.length; i++)
				handles[i] = entry.getValue().get(i);
			listen(entry.getKey(), handles);
		}
	}

	protected void progress(CallData call, int statusCode) {
		synchronized (this) {
			responseReceived = true;
			if (done)
				return;
		}
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener listener : listeners)
			listener.executionProgress(event);
	}

	protected void success(CallData call, int statusCode) {
		if (!complete())
			return;
		Log.d(LOG_TAG, this + " succeeded, " + statusCode);
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener listener : listeners)
			listener.executionSuccess(event);
	}

	protected void failure(CallData call, int statusCode) {
		if (!complete())
			return;
		Log.d(LOG_TAG, this + " failed, " + statusCode);
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener listener : listeners)
			listener.executionFailure(event);
	}

	private boolean complete() {
		synchronized (this) {
			responseReceived = true;
			if (done)
				return false;
			done = true;
		}
		for (SipAccount account : listenedAccounts) {
			try {
				manager.removeConversationListener(account, this);
			} catch (NullPointerException e) {
				// the account's call listener is already gone, and this feature with it
			}
		}
		listenedAccounts.clear();
		return true;
	}

	/**
	 * Puts the conversation on hold (the hold sound plays into it, its audio is offered send-only) or
	 * takes it off hold (audio offered send-receive), and asks the remote party for the change.
	 */
	protected void offerHold(SipConversation conversation, boolean hold) {
		if (hold)
			manager.advisePlayerOnHoldStart(conversation);
		else
			manager.advisePlayerOnHoldStop(conversation);
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaType(1);
		audio.setMediaDirection(hold ? 2 : 1);
		manager.applyEncryptionMode(conversation.getApi().getAccount(), audio);
		conversation.configureMedia(audio);
		conversation.sendMediaChangeRequest();
	}

	/** Whether a local media change puts the call on hold (send only or inactive audio). */
	protected static boolean isHold(Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
		if (event.getLocalHold())
			return true;
		for (Conversation.MediaInfo info : event.getLocalMediaInfoList()) {
			if (info.getMediaType() == 1)
				return info.getMediaDirection() == 2 || info.getMediaDirection() == 4;
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[call " + getCallId() + "]";
	}
}
