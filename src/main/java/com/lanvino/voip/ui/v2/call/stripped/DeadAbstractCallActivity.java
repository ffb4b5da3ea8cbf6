package com.lanvino.voip.ui.v2.call.stripped;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract activity that manages all phone control related interactions.<br>
 * Extend this class in order to get phone related data (calls and states) and listen for changes in phone data.
 */
public abstract class DeadAbstractCallActivity extends AppCompatActivity
    implements IAccountsCtrlObserver, IPhoneCtrlObserver, IVideoCtrlObserver, IPermissionObserver, IPermissionCallback
{
    private final String TAG = DeadAbstractCallActivity.class.getSimpleName();

    public static final int CALL_SCREEN = 0;
    public static final int VIDEO_SCREEN = 1;

    private CallData mActiveCall;
    private CallData mIncomingCall;
    private CallData mOtherCall;
    private ContactFullInfo mActiveContact;
    private boolean mIsConference;
    private boolean mIsVoiceMail;
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    private List<CallData> mCalls;
    private List<CallData> mHeldCalls;
    private List<CallData> mCallsInConference;
    /**
     * -1 means no stream is saved. restoreVolumeControlStream resets it to -1 after restoring, so
     * the next save captures a fresh value.
     */
    protected int mSavedVolumeStreamControl = -1;

    private boolean mIsVideo;

    // note: the handler is used to invoke onPhoneDataLoaded() on the main UI thread
    private Handler mHandler;
    private CallContactLoader mAsyncUpdater;

    /**
     * Returned directly by getButtonStates, so subclasses edit this map in place. Views are keyed
     * by identity.
     */
    private Map<View, EPanelButtonState> mButtonStates = new HashMap<View, EPanelButtonState>();

    PowerManager.WakeLock incomingCallWakeLock = null;

    /**
     * Defines all possible button states to be used in order to decide how to process clicks on the call buttons.
     */
    public enum EPanelButtonState
    {
        GONE, INVISIBLE, VISIBLE, DISABLED
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "Creating activity... " + this);
        super.onCreate(savedInstanceState);
        GoodLibraryWrapper.startGdFragment(this);

        // Runs after super.onCreate and startGdFragment, so the activity is fully created before
        // the handler is built and the intent is read.
        continueOnCreate();

        // Paired with removeWindow in onDestroy. onResume marks this window as focused.
        ViewServer.get(this).addWindow(this);
    }

    public void continueOnCreate()
    {

        mHandler = new Handler();

        checkCallHeadId(getIntent());

        logActivityOrigin(getIntent(), "onCreate");

        Log.d(TAG, "Created activity!");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        logActivityOrigin(intent, "onNewIntent");
        // A reused instance gets a new intent instead of a new onCreate, so phone data is reloaded
        // here.
        checkCallHeadId(intent);
        loadPhoneData();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        continueOnStart();
    }

    protected void continueOnStart()
    {
        // If running on Lollipop, change the status bar.
        if (Build.VERSION.SDK_INT >= 21)
        {
            int bkgColor = Coloring.get().decodeColor("#303030");
            bkgColor = Coloring.get().darkenColor(bkgColor);

            getWindow().setStatusBarColor(bkgColor);
        }

        // Attached on start and detached in continueOnStop, so permission events arrive only while
        // the activity is started.
        PermissionHandler.attachObserver(this);

        loadPhoneData();

        updateVolumeControlStream();

        if (!PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO))
        {
            PermissionHandler.requestPermission(this, Manifest.permission.RECORD_AUDIO, 113,
                    LocalString.getStr(R.string.tPermissionMicrophone), this);
        }

        // The screen is unlocked only for an incoming or ringing state read after loadPhoneData
        // has run.
        if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall
                || getPhoneState() == IPhoneCtrlEvents.EPhoneState.eRinging)
        {
            Log.d(TAG, "continueOnStart: phoneState = " + getPhoneState() + " - unlockScreen");
            unlockScreen();
        }
        // Set on every start and cleared in onStop, so the screen stays on only while the activity
        // is visible.
        keepScreenOn(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (ClientConfig.get().isDebugMode())
            Log.d(TAG, "Resuming activity...");

        ViewServer.get(this).setFocusedWindow(this);

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (ClientConfig.get().isDebugMode())
            Log.d(TAG, "Pausing activity...");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        continueOnStop();
    }

    private void continueOnStop()
    {
        keepScreenOn(false);

        PermissionHandler.detachObserver(this);

        // Remove any async loaders that might be active
        if (mAsyncUpdater != null && !mAsyncUpdater.isCancelled())
        {
            mAsyncUpdater.cancel(true);
            mAsyncUpdater = null;
        }

        restoreVolumeControlStream();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO))
        {
        }

        ViewServer.get(this).removeWindow(this);
    }

    /**
     * Gets the phone state.
     * 
     * @return the phone state
     */
    public IPhoneCtrlEvents.EPhoneState getPhoneState()
    {
        return mPhoneState;
    }

    /**
     * Gets the active call.
     * 
     * @return the active call or NULL if none is active
     */
    public CallData getActiveCall()
    {
        return mActiveCall;
    }

    /**
     * Gets the incoming call.
     * 
     * @return the incoming call or NULL if none exists
     */
    public CallData getIncomingCall()
    {
        return mIncomingCall;
    }

    /**
     * Gets the other call.
     * 
     * @return the other call or NULL if none exists
     */
    public CallData getOtherCall()
    {
        return mOtherCall;
    }

    /**
     * Gets any active contact linked with our call.
     * 
     * @return the active contact or NULL if no contact could be found
     */
    public ContactFullInfo getActiveContact()
    {
        return mActiveContact;
    }

    public void setActiveContact(ContactFullInfo info)
    {
        mActiveContact = info;
    }

    /**
     * Determines whether the active call is a voice mail call.
     * 
     * @return true, if there is an active call and it's voice mail
     */
    public boolean isVoiceMail()
    {
        return mIsVoiceMail;
    }

    public boolean isVideo()
    {
        return mIsVideo;
    }

    /**
     * Checks to see whether or not we are in a conference with two or more parties
     * 
     * @return true, if some calls are in conference
     */
    public boolean isConference()
    {
        return mIsConference;
    }

    /**
     * Gets the existing calls, which may be in various states such as on hold.
     * 
     * @return the existing calls or an empty list if none exist
     */
    public List<CallData> getCalls()
    {
        // These lists are replaced with new instances on every load, so a list obtained earlier is
        // not updated afterwards.
        return mCalls;
    }

    /**
     * Gets the existing calls that are in conference mode, otherwise an empty list.
     * 
     * @return the existing calls
     */
    public List<CallData> getCallsInConference()
    {
        return mCallsInConference;
    }

    /**
     * Gets the held calls that are locally held.
     * 
     * @return the held calls
     */
    public List<CallData> getHeldCalls()
    {
        return mHeldCalls;
    }

    /**
     * Gets the button states for editing.
     * 
     * @return the button states
     */
    public Map<View, EPanelButtonState> getButtonStates()
    {
        return mButtonStates;
    }

    /**
     * Log (.i) the origin of this activity's creation.
     * 
     * @param intent
     */
    private void logActivityOrigin(Intent intent, String calledFrom)
    {
        if (ClientConfig.get().isDebugMode())
        {
            String origin = intent.getStringExtra("CALL_ACTIVITY_ORIGIN");
            if (origin == null)
            {
                origin = "Unknown";
            }
            String action = intent.getAction();
            Log.i(TAG + "_loading", calledFrom + "(): Loading phone data. Activity origin is " + origin + ", action is " + action);
        }
    }

    private void checkCallHeadId(Intent intent)
    {
    }

    /**
     * Sets and propagates all phone data. Uses a fixed demo call.
     */
    private void loadPhoneData()
    {
        mPhoneState = IPhoneCtrlEvents.EPhoneState.eInCall;

        mCalls = new ArrayList<CallData>();
        mHeldCalls = new ArrayList<CallData>();
        mCallsInConference = new ArrayList<CallData>();
        CallData activeCall = mActiveCall;
        // Every load replaces the active call with a new demo CallData, so any reference to a
        // CallData from an earlier load is not the current one.
        mActiveCall = new CallData(1, "demo@sample.example", "MY DEMO (DEAD)");
        mIsConference = false;

        // The incoming call is the same object as the active call, so onPhoneDataLoaded always
        // takes its "incoming call" branch.
        mIncomingCall = mActiveCall;
        mOtherCall = null;
        mIsVideo = false;

        if (!mIsConference)
        {
            if (mActiveCall != null)
            {
                // Clears the previous contact so it is not shown for the new call while the async
                // loader is still running.
                mActiveContact = null;
            }
            // Without READ_CONTACTS no lookup starts here. It runs later from
            // onRequestPermissionsResult when request 112 is granted.
            if (PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS))
            {
                updateContactData();
            }
        }
        else
        {
            mActiveContact = null;
        }

        mIsVoiceMail = false;
        // The voice mail flag is only read for a plain, non-video active call and stays false
        // otherwise.
        if (!mIsConference && mActiveCall != null && !mIsVideo)
        {
            mIsVoiceMail = mActiveCall.isVoiceMail();
        }

        // onPhoneDataLoaded runs after loadPhoneData returns, on the looper that created mHandler
        // in continueOnCreate. Calling loadPhoneData before continueOnCreate would fail on a null
        // handler.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onPhoneDataLoaded();
            }
        });
    }



    /**
     * Does nothing if there is no active call or the subclass returns a null listener.
     */
    private void updateContactData()
    {
        CallContactLoader.CallContactListener callContactListener = getScreenContactUpdateListener();

        if (mActiveCall != null && callContactListener != null)
        {
            // Cancels any loader still running so that only the lookup for the current call can
            // report back. The field is then replaced by the new loader.
            if (mAsyncUpdater != null && !mAsyncUpdater.isCancelled())
            {
                mAsyncUpdater.cancel(true);
            }

            mAsyncUpdater = new CallContactLoader(mActiveCall, callContactListener);
            mAsyncUpdater.execute();
        }
    }

    /**
     * Gets the current call state in readable form, such as "On hold".
     * 
     * @return the call state
     */
    protected String getCallState()
    {
        String callState;

        // Before the first load the phone state is null, which gives an empty state string.
        if (getPhoneState() == null)
        {
            // As the phone state is initially null, prevent null pointer exceptions here
            callState = getString(R.string.tEmptyString);
        }
        else if (mIsConference)
        {            
            // This branch reads mCalls entries 0 and 1, so it needs at least two calls whenever
            // mIsConference is true. The result is "on hold" if either call is held locally, and
            // "held by other party" only if both are remote-held.
            callState = (mCalls.get(0).getOnHold() || mCalls.get(1).getOnHold()) ? getString(R.string.tOnHold)
                    :  (mCalls.get(0).getRemoteHold() && mCalls.get(1).getRemoteHold() ? getString(R.string.tOnHoldbyOtherParty) : getString(R.string.tConference));
        }
        else if (mIsVideo)
        {
            callState = getString(R.string.tVideoNumber);
        }
        else
        {
            int stateResource;
            switch (getPhoneState())
            {
            // Ended, idle, incoming and ringing return directly and skip the hold and conference
            // checks below.
            case eCallEnded:
                return getString(R.string.tPhoneTabCallEnded);
            case eIdle:
                return getString(R.string.tPhoneTabCallEnded);
            case eIncomingVoipCall:
                return getString(R.string.tIncomingCallFrom);
            case eRinging:
                return getString(R.string.tOutgoingCallGenband);
            // The break is inside the if. With no active call, control falls into default and the
            // state is empty.
            case eInCall:
                if (mActiveCall != null)
                {
                    if (mActiveCall.getOnHold())
                    {
                        stateResource = R.string.tOnHold;
                    }
                    else if (mActiveCall.getRemoteHold())
                    {
                        stateResource = R.string.tOnHoldbyOtherParty;
                    }
                    else
                    {
                        switch (mActiveCall.getCallState())
                        {
                        case STATE_EARLY:
                        case STATE_RESET:
                        case STATE_NULL:
                            stateResource = R.string.tEmptyString;
                            break;
                        case STATE_ATTEMPT_OUTCALL:
                        case STATE_CALLING:
                            stateResource = R.string.tOutgoingCallGenband;
                            break;
                        case STATE_CONNECTING:
                            stateResource = R.string.tConnecting;
                            break;
                        case STATE_DISCONNECTED:
                            stateResource = R.string.tPhoneTabCallEnded;
                            break;
                        case STATE_CONFIRMED:
                            stateResource = R.string.tInCall;
                            break;
                        case STATE_INCOMING:
                            stateResource = R.string.tIncomingCallFrom;
                            break;
                        case STATE_ON_HOLD:
                            stateResource = R.string.tOnHold;
                            break;
                        // Any call state not listed here is shown as in call.
                        default:
                            stateResource = R.string.tInCall;
                            break;
                        }
                    }
                    callState = getString(stateResource);
                    break;
                }
                // falls through to default ONLY if we have no active call
            default:
                callState = getString(R.string.tEmptyString);
                break;
            }
        }
        return callState;
    }

    /**
     * Gets the current call time. For calls that are not yet connected an empty string is returned.
     * 
     * @return the call time
     */
    protected String getCallTime()
    {
        long callStartTime;
        if (mIsConference && mCallsInConference.size() > 1)
        {
            // Only the first two conference entries are compared, and the larger timer value wins.
            // The size check above guarantees that index 1 exists.
            if (mCallsInConference.get(0).getCallTimer() > mCallsInConference.get(1).getCallTimer())
                callStartTime = mCallsInConference.get(0).getCallTimer();
            else
                callStartTime = mCallsInConference.get(1).getCallTimer();
        }
        else
        {
            // No active call outside a conference gives an empty time.
            if (mActiveCall == null)
            {
                return "";
            }

            // These states return an empty string, so a timer is shown only for connected or held
            // calls and unlisted states.
            switch (mActiveCall.getCallState())
            {
            case STATE_ATTEMPT_OUTCALL:
            case STATE_CALLING:
            case STATE_CONNECTING:
            case STATE_DISCONNECTED:
            case STATE_INCOMING:
            case STATE_EARLY:
            case STATE_RESET:
            case STATE_NULL:
                return "";
            default:
                callStartTime = mActiveCall.getCallTimer();
                break;
            }
        }
        // Rounds to the nearest whole second rather than truncating: 1499 ms gives 1 and 1500 ms
        // gives 2. The subtraction only makes sense if getCallTimer() is on the
        // SystemClock.uptimeMillis() time base.
        long seconds = ((SystemClock.uptimeMillis() - callStartTime) + 500L) / 1000L;
        return getTimeString(seconds);
    }

    @Override
    public void OnCallDataUpdated(CallData call)
    {
        Log.d(TAG, "Call data is updated for call: " + (call == null ? "NULL" : call.getRemoteUri()));
        // Re-load contact info if needed
        loadPhoneData();
    }

    @Override
    public void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData)
    {
        if (state == VideoData.EVideoState.Stopped)
        {
            if (videoData.getVideoRejected())
            {
                CustomToast.makeCustText(this, getString(R.string.tVideoNotAvailable), Toast.LENGTH_LONG).show();
            }
        }
        loadPhoneData();
    }

    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state)
    {
        // state.name() requires a non-null state from the caller.
        Log.e(TAG, "Phone state change to: " + state.name());
        loadPhoneData();
        updateVolumeControlStream();
        // The screen flags and wake lock are released before finish() so the device is not left
        // awake or unlocked after the activity ends.
        if (getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle)
        {
            Log.d(TAG, "onPhoneStateChanged: phoneState = " + getPhoneState() + " - lockScreen");
            lockScreen();

            // finish this activity
            finish();
        }
    }

    private void unlockScreen()
    {
        Log.d(TAG, "unlockScreen()");

        // The wake lock is used only on devices whose model string equals "MC40N0". Other devices
        // rely on the window flags alone.
        if (Utils.getDeviceModel().equals("MC40N0"))
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is created once and reused for later incoming calls.
            if (incomingCallWakeLock == null)
            {
                incomingCallWakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        getClass().getName());
            }
            // The isHeld check prevents a second acquire. A reference-counted wake lock would
            // otherwise need two releases.
            if (!incomingCallWakeLock.isHeld())
            {
                Log.d(TAG, "Acquire incoming wakelock");
                incomingCallWakeLock.acquire();
            }
        }

        // These let the call screen show over the keyguard, dismiss the keyguard and turn the
        // screen on. lockScreen clears the same three flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    protected void lockScreen()
    {
        Log.d(TAG, "lockScreen()");

        if (Utils.getDeviceModel().equals("MC40N0"))
        {
            // It is released only when held, because releasing an unheld wake lock throws.
            if (incomingCallWakeLock != null && incomingCallWakeLock.isHeld())
            {
                Log.d(TAG, "Release incoming wakelock");
                incomingCallWakeLock.release();
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void keepScreenOn(boolean keepOn)
    {
        if (keepOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void OnUIEventCallback(int cmdId, Object[] params)
    {
    }

    @Override
    public void OnPktLossInfo(int packetLoss)
    {
    }

    /**
     * This overriding function will be implemented here to silently ignore the new comm logs event.
     */
    @Override
    public void OnNewCommLog(ICommLog log)
    {
    }

    @Override
    public void OnMissedCall()
    {
    }

    @Override
    public void OnNativeCallTerminated()
    {
    }

    /**
     * Called when the swipable call screen has changed.
     * 
     * @param newPagerState : CALL_SCREEN or VIDEO_SCREEN
     */
    public void onCallScreenChanged(int newPagerState, boolean animToCurrentCall)
    {
        // Any value other than CALL_SCREEN is logged as VIDEO.
        Log.d(TAG, "Swipe screen changed to: " + ((newPagerState == CALL_SCREEN) ? "CALL" : "VIDEO"));
    }

    /**
     * Called when a swipable call screen has been created.
     * 
     */
    public void onCallScreenCreated(int newPagerState)
    {
        Log.d(TAG, "Swipe screen created: " + ((newPagerState == CALL_SCREEN) ? "CALL" : "VIDEO"));
    }

    /**
     * Called on the main thread after the phone data has been loaded; logs the loaded state.
     */
    protected void onPhoneDataLoaded()
    {
        Log.d(TAG, "========== Phone Data Loaded START ==========");
        if (mIsConference)
        {
            Log.d(TAG, "Phone is in conference");
            if (mCallsInConference != null)
                Log.d(TAG, "Conference calls: " + mCallsInConference.size());
            else
                Log.w(TAG, "Conference calls do not exist!");
        }
        else if (getActiveCall() == null)
            Log.d(TAG, "Phone has no active calls");
        else if (mIncomingCall != null)
            Log.d(TAG, "Phone has an incoming call from: " + getActiveCall().getRemoteUri());
        else
        {
            Log.d(TAG, "Phone is active with call: " + getActiveCall().getRemoteUri());
            Log.d(TAG, "Active call is in state: " + getCallState());
        }

        if (getOtherCall() == null)
            Log.d(TAG, "Phone does not have the other call");
        else
            Log.d(TAG, "Phone has the other call: " + getOtherCall().getRemoteUri());

        // Requires a non-null phone state. loadPhoneData always sets it before posting this
        // callback.
        Log.d(TAG, "Phone is in state: " + getPhoneState().name());
        Log.d(TAG, "Phone has " + (mHeldCalls == null ? 0 : mHeldCalls.size()) + " locally held calls.");
        Log.d(TAG, "========== Phone Data Loaded END ==========");
    }

    /**
     * Switches the volume control stream to the voice call stream.
     */
    private void setVolumeControlStreamForVoiceCall()
    {
        // Save the streamType to be restored later
        if (mSavedVolumeStreamControl == -1)
        {
            mSavedVolumeStreamControl = getVolumeControlStream();
        }

        // Set the volume control stream to voice for current call activity
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Restore the Volume control stream from voice stream type to previous type
     */
    private void restoreVolumeControlStream()
    {
        // Restore back the volume control stream
        if (mSavedVolumeStreamControl != -1)
        {
            setVolumeControlStream(mSavedVolumeStreamControl);
            // Resetting to the sentinel lets a later save capture the stream again.
            mSavedVolumeStreamControl = -1;
        }
    }

    private void updateVolumeControlStream()
    {
    }
    
    /**
     * @param seconds
     * @return the proper string representation of formatted mm:ss or hh:mm:ss based on elapsed time 
     */
    private String getTimeString(long seconds)
    {
        StringBuilder sb = new StringBuilder();
        
        // Below one hour the format is mm:ss, otherwise hh:mm:ss. For example, 59 gives "00:59",
        // 3599 gives "59:59", 3600 gives "01:00:00" and 3725 gives "01:02:05". Hours are not
        // capped, so 360000 gives "100:00:00".
        if (seconds < 3600L)
        {
            sb.append(((seconds / 60L) < 10L) ? "0" + seconds / 60L : seconds / 60L);
            sb.append(":");
            sb.append(((seconds % 60L) < 10L) ? "0" + (seconds % 60L) : seconds % 60L);
        }
        else
        {
            sb.append(((seconds / 3600L) < 10L) ? "0" + seconds / 3600L : seconds / 3600L);
            sb.append(":");
            sb.append(((seconds / 60L) % 60L < 10L) ? "0" + (seconds / 60L) % 60L : (seconds / 60) % 60L);
            sb.append(":");
            sb.append((seconds % 60L < 10L) ? "0" + seconds % 60L : seconds % 60L);
        }

        return sb.toString();
    }

    // MARK: VQMon Quality Alert

    public void OnVQmonAlert(int alert, int qualityX10, int thresholdX10, String message)
    {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean success, Exception exception)
    {
    }

    @Override
    public void OnGoodQualityProven()
    {

    }

    /**
     * Mark: Audio fix notification
    */
    @Override
    public void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType connType)
    {
    }

    public void onVpnConnectionFailed(int eventReasonCode, String reason)
    {
    }
    
    @Override
    public void OnPowerManagerActivate()
    {
    }

    @Override
    public void OnPowerManagerDeactivate()
    {
    }

    @Override
    public void OnKeyguardEnable()
    {
    }

    @Override
    public void OnKeyguardDisable()
    {
    }

    @Override
    public void onIncomingCallUiNeeded()
    {
    }

    @Override
    public void OnManualHandoff(boolean isSpeakerPhoneActive)
    {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean wiredConnected)
    {
    }

    @Override
    public void OnBluetoothStateChanged(boolean bluetoothAvailable)
    {
    }

    @Override
    public void onMicrophoneMuteChanged()
    {
    }

    @Override
    public void onForceCallUi()
    {
    }

    @Override
    public void onPoorNetworkQuality(boolean isPoorQuality)
    {
    }

    /**
     * Handles the results of permission requests.
     * 
     * These are the permissions handled by this class at the moment:
     * - READ_CONTACTS (112)
     * - audio recording (108, 109, 113)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Nothing to handle if the request was interrupted and no results were returned
        if(grantResults.length == 0){
            return;
        }

        CustomToast toast = null;
        switch (requestCode)
        {
            case 112:

                // For request 112 only the first result is checked.
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    updateContactData();
                }

                break;
            case 108:
            case 109:
            case 113:
                    // For 108, 109 and 113 every result must be granted. One denial is enough to show
                    // the toast.
                    boolean allPermissionsGranted = true;
                    for (int result : grantResults){
                        if (result != PackageManager.PERMISSION_GRANTED){
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                    if(!allPermissionsGranted)
                    {
                        toast = CustomToast.makeCustText(this, R.string.tAudioRecordPermissionMissingText, 2);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                break;
           default:
        }
    }

    @Override
    public void onPermissionRequest(String permission, int requestCode, String explanationMessage, boolean showExplanation)
    {
        // If an explanation is allowed, the request is made again with the message. Otherwise an
        // alert about the missing permission is shown.
        if(showExplanation){
            PermissionHandler.requestPermission(this, permission, requestCode, explanationMessage, this);
        }else{
            PermissionHandler.showMissingPermissionAlert(this, permission, explanationMessage);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean hasAccess)
    {

    }

    @Override
    public void onAccountStatusChanged(Account acct) {}
    @Override
    public void onPrimaryAccountChanged(Account acct) {}
    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {}

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMailUri) {}
    
    /**
     * Defined by child activity. Must return implementation that handle called contact data change (from async loader)
     * @return
     */
    protected abstract CallContactLoader.CallContactListener getScreenContactUpdateListener();

    @Override
    public void OnDisplayMessage(String link) 
    {
    }
}
