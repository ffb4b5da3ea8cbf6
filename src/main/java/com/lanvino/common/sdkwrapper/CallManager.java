/*
 * Runs SIP calls: per-account SipCallListener handlers deliver SDK conversation events, which are
 * mirrored into CallData entries in mCalls, paired by handle with SipConversation objects in
 * mConversations, and reported to the two observer sets. User actions become TelephonyFeature
 * objects on featureQueue. The FeatureConsumer thread moves one into featureInProgress and posts
 * message 102 so ManagerHandler executes it, and the next feature waits until
 * signalFeatureComplete clears that field. A Timer posts message 103 to terminate a feature that
 * got no response in time. Settings, audio, video and the consumer thread exist only after start,
 * so start must run before calls are made; stop tears them down.
 */
package com.lanvino.common.sdkwrapper;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents.NewConversationEvent;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Video;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks calls in mCalls, decides on each incoming conversation, and starts dial, hold and resume
 * as queued telephony features. Call-state changes reach ICallStateObserver through observers.
 * Telephony features run strictly one at a time: a consumer thread takes features from a bounded
 * queue and posts each to the handler, which executes it.
 * <p>
 * Drives per-call features: transfer, conference split, DTMF, hold audio and call recording. The
 * CallRecordings instance is shared by every recording.
 * <p>
 * Answers calls, controls call recordings and builds the call statistics text. The statistics text
 * is built from the statistics objects held in this class.
 * <p>
 * Bridges SDK conversation events to the app's call state. Call data and rich conversations are
 * looked up by conversation handle, and observers are told of changes by call id.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {

    private static final String LOG_TAG = CallManager.class.getSimpleName();

    /**
     * Static, so every CallManager shares it. It is set only through setController, and the
     * methods that reach the phone, presence, video or settings controller through it must not run
     * before that.
     */
    private static IController mController = null;


    /**
     * used to save information on the call recording. The same instance is used for all calls recording.
     */
    CallRecordings mCallRecordings = new CallRecordings();

	/**
	 * Read by setMusicOnHoldResource, which the constructor calls; when false, neither hold.wav
	 * nor an interrupt sound is copied out of the assets.
	 */
	private static boolean gFeatureMusicOnHold = true;
	/**
	 * Together with gFeatureSendMusicOnHold this gates advisePlayerOnHoldStart and
	 * advisePlayerOnHoldStop: only when both are false is the held conversation's sound left
	 * untouched. This flag alone also enables the native-interruption branch of
	 * advisePlayerOnHoldStart.
	 */
	private static boolean gFeatureNativeCallInterruption = true;
	/**
	 * Only read in the both-false checks of advisePlayerOnHoldStart and advisePlayerOnHoldStop.
	 */
	private static boolean gFeatureSendMusicOnHold = true;


	// State of the ringback tone
	private static enum RingbackStatus {NONE, STARTED, STOPPED};

	/**
	 * Bounded to five entries, so addToQueue fails rather than letting requests pile up.
	 * At most five features can be pending, including the one the consumer is about to take.
	 */
	BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
    /**
     * feature currently in progress.
     * While this is non-null, dial refuses to start another call.
     */
    private TelephonyFeature featureInProgress;

    /**
     * Created and started in start; stop ends it, joins it and sets it back to null, so a later
     * start gets a fresh thread.
     */
    FeatureConsumer featureConsumer;
    /**
     * Replaced by a new Timer each time message 102 executes a feature, then cancelled and nulled
     * by signalFeatureComplete or stop. A cancelled java.util.Timer cannot schedule again, so one
     * Timer is made per feature.
     */
    Timer featureMonitorTimer;
    /**
     * Task scheduled on featureMonitorTimer for the running feature; built through
     * createFeatureMonitorTask and cancelled in signalFeatureComplete.
     */
    FeatureMonitorTimerTask featureMonitorTimerTask;
    /**
     * 16 * 1000 = 16000 ms: a feature that has still had no response 16 seconds after it was
     * executed is terminated through message 103.
     */
    private static final long FEATURE_MONITOR_INTERVAL = 16*1000; // milliseconds

	/**
	 * lock guards the hand-off of featureInProgress. featureRunning is signalled whenever the
	 * running feature completes or is abandoned.
	 * Guards the hand-off between the consumer thread and feature completion; the consumer waits
	 * on featureRunning while a feature is in progress.
	 */
	final Lock lock = new ReentrantLock();
	/**
	 * Only FeatureConsumer.run waits on this condition, so signal, which wakes a single waiter, is
	 * enough.
	 */
	final Condition featureRunning = lock.newCondition();

	/**
	 * Set in removeCall only for calls that were answered, so statistics and the voice quality
	 * report can still be produced for the last answered call after its conversation is gone.
	 */
	private CallData mLastCallData;

	/**
	 * One listener per SDK account, carrying the default and global conversation handlers built
	 * for that account. addConversationListener and removeConversationListener look the account up
	 * here, so the account must already have a listener when they are called.
	 */
	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
	/**
	 * Call-state observers; they are told of changes by call id and look the call up themselves
	 * through getCall or getCalls.
	 */
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();


    /**
     * Starts as an empty statistics object, so getCallStatistics sees zero channels and returns an
     * empty string until the first statistics event replaces it.
     */
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    /**
     * Replaced with each statistics event; its first audio channel gives the jitter buffer length
     * shown among the extended statistics.
     */
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    /**
     * Latest statistics of the current conversation, kept so a later update that lacks video data
     * can be filled from it. Both ended-event handlers set it to null so nothing carries over to
     * the next call.
     */
    private Conversation.ConversationStatistics currentConversationStats;
    /**
     * Audio engine line of the statistics text, cached while a conversation exists and reused once
     * only mLastCallData is left to report on.
     */
    private String mLastAudioStatus="";

    /**
     * Null until start; most methods read settings through it, including codec setup and the
     * decisions on incoming calls.
     */
    private ISettingsCtrlActions settings;
    /**
     * Set in start and registered with this object as audio handler; destroy removes that
     * registration.
     */
    private SipAudio sipAudio;
    //data
    private SipVideo sipVideo;

    /**
     * Only STARTED matters: startRingback ignores requests while STARTED, and stopRingback only
     * stops the tone in that state.
     */
    private RingbackStatus ringback = RingbackStatus.NONE;
    /**
     * Call whose ringback is playing; -1 until the first startRingback, which stopRingback uses to
     * tell a wrong state from a wrong call.
     */
    private int ringbackCallId;

    /**
     * True from construction until start finishes, and again at the end of stop; read through
     * isStopped.
     */
    private boolean stopped;

    /**
     * Set when a server conference is queued so a later connectServerConference adds calls to
     * mConference. It is cleared on conference failure, on rejected queueing, or when the
     * conference handle is hung up or transferred.
     */
    private boolean mInConference = false;
    /**
     * True from the start of connectServerConference until its feature reports success or failure
     * or cannot be queued; read through getConferenceSettingUp.
     */
    private boolean mConferenceSettingUp = false;
    /**
     * Conference object of the last ServerConferenceFeature built; its handle is compared with
     * call ids to notice when the conference itself goes away.
     */
    private SipConference mConference;

    /**
     * Limit checked in onIncomingCall after the new call is added: with the default 2 and two
     * calls present, the new call makes three and is rejected with 486, unless call forwarding to
     * a non-empty number is on.
     */
    private int maxCalls = 2;

    /**
     * key callID, value ActiveRichConversation.
     * Keyed by conversation handle. An entry replaces any earlier one for the same handle.
     */
    private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

    /**
     * Maps between app accounts and SDK accounts; this class also observes it for account status
     * changes from start until stop.
     */
    private final RegistrationManager registrationManager;

    /**
     * Set by setScaCallHandle. A new conversation with this handle becomes an Sca CallData whose
     * monitor box id is mScaCallMonitorLine, and its state changes also build an
     * ActiveRichConversation.
     */
    private int mScaCallHandle;
    private String mScaCallMonitorLine;
    /**
     * Handles from setScaJoinHandle and setScaBridgeInHandle; new conversations with these handles
     * become Sca CallData entries too.
     */
    private int mScaJoinHandle;
    private int mScaBridgeInHandle;

    /**
     * Handle and dialog id from the setters; a new conversation with this handle becomes a Blf
     * CallData carrying mBlfDialogId, but only when no SCA branch created call data for it first.
     */
    private int mBlfCallHandle;
    private String mBlfDialogId;

    private final String APPEARANCE_KEYWORD = "appearance";

    /**
     * Created on the first startAudioTest and kept afterwards; stopAudioTest only disables it, and
     * the next test enables it again.
     */
    private SipAccount loopback_account = null;
    /**
     * Non-null while an audio test runs; startAudioTest ends a running one before starting again,
     * and an incoming call also ends it.
     */
    private SipConversation loopbackConversation = null;

    /**
     * Both callbacks ignore their event; the handler only has to exist so it can be registered on
     * the loopback account.
     */
    private SipAccountHandler loopbackAccHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
        }

        @Override
        public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event) {
        }
    };

    // Accepts incoming loopback conversations with audio only
    private SipConversationHandler loopbackConvHandler = new SipConversationHandler.SipConversationHandlerAdapter() {
        @Override
        public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event) {
            // Only conversations of type 1200 are accepted; any other type gets no answer from
            // this handler.
            if (event.getConversationType() == 1200) {
                // Media index 1 on and index 2 off, the same audio-only setup startAudioTest uses
                // when it places the call.
                conversation.setMediaEnabled(1, true);
                conversation.setMediaEnabled(2, false);
                Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
                // A single audio media entry with direction 1, the same shape the calling side
                // configures before starting.
                mediaInfo.setMediaDirection(1);
                mediaInfo.setMediaType(1);
                conversation.configureMedia(mediaInfo);
                conversation.accept();
            }
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
            // Nothing is cleaned up here; stopAudioTest clears loopbackConversation and disables
            // the account itself.
            Log.i(LOG_TAG, "Loopback: onConversationEndedEvent handle = " + conversation.handle());
        }
    };

    /**
     * -1 means not read yet: getCurrentTxLevel fills it from the sound manager once, and
     * setTxLevel overwrites it with each new level.
     */
    private int mCurGainLevel = -1;

    /**
     * Kept in step with mConversations: addCall and removeCall change both, and every entry's call
     * id is expected to equal its conversation's handle.
     */
    private ArrayList<CallData> mCalls = new ArrayList<CallData>();
    /**
     * Looked up by handle in getConversation; the position of an entry in this list carries no
     * meaning.
     */
    private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();

    /**
     * Observers of call list, media status, statistics and rich conversation changes, all reached
     * through notifyObserver.
     */
    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();

    /**
     * ManagerHandler calls the no-argument Handler constructor, so it runs on the Looper of the
     * thread that constructs CallManager; feature execution and termination, ringback and display
     * messages all run there.
     */
    private final ManagerHandler managerHandler;


    /**
     * Copies the hold and ring sounds from the assets at construction, before start, so the files
     * exist when a hold or ringback first needs them.
     */
    CallManager(RegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
        setMusicOnHoldResource();
        // ring.wav is copied even when music on hold is disabled, and its result is not checked.
        CopyMoHFile("ring.wav", "ring.wav");
        ringbackCallId = -1;
        // The manager counts as stopped until start attaches observers and launches the consumer
        // thread.
        stopped = true;
        // Created here rather than in start, which fixes the handler's Looper to the constructing
        // thread.
        managerHandler = new ManagerHandler(this);
    }

    /**
     * Called from stop after calls have been ended; requires start to have set sipAudio.
     */
    public void destroy() {
        SdkLog.logArgs();

        sipAudio.removeHandler(this);
        callListeners.clear();

        // Every recording is destroyed, whether running or paused, and its descriptor dropped.
        _stopCallRecordingAll();
    }

    /**
     * Order matters: settings is fetched first because later steps and every incoming event read
     * it, and stopped flips to false only after the consumer thread runs and the settings observer
     * is attached.
     */
    public void start() {
        settings = SipStackManager.getInstance().getSettingsCtrl();

        registrationManager.attachObserver(this);

        // Both media objects come from the phone held in PhoneHolder; codec setup pushes enable
        // state, priority and payload type into them.
        sipAudio = SipAudioAndroid.get(PhoneHolder.get());
        sipVideo = SipVideoAndroid.get(PhoneHolder.get());

        sipAudio.addHandler(this);

        // A new consumer thread each time, since stop ends and drops the previous one and a Java
        // thread cannot be started twice.
        featureConsumer = new FeatureConsumer();
        featureConsumer.start();

        // Only changes in the audio codec, video codec, call forwarding and logging groups reach
        // onSettingsChanged.
        settings.attachObserver(this, new ESettingGroup[]{ESettingGroup.AudioCodecSettings, ESettingGroup.VideoCodecSettings, ESettingGroup.CallForwarding, ESettingGroup.LoggingSettings});

        stopped = false;
    }

    /**
     * Teardown order: observers are detached first so no new events start work, then calls are
     * ended, listeners and recordings go in destroy, and the consumer thread is stopped and joined
     * before the queue is emptied.
     */
    public void stop() {
    	// remove settings observer
    	registrationManager.detachObserver(this);
    	settings.detachObserver(this);
        hangupAllCalls();
        try {
            // Fixed 250 ms pause between ending the calls and destroy removing the audio handler
            // and listeners.
            Thread.sleep(250);
        } catch(InterruptedException e) {
            Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
        }
        destroy();
        // destroy removed the listeners that report the calls' end: the hung-up calls go now
        mCalls.clear();
        mConversations.clear();

        // end sets the stop flag, wakes the thread and, if the queue is empty, queues a
        // DummyFeature so take does not block; join then waits for run to return.
        featureConsumer.end();
        try {
            featureConsumer.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG,e.toString());
        }
        featureConsumer = null;
        if (featureMonitorTimer != null) {
            featureMonitorTimer.cancel();
            featureMonitorTimer = null;
        }
        // Anything still queued is dropped without being executed or reported to its listener.
        featureQueue.clear();
        // Cleared directly rather than through signalFeatureComplete, since the consumer thread is
        // already gone.
        featureInProgress = null;
        stopped = true;
        Log.i(LOG_TAG, "Stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Read only by onIncomingCall when deciding whether a new incoming call exceeds the limit.
     */
    public void setMaxCalls(int maxCalls){
        this.maxCalls = maxCalls;
    }

    /**
     * Each feature listener in this class calls it on success and failure, and ManagerHandler
     * calls it when a feature cannot start; until it runs the consumer thread keeps waiting and no
     * later feature executes.
     */
    private void signalFeatureComplete() {
        Log.d(LOG_TAG, "Feature " + featureInProgress + " completed");
        lock.lock();
        try {

            // Monitor task and timer are cancelled under the lock so a finished feature is not
            // terminated later by its timeout.
            if(featureMonitorTimerTask != null){
                featureMonitorTimerTask.cancel();
                featureMonitorTimerTask = null;
            }
            if(featureMonitorTimer != null) {
                featureMonitorTimer.cancel();
                featureMonitorTimer = null;
            }
            // Clearing the field before signalling lets FeatureConsumer.run see null and take the
            // next feature; dial and addToQueue also check this field.
            featureInProgress = null;
            featureRunning.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Package-visible factory for the monitor task, used by message 102 each time a feature
     * starts.
     */
    FeatureMonitorTimerTask createFeatureMonitorTask(){
        return  new FeatureMonitorTimerTask();
    }

    /**
     * Timer task monitoring a feature invocation and terminating it if no response was received.
     * Runs on the Timer thread. It does not touch the feature directly. When the running feature
     * has had no response, it posts message 103 to managerHandler. A feature that has received any
     * response is left to finish on its own.
     */
	class FeatureMonitorTimerTask extends TimerTask {
		/**
		 * Fires once, FEATURE_MONITOR_INTERVAL after message 102 executed the feature.
		 */
		@Override
		public void run() {
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");

			// Does nothing once no feature is in progress.
			if (featureInProgress != null){

				// responseReceived is the feature's own record of having heard back; only features
				// still without any response are terminated.
				if (featureInProgress.responseReceived()){
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");

				} else {

					//
					// If no response is received after the timeout period,
					// consider the feature execution terminated.
					//
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + featureInProgress);

					// Termination is posted to managerHandler so terminate runs on the thread that
					// executed the feature, not on the Timer thread.
					Message msg = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(msg);

				}
			}

			Log.d(LOG_TAG, " FeatureMonitorTask exiting");

		}
	}

    // Rejects the feature if the same kind is running or already queued, otherwise queues it.
    private boolean addToQueue(TelephonyFeature feature) {
        // A running feature blocks the new one only if both have the same class and the running
        // one is a conference, split or server conference feature or acts on the same call id; a
        // DummyFeature is never blocked here. Example: with a HoldFeature running on call 7,
        // another HoldFeature for call 7 is refused while one for call 9 is queued.
        if(featureInProgress != null && (featureInProgress instanceof ConferenceFeature || featureInProgress instanceof SplitFeature || featureInProgress instanceof ServerConferenceFeature || featureInProgress.getCallId()==feature.getCallId()) && !(feature instanceof DummyFeature)){
            if(featureInProgress.getClass().getName().equals(feature.getClass().getName())){
                Log.e(LOG_TAG,"Feature type " + feature + " is currently being executed");
                return false;
            }
        }
        // Queued features get the same same-class check; this check has no DummyFeature exemption.
        for (TelephonyFeature temp : featureQueue) {
            if(temp.getClass().getName().equals(feature.getClass().getName()) && (temp instanceof ConferenceFeature || temp instanceof SplitFeature || temp instanceof ServerConferenceFeature || temp.getCallId()==feature.getCallId())){
                Log.e(LOG_TAG,"Feature type " + feature + " is already in the queue");
                return false;
            }
        }
        // offer returns false without waiting when five features are already queued; callers pass
        // that result on.
        return featureQueue.offer(feature);
    }



    /**
     * Used by message 101, so display text reaches call-state observers on the handler's thread.
     */
    void fireDisplayMessage(final String message) {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver aObserver) {
                aObserver.displayMessage(message);
            }
        });
    }


    /**
     * Keeps per-account call listeners in step with registration: a registered account gets one,
     * while an unregistered or failed account loses it once none of its calls remain.
     */
    @Override
    public void onAccountStatusChanged(com.lanvino.common.controller.accounts.Account account, EAccountStatus status, int sdkStatus, int networkStatus, String msg) {
        // May be null when the app account has no SDK account; the registered branch then adds
        // nothing.
        SipAccount sipAccount = registrationManager.getSipAccount(account);

        if (status == EAccountStatus.Registered || status == EAccountStatus.RegisteredOutboundOnly) {
            int lastSdkAccountStatus = account.getLastSdkAccountStatus();

            // Listeners are added only when neither the new SDK status nor the last one recorded
            // on the account equals 7.
            if (sdkStatus != 7 && lastSdkAccountStatus != 7) {
                // An account that already has a listener keeps it, so repeated registration events
                // do not stack handlers on the SDK.
                if (sipAccount != null && callListeners.get(sipAccount) == null) {
                    SipCallListener callListener = new SipCallListener();
                    SipConversationApi.get(sipAccount).addHandler(callListener);
                    // The default handler is given the app account for its nickname and encryption
                    // setting; the global handler needs none.
                    callListener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
                    callListener.addGlobalConversationListener(new GlobalCallConversationHandler());

                    callListeners.put(sipAccount, callListener);
                }
            }
        } else if (status == EAccountStatus.Unregistered || status == EAccountStatus.RegistrationFailed) {
           // getCalls returns a copy, so the scan is unaffected by calls added or removed
           // meanwhile.
           List<CallData> calls = getCalls();

            boolean noCallsFound = true;

            if(!calls.isEmpty()){
                for(CallData call : calls){
                    // Calls are tied to accounts only by nickname, so one live call on this
                    // account keeps its listener until that call ends.
                    if (call.getAccountNickname().equals(account.getStr(EAccSetting.Nickname))) {
                        noCallsFound = false;
                        break;
                    }
                }
            }

            if (noCallsFound) {
                // With no calls left the listener is removed; clearCallListener also ends a
                // running feature that belongs to this account.
                clearCallListener(sipAccount);
            }
        }
    }

    /**
     * Unlike onAccountStatusChanged, this replaces any existing listener for the account, clearing
     * the old one first.
     */
    protected void addCallListener(SipAccount sipAcct, com.lanvino.common.controller.accounts.Account acct) {
        clearCallListener(sipAcct);

        SipCallListener callListener = new SipCallListener();
        SipConversationApi conversationApi = SipConversationApi.get(sipAcct);
        conversationApi.addHandler(callListener);
        callListener.addDefaultConversationListener(new DefaultCallConversationHandler(acct));
        callListener.addGlobalConversationListener(new GlobalCallConversationHandler());

        callListeners.put(sipAcct, callListener);
    }

    /**
     * Does nothing when the account has no listener.
     */
    private void clearCallListener(SipAccount sipAcct) {
        Log.i(LOG_TAG , "Clear Call Listener");
        SipCallListener callListener = callListeners.get(sipAcct);
        if (callListener != null) {

            if(featureInProgress != null) {
                Log.d(LOG_TAG, "Currently executing feature " + featureInProgress.toString());
                CallData data = getCall(featureInProgress.getCallId());
                com.lanvino.common.controller.accounts.Account acct = registrationManager.getAccount(sipAcct);
                // The running feature is terminated when its call is unknown, the app account is
                // unknown, or the call's nickname matches this account; a feature on another
                // account's call keeps running.
                if((data == null) || (acct == null) || (acct != null && data != null && data.getAccountNickname().equals(acct.getStr(EAccSetting.Nickname)))) {
                    try {
                        Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
                        // An outgoing call still being set up is cancelled before terminate,
                        // unless a cancel is already under way.
                        if(featureInProgress instanceof OutgoingCallFeature){
                            OutgoingCallFeature outGoingFeature = (OutgoingCallFeature) featureInProgress;
                            if(!outGoingFeature.isCancelInProgress()){
                                outGoingFeature.cancel();
                            }
                        }
                        featureInProgress.terminate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The listener is detached from the SDK account and dropped from the map, then its
            // default and global handlers are removed.
            SipConversationApi conversationApi = SipConversationApi.get(sipAcct);
            conversationApi.removeHandler(callListener);

            callListeners.remove(sipAcct);
            callListener.removeDefaultConversationListener();
            callListener.removeGlobalConversationListener();
        }
    }

    public void removeRemoteRenderingSurface() {
        // Needs setController to have run; the remote surface is destroyed through the video
        // controller's events object.
        IVideoCtrlEvents event = (IVideoCtrlEvents) mController.getVideoCtrl().getEvents();
        event.destroyRemoteVideoSurface();
    }

    /**
     * Ends each conversation at once, bypassing the feature queue; the CallData entries are
     * removed later when each ended event reaches removeCall. Returns true once the loop finishes.
     */
    public boolean hangupAllCalls() {
        SdkLog.logArgs();
        for (CallData callData : mCalls) {
            SipConversation conv = getConversation(callData.getCallId());
            conv.end();
        }
        return true;
    }

    /**
     * ICallStateObserver variant; ICallManagerObserver observers are attached through the override
     * further down.
     */
    public void attachObserver(ICallStateObserver observer) {
        SdkLog.logArgs(observer);
        observers.attachObserver(observer);
    }
    /**
     * Only logs its argument; no log observer is kept, and detachLogObserver likewise only logs.
     */
    public void attachLogObserver(ILogObserver anObserver) {
        SdkLog.logArgs(anObserver);
    }
    public void detachLogObserver(ILogObserver anObserver) {
        SdkLog.logArgs(anObserver);
    }
    public void detachObserver(ICallStateObserver observer) {
        SdkLog.logArgs(observer);
        observers.detachObserver(observer);
    }

    /**
     * mode is compared with ECallDispositionMode ordinals: sendVM rejects with 600, callForward
     * and pushCell redirect to the target in sMode with a forward-immediate reason, and any other
     * mode does nothing. Returns true whatever the mode.
     */
    public boolean callDisposition(int callId, int mode, String sMode)
    {
        SdkLog.logArgs(callId, mode, sMode);

        SipConversation conversation = getConversation(callId);

        if (mode == ECallDispositionMode.sendVM.ordinal()){
            conversation.reject( 600 );
        }
        else if (mode == ECallDispositionMode.callForward.ordinal() || mode == ECallDispositionMode.pushCell.ordinal()){
            conversation.redirect(sMode, "Redirection;cause=5;text=\"Forward immediate\"");
        }

        return true;
    }

    /**
     * Rejects with no status argument, leaving the code to the SDK.
     */
    public void hangupCallBusy(int callId) {
        SipConversation conversation = getConversation(callId);
        conversation.reject();
    }

    /**
     * code is passed straight through as the reject status.
     */
    public void hangupCallByCode(int callId, int code) {
        SipConversation conversation = getConversation(callId);
        conversation.reject(code);
    }



    /**
     * Matches calls by account nickname, skipping any without a conversation; conversations are
     * ended directly, not through the feature queue.
     */
    public void hangupCall(String accountName) {
        for(CallData call:mCalls) {
            if(call.getAccountNickname().equals(accountName)) {
                SipConversation conv = getConversation(call.getCallId());
                if(conv != null) {
                    conv.end();
                }
            }
        }
    }

    /**
     * Plays one ringback at a time: a second request while STARTED is ignored even for another
     * call, so the first call keeps the tone.
     */
    public void startRingback(int callId) {
        Log.d(LOG_TAG, "startRingback");
        if (ringback == RingbackStatus.STARTED) {
            Log.d(LOG_TAG, "startRingback: already ringing");
            return;
        }
        SipStackManager.getInstance().getSoundManager().startRingback();
        // Recorded so stopRingback only stops the tone for the call that started it.
        this.ringbackCallId = callId;
        Log.d(LOG_TAG, "startRingback:for callId = " + callId);
        ringback = RingbackStatus.STARTED;
    }

    /**
     * Only stops while the tone plays for this call. Example: ringback started for call 5;
     * stopRingback(6) only logs and the tone keeps playing, while stopRingback(5) stops it and
     * sets STOPPED.
     */
    public void stopRingback(int callId) {
        Log.d(LOG_TAG, "stopRingback");
        if (ringback == RingbackStatus.STARTED && ringbackCallId == callId) {
            SipStackManager.getInstance().getSoundManager().stopRingback();
            ringback = RingbackStatus.STOPPED;
        } else {
            // The two log texts tell a wrong state for this call apart from a request for another
            // call.
            if (ringbackCallId == callId || ringbackCallId == -1) {
                Log.d(LOG_TAG, "stopRingback: Incorrect ringback status");
            } else {
                Log.d(LOG_TAG, "stopRingback: Incorrect callid");
            }
        }
    }

    /**
     * Merges the calls' media through a queued ConferenceFeature and needs at least two calls.
     * Returns false when the feature cannot run or cannot be queued, and the listener is then not
     * called.
     */
    public boolean connectCallMedia(final CallFeatureListener listener) {
        Log.i(LOG_TAG, "Initiating Conference");
        ConferenceFeature conference = new ConferenceFeature(this);
        boolean returnValue = false;
        if(conference.canExecute() && mCalls.size()>=2){
            conference.addListener(new TelephonyFeatureListener() {
                @Override
                public void executionSuccess(TelephonyFeatureEvent event) {
                    Log.i(LOG_TAG, "Calls conferenced successfully");
                    // Completion is signalled before observers run, freeing the queue for the next
                    // feature.
                    signalFeatureComplete();

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            // Every call is reported, since a conference changes the state of all
                            // of them.
                            for(CallData callData:mCalls) {
                                aObserver.OnCallStateChange(callData.getCallId());
                            }
                        }
                    });
                    // The listener gets null here and on failure alike.
                    listener.featureCompleted(null);
                    for(CallData callData : mCalls) {
                        // Video status is reported for every call as well.
                        fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
                    }
                }
                @Override
                public void executionFailure(TelephonyFeatureEvent event) {
                    signalFeatureComplete();

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            for(CallData callData:mCalls) {
                                aObserver.OnCallStateChange(callData.getCallId());
                            }
                        }
                    });
                    listener.featureCompleted(null);
                    for(CallData callData : mCalls) {
                        fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
                    }
                }
                @Override
                public void executionProgress(final TelephonyFeatureEvent event) {
                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            aObserver.OnCallStateChange(event.getCall().getCallId());
                        }
                    });
                }
            });
            // The listener above is attached before queueing, so it is in place however soon the
            // feature runs.
            returnValue = addToQueue(conference);
        }

        return returnValue;
    }

    /**
     * -1 tells the four-argument version that no party count was given.
     */
    public boolean connectServerConference(int acallId, int bcallId, final CallFeatureListener listener) {
        return connectServerConference(acallId, bcallId, listener, -1);
    }


    /**
     * Builds a ServerConferenceFeature for two calls; while a conference is already set up, the
     * calls are added to mConference instead of starting a new one. Returns whether the feature
     * was queued.
     */
    public boolean connectServerConference(final int callIdOne, final int callIdTwo, final CallFeatureListener listener, final int partyCountResp) {
        Log.i(LOG_TAG, "Conferencing calls " + callIdOne + " " + callIdTwo);


        boolean returnValue = false;
        // Visible through getConferenceSettingUp until the feature reports back or is refused.
        mConferenceSettingUp = true;


        // Either conversation may be null when its call id is unknown; the feature receives them
        // as found.
        SipConversation convA = getConversation(callIdOne);
        SipConversation convB = getConversation(callIdTwo);

        ServerConferenceFeature conference;
        if(mInConference ) {
            Log.d(LOG_TAG, "ServerConferenceFeature in progress, add call to existing conference");
            conference = new ServerConferenceFeature(this, mConference, convA, convB);
        }
        else {
            // -1 selects the constructor without a party count, which otherwise is passed on; both
            // read the conference URI from settings.
            if (partyCountResp == -1) {
                conference = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), convA, convB);
            }
            else {
                conference = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), partyCountResp, convA, convB);
            }
        }

        // Updated before canExecute, so even a feature that cannot run replaces mConference.
        mConference = conference.getConference();
        if(conference.canExecute()){
            // Set before queuing so a second request joins this conference. Only the failure
            // callback or a rejected queueing restores it.
            final boolean wasInConference = mInConference;
            mInConference = true;

            conference.addListener(new TelephonyFeatureListener() {
                @Override
                public void executionSuccess(final TelephonyFeatureEvent event) {
                    Log.i(LOG_TAG, "Calls "+ callIdOne+", "+callIdTwo+" conferenced successfully");
                    signalFeatureComplete();

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            aObserver.OnCallStateChange(event.getCall().getCallId());
                        }
                    });
                    listener.featureCompleted(null);
                    // Cleared after the listener runs; mInConference stays true so the next
                    // request joins this conference.
                    mConferenceSettingUp = false;
                }
                @Override
                public void executionFailure(final TelephonyFeatureEvent event) {
                    signalFeatureComplete();

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            aObserver.OnCallStateChange(event.getCall().getCallId());
                        }
                    });
                    listener.featureCompleted(null);
                    mConferenceSettingUp = false;
                    // Failure undoes the flag set before queueing, so the next request starts a
                    // new conference.
                    mInConference = false;
                }
                @Override
                public void executionProgress(final TelephonyFeatureEvent event) {
                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        public void execute(ICallStateObserver aObserver) {
                            aObserver.OnCallStateChange(event.getCall().getCallId());
                        }
                    });
                }
            });
            returnValue = addToQueue(conference);
            if (!returnValue) {
                mConferenceSettingUp = false;
                // Restores the value seen before this call, so a refused request does not leave a
                // conference marked that never started.
                mInConference = wasInConference;
            }
        } else {
            // mInConference is untouched here because it was not yet set.
            mConferenceSettingUp = false;
            returnValue = false;
        }

        return returnValue;
    }

	/**
	 * Returns the first call in mCalls whose audio is ACTIVE, or null; calls with any other audio
	 * status are skipped.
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
	 * Decides each new incoming conversation of type 1200 or 1230. Duplicates are ignored; the
	 * call is rejected for call waiting, codec or encryption mismatch, another call still
	 * connecting, or the call limit; otherwise it is added, possibly auto-answered, and observers
	 * are told. Type 1230 replaces an existing call and is accepted here.
	 */
	private void onIncomingCall(final com.lanvino.common.controller.accounts.Account accData, SipConversation conversation,
			NewConversationEvent ev)
	{
		// The SCA and BLF branches of onNewConversationEvent may already have added call data for
		// this handle; the call is then left as they set it up.
		CallData existingCall = getCall(conversation.handle());
		if (existingCall != null)
		{
			Log.d(LOG_TAG, "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
			return;
		}
		final CallData incomingCall;

		// A running loopback test is ended so it does not run alongside the incoming call.
		stopAudioTest(ICallManager.AudioCaptureDevice.MIC);

		// Account's encryption policy, compared below with what the remote offer carries.
		EEncryptAudio encryptAudio = accData.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		boolean remoteRequireAndSupportSDES = false;
		boolean localSupportSDES = false;
		// Only entries with media type 1 and direction 1 count: an encryption mode of 2 sets
		// remoteRequireAndSupportSDES, and a secure-media-required flag sets localSupportSDES.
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

		// Applies only to conversations of type 1200; a type 1230 replacement gets through even
		// with call waiting off.
		if (!settings.getBool(ESetting.FeatureCallWaiting) && mCalls.size() >= 1
				&& ev.getConversationType() == 1200)
		{
			// Reject the call if we are already in a call and the CallWaiting feature is disabled
			Log.d(LOG_TAG, "We are already in a call, and the CallWaiting feature is disabled. Rejecting call.");
			// Rejected before any CallData is created or added.
			conversation.reject(486);
		}
		else
		{
			boolean reject = false;
			// A codec mismatch reported by the SDK rejects the call regardless of encryption
			// settings.
			if (ev.getIsCodecsMismatched())
			{
				Log.d(LOG_TAG, "Rejecting call because of codec mismatch");
				reject = true;
			}
			if(!reject)
			{
				// Always rejects an offer lacking encryption mode 2 on its receiving audio, but an
				// offer with no media entries at all gets through.
				if(encryptAudio == EEncryptAudio.Always)
				{
					if(!remoteRequireAndSupportSDES && ev.getRemoteMediaInfoList().size() > 0)
					{
						reject = true;
					}
				}
				else if(encryptAudio == EEncryptAudio.Never)
				{
					// Never rejects an offer whose receiving audio requires secure media.
					if(localSupportSDES)
					{
						reject = true;
					}
				}
			}

			if(reject)
			{
				// 488 is used for both the codec and the encryption mismatch.
				conversation.reject(488);
			}
			else
			{
				// The call id is the conversation handle, which getCall and getConversation rely
				// on.
				incomingCall = new CallData(conversation.handle(), ev.getRemoteAddress(), ev.getRemoteDisplayName());
				// 1-to-1 intercom needs the intercom feature, its 1-to-1 setting and an
				// auto-answer request in the offer; an auto-answer request without the settings
				// marks the call AutoAnswer instead.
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
				// Incoming calls get direction 1; the intercom branch below ends other calls that
				// have direction 0.
				incomingCall.setDirection(1);
				incomingCall.setCallInfo(ev.getAlertInfoHeader());
				// Secure media is recorded as available only from the remote offer's encryption
				// mode.
				incomingCall.setSecureMediaAvailable(remoteRequireAndSupportSDES);
				incomingCall.setRemoteMediaInfo(ev.getRemoteMediaInfoList());
				incomingCall.setRemoteDisplayName(ev.getRemoteDisplayName());

				// An intercom call takes priority: other calls with direction 0 still calling,
				// connecting, incoming or early are hung up through hangupCall, which cancels a
				// running feature on them or queues a CancelFeature.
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
					// Any call still calling, connecting, incoming or early causes the new call to
					// be rejected with 486.
					for(int i = 0; i < mCalls.size(); i++)
					{
						final ECallStates callState = mCalls.get(i).getCallState();
						if(callState == ECallStates.STATE_CALLING || callState == ECallStates.STATE_CONNECTING
								|| callState == ECallStates.STATE_INCOMING || callState == ECallStates.STATE_EARLY)
						{
							Log.d(LOG_TAG, "Reject call because another call is establishing");
							// The call is flagged and added before the reject so the ended event
							// that follows finds its CallData, records the status and removes it.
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
					// The loopback address is answered at once with media direction 3 and is not
					// added to mCalls or reported to call-state observers.
					Conversation.MediaInfo localMediaInfo = new Conversation.MediaInfo();
					localMediaInfo.setMediaDirection(3);
					localMediaInfo.setMediaType(1);
					conversation.configureMedia(localMediaInfo);
					conversation.accept();
				}
				else
				{
					// Added before the limit check, so the count includes the new call; a rejected
					// call stays in mCalls until its ended event.
					addCall(incomingCall, conversation);
					// Example with maxCalls 2: two existing calls plus this one make three, and a
					// type 1200 call is rejected with 486 unless forwarding is on with a target
					// number set.
					if(mCalls.size() > maxCalls && ev.getConversationType() == 1200
							&& (!settings.getBool(ESetting.ForwardCalls) || TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))))
					{
						Log.d(LOG_TAG, "Max calls reached");
						incomingCall.setCallRejected(true);
						conversation.reject(486);
					}
					else
					{
						// Needs setController to have run.
						final IPhoneCtrlEvents phoneController = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
						if(settings.getBool(ESetting.FeatureAutoAnswer) && autoAnswerPossible(phoneController, ev))
						{
							Log.d(LOG_TAG, "Feature auto-answer is on. Answering automatically");
							// Answered 2000 ms later on managerHandler's thread through the phone
							// controller, not directly here.
							managerHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									phoneController.incomingVoipCallAccepted(incomingCall.getCallId());
								}
							}, 2000);
						}

						// Type 1230 replaces the call named by getConversationToReplace, which
						// must exist in mCalls.
						if (ev.getConversationType() == 1230)
						{
							// Replace call
							CallData callToReplace = getCall(ev.getConversationToReplace());
							if (callToReplace == null)
							{
								Log.w(LOG_TAG, "Call " + ev.getConversationToReplace() + " to be replaced by call "
										+ conversation.handle() + " does not exist. Rejecting call.");
								incomingCall.setCallRejected(true);
								// 481 is sent when the call to replace is unknown; the new call
								// stays in mCalls flagged as rejected until it ends.
								conversation.reject(481);
								return;
							}
							// The flag makes the replaced call's ended event clear only that
							// call's conference flag, so the other calls keep theirs.
							callToReplace.setCallBeingReplaced(true);
							incomingCall.setCallState(ECallStates.STATE_CONFIRMED); // Since we automatically accept, change the call state to confirmed
							// Takes the replaced call's direction, so it shows like the call it
							// replaces.
							incomingCall.setDirection(callToReplace.getDirection());
							Log.i(LOG_TAG, "Call " + ev.getConversationToReplace() + " with " + callToReplace.getRemoteUri()
									+ " is being replaced by call " + conversation.handle() + " with " + ev.getRemoteAddress());
							Log.i(LOG_TAG, "Answering replacement call " + conversation.handle() + " with 200/OK");
							// Answered at once with one audio entry of direction 1 carrying the
							// account's encryption options.
							Conversation.MediaInfo localMediaInfo = new Conversation.MediaInfo();
							localMediaInfo.setMediaDirection(1);
							localMediaInfo.setMediaType(1);
							applyEncryptionMode(accData, localMediaInfo);
							// Best-effort encryption on the conversation follows the account's
							// BestEffort setting.
							conversation.setBestEffortMediaEncryption(
									(encryptAudio == EEncryptAudio.BestEffort) ? true : false);
							conversation.configureMedia(localMediaInfo);
							conversation.accept();
						}
						else
						{
							// Ordinary incoming calls are only announced; answering is left to the
							// phone controller or the delayed auto-answer above.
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

	/**
	 * Does nothing when the call id has no conversation.
	 */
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
		// Needs setController to have run. A null presence does not block auto-answer.
		Presence presence = ((IPresenceCtrlEvents) mController.getPresenceCtrl().getEvents()).getPresence();
		// If DND is on - answer cannot be possible
		if (presence != null && presence.getStatus() == EPresenceStatus.eDoNotDisturb)
			return false;
		// mCalls already holds the new call, so auto-answer happens only when it is the only call.
		if (mCalls.size() > 1)
			return false;
		// A native call in progress blocks auto-answer.
		if (events.isNativeCallInProgress())
			return false;
		// Call forwarding on blocks auto-answer.
		if (settings.getBool(ESetting.ForwardCalls))
			return false;
		// Replacement calls are accepted in onIncomingCall itself, so they are not auto-answered.
		if(ev.getConversationType() == 1230)
			return false;
		return true;
	}

	/**
	 * Places a call through a queued OutgoingCallFeature or OutgoingIntercomCallFeature and
	 * returns the call id it will use, or -1 when a feature is running, the account is unknown,
	 * the feature cannot run or queueing fails.
	 */
	public int dial(String number, String accountId, boolean video, ECallType callType, ECallType callType1to1duplicate)
	{
		Log.d(LOG_TAG, "dial " + number + " using acc : " + accountId + " video : " + video);
		// Dialing is refused outright while any feature runs, stricter than addToQueue, which
		// would accept it.
		if (featureInProgress != null)
		{
			Log.e(LOG_TAG, "There is a feature in progress " + featureInProgress);
			return -1;
		}

		// accountId must name an account that has an SDK account.
		SipAccount sipAccount = registrationManager.getSipAccount(accountId);
		if (sipAccount == null)
		{
			return -1;
		}
		
		// The Wi-Fi state chooses the Wi-Fi or cellular codec settings in configureCodecs.
		boolean wifiAllowed = Utils.isWifiConnected();
		com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(sipAccount);

		// Codecs are reconfigured on every dial, so settings changed since the last call take
		// effect.
		configureCodecs(wifiAllowed, account);
		EEncryptAudio encryptAudio = account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
		OutgoingCallFeature feature = null;

		// An intercom call type given by the caller wins, otherwise it is derived from the number
		if (callType1to1duplicate != ECallType.INTERCOM_1TO1 && callType1to1duplicate != ECallType.INTERCOM_1TOMANY)
			callType1to1duplicate = OutgoingIntercomCallFeature.isIntercomNumber(settings, number);

		// Intercom types from the caller or from the number select OutgoingIntercomCallFeature;
		// every other call type uses OutgoingCallFeature with the video flag.
		if (callType1to1duplicate == ECallType.INTERCOM_1TO1 || callType1to1duplicate == ECallType.INTERCOM_1TOMANY)
		{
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
		// OutgoingCallFeatureListenerImpl drives ringback and removes the call if it fails; its
		// constructor also resets ringback to NONE.
		feature.addListener(new OutgoingCallFeatureListenerImpl(observers));
		// callType is passed to the feature; the intercom type decided above only chose the
		// feature class.
		feature.setSipAccount(sipAccount, callType);

		// The id is known before the feature runs, so the caller can track the call from the
		// start.
		int callId = feature.getNewCallId();

		try
		{
			// A refused or full queue falls through to -1, as does an exception while queueing.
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
     * Queues a HoldFeature for the call's conversation; returns false when the call has no
     * conversation, the feature cannot run, or queueing fails.
     */
    public boolean hold(final int callId, final CallFeatureListener listener){

        Log.i(LOG_TAG, "Holding call " + callId);
        SipConversation conversation = getConversation(callId);

        if(conversation != null){
			// Music on hold is switched on or off before the hold is queued, even if the hold is
			// then refused.
			advisePlayerOnHoldPrepStart();
			HoldFeature feature = new HoldFeature(this, conversation);
			if (!feature.canExecute())
			{
				Log.e(LOG_TAG, "Cannot execute hold on callid " + callId);
				return false;
			}
			feature.addListener(new TelephonyFeatureListener() {
                // Copy of callId compared with the call the success event reports.
                final int holdCallId = callId;

				@Override
				public void executionProgress(TelephonyFeatureEvent event) {
				}

				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					signalFeatureComplete();
					// The listener is told only when the event is for this call; status and media
					// updates go out for whichever call the event reports.
					if (event.getCall().getCallId() == holdCallId) {
						Log.i(LOG_TAG, "Callid " + holdCallId + " held successfully");
						listener.featureCompleted(null);
					}
					// Audio and video status are both reported because holding changes both.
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
					// Failure reaches the listener as status 400 whatever the SDK returned;
					// success passes null.
					ev.setStatusCode(400);
					listener.featureCompleted(ev);
				}
			});
        return addToQueue(feature);
        }
        return false;
    }

	/**
	 * Queues a ResumeFeature for the call; returns false when there is no conversation, the
	 * feature cannot run, or queueing fails.
	 */
	public boolean resume(final int callId, final CallFeatureListener listener)
	{
		Log.i(LOG_TAG, "Resuming call " + callId);
		SipConversation conversation = getConversation(callId);
		if(conversation != null){
			// Music on hold is switched off before resuming, unless the remote side is holding the
			// call.
			if (!getCall(callId).getRemoteHold())
				restoreStateOfPlayerOnHold();
			// final so the failure path can execute this same feature again after holding another
			// call.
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
					// Success reaches the listener as status 200, ordinary failure as 400.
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
					// On status 599 with a call in the event, that call is held first, and when
					// the hold completes this ResumeFeature is executed again directly, outside
					// the queue.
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
							// The hold goes through the queue like any other; the inner listener
							// re-executes the resume whether or not the hold succeeded.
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
	  * Looks up a priority in one of three setting maps. Callers pass !isWifi as wifiAllowed and
	  * true as haveVideo for audio codecs, so an audio codec on Wi-Fi reads CodecPrioritiesWifi
	  * and on cellular CodecPrioritiesCell; with haveVideo false, VideoCodecPriorities is read on
	  * either network.
	  */
	 int getCodecPriority(ECodecType codecType, boolean wifiAllowed,boolean haveVideo) {
		 
		 final Map<ECodecType, Integer> priorities = settings.getMap(wifiAllowed ? 
				 (haveVideo ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities)
							 : (haveVideo ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities),
							 ECodecType.class, Integer.class);

			if (priorities != null) {
				final Integer value = priorities.get(codecType);
				// Example: on Wi-Fi with the audio priority of G722 set to 5, the method returns
				// 5; a missing entry or a missing map falls through to 100.
				if (value != null)
					return value;
			}

			// Falls back to 100 when no priority is set
			return 100;
		}

	/**
	 * Video codecs are enabled only when the app feature, the global video setting and this
	 * account's video setting are all on.
	 */
	private void configureCodecs(boolean wifiAllowed, com.lanvino.common.controller.accounts.Account account) {
		configureCodecs(wifiAllowed, settings.checkAppFeature(ESetting.FeatureVideo)
				&& settings.getBool(ESetting.VideoEnabled)
				&& account.getBool(EAccSetting.VideoEnabled));
	}

    /**
     * Pushes enable state, priority and payload type for every audio and video codec the SDK
     * lists; the work happens inside the codec-list callbacks, whenever the managers deliver them.
     */
    private void configureCodecs(boolean isWifi, final boolean videoEnabled) {
        // Payload types the user wants per codec; applied only where allowPayloadTypeOverride
        // agrees.
        final Map<ECodecType, Integer> plTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

        SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {

            @Override
            public void onCodecsLoaded(final List<Audio.AudioCodecInfo> _codecsA) {
                boolean atLeastOneEnabled = false;

                // First pass records the payload type the SDK gave each known codec, so an
                // override can be refused when it would clash with another codec's number.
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
                    // Codecs with no app type keep the SDK payload type and stay disabled.
                    int defaultPl = codec.getPayloadType();

                    if (codecType != null) {
                        // The enable flag comes from the Wi-Fi or the cellular setting of the
                        // codec type.
                        ESetting pref = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
                        enabled = settings.getBool(pref);
                        // Tracks whether any audio codec ended up enabled, for the fallback below.
                        if (!atLeastOneEnabled && enabled) {
                            atLeastOneEnabled = true;
                        }

                        if(allowPayloadTypeOverride(codecType, plTypes, assignedLocalPls)) {
                            defaultPl = plTypes.get(codecType);
                        }
                    }

                    sipAudio.setCodecEnabled(codec.getId(), enabled);
                    // Priority uses the audio tables; see getCodecPriority.
                    sipAudio.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, true));
                    sipAudio.setCodecPayloadType(codec.getId(), defaultPl);
                }
                // always make sure to have G711u enabled
                if(!atLeastOneEnabled) {
                    for(final Audio.AudioCodecInfo codec : _codecsA) {
                        ECodecType codecType = TypeMapping.mapCodecType(codec);
                        if(codecType != null) {
                            ESetting pref = isWifi ? codecType.getWifiSetting() : codecType.getCellSetting();
                            // The codec whose setting maps back to G711u is turned on with its
                            // priority; its payload type was already set in the loop above.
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

                // A missing quality setting falls back to Automatic.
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
                    // VP8 is switched off on one device model regardless of settings.
                    if (   codecType == ECodecType.VP8
                        && Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80)
                    {
                        codecEnabled = false;
                    }
                    // Each codec is also disabled when video is off overall, whatever its own
                    // setting.
                    sipVideo.setCodecEnabled(codec.getId(), codecEnabled && videoEnabled);
                    sipVideo.setCodecPriority(codec.getId(), getCodecPriority(codecType, !isWifi, false));
                    sipVideo.setCodecPayloadType(codec.getId(), defaultPl);
                    // Preferred resolution and the hardware decode and encode flags are applied to
                    // every listed codec, known or not.
                    sipVideo.setPreferredResolution(codec.getId(),videoQuality.getIntValue());
                    sipVideo.SetCodecDecodingHardwareAccelerationEnabled(codec.getId(), settings.getBool(ESetting.UseHardwareDecoding));
                    sipVideo.SetCodecEncodingHardwareAccelerationEnabled(codec.getId(), settings.getBool(ESetting.UseHardwareEncoding));
                }
            }
        });
    }

	/**
	 * Looks up the app account from the conversation's SDK account and uses the current Wi-Fi
	 * state.
	 */
	public void configureCodecs(SipConversation conversation){
    	com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
    	configureCodecs(Utils.isWifiConnected(), account);
    	
    }

    /**
     * Returns true only for a wanted payload type in 96..127 that no other codec in
     * assignedLocalPls already uses. Example: wanting 111 for a codec while a different codec
     * holds 111 returns false; the codec's own current number is skipped, so asking for its own
     * value is allowed.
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
     * Answers whether video may be used for the call and, when the answer depends on the account,
     * first configures the conversation's audio and video media with the account's encryption
     * options.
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
        // Calls in a conference get false here, whatever the settings.
        if (videoFeatureEnabled && !call.getInConference())
        {
            com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
            // Media encryption is configured each time this branch runs, including from
            // getCallStatistics.
            SetEncryptionMode(conversation);

        	return account.getBool(EAccSetting.VideoEnabled);
        }

        return false;
    }
    
    // mediaState: 1 = audio, 2 = video; status: 1 = active, anything else listed = inactive
    private void updateMediaStatus(final CallData callData, int mediaState, int status) {
        // Statuses 0, 2, 3 and 4 make the media INACTIVE; any value other than these and 1 leaves
        // call data unchanged.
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

    public void setBlfDialogId(String dialogId) {
    	mBlfDialogId = dialogId;
    }

    /**
     * SCA and BLF handles are plain fields read when a new conversation arrives, so a setter only
     * affects conversations whose new-conversation event comes later.
     */
    public void setScaCallHandle(int scaCallHandle) {
    	mScaCallHandle = scaCallHandle;
    }

    public void setScaJoinHandle(int scaJoinHandle) {
    	mScaJoinHandle = scaJoinHandle;
    }

    public void setScaCallMonitorLine(String scaCallMonitorLine) {
		mScaCallMonitorLine = scaCallMonitorLine;
	}

	public void setScaBridgeInHandle(int scaBridgeInHandle) {
		this.mScaBridgeInHandle = scaBridgeInHandle;
	}

	/**
	 * Keyed by conversation handle; returns null when no rich conversation is stored for it.
	 */
	public ActiveRichConversation getActiveRichConversation(int call_id)
	{
		return mARCMap.get(call_id);
	}

	/**
	 * Entries stay until removed here; a new event for the same handle replaces the stored one.
	 */
	public void removeActiveRichConversation(int call_id)
	{
		mARCMap.remove(call_id);
	}

    /**
     * Builds the codec text shown for a call, such as "G711u + VP8", from the first qualifying
     * audio and video entry, and stores each codec's name and rate in the call's analytics data.
     * Both conversation handlers call it on media changes.
     */
    public void updateCodecInfo(CallData callData, List<Conversation.MediaInfo> mediaList)
    {
        // Only the first video and first audio entry are used; later entries of the same type are
        // skipped.
        boolean wasVideoMediaInfoDisplayed = false; //current and previous codec updates
        boolean wasAudioMediaInfoDisplayed = false; //current and previous codec updates
        boolean noAudioCodec = false;
        StringBuilder sb = new StringBuilder();
        // Entries with direction 1 always qualify; others only while the call is held locally or
        // remotely, and never video entries of a call in conference.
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

                // Video is left out of the text for calls in a conference.
                if (!wasVideoMediaInfoDisplayed && mi.getMediaType() == 2 && !callData.getInConference()) // VIDEO
                {
                    wasVideoMediaInfoDisplayed = true;
                    if (sb.length() > 0)
                    {
                        sb.append(" + ");
                    }
                    sb.append(mi.getVideoCodec().getPlname());
                    
                    videoMoreInfo = mi.getVideoCodec().getPlname();
                    // Analytics value is payload name and maximum frame rate, e.g. "VP8/30".
                    videoMoreInfo += "/" + mi.getVideoCodec().getMaxFramerate();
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
                    // Audio analytics value is payload name and rate, e.g. "PCMU/8000", while the
                    // text uses the display name from getAudioCodecName.
                    audioMoreInfo += "/" + mi.getAudioCodec().getPlfreq();
                    callData.getAnalyticsData().setAudioCodec(audioMoreInfo);

                    // An audio entry without a payload name stops the scan, and the call's codec
                    // text then stays as it was.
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
     * Maps an SDK payload name and rate to the display name. Examples: ("PCMU", 8000) gives
     * "G711u", ("SILK", 16000) gives "SILK-WB", ("opus", 48000) gives "Opus", and an unmatched
     * pair such as ("G722", 8000) gives "G7228000".
     */
    private String getAudioCodecName(Conversation.AudioCodec audioCodec)
    {
        // Returned for a null codec or an empty payload name.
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
            // Name and rate are joined with no separator.
            receivingAudioCodecInfo = plName + plFreq;
        }
        
        return receivingAudioCodecInfo;
    }
    
    /**
     * Hangs up one call: a running outgoing call, transfer or incoming transfer on this call is
     * cancelled directly; otherwise a CancelFeature is queued. Returns false when the call has no
     * conversation, the cancel throws, or the CancelFeature cannot run or be queued.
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
                 // A cancel already in progress is not repeated, and true is still returned.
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
               
              // An incoming transfer is also cancelled when the hangup targets the call it
              // replaces.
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

		// Hanging up the conference handle ends the conference state, so the next conference
		// request starts a new one.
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
            // On success CancelFeatureListenerImpl removes the call from mCalls.
            CancelFeature cancelFeature = new CancelFeature(this, conversation);
            
            if (cancelFeature.canExecute())
            {
               cancelFeature.addListener(new CancelFeatureListenerImpl(observers));
               return addToQueue(cancelFeature);
            }
        }
        return false;
    }

    /**
     * Transfers the call to the target URI with a queued TransferFeature; returns false when there
     * is no conversation or the feature cannot run or be queued.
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
                        // Each progress status is passed to observers as a transfer status.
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

                        // The text is the transfer-complete line, then the call-failed line and
                        // the status code, shown through message 101 on the handler thread.
                        String text = Utils.getResourceString("tPhoneTabTransferComplete") + "\n";
                        text += Utils.getResourceString("tPhoneTabCallFailed");
                        text += " " + event.getStatusCode();
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("message", text);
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
						// A transferred conference handle ends the conference state, on failure as
						// on success.
						if (mConference != null) {
							if (event.getCall().getCallId() == mConference.handle())
								mInConference = false;
						}

                        CallFeatureEvent ev = new CallFeatureEvent(this);
                        // Failure reaches the listener as 400, success as 200.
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
    
    /**
     * Transfers the first call to the second with a TransferFeature built from both conversations.
     * Nothing is returned: a missing call, a feature that cannot run or a refused queue only ends
     * the method, and the listener is not called.
     */
    public void transferWithReplaces(final int aCallId1, final int aCallId2, final CallFeatureListener listener) {
		Log.d(LOG_TAG, "Transfer callid " + aCallId1 + " to callid " + aCallId2);
		final SipConversation convFrom = getConversation(aCallId1);
		final SipConversation convTo = getConversation(aCallId2);
		if (convFrom == null || convTo == null) {
			Log.d(LOG_TAG, "Unable to find two calls to transfer");
			return;
		}
		TransferFeature transferFeature = new TransferFeature(this, convFrom,
				convTo);

		if (transferFeature.canExecute()) {
			transferFeature.addListener(new TelephonyFeatureListener() {

				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Transferred Successfully");
					signalFeatureComplete();
					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnCallStateChange(aCallId2);
									observer.OnCallStateChange(aCallId1);
								}
							});
					listener.featureCompleted(null);

					String message = Utils
							.getResourceString("tPhoneTabTransferComplete")
							+ "\n";
					message += Utils.getResourceString("tPhoneTabCallSuccess");

					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					Message msg = managerHandler.obtainMessage(
							101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
				}

				@Override
				public void executionFailure(final TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Transfer failed");
					signalFeatureComplete();
					String message = Utils
							.getResourceString("tPhoneTabTransferComplete")
							+ "\n";
					// Tablet and phone builds use different not-possible strings.
					if (Utils.isTabletApp()) {
						message += Utils
								.getResourceString("tPhoneTransferNotPossible");
					} else {
						message += Utils
								.getResourceString("tPhoneTabTransferNotPossible");
					}
					message += " " + event.getStatusCode();

					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					Message msg = managerHandler.obtainMessage(
							101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
					// The listener gets null on both success and failure.
					listener.featureCompleted(null);

					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnTransferStatus(event.getCall()
											.getCallId(), event.getStatusCode());
									observer.OnCallStateChange(aCallId1);
									observer.OnCallStateChange(aCallId2);
								}
							});
				}

				@Override
				public void executionProgress(final TelephonyFeatureEvent event) {
					Log.i(LOG_TAG,
							"Transfer in progress " + event.getStatusCode());
					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnTransferStatus(event.getCall()
											.getCallId(), event.getStatusCode());
								}
							});
				}
			});
			addToQueue(transferFeature);
		}
	}
    
    /**
     * Queues a SplitFeature; needs at least two calls. Nothing is returned, and the listener is
     * called only on success.
     */
    public void splitConference(final CallFeatureListener listener) {
    	if(mCalls.size() < 2) {
    		Log.d(LOG_TAG, "Need atleast two calls to split");
    		return;
    	}
    	SplitFeature splitFeature = new SplitFeature(this);
		if(splitFeature.canExecute()) {
			splitFeature.addListener(new TelephonyFeatureListener() {
				
				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Calls split successfully");
					signalFeatureComplete();
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
						@Override
						public void execute(ICallStateObserver observer) {
							for(CallData call : mCalls) {
								observer.OnCallStateChange(call.getCallId());
							}
						}
					});
					listener.featureCompleted(null);
				}
				
				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					// Failure frees the queue only; neither observers nor the listener are told.
					signalFeatureComplete();
	
				}
				
				@Override
				public void executionProgress(final TelephonyFeatureEvent event) {
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
						@Override
						public void execute(ICallStateObserver observer) {
							observer.OnCallStateChange(event.getCall().getCallId());
						}
					});
					
				}
			});
			addToQueue(splitFeature);
		} 
    }
    
    /**
     * Sends each DTMF digit in aDigits as a tone on the call's conversation; does nothing when the
     * call has no conversation.
     */
    public void sendDtmf(int aCallId, String aDigits, EDtmfType aType ){

        Log.d(LOG_TAG, "SendDtmf for callid " + aCallId
                + " DTMF string = " + aDigits
                + " DTMF type = " + aType.toString() );

        SipConversation convPtr = getConversation(aCallId);
    
        if( convPtr != null ){
            // '0'-'9' map to 0-9, '*' to 10 and '#' to 11; any other character is skipped.
            // Example: "12#a" sends 1, 2 and 11. aType is only logged.
            char[] digits = aDigits.toCharArray();
            for (char big : digits) {
            	int digit = -1;
                if( big >= '0' && big <= '9'){
                    digit = big - '0';
                } else if ( big == '*' ){
                    digit = 10;
                }
                else if ( big == '#' ) {
                    digit = 11;
                } else {
                    continue;
                }
                Log.d(LOG_TAG, "sendDtmf digit = " + digit);
                convPtr.startDtmfTone(digit, false);
            }

        }


    }
    
    /**
     * Copies hold.wav and an interrupt sound for the device language, falling back to English.
     * Example: language "de" tries interrupt_de.wav; if that asset is missing, interrupt_en.wav is
     * copied to interrupt.wav instead.
     */
    private void setMusicOnHoldResource() {
        if (!gFeatureMusicOnHold)
            Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
        else {
            CopyMoHFile("hold.wav", "hold.wav");

            // copy file with notification
            String lang = Locale.getDefault().getLanguage();
            String interruptFileName = "interrupt_" + lang + ".wav";
            boolean result = CopyMoHFile(interruptFileName, "interrupt.wav");
            if(!result) //use overriden language - en. 
                if(CopyMoHFile("interrupt_en.wav", "interrupt.wav")) //if failed again then do nothing.
                    Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang+", en will be used as default");
        }
    }

    /**
     * Copies an asset into the app's files directory under sDstName; returns false when the asset
     * cannot be opened or copied.
     */
    boolean CopyMoHFile(String sFileName, String sDstName) {
        Log.i(LOG_TAG, "setMusicOnHoldResource " + sFileName);

        AssetManager assetManager = Utils.getResources().getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean result = true;

        try {
            in = assetManager.open(sFileName);
            String extStorageDirectory = Utils.getContext().getFilesDir().getAbsolutePath();
            final File file = Factories.getIOFactory().newFile(extStorageDirectory + File.separator + sDstName);
            out = Factories.getIOFactory().newFileOutputStream(file);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            // Failures only set the result to false; the caller decides on a fallback.
            Log.e("tag", "Failed to copy asset file: " + e);
            result = false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Log.e("tag", "Failed to close asset file: " + e);
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("tag", "Failed to close copied file: " + e);
            }
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Needs setController to have run.
     */
    private boolean isNativeInterruption()
    {
        IPhoneCtrlEvents events = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        return events.isNativeCallInProgress();
    }

    

    /**
     * Enables music on hold in the media manager when PlayMusicOnHold is on or the native call
     * interruption setting is anything but Silence, and disables it when both are off.
     */
    public void advisePlayerOnHoldPrepStart() {
        // if moh or native call interruption sound or both set it to true otherwise false
        boolean moh = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getBool(ESetting.PlayMusicOnHold);
        
        // Example: PlayMusicOnHold off and interruption Tones give nci 1, so music on hold is
        // enabled.
        int nci = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getEnum(ESetting.NativeCallInterruption,
                ENativeCallInterruption.class) != ENativeCallInterruption.Silence ? 1
                : 0;

        if (!moh && nci == 0) {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(false);
        } else {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(true);
        }
    }
    
    /**
     * Called before resume unless the remote side holds the call; only switches music on hold off
     * when PlayMusicOnHold is on, and otherwise leaves it as it was.
     */
    private void restoreStateOfPlayerOnHold() {
        boolean moh = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getBool(ESetting.PlayMusicOnHold);
        if (moh == true) {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(false);
        }
        
    }
    
    /**
     * Chooses the sound sent to a held conversation: a pattern per the native call interruption
     * setting while a native call runs, the hold file when music on hold is on, or silence.
     */
    public void advisePlayerOnHoldStart(SipConversation  aConv)
    {
		// this is all manual moh. Still using stop and start sound functionality

	        Log.i(LOG_TAG, "advisePlayerOnHoldStart ");
    	    if (gFeatureNativeCallInterruption == false && gFeatureSendMusicOnHold == false) {
    	        //do not play Native call interruption sound, do not play moh
    	    } else {

                boolean bNativeInterruption = isNativeInterruption();
                ENativeCallInterruption m_eNativeCallInterruption = (ENativeCallInterruption) settings
                    .getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
                boolean bPlayMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
                // A native interruption takes precedence over the music-on-hold setting.
                if (gFeatureNativeCallInterruption && bNativeInterruption) {
                    switch (m_eNativeCallInterruption) {
                        case Silence:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play silence");
                            aConv.playSound("silence:", false);
                            break;
                        case Tones:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play Tones");
                            aConv.playSound(
                                    "seq:silence=1000;tone=850,850,200;silence=200;tone=850,850,200;silence=200;", true);
                            break;
                        case Announcement:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play Announcement");
                            // The announcement is the file from Utils.getMoHFilePath(true), placed
                            // twice in the sequence string.
                            String anno = "anno=" + Utils.getMoHFilePath(true) + ",length=4200;";
                            aConv.playSound("seq:silence=1000;" + anno + "silence=5000;" + anno
                                    + "silence=30000;", true);
                            break;
                        default:
                        	Log.w(LOG_TAG,
                            "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
                    }
                } else {

                    // The conversation must have CallData, since its blind-transfer flag is read
                    // below.
                    CallData call = getCall(aConv);

                    // A call whose blind transfer has started gets silence even when music on hold
                    // is on.
                    if (bPlayMusicOnHold && !call.isBlindTransferInited()) {
                        Log.i(LOG_TAG,	"advisePlayerOnHoldStart: --> moh on, play file on hold");
                        aConv.playSound("file:" + Utils.getMoHFilePath(false), true);
                    } else {
                        if (call.isBlindTransferInited()) {
                            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> started blind transfer, play silence");    
                        } else {
                            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh off, play silence");
                        }
                        aConv.playSound("silence:", false);
                    }
                
                
                }
    	    }
    }
    
    /**
     * Stops any sound on the conversation unless both hold flags are false, mirroring
     * advisePlayerOnHoldStart.
     */
    public void advisePlayerOnHoldStop(SipConversation  aConv)
    {
        Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
	    if (gFeatureNativeCallInterruption == false && gFeatureSendMusicOnHold == false) {
	        //no file was played before
	    } else {
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
            aConv.stopPlaySound();
	    }
    }
   
   /**
    * Initializes the storage to put temporary files with call recordings. Storage is external: for example on SD card.
    * 
    * @return True if it is possible to record call
    */
   private boolean initializeCallRecordingStorage() {
   	   boolean bCallRecordingEnabled = false;
   	   if (RecordingUtils.isStorageAvailable()){   		   
   		   bCallRecordingEnabled = RecordingUtils.createRecordingFolder();
   	   } else {
   		   Log.e(LOG_TAG, "External storage is not available, call recording is disabled");   		   
   	   }
   	   return bCallRecordingEnabled;
   }
   
   /**
    * The function is designed to simplify the logic for called code. 
    * The fact that call is a part of call recording is independent of whether call recording is activated. 
    *     
    * @param aCallId for check
    * @return true if call with specified aCallId is a part of recording
    */
   public boolean isPartOfActiveCallRecording( int aCallId){
       // Delegates to the shared mCallRecordings.
       return mCallRecordings.isPartOfActiveCallRecording( aCallId);
   }
   
   /**
    * Returns whether call recording is active for specified call(s).
    */
   public boolean isCallRecordingActive( int[] aCallIds) {
       return mCallRecordings.isCallRecordingActive( aCallIds);
   }

   public boolean isCallRecordingPaused( int[] aCallIds) {
       return mCallRecordings.isCallRecordingPaused( aCallIds);
   }

   /**
    * Starts a recording or resumes a paused one. aCallIds[0] must be a real call; a missing or -1
    * second id means a single call. Two calls are recorded together, reusing a single recording of
    * the first call when one exists.
    */
   public void startOrResumeCallRecording(int[] aCallIds,  boolean abResumedAutomatically) {
       // -1 in the first slot ends the method with only an error log.
       if( aCallIds[0] == -1 ){
           Log.e(LOG_TAG, "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
           return;
       }
       
       boolean bStarted = false;
       
       // Looks up a recording for exactly these ids; null means nothing exists to resume.
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       if( aCallIds.length <= 1 || aCallIds[1] == -1 ){
           if( callRecDescr == null ){
               // When storage cannot be set up, the start error is reported through RecordingUtils
               // and nothing is recorded.
               if( false == this.initializeCallRecordingStorage() ){
                   Log.d(LOG_TAG, "callRec: #2 call recording storage could not be initalized, command for start call recording ignored");
                   RecordingUtils.showErrorOfStartingRecord( Utils.getContext() );
                   return;
               }
               // The file path is derived from the first call id only.
               String strFilePath = RecordingUtils.getTempFileAbsolutePath( aCallIds[0]);
               CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).newRecording(strFilePath);
               rec.recorderAddConversation( aCallIds[0]);
               rec.recorderStart();

               // Stored under a one-element array so later single-id lookups find it.
               mCallRecordings.put( new int[]{ aCallIds[0]}, rec.handle());
               bStarted = true;

               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" + getCallRecLogStr( aCallIds));
           }
       } else if( callRecDescr == null ){
           CpRecordingApi api = CpRecordingApi.get( PhoneHolder.get());
           //if the first call is already recorded alone then add the second conversation there
           CallRecordingDescr crDescr = mCallRecordings.getCallRecDescr( new int[]{ aCallIds[0]});
           if( crDescr != null ){
               final CpRecording rec = api.getRecording( crDescr.getCallRecordingHandle());
               // The second call is added to the running single recording, and the descriptor then
               // lists both ids.
               rec.recorderAddConversation( aCallIds[1]);
               crDescr.setCallId2( aCallIds[1]);
               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + crDescr.dumpCallIds());
           } else {
               if( false == this.initializeCallRecordingStorage() ){
                   Log.d(LOG_TAG, "callRec: #1 call recording storage could not be initalized, command for start call recording ignored");
                   RecordingUtils.showErrorOfStartingRecord( Utils.getContext() );
                   return;
               }
               final CpRecording rec = api.newRecording( RecordingUtils.getTempFileAbsolutePath( aCallIds[0]));
               rec.recorderAddConversation( aCallIds[0]);
               rec.recorderAddConversation( aCallIds[1]);
               rec.recorderStart();
               // Stored under both ids, matching later pair lookups.
               mCallRecordings.put( aCallIds, rec.handle());
               bStarted = true;
               
               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" + getCallRecLogStr( aCallIds));
           }
           // After extending an existing recording, that descriptor goes through the resume step
           // below, which restarts it only if it was paused.
           callRecDescr = crDescr;
       }
       
       // Nothing was created, so the found recording is resumed.
       if( !bStarted ){
           if( callRecDescr == null ){
               Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr( aCallIds));
           } else {
               this._resumeCallRecording(callRecDescr, abResumedAutomatically);
           }
       }
   }

   /**
    * Resumes only a paused recording, and only when the descriptor's automatic-resume flag matches
    * how this request came in. Example: paused by the user and resumed by the user resumes; paused
    * and resumed automatically resumes; paused by the user and resumed automatically stays paused
    * without a log.
    */
   private void _resumeCallRecording(CallRecordingDescr callRecDescr, boolean abResumedAutomatically) {
       if( callRecDescr.isCallRecordingPaused() == true ){
           boolean bAutoResumeIsPossible = callRecDescr.isAutomaticResumePossible();
           if( bAutoResumeIsPossible == abResumedAutomatically ){
               //resume the call recording
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( callRecDescr.getCallRecordingHandle());
               rec.recorderStart();
               callRecDescr.setCallRecordingPaused( false, false /*doesn't matter*/);
               
               Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + callRecDescr.dumpCallIds()+" resumedAutomatically="+abResumedAutomatically);
           } else if( bAutoResumeIsPossible && !abResumedAutomatically ){
               Log.e(LOG_TAG, "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + bAutoResumeIsPossible+" abResumedAutomatically="+abResumedAutomatically);
           }
       } else {
           Log.e(LOG_TAG, "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + callRecDescr.dumpCallIds());
       }
   }

   /**
    * Logs and does nothing when no recording exists for exactly these ids.
    */
   public void resumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       if( callRecDescr == null ){
           Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr( aCallIds));
       } else {
           this._resumeCallRecording( callRecDescr, abResumedAutomatically);
       }
   }

   /**
    * True when nothing records these ids yet or their recording is paused.
    */
   public boolean isTurnOnRecordingPossible( int[] aCallIds) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       return (callRecDescr == null || callRecDescr.isCallRecordingPaused() == true);
   }
   
   /**
    * True only when a recording for these ids is running.
    */
   public boolean isTurnOffRecordingPossible(int[] aCallIds) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       return (callRecDescr != null && callRecDescr.isCallRecordingPaused() == false);
   }
   
   /**
    * Pauses a running recording; abAutoResume decides whether an automatic resume may restart it
    * later.
    */
   public void pauseCallRecording(int[] aCallIds, boolean abAutoResume) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       if( callRecDescr == null ){
           Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr( aCallIds));
       } else {
           // A paused recording is not paused again; a manual pause over an automatic one only
           // clears the auto-resume flag, so a later automatic resume leaves it paused.
           if( true == callRecDescr.isCallRecordingPaused() ){
               if( !abAutoResume && callRecDescr.isAutomaticResumePossible() ){
                   //mark existing callRecording as explicitly paused, so it is not resumed automatically
                   callRecDescr.setCallRecordingPaused( true, false);
                   Log.d(LOG_TAG, "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRecDescr.dumpCallIds());
               } else {
                   Log.d(LOG_TAG, "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + callRecDescr.dumpCallIds());
               }
           } else {
               // The SDK recording is looked up by the handle kept in the descriptor.
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( callRecDescr.getCallRecordingHandle());
               rec.recorderPause();
               callRecDescr.setCallRecordingPaused( true, abAutoResume);
               
               Log.d(LOG_TAG, "callRec: pauseCallRecording(): callRecording paused; callIds="+getCallRecLogStr( aCallIds) + " autoResume="+abAutoResume);
           }
       }
   }
   
   /**
    * Its possible that the call belongs to two call recordings: double InConference recording and a single-call recording.
    *
    * @param aCallId used to identify the call recording: two call ids are known: callId of each audio stream
    * @return true if a call recording was destroyed
    */
   public boolean stopCallRecording( int aCallId) {
       // If call recording is not active for the aCallId specified - it is not a problem.
       boolean bRecordingIsActiveForSpecifiedCall = false;
       // - multiple InConference call recordings can not share one audio stream
       //   so at most a first found call recording is returned  
       CallRecordingDescr crForConF = mCallRecordings.getCallRecDescrWithTwoAudioStreams( aCallId);
       // Looks for a two-stream recording involving aCallId.
       if( crForConF != null ){
           // If aCallId is the first call the whole double recording is destroyed; otherwise only
           // its stream is removed and the recording is paused with auto-resume off.
           if( crForConF.getCallId1() == aCallId ){
               //stop call recording and destroy all audio streams
               bRecordingIsActiveForSpecifiedCall = true;
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crForConF.getCallRecordingHandle());
               rec.recorderDestroy();
               mCallRecordings.remove( crForConF);
               Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId="+aCallId+"; double callRecording destroyed; callIds="+crForConF.dumpCallIds());
           } else {
              //only the stream for aCallId to be destroyed. The call recording 
              //   can not be deleted because it contains another audio stream
              final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crForConF.getCallRecordingHandle());
              rec.recorderRemoveConversation( aCallId);
              crForConF.setCallId2( -1);
              rec.recorderPause();
              crForConF.setCallRecordingPaused( true, false /*doesn't matter*/);
              Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId="+aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
           }
       }
       
       //if there is a call recording for the specified call itself, it's also be destroyed
       CallRecordingDescr crSingle = null;
       {
           // A single recording of the call itself is destroyed as well, independent of the step
           // above.
           int[] callIds = new int[]{ aCallId};
           crSingle = mCallRecordings.getCallRecDescr( callIds);
           if( crSingle != null ){
               bRecordingIsActiveForSpecifiedCall = true;
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crSingle.getCallRecordingHandle());
               rec.recorderDestroy();
               mCallRecordings.remove( crSingle);
               Log.d(LOG_TAG, "callRec: stopCallRecording(): single callRecording destroyed; aCallId="+aCallId);
           }
       }

       // Finding nothing is only logged, and false is returned.
       if( crForConF == null && crSingle == null ){
           Log.e(LOG_TAG, "callRec: called stopCallRecording() for callId whose call recording is not active: callId="+aCallId);
       }
   
       // Also false when only the second stream of a double recording was removed.
       return bRecordingIsActiveForSpecifiedCall;
   }

    /**
     * Removes the second call's stream from a double recording and pauses it with auto-resume off,
     * so it restarts only on an explicit resume.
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
     * Destroys every SDK recording by index, then empties the descriptor list in one step.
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

    
    /**
     * The level getters return 0; no level is read from the SDK.
     */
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
     * Answers an incoming call: marks it answered, reconfigures codecs, configures audio with or
     * without encryption, enables or disables video, optionally mutes the microphone, accepts, and
     * sets the state to CONNECTING until the SDK reports the next state.
     */
    public void answerCall(int callId, boolean videoEnabled, boolean addVideo, boolean muteMicrophone) {
        SdkLog.logArgs(callId, videoEnabled, addVideo);
        IPhoneCtrlEvents phoneEvents = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        // The phone controller's copy of the call is marked answered first.
        if (phoneEvents != null) {
            final CallData call = phoneEvents.getCall(callId);
            if (call != null) {
                call.setAnswered();
            }
        }
        
        // The call id must name a call in mCalls that has a conversation.
        final SipConversation conversation = getConversation(callId);
        final CallData call = getCall(conversation);
        
        com.lanvino.common.controller.accounts.Account account = registrationManager.getAccount(conversation.getApi().getAccount());
        
        final com.lanvino.common.controller.accounts.Account account2 = account;
        // Codecs are refreshed for the current network before accepting.
        configureCodecs(Utils.isWifiConnected(), account2);

        boolean remoteVideoOffered = false;
        boolean remoteEncrypted = false;
        if(call.getRemoteMediaInfo() != null) {
            for (final Conversation.MediaInfo info : call.getRemoteMediaInfo() ) {
                // media type 2 is video
                if (info.getMediaType() == 2 && info.getMediaDirection() == 1) {
                    // Video counts as offered when the offer has a video entry with direction 1.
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
        // Always, Optionally and BestEffort all request encryption.
        boolean localEncryptionRequested = (encryptAudio == EEncryptAudio.Always || encryptAudio == EEncryptAudio.Optionally || encryptAudio == EEncryptAudio.BestEffort);
                
        // Encrypted audio is configured when requested and the remote side encrypts or sent no
        // media info; otherwise plain audio. Example: an Optionally account facing an offer whose
        // entries all use mode 1 gets plain audio.
        if (localEncryptionRequested && (remoteEncrypted || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().size() == 0)) {
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
            Conversation.MediaEncryptionOptions encryptionOptions = new Conversation.MediaEncryptionOptions();

            encryptionOptions.setMediaEncryptionMode(2);
            // Secure media is required only for Always.
            encryptionOptions.setSecureMediaRequired(encryptAudio == EEncryptAudio.Always);

            mediaInfo.setMediaEncryptionOptions(encryptionOptions);
            mediaInfo.setMediaDirection(1);
            // media type 1 is audio
            mediaInfo.setMediaType(1);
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
            // Best-effort encryption is switched off together with encryption.
            conversation.setBestEffortMediaEncryption(false);
            conversation.configureMedia(mediaInfo);
        }
        
        // Video is set only when it was offered or requested; videoEnabled then chooses on or off,
        // and otherwise video is left as configured.
        if (remoteVideoOffered || localVideoRequested){
        	if(videoEnabled){
        		//EnableCamera
        		conversation.setMediaEnabled(2, true);
        	} else {
        		//DisableCamera
        		conversation.setMediaEnabled(2, false);
        	}
        }

        // The microphone is already muted when the call is accepted.
        if (muteMicrophone)
        	SipStackManager.getInstance().getSoundManager().setMicrophoneMute(true);

        conversation.accept();
        
        // Set locally right after accept; SDK state events replace it later.
        call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);        

    }
    
    /**
     * Static: the controller is shared by every CallManager.
     */
    public static void setController(Controller controller) {
        mController = (IController) controller;
    }
    
    /**
     * Shortens a count for display, truncating: below 1000 as is, below a million with one decimal
     * and K, otherwise with two decimals and M. Examples: 999 gives "999", 1234 gives "1.2K",
     * 1234567 gives "1.23M".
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
    
    /**
     * Localized string for a resource key.
     */
    private String getStr (String key) {
        return Utils.getResourceString(key);
    }

    /**
     * Builds the multi-line statistics text for a call, or for the last answered call when the id
     * has no conversation any more. Returns an empty string without call data, without any audio
     * or video channel in the latest statistics, or before the call was answered.
     */
    public String getCallStatistics(int currCallId) {

        SipConversation conversation = getConversation(currCallId);
        CallData call = null;
        if (conversation != null) {
            call = getCall(conversation);
        } else {
            // mLastCallData is used whatever id was asked for.
            call = mLastCallData;
        }

        if (call != null) {
            if (call != null &&
                    (conversationStatistics.getAudioChannelsCount() >= 1 || conversationStatistics.getVideoChannelsCount() >= 1) &&
                    (call.getCallAnswerTimestamp() != 0)) {

                StringBuilder sb = new StringBuilder(400);
                // A GMT calendar holds the duration so it formats as hours, minutes and seconds
                // without a time zone offset; e.g. 3725000 ms prints 01h:02m:05s.
                final Calendar callTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

                if (conversation != null) {
                // Live calls count from the answer time to now; ended calls from answer to
                // disconnect.
                callTime.setTimeInMillis(System.currentTimeMillis() - call.getCallAnswerTimestamp());
                } else  {
                    callTime.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
                }

                if (conversation != null) {
                    // Audio line: track API in use, then hardware or software echo cancellation
                    // and noise suppression when enabled, software when forced or when no hardware
                    // unit is available.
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

                // MOS, R factor and jitter buffer lines appear only with FeatureVQmon on.
                boolean showAdvancedStats = settings.getBool(ESetting.FeatureVQmon);

                // Duration in whole seconds, the divisor for the throughput figures.
                long callTimeStr = callTime.getTimeInMillis()/1000;

                // Only the first audio channel, first remote audio channel and first jitter buffer
                // channel are shown.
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
                    // bytes * 8 / seconds, or 0 for a call shorter than a second. Example: 480000
                    // bytes plus 3000 packets * 40 over 60 s gives 80000 bps, printed as 80.0K.
                    long atRate = callTimeStr > 0 ? audioBytesReceived*8/callTimeStr : 0;
                    long atSent = callTimeStr > 0 ? audioBytesSent*8/callTimeStr : 0;

                    Conversation.ConversationStatistics.XRVoipMetrics audioXR = audioStat.getXRvoipMetrics();
                    Conversation.ConversationStatistics.XRVoipMetrics remoteAudioXR = null;
                    if (remoteAudioStat != null)
                        remoteAudioXR = remoteAudioStat.getXRvoipMetrics();

                    // MOS values are stored scaled by 10, and 127 or 0 print as (na). Example: 41
                    // prints 4.10.
                    String slqL = audioXR != null && audioXR.getMOSLQ() != 127 && audioXR.getMOSLQ() != 0 ? String.format("%.2f",(double)audioXR.getMOSLQ()/10) : "(na)";
                    String scqL = audioXR != null && audioXR.getMOSCQ() != 127 && audioXR.getMOSCQ() != 0 ? String.format("%.2f",(double)audioXR.getMOSCQ()/10) : "(na)";
                    String slqR = remoteAudioXR != null && remoteAudioXR.getMOSLQ() != 127 && remoteAudioXR.getMOSLQ() != 0 ? String.format("%.2f",(double)remoteAudioXR.getMOSLQ()/10) : "(na)";
                    String scqR = remoteAudioXR != null && remoteAudioXR.getMOSCQ() != 127 && remoteAudioXR.getMOSCQ() != 0 ? String.format("%.2f",(double)remoteAudioXR.getMOSCQ()/10) : "(na)";
                    // R factor is printed as an integer under the same 127 and 0 rule.
                    String rFactor = audioXR != null && audioXR.getRfactor() != 127 && audioXR.getRfactor() != 0 ? String.format("%d",audioXR.getRfactor()) : "(na)";

                    // Loss percentage is lost * 100 / (received + lost), e.g. 30 lost with 3000
                    // received prints 30( 1.0%); jitter is samples / rate * 1000, e.g. 160 samples
                    // at 8000 Hz prints 20.0ms. Sent-side loss and jitter come from the remote
                    // report and appear only when one exists.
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
                    if (showAdvancedStats) {
                        sb.append("  ").append(getStr("tCSExtendedStats")).append("\n")
                                .append(String.format("    MOS LQ L\t%s R:%s\n", slqL, rFactor))
                                .append(String.format("    MOS CQ L\t%s R:%s\n", scqL, rFactor))
                                .append(String.format("    MOS LQ R\t%s\n", slqR))
                                .append(String.format("    MOS CQ R\t%s\n", scqR))
                                .append(jitterBufferStat != null ? String.format("    JB Length\t%dms\n", jitterBufferStat.getCurrentBufferSizeMs()) : "");
                    }

                    // Round trip is taken from the local audio statistics.
                    sb.append(String.format("  " + getStr("tCSRoundTrip") + "\t%dms\n", audioStat.getStreamStatistics().getRttMs()));
                }

                // The video section is added whenever a video channel exists; with a live
                // conversation isVideoEnabled is evaluated too, which reapplies media encryption.
                if (
                        (conversation != null) && (isVideoEnabled(conversation)) && (conversationStatistics.getVideoChannelsCount() > 0) ||
                        (conversationStatistics.getVideoChannelsCount() > 0)
                    ) {
                    Conversation.ConversationStatistics.VideoStatistics videoStat = conversationStatistics.getVideoChannels(0);
                    Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStat = null;
                    if (conversationStatistics.getRemoteVideoChannelsCount() > 0)
                        remoteVideoStat = conversationStatistics.getRemoteVideoChannels(0);

                    // Same 40 bytes per packet as the audio figures.
                    int videoBytesReceived = videoStat.getStreamDataCounters().getBytesReceived() + videoStat.getStreamDataCounters().getPacketsReceived() * 40;
                    int videoBytesSent = videoStat.getStreamDataCounters().getBytesSent() + videoStat.getStreamDataCounters().getPacketsSent() * 40;

                    // Codec name comes from the decoder, or from the encoder when the decoder has
                    // none.
                    sb
                              .append(" \n").append(getStr("tCSVideo")).append("\n")
                              .append(String.format("  " + getStr("tCSCodec") + "\t%s\n", !TextUtils.isEmpty(videoStat.getDecoder().getPlname()) ? videoStat.getDecoder().getPlname() : videoStat.getEncoder().getPlname()))
                              .append(remoteVideoStat != null ? String.format("  " + getStr("tCSPeerIP") + "\t%s:%d\n", remoteVideoStat.getEndpoint().getIpAddress(), remoteVideoStat.getEndpoint().getPort()) : "")
                              .append(String.format("  " + getStr("tCSEncryption") + "\t%s\n", call.getIsVideoEncrypted() ? "YES" : "NO"));

                    // Receive lines appear only once the decoder reports a frame size; jitter
                    // samples are divided by 90.0, e.g. 900 prints 10.0ms.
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

                    // Send lines appear only once the encoder reports a frame size.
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
                if (conversation != null) {
                    // Requests fresh statistics for the next call of this method; they arrive
                    // through onConversationStatisticsUpdatedEvent, so the text returned now is
                    // built from the previous update.
                    conversation.refreshConversationStatistics(true, true, true);
                }

                return sb.toString();

            }
        }
        return "";
    }

    /**
     * Returns the latest object held, which may belong to an ended call.
     */
    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Requests fresh statistics only for an established conversation; returns false for an unknown
     * call or any other state.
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

    /*
     * 
     *      LOOPBACK -- loopback -- START
     * 
     */

    public void stopAudioTest(ICallManager.AudioCaptureDevice captureDevice)
    {
        SdkLog.logArgs(captureDevice);
        // No effect without a running test; the loopback account is disabled but kept for the next
        // test.
        if (loopbackConversation != null)
        {
            loopbackConversation.end();
            loopbackConversation = null;
            
            // also disable the loopback account
            loopback_account.disable();
            
            // Turns hardware echo cancellation back off, undoing what startAudioTest does under
            // the same setting.
            if(settings.getBool(ESetting.ForceSoftwareAEC))
            {
                SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(false);
            }
        }
    }

    /**
     * Places an audio-only call from the loopback account to its own address, where
     * loopbackConvHandler accepts it.
     */
    public void startAudioTest(ICallManager.AudioCaptureDevice captureDevice)
    {
        Log.d(LOG_TAG, "startAudioTest, audio capture device : " + captureDevice.toString());

        // A running test is stopped first, so only one loopback call exists.
        if (loopbackConversation != null)
            stopAudioTest(captureDevice);
        
        // Under ForceSoftwareAEC hardware echo cancellation is switched on for the test;
        // stopAudioTest switches it off again.
        if(settings.getBool(ESetting.ForceSoftwareAEC))
        {
            SipAudioAndroid.get(PhoneHolder.get()).setHardwareEchoCancellationEnabled(true);
        }
        
        // The account and its handlers are created once and reused by later tests.
        if (loopback_account == null)
        {
            Account.AccountSettings loopbackSettings = new Account.AccountSettings();
            loopbackSettings.setUsername("loopback");
            loopbackSettings.setDomain("127.0.0.1");
            // No registrar: the account only calls itself.
            loopbackSettings.setUseRegistrar(false);
            
            // fixed SIP port for the loopback account
            loopbackSettings.setMinSipPort(5060);
            loopbackSettings.setMaxSipPort(5060);
            
            loopbackSettings.setIpVersion(0);
            loopbackSettings.setUseOutbound(false);
            loopbackSettings.setSipTransportType(2);
            
            loopback_account = SipAccountApi.get(PhoneHolder.get()).newAccount(loopbackSettings);
            loopback_account.addHandler(loopbackAccHandler);
            
            SipConversationApi convApi = SipConversationApi.get(loopback_account);
            // Default conversation settings plus loopbackConvHandler, which answers the incoming
            // side.
            convApi.setDefaultSettings(new Conversation.ConversationSettings());
            convApi.addHandler(loopbackConvHandler);
        }
        
        
        // Enabled for each test, since stopAudioTest disables it.
        loopback_account.enable();
        
        // wait for the account to be enabled
        try
        {
            // Blocks the calling thread for one second before the call is placed.
            Thread.sleep(1000);
        } 
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }
        
        // The target address carries the port fixed in the account settings above.
        loopbackConversation = SipConversationApi.get(loopback_account).newConversation();
        loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5060");
        
        // audio only
        loopbackConversation.setMediaEnabled(1, true);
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
        // Reads the sound manager once; later calls return the cached value, which setTxLevel
        // keeps current.
        if (mCurGainLevel == -1)
            mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();
        
        return mCurGainLevel;
    }
    
    /**
     * Percentage passed to the sound manager and cached for getCurrentTxLevel.
     */
    public void setTxLevel(int levelInPercent)
    {
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(levelInPercent);
        mCurGainLevel = levelInPercent;
    }
    
    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceListUpdatedEvent event)
    {
        // Only an empty list or a list of two or more devices is logged; a single device is not.
        List<?> infoList = event.getDeviceInfoList();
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
        // Codec names are logged only when more than one codec is listed.
        List<Audio.AudioCodecInfo> codecInfoList = event.getCodecInfoList();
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
     * Configures the conversation's audio and video media, each with direction 1 and the account's
     * encryption options; best-effort encryption on the conversation follows the account setting.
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
        
        // Set once per conversation, before the audio media is configured.
        conversation.setBestEffortMediaEncryption(encType==EEncryptAudio.BestEffort);
        conversation.configureMedia(minfo);
        
        Conversation.MediaInfo vminfo = new Conversation.MediaInfo();
        
        vminfo.setMediaDirection(1);
        vminfo.setMediaType(2);
        
        applyEncryptionMode(account, vminfo);
        
        conversation.configureMedia(vminfo);
    }
    
    /**
     * Returns null for a null call, otherwise the call's stored report, which the ended event
     * fills when the SDK sends one.
     */
    public String getVQmonFinalReport(CallData call)
    {
       String vqMonStr = null;
       if (call != null)
       {
          vqMonStr = call.getAnalyticsData().getVQmonReport();
          Log.d(LOG_TAG, "VQmon: " + vqMonStr);
       }
       
       return vqMonStr;
    }

    /**
     * Report of the last answered call removed from mCalls, or an empty string if there is none.
     */
    public String getVoiceQualityMonitorReport()
    {
        return mLastCallData != null ? mLastCallData.getAnalyticsData().getVQmonReport() : "";
    }
    
    /**
     * Marks the call's video data as initialised and sending local video, then asks for video
     * unless it is already active. Unlike startVideoStream, codecs are not reconfigured.
     */
    public void startConfVideoStream(int callID, SipConversation thisCallConv, SipConversation otherVideoConv)
    {
        VideoData data = ((IVideoCtrlEvents) mController.getVideoCtrl().getEvents()).getVideoData(callID);
        data.setState(VideoData.EVideoState.Inited);
        data.setSendLocalVideo(true);
        
        SipConversation conv = getConversation(callID);
        // When a conversation exists getCall must find the call; video already ACTIVE needs no
        // change request.
        if (conv != null && getCall(callID).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE)
        {
            SetEncryptionMode(conv);
            
            conv.setMediaEnabled(2, true);
        
            conv.sendMediaChangeRequest();
        }
    }
    
    /**
     * Adds video to a call whose video is not ACTIVE: codecs are reconfigured, encryption
     * reapplied, video enabled and a media change request sent.
     */
    public void startVideoStream(int callID)
    {
        SipConversation conv = getConversation(callID);
        if (conv != null && getCall(callID).getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE)
        {
            configureCodecs(conv);
            SetEncryptionMode(conv);
        
            conv.setMediaEnabled(2, true);
        
            conv.sendMediaChangeRequest();
        }
    }
    
    /**
     * Only an ACTIVE video stream is turned off.
     */
    public void stopVideoStream(int callID)
    {
        SipConversation conv = getConversation(callID);
        if (conv != null && getCall(callID).getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE)
        {
            conv.setMediaEnabled(2, false);
            conv.sendMediaChangeRequest();
        }
    }
    
    /**
     * Null while no feature runs; set by the consumer thread and cleared by signalFeatureComplete.
     */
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
     * Linear search of mCalls; returns null for an unknown id.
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
        // A copy, so callers can iterate while calls are added or removed.
        return new ArrayList<CallData>(mCalls);
    }
    
    /**
     * Linear search by handle; logs a warning and returns null for an unknown id.
     */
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
    
    
    /**
     * Same search as getCall(int), keyed by the conversation's handle; logs a warning when nothing
     * matches.
     */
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



    /**
     * The call's id should equal the conversation's handle, since every lookup assumes it; a
     * mismatch is only logged. Observers hear of the addition after both lists are updated.
     */
    public void addCall(CallData call, SipConversation conv)
    {
        mCalls.add(call);
        mConversations.add(conv);
        if (call.getCallId() != conv.handle())
           Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
        
        fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
    }

    /**
     * Observers are told before the call leaves the lists, so they can still look it up. An
     * unknown id changes nothing but still notifies.
     */
    public void removeCall(int callId)
    {
        fireOnCallListChanged(callId, ICallManagerObserver.ECallListChangeType.Remove);
        
        for (int iCounter=0; iCounter<mCalls.size(); iCounter++)
        {
            if (mCalls.get(iCounter).getCallId() == callId)
            {
                // remember the last answered call
                if(mCalls.get(iCounter).getCallAnswerTimestamp() > 0)
                { 
                   // Only answered calls replace mLastCallData, so a missed or rejected call keeps
                   // the previous statistics source.
                   mLastCallData = mCalls.get(iCounter);
                } 

                mCalls.remove(iCounter);
    
                break;
            }
        }
        
        for (int iCounter=0; iCounter<mConversations.size(); iCounter++)
        {
            if (mConversations.get(iCounter).handle() == callId)
            {
                mConversations.remove(iCounter);
                break;
            }
        }
    }
        
    
    /**
     * Each fire method wraps one observer method and goes through notifyObserver.
     */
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


    /**
     * The account must already have a call listener; events then reach the handler through the
     * filter.
     */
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
        // Example: {4, 9} gives "[4, 9]" and {4} gives "[4]"; a -1 second id prints as -1.
        String second = ids.length >= 2 ? ", " + ids[1] : "";
        return "[" + ids[0] + second + "]";
    }

    @Override
    public void onAudioDeviceLevelChangeEvent(SipAudio audio, Audio.AudioEvents.AudioDeviceLevelChangeEvent event)
    {
        
    }

    /**
     * Resolves the app account and delegates.
     */
    public void applyEncryptionMode(SipAccount sipAccount, Conversation.MediaInfo minfo)
    {
        applyEncryptionMode(registrationManager.getAccount(sipAccount), minfo);
    }

    /**
     * Sets mode 2 for Always, Optionally and BestEffort, and mode 1 with no secure requirement for
     * any other value.
     */
    public void applyEncryptionMode(com.lanvino.common.controller.accounts.Account account, Conversation.MediaInfo minfo)
    {
        Conversation.MediaEncryptionOptions options = new Conversation.MediaEncryptionOptions();
        EEncryptAudio encType = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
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

    /**
     * Reacts to the groups attached in start: turning call forwarding off also turns MaxLogging
     * off, logging changes update log levels, and any codec setting change reconfigures all
     * codecs.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
        boolean updateLogging = false;
        // Only when forwarding was switched off while MaxLogging is on.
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
        
        if (updateLogging)
        {
            SipStackManager.getInstance().updateLoggingLevels();
        }
        
        boolean codecsChanged = false;
        for (ESetting setting : changedSettings)
        {
            // One codec setting is enough to redo both audio and video codecs.
            if (setting.isInGroup(ESettingGroup.AudioCodecSettings) || setting.isInGroup(ESettingGroup.VideoCodecSettings))
            {
                codecsChanged = true;
                break;
            }
        }
        
        if (codecsChanged)
        {
            // Uses only the app feature and global video setting, not an account's video flag,
            // since no account is involved here.
            boolean videoEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);
            configureCodecs(Utils.isWifiConnected(), videoEnabled);
        }
    }

    /**
     * Listener for queued CancelFeatures: on success the call's video is marked INACTIVE and the
     * call removed after observers are told.
     */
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
            signalFeatureComplete();
            CallData call = e.getCall();
            // Video status is reset before removal, so media observers see it end.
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
            // Removed after the state notification so observers can still look the call up.
            removeCall(e.getCall().getCallId());
        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent e)
        {
            Log.i(LOG_TAG, "CancelFeature failure");
            // On failure the call stays in mCalls.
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

    
    /**
     * Listener for outgoing call features: stops ringback when the call is answered or ends,
     * starts it on a 180 while audio is not active, and removes a failed call.
     */
    public class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener
    {
        private final SyncObservableDelegate<ICallStateObserver> observers;

        public OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
        {
            this.observers = observers;
            // Built once per dial, so each new outgoing call starts with ringback NONE and
            // startRingback is not blocked by a tone left STARTED.
            ringback = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(final TelephonyFeatureEvent e)
        {
            Log.i(LOG_TAG, "Outgoing call success");
            
            signalFeatureComplete();
            
            if(e.getCall() != null)
            {
                // Message 105 stops ringback for this call on the handler thread.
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
            
            // A failed outgoing call is removed after observers are told.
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
            
            // A 200 stops ringback for the call.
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

    /**
     * Listener for IncomingTransferRequestFeature: call is the original call, and holdCall says
     * whether it was on hold, in which case the new call is held as well after a successful
     * transfer.
     */
    public class IncomingTransferRequestFeatureListenerImpl implements
            TelephonyFeatureListener {

        private final SyncObservableDelegate<ICallStateObserver> observers;
        private boolean holdCall;
        CallData call;

        public IncomingTransferRequestFeatureListenerImpl(
                SyncObservableDelegate<ICallStateObserver> observers,
                CallData call,
                boolean holdCall) {

            this.observers = observers;
            this.holdCall = holdCall;
            this.call = call;
        }
        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {

            Log.i(LOG_TAG, "IncomingTransferRequest success");
            signalFeatureComplete();

            if (event.getCall() != null) {

                // Ringback for the new call is stopped on success and on failure.
                Message msg = managerHandler.obtainMessage(105,  event.getCall().getCallId(), 0);
                managerHandler.sendMessage(msg);

                if (holdCall) {

                    Log.i(LOG_TAG, "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                    CallFeatureListener listener = new CallFeatureListener() {

                        @Override
                        public void featureCompleted(CallFeatureEvent featureEvent) {
                            Log.d(LOG_TAG, "Hold feature completed");
                            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                                @Override
                                public void execute(ICallStateObserver observer) {
                                    observer.OnCallStateChange(call.getCallId());
                                    observer.OnCallStateChange(event.getCall().getCallId());
                                }
                            });
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                        }
                    };

                    // The hold is queued after signalFeatureComplete above, so it can run next;
                    // observers are told only when the hold reports back.
                    hold(event.getCall().getCallId(), listener);
                }
                else {

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        @Override
                        public void execute(ICallStateObserver observer) {
                            observer.OnCallStateChange(event.getCall().getCallId());
                            observer.OnCallStateChange(call.getCallId());
                        }});
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {

            Log.i(LOG_TAG, "Transfer replaced call failure");
            signalFeatureComplete();

            Message msg = managerHandler.obtainMessage(105,  event.getCall().getCallId(), 0);
            managerHandler.sendMessage(msg);

            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(call.getCallId());
                    observer.OnCallStateChange(event.getCall().getCallId());
                }});
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent event) {

            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(event.getCall().getCallId());
            }});
        }

    }

    /**
     * Registered for every account next to the default handler; drives ringback from conversation
     * states and keeps the codec text current.
     */
    private class GlobalCallConversationHandler extends
            SipConversationHandler.SipConversationHandlerAdapter {
        @Override
        public void onConversationStateChangeRequestEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangeRequestEvent evt) {
        }
        @Override
        public void onConversationMediaChangedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {
            Log.d(LOG_TAG,
                    "GlobalCallConversationHandler::onConversationMediaChangedEvent");
            CallData data = getCall(conversation);
            if (data == null) {
                Log.e(LOG_TAG,
                        "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation");
                return;
            }
            // Codec text follows the local media list.
            updateCodecInfo(data, evt.getLocalMediaInfoList());
        }

        @Override
        public void onConversationStateChangedEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangedEvent evt) {
            Log.d(LOG_TAG,
                    "GlobalCallConversationHandler::onConversationStateChangedEvent");
			// Established conversations stop ringback for their handle.
			if (evt.getConversationState() == 1040) {
					Message msg = managerHandler.obtainMessage(105,  conversation.handle(), 0);
					managerHandler.sendMessage(msg);
			}
			else if (evt.getConversationState() == 1020) {
                // State 1020 starts ringback unless the call's audio is already ACTIVE.
                CallData data = getCall(conversation);
                if(data == null) { // to handle case ringing took place before onNewConversation event
                    // Temporary data, not added to mCalls, used only for its id and audio status.
                    data = new CallData(conversation.handle(), evt.getRemoteAddress(), evt.getRemoteDisplayName());
                    data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
                }
                if (data.getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                    Message msg = managerHandler.obtainMessage(104,  data.getCallId(), 0);
                    managerHandler.sendMessage(msg);
				}
			}
        }
        
        @Override
        public void onConversationEndedEvent(SipConversation conversation,
        		Conversation.ConversationEvents.ConversationEndedEvent evt) {
        	Log.d(LOG_TAG,
        	"GlobalCallConversationHandler::onConversationEndedEvent");
        	// Statistics of the ended conversation are not carried into the next one; message 105
        	// stops any ringback for it.
        	currentConversationStats = null;
        	Message msg = managerHandler.obtainMessage(105,
        	 conversation.handle(), 0);
        	 managerHandler.sendMessage(msg);
        }

        @Override
        public void onTransferRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.TransferRequestEvent evt) {
        }

        @Override
        public void onRedirectRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.RedirectRequestEvent evt) {
        }

        @Override
        public void onConversationMediaChangeRequestEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt) {
        }
    }

    /**
     * Per-account handler that builds CallData for new conversations and keeps it current from
     * media, state, transfer and statistics events.
     */
    private class DefaultCallConversationHandler extends
                SipConversationHandler.SipConversationHandlerAdapter {
    	
    	private com.lanvino.common.controller.accounts.Account account;
    	
    	DefaultCallConversationHandler(com.lanvino.common.controller.accounts.Account account){
			this.account = account;
		}
    	
        @Override
		public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt) {
					Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + evt.getConversationType());
					//
					// Code for SCA
					//
					CallData data = getCall(conversation);
					// With shared call appearance on, a new conversation without call data whose
					// alert header contains "appearance" becomes an ActiveRichConversation instead
					// of a call, and processing stops.
					if (data == null && settings.getBool(ESetting.FeatureSharedCallAppearance)) {
						String alertInfoHeader = evt.getAlertInfoHeader();
						if(!TextUtils.isEmpty(alertInfoHeader) && alertInfoHeader.contains("appearance")){
							ActiveRichConversation arc = new ActiveRichConversation(conversation, evt, evt.getLocalAddress());
							mARCMap.put(conversation.handle(), arc);
							fireOnActiveRichConverastionChanged(arc);
							return;
						}
					}
					
					// Conversations matching a stored SCA handle become Sca calls with direction 0
					// and state EARLY; each matching branch adds its own entry.
					if(mScaCallHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						// Monitor box id is the stored monitored line for the call handle, but the
						// remote address for the join handle.
						data.setCallMonitorBoxId(mScaCallMonitorLine);
						addCall(data, conversation);
					}
					
					if (mScaJoinHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						data.setCallMonitorBoxId(evt.getRemoteAddress());
						addCall(data, conversation);
					}
					if (mScaBridgeInHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						addCall(data, conversation);
					}
					
					// A BLF entry is created only if no branch above produced call data.
					if (data == null && (mBlfCallHandle == conversation.handle())) {
						Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent call data is NULL, creating new one");
						Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversation.handle(): " + conversation.handle() + ", evt.getRemoteAddress(): " + evt.getRemoteAddress());
						
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Blf);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						data.setCallMonitorBoxId(evt.getRemoteAddress());
						data.setDialogId(mBlfDialogId);
						addCall(data, conversation);
					}
					
					// Types 1200 and 1230 continue to onIncomingCall, which returns at once if a
					// branch above already added the call.
					if (evt.getConversationType() == 1200 || 
							evt.getConversationType() == 1230) {
						onIncomingCall(account, conversation, evt);
					}
        }
    
		/**
		 * Accepts the remote media change at once, with video as isVideoEnabled decides, then
		 * updates media status and remote hold from the first audio and first video entry of the
		 * remote list.
		 */
		@Override
		public void onConversationMediaChangeRequestEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt) {
			
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
			
			final CallData callData = getCall(conversation);
			
			if (callData == null) {
				
				Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			final List<Conversation.MediaInfo> remoteMediaInfoList = evt.getRemoteMediaInfoList();
			Iterator<Conversation.MediaInfo> it = remoteMediaInfoList.iterator();
			Conversation.MediaInfo remoteMediaInfo;
			
			// isVideoEnabled also reapplies the account's encryption options before accept.
			conversation.setMediaEnabled(2, isVideoEnabled(conversation));
			conversation.accept();
			
			boolean videoFound = false;
			boolean audioFound = false;
	
            // media type 2 is video, 1 is audio
            while (it.hasNext()) {
              remoteMediaInfo = it.next();
              
              if (videoFound == false && remoteMediaInfo.getMediaType() == 2) {
              	videoFound = true;
    			// The entry's direction is passed as the status to updateMediaStatus, so direction
    			// 1 makes the media ACTIVE.
    			updateMediaStatus(callData, remoteMediaInfo.getMediaType(), remoteMediaInfo.getMediaDirection());
              	
              } else if (audioFound == false && remoteMediaInfo.getMediaType() == 1) {
            	audioFound = true;
            	
	            ICallStateObserver.ECallStates prevCallState = callData.getCallState();
    			updateMediaStatus(callData, remoteMediaInfo.getMediaType(), remoteMediaInfo.getMediaDirection());
    			
            	// Remote directions 2 and 4 mark the call held remotely, 1 and 3 clear that, and
            	// other values leave it.
            	if (remoteMediaInfo.getMediaDirection() == 2 ||
            	  remoteMediaInfo.getMediaDirection() == 4) {
            		callData.setRemoteHold(true);		
            	} else if (remoteMediaInfo.getMediaDirection() == 3 ||
                    remoteMediaInfo.getMediaDirection() == 1) {
                    callData.setRemoteHold(false);
                }
               	// Previous state is the one before updateMediaStatus, which may have set
               	// CONFIRMED.
               	callData.setPrevCallState(prevCallState);
              }
            }
            
			// Media missing from the list is treated as ended.
			if (videoFound == false && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
	  
			if (audioFound == false && callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				public void execute(ICallStateObserver observer) {
					observer.OnCallStateChange(callData.getCallId());
				}
			});	
		}
		
		/**
		 * Updates the call from its local media: codec text, media status, local hold state and
		 * encryption flags; then reports audio and video status and the call state.
		 */
		@Override
		public void onConversationMediaChangedEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {
			
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangedEvent");
			final CallData callData = getCall(conversation);
			
			
			if (callData == null) {
				
				Log.e(LOG_TAG, "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			updateCodecInfo(callData, evt.getLocalMediaInfoList());
			
			final List<Conversation.MediaInfo> localMediaInfoList = evt.getLocalMediaInfoList();
			Iterator<Conversation.MediaInfo> it = localMediaInfoList.iterator();
			Conversation.MediaInfo localMediaInfo;
	
			boolean videoFound = false;
			boolean audioFound = false;
			boolean audioEncrypted = false;             
			boolean videoEncrypted = false;           
			
            // media type 2 is video, 1 is audio; encryption mode 1 means unencrypted
            while (it.hasNext()) {
            	localMediaInfo = it.next();
            	
            	if (videoFound == false && localMediaInfo.getMediaType() == 2) {
               		videoFound = true;
    				updateMediaStatus(callData, localMediaInfo.getMediaType(), localMediaInfo.getMediaDirection());
    				// A non-1 encryption mode on the local entry marks the media as encrypted,
    				// unless the remote list below says otherwise.
    				if (localMediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
    					videoEncrypted = true;
    					videoFound = true;
    				}
               	
            	} else if (audioFound == false && localMediaInfo.getMediaType() == 1) {
            		
            		audioFound = true;
                  
            		ICallStateObserver.EMediaStatus audioStatus = callData.getAudioMediaStatus();
                    ICallStateObserver.ECallStates prevCallState = callData.getCallState();
            		updateMediaStatus(callData, localMediaInfo.getMediaType(), localMediaInfo.getMediaDirection());
            		
                    // An SDK local-hold flag turns active audio into ON_HOLD; the direction check
                    // below can still override it.
                    if ((ICallStateObserver.EMediaStatus.ACTIVE == audioStatus || ICallStateObserver.EMediaStatus.ACTIVE_HOLD == audioStatus) && evt.getLocalHold()){
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);
                    }

                    // Derive the local hold state from the audio media direction.
                    if (localMediaInfo.getMediaDirection() == 4 ||
                        localMediaInfo.getMediaDirection() == 2) {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);
                    }
                    else if (localMediaInfo.getMediaDirection() == 1 ||
                             localMediaInfo.getMediaDirection() == 3) {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                        callData.setOnHold(false);
                    }

                   	// Previous state is the one taken before this event changed anything.
                   	callData.setPrevCallState(prevCallState);
					
               	
                	if (localMediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
	    				audioEncrypted = true;
    					Log.i(LOG_TAG, "onConversationMediaChangedEvent local ENCRYPTED ");
	        		}
	        		
           
               }
            }
            
            final List<Conversation.MediaInfo> remoteMediaInfoList = evt.getRemoteMediaInfoList();
			Iterator<Conversation.MediaInfo> it2 = remoteMediaInfoList.iterator();
			Conversation.MediaInfo enc;
			
            while (it2.hasNext()) {
              enc = it2.next();
              // Remote receiving video with mode 1 clears videoEncrypted; remote audio with mode 1
              // clears audioEncrypted whatever its direction. Example: local audio mode 2 and
              // remote audio mode 1 leave audio marked unencrypted.
              if (enc.getMediaType() == 2) {
    				if (enc.getMediaDirection() == 1)
    				{
        				if (enc.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){ //comfirmed
    						Log.i(LOG_TAG, "remote video ENCRYPTED - comfirmed ");
        				}
    					else					
    					{
    						videoEncrypted = false;
    						Log.i(LOG_TAG, "remote video NONE ENCRYPTED ");
    					}
    				}
              }
              else  if (enc.getMediaType() == 1){
            	  if (enc.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){ //comfirmed
      					Log.i(LOG_TAG, "remote audio ENCRYPTED - comfirmed" );
          				}
  					else					
  					{
  						audioEncrypted = false;
  						Log.i(LOG_TAG, "remote audio NONE ENCRYPTED" );
  					}
              }
            }
		

			if (videoFound == false && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
	  
			if (audioFound == false && callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
			
			//Encryption info
			if (audioFound == true)
				callData.setIsAudioEncrypted(audioEncrypted);
			

			//Encryption info
			if (videoFound == true)
				callData.setIsVideoEncrypted(videoEncrypted);

			// Remote hold comes from the event, replacing anything set from media directions
			// above.
			callData.setRemoteHold(evt.getRemoteHold());
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				public void execute(ICallStateObserver observer) {
					observer.OnCallStateChange(callData.getCallId());
				}
			});				
		}
			
			/**
			 * Copies the SDK conversation state into the call, records 200 or 180 for two states,
			 * keeps a rich conversation for the SCA call handle, and notifies observers.
			 */
			@Override
			public void onConversationStateChangedEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent evt) {
				
				Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangedEvent");
				
				final Conversation.ConversationEvents.ConversationStateChangedEvent conversationStateChangedEvent = evt;
				// The lookup and state update run once, before observers are notified.
						final CallData callData = getCall(conversation);
						
						if (callData == null) {
							
							Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
							return;
						}
						
						// Sca calls keep the latest alert-info header; the SCA call handle's rich
						// conversation is rebuilt and replaces the stored one on every state
						// change.
						if(callData.getCallType() == CallData.ECallType.Sca){
							callData.setAlertInfoHeader(conversationStateChangedEvent.getAlertInfoHeader());
							
							if(conversation.handle() == mScaCallHandle){
								ActiveRichConversation arc = new ActiveRichConversation(conversation);
								arc.setConversationStateChangedEvent(conversationStateChangedEvent);
								arc.setMonitoredLineHandle(mScaCallMonitorLine);
								mARCMap.put(conversation.handle(), arc);
								fireOnActiveRichConverastionChanged(arc);
							}
						}
						// A statistics refresh is requested as soon as the conversation is
						// established.
						if (conversationStateChangedEvent.getConversationState() == 1040) {
							// set positive response code to report success
							callData.setStatusCode(200);
							//REFRESH call statistics after established 
							conversation.refreshConversationStatistics(true, true, true);
						}
						else if (conversationStateChangedEvent.getConversationState() == 1020) {
							// State 1020 records status 180.
							callData.setStatusCode(180);
						}
						ICallStateObserver.ECallStates callState = TypeMapping.mapCallState(conversationStateChangedEvent.getConversationState());
						
						// Previous state changes only when the state differs, so repeated events
						// keep the real previous state.
						if (callData.getCallState() != callState) {
							
							callData.setPrevCallState(callData.getCallState());
						}
						
						callData.setCallState(callState);
						
				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					public void execute(ICallStateObserver observer) {
						observer.OnCallStateChange(callData.getCallId());
					}
				});
				
			}
			

    	/**
    	 * Accepts the SDK's state change request, enabling video only when video is on in the app
    	 * and the account and the call is not in a conference.
    	 */
    	@Override
    	public void onConversationStateChangeRequestEvent(SipConversation conference, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {
    		Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangeRequestEvent");
			SdkLog.logArgs(event);

			// The conversation must have call data; its conference flag is read directly.
			CallData callData = getCall(conference);
			boolean settingEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);

			if(settingEnabled && !callData.getInConference()) {
				// media type 2 is the video channel
				conference.setMediaEnabled(2, registrationManager.getAccount(conference.getApi().getAccount()).getBool(EAccSetting.VideoEnabled));
			}
			else {
				conference.setMediaEnabled(2, false);
			}

    		conference.accept();

    	}

        /**
         * Records why the call ended, marks it DISCONNECTED, notifies observers, then removes it
         * from both lists.
         */
        @Override
        public void onConversationEndedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent");
			// Video status is reset and reported first for calls found in mCalls.
			CallData call = getCall(conversation);
			if (call != null) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
			}

			currentConversationStats = null;
                    final CallData callData = getCall(conversation);
                    if (callData != null) {
						// A SIP response code from the SDK wins; otherwise the end reason picks a
						// status.
						if (msg.getSipResponseCode() != 0) {
							callData.setStatusCode(msg.getSipResponseCode());
						}
						else if (msg.getEndReason() == 1120) {
							if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
							    callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
								callData.setStatusCode(487); // SIP 487 Request Terminated
							}
							else {
								callData.setStatusCode(200); // locally-cancelled call -> fake 200OK
							}
						}
                        else if (msg.getEndReason() == 1110) {
                        	// End reason 1110 tells a call still incoming or early apart from one
                        	// already past that point.
                        	if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
							    callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
                        		callData.setStatusCode(msg.getSipResponseCode() == 488 ? 488 : 486); // if no code specified yet - user-declined -> fake "SIP 486 Busy Here"
                        	}
                        	else {
                        		callData.setStatusCode(200); // locally-declined call (Hangup during RINGING) -> fake 200OK
                        	}
                        }
                        else if (msg.getEndReason() == 1150) {
                        	callData.setStatusCode(302); // fake client-side redirection
                        }
                        else if (msg.getEndReason() == 1160) {
                        	// End reason 1160 marks the call so its log entry is suppressed.
                        	callData.setSuppressLog(true);
                        }


                        if (msg.getEndReason() == 1160) {
							callData.setSuppressLog(true);
                        }

						// A replaced call drops only its own conference flag.
						if (callData.isCallBeingReplaced()){
							callData.setInConference(false);
							callData.setCallBeingReplaced(false);
						}

						// A call ending while in conference clears the flag on every call in
						// mCalls, itself included.
						if (callData.getInConference()){
							Iterator<CallData> it = mCalls.iterator();
							while ( it.hasNext() ) {
								CallData cd = it.next();
								cd.setInConference(false);

							}
						}
						
						// Previous state and DISCONNECTED are set before observers run, so they
						// see the final state.
						callData.setStatusText(msg.getSignallingEndReason());
						callData.setPrevCallState(callData.getCallState());
						callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
						// A quality report from the SDK is kept in analytics for
						// getVQmonFinalReport and getVoiceQualityMonitorReport.
						if (msg.getCallQualityReport() != null) {
							Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
							callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
						}
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							public void execute(ICallStateObserver anObserver) {
								anObserver.OnCallStateChange(callData.getCallId());
							}
						});
                    }
                    
                    // Removed even when no call data was found; removeCall then only notifies.
                    removeCall(conversation.handle());

        }

		/**
		 * Handles a transfer request from the remote side: rejects it while a TransferFeature
		 * runs, otherwise adds a call for the target conversation and queues an
		 * IncomingTransferRequestFeature that replaces the old call.
		 */
		@Override
		public void onTransferRequestEvent(SipConversation conversation, final Conversation.ConversationEvents.TransferRequestEvent event) {

			com.lanvino.common.controller.accounts.Account mAccount = registrationManager.getAccount(conversation.getApi().getAccount());
			CallData oldCallData = getCall(conversation);

			if (oldCallData == null){
				Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : " + conversation.handle());
			} else {
				SipConversation newConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());

				// Only a running TransferFeature blocks; any other running feature does not.
				if(featureInProgress !=null && featureInProgress instanceof TransferFeature){
					Log.d(LOG_TAG, "There is a transfer currently in progress, rejecting Transfer request");
					newConversation.rejectIncomingTransferRequest();
				}
				else {
					String nickname = mAccount.getStr(EAccSetting.Nickname);
					final EEncryptAudio encryptValue = (EEncryptAudio) mAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

					CallData newCall = new CallData(event.getTransferTargetConversation(), event.getTransferTargetAddress(),
							event.getTransferTargetDisplayName());
					newCall.setAccountNickname(nickname);

					if(event.getTransferTargetDisplayName() != null) {
						newCall.setContactDisplayName(event.getTransferTargetDisplayName());
					}

					// Counted before the new call is added: a transfer with only the old call
					// present is treated as blind.
					boolean blindTransfer = getCalls().size() == 1;
					// Added before the feature is queued, so the target exists even if the feature
					// cannot run or is refused.
					addCall(newCall, newConversation);

					Log.i(LOG_TAG, "onTransferRequestEvent: Call " + oldCallData.getCallId() + " being replaced by call " + newCall.getCallId());

					final IncomingTransferRequestFeature incomingTransferRequestFeature = new IncomingTransferRequestFeature(CallManager.this, oldCallData.getCallId(), newConversation, encryptValue, newCall);
					incomingTransferRequestFeature.setBlindTransfer(blindTransfer);

					if (!incomingTransferRequestFeature.canExecute()) {

						Log.e(LOG_TAG, "Cannot transfer, feature in progress = " + getFeatureInProgress());
					} else {

						// Passes whether the old call was on hold, so the new call is held too
						// after success.
						incomingTransferRequestFeature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, oldCallData, oldCallData.getOnHold()));

						try {
							addToQueue(incomingTransferRequestFeature);

						} catch (Exception x) {
							Log.e(LOG_TAG, "Unable to transfer, " + x.toString());
						}

					}
				}

			}
		}

		/**
		 * Reports transfer progress to observers except for Sca calls. Progress type 1320 hangs up
		 * this call; types 1330 and 1340 show a failure message with the SIP code through message
		 * 101.
		 */
		@Override
		public void onTransferProgressEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt) {

			// The conversation must have call data; its type is read directly.
			CallData cd = getCall(conversation.handle());

			// do not show any notification for SCA
			if(cd.getCallType() != CallData.ECallType.Sca) {

				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					@Override
					public void execute(ICallStateObserver aObserver) {
						aObserver.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
					}
				});

				if (evt.getProgressEventType() == 1320){
					hangupCall(conversation.handle());
				} else if (evt.getProgressEventType() == 1340 ||
						evt.getProgressEventType() == 1330) {
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append(Utils.getResourceString("tPhoneTabTransferComplete"));
					messageBuilder.append("\n");
					messageBuilder.append(Utils.getResourceString("tPhoneTabCallFailed"));
					messageBuilder.append(" ");
					messageBuilder.append(evt.getSipResponseCode());

					Bundle bundle = new Bundle();
					bundle.putString("message", messageBuilder.toString());
					Message msg = managerHandler.obtainMessage(101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
				}

			}
		}


		/**
		 * Merges the update with the previous statistics so video data is not lost, then stores it
		 * and notifies ICallManagerObserver listeners.
		 */
		@Override
        public void onConversationStatisticsUpdatedEvent(
				SipConversation conversation,
				Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {

			// video info may be missing in an update,
			// so reuse whatever we already have
			if(null != currentConversationStats && 0 < currentConversationStats.getVideoChannelsCount()) {
				if(0 == event.getConversationStatistics().getVideoChannelsCount()) {
					// append whatever we have already, if any
					for(Conversation.ConversationStatistics.VideoStatistics videoStat : currentConversationStats.getVideoChannelsList()) {
						// Earlier video channels are added to the event's statistics before they
						// are stored.
						event.getConversationStatistics().addVideoChannels(videoStat);
					}
				}

				// some info is missing, fill in
				else {
					// only the first channel's decoder size is filled in
					Conversation.ConversationStatistics.VideoStatistics videoStat = event.getConversationStatistics().getVideoChannels(0);
					// A missing decoder width or height is replaced by both earlier values.
					if(0 == videoStat.getDecoder().getWidth() || 0 == videoStat.getDecoder().getHeight()) {
						videoStat.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						videoStat.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}

			// Both fields hold the same object; the ended handlers null only
			// currentConversationStats, so getCallStatistics can still report the last call.
			conversationStatistics = currentConversationStats = event.getConversationStatistics();
            jitterBufferStatistics = event.getJitterBufferStatistics();
            fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
        }
		}

	/**
	 * Runs feature execution and termination, ringback and display messages on the Looper of the
	 * thread that constructed CallManager, holding the manager weakly so a pending message does
	 * not keep it reachable.
	 */
	static class ManagerHandler extends Handler {
		private final WeakReference<CallManager> manager;

		public ManagerHandler(CallManager manager) {
			this.manager = new WeakReference<CallManager>(manager);
		}

		@Override
		public void handleMessage(Message msg) {
			final CallManager manager = this.manager.get();
			switch (msg.what) {

				case 101: {

					// 101 carries text under "message"; a message with no data passes null.
					Bundle b = msg.getData();
					String message = null;
					if (b != null) {
						message = b.getString("message");
					}

					manager.fireDisplayMessage(message);

					break;
				}
				case 102:
					try {
						// 102 runs featureInProgress, the feature the consumer just took; if it
						// cannot run now, it is marked complete at once so the next one can start.
						if (manager.featureInProgress.canExecute()){
							Log.d(LOG_TAG, "Executing feature " + manager.featureInProgress + " from the queue");
							manager.featureInProgress.execute();
							// Start feature execution monitoring
							manager.featureMonitorTimer = new Timer();
							manager.featureMonitorTimerTask = manager.createFeatureMonitorTask();
							manager.featureMonitorTimer.schedule(manager.featureMonitorTimerTask, FEATURE_MONITOR_INTERVAL);

						} else {
							Log.d(LOG_TAG, "Cannot execute feature " + manager.featureInProgress + " from the queue");
							manager.signalFeatureComplete();
						}
					} catch (IllegalStateException x) {
						Log.d(LOG_TAG, "Timer cancelled");
						manager.signalFeatureComplete();
					} catch (Exception ex){
						Log.e(LOG_TAG, "handleMessage Feature execute exception - " + ex.toString());
						manager.signalFeatureComplete();

					}
					break;

				case 103:
					try {
						// 103 comes from the monitor task; the feature may have finished and
						// cleared the field before the message is handled.
						if (manager.featureInProgress !=null) {
							manager.featureInProgress.terminate();
						}

					} catch (Exception x){
						Log.e(LOG_TAG, "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - " + x.toString());
						x.printStackTrace();
					}
					break;

				case 104:
					// 104 and 105 carry the call id in arg1.
					manager.startRingback(msg.arg1);
					break;

				case 105:
					manager.stopRingback(msg.arg1);
					break;

				default:
					Log.e(LOG_TAG, "Unknown message type");
					break;
			}

		}
	}

	// Thread waiting for features in the queue and executing them one at a time,
	// waiting until the currently executed feature is complete
	class FeatureConsumer extends Thread {

		/**
		 * Set by end from another thread and checked on each loop turn.
		 */
		boolean stop = false;

		public FeatureConsumer (){
			super("FeatureConsumer");
		}

		/**
		 *  Stop the feature consumer thread
		 */
		public void end(){

			Log.i(LOG_TAG, "end");

			// Set first, so run exits at its next check whatever wakes it.
			stop = true;
			try {
				lock.lock();
				// Wakes run only when no feature is running; otherwise the interrupt below wakes
				// it.
				if (featureInProgress == null){
					featureRunning.signal();
				}
			} finally {
				lock.unlock();
			}

			//
			// If feature queue is empty, add a dummy feature,
			// so the thread will not pause when taking a queue entry
			//
			if (featureQueue.isEmpty()){
				// The DummyFeature's success listener signals completion; it is offered through
				// addToQueue like any feature.
				TelephonyFeature feature = new DummyFeature(CallManager.this);
				feature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
						signalFeatureComplete();

					}

					@Override
					public void executionProgress(TelephonyFeatureEvent event) {


					}

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {


					}
				});

				addToQueue(feature);
			}
			// The interrupt breaks a take or await that is still blocking.
			interrupt();
		}

		@Override
		public void run() {
			Log.i(LOG_TAG, "FeatureConsumer thread started");
			while(!stop){
				//
				// Wait for the signal that feature execution is complete
				//
				boolean hasLock = false;
				try {
					lock.lock();
					hasLock = true;
					// featureInProgress is only non-null between take and signalFeatureComplete,
					// so this waits for the previous feature to finish.
					if (featureInProgress != null){
						featureRunning.await();
					}
					lock.unlock();
					hasLock = false;
					// Checked after the wait so end can stop the thread without taking another
					// feature.
					if (stop) {
						break;
					}
					//
					// Get the next feature from the queue
					//
					featureInProgress = featureQueue.take();

					//
					// execute feature in the message loop
					//
					Message msg = managerHandler.obtainMessage(102, 0, 0);
					// Execution happens on the handler's thread; this thread loops back and waits
					// on featureRunning.
					managerHandler.sendMessage(msg);


				} catch (InterruptedException e) {
					// An interrupt from end lands here; the loop then checks stop.
					Log.e(LOG_TAG, e.toString());
				} finally {
					// Releases the lock when the interrupt came during await, which returns
					// holding the lock.
					if (hasLock) {
						lock.unlock();
					}
				}
			}

			Log.i(LOG_TAG, "FeatureConsumer thread stopped");

		}
	};
}
