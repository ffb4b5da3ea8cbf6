package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

/**
 * Remote (server) synchronisation of messages and conversations.
 */
public interface IRemoteSyncCtrlActions {

	boolean isLoggedIn();

	/** True when the sync accounts are in order; aShowError reports a problem to the user. */
	boolean checkSyncAccounts(boolean aShowError);

	void syncNewMessage(InstantMessage aMessage);

	void updateMessage(InstantMessage aMessage);

	void updateImConversation(ImSession aSession);

	void fetchRangeRevision(ImSession aSession);
}
