/*
 * Holds one chat list entry for display, with a participant name derived from the jid by
 * ImpsUtils. A TimeStamp entry shows its date string as the message.
 */
package com.lanvino.common.uireusable.datatypes;

import android.graphics.Bitmap;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;

public class ImListItemData {
	 public ImListItemData(EInstantMessageType msgType, String message, String jid, String date  ) {
		this.msgType = msgType; 
		this.message = message;
		this.jid = jid;
		this.participantName = ImpsUtils.removeDomainFromAddress(jid);
		this.dateStr = date;
		// For TimeStamp entries the message argument is discarded and replaced by the date string.
		if(msgType!= null && msgType == EInstantMessageType.TimeStamp){
			this.message = dateStr;
		}
	}
	public EInstantMessageType msgType; 
	public String message;
	public String jid;
	public String participantName;
	public String dateStr;
	/**
	 * The constructor never sets avatar or preview, so both stay null until a caller assigns them.
	 */
	public Bitmap avatar;
	/** A file transfer's preview, for a picture. */
	public Bitmap preview;
	
	
}
