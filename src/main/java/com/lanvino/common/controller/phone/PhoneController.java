package com.lanvino.common.controller.phone;
import android.content.Context;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.SparseBooleanArray;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements INetworkCtrlObserver,
    IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver,
    ICallManagerObserver, ITAPISessionObserver {
    private final String LOG_TAG;

    public static IController       zController;
    private CallManager             mCallManager;
    private SoundManager            mSoundManager;
    private Context                 mContext;
    private ITAPICallSession        mTapiCallSession;
    private boolean                 mNativeCallInProgress;
    private boolean                 mNativeCallRinging;
    private ITAPICallSession.ECallStatus prevCallStatus = ITAPICallSession.ECallStatus.EStatusIdle;
    private boolean                 mSwapCall;
    private boolean                 audioFixFeature;
    private boolean                 mBluetoothConnected;
    
    private IPhoneAudioAutoFixAdapter noAudioController;
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls = new ArrayList<IPhoneAudioAutoFixAdapter>();
    private boolean                 mInternalMicState;
    private boolean                 mShowUriDomain;
    private boolean                 mFeaturePhoneNumberFormatting;
    // Are we ready for calling?
    private boolean                 mReady = false;
    private boolean                 mTemporaryPushToCell;
    private BriaError               mBriaError;
    static private String           mCleanNumberToBeCalledWithNativeDialer;
  
    private IController             mController;
    private IContactsCtrlEvents     mContactsCtrl;
    private IAccountsCtrlActions    mAccounts;
    private ISettingsCtrlActions    mSettings;
    private ActiveCallStats         mCurrentCallStats;
    private PhoneNumberUtils        mPhoneNumberUtilsInstance;
    private int                     MAX_CALLS;
    private final int               SECOND = 1000;
    private final int               MAX_PLAY_DTMF_VOLUME = 50;
    private Ringtone                mRingtone = null;
    private Vibrator                mVibrator = null;
    private Thread                  mVibratorThread = null;
    private Thread                  mRingerThread = null;
    private ToneGenerator           mToneGeneratorCallWaiting = null;
    private ToneGenerator           mToneGeneratorDtmf = null;
    private int                     mBluetoothRingyoneHandle = 0;
    private int                     mToneCallWaitingHandle = 0;
    private Thread                  mStartTimerForDtmfThread = null;
    private Thread                  mStartTimerForPriDialerThread;
    /**
     * Wrapped in a synchronized list; single calls are locked, but any iteration must also
     * synchronize on mCalls.
     */
    private List<CallData>          mCalls = Collections.synchronizedList(new ArrayList<CallData>());
    private String                  mPreviousDialledNum = "";
    private EPhoneState             mPhoneState;
    private DialData                mDialData;
    private Handler                 mNativeForceHoldHandler = new Handler();
    private String                  mLastGoodDialledUri = "";
    private String                  mNumberForCallLog = "";
    private String                  mPrevNumberForCallLog = "";
    private String                  lNormalizedNumber = "";
    private String                  lOutUri = "";
    private boolean                 mLowNetworkQualityFired;
    private int                     mLastCallsNumberWithQualityProven = 0;
    private boolean                 mWiredHeadset = false;
    private boolean                 mRestoreDevice;
    private boolean                 mPushToCell = false;
    private boolean                 mWaitingNative = false;
    private boolean                 mWaitingNativeIncoming = false;
    private Thread                  waitNativeThread = null;
    CallData                        mCDLastCall;
    private List<String>            mEmergencyNumberList = null;   
    private EPhoneAudioOutput       mPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
    private Presence                preCallsPresence = null;
    private int                     mGenbandSpecificCall = -1;
    private Timer                   mGenbandSpecificCallTimer = null;
    private String                  mSavedDialerNumber = null;
    private boolean                 mIsAboutToTransfer = false;
    private boolean                 mIsAboutToAddCall = false;
    private ArrayList<DialingPauseBean> dialingPauseBeans = null;
    private String                  pausesString = "";
    private boolean                 mConferenceSpeakerphoneState = false;
    private int                     mRequestedCallId;
    private int                     mCallQuality = 0;
    private EConnType               mLastGoodConnType = EConnType.Initial;
    private boolean                 mVideoEnabled;
    PowerManager.WakeLock           incomingCallWakeLock = null;
    private boolean                 mIsVibrating = false;
    private SparseBooleanArray      mAutoRefreshCallStatisticsMap = new SparseBooleanArray();

    private static int mCurVol = -1;

    public PhoneController() {
        // Evaluates to "PhoneController".
        this.LOG_TAG = PhoneController.class.getSimpleName();
     }
    
    public void onStartCtrl(IController controller, Context ctx) {
        Log.d(LOG_TAG, "PhoneController::Constructor");
        // Contexts
        mContext = ctx;
        mController = controller;
        // Public static handle to the controller, overwritten on every onStartCtrl call.
        zController = controller;
        
        // Settings are fetched first because the emergency list, call limit and feature flags
        // below all come from them.
        mSettings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).attachObserver(this, new ESettingGroup[]{ESettingGroup.OtherSettings});
        
        mEmergencyNumberList = mSettings.getList(ESetting.EmergencyNumbers, String.class);
        
        mAccounts = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
        mContactsCtrl = (IContactsCtrlEvents) mController.getContactsCtrl().getEvents();
        
        mPhoneState = EPhoneState.eIdle;
        // Read from settings and handed to the call manager below; the same value caps calls on
        // both sides.
        MAX_CALLS = mSettings.getInt(ESetting.MaxCallsAllowed);
        Log.d(LOG_TAG, "Max allowed calls = " + MAX_CALLS);
        
        // Call manager
        mCallManager = SipStackManager.getInstance().getCallManager();
        mCallManager.attachObserver((ICallStateObserver) this);
        mCallManager.attachObserver((ICallManagerObserver)this);
        mCallManager.attachLogObserver(this);
        // Must follow the getCallManager() assignment above; the limit comes from MaxCallsAllowed.
        mCallManager.setMaxCalls(MAX_CALLS);
        mTapiCallSession = new TAPICallSession(mContext, mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted));
        mTapiCallSession.getObservable().attachObserver(this);
        mController.getNetworkCtrl().getObservable().attachObserver(this);
        mPhoneNumberUtilsInstance = PhoneNumberUtils.getInstance();

        mSoundManager = SipStackManager.getInstance().getSoundManager();

        // Any TAPI status other than idle counts as a native call in progress, so a ringing native
        // call sets both this flag and the next one.
        mNativeCallInProgress = mTapiCallSession.GetCallStatus() != ITAPICallSession.ECallStatus.EStatusIdle ? true : false;
        mNativeCallRinging    = mTapiCallSession.GetCallStatus() == ITAPICallSession.ECallStatus.EStatusRinging ? true : false;
        // Seeded from the current status so the first later status change is compared against the
        // real starting state rather than the idle default.
        prevCallStatus = mTapiCallSession.GetCallStatus();

        audioFixFeature = mSettings.getBool(ESetting.AudioFixFeature);
        noAudioController = null;

        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
        mFeaturePhoneNumberFormatting = mSettings.getBool(ESetting.FeaturePhoneNumberFormatting);
        
        mController.getVideoCtrl().getObservable().attachObserver(this);
        String model = Utils.getDeviceModel();
        // The wake lock exists only on devices reporting this exact model string; it is created
        // here but not acquired.
        if (model.equals("MC40N0")) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (incomingCallWakeLock == null ) {
                // ACQUIRE_CAUSES_WAKEUP makes the screen turn on when the lock is later acquired,
                // not just keep it on.
                incomingCallWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
            }
        }
    }

    public void onReadyCtrl() {
        //check if video is enabled
        mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo);
        
        // Set last, after the video feature flag is read, so readiness implies mVideoEnabled is
        // current.
        mReady = true;
    }

    public void onDestroyCtrl() {

        Log.d(LOG_TAG, "shutdown()");
        
        // Cleared first so the controller reports not ready for the rest of the teardown.
        mReady = false;
        
        // Log the calls that are still open
        if (mCalls.size() > 0) {
            // The disconnect timestamp is set on the CallData before the log is generated from
            // that same object.
            mCalls.get(0).setCallDisconnectTimestamp((new Date()).getTime());
            CommLog commLog = generateCallLog(mCalls.get(0));
            ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(commLog);
            if (mCalls.size() > 1) {
                mCalls.get(1).setCallDisconnectTimestamp((new Date()).getTime());
                CommLog commLog2 = generateCallLog(mCalls.get(1));
                ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(commLog2);
            }
        }
        if (mCurrentCallStats != null) {
            mCurrentCallStats.finish();
            mCurrentCallStats = null;
        }
        // Passing null clears every pending callback and message on this handler, so nothing
        // queued on it runs after the fields below are cleared.
        mNativeForceHoldHandler.removeCallbacksAndMessages(null);
        
        // The TAPI session is unsubscribed and detached before the field is nulled, so it cannot
        // call back into this controller afterwards.
        mTapiCallSession.unsubscribe();
        mTapiCallSession.getObservable().detachObserver(this);
        mTapiCallSession = null;
        mController.getVideoCtrl().getObservable().detachObserver(this);
        // Observers are detached before destroy() and before the field is nulled, so no
        // call-manager callback arrives while mCallManager is null.
        mCallManager.detachObserver((ICallManagerObserver)this);
        mCallManager.detachObserver((ICallStateObserver) this);
        mCallManager.detachLogObserver(this);
        
        mCallManager.destroy();
        mCallManager = null;
        
        ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(this);
        String model = Utils.getDeviceModel();
        if (model.equals("MC40N0")) {
            if( null != incomingCallWakeLock ) {
                if (incomingCallWakeLock.isHeld() ) {
                    incomingCallWakeLock.release();
                    incomingCallWakeLock = null;
                }
            }
        }
    }


    /**
     * Returns events interface
     * @return IPhoneCtrlEvents Events interface
     */
    public IPhoneCtrlEvents getEvents() {
        // The controller implements IPhoneCtrlEvents itself, so callers receive this same
        // instance.
        return this;
    }

    /*
     *get all calls list, except current callId. 
     *check for calls in state calling, connecting, incoming, early
     */
    private boolean isAnyOtherCallInProgress(int currentCallId){
        /*
         * An incoming 1-to-1 intercom call ignores the other calls in progress.
         */
        CallData callData = mCallManager.getCall(currentCallId);
        // An unknown id gives null here and falls through to the normal scan; the intercom early
        // exit needs both the INTERCOM_1TO1 type and direction 1.
        if (callData != null
                && callData.getCallType() == CallData.ECallType.INTERCOM_1TO1
                && callData.getDirection() == 1) {
            return false;
        }
        // Iterating a Collections.synchronizedList must hold the list's own lock, or another
        // thread's add or remove can throw ConcurrentModificationException mid-scan.
        synchronized (mCalls) {
            try {
                for (CallData call : mCalls) {
                    ICallStateObserver.ECallStates callState = call.getCallState();
                    // Only calling, connecting, incoming and early states count; connected or
                    // other states of the other calls do not block.
                    if (currentCallId != call.getCallId()
                        && (callState == ICallStateObserver.ECallStates.STATE_CALLING
                            || callState == ICallStateObserver.ECallStates.STATE_CONNECTING
                            || callState == ICallStateObserver.ECallStates.STATE_INCOMING
                            || callState == ICallStateObserver.ECallStates.STATE_EARLY)) {
                        Log.d(LOG_TAG, "CallId " + call.getCallId() + " in progess state");
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "CallData error " + e);
            }
        }
        return false;
    }

}
