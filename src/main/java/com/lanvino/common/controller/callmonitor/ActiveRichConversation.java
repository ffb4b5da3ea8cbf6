package com.lanvino.common.controller.callmonitor;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * A conversation on a shared (SCA) line that carries more than a plain call: the SDK conversation,
 * the event that offered or changed it, the local address and the monitored line it belongs to.
 */
public class ActiveRichConversation {

	private final SipConversation mConversation;
	private Conversation.ConversationEvents.NewConversationEvent mNewConversationEvent;
	private Conversation.ConversationEvents.ConversationStateChangedEvent mConversationStateChangedEvent;
	private String mLocalAddress;
	private String mMonitoredLineHandle;

	public ActiveRichConversation(SipConversation aConversation) {
		mConversation = aConversation;
	}

	public ActiveRichConversation(SipConversation aConversation, Conversation.ConversationEvents.NewConversationEvent aEvent,
			String aLocalAddress) {
		mConversation = aConversation;
		mNewConversationEvent = aEvent;
		mLocalAddress = aLocalAddress;
	}

	public SipConversation getConversation() {
		return mConversation;
	}

	public Conversation.ConversationEvents.NewConversationEvent getNewConversationEvent() {
		return mNewConversationEvent;
	}

	public Conversation.ConversationEvents.ConversationStateChangedEvent getConversationStateChangedEvent() {
		return mConversationStateChangedEvent;
	}

	public void setConversationStateChangedEvent(Conversation.ConversationEvents.ConversationStateChangedEvent aEvent) {
		mConversationStateChangedEvent = aEvent;
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}

	public String getMonitoredLineHandle() {
		return mMonitoredLineHandle;
	}

	public void setMonitoredLineHandle(String aHandle) {
		mMonitoredLineHandle = aHandle;
	}
}
