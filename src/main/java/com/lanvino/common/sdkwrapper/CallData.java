/*
 * Holds what is known about one call under a call id that callers may change, together with a
 * CallAnalyticsData object that lives as long as the call. The remote URI and the display name the
 * remote party sent are fixed at construction. The user, domain and display-string getters work
 * these out again on every call instead of caching them. Nearly every other member is a plain
 * field whose getter and setter do no checking, so callers keep the call state, previous state,
 * hold and transfer flags consistent themselves. Two setters do more than store: answering
 * restarts the call timer, and joining a conference marks the analytics record.
 */
package com.lanvino.common.sdkwrapper;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.pb.Conversation.MediaInfo;

import java.util.List;

/**
 * State of one call (a conversation of the SDK): the remote party, its state and media, hold,
 * conference and transfer flags, timestamps, and what the call log and analytics need of it.
 */
public class CallData {

	/** Kind of call. */
	public enum ECallType { Generic, AutoAnswer, PullCall, Blf, Sca, INTERCOM_1TO1, INTERCOM_1TOMANY }

	/** Facts about the call gathered for the analytics report. */
	public static class CallAnalyticsData {
		/**
		 * Codec names are null until the call reports one, and the getters return null unchanged.
		 */
		private String mAudioCodec;
		private String mVideoCodec;
		/**
		 * Stored as given, so it may be null; only the getter turns null into an empty string, and
		 * setting null again brings that back.
		 */
		private String mVQmonReport;
		private boolean mOneWayAudio;
		private boolean mNetworkAddressChanged;
		/**
		 * Has no setter of its own: only CallData.setInConference writes it, and only to true, so
		 * it stays set for the rest of the call even after the call leaves the conference.
		 */
		private boolean mWasInConference;
		private IConnectivityCtrlObserver.EDataConType mDataConnType;

		public String getAudioCodec() {
			return mAudioCodec;
		}

		public void setAudioCodec(String aCodec) {
			mAudioCodec = aCodec;
		}

		public String getVideoCodec() {
			return mVideoCodec;
		}

		public void setVideoCodec(String aCodec) {
			mVideoCodec = aCodec;
		}

		/** The voice quality report of the call, empty when none came. */
		public String getVQmonReport() {
			return mVQmonReport == null ? "" : mVQmonReport;
		}

		public void setVQmonReport(String aReport) {
			mVQmonReport = aReport;
		}

		public boolean isOneWayAudio() {
			return mOneWayAudio;
		}

		public void setOneWayAudio(boolean aOneWay) {
			mOneWayAudio = aOneWay;
		}

		public boolean isNetworkAddressChanged() {
			return mNetworkAddressChanged;
		}

		public void setNetworkAddressChanged(boolean aChanged) {
			mNetworkAddressChanged = aChanged;
		}

		/** Whether the call was ever part of a local conference. */
		public boolean wasInConference() {
			return mWasInConference;
		}

		/** The data connection the call started on, or null when not recorded. */
		public IConnectivityCtrlObserver.EDataConType getDataConnType() {
			return mDataConnType;
		}

		public void setDataConnType(IConnectivityCtrlObserver.EDataConType aType) {
			mDataConnType = aType;
		}
	}

	private int mCallId;
	private final String mRemoteUri;
	private final String mRemoteSipDisplayName;
	/**
	 * Wall-clock time of construction in epoch milliseconds; it is on a different clock from
	 * mCallTimer, so the two cannot be subtracted from each other.
	 */
	private final long mCallStartTimestamp = System.currentTimeMillis();
	/** Start of the call timer on the SystemClock.uptimeMillis() clock that the call screen reads it on. */
	private long mCallTimer = SystemClock.uptimeMillis();
	/**
	 * Only setAnswered writes this, and only to true, so a call never goes back to unanswered.
	 */
	private boolean mAnswered;
	private boolean mInConference;
	private final CallAnalyticsData mAnalyticsData = new CallAnalyticsData();
	private String mAccountNickname;
	private String mRemoteDisplayName;
	private String mRemoteUserNoDialPlanApplied;
	/**
	 * Both media streams start INACTIVE and stay so until a setter reports otherwise.
	 */
	private EMediaStatus mAudioMediaStatus = EMediaStatus.INACTIVE;
	private EMediaStatus mVideoMediaStatus = EMediaStatus.INACTIVE;
	private long mCallAnswerTimestamp;
	private long mCallDisconnectTimestamp;
	private boolean mCallCancelled;
	private boolean mCallRedirected;
	private boolean mCallRejected;
	private String mCallInfo;
	/**
	 * Starts at STATE_NULL, the first value of ECallStates, so a comparison through getValue()
	 * sees a new call as the least advanced.
	 */
	private ECallStates mCallState = ECallStates.STATE_NULL;
	/**
	 * setCallState does not update this; a caller that wants the previous state kept must set it
	 * before overwriting the current one.
	 */
	private ECallStates mPrevCallState = ECallStates.STATE_NULL;
	private ECallType mCallType = ECallType.Generic;
	private String mContactDisplayName;
	private String mContactMethod;
	private int mDirection;
	private boolean mDuplicate;
	private boolean mForcedHoldByNativeCall;
	private boolean mForcedHoldByVOIPCall;
	/**
	 * Starts at -1 while mForcedHoldByVOIPCall starts false; the two setters change them
	 * independently of each other.
	 */
	private int mForcedHoldByVOIPCallId = -1;
	private String mForwardTo;
	private boolean mInServerConference;
	/**
	 * A Boolean object that starts at FALSE; the setter takes a primitive and autoboxes it, so
	 * through this class it is never null.
	 */
	private Boolean mIsAudioEncrypted = Boolean.FALSE;
	private boolean mIsVideoEncrypted;
	private boolean mOnHold;
	private boolean mRemoteHold;
	private Bitmap mPhoto;
	private Bitmap mRemotePhoto;
	private String mRemotePhotoId;
	private Presence mPreCallPresence;
	private List<MediaInfo> mRemoteMediaInfo;
	private boolean mSpeakerphoneMode;
	private int mStatusCode;
	private String mStatusText;
	/**
	 * True by default, so a call is written to the log unless a caller turns this off.
	 */
	private boolean mToWriteLog = true;
	private int mTransferStatus;
	private boolean mVideoForcingSpeakerphone;
	private boolean mAboutToBeHeld;
	private boolean mAutoRecordStarted;
	private boolean mBlindTransferInited;
	private boolean mCallBeingReplaced;
	private boolean mCallDispositionVM;
	private boolean mCallRecorded;
	private boolean mCallStartedEventSent;
	private boolean mEnterpriseCall;
	private boolean mHangupRequested;
	private boolean mSuppressLog;
	private boolean mSuppressMissedCall;
	private boolean mVideoLocalInited;
	private String mAlertInfoHeader;
	private String mCallMonitorBoxId;
	private String mDialogId;
	private String mMediaCodec;
	private boolean mSecureMediaAvailable;

	public CallData(int aCallId, String aRemoteUri) {
		this(aCallId, aRemoteUri, ""); // no display name: the call end message reads its length
	}

	/**
	 * The one name argument seeds both display-name fields. mRemoteSipDisplayName is final and
	 * keeps it, while mRemoteDisplayName can be replaced later through setRemoteDisplayName.
	 */
	public CallData(int aCallId, String aRemoteUri, String aRemoteDisplayName) {
		mCallId = aCallId;
		mRemoteUri = aRemoteUri;
		mRemoteSipDisplayName = aRemoteDisplayName;
		mRemoteDisplayName = aRemoteDisplayName;
	}

	public int getCallId() {
		return mCallId;
	}

	/**
	 * The id is not final, so a call can be renumbered after it is created, while its remote URI
	 * stays fixed.
	 */
	public void setCallId(int aCallId) {
		mCallId = aCallId;
	}

	/** The remote address as the SDK gave it, e.g. "sip:alice@example.com". */
	public String getRemoteUri() {
		return mRemoteUri;
	}

	/** The remote address without scheme, parameters and brackets: "alice@example.com". */
	public String getRemoteUserWithDomain() {
		// A null URI gives an empty string here, and therefore also an empty user and an empty
		// domain in the two methods below.
		if (mRemoteUri == null)
			return "";
		String uri = mRemoteUri.trim();
		int lt = uri.indexOf('<');
		if (lt >= 0) {
			int gt = uri.indexOf('>', lt);
			uri = uri.substring(lt + 1, gt > lt ? gt : uri.length());
		}
		// The scheme test ignores case, so 'SIP:' and 'Tel:' are stripped too; any other scheme
		// stays in the result.
		if (uri.regionMatches(true, 0, "sips:", 0, 5))
			uri = uri.substring(5);
		else if (uri.regionMatches(true, 0, "sip:", 0, 4) || uri.regionMatches(true, 0, "tel:", 0, 4))
			uri = uri.substring(4);
		int semicolon = uri.indexOf(';');
		return semicolon >= 0 ? uri.substring(0, semicolon) : uri;
	}

	/** The user part of the remote address: "alice". */
	public String getRemoteUser() {
		String address = getRemoteUserWithDomain();
		// Splits at the first '@'. A tel URI such as 'tel:+15551234' has none, so the whole
		// '+15551234' is the user and getRemoteDomain returns an empty string.
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(0, at) : address;
	}

	/** The domain of the remote address, empty when it has none. */
	public String getRemoteDomain() {
		String address = getRemoteUserWithDomain();
		int at = address.indexOf('@');
		return at >= 0 ? address.substring(at + 1) : "";
	}

	/** The display name the remote party sent, before any contact name replaced it. */
	public String getRemoteSipDisplayName() {
		return mRemoteSipDisplayName;
	}

	/**
	 * The name to show for the call: the matched contact's, else the remote display name, else the
	 * remote address, with its domain only when aShowDomain.
	 */
	public String getCallDisplayString(boolean aShowDomain) {
		// TextUtils.isEmpty treats null and the empty string alike, so an empty contact name falls
		// through to the next choice.
		if (!TextUtils.isEmpty(mContactDisplayName))
			return mContactDisplayName;
		if (!TextUtils.isEmpty(mRemoteDisplayName))
			return mRemoteDisplayName;
		return aShowDomain ? getRemoteUserWithDomain() : getRemoteUser();
	}

	public long getCallStartTimestamp() {
		return mCallStartTimestamp;
	}

	/** When the call timer starts, in SystemClock.uptimeMillis(): the answer time, or the start time before the call is answered. */
	public long getCallTimer() {
		return mCallTimer;
	}

	public boolean getAnswered() {
		return mAnswered;
	}

	public void setAnswered() {
		mAnswered = true;
	}

	public boolean getInConference() {
		return mInConference;
	}

	/**
	 * Leaving a conference clears this flag but not the one in the analytics record.
	 */
	public void setInConference(boolean aInConference) {
		mInConference = aInConference;
		if (aInConference)
			mAnalyticsData.mWasInConference = true;
	}

	public CallAnalyticsData getAnalyticsData() {
		return mAnalyticsData;
	}

	public boolean isCallForwarded() {
		// Null and empty both count as not forwarded.
		return !TextUtils.isEmpty(mForwardTo);
	}

	/** A connected call, held or not, that is not part of a conference can be transferred. */
	public boolean isTransferPossible() {
		// Any other state, such as early or connecting, rules a transfer out, and so does being in
		// either a local or a server conference.
		return (mCallState == ECallStates.STATE_CONFIRMED || mCallState == ECallStates.STATE_ON_HOLD) && !mInConference
				&& !mInServerConference;
	}

	/** A call to the account's voice mail number, which the phone controller names with the voice mail label. */
	public boolean isVoiceMail() {
		// The comparison is exact against the localized resource string, so a contact name that
		// differs only in case, or a null name, does not count as voice mail.
		return mContactDisplayName != null && mContactDisplayName.equals(Utils.getResourceString("tVoiceMail"));
	}

	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String aAccountNickname) {
		mAccountNickname = aAccountNickname;
	}

	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}

	public void setRemoteDisplayName(String aRemoteDisplayName) {
		mRemoteDisplayName = aRemoteDisplayName;
	}

	public String getRemoteUserNoDialPlanApplied() {
		return mRemoteUserNoDialPlanApplied;
	}

	public void setRemoteUserNoDialPlanApplied(String aRemoteUserNoDialPlanApplied) {
		mRemoteUserNoDialPlanApplied = aRemoteUserNoDialPlanApplied;
	}

	public EMediaStatus getAudioMediaStatus() {
		return mAudioMediaStatus;
	}

	public void setAudioMediaStatus(EMediaStatus aAudioMediaStatus) {
		mAudioMediaStatus = aAudioMediaStatus;
	}

	public EMediaStatus getVideoMediaStatus() {
		return mVideoMediaStatus;
	}

	public void setVideoMediaStatus(EMediaStatus aVideoMediaStatus) {
		mVideoMediaStatus = aVideoMediaStatus;
	}

	public long getCallAnswerTimestamp() {
		return mCallAnswerTimestamp;
	}

	public void setCallAnswerTimestamp(long aCallAnswerTimestamp) {
		mCallAnswerTimestamp = aCallAnswerTimestamp;
		// The timer restarts on the uptime clock at the moment this setter runs, whatever
		// timestamp is passed in, so calling it a second time resets the displayed duration.
		mCallTimer = SystemClock.uptimeMillis();
	}

	public long getCallDisconnectTimestamp() {
		return mCallDisconnectTimestamp;
	}

	public void setCallDisconnectTimestamp(long aCallDisconnectTimestamp) {
		mCallDisconnectTimestamp = aCallDisconnectTimestamp;
	}

	public boolean getCallCancelled() {
		return mCallCancelled;
	}

	public void setCallCancelled(boolean aCallCancelled) {
		mCallCancelled = aCallCancelled;
	}

	public boolean getCallRedirected() {
		return mCallRedirected;
	}

	public void setCallRedirected(boolean aCallRedirected) {
		mCallRedirected = aCallRedirected;
	}

	public boolean getCallRejected() {
		return mCallRejected;
	}

	public void setCallRejected(boolean aCallRejected) {
		mCallRejected = aCallRejected;
	}

	public String getCallInfo() {
		return mCallInfo;
	}

	public void setCallInfo(String aCallInfo) {
		mCallInfo = aCallInfo;
	}

	public ECallStates getCallState() {
		return mCallState;
	}

	public void setCallState(ECallStates aCallState) {
		// No transition is checked here: any state may follow any other.
		mCallState = aCallState;
	}

	public ECallStates getPrevCallState() {
		return mPrevCallState;
	}

	public void setPrevCallState(ECallStates aPrevCallState) {
		mPrevCallState = aPrevCallState;
	}

	public ECallType getCallType() {
		return mCallType;
	}

	public void setCallType(ECallType aCallType) {
		mCallType = aCallType;
	}

	public String getContactDisplayName() {
		return mContactDisplayName;
	}

	public void setContactDisplayName(String aContactDisplayName) {
		mContactDisplayName = aContactDisplayName;
	}

	public String getContactMethod() {
		return mContactMethod;
	}

	public void setContactMethod(String aContactMethod) {
		mContactMethod = aContactMethod;
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int aDirection) {
		mDirection = aDirection;
	}

	public boolean getDuplicate() {
		return mDuplicate;
	}

	public void setDuplicate(boolean aDuplicate) {
		mDuplicate = aDuplicate;
	}

	public boolean getForcedHoldByNativeCall() {
		return mForcedHoldByNativeCall;
	}

	public void setForcedHoldByNativeCall(boolean aForcedHoldByNativeCall) {
		mForcedHoldByNativeCall = aForcedHoldByNativeCall;
	}

	public boolean getForcedHoldByVOIPCall() {
		return mForcedHoldByVOIPCall;
	}

	public void setForcedHoldByVOIPCall(boolean aForcedHoldByVOIPCall) {
		mForcedHoldByVOIPCall = aForcedHoldByVOIPCall;
	}

	public int getForcedHoldByVOIPCallId() {
		return mForcedHoldByVOIPCallId;
	}

	public void setForcedHoldByVOIPCallId(int aForcedHoldByVOIPCallId) {
		mForcedHoldByVOIPCallId = aForcedHoldByVOIPCallId;
	}

	public String getForwardTo() {
		return mForwardTo;
	}

	public void setForwardTo(String aForwardTo) {
		mForwardTo = aForwardTo;
	}

	public boolean getInServerConference() {
		return mInServerConference;
	}

	public void setInServerConference(boolean aInServerConference) {
		mInServerConference = aInServerConference;
	}

	public Boolean getIsAudioEncrypted() {
		return mIsAudioEncrypted;
	}

	public void setIsAudioEncrypted(boolean aIsAudioEncrypted) {
		// The primitive argument is autoboxed into the Boolean field.
		mIsAudioEncrypted = aIsAudioEncrypted;
	}

	public boolean getIsVideoEncrypted() {
		return mIsVideoEncrypted;
	}

	public void setIsVideoEncrypted(boolean aIsVideoEncrypted) {
		mIsVideoEncrypted = aIsVideoEncrypted;
	}

	public boolean getOnHold() {
		return mOnHold;
	}

	public void setOnHold(boolean aOnHold) {
		mOnHold = aOnHold;
	}

	public boolean getRemoteHold() {
		return mRemoteHold;
	}

	public void setRemoteHold(boolean aRemoteHold) {
		mRemoteHold = aRemoteHold;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Bitmap aPhoto) {
		mPhoto = aPhoto;
	}

	public Bitmap getRemotePhoto() {
		return mRemotePhoto;
	}

	public void setRemotePhoto(Bitmap aRemotePhoto) {
		mRemotePhoto = aRemotePhoto;
	}

	public String getRemotePhotoId() {
		return mRemotePhotoId;
	}

	public void setRemotePhotoId(String aRemotePhotoId) {
		mRemotePhotoId = aRemotePhotoId;
	}

	public Presence getPreCallPresence() {
		return mPreCallPresence;
	}

	public void setPreCallPresence(Presence aPreCallPresence) {
		mPreCallPresence = aPreCallPresence;
	}

	public List<MediaInfo> getRemoteMediaInfo() {
		return mRemoteMediaInfo;
	}

	public void setRemoteMediaInfo(List<MediaInfo> aRemoteMediaInfo) {
		mRemoteMediaInfo = aRemoteMediaInfo;
	}

	public boolean getSpeakerphoneMode() {
		return mSpeakerphoneMode;
	}

	public void setSpeakerphoneMode(boolean aSpeakerphoneMode) {
		mSpeakerphoneMode = aSpeakerphoneMode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int aStatusCode) {
		mStatusCode = aStatusCode;
	}

	public String getStatusText() {
		return mStatusText;
	}

	public void setStatusText(String aStatusText) {
		mStatusText = aStatusText;
	}

	public boolean getToWriteLog() {
		return mToWriteLog;
	}

	public void setToWriteLog(boolean aToWriteLog) {
		mToWriteLog = aToWriteLog;
	}

	public int getTransferStatus() {
		return mTransferStatus;
	}

	public void setTransferStatus(int aTransferStatus) {
		mTransferStatus = aTransferStatus;
	}

	public boolean getVideoForcingSpeakerphone() {
		return mVideoForcingSpeakerphone;
	}

	public void setVideoForcingSpeakerphone(boolean aVideoForcingSpeakerphone) {
		mVideoForcingSpeakerphone = aVideoForcingSpeakerphone;
	}

	public boolean isAboutToBeHeld() {
		return mAboutToBeHeld;
	}

	public void setAboutToBeHeld(boolean aAboutToBeHeld) {
		mAboutToBeHeld = aAboutToBeHeld;
	}

	public boolean isAutoRecordStarted() {
		return mAutoRecordStarted;
	}

	public void setAutoRecordStarted(boolean aAutoRecordStarted) {
		mAutoRecordStarted = aAutoRecordStarted;
	}

	public boolean isBlindTransferInited() {
		return mBlindTransferInited;
	}

	public void setBlindTransferInited(boolean aBlindTransferInited) {
		mBlindTransferInited = aBlindTransferInited;
	}

	public boolean isCallBeingReplaced() {
		return mCallBeingReplaced;
	}

	public void setCallBeingReplaced(boolean aCallBeingReplaced) {
		mCallBeingReplaced = aCallBeingReplaced;
	}

	public boolean isCallDispositionVM() {
		return mCallDispositionVM;
	}

	public void setCallDispositionVM(boolean aCallDispositionVM) {
		mCallDispositionVM = aCallDispositionVM;
	}

	public boolean isCallRecorded() {
		return mCallRecorded;
	}

	public void setCallRecorded(boolean aCallRecorded) {
		mCallRecorded = aCallRecorded;
	}

	public boolean isCallStartedEventSent() {
		return mCallStartedEventSent;
	}

	public void setCallStartedEventSent(boolean aCallStartedEventSent) {
		mCallStartedEventSent = aCallStartedEventSent;
	}

	public boolean isEnterpriseCall() {
		return mEnterpriseCall;
	}

	public void setEnterpriseCall(boolean aEnterpriseCall) {
		mEnterpriseCall = aEnterpriseCall;
	}

	public boolean isHangupRequested() {
		return mHangupRequested;
	}

	public void setHangupRequested(boolean aHangupRequested) {
		mHangupRequested = aHangupRequested;
	}

	public boolean isSuppressLog() {
		return mSuppressLog;
	}

	public void setSuppressLog(boolean aSuppressLog) {
		mSuppressLog = aSuppressLog;
	}

	public boolean isSuppressMissedCall() {
		return mSuppressMissedCall;
	}

	public void setSuppressMissedCall(boolean aSuppressMissedCall) {
		mSuppressMissedCall = aSuppressMissedCall;
	}

	public boolean isVideoLocalInited() {
		return mVideoLocalInited;
	}

	public void setVideoLocalInited(boolean aVideoLocalInited) {
		mVideoLocalInited = aVideoLocalInited;
	}

	public void setAlertInfoHeader(String aAlertInfoHeader) {
		mAlertInfoHeader = aAlertInfoHeader;
	}

	public void setCallMonitorBoxId(String aCallMonitorBoxId) {
		mCallMonitorBoxId = aCallMonitorBoxId;
	}

	public void setDialogId(String aDialogId) {
		mDialogId = aDialogId;
	}

	public void setMediaCodec(String aMediaCodec) {
		mMediaCodec = aMediaCodec;
	}

	public void setSecureMediaAvailable(boolean aSecureMediaAvailable) {
		mSecureMediaAvailable = aSecureMediaAvailable;
	}
}
