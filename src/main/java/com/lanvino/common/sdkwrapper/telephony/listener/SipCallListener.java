/*
 * Fans one account's SDK conversation events out to handlers kept in three slots: a single
 * replaceable default handler, any number of filtered handlers, and a single replaceable global
 * handler. Each of the ten callbacks builds its handler list afresh through targets() and then
 * calls those handlers in list order with the same conversation and event. The default and global
 * slots are volatile and set without locking, while the filtered map is guarded by this object's
 * monitor. Handlers always run outside that lock.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK conversation handler of one account. Each event goes first to the default listener (the
 * account's call handling), then to every listener whose filter accepts the conversation (a
 * running feature), then to the global listener.
 */
public class SipCallListener implements SipConversationHandler {

	/**
	 * Only one default handler is held; adding another replaces it, and null means there is none.
	 */
	private volatile SipConversationHandler defaultListener;
	private volatile SipConversationHandler globalListener;
	/**
	 * Keyed by handler, so registering a handler again replaces its filter but keeps its first
	 * position, and insertion order is the order handlers are called in. A null filter passes
	 * every conversation.
	 */
	private final Map<SipConversationHandler, SipCallEventFilter> listeners = new LinkedHashMap<SipConversationHandler, SipCallEventFilter>();

	public void addDefaultConversationListener(SipConversationHandler listener) {
		defaultListener = listener;
	}

	public void removeDefaultConversationListener() {
		defaultListener = null;
	}

	public void addGlobalConversationListener(SipConversationHandler listener) {
		globalListener = listener;
	}

	public void removeGlobalConversationListener() {
		globalListener = null;
	}

	public synchronized void addConversationListener(SipConversationHandler listener, SipCallEventFilter filter) {
		listeners.put(listener, filter);
	}

	/**
	 * Removing a handler that is not registered changes nothing.
	 */
	public synchronized void removeConversationListener(SipConversationHandler listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a snapshot, so a handler may add or remove listeners while it is being called
	 * without disturbing the current dispatch. Such changes apply from the next event, and a
	 * handler removed mid-dispatch still gets the current one.
	 */
	private List<SipConversationHandler> targets(SipConversation conversation) {
		List<SipConversationHandler> targets = new ArrayList<SipConversationHandler>();
		// Each volatile slot is read once into a local, so a concurrent remove between the null
		// check and the add can't put null in the list.
		SipConversationHandler first = defaultListener;
		if (first != null)
			targets.add(first);
		synchronized (this) {
			for (Map.Entry<SipConversationHandler, SipCallEventFilter> entry : listeners.entrySet()) {
				// Example: a filter built with handles 3 and 7 passes a conversation whose handle
				// is 7 and skips one whose handle is 5.
				if (entry.getValue() == null || entry.getValue().accept(conversation))
					targets.add(entry.getKey());
			}
		}
		SipConversationHandler last = globalListener;
		if (last != null)
			targets.add(last);
		return targets;
	}

	@Override
	public void onNewConversationEvent(SipConversation conversation, ConversationEvents.NewConversationEvent event) {
		// Every callback follows this pattern; an exception thrown by one handler leaves the
		// handlers after it without that event.
		for (SipConversationHandler handler : targets(conversation))
			handler.onNewConversationEvent(conversation, event);
	}

	@Override
	public void onConversationEndedEvent(SipConversation conversation, ConversationEvents.ConversationEndedEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationEndedEvent(conversation, event);
	}

	@Override
	public void onConversationStateChangedEvent(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationStateChangedEvent(conversation, event);
	}

	@Override
	public void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationStateChangeRequestEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationStateChangeRequestEvent(conversation, event);
	}

	@Override
	public void onConversationMediaChangedEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationMediaChangedEvent(conversation, event);
	}

	@Override
	public void onConversationMediaChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangeRequestEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationMediaChangeRequestEvent(conversation, event);
	}

	@Override
	public void onConversationStatisticsUpdatedEvent(SipConversation conversation, ConversationEvents.ConversationStatisticsUpdatedEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onConversationStatisticsUpdatedEvent(conversation, event);
	}

	@Override
	public void onRedirectRequestEvent(SipConversation conversation, ConversationEvents.RedirectRequestEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onRedirectRequestEvent(conversation, event);
	}

	@Override
	public void onTransferRequestEvent(SipConversation conversation, ConversationEvents.TransferRequestEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onTransferRequestEvent(conversation, event);
	}

	@Override
	public void onTransferProgressEvent(SipConversation conversation, ConversationEvents.TransferProgressEvent event) {
		for (SipConversationHandler handler : targets(conversation))
			handler.onTransferProgressEvent(conversation, event);
	}
}
