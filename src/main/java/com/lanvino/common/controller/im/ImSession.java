package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Represents a single IM session.
 */
public class ImSession implements Comparable<ImSession> {

	public enum ESessionType {
		eSMS, eIM
	};

	private long mId;					// Database ID
	private Account mAccount;			// Account object associated with session
	private ESessionType mSessionType;	// Session type (SMS or IM)
	private EAccountType mAccountType;	// Account type
	private String mRemoteAddress;		// Contact address
	private String mUser;				// User part of remote address (eg "bob" of "bob@example.com")
	private String mDomain;				// Domain part of remote address (eg "example.com" of "bob@example.com")
	private String mAccountUniqueNickname;// A unique identifier for associated account (account nickname)
	private Presence mPresence;			// Contact Presence object
	private Bitmap mContactImage;		// Contact photo
	private String mNickname;			// Contact nickname
	private String mRemoteName;			// Contact name
	private String mMUCRoom;			// Multi-user chat room (used for group chats)
	private boolean mRoomActive;		// indicates whether group chat room exists on server or not the user is alone in the room (keeps room info until user selects a new recipient)
	private boolean mRoomCreatedOnServer = true; // default to true for "old" group chats
	private HashSet<String> mInviteesBeforeCreationRoom = null;	// participants to invite after room is created
	private String mPendingMsg;			// group chat message waiting to be sent (used when creating new group)
	private Set<String> mActiveParticipantList;	// list of MUC room participants (should only contain users that are CURRENTLY in the room)
	private Set<String> mInactiveParticipantList;// list of MUC room participants (should only contain users that have PREVIOUSLY been in the room)
	private int mContactId;				// Database ID of sender contact
	private Date mLastMsgDate;	  		// Date of last sent/received message
	private String mLastMsgDateStr;    // Date of last sent/received message as string
	private Date mModificationDate;
	private int mNumberOfUnreadMessages; // for info display
	private int mOffset = 0;			// Where we are looking at in the conversation (0==end)
	private boolean mIsTyping;			// Does contact say he is typing?
	private List<InstantMessage> mInstantMessageList;	// List of all IMs in session
	private HashMap<String, InstantMessage> mInstantMessageIdMap; // Faster String,InstantMessage access.
	private InstantMessage mLastMessage; 					// Store last message, so we can acquire date, delete timestamps etc quickly.
	private boolean mQueryingOlderMessages; // Have we sent a query to DB for older messages?
	private boolean mOlderMessagesAvailable; // Are there older messages THAT ARE NOT YET LOADED TO MEMORY that could be loaded?
	private HashSet<String> mJoined;		// set of participants that have joined the room 
	private String mLastUnsentMessage;      // draft message that has not been sent yet
	
	private String mExternalId;
	private boolean mDeleted; // indicates that we have marked conversation as deleted
	private boolean mMessagesLoaded; // indicates that we have loaded some messages from database
	
	
	public ImSession(Account pAccount, String pRemoteAddress, ESessionType pType) {
		mAccountUniqueNickname = pAccount.getStr(EAccSetting.Nickname);
		mAccountType = pAccount.getType();		
		mAccount = pAccount;
		mSessionType = pType;
		mRemoteAddress = pRemoteAddress;
		IImCtrlEvents.SplittedAddress sa = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
		mUser = sa.Address;
		mDomain = sa.Domain;
		
		mPresence = new Presence(mRemoteAddress, pAccount);
		mContactImage = mPresence.getImage();
		mNickname = mPresence.getNickname(); 
		  
		mActiveParticipantList = new LinkedHashSet<String>();
		mInactiveParticipantList = new LinkedHashSet<String>();
		mJoined = new HashSet<String>();
		mInstantMessageList = new CopyOnWriteArrayList<InstantMessage>();   
		
		mInstantMessageIdMap = new HashMap<String, InstantMessage>();
		
		mLastMessage = null;        // most recent message, so we can acquire times etc quickly
		mLastMsgDateStr = "";
		mLastMsgDate = new Date(0);
		mModificationDate = new Date(0);
		mContactId = -1;        // INIT VALUE; -1 = session not in contact list or contact video/photo not yet loaded
		mNumberOfUnreadMessages = 0;
		mIsTyping = false;
		mQueryingOlderMessages = false;
		mOlderMessagesAvailable = false;
		mLastUnsentMessage = null;
		
		updateLastMsgInfo(mLastMessage);
	}   
	
	

	
	/**
	 * Adds a whole IM message to the internal list.
	 * @param im IM message to add.
	 * @return True if IM was added, false if not. If false, IM already existed.
	 */
	public boolean addImToSession(InstantMessage im) {
		if(!TextUtils.isEmpty(im.getExternalId()) && mInstantMessageIdMap.containsKey(im.getExternalId())) {
			return false;
		} else {
			addTimeStamp(im);
			mInstantMessageList.add(im);
			mInstantMessageIdMap.put(im.getExternalId(), im);
			updateLastMsgInfo(im);
			
			return true;
		}
	}
	
	/**
	 * Update IM in this session.
	 * If message is deleted, it is actually removed from the session.
	 * @param im Message to update.
	 * @return True if update was carried out. False if a deleted message could not be removed from the session.
	 */
	public boolean updateImInSession(InstantMessage im) {
		return updateImInSession(im, true);
	}
	
	public boolean updateImInSession(InstantMessage im, boolean updateLastMsg) {
		
		boolean existingImFound = mInstantMessageIdMap.containsKey(im.getExternalId());
		
		if(im.isDeleted()) {
			if(existingImFound){
				// this IM is already found
				return deleteImFromSession(im, updateLastMsg);
			} else {
				// marked deleted, but we could not find it in session. 
				// return true so that we can continue processing
				return true;
			}
		} else {
			// replace existing msg or add new msg to map
			mInstantMessageIdMap.put(im.getExternalId(), im);

			// replace existing msg or add new msg to list
			boolean newTimeStampNeeded = false;
			boolean lastMessageIsUpdated = false;
			if(existingImFound){
				for(int i = mInstantMessageList.size() - 1 ; i >= 0 ; i--){
					InstantMessage imOld = mInstantMessageList.get(i);
					
					if(TextUtils.equals(imOld.getExternalId(), im.getExternalId())){

						// if the date was changed then schedule on resorting
						newTimeStampNeeded = imOld.getDateCreated().getTime() != im.getDateCreated().getTime();

						// save that state of the last message has changed, we will present it to ui.
						lastMessageIsUpdated = !newTimeStampNeeded && i == mInstantMessageList.size()-1;
						
						// remove old, and set new into the same position
						mInstantMessageList.remove(i);
						mInstantMessageList.add(i, im);
						break;
					}
				}
			} else {
				mInstantMessageList.add(im);
			}
			
			if(updateLastMsg){
				if(lastMessageIsUpdated){
					updateLastMsgInfo(im);
				} else if(!newTimeStampNeeded){
					updateLastMsgInfo();
				} else {
					sortMessageList();
				}
			}
		}
		return true;
	}
	
	// add new timestamp if last message is sent more than 5 minutes ago 
	private void addTimeStamp(InstantMessage im){
		
		if(mLastMessage == null || (im.getDateCreated().getTime() - mLastMsgDate.getTime()) > 5*60 *1000){
			// last message was sent too long ago. We have to place timestamp to new message. 
			InstantMessage timestamp = new InstantMessage(im.getImSession(), InstantMessage.EInstantMessageType.TimeStamp, null, im.getDateCreated(), im.getDateModified());
			mInstantMessageList.add(timestamp);
		}
	}
	
	public boolean deleteImFromSession(InstantMessage im) {
		return deleteImFromSession(im, true);
	}
	
	/**
	 * Deletes a message from this session internal list.
	 * @param im Message to delete.
	 * @return True if message was found and deleted. False if there is no such IM in list.
	 */
	private boolean deleteImFromSession(InstantMessage im, boolean updateLastMsg) {
		if(im == null || im.getId() < 0 || im.getImSession() == null || im.getId() < 0){
			return false;
		}
		
		mInstantMessageIdMap.remove(im.getExternalId());

		boolean sourceImFound = false;
		// find message with same ID and type from list and remove
		int elementIdx = -1;
		for(int i = 0; i < mInstantMessageList.size(); i++){
			InstantMessage im2 = mInstantMessageList.get(i);
			if(im2.getId() == im.getId() && im2.getMessageType() == im.getMessageType()){
				im.setDeleted(true);
				mInstantMessageList.remove(i);
				sourceImFound = true;
				elementIdx = i;
				break;
			}
		}
		
		if(sourceImFound && updateLastMsg){
			// If last message is timestamp - get rid of it
			// if date difference between previous real message and next one is less than 5min - remove timestamp
			removeUnnecessaryTimeStamps(elementIdx);
			updateLastMsgInfo();
		}
		return sourceImFound;
	}
	
	private void removeUnnecessaryTimeStamps(int elementIdx){
		
		if(!mInstantMessageList.isEmpty()){
			if(mInstantMessageList.size() < 20){
				// small list: simply let's recreate all timestamps
				recreateTimestamps();
			} else {
				// first let's remove timestamp that could have originated from
				if(elementIdx-1 >= 0){
					if(mInstantMessageList.get(elementIdx-1).getMessageType() == InstantMessage.EInstantMessageType.TimeStamp){
						mInstantMessageList.remove(elementIdx-1);
						elementIdx--;
					}
				}

				if(!mInstantMessageList.isEmpty()){
					// now let's see if should add timestamp
					if(mInstantMessageList.size() > elementIdx && elementIdx - 1 > 0){
						InstantMessage prevIm = mInstantMessageList.get(elementIdx-1);
						InstantMessage currentIm = mInstantMessageList.get(elementIdx);
						
						if(currentIm.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp && (currentIm.getDateCreated().getTime() - prevIm.getDateCreated().getTime() > 5*60*1000)){
							// add new timestamp
							InstantMessage timestamp = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, null, currentIm.getDateCreated(), currentIm.getDateModified());
							mInstantMessageList.add(elementIdx, timestamp);
						}
					}
					
					// The last thing to check is whether we should insert timestamp to beginning of list
					if(!mInstantMessageList.isEmpty()){
						if(mInstantMessageList.get(0).getMessageType() != InstantMessage.EInstantMessageType.TimeStamp){
							// place timestamp in beginning of list. needed too
							InstantMessage timestamp = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, null, mInstantMessageList.get(0).getDateCreated(), mInstantMessageList.get(0).getDateModified());
							mInstantMessageList.add(0 ,timestamp);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recalculates last message info (last message, its dates and display string) from the message list.
	 */
	public void updateLastMsgInfo() {
		updateLastMsgInfo(null);
	}
	
	/**
	 * Recalculates last message info. If im is null, the latest message that is neither local nor a timestamp is used.
	 */
	private void updateLastMsgInfo(InstantMessage im) {
		
		boolean lastMessageFound = im != null;
		
		if(!lastMessageFound){
			// find latest message that is not ours.
			for (ListIterator<InstantMessage> it = mInstantMessageList.listIterator(mInstantMessageList.size()); it.hasPrevious();) {
				InstantMessage current = it.previous();
				if (current.getMessageType() != InstantMessage.EInstantMessageType.Local && current.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp ) {
					mLastMessage = current;
					lastMessageFound = true;
					break;
				}
			}
		} else {
			mLastMessage = im;
		}

		if(lastMessageFound){
			mLastMsgDate = mLastMessage.getDateCreated(); 
			if(mLastMsgDate == null){ mLastMsgDate = new Date(); }
			
			mModificationDate = mLastMessage.getDateModified();
			if(mModificationDate == null){ mModificationDate = mLastMsgDate; }
			
			// Acquire user-readable string for display.  If date is older than today, date is displayed else time
			Date today = new Date();
			if( getPureDate(mLastMsgDate).compareTo(getPureDate(today)) < 0 ){
				mLastMsgDateStr = DateFormat.getDateFormat(Utils.getContext()).format(mLastMsgDate);
			} else {
				mLastMsgDateStr = DateFormat.getTimeFormat(Utils.getContext()).format(mLastMsgDate);
			}
		} else {
			mLastMessage = null;
			mLastMsgDate = new Date(0);
			mModificationDate = new Date(0);
			mLastMsgDateStr = "";
		}
	}
	
	/**
	 * Called when a message is answered by another party.
	 * Changes IM object to contain status info, and calls deliverMessage() on it.
	 * @param im Currently sent IM
	 * @param errType Error code
	 * @param result SIP error
	 * @return True if the message belongs to this session and was updated.
	 */
	public boolean updateImFromResponse(InstantMessage im, ImpsUtils.EImErrorType errType, BriaSipError result) {
		boolean ok = false;
		if(mInstantMessageIdMap.containsKey(im.getExternalId())){
			im.setErrorType(errType);
			im.setSipError(result);
			im.deliverMessage();
			ok = true;
		}	
		return ok;
	}
	
	/////////////////////////////////////////
	// Getters / setters, and other methods
	/////////////////////////////////////////

	public InstantMessage getLastMessage() {
		return mLastMessage;
	}
	
	public void setLastMessage(InstantMessage lastMessage) {
		mLastMessage = lastMessage;
		updateLastMsgInfo(lastMessage);
	}
	

	/**
	 * Set all session messages and mark messages as loaded.
	 * @param list
	 */
	public void setAllSessionMessages(List<InstantMessage> list) {
		mInstantMessageList.clear();
		mInstantMessageIdMap.clear();
		
		mInstantMessageList.addAll(list);
		
		for(InstantMessage im : mInstantMessageList){
			mInstantMessageIdMap.put(im.getExternalId(), im);
		}
		
		mMessagesLoaded = true;
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		mId = id;
	}
	public String getAccountId() {
		return mAccountUniqueNickname;
	}
	public Account getAccount() {
		return mAccount;
	}
	/**
	 * Sets the contact nickname (also on the presence object).
	 * @param nickname
	 */
	public void setNickname(String nickname){
		if(mPresence != null){
			mPresence.setNickname(nickname);
		}
		mNickname = nickname;
	}
	public String getNickname(){
		String ret = "";
		// Use the presence nickname unless it is empty or an SMS session marker (#SMS_SESSION#);
		// otherwise fall back to the stored nickname, remote name or remote address.
		if(mPresence == null || TextUtils.isEmpty(mPresence.getNickname()) || mPresence.getNickname().contains("#SMS_SESSION#")){
			ret = mNickname;
			if(TextUtils.isEmpty(ret)){
				if(!TextUtils.isEmpty(mRemoteName)){
					ret = mRemoteName;
				} else {
					ret = mRemoteAddress;				
				}
			}
		}else{
			ret = mPresence.getNickname();
		}
		
		return ret;
	}
	public void setRemoteName(String remoteName){
		mRemoteName = remoteName;
	}
	public String getRemoteName(){
		return mRemoteName;
	}
	public void setMUCRoom(String mucRoom){
		mMUCRoom = mucRoom;
	}
	public String getMUCRoom(){
		return mMUCRoom;
	}
	public void setMUCRoomActive(boolean bool){
		mRoomActive = bool;
		if (mRoomActive == false){
			if (mActiveParticipantList != null){
				Iterator<String> it = mActiveParticipantList.iterator();
				while(it.hasNext()){
					String formattedAddr = it.next();
					if (!formattedAddr.equals(Utils.getResourceString("tNoParticipants"))){
						mInactiveParticipantList.add(formattedAddr);
					}
				}
				mActiveParticipantList.clear();
			 }
			if (mJoined != null)
				mJoined.clear();
		}
	}
	public boolean getMUCRoomActive(){
		return mRoomActive;
	}
	public void setMUCRoomCreatedOnServer(boolean bool){
		mRoomCreatedOnServer = bool;
	}
	public boolean getMUCRoomCreatedOnServer(){
		return mRoomCreatedOnServer;
	}
	public void addInviteesBeforeCreation(String invitee){
		if (invitee == null){
			if (mInviteesBeforeCreationRoom != null)
				mInviteesBeforeCreationRoom.clear();
			mInviteesBeforeCreationRoom = null;
		}
		else{
			if (mInviteesBeforeCreationRoom == null){
				mInviteesBeforeCreationRoom = new HashSet<String>();
			}
			mInviteesBeforeCreationRoom.add(invitee);
		}
	}
	public HashSet<String> getInviteesBeforeCreation(){
		return mInviteesBeforeCreationRoom;
	}
		
	public void setPendingMUCMsg(String msg){
		mPendingMsg = msg;
	}
	public String getPendingMUCMsg(){
		return mPendingMsg;
	}
	public boolean isInParticipants(String details){
		boolean isInList = false;
		String formattedAddr = details;

		if (formattedAddr == null ||
			formattedAddr.equals(""))
			return false;
		
		if ((mActiveParticipantList == null || mActiveParticipantList.size() == 0) &&
			(mInactiveParticipantList == null || mInactiveParticipantList.size() == 0))
			return false;

		if (formattedAddr.contains("@")){
			int atSign = formattedAddr.indexOf("@");
			formattedAddr = formattedAddr.substring(0, atSign);	
		}

		if (mActiveParticipantList.contains(formattedAddr)){
			return true;
		}
		if (mInactiveParticipantList.contains(formattedAddr)){
			return true;
		}
		return isInList;
	}

	public boolean addRemoveParticipant(String details, boolean add, boolean available, boolean inSip){
		String formattedAddr = details;
		boolean oldValue = false;
		if (formattedAddr != null){
			if (formattedAddr.contains("@")){
				int atSign = formattedAddr.indexOf("@");
				formattedAddr = formattedAddr.substring(0, atSign);	
			}
			if (add){
				//adding user
				
				boolean resetParticipantList = false;
				if (formattedAddr.equals(Utils.getResourceString("tNoParticipants"))){
					if (mActiveParticipantList.size() > 0)
						resetParticipantList = true;
				}
				else{
					mActiveParticipantList.remove(Utils.getResourceString("tNoParticipants"));
					mInactiveParticipantList.remove(Utils.getResourceString("tNoParticipants"));
					if (!inSip){
						// Make sure we set room as active before adding any participants to active participant list
						setMUCRoomActive(true);
					}
				}
				if( !resetParticipantList && !available && !inSip){
					//remove from active list, add to inactive list
					mActiveParticipantList.remove(formattedAddr);
					if (!mInactiveParticipantList.contains(formattedAddr))
						mInactiveParticipantList.add(formattedAddr);
				}
				else{
					//user IS available.  add to active list, remove from inactive list
					if( !resetParticipantList && !mActiveParticipantList.contains(formattedAddr))
						mActiveParticipantList.add(formattedAddr);
					mInactiveParticipantList.remove(formattedAddr);
					
					if (available && !resetParticipantList && !mJoined.contains(formattedAddr)){
						mJoined.add(formattedAddr);
						oldValue = true;
					}					
				}
				
			}	
			else{
				//user is leaving room - remove from active list, add to inactive list
				if ( mActiveParticipantList.contains(formattedAddr))
					mActiveParticipantList.remove(formattedAddr);
				
				if (available && mJoined.contains(formattedAddr)){
					mJoined.remove(formattedAddr);
					oldValue = true;
				}
				
				if (!mInactiveParticipantList.contains(formattedAddr))
					mInactiveParticipantList.add(formattedAddr);
			}
			ImController.getInstance().updateGroupChatConversationParticipants(this);
		}
		return oldValue;
	}
	public String getParticipantsForDBSave(){
		String participants = "";
		//get active participants
		if (mActiveParticipantList != null && mActiveParticipantList.size() > 0){
			Iterator<String> it = mActiveParticipantList.iterator();
			while(it.hasNext()){
				String formattedAddr = it.next();
				if (TextUtils.isEmpty(formattedAddr))
					continue;
				if (!participants.equals(""))
					participants += "," + formattedAddr;
				else
					participants += formattedAddr;
			}
		}

		//add delimiters
		participants += ",,";
		
		//get previous participants
		if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0){
			Iterator<String> it = mInactiveParticipantList.iterator();
			while(it.hasNext()){
				String formattedAddr = it.next();
				if (TextUtils.isEmpty(formattedAddr))
					continue;
				if (!participants.equals(",,"))
					participants += "," + formattedAddr;
				else
					participants += formattedAddr;
			}
		}
		
		return participants;
	}
	
	public Set<String> getFullyQualifiedParticipants(){
		if ((mActiveParticipantList == null || mActiveParticipantList.size() == 0) &&
			(mInactiveParticipantList == null || mInactiveParticipantList.size() == 0))
			return null;
		
		Set<String> fullyQualifiedList = new LinkedHashSet<String>();

		//go through active list
		if (mActiveParticipantList != null && mActiveParticipantList.size() > 0){
			Iterator<String> it = mActiveParticipantList.iterator();
			while(it.hasNext()){
				String formattedAddr = it.next();
				if (TextUtils.isEmpty(formattedAddr))
					continue;
				fullyQualifiedList.add(ImpsUtils.getAddressWithDomain(formattedAddr, mAccount.getStr(EAccSetting.Domain)));
			}
		}
		
		//go through inactive list
		if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0){
			Iterator<String> it = mInactiveParticipantList.iterator();
			while(it.hasNext()){
				String formattedAddr = it.next();
				if (TextUtils.isEmpty(formattedAddr))
					continue;
				fullyQualifiedList.add(ImpsUtils.getAddressWithDomain(formattedAddr, mAccount.getStr(EAccSetting.Domain)));
			}
		}
	
		return fullyQualifiedList;
	}
	
	public String getParticipantNames(){
		String participants = "";
		//get active participants
		if (mActiveParticipantList != null && mActiveParticipantList.size() > 0){
			Iterator<String> it = mActiveParticipantList.iterator();
			while(it.hasNext()){
				String user = "";
		        String formattedAddr = it.next();
		        Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(formattedAddr, getDomain()), getAccountId());
		        if (buddy != null) {
		        	user = buddy.getDisplayName();
		        }
		        if (TextUtils.isEmpty(user)) user = formattedAddr;
		        if (!participants.equals(""))
		        	participants += "," + user;
		        else
		        	participants += user;
			}
		}
		
		//add names from inactive list
		if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0){
			Iterator<String> it = mInactiveParticipantList.iterator();
			while(it.hasNext()){
				String user = "";
		        String formattedAddr = it.next();
		        Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(formattedAddr, getDomain()), getAccountId());
		        if (buddy != null) {
		        	user = buddy.getDisplayName();
		        }
		        if (TextUtils.isEmpty(user)) user = formattedAddr;
		        if (!participants.equals(""))
		        	participants += "," + user;
		        else
		        	participants += user;
			}
		}
		
		// if no other participants, let user know
		if (participants.equals("")){
			if (getMUCRoom() != null && getMUCRoomActive())
				participants = Utils.getResourceString("tNoOtherParticipants");
			else
				participants =  Utils.getResourceString("tNoParticipants");
		}

		return participants;
	}
	
	public String getContractedParticipantNamesString() {
		Set<String> participants = new LinkedHashSet<String>();
		participants.addAll(mActiveParticipantList);
		participants.addAll(mInactiveParticipantList);
		
		if ( !participants.isEmpty() ) {
			String to = Utils.getResources().getString(R.string.tTo) + " ";
			return to + getShortParticipantList() ;
		} else {
			if (getMUCRoom() != null && getMUCRoomActive())
				return  Utils.getResourceString("tNoOtherParticipants");
			else
				return  Utils.getResourceString("tNoParticipants");
		}
	}
	
	public String getShortParticipantList(){
		String participantList = "";
		Set<String> participants = new LinkedHashSet<String>();
		participants.addAll(mActiveParticipantList);
		participants.addAll(mInactiveParticipantList);
		Iterator<String> it = participants.iterator();
		if (!it.hasNext()) {
			return Utils.getResourceString("tNoParticipants");
		} else {
			String participantName = it.next();
			Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(participantName, getDomain()), getAccountId());
			if(buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
				participantName = buddy.getDisplayName();
			}
			
			participantList += participantName;
			
			if ( participants.size() == 2) {
				participantName = it.next();
				buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(participantName, getDomain()), getAccountId());
				if(buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
					participantName = buddy.getDisplayName();
				}
				
				participantList += ", " + participantName;
			} else if (participants.size() > 1) {
				String part1 = Utils.getResources().getString(R.string.tNumberOfOtherParticipants);
				participantList +=  String.format(Locale.getDefault(), part1, (participants.size()-1));
			}				
		}
		return participantList;
	}
	
	public List<Pair<String, Boolean>> getParticipantList(){
		List<Pair<String, Boolean>> list = new ArrayList<Pair<String,Boolean>>();

		//map names of active (available) group chat participants 
		Iterator<String> it = mActiveParticipantList.iterator();
		while(it.hasNext()){
			String userName = it.next();
			Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(userName, getDomain()), getAccountId());
			if(buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
				list.add(new Pair<String, Boolean>(buddy.getDisplayName(), true));
			} else {
				list.add(new Pair<String, Boolean>(userName, true)); 
			}
		}
		
		
		//map names of inactive (not available) group chat participants
		it = mInactiveParticipantList.iterator();
		while(it.hasNext()){
			String userName = it.next();
			Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(userName, getDomain()), getAccountId());
			if(buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
				list.add(new Pair<String, Boolean>(buddy.getDisplayName(), false));
			} else {
				list.add(new Pair<String, Boolean>(userName, false)); 
			}
		}
		
		return list;
	}
	
	public int getNumParticipants(){
		if ((mActiveParticipantList == null) && (mInactiveParticipantList == null))
			return 0;
		Set<String> participants = new LinkedHashSet<String>();
		participants.addAll(mActiveParticipantList);
		participants.addAll(mInactiveParticipantList);
		return participants.size();
	}
	
	public void setRemoteAddress(String address) {
		mRemoteAddress = address;
		IImCtrlEvents.SplittedAddress sa = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
		mUser = sa.Address;
		mDomain = sa.Domain;
		if ((mPresence != null) && (mMUCRoom == null))
			mPresence.setAddress(mRemoteAddress);
	}
	public String getRemoteAddress() {
		return (mMUCRoom != null && !mMUCRoom.equals("")) ? mMUCRoom : mRemoteAddress;
	}
	public boolean isUserTyping() {
		return mIsTyping;
	}
	public void setUserTyping(boolean isTyping) {
		mIsTyping = isTyping;
	}
	public String getUser(){
		return mUser;
	}
	public String getDomain(){
		if (getMUCRoom() != null &&
			mAccount != null)
			return mAccount.getStr(EAccSetting.Domain);
		else
			return mDomain;
	}

	public EAccountType getAccountType() {
		return mAccountType;
	}
		
	public ESessionType getSessionType() {
		return mSessionType;
	}
	public int getContactId() {
		return mContactId;
	}
	public void setContactId(int id) {
		mContactId = id;
	}
	public Bitmap getContactPhoto() {
		
		Bitmap retImg = null;
		if (mPresence != null) {
			retImg = mPresence.getImage();
		}
		if (retImg == null) {
			retImg = mContactImage;
		}
		
		return retImg;
	}
	
	public void setContactPhoto(Bitmap image) {
		
		if (mPresence != null) {
			mPresence.setImage(image);
		}
		mContactImage = image;
	}
	
	/**
	 * @param presence the presence to set
	 */
	public void setPresence(Presence presence) {
		mPresence = presence;
	}

	/**
	 * @return the presence
	 */
	public Presence getPresence() {
		return mPresence;
	}
	
	public Date getLastMessageDate(){
		return mLastMsgDate;
	}
	public void setLastMessageDate(Date lastMsgDate) {
		mLastMsgDate = lastMsgDate;
	}
	public String getLastMessageDateString() {
		return mLastMsgDateStr;
	}
	public int getNumberOfUnreadMessages() {
		return mNumberOfUnreadMessages;
	}
	public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
		mNumberOfUnreadMessages = numberOfUnreadMessages;
	}
	public void addUnreadMessage() {
		mNumberOfUnreadMessages ++;
	}
	public void resetUnreadMessages(){
		mNumberOfUnreadMessages = 0;
	}
	public int getNumberOfTotalMessages() {
		return mInstantMessageList.size();
	}

	
	public boolean isQueryingOlderMessages() {
		return mQueryingOlderMessages;
	}
	
	public boolean isOlderMessagesAvailable() {
		return mOlderMessagesAvailable;
	}
	public void setOlderMessagesAvailable(boolean olderMessagesAvailable) {
		mOlderMessagesAvailable = olderMessagesAvailable;
	}
	
	// Where is the message view? How much are we scrolled (0 = end / latest message)?
	public int getOffset() {
		if (mOffset < 0) {
			mOffset = 0;
		}
		return mOffset;
	}		
	public void setOffset(int offset) {
		mOffset = offset;
	}

	public static Date getPureDate(Date dt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public String getLastUnsentMessage() {
		return mLastUnsentMessage;
	}
	
	public void setLastUnsentMessage(String msg) {
		mLastUnsentMessage = msg;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	public boolean isSessionDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	public boolean areMessagesLoaded() {
		return mMessagesLoaded;
	}

	public void setMessagesLoaded(boolean messagesLoaded) {
		this.mMessagesLoaded = messagesLoaded;
	}
	
	// sorts messages by creation date, then rebuilds timestamps and last message info
	public void sortMessageList(){
		Comparator<InstantMessage> messageComparator = new Comparator<InstantMessage>() { 
			@Override
		    public int compare(InstantMessage m1, InstantMessage m2) { 
		        return m1.getDateCreated().compareTo( m2.getDateCreated() );
		     } 
		}; 
		
		ArrayList<InstantMessage> tmpArray = new ArrayList<InstantMessage>(mInstantMessageList);
		Collections.sort(tmpArray, messageComparator);
		mInstantMessageList.clear();
		mInstantMessageList.addAll(tmpArray);
		
		recreateTimestamps();
		updateLastMsgInfo();
	}
	
	// after sorting all messages, we should also create timestamps if needed
	public void recreateTimestamps(){
		ArrayList<InstantMessage> tmpArray = new ArrayList<InstantMessage>(mInstantMessageList);
		// first let's remove all old timestamps
		for (ListIterator<InstantMessage> it = tmpArray.listIterator(); it.hasNext();) {
			InstantMessage current = it.next();
			if (InstantMessage.EInstantMessageType.TimeStamp == current.getMessageType()) {
				it.remove();
			}
		}
		
		long prevImTime = 0;
		for (ListIterator<InstantMessage> it = tmpArray.listIterator(); it.hasNext();) {
			InstantMessage current = it.next();
			if (current.getDateCreated().getTime() - prevImTime > 5*60*1000) {
				// add new timestamp
				InstantMessage timestamp = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, null, current.getDateCreated(), current.getDateModified());

				it.previous();
				it.add(timestamp);
				it.next();
			}
			prevImTime = current.getDateCreated().getTime();
		}
		
		mInstantMessageList.clear();
		mInstantMessageList.addAll(tmpArray);
	}
	
	/**
	 * Get iterator of messages. Could be used for example to save all messages in the session to DB.
	 * @return Iterator of current messages
	 */
	public Iterator<InstantMessage> getInstantMessageIterator(){
		return mInstantMessageList.iterator();
	}
	
	/**
	 * Removes all messages from current list. After remove, this session has no messages.
	 */
	public void removeAllInstantMessages(){
		mInstantMessageList.clear();
		mInstantMessageIdMap.clear();
		mMessagesLoaded = false;
		mNumberOfUnreadMessages = 0;
		mOffset = 0;
	}
	
	/**
	 * These messages will be removed from list.
	 * @param oldImpList
	 */
	public void removeInstantMessages(List<InstantMessage> oldImpList){
		for(InstantMessage im : oldImpList){
			mInstantMessageIdMap.remove(im.getExternalId());
		}
		mInstantMessageList.removeAll(oldImpList);
		
		if(mOffset < 0) {
			mOffset = 0;
		}
	}
	
	public List<InstantMessage> getReadOnlyList(){
		return Collections.unmodifiableList(mInstantMessageList);
	} 
	
	public boolean containsMessagesWithSendErrors(){
		for(InstantMessage im : mInstantMessageList){
			if(im.getErrorType() != null && ImpsUtils.EImErrorType.eNoError != im.getErrorType()){
				return true;
			}
		}
		return false;
	}
	
	public boolean isGroupChat(){
		return !TextUtils.isEmpty(getMUCRoom());
	}

	/**
	 * Orders sessions by last message date, newest first.
	 */
	@Override
	public int compareTo(ImSession another) {
		if (another.getLastMessageDate() == null){
			return 1;
		}
		else if (mLastMsgDate == null){
			return -1;
		}
		else{
			return another.getLastMessageDate().compareTo( mLastMsgDate );
		}			
	}
	
	public boolean equals(ImSession session) {
		if (session != null) {
			return TextUtils.equals(ImpsUtils.getImSessionKey(this), ImpsUtils.getImSessionKey(session));
		} else {
			return false;
		}
	}
}
