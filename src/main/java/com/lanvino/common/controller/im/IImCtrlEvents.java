/*
 * Declares the operations an IM controller exposes: applying roster and vCard updates, finding or
 * creating sessions, and sending, resending and deleting messages. It also covers tracking read
 * state and unread counts per session type, and group-chat room setup and invites. A ReentrantLock
 * is made available through getImUpdateLock. The nested SplittedAddress class splits an address at
 * '@' into user and domain parts.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public interface IImCtrlEvents {
	
	public void buddiesUpdated(ArrayList<Buddy> inserts, ArrayList<Buddy> updates, ArrayList<Buddy> deletions );
	public void vCardUpdated(VCard incomingVCard);
	public List<InstantMessage> getMessages4Session(ImSession session);
	public ImSession getOrCreateImSesion(String accName, String ownContact, String remoteAddr, String displayName, String subject, ImSession.ESessionType type, boolean isRead, boolean isActive, String createDate);
	
	public ReentrantLock getImUpdateLock();
	public Collection<ImSession> getAllActiveSessions();
	public Collection<ImSession> getAllSessions();
	public boolean deleteMessage(InstantMessage message);

	public ImSession.ESessionType getSessionType();
	public void setSessionType(ImSession.ESessionType type);
	public ImSession getLastUnreadMessageSession(ImSession.ESessionType type);
	public int getNoOfUnreadMsgs();
	public String getLastUnreadMessageDisplayName(ImSession.ESessionType type);
	public String getLastUnreadMessageBodyText(ImSession.ESessionType type);
	public int getNoOfUnreadMsgs(ImSession.ESessionType type);
	public int getNoOfUnreadSessions(ImSession.ESessionType type);
	
	public int updateMessageData( String uniqueRemoteId, boolean isRead, boolean isDeleted, long displayDate);
	public void updateMessageData(InstantMessage msg);
	public void updateMessagesData(ArrayList<InstantMessage> msgList);
	public boolean updateImSessionData(ImSession updSess, boolean isRead, boolean isActive, long oldestMsgTs);
	public void updateImSessionsData(ArrayList<InstantMessage> msglist, ArrayList<Integer> existingMnids, boolean isSync);
	
	public boolean createMUCRoom(ImSession session);
	public ImSession startGroupChatSession(String account, String subject, String room, ImSession.ESessionType type);

	public boolean sendGcInvite(ImSession session, String remoteUserId);
	public ImSession startImSession(String account, String remoteAddress, ImSession.ESessionType sessType);

	public boolean sessionExists(String groupchatroom, String ownContact, ImSession.ESessionType secured, String threadId);

	void setGroupChatSessionsInactive(String chatRoom);
	
	public boolean sendMessage(InstantMessage im);
	public void markInstantMessageAsUnread(InstantMessage msg);
	public void markInstantMessageAsRead(InstantMessage msg);
	public void markImSessionAsRead(ImSession thisIm);
	public void markImSessionAsRead(ImSession thisIm, boolean isRemoteUpdate);
	public boolean deleteImSession(ImSession _im);
	public int updateMsgServerAndRevIds(String remoteUniqueId, long messageId, long revisionId);
	public boolean resendFailedMessage(InstantMessage msg);

	public boolean sendTypingNotification(ImSession is, boolean status);
	public void loadAllSessions();
	
	/**
	 * Fills the public Address and Domain fields; Domain is only assigned when splitting yields at
	 * least two parts.
	 */
	public static class SplittedAddress{
    	public String Address = null;
    	public String Domain = null;
    	
    	public SplittedAddress(String _address){
            // A null, empty or '@'-free input is stored unchanged in Address, so Address may be
            // null.
            if (!TextUtils.isEmpty(_address) && _address.contains("@")){
            	String splitted[] = _address.split("@");
    			// For "alice@host" this gives Address "alice" and Domain "host".
    			if (splitted.length > 1){
	    			 Address = splitted[0];
	    			 Domain = splitted[1];
    			}
    			else {
    				// String.split drops trailing empty parts, so "alice@" arrives here with one
    				// part; Address becomes the text before the first '@' and Domain stays null.
    				Address = _address.substring(0, _address.indexOf("@"));
    			}
    		}
            else
            {
            	Address = _address;
            }
    	}
    	
    	public boolean hasDomain()
    	{
    		// True only when a non-empty domain was split off, for example false for "alice" and
    		// for "alice@".
    		return !TextUtils.isEmpty(Domain);
    	}
	}
	
}
