/*
 * Declares the phone controller's operations: call lookup and state; placing, holding,
 * transferring and ending calls; ringing; Bluetooth and wired headset state; DTMF; audio routing
 * and levels; conferencing; incoming VoIP handling; audio fixes per connection type; push to cell;
 * statistics refresh; and recording. Calls are addressed by int ids and described by CallData, and
 * accounts by string id. Only the signatures here fix what each operation takes and returns.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

public interface IPhoneCtrlEvents {

    /**
     * Five phone states reported by getPhoneState; the enum itself defines no transitions between
     * them.
     */
    enum EPhoneState { eIdle, eInCall, eIncomingVoipCall, eRinging, eCallEnded }

    // Call lists
    CallData getCall(int aCallId);
    BriaError getLastError();
    CallData getLastCall();
    CallData getIncomingCall();
    CallData getActiveCall();
    int getCallQuality();
    boolean hasActiveCall();
    int getCallCount();
    List<CallData> getHeldCalls();
    List<CallData> getCallsInConference();
    ArrayList<CallData> getCallsForAccount(final String aAccountId);
    ArrayList<CallData> getCallListCopy();

    EPhoneState getPhoneState();

    // Calling
    int call(String aDstNumber, String aAccountId, String aDisplayName, CallData.ECallType aCallType);
    void conference();
    void callBack(String aDstNumber);
    boolean call7Params(String aDstNumber, String aAccountId, String aDisplayName, boolean aHasDisplayName, boolean aAutoConf, boolean aSecure, int aLogCallId);

    /**
     * Each of these takes one call id; idle returns nothing.
     */
    boolean hold(int aCallId);
    boolean resume(int aCallId);
    boolean hangup(int aCallId);
    boolean hangupAll();
    void idle(int aCallId);

    boolean isCallModeAvailable();

    // Ringing
    void muteRingtone();
    boolean isVibrating();

    // BT
    boolean isBluetoothConnected();
    void setBluetoothConnected(boolean aBluetoothConnected);

    // DTMF
    void playDtmf(int aDtmf);
    void sendDtmf(int aCallId, String aDigit);
    void startTimerForPriDialer();

    boolean grabCall(String aAccountId, String aDialedNumber);

    // Dialer
    String getSavedDialerNumber();
    void setSavedDialerNumber(String aSavedDialerNumber);
    boolean isNativeCallInProgress();
    boolean isIncomingCallInProgress();
    void dispositionSendToVoicemail(int iCallId);
    void dispositionPushToMobile(int aCallId);

    String getFormattedNumber(String aPhoneNumber, boolean aFormat);
    PhoneNumberData getPhoneNumber(String aPhoneNumber);

    // Audio
    EPhoneAudioOutput getPhoneAudioOutput();
    void onMicrophoneMuteChanged();
    void setConferenceSpeakerState(boolean aOn);
    boolean isSpeakerphoneOn();
    boolean toggleSpeakerphone();
    void setPhoneAudioOutput(EPhoneAudioOutput aOutput);
    void setPhoneAudioOutputVariable(EPhoneAudioOutput aOutput);

    boolean isSwapInProgress();
    boolean isAboutToTransfer();
    void setAboutToTransfer(boolean aTransfer);
    boolean isAboutToAddCall();
    void setAboutToAddCall(boolean aVal);
    void setMicrophoneMute(boolean aMuted);
    boolean isMicrophoneMuted();
    void swap();
    void transfer(int aCallId, String aDestination, String aAccountId, boolean aIsAttended);
    void onAudioStreamChanged(int aMode);
    void transferReplace(int aCallId, int aReplacesCallId);
    void serverConference(int aHandle1, int aHandle2);
    void splitConference();

    // Wireless
    boolean isCellServiceAvailable();

    // Conference
    int getMaxSpeakerLevelDb();
    int getMaxMicrophoneLevelDb();
    int getCurrentMicrophoneLevelDb();
    int getCurrentSpeakerLevelDb();

    boolean isIncomingVoIPAvailable(String aAccountId);
    void incomingVoipCallAccepted(int aCallId);
    void incomingVoipCallAccepted(int aAccountHandle, int callID);
    void incomingVoipCallDeclined(int aCallHandle);

    boolean getPoorNetworkIndicatorFlag();

    void setRequestedCallId(int aCallId);

    // New Fixed Audio
    boolean tryToFixAudio(CallData aCall, INetworkCtrlObserver.EConnType aConnectionType);
    void revertFixAudio();
    void removeAudioFixForAccount(final Account aAccount);
    void doNotFixAudio(INetworkCtrlObserver.EConnType aConnType, String aAccountId);

    // Push to cell
    boolean pushToCellHandOff(String aDestinationNumber);
    boolean isPushedToCell();
    String pushToVoip(String aDestinationNumber);

    int getRequestedCallId();

    int prefixCall(String aDestination, String aAccountId, String aDisplayName);

    void dialNative();
    void dialNative(String aNumber, boolean aUseSipContact);
    void setWiredHeadsetConnected(boolean plugged);
    boolean isWiredHeadsetOn();
    boolean isConferenceCall();
    boolean getInConferenceSpeakerState();

    boolean getWiredHeadsetIsPlugged();

    /**
     * Per-call flag set by call id and read back through isAutoRefreshCallStatistics.
     */
    void setAutoRefreshCallStatistics(int aCallId, boolean aRefresh);
    boolean isAutoRefreshCallStatistics(int aCallId);

    boolean genbandQSfeature(String abwid);

    String getLastCalled();
    
    boolean callVideo(String aAddress, String aAccountId, String aDisplayName);
    boolean callVideo(String aAddress, String aAccountId);

    int getGenbandSpecificCallCode();
    
    /**
     * Two possibility checks sit beside the recording switches; turnOnCallRecording takes a call
     * id and turnOffCallRecording takes none.
     */
    boolean isTurnOnRecordingPossible();
    boolean isTurnOffRecordingPossible();
    void turnOnCallRecording(int aCallID);
    void turnOffCallRecording();
    void onNativeDialedNumber(String aNumber);
    String callVoiceMail(String number);
    String getVoiceMailNumber(String aUser);
}
