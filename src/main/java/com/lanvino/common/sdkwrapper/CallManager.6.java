package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler
{
    private static final String LOG_TAG = CallManager.class.getSimpleName();
    
    
    private static IController mController = null;
    
    private enum RingbackStatus {NONE, STARTED, STOPPED};
    private ISettingsCtrlActions      settings;
    private RingbackStatus          ringback = RingbackStatus.NONE;
    
   
    private boolean                 mConferenceSettingUp = false;
    private TelephonyFeature        featureInProgress;  // feature currently in progress
 
    
    private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
    

    
    private CallData mLastCallData;
    
    private ArrayList<CallData>           mCalls;
    private ArrayList<SipConversation>    mConversations;
    
    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers;

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();


    private final ManagerHandler managerHandler;
    
    private final RegistrationManager registrationManager;
    
    /*
     * 
     *      LOOPBACK -- loopback -- START
     * 
     */
    
    private SipAccount loopback_account;
    private SipConversation loopbackConversation;
    private SipAccountHandler loopbackAccHandler;
    private SipConversationHandler loopbackConvHandler;
    private int mCurGainLevel;

    public void stopAudioTest(ICallManager.AudioCaptureDevice captureDevice)
    {
        SdkLog.logArgs(captureDevice);
        if (loopbackConversation != null)
        {
            // The field is cleared, so a second stop does nothing. The account object is kept for
            // reuse.
            loopbackConversation.end();
            loopbackConversation = null;
            
            // also disable the loopback account
            loopback_account.disable();
            
            if(settings.getBool(ESetting.ForceSoftwareAEC))
            {
                SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(false);
            }
        }
    }

    public void startAudioTest(ICallManager.AudioCaptureDevice captureDevice)
    {
        Log.d(LOG_TAG, "startAudioTest, audio capture device : " + captureDevice.toString());

        // Only one loopback conversation exists at a time, so a running test is torn down before a
        // new one starts.
        if (loopbackConversation != null)
            stopAudioTest(captureDevice);
        
        // Hardware echo cancellation is turned on only for the test when ForceSoftwareAEC is set;
        // stopAudioTest turns it off again under the same setting.
        if(settings.getBool(ESetting.ForceSoftwareAEC))
        {
            SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(true);
        }
        
        // The loopback account is created once and then reused; later tests only enable it again.
        if (loopback_account == null)
        {
            Account.AccountSettings loopbackSettings = new Account.AccountSettings();
            loopbackSettings.setUsername("loopback");
            loopbackSettings.setDomain("127.0.0.1");
            loopbackSettings.setUseRegistrar(false);
            
            // fixed SIP port for the loopback account
            loopbackSettings.setMinSipPort(5060);
            // Min and max are equal so the account binds exactly port 5060, the port the
            // participant URI below dials.
            loopbackSettings.setMaxSipPort(5060);
            
            loopbackSettings.setIpVersion(0);
            loopbackSettings.setUseOutbound(false);
            loopbackSettings.setSipTransportType(2);
            
            loopback_account = SipAccountApi.get(PhoneHolder.get()).newAccount(loopbackSettings);
            loopback_account.addHandler(loopbackAccHandler);
            
            SipConversationApi convApi = SipConversationApi.get(loopback_account);
            convApi.setDefaultSettings(new Conversation.ConversationSettings());
            convApi.addHandler(loopbackConvHandler);
        }
        
        
        loopback_account.enable();
        
        // wait for the account to be enabled
        try
        {
            // The enable completes asynchronously, so this fixed one second pause gives the
            // account time to come up before the call is placed. An interrupt is only printed and
            // the test goes on.
            Thread.sleep(1000);
        } 
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }
        
        loopbackConversation = SipConversationApi.get(loopback_account).newConversation();
        // The target URI matches the loopback account's own username, domain and port, so the call
        // is placed back to this same account.
        loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5060");
        
        // audio only
        loopbackConversation.setMediaEnabled(1, true);
        // Media type 1 is audio and 2 is video, matching the types set on MediaInfo in
        // SetEncryptionMode.
        loopbackConversation.setMediaEnabled(2, false);
        Conversation.MediaInfo minfo = new Conversation.MediaInfo();
        minfo.setMediaDirection(1);
        minfo.setMediaType(1);
        
        loopbackConversation.configureMedia(minfo);
        
        // start media session
        loopbackConversation.start();
    }
    
    /*
     * 
     *      LOOPBACK -- loopback -- END
     * 
     */
    
    //==============================/
    //     MIC TEST STUFF [START]
    //==============================/

    public int getCurrentTxLevel()
    {
        // -1 means the level has not been read yet. After the first read the stack value is
        // cached, and setTxLevel keeps the cache in step.
        if (mCurGainLevel == -1)
            mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();
        
        return mCurGainLevel;
    }
    
    public void setTxLevel(int levelInPercent)
    {
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(levelInPercent);
        mCurGainLevel = levelInPercent;
    }
    
    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceListUpdatedEvent event)
    {
        List<?> infoList = event.getDeviceInfoList();
        // Only an empty list or more than one device is logged; a single device produces no log
        // line.
        if(infoList.isEmpty())
        {
            Log.i(LOG_TAG, "No audio devices available");
        }
        else if(infoList.size() > 1)
        { 
            Log.i(LOG_TAG, "Audio device info: " + infoList);
        }        
    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio audio, Audio.AudioEvents.PlaySoundCompleteEvent event)
    {
        
    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio audio, Audio.AudioEvents.PlaySoundFailureEvent event)
    {
        
    }
    
    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio audio, Audio.AudioEvents.AudioCodecListUpdatedEvent event)
    {
        List<Audio.AudioCodecInfo> codecInfoList = event.getCodecInfoList();
        // As with devices, codec names are logged only when there is more than one.
        if(codecInfoList.isEmpty())
        {
            Log.i(LOG_TAG, "No codec available");
        }
        else if(codecInfoList.size() > 1)
        {
            for(Audio.AudioCodecInfo info : codecInfoList)
            {
                Log.i(LOG_TAG, "Codec : " + info.getCodecName());
            }
        }        
    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceVolumeEvent event)
    {
        
    }
    
    //==============================/
    //     MIC TEST STUFF [END]
    //==============================/

    public void startCallFailedRing() {
        
    }
    
    /**
     * Audio and video are both configured with the account's encryption options. Best-effort
     * encryption is switched on only for the BestEffort setting.
     */
    private void SetEncryptionMode(final SipConversation conversation){
        SipAccount sipAccount = conversation.getApi().getAccount();
        
        com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(sipAccount);
        
        EEncryptAudio encType = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
        
        Conversation.MediaInfo minfo = new Conversation.MediaInfo();
        minfo.setMediaDirection(1);
        minfo.setMediaType(1);
        
        // apply encryption mode
        applyEncryptionMode(account, minfo);
        
        conversation.setBestEffortMediaEncryption(encType==EEncryptAudio.BestEffort);
        conversation.configureMedia(minfo);
        
        Conversation.MediaInfo vminfo = new Conversation.MediaInfo();
        
        vminfo.setMediaDirection(1);
        vminfo.setMediaType(2);
        
        applyEncryptionMode(account, vminfo);
        
        conversation.configureMedia(vminfo);
    }
    
    public String getVQmonFinalReport(CallData call)
    {
       // Returns null for a null call.
       String vqMonStr = null;
       if (call != null)
       {
          vqMonStr = call.getAnalyticsData().getVQmonReport();
          Log.d(LOG_TAG, "VQmon: " + vqMonStr);
       }
       
       return vqMonStr;
    }

    public String getVoiceQualityMonitorReport()
    {
        // Returns an empty string, not null, when no answered call has ended yet.
        return mLastCallData != null ? mLastCallData.getAnalyticsData().getVQmonReport() : "";
    }
    
    public void startConfVideoStream(int callID, SipConversation thisCallConv, SipConversation otherVideoConv)
    {
        VideoData data = ((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).getVideoData(callID);
        data.setState(VideoData.EVideoState.Inited);
        data.setSendLocalVideo(true);
        
        SipConversation conv = getConversation(callID);
        // Unlike startVideoStream, codecs are not reconfigured here. The video data is set to
        // Inited and local sending even when the media change is skipped.
        if (conv != null && getCall(callID).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE)
        {
            SetEncryptionMode(conv);
            
            conv.setMediaEnabled(2, true);
        
            conv.sendMediaChangeRequest();
        }
    }
    
    public void startVideoStream(int callID)
    {
        SipConversation conv = getConversation(callID);
        // Only acts when video is not already active. Codecs and encryption are set before video
        // is enabled and the change request is sent.
        if (conv != null && getCall(callID).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE)
        {
            configureCodecs(conv);
            SetEncryptionMode(conv);
        
            conv.setMediaEnabled(2, true);
        
            conv.sendMediaChangeRequest();
        }
    }
    
    public void stopVideoStream(int callID)
    {
        SipConversation conv = getConversation(callID);
        // Only an active video stream is turned off; otherwise nothing is sent.
        if (conv != null && getCall(callID).getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
        {
            conv.setMediaEnabled(2, false);
            conv.sendMediaChangeRequest();
        }
    }
    
    public TelephonyFeature getFeatureInProgress()
    {
        return featureInProgress;
    }
    
    //===================================/
    //  for conference calls only  
    
    public boolean getConferenceSettingUp()
    {
         return mConferenceSettingUp;
    }

    /**
     * Linear search by call id. Returns null when no call matches.
     */
    public CallData getCall(int callId)
    {
        CallData resultCall = null;
        
        for (CallData cd : mCalls)
        {
            if (cd.getCallId() == callId)
            {
                resultCall = cd;
                break;
            }
        }
        
        return resultCall;
    }
    
    public List<CallData> getCalls()
    {
        // A copy is returned so callers can iterate while calls are added or removed.
        return new ArrayList<CallData>(mCalls);
    }
    
    public SipConversation getConversation(int callId)
    {
        SipConversation resultConv = null;
        
        for (SipConversation conversation: mConversations)
        {
            if (conversation.handle() == callId)
            {
                resultConv = conversation;
                break;
            }    
        }
        
        if (resultConv == null)
        {
        	Log.w(LOG_TAG, "getConversation - Could not find conversation for callId: " + callId);
        }
        
        return resultConv;
    }
    
    
    private CallData getCall(SipConversation conv)
    {
        CallData resultCall = null;
        
        for (final CallData cd : mCalls)
        {
            if (cd.getCallId() == conv.handle())
            {
                resultCall = cd;
                break;
            } 
        }
        
        if (resultCall == null)
        {
        	Log.w(LOG_TAG, "getCall - Could not find call for conversation with handle: " + ((conv == null)?"NULL":conv.handle()));
        }
        
        return resultCall;
    }



    public void addCall(CallData call, SipConversation conv)
    {
        mCalls.add(call);
        mConversations.add(conv);
        // A mismatch is only logged. The pair is still stored, but lookups by call id would then
        // not find this conversation.
        if (call.getCallId() != conv.handle())
           Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
        
        fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
    }

    public void removeCall(int callId)
    {
        // Observers are told before the call is dropped, so a handler can still look it up with
        // getCall. An unknown id still sends the notification but removes nothing.
        fireOnCallListChanged(callId, ICallManagerObserver.ECallListChangeType.Remove);
        
        for (int iCounter=0; iCounter<mCalls.size(); iCounter++)
        {
            if (mCalls.get(iCounter).getCallId() == callId)
            {
                // remember the last answered call
                if(mCalls.get(iCounter).getCallAnswerTimestamp() > 0)
                { 
                   mLastCallData = mCalls.get(iCounter);
                } 

                mCalls.remove(iCounter);
    
                break;
            }
        }
        
        // Conversations are matched by handle, which addCall expects to equal the call id. Only
        // the first match in each list is removed.
        for (int iCounter=0; iCounter<mConversations.size(); iCounter++)
        {
            if (mConversations.get(iCounter).handle() == callId)
            {
                mConversations.remove(iCounter);
                break;
            }
        }
    }
        
    
    private void fireOnCallListChanged(final int callId, final ICallManagerObserver.ECallListChangeType type)
    {
        notifyObserver(new INotificationAction<ICallManagerObserver>()
        {
            @Override
            public void execute(ICallManagerObserver observer)
            {
                observer.onCallListChanged(callId, type);
            }
        });
    }
    
    private void fireOnActiveRichConverastionChanged(final ActiveRichConversation arc)
    {
        notifyObserver(new INotificationAction<ICallManagerObserver>()
        {
            @Override
            public void execute(ICallManagerObserver observer)
            {
                observer.onActiveRichConversationChanged(arc);
            }
        });   
    }
    
    private void fireOnMediaStatusUpdated(final int callId, final ICallManagerObserver.EMediaType mediaType)
    {
        notifyObserver(new INotificationAction<ICallManagerObserver>()
        {
            @Override
            public void execute(ICallManagerObserver observer)
            {
                observer.onMediaStatusUpdated(callId, mediaType);
            }
        });
    }
    
    private void fireOnCallStatisticsUpdated(final int callId, final Conversation.ConversationStatistics stats)
    {
        notifyObserver(new INotificationAction<ICallManagerObserver>()
        {
            @Override
            public void execute(ICallManagerObserver observer)
            {
                observer.onCallStatisticsUpdated(callId, stats);
            }
        });
    }
    

    @Override
    public void attachObserver(ICallManagerObserver observer)
    {
        callManagerObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(ICallManagerObserver observer)
    {
        callManagerObservers.detachObserver(observer);
    }

    public void notifyObserver(INotificationAction<ICallManagerObserver> action)
    {
        callManagerObservers.notifyObserver(action);
    }


    public void addConversationListener(SipAccount sipAccount, SipConversationHandler listener, SipCallEventFilter filter)
    {
        callListeners.get(sipAccount).addConversationListener(listener, filter);
    }
    
    public void removeConversationListener(SipAccount sipAccount, SipConversationHandler listener)
    {
        callListeners.get(sipAccount).removeConversationListener(listener);
    }

    // formats call recording ids as "[first]" or "[first, second]"
    public static String getCallRecLogStr(int[] ids)
    {
        // ids must hold at least one element, and anything past the second is ignored. For
        // example, {3, 7} gives "[3, 7]" and {3} gives "[3]".
        String second = ids.length == 2 ? ", " + ids[1] : "";
        return "[" + ids[0] + second + "]";
    }

    @Override
    public void onAudioDeviceLevelChangeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceLevelChangeEvent event)
    {
        
    }

    public void applyEncryptionMode(SipAccount sipAccount, Conversation.MediaInfo minfo)
    {
        applyEncryptionMode(registrationManager.getAccount(sipAccount), minfo);
    }

    public void applyEncryptionMode(com.lanvino.common.controller.accounts.Account account, Conversation.MediaInfo minfo)
    {
        Conversation.MediaEncryptionOptions options = new Conversation.MediaEncryptionOptions();
        EEncryptAudio encType = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
        // Any encryption setting selects mode 2; every other value, including settings not listed,
        // falls back to mode 1 with secure media not required.
        switch (encType)
        {
            case Always:
            case Optionally:
            case BestEffort:
                options.setMediaEncryptionMode(2);
                // secure media is mandatory only when encryption is always required
                options.setSecureMediaRequired(encType == EEncryptAudio.Always);
                break;
            default:
                options.setMediaEncryptionMode(1);
                options.setSecureMediaRequired(false);
                break;
        }
        minfo.setMediaEncryptionOptions(options);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
        boolean updateLogging = false;
        // Turning call forwarding off while max logging is on also forces max logging off.
        if (changedSettings.contains(ESetting.ForwardCalls) && !settings.getBool(ESetting.ForwardCalls)
                && settings.getBool(ESetting.MaxLogging))
        {
            Log.d(LOG_TAG, "Call Forward disabled, updating logging levels");
            settings.set(ESetting.MaxLogging, Boolean.valueOf(false));
            updateLogging = true;
        }
        
        if (changedSettings.contains(ESetting.VerboseLogging) || changedSettings.contains(ESetting.MaxLogging))
        {
            Log.d(LOG_TAG, "Verbose/Max Logging levels changed");
            updateLogging = true;
        }
        
        // Logging levels are refreshed once, however many of the triggers above fired.
        if (updateLogging)
        {
            SipStackManager.getInstance().updateLoggingLevels();
        }
        
        boolean codecsChanged = false;
        for (ESetting setting : changedSettings)
        {
            // One codec setting from either group is enough. The scan stops at the first match,
            // and codecs are then reconfigured once.
            if (setting.isInGroup(ESettingGroup.AudioCodecSettings) || setting.isInGroup(ESettingGroup.VideoCodecSettings))
            {
                codecsChanged = true;
                break;
            }
        }
        
        if (codecsChanged)
        {
            // Video codecs count only when the video feature is available and video is enabled by
            // the user.
            boolean videoEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
            configureCodecs(Utils.isWifiConnected(), videoEnabled);
        }
    }

    class CancelFeatureListenerImpl implements TelephonyFeatureListener
    {
        private SyncObservableDelegate<ICallStateObserver> observers;

        public CancelFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
        {
            this.observers = observers;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent e)
        {
            Log.i(LOG_TAG, "CancelFeature success");
            // The feature is marked complete first. Video is then marked inactive and observers
            // are notified, and the call is removed last so observers can still find it.
            signalFeatureComplete();
            CallData call = e.getCall();
            call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
            this.observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {
                @Override
                public void execute(ICallStateObserver observer)
                {
                    observer.OnCallStateChange(e.getCall().getCallId());
                }
            });
            removeCall(e.getCall().getCallId());
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent e)
        {
            // On failure the call is kept and observers are only told that its state changed.
            Log.i(LOG_TAG, "CancelFeature failure");
            signalFeatureComplete();
            this.observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {
                @Override
                public void execute(ICallStateObserver observer)
                {
                    observer.OnCallStateChange(e.getCall().getCallId());
                }
            });
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent progress)
        {
        }
    }

    
    public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener
    {
        private final SyncObservableDelegate<ICallStateObserver> observers;

        public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
        {
            this.observers = observers;
            // ringback belongs to the outer manager, so each new outgoing-call listener resets it
            // for the new call.
            ringback = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent e)
        {
            Log.i(LOG_TAG, "Outgoing call success");
            
            signalFeatureComplete();
            
            // Success may come without a call. In that case no message or notification is sent.
            if(e.getCall() != null)
            {
                // Message 105 carries the call id as arg1. The same message is sent on success, on
                // failure and on a 200 progress event.
                Message msg = managerHandler.obtainMessage(105, e.getCall().getCallId(), 0);
                managerHandler.sendMessage(msg);
    
                this.observers.notifyObserver(new INotificationAction<ICallStateObserver>()
                {
                    @Override
                    public void execute(ICallStateObserver observer)
                    {
                        observer.OnCallStateChange(e.getCall().getCallId());
                    }
                });
                
                fireOnMediaStatusUpdated(e.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                fireOnMediaStatusUpdated(e.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
            }
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent e)
        {
            Log.i(LOG_TAG, "Outgoing call failure");
            
            signalFeatureComplete();

            Message msg = managerHandler.obtainMessage(105, e.getCall().getCallId(), 0);
            managerHandler.sendMessage(msg);

            this.observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {
                @Override
                public void execute(ICallStateObserver observer)
                {
                    observer.OnCallStateChange(e.getCall().getCallId());
                }
            });
            
            // The failed call is removed after observers have been told, so they still see it
            // during the notification.
            removeCall(e.getCall().getCallId());
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent track)
        {
            Log.i(LOG_TAG, "OutListener executionProgress");
            this.observers.notifyObserver(new INotificationAction<ICallStateObserver>()
            {
                @Override
                public void execute(ICallStateObserver observer)
                {
                    observer.OnCallStateChange(track.getCall().getCallId());
                }
            });
            
            fireOnMediaStatusUpdated(track.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(track.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
            
            // 200 is the SIP final OK and 180 is SIP Ringing. Other progress codes only notify
            // observers.
            if(track.getStatusCode() == 200)
            {
                Message msg = managerHandler.obtainMessage(105, track.getCall().getCallId(), 0);
                managerHandler.sendMessage(msg);
            }
            else if(track.getStatusCode() == 180)
            {
                // remote party is ringing: signal progress only while audio media is not active yet
                if(track.getCall().getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE)
                {
                    Message msg = managerHandler.obtainMessage(104, track.getCall().getCallId(), 0);
                    managerHandler.sendMessage(msg);
                }
            }
        }
    }
}
