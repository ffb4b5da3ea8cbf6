package com.lanvino.common.sdkwrapper;

import android.os.Bundle;
import android.os.Message;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {
	
	private static final String LOG_TAG = CallManager.class.getSimpleName();
	//data
    private SipVideo sipVideo;
    private SipAudio sipAudio;

    private ISettingsCtrlActions settings;
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	private SipConference mConference;
	private TelephonyFeature featureInProgress;
	private final RegistrationManager registrationManager;
	private final ManagerHandler managerHandler;
	
	// key callID, value ActiveRichConversation
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

    /**
     * Applies the Wi-Fi or cellular codec settings, chosen by isWifi, to the audio and video
     * stacks. The work runs when each codec list loads, not when this method returns. plTypes is
     * read once and shared by both callbacks.
     */
    private void configureCodecs(boolean isWifi, final boolean videoEnabled) {
        final Map<ECodecType, Integer> plTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

        SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {

            @Override
            public void onCodecsLoaded(final List<Audio.AudioCodecInfo> _codecsA) {
                boolean atLeastOneEnabled = false;

                // The first pass records the payload type each mapped codec holds now, so the
                // second pass can refuse an override that would clash with another codec. Codecs
                // that map to no ECodecType are not recorded.
                Map<ECodecType, Integer> assignedLocalPls = new EnumMap<ECodecType, Integer>(ECodecType.class);
                for (final Audio.AudioCodecInfo codec : _codecsA) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    if(codecType != null) {
                        assignedLocalPls.put(codecType, codec.getPayloadType());
                    }
                }
                
                for (final Audio.AudioCodecInfo codec : _codecsA) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    boolean enabled = false;
                    int defaultPl = codec.getPayloadType();

                    // Codecs with no ECodecType mapping stay disabled, keep their reported payload
                    // type and get a priority for a null type.
                    if (codecType != null) {
                        ESetting pref = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
                        enabled = settings.getBool(pref);
                        if (!atLeastOneEnabled && enabled) {
                            atLeastOneEnabled = true;
                        }

                        if(allowPayloadTypeOverride(codecType, plTypes, assignedLocalPls)) {
                            defaultPl = plTypes.get(codecType);
                        }
                    }

                    sipAudio.setCodecEnabled(codec.getId(), enabled);
                    sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
                    sipAudio.setCodecPayloadType(codec.getId(), defaultPl);
                }
                // always make sure to have G711u enabled
                if(!atLeastOneEnabled) {
                    for(final Audio.AudioCodecInfo codec : _codecsA) {
                        ECodecType codecType = TypeMapping.mapCodecType(codec);
                        if(codecType != null) {
                            ESetting pref = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
                            if(ECodecType.getCodecType(pref) == ECodecType.G711u) {
                                Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
                                sipAudio.setCodecEnabled(codec.getId(), true);
                                sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
                                break;
                            }
                        }
                    }
                }
            }
        });

        SipStackManager.getInstance().getVideoManager().getCodecs(new VideoManager.VideoCodecCallback() {
            @Override
            public void onCodecsLoaded(final List<Video.VideoCodecInfo> codecsA) {
                Map<ECodecType, Integer> assignedLocalPls = new EnumMap<ECodecType, Integer>(ECodecType.class);
                for (final Video.VideoCodecInfo codec : codecsA) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    if(codecType != null) {
                        assignedLocalPls.put(codecType, codec.getPayloadType());
                    }
                }

                // A missing quality setting falls back to Automatic, so getIntValue below is never
                // called on null.
                EVideoQualityLevel videoQuality = (EVideoQualityLevel) settings.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
                if (videoQuality == null)
                {
                    videoQuality = EVideoQualityLevel.Automatic;
                }

                for (final Video.VideoCodecInfo codec : codecsA) {
                    ECodecType codecType = TypeMapping.mapCodecType(codec);
                    boolean codecEnabled = false;
                    int defaultPl = codec.getPayloadType();

                    if (codecType != null) {
                        ESetting pref = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
                        codecEnabled = settings.getBool(pref);
                        if(allowPayloadTypeOverride(codecType, plTypes, assignedLocalPls)) {
                            defaultPl = plTypes.get(codecType);
                        }
                    }
                    // VP8 stays off on this device model whatever the setting says.
                    if (   codecType == ECodecType.VP8
                        && Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80)
                    {
                        codecEnabled = false;
                    }
                    // A video codec is enabled only if both its own setting and videoEnabled are
                    // true. Priority, payload type, resolution and hardware flags are still
                    // written for disabled codecs.
                    sipVideo.setCodecEnabled(codec.getId(), codecEnabled && videoEnabled);
                    sipVideo.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, false));
                    sipVideo.setCodecPayloadType(codec.getId(), defaultPl);
                    sipVideo.setPreferredResolution(codec.getId(),videoQuality.getIntValue());
                    sipVideo.SetCodecDecodingHardwareAccelerationEnabled(codec.getId(), settings.getBool(ESetting.UseHardwareDecoding));
                    sipVideo.SetCodecEncodingHardwareAccelerationEnabled(codec.getId(), settings.getBool(ESetting.UseHardwareEncoding));
                }
            }
        });
    }

	/**
	 * Uses the current Wi-Fi state and the account that owns the conversation's SIP account.
	 */
	public void configureCodecs(SipConversation conversation){
    	com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
    	configureCodecs(Utils.isWifiConnected(), account);
    	
    }

    /**
     * Returns true only when a payload type is configured for this codec, it lies in the dynamic
     * range 96 to 127, and no other codec type holds it locally. For example, if the setting asks
     * for 101 and another codec already uses 101, this returns false and the stack's own number is
     * kept. The codec's own entry is skipped, so asking for the number it already has is allowed.
     */
    private boolean allowPayloadTypeOverride(ECodecType codecType, Map<ECodecType, Integer> plTypes, Map<ECodecType, Integer> assignedLocalPls) {
        Integer wantedPl = plTypes.get(codecType);
        // only dynamic payload types may be overridden
        if(wantedPl == null || wantedPl < 96 || wantedPl > 127) {
            return false;
        }
        for(Map.Entry<ECodecType, Integer> assigned : assignedLocalPls.entrySet()) {
            if(codecType == assigned.getKey()) {
                continue;
            }
            if(assigned.getValue() == wantedPl) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the conversation or its call data is missing, when the video feature or
     * the global video setting is off, or when the call is in a conference. Otherwise the
     * account's VideoEnabled setting decides. SetEncryptionMode is applied to the conversation on
     * that path only.
     */
    public boolean isVideoEnabled(SipConversation conversation)
    {
        if (conversation == null)
        {
            Log.e(LOG_TAG, "isVideoEnabled: no conversation");
            return false;
        }

        CallData call = this.getCall(conversation);
        if (call == null)
        {
            Log.e(LOG_TAG, "isVideoEnabled: absent call data at this conversation");
            return false;
        }

        boolean videoFeatureEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
        if (videoFeatureEnabled && !call.getInConference())
        {
            com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
            SetEncryptionMode(conversation);

        	return account.getBool(EAccSetting.VideoEnabled);
        }

        return false;
    }
    
    // mediaState: 1 = audio, 2 = video; status: 1 = active, anything else listed = inactive
    private void updateMediaStatus(final CallData callData, int mediaState, int status) {
        // Status values other than 0 to 4, and media types other than 1 or 2, leave callData
        // untouched. Only audio becoming active changes hold and call state.
        switch (status) {
            case 0:
            case 2:
            case 3:
            case 4:
            {
                if (mediaState == 1) {
                    callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                } else if (mediaState == 2){
                    callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                }
                break;
            }
            case 1:
                if (mediaState == 1) {
                    callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                    callData.setRemoteHold(false);
                    
                    /* Unsetting the remote hold flag is not sufficient
                     * because the call state is also being used.
                     * If media becomes active, the call state is set as confirmed.
                     */
                    callData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);

                    
                } else if (mediaState == 2){
                    callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                }                 
                break; 
            default:
                break;
        }

    }
	
    public void setBlfCallHandle(int callHandle) {
    	mBlfCallHandle = callHandle;
    }
    
    private int mBlfCallHandle;

    public void setBlfDialogId(String dialogId) {
    	mBlfDialogId = dialogId;
    }
    
    private String mBlfDialogId;

    public void setScaCallHandle(int scaCallHandle) {
    	mScaCallHandle = scaCallHandle;
    }
    
    private int mScaCallHandle;

    public void setScaJoinHandle(int scaJoinHandle) {
    	mScaJoinHandle = scaJoinHandle;
    }
    
    private int mScaJoinHandle;

    public void setScaCallMonitorLine(String scaCallMonitorLine) {
		mScaCallMonitorLine = scaCallMonitorLine;
	}
    
    private String mScaCallMonitorLine;

	public void setScaBridgeInHandle(int scaBridgeInHandle) {
		this.mScaBridgeInHandle = scaBridgeInHandle;
	}
	
	private int mScaBridgeInHandle;

	/**
	 * Returns null when nothing is stored for that call id.
	 */
	public ActiveRichConversation getActiveRichConversation(int call_id)
	{
		return mARCMap.get(call_id);
	}

	public void removeActiveRichConversation(int call_id)
	{
		mARCMap.remove(call_id);
	}

    /**
     * Builds the codec summary shown for the call, one name per media type, joined in list order.
     * For example, video "H264" followed by audio PCMU at 8000 gives "H264 + G711u". Only the
     * first qualifying video entry and the first audio entry count.
     */
    public void updateCodecInfo(CallData callData, List<Conversation.MediaInfo> mediaList)
    {
        boolean wasVideoMediaInfoDisplayed = false; //current and previous codec updates
        boolean wasAudioMediaInfoDisplayed = false; //current and previous codec updates
        boolean noAudioCodec = false;
        StringBuilder sb = new StringBuilder();
        // An entry qualifies when it is receiving, or when the call is on hold locally or
        // remotely. Video on a conference call never qualifies.
        for (Conversation.MediaInfo mi : mediaList)
        {
            // media type: 1 = audio, 2 = video; direction 1 means receiving
            if (mi.getMediaDirection() == 1
                || (!(callData.getInConference() && mi.getMediaType() == 2)
                    && (callData.getRemoteHold() || callData.getOnHold())))
            {
                // containers for codec details
                String videoMoreInfo = ""; 
                String audioMoreInfo = "";

                if (!wasVideoMediaInfoDisplayed && mi.getMediaType() == 2 && !callData.getInConference()) // VIDEO
                {
                    wasVideoMediaInfoDisplayed = true;
                    if (sb.length() > 0)
                    {
                        sb.append(" + ");
                    }
                    sb.append(mi.getVideoCodec().getPlname());
                    
                    videoMoreInfo = mi.getVideoCodec().getPlname();
                    videoMoreInfo += "/" + mi.getVideoCodec().getMaxFramerate();
                    // Analytics get name and max frame rate, for example "H264/30".
                    callData.getAnalyticsData().setVideoCodec(videoMoreInfo);
                }
                else if (!wasAudioMediaInfoDisplayed && mi.getMediaType() == 1) // AUDIO
                {
                    wasAudioMediaInfoDisplayed = true;
                    if (sb.length() > 0)
                    {
                        sb.append(" + ");
                    }
                    sb.append(getAudioCodecName(mi.getAudioCodec()));
                    
                    audioMoreInfo = mi.getAudioCodec().getPlname();
                    audioMoreInfo += "/" + mi.getAudioCodec().getPlfreq();
                    callData.getAnalyticsData().setAudioCodec(audioMoreInfo);

                    // An audio entry with an empty payload name stops the loop and leaves the
                    // stored summary unchanged. The analytics codec string has already been set by
                    // then.
                    if (mi.getAudioCodec() == null || mi.getAudioCodec().getPlname().isEmpty())
                    {
                    	noAudioCodec = true;
                    	break;
                    }
                }
            }
        }

        if (!noAudioCodec)
        {
            callData.setMediaCodec(sb.toString());
        }
    }
    
    /**
     * Returns "No codec" for a null codec or an empty name. Known name and rate pairs map to UI
     * labels. Anything else is name and rate joined with no separator, for example "PCMU" at 16000
     * gives "PCMU16000".
     */
    private String getAudioCodecName(Conversation.AudioCodec audioCodec)
    {
        String receivingAudioCodecInfo = "No codec";
        
        if (audioCodec == null || audioCodec.getPlname().isEmpty())
        {
            return receivingAudioCodecInfo;
        }
        
        String plName = audioCodec.getPlname();
        int plFreq = audioCodec.getPlfreq();

        // Map payload names and frequencies to the codec names shown in the UI
        if (plName.equals("PCMU") && plFreq == 8000)
        {
            receivingAudioCodecInfo = "G711u";
        }
        else if (plName.equals("PCMA") && plFreq == 8000)
        {
            receivingAudioCodecInfo = "G711a";
        }
        else if (plName.equals("SILK"))
        {
        	if (plFreq == 8000)
        		receivingAudioCodecInfo = "SILK-NB";
        	else if (plFreq == 16000)
        		receivingAudioCodecInfo = "SILK-WB";
        	else if (plFreq == 24000)
        		receivingAudioCodecInfo = "SILK-SWB";
        	else
        		receivingAudioCodecInfo = plName + plFreq;
        }
        else if (plName.equals("G722") && plFreq == 16000)
        {
            receivingAudioCodecInfo = "G722";
        }
        else if (plName.equals("iLBC") && plFreq == 8000)
        {
            receivingAudioCodecInfo = "iLBC";
        }
        else if (plName.equals("G729") && plFreq == 8000)
        {
            receivingAudioCodecInfo = "G729";
        }
        else if (plName.equals("GSM") && plFreq == 8000)
        {
            receivingAudioCodecInfo = "GSM";
        }
        else if (plName.equals("AMR-WB") && plFreq == 16000)
        {
            receivingAudioCodecInfo = "AMR-WB";
        }
        else if (plName.equalsIgnoreCase("opus") && plFreq == 48000)
        {
            receivingAudioCodecInfo = "Opus";
        }
        else if (plName.equals("ILBC")
                && plFreq == 8000) {
            receivingAudioCodecInfo = "iLBC";
        }
        else if (plName.equalsIgnoreCase("speex"))
        {
        	if (plFreq == 8000)
        		receivingAudioCodecInfo = "Speex-NB";
        	else if (plFreq == 16000)
        		receivingAudioCodecInfo = "Speex-WB";
        	else
        		receivingAudioCodecInfo = plName + plFreq;
        }
        else
        {
            receivingAudioCodecInfo = plName + plFreq;
        }
        
        return receivingAudioCodecInfo;
    }
    
    /**
     * If an outgoing call, transfer or incoming transfer request is running for this call id, that
     * feature is cancelled and no CancelFeature is queued. The result is true, or false if cancel
     * throws. A feature for a different call id falls through to the normal hangup.
     */
    public boolean hangupCall(final int callid)
    {
        Log.d(LOG_TAG, "hangupCall callid " + callid);
        
        if (featureInProgress != null 
            &&
            (    (featureInProgress instanceof OutgoingCallFeature)
              || (featureInProgress instanceof TransferFeature)
              || (featureInProgress instanceof IncomingTransferRequestFeature)))
        {
           Log.d(LOG_TAG, "Currently executing feature " + featureInProgress + " with callid = " + featureInProgress.getCallId());
           
           if (featureInProgress instanceof OutgoingCallFeature)
           {
              OutgoingCallFeature feature = (OutgoingCallFeature)featureInProgress;
               
              if (feature.getCallId() == callid )
              {
                 // A cancel already under way is not repeated, but the hangup still counts as
                 // handled.
                 if (feature.isCancelInProgress() == false)
                 {
                    try {
                        feature.cancel();
                    }
                    catch (Exception e){
                       Log.e(LOG_TAG, e.toString());
                       return false;
                    }                 
                 }
                 return true;
              }
           }
           else if (featureInProgress instanceof TransferFeature)
           {
              TransferFeature feature = (TransferFeature)featureInProgress;
               
              if (feature.getCallId() == callid )
              {
                 try {
                     feature.cancel();
                 }
                 catch (Exception e){
                    Log.e(LOG_TAG, e.toString());
                    return false;
                 }
                 return true;
              }
           }
           else if (featureInProgress instanceof IncomingTransferRequestFeature)
           {
              IncomingTransferRequestFeature feature = (IncomingTransferRequestFeature)featureInProgress;
               
              // An incoming transfer also matches the id of the call it replaces.
              if (   feature.getCallId() == callid
				  || feature.getCallBeingReplacedId() == callid)
              {
                 try {
                     feature.cancel();
                 }
                 catch (Exception e){
                    Log.e(LOG_TAG, e.toString());
                    return false;
                 }
                 return true;
              }
           }
           else if (featureInProgress instanceof ServerConferenceFeature)
           {
	           ServerConferenceFeature feature = (ServerConferenceFeature)featureInProgress;
	            
        	   if (feature.getCallId() == callid)
	           {
	        	   try {
	        		   feature.cancel();
	               }
	        	   catch (Exception e)
	        	   {
	                  Log.e(LOG_TAG, e.toString());
	                  return false;
	               }
	               return true;
	           }
           }
        }

		// The conference flag is cleared before the lookup, so it is cleared even when no
		// conversation is found for the id.
		if (mConference != null) {
			if (callid == mConference.handle())
				mInConference = false;
		}
        SipConversation conversation = getConversation(callid);
        
        if (conversation == null)
        {
        	Log.d(LOG_TAG, "Unable to find the call to hangup");
            return false;
        }
        else
        {
            CancelFeature cancelFeature = new CancelFeature(this, conversation);
            
            // The result is false when the cancel cannot execute. The listener is attached before
            // queueing so it sees every event.
            if (cancelFeature.canExecute())
            {
               cancelFeature.addListener(new CancelFeatureListenerImpl(observers));
               return addToQueue(cancelFeature);
            }
        }
        return false;
    }

    /**
     * Returns false if there is no conversation or the transfer cannot execute, otherwise the
     * result of queueing. The outcome arrives later. Observers get OnTransferStatus for each
     * progress event, and on completion also OnCallStateChange. featureListener gets a single
     * completion event.
     */
    public boolean transferCall(final int callid, final String target, final CallFeatureListener featureListener)
    {
        Log.d(LOG_TAG, "Transfer callid " + callid + " to uri " + target);
        
        SipConversation conversation = getConversation(callid);
        
        if (conversation == null)
        {
            Log.d(LOG_TAG, "Unable to find call to transfer");
            return false;
        }
        else
        {
            TransferFeature transferFeature = new TransferFeature(this, conversation, target);
            
            if (transferFeature.canExecute())
            {
                transferFeature.addListener(new TelephonyFeatureListener() 
                {   
                    @Override
                    public void executionProgress(final TelephonyFeatureEvent event)
                    {
                        Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());

                        observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
                            @Override
                            public void execute(ICallStateObserver observer) 
                            {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                            }});
                    }
                    
                    @Override
                    public void executionFailure(final TelephonyFeatureEvent event)
                    {
                        Log.i(LOG_TAG, "Transfer failed");                        
                        signalFeatureComplete();

                        String text = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
                        text += Utils.getResourceString("tPhoneTabCallFailed");
                        text += " " + event.getStatusCode();
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("message", text);
                        // Message code 101 carries the text under the key "message". Both int
                        // arguments are zero.
                        Message msg = managerHandler.obtainMessage(101, 0, 0);
                        msg.setData(bundle);
                        managerHandler.sendMessage(msg);

                        observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
                            @Override
                            public void execute(ICallStateObserver observer) 
                            {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                                observer.OnCallStateChange(event.getCall().getCallId());
								}});
						// If the transferred call was the conference handle, the call is no longer
						// treated as in conference.
						if (mConference != null) {
							if (event.getCall().getCallId() == mConference.handle())
								mInConference = false;
						}

                        CallFeatureEvent ev = new CallFeatureEvent(this);
                        // The listener always gets 400 on failure, whatever the SIP status. Only
                        // observers see the real code.
                        ev.setStatusCode(400);
                        featureListener.featureCompleted(ev);
                    }
                    
                    @Override
                    public void executionSuccess(final TelephonyFeatureEvent event)
                    {
                        Log.i(LOG_TAG, "Transferred Successfully");
                        
                        signalFeatureComplete();

                        observers.notifyObserver(new INotificationAction<ICallStateObserver>(){
                            @Override
                            public void execute(ICallStateObserver observer) 
                            {
                                observer.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
                                observer.OnCallStateChange(event.getCall().getCallId());
								}});
                        CallFeatureEvent ev = new CallFeatureEvent(this);
                        ev.setStatusCode(200);
						featureListener.featureCompleted(ev);
						if (mConference != null) {
							if (event.getCall().getCallId() == mConference.handle())
								mInConference = false;
						}

                        String text = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
                        text += Utils.getResourceString("tPhoneTabCallSuccess");

                        Bundle bundle = new Bundle();
                        bundle.putString("message", text);
                        Message msg = managerHandler.obtainMessage(101, 0, 0);
                        msg.setData(bundle);
                        managerHandler.sendMessage(msg);
                    }
                });
                return addToQueue(transferFeature);
            }
        }

        return false;
    }

	private boolean mInConference = false;
}
