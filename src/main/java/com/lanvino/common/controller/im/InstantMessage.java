/*
 * Holds one entry of an IM session: its kind, text, creation and modification times,
 * read/pending/delivered/deleted flags, error state, XMPP sync identifiers and, for file
 * transfers, the path, name, size, progress and state. The five-argument constructor does all the
 * setup. It replaces null text with an empty string and null dates with the current time, and for
 * incoming one-to-one messages it fills the remote address from the session. setFilePath derives
 * the file name and overwrites the text with it. getDeliveredDateString uses getPureDate to decide
 * whether the modification time needs a date in front of it.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class InstantMessage {
    private EInstantMessageType mMessageType;
    private String mMessage;
    private Date mDateCreated;
    private Date mDateModified;
    private BriaSipError mSipError;
    private ImpsUtils.EImErrorType mErrorType;
    private ImSession mImSessionReference;
    private boolean mRead;
    private boolean mPending;
    private boolean mDelivered;
    private boolean mDeleted;
    /**
     * Zero until setId is called; ImConversationsHistory's migration task writes only messages
     * whose id is still 0 or less.
     */
    private long mId;
    private String mExternalId;

    private String mFileName;
    private String mFilePath;
    private long mFileSize;
    private int mFileProgress;
    private EFileTransferState mFileTransferState;

    private long mXmppServerId;
    private long mXmppSyncRev;

    private int mFileTransferHandle;
    private String mXmppThreadID;
    private String mRemoteAddr;
    private String msgHandle;

    /**
     * Only the two FileTransfer kinds make isFileTransfer true, and only Incoming triggers the
     * remote-address lookup in the constructor.
     */
    public enum EInstantMessageType {
        Incoming,
        Outgoing,
        TimeStamp,
        Local,
        IncomingFileTransfer,
        OutgoingFileTransfer
    }

    public enum EFileTransferState{
        InProgress,
        Completed,
        Canceled,
        Pending, 
        WaitingToAccept 
    }

    public InstantMessage(ImSession session, EInstantMessageType messageType, String message) {
        this(session, messageType, message, new Date(), new Date());
    }

    /**
     * occurredDate is epoch milliseconds, used as the creation time, while the modification time
     * is set to now.
     */
    public InstantMessage(ImSession session, EInstantMessageType messageType, String message, long occurredDate) {
        this(session, messageType, message, new Date(occurredDate), new Date());
    }

    public InstantMessage(ImSession session, EInstantMessageType messageType, String message, Date dateCreated, Date dateModified) {
        mImSessionReference = session;
        mMessageType = messageType;
        if (message == null)
            message = "";
        mMessage = message;
        mDateCreated = dateCreated;
        if (mDateCreated == null)
            mDateCreated = new Date();
        mDateModified = dateModified;
        if (mDateModified == null)
            mDateModified = new Date();

        // mId is still 0 here, so the external id starts as "0" until setExternalId replaces it.
        mExternalId = String.valueOf(mId);
        mErrorType = ImpsUtils.EImErrorType.eNoError;
        
        // Group chats and all other kinds leave mRemoteAddr null until setRemoteAddress; ImpsUtils
        // combines the session's remote address with the account's Domain setting.
        if (mMessageType == EInstantMessageType.Incoming && !session.isGroupChat())
        {
            mRemoteAddr = ImpsUtils.getAddressWithDomain(session.getRemoteAddress(), session.getAccount().getStr( EAccSetting.Domain) );
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Only refreshes the modification time that getDeliveredDateString formats; the delivered flag
     * changes separately through setDelivered.
     */
    public void deliverMessage() {
        mDateModified = new Date();

    }

    public ImSession getImSession() {
        return mImSessionReference;
    }

    public EInstantMessageType getMessageType() {
        return mMessageType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date date) {
        mDateCreated = date;
    }

    public Date getDateModified() {
        return mDateModified;
    }

    public String getDeliveredDateString() {
        String date = "";
        if (mDateModified != null) {
            Date now = new Date();
            String dateFormatString = "";
            // Comparing midnight-truncated dates means a message modified on an earlier calendar
            // day gets the locale date before its time. One from today or a later day gets only
            // the time, and since the format still inserts the separating space, the result then
            // starts with a blank, e.g. " 10:15".
            if (getPureDate(mDateModified).compareTo(getPureDate(now)) < 0) {
                dateFormatString = DateFormat.getDateFormat(Utils.getContext()).format(mDateModified);
            }
            date = String.format("%s %s", dateFormatString, DateFormat.getTimeFormat(Utils.getContext()).format(mDateModified));
        }
        return date;
    }

    public ImpsUtils.EImErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType(ImpsUtils.EImErrorType errorType) {
        mErrorType = errorType;
    }

    public BriaSipError getSipError() {
        return mSipError;
    }

    public void setSipError(BriaSipError error) {
        mSipError = error;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }


    public boolean isPending() {
        return mPending;
    }


    public void setPending(boolean pending) {
        mPending = pending;
    }


    public boolean isDelivered() {
        return mDelivered;
    }


    public void setDelivered(boolean delivered) {
        mDelivered = delivered;
    }


    public boolean isDeleted() {
        return mDeleted;
    }


    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }


    public String getExternalId() {
        return mExternalId;
    }


    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }



    public long getXmppServerId() {
        return mXmppServerId;
    }

    public void setXmppServerId(long xmppServerId) {
        mXmppServerId = xmppServerId;
    }

    public long getXmppSyncRevision() {
        return mXmppSyncRev;
    }

    public void setXmppSyncRevision(long xmppSyncRev) {
        mXmppSyncRev = xmppSyncRev;
    }


    public String getXmppThreadId() {
        return mXmppThreadID;
    }

    public void setXmppThreadId(String xmppThreadID) {
        mXmppThreadID = xmppThreadID;
    }
    
    
    public String getRemoteAddress() {
        return mRemoteAddr;
    }

    public void setRemoteAddress( String address ) {
        mRemoteAddr = address;
    }
    

    
    
    /**
     * Clears hour, minute, second and millisecond in the default time zone, so two times on the
     * same local day map to the same Date, e.g. 18:40 and 07:05 on one day both give that day's
     * 00:00.
     */
    public static Date getPureDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public EFileTransferState getFileTransferState() {
        return mFileTransferState;
    }

    public void setFileTransferState(EFileTransferState state) {
        mFileTransferState = state;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
        // The text is replaced only when a non-empty name comes out, so a null path or one ending
        // in "/" keeps the previous text.
        mFileName = getFileNameFromUri();
        if (!TextUtils.isEmpty(mFileName)) {
            mMessage = mFileName;
        }
    }
    public String getFileName() {
        return mFileName;
    }
    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }
    
    public String getFileSizeText() {
        String[] units = {"B", "KB", "MB", "GB", "TB"}; // Units of measurements for sizes
        double size = mFileSize; // size in bytes
        String sizeText = units[0]; // default to B
        int unitIndex = 0;
        // Steps in decimal thousands, not 1024: 1,500,000 bytes divides twice to 1.5 and prints
        // "1.50 MB", while exactly 1000 bytes fails the strict test and prints "1000.00 B".
        // String.format uses the default locale, so the decimal mark can differ.
        while (size > 1000) {
            size = size/1000;
            sizeText = units[++unitIndex];
        }
        sizeText = String.format("%.2f", size) + " " + sizeText;
        return sizeText;
    }
    
    public int getFileProgress() {
        return mFileProgress;
    }

    public void setFileProgress(int fileProgress) {
        mFileProgress = fileProgress;
    }

    public int getFileTransferHandle() {
        return mFileTransferHandle;
    }

    public void setFileTransferHandle( int handle ) {
        mFileTransferHandle = handle;
    }
    
    //checks if filename has a picture extension
    public boolean isFileTransferPicture() {
        boolean isPicture = false;
        // The name is lower-cased first, so the extension check ignores case and "IMG.JPG" counts
        // as a picture.
        String nameLower = mFileName.toLowerCase();
        
        isPicture = nameLower.endsWith(".jpg") || nameLower.endsWith(".jpeg") || nameLower.endsWith(".png") || nameLower.endsWith(".gif") || nameLower.endsWith(".bmp");
        
        return isPicture;
    }
    
    public boolean isFileTransfer() {
        return mMessageType == EInstantMessageType.IncomingFileTransfer || mMessageType == EInstantMessageType.OutgoingFileTransfer;
    }
    
    /**
     * Takes the part after the last "/", e.g. "/sdcard/a/pic.png" gives "pic.png"; a path without
     * "/" is returned whole and a null path gives null.
     */
    private String getFileNameFromUri() {
    	String fileName = null;
    	if (mFilePath != null){
    		if (mFilePath.contains("/")){
    			fileName = mFilePath.substring(mFilePath.lastIndexOf("/")+1, mFilePath.length());
    		}
    		else{
    			fileName = mFilePath;
    		}
    	}
        return fileName;
    }

	public String getMsgHandle() {
		return msgHandle;
	}

	public void setMsgHandle(String msgHandle) {
		this.msgHandle = msgHandle;
	}
	
	
}
