/*
 * Connects the SIP call manager, the native telephony session and the UI for phone calls.
 * Call-state callbacks arrive in OnCallStateChange, which admits, rejects, disposes or rings
 * incoming calls and tracks phone state, audio, recording and presence; a disconnect leads to
 * idle, which writes call logs, removes the call and restores audio. Outgoing calls pass through
 * the private nine-argument call method: it checks permissions, emergency numbers, accounts and
 * limits, turns the destination into lOutUri through the dial plan, may hold the current call, and
 * then dials from a feature listener. The synchronized mCalls list is filled by onCallListChanged
 * and emptied by removeCall, and most methods read it; iterating it requires holding its lock.
 * Native status changes from the TAPI session hold or resume VoIP calls, and observers hear events
 * through the fire helpers; onStartCtrl must run before anything else because it assigns the
 * managers and settings the other methods use.
 */
package com.lanvino.common.controller.phone;
import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.widget.Toast;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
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
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.rendator.sdk.pb.Conversation;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Central phone-call controller that observes network, settings, video, call-state, log,
 * call-manager and TAPI events, keeps the call list and audio routing state, and drives the call
 * manager. It allows for operations on the phone level, such as accessing active calls and DTMF
 * sending, and fans phone events out to IPhoneCtrlObserver through notifyObserver.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements INetworkCtrlObserver,
    IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver,
    ICallManagerObserver, ITAPISessionObserver {
    /**
     * Log tag set once in the constructor from the class's simple name.
     */
    private final String LOG_TAG;

    /**
     * Static copy of the controller passed to onStartCtrl. Because it is static, the most recently
     * started instance overwrites it, and onDestroyCtrl does not clear it.
     */
    public static IController       zController;
    // Call Manager is primary tool for handling telephony
    private CallManager             mCallManager;
    /**
     * Sound manager taken from SipStackManager in onStartCtrl. It owns audio output routing, audio
     * focus, tone playback handles and microphone mute, and many paths use it without a null
     * check, so onStartCtrl must run first.
     */
    private SoundManager            mSoundManager;
    private Context                 mContext;
    /**
     * Native telephony session created in onStartCtrl and set to null in onDestroyCtrl. dialNative
     * dials through it, so native dialing needs a started controller.
     */
    private ITAPICallSession        mTapiCallSession;
    /**
     * True while a native cellular call counts as active. It is seeded from the session status at
     * start and recomputed in OnTAPICallStatusChanged: with FeatureHldCallOnlyWhenNativeCncted set
     * only off-hook counts, otherwise any non-idle status does. While it is true, resume is
     * refused, outgoing VoIP calls fail, and incoming VoIP calls are rejected.
     */
    private boolean                 mNativeCallInProgress;
    /**
     * True while the native phone rings. With FeatureHldCallOnlyWhenNativeCncted off, a VoIP call
     * confirmed during native ringing is also force-held after two seconds.
     */
    private boolean                 mNativeCallRinging;
    /**
     * Last native status processed by OnTAPICallStatusChanged. Paired with the new status, it
     * decides whether the native-call handling runs or the method returns early.
     */
    private ITAPICallSession.ECallStatus prevCallStatus = ITAPICallSession.ECallStatus.EStatusIdle;
    /**
     * Set while swap() waits for its hold and resume listeners. A second swap is refused until the
     * resume listener, or a 400 hold result, clears it.
     */
    private boolean                 mSwapCall;
    /**
     * Read from the AudioFixFeature setting at start. It gates the per-account audio adapters that
     * processNoAudio manages.
     */
    private boolean                 audioFixFeature;
    /**
     * Bluetooth state pushed in by setBluetoothConnected. It is consulted for default routing, for
     * toggling the speakerphone and for ringtone routing.
     */
    private boolean                 mBluetoothConnected;
    
    /**
     * Adapter that processNoAudio chose for a call that ended without incoming audio.
     * tryToFixAudio and revertFixAudio consume it and reset it to null.
     */
    private IPhoneAudioAutoFixAdapter noAudioController;
    /**
     * Adapters kept per account and network kind. The kind is Wifi, or CellHighSpeed standing for
     * any cell link. An entry is dropped when audio later arrives, when its options run out, or
     * when it is reverted.
     */
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls = new ArrayList<IPhoneAudioAutoFixAdapter>();
    /**
     * Microphone mute state saved just before a VoIP call is held for a native call, and applied
     * again when the native call ends.
     */
    private boolean                 mInternalMicState;
    /**
     * Whether URI domains are shown; onSettingsChanged refreshes it. When it is false,
     * getPhoneNumber and getFormattedNumber drop everything from '@' onward.
     */
    private boolean                 mShowUriDomain;
    /**
     * Read once at start. When it is false, getFormattedNumber formats a number only if the caller
     * forces it.
     */
    private boolean                 mFeaturePhoneNumberFormatting;
    // Are we ready for calling?
    private boolean                 mReady = false;
    /**
     * Push-to-cell flag parked together with the pending native number. The no-argument dialNative
     * uses it to replay a dial that had to wait for the CALL_PHONE permission.
     */
    private boolean                 mTemporaryPushToCell;
    /**
     * Most recent error from a failed call attempt, returned by getLastError. Failure paths set it
     * but success does not clear it, so read it only after a failure result.
     */
    private BriaError               mBriaError;
    /**
     * special variable set when we are in progress of making an emergency call via native dialer.
     * Static, so one pending number is shared by every instance until a dial clears it; the
     * one-argument overload fails if it was never set.
     */
    static private String           mCleanNumberToBeCalledWithNativeDialer;
  
    /**
     * Root controller that gives access to sibling controllers (settings, accounts, network,
     * presence, video and others); assigned in onStartCtrl.
     */
    private IController             mController;
    private IContactsCtrlEvents     mContactsCtrl;
    private IAccountsCtrlActions    mAccounts;
    // Controller's actions and events objects used frequently throughout the class
    private ISettingsCtrlActions    mSettings;
    /**
     * Statistics for the one call being measured. They are created when a call rings in or is
     * confirmed, replaced when a different call is confirmed, and finished on disconnect or
     * hangup; idle drops them for their call id. Their id decides which call gets quality, report
     * and no-audio processing.
     */
    private ActiveCallStats         mCurrentCallStats;
    // lib that provides phone number support functions specific to country
    private PhoneNumberUtils        mPhoneNumberUtilsInstance;
    /**
     * Call limit from MaxCallsAllowed, also handed to the call manager. Outgoing calls fail once
     * the list reaches this count, while incoming calls are rejected only when the list exceeds
     * it.
     */
    private int                     MAX_CALLS;
    private final int               SECOND = 1000;
    private final int               MAX_PLAY_DTMF_VOLUME = 50;
    /**
     * Ringtone shared between playRingtone and the ringer thread; the thread stops it and sets it
     * to null when it is interrupted.
     */
    private Ringtone                mRingtone = null;
    private Vibrator                mVibrator = null;
    /**
     * Thread that pulses the vibrator; stopRingtone interrupts it.
     */
    private Thread                  mVibratorThread = null;
    /**
     * Thread that restarts the ringtone at half-second intervals until stopRingtone interrupts it.
     */
    private Thread                  mRingerThread = null;
    /**
     * Created lazily on the voice-call stream at volume 100, then reused to sound the call-waiting
     * tone when a further call rings.
     */
    private ToneGenerator           mToneGeneratorCallWaiting = null;
    /**
     * DTMF tone generator on the system stream. playToneRelativeVolume rebuilds it when the
     * relative volume differs from mCurVol.
     */
    private ToneGenerator           mToneGeneratorDtmf = null;
    /**
     * Sound handle for the Bluetooth ring tone, or 0 if none was started; stopRingtone passes it
     * to stopSound.
     */
    private int                     mBluetoothRingyoneHandle = 0;
    /**
     * Handle of the looping call-waiting sound, where 0 means no tone is playing. This keeps
     * playCallWaitingTone from starting a second tone and makes stopCallWaitingTone safe to call
     * repeatedly.
     */
    private int                     mToneCallWaitingHandle = 0;
    /**
     * Thread that unmutes the microphone 220 ms after a locally played DTMF tone. PlayDtmfLocally
     * interrupts a running one before starting another.
     */
    private Thread                  mStartTimerForDtmfThread = null;
    /**
     * Thread that re-enables the launcher alias one minute after a native dial disabled it. It is
     * interrupted when the native call goes off hook.
     */
    private Thread                  mStartTimerForPriDialerThread;
    /**
     * list of current calls (call data).
     * Wrapped in a synchronized list; single calls are locked, but any iteration must also
     * synchronize on mCalls.
     */
    private List<CallData>          mCalls = Collections.synchronizedList(new ArrayList<CallData>());
    /**
     * Elapsed-realtime time of the last STATE_ATTEMPT_OUTCALL dial. Together with
     * mPreviousDialledNum it suppresses a repeat dial of the same URI within 3000 ms.
     */
    private long mPreviousCallTime;
    private String                  mPreviousDialledNum = "";
    /**
     * Current phone state. The state handlers and resetPhoneState write it, and
     * fireOnPhoneStateChanged reports it to observers.
     */
    private EPhoneState             mPhoneState;
    // Dial data to be called upon successfully performed RECORD_AUDIO permission operation.
    private DialData                mDialData;
    /**
     * Posts the delayed force-hold for calls confirmed while a native call rings or runs;
     * onDestroyCtrl removes its pending callbacks.
     */
    private Handler                 mNativeForceHoldHandler = new Handler();
    /**
     * Last URI dialed successfully. An empty destination redials it; if it is also empty, the call
     * fails with msgNoAddressAvailable.
     */
    private String                  mLastGoodDialledUri = "";
    // number passed by user. Used to preserve user input if needed for call log
    private String                  mNumberForCallLog = "";
    /**
     * Previous value of mNumberForCallLog, kept so that writeCallLog can roll the number back when
     * a call is not to be logged.
     */
    private String                  mPrevNumberForCallLog = "";
    /**
     * Destination after the dial plan, produced by rearrangeCallingString or its circuit-switch
     * variant and read by the dial listener for its failure message. It is instance state, so a
     * newer call attempt overwrites it.
     */
    private String                  lNormalizedNumber = "";
    /**
     * SIP URI built for the pending outgoing call. The dial listener reads this field when it
     * runs, which may be after a hold has completed rather than during call().
     */
    private String                  lOutUri = "";
    /**
     * Whether a poor-network event is currently being reported; fireNetworkLowQuality uses it to
     * send only changes.
     */
    private boolean                 mLowNetworkQualityFired;
    /**
     * Count of consecutive calls with proven good quality. Reaching 5 fires OnGoodQualityProven
     * and restarts the count, and a call without proven quality resets it to 0.
     */
    private int                     mLastCallsNumberWithQualityProven = 0;
    /**
     * Wired headset state pushed by setWiredHeadsetConnected; isWiredHeadsetOn prefers it over the
     * sound manager's reading.
     */
    private boolean                 mWiredHeadset = false;
    /**
     * Set when a VoIP call that was held during a native call disconnects. It makes idle keep the
     * current audio route, and the native-idle path in OnTAPICallStatusChanged restores output
     * later and clears it.
     */
    private boolean                 mRestoreDevice;
    /**
     * True while a call has been handed to the cellular network. It is set when the awaited native
     * call appears and cleared when the native call returns to idle or the phone reports ready. It
     * changes 302 handling, disconnect events and how native status changes treat VoIP calls.
     */
    private boolean                 mPushToCell = false;
    /**
     * Set when a hand-off to the native phone was requested (a push-to-cell dial or a redirect
     * disposition) and is still awaited. A native off-hook status or a native incoming call
     * converts it into mPushToCell.
     */
    private boolean                 mWaitingNative = false;
    /**
     * Open for 20 s after a transfer made during a native call; a native incoming call inside that
     * window counts as the awaited hand-off.
     */
    private boolean                 mWaitingNativeIncoming = false;
    /**
     * Thread that closes the 20 s mWaitingNativeIncoming window; a new transfer interrupts the
     * previous one.
     */
    private Thread                  waitNativeThread = null;
    /**
     * Disconnected call remembered by copyLastCallData and returned by getLastCall.
     */
    CallData                        mCDLastCall;
    /**
     * Emergency numbers read at start; destinations are matched against them through
     * Validator.isEmergencyNumber.
     */
    private List<String>            mEmergencyNumberList = null;   
    /**
     * Selected audio route. It starts as the earpiece and is applied again on resume, before
     * dialing and after native calls.
     */
    private EPhoneAudioOutput       mPhoneAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
    /**
     * Presence saved before the app switched the user to on-the-phone, restored when the last call
     * ends; null when nothing needs restoring.
     */
    private Presence                preCallsPresence = null;
    /**
     * Calling mode of a call placed outside SIP (2, 100 or 101), or -1 when there is none. A 10 s
     * timer resets it, and isIncomingVoIPAvailable checks it for 101.
     */
    private int                     mGenbandSpecificCall = -1;
    /**
     * Timer that clears mGenbandSpecificCall after 10 s; cancelGenbandSpecificCall cancels it and
     * sets it to null.
     */
    private Timer                   mGenbandSpecificCallTimer = null;
    private String                  mSavedDialerNumber = null;
    private boolean                 mIsAboutToTransfer = false;
    private boolean                 mIsAboutToAddCall = false;
    /**
     * DTMF groups that arrangePauses parsed from the comma-separated tail of the dialed number;
     * executePauses sends them once an outgoing call is answered.
     */
    private ArrayList<DialingPauseBean> dialingPauseBeans = null;
    /**
     * Comma-led tail of the dialed number. It is appended to the number kept for the call log, so
     * the log still shows the pauses.
     */
    private String                  pausesString = "";
    private boolean                 mConferenceSpeakerphoneState = false;
    /**
     * Call id the UI asked to show; swap() sets it to the call it resumes.
     */
    private int                     mRequestedCallId;
    /**
     * Last call quality reported through fireCallStatEvent; observers hear only changes of this
     * value.
     */
    private int                     mCallQuality = 0;
    /**
     * Connection type seen in the previous onDataConnected, used to detect a move between Wi-Fi
     * and cell while calls are up.
     */
    private EConnType               mLastGoodConnType = EConnType.Initial;
    /**
     * Video feature flag, refreshed from settings by onReadyCtrl and when an incoming call is
     * answered.
     */
    private boolean                 mVideoEnabled;
    /**
     * Screen wake lock created at start on one device model matched by name. It is acquired for
     * incoming calls and released when the last call goes idle.
     */
    PowerManager.WakeLock           incomingCallWakeLock = null;
    /**
     * True while the vibration thread runs; playRingtone checks it so that a second vibration
     * thread is not started.
     */
    private boolean                 mIsVibrating = false;
    /**
     * Per-call flags for automatic statistics refresh; ids that are not stored read as false.
     */
    private SparseBooleanArray      mAutoRefreshCallStatisticsMap = new SparseBooleanArray();

    /**
     * Relative volume the DTMF generator was built with, -1 before the first tone. It is static,
     * so all instances share it.
     */
    private static int mCurVol = -1;

    /**
     * The constructor sets only the log tag; the working state comes from onStartCtrl.
     */
    public PhoneController() {
        this.LOG_TAG = PhoneController.class.getSimpleName();
     }
    
    /**
     * Wires the controller to its collaborators. The other methods rely on the managers, settings
     * and observers registered here, so this must run before them.
     */
    public void onStartCtrl(IController controller, Context ctx) {
        Log.d(LOG_TAG, "PhoneController::Constructor");
        // Contexts
        mContext = ctx;
        mController = controller;
        zController = controller;
        
        // Settings are fetched first because the emergency list, the call limit, the feature flags
        // and the native session option below read them. The observer is registered only for the
        // OtherSettings group.
        mSettings = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
        ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).attachObserver(this, new ESettingGroup[]{ESettingGroup.OtherSettings});
        
        mEmergencyNumberList = mSettings.getList(ESetting.EmergencyNumbers, String.class);
        
        mAccounts = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
        mContactsCtrl = (IContactsCtrlEvents) mController.getContactsCtrl().getEvents();
        
        mPhoneState = EPhoneState.eIdle;
        // The call limit is read before the call manager receives it through setMaxCalls.
        MAX_CALLS = mSettings.getInt(ESetting.MaxCallsAllowed);
        Log.d(LOG_TAG, "Max allowed calls = " + MAX_CALLS);
        
        // Call manager
        mCallManager = SipStackManager.getInstance().getCallManager();
        // Registers as call-state, call-manager and log observer, so OnCallStateChange,
        // onCallListChanged and the log callbacks arrive here. removeCall briefly detaches the
        // call-manager role.
        mCallManager.attachObserver((ICallStateObserver) this);
        mCallManager.attachObserver((ICallManagerObserver)this);
        mCallManager.attachLogObserver(this);
        mCallManager.setMaxCalls(MAX_CALLS);
        // The native session gets the hold-only-when-connected option at construction, and this
        // controller then observes its status changes.
        mTapiCallSession = new TAPICallSession(mContext, mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted));
        mTapiCallSession.getObservable().attachObserver(this);
        mController.getNetworkCtrl().getObservable().attachObserver(this);
        mPhoneNumberUtilsInstance = PhoneNumberUtils.getInstance();

        mSoundManager = SipStackManager.getInstance().getSoundManager();

        // The native flags start from the current session status, so a call already active at
        // start counts as in progress. Here any non-idle status counts, whatever the hold option
        // says.
        mNativeCallInProgress = mTapiCallSession.GetCallStatus() != ITAPICallSession.ECallStatus.EStatusIdle ? true : false;
        mNativeCallRinging    = mTapiCallSession.GetCallStatus() == ITAPICallSession.ECallStatus.EStatusRinging ? true : false;
        prevCallStatus = mTapiCallSession.GetCallStatus();

        audioFixFeature = mSettings.getBool(ESetting.AudioFixFeature);
        noAudioController = null;

        mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
        mFeaturePhoneNumberFormatting = mSettings.getBool(ESetting.FeaturePhoneNumberFormatting);
        
        mController.getVideoCtrl().getObservable().attachObserver(this);
        String model = Utils.getDeviceModel();
        // The screen wake lock exists only on the one device model matched here; later code checks
        // the model again before using it.
        if (model.equals("MC40N0")) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (incomingCallWakeLock == null ) {
                incomingCallWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());
            }
        }
    }

    /**
     * Runs after start. Until mReady becomes true, hangupAll does nothing.
     */
    public void onReadyCtrl() {
        //check if video is enabled
        mVideoEnabled = mSettings.checkAppFeature(ESetting.FeatureVideo);
        
        mReady = true;
    }

    /**
     * Tears down in an order that writes logs while the call manager is still usable, and detaches
     * the observers before the manager is destroyed.
     */
    public void onDestroyCtrl() {

        Log.d(LOG_TAG, "shutdown()");
        
        // Clearing mReady first makes hangupAll do nothing during teardown.
        mReady = false;
        
        // Log the calls that are still open
        if (mCalls.size() > 0) {
            // Calls still open get a disconnect time of now and a local log entry. Only the first
            // two entries of the list are logged here.
            mCalls.get(0).setCallDisconnectTimestamp((new Date()).getTime());
            CommLog commLog = generateCallLog(mCalls.get(0));
            ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(commLog);
            if (mCalls.size() > 1) {
                mCalls.get(1).setCallDisconnectTimestamp((new Date()).getTime());
                CommLog commLog2 = generateCallLog(mCalls.get(1));
                ((ICommLogCtrlEvents) mController.getLocalCommLogCtrl().getEvents()).createNewLog(commLog2);
            }
        }
        // Statistics are finished before teardown, and the reference is dropped so no later
        // callback uses it.
        if (mCurrentCallStats != null) {
            mCurrentCallStats.finish();
            mCurrentCallStats = null;
        }
        // Removing pending force-hold runnables keeps them from reaching the call manager after it
        // has been destroyed and set to null.
        mNativeForceHoldHandler.removeCallbacksAndMessages(null);
        
        // The native session is unsubscribed and detached before the reference is set to null.
        mTapiCallSession.unsubscribe();
        mTapiCallSession.getObservable().detachObserver(this);
        mTapiCallSession = null;
        mController.getVideoCtrl().getObservable().detachObserver(this);
        mCallManager.detachObserver((ICallManagerObserver)this);
        mCallManager.detachObserver((ICallStateObserver) this);
        mCallManager.detachLogObserver(this);
        
        // The call manager is destroyed only after this controller has detached its three observer
        // roles.
        mCallManager.destroy();
        mCallManager = null;
        
        ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(this);
        String model = Utils.getDeviceModel();
        // The wake lock is released and cleared only if it is held; a lock that is not held keeps
        // its reference.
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
        // The controller serves as its own events interface.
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
        // Direction 1 marks an incoming call, so an incoming one-to-one intercom call is admitted
        // whatever other calls are pending.
        if (callData != null
                && callData.getCallType() == CallData.ECallType.INTERCOM_1TO1
                && callData.getDirection() == 1) {
            return false;
        }
        // The loop holds the list lock, which iteration over the synchronized list requires.
        // Errors from call data are logged and treated as "no other call".
        synchronized (mCalls) {
            try {
                for (CallData call : mCalls) {
                    ICallStateObserver.ECallStates callState = call.getCallState();
                    // A different call still being set up in either direction (calling,
                    // connecting, incoming or early) counts; confirmed and held calls do not.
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


	/**
	 * Central state machine for VoIP call events. Outgoing attempts are dialed again through
	 * call(); incoming calls are forwarded, rejected, disposed or rung; other states update
	 * broadcasts, timestamps, recording, phone state and, on disconnect, the cleanup through idle.
	 */
	@Override
	public void OnCallStateChange(int callId) {
		// The call is read from the call manager. Its previous state is used below to tell
		// repeated events from real transitions.
		CallData call = mCallManager.getCall(callId);
		ICallStateObserver.ECallStates newState = call.getCallState();
		ICallStateObserver.ECallStates prevState = call.getPrevCallState();
		Log.d(LOG_TAG, "OnCallStateChange: callId = " + call.getCallId() + " newState = " + newState + " oldState = " + prevState);
		Log.d(LOG_TAG, "OnCallStateChange: remoteUri = " + call.getRemoteUri() + " mWaitingNative=" + mWaitingNative + " mPushToCell=" + mPushToCell);
		// A 302 response is dropped here unless the server-specific mode is on and a hand-off to
		// the native phone is awaited or active; in that case the forwarded call continues through
		// the normal handling.
		if((call.getStatusCode() == 302) && ((!mSettings.genbandEnabled()) || (!mWaitingNative && !mPushToCell))) {
			Log.d(LOG_TAG,"Call has been forwarded, status code 302");
			return;
		}

		//reset mWaitingNative
		if(mWaitingNative && newState != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			// Any event other than a disconnect ends the wait for a native hand-off.
			mWaitingNative = false;
		}

		// STATE_ATTEMPT_OUTCALL means the call manager asks this controller to place the call. It
		// goes through the full call() path with the remote URI as destination and calling mode 1.
		if (newState == ICallStateObserver.ECallStates.STATE_ATTEMPT_OUTCALL) {
			long now = SystemClock.elapsedRealtime();
			// ignore a repeated dial of the same number within 3 seconds
			if (mPreviousDialledNum.equals(call.getRemoteUri()) && now - mPreviousCallTime < 3000) {
				// Example: a second attempt to the same URI 2500 ms after the first is skipped,
				// while one after 3000 ms or to a different URI is dialed.
				Log.d(LOG_TAG, "Skipping redundant Bria call " + call.getRemoteUri());
				return;
			}
			// Only dials that pass the check update the reference, so skipped repeats do not
			// extend the 3 s window.
			mPreviousDialledNum = call.getRemoteUri();
			mPreviousCallTime = now;
			// Calling mode 1 makes genbandSpecificCall treat the call as plain VoIP, so it returns
			// 0 and the normal SIP dial follows.
			call(call.getRemoteUri(), "", "", false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 1);
		} else if (newState == ICallStateObserver.ECallStates.STATE_INCOMING) {
			Log.d(LOG_TAG, "Incoming Call");
			// With the enterprise server on and its own enterprise call log off, the call is
			// tagged by whether the current time falls inside the enterprise call period.
			if (mSettings.isBroadworksEnabled() && !mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
				call.setEnterpriseCall(((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents()).isEnterpriseCallTimePeriod());
			}

			//forward the incoming call if call forwarding is set up
			if (mSettings.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(mSettings.getStr(ESetting.ForwardToNumber))) {
				// The forwarding target goes through the primary account's dial plan and then
				// becomes a SIP URI. An address with '@' gets 'sip:' unless it already contains
				// 'sip'; a bare number gets the caller's domain. Example: '5551234' with remote
				// domain 'dom>' first gives 'sip:5551234@dom>', and the trailing '>' is cut to
				// give 'sip:5551234@dom'.
				String forwardTo = applyDialPlan(mSettings.getStr(ESetting.ForwardToNumber), mAccounts.getPrimaryAccount());
				String remoteDomain = call.getRemoteDomain().trim();
				if (forwardTo.contains("@")) {
					if (!forwardTo.contains("sip")) {
						forwardTo = "sip:" + forwardTo;
					}
				} else {
					forwardTo = "sip:" + forwardTo + "@" + remoteDomain;
					if (remoteDomain.endsWith(">")) {
						forwardTo = forwardTo.substring(0, forwardTo.length() - 1);
					}
				}
				call.setForwardTo(forwardTo);
				// The call is forwarded through the call-forward disposition and handling stops
				// here: no ringing, no statistics and no contact lookup start for it.
				mCallManager.callDisposition(call.getCallId(), ECallDispositionMode.callForward.ordinal(), forwardTo);
				return;
			}

			boolean rejectCall = false;
			int hangupCode = -1;
			// Rejection reasons accumulate in rejectCall without returning yet, because a
			// disposition mode read below can take precedence. This check uses greater-than,
			// unlike the greater-or-equal limit used for outgoing calls in call().
			if (mCalls.size() > MAX_CALLS) {
				Log.d(LOG_TAG, "Too many calls - Busy");
				rejectCall = true;
			}
			// Another call that is still being set up blocks this one.
			if (isAnyOtherCallInProgress(call.getCallId())) {
				Log.d(LOG_TAG, "decline incoming call");
				rejectCall = true;
			}
			// An active native cellular call causes the VoIP call to be rejected.
			if (mNativeCallInProgress) {
				Log.d(LOG_TAG, "native call in progress");
				rejectCall = true;
			}

			boolean doNotDisturb = false;
			Presence presence;
			// A do-not-disturb presence rejects the call and also keeps the disposition mode below
			// from being read.
			if (mSettings.checkAppFeature(ESetting.FeatureImps) && mSettings.getBool(ESetting.ImPresence)
					&& (presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence()) != null
					&& presence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb) {
				Log.d(LOG_TAG, "Presence status is set to DND");
				rejectCall = true;
				doNotDisturb = true;
			}

			boolean writeLog = false;
			ECallDispositionMode mode = null;
			// In the server-specific mode, an account without CCCD decides by the calling mode for
			// the current network, where modes 1 and 200 admit VoIP. An account with CCCD may
			// instead claim the call through its disposition mode.
			if (mSettings.genbandEnabled()) {
				Account primaryAccount = mAccounts.getPrimaryAccount();
				if (primaryAccount == null) {
					Log.e(LOG_TAG, "primaryAcc is null");
				} else if (!primaryAccount.getBool(EAccSetting.GenbandAccCCCDEnable)) {
					// When GenbandAccPresentAllInCalls is set, the mode check is skipped and only
					// the cell-data VoIP permission check in the else branch applies.
					if (!primaryAccount.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
						// The mobile-data calling mode is the default; on Wi-Fi with Wi-Fi calling
						// enabled, the Wi-Fi mode replaces it.
						int callingMode = primaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
						INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
						if (connType != INetworkCtrlObserver.EConnType.CellLowSpeed && connType != INetworkCtrlObserver.EConnType.CellHighSpeed) {
							Log.d(LOG_TAG, "It's wifi network");
							if (primaryAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
								callingMode = primaryAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);
								// On Wi-Fi, modes other than 1 and 200 reject with SIP code 408.
								// With Wi-Fi calling disabled, no mode check happens here.
								if (callingMode != 1 && callingMode != 200) {
									rejectCall = true;
									hangupCode = 408;
								}
							}
						} else {
							Log.d(LOG_TAG, "It's cell network");
							// On cell, the call needs both the account and the global
							// AllowVoipCalls permission as well as mode 1 or 200; && binds tighter
							// than ||. The rejection is written to the log only when VoIP is
							// disallowed and the mode is 200. Example: mode 200 with
							// AllowVoipCalls off rejects with 408 and writes the log.
							boolean allowVoip = primaryAccount.getAllowVoipCallAcc() && mSettings.getBool(ESetting.AllowVoipCalls);
							if (!allowVoip || callingMode != 1 && callingMode != 200) {
								rejectCall = true;
								hangupCode = 408;
								writeLog = !allowVoip && callingMode == 200;
							}
						}
						Log.d(LOG_TAG, "OnCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
					} else {
						// For present-all accounts on cell, the call is rejected with 408 and
						// logged only when VoIP over cell data is not allowed.
						INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
						if (connType == INetworkCtrlObserver.EConnType.CellLowSpeed || connType == INetworkCtrlObserver.EConnType.CellHighSpeed) {
							Log.d(LOG_TAG, "It's cell network");
							if (!primaryAccount.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) {
								rejectCall = true;
								hangupCode = 408;
								writeLog = true;
							}
						}
					}
				} else if (!doNotDisturb) {
					// With CCCD on and no do-not-disturb, the account's disposition mode is read.
					// A non-null mode makes the plain rejection below defer to it.
					mode = (ECallDispositionMode) primaryAccount.getEnum(EAccSetting.CallDisposition, ECallDispositionMode.class);
					Log.d(LOG_TAG, "OnCallStateChange: call disposition is " + mode.toString());
				}
			} else if (((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType() == IConnectivityCtrlObserver.EDataConType.eCell
					&& (!mAccounts.getAccount(call.getAccountNickname()).getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls))) {
				rejectCall = true;
			}

			// With call waiting disabled, the call is rejected when more than one call is listed.
			if (!mSettings.getBool(ESetting.FeatureCallWaiting) && mCalls.size() > 1) {
				rejectCall = true;
			}
			// Statistics start for this call only when no call is being measured yet.
			if (mCurrentCallStats == null) {
				mCurrentCallStats = new ActiveCallStats(call.getCallId(), this);
			}
			// A contact lookup starts in the background so the ringing UI can show the caller's
			// name and photo.
			updateCallDataAsync(call.getRemoteUser(), call);

			// Plain rejection applies when no disposition mode was found. The call is marked
			// rejected and incoming, so the rejected-call branch logs and removes it when it
			// disconnects.
			if (rejectCall && mode == null) {
				Log.d(LOG_TAG, "rejecting call...");
				call.setCallRejected(true);
				call.setDirection(1);
				updateCallDataAsync(call.getRemoteUser(), call);
				// A positive hangupCode (408) ends the call with that code. writeLog records the
				// entry now, and clearing the to-write flag makes writeCallLog skip it when the
				// call disconnects, so it is not logged twice.
				if (hangupCode > 0) {
					mCallManager.hangupCallByCode(call.getCallId(), hangupCode);
					if (writeLog) {
						writeCallLog(call);
					}
					call.setToWriteLog(false);
					return;
				}
				// Other rejections answer busy.
				mCallManager.hangupCallBusy(call.getCallId());
				return;
			}

			// Disposition modes below 2 hand the call to voicemail or redirect it. If the
			// disposition request fails, the call continues and rings normally. Other modes lead
			// to a busy answer only when a rejection reason was found.
			if (mode != null) {
				// ordinal 0 is voicemail, 1 is redirect
				if (mode.ordinal() < 2) {
					call.setCallRedirected(mode.ordinal() == 1);
					call.setCallDispositionVM(mode.ordinal() == 0);
					// The data update is skipped here because the redirect and voicemail flags
					// were just set on the call.
					if (disposeIncomingCall(call.getCallId(), mode, false)) {
						return;
					}
					Log.e(LOG_TAG, "Failed to proceed " + mode.toString());
				} else if (rejectCall) {
					Log.d(LOG_TAG, "rejecting call because not to push ...");
					call.setCallRejected(true);
					mCallManager.hangupCallBusy(call.getCallId());
					return;
				}
			}

			// An admitted call rings: provisional ringing is sent, the speaker route is kept if it
			// is active, the keyguard and the UI are told, and the ringtone starts.
			mCallManager.sendRinging(call.getCallId());
			Log.d(LOG_TAG, "mCalls size = " + mCalls.size());
			// When the speaker is already on, the route and the call's speaker flag are synced to
			// it.
			if (isSpeakerphoneOn()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
				call.setSpeakerphoneMode(true);
			}
			if (Utils.getDeviceModel().equals("MC40N0")) {
				if (incomingCallWakeLock != null) {
					if (!incomingCallWakeLock.isHeld()) {
						Log.d(LOG_TAG, "Acquiring incoming wakelock");
						incomingCallWakeLock.acquire();
					} else {
						Log.d(LOG_TAG, "Incoming wakelock already held");
					}
				} else {
					Log.d(LOG_TAG, "Incoming wakelock N/A");
				}
			}
			fireOnKeyguardDisable();
			resetPhoneState(EPhoneState.eIncomingVoipCall);
			// An incoming one-to-one intercom call does not ring when it is the only listed call.
			if (call.getCallType() != CallData.ECallType.INTERCOM_1TO1 || mCalls.size() > 1) {
				playRingtone(call.getRemoteUser());
			}
			fireOnPowerManagerActivate();
			fireOnIncomingCallUiNeeded();
			// Audio focus is requested after the ringtone and the UI have been started.
			mSoundManager.requestAudioFocus();
		} else {
			// All remaining states. The call-start and call-end broadcasts and the timestamps are
			// handled inside a try block, and callDataValid records whether that succeeded.
			boolean isCallRejected = false;
			// set when the call data below was handled without error
			boolean callDataValid;

			try{
				// The start broadcast is sent once per call on its first confirmation, tracked by
				// the call-started flag; the end broadcast is sent only for calls that sent a
				// start. Other apps can listen for these actions.
				if (!call.isCallStartedEventSent() && newState == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					call.setCallStartedEventSent(true);
					Intent intent = new Intent();
					intent.setAction("cp.voip.callstatus.intent.action.CALL_START");

					intent.putExtra("CALLID", call.getCallId());
					intent.putExtra("CLID", call.getRemoteUri());
					intent.putExtra("DIRECTION", call.getDirection());

					Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call started");
					mContext.sendBroadcast(intent);

					if (call.isCallForwarded()) {
						updateCallDataAsync(call.getRemoteUser(), call);
					}
				}
				else if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED && call.isCallStartedEventSent()) {
					call.setCallStartedEventSent(false);

					Intent intent = new Intent();
					intent.setAction("cp.voip.callstatus.intent.action.CALL_END");

					intent.putExtra("CALLID", call.getCallId());

					Log.d(LOG_TAG, "OnCallStateChange: sending custom intent -> Call ended");
					mContext.sendBroadcast(intent);
				}

				// The rejected flag is read before the state handling because rejected calls take
				// a separate path below.
				isCallRejected = call.getCallRejected();

				if (newState ==  ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					// The answer time is set on the first confirmation only, so confirmations
					// after a hold do not move it. Outgoing calls (direction 0) then send their
					// post-dial DTMF groups.
					if (call.getCallAnswerTimestamp() == 0) {
						call.setCallAnswerTimestamp(System.currentTimeMillis());
						if (call.getDirection() == 0) {
							executePauses(call.getCallId());
						}
					}

					// Force-hold check. With the hold-only-when-connected option off, native
					// ringing also counts; the condition groups as (forceWhileRinging && ringing)
					// || inProgress.
					final boolean forceWhileRinging = !mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted);
					if (forceWhileRinging && mNativeCallRinging || mNativeCallInProgress) {
						// After 2 s the condition is checked again, so a native call that ended
						// meanwhile leaves the VoIP call alone. A successful hold tags the call as
						// held by the native call, and the end of the native call resumes it.
						mNativeForceHoldHandler.postDelayed(new Runnable() {
							public void run() {
								boolean needCallHold = false;

								if (forceWhileRinging && mNativeCallRinging || mNativeCallInProgress) {
									Log.d(LOG_TAG, "Force holding newly established call due to native call in progress");

									if (!call.getOnHold()) {
										needCallHold = hold(call.getCallId(), false);
									}

									if (needCallHold) {
										for (CallData logCall : mCalls) {
											if (logCall.getCallId() == call.getCallId()) {
												logCall.setForcedHoldByNativeCall(true);
											}
										}
									}
								}
							}
						}, 2000);
					}

					// Statistics follow the confirmed call: statistics for a different call are
					// finished and replaced.
					if(mCurrentCallStats != null && mCurrentCallStats.getID() != call.getCallId()){
						mCurrentCallStats.finish();
						mCurrentCallStats = null;
					}
					if(mCurrentCallStats == null){
						mCurrentCallStats = new ActiveCallStats(call.getCallId(), this);
					}

					// When the app manages presence, an available or connected status without a
					// custom note is saved and replaced by on-the-phone. A call that already saved
					// presence is skipped.
					if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) &&
						call.getPreCallPresence() == null && !mSettings.getBool(ESetting.FeaturePassivePresence) &&
						mSettings.checkAppFeature(ESetting.FeatureImps)) {
						Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
						if (presence != null && (presence.getStatus() == Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected)) {
							if(TextUtils.isEmpty(presence.getRealPresenceNote())){
								call.setPreCallPresence(presence);
								setPreCallPresence(presence);
								presence = new Presence(null, null);
								presence.setStatus(Presence.EPresenceStatus.eOnThePhone);
								((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(presence, false);
							}
						}
					}

					//auto start call recording
					boolean recordingEnabled = mSettings.getBool(ESetting.FeatureCallRecording);
					// Auto-recording is requested once per call when the feature, the auto-record
					// option and recording are all enabled. turnOnCallRecording(4) only forwards
					// event 4 to the UI, and the UI starts the recording.
					if(recordingEnabled && mSettings.getBool(ESetting.AutoRecordOnOff) && !call.isAutoRecordStarted() && mSettings.getBool(ESetting.CallRecordingEnabled)) {
						call.setAutoRecordStarted(true);
						turnOnCallRecording(4);
					}
				} else if (newState ==  ICallStateObserver.ECallStates.STATE_DISCONNECTED ) {
					// The disconnect time is kept from the first disconnect event; generateCallLog
					// measures the duration against it.
					if (call.getCallDisconnectTimestamp() == 0) {
						call.setCallDisconnectTimestamp(System.currentTimeMillis());
					}
					if(mCurrentCallStats != null && mCurrentCallStats.getID() == call.getCallId()){
						mCurrentCallStats.finish();
					}

					// Outside push-to-cell, a call that was on hold during a native call marks the
					// audio route for restoring, and the keyguard returns when the last call ends.
					// During push-to-cell the UI is told about the manual hand-off instead.
					if (!mPushToCell) {
						if (mNativeCallInProgress && prevState == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
							mRestoreDevice = true;
						}
						if (mCalls.size() == 1) {
							fireOnKeyguardEnable();
						}
					} else {
						fireOnManualHandoff(true);
					}

				}
				callDataValid = true;
			}
			catch(Exception e){
				Log.e(LOG_TAG, "CallData error " + e);
				callDataValid = false;
			}

			// If the call data could not be handled, the call is marked duplicate so that idle
			// does not log it. A new outgoing call that replaces another takes over its conference
			// flag.
			if (!callDataValid && newState != ICallStateObserver.ECallStates.STATE_DISCONNECTED){
				Log.e(LOG_TAG, "Unable to find callId " + call.getCallId());
				call.setDuplicate(true);

				if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CALLING) {
					for (CallData existingPendingCall : mCalls) {
						if (existingPendingCall.isCallBeingReplaced()) {
							//mark new as part of conference if the call it's replacing previously was
							Log.d(LOG_TAG, "Call " + existingPendingCall.getCallId() + " is being replaced by " + call.getCallId());
							call.setInConference(existingPendingCall.getInConference());
							break;
						}
					}
				}

				mWaitingNative = false;
			}

			// For rejected calls only the disconnect matters. The call is logged (except 408
			// rejections in the server-specific mode, which were already logged or skipped), its
			// report and analytics are sent if it was measured, and it is removed.
			if (isCallRejected) {
				Log.d(LOG_TAG,"got message for rejected call " + newState + "callId " + call.getCallId());
				if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED){
					synchronized (mCalls) {
						// Removal works on a copy while the original is iterated; afterwards the
						// copy replaces the list contents if the sizes differ.
						List<CallData> in = shallowCloneList(mCalls);
						try {
							for (CallData cd : mCalls) {
								if (call.getCallId() == cd.getCallId()) {
									if (!mSettings.genbandEnabled() || call.getStatusCode() != 408) {
										writeCallLog(cd);
									}

									if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
										Log.d(LOG_TAG, "collectAnalyticsData for rejected call");
										collectAnalyticsData(call);
										sendVqMonReport(call);
										mCurrentCallStats = null;
									}
									removeCall(cd.getCallId(), in);
									Log.d(LOG_TAG, "Removed rejected call, mCalls size =" + mCalls.size());
								}
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "CallData error " + e);
						}
						if (in.size() != mCalls.size()) {
							mCalls.clear();
							mCalls.addAll(in);
						}
					}

					// With no calls left, audio focus is released.
					if (mCalls.size() == 0) {
						mSoundManager.releaseAudioFocus();
					}


					// If another unanswered incoming call is still ringing, its ringtone is
					// played; otherwise ringing stops.
					String nextCallRemoteUser = null;// check for any additional incoming call
					synchronized (mCalls) {
						for (CallData cd : mCalls) {
							switch (cd.getCallState()) {
								case STATE_EARLY:
								case STATE_INCOMING:
									if (1 == cd.getDirection() && !cd.getAnswered()) {
										nextCallRemoteUser = cd.getRemoteUser();
									}
							}
						}
					}


					if (null != nextCallRemoteUser) {
						playRingtone(nextCallRemoteUser);
					} else {
						stopRingtone();
					}
				}
				return;
			}
			else{
				// update call recording status on hold and resume
				if (mCalls.size() > 0 && mSettings.callRecordingEnabled()) {
					// Recording follows hold state: when a recorded call is confirmed or held,
					// recording pauses if this call is on hold either locally or remotely and
					// resumes otherwise.
					if (mCallManager.isPartOfActiveCallRecording(callId) && (newState == ECallStates.STATE_CONFIRMED || newState == ECallStates.STATE_ON_HOLD)) {
						boolean thisCallOnHold = false;
						if (call.getOnHold() || call.getRemoteHold()) {
							thisCallOnHold = true;
						}

						// In a conference both legs are recorded together, so recording pauses
						// only when both legs are held, locally or remotely.
						boolean isConference = isConferenceCall();
						if (isConference) {
							CallData secondCall = null;
							// The partner is the other of the first two list entries;
							// isConferenceCall guaranteed at least two calls.
							if (mCalls.get(0).getCallId() == call.getCallId()) {
								secondCall = mCalls.get(1);
							} else {
								secondCall = mCalls.get(0);
							}
							// during a conference call, pause only when both calls are on hold
							boolean anotherCallOnhold = false;
							if (secondCall.getOnHold() || secondCall.getRemoteHold()) {
								anotherCallOnhold = true;
							}
							int[] nativeIds = {callId, secondCall.getCallId()};
							if (mCallManager.isCallRecordingActive(nativeIds)) {
								if (thisCallOnHold && anotherCallOnhold) {
									mCallManager.pauseCallRecording(nativeIds, true);
								} else {
									// else resume
									mCallManager.resumeCallRecording(nativeIds, true);
								}
							}

						} else {
							//update the recording status one and only (mono) call
							int[] callIds = {callId};
							if (mCallManager.isCallRecordingActive(callIds)) {
								if (thisCallOnHold) {
									mCallManager.pauseCallRecording(callIds, true);
								} else {
									mCallManager.resumeCallRecording(callIds, true);
								}
							}
						}
					}
				}

				// With several calls listed, a pending outgoing call (calling or early) turns a
				// confirm or hold event into STATE_CALLING, so the phone state stays ringing until
				// that call connects.
				if(mCalls.size() > 1 && (newState == ECallStates.STATE_CONFIRMED || newState == ECallStates.STATE_ON_HOLD)){
					synchronized (mCalls) {
						try {
							for (CallData cd : mCalls) {
								ECallStates state = cd.getCallState();
								if (cd.getDirection() == 0 && (state == ECallStates.STATE_CALLING || state == ECallStates.STATE_EARLY)) {
									Log.d(LOG_TAG, "At least one pending outbound call with callid " + cd.getCallId());
									newState = ECallStates.STATE_CALLING;
								}
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "CallData error " + e);
						}
					}
				}

				// For STATE_CALLING, a repeated calling event only refreshes the call data, while
				// a real transition reports the new state; the contact lookup is restarted in both
				// cases.
				if (newState == ICallStateObserver.ECallStates.STATE_CALLING) {
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eRinging;
					if (prevState != null && prevState == newState) {
						fireOnCallDataUpdated(call);
					} else {
						fireOnPhoneStateChanged(mPhoneState);
					}

					updateCallDataAsync(call.getRemoteUser(), call);
				} else if (newState == ICallStateObserver.ECallStates.STATE_EARLY) {
					// Early media may carry call info. It is copied to listed calls whose user
					// part appears in this call's URI.
					if (!TextUtils.isEmpty(call.getCallInfo())) {
						synchronized (mCalls) {
							for (CallData cd : mCalls) {
								if (call.getRemoteUri().contains(cd.getRemoteUser())) {
									cd.setCallInfo(call.getCallInfo());
								}
							}
						}
					}
					if (call.isCallForwarded()) {
						updateCallDataAsync(call.getRemoteUser(), call);
					}

					// The early state reports the phone state without changing it.
					fireOnPhoneStateChanged(mPhoneState);
				} else if (newState == ICallStateObserver.ECallStates.STATE_CONNECTING) {

				} else if (newState == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					// Confirmed and held both map to in-call.
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;
					fireOnPhoneStateChanged(mPhoneState);

					// toggle the audio output once on devices that need it
					if (Utils.getDevice().getModel() == Device.EModel.ModelsNeedSpeakerToggle) {
						// On the first transition into confirmed, the output is switched away and
						// back so the device applies the route again. With the speaker off, the
						// current route returns after a brief speaker switch; with it on, the
						// speaker is selected again after a brief earpiece switch.
						if (prevState != newState) {
							Log.d(LOG_TAG, "Perform a special operation");
							AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
							boolean originalSpeakerPhone = mgr.isSpeakerphoneOn();
							if (originalSpeakerPhone == false) {
								EPhoneAudioOutput oldOutput = getPhoneAudioOutput();
								setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
								setPhoneAudioOutput(oldOutput);
							} else {
								setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
								setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
							}
						}
					}
				} else if (newState == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;
					fireOnPhoneStateChanged(mPhoneState);
				} else if (newState == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
					// Disconnect: ringing moves to another pending incoming call if there is one,
					// and the last call is resolved before idle removes it.
					String nextCallRemoteUser = null;// check for any additional incoming call
					synchronized (mCalls) {
						for (CallData cd : mCalls) {
							switch (cd.getCallState()) {
								case STATE_EARLY:
								case STATE_INCOMING:
									if (1 == cd.getDirection() && !cd.getAnswered()) {
										nextCallRemoteUser = cd.getRemoteUser();
									}
							}
						}
					}
					if (null != nextCallRemoteUser) {
						playRingtone(nextCallRemoteUser);
					} else {
						stopRingtone();
					}

					// copyLastCallData runs before idle, so getLastCall sees the disconnected call
					// while it is still listed.
					mPhoneState = IPhoneCtrlEvents.EPhoneState.eCallEnded;
					setAutoRefreshCallStatistics(callId, false);
					copyLastCallData();
					CallData lastCall = getLastCall();

					if (lastCall != null) {
						// A busy (486) incoming call that the caller did not cancel is logged and
						// removed quietly; with more than two calls left, the state goes back to
						// in-call.
						if (lastCall.getStatusCode() == 486
								&& lastCall.getDirection() == 1
								&& !lastCall.getCallCancelled()) {
							cleanupQuietly(lastCall.getCallId());
							if (mCalls.size() > 2) {
								resetPhoneState(EPhoneState.eInCall);
							}
						}
						else if(!lastCall.isHangupRequested() && lastCall.getDirection()==0 && prevState != ECallStates.STATE_CONFIRMED) {
							// An outgoing call that ends before being confirmed, without a local
							// hangup, plays the call-failed tone.
							mCallManager.startCallFailedRing();
						}
					}
					fireOnPhoneStateChanged(mPhoneState);
					// idle writes the log, restores presence and audio, removes the call and sets
					// the final phone state.
					idle(call.getCallId());
					if(mCalls.size() == 0){
						mSoundManager.releaseAudioFocus();
					}
				}
			}
		}

		if (mSettings.getBool(ESetting.FeatureProvisioning) && mSettings.getBool(ESetting.FeatureVQmon) && newState == ECallStates.STATE_CONFIRMED){
			mSettings.getInt(ESetting.VQmonAlertLqThreshold);
			mSettings.getInt(ESetting.VQmonAlertCqThreshold);
			mSettings.getInt(ESetting.VQmonAlertDelayThreshold);
			mSettings.getInt(ESetting.VQmonAlertBurstThreshold);
		}
	}
	    
	/**
	 * Posts a voice-quality report in the background with basic authentication and reports the
	 * outcome to observers.
	 */
	private void asyncPostToServer(final String body) {
		new AsyncTask<String, Void, Pair<Boolean, Exception>>() {

			@Override
			protected Pair<Boolean, Exception> doInBackground(final String... params) {

				Pair<Boolean, Exception> result;
				try {
					// The target URL, the credentials and the user come from settings. A malformed
					// URL or an I/O error becomes a failure result instead of an exception.
					final URL url = new URL(mSettings.getStr(ESetting.VQmonFeedbackPostUrl));
					HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
					HttpClient client = Factories.getHttpClientFactory().newHttpClient();

					// Setup authentication
					AuthScope scope = new AuthScope(target.getHostName(), target.getPort());
					// The credentials are scoped to the host and port of the configured URL.
					Credentials credentials = new UsernamePasswordCredentials(mSettings.getStr(ESetting.VQmonFeedbackUsername),
							mSettings.getStr(ESetting.VQmonFeedbackPassword));
					((DefaultHttpClient) client).getCredentialsProvider().setCredentials(scope, credentials);

					// Append URL params.
					String user = URLEncoder.encode(mSettings.getStr(ESetting.ProvisioningUsername), "utf-8");
					String device = Utils.getDeviceId();
					// The query carries the URL-encoded provisioning user and the raw device id;
					// for user a@b it starts with ?user=a%40b&device= followed by the id.
					String urlString = url.toExternalForm() + "?user=" + user + "&device=" + device;

					HttpPost request = new HttpPost(urlString);

					// Add the post param
					if (params != null && params.length > 0) {
						Log.d("VQmon-final", "Adding report to POST element");
						// When a report is given, it becomes the UTF-8 request body.
						StringEntity postBody = new StringEntity(params[0], "utf-8");
						request.setEntity(postBody);
					}

					// Execute!
					HttpResponse response = client.execute(target, request);

					String result_response;
					HttpEntity entity = response.getEntity();
					// The response body is read only to be logged.
					result_response = EntityUtils.toString(entity);

					Log.d("VQmon-final", "POST: " + result_response);

					result = new Pair<Boolean, Exception>(true, null);
				} catch (MalformedURLException e) {
					Log.e(LOG_TAG, "Error posting VQmon: ", e);
					result = new Pair<Boolean, Exception>(false, e);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error posting VQmon: ", e);
					result = new Pair<Boolean, Exception>(false, e);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error posting VQmon: ", e);
					result = new Pair<Boolean, Exception>(false, e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(Pair<Boolean, Exception> result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so observers hear of the success or the
				// exception there.
				fireOnVQmonServerPostFinished(result.first, result.second);
			}
		}.execute(body);

	}
		
	/**
	 * Stores the transfer status on the listed call; a 404 status also brings the call UI forward.
	 */
	@Override
	public void OnTransferStatus(int nCallId, int nTransferStatus) {
		
		final CallData callData = getCall(nCallId);
		if (callData != null) {
			callData.setTransferStatus(nTransferStatus);
		} else {
			Log.e(LOG_TAG, "unexpected: callData == null");
		}

		if (404 == nTransferStatus) {
			// force the call UI on a 404 transfer status
			fireOnForceCallUi();
		}
	}
	
	/**
	 * Passes a message to observers; dialNative sends an empty string.
	 */
	@Override
	public void displayMessage(final String aMessage){
		fireOnDisplayMessage(aMessage);
	}

    @Override
    public int call(final String aCallNumber, final String aCallSipUri, final String aCleanNumber, final CallData.ECallType aCallType) {
        // The second argument goes into the nickname slot and the third into the display-name slot
        // of the nine-argument call, with calling mode -1 so the account decides.
        return call(aCallNumber, aCallSipUri, aCleanNumber, false, false, CallData.ECallType.Generic, aCallType, false, -1);
    }
    
    @Override
	public boolean call7Params(String aCallNumber, String aCallSipUri, String aCleanNumber,
            boolean aMute, boolean aVideoCall, boolean usePrefix, int accountId) {
        // Any non-zero result counts as true, so deferred dials (permission pending, diagnostics,
        // hand-off) also count as placed.
        return call(aCallNumber, aCallSipUri, aCleanNumber, aMute, aVideoCall, CallData.ECallType.Generic, CallData.ECallType.Generic, usePrefix, accountId) != 0;
	}

    @Override
    public boolean grabCall(String aCallNumber, String aCleanNumber) {
        // A grab call passes aCleanNumber as the account nickname and sets the whole-URI flag,
        // which lets it pass the native-call guard outside the server-specific mode.
        return call(aCallNumber, aCleanNumber, null, false, true, CallData.ECallType.Generic, false) != 0;
    }

    @Override
	public boolean callVideo(final String aCallNumber, final String aCallSipUri) { 
        // Sets the offer-video flag; the account must still allow video for it to be offered.
        return call(aCallNumber, aCallSipUri, null, true, false, CallData.ECallType.Generic, false) != 0;
    }
    
    @Override
    public boolean callVideo(final String aCallNumber, final String aCleanNumber, final String aCallSipUri) {
        return call(aCallNumber, aCleanNumber, aCallSipUri, true, false, CallData.ECallType.Generic, false) != 0;
    }

    @Override
    public int prefixCall(final String aCallNumber, final String aCallSipUri, final String aCleanNumber) {       
        // usePrefix reaches rearrangeCallingString as its third argument, which inserts the
        // CustomPrefixCallingNumber setting after 'sip:'.
        return call(aCallNumber, aCallSipUri, aCleanNumber, false, false, CallData.ECallType.Generic, true);
    }

    @Override
    public void startTimerForPriDialer() {
    	// Re-enables the launcher alias one minute after a native dial disabled it, and replaces a
    	// timer that is still running.
    	Log.d(LOG_TAG, "startTimerForPriDialer");
    	// A running timer is interrupted and joined for up to 3 ms so that two timers do not
    	// overlap. An interrupted timer logs and exits without enabling the alias.
    	if(null != mStartTimerForPriDialerThread){
    		
    		if(mStartTimerForPriDialerThread.isAlive()){
    			Log.d(LOG_TAG, "startTimerForPriDialer clear previous one");
    			try {
    				mStartTimerForPriDialerThread.interrupt();
    				mStartTimerForPriDialerThread.join(3);
    				Log.d(LOG_TAG, "timer thread joined");
    			} catch (InterruptedException e) {
    				Log.e(LOG_TAG, e.toString());
    			}
    		}
    		
    		mStartTimerForPriDialerThread = null;
    	}
    	
    	Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "startTimerForPriDialer started");
				try {
					Thread.sleep(1000 * 60);
					Log.d(LOG_TAG, "startTimerForPriDialer after 1 minute. resume it");

					PackageManager packageManager = mContext.getPackageManager();
					String activityName;
					// The alias name depends on the tablet build. COMPONENT_ENABLED_STATE_DEFAULT
					// restores the manifest setting, and DONT_KILL_APP keeps the process alive.
					if (Utils.isTabletApp()){
						activityName = "com.cpc.tablet.ui.MainActAlias";
					}else{
						activityName = "com.lanvino.voip.ui.MainActAlias";
					}
					packageManager.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), activityName), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);						
					
				} catch (Exception e) {
					Log.d(LOG_TAG, "startTimerForPriDialer interrupted");
				}
			}
		};

		mStartTimerForPriDialerThread = new Thread(r);
		mStartTimerForPriDialerThread.start();
    }

    
    /**
     * Splits a dialed number at commas into the part to dial and DTMF groups for later. Each empty
     * segment adds one second of delay before the next group. Example: '123,,45,6' dials '123',
     * stores ',,45,6' in pausesString, and queues '45' after 2 s and '6' after 1 s.
     */
    private String arrangePauses(String aCallNumber){

    	int firstIndex = aCallNumber.indexOf(",");
    	if(firstIndex < 0){
    		this.pausesString = "";
    	}else{
    		this.pausesString = aCallNumber.substring(firstIndex);
    	}

		dialingPauseBeans = new ArrayList<DialingPauseBean>();
		DialingPauseBean dialingPauseBean;

		int delay = 1;
		// String.split drops trailing empty segments, so '123,,' queues nothing even though
		// pausesString keeps ',,'.
		String[] splitedPauses = aCallNumber.split(",");
		for (int i = 1; i < splitedPauses.length; i++) {
			if (TextUtils.isEmpty(splitedPauses[i])){
				delay++;
				continue;
			}

			dialingPauseBean = new DialingPauseBean();
			dialingPauseBean.setTime(delay);
			dialingPauseBean.setDtmfDigits(splitedPauses[i]);
			dialingPauseBeans.add(dialingPauseBean);
			delay = 1;
		}

		// The first segment is returned, so a number starting with a comma gives an empty string
		// to dial; a number made only of commas splits into nothing and is returned unchanged.
		return (splitedPauses == null || splitedPauses.length == 0) ? aCallNumber : splitedPauses[0];
    }
    
    private void executePauses(final int callId){

    	// Sends the queued DTMF groups on a worker thread, sleeping each group's delay in seconds
    	// before sending it. An interruption drops that group and the loop continues. The thread
    	// reads the dialingPauseBeans field when it runs, so a newer dial can replace the list.
    	if (null != dialingPauseBeans && dialingPauseBeans.size() > 0) {
    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				for (DialingPauseBean dialingPauseBean : dialingPauseBeans) {
    					try {
    						Thread.sleep(dialingPauseBean.getTime() * 1000);
    						sendDtmf(callId, dialingPauseBean.getDtmfDigits());
    					} catch (InterruptedException e) {
    						Log.w(LOG_TAG, e.getMessage());
    					}
    				}
    			}
    		};
    		Thread thread = new Thread(r);
    		thread.start();    		
    	} 
    }
    
	/**
	 * Tells whether a remote URI is one of the primary account's special service numbers: the call
	 * grabber URI, the meet-me conference URI or its quick-start form, or the grab-call number.
	 * rearrangeCallingString, the dial listener and generateCallLog use a true result to keep the
	 * number out of the call log.
	 */
	@Override
	public boolean genbandQSfeature(String aCallSipUri)
	{
		boolean addToList = false;
		if(aCallSipUri == null)
		{
			// With a null URI, the active call's remote user is tested; with no active call the
			// answer is false.
			CallData call = getActiveCall();
			if(call == null)
				return false;
			aCallSipUri = call.getRemoteUser();
		}
		
		if(mSettings.genbandEnabled())
		{
			Account primaryAccount = mAccounts.getPrimaryAccount();
			String meetMeConferenceSipUri = "";
			String grabCallSipUri = "";
			
			// Only a registered primary account is checked; otherwise the result is false.
			if(primaryAccount != null && primaryAccount.isRegistered())
			{
				boolean genbandCallGrabberEnabled = primaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
				boolean genbandMeetMeEnabled = primaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
				boolean genbandGrabCallEnabled = primaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled);
				
				if(genbandCallGrabberEnabled)
				{
					grabCallSipUri = primaryAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);
					if(grabCallSipUri != null && grabCallSipUri.equals(aCallSipUri))
					{
						addToList = true;
						Log.d(LOG_TAG, "Genband Call Grabber call will not be logged!");
						
						return addToList;
					}
				}
				
				if(genbandMeetMeEnabled)
				{
					meetMeConferenceSipUri = primaryAccount.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
					
					if(meetMeConferenceSipUri != null)
					{
						if (meetMeConferenceSipUri.equals(aCallSipUri)) {
							addToList = true;
							Log.d(LOG_TAG, "Genband Meet Me Conference call will not be logged!");

							return addToList;
						} else {
							// check QS
							int offset = meetMeConferenceSipUri.length();
							// Quick start means the meet-me URI followed by exactly 'QS'. Example:
							// meet-me URI '7000' matches '7000QS' but not '7000QS1'.
							if(aCallSipUri.length() > offset && aCallSipUri.startsWith(meetMeConferenceSipUri)) {
								if(aCallSipUri.substring(offset).equals("QS"))
									return true;
							}
						} 
					}
				}
				
				if(genbandGrabCallEnabled)
				{
					grabCallSipUri = primaryAccount.getStr(EAccSetting.GenbandAccGrabberCSNumber);
					if(grabCallSipUri != null && grabCallSipUri.equals(aCallSipUri))
					{
						addToList = true;
						Log.d(LOG_TAG, "Not logging Genband's Push to VoIP call!!");
						
						return addToList;
					}
				}
				return addToList;
			}
			else
			{
				Log.w(LOG_TAG, "Primary account is null or not registered!");
			}
		}
		return addToList;
	}
	
    /**
     * Routes a call by the account's calling mode when the server-specific mode is on. It returns
     * 0 to continue with a normal SIP dial, 1 when the call was handled another way or stopped
     * with a toast, and -1 on failure with mBriaError set; call() maps positive results to 1 and
     * the rest to 0.
     */
    private int genbandSpecificCall(Account acc, String aCallNumber, String aGenbandCallAdditional, String aCallSipUri, final boolean aMute, final boolean aVideoCall, final boolean usePrefix, int accountId) {
        if(acc == null)
        {
        	// A missing account only records an error here; the checks below decide whether the
        	// call proceeds.
        	mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
        }
        
		if (mSettings.genbandEnabled()) {
			INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
			// Any connection that is not cell counts as Wi-Fi; with Wi-Fi calling disabled, 0 is
			// returned and the call continues as normal SIP.
			if (connType != INetworkCtrlObserver.EConnType.CellLowSpeed && connType != INetworkCtrlObserver.EConnType.CellHighSpeed) {
				Log.d(LOG_TAG, "This is wifi.");    
				if (acc != null && !acc.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
					Log.d(LOG_TAG, "wifi calling mode not enabled");
					return 0;
				}
			}

			if(acc != null && acc.getAccountStatus().isRegistered())
			{
				// accountId carries the caller's calling mode. -1 means the mode for the current
				// network is read from the account.
				int callMode = accountId;
				if(callMode == -1)
				{
					if (connType == INetworkCtrlObserver.EConnType.CellLowSpeed || connType == INetworkCtrlObserver.EConnType.CellHighSpeed) 
						callMode = acc.getInt(EAccSetting.GenbandMobileDataCallingMode);
					else
						callMode = acc.getInt(EAccSetting.GenbandAccWifiCallingMode);
				}

				//test each mobile data client
				switch (callMode) {
				// Mode 0 shows a failure toast and returns 1, which call() treats as handled.
				case 0:// none
					String tCallFailed = Utils.getResourceString("tPhoneTabCallFailed");
					tCallFailed += " (" + Utils.getResourceString("tMobileDataCallingMode") + " - " + Utils.getResourceString("tNone") + ")";
					Toast.makeText(mContext, tCallFailed, Toast.LENGTH_LONG).show();
					return 1;
				// Mode 1 is plain VoIP. It leaves the switch with mGenbandSpecificCall still at
				// -1, so 0 is returned and the SIP dial follows.
				case 1:
					break;
				// Mode 2 dials the cleaned number on the native phone.
				case 2:// circuit switched
				{
					if (!placeCsCall(aCallNumber)){
						String tCSCallFailed = Utils.getResourceString("tCircuitSwitchCallFailed");
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, tCSCallFailed);
						return -1;
					}
					
					mGenbandSpecificCall = 2;
					break;
				}
				// Modes 100 and 101 need their features enabled on the account and start a
				// background server request, whose outcome arrives later.
				case 100:// single stage dialing
					if (acc.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
						if (!placeSsdCall(aCallNumber)){
							return -1;
						}
						
						mGenbandSpecificCall = 100;                                	                                  	
					} else {
						String tNoInternet = Utils.getResourceString("tNoWlanInternetAccess");
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, tNoInternet);
						return -1;
					}                               	
					break;
				case 101:// click to call
				{
					if (acc.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
						String path	= aCallNumber;
						// A quick-start meet-me destination is replaced by the conference URI
						// together with its access code.
						if (isGenbandMeetMeConference(path)){
                            path = makeMeetMeURI(acc);
                        }
						if (!placeClick2Call(path)){
							return -1;
						}
						
						mGenbandSpecificCall = 101;                                	                                  	
					} else {
						String tNoInternet = Utils.getResourceString("tNoWlanInternetAccess");
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, tNoInternet);
						return -1;
					}                               	
					break;
				}
				// Mode 200 hands the call back to the UI as event type 1 with the original
				// arguments, so the UI can choose how to call.
				case 200:// handed back to the UI
                    fireEventBackToUI(1,
                            new Object[]{aCallNumber, aGenbandCallAdditional, aCallSipUri, aMute, aVideoCall, usePrefix});					 
					return 1;
				default:
					String tClientProb = Utils.getResourceString("tMobileDataClientUnknown");
					Log.w(LOG_TAG, tClientProb);
					mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, tClientProb);
					return -1;
				}
			}  
			else
			{
				String tNotRegistered = Utils.getResourceString("tThereIsNoActiveAccount");
				Log.w(LOG_TAG, tNotRegistered);
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, tNotRegistered);
				return -1;
			}

			// An out-of-band call that was placed is remembered for 10 s, after which the timer
			// clears the mode; an existing timer is kept.
			if (0 < mGenbandSpecificCall) {
				if (null != mGenbandSpecificCallTimer) {
					Log.w(LOG_TAG, "mGenbandSpecificCall already created!");
				} else {
					mGenbandSpecificCallTimer = new Timer();
					mGenbandSpecificCallTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							cancelGenbandSpecificCall();
						}
					}, 10000);
				}
				return 1;
			}
        }

        return 0;
    }
    
    /**
     * Builds a meet-me URI from the account: conference URI, '@', domain, then the access code and
     * chair PIN parameters. Example: '7000', domain 'dom', code '55' and PIN '9' give
     * '7000@dom;accesscode=55;chairpin=9'; without a PIN it ends in ';chairpin'. An empty
     * conference URI yields an empty string.
     */
    private String makeMeetMeURI(Account account) {
        String uri = "";
        if (null != account) {
            String voicemailSipUri;
            String chairpersonPIN = account.getStr(EAccSetting.ChairpersonPIN);
            String accessCode = account.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
            String meetMeConferenceSipUri = account.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
            String domain = account.getStr(EAccSetting.Domain);
            if ( (null != meetMeConferenceSipUri) && (meetMeConferenceSipUri.length() > 0) ) {
                voicemailSipUri = meetMeConferenceSipUri;
            } else {
                return uri;
            }
            uri += voicemailSipUri;
            uri += "@";
            uri +=domain;
            if (!TextUtils.isEmpty(accessCode)) {
                Log.d(LOG_TAG, "Meet Me Conference, appended access code");
                uri += ";accesscode=" + accessCode;
                uri += ";chairpin";
                if (!TextUtils.isEmpty(chairpersonPIN)) {
                    Log.d(LOG_TAG, "Meet Me Conference, appended chair person PIN");
                    uri += "=" + chairpersonPIN;
                }
            }
        } else {
            Log.w(LOG_TAG, "primary account is null");
        }
        return uri;
    }
    
    private void cancelGenbandSpecificCall() {
		// Clears the out-of-band mode and cancels its timer. call() runs this before routing and
		// idle runs it on cleanup, so a stale mode does not carry over.
		if (0 < mGenbandSpecificCall) {
			mGenbandSpecificCall = -1;
		}

		if (null != mGenbandSpecificCallTimer) {
			mGenbandSpecificCallTimer.cancel();
			mGenbandSpecificCallTimer.purge();
			mGenbandSpecificCallTimer = null;
		}
	}

    public static void setmNumberToBeCalledWithNativeDialer(String aNumberToBeCalledWithNativeDialer){
        // Parks a number for the static native-dialer path; the field is static, so all instances
        // share it.
        PhoneController.mCleanNumberToBeCalledWithNativeDialer = aNumberToBeCalledWithNativeDialer;
    }
    
    public static void directCallToNativeDialer(Context context){
        // Dials the parked number, which must have been set, because the two-argument form
        // lowercases its input.
        directCallToNativeDialer(context, mCleanNumberToBeCalledWithNativeDialer);
    }
    
    public static void directCallToNativeDialer(Context context, String aNumberToBeCalledWithNativeDialer){
	    // Lowercases the number and keeps only characters outside a to z before starting the
	    // system call activity. Example: '12ab34' becomes '1234'.
	    String number = aNumberToBeCalledWithNativeDialer.toLowerCase(Locale.getDefault());
		String dialThis = ""; 
        for (int i=0; i<number.length(); i++){
            if ((int)number.charAt(i) < (int)'a' || (int)number.charAt(i) > (int)'z')
                dialThis += number.charAt(i);
        }
    
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + dialThis)); 
		// NEW_TASK is needed because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        context.startActivity(intent);
	}

    private int call(final String aCallNumber, final String aCleanNumber, final String aCallSipUri, final boolean aMute,
            final boolean aVideoCall, CallData.ECallType intercomCallType, final boolean usePrefix) {
        // Seven-argument form with calling mode -1 and the Generic call type.
        return call(aCallNumber, aCleanNumber, aCallSipUri, aMute, aVideoCall, intercomCallType, CallData.ECallType.Generic, usePrefix, -1);
    }


    private int call(String aDestination, String aNickname, String aContactDisplayName, boolean aSetupVideo,
                     boolean aWholeUri, CallData.ECallType aIntercomCallType, CallData.ECallType aCallType, boolean aDialPlanOnly, int aCallingMode)
    {
        // Places an outgoing VoIP call after a chain of gates: microphone permission on tablets,
        // diagnostic codes, emergency handling, enterprise routing, native-call and limit checks,
        // account choice, and URI building. It returns 1 when the call was dialed, handed off or
        // deferred, 2 when an emergency number went to the native dialer, and 0 on failure with
        // mBriaError set. When a hold comes first, the dial runs later in a listener, so 1 does
        // not guarantee the dial itself succeeded.
        Log.d(LOG_TAG, "call " + aDestination + " using " + aNickname +
                (TextUtils.isEmpty(aContactDisplayName) ? "" : (" " + aContactDisplayName)));

        Log.d(LOG_TAG, "offerVideo " + aSetupVideo + " forGrab="+aWholeUri +
                " intercomCallType="+aIntercomCallType+
                " callingMode="+aCallingMode+
                " mPushToCell=" + mPushToCell);

        // On tablets without RECORD_AUDIO, the arguments are kept in mDialData for use after the
        // permission is granted, and 1 is returned.
        if(!PermissionHandler.checkPermission( mContext, Manifest.permission.RECORD_AUDIO)
           && Utils.isTabletApp())
        {
            PermissionHandler.notify(Manifest.permission.RECORD_AUDIO,
                                     120,
                                     Utils.getResourceString("tPermissionMicrophone"),
                                     true);
            mDialData = new DialData(aDestination, aNickname, aContactDisplayName,
                    aSetupVideo, aWholeUri, aIntercomCallType,
                    aCallType, aDialPlanOnly,
                    aCallingMode);
            return 1;
        }

        // Reserved destination strings trigger diagnostics instead of a call: a Java exception,
        // three native crash tests, a failed assertion, or a heap dump with memory and class logs.
        // The assertion and heap-dump codes return 1.
        if (aDestination!=null) {
            if (aDestination.equals("*****27274#####")) {
                throw new RuntimeException("Test crash");
            } else if (aDestination.equals("*****6272741#####")) {
                NativeCrashHandler.testCrash1();
            } else if (aDestination.equals("*****6272742#####")) {
                NativeCrashHandler.testCrash2();
            } else if (aDestination.equals("*****6272743#####")) {
                NativeCrashHandler.testCrash3();
            } else if (aDestination.equals("*****277378#####")) {
                Log.assertTrue(false, LOG_TAG, "Test assertion");
                Toast.makeText(mContext, "Assertion failed", Toast.LENGTH_LONG).show();
                return 1;
            } else if (aDestination.equals("*****3867#####")) {
                Utils.createHeapDump();
                LogUtils.logMemoryInfo();
                LogUtils.logDebugInfo();
                LogUtils.logLoadedClasses();
                Toast.makeText(mContext, "Heap dump completed", Toast.LENGTH_LONG).show();
                return 1;
            }
        }


        // A pending out-of-band mode from an earlier call is dropped before routing.
        cancelGenbandSpecificCall();

        // first check whether emergency numbers are filtered
        if (mSettings.getBool(ESetting.EmergencyNumbersFiltering)
            && Validator.isEmergencyNumber(mEmergencyNumberList, aDestination))
        {
            // With filtering on, emergency numbers leave VoIP. On a device with telephony they go
            // to the native dialer after the CALL_PHONE check and the method returns 2; without
            // telephony the call continues over VoIP.
            Log.d(LOG_TAG, aDestination + " is emergency number. " +Utils.hasTelephony());
            if (aDestination == null) { //don't try to dial null like generic number
                return 1;
            }
            else
            if (Utils.hasTelephony()) {
                Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is "+ aDestination);
                // process call through native app

                if(!PermissionHandler.checkPermission( Utils.getContext(), Manifest.permission.CALL_PHONE))
                {
                    // The number is parked in the static field so that the permission callback can
                    // dial it later; 1 is returned meanwhile.
                    mCleanNumberToBeCalledWithNativeDialer = aDestination;
                    PermissionHandler.notify(Manifest.permission.CALL_PHONE,
                                             107,
                                             Utils.getResourceString("tCallPhonePermMissingExpl"),
                                             true);
                    return 1;
                }
                else {
                    directCallToNative(aDestination);
                }

                return 2;
            } else {
                Log.d(LOG_TAG, "Processing Emergency call over VoIP");
            }
        }
        else if (Validator.isEmergencyNumber(mEmergencyNumberList, aDestination)){
            // Without filtering, an emergency number still forces battery saver to
            // EBatterySaverMode.Never, both in memory and through a committed settings
            // transaction, before the VoIP dial.
            if ((EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class) != EBatterySaverMode.Never) {
                mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                //store updated battery saver value
                SettingsCtrl.SettingsUpdateTransaction updateTransaction = mSettings.startUpdateTransaction();
                updateTransaction.set(ESetting.BatterySaver, EBatterySaverMode.Never);
                updateTransaction.commitUpdates();
            }
        }

        Account primaryAccount = mAccounts.getPrimaryAccount();
        Account broadworksAccount = mAccounts.getAccount(mSettings.getStr(ESetting.BroadWorksAccountId));

        // When the primary account is the enterprise server account and enterprise calling is on,
        // the call goes through that server instead of SIP. The method then returns 1 without
        // touching mCalls.
        if (mSettings.isBroadworksEnabled() &&
            primaryAccount != null &&
            broadworksAccount != null &&
            primaryAccount.getStr(EAccSetting.Nickname).equals(broadworksAccount.getStr(EAccSetting.Nickname)) &&
            mSettings.getBool(ESetting.BroadWorksEnterpriseCall))
        {
			try {
				// Example: extension '4321' becomes '4321@' followed by the primary domain; a
				// destination containing '@' is used as it is.
				String extension = aDestination;
				if (!extension.contains("@")) {
					// add domain to call extension
					extension = aDestination + "@" + primaryAccount.getStr(EAccSetting.Domain);
				}
				((IBWServiceMgtCtrlActions) mController.getBWServiceMgtCtrl().getEvents())
						.callEnterpriseNumber(extension);
			}
			catch (BroadWorksException e) {
				// A server failure turns into a two-line error and a return of 0.
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
						-100,
						Utils.getResourceString("tBroadWorksServerIsBroken") + "\n" +
						Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted"));
				return 0;
            }
        }
        else
        {
            Log.d(LOG_TAG, "Default case.");
            String aDestinationAfterDialPlan;
            // An empty destination redials the last good URI; when there is none, the call fails.
            if(aDestination.length() == 0) {
                if(mLastGoodDialledUri.length() <= 0) {
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("msgNoAddressAvailable"));
                    return 0;
                } else {
                    aDestinationAfterDialPlan = mLastGoodDialledUri;
                }
            } else {
                aDestinationAfterDialPlan = aDestination;
            }

            // In the server-specific mode, a native call blocks outgoing VoIP unless push-to-cell
            // is active.
            if(mSettings.genbandEnabled()) {
                if(mNativeCallInProgress && !mPushToCell) {
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("msgNativeCallInProgress"));
                    Log.w(LOG_TAG, "Can not proceed with the call! Pure native call is in progreess.");
                    return 0;
                }
            } else if(mNativeCallInProgress && !mPushToCell) {
                // Outside that mode the block has exceptions: a whole-URI grab, or a destination
                // equal to the configured grab-call URI, may proceed during a native call.
                String  lGenbandAccClidRestrictCode;
                if( mSettings.genbandEnabled()) {
                    String nickname = "";
                    if (primaryAccount != null) {
                        nickname = primaryAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    }
                    lGenbandAccClidRestrictCode = nickname;
                } else {
                    lGenbandAccClidRestrictCode = mSettings.getStr(ESetting.GrabCallSipUri);
                }

                if (!aWholeUri && !aDestinationAfterDialPlan.equals(lGenbandAccClidRestrictCode==null?"":lGenbandAccClidRestrictCode)) {
                    {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                -100,
                                Utils.getResourceString("msgNativeCallInProgress"));
                        Log.w(LOG_TAG, "Can not proceed with the call! Native call is in progreess.");
                        return 0;
                    }
                }
            }

            // Out-of-band routing runs here, and a non-zero result ends this method.
            int resGenbandSpecificCall = genbandSpecificCall(primaryAccount, aDestinationAfterDialPlan, aNickname, aContactDisplayName,
                                                             aSetupVideo, aWholeUri, aDialPlanOnly, aCallingMode);
            if (resGenbandSpecificCall != 0) {
                Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + resGenbandSpecificCall);
                return resGenbandSpecificCall > 0 ? 1 : 0;
            }


            // The limit check uses greater-or-equal: with MAX_CALLS 2 and two listed calls, a
            // third outgoing call fails.
            if (mCalls.size() >= MAX_CALLS) {
                Log.d(LOG_TAG, "Too many calls");
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                        -100,
                        Utils.getResourceString("msgTooManyCalls"));
                return 0;
            }

            // Over cell data, VoIP needs both the account permission and the global permission.
            if (primaryAccount != null) {
                if (((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents())
                        .getConnectivityCtrl().getConnectionType() == IConnectivityCtrlObserver.EDataConType.eCell) {
                    if (!primaryAccount.getAllowVoipCallAcc() || !mSettings.getBool(ESetting.AllowVoipCalls)) {
                        mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                -100,
                                Utils.getResourceString("msgVoipCallsNotAllowed"));
                        Log.w(LOG_TAG, "Can not proceed with the call! No VoIP calls over cell data network are allowed.");
                        return 0;
                    }
                }
            }

            // Scan of the current calls. A confirmed call that is not held becomes the call to
            // hold (the last such call in list order wins). A pending outgoing call stops this
            // attempt. Ringing incoming calls are answered busy because the new outbound call
            // takes precedence.
            List<CallData> foregroundCalls = new ArrayList<CallData>();
            Log.d(LOG_TAG, "mCalls size " +mCalls.size());
            int onCallId = -1;
            synchronized (mCalls) {
                try {
                    for (CallData mCall : mCalls) {
                        Log.d(LOG_TAG, "mCall id " + mCall.getCallId() + " state " + mCall.getCallState().getValue());
                        if (mCall.getCallState() == ECallStates.STATE_CONFIRMED) {
                            if (!mCall.getOnHold()) {
                                onCallId = mCall.getCallId();
                                foregroundCalls.add(mCall);
                            }
                        } else if (mCall.getCallState() == ECallStates.STATE_CALLING
                                || (mCall.getCallState() == ECallStates.STATE_EARLY && mCall.getDirection() == 0)) {
                            // skip pending outbound call attempts, we are doing one already
                            Log.d(LOG_TAG, "Ignoring outbound attempt while one is pending");
                            foregroundCalls.clear();
                            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                                    -100,
                                    Utils.getResourceString("tOutgoingCallInProgress"));
                            return 0;
                        } else if (mCall.getDirection() == 1 && (mCall.getCallState() == ECallStates.STATE_INCOMING || mCall.getCallState() == ECallStates.STATE_EARLY)) {
                            Log.d(LOG_TAG, "Rejecting incoming call, since we are placing an outbound call");
                            mCallManager.hangupCallBusy(mCall.getCallId());
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "CallData error "+e);
                }
            }

            // Without a nickname, the registered primary account is used; otherwise the first
            // active SIP account is used and made primary.
            Account account = null;
            if(TextUtils.isEmpty(aNickname)) {
                // pick primary account
                Log.d(LOG_TAG, "aNickname is empty or null.");
                if(mAccounts.getPrimaryAccount() != null) {
                    Log.i(LOG_TAG, "Primary account exists");
                    if(mAccounts.getPrimaryAccount().getAccountStatus().isRegistered()) {
                        Log.i(LOG_TAG, "Primary account registered");
                        account = mAccounts.getPrimaryAccount();
                    }
                    else {
                        Log.i(LOG_TAG, "Primary account not registered, choosing a secondary account, if possible");
                        List<Account> activeAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
                        if(activeAccounts.size() != 0) {
                            Log.i(LOG_TAG, "Found secondary account making it Primary");
                            account = activeAccounts.get(0);
                            mAccounts.setPrimaryAccount(account);
                            Log.i(LOG_TAG,account.getStr(EAccSetting.Nickname) + " is no the Primary Account");
                        }
                    }
                }
                if(account == null) {
                    Log.e(LOG_TAG, "Primary account not found!");
                }
            }
            else { // pick corresponding account
                Log.d(LOG_TAG, "aNickname is " + aNickname);
                // With a nickname, the matching registered account is used. If the match is not
                // registered, the first active SIP account is used and made primary, and the scan
                // continues, so a later registered account with the same nickname can still
                // replace it.
                List<Account> accounts = mAccounts.getAccounts();
                for(Account acc:accounts){
                    Log.d(LOG_TAG, "Account " +acc.getStr(EAccSetting.Nickname)+", " +
                                   (acc.getAccountStatus().isRegistered() ? "registered" : "not registered").toString());
                    if(aNickname.equals(acc.getStr(EAccSetting.Nickname))) {
                        if(acc.getAccountStatus().isRegistered())
                        {
                            account = acc;
                            break;
                        }
                        else
                        {
                            //certain account is not registered, try to find the first available
                            List<Account> activeAccounts = mAccounts.getActiveAccounts(EAccountType.Sip);
                            if (activeAccounts.size() !=0) {
                                account = activeAccounts.get(0);
                                mAccounts.setPrimaryAccount(account);
                            }
                        }
                    }
                }
            }
            // The last resort is the primary account. The attempt fails when there is none, or
            // when it is neither registered nor explicitly deregistered.
            if(account == null) {
                // couldn't find the account or find available one
                Log.w(LOG_TAG,"Unable to retrieve account info "+aNickname);
                account = mAccounts.getPrimaryAccount();
                if(account == null) {
                    Log.e(LOG_TAG,"Primary account not found!");
                }
                if(account == null || (account.getAccountStatus()!=EAccountStatus.Deregistered && !account.getAccountStatus().isRegistered())){
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("tNoActiveAccount"));
                    //Account havent be chosen, this is a dead end.
                    for (CallData c : foregroundCalls) {
                        Log.d(LOG_TAG, "call id " + c.getCallId() + " was held due to failed call (1)");
                    }
                    foregroundCalls.clear();
                    return 0;
                }
            }

            // A deregistered account fails with tCannotPlaceCallMessage; this catches the primary
            // fallback that the check above let through.
            if(account.getAccountStatus() == EAccountStatus.Deregistered) {
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC
                        , -100
                        , Utils.getResourceString("tCannotPlaceCallMessage"));
                for (CallData c : foregroundCalls) {
                    Log.d(LOG_TAG, "call id " + c.getCallId() + " was held due to failed call (1)");
                }
                foregroundCalls.clear();
                return 0;
            }

            // Sets lOutUri, lNormalizedNumber and the log number from the destination;
            // aDialPlanOnly selects the custom prefix.
            rearrangeCallingString(aDestinationAfterDialPlan, account, aDialPlanOnly);

            // Video is offered when the account allows video and either the caller asked for it or
            // the account offers it by default.
            final boolean doOfferVideo = mAccounts.isVideoEnabled(account) && (aSetupVideo || account.getBool(EAccSetting.AlwaysOfferVideo));

            // Analytics counts the attempt as a voice call, and also as a video call when video is
            // offered.
            sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VoiceCall);
            if (doOfferVideo) {
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_VideoCall);
            }

            // ZTE workaround - setting volume to 0;
            boolean bChangeVolumes = false;
            int lVolumeAlarm = -1;
            int lVolumeDTMF = -1;
            int lVolumeMusic = -1;
            int lVolumeNotification = -1;
            int lVolumeRing = -1;
            int lVolumeSystem = -1;
            int lVolumeCall = -1;
            // On the one manufacturer matched here, non-zero stream volumes are saved and set to 0
            // before dialing; the dial listener restores them after a successful dial.
            if(Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE &&
               mContext != null) {
                bChangeVolumes = true;
                AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                lVolumeAlarm = am.getStreamVolume(AudioManager.STREAM_ALARM);
                lVolumeDTMF = am.getStreamVolume(AudioManager.STREAM_DTMF);
                lVolumeMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                lVolumeNotification = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                lVolumeRing = am.getStreamVolume(AudioManager.STREAM_RING);
                lVolumeSystem = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
                lVolumeCall = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                Log.d(LOG_TAG, "Volumes1: " +
                        lVolumeAlarm+" "+
                        lVolumeDTMF+" "+
                        lVolumeMusic+" "+
                        lVolumeNotification+" "+
                        lVolumeRing+" "+
                        lVolumeSystem+" "+
                        lVolumeCall);
                if(lVolumeAlarm > 0){
                    am.setStreamVolume(AudioManager.STREAM_ALARM,0,0);
                }
                if(lVolumeDTMF > 0){
                    am.setStreamVolume(AudioManager.STREAM_DTMF,0,0);
                }
                if(lVolumeMusic > 0){
                    am.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
                }
                if(lVolumeNotification > 0){
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,0,0);
                }
                if(lVolumeRing > 0){
                    am.setStreamVolume(AudioManager.STREAM_RING,0,0);
                }
                if(lVolumeSystem > 0){
                    am.setStreamVolume(AudioManager.STREAM_SYSTEM,0,0);
                }
                if(lVolumeCall > 0){
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,0,0);
                }
            }
            // Audio focus and the selected route are applied before the dial.
            mSoundManager.requestAudioFocus();
            mSoundManager.setAudioOutput(mPhoneAudioOutput);


			// The URI without the caller-ID blocking prefix is kept for messages, the failure log
			// and the domain comparison.
			String lOutUriWithoutClid = lOutUri;
            // Caller-ID blocking inserts the restrict code after 'sip:'. Example:
            // 'sip:5551234@dom' with code '*67' becomes 'sip:*675551234@dom'.
            if(mSettings.genbandEnabled() && primaryAccount!=null){
                if(primaryAccount.getBool(EAccSetting.CallNumberDisplayBlocking)) {
                    String lGenbandAccClidRestrictCode = primaryAccount.getStr(EAccSetting.GenbandAccClidRestrictCode);
                    if (!TextUtils.isEmpty(lGenbandAccClidRestrictCode)) {
                        StringBuilder lStrBuilder = new StringBuilder();
                        int lPrefixLength = 0;
                        if (lOutUri.startsWith("sip:")) {
                            lStrBuilder = lStrBuilder.append("sip:");
                            lPrefixLength = 4;
                        }
                        lStrBuilder = lStrBuilder.append(lGenbandAccClidRestrictCode)
                                .append(lOutUri = lOutUri.substring(lPrefixLength));
                        lOutUri = lStrBuilder.toString();
                        Log.i(LOG_TAG, "applying Genband Call Number Display Blocking for the outgoing call.");
                    } else {
                        Log.e(LOG_TAG, "GenbandClidRestrictCode is null or empty.");
                    }
                }
            }

            // Locals are copied into finals because the listener may run after this method has
            // returned.
            final String nickName = account.getStr(EAccSetting.Nickname);
            // final copies for use inside the listener
            final Account outboundAccount = account;
            final int heldCallId = onCallId;
            final boolean volAdjusted = bChangeVolumes;
            final int volAlarm = lVolumeAlarm;
            final int volDTMF = lVolumeDTMF;
            final int volMusic = lVolumeMusic;
            final int volNotification = lVolumeNotification;
            final int volRing = lVolumeRing;
            final int volSystem = lVolumeSystem;
            final int volCall = lVolumeCall;
			// The dial runs in this listener, either at once or after the foreground call has been
			// held.
			CallFeatureListener oncallfeatureListener = new CallFeatureListener() {
				@Override
				public void featureCompleted(CallFeatureEvent event) {
					// The dial reads the lOutUri field at run time; a result below 0 means the
					// call manager refused the dial.
					int callId = mCallManager.dial(lOutUri, nickName, doOfferVideo, aCallType, aIntercomCallType);

					if(callId < 0) { // call exception or invalid argument
						Log.d(LOG_TAG,"Call Failed "+lOutUri);

						// After a failed dial with no other calls, the state returns to idle. The
						// error suggests a playback stream setting, and a terminated outgoing log
						// entry is built.
						if(mCalls.size() == 0) { // first call
							resetPhoneState(EPhoneState.eIdle);
						}

						String msg ;
						if(lNormalizedNumber != null && lNormalizedNumber.length() > 0) {
							msg = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"), lNormalizedNumber, nickName);
						} else {
							msg = String.format(Utils.getResourceString("tPhoneTabCallFailedUsingAcc"), lOutUriWithoutClid, nickName);
						}
						msg += "\n\n"+String.format(Utils.getResourceString("tTryPlaybackStream"),
								Utils.getResourceString("tPlaybackStream"),
								Utils.getResourceString("tAdvancedSettings"),
								Utils.getResourceString("tDeviceHardware"));
						mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC
								, -100
								,msg);
						CommLog missedCall = new CommLog();
						missedCall.setCallDuration(0L);
						missedCall.setStatus(0);
						missedCall.setTime(new Date());
						missedCall.setCallStatus(ICommLog.ECallStatus.CALL_STATUS_TERMINATED);
						missedCall.setDirection(0);
						missedCall.setCallFilterType(LocalCallLogController.ECallLogFilterType.ALL);

						CallData callData = new CallData(-1, lOutUriWithoutClid);
						callData.setCallType(aIntercomCallType);
						callData.setAccountNickname(outboundAccount.getStr(EAccSetting.Nickname));
						callData.setCallState(ECallStates.STATE_CALLING);
						callData.setPrevCallState(callData.getCallState());
						callData.setDirection(0);
						if (TextUtils.isEmpty(aContactDisplayName)) {
							updateCallDataFromContacts(aDestinationAfterDialPlan, callData);
						} else {
							callData.setContactDisplayName(aContactDisplayName);
						}
						if (mNumberForCallLog != null) {
							callData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
						}
						missedCall.setDisplayName(callData.getRemoteDisplayName());
						missedCall.setAccountNickname(callData.getAccountNickname());
						missedCall.setOrigCallId(callData.getCallId());
						//no recording file
						missedCall.setRecordingFile("");

						fireOnNewCommLog(missedCall);
					} else {
						// Volumes zeroed before dialing are restored on success; streams that were
						// already 0 are left alone.
						if (volAdjusted) {
							AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
							if(volAlarm > 0){
								am.setStreamVolume(AudioManager.STREAM_ALARM,volAlarm,0);
							}
							if(volDTMF > 0){
								am.setStreamVolume(AudioManager.STREAM_DTMF, volDTMF, 0);
							}
							if(volMusic > 0){
								am.setStreamVolume(AudioManager.STREAM_MUSIC, volMusic, 0);
							}
							if(volNotification > 0){
								am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volNotification, 0);
							}
							if(volRing > 0){
								am.setStreamVolume(AudioManager.STREAM_RING, volRing, 0);
							}
							if(volSystem > 0){
								am.setStreamVolume(AudioManager.STREAM_SYSTEM, volSystem, 0);
							}
							if(volCall > 0){
								am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volCall, 0);
							}
							int lVolumeAlarm1 = am.getStreamVolume(AudioManager.STREAM_ALARM);
							int lVolumeDTMF1 = am.getStreamVolume(AudioManager.STREAM_DTMF);
							int lVolumeMusic1 = am.getStreamVolume(AudioManager.STREAM_MUSIC);
							int lVolumeNotification1 = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
							int lVolumeRing1 = am.getStreamVolume(AudioManager.STREAM_RING);
							int lVolumeSystem1 = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
							int lVolumeCall1 = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
							Log.d(LOG_TAG, "Volumes2: " +
									lVolumeAlarm1+" "+
									lVolumeDTMF1+" "+
									lVolumeMusic1+" "+
									lVolumeNotification1+" "+
									lVolumeRing1+" "+
									lVolumeSystem1+" "+
									lVolumeCall1);
						}

						// The new call is taken from the call manager by the id the dial returned.
						CallData callData = mCallManager.getCall(callId);
						String domain = compareExtension(lOutUriWithoutClid, outboundAccount.getStr(EAccSetting.Domain));
						// The call held to make room is tagged with this call's id, so idle
						// resumes it when this call ends.
						if(heldCallId != -1) {
							CallData callData2 = mCallManager.getCall(heldCallId);
							if(callData2 != null) {
								callData2.setForcedHoldByVOIPCall(true);
								callData2.setForcedHoldByVOIPCallId(callId);
							}
						}
						// compareExtension returns the dialed domain only when it differs from the
						// account domain, and the logged number then keeps that domain.
						if(domain != null) {
							callData.setRemoteUserNoDialPlanApplied(callData.getRemoteUser()+"@"+domain);
							if (Utils.isPhytter() && Validator.isNumeric(callData.getRemoteUser())) {
								callData.setRemoteUserNoDialPlanApplied(callData.getRemoteUser());
							}
						}

						// Only successful dials update the redial target.
						mLastGoodDialledUri = lOutUri;
						// The number the user entered replaces the logged number unless it is a
						// special service number.
						if (mNumberForCallLog != null) {
							if (!genbandQSfeature(callData.getRemoteUser())) {
								callData.setRemoteUserNoDialPlanApplied(mNumberForCallLog);
							}
						}

						// Presence changes to on-the-phone at dial time, under the same rules used
						// on confirmation.
						if (mSettings.getBool(ESetting.FeatureManagePresenceByApp) && mSettings.getBool(ESetting.ImPresence) &&
								!mSettings.getBool(ESetting.FeaturePassivePresence) &&
								mSettings.checkAppFeature(ESetting.FeatureImps)) {
							Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
							if(presence != null && (presence.getStatus()== Presence.EPresenceStatus.eAvailable || presence.getStatus() == Presence.EPresenceStatus.eConnected)) {
								if(TextUtils.isEmpty(presence.getRealPresenceNote())) {
									callData.setPreCallPresence(presence);
									setPreCallPresence(presence);
									Presence presence1 = new Presence(null, null);
									presence1.setStatus(Presence.EPresenceStatus.eOnThePhone);
									((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).updatePresence(presence1, false);
								}
							}
						}

						// Contact details are looked up in the background, using the
						// caller-supplied display name.
						updateCallDataAsync(aDestinationAfterDialPlan, callData, aContactDisplayName);
						Log.d(LOG_TAG, "mCalls size =" + mCalls.size());
						mSoundManager.requestAudioFocus();
						fireOnPowerManagerActivate();
						// The phone state becomes ringing and observers are told at once.
						mPhoneState = EPhoneState.eRinging;
						fireOnPhoneStateChanged(mPhoneState);
					}
				}
			};
            // With a foreground call, that call is held first and the dial runs when the hold
            // completes; a refused hold fails the attempt. Without one, the listener runs at once
            // with a null event.
            if(onCallId != -1) {
                if(!mCallManager.hold(onCallId, oncallfeatureListener)){
                    mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                            -100,
                            Utils.getResourceString("tErrorOnCall"));
                    return 0;
                }
                return 1;
            } else {
				oncallfeatureListener.featureCompleted(null);
            }
        }

        return 1;
    }

	private boolean rearrangeCallingStringForCircuitSwitch(String fromLclUri, Account fromLclAccount)
	{
		// Prepares a number for a native circuit-switched call: pauses are split off, a URI is cut
		// to its user part, and only input that Validator.isNumeric accepts goes on. Example:
		// '5551234,,9' gives mNumberForCallLog '5551234,,9' and lNormalizedNumber as the dial-plan
		// result of '5551234'.
		boolean ret = false;
		lNormalizedNumber = "";
		lOutUri= "";
		String tmpFromLclUri = fromLclUri;
		
		tmpFromLclUri = arrangePauses(tmpFromLclUri);
		
		if (tmpFromLclUri.contains("@")){
			// URI - get username
			String[] uriComponents = tmpFromLclUri.split("@");
			if ((uriComponents.length > 0) && (uriComponents[0]!=null) && uriComponents[0].length() > 0){
				tmpFromLclUri = uriComponents[0];
			}
			else return ret;
		} 
		if (Validator.isNumeric(tmpFromLclUri) )
		{
			// phone number
			String cleannumber = "";
			// Non-digit characters are dropped from the number, whatever the validator accepted.
			for (int i = 0; i < tmpFromLclUri.length(); i ++)
			{ 
			    if (Character.isDigit(tmpFromLclUri.charAt(i)) == true) //If this character is a digit
			    { 
			        cleannumber = cleannumber + tmpFromLclUri.charAt(i);   //Append to cleannumber
			    }
			}
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = cleannumber+pausesString;
			lNormalizedNumber = applyDialPlan(cleannumber, fromLclAccount);
			// lOutUri holds the bare normalized number here, not a SIP URI.
			lOutUri+=lNormalizedNumber;
			ret = true;
		}
		return ret;	
	}
			
	private void rearrangeCallingString(String fromLclUri, Account fromLclAccount, boolean fromTransfer){
		// Turns a destination into the SIP URI in lOutUri, the dialed number in lNormalizedNumber
		// and the log number in mNumberForCallLog. When the third argument is true, the
		// CustomPrefixCallingNumber setting is inserted after 'sip:'. Pauses are split off first
		// and kept for executePauses.
		lNormalizedNumber = "";
		lOutUri= "";
		String customPrefixCallingNumber="";		
		if (fromTransfer)
		{
			customPrefixCallingNumber = mSettings.getStr(ESetting.CustomPrefixCallingNumber);
		}
		String tmpFromLclUri = fromLclUri; 
		tmpFromLclUri = arrangePauses(tmpFromLclUri);
		// A URI needs at least one character before '@'; a destination like '@dom' is handled as a
		// number.
		if (tmpFromLclUri.contains("@") && tmpFromLclUri.indexOf("@") > 0) { // URI
			Log.d(LOG_TAG, "Calling URI " + tmpFromLclUri);
			// A full 'sip:' URI is kept as it is, with the prefix inserted. Example with prefix
			// '9': 'sip:bob@dom' becomes 'sip:9bob@dom'.
			if (tmpFromLclUri.startsWith("sip:")) {
				lOutUri = tmpFromLclUri.substring(0, 4)	+ customPrefixCallingNumber
						+ tmpFromLclUri.substring(4, tmpFromLclUri.length());
			} else {
				lOutUri = "sip:";
				lOutUri += tmpFromLclUri;
				// A bare user@domain is split; a numeric user goes through the dial plan and gets
				// ';user=phone' when the account uses Tel URIs. Example: '5551234@dom' becomes
				// 'sip:5551234@dom', with the number in its dial-plan form.
				StringTokenizer st = new StringTokenizer(tmpFromLclUri, "@");
				String user = "";
				String domain = "";
				try {
					user = st.nextToken();
					domain = st.nextToken();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing dialed number \""
							+ tmpFromLclUri + "\" " + e);
				}
				if (!Validator.containsCharacters(user)) {
					lNormalizedNumber = applyDialPlan(user, fromLclAccount);
					lOutUri = "sip:";
					lOutUri += customPrefixCallingNumber;
					lOutUri += lNormalizedNumber;
					lOutUri += "@";
					lOutUri += domain;

					if (Boolean.valueOf(fromLclAccount
							.getBool(EAccSetting.TelUri))) {
						lOutUri += ";user=phone";
					}
				} else {
					// A user part with letters is kept verbatim after 'sip:' and the prefix.
					lOutUri = "sip:" + customPrefixCallingNumber + tmpFromLclUri;
				}
			}
			mPrevNumberForCallLog = mNumberForCallLog;
			// For URIs, the log keeps the destination without its pauses.
			mNumberForCallLog = tmpFromLclUri;
		} else {
			// Without '@', an alphanumeric destination passes unchanged and skips the dial plan. A
			// number keeps its digits and the characters in the allowed set, so '(555) 123-4'
			// stays intact before the dial plan.
			if (Validator.containsCharacters(tmpFromLclUri)) {
				// Alpha numerical support. "blah" -> blah@domain.example
				lNormalizedNumber = tmpFromLclUri;
				// Special service numbers leave the previous log number in place.
				if(!genbandQSfeature(lNormalizedNumber)){	
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lNormalizedNumber+pausesString;
				}
			} else {
				// parse as number
				String cleannumber = "";
				for (int i = 0; i < tmpFromLclUri.length(); i++) {
					Character tmpChar = tmpFromLclUri.charAt(i);
					if (Character.isDigit(tmpChar)
							|| ("_+-*#.,@()pw /$:".indexOf(tmpChar) > -1)) {
						cleannumber += tmpFromLclUri.charAt(i);
					}
				}
				if(!genbandQSfeature(cleannumber)){	
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = cleannumber+pausesString;
				}
				lNormalizedNumber = applyDialPlan(cleannumber, fromLclAccount);
			}

			// Construct SIP URI

			String domain = fromLclAccount.getStr(EAccSetting.Domain);

			Boolean useTelURI = fromLclAccount.getBool(EAccSetting.TelUri);
			Log.d(LOG_TAG, "Using domain " + domain);

			// special case for Genband Application Server- MeetMe Conference
			if (isGenbandMeetMeConference(lNormalizedNumber)) {
				// A quick-start meet-me destination is rewritten to the conference URI. With an
				// access code, the URI is wrapped in angle brackets so its parameters stay inside
				// it, as in '<sip:7000@dom;accesscode=55;chairpin=9>'.
				lOutUri = "sip:";
				Account primaryAcc = mAccounts.getPrimaryAccount();
				if (primaryAcc != null) {
					String chairpersonPIN = primaryAcc.getStr(EAccSetting.ChairpersonPIN);
					String accessCode = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
					String sipUri = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
					if (sipUri != null && sipUri.length() > 0) {
						lOutUri += sipUri;
						lOutUri += "@";
						lOutUri += domain;
						if (!TextUtils.isEmpty(accessCode)) {
							Log.d(LOG_TAG, "Meet Me Conference, appended access code");
							//Surround the URI in angle brackets and append parameters 
							lOutUri = "<" + lOutUri;
							lOutUri += ";accesscode=" + accessCode;
							lOutUri += ";chairpin=";
							if (!TextUtils.isEmpty(chairpersonPIN)) {
								Log.d(LOG_TAG, "Meet Me Conference, appended chair person PIN");
								lOutUri += chairpersonPIN;
							}
							lOutUri += ">";
						}				
					}
				} else {
					Log.w(LOG_TAG, "primary account is null");
				}
			} else {
				// Standard form: 'sip:' + prefix + number + '@' + account domain, plus
				// ';user=phone' for Tel URI accounts. Example: number '5551234', domain 'dom' and
				// no prefix give 'sip:5551234@dom'.
				lOutUri = "sip:";
				lOutUri += customPrefixCallingNumber;			
				lOutUri += lNormalizedNumber;
				lOutUri += "@";
				lOutUri += domain;

				if (useTelURI) {
					lOutUri += ";user=phone";
				}
			}				
		}		
	}
	
	private boolean placeCsCall(final String toLclUri) {
		// Dials the log number natively, meaning the cleaned digits plus any pause tail rather
		// than the dial-plan output; returns false when the destination is not numeric.
		boolean result = false;
		if (rearrangeCallingStringForCircuitSwitch(toLclUri, mAccounts.getPrimaryAccount())){
			dialNative(mNumberForCallLog, false);
			result = true;
		}
		return result;			
	}
	
	private boolean placeSsdCall(final String toLclUri) {
		// Asks the single-stage dialing server for a number to call and then dials it natively. It
		// returns true once the request thread has started; the outcome arrives later on the main
		// thread.
		boolean result = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		if (genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered) ) {
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreWamCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify);
			
			rearrangeCallingString(toLclUri, genbandAccount, false);
			String tmpLclUri = lOutUri;
			// A SIP URI is sent as it is; anything else is sent as a tel: URI.
			final String recipientAddress = tmpLclUri.startsWith("sip:") ? tmpLclUri : "tel:" + tmpLclUri;
			
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					final ImrnResponseDO responseObj = new ImrnResponseDO();
					try {
						SingleStageDialingWamClient.placeCall(
								genbandAccount.getStr(EAccSetting.UserName) + "@" + genbandAccount.getStr(EAccSetting.Domain),
								genbandAccount.getStr(EAccSetting.Password),
								genbandAccount.getStr(EAccSetting.GenbandAccWamUrl), 
								genbandAccount.getStr(EAccSetting.GenbandAccImrnRealm),
								genbandAccount.getStr(EAccSetting.GenbandMobileDn),
								recipientAddress, 
								httpUserAgent, 
								ignoreWamCertVerify,
								responseObj);
						
					} catch (GenbandException e) {
						responseObj.setErrorDescription(e.getMessage());
					}
					
					Threading.executeOnMainThread(new Runnable() {
						
						@Override
						public void run() {

							// A returned number beginning with 'tel:' has the scheme stripped
							// before the native dial. Without a number, a message with the HTTP
							// status is shown.
							if (responseObj.getImrn() != null) {
								String num="";
								if (responseObj.getImrn().startsWith("tel:")) {
									num = responseObj.getImrn().substring("tel:".length());
								}
								dialNative(num, false);
							} else {
								displayMessage(Utils.getResourceString("tCannotPlaceTheCall")+" (" + responseObj.getHttpStatusCode() + ")");
							}
						}
					});
				}
			};
			new Thread(task).start();
			result = true;
		} else {
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		return result;
	}
	
	private boolean placeClick2Call(String destinationAddress) {
		// Asks the click-to-call server to connect the account's mobile number with the
		// destination; this needs a registered primary account and a mobile number. True means the
		// request thread started, and errors are shown as messages on the main thread.
		boolean result = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		final String recipientAddress = destinationAddress;
		if (genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered) ) {
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
			if (TextUtils.isEmpty(genbandAccount.getStr(EAccSetting.GenbandMobileDn))) {
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tClick2CallErrorMobileDnNumberFieldIsRequred"));
			} else {
				Runnable task = new Runnable() {
					
					@Override
					public void run() {
						try {
							Click2CallSopiClient.placeCall(
									genbandAccount.getStr(EAccSetting.UserName) + "@" + genbandAccount.getStr(EAccSetting.Domain),
									genbandAccount.getStr(EAccSetting.Password),
									genbandAccount.getStr(EAccSetting.GenbandAccSopiServer),
									genbandAccount. getStr(EAccSetting.GenbandMobileDn),
									recipientAddress, 
									httpUserAgent, 
									ignoreSopiCertVerify);
						} catch (final GenbandException e) {
							Threading.executeOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									displayMessage(e.getMessage());
								}
							});
						}
					}
				};
				new Thread(task).start();
				result = true;
			}
		} else {
			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		return result;
	}
	
	@Override
	public boolean isAboutToTransfer() {
		return mIsAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean isAboutToTransfer) {
		this.mIsAboutToTransfer = isAboutToTransfer;
	}

	@Override
	public boolean isAboutToAddCall() {
		return mIsAboutToAddCall;
	}

	@Override
	public void setAboutToAddCall(boolean isAboutToAddCall) {
		this.mIsAboutToAddCall = isAboutToAddCall;
	}

	@Override
	public boolean hold(int handle) {
		// Holds through the private helper; the result tells whether the call manager accepted the
		// request.
		return hold(handle, false);
	}

	@Override
	public String getLastCalled() {
		// Chooses the redial number: the monitored shared line's last dialed number when that line
		// is selected, else the enterprise server log's last dialed item, else the last
		// non-anonymous local log entry. The local fallback also overwrites mNumberForCallLog,
		// even with an empty result.
		String result = "";
		
		ICallMonitorActions callMonitorCtrl = (ICallMonitorActions)mController.getCallMonitorCtrl().getEvents();
		boolean isCallMonitorEnabled = mSettings.getBool(ESetting.FeatureCallMonitor);
		boolean isScaEnabled = mSettings.getBool(ESetting.FeatureSharedCallAppearance);
		if (isCallMonitorEnabled && isScaEnabled && !TextUtils.isEmpty(callMonitorCtrl.getSelectedScaMonitoredLine()) && callMonitorCtrl.getLastDialedNumber() != null) {
			result = callMonitorCtrl.getLastDialedNumber();
		} else {
			ICommLogCtrlEvents bwCommCtrl = (ICommLogCtrlEvents)mController.getBroadWorksCommLogCtrl().getEvents();
			if (mSettings.isBroadworksEnabled() && bwCommCtrl.getListSize() > 0 && bwCommCtrl.getLastDialedItem() != null) {
				result = bwCommCtrl.getLastDialedItem().getNumber();
			}
			if (result.length() <= 0) {
				mNumberForCallLog = "";
				ICommLogCtrlEvents localCommCtrl = (ICommLogCtrlEvents)mController.getLocalCommLogCtrl().getEvents();
				
				if (localCommCtrl.getLastDialedItem() != null && !localCommCtrl.getLastDialedItem().isAnonymous()) {
					mNumberForCallLog = localCommCtrl.getLastDialedItem().getNumber();
				} 
				result = mNumberForCallLog;							
			}
		}
		return result;
	}

	@Override
	public String callVoiceMail(String accUri) {
		// Dials the voicemail number of the account whose nickname matches case-insensitively. It
		// returns null on success, or a message for a missing account, a missing number or a
		// failed call. The nickname reaches call() in its nickname slot.
		List<Account> accList = mAccounts.getAccounts();
		
		Account acc = null;
		for (int i = 0; i < accList.size(); i++) {
			if (accUri.equalsIgnoreCase(accList.get(i).getStr(EAccSetting.Nickname))) {
				acc = accList.get(i);
				break;
			}
		}
		
		String errorDescription = null;
		if (acc == null) {
			Log.w(LOG_TAG, "Can't find account " + accUri);
			errorDescription = Utils.getResourceString("tNoActiveAccount");
		} else {
			String number = acc.getStr(EAccSetting.VMNumber);
			if (!TextUtils.isEmpty(number)) {
				int returnCode = call(number, accUri, "", CallData.ECallType.Generic);			
				if (returnCode == 0) {
					errorDescription = getLastError().getDescription();
				}
			} else {
				errorDescription = String.format(Utils.getResourceString("tEnterThe"), Utils.getResourceString("tVMNumber"));
			}
		}
		return errorDescription;
	}
	
	@Override
	public BriaError getLastError() {
		return mBriaError;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void idle(int callId) {
        // Final cleanup of one call, reached from the disconnect branch and from
        // onCallListChanged. It logs and reports the call, restores presence, removes the call,
        // and then sets the phone state and audio from the calls that remain; with no calls left,
        // the device returns to its idle setup.
        Log.d(LOG_TAG, "Idle(" + callId + ")");

        cancelGenbandSpecificCall();

        boolean required = false;
        boolean modeIncomingUnanswered = false;

        // handle call quality before call stats are pulled from SDK
        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID())
        {
            // Quality scoring must run before call stats are read from the SDK, and it runs only
            // in debug builds or for market-licensed apps.
            if (ClientConfig.get().isDebugMode() || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
            {
                processCallQualityAction();
            }
        }

        // Negative ids skip the per-call work but still run the state handling below.
        if (callId >= 0) {
            synchronized (mCalls) {
                for (CallData callData : mCalls) {
                    if (callId == callData.getCallId()) {

                        // The quality report is sent only for the measured call.
                        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
                            sendVqMonReport(callData);
                        }

                        // Calls marked duplicate in OnCallStateChange are not logged.
                        if (!callData.getDuplicate()) {
                            writeCallLog(callData);
                        }

                        if (mCurrentCallStats != null) {
                            // Only for the active call
                            if (mCurrentCallStats.getID() == callData.getCallId()) {
                                processNoAudio(callData);
                            }
                        }

                        // Presence is restored only when the app manages it and this is the last
                        // listed call, and only while the status is still the automatic
                        // on-the-phone with no note.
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
                            modeIncomingUnanswered=true;
                        }

                        // Analytics and the statistics log are collected while the call is still
                        // listed.
                        collectAnalyticsData(callData);

                        String callStatsString = mCallManager.getCallStatistics(callId);
                        if(callStatsString!=null && !TextUtils.isEmpty(callStatsString.trim())){
                            Log.i(LOG_TAG, "Call statistic for callId = " + callId +":\n" + callStatsString);
                        }
                        else{
                            Log.i(LOG_TAG, "Call statistic for callId is null/empty");
                        }

                        required = true;
                    }
                }
            }
        }

        // Removal happens after the loop, because removing inside the for-each over mCalls would
        // break the iteration.
        if(required){
            removeCall(callId, null);
            Log.d(LOG_TAG, "Removed call, mCalls size =" + mCalls.size());
        }

        // The measured call's statistics are dropped here.
        if (mCurrentCallStats != null && callId == mCurrentCallStats.getID()) {
            Log.d(LOG_TAG, "Active call disconnected");
            mCurrentCallStats = null;
        }

        // When calls remain, a pending one sets the incoming or ringing state; otherwise the state
        // becomes in-call.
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
                        // A held call is resumed when it was held to make room for the call that
                        // just ended and no other call is being measured.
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
            // When no calls remain, the default route is applied unless a post-native restore is
            // pending, battery saver status is refreshed, the microphone is unmuted and power
            // management is released.
            if (!mRestoreDevice) {
                setDefaultAudioOutput();
            }
            resetPhoneState(EPhoneState.eIdle);

            ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).updateBatterySaverStatus();

            setMicrophoneMute(false);

            fireOnPowerManagerDeactivate();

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

    /**
     * Remembers the first disconnected call of the call list as the last call.
     */
    private void copyLastCallData() {
        // Works on a snapshot and keeps the first disconnected call in list order; it stays null
        // when none is found.
        ArrayList<CallData> lAllCalls = getCallListCopy();

        mCDLastCall = null;
        if (lAllCalls.size() == 0) {
            Log.e(LOG_TAG, "Call list is empty");
            return;
        }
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
        // addAll copies through the synchronized list's toArray, which takes the list lock, so the
        // snapshot is consistent. The CallData objects themselves are shared, not copied.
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
        // Returns calls whose nickname equals the given name; calls without a nickname are
        // skipped.
        ArrayList<CallData> callDataList = new ArrayList<CallData>();
        for(CallData callData : mCalls){
            String nickname = callData.getAccountNickname();
            if(!TextUtils.isEmpty(nickname) && nickname.equals(name)){
                callDataList.add(callData);
            }
        }
        return callDataList;
    }

    @Override
    public CallData getCall(int callId) {
        // Searches mCalls, not the call manager, and returns null with a warning for unknown ids.
        for(CallData callData : mCalls){
            if( callData.getCallId() == callId ){
                return callData;
            }
        }
        Log.w(LOG_TAG,"getCall - Could not find call for callId: "+callId);
        return null;
    }


    public void cleanupQuietly(int id) {
        // Logs and removes one call without the disconnect side effects of ringtone, phone state
        // and idle.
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
            // during this pass, and mCalls is refilled in place from the copy. Exceptions
            // inside the loop are logged and swallowed, so this check still runs.
            if(callsCopy.size() != mCalls.size()){
                //if the mCalls changed during this transaction replace with updated copy
                mCalls.clear();
                mCalls.addAll(callsCopy);
            }
        }
    }

    public void resetPhoneState(EPhoneState state){
        // Sets the state at once and notifies observers on the main thread. The runnable reads
        // mPhoneState when it runs, so it reports the latest state, which may differ from this
        // argument.
        mPhoneState = state;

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
        // Merges calls locally: recording is paused for each call first, and then the media of the
        // calls is connected.
        Log.d(LOG_TAG, "conference");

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
        // Merges two calls through the server, but does nothing while a conference is still being
        // set up. Recording on each leg is paused first, and a refused request shows a toast.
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
        if(!mCallManager.connectServerConference(callId1, callId2, listener)){
            Toast.makeText(mContext, Utils.getResourceString("tConferenceNotPossible"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hangup(int id) {
        // Ends a call; with auto-resume on and two calls listed, it resumes the other one. The
        // ending call is still listed here, so the first call is resumed if it is held, otherwise
        // the second.
        Log.d(LOG_TAG, "hangup() " + id);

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
        // Does nothing before onReadyCtrl or once teardown has started; returns true in both
        // cases.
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

        // Refused with no calls or during a native call. Otherwise the call manager's result is
        // returned, and a 200 completion applies the audio route again.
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

        // Blind transfer: the account is chosen, the target URI is built, the call is held, and
        // the transfer starts from the hold listener. A non-200 result resumes the call. With
        // nativeCallInProgress true, a 20 s window opens in which a native incoming call counts as
        // the hand-off.
        if(TextUtils.isEmpty(transferAccount)) {
            lAcc = mAccounts.getPrimaryAccount();
            if(lAcc == null) {
                Log.e(LOG_TAG, "Primary account not found!");
            }
        }
        else {
            // The loop does not break, so the last account with a matching nickname wins.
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
                mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC,
                        -100, Utils.getResourceString("tNoActiveAccount"));
                return;
            }
        }

        String transferUri = null;

        // A target with '@' only gets a 'sip:' prefix if it lacks one.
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

            // A target that does not start with a letter is reduced to digits, '*', '#' and '+'
            // and run through the dial plan. Example: '+1 (555) 010' becomes '+1555010' before the
            // dial plan is applied.
            Character firstLetter = Character.valueOf(target.charAt(0));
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
            // The URI is 'sip:' + target + '@' + domain, with ';user=phone' for Tel URI accounts.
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
                        // On transfer completion the in-progress flag is cleared. A non-null
                        // result other than 200 resumes the call, while a null event counts as
                        // success.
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

        // An unknown call, or one already on hold, is transferred without a hold.
        if( callData != null && !callData.getOnHold()){
            mCallManager.hold(callId, listener);
        }
        else{
            //If the call is not known or already on hold, transfer right away
            listener.featureCompleted(null);
        }

        //wait 20 sec for incoming call during transfer
        if(nativeCallInProgress){
            // A previous window thread is interrupted, which makes it return without clearing the
            // flag; the new thread clears the flag after 20 s.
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
                        return;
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
        // Attended transfer of the first call to the second; completion is only logged.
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
        // Joint recording of the listed calls is paused before the call manager splits the
        // conference.
        Log.d(LOG_TAG, "splitConference");

        int[] callIds = new int[mCalls.size()];

        for (int i = 0; i < mCalls.size(); i++) {
            callIds[i] = mCalls.get(i).getCallId();
        }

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
        // Sends DTMF with the method from the call's account, defaulting to RFC, after playing the
        // tone locally with the microphone briefly muted.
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
        // Plays the tone locally only, without muting the microphone or sending anything.
        PlayDtmfLocally(digit, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConferenceCall() {
        // A conference needs between 2 and MAX_CALLS listed calls, the in-call state, and the
        // in-conference flag on every listed call.
        if (mCalls.size() > MAX_CALLS || mCalls.size() < 2) return false;

        if ( mPhoneState != EPhoneState.eInCall ) return false;

        for (CallData call : mCalls) {
            if (!call.getInConference()) return false;
        }

        return true;
    }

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
        // Uses the same ids as the recording actions: two sorted ids in a conference, or the
        // active call's id.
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

    private int[] _getCallIdsForCallRecordingAction() {
        // Ids for recording actions. In a conference the two ids come back in ascending order, so
        // ids 7 and 3 give {3, 7}, unless both legs are held. Outside a conference it is the
        // active call when it is not held and the state is in-call. Null means no recording action
        // applies.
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
        // Matches the nickname case-insensitively; returns null when there is no account or no
        // number.
        Account vmAccount = null;
        List<Account> accounts = mAccounts.getAccounts();

        for (int i = 0; i < accounts.size(); i++) {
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

        // Swaps the two listed calls: the held one is resumed after the other is held, cancelled,
        // or, if it is a ringing incoming call, left alone. It needs exactly two calls and no swap
        // in progress.
        Log.d(LOG_TAG, "swap()");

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

            // Classification: the held call is the one to bring back, and the other is confirmed,
            // ringing incoming, or pending outgoing.
            synchronized (mCalls) {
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
            final int currentActiveCallId = callToBeSwapped.getCallId();
            final boolean incomingCall = isIncoming;
            final boolean outgoingCall = isOutgoing;

            // First listener: a 400 result aborts the swap and clears the flag; anything else
            // resumes the held call, and that completion clears the flag and makes the resumed
            // call the requested one.
            CallFeatureListener eventListener = new CallFeatureListener() {

                @Override
                public void featureCompleted(CallFeatureEvent event) {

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

            // simpleHold marks a swap between two connected calls. The call being held is tagged
            // as forced-held by the other call, so idle resumes it when that call ends.
            boolean simpleHold = !isIncoming && !isOutgoing && !activeCall.getOnHold();

            // we are holding an active call, resume the new one afterwards
            if (isIncoming) {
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
                // The swap flag is set only when the hold request was accepted; otherwise nothing
                // changes.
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

        // Answers an incoming call after stopping ringing and applying the route. Video follows
        // the account when the app and the user allow it, and intercom calls are answered with
        // audio input disabled.
        Log.d(LOG_TAG, "incomingVoipCallAccepted()");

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

    public void incomingVoipCallAccepted(final int aCallId, final int aOldCallId) {

        // Holds aOldCallId first and answers in the hold listener; -1 answers at once. A refused
        // hold records an error, and the call is not answered.
        Log.d(LOG_TAG, "incomingVoipCallAccepted() with hold");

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

        if (aOldCallId == -1) {
            eventListener.featureCompleted(null);
            return;
        }

        if (!mCallManager.hold(aOldCallId, eventListener)) {
            Log.e(LOG_TAG, "Unable to hold call " + aOldCallId);
            mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100,
                    Utils.getResourceString("tErrorOnCall"));
        }
    }

    public void incomingVoipCallDeclined(int aCallId) {
        // Stops ringing and answers busy.
        Log.d(LOG_TAG, "incomingVoipCallDeclined()");
        stopRingtone();
        mCallManager.hangupCallBusy(aCallId);
    }

    public boolean isWiredHeadsetOn() {
        // When the two readings disagree, the pushed state wins over the sound manager's reading.
        boolean bStat = mSoundManager.isWiredHeadsetOn();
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
        // Applies a route and records it. The active call's speaker flag follows, so video and
        // resume logic can restore it.
        final CallData data = getActiveCall();
        if (data != null) {
            data.setSpeakerphoneMode(aPhoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone);
        }
        mPhoneAudioOutput = aPhoneAudioOutput;
        mSoundManager.setAudioOutput(mPhoneAudioOutput);
    }

    public void setPhoneAudioOutputVariable(EPhoneAudioOutput aPhoneAudioOutput) {
        // Records the route without applying it.
        mPhoneAudioOutput = aPhoneAudioOutput;
    }

    private void setDefaultAudioOutput() {
        // Priority order: Bluetooth, wired headset, speaker on tablets, earpiece.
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

    public void dialNative() {
        // Replays a parked native number; does nothing when none is parked.
        if (!TextUtils.isEmpty(mCleanNumberToBeCalledWithNativeDialer)) {
            dialNative(mCleanNumberToBeCalledWithNativeDialer, mTemporaryPushToCell);
        }
    }

    public void dialNative(String aCleanNumber, boolean aPushToCall) {

        // Dials natively through the telephony session. The number is parked first, so a missing
        // CALL_PHONE permission can be requested and the dial replayed. The launcher alias is then
        // disabled during the native call, with a one-minute timer to enable it again.
        mCleanNumberToBeCalledWithNativeDialer = aCleanNumber;
        mTemporaryPushToCell = aPushToCall;

        if (Utils.hasTelephony()) {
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
            pckMgr.setComponentEnabledSetting(cName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            startTimerForPriDialer();

        } catch (Exception e) {
            Log.d(LOG_TAG, "pm failed (3) - " + e);
        }
        // A push-to-cell dial starts waiting for the native call, which OnTAPICallStatusChanged or
        // OnNativeIncomingCall turns into push-to-cell.
        mWaitingNative = mTemporaryPushToCell;
        mTapiCallSession.DialCall(mCleanNumberToBeCalledWithNativeDialer);

        displayMessage("");
        // The parked number is cleared after dialing.
        mCleanNumberToBeCalledWithNativeDialer = "";
    }

    public boolean isPushedToCell() {
        return mPushToCell;
    }



    public boolean disposeIncomingCall(int aCallId, ECallDispositionMode aMode, boolean aUpdateCallData){
        // Hands an incoming call to a disposition aimed at '<sip:mymobile@' + primary domain +
        // '>'. With aUpdateCallData, the listed call is marked incoming and gets the redirect or
        // voicemail flag for the mode's ordinal. A successful ordinal-1 disposition waits for the
        // native call. It returns the call manager's result, or false without a primary account.
        boolean status = false;
        CallData call = null;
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
                call.setCallRedirected(aMode.ordinal() == 1);
                call.setCallDispositionVM(aMode.ordinal() == 0);
            }
        }
        Account acc = mAccounts.getPrimaryAccount();
        if (acc != null) {
            String fwdUri = "<sip:mymobile@" + acc.getStr(EAccSetting.Domain);
            String url =  fwdUri + ">";
            Log.d(LOG_TAG, "performing call disposition with following parameters: call_id = " + aCallId + ", mode: " + aMode.toString() + "/n address: " + url);

            status = mCallManager.callDisposition(aCallId, aMode.ordinal(), url);
            if (status && aMode.ordinal() == 1) { //set flag if we are about to handover call to native
                mWaitingNative = true;
            }
        }

        return status;
    }

    @Override
    public boolean isCallModeAvailable() {
        // Wi-Fi allows calling. Cell needs a positive mobile-data calling mode, 3G permission, and
        // either VoIP-over-cell permission or the call grabber. Other connection types do not
        // allow calling.
        boolean callModeAvailable = false;

        EConnType conType = getConnectionStatus();
        if (conType != null) {
            Log.d(LOG_TAG, "Connection type is " + conType.toString());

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
            result = conType.equals(EConnType.Wifi) |
                    conType.equals(EConnType.CellHighSpeed) |
                    conType.equals(EConnType.CellLowSpeed);
        }
        return result;
    }

    @Override
    public String pushToVoip(String accountID) {
        // Pulls the current cellular call into VoIP by dialing the grab-call URI. Each failed
        // check overwrites error, so the last failing check is the one reported, and the grab runs
        // whenever a URL is found. Returns null on success, otherwise the error, the last call
        // error, or a generic message.
        String error = null;

        boolean callAdded = false;

        Account acc = mAccounts.getAccount(accountID);
        if (acc == null || !(acc.getAccountStatus().equals(EAccountStatus.Registered))) {
            error = "No registered account.";
            Log.w(LOG_TAG, "No registered account.");
        }

        boolean isGrabCallEnabled = false;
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

        if (!TextUtils.isEmpty(url)) {
            callAdded = grabCall(url,accountID);
        } else {
            error = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
            Log.e(LOG_TAG, "Invalid GrabCallSipUri! Can not make pushToVoIP action.");
        }

        return callAdded ? null : ((error != null ? error : (getLastError() != null) ? getLastError().getDescription() : "can not place call!"));
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return mGenbandSpecificCall;
    }

    //----------------------------------------------------------------------

    @Override
    public void OnTAPICallStatusChanged(ITAPICallSession a_session) {

        // Reacts to native phone status. It handles audio routing, ringtones and the call-waiting
        // tone, and on a real start or end of a native call it holds or resumes VoIP calls and
        // tracks push-to-cell.
        CallData mActiveVoIPCall = null;

        ITAPICallSession.ECallStatus eStatus = a_session.GetCallStatus();
        Log.d(LOG_TAG, "NativePhone state changed1 - now=" + eStatus.toString() + " prev=" + prevCallStatus + " " + getWiredHeadsetIsPlugged() + " - " + mCalls.size());
        // When no VoIP call is past connecting and a wired headset is plugged in, a ringing native
        // call switches output to the speaker.
        if(((mCalls.size() > 0 && mCalls.get(0).getCallState().getValue() > ECallStates.STATE_CONNECTING.getValue()) ? false : true) == true && getWiredHeadsetIsPlugged() == true
                && eStatus == ITAPICallSession.ECallStatus.EStatusRinging) {
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                Log.d(LOG_TAG,"NativePhone state changed1.0 - " + getWiredHeadsetIsPlugged());
        }

        // Off hook means the native call was answered, so the launcher alias comes back at once
        // and the pending timer is stopped.
        if (eStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
        mNativeCallRinging = false;
            if(mStartTimerForPriDialerThread != null && mStartTimerForPriDialerThread.isAlive()){
                Log.d(LOG_TAG, "Interrupting timer thread");
            try {
                mStartTimerForPriDialerThread.interrupt();
                mStartTimerForPriDialerThread.join(3L);
                Log.d(LOG_TAG, "timer thread joined");
            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, ie.toString());
            }
        }
            try {
                PackageManager pm = mContext.getPackageManager();
                String activityToEnable = Utils.isTabletApp() ? "com.cpc.tablet.ui.MainActAlias" : "com.lanvino.voip.ui.MainActAlias";

                pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), activityToEnable),
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                Log.d(LOG_TAG, "pm failed (2) - " + e);
    }
            stopCallWaitingTone();
}

        /* Look for an incoming VoIP call that is still being set up */
        boolean incomingVoIP = false;
        // Looks for an incoming VoIP call still being set up; whether one exists decides the
        // ringtone handling and the call-waiting tone.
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

        // While the native phone rings, the VoIP ringtone stops; when the native phone goes idle,
        // the VoIP ringing UI and ringtone come back.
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
        if(eStatus == ITAPICallSession.ECallStatus.EStatusRinging &&
                !mCalls.isEmpty() &&
                !incomingVoIP) {
            playCallWaitingTone();
        }

        // Transition filter: ringing transitions, idle-to-idle and off-hook-to-off-hook return
        // early after recording the status. The rest runs for idle to off-hook, ringing to
        // off-hook and off-hook to idle. Example: idle to ringing returns; ringing to off-hook
        // starts a native call; off-hook to idle ends it.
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


        // The previous flag is kept so that the code below acts only on changes.
        boolean previousNativeCallState = mNativeCallInProgress;
        if(mSettings.getBool(ESetting.FeatureHldCallOnlyWhenNativeCncted)){
            mNativeCallInProgress = (eStatus == ITAPICallSession.ECallStatus.EStatusOffHook);
        } else {
            mNativeCallInProgress = (eStatus != ITAPICallSession.ECallStatus.EStatusIdle);
        }

        if(mNativeCallInProgress){
            Log.d(LOG_TAG, "NativePhone state changed3 - " + eStatus.toString());
            // An awaited hand-off completes once the native call is off hook.
            if (mWaitingNative && eStatus == ITAPICallSession.ECallStatus.EStatusOffHook) {
                mWaitingNative = false;
                mPushToCell = true;
            }

            // Pending VoIP calls meet the native call: incoming ones are answered busy unless they
            // are allowed during native calls, outgoing ones are cancelled, and ringing stops.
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

            // When the native call is over, the call-waiting tone stops, and a pending route
            // restore is applied if no VoIP calls remain.
            stopCallWaitingTone();
            if(mRestoreDevice){
                Log.d(LOG_TAG, "Restoring Audio after the native call");
                if(mCalls.size() == 0){
                    setPhoneAudioOutput(mPhoneAudioOutput);
                }
                mRestoreDevice = false;
            }
        }
        // On a change of native state outside push-to-cell, confirmed VoIP calls are held, with
        // the mute state saved, when the native call starts, and are resumed or re-routed when it
        // ends. During push-to-cell, the flag clears once the native call goes idle.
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
                        if(!call.getOnHold() && call.getCallState() == ECallStates.STATE_CONFIRMED){
                            Log.d(LOG_TAG, "Incoming native call answered, holding active voip call");
                            if(mSoundManager != null){
                                saveInternalMicrofoneState(isMicrophoneMuted());
                            }
                            // Held calls are tagged so that the end of the native call resumes
                            // them.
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
                                    // A VoIP call that is not on hold gets its audio device
                                    // applied again after a 200 ms pause.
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

        // A native incoming call inside the post-transfer window, or while a hand-off is awaited,
        // turns into push-to-cell.
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + a_session.GetRemotePartyAddress() + ")");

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
        // Push-to-cell ends here, and a speaker route is applied again.
        Log.d(LOG_TAG, "OnPhoneReady()");
        if (mPushToCell) {
            mPushToCell = false;
        }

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


    @Override
    public boolean isIncomingVoIPAvailable(String aNicname) {
        // Decides whether incoming VoIP calls may be answered for an account on the current
        // network. Wi-Fi allows them except in the server-specific mode with Wi-Fi calling on and
        // a mode other than 1 or 200. Cell needs the global, 3G and VoIP permissions and, in that
        // mode, a suitable calling mode. Unknown connection types allow them, and a null type
        // refuses.
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - " + aNicname);

        EConnType conType = getConnectionStatus();
        if (conType != null) {
            if (conType.equals(EConnType.Wifi)) {
                Log.d(LOG_TAG, "Incoming VoIP allowed - con_type is WiFi");
                if (mSettings.genbandEnabled()) {
                    IAccountsCtrlActions accountsCtrlEvents = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
                    if (accountsCtrlEvents != null && !TextUtils.isEmpty(aNicname)) {
                        Account account = accountsCtrlEvents.getAccount(aNicname);
                        if (account != null) {
                            if (account.getBool(EAccSetting.GenbandAccEnableWifiCM)){
                                int mode = account.getInt(EAccSetting.GenbandAccWifiCallingMode);
                                if (account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                    if(mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                } else if(!account.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
                                    if (mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
            else if (conType.equals(EConnType.CellHighSpeed) || conType.equals(EConnType.CellLowSpeed)) {
                if (!mSettings.getBool(ESetting.AllowVoipCalls)) {
                    Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for all accounts");
                    return false;
                }

                IAccountsCtrlActions accountsCtrlEvents = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
                if (accountsCtrlEvents != null) {
                    if (!TextUtils.isEmpty(aNicname)) {
                        Account account = accountsCtrlEvents.getAccount(aNicname);
                        if (account != null) {
                            if (!account.getAllow3gCallAcc()) {
                                Log.i(LOG_TAG, "VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                return false;
                            }
                            if (!account.getAllowVoipCallAcc()) {
                                Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for this account");
                                return false;
                            }

                            if (mSettings.genbandEnabled()) {
                                int mode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
                                if (account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                    if(mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                }else {
                                    if(!account.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
                                        if (mode != 1) {
                                            if (mode != 200) {
                                                // 101 - Genband Click to Call
                                                if (getGenbandSpecificCallCode() == 101) {
                                                    // A click-to-call placed within the last 10 s lets
                                                    // the incoming leg through whatever mode is set.
                                                    Log.i(LOG_TAG, "Incoming VoIP allowed - Genband Click to Call");
                                                    return true;
                                                } else {
                                                    Log.i(LOG_TAG, "VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                    Log.d(LOG_TAG, "Incoming VoIP allowed - callingMode is VoIP");
                                    return true;
                                }

                            }
                        } else {
                            // With the server-specific mode off, or when the account lookup fails,
                            // the cell branch falls through to the final true.
                            Log.e(LOG_TAG, "VoIP calls not allowed: Cannot find account for nickname: " + aNicname);
                        }
                    } else {
                        Log.e(LOG_TAG, "VoIP calls not allowed: Invalid parameter aNicname");
                    }
                } else {
                    Log.e(LOG_TAG, "VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                }
            }
            else { //if con_type is not determined, return true
                Log.i(LOG_TAG, "Incoming VoIP allowed, since connection type is not determined!");
                Log.i(LOG_TAG, "Invalid connection type: " + conType.getName());
            }
        }
        else {
            Log.i(LOG_TAG, "VoIP calls not allowed: con_type is null ");
            return false;
        }

        return true;
    }

    @Override
    public void dispositionPushToMobile(final int callId) {
        // A failure shows a short toast; success is left to the call manager's events.
        if (!disposeIncomingCall(callId, ECallDispositionMode.pushCell, true)) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            int failedPushToMobile = Utils.getResourceStringId("tFailedPushToMobile");
            Toast.makeText(mContext,failedPushToMobile, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void dispositionSendToVoicemail(final int callId) {
        if (!disposeIncomingCall(callId, ECallDispositionMode.sendVM, true)) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");

            int failedSendToVM = Utils.getResourceStringId("tFailedSendToVoicemail");
            Toast.makeText(mContext,failedSendToVM,Toast.LENGTH_SHORT).show();
        }
    }


    private EConnType getConnectionStatus() {
        // Null when the network controller is missing; callers treat null as no connection.
        INetworkCtrlEvents networkCtrlEvents;
        EConnType conType;
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> ctrl = mController.getNetworkCtrl();
        if (ctrl == null) {
            Log.e(LOG_TAG, "NetworkController not available!");
            conType = null;
        } else {
            networkCtrlEvents = ctrl.getEvents();
            conType = networkCtrlEvents.getConnectionStatus();
        }
        return conType;
    }


    /**
     * @param remoteNumber - remote party's phone number/user name + account domain
     * @param callData - call information
     */
    private void updateCallDataFromContacts(String remoteNumber, CallData callData) {
        // Looks up contact details without a remote name.
        updateCallDataFromContacts(remoteNumber, callData, null);
    }

    /**
     * Updates parts of callData from the matching contact, like the display name and the contact's picture.
     *
     * @param remoteNumber - remote party's phone number/user name + account domain
     * @param callData - call information
     * @param remoteName - remote party's name
     */
    private void updateCallDataFromContacts(String remoteNumber, CallData callData, String remoteName) {
        // Fills in the display name, contact method and photo for a call. Lookup order: a local
        // contact by user part, then by user@domain (matching the name as well when one is given);
        // otherwise server contacts in the server-specific mode; plus an XMPP buddy by number. The
        // buddy wins for name and photo, then the local contact, then the server contact, and
        // finally the voicemail label.
        ContactData contact = null;
        ContactFullInfo localBriaContact = null;
        GenbandContactDataObject contactDataObj = null;
        XmppBuddy buddy = null;

        if (remoteNumber == null) {
            remoteNumber = "";
        }
        if (remoteName == null) {
            remoteName = "";
        }

        Log.d(LOG_TAG, "updateCallDataFromContacts called");
        String user;
        String remoteNumWithDomain;
        // Example: '123@dom' searches '123' and then '123@dom'; '123' searches '123' and then
        // '123@' plus the call's remote domain.
        if(remoteNumber.contains("@"))
        {
            user = remoteNumber.substring(0, remoteNumber.indexOf("@"));
            remoteNumWithDomain = remoteNumber;
        }
        else
        {
            remoteNumWithDomain = remoteNumber + "@" + callData.getRemoteDomain();
            user = remoteNumber;
        }
        if (!TextUtils.isEmpty(remoteName)) {
            contact = mContactsCtrl.getContactByNumberAndName(user, remoteName);
        } else {
            contact = mContactsCtrl.getContactByNumber(user);
        }
        if (contact == null) {
            if (!TextUtils.isEmpty(remoteName)) {
                contact = mContactsCtrl.getContactByNumberAndName(remoteNumWithDomain, remoteName);
            } else {
                contact = mContactsCtrl.getContactByNumber(remoteNumWithDomain);
            }
        }

        if(contact != null) {
            localBriaContact = new ContactFullInfo(contact);
        }
        else {
            if(mSettings.genbandEnabled()){
                IGenbandContactCtrlEvents contactCtrl = (IGenbandContactCtrlEvents)mController.getGenbandContactCtrl().getEvents();

              List<GenbandContactDataObject> contactDataObjs = contactCtrl.getContactByAddressAndPhone(remoteNumWithDomain, callData.getAccountNickname());

              if ( contactDataObjs == null || contactDataObjs.isEmpty() )
                  contactDataObjs = contactCtrl.getContactByAddressAndPhone(user,callData.getAccountNickname());

              if ((contactDataObjs != null) && (contactDataObjs.isEmpty() == false))
                  contactDataObj = contactDataObjs.get(0);
              else
                  contactDataObj = null;
            }
            else {
              if(TextUtils.isEmpty(callData.getContactDisplayName())) {
                  if(!TextUtils.isEmpty(remoteName)) {
                      callData.setContactDisplayName(remoteName);
                  }
              }
            }
        }

        buddy = ((IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents()).getXmppBuddyByPhoneNumber(remoteNumber);
        if(localBriaContact != null) {
            boolean methodFound = false;
            if(localBriaContact.getPhones() != null && !localBriaContact.getPhones().isEmpty()) {
                for(PhoneNumber phone : localBriaContact.getPhones()) {
                    // Whitespace is stripped from the remote number before matching, so '555 1234'
                    // matches a stored '5551234'.
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.getNumber())) {
                        callData.setContactMethod(phone.getSubTypeString());
                        methodFound = true;
                        break;
                    }
                }
            }
            // softphones are searched when no regular phone number matched
            if(!methodFound && localBriaContact.getSoftphones() != null && !localBriaContact.getSoftphones().isEmpty()) {
                for(PhoneNumber phone : localBriaContact.getSoftphones()) {
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.getNumber())) {
                        callData.setContactMethod(phone.getSubTypeString());
                        break;
                    }
                }
            }
        }
        if(buddy != null) {
            callData.setContactDisplayName(buddy.getDisplayName());
            if(buddy.getPresence() != null) {
                callData.setPhoto(buddy.getPresence().getImage());
            }
            if(buddy.getVCard() != null && buddy.getVCard().getPhoneList() != null) {
                for(VCard.PhoneNumberType phone : buddy.getVCard().getPhoneList()){
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.number)) {
                        if(phone.phoneType != null) {
                            callData.setContactMethod(phone.phoneType.toString());
                        }
                    }
                }
                if(callData.getPhoto() == null) {
                    callData.setPhoto(buddy.getVCard().getAvatar());
                }
            }
        }
        else if(contact != null) {
            callData.setContactDisplayName(contact.getDisplayName());
            Bitmap photo = ContactsController_new.loadLargePictureForContactId(contact.getId());
            if(photo != null) {
                callData.setPhoto(photo);
                //We set a dummy non empty remote photo id to mark that there is already a photo
                callData.setRemotePhotoId("dummy");
            }
        }
        else {
            if (localBriaContact != null && mSettings.genbandEnabled()) {
                callData.setContactDisplayName(localBriaContact.getDisplayName());
                //We set the local Bria contact photo
                callData.setPhoto(localBriaContact.getPhoto());
                //We set a dummy non empty remote photo id to mark that there is already a photo
                callData.setRemotePhotoId("dummy");
            }
            else if(contactDataObj != null) {
                callData.setContactDisplayName(contactDataObj.getDisplayName());
                Bitmap bitmap = contactDataObj.getPhotoBitmap(null);
                if(bitmap != null) {
                    callData.setPhoto(bitmap);
                    //We set a dummy non empty remote photo id to mark that there is already a photo
                    callData.setRemotePhotoId("dummy");
                }
            }
            else{
                // With no match at all, the account's voicemail number is labeled as voicemail.
                String voiceMail = getVoiceMailNumber(callData.getAccountNickname());
                if (!TextUtils.isEmpty(remoteNumber) && remoteNumber.equals(voiceMail)) {
                    callData.setContactDisplayName(Utils.getResourceString("tVoiceMail"));
                    callData.setRemotePhotoId(null);
                }
            }
        }
    }




    /**
     * @return - true, if the remoteAddress is the MeetMe conference URI of the primary account followed by "QS"
     */
    private boolean isGenbandMeetMeConference(String remoteAddress) {
        // Requires the server-specific mode and a registered primary account with meet-me enabled.
        if ( remoteAddress == null ) {
            Log.d(LOG_TAG, " isGenbandMeetMeConference, input parameter remoteAddress is null!");
            return false;
        }

        if (!mSettings.genbandEnabled()) {
            return false;
        }

        Account account = mAccounts.getPrimaryAccount();
        boolean isMeetMeEnabled = false;

        if( (account != null) && account.isRegistered() ) {
            isMeetMeEnabled = account.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
        } else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        }

        if(!isMeetMeEnabled) {
            return false;
        }

        String mmUri = null;
        if (account != null)
            mmUri = account.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);

        if(mmUri == null) {
            return false;
        }
        int length = mmUri.length();

        // Example: conference URI '7000' matches '7000QS' only.
        if(remoteAddress.length() > length && remoteAddress.startsWith(mmUri)) {
            String remoteNoPrefix = remoteAddress.substring(length);
            if(remoteNoPrefix.equals("QS")) { //"QS" - quick start
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a log entry, or returns null for suppressed calls, special service numbers and server
     * conference calls. Duration is in whole seconds from answer to disconnect. The status starts
     * as answered, incoming zero-length calls become missed unless redirected, and SIP codes
     * refine the result.
     */
    private CommLog generateCallLog(final CallData callData) {

        if(callData == null) {
            Log.e(LOG_TAG, "No CallLog data");
            return null;
        }


        if (callData.isSuppressLog()) {
            Log.d(LOG_TAG, "Call Log suppressed");
            return null;
        } else if (genbandQSfeature(callData.getRemoteUser())) {
            Log.d(LOG_TAG, "Genband QuickStart menu feature won't be logged!");
            return null;
        } else if (callData.getInServerConference()) {
            Log.d(LOG_TAG,"Conference call won't be logged");
            return null;
        }

        CommLog commLog = new CommLog();


        long callDuration = 0;
        // Example: answered at 10000 ms and disconnected at 75500 ms gives 65500 / 1000 = 65 s; an
        // unanswered call gives 0.
        if ((callData.getCallAnswerTimestamp() > 0) && (callData.getCallDisconnectTimestamp() > callData.getCallAnswerTimestamp())) {
            callDuration = (callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()) / 1000;
        }
        commLog.setCallDuration(callDuration);

        int dir = callData.getDirection();
        commLog.setEnterpriseCall(callData.isEnterpriseCall());

        ECallStatus status = ECallStatus.CALL_STATUS_ANSWERED;
        int statusCode = callData.getStatusCode();


        // direction 1 - incoming call
        if(callDuration == 0 && dir == 1 && !callData.getCallRedirected()) {
            status = ECallStatus.CALL_STATUS_MISSED;
        }


        // 486 on an incoming call the caller cancelled becomes cancelled. 487 is answered if it
        // lasted, missed if incoming, and cancelled otherwise. 302 is answered if it lasted,
        // missed otherwise.
        switch (statusCode) {
            case 486: // busy
                if (dir == 1 && callData.getCallCancelled()) {
                    status = ECallStatus.CALL_STATUS_CANCELLED;
                }
                break;
            case 487: // cancelled call
                if(callDuration > 0) {
                    status = ECallStatus.CALL_STATUS_ANSWERED; // call was cancelled while talking
                } else if(dir == 1) {
                    status = ECallStatus.CALL_STATUS_MISSED; // call missed
                } else {
                    status = ECallStatus.CALL_STATUS_CANCELLED;
                }
                break;
            case 302: // call Forwarded
                if (callDuration > 0) {
                    status = ECallStatus.CALL_STATUS_ANSWERED; // answered after forwarding
                } else {
                    status = ECallStatus.CALL_STATUS_MISSED;
                }
                break;
            default:
                Log.d(LOG_TAG, "writeCallLog():statusCode = " + statusCode);
        }

        // Incoming zero-length calls end up missed unless cancelled or redirected, and the
        // suppress-missed flag then turns missed into cancelled.
        if (callDuration <= 0 && dir == 1) {
            if (status != ECallStatus.CALL_STATUS_CANCELLED
            		&& !callData.getCallRedirected()) {
                status = ECallStatus.CALL_STATUS_MISSED; // missed call
            }
        }

        if (ECallStatus.CALL_STATUS_MISSED == status) {
            if (callData.isSuppressMissedCall()) {
                status = ECallStatus.CALL_STATUS_CANCELLED;
            }
        }
        
        commLog.setCallStatus(status);
        commLog.setDirection(dir);



        // Remote number for incoming calls: the full user@domain in the server-specific mode with
        // domains shown. Otherwise just the user when the domain is the primary account's or there
        // is no primary account, and user@domain except in one branded build.
        if (dir == 1) {
            if (mSettings.genbandEnabled()
                    && mSettings.getBool(ESetting.ShowUriDomain)) {
                commLog.setRemoteExtension(callData.getRemoteUserWithDomain());
            } else if (callData.getRemoteUri().contains("@")) {
                StringTokenizer st = new StringTokenizer(callData.getRemoteUri(), "@");
                st.nextToken();
                // A trailing '>' from a name-addr URI is removed from the domain.
                String remoteDomain = st.nextToken();
                if (remoteDomain.endsWith(">")) {
                    remoteDomain = remoteDomain.substring(0, remoteDomain.length() - 1);
                }

                Account primaryAccount = mAccounts.getPrimaryAccount();
                if (primaryAccount == null
                        || primaryAccount.getStr(EAccSetting.Domain).compareTo(remoteDomain) == 0) {
                    commLog.setRemoteExtension(callData.getRemoteUser());
                } else {
                    if (!Utils.isPhytter()) {
                        commLog.setRemoteExtension(callData.getRemoteUser() + "@" + remoteDomain);
                    } else {
                        commLog.setRemoteExtension(callData.getRemoteUser());
                    }
                }

            } else {
                commLog.setRemoteExtension(callData.getRemoteUser());
            }
        } else {
            //If the genband server client display, need to show the @domain part
            if (mSettings.genbandEnabled()
                    && mSettings.getBool(ESetting.ShowUriDomain)) {
                commLog.setRemoteExtension(callData.getRemoteUserWithDomain());
            }
            else if(callData.isCallForwarded() && !TextUtils.isEmpty(mNumberForCallLog)) {
                // Outgoing forwarded calls log the number the user typed.
                commLog.setRemoteExtension(mNumberForCallLog);
            }
            else {
                commLog.setRemoteExtension(callData.getRemoteUserNoDialPlanApplied());
            }
        }

        commLog.setDisplayName(callData.getRemoteDisplayName());
        //update contact ID if user exist in the local contact lists
        ContactData contact = mContactsCtrl.getContactByNumberAndName(callData.getRemoteUser(), callData.getRemoteDisplayName());
        // The contact id is -1 when no local contact matches the user and display name.
        final long contactID = (contact == null) ? -1 : contact.getId();
        commLog.setContactID(contactID);
        commLog.setStatus(0);
        commLog.setTime(new Date(callData.getCallStartTimestamp()));
        commLog.setAccountNickname(callData.getAccountNickname());
        commLog.setOrigCallId(callData.getCallId());
        commLog.setRecordingFile("");

        commLog.setRemoteName(callData.getRemoteSipDisplayName());
        if(!TextUtils.isEmpty(callData.getForwardTo())) {
            commLog.setForwardTo(callData.getForwardTo());
        }
        else {
            commLog.setForwardTo("");
        }
        Account acc = mAccounts.getAccount(callData.getAccountNickname());

        if(acc != null) {
            commLog.setAccountDomain(acc.getStr(EAccSetting.Domain));
            commLog.setAccountUsername(acc.getStr(EAccSetting.UserName));
        } else {
            Log.e(LOG_TAG, "cannot find account with the nickname: " + callData.getAccountNickname());
            commLog.setAccountDomain("");
            commLog.setAccountUsername("");
        }
        final LocalCallLogController.ECallLogFilterType logFilterType = getMappedCallLogFilterType(commLog);
        commLog.setCallFilterType(logFilterType);

        commLog.setRemoteDomain(callData.getRemoteDomain());

        return commLog;
    }


    private void writeCallLog(final CallData callData) {
        // Sends the entry to observers, plus a missed-call event for missed calls. A call flagged
        // not to be logged also rolls mNumberForCallLog back to its previous value.
        Log.d(LOG_TAG, "writeCallLog() - " + callData.getToWriteLog() + " " + mPrevNumberForCallLog+" " + mNumberForCallLog);
        if (!callData.getToWriteLog()) {
            mNumberForCallLog = mPrevNumberForCallLog;
            return;
        }
        CommLog commLog = generateCallLog(callData);

        if(commLog != null) {
            fireOnNewCommLog(commLog);
            if(commLog.getCallStatus() == ECallStatus.CALL_STATUS_MISSED)
            {
                fireOnMissedCall();
            }
        }
    }

    /**
     * Map ICommLog.ECallStatus to LocalCallLogController.ECallLogFilterType
     *
     * @param commLogItem CommLogItem
     * @return the filter type for that comm log call type
     */
    private LocalCallLogController.ECallLogFilterType getMappedCallLogFilterType(ICommLog commLogItem) {
        // Only incoming missed calls are put in the MISSED filter.
        if (commLogItem.getDirection() == 0) {
            return LocalCallLogController.ECallLogFilterType.ALL;
        } else if (commLogItem.getDirection() == 1) {
            switch (commLogItem.getCallStatus()) {
                case CALL_STATUS_ANSWERED:
                    return LocalCallLogController.ECallLogFilterType.ALL; // received call was answered
                case CALL_STATUS_MISSED:
                    return LocalCallLogController.ECallLogFilterType.MISSED; // call was never received
                case CALL_STATUS_CANCELLED:
                    return LocalCallLogController.ECallLogFilterType.ALL; // received call was cancelled
                default:
                    return LocalCallLogController.ECallLogFilterType.ALL; // we don't know if received call has been answered
            }
        } else {
            return LocalCallLogController.ECallLogFilterType.ALL; // all other categories will fall under ALL category
        }
    }

    private boolean hold(int callId, boolean b) {
        // Requests a hold with a listener that only logs; the return value tells whether the
        // request was accepted.
        Log.d(LOG_TAG, "hold(" + callId + ")");
        CallFeatureListener listener = new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent callFeatureEvent) {
                Log.d(LOG_TAG, "Hold feature completed");
            }
        };
        return mCallManager.hold(callId, listener);
    }

    /**
     * One dial-plan rule: a match pattern, a prefix to remove and a prefix to add.
     */
    private class NumberPrefix {
        public String mStrMatchNumber;
        public String mStrRemovePrefix;
        public String mStrAddPrefix;
    }

    private void addDialPlan(List<NumberPrefix> dialPlans, Account account, EAccSetting number) {
        // Rules without a Match pattern are skipped; Remove and Add may be null.
        Map<EDialPlanElem, String> dialPlan = account.getMapEmptyIfNull(number, EDialPlanElem.class, String.class);
        if (!TextUtils.isEmpty(dialPlan.get(EDialPlanElem.Match))) {
            NumberPrefix rule = new NumberPrefix();
            rule.mStrMatchNumber = dialPlan.get(EDialPlanElem.Match);
            rule.mStrRemovePrefix = dialPlan.get(EDialPlanElem.Remove);
            rule.mStrAddPrefix = dialPlan.get(EDialPlanElem.Add);
            dialPlans.add(rule);
        }
    }


    private String applyDialPlan(String numberToCall, Account accountForCall) {

        // Applies the first of the account's dial-plan rules, up to eight, whose pattern matches
        // the whole number: the Remove prefix is stripped and then Add is prepended. A null
        // account, no match or a bad pattern returns the number unchanged. Example: rule
        // '9xxxxxxx' with Remove '9' turns '95551234' into '5551234'.
        if (accountForCall != null) {
            List<NumberPrefix> dialPlans = new ArrayList<>();

            String serverName = new String();
            String serverRemove;
            String numberAdd;
            String operator;
            String strCleanNumber = numberToCall;
            String strToBeEndResult = null;

            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan1);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan2);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan3);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan4);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan5);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan6);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan7);
            addDialPlan(dialPlans, accountForCall, EAccSetting.DialPlan8);

            for (NumberPrefix dialPlan : dialPlans) {
                String rule;
                String regEx;
                operator = new String();

                rule = dialPlan.mStrMatchNumber;
                Log.d(LOG_TAG, "dialledNum " + strCleanNumber + " rule " + rule);

                regEx = ruleToRegEx(rule, serverName);
                Log.d(LOG_TAG, "regex " + regEx);
                // A null or empty regex, from an empty or malformed rule, skips the rule.
                if (regEx != null && regEx.length() > 0) {
                    boolean bMatches = false;
                    try {
                        Pattern ptrn = Pattern.compile(regEx);
                        Matcher prtnMatch = ptrn.matcher(strCleanNumber);
                        bMatches = prtnMatch.matches();
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "Regular expression error " + e);
                    }
                    if (bMatches == true) {
                        Log.d(LOG_TAG, "matched " + strCleanNumber);
                        serverRemove = dialPlan.mStrRemovePrefix;
                        if (serverRemove != null && serverRemove.length() > 0) {
                            // We have something to remove from the digits
                            if (serverRemove.contains("x")) {
                                // A Remove value containing 'x' is a pattern matched against the
                                // same number of leading characters. Example: Remove '9x' strips
                                // '91' from '915551234', leaving '5551234'.
                                if (strCleanNumber.length() >= serverRemove.length()) {
                                    String strToBeCompare = strCleanNumber.substring(0, serverRemove.length());
                                    String strToBeRemove = ruleToRegEx(serverRemove, operator);
                                    Log.d(LOG_TAG, "Remove regex " + strToBeRemove);
                                    Pattern ptRemove = Pattern.compile(strToBeRemove);
                                    Matcher prtnRemove = ptRemove.matcher(strToBeCompare);
                                    if (prtnRemove.matches()) {
                                        strToBeEndResult = strCleanNumber = strCleanNumber.substring(serverRemove.length());
                                    }
                                }
                            } else {
                                // A literal Remove value is stripped only when the number starts
                                // with it; Add still applies to the number as it stands.
                                if (strCleanNumber.startsWith(serverRemove))
                                    strToBeEndResult = strCleanNumber = strCleanNumber.substring(serverRemove.length());
                            }
                        }

                        numberAdd = dialPlan.mStrAddPrefix;
                        // Something to be prefix to digits
                        if (!TextUtils.isEmpty(numberAdd))
                            strToBeEndResult = strCleanNumber = numberAdd + strCleanNumber;

                        Log.d(LOG_TAG, "Applied dialplan " + strCleanNumber);
                        break;
                    }
                }
            }

            // A rule that matched but had nothing to remove or add returns the original number.
            return strToBeEndResult != null ? strToBeEndResult : numberToCall;
        }
        return numberToCall;
    }

    private String compareExtension(String dialedNumber, String serverName) {
        // Returns the domain of a dialed URI when it differs from the account domain, and null
        // otherwise. Example: 'sip:5551234@other' with 'dom' gives 'other'; with 'other', or a
        // number without '@', it gives null.
        String res = null;

        if (dialedNumber.contains("@")) {

            StringTokenizer st = new StringTokenizer(dialedNumber, "@");
            st.nextToken();
            String strAfter = null;
            if (st.hasMoreTokens()) {
                strAfter = st.nextToken();
            }

            if (strAfter != null) {
                if (strAfter.compareTo(serverName) != 0) {
                    res = strAfter;
                }
            }
        }

        return res;
    }

    // strServer is not used
    private String ruleToRegEx(String rule, String strServer) {
        // Translates dial-plan syntax into an anchored regex '^(...)\z'. Digits stay literal, '*',
        // '#' and '+' are escaped, 'x' means any digit or symbol, '.' repeats the previous
        // element, and '[...]' is copied as a character class. Example: '1x.' becomes
        // '^(1[0-9\#\*\+]*)\z', which matches '1' and '1234'. An empty rule gives '' and a
        // malformed one gives null.
        Boolean bRes = true;
        final String strDigits = "0123456789";
        final String strSymbols = "*#+";
        Boolean bInGrops = false;
        String strToken;
        String strRes = "^(";
        String strRange = null;
        Boolean bRange = false;

        if (rule == null || rule.length() == 0)
            return "";

        // Each character maps to a regex piece; characters with no branch, such as letters other
        // than 'x', add nothing.
        for (int i = 0; i < rule.length(); i++) {
            char c = rule.charAt(i);
            strToken = Character.toString(c);
            // An unclosed '[' fails the rule; symbols inside the class are escaped as well.
            if (strToken.equals("[")) {
                int j;
                bRange = false;
                for (j = i; j < rule.length(); j++) {
                    char cc = rule.charAt(j);
                    strToken = Character.toString(cc);
                    if (strSymbols.contains(strToken))
                        strRes += "\\" + strToken;
                    else
                        strRes += strToken;

                    if (strToken.equals("]")) {
                        bRange = true;
                        break;
                    }
                }
                if (!bRange) {
                    bRes = false;
                    break;
                }
                i = j;
            } else if (strDigits.contains(strToken)) {
                strRes += strToken;
            } else if (strSymbols.contains(strToken)) {
                strRes += "\\" + strToken;
            } else if (strToken.equals("x")) {
                strRes += "[0-9\\#\\*\\+]";
            } else if (strToken.equals(".")) {
                strRes += "*";
            } else if (strToken.equals("<")) {
                // '<' closes the main group, and ':' inside it consumes digits or symbols up to
                // '>' before a group reopens. Nesting, ':' outside '<', or other characters in
                // that part fail the rule.
                if (!bInGrops) {
                    strRes += ")";
                    bInGrops = true;
                } else {
                    // nested
                    bRes = false;
                    break;
                }
            } else if (strToken.equals(":")) {
                if (!bInGrops) {
                    // range usage not in groups
                    bRes = false;
                    break;
                } else {
                    int j = 0;
                    bRange = false;
                    for (j = i + 1; j < rule.length(); j++) {
                        char cc = rule.charAt(j);
                        strToken = Character.toString(cc);
                        if (strToken.equals(">")) {
                            bRange = true;
                            break;
                        } else if (strDigits.contains(strToken)) {
                            strRange += strToken;
                        } else if (strSymbols.contains(strToken)) {
                            strRange += "\\" + strToken;
                        } else {
                            bRes = false;
                            bRange = false;
                            break;
                        }
                    }
                    if (!bRange) {
                        bRes = false;
                        break;
                    }
                    strRes += "(";
                    bInGrops = false;
                    i = j;
                }
            }
        }

        if (bRes)
            strRes += ")\\z";
        else
            strRes = null;

        return strRes;
    }


    private void processCallQualityAction() {
        // Counts consecutive good calls until this version is rated: five in a row fire the event
        // and reset the count, and a call without proven quality resets it.
        if (!isThisVersionRated()) {
            Log.d(LOG_TAG, "Current number of quality proven calls is: " + mLastCallsNumberWithQualityProven);
            if (!this.mCurrentCallStats.isGoodQualityProven()) {
                mLastCallsNumberWithQualityProven = 0;
                Log.d(LOG_TAG, "Quality not proven for the latest call!");
            } else {
                mLastCallsNumberWithQualityProven++;
                Log.d(LOG_TAG, "The last call whose ID is: " + this.mCurrentCallStats.getID() + " is quality proven!");
            }
            if (mLastCallsNumberWithQualityProven >= 5) {
                mLastCallsNumberWithQualityProven = 0;
                fireOnGoodQualityProven();
            }
        } else {
            Log.d(LOG_TAG, "Current version of the application is already rated!");
        }
    }

    /**
     * Checks whether an answered call lasted about 3 seconds or longer without incoming audio processing having started.
     *
     * @return true if no audio seems to have been received
     */
    private boolean seemsNoAudioReceived(CallData activeCall) {
        // Rounds the answered duration to whole seconds. Example: answer at 10000 ms and
        // disconnect at 12600 ms give (2600 + 500) / 1000 = 3, so the call is checked; 12400 ms
        // gives 2, and it is not.
        boolean bRes = false;
        Log.i(LOG_TAG, "seemsNoAudioReceived");
        if (activeCall.getCallAnswerTimestamp() > 0
                && (activeCall.getCallDisconnectTimestamp() - activeCall.getCallAnswerTimestamp() + 500) / 1000 >= 3) {
            Log.i(LOG_TAG, "mActiveCall.mRxProcessingStarted = " + mCurrentCallStats.isAudioProcessingStarted());
            if (!mCurrentCallStats.isAudioProcessingStarted()) {
                bRes = true;
            }
        }
        return bRes;
    }

    private void processNoAudio(CallData activeCall) {
        // After an answered call: if audio arrived, the stored adapter for this account and
        // network is dropped. If not, analytics note one-way audio; when the call had been
        // confirmed and was not held, and the prompt has not yet been shown for that network, an
        // adapter is chosen and the UI is asked to offer it.
        Log.i(LOG_TAG, "processNoAudio");
        if (activeCall.getCallAnswerTimestamp() == 0)
            return;

        final INetworkCtrlObserver.EConnType ntkType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
        final Account account = mAccounts.getAccount(activeCall.getAccountNickname());

        if (!seemsNoAudioReceived(activeCall)) {
            // Audio was received, drop the audio fix controller for this account and network
            if (audioFixFeature)
                removeAudioFixCtrlForAccount(account, (ntkType == INetworkCtrlObserver.EConnType.Wifi || ntkType == INetworkCtrlObserver.EConnType.None) ? ntkType : INetworkCtrlObserver.EConnType.CellHighSpeed);
        } else {
            if (mSettings.getBool(ESetting.FeatureAnalytics)) {
                activeCall.getAnalyticsData().setOneWayAudio(true);
            }
            if (audioFixFeature) {
                Boolean bWasAnswered = activeCall.getPrevCallState() == ECallStates.STATE_CONFIRMED;
                Boolean bTemporaryHold = activeCall.getOnHold() || activeCall.getRemoteHold();

                if (bWasAnswered && !bTemporaryHold) {
                    if (ntkType == INetworkCtrlObserver.EConnType.Wifi) {
                        Boolean bForWifiAlreadyPresented = account.getBool(EAccSetting.AudioFixUIPresentedWifi);
                        if (bForWifiAlreadyPresented != null && bForWifiAlreadyPresented) {
                            Log.i(LOG_TAG, "Audio fix UI for Wifi already presented");
                            return;
                        }
                    }
                    if (ntkType != INetworkCtrlObserver.EConnType.Wifi && ntkType != INetworkCtrlObserver.EConnType.None) {
                        Boolean bForCellAlreadyPresented = account.getBool(EAccSetting.AudioFixUIPresentedCell);
                        if (bForCellAlreadyPresented != null && bForCellAlreadyPresented) {
                            Log.i(LOG_TAG, "Audio fix UI for Cell already presented");
                            return;
                        }
                    }
                    if (ntkType == INetworkCtrlObserver.EConnType.None)
                        return;

                    // Cell types are folded into CellHighSpeed so that one adapter serves any cell
                    // link.
                    INetworkCtrlObserver.EConnType ntkTypeWithoutHS = ntkType;
                    if (ntkType != INetworkCtrlObserver.EConnType.Wifi)
                        ntkTypeWithoutHS = INetworkCtrlObserver.EConnType.CellHighSpeed;

                    IPhoneAudioAutoFixAdapter audioFixCtrl = null;
                    for (IPhoneAudioAutoFixAdapter audioFix : audioFixCtrls) {
                        if (account.getId() == audioFix.getAccount().getId() && ntkTypeWithoutHS == audioFix.getNetworkType()) {
                            audioFixCtrl = audioFix;
                            break;
                        }
                    }

                    if (audioFixCtrl == null || audioFixCtrl.getNetworkType() != ntkTypeWithoutHS) {
                        audioFixCtrl = createPhoneAudioFixAdapter(account, ntkTypeWithoutHS);
                        audioFixCtrls.add(audioFixCtrl);
                    }

                    noAudioController = audioFixCtrl;
                    if (noAudioController != null) {
                        fireOnNoAudioFix(activeCall, ntkTypeWithoutHS);
                    }
                }
            }
        }
    }

    private void removeAudioFixCtrlForAccount(Account account, EConnType ntkType) {
        // Removes the first adapter matching both the account id and the network kind.
        Iterator<IPhoneAudioAutoFixAdapter> i = audioFixCtrls.iterator();
        while (i.hasNext()) {
            IPhoneAudioAutoFixAdapter audioFix = i.next();
            if (account.getId() == audioFix.getAccount().getId() && ntkType == audioFix.getNetworkType()) {
                i.remove();
                break;
            }
        }
    }

    private IPhoneAudioAutoFixAdapter createPhoneAudioFixAdapter(Account account, EConnType ntkType) {
        // Builds a new adapter for the account and network kind.
        return new PhoneAudioAutoFixAdapter(account, ntkType, mAccounts, mSettings);
    }

    private void playCallWaitingTone()
    {
        // Starts a looping tone on the current route unless one is already playing.
        if (mToneCallWaitingHandle == 0) {
            Log.d(LOG_TAG, "playCallWaitingTone: start ");
            EPhoneAudioOutput output = getPhoneAudioOutput();
            mToneCallWaitingHandle = mSoundManager.playSound(output, "tone:23", true);
            Log.d(LOG_TAG, "playCallWaitingTone: handle =" + mToneCallWaitingHandle);
        }
    }

    private void stopCallWaitingTone() {
        if (mToneCallWaitingHandle != 0) {
            Log.d(LOG_TAG, "stopCallWaitingTone: stop");
            mSoundManager.stopSound(mToneCallWaitingHandle);
            mToneCallWaitingHandle = 0;
        }
    }

    @Override
    public boolean pushToCellHandOff(String accountName) {
        // Moves the active call to the cellular network. Hand-off method '0' transfers it to the
        // hand-off number with the native-call window open; any other method dials that number
        // natively as push-to-cell. Returns false without an account or a number.
        Account account = Controllers.get().accounts.getAccount(accountName);
        if (account == null)
            return false;

        String handOffMethod = account.getHandOffMethod();
        String phoneNum = account.getHandOffNumber();


        if (phoneNum == null || phoneNum.equals("") == true)
            return false;

        if (handOffMethod.equals("0"))  // transfer the active call
        {
            int callId = getActiveCall().getCallId();
            transfer(callId, phoneNum, accountName, true);
        } else  // call directly via circuit switched
        {
            Log.i(LOG_TAG, "Calling circuit switched cell number " + phoneNum);
            dialNative(phoneNum, true);
        }
        return true;
    }

    @Override
    public void doNotFixAudio(EConnType ntkType, String accountName) {
        // Records that the prompt was shown for this network, with any non-Wi-Fi link counting as
        // cell, and reverts the adapter's changes.
        Account account = mAccounts.getAccount(accountName);
        if (account != null) {
            if (ntkType == EConnType.Wifi)
                account.set(EAccSetting.AudioFixUIPresentedWifi, true);
            else
            if (ntkType != EConnType.None) // unknown which cell type, assuming high speed
                account.set(EAccSetting.AudioFixUIPresentedCell, true);
        } else
            Log.e(LOG_TAG, "Unable to retrieve account info for " + accountName);

        revertFixAudio();
    }

    @Override
    public boolean tryToFixAudio(CallData activeCall, EConnType ntkType) {
        // Runs the adapter's next adjustment and returns true when one was applied. When the
        // adapter has no options left, it is removed and false is returned; the current adapter is
        // cleared in both cases.
        Log.d(LOG_TAG, "trytofixaudio called");
        if (noAudioController != null) {
            IPhoneAudioAutoFixAdapter audioFixCtrlToBeReverted = null;
            if (!noAudioController.tryFixAudio()) {
                audioFixCtrlToBeReverted = noAudioController;
                Log.d(LOG_TAG, "Tried all combinations");
            }
            if (audioFixCtrlToBeReverted != null) {
                removeAudioFixCtrlForAccount(audioFixCtrlToBeReverted.getAccount(), audioFixCtrlToBeReverted.getNetworkType());
            } else {
                noAudioController = null;
                return true;
            }
            noAudioController = null;
        }
        return false;
    }

    @Override
    public void revertFixAudio() {
        // Undoes the adapter's changes and forgets it.
        if (noAudioController != null) {
            noAudioController.revertToOriginal();
            removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
            noAudioController = null;
        }
    }

    @Override
    public void removeAudioFixForAccount(Account account) {
        // Uses the current network kind; the request is ignored when there is no network.
        INetworkCtrlEvents networkEvents = (INetworkCtrlEvents) mController.getNetworkCtrl().getEvents();
        EConnType networkType = networkEvents.getConnectionStatus();
        if (networkType == EConnType.None) {
            Log.e(LOG_TAG, "No network available currently, ignoring request to remove audio fix changes for account " + account.getStr(EAccSetting.Nickname));
            return;
        }

        if (networkType != EConnType.Wifi)
            networkType = EConnType.CellHighSpeed;

        removeAudioFixCtrlForAccount(account, networkType);
    }

    private int getRelativeToneVolume() {
        // Maps the music stream volume to the range 0–50 for tone generation. Example: level 7 of
        // 15 gives 7 × 50 / 15 = 23 with integer division.
        final AudioManager am = mSoundManager.getAudioManager();
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 50 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCallQuality() {
        return mCallQuality;
    }

    @Override
    public boolean getPoorNetworkIndicatorFlag() {
        return mLowNetworkQualityFired;
    }

    @Override
    public boolean isCellServiceAvailable() {
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
        if (networkCtrl != null)
            return networkCtrl.getEvents().isCellServiceReady();
        else {
            Log.e(LOG_TAG, "NetworkController not available!");
            return false;
        }
    }

    @Override
    public boolean isIncomingCallInProgress() {
        // True in the in-call, incoming and ringing states, so a ringing outgoing call also
        // counts.
        if (mPhoneState.ordinal() == EPhoneState.eInCall.ordinal() || mPhoneState.ordinal() == EPhoneState.eIncomingVoipCall.ordinal() || mPhoneState.ordinal() == EPhoneState.eRinging.ordinal())
            return true;

        return false;
    }

    private synchronized void playToneRelativeVolume(final int tone) {
        // Synchronized so that concurrent DTMF plays share one generator. With the volume
        // unchanged, the running tone is stopped and the generator reused; otherwise it is
        // released and rebuilt at the new volume after a 100 ms pause. Each tone lasts 200 ms.
        if(mToneGeneratorDtmf != null &&  mCurVol == getRelativeToneVolume()){
            try {
                if(mToneGeneratorDtmf != null) {
                    mToneGeneratorDtmf.stopTone();
                }
            }catch(Exception e) {
                Log.e(LOG_TAG, "playToneRelativeVolume: Unable to stop tone generator " + e.toString());
            }
        }else {
            try {
                if(mToneGeneratorDtmf != null) {
                    mToneGeneratorDtmf.stopTone();
                    mToneGeneratorDtmf.release();
                    mToneGeneratorDtmf = null;
                }
                System.gc();
                Thread.sleep(100);
                mCurVol = getRelativeToneVolume();
                mToneGeneratorDtmf = new ToneGenerator(AudioManager.STREAM_SYSTEM, mCurVol);
            } catch (Exception e) {
                Log.e(LOG_TAG, "playToneRelativeVolume: Unable to release tone generator " + e.toString());
            }
        }
        try {
            if(mToneGeneratorDtmf != null) {
                mToneGeneratorDtmf.startTone(tone, 200);
            }
        }catch(Exception e) {
            Log.e(LOG_TAG, "playToneRelativeVolume: Unable to start tone generator " + e.toString());
        }
    }


    private void playRingtone(String user) {
        // Starts vibration and then either the call-waiting tone, when more than one call is live,
        // or the ringtone together with its keep-alive thread.
        int activeCount = 0;
        // Vibration needs the Vibrate setting, fewer than two calls, no vibration already running
        // and a ringer that is not silent; on the matched device model, the system
        // vibrate-when-ringing setting must also be on.
        boolean vibrateEnable = mSettings.getBool(ESetting.Vibrate) && mCalls.size() < 2 && !mIsVibrating
                && mSoundManager.getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT;

        if(Utils.getDeviceModel().equals("MC40N0") && mContext != null) {
            vibrateEnable &= Settings.System.getInt(mContext.getContentResolver(), "vibrate_when_ringing",0 ) == 1;
        }

        Log.d(LOG_TAG, "playRingtone, vibrateEnabled: " + vibrateEnable);
        if (vibrateEnable){
            vibrate();
        }

        synchronized (mCalls) {
            for (CallData callData : mCalls) {
                activeCount = (ECallStates.STATE_DISCONNECTED != callData.getCallState()) ? activeCount + 1 : activeCount;
            }
        }

        // activeCount counts calls not yet disconnected; more than one means a call is waiting.
        if(activeCount > 1) {
            try {
                if(mToneGeneratorCallWaiting == null) {
                    mToneGeneratorCallWaiting = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                }
                mToneGeneratorCallWaiting.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                Log.d(LOG_TAG, "playRingtone: started");

            } catch (Exception e) {
                Log.e(LOG_TAG, "playRingtone: Unable to start tone generator " + e.toString());
            }
        } else if(mSettings.getBool(ESetting.PlayRingtone)) {
            // The previous ringer thread is interrupted and joined, so its cleanup of mRingtone
            // finishes before a new ringtone is chosen.
            if(mRingerThread != null) {
                try {
                    mRingerThread.interrupt();
                    mRingerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRingerThread = null;
            }
            if(mRingtone != null) {
                if(mRingtone.isPlaying()) {
                    mRingtone.stop();
                }

                mRingtone = null;
            }
            // Ringtone choice: the contact's ringtone first, then the user's setting; with
            // neither, nothing rings.
            String ringtone = mContactsCtrl.getRingTone(user);
            if(ringtone != null)
                mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtone));
            else {
                Log.d(LOG_TAG, "showUI() called, using default ringtone no ringtone found for user = " + user);
            }
            String usrRingtone = mSettings.getStr(ESetting.Ringtone);
            if(mRingtone == null && !TextUtils.isEmpty(usrRingtone)) {
                mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(usrRingtone));
            }
            try{
                if(mRingtone == null) {
                    Log.d(LOG_TAG, "Default ringtone is null !");
                    return;
                }
                if(!mRingtone.isPlaying()) {
                    Log.d(LOG_TAG, "playing ringtone is started ! " + mRingtone.getStreamType());
                    // With Bluetooth as the active route, the ringtone moves to stream 6 and a
                    // tone also plays through the sound manager; on the matched manufacturer it
                    // moves to the system stream. In these two cases play() is left to the ringer
                    // thread.
                    if(mSettings.getBool(ESetting.UseBluetooth) && isBluetoothConnected() && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) {
                        // 6 is the Bluetooth SCO stream
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mRingtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(6).build());
                        } else {
                            mRingtone.setStreamType(6);
                        }
                        mBluetoothRingyoneHandle = mSoundManager.playSound(EPhoneAudioOutput.eBluetooth,"tone:23" , true);
                    } else if(Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE) {
                        Log.d(LOG_TAG, "Special case: ZTE" + mRingtone.getStreamType());
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mRingtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_SYSTEM).build());
                        } else {
                            mRingtone.setStreamType(AudioManager.STREAM_SYSTEM);
                        }
                    } else {
                        mRingtone.play();
                    }
                }

            }catch(Exception e){
                Log.e(LOG_TAG, "ringer error " + e);
            }

            // The ringer thread wakes at 500 ms intervals and restarts the ringtone if it has
            // stopped. On a Bluetooth route it waits five cycles, about 2.5 s, before starting. An
            // interruption stops the ringtone and clears mRingtone.
            mRingerThread = new Thread("RingerThread"){
                @Override
                public void run(){
                    try{
                        int sleepCycles = 0;
                        synchronized(this){
                            while(! isInterrupted()){
                                wait(500);
                                if(!(sleepCycles < 5  && isBluetoothConnected() && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth)) {
                                    if(!mRingtone.isPlaying()) {
                                        mRingtone.play();
                                    }
                                } else {
                                    sleepCycles++;
                                }
                            }
                        }
                    }catch(InterruptedException e){
                        Log.d(LOG_TAG, "ringer thread interrupted");
                    }catch(Exception e){
                        Log.e(LOG_TAG, "ringer error " + e);
                    }
                    finally{
                        if(mRingtone != null){
                            mRingtone.stop();
                        }
                    }
                    mRingtone = null;
                }
            };
            mRingerThread.start();
        }
    }

    private void vibrate(){
        // Loops through a 500 ms pause, a 500 ms vibration and another 500 ms pause until
        // interrupted; the vibrator is then cancelled and mIsVibrating cleared.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null){
            mVibratorThread = new Thread(){
                @Override
                public void run(){
                    synchronized(this){
                        try{
                            while(! isInterrupted()){
                                wait(500);
                                mVibrator.vibrate(500);
                                wait(500);
                            }
                        }catch(InterruptedException e){
                            Log.d(LOG_TAG, "vibrate() thread interruped, stop vibrating");
                        }catch(Exception e){
                            Log.e(LOG_TAG, "vibrate() called, error: unable to vibrate !");
                        }
                        if(mVibrator != null){
                            mVibrator.cancel();
                            mVibrator = null;
                        }
                        mIsVibrating = false;
                    }
                }
            };
            mIsVibrating = true;
            mVibratorThread.start();
        }else{
            Log.e(LOG_TAG, "vibrate() called, error: Unable to obtain vibrator !");
        }
    }

    @Override
    public boolean isVibrating(){
        return mIsVibrating;
    }

    private void stopRingtone(){
        // Interrupts the ringer and vibration threads, which do their own cleanup, and stops the
        // Bluetooth tone and the call-waiting tone.
        Log.d(LOG_TAG, "stopRingtone()");
        if(mRingerThread != null) {
            mRingerThread.interrupt();
            mRingerThread =null;
        }
        if(mVibratorThread != null){
            mVibratorThread.interrupt();
            mVibratorThread = null;
        }
        mSoundManager.stopSound(mBluetoothRingyoneHandle);
        try{
            if(mToneGeneratorCallWaiting != null) {
                mToneGeneratorCallWaiting.stopTone();
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "stopRingtone: Unable to stop tone generator " + e.toString());
        }
    }

    private void setPreCallPresence(final Presence aData) {
        // An on-the-phone or null value clears the saved presence, so the automatic status is not
        // kept as the one to restore.
        if (aData != null && aData.getStatus() != Presence.EPresenceStatus.eOnThePhone)
            this.preCallsPresence = aData;
        else
            this.preCallsPresence = null;
    }

    // Notify observer's functions
    private void fireOnDisplayMessage(final String aMessage) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnDisplayMessage(aMessage);
            }
        });
    }

    private void fireOnPhoneStateChanged(final EPhoneState state) {

        // Reaching idle also clears the about-to-transfer flag.
        if(state == EPhoneState.eIdle) {
            mIsAboutToTransfer = false;
        }

        Log.i(LOG_TAG, "fireOnPhoneStateChanged - New phone state: " + state.name());

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onPhoneStateChanged(state);
            }
        });
    }

    private void fireEventBackToUI(final int type, final Object[] params) {
        // Type codes sent here: 1 for the out-of-band call choice with the call arguments, 2 for
        // the recording state, and 3 and 4 forwarded from turnOnCallRecording.
        Log.i(LOG_TAG, "fireBackToUI type: " + type);
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            @Override
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnUIEventCallback(type, params);
            }
        });
    }

    private void firePktLossInfo(final int aLossRatio) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPktLossInfo(aLossRatio);
            }
        });
    }


    private void fireNetworkLowQuality(final boolean aPoor) {
        // Reports only edges: poor once when quality drops, and recovery once when it returns.
        if(!mLowNetworkQualityFired && aPoor) {
            reallyFireNetworkLowQuality(true);
            mLowNetworkQualityFired = true;
        } else if(mLowNetworkQualityFired && !aPoor) {
            reallyFireNetworkLowQuality(false);
            mLowNetworkQualityFired = false;
        }

    }

    private void reallyFireNetworkLowQuality(final boolean aPoor) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onPoorNetworkQuality(aPoor);
            }
        });
    }

    private void fireOnCallQualityChanged(final int quality) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onCallQualityChanged(quality);
            }
        });
    }

    private void fireOnNewCommLog(final ICommLog aCommLog) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNewCommLog(aCommLog);
            }
        });
    }

    private void fireOnMissedCall() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnMissedCall();
            }
        });
    }

    private void fireOnGoodQualityProven() {
        Log.i(LOG_TAG, "fireOnGoodQualityProven");

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnGoodQualityProven();
            }
        });
    }


    private void fireOnNoAudioFix(final CallData callData, final EConnType ntkType) {
        Log.i(LOG_TAG, "fireOnoAudioFix");

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onNoAudioFix(callData, ntkType);
            }
        });
    }

    private void fireOnPowerManagerActivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerActivate();
            }
        });
    }

    private void fireOnPowerManagerDeactivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerDeactivate();
            }
        });
    }

    private void fireOnKeyguardEnable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardEnable();
            }
        });
    }

    private void fireOnKeyguardDisable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardDisable();
            }
        });
    }

    private void fireOnIncomingCallUiNeeded() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onIncomingCallUiNeeded();
            }
        });
    }

    private void fireOnManualHandoff(final boolean cellMode) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnManualHandoff(cellMode);
            }
        });
    }

    private void fireOnWiredHeadsetStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnWiredHeadsetStateChanged(newState);
            }
        });
    }

    private void fireOnBluetoohStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnBluetoothStateChanged(newState);
            }
        });
    }

    private void fireOnCallDataUpdated(final CallData callData) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        });
    }


    private void fireOnNativeCallTerminated() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNativeCallTerminated();
            }
        });
    }

    private void fireOnVQmonServerPostFinished(final boolean aIsOk, final Exception aError) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnVQmonServerPostFinished(aIsOk, aError);
            }
        });
    }

    private void fireOnMicrophoneMuteChanged() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onMicrophoneMuteChanged();
            }
        });
    }

    private void fireOnForceCallUi() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(final IPhoneCtrlObserver aObserver) {
                aObserver.onForceCallUi();
            }
        });
    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }

    @Override
    public void onVideoStateChanged(VideoData.EVideoState newState, VideoData videoData) {
        // Adjusts the speakerphone as video starts, pauses or stops, but not in conferences.
        // Pausing remembers the speaker state, and resuming a held call into video restores it;
        // otherwise the call's own speaker flag or the account's auto-speaker option decides.
        if(isConferenceCall()) return;//Switching to speakerphone is not done in a conference call

        mSoundManager.setIsVideoCall(false);
        CallData callData = getCall(videoData.getCallId());
        boolean videoStarting = callData != null
                && mController.getVideoCtrl() != null
                && (newState == VideoData.EVideoState.Started
                || newState == VideoData.EVideoState.Inited);
        boolean resuming = callData != null
                && callData.getPrevCallState() == ECallStates.STATE_ON_HOLD;
        boolean pausing = newState == VideoData.EVideoState.Paused;

        // Remember the speakerphone state when video is paused
        if (pausing){
            videoData.setSpeakerPhone(isSpeakerphoneOn());
        }

        if(resuming && videoStarting){
            // Restore with video - so use speaker.
            if (videoData.isSpeakerPhone()){
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
            }
        }else{ // video paused, or stopped, or not resuming into video call

            if (getCallCount() > 0 && callData != null){
                if (callData.getSpeakerphoneMode()){
                    setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                }else{

                    Account activeAccount = mAccounts.getAccount(callData.getAccountNickname());

                    boolean autoSpeakerOn = activeAccount != null
                            && activeAccount.getBool(EAccSetting.AutoSpeakerOn)
                            && videoStarting;

                    if (autoSpeakerOn){
                        mSoundManager.setIsVideoCall(true);
                        if (videoData.isSpeakerPhone()){
                            // switch from the earpiece to speakerphone for the video call
                            if (mPhoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece){
                                // The call is tagged so that the speaker is dropped again when
                                // this video stops.
                                callData.setVideoForcingSpeakerphone(true);
                                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                            }
                        }
                    }
                }

                // The call's speaker flag is synced to the actual speaker state.
                callData.setSpeakerphoneMode(isSpeakerphoneOn());
            }

            // Return audio to the earpiece when the video that forced speakerphone stops.
            if (newState == VideoData.EVideoState.Stopped
                    && getActiveCall() != null
                    && getActiveCall().getCallId() == videoData.getCallId()){
            // When the active call's video stops and that video had forced the speaker on, output
            // returns to the earpiece.
            if (callData != null
                    && callData.getVideoForcingSpeakerphone())
                if (videoData.isSpeakerPhone()){
                    callData.setVideoForcingSpeakerphone(false);
                    setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                }
            }

        }

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {

    }

    @Override
    public boolean isThisVersionRated() {
        return Utils.getFullVersion().equals(mSettings.getStr(ESetting.AppVersionRated));
    }

    @Override
    public boolean showingPacketLossInfo() {
        return mSettings.getBool(ESetting.ShowPacketLoss);
    }
	
	private String sendVqMonReport(CallData callData)
	{
		// Fetches the final voice-quality report when provisioning and either reporting or
		// analytics are on. The report is posted only when reporting is on and analytics is off,
		// and the report, or null, is returned.
		String strPost = null;
		
		boolean bFeatureProvisioning = mSettings.getBool(ESetting.FeatureProvisioning);
		boolean bFeatureVQmon = mSettings.getBool(ESetting.FeatureVQmon);
		boolean bFeatureAnalytics = mSettings.getBool(ESetting.FeatureAnalytics);
				
		if (bFeatureProvisioning && (bFeatureVQmon || bFeatureAnalytics))
		{
			strPost = mCallManager.getVQmonFinalReport(callData);
			
			if (strPost == null)
			{
				Log.e(LOG_TAG, "sendVqMonReport: null report for callId " + callData.getCallId());
			}
			
			else if (strPost.trim().isEmpty())
			{
				Log.e(LOG_TAG, "sendVqMonReport: empty report for callId " + callData.getCallId());
			}
			
			else
			{
				if (bFeatureVQmon && !bFeatureAnalytics)
				{
					Log.d(LOG_TAG, "sendVqMonReport: " + strPost);
					Log.printlnSimplified(4, LOG_TAG, strPost);
					
					asyncPostToServer(strPost);
				}
			}
		}
		else
		{
			Log.d(LOG_TAG, "VQmon not sending. Reason:");
			Log.d(LOG_TAG, "Provisioning: " + bFeatureProvisioning);
			Log.d(LOG_TAG, "VQmon: " + bFeatureVQmon);
			Log.d(LOG_TAG, "Analytics: " + bFeatureAnalytics);
		}
		
		return strPost;
	}
	
	@Override
	public CallData getActiveCall()
	{
		// Null during a conference. A single call counts unless it is disconnected; with several
		// calls, it is the first one that is not held, about to be held, remotely held or
		// disconnected.
		if ( mCalls == null ) {
			return null;
		}
		
		if (isConferenceCall()) {
			return null;
		}

		
		else if (mCalls.size() == 1)
		{
			CallData result = mCalls.get(0);
			
			if (result.getCallState() != ECallStates.STATE_DISCONNECTED) {
				return result;
			}
			
			else return null;
		}
		
		else
		{
			for (CallData callData : mCalls)
			{
				if ((callData != null) && !callData.getOnHold() && !callData.isAboutToBeHeld() && !callData.getRemoteHold())
				{
					if (callData.getCallState() == ECallStates.STATE_DISCONNECTED) {
						continue;
					} 

					return callData;
				}
			}
		}

		return null;
	}
	
	@Override
	public CallData getIncomingCall()
	{
		// Returns the first call that is incoming or in incoming early media; null during a
		// conference.
		if ( mCalls == null ) {
			return null;
		}
		
		if ( isConferenceCall() ) {
			return null;
		}

		if ( mCalls.size() == 1 ) {
			CallData result = mCalls.get(0);
			
			if ((result.getCallState() == ECallStates.STATE_INCOMING) || ((result.getCallState() == ECallStates.STATE_EARLY) && (result.getDirection() == 1))) {
				return result;
			}
		}
		
		for (CallData c : mCalls) {
			if ( c != null ) {
				if ( c.getCallState() == ECallStates.STATE_INCOMING || (c.getCallState() == ECallStates.STATE_EARLY && c.getDirection() == 1) ) {
					return c;
				}
			}
		}
		return null;
	}
		
	@Override
	public boolean hasActiveCall()
	{
		return getActiveCall() != null;
	}
	
	@Override
	public List<CallData> getHeldCalls()
	{
		// Returns held, remotely held or about-to-be-held calls, excluding the active call; a
		// fresh empty list when there are none.
		List<CallData> held = new ArrayList<CallData>();
		
		if(mCalls == null)
			return held;
		
		CallData activeCall = getActiveCall();
		for(CallData c: mCalls)
		{
			if(c != null)
			{
				if (c.getRemoteHold() || c.getOnHold() || c.isAboutToBeHeld())
				{
					if(activeCall != null)
					{
						if(c.getCallId() != activeCall.getCallId())
							held.add(c);
					}
					else
					{
						held.add(c);
					}
					
					
				}
			}
		}
		
		if(held.size() == 0)
			return new ArrayList<CallData>();
		else
			return held;
	}
	
	@Override
	public List<CallData> getCallsInConference()
	{
		// Returns the calls flagged as in a conference.
		List<CallData> calls = new ArrayList<CallData>();
		
		if(mCalls == null)
			return calls;
		
		for(CallData c: mCalls)
		{
			if(c != null)
			{
				if(c.getInConference())
					calls.add(c);
			}
		}
		
		if(calls.size() == 0)
			return new ArrayList<CallData>();
		else
			return calls;
	}
	
	@Override
	public void setRequestedCallId(int callId) {
		mRequestedCallId = callId;
	}

	@Override
	public int getRequestedCallId() {
		return mRequestedCallId;
	}
		
	private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents ev)
	{
	    // Sends a plain analytics event when analytics is enabled.
	    if (mSettings.getBool(ESetting.FeatureAnalytics))
	    {
	    	IAnalyticsCtrlActions analytics = (IAnalyticsCtrlActions) mController.getAnalyticsCtrl().getEvents();
	    	analytics.collectAnalyticsData(ev);
	    }
	}
	
	private void collectAnalyticsData(CallData callData)
	{
		// When analytics is enabled, sends an end-of-call event carrying the call data, its video
		// data and the conversation statistics.
		if (mSettings.getBool(ESetting.FeatureAnalytics))
		{
			AnalyticsData analyticsData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_CallEnd);
			VideoData videoData = ((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).getVideoData(callData.getCallId());
			Conversation.ConversationStatistics conversationStatistics = mCallManager.getConversationStatistics();
			
			analyticsData.setParam("callData", callData);
			analyticsData.setParam("videoData", videoData);
			analyticsData.setParam("conversationStatistics", conversationStatistics);
	
			IAnalyticsCtrlActions analyticsCtrl = (IAnalyticsCtrlActions) mController.getAnalyticsCtrl().getEvents();
			analyticsCtrl.collectAnalyticsData(analyticsData);
		}
	}
	
	/**
	 * Runs the contact lookup off the main thread. The arguments are the CallData, the number and
	 * the display name; the result is applied on the main thread.
	 */
	private class PhoneAsyncTask extends AsyncTask<Object, Void, CallData>
	{

		@Override
		protected CallData doInBackground(Object... aParams)
		{
			String params[] = new String[3];
			CallData callData = (CallData) aParams[0];
			params[0] = (String) aParams[1];
			params[1] = (String) aParams[2];
			
			updateCallDataFromContacts(params[0], callData, params[1]);
			
			return callData;
		}
		
		@Override
		protected void onPostExecute(final CallData aCallData)
		{
			Threading.executeOnMainThread(new Runnable() {

				@Override
				public void run()
				{
					handleCallDataUpdated(aCallData);
				}
			});
			
		}
	}
	
	private void updateCallDataAsync(String aNumber, CallData aCallData)
	{
		updateCallDataAsync(aNumber, aCallData, null);
	}
	
	private void updateCallDataAsync(String aNumber, CallData aCallData, String aCallerId)
	{
		Log.d(LOG_TAG, "updateCallDataAsync called");
		// Clears the contact method and photo id before the lookup so that stale details do not
		// survive; a given caller id becomes the display name at once.
		aCallData.setContactMethod("");
		if (!TextUtils.isEmpty(aCallerId))
            aCallData.setContactDisplayName(aCallerId);
        aCallData.setRemotePhotoId(null);
	      
        new PhoneAsyncTask().execute(aCallData, aNumber, aCallerId);	        
	}
	    
    private void handleCallDataUpdated(CallData aCallData)
    {
        // Copies the lookup results into the first listed call with the same remote URI. The photo
        // is copied only when the lookup set a photo id, such as the 'dummy' marker. Rejected
        // calls are not reported.
        if (mCalls.size() != 0)
        {
            CallData _CallData = null;
            
            for (int i = 0; i < mCalls.size(); i++)
            {
                if (mCalls.get(i).getRemoteUri().equals(aCallData.getRemoteUri()))
                {
                	_CallData = mCalls.get(i);
                    _CallData.setContactMethod(aCallData.getContactMethod());
                    _CallData.setContactDisplayName(aCallData.getContactDisplayName());
                    _CallData.setRemotePhotoId(aCallData.getRemotePhotoId());
                    
                    if (aCallData.getRemotePhotoId() != null)
                    {
                        _CallData.setPhoto(aCallData.getPhoto());
                    }
                    
                    break;
                }
                
                _CallData = null;
            }
            
            if (_CallData != null)
            {
            	if (!_CallData.getCallRejected())
            	{
            		Log.d(LOG_TAG, "fireOnCallDataUpdated called");
            		fireOnCallDataUpdated(_CallData);
            	}
            	
            	else
            	{
            		Log.d(LOG_TAG, "Call rejected, skipping fireOnCallDataUpdated");
            	}
            }
            
            else
            {
                Log.d(LOG_TAG, "Unexpected case could not find callData in list of calls, call must have ended during update");
            }
        }
        
        else
        {
            Log.d(LOG_TAG, "unexpected case there should be an active task");
        }
    }

	@Override
	public void onCallListChanged(int callID, ECallListChangeType type) {			

		// An Add puts the call manager's CallData into mCalls; any other change runs idle for that
		// id.
		if(type == ECallListChangeType.Add) {
			CallData callData = mCallManager.getCall(callID);
			mCalls.add(callData);
		} else {
			idle(callID);
		}
	}

	@Override
	public void onMediaStatusUpdated(int callID, EMediaType type) {
		
	}

	private void removeCall(final int callId, List<CallData> list)
	{
		// Removes a call from the given list, or from mCalls when the list is null, and from the
		// call manager. The call-manager observer is detached during that removal, so callback
		// raised during it, such as onCallListChanged, is not delivered here and cannot re-enter
		// idle.
		if (list == null) list = mCalls;
		synchronized (list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getCallId() == callId)
				{
                    mCallManager.detachObserver((ICallManagerObserver) this);
                    mCallManager.removeCall(callId);
                    mCallManager.attachObserver((ICallManagerObserver) this);	

					list.remove(i);
	                
					break;

				}
			}
		}
	}

	@Override
	public PhoneNumberData getPhoneNumber(String aNumber)
	{
		// Drops the domain unless domains are shown, then parses the number; it synchronizes on
		// the shared utility instance.
		synchronized(mPhoneNumberUtilsInstance){
			if(!mShowUriDomain && null != aNumber && aNumber.indexOf("@")>-1){
				aNumber = Utils.getPartBeforeAtSign(aNumber);
			}
			
			return mPhoneNumberUtilsInstance.getPhoneNumber(aNumber);
		}
	}
	
	@Override
	public String getFormattedNumber(String phoneNumber, boolean forceformat) {
		// Formats when the formatting feature is on or when formatting is forced; a null number
		// passes through.
		if (null != phoneNumber) {
			synchronized(mPhoneNumberUtilsInstance){
				if (!mShowUriDomain && phoneNumber.contains("@")) {
					phoneNumber = Utils.getPartBeforeAtSign(phoneNumber);
				}
				
				if (mFeaturePhoneNumberFormatting || forceformat) {
					phoneNumber = mPhoneNumberUtilsInstance.getFormattedNumber(phoneNumber);
				}
			}
		}
		
		return phoneNumber;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChanged)
	{
		// Only the domain-display flag is refreshed; other cached settings keep their start
		// values.
		mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
	}
	
	public void PlayDtmfLocally(final int Dtmf, boolean aMute)
	{
		/**
		 * Start DTMF:
		 * - check if need mute microphone while playing DTMF tone
		 * 	-in case if microphone is not muted - mute it automatically
		 * - play DTMF tone relative volume for local side
		 * 
		 * Stop DTMF (automatically after 220ms in case if microphone is muting automatically)
		 * - unmute microphone
		 */
		
		Log.d(LOG_TAG, "start PlayDtmfWithMicMute");

		// A value of -1 means there is no tone to play.
		if (Dtmf != -1) {
			boolean isMicMuted = isMicrophoneMuted();

			// When the microphone is muted and a previous unmute timer has already finished, the
			// tone just plays and the microphone is left as it is.
			if(isMicMuted && mStartTimerForDtmfThread != null && !mStartTimerForDtmfThread.isAlive()) {
				playToneRelativeVolume(Dtmf);
			} else {
			
				if(mStartTimerForDtmfThread != null && mStartTimerForDtmfThread.isAlive()) {
					// stop previous thread if it's still alive really fast
					Log.d(LOG_TAG, "mStartTimerForDtmfThread clear previous one");
					try
					{
						mStartTimerForDtmfThread.interrupt();
						mStartTimerForDtmfThread.join(3);
						Log.d(LOG_TAG, "timer thread joined");
					}
					catch(InterruptedException iex)
					{
						Log.e(LOG_TAG, iex.toString());
					}
					
					mStartTimerForDtmfThread = null;
				}
	
				// The microphone is muted only if it was not already muted, and the timer unmutes
				// it only in that case, so a mute set by the user is preserved.
				if(!isMicMuted && aMute) {
					setMicrophoneMute(true);
				}
	
				playToneRelativeVolume(Dtmf);
				
				// Start mic unmuting timer
				if(aMute) {
					Runnable dtmfRunnable = new Runnable() {
						@Override
						public void run() {
							Log.d(LOG_TAG, "PlayDtmfWithMicMute started");
							try {								
								Thread.sleep(220);
							} catch ( Exception aExp ) {
								Log.d(LOG_TAG, "PlayDtmfWithMicMute interrupted");
							} finally {
								if(!isMicMuted) {
									Log.d(LOG_TAG, "PlayDtmfWithMicMute after 220 ms unmute microphone");
									setMicrophoneMute(false);
								}
							}
						}
					};
					
					
					mStartTimerForDtmfThread = new Thread(dtmfRunnable);
					mStartTimerForDtmfThread.start();
				}
			}
		}
	}
	
	@Override
	public void callBack(String remotePhoneNumber) {
		// Requests a call-back from a configured HTTP service on a background thread; the response
		// is only logged.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				String callBackUrl = mSettings.getStr(ESetting.CallBackUrl);
				String serviceId = mSettings.getStr(ESetting.CallBackServiceId);
				String localNumber = mSettings.getStr(ESetting.CallBackLocalNumber);
				String userId = mSettings.getStr(ESetting.CallBackUserId);
				String userPwd = mSettings.getStr(ESetting.CallBackPassword);

				// Each %...% placeholder in the configured URL is replaced with its setting value,
				// and the remote number is substituted last, each encoded for the URL. Placeholders
				// that are absent are skipped.
				if(callBackUrl.contains("%callbackserviceid%")) {
					callBackUrl = callBackUrl.replace("%callbackserviceid%", Uri.encode(serviceId));
				}
				
				if(callBackUrl.contains("%callbacklocalnumber%")) {
					callBackUrl = callBackUrl.replace("%callbacklocalnumber%", Uri.encode(localNumber));
				}

				if(callBackUrl.contains("%callbackuserid%")) {
					callBackUrl = callBackUrl.replace("%callbackuserid%", Uri.encode(userId));
				}
				
				if(callBackUrl.contains("%callbackpassword%")) {
					callBackUrl = callBackUrl.replace("%callbackpassword%", Uri.encode(userPwd));
				}
				
				if(callBackUrl.contains("%callbackremotenumber%")) {
					callBackUrl = callBackUrl.replace("%callbackremotenumber%", Uri.encode(remotePhoneNumber));
				}
				
				// the password is masked so that it does not end up in the log
				Log.d(LOG_TAG, "callBackUrl: " + (TextUtils.isEmpty(userPwd) ? callBackUrl : callBackUrl.replace(Uri.encode(userPwd), "****")));
				// A GET is sent to the substituted URL, and the response is read line by line with
				// the line breaks dropped.
				HttpClient client = Factories.getHttpClientFactory().newHttpClient();
				HttpGet req = new HttpGet(callBackUrl);
				BufferedReader reader = null;
				
				try  {
					HttpResponse response = client.execute(req);
					InputStream is = response.getEntity().getContent();
					
					String result="";
					reader = new BufferedReader(new InputStreamReader(is),1024);
					String line = reader.readLine();
					while (line!=null){
						result+=line;
						line = reader.readLine();
					}
					Log.d(LOG_TAG, "response: " + result);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		
		Thread goCallback = new Thread(action);
		goCallback.start();
	}


	@Override
	public void onAudioStreamChanged(int audioStreamId)
	{
		// Hardware volume keys follow the given stream when the shared context is an activity.
		Log.v(LOG_TAG, "Setting volume control for stream " + audioStreamId);
		
		Context c = Utils.getContext();
		
		if (c instanceof Activity) {
			((Activity)c).setVolumeControlStream(audioStreamId);
		}
	}

	@Override
	public void onMicrophoneMuteChanged()
	{
		fireOnMicrophoneMuteChanged();
	}
	
    @Override
    public boolean toggleSpeakerphone()
    {
        // Leaving the speaker picks Bluetooth, then the wired headset, then the earpiece; returns
        // true only when the speaker was turned on.
        boolean ret = false;
        
        if (EPhoneAudioOutput.eSpeakerPhone == mPhoneAudioOutput)
        {
            if (isBluetoothConnected())
                setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
            
            else if (isWiredHeadsetOn()) 
                setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
            
            else
                setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
        }
        
        else
        {
            // change output to Speaker Phone
            setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
            ret = true;
        }
        
        return ret;
    }
	
	@Override
	public boolean isSpeakerphoneOn() {
		return mSoundManager.isSpeakerphoneOn();
	}


	@Override
	public void onNativeDialedNumber(String aNumber) {
		Log.w(LOG_TAG, "NOT dialing native " + aNumber + ". Not working anyway...");
	}

	@Override
	public void fireCallStatEvent(ECallStatEvent aEvent, boolean aLowQuality, int aLoss, int aAvgLoss, int callQuality) {
		// Routes statistics events: packet loss is passed on, network quality goes through edge
		// detection, and call quality is reported only when it changed.
		switch(aEvent){
		case PACKET_LOSS:
			firePktLossInfo(aLoss);
			break;
		case NETWORK_ISSUE:
			fireNetworkLowQuality(aLowQuality);
			break;
		case CALL_QUALITY:
			if (mCallQuality != callQuality) {
				mCallQuality = callQuality;
				fireOnCallQualityChanged(mCallQuality);
			}
			break;
		default:
		}
	}

	@Override
	public void onCallStatisticsUpdated(int callID, Conversation.ConversationStatistics statistics) {
		
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation arc) {
		
	}



	/**
	 * Clone a list to be "thread-safe".<br/>
	 * <b>IMPORTANT NOTE:</b> Only the list will clone.
	 * Not the items inside the list.
	 */
	@SuppressWarnings("unchecked")
	private static List<CallData> shallowCloneList(List<CallData> list)
	{
		List<CallData> clone = Collections.<CallData>synchronizedList(new ArrayList<CallData>());
		
		// The source lock is held while copying, so a concurrent add or remove cannot interleave
		// with the copy.
		synchronized (list)
		{
			for (CallData item : list)
			{
				clone.add(item);
			}
			
			return clone;
		}
	}

	@Override
	public void muteRingtone() {
		stopRingtone();
	}
	
	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType aConnType)
	{
        // && binds tighter than ||, so the test reads (calls exist and cell after Wi-Fi) or (Wi-Fi
        // after cell). Example: a move from Wi-Fi to cell during a call marks each listed call's
        // analytics with an address change.
        if (!mCalls.isEmpty() && aConnType.isCell() && mLastGoodConnType.isWiFi() || aConnType.isWiFi() && mLastGoodConnType.isCell())
        {
            for (CallData callData : mCalls)
            {
                callData.getAnalyticsData().setNetworkAddressChanged(true);
            }
        }
	    
	    mLastGoodConnType = aConnType;
	}

	@Override
	public void onDataDisconnected() {}

	@Override
	public void onConnectionLost(String aBy) {}
	
	@Override
    public boolean isAutoRefreshCallStatistics(int aCallId)
    {	
        // SparseBooleanArray.get returns false for ids that are not stored.
        return mAutoRefreshCallStatisticsMap.get(aCallId);
    }

    @Override
    public void setAutoRefreshCallStatistics(int aCallId, boolean aAuto)
    {
    	// -1 is ignored, and false removes the entry instead of storing false.
    	if(aCallId!=-1)
    	{
    		if (aAuto)
    		{
    			mAutoRefreshCallStatisticsMap.put(aCallId, true);
    		}
	        
	        else
	        {
	            mAutoRefreshCallStatisticsMap.delete(aCallId);
	        }
    	}
    }
    
	public void directCallToNative(String number){
	 	// Dials through the system dialer: it disables the launcher alias and starts the
	 	// one-minute timer to enable it again, starts the call activity, and forces battery saver
	 	// to EBatterySaverMode.Never.
	 	Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + number);

		try {
			PackageManager pm = mContext.getPackageManager();
		 	String strClassName;
		 	if(Utils.isTabletApp()){
				strClassName = "com.cpc.tablet.ui.MainActAlias";
		 	}else{
		 		strClassName = "com.lanvino.voip.ui.MainActAlias";
		 	}
			pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), strClassName ), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			startTimerForPriDialer();
		} catch ( Exception e ) {
			Log.d(LOG_TAG, "pm failed (1) - " + e);
		}

		PhoneController.directCallToNativeDialer(mContext, number);
		// Turn off battery saver
		if((EBatterySaverMode)mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class)!=EBatterySaverMode.Never )
		{
			mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			SettingsCtrl.SettingsUpdateTransaction tx = mSettings.startUpdateTransaction();
			tx.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			tx.commitUpdates();
		}
	}
}
