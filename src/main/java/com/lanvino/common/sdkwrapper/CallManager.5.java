package com.lanvino.common.sdkwrapper;
import android.text.TextUtils;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Answers calls, controls call recordings and builds the call statistics text. The statistics text
 * is built from the statistics objects held in this class.
 */
public class CallManager implements ISettingsObserver,IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {
    
    private final static String LOG_TAG = CallManager.class.getSimpleName();

    /**
     * Static and set only through setController(). answerCall() dereferences it, so
     * setController() must run before any call is answered.
     */
    private static IController mController = null;
 
    private CallData mLastCallData;
    
    
    private final RegistrationManager registrationManager;
    

   CallRecordings mCallRecordings = new CallRecordings();

    private ISettingsCtrlActions settings;
    /**
     * In the shown code these are only read. getCallStatistics() formats what they hold at that
     * moment and requests a refresh only after the text is built.
     */
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    /**
     * Keeps the audio engine line from the last live call, so statistics shown after the
     * conversation is gone still start with it.
     */
    private String mLastAudioStatus = "";

    /**
     * If no recording exists for these call ids, this logs and returns without changing anything.
     * Otherwise the second conversation is taken out of the recorder and its id reset to -1 before
     * the recorder is paused. The descriptor is then marked paused to match the recorder.
     */
    public void splitAndPauseConferenceCallRecording(int[] aCallIds) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (callRecDescr == null) {
            Log.e(LOG_TAG, "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds));
            return;
        }
        CpRecordingApi api = CpRecordingApi.get(PhoneHolder.get());
        CpRecording cpRecording = api.getRecording(callRecDescr.getCallRecordingHandle());
        cpRecording.recorderRemoveConversation(callRecDescr.getCallId2());
        callRecDescr.setCallId2(-1);
        cpRecording.recorderPause();
        callRecDescr.setCallRecordingPaused(true, false);
    }

    /**
     * Destroys every recorder first and clears the descriptor list afterwards, because the loop
     * indexes by the list size. With no recordings the loop does nothing and the clear still runs.
     */
    private void _stopCallRecordingAll() {
        Log.d(LOG_TAG, "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size());
        CpRecordingApi api = CpRecordingApi.get(PhoneHolder.get());
        for (int i = 0; i < mCallRecordings.size(); ++i) {
            CpRecording cpRecording = api.getRecording(mCallRecordings.getAtIndex(i).getCallRecordingHandle());
            cpRecording.recorderDestroy();
        }
        mCallRecordings.removeAllCallRecDescr();
    }

    
    public int getCurrentMicrophoneLevelDb() {
        return 0;
    }

    
    public int getCurrentSpeakerLevelDb() {
        return 0;
    }

    
    public int getMaxMicrophoneLevelDb() {
        return 0;
    }

    
    public int getMaxSpeakerLevelDb() {
        return 0;
    }
    
    
    /**
     * The conversation for callId and its account must exist, since both are dereferenced without
     * checks. The steps are: mark answered, configure codecs, configure encryption, configure
     * video, mute, accept, then set the state.
     */
    public void answerCall(int callId, boolean videoEnabled, boolean addVideo, boolean muteMicrophone) {
        SdkLog.logArgs(callId, videoEnabled, addVideo);
        IPhoneCtrlEvents phoneEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        if (phoneEvents != null) {
            final CallData call = phoneEvents.getCall(callId);
            if (call != null) {
                call.setAnswered();
            }
        }
        
        final SipConversation conversation = getConversation(callId);
        final CallData call = getCall(conversation);
        
        com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
        
        final com.lanvino.common.controller.accounts.Account account2 = account;
        // Codecs are chosen from whether Wi-Fi is connected, and this happens before accept() so
        // the answer uses them.
        configureCodecs(Utils.isWifiConnected(), account2);

        boolean remoteVideoOffered = false;
        boolean remoteEncrypted = false;
        if(call.getRemoteMediaInfo() != null) {
            // Any single video entry with direction 1 counts as remote video offered.
            for (final Conversation.MediaInfo info : call.getRemoteMediaInfo() ) {
                // media type 2 is video
                if (info.getMediaType() == 2 && info.getMediaDirection() == 1) {
                    remoteVideoOffered = true;
                }
                
            }
            if (call.getRemoteMediaInfo() != null) {
                for (final Conversation.MediaInfo info : call.getRemoteMediaInfo()) {
                    // encryption mode 1 means encryption is disabled; the last entry decides
                    if (info.getMediaEncryptionOptions().getMediaEncryptionMode() == 1)
                        remoteEncrypted = false;
                    else
                        remoteEncrypted = true;
                }
            }
        }
        boolean localVideoRequested = addVideo;
        
        EEncryptAudio encryptAudio = (EEncryptAudio) account2.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
        // Always, Optionally and BestEffort all request encryption; any other value answers
        // unencrypted.
        boolean localEncryptionRequested = (encryptAudio == EEncryptAudio.Always || encryptAudio == EEncryptAudio.Optionally || encryptAudio == EEncryptAudio.BestEffort);
                
        // Encryption is offered when it is requested locally and the remote side either encrypted
        // or sent no media info at all. For example, Always with an empty remote list gives mode 2
        // with secure media required.
        if (localEncryptionRequested && (remoteEncrypted || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().size() == 0)) {
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions encryptionOptions = new Conversation.MediaEncryptionOptions();

            encryptionOptions.setMediaEncryptionMode(2);
            // Only Always makes secure media mandatory; Optionally and BestEffort leave it
            // optional.
            encryptionOptions.setSecureMediaRequired(encryptAudio == EEncryptAudio.Always);

            mediaInfo.setMediaEncryptionOptions(encryptionOptions);
            mediaInfo.setMediaDirection(1);
            // media type 1 is audio
            mediaInfo.setMediaType(1);
            // The best-effort flag is set only for BestEffort and is cleared in the unencrypted
            // branch.
            conversation.setBestEffortMediaEncryption(encryptAudio == EEncryptAudio.BestEffort);
            conversation.configureMedia(mediaInfo);
        } else {
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions encryptionOptions = new Conversation.MediaEncryptionOptions();
            encryptionOptions.setMediaEncryptionMode(1);
            encryptionOptions.setSecureMediaRequired(false);
            mediaInfo.setMediaEncryptionOptions(encryptionOptions);
            mediaInfo.setMediaDirection(1);
            mediaInfo.setMediaType(1);      
            conversation.setBestEffortMediaEncryption(false);
            conversation.configureMedia(mediaInfo);
        }
        
        // The camera is switched only when either side wants video. Otherwise the video media
        // setting is left untouched.
        if (remoteVideoOffered || localVideoRequested){
        	if(videoEnabled){
        		//EnableCamera
        		conversation.setMediaEnabled(2, true);
        	} else {
        		//DisableCamera
        		conversation.setMediaEnabled(2, false);
        	}
        }

        // The mute is applied before accept(), so it is already in place when the call is
        // accepted.
        if (muteMicrophone)
        	SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);

        conversation.accept();
        
        // The state is set to connecting only after accept() has been issued.
        call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);        

    }
    
    public static void setController(Controller controller) {
        mController = (IController) controller;
    }
    
    /**
     * Truncates rather than rounds. For example, 999 gives "999", 12345 gives "12.3K" and 2345678
     * gives "2.34M". Negative values take the first branch and print unchanged.
     */
    private String getGoodNumber (long in)
    {
        if (in < 1000) {
            return String.format("%d", in);
        } else {
            if (in < 1000000)
                return String.format("%d.%dK", in / 1000, (in % 1000) / 100);
            else
                return String.format("%d.%02dM", in / 1000000, (in % 1000000) / 10000);
        }
    }
    
    private String getStr (String key) {
        return Utils.getResourceString(key);
    }

    /**
     * Uses the live conversation if there is one, and otherwise falls back to mLastCallData.
     * Returns "" when there is no call, no audio or video channel, or no answer timestamp.
     */
    public String getCallStatistics(int currCallId) {

        SipConversation conversation = getConversation(currCallId);
        CallData call = null;
        if (conversation != null) {
            call = getCall(conversation);
        } else {
            call = mLastCallData;
        }

        if (call != null) {
            if (call != null &&
                    (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1) &&
                    (call.getCallAnswerTimestamp() != 0)) {

                StringBuilder sb = new StringBuilder(400);
                // A GMT calendar is used so that the %tH/%tM/%tS fields render the elapsed
                // milliseconds as a duration with no zone offset. Durations of 24 hours or more
                // wrap around.
                final Calendar callTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

                // A live call counts up to now; an ended call spans from answer to disconnect.
                if (conversation != null) {
                callTime.setTimeInMillis(System.currentTimeMillis() - call.getCallAnswerTimestamp());
                } else  {
                    callTime.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
                }

                if (conversation != null) {
                    sb.append(getStr("tCSAudio"))
                            .append("\t")
                            .append(settings.getBool(ESetting.ForceAudioTrackApi) ? "AudioTrack " : "OpenSLES ")
                            .append(settings.getBool(ESetting.EchoCancellation) ?
                                    ((SoundManager.isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC)) ? "+ HW AEC" : "+ SW AEC") : "")
                            .append(settings.getBool(ESetting.NoiseReduction) ?
                            ((SoundManager.isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS)) ? " + HW NS" : " + SW NS") : "");
                    mLastAudioStatus = sb.toString();
                } else {
                    sb.append(mLastAudioStatus);
                }

                boolean showAdvancedStats = settings.getBool(ESetting.FeatureVQmon);

                // Holds seconds, not a string.
                long callTimeStr = callTime.getTimeInMillis()/1000;

                if (conversationStatistics.getAudioChannelsCount() > 0) {
                    Conversation.ConversationStatistics.AudioStatistics audioStat = conversationStatistics.getAudioChannels(0);
                    Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStat = null;
                    if (conversationStatistics.getRemoteAudioChannelsCount() > 0)
                        remoteAudioStat = conversationStatistics.getRemoteAudioChannels(0);

                    Conversation.JitterBufferStatistics.AudioJitterBufferStatistics jitterBufferStat = null;
                    if (jitterBufferStatistics.getAudioChannelsCount() > 0)
                        jitterBufferStat = jitterBufferStatistics.getAudioChannels(0);

                    // 40 bytes of header overhead are counted per packet
                    int audioBytesReceived = audioStat.getStreamDataCounters().getBytesReceived() +
                            audioStat.getStreamDataCounters().getPacketsReceived() *  40;
                    int audioBytesSent = audioStat.getStreamDataCounters().getBytesSent() + audioStat.getStreamDataCounters().getPacketsSent() *  40;
                    // Bits per second, with 0 when the duration is 0 to avoid dividing by zero.
                    // For example, 100000 bytes over 20 s gives 40000, which is shown as "40.0K".
                    long atRate = callTimeStr > 0 ? audioBytesReceived*8/callTimeStr : 0;
                    long atSent = callTimeStr > 0 ? audioBytesSent*8/callTimeStr : 0;

                    Conversation.ConversationStatistics.XRVoipMetrics audioXR = audioStat.getXRvoipMetrics();
                    Conversation.ConversationStatistics.XRVoipMetrics remoteAudioXR = null;
                    if (remoteAudioStat != null)
                        remoteAudioXR = remoteAudioStat.getXRvoipMetrics();

                    // MOS values are held in tenths, so 42 shows as "4.20". Both 127 and 0 are
                    // treated as unavailable and show "(na)".
                    String slqL = audioXR != null && audioXR.getMOSLQ() != 127 && audioXR.getMOSLQ() != 0 ? String.format("%.2f",(double)audioXR.getMOSLQ()/10) : "(na)";
                    String scqL = audioXR != null && audioXR.getMOSCQ() != 127 && audioXR.getMOSCQ() != 0 ? String.format("%.2f",(double)audioXR.getMOSCQ()/10) : "(na)";
                    String slqR = remoteAudioXR != null && remoteAudioXR.getMOSLQ() != 127 && remoteAudioXR.getMOSLQ() != 0 ? String.format("%.2f",(double)remoteAudioXR.getMOSLQ()/10) : "(na)";
                    String scqR = remoteAudioXR != null && remoteAudioXR.getMOSCQ() != 127 && remoteAudioXR.getMOSCQ() != 0 ? String.format("%.2f",(double)remoteAudioXR.getMOSCQ()/10) : "(na)";
                    // The R-factor uses the same 127 and 0 "(na)" rule but is printed as an
                    // integer.
                    String rFactor = audioXR != null && audioXR.getRfactor() != 127 && audioXR.getRfactor() != 0 ? String.format("%d",audioXR.getRfactor()) : "(na)";

                    // Receive loss is lost / (received + lost); for example, 5 lost and 95
                    // received gives 5.0%. Jitter is samples / payload frequency * 1000, so 160
                    // samples at 8000 Hz is 20.0 ms. Send loss uses the peer's reported lost count
                    // over the packets sent.
                    sb.append("\n")
                            .append(String.format(getStr("tCSRemotePeer") + "\tsip:%s\n", call.getRemoteUserWithDomain()))
                            .append(String.format(getStr("tCSCallTime") + "\t%1$tHh:%1$tMm:%1$tSs\n", callTime))
                            .append(getStr("tCSAudio").toUpperCase()).append("\n")
                            .append(String.format("  " + getStr("tCSCodec") + "\t%s @%dkHz\n", getAudioCodecName(audioStat.getEncoder()), audioStat.getEncoder().getPlfreq() / 1000))
                            .append(remoteAudioStat != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n", remoteAudioStat.getEndpoint().getIpAddress(), remoteAudioStat.getEndpoint().getPort()) : "")
                            .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", call.getIsAudioEncrypted() ? getStr("tCSYes") : getStr("tCSNo")))
                            .append("  ").append(getStr("tCSDataReceived")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStat.getStreamDataCounters().getPacketsReceived())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioBytesReceived)))
                            .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(atRate)))
                            .append(String.format("    " + getStr("tCSLost") + "\t%d( %3.1f%%)\n", audioStat.getStreamStatistics().getCumulativeLost(), audioStat.getStreamStatistics().getCumulativeLost() > 0 ? audioStat.getStreamStatistics().getCumulativeLost()*100.0/((float)audioStat.getStreamDataCounters().getPacketsReceived() + audioStat.getStreamStatistics().getCumulativeLost()) : 0.0))
                            .append(String.format("    " + getStr("tCSDiscarded") + "\t%d (%3.1f%%)\n", audioStat.getDiscardedPackets(), audioStat.getDiscardedPackets() > 0 ? audioStat.getDiscardedPackets()*100.0/((float)audioStat.getStreamDataCounters().getPacketsReceived() + audioStat.getStreamStatistics().getCumulativeLost()) : 0.0))
                            .append(audioStat.getDecoder().getPlfreq() != 0 ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float)audioStat.getStreamStatistics().getJitterSamples()/audioStat.getDecoder().getPlfreq()*1000) : "")
                            .append("  ").append(getStr("tCSDataSent")).append("\n")
                            .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(audioStat.getStreamDataCounters().getPacketsSent())))
                            .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(audioBytesSent)))
                            .append(String.format("    " + getStr("tCSThroughput") + "\t%sbps\n", getGoodNumber(atSent)))
                            .append(remoteAudioStat != null ? String.format("    " + getStr("tCSLost") + "\t%d( %3.1f%%)\n", remoteAudioStat.getStreamStatistics().getCumulativeLost(), audioStat.getStreamDataCounters().getPacketsSent() > 0 ? (double) remoteAudioStat.getStreamStatistics().getCumulativeLost()*100.0/(float)audioStat.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                            .append(((audioStat.getEncoder().getPlfreq() != 0) && (remoteAudioStat != null)) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float)remoteAudioStat.getStreamStatistics().getJitterSamples()/audioStat.getEncoder().getPlfreq()*1000.0) : "");
                    // The MOS and jitter buffer lines appear only when FeatureVQmon is on.
                    if (showAdvancedStats) {
                        sb.append("  ").append(getStr("tCSExtendedStats")).append("\n")
                                .append(String.format("    MOS LQ L\t%s R:%s\n", slqL, rFactor))
                                .append(String.format("    MOS CQ L\t%s R:%s\n", scqL, rFactor))
                                .append(String.format("    MOS LQ R\t%s\n", slqR))
                                .append(String.format("    MOS CQ R\t%s\n", scqR))
                                .append(jitterBufferStat != null ? String.format("    JB Length\t%dms\n", jitterBufferStat.getCurrentBufferSizeMs()) : "");
                    }

                    sb.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStat.getStreamStatistics().getRttMs()));
                }

                // The video block runs whenever a video channel is present, including for an ended
                // call.
                if (
                        (conversation != null) && (isVideoEnabled(conversation)) && (conversationStatistics.getVideoChannelsCount() > 0) ||
                        (conversationStatistics.getVideoChannelsCount() > 0)
                    ) {
                    Conversation.ConversationStatistics.VideoStatistics videoStat = conversationStatistics.getVideoChannels(0);
                    Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStat = null;
                    if (conversationStatistics.getRemoteVideoChannelsCount() > 0)
                        remoteVideoStat = conversationStatistics.getRemoteVideoChannels(0);

                    int videoBytesReceived = videoStat.getStreamDataCounters().getBytesReceived() + videoStat.getStreamDataCounters().getPacketsReceived() * 40;
                    int videoBytesSent = videoStat.getStreamDataCounters().getBytesSent() + videoStat.getStreamDataCounters().getPacketsSent() * 40;

                    sb
                              .append(" \n").append(getStr("tCSVideo")).append("\n")
                              .append(String.format("  " + getStr("tCSCodec") + "\t%s\n", !TextUtils.isEmpty(videoStat.getDecoder().getPlname()) ? videoStat.getDecoder().getPlname() : videoStat.getEncoder().getPlname()))
                              .append(remoteVideoStat != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n", remoteVideoStat.getEndpoint().getIpAddress(), remoteVideoStat.getEndpoint().getPort()) : "")
                              .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", call.getIsVideoEncrypted() ? "YES" : "NO"));

                    // The receive section is shown only once the decoder reports a nonzero frame
                    // size, and the send section below follows the same rule for the encoder.
                    if (videoStat.getDecoder().getWidth() > 0 && videoStat.getDecoder().getHeight() > 0) {
                        sb.append(String.format("  " + getStr("tCSDecoder") + "\t%s\n", videoStat.getDecoder().getHadwareAccelerated() ? "hardware" : "software"))
                                  .append("  ").append(getStr("tCSDataReceived")).append("\n")
                                  .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStat.getStreamDataCounters().getPacketsReceived())))
                                  .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoBytesReceived)))
                                  .append(String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", videoStat.getStreamStatistics().getCumulativeLost(), videoStat.getStreamStatistics().getCumulativeLost() > 0 ? videoStat.getStreamStatistics().getCumulativeLost()*100.0/((float)videoStat.getStreamDataCounters().getPacketsReceived() + videoStat.getStreamStatistics().getCumulativeLost()) : 0.0))
                                  .append(((videoStat.getDecoder().getMaxFramerate() != 0)) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float)videoStat.getStreamStatistics().getJitterSamples()/90.0) : "")
                                  .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStat.getDecoder().getWidth(), videoStat.getDecoder().getHeight()))
                                  .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", videoStat.getDecoder().getMaxFramerate()));
                    }

                    if (videoStat.getEncoder().getWidth() > 0 && videoStat.getEncoder().getHeight() > 0) {
                        sb.append(String.format("  " + getStr("tCSEncoder") + "\t%s\n", videoStat.getEncoder().getHadwareAccelerated() ? "hardware" : "software"))
                                  .append("  ").append(getStr("tCSDataSent")).append("\n")
                                  .append(String.format("    " + getStr("tCSPackets") + "\t%s\n", getGoodNumber(videoStat.getStreamDataCounters().getPacketsSent())))
                                  .append(String.format("    " + getStr("tCSTotalSize") + "\t%sB\n", getGoodNumber(videoBytesSent)))
                                  .append(remoteVideoStat != null ? String.format("    " + getStr("tCSLost") + "\t%d (%3.1f%%)\n", remoteVideoStat.getStreamStatistics().getCumulativeLost(), videoStat.getStreamDataCounters().getPacketsSent() > 0 ? (double) remoteVideoStat.getStreamStatistics().getCumulativeLost()*100.0/(float)videoStat.getStreamDataCounters().getPacketsSent() : 0.0) : "")
                                  .append((videoStat.getDecoder().getMaxFramerate() != 0) && (remoteVideoStat != null) ? String.format("    " + getStr("tCSJitter") + "\t%.1fms\n", (float)remoteVideoStat.getStreamStatistics().getJitterSamples()/90.0) : "")
                                  .append(String.format("    " + getStr("tCSImageSize") + "\t%dx%d\n", videoStat.getEncoder().getWidth(), videoStat.getEncoder().getHeight()))
                                  .append(String.format("    " + getStr("tCSFramesPerSecond") + "\t%.2f\n", videoStat.getEncoder().getMaxFramerate()));
                    }
                    sb.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", videoStat.getStreamStatistics().getRttMs()));
                }
                // The refresh is requested after the text is built, and only for a live call, so
                // the next call reads the refreshed values.
                if (conversation != null) {
                    conversation.refreshConversationStatistics(true, true, true);
                }

                return sb.toString();

            }
        }
        return "";
    }

    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Returns true only when a refresh was requested for an established conversation. It returns
     * false for an unknown id or any other state.
     */
    public boolean updateCallStatistics(int currCallId) {
        SipConversation conversation = getConversation(currCallId);
        // 1040 is the established conversation state
        if (conversation!=null && conversation.getState().getConversationState() == 1040){
            conversation.refreshConversationStatistics(true, true, true);
        } else {
            return false;
        }
        return true;
    }
 

}
