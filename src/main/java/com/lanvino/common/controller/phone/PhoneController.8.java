package com.lanvino.common.controller.phone;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements  INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver, ITAPISessionObserver {


    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private List<CallData> mCalls;

    private boolean mWaitingNative;
    private boolean mPushToCell;

    private boolean mWaitingNativeIncoming;
    private int mGenbandSpecificCall;
    private boolean mNativeCallInProgress;
    private boolean mNativeCallRinging;

    private EPhoneAudioOutput mPhoneAudioOutput;

    private boolean mRestoreDevice;

    private Thread mStartTimerForPriDialerThread;
    private ITAPICallSession.ECallStatus prevCallStatus;

    private Context mContext;
    private IAccountsCtrlActions mAccounts;


    private ISettingsCtrlActions mSettings;


    private SoundManager mSoundManager;

    private CallManager mCallManager;



    public boolean disposeIncomingCall(int aCallId, ECallDispositionMode aMode, boolean aUpdateCallData){
        boolean status = false;
        CallData call = null;
        // When aUpdateCallData is false, or the id is not found, the disposition is still sent
        // without touching any CallData.
        if(aUpdateCallData){
            synchronized(mCalls) {
                for(CallData c : mCalls){
                    if(c.getCallId() == aCallId){
                        call = c;
                        break;
                    }
                }
            }

            if(call != null){
                // mark the call as incoming
                call.setDirection(1);
                // Ordinal 1 marks the call as redirected and ordinal 0 marks it for voicemail. Any
                // other mode sets both flags false.
                call.setCallRedirected(aMode.ordinal() == 1);
                call.setCallDispositionVM(aMode.ordinal() == 0);
            }
        }
        Account acc = mAccounts.getPrimaryAccount();
        // Without a primary account no disposition is sent and false is returned, even though the
        // call data may already have been updated.
        if (acc != null) {
            String fwdUri = "<sip:mymobile@" + acc.getStr(EAccSetting.Domain);
            String url =  fwdUri + ">";
            Log.d(LOG_TAG, "performing call disposition with following parameters: call_id = " + aCallId + ", mode: " + aMode.toString() + "/n address: " + url);

            status = mCallManager.callDisposition(aCallId, aMode.ordinal(), url);
            // Ordinal 1 hands the call to the native phone. mWaitingNative makes the next native
            // OffHook or native incoming call turn into a push-to-cell.
            if (status && aMode.ordinal() == 1) { //set flag if we are about to handover call to native
                mWaitingNative = true;
            }
        }

        return status;
    }

    @Override
    public boolean isCallModeAvailable() {
        boolean callModeAvailable = false;

        EConnType conType = getConnectionStatus();
        if (conType != null) {
            Log.d(LOG_TAG, "Connection type is " + conType.toString());

            // Wi-Fi alone is enough. Connection types other than Wi-Fi and the two cellular types
            // are never available.
            if ( conType.equals(EConnType.Wifi) ) {
                callModeAvailable = true;
            } else if (conType.equals(EConnType.CellHighSpeed) || conType.equals(EConnType.CellLowSpeed)) {
                boolean allow3gCallAcc = false;
                boolean allowVoipCallAcc = false;
                int callingMode = -1;
                boolean grabCallEnabled = false;

                Account acc = mAccounts.getPrimaryAccount();
                if ( acc != null ) {
                    allow3gCallAcc = acc.getAllow3gCallAcc();
                    allowVoipCallAcc = acc.getAllowVoipCallAcc();

                    callingMode = acc.getInt(EAccSetting.GenbandMobileDataCallingMode);

                    grabCallEnabled = acc.getBool(EAccSetting.GenbandAccEnableCallGrabber);

                    Log.d(LOG_TAG, "Primary account " + acc.getStr(EAccSetting.AccountName));
                } else {
                    Log.w(LOG_TAG, "Primary Account is null");
                }
                Log.d(LOG_TAG, "3G data  is "  + (allow3gCallAcc ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG, "Cell Data VoIP calls are " + (allowVoipCallAcc ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG, "callingMode = " + callingMode + ", endCallGrabber=" + (grabCallEnabled ? "true" : "false"));
                // On cellular data, calls require a positive calling mode and 3G calls allowed,
                // plus either VoIP or the call grabber enabled. A null primary account leaves
                // callingMode at -1, so the result is false.
                if (callingMode > 0 && allow3gCallAcc && (allowVoipCallAcc || grabCallEnabled)) {
                    callModeAvailable = true;
                }
            } else {
                Log.w(LOG_TAG, "No valid data connection!");
            }
        } else {
            Log.e(LOG_TAG, "con_type is null!");
        }
        return callModeAvailable;
    }

    public boolean isDataConnectionAvailable() {
        boolean result = false;
        EConnType conType = getConnectionStatus();
        if (conType != null) {
            // Only Wi-Fi and the two cellular types count as a data connection. A null status
            // gives false.
            result = conType.equals(EConnType.Wifi) |
                    conType.equals(EConnType.CellHighSpeed) |
                    conType.equals(EConnType.CellLowSpeed);
        }
        return result;
    }

    @Override
    public String pushToVoip(String accountID) {
        String error = null;

        boolean callAdded = false;

        Account acc = mAccounts.getAccount(accountID);
        if (acc == null || !(acc.getAccountStatus().equals(EAccountStatus.Registered))) {
            error = "No registered account.";
            Log.w(LOG_TAG, "No registered account.");
        }

        boolean isGrabCallEnabled = false;
        // With Genband enabled, the grab-call flag comes from the account. Otherwise it comes from
        // the global settings.
        if ( mSettings.genbandEnabled() ) {
            isGrabCallEnabled = (acc != null) ? acc.getBool(EAccSetting.GenbandAccGrabCallEnabled) : false;
        } else {
            isGrabCallEnabled = mSettings.getBool(ESetting.GrabCallEnabled);
        }
        
        if (acc == null || !isGrabCallEnabled) {
            error = "GrabCall feature is not enabled! Can not grab call.";
            Log.w(LOG_TAG, "GrabCall feature is not enabled! Can not grab call.");
        }

        if (mSettings.getBool(ESetting.GrabCallRequireNativeCall)) {
            if (!isNativeCallInProgress()) {
                error = "No cell call is in progress. Can not make pushToVoIP action.";
                Log.w(LOG_TAG, "No cell call is in progress. Can not make pushToVoIP action.");
            }
        }

        if (!isDataConnectionAvailable()) {
            error = "No data connection. Can not make pushToVoIP action.";
            Log.w(LOG_TAG, "No data connection. Can not make pushToVoIP action.");
        }

        String url = "";
        if ( acc == null ) {
            url = "";
        } else if ( mSettings.genbandEnabled() ) {
            url = acc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
        } else {
            url = mSettings.getStr(ESetting.GrabCallSipUri);
        }

        // The checks above only set the message, and a later failing check overwrites an earlier
        // one. The grab is attempted whenever the URI is non-empty.
        if (!TextUtils.isEmpty(url)) {
            callAdded = grabCall(url,accountID);
        } else {
            error = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
            Log.e(LOG_TAG, "Invalid GrabCallSipUri! Can not make pushToVoIP action.");
        }

        // Returns null on success. Otherwise it returns the last error message set above, then the
        // call manager's last error description, then a generic message. A successful grabCall
        // returns null even if an earlier check set an error.
        return callAdded ? null : ((error != null ? error : (getLastError() != null) ? getLastError().getDescription() : "can not place call!"));
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return mGenbandSpecificCall;
    }

    //----------------------------------------------------------------------

    @Override
    public void OnTAPICallStatusChanged(ITAPICallSession a_session) {

        CallData mActiveVoIPCall = null;

        ITAPICallSession.ECallStatus eStatus = a_session.GetCallStatus();
        Log.d(LOG_TAG, "NativePhone state changed1 - now=" + eStatus.toString() + " prev=" + prevCallStatus + " " + getWiredHeadsetIsPlugged() + " - " + mCalls.size());
        // The output switches to speakerphone only while the native phone rings, a wired headset
        // is plugged in, and no VoIP call is past CONNECTING. An empty call list counts as no VoIP
        // call.
        if(((mCalls.size() > 0 && mCalls.get(0).getCallState().getValue() > ECallStates.STATE_CONNECTING.getValue()) ? false : true) == true && getWiredHeadsetIsPlugged() == true
                && eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                Log.d(LOG_TAG,"NativePhone state changed1.0 - " + getWiredHeadsetIsPlugged());
        }

        if (eStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
        mNativeCallRinging = false;
            if(mStartTimerForPriDialerThread != null && mStartTimerForPriDialerThread.isAlive()){
                Log.d(LOG_TAG, "Interrupting timer thread");
            try {
                mStartTimerForPriDialerThread.interrupt();
                // This waits at most 3 ms for the timer thread. InterruptedException is raised
                // only if the current thread is interrupted.
                mStartTimerForPriDialerThread.join(3L);
                Log.d(LOG_TAG, "timer thread joined");
            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, ie.toString());
            }
        }
            try {
                PackageManager pm = mContext.getPackageManager();
                String activityToEnable = Utils.isTabletApp() ? "com.cpc.tablet.ui.MainActAlias" : "com.lanvino.voip.ui.MainActAlias";

                // COMPONENT_ENABLED_STATE_DEFAULT returns the alias to its manifest state, and
                // DONT_KILL_APP keeps the process running. Failures are only logged.
                pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), activityToEnable),
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.d(LOG_TAG, "pm failed (2) - " + e);
    }
            stopCallWaitingTone();
}

        /* Look for an incoming VoIP call that is still being set up */
        boolean incomingVoIP = false;
        // This finds the first incoming call (direction 1) that is still in a setup state. The
        // ringtone handling and call waiting tone below depend on it.
        synchronized (mCalls) {
            try{
                for(CallData call : mCalls){
                    ECallStates callState = call.getCallState();

                    if ((callState == ECallStates.STATE_CALLING
                            || callState == ECallStates.STATE_CONNECTING
                            || callState == ECallStates.STATE_INCOMING
                            || callState == ECallStates.STATE_EARLY)
                            && (call.getDirection() == 1)) {
                        // incoming VoIP call ongoing
                        mActiveVoIPCall = call;
                        incomingVoIP = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
        }

        // A ringing native call silences the VoIP ringtone. When the native side goes Idle, the
        // incoming VoIP call's UI and ringtone are brought back.
        if (eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
            mNativeCallRinging = true;
            if(mActiveVoIPCall != null){
                Log.d(LOG_TAG, "Stopping ringtone and call waiting tone for incoming voip call");
                stopRingtone();
            }
        }
        else if((eStatus == ITAPICallSession.ECallStatus.EStatusIdle)) {
            mNativeCallRinging = false;
            if(mActiveVoIPCall != null){
                fireOnIncomingCallUiNeeded();
                Log.d(LOG_TAG, "Starting ringtone for incoming voip call");
                playRingtone(mActiveVoIPCall.getRemoteUser());

            }
        }
        //play the call waiting tone only while the native phone rings over existing VoIP calls
        stopCallWaitingTone();
        // The call waiting tone plays only when the native phone rings over existing VoIP calls,
        // none of which is an incoming call still ringing. It is stopped first, so any other
        // status silences it.
        if(eStatus == ITAPICallSession.ECallStatus.EStatusRinging &&
                !mCalls.isEmpty() &&
                !incomingVoIP) {
            playCallWaitingTone();
        }

        // Only two transitions get past this table: Idle or Ringing to any other non-Idle status
        // (such as OffHook), and any other previous status, including the initial null, to Idle.
        // Ringing to Idle returns early, so a native call that rang but was never answered never
        // changes mNativeCallInProgress.
        if (prevCallStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
            if (eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.1");
                prevCallStatus = eStatus;
                return;
            } else if (eStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                Log.d(LOG_TAG, "NativePhone state changed1.2");
                prevCallStatus = eStatus;
                return;
            } else {
                Log.d(LOG_TAG, "NativePhone state changed1.3");

            }
        } else if (prevCallStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
            if (eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.4");
                prevCallStatus = eStatus;
                return;
            } else if (eStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                Log.d(LOG_TAG, "NativePhone state changed1.5");
                prevCallStatus = eStatus;
                return;
            } else {
                Log.d(LOG_TAG, "NativePhone state changed1.6");

            }
        } else {
            if (eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                Log.d(LOG_TAG, "NativePhone state changed1.7");
                prevCallStatus = eStatus;
                return;
            } else if (eStatus != ITAPICallSession.ECallStatus.EStatusIdle) {
                Log.d(LOG_TAG, "NativePhone state changed1.9");
                prevCallStatus = eStatus;
                return;
            } else {
                Log.d(LOG_TAG, "NativePhone state changed1.8");

            }
        }
        prevCallStatus = eStatus;


        boolean previousNativeCallState = mNativeCallInProgress;
        // With FeatureHldCallOnlyWhenNativeCncted, only OffHook counts as a native call in
        // progress. Otherwise any status other than Idle counts.
        if(mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted)){
            mNativeCallInProgress = (eStatus == ITAPICallSession.ECallStatus.EStatusOffHook);
        } else {
            mNativeCallInProgress = (eStatus != ITAPICallSession.ECallStatus.EStatusIdle);
        }

        if(mNativeCallInProgress){
            Log.d(LOG_TAG, "NativePhone state changed3 - " + eStatus.toString());
            // A pending handover to the native side becomes a push-to-cell once the native call is
            // answered.
            if (mWaitingNative && eStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
                mWaitingNative = false;
                mPushToCell = true;
            }

            // This handles each VoIP call that is still being set up. An outgoing call is
            // cancelled. An incoming call is rejected as busy unless
            // AllowIncomingCallDuringNativeCall is set, in which case it keeps ringing and is
            // skipped.
            for(CallData call : mCalls){
                if ( !(call.getCallState() == ECallStates.STATE_INCOMING || ECallStates.STATE_EARLY == call.getCallState() || ECallStates.STATE_CALLING == call.getCallState()) ){
                    continue;
                }
                if(call.getDirection() == 1){
                    if(!mSettings.getBool(ESetting.AllowIncomingCallDuringNativeCall)){
                        call.setCallRejected(true);
                        //reject incoming voip call
                        mCallManager.hangupCallBusy(call.getCallId());
                        Log.d(LOG_TAG, "Incoming native call answered, declining incoming voip call");
                    }else {
                        //keep ringing and let user answer by himself
                        continue;
                    }
                } else{
                    call.setCallCancelled(true);
                    //cancel outgoing voip call
                    mCallManager.hangupCall(call.getCallId());
                    Log.d(LOG_TAG, "Incoming native call answered, cancelling outgoing voip call");
                }
                stopRingtone();
                resetPhoneState(EPhoneState.eIdle);
            }
        } else {

            stopCallWaitingTone();
            // The saved output is restored only if no VoIP calls remain. The flag is cleared
            // either way.
            if(mRestoreDevice){
                Log.d(LOG_TAG, "Restoring Audio after the native call");
                if(mCalls.size() == 0){
                    setPhoneAudioOutput(mPhoneAudioOutput);
                }
                mRestoreDevice = false;
            }
        }
        // Hold and resume run only when the native in-progress flag actually flips. While
        // mPushToCell is set they are skipped, and the flag is cleared once the native side
        // returns to Idle.
        if(previousNativeCallState != mNativeCallInProgress) {
            if(mPushToCell) {
                if(eStatus == ITAPICallSession.ECallStatus.EStatusIdle) {
                    mPushToCell = false;
                }
            } else {
                if(mCalls.isEmpty()) {
                    return;
                }
                if(mNativeCallInProgress) {
                    for(CallData call : mCalls){
                        // The mic mute state is saved before holding, so it can be restored when
                        // the native call ends. Calls marked here are the only ones resumed
                        // automatically later.
                        if(!call.getOnHold() && call.getCallState() == ECallStates.STATE_CONFIRMED){
                            Log.d(LOG_TAG, "Incoming native call answered, holding active voip call");
                            if(mSoundManager != null){
                                saveInternalMicrofoneState(isMicrophoneMuted());
                            }
                            hold(call.getCallId(),false);
                            call.setForcedHoldByNativeCall(true);
                        }else {
                            if (call.getOnHold()){
                                Log.d(LOG_TAG, "Call already in held state");
                                if(mSoundManager != null){
                                    saveInternalMicrofoneState(isMicrophoneMuted());
                                }
                            }else {
                                Log.e(LOG_TAG, "Incoming native call answered, cannot hold voip call, not in confirmed state");
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "Native call ended. Do something for VOIP calls, if any");
                    // restore previously forced hold audio settings
                    for(CallData call : mCalls){
                        Log.d(LOG_TAG, "VOIP call " + call.getCallId());
                        // Only calls that were put on hold by the native call get resumed. Calls
                        // the user had already held stay held, but their mic and output state is
                        // still restored.
                        if (call.getForcedHoldByNativeCall()){
                            call.setForcedHoldByNativeCall(false);
                            if(mSoundManager != null){
                                //try to call it only when audio was set up.
                                restoreInternalMicrofoneState();
                                restoreInternalPhoneOutputState();
                            }
                            resume(call.getCallId());
                        }else{
                            if(call.getOnHold()){
                                if(mSoundManager != null){
                                    restoreInternalMicrofoneState();
                                    restoreInternalPhoneOutputState();
                                }
                            } else{
                                Log.d(LOG_TAG, "VOIP call not onhold: " + call.getCallId());
                                //wait a little, then set the audio device again
                                try {
                                    // This gives the native call time to release audio before
                                    // setDevice reclaims it for the active VoIP call. Any
                                    // exception from the sleep is ignored.
                                    Thread.sleep(200);
                                }
                                catch (Exception e) {
                                }
                                Log.d(LOG_TAG, "Make sure voip call obtains audio device");
                                mSoundManager.setDevice();
                                Log.d(LOG_TAG,"done");

                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void OnNativeIncomingCall(ITAPICallSession a_session) {

        Log.d(LOG_TAG, "OnNativeIncomingCall(" + a_session.GetRemotePartyAddress() + ")");

        // A pending incoming-call wait is promoted to mWaitingNative and always cleared. Any
        // pending wait then becomes a push-to-cell.
        if (mWaitingNativeIncoming)
            mWaitingNative = true;
        mWaitingNativeIncoming = false;

        if (mWaitingNative) {
            mPushToCell = true;
            mWaitingNative = false;
        }
    }

    @Override
    public void OnExternallyDialedNumber(String aUrl) {
        Log.d(LOG_TAG, "OnExternallyDialedNumber(" + aUrl + ")");
    }

    @Override
    public void OnPhoneReady() {
        Log.d(LOG_TAG, "OnPhoneReady()");
        // A native call finishing its setup ends any push-to-cell in progress.
        if (mPushToCell) {
            mPushToCell = false;
        }

        // A speakerphone output is reapplied once the native phone is ready again.
        if(getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone){
            Log.i(LOG_TAG, "arrange speaker phone to audio output state after call");
            restoreInternalPhoneOutputState();
        }
    }

    @Override
    public void OnNativeCallTerminated(ITAPICallSession a_session) {
        Log.d(LOG_TAG, "OnNativeCallTerminated(" + a_session.GetRemotePartyAddress() + ")");

        fireOnNativeCallTerminated();
    }
}
