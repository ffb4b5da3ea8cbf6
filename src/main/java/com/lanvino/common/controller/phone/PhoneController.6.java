package com.lanvino.common.controller.phone;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements 
INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver,
IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver, ITAPISessionObserver {

    private final String LOG_TAG = PhoneController.class.getSimpleName();

    private EPhoneState         mPhoneState;

    private List<CallData>      mCalls;
    private boolean             mRestoreDevice;

    private Context             mContext;
    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    private IController mController;
    private CallManager mCallManager;
    private SoundManager mSoundManager;
    private EPhoneAudioOutput   mPhoneAudioOutput;
    private BriaError mBriaError;
    private boolean mReady;
    private boolean mNativeCallInProgress;
    private boolean mWaitingNativeIncoming;
    private Thread waitNativeThread;
    private ActiveCallStats mCurrentCallStats;
    private Presence preCallsPresence;
    PowerManager.WakeLock incomingCallWakeLock;

    private int MAX_CALLS;

    /**
     * {@inheritDoc}
     */
    @Override
    public void idle(int callId) {
        Log.d(LOG_TAG, "Idle(" + callId + ")");

        cancelGenbandSpecificCall();

        boolean required = false;
        boolean modeIncomingUnanswered = false;

        // handle call quality before call stats are pulled from SDK
        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID())
        {
            // The call-quality action runs only in debug mode or with the eAndroidMarket base
            // license.
            if (ClientConfig.get().isDebugMode() || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
            {
                processCallQualityAction();
            }
        }

        if (callId >= 0) {
            synchronized (mCalls) {
                for (CallData callData : mCalls) {
                    if (callId == callData.getCallId()) {

                        // The VQ report needs mCurrentCallStats, so it must run before the active
                        // call's stats are cleared further down.
                        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
                            sendVqMonReport(callData);
                        }

                        // Duplicate call entries are not logged, so one call produces a single
                        // call-log entry.
                        if (!callData.getDuplicate()) {
                            writeCallLog(callData);
                        }

                        if (mCurrentCallStats != null) {
                            // Only for the active call
                            if (mCurrentCallStats.getID() == callData.getCallId()) {
                                processNoAudio(callData);
                            }
                        }

                        if (mSettings.getBool(ESetting.FeatureManagePresenceByApp)
                            && mSettings.getBool(ESetting.ImPresence)) {

                            //Action on last call.
                            if (mCalls.size() == 1) {
                                if ( !mSettings.getBool(ESetting.FeaturePassivePresence)
                                    && mSettings.checkAppFeature(ESetting.FeatureImps)) {
                                    Presence lPresence =
                                            ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();

                                    if (lPresence != null && lPresence.getStatus() == Presence.EPresenceStatus.eOnThePhone &&
                                            TextUtils.isEmpty(lPresence.getRealPresenceNote())) {

                                        Presence lPreviousStatus = callData.getPreCallPresence();
                                        if (lPreviousStatus != null && lPreviousStatus.getStatus() != Presence.EPresenceStatus.eOnThePhone && mCalls.size() > 1) {
                                            ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(lPreviousStatus, false);

                                        } else if (mCalls.size() == 1 && preCallsPresence != null) {
                                            ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(preCallsPresence, false);
                                            preCallsPresence = null;
                                        }
                                    }
                                }
                            }
                        }
                        // direction 1 is an incoming call
                        if ( (callData.getDirection() == 1) && callData.getCallAnswerTimestamp()<1) {
                            // An incoming call with an answer timestamp below 1 was never
                            // answered.
                            modeIncomingUnanswered=true;
                        }

                        collectAnalyticsData(callData);

                        String callStatsString = mCallManager.getCallStatistics(callId);
                        if(callStatsString!=null && !TextUtils.isEmpty(callStatsString.trim())){
                            Log.i(LOG_TAG, "Call statistic for callId = " + callId +":\n" + callStatsString);
                        }
                        else{
                            Log.i(LOG_TAG, "Call statistic for callId is null/empty");
                        }

                        // The call is only marked here. Removal happens after the loop, outside
                        // the lock, so mCalls is not changed while it is being iterated.
                        required = true;
                    }
                }
            }
        }

        if(required){
            removeCall(callId, null);
            Log.d(LOG_TAG, "Removed call, mCalls size =" + mCalls.size());
        }

        // Cleared only after reporting and removal, which both compare against this ID.
        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
            Log.d(LOG_TAG, "Active call disconnected");
            mCurrentCallStats = null;
        }

        // With calls left, the state comes from any still-ringing call: incoming (direction 1)
        // gives eIncomingVoipCall, outgoing gives eRinging, and the last matching call wins. If
        // none is ringing, the state is eInCall.
        if (mCalls.size() > 0) {

            boolean inCall = false;
            synchronized (mCalls) {
                for (CallData call : mCalls) {
                    if (call.getCallState() == ECallStates.STATE_INCOMING ||
                        ECallStates.STATE_EARLY == call.getCallState() ||
                        ECallStates.STATE_CALLING == call.getCallState()) {
                        if (call.getDirection() == 1) {
                            Log.d(LOG_TAG, "There was an incoming call before this call was hung up");
                            resetPhoneState(EPhoneState.eIncomingVoipCall);
                            inCall = true;
                        } else {
                            Log.d(LOG_TAG, "There was an outgoing call before this call was hung up");
                            resetPhoneState(EPhoneState.eRinging);
                            inCall = true;
                        }
                    }

                    //Resume calls on hold if an active call was hung up
                    if(call.getOnHold() && !isNativeCallInProgress()){
                        Log.d(LOG_TAG, "Resume call because active call was hung up");
                        // Only a call that was forced on hold by the call that just ended is
                        // resumed, and only if no active call remains or it is itself the active
                        // call. The flags are cleared first so the same call is not resumed again
                        // later.
                        if (    call.getForcedHoldByVOIPCall() &&
                                call.getForcedHoldByVOIPCallId() == callId &&
                                (mCurrentCallStats == null ||
                                 mCurrentCallStats.getID() == call.getCallId()) ) {
                            Log.d(LOG_TAG, "Resume call upon active call hang up because it was held by active call");
                            call.setForcedHoldByVOIPCall(false);
                            call.setForcedHoldByVOIPCallId(-1);
                            resume(call.getCallId());
                            continue;
                        }
                    }
                }
            }
            if (!inCall) {
                resetPhoneState(EPhoneState.eInCall);
            }
        }
        else {
            // When mRestoreDevice is set, the current audio output is kept after the last call
            // ends.
            if (!mRestoreDevice) {
                setDefaultAudioOutput();
            }
            resetPhoneState(EPhoneState.eIdle);

            ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).updateBatterySaverStatus();

            setMicrophoneMute(false);

            fireOnPowerManagerDeactivate();

            // The incoming-call wakelock is released only on this device model. The isHeld check
            // matters because releasing an unheld wakelock throws.
            if(Utils.getDeviceModel().equals("MC40N0")){
                if(incomingCallWakeLock != null){
                    if(incomingCallWakeLock.isHeld()){
                        Log.d(LOG_TAG, "Releasing incoming wakelock");
                        incomingCallWakeLock.release();
                    }
                    else{
                      Log.d(LOG_TAG, "Incoming wakelock already released");
                    }
                }
                else{
                    Log.d(LOG_TAG, "Incoming wakelock N/A");
                }
            }
        }
    }

    CallData mCDLastCall;

    /**
     * Remembers the first disconnected call of the call list as the last call.
     */
    private void copyLastCallData() {
        ArrayList<CallData> lAllCalls = getCallListCopy();

        mCDLastCall = null;
        if (lAllCalls.size() == 0) {
            Log.e(LOG_TAG, "Call list is empty");
            return;
        }
        // The first disconnected call in list order becomes the last call; if there is none,
        // mCDLastCall stays null.
        for (int i = 0; i < lAllCalls.size(); i++) {
            if (lAllCalls.get(i).getCallState() == ECallStates.STATE_DISCONNECTED) {
                mCDLastCall = lAllCalls.get(i);
                return;
            }
        }

        Log.e(LOG_TAG, "Unable to find call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CallData getLastCall(){
        return mCDLastCall;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<CallData> getCallListCopy() {
        // This is a snapshot of the list; the CallData objects themselves are shared with mCalls.
        ArrayList<CallData> lCalls = new ArrayList<CallData>();
        lCalls.addAll(mCalls);
        return lCalls;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCallCount() {
        return mCalls.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<CallData> getCallsForAccount(String name) {
        ArrayList<CallData> callDataList = new ArrayList<CallData>();
        for(CallData callData : mCalls){
            String nickname = callData.getAccountNickname();
            // Calls with no account nickname never match, even when name is empty.
            if(!TextUtils.isEmpty(nickname) && nickname.equals(name)){
                callDataList.add(callData);
            }
        }
        return callDataList;
    }

    @Override
    public CallData getCall(int callId) {
        for(CallData callData : mCalls){
            if( callData.getCallId() == callId ){
                return callData;
            }
        }
        // Returns null when no call has this ID.
        Log.w(LOG_TAG,"getCall - Could not find call for callId: "+callId);
        return null;
    }


    public void cleanupQuietly(int id) {
        Log.d(LOG_TAG, "cleanupQuietly " + id);

        synchronized (mCalls) {
            List<CallData> callsCopy = shallowCloneList(mCalls);
            try {
                for (CallData currentCall : mCalls) {
                    if (id == currentCall.getCallId()) {
                        writeCallLog(currentCall);
                        removeCall(id, callsCopy);
                        Log.d(LOG_TAG, "Removed call quietly, mCalls size =" + mCalls.size());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
            // removeCall works against callsCopy, so a size difference means the list changed
            // during this pass, and mCalls is replaced by a fresh clone of the copy. Exceptions
            // inside the loop are logged and swallowed, so this check still runs.
            if(callsCopy.size() != mCalls.size()){
                //if the mCalls changed during this transaction replace with updated copy
                mCalls = shallowCloneList(callsCopy);
            }
        }
    }

    public void resetPhoneState(EPhoneState state){
        mPhoneState = state;

        // The listener reads mPhoneState when the runnable runs on the main thread, not the value
        // passed in, so several quick calls all report the latest state.
        Threading.executeOnMainThreadWithRemoveCallbacks(new Runnable() {
            @Override
            public void run() {
                fireOnPhoneStateChanged(mPhoneState);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void conference() {
        Log.d(LOG_TAG, "conference");

        // Any active recording is paused per call before the call media are joined.
        for (CallData c : mCalls) {
            int[] callId = {c.getCallId()};

            if (mCallManager.isCallRecordingActive(callId)) {
                mCallManager.pauseCallRecording(callId, false);
            }
        }

        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {
                Log.i(LOG_TAG, "Conference DONE");
            }
        };
        mCallManager.connectCallMedia(listener);

    }

    @Override
    public void serverConference(int callId1, int callId2){
        // This stops a second server conference from starting while one is still being set up.
        if(mCallManager.getConferenceSettingUp()){
            Log.d(LOG_TAG, "Conference currently being set up. Do not start again");
            return;
        }
        Log.d(LOG_TAG, "server conference(" + callId1 + ", " + callId2 + ")");

        int[] callIds = {callId1};

        if (mCallManager.isCallRecordingActive(callIds)) {
            mCallManager.pauseCallRecording(callIds, false);
        }

        callIds = new int[]{callId2};
        if (mCallManager.isCallRecordingActive(callIds)) {
            mCallManager.pauseCallRecording(callIds, false);
        }

        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {
                Log.i(LOG_TAG, "Conference DONE");
            }
        };
        // A refused server conference is reported to the user with a toast.
        if(!mCallManager.connectServerConference(callId1, callId2, listener)){
            Toast.makeText(mContext, Utils.getResourceString("tConferenceNotPossible"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hangup(int id) {
        Log.d(LOG_TAG, "hangup() " + id);

        // Stats are finished before the hangup request so the active call's figures are closed
        // first.
        if (mCurrentCallStats != null && mCurrentCallStats.getID() == id) {
            mCurrentCallStats.finish();
        }
        mCallManager.hangupCall(id);

        //If there were an active call and a call on hold on until now
        //When one of these ends, resume the other
        if(mSettings.getBool(ESetting.FeatureAutoRsmHldCallAfter2ndEnd) &&
                mCalls.size() == 2){
            if(mCalls.get(0).getOnHold()){
                resume(mCalls.get(0).getCallId());
            }
            else{
                resume(mCalls.get(1).getCallId());
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hangupAll() {
        Log.d(LOG_TAG, "hangupAll()");
        // Before the controller is ready nothing is hung up, but true is still returned.
        if (mReady) {
            mCallManager.hangupAllCalls();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public boolean resume(int id) {
        Log.d(LOG_TAG, "resume() " + id);

        // Resume is refused with no calls or while a native call is in progress.
        if (mCalls.isEmpty()) {
            Log.e(LOG_TAG, "resume() call array is empty id: " + id);
            return false;
        }

        if (mNativeCallInProgress) {
            Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
            return false;
        }

        final int callId = id;
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {
                // Only a 200 status counts as resumed; on success the saved audio output is
                // reapplied.
                if(featureEvent == null || featureEvent.getStatusCode() != 200)
                {
                    Log.d(LOG_TAG, "Unable to resume callId "+callId);
                }
                else {
                    Log.i(LOG_TAG, "Callid " + callId + " resumed");
                    mSoundManager.setAudioOutput(mPhoneAudioOutput);
                }
            }
        };

        return mCallManager.resume(id, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transfer(int callId, String target, String transferAccount, boolean nativeCallInProgress) {
        // Determine which account to use for the transfer
        Account lAcc = null;

        // An empty transferAccount means the primary account. Otherwise the last account whose
        // nickname matches is used, and a failed lookup falls back to the primary account.
        if(TextUtils.isEmpty(transferAccount)) {
            lAcc = mAccounts.getPrimaryAccount();
            if(lAcc == null) {
                Log.e(LOG_TAG, "Primary account not found!");
            }
        }
        else {
            for (Account acc : mAccounts.getAccounts()) {
                if (transferAccount.equals(acc.getStr(EAccSetting.Nickname))) {
                    lAcc = acc;
                }
            }
        }

        if (lAcc == null) {
            Log.w(LOG_TAG, "Unable to retrieve account info " + transferAccount);

            lAcc = mAccounts.getPrimaryAccount();
            if(lAcc == null) {
                Log.e(LOG_TAG, "Primary account not found!");
                // With no usable account, the error is stored in mBriaError and no transfer is
                // attempted.
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                        -100, Utils.getResourceString("tNoActiveAccount"));
                return;
            }
        }

        String transferUri = null;

        // A target containing "@" is used as a URI, and "sip:" is added when missing, e.g.
        // "alice@host" becomes "sip:alice@host".
        if (target.contains("@")) {
            Log.d(LOG_TAG, "Transferring to URI "+target);
            transferUri = target;
            if(!transferUri.startsWith("sip:")){
                transferUri = "sip:"+transferUri;
            }
        }
        else {

            if(TextUtils.isEmpty(target)){
                Log.e(LOG_TAG, "Transfer Error");
                return;
            }

            Character firstLetter = Character.valueOf(target.charAt(0));
            // A target that does not start with a letter keeps only digits, '*', '#' and '+'
            // before the dial plan is applied, e.g. "(555) 12-34" becomes "5551234".
            if(!Character.isLetter(firstLetter)){
                String prefixStripped = "";
                for(int i = 0; i<target.length(); i++){
                    Character ch=target.charAt(i);
                    if(   Character.isDigit(ch)
                       || ch.equals('*')
                       || ch.equals('#')
                       || ch.equals('+')){
                        prefixStripped += target.charAt(i);
                    }
                }
                target = applyDialPlan(prefixStripped, lAcc);
            }

            String lDomain = lAcc.getStr(EAccSetting.Domain);
            boolean telURI = lAcc.getBool(EAccSetting.TelUri);

            Log.d(LOG_TAG, "Using domain "+lDomain);
            // E.g. target "5551234" with domain "host" gives "sip:5551234@host", plus
            // ";user=phone" when TelUri is set.
            transferUri = "sip:" + target + "@" + lDomain;

            if(telURI){
                transferUri += ";user=phone";
            }
        }


        // Setup callback listener
        final int finalCallId = callId;
        final String finalTransferUri = transferUri;
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {

                CallFeatureListener listener = new CallFeatureListener() {
                    @Override
                    public void featureCompleted(CallFeatureEvent featureEvent) {
                        Log.i(LOG_TAG, "Callid " + finalCallId + ", blind transfer completed");
                        CallData call = getCall(finalCallId);
                        if(call != null){
                            call.setBlindTransferInited(false);
                        }

                        //transfer failed
                        if(featureEvent!=null && featureEvent.getStatusCode() != 200){
                            Log.i(LOG_TAG, "Blind transfer failed, resume the held call "+finalCallId);
                            resume(finalCallId);
                            if(call != null){
                                call.setTransferStatus(0);
                            }
                        }
                    }
                };

                if (!mCallManager.transferCall(finalCallId, finalTransferUri, listener)) {
                    Log.d(LOG_TAG, "Transfer Failed "+finalTransferUri);
                }
            }
        };

        CallData callData = getCall(callId);
        if(callData != null){
            callData.setBlindTransferInited(true);
        }

        // An active call is put on hold first, and the transfer starts from the hold callback. If
        // the call is unknown or already held, the transfer starts at once with a null event.
        if( callData != null && !callData.getOnHold()){
            mCallManager.hold(callId, listener);
        }
        else{
            //If the call is not known or already on hold, transfer right away
            listener.featureCompleted(null);
        }

        //wait 20 sec for incoming call during transfer
        if(nativeCallInProgress){
            mWaitingNativeIncoming = true;
            if(waitNativeThread != null)
                waitNativeThread.interrupt();
            waitNativeThread = null;
            waitNativeThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (Exception ie) {
                    }
                    mWaitingNativeIncoming = false;
                }
            };
            waitNativeThread.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transferReplace(int callId1, int callId2) {
        final int finalCallId1 = callId1;
        final int finalCallId2 = callId2;
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {
                Log.i(LOG_TAG, "Callid " + finalCallId1 + ", "+finalCallId2+", attended transfer completed");
            }
        };

        mCallManager.transferWithReplaces(callId1, callId2, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void splitConference() {
        Log.d(LOG_TAG, "splitConference");

        int[] callIds = new int[mCalls.size()];

        for (int i = 0; i < mCalls.size(); i++) {
            callIds[i] = mCalls.get(i).getCallId();
        }

        // The IDs of all calls are checked together; if any recording is active, recordings are
        // split and paused before the conference is split.
        if (mCallManager.isCallRecordingActive(callIds)) {
            mCallManager.splitAndPauseConferenceCallRecording(callIds);
        }

        // Setup callback listener
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent featureEvent) {
                Log.i(LOG_TAG, "Split completed");
            }
        };

        mCallManager.splitConference(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendDtmf(int intCallID,  String dtmf) {
        // RFC is used unless the call is found, has an account nickname, and that account has a
        // DTMF type set.
        EDtmfType type = EDtmfType.RFC;
        Account acc = null;

        // Retrieve the current DTMF method
        for (CallData call : mCalls) {
            if (call.getCallId() != intCallID) continue;

            String accNickname = call.getAccountNickname();

            if (!TextUtils.isEmpty(accNickname)) {
                acc = mAccounts.getAccount(accNickname);
            }
        }

        if (acc != null) {
            if(acc.getEnum(EAccSetting.DtmfType, EDtmfType.class) != null){
                type = acc.getEnum(EAccSetting.DtmfType, EDtmfType.class);
            }
            else{
                Log.e(LOG_TAG, "acc.getEnum is null");
            }
        }

        // Play the DTMF locally
        PlayDtmfLocally(Utils.ConvertDtmfToInt(dtmf), true);

        // Now send the DTMF
        Log.d(LOG_TAG, "sendDtmf() " + type.name());
        mCallManager.sendDtmf(intCallID, dtmf, type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EPhoneState getPhoneState() {
        return mPhoneState;
    }

    @Override
    public void playDtmf(int digit) {
        PlayDtmfLocally(digit, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConferenceCall() {
        // A conference needs between 2 and MAX_CALLS calls, the phone in eInCall, and every call
        // flagged as in conference.
        if (mCalls.size() > MAX_CALLS || mCalls.size() < 2) return false;

        if ( mPhoneState != EPhoneState.eInCall ) return false;

        for (CallData call : mCalls) {
            if (!call.getInConference()) return false;
        }

        return true;
    }
}
