package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents.NewConversationEvent;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import java.util.ArrayList;
import java.util.Map;

/**
 * Tracks calls in mCalls, decides on each incoming conversation, and starts dial, hold and resume
 * as queued telephony features. Call-state changes reach ICallStateObserver through observers.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler
{
	private static final String	LOG_TAG	= CallManager.class.getSimpleName();
	private static IController mController = null;

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	private ISettingsCtrlActions settings;
	private ArrayList<CallData> mCalls;
	/**
	 * Incoming calls of type 1200 are rejected with 486 once mCalls holds more than this many,
	 * unless forwarding is on with a target number.
	 */
	private int maxCalls = 2;
	private final RegistrationManager registrationManager;
	private final ManagerHandler managerHandler;
	/**
	 * While this is non-null, dial refuses to start another call.
	 */
	private TelephonyFeature featureInProgress;

	/**
	 * Returns the first call whose audio media is ACTIVE, or null when none is.
	 */
	public CallData getActiveCall()
	{
		for (CallData call : mCalls)
		{
			if (call.getAudioMediaStatus() == EMediaStatus.ACTIVE)
				return call;
		}
		return null;
	}

	/**
	 * Duplicates are ignored. A call is rejected with 486 when busy, 488 on a codec or encryption
	 * mismatch, and 481 when it would replace an unknown call. Otherwise it is added and observers
	 * are told, or, as a replacement, accepted at once.
	 */
	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account accData, SipConversation conversation,
			NewConversationEvent ev)
	{
		// The event can fire more than once for one handle, and a second CallData would duplicate
		// the call.
		CallData existingCall = getCall(conversation.handle());
		if (existingCall != null)
		{
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
			return;
		}
		final CallData incomingCall;

		// The microphone test is stopped before the call can use the capture device.
		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		EEncryptAudio encryptAudio = accData.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		boolean remoteRequireAndSupportSDES = false;
		boolean localSupportSDES = false;
		// Only remote media with type 1 and direction 1 are inspected. Encryption mode 2 sets
		// remoteRequireAndSupportSDES, and secure-media-required sets localSupportSDES.
		for (MediaInfo mi : ev.getRemoteMediaInfoList())
		{
			if (mi.getMediaType() == 1 && mi.getMediaDirection() == 1)
			{
				if (mi.getMediaEncryptionOptions().getMediaEncryptionMode() == 2)
				{
					remoteRequireAndSupportSDES = true;
				}
				if (mi.getMediaEncryptionOptions().getSecureMediaRequired())
				{
					localSupportSDES = true;
				}
			}
		}

		// mCalls.size() >= 1 counts any existing call, whether established or still setting up.
		if (!settings.getBool(ESetting.FeatureCallWaiting) && mCalls.size() >= 1
				&& ev.getConversationType() == 1200)
		{
			// Reject the call if we are already in a call and the CallWaiting feature is disabled
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			conversation.reject(486);
		}
		else
		{
			boolean reject = false;
			if (ev.getIsCodecsMismatched())
			{
				Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
				reject = true;
			}
			if(!reject)
			{
				// With Always, an offer with no media entries is not rejected; only one with media
				// but no mode 2 entry is.
				if(encryptAudio == EEncryptAudio.Always)
				{
					if(!remoteRequireAndSupportSDES && ev.getRemoteMediaInfoList().size() > 0)
					{
						reject = true;
					}
				}
				else if(encryptAudio == EEncryptAudio.Never)
				{
					// With Never, a remote that requires secure media is refused.
					if(localSupportSDES)
					{
						reject = true;
					}
				}
			}

			if(reject)
			{
				conversation.reject(488);
			}
			else
			{
				incomingCall = new CallData(conversation.handle(), ev.getRemoteAddress(), ev.getRemoteDisplayName());
				if(settings.getBool(ESetting.FeatureIntercom) && settings.getBool(ESetting.OneToOneIntercomEnabled)
						&& ev.getAutoAnswer())
				{
					incomingCall.setCallType(CallData.ECallType.INTERCOM_1TO1);
				}
				else if(ev.getAutoAnswer())
				{
					incomingCall.setCallType(CallData.ECallType.AutoAnswer);
				}
				incomingCall.setCallState(ECallStates.STATE_INCOMING);
				incomingCall.setPrevCallState(ECallStates.STATE_NULL);
				incomingCall.setAccountNickname(accData.getStr(EAccSetting.Nickname));
				incomingCall.setDirection(1);
				incomingCall.setCallInfo(ev.getAlertInfoHeader());
				incomingCall.setSecureMediaAvailable(remoteRequireAndSupportSDES);
				incomingCall.setRemoteMediaInfo(ev.getRemoteMediaInfoList());
				incomingCall.setRemoteDisplayName(ev.getRemoteDisplayName());

				// A one-to-one intercom call pre-empts the others. Every outgoing (direction 0)
				// call still calling, connecting, incoming or early is hung up.
				if(incomingCall.getCallType() == CallData.ECallType.INTERCOM_1TO1)
				{
					if(mCalls.size() > 0)
					{
						for(int i = 0; i < mCalls.size(); i++)
						{
							if(mCalls.get(i).getDirection() == 0)
							{
								ECallStates callState = mCalls.get(i).getCallState();
								if(callState == ECallStates.STATE_CALLING || callState == ECallStates.STATE_CONNECTING
										|| callState == ECallStates.STATE_INCOMING || callState == ECallStates.STATE_EARLY)
									hangupCall(mCalls.get(i).getCallId());
							}
						}
					}
				}
				// Reject if there's another call trying to connect
				else if(mCalls.size() > 0)
				{
					// Any call still setting up blocks the new one. The new call is still added
					// and flagged as rejected before the 486 goes out.
					for(int i = 0; i < mCalls.size(); i++)
					{
						final ECallStates callState = mCalls.get(i).getCallState();
						if(callState == ECallStates.STATE_CALLING || callState == ECallStates.STATE_CONNECTING
								|| callState == ECallStates.STATE_INCOMING || callState == ECallStates.STATE_EARLY)
						{
							Log.d(LOG_TAG, "Reject call because another call is establishing");
							incomingCall.setCallRejected(true);
							addCall(incomingCall, conversation);

							conversation.reject(486);
							return;
						}
					}
				}

				//		Handle calls for loop-back audio device
				if(ev.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1"))
				{
					// The loopback address is answered directly with media direction 3 and never
					// added to mCalls. It therefore never counts toward maxCalls and never reaches
					// observers.
					Conversation.MediaInfo localMediaInfo = new Conversation.MediaInfo();
					localMediaInfo.setMediaDirection(3);
					localMediaInfo.setMediaType(1);
					conversation.configureMedia(localMediaInfo);
					conversation.accept();
				}
				else
				{
					// The call is added before the limit check, so the size already includes it.
					// With maxCalls 2, a third call of type 1200 is rejected.
					addCall(incomingCall, conversation);
					if(mCalls.size() > maxCalls && ev.getConversationType() == 1200
							&& (!settings.getBool(ESetting.ForwardCalls) || TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))))
					{
						Log.d(LOG_TAG, "Max calls reached");
						incomingCall.setCallRejected(true);
						conversation.reject(486);
					}
					else
					{
						final IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
						// autoAnswerPossible is evaluated now, not when the runnable fires 2000 ms
						// later.
						if(settings.getBool(ESetting.FeatureAutoAnswer) && autoAnswerPossible(phoneController, ev))
						{
							Log.d(LOG_TAG, "Feature auto-answer is on. Answering automatically");
							managerHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									phoneController.incomingVoipCallAccepted(incomingCall.getCallId());
								}
							}, 2000);
						}

						// Type 1230 names an existing call via getConversationToReplace. Such a
						// call is accepted immediately and observers are not notified here.
						if (ev.getConversationType() == 1230)
						{
							// Replace call
							CallData callToReplace = getCall(ev.getConversationToReplace());
							if (callToReplace == null)
							{
								Log.w(LOG_TAG, "Call " + ev.getConversationToReplace() + " to be replaced by call "
										+ conversation.handle() + " does not exist. Rejecting call.");
								incomingCall.setCallRejected(true);
								conversation.reject(481);
								return;
							}
							callToReplace.setCallBeingReplaced(true);
							incomingCall.setCallState(ECallStates.STATE_CONFIRMED); // Since we automatically accept, change the call state to confirmed
							// The replacement keeps the replaced call's direction.
							incomingCall.setDirection(callToReplace.getDirection());
							Log.i(LOG_TAG, "Call " + ev.getConversationToReplace() + " with " + callToReplace.getRemoteUri()
									+ " is being replaced by call " + conversation.handle() + " with " + ev.getRemoteAddress());
							Log.i(LOG_TAG, "Answering replacement call " + conversation.handle() + " with 200/OK");
							Conversation.MediaInfo localMediaInfo = new Conversation.MediaInfo();
							localMediaInfo.setMediaDirection(1);
							localMediaInfo.setMediaType(1);
							applyEncryptionMode(accData, localMediaInfo);
							conversation.setBestEffortMediaEncryption(
									(encryptAudio == EEncryptAudio.BestEffort) ? true : false);
							conversation.configureMedia(localMediaInfo);
							conversation.accept();
						}
						else
						{
							observers.notifyObserver(new INotificationAction<ICallStateObserver>()
							{
								@Override
								public void execute(ICallStateObserver observer)
								{
									observer.OnCallStateChange(incomingCall.getCallId());
								}
							});
						}
					}
				}
			}
		}
	}

	public void sendRinging(int callId)
	{
		SipConversation conversation = getConversation(callId);
		if (conversation != null)
			conversation.sendRingingResponse();
	}

	/**
	 * Tells whether an incoming call may be answered automatically.
	 */
	private boolean autoAnswerPossible(IPhoneCtrlEvents events, NewConversationEvent ev)
	{
		// When presence is null, do-not-disturb is not checked.
		Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
		// If DND is on - answer cannot be possible
		if (presence != null && presence.getStatus() == EPresenceStatus.eDoNotDisturb)
			return false;
		// This runs after addCall, so the new call counts too. Auto-answer is possible only when
		// it is the only call.
		if (mCalls.size() > 1)
			return false;
		if (events.isNativeCallInProgress())
			return false;
		if (settings.getBool(ESetting.ForwardCalls))
			return false;
		if(ev.getConversationType() == 1230)
			return false;
		return true;
	}

	/**
	 * Returns the new call id, or -1 in several cases: a feature is in progress, the account has
	 * no SipAccount, the feature cannot execute, or queuing fails or throws. callType goes to
	 * setSipAccount; callType1to1duplicate only selects intercom or normal.
	 */
	public int dial(String number, String accountId, boolean video, ECallType callType, ECallType callType1to1duplicate)
	{
		Log.d(LOG_TAG, "dial " + number + " using acc : " + accountId + " video : " + video);
		if (featureInProgress != null)
		{
			Log.e(LOG_TAG, "There is a feature in progress " + featureInProgress);
			return -1;
		}

		SipAccount sipAccount = registrationManager.getSipAccount(accountId);
		if (sipAccount == null)
		{
			return -1;
		}
		
		boolean wifiAllowed = Utils.isWifiConnected();
		com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(sipAccount);

		// Codecs are configured on every dial, from the current Wi-Fi state and video settings.
		configureCodecs(wifiAllowed, account);
		EEncryptAudio encryptAudio = account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		OutgoingCallFeature feature = null;

		// An intercom call type given by the caller wins, otherwise it is derived from the number
		if (callType1to1duplicate != ECallType.INTERCOM_1TO1 && callType1to1duplicate != ECallType.INTERCOM_1TOMANY)
			callType1to1duplicate = OutgoingIntercomCallFeature.isIntercomNumber(settings, number);

		if (callType1to1duplicate == ECallType.INTERCOM_1TO1 || callType1to1duplicate == ECallType.INTERCOM_1TOMANY)
		{
			// Intercom calls are always started without video.
			feature = new OutgoingIntercomCallFeature(this, accountId, number, encryptAudio, false, callType1to1duplicate);
		}
		else
		{
			feature = new OutgoingCallFeature(this, accountId, number, encryptAudio, video);
		}
							
		if (!feature.canExecute())
		{
			Log.e(LOG_TAG, "Cannot make a call, feature in progress = " + getFeatureInProgress());
			return -1;
		}

		Log.i(LOG_TAG, "Outgoing call feature is " + feature);
		feature.addListener(new OutgoingCallFeatureListenerImpl(observers));
		feature.setSipAccount(sipAccount, callType);

		// The id is taken before queuing and returned only if addToQueue accepts the feature.
		int callId = feature.getNewCallId();

		try
		{
			if (addToQueue(feature))
				return callId;
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to dial, " + e.toString());
		}

		return -1;
	}

    /**
     * Returns false when callId has no conversation or HoldFeature cannot execute, and otherwise
     * the result of addToQueue. The listener is told of success only for the held call, and of
     * failure with status 400.
     */
    public boolean hold(final int callId, final CallFeatureListener listener){

        Log.i(LOG_TAG, "Holding call " + callId);
        SipConversation conversation = getConversation(callId);

        if(conversation != null){
			// This runs before canExecute, so it also happens when hold returns false.
			advisePlayerOnHoldPrepStart();
			HoldFeature feature = new HoldFeature(this, conversation);
			if (!feature.canExecute())
			{
				Log.e(LOG_TAG, "Cannot execute hold on callid " + callId);
				return false;
			}
			feature.addListener(new TelephonyFeatureListener() {
                final int holdCallId = callId;

				@Override
				public void executionProgress(TelephonyFeatureEvent event) {
				}

				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					// signalFeatureComplete runs first on both outcomes, before any listener is
					// called.
					signalFeatureComplete();
					if (event.getCall().getCallId() == holdCallId) {
						Log.i(LOG_TAG, "Callid " + holdCallId + " held successfully");
						listener.featureCompleted(null);
					}
					fireOnMediaStatusUpdated(event.getCall().getCallId(),ICallManagerObserver.EMediaType.Audio);
					fireOnMediaStatusUpdated(event.getCall().getCallId(),	ICallManagerObserver.EMediaType.Video);
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

						@Override
						public void execute(ICallStateObserver observer) {
							observer.OnCallStateChange(event.getCall().getCallId());
						}
					});
				}

				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					signalFeatureComplete();
					CallFeatureEvent ev = new CallFeatureEvent(this);
					ev.setStatusCode(400);
					listener.featureCompleted(ev);
				}
			});
        return addToQueue(feature);
        }
        return false;
    }

	public boolean resume(final int callId, final CallFeatureListener listener)
	{
		Log.i(LOG_TAG, "Resuming call " + callId);
		SipConversation conversation = getConversation(callId);
		if(conversation != null){
			// Player state is restored only when the remote side has not put the call on hold.
			if (!getCall(callId).getRemoteHold())
				restoreStateOfPlayerOnHold();
			final ResumeFeature feature = new ResumeFeature(this, conversation);
			if (!feature.canExecute())
			{
				Log.e(LOG_TAG, "Cannot resume the call");
				return false;
			}
			feature.addListener(new TelephonyFeatureListener() {
				@Override
				public void executionProgress(TelephonyFeatureEvent event) {
				}

				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Callid " + callId + " resumed successfully");
					signalFeatureComplete();
					CallFeatureEvent resumeEvent = new CallFeatureEvent(this);
					resumeEvent.setStatusCode(200);
					listener.featureCompleted(resumeEvent);
					if (event.getCall() != null) {
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

							@Override
							public void execute(ICallStateObserver observer) {
								observer.OnCallStateChange(event.getCall().getCallId());
							}
						});
					}
					fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Audio);
					fireOnMediaStatusUpdated(callId,	ICallManagerObserver.EMediaType.Video);
				}

				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					signalFeatureComplete();
					Log.d(LOG_TAG, "Resume failed");
					// On status 599 with a call in the event, that call is held first, and the
					// same ResumeFeature is executed again from the hold listener. Any other
					// failure reports 400.
					if (event != null && event.getStatusCode() == 599) {
						final CallData activeCall = event.getCall();
						if (activeCall != null) {
							Log.d(LOG_TAG, "Resume failed for call " + callId);
							CallFeatureListener listener = new CallFeatureListener() {

								@Override
								public void featureCompleted(CallFeatureEvent event) {
									Log.d(LOG_TAG, "Hold feature completed, resume call now");
									try {
										feature.execute();
									} catch (Exception e) {
										Log.e(LOG_TAG, e.toString());
									}
								}
							};
							hold(activeCall.getCallId(), listener);
						}
					} else {
						Log.d(LOG_TAG, "Resume failed, fire failure");
						CallFeatureEvent resumeEvent = new CallFeatureEvent(this);
						resumeEvent.setStatusCode(400);
						listener.featureCompleted(resumeEvent);
					}
				}
			});
			return addToQueue(feature);
		}
		return false;
	}
	 /**
	  * Returns the stored priority for codecType, or 100 when there is no map or no entry.
	  */
	 int getCodecPriority(ECodecType codecType, boolean wifiAllowed,boolean haveVideo) {
		 
		 final Map<ECodecType, Integer> priorities = settings.getMap(wifiAllowed ? 
				 (haveVideo ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities)
							 : (haveVideo ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities),
							 ECodecType.class, Integer.class);

			if (priorities != null) {
				final Integer value = priorities.get(codecType);
				if (value != null)
					return value;
			}

			// Falls back to 100 when no priority is set
			return 100;
		}

	/**
	 * Video counts only when the app feature, the global setting and the account setting all allow
	 * it.
	 */
	private void configureCodecs(boolean wifiAllowed, com.lanvino.common.controller.accounts.Account account) {
		configureCodecs(wifiAllowed, settings.checkAppFeature(ESetting.FeatureVideo)
				&& settings.getBool(ESetting.VideoEnabled)
				&& account.getBool(EAccSetting.VideoEnabled));
	}
}
