package com.lanvino.voip.uicontroller.im;

import android.net.Uri;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlEvents;

import java.util.ArrayList;

/**
 * IM and SMS sessions as the screens see them.
 */
public interface IImUICtrlEvents extends IUICtrlEvents {

	/**
	 * @return the session of the account and remote address, started when there was none
	 */
	public ImSession startImSession(String accountNickname, String remoteAddress, ImSession.ESessionType type);

	/**
	 * The session that the conversation screen shows.
	 */
	public void setLastIMSession(ImSession session);

	public ImSession getLastIMSession();

	/**
	 * The kind of session (IM or SMS) that the session list shows.
	 */
	public void setSessionType(ImSession.ESessionType type);

	/**
	 * @return whether the session was deleted
	 */
	public boolean deleteImSession(ImSession session);

	public void markImSessionAsRead(ImSession session);

	public int getNoOfUnreadMsgs(ImSession.ESessionType type);

	public int getNoOfUnreadSessions(ImSession.ESessionType type);

	/**
	 * @return the session of the newest unread message of the type, or null
	 */
	public ImSession getLastUnreadMessageSession(ImSession.ESessionType type);

	public String getLastUnreadMessageDisplayName(ImSession.ESessionType type);

	public String getLastUnreadMessageBodyText(ImSession.ESessionType type);

	/**
	 * Sends the file to the remote party of the last session.
	 */
	public void sendFile(Uri fileUri);

	/**
	 * Keeps what speech recognition heard, for the conversation screen to insert.
	 */
	public void setVoiceInputResult(ArrayList<String> matches);

	/**
	 * @param clear whether the kept result is forgotten once read
	 * @return the best match heard, or null
	 */
	public String getVoiceInputResult(boolean clear);

	public void playNotificationSound();

	public ImSession.ESessionType getSessionType();

	/**
	 * @return whether the message was handed on for sending
	 */
	public boolean sendMessage(InstantMessage message);

	public void sendTypingNotification(boolean typing);

	/**
	 * Loads the messages of the session, for the conversation screen to show.
	 */
	public void getMessages4Session(ImSession session);

	public ImSession startGroupChatSession(String myName, String contactName, String contactAddress, ImSession.ESessionType type);

	public boolean createMUCRoom(ImSession session);

	public boolean sendGcInvite(ImSession session, String memberAddress);

	/**
	 * Whether the new SMS screen takes back its saved state when it opens again.
	 */
	public void setRestoreSmsScreen(boolean restore);

	public boolean isRestoreSmsScreen();
}
