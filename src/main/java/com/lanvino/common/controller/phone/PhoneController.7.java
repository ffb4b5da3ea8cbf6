package com.lanvino.common.controller.phone;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.List;

/**
 * Central phone-call controller that observes network, settings, video, call-state, log,
 * call-manager and TAPI events, keeps the call list and audio routing state, and drives the call
 * manager.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements
        INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver,
        IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver,
        ITAPISessionObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private List<CallData> mCalls;
    private String mSavedDialerNumber;
    private boolean mInternalMicState;
    private EPhoneAudioOutput mPhoneAudioOutput;
    private boolean mTemporaryPushToCell;
    private boolean mPushToCell;
    private boolean mBluetoothConnected;
    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    private boolean mVideoEnabled;
    private BriaError mBriaError;
    private Context mContext;
    private SoundManager mSoundManager;
    private ITAPICallSession mTapiCallSession;
    private CallManager mCallManager;
    private boolean mSwapCall;
    private boolean mNativeCallInProgress;
    private boolean mConferenceSpeakerphoneState;
    private boolean mWaitingNative;
    private boolean mWiredHeadset;
    /**
     * Static, so a number stored by one instance is visible to every instance until a dial clears
     * it.
     */
    private static String mCleanNumberToBeCalledWithNativeDialer;

    public String getSavedDialerNumber() {
        return this.mSavedDialerNumber;
    }

    public void setSavedDialerNumber(String saved) {
        this.mSavedDialerNumber = saved;
    }

    public void setMicrophoneMute(boolean aState) {
        Log.d(LOG_TAG, "setMicrophoneMute(" + aState + ")");
        SipStackManager sstack = SipStackManager.getInstance();
        SoundManager sNewManager = sstack.getSoundManager();
        sNewManager.setMicrophoneMute(aState);
    }

    private void saveInternalMicrofoneState(boolean aState) {
        Log.d(LOG_TAG, "saveInternalMicrofoneState(" + aState + ")");
        mInternalMicState = aState;
    }

    private void restoreInternalMicrofoneState() {
        Log.d(LOG_TAG, "restoreInternalMicrofoneState(" + mInternalMicState + ")");
        setMicrophoneMute(mInternalMicState);
    }

    private void restoreInternalPhoneOutputState() {
        setPhoneAudioOutput(mPhoneAudioOutput);
    }

    public void setConferenceSpeakerState(boolean aState) {
        Log.d(LOG_TAG, "setConferenceSpeakerState(" + aState + ")");
        mConferenceSpeakerphoneState = aState;
    }

    public boolean getInConferenceSpeakerState() {
        Log.d(LOG_TAG, "getInConferenceSpeakerState(" + mConferenceSpeakerphoneState + ")");
        return mConferenceSpeakerphoneState;
    }

    public boolean isMicrophoneMuted() {
        SipStackManager sstack = SipStackManager.getInstance();
        SoundManager sNewManager = sstack.getSoundManager();
        return sNewManager.isMicrophoneMuted();
    }

    public boolean isTurnOnRecordingPossible() {
        final int[] ids = _getCallIdsForCallRecordingAction();
        return ids != null ? mCallManager.isTurnOnRecordingPossible(ids) : false;
    }

    public boolean isTurnOffRecordingPossible() {
        final int[] ids = _getCallIdsForCallRecordingAction();
        return ids != null ? mCallManager.isTurnOffRecordingPossible(ids) : false;
    }

    public void turnOnCallRecording(int aOldCallId) {
        // values 3 and 4 are handed straight back to the UI as event types
        if (aOldCallId == 3 || aOldCallId == 4) {
            fireEventBackToUI(aOldCallId, null);
            return;
        }

        // do we really want to record?
        final int[] ids = _getCallIdsForCallRecordingAction();
        if (ids == null) {
            Log.e(LOG_TAG, "callRec: turnOnCallRecording(): Unexpected case - invalid callIds");
            return;
        } else if (mCallManager.isCallRecordingActive(ids)
                && !mCallManager.isCallRecordingPaused(ids)) {
            Log.e(LOG_TAG, "callRec: Unexpected case - recording is already on");
            return;
        }

        // actually do the recording
        mCallManager.startOrResumeCallRecording(ids, false);

        // mark calls
        for (int id : ids) {
            // Every matching entry is flagged, so duplicate call ids in mCalls would all be
            // marked.
            for (CallData call : mCalls) {
                if (call.getCallId() == id) {
                    call.setCallRecorded(true);
                }
            }
        }

        // inform UI
        fireEventBackToUI(2, new Object[] { true });
    }

    public void turnOffCallRecording() {
        // do we really want to turn off?
        final int[] ids = _getCallIdsForCallRecordingAction();
        if (ids == null) {
            Log.e(LOG_TAG, "callRec: turnOffCallRecording(): Unexpected case - invalid callIds");
            return;
        } else if (mCallManager.isCallRecordingActive(ids)
                && mCallManager.isCallRecordingPaused(ids)) {
            Log.e(LOG_TAG,
                    "callRec: turnOffCallRecording() - callRec is already paused, callIds="
                            + CallManager.getCallRecLogStr(ids));
            return;
        }

        // pause the recording
        mCallManager.pauseCallRecording(ids, false);
        fireEventBackToUI(2, new Object[] { false });
    }

    /**
     * Returns the call ids a record or pause action applies to, or null when none does. In a
     * conference it reads the first two entries of mCalls and returns their ids in ascending order
     * (ids 7 and 3 give {3, 7}), unless both are held locally or remotely. Otherwise it needs the
     * in-call state and an active call that is held neither locally nor remotely.
     */
    private int[] _getCallIdsForCallRecordingAction() {
        if (isConferenceCall()) {
            CallData call1 = mCalls.get(0);
            CallData call2 = mCalls.get(1);

            boolean isOnHold1 = call1.getOnHold() || call1.getRemoteHold();
            boolean isOnHold2 = call2.getOnHold() || call2.getRemoteHold();

            if (!isOnHold1 || !isOnHold2) {
                int[] ids = new int[2];
                ids[0] = call1.getCallId() < call2.getCallId() ? call1.getCallId() : call2.getCallId();
                ids[1] = call1.getCallId() < call2.getCallId() ? call2.getCallId() : call1.getCallId();
                return ids;
            }
        } else {
            CallData activeCall = getActiveCall();
            if ((getPhoneState() == EPhoneState.eInCall) && (activeCall != null)
                    && !activeCall.getOnHold() && !activeCall.getRemoteHold()) {
                return new int[] { activeCall.getCallId() };
            }
        }

        return null;
    }

    @Override
    public int getCurrentMicrophoneLevelDb() {
        return mCallManager.getCurrentMicrophoneLevelDb();
    }

    @Override
    public int getCurrentSpeakerLevelDb() {
        return mCallManager.getCurrentSpeakerLevelDb();
    }

    @Override
    public int getMaxMicrophoneLevelDb() {
        return mCallManager.getMaxMicrophoneLevelDb();
    }

    @Override
    public int getMaxSpeakerLevelDb() {
        return mCallManager.getMaxSpeakerLevelDb();
    }

    @Override
    public String getVoiceMailNumber(String aAccountNickname) {
        Account vmAccount = null;
        List<Account> accounts = mAccounts.getAccounts();

        for (int i = 0; i < accounts.size(); i++) {
            // Matches the nickname ignoring case and takes the first hit. Returns null when no
            // account matches or the account has no voicemail number.
            if (aAccountNickname.equalsIgnoreCase(accounts.get(i).getStr(EAccSetting.Nickname))) {
                vmAccount = accounts.get(i);
                break;
            }
        }

        String vmAccountNum = null;
        if (vmAccount != null) {
            vmAccountNum = vmAccount.getStr(EAccSetting.VMNumber);
        }

        return vmAccountNum;
    }

    public boolean isNativeCallInProgress() {
        return mNativeCallInProgress;
    }

    public void swap() {

        Log.d(LOG_TAG, "swap()");

        // Swap needs exactly two calls, and a second request is refused until the resume callback
        // clears mSwapCall.
        if (mCalls.size() != 2) {
            Log.e(LOG_TAG, "Unable to swap, size " + mCalls.size());
            return;
        }

        if (mSwapCall) {
            Log.e(LOG_TAG, "Previous Swap operation not yet completed");
            return;
        }

        try {
            boolean isIncoming = false;
            boolean isOutgoing = false;
            CallData callToBeSwapped = null;
            CallData activeCall = null;

            synchronized (mCalls) {
                // The held call is the one to resume. A ringing incoming or dialing outgoing call
                // counts as active only if no active call was picked earlier in the loop.
                for (CallData call : mCalls) {
                    if (call.getCallState() == ECallStates.STATE_ON_HOLD) {
                        callToBeSwapped = call;
                    } else if (call.getCallState() == ECallStates.STATE_CONFIRMED) {
                        activeCall = call;
                    } else if (((call.getCallState() == ECallStates.STATE_INCOMING) || (call
                            .getCallState() == ECallStates.STATE_EARLY))
                            && (call.getDirection() == 1) && (activeCall == null)) {
                        isIncoming = true;
                        activeCall = call;
                    } else if (((call.getCallState() == ECallStates.STATE_CALLING) || (call
                            .getCallState() == ECallStates.STATE_EARLY))
                            && (call.getDirection() == 0) && (activeCall == null)) {
                        isOutgoing = true;
                        activeCall = call;
                    }
                }
            }

            if ((activeCall == null) || (callToBeSwapped == null)) {
                Log.e(LOG_TAG, "Need two calls to be in confirmed state to swap");
                return;
            }

            // figureout the callstate and log it
            if (isIncoming) {
                Log.d(LOG_TAG, "Current active call is in incoming state, callid = " + activeCall.getCallId());
            } else if (isOutgoing) {
                Log.d(LOG_TAG, "Current active call is in outgoing state, callid = " + activeCall.getCallId());
            } else {
                Log.d(LOG_TAG, "Holding the active call, callid = " + activeCall.getCallId());
            }

            final CallData callToBeSwappedCopy = callToBeSwapped;
            // Despite its name, this holds the id of the held call, which becomes the requested
            // call once the swap completes.
            final int currentActiveCallId = callToBeSwapped.getCallId();
            final boolean incomingCall = isIncoming;
            final boolean outgoingCall = isOutgoing;

            CallFeatureListener eventListener = new CallFeatureListener() {

                @Override
                public void featureCompleted(CallFeatureEvent event) {

                    // A null event means the hold step was skipped, so it is treated as success.
                    // Status 400 aborts the swap and leaves the held call on hold.
                    if (event != null && event.getStatusCode() == 400) {
                        // abort swap
                        mSwapCall = false;
                        Log.e(LOG_TAG, "Cannot swap calls");
                    } else {
                        if (!outgoingCall && !incomingCall) {
                            Log.i(LOG_TAG, "Active call held, resuming held call");
                        }
                        CallFeatureListener eventListener = new CallFeatureListener() {

                            @Override
                            public void featureCompleted(
                                    com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent event) {
                                mSwapCall = false;
                                Log.d(LOG_TAG, "Swap completed");
                                if (getRequestedCallId() != currentActiveCallId)
                                    setRequestedCallId(currentActiveCallId);
                            }
                        };
                        // resume the held call
                        mCallManager.resume(callToBeSwappedCopy.getCallId(), eventListener);
                    }
                }

            };

            // Only a plain confirmed call that is not yet on hold is marked as forced on hold by
            // the swapped-in call. Incoming and outgoing calls are never marked this way.
            boolean simpleHold = !isIncoming && !isOutgoing && !activeCall.getOnHold();

            // we are holding an active call, resume the new one afterwards
            if (isIncoming) {
                // A ringing incoming call is not held. The held call is resumed at once through
                // the same listener.
                Log.d(LOG_TAG, "Skipping call hold on the incoming call");
                mSwapCall = true;
                eventListener.featureCompleted(null);
            } else if (isOutgoing) {
                // if the call is in outgoing state, cancel it and then resume the held call
                activeCall.setCallCancelled(true);
                updateCallDataAsync(activeCall.getRemoteUser(), activeCall);
                Log.d(LOG_TAG, "Cancelling the outgoing call");
                mCallManager.hangupCall(activeCall.getCallId());
                mSwapCall = true;
                eventListener.featureCompleted(null);
            } else {
                // mSwapCall is set only if the hold request was accepted. If it is refused,
                // nothing changes and a new swap may be tried.
                if (mCallManager.hold(activeCall.getCallId(), eventListener)) {
                    activeCall.setForcedHoldByVOIPCall(simpleHold);
                    activeCall.setForcedHoldByVOIPCallId(simpleHold ? callToBeSwapped.getCallId() : -1);
                    mSwapCall = true;
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "CallData error " + e);
        }
    }

    public boolean isSwapInProgress() {
        return mSwapCall;
    }

    public void incomingVoipCallAccepted(int aCallId) {

        Log.d(LOG_TAG, "incomingVoipCallAccepted()");

        // The chosen audio output is applied and the ringtone stopped before answering.
        mSoundManager.setAudioOutput(mPhoneAudioOutput);
        stopRingtone();

        CallData call = null;
        synchronized (mCalls) {
            for (CallData tmpCall : mCalls) {
                if (tmpCall.getCallId() == aCallId) {
                    call = tmpCall;
                    break;
                }
            }
        }

        boolean isVideoCall = false;
        boolean offerVideoCall = false;
        boolean disableAudioInput = false;
        // Video is refreshed on every answer. It needs the app feature, the global setting and the
        // account's own video setting. If the call or its account is not found, the call is
        // answered audio-only.
        mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo)
                && mSettings.getBool(ESetting.VideoEnabled);
        if (call != null) {
            Account account = mAccounts.getAccount(call.getAccountNickname());

            if (mVideoEnabled && account != null) {
                isVideoCall = account.getBool(EAccSetting.VideoEnabled);
                offerVideoCall = account
                        .getBool(EAccSetting.AlwaysOfferVideo);
            }
            // Intercom calls are answered with audio input disabled.
            if (call.getCallType() == CallData.ECallType.INTERCOM_1TO1
                    || call.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                Log.d(LOG_TAG, "Mute it");
                disableAudioInput = true;
            }

        }

        mCallManager.answerCall(aCallId, isVideoCall, offerVideoCall, disableAudioInput);
        mSoundManager.requestAudioFocus();
        fireOnPowerManagerActivate();
    }

    public void incomingVoipCallAccepted(final int aCallId, final int aOldCallId) {

        Log.d(LOG_TAG, "incomingVoipCallAccepted() with hold");

        // Answering happens only after the old call's hold completes, and it happens whatever
        // status the hold reports.
        CallFeatureListener eventListener = new CallFeatureListener() {

            @Override
            public void featureCompleted(CallFeatureEvent event) {
                mSoundManager.setAudioOutput(mPhoneAudioOutput);
                stopRingtone();

                CallData call = null;
                synchronized (mCalls) {
                    for (CallData tmpCall : mCalls) {
                        if (tmpCall.getCallId() == aCallId) {
                            call = tmpCall;
                            break;
                        }
                    }
                }

                boolean isVideoCall = false;
                boolean offerVideoCall = false;
                boolean disableAudioInput = false;
                mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo)
                        && mSettings.getBool(ESetting.VideoEnabled);
                if (call != null) {
                    Account account = mAccounts.getAccount(call.getAccountNickname());

                    if (mVideoEnabled && account != null) {
                        isVideoCall = account.getBool(EAccSetting.VideoEnabled);
                        offerVideoCall = account
                                .getBool(EAccSetting.AlwaysOfferVideo);
                    }
                    if (call.getCallType() == CallData.ECallType.INTERCOM_1TO1
                            || call.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                        Log.d(LOG_TAG, "Mute it");
                        disableAudioInput = true;
                    }

                }

                mCallManager.answerCall(aCallId, isVideoCall, offerVideoCall, disableAudioInput);
                mSoundManager.requestAudioFocus();
                fireOnPowerManagerActivate();
            }
        };

        // -1 means there is no call to hold, so the call is answered straight away.
        if (aOldCallId == -1) {
            eventListener.featureCompleted(null);
            return;
        }

        // If the hold request is refused, the new call is not answered and the error is only
        // stored in mBriaError.
        if (!mCallManager.hold(aOldCallId, eventListener)) {
            Log.e(LOG_TAG, "Unable to hold call " + aOldCallId);
            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                    Utils.getResourceString("tErrorOnCall"));
        }
    }

    public void incomingVoipCallDeclined(int aCallId) {
        Log.d(LOG_TAG, "incomingVoipCallDeclined()");
        stopRingtone();
        mCallManager.hangupCallBusy(aCallId);
    }

    public boolean isWiredHeadsetOn() {
        boolean bStat = mSoundManager.isWiredHeadsetOn();
        // When the sound manager disagrees with the flag set through setWiredHeadsetConnected, the
        // flag wins.
        if (bStat != mWiredHeadset) {
            Log.d(LOG_TAG, "isWiredHeadsetOn() is different than mWiredHeadset");
            bStat = mWiredHeadset;
        }

        return bStat;
    }

    public void setWiredHeadsetConnected(boolean aStatus) {

        mWiredHeadset = aStatus;
        Log.e(LOG_TAG, "mWiredHeadset2: " + mWiredHeadset);
        fireOnWiredHeadsetStateChanged(mWiredHeadset);
    }

    public boolean getWiredHeadsetIsPlugged() {
        return mWiredHeadset;
    }

    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mPhoneAudioOutput;
    }

    public void setPhoneAudioOutput(EPhoneAudioOutput aPhoneAudioOutput) {
        final CallData data = getActiveCall();
        if (data != null) {
            data.setSpeakerphoneMode(aPhoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone);
        }
        // Sets the speakerphone flag on the active call, stores the output and applies it to the
        // sound manager. setPhoneAudioOutputVariable only stores it.
        mPhoneAudioOutput = aPhoneAudioOutput;
        mSoundManager.setAudioOutput(mPhoneAudioOutput);
    }

    public void setPhoneAudioOutputVariable(EPhoneAudioOutput aPhoneAudioOutput) {
        mPhoneAudioOutput = aPhoneAudioOutput;
    }

    private void setDefaultAudioOutput() {
        // Priority is Bluetooth, then wired headset, then speakerphone on tablets, then earpiece.
        if (isBluetoothConnected())
            setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
        else if (isWiredHeadsetOn())
            setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
        else if (Utils.isTabletApp())
            setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
        else
            setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
    }

    public void setBluetoothConnected(boolean aBluetoothConnected) {
        mBluetoothConnected = aBluetoothConnected;
        fireOnBluetoohStateChanged(mBluetoothConnected);
    }

    public boolean isBluetoothConnected() {
        return mBluetoothConnected;
    }

    /**
     * Redials the number stored by the two-argument overload, for example after the call
     * permission was granted. It does nothing once that number has been cleared.
     */
    public void dialNative() {
        if (!TextUtils.isEmpty(mCleanNumberToBeCalledWithNativeDialer)) {
            dialNative(mCleanNumberToBeCalledWithNativeDialer, mTemporaryPushToCell);
        }
    }

    public void dialNative(String aCleanNumber, boolean aPushToCall) {

        // The number and push-to-cell flag are stored first, so they survive the early return when
        // the permission is missing.
        mCleanNumberToBeCalledWithNativeDialer = aCleanNumber;
        mTemporaryPushToCell = aPushToCall;

        if (Utils.hasTelephony()) {
            // The call permission is checked only on devices with telephony. Without it, request
            // code 106 is raised and nothing is dialed.
            if (!PermissionHandler.checkPermission(Utils.getContext(), "android.permission.CALL_PHONE")) {
                PermissionHandler.notify("android.permission.CALL_PHONE", 106,
                        Utils.getResourceString("tCallPhonePermMissingExpl"), true);
                return;
            }
        }

        try {
            PackageManager pckMgr = mContext.getPackageManager();
            String componentName = Utils.isTabletApp() ? "com.cpc.tablet.ui.MainActAlias" : "com.lanvino.voip.ui.MainActAlias";
            ComponentName cName = new ComponentName(Utils.getPackageName(), componentName);
            // DONT_KILL_APP keeps the app process alive while the main activity alias is disabled.
            pckMgr.setComponentEnabledSetting(cName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            startTimerForPriDialer();

        } catch (Exception e) {
            // A package-manager failure is only logged, and dialing continues.
            Log.d(LOG_TAG, "pm failed (3) - " + e);
        }
        mWaitingNative = mTemporaryPushToCell;
        mTapiCallSession.DialCall(mCleanNumberToBeCalledWithNativeDialer);

        displayMessage("");
        // Clearing the stored number makes a later no-argument dialNative() a no-op until a new
        // number is stored.
        mCleanNumberToBeCalledWithNativeDialer = "";
    }

    public boolean isPushedToCell() {
        return mPushToCell;
    }
}
