package com.lanvino.common.controller.contact.buddy;

/**
 * A presence subscription (buddy) request from a remote user, received on one account.
 */
public interface IBuddyRequest {

	/** The protocol the request arrived through. */
	enum EBuddyRequestType { Sip, Xmpp, Genband }

	/** Answers to an XMPP subscription request. */
	enum EXmppResponseType { Accept, Block }

	/** Answers to a Genband presence authorisation request. */
	enum EGenbandResponseType { Approve, ApproveAndAdd, Decline, ShowOffline }

	String getUri();

	String getDisplayName();

	String getAccountNickname();

	EBuddyRequestType getType();
}
