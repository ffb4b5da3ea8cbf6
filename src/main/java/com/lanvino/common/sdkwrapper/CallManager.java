package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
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
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {

    private static final String LOG_TAG = CallManager.class.getSimpleName();

    private static IController mController = null;


    CallRecordings mCallRecordings = new CallRecordings();

	private static boolean gFeatureMusicOnHold = true;
	private static boolean gFeatureNativeCallInterruption = true;
	private static boolean gFeatureSendMusicOnHold = true;


	private static enum RingbackStatus {NONE, STARTED, STOPPED};

	/**
	 * Bounded to five entries, so addToQueue fails rather than letting requests pile up.
	 */
	BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
    private TelephonyFeature featureInProgress;

    FeatureConsumer featureConsumer;
    Timer featureMonitorTimer;
    FeatureMonitorTimerTask featureMonitorTimerTask;

	/**
	 * lock guards the hand-off of featureInProgress. featureRunning is signalled whenever the
	 * running feature completes or is abandoned.
	 */
	final Lock lock = new ReentrantLock();
	final Condition featureRunning = lock.newCondition();

	private CallData mLastCallData;

	private HashMap<SipAccount, SipCallListener> callListeners = new HashMap<SipAccount, SipCallListener>();
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();


    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    private Conversation.ConversationStatistics currentConversationStats;
    private String mLastAudioStatus="";

    private ISettingsCtrlActions settings;
    private SipAudio sipAudio;
    private SipVideo sipVideo;

    private RingbackStatus ringback = RingbackStatus.NONE;
    /**
     * -1 means no call has started ringback yet. stopRingback uses it to tell a status mismatch
     * from a call id mismatch.
     */
    private int ringbackCallId;

    private boolean stopped;

    private boolean mInConference = false;
    private boolean mConferenceSettingUp = false;
    private SipConference mConference;

    private int maxCalls = 2;

    private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

    private final RegistrationManager registrationManager;

    private int mScaCallHandle;
    private String mScaCallMonitorLine;
    private int mScaJoinHandle;
    private int mScaBridgeInHandle;

    private int mBlfCallHandle;
    private String mBlfDialogId;

    private final String APPEARANCE_KEYWORD = "appearance";

    private SipAccount loopback_account = null;
    private SipConversation loopbackConversation = null;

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
            // Only conversations of type 1200 are answered; all others are ignored. Media is set
            // up before accept() so the answer already carries the single configured stream.
            if (event.getConversationType() == 1200) {
                conversation.setMediaEnabled(1, true);
                conversation.setMediaEnabled(2, false);
                Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
                mediaInfo.setMediaDirection(1);
                mediaInfo.setMediaType(1);
                conversation.configureMedia(mediaInfo);
                conversation.accept();
            }
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
            Log.i(LOG_TAG, "Loopback: onConversationEndedEvent handle = " + conversation.handle());
        }
    };

    private int mCurGainLevel = -1;

    private ArrayList<CallData> mCalls = new ArrayList<CallData>();
    private ArrayList<SipConversation> mConversations = new ArrayList<SipConversation>();

    private SyncObservableDelegate<ICallManagerObserver> callManagerObservers = new SyncObservableDelegate<ICallManagerObserver>();

    private final ManagerHandler managerHandler;


    /**
     * Only prepares music-on-hold and ring files and the handler. stopped stays true until
     * start(), which fetches settings and the SDK audio and video objects.
     */
    CallManager(RegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
        setMusicOnHoldResource();
        CopyMoHFile("ring.wav", "ring.wav");
        ringbackCallId = -1;
        stopped = true;
        managerHandler = new ManagerHandler(this);
    }

    /**
     * Relies on sipAudio set in start(). It leaves the feature consumer running; stop() ends it
     * after calling this.
     */
    public void destroy() {
        SdkLog.logArgs();

        sipAudio.removeHandler(this);
        callListeners.clear();

        _stopCallRecordingAll();
    }

    /**
     * Settings are fetched first because the observer registration at the end uses them. sipAudio
     * must exist before addHandler. stopped becomes false only after everything is wired.
     */
    public void start() {
        settings = SipStackManager.getInstance().getSettingsCtrl();

        registrationManager.attachObserver(this);

        sipAudio = SipAudioAndroid.get(PhoneHolder.get());
        sipVideo = SipVideoAndroid.get(PhoneHolder.get());

        sipAudio.addHandler(this);

        featureConsumer = new FeatureConsumer();
        featureConsumer.start();

        settings.attachObserver(this, new ESettingGroup[]{ESettingGroup.AudioCodecSettings, ESettingGroup.VideoCodecSettings, ESettingGroup.CallForwarding, ESettingGroup.LoggingSettings});

        stopped = false;
    }

    /**
     * Valid only after start(), because settings and featureConsumer are assigned there.
     */
    public void stop() {
    	// remove settings observer
    	registrationManager.detachObserver(this);
    	settings.detachObserver(this);
        // The 250 ms pause gives the end() requests time to go out before destroy() removes the
        // audio handler and the listeners. An interrupt only shortens the wait.
        hangupAllCalls();
        try {
            Thread.sleep(250);
        } catch(InterruptedException e) {
            Log.w(LOG_TAG, "wait hangupAllCalls(): " + e.getMessage());
        }
        destroy();

        // The consumer is ended and joined before the queue is cleared and stopped is set. This
        // way no feature is still executing once stop() returns.
        featureConsumer.end();
        try {
            featureConsumer.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG,e.toString());
        }
        featureConsumer = null;
        featureQueue.clear();
        stopped = true;
        Log.i(LOG_TAG, "Stopped");
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setMaxCalls(int maxCalls){
        this.maxCalls = maxCalls;
    }

    /**
     * Every success and failure listener of a queued feature calls this. It cancels the watchdog
     * task and timer so they cannot fire against the next feature. It then clears
     * featureInProgress and wakes one thread waiting on featureRunning.
     */
    private void signalFeatureComplete() {
        Log.d(LOG_TAG, "Feature " + featureInProgress + " completed");
        lock.lock();
        try {

            if(featureMonitorTimerTask != null){
                featureMonitorTimerTask.cancel();
                featureMonitorTimerTask = null;
            }
            if(featureMonitorTimer != null) {
                featureMonitorTimer.cancel();
                featureMonitorTimer = null;
            }
            featureInProgress = null;
            featureRunning.signal();
        } finally {
            lock.unlock();
        }
    }

    FeatureMonitorTimerTask createFeatureMonitorTask(){
        return  new FeatureMonitorTimerTask();
    }

    /**
     * Runs on the Timer thread. It does not touch the feature directly. When the running feature
     * has had no response, it posts message 103 to managerHandler. A feature that has received any
     * response is left to finish on its own.
     */
    class FeatureMonitorTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.d(LOG_TAG, " FeatureMonitorTask triggered");
            if(featureInProgress != null){
                if(featureInProgress.responseReceived()){
                    Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
                }
                else {
                    Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " +featureInProgress);
                    Message msg = managerHandler.obtainMessage(103,0,0);
                    managerHandler.sendMessage(msg);
                }
            }
            Log.d(LOG_TAG," FeatureMonitorTask exiting");
        }
    }

    // Rejects the feature if the same kind is running or already queued, otherwise queues it.
    private boolean addToQueue(TelephonyFeature feature) {
        // Conference, split and server conference features clash with any running feature of the
        // same class, whatever the call id. Other features clash only when they target the same
        // call id. A DummyFeature always passes this check.
        if(featureInProgress != null && (featureInProgress instanceof ConferenceFeature || featureInProgress instanceof SplitFeature || featureInProgress instanceof ServerConferenceFeature || featureInProgress.getCallId()==feature.getCallId()) && !(feature instanceof DummyFeature)){
            if(featureInProgress.getClass().getName().equals(feature.getClass().getName())){
                Log.e(LOG_TAG,"Feature type " + feature + " is currently being executed");
                return false;
            }
        }
        TelephonyFeature temp;
        while (true) {
            temp = featureQueue.poll();
            if (temp == null)
                break;
            if(temp.getClass().getName().equals(feature.getClass().getName()) && (temp instanceof ConferenceFeature || temp instanceof SplitFeature || featureInProgress instanceof ServerConferenceFeature || temp.getCallId()==feature.getCallId())){
                Log.e(LOG_TAG,"Feature type " + feature + " is already in the queue");
                return false;
            }
        }
        // offer() never blocks. It returns false once five features are already waiting, so the
        // caller sees a rejection instead of stalling.
        return featureQueue.offer(feature);
    }



    void fireDisplayMessage(final String message) {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver aObserver) {
                aObserver.displayMessage(message);
            }
        });
    }


    /**
     * A call listener is attached once per SipAccount on registration. An sdk status of 7 in
     * either the current or the previous report holds it back. On unregister or failure, the
     * listener is kept while any call still carries this account's nickname, so those calls keep
     * getting events.
     */
    @Override
    public void onAccountStatusChanged(com.lanvino.common.controller.accounts.Account account, EAccountStatus status, int sdkStatus, int networkStatus, String msg) {
        SipAccount sipAccount = registrationManager.getSipAccount(account);

        if (status == EAccountStatus.Registered || status == EAccountStatus.RegisteredOutboundOnly) {
            int lastSdkAccountStatus = account.getLastSdkAccountStatus();

            if (sdkStatus != 7 && lastSdkAccountStatus != 7) {
                // A null SipAccount or an account that already has a listener is left alone.
                if (sipAccount != null && callListeners.get(sipAccount) == null) {
                    SipCallListener callListener = new SipCallListener();
                    SipConversationApi.get(sipAccount).addHandler(callListener);
                    callListener.addDefaultConversationListener(new DefaultCallConversationHandler(account));
                    callListener.addGlobalConversationListener(new GlobalCallConversationHandler());

                    callListeners.put(sipAccount, callListener);
                }
            }
        } else if (status == EAccountStatus.Unregistered || status == EAccountStatus.RegistrationFailed) {
           List<CallData> calls = getCalls();

            boolean noCallsFound = true;

            if(!calls.isEmpty()){
                for(CallData call : calls){
                    if (call.getAccountNickname().equals(account.getStr(EAccSetting.Nickname))) {
                        noCallsFound = false;
                        break;
                    }
                }
            }

            if (noCallsFound) {
                clearCallListener(sipAccount);
            }
        }
    }

    /**
     * Replaces any existing listener. clearCallListener runs first so the SDK never holds two
     * handlers for one account. That call also terminates a running feature tied to the account.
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
     * A running feature is terminated when its call is already gone, when the SDK account no
     * longer maps to an account, or when the call belongs to this account's nickname. An outgoing
     * call is cancelled first unless a cancel is already under way. Exceptions from cancel or
     * terminate are only printed, so the handler is still removed afterwards.
     */
    private void clearCallListener(SipAccount sipAcct) {
        Log.i(LOG_TAG , "Clear Call Listener");
        SipCallListener callListener = callListeners.get(sipAcct);
        if (callListener != null) {

            if(featureInProgress != null) {
                Log.d(LOG_TAG, "Currently executing feature " + featureInProgress.toString());
                CallData data = getCall(featureInProgress.getCallId());
                com.lanvino.common.controller.accounts.Account acct = registrationManager.getAccount(sipAcct);
                if((data == null) || (acct == null) || (acct != null && data != null && data.getAccountNickname().equals(acct.getStr(EAccSetting.Nickname)))) {
                    try {
                        Log.d(LOG_TAG, "Terminating feature " + featureInProgress.toString());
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

            SipConversationApi conversationApi = SipConversationApi.get(sipAcct);
            conversationApi.removeHandler(callListener);

            callListeners.remove(sipAcct);
            callListener.removeDefaultConversationListener();
            callListener.removeGlobalConversationListener();
        }
    }

    public void removeRemoteRenderingSurface() {
        IVideoCtrlEvents event = (IVideoCtrlEvents) mController.getVideoCtrl().getEvents();
        event.destroyRemoteVideoSurface();
    }

    /**
     * Always returns true. end() only requests termination; entries in mCalls are not removed
     * here.
     */
    public boolean hangupAllCalls() {
        SdkLog.logArgs();
        for (CallData callData : mCalls) {
            SipConversation conv = getConversation(callData.getCallId());
            conv.end();
        }
        return true;
    }

    public void attachObserver(ICallStateObserver observer) {
        SdkLog.logArgs(observer);
        observers.attachObserver(observer);
    }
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
     * mode is compared against ECallDispositionMode ordinals. For forward and push-to-cell, sMode
     * is the redirect target. Any other mode does nothing, yet the method still returns true.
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

    public void hangupCallBusy(int callId) {
        SipConversation conversation = getConversation(callId);
        conversation.reject();
    }

    public void hangupCallByCode(int callId, int code) {
        SipConversation conversation = getConversation(callId);
        conversation.reject(code);
    }



    /**
     * Ends every call whose account nickname equals accountName. Calls without a conversation are
     * skipped.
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
     * A second start while ringing is ignored, even for another call, so the tone stays tied to
     * the first call id.
     */
    public void startRingback(int callId) {
        Log.d(LOG_TAG, "startRingback");
        if (ringback == RingbackStatus.STARTED) {
            Log.d(LOG_TAG, "startRingback: already ringing");
            return;
        }
        SipStackManager.getInstance().getSoundManager().startRingback();
        this.ringbackCallId = callId;
        Log.d(LOG_TAG, "startRingback:for callId = " + callId);
        ringback = RingbackStatus.STARTED;
    }

    /**
     * The tone is stopped only when ringback was started for this same call id. Otherwise the
     * method only logs.
     */
    public void stopRingback(int callId) {
        Log.d(LOG_TAG, "stopRingback");
        if (ringback == RingbackStatus.STARTED && ringbackCallId == callId) {
            SipStackManager.getInstance().getSoundManager().stopRingback();
        } else {
            if (ringbackCallId == callId || ringbackCallId == -1) {
                Log.d(LOG_TAG, "stopRingback: Incorrect ringback status");
            } else {
                Log.d(LOG_TAG, "stopRingback: Incorrect callid");
            }
        }
    }

    /**
     * Needs at least two calls. On both success and failure, observers get a state change for
     * every call, listener gets featureCompleted(null), and a video media update follows for each
     * call. Returns false when the feature cannot execute, there are fewer than two calls, or the
     * queue rejects it.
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
            returnValue = addToQueue(conference);
        }

        return returnValue;
    }

    public boolean connectServerConference(int acallId, int bcallId, final CallFeatureListener listener) {
        return connectServerConference(acallId, bcallId, listener, -1);
    }


    /**
     * A partyCountResp of -1 means no party count is handed to the feature. While a conference is
     * active, the calls are added to mConference instead of a new one built from ServerConfURI.
     * mConference is replaced before canExecute is checked.
     */
    public boolean connectServerConference(final int callIdOne, final int callIdTwo, final CallFeatureListener listener, final int partyCountResp) {
        Log.i(LOG_TAG, "Conferencing calls " + callIdOne + " " + callIdTwo);


        boolean returnValue = false;
        mConferenceSettingUp = true;


        SipConversation convA = getConversation(callIdOne);
        SipConversation convB = getConversation(callIdTwo);

        ServerConferenceFeature conference;
        if(mInConference ) {
            Log.d(LOG_TAG, "ServerConferenceFeature in progress, add call to existing conference");
            conference = new ServerConferenceFeature(this, mConference, convA, convB);
        }
        else {
            if (partyCountResp == -1) {
                conference = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), convA, convB);
            }
            else {
                conference = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI), partyCountResp, convA, convB);
            }
        }

        mConference = conference.getConference();
        if(conference.canExecute()){
            // Set before queuing so a second request joins this conference. Only the failure
            // callback clears it.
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
                    // mConferenceSettingUp is reset by both callbacks and when the feature cannot
                    // execute.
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
        } else {
            mConferenceSettingUp = false;
            returnValue = false;
        }

        return returnValue;
    }
}
