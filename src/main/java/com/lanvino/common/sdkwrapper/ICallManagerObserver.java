package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Call manager events: the call list, media of a call, statistics and rich (SCA) conversations.
 */
public interface ICallManagerObserver {

	/** How the call list changed. */
	enum ECallListChangeType { Add, Remove }

	/** The media whose status changed. */
	enum EMediaType { Audio, Video }

	void onCallListChanged(int aCallId, ECallListChangeType aChangeType);

	void onMediaStatusUpdated(int aCallId, EMediaType aMediaType);

	void onCallStatisticsUpdated(int aCallId, Conversation.ConversationStatistics aStatistics);

	void onActiveRichConversationChanged(ActiveRichConversation aConversation);
}
