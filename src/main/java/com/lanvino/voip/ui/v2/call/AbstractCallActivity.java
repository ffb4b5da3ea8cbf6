/*
 * Keeps the phone controller's call state in fields that call-screen subclasses read through
 * getters. onCreate registers the activity with the phone, accounts and video observables, and
 * onDestroy removes it. A new intent, a call data update, a video state change or a phone state
 * change each runs loadPhoneData. loadPhoneData picks the active, incoming and other call and sets
 * the conference, video and voicemail flags. It then posts onPhoneDataLoaded to the main-thread
 * handler. onStart and onStop pair up the screen-on flag, the permission observer, the volume
 * stream and the contact loader, and permission results are routed by request code.
 */
package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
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
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.controller.video.VideoData.EVideoState;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.helpers.CallContactLoader;
import com.good.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The only abstract member is getScreenContactUpdateListener. Most observer callbacks below have
 * empty bodies, and subclasses may override them.
 */
public abstract class AbstractCallActivity extends AppCompatActivity
		implements IAccountsCtrlObserver, IPhoneCtrlObserver,IVideoCtrlObserver, IPermissionObserver, IPermissionCallback 
{

	private final String TAG = AbstractCallActivity.class.getSimpleName();

	/**
	 * onCallScreenChanged and onCallScreenCreated log 0 as CALL and log any other value as VIDEO.
	 */
	public static final int CALL_SCREEN = 0;
	public static final int VIDEO_SCREEN = 1;
	
 	/**
 	 * -1 means no stream is saved. setVolumeControlStreamForVoiceCall stores the previous stream
 	 * only while this is -1, and restoreVolumeControlStream puts it back and resets it to -1.
 	 */
 	protected int mSavedVolumeStreamControl = -1;

 	/**
 	 * The first entry of mCalls whose id differs from the active call. It is null when there is no
 	 * active call or no such entry.
 	 */
 	private CallData mOtherCall;
	private ContactFullInfo mActiveContact;
	private List<CallData> mCallsInConference;
	/**
	 * The call lists are replaced as a whole on each loadPhoneData and stay null until the first
	 * load.
	 */
	private List<CallData> mCalls;
	private List<CallData> mHeldCalls;
	/**
	 * This is copied from the controller on each load. It is forced to eIncomingVoipCall while an
	 * incoming call exists, so it can differ from the controller's own state.
	 */
	protected IPhoneCtrlEvents.EPhoneState mPhoneState;
	private boolean mIsVoiceMail;
    private boolean mIsVideo;
    private boolean mIsConference;
    protected CallData mActiveCall;
    protected CallData mIncomingCall;
	/**
	 * Created in onCreate. It must exist before loadPhoneData runs, because every load posts
	 * onPhoneDataLoaded through it.
	 */
	private Handler mHandler;
	/**
	 * The contact lookup currently running. updateContactData cancels and replaces it, and onStop
	 * cancels and clears it.
	 */
	private CallContactLoader mAsyncUpdater;

    public enum EPanelButtonState {GONE, INVISIBLE, VISIBLE, DISABLED};
    /**
     * Exposed through getButtonStates. Nothing in this class reads or writes its entries.
     */
    private Map<View, EPanelButtonState> mButtonStates = new HashMap< View, EPanelButtonState>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"Creating activity... " + this);

		super.onCreate(savedInstanceState);

		// When the controllers are already torn down, the activity finishes before registering
		// anything. onDestroy checks Observables.isDestroyed before detaching, which matches this
		// case.
		if(Controllers.isDestroyed() || Observables.isDestroyed())
		{
			Log.e(TAG, "Cannot continue onCreate(), no controllers available");
			finish();
			return;
		}


	    GoodLibraryWrapper.startGdFragment(this);

        mHandler = new Handler();
        //Set the call head data for the related call
        checkCallHeadId(getIntent());
        // checkCallHeadId has already set the requested call id from the launching intent, so the
        // first load can honour it.
        logActivityOrigin(getIntent(), "onCreate");

        // These three registrations deliver phone, account and video callbacks until onDestroy
        // detaches them.
        Observables.get().phone.attachObserver(this);
	    Observables.get().accounts.attachObserver(this);
	    Observables.get().video.attachObserver(this);

		Log.d(TAG,"Created activity!");
        // Paired with setFocusedWindow in onResume and removeWindow in onDestroy.
        ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
        logActivityOrigin(intent, "onNewIntent");
		// The requested call id is reset from the new intent before reloading, so loadPhoneData
		// can choose that call when several calls are held.
		checkCallHeadId(intent);
		loadPhoneData();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Repeated here because the activity can be restarted after the controllers have been
		// destroyed.
		if(Controllers.isDestroyed() || Observables.isDestroyed())
		{
			Log.e(TAG, "Cannot continue onStart(), no controllers available");
			finish();
			return;
		}


		// The permission observer is registered only between onStart and onStop.
		PermissionHandler.attachObserver(this);

		// This must run before the check below. getPhoneState returns the freshly loaded value,
		// including the forced eIncomingVoipCall when an incoming call exists.
		loadPhoneData();

		updateVolumeControlStream();

        if (!PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            //keep the microphone muted until the permission is granted
            Controllers.get().phone.setMicrophoneMute(true);
            // Request code 113 matches the case in onRequestPermissionsResult that unmutes the
            // microphone once permission is granted.
            PermissionHandler.requestPermission(this, Manifest.permission.RECORD_AUDIO, 113, LocalString.getStr(R.string.tPermissionMicrophone), this);
        }

   		// The window is shown over the lock screen and turns the screen on only for incoming or
   		// ringing calls. onPhoneStateChanged clears these flags when the phone goes idle.
   		if(getPhoneState() == EPhoneState.eIncomingVoipCall || getPhoneState() == EPhoneState.eRinging){
   			Log.d(TAG, "continueOnStart: phoneState = " + getPhoneState() + " - unlockScreen");
   			unlockScreen();
   		}

		// Cleared again in onStop, so the screen stays on only while the activity is started.
		keepScreenOn(true);

	}

    @Override
    protected void onResume() {
        super.onResume();
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Resuming activity...");
        }
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Pausing activity...");
        }
    }

    @Override
	public void onStop()
	{
		super.onStop();
		keepScreenOn(false);

		PermissionHandler.detachObserver(this);

        // Cancelling the loader here stops a lookup started while visible from reaching the
        // listener after the activity stops.
        if(mAsyncUpdater != null && !mAsyncUpdater.isCancelled())
		{
			mAsyncUpdater.cancel(true);
			mAsyncUpdater = null;
		}

		restoreVolumeControlStream();
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();

        // Observables.get() is used only while the observables still exist, matching the guard in
        // onCreate.
        if (!Observables.isDestroyed()) {
            Observables.get().phone.detachObserver(this);
            Observables.get().accounts.detachObserver(this);
            Observables.get().video.detachObserver(this);
        }

        ViewServer.get(this).removeWindow(this);
	}

	public EPhoneState getPhoneState() {
		return mPhoneState;
	}

	public CallData getActiveCall() {
        return mActiveCall;
    }

    public CallData getIncomingCall() {
        return mIncomingCall;
    }

	public CallData getOtherCall() {
		return mOtherCall;
	}

	public ContactFullInfo getActiveContact() {
		return mActiveContact;
	}

    public void setActiveContact(ContactFullInfo iContact) {
        mActiveContact = iContact;
    }

	public boolean isVoiceMail() {
		return mIsVoiceMail;
	}

	public boolean isVideo() {
		return mIsVideo;
	}

	public boolean isConference() {
		return mIsConference;
	}

	public List<CallData> getCalls() {
		return mCalls;
	}

	public List<CallData> getCallsInConference() {
		return mCallsInConference;
	}


	public List<CallData> getHeldCalls() {
		return mHeldCalls;
	}

	public Map<View, EPanelButtonState> getButtonStates() {
        return mButtonStates;
    }

    private void logActivityOrigin(Intent intent, String method)
    {
        // Only runs in debug mode. A missing origin extra is logged as Unknown.
        if (ClientConfig.get().isDebugMode()) {
            String origin = intent.getStringExtra("CALL_ACTIVITY_ORIGIN");
            String action = intent.getAction();

            if (origin == null) origin = "Unknown";
            Log.i(TAG + "_loading", method + "(): Loading phone data. Activity origin is " + origin + ", action is " + action);
        }
    }

	/**
	 * Reads the HASH_CODE extra, uses -1 when the intent has no extras, and looks up the call head
	 * with that code. If a head is found, its call id becomes the requested call id; otherwise the
	 * requested id is -1. For example, an intent with no extras gives hashCode -1, and when no
	 * head matches, the requested id is set to -1. Bundle.getInt returns 0 when the extras exist
	 * but the key is absent.
	 */
	private void checkCallHeadId(Intent intent) 
	{
        int hashCode;

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
        	hashCode = -1;
        }
        else
        {
        	hashCode = extras.getInt("HASH_CODE");
        }
	 
        final CallHeadData head = Controllers.get().callHead.getHeadData(hashCode);
        if (head != null)
        {
            Controllers.get().phone.setRequestedCallId(head.getCallData().getCallId());
        }
        else
        {
            Controllers.get().phone.setRequestedCallId(-1);

            Log.d(TAG, "No call head code! [" + hashCode +"]");
        }
    }
	/**
	 * Rebuilds all call fields from the controller. The order matters: first the call lists, then
	 * the active call, then the conference fallback, the incoming-call override, the other call,
	 * the video flag, the contact, and finally the voicemail flag, each step reading what earlier
	 * steps set.
	 */
	private void loadPhoneData() 
	{
		mPhoneState = Controllers.get().phone.getPhoneState();
		// Once the phone is idle or the call has ended, the requested id is cleared so a stale
		// call head choice is not reused for later calls.
		if (mPhoneState == EPhoneState.eIdle ||
			mPhoneState == EPhoneState.eCallEnded)
		{
			Controllers.get().phone.setRequestedCallId(-1);
		}
		
		mCalls = Controllers.get().phone.getCallListCopy();
		mHeldCalls = Controllers.get().phone.getHeldCalls();
        mCallsInConference = Controllers.get().phone.getCallsInConference();

        // The previous selection is kept. In the branches that assign nothing, mActiveCall carries
        // its old value over to this load.
        CallData oldActiveCall = mActiveCall;
        // The choice among several held calls happens only when the controller reports no active
        // call and more than one call is held. If a requested id is set, the matching call is
        // chosen, and the old value stays when none matches. Otherwise, when an earlier active
        // call exists and a swap has every call held, the first STATE_CONFIRMED call is chosen.
        // With no earlier active call, the last call is chosen: with two held calls, no request
        // and no previous call, mCalls.get(1) wins.
        if (Controllers.get().phone.getActiveCall() == null && mHeldCalls.size() > 1) {
            int callId = Controllers.get().phone.getRequestedCallId();
            if (callId != -1) {
                for (CallData callData : mCalls) {
                    if (callData.getCallId() == callId) {
                        mActiveCall = callData;
                        break;
                    }
                }
            } else {
                if (oldActiveCall != null) {
                    if (Controllers.get().phone.isSwapInProgress() && mHeldCalls.size() == mCalls.size()) {
                        for (CallData callData : mCalls) {
                            if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
                                mActiveCall = callData;
                                break;
                            }
                        }
                    }
                } else {
                    mActiveCall = mCalls.get(mCalls.size() - 1);
                }
            }
        } else {
            mActiveCall = Controllers.get().phone.getActiveCall();
        }

        mIsConference = Controllers.get().phone.isConferenceCall();
        // In a conference with no chosen call, the first conference call becomes the active call.
        if (mIsConference && mActiveCall == null && mCallsInConference.size() > 0) {
            mActiveCall = mCallsInConference.get(0);
        }
        mIncomingCall = Controllers.get().phone.getIncomingCall();
        // An incoming call overrides every choice above and forces the local phone state to
        // eIncomingVoipCall.
        if(mIncomingCall != null){
            mActiveCall = mIncomingCall;
            mPhoneState = EPhoneState.eIncomingVoipCall;
        }
        mOtherCall = null;
        // The other call is searched only when an active call exists. The search stops at the
        // first call with a different id, so with three calls only one is reported.
        if (mActiveCall != null) {			
            for( CallData call : mCalls)
            {
            	if(mActiveCall.getCallId() != call.getCallId())
            	{
            		mOtherCall = call;
            		break;
            	}
            }
        }  
        int callId;
        if (mActiveCall == null) {
            callId = -1;
        } else {
            callId = mActiveCall.getCallId();
        }
        // Video data is looked up only for a real call id. videoState stays null when there is no
        // active call or no video data.
        VideoData vd = (callId == -1) ? null : Controllers.get().video.getVideoData(callId);
        EVideoState videoState = (vd == null) ? null : (Controllers.get().video.getVideoData(callId)).getState();
        // A non-null videoState requires video data for an active call, so in effect the flag is
        // true when that call's video state is Started or Inited. For example, Started gives true
        // and Stopped gives false.
        mIsVideo = (((mActiveCall != null) && (vd != null)) && (videoState == EVideoState.Started)) || (videoState == EVideoState.Inited);

        // Outside a conference with an active call, the contact is cleared before the async
        // reload. Without READ_CONTACTS it stays null until permission result 112 runs
        // updateContactData. With no active call, the previous contact is kept.
        if(!mIsConference)
        {
			if(mActiveCall != null)
			{
				mActiveContact = null;
			}

            if (PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                updateContactData();
            }
        }
        else 
        {
			mActiveContact = null;
        }
		// Reset on every load. The flag is taken from the call only for a single, non-video active
		// call.
		mIsVoiceMail = false;
		if(!mIsConference && mActiveCall != null && !mIsVideo)
		{
			mIsVoiceMail = mActiveCall.isVoiceMail();
		}
		// Posting makes onPhoneDataLoaded run after the current callback returns, on the handler's
		// thread, with every field already updated.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				onPhoneDataLoaded();
			}
		});
	}

	/**
	 * Needs both an active call and a non-null listener from the subclass. Any running loader is
	 * cancelled first, so only the latest lookup for the current active call is kept.
	 */
	private void updateContactData() {
        CallContactLoader.CallContactListener updater = getScreenContactUpdateListener();
        if (mActiveCall != null && updater != null) {
            if(mAsyncUpdater != null && !mAsyncUpdater.isCancelled()) {
                mAsyncUpdater.cancel(true);
            }

            mAsyncUpdater = new CallContactLoader(mActiveCall, updater);

            mAsyncUpdater.execute();
        }
    }

    /**
     * Receives the contact loaded for the active call. Returning null skips the contact lookup.
     */
    protected abstract CallContactLoader.CallContactListener getScreenContactUpdateListener();

    /**
     * Maps the loaded state to a string resource. A conference reads the first two entries of
     * mCalls: if either is held locally the text is On Hold. If neither is held locally and both
     * are held remotely, it is held by the other party; otherwise it is Conference. Video takes
     * priority over the phone state. In eInCall, local hold wins over remote hold, which wins over
     * the call state. Phone states not listed keep the empty string.
     */
    protected String getCallState() {
        String state = getString(R.string.tEmptyString);
        if(getPhoneState() == null) {
            state = getString(R.string.tEmptyString);
        } else if(mIsConference) {
            if(!mCalls.get(0).getOnHold() && !mCalls.get(1).getOnHold()) {
                if(mCalls.get(0).getRemoteHold() && mCalls.get(1).getRemoteHold()) {
                    state = getString(R.string.tOnHoldbyOtherParty);
                } else {
                    state =  getString(R.string.tConference);
                }
            } else {
                state = getString(R.string.tOnHold);
            }
        } else if(mIsVideo) {
            state =  getString(R.string.tVideoNumber);
        } else {
            switch(getPhoneState()) {
                case eIncomingVoipCall:
                    state = getString(R.string.tIncomingCallFrom);
                    break;
                case eIdle:
                case eCallEnded:
                    state = getString(R.string.tPhoneTabCallEnded);
                    break;
                case eRinging:
                    state = getString(R.string.tOutgoingCallGenband);
                    break;
                case eInCall:
                    if(mActiveCall != null) {
                        if(mActiveCall.getOnHold()) {
                            state = getString(R.string.tOnHold);
                        } else if(mActiveCall.getRemoteHold()) {
                            state = getString(R.string.tOnHoldbyOtherParty);
                        } else {
                            switch(mActiveCall.getCallState()) {
                                case STATE_CALLING:
                                case STATE_ATTEMPT_OUTCALL:
                                    state = getString(R.string.tOutgoingCallGenband);
                                    break;
                                case STATE_CONNECTING:
                                    state = getString(R.string.tConnecting);
                                    break;
                                case STATE_DISCONNECTED:
                                    state = getString(R.string.tPhoneTabCallEnded);
                                    break;
                                case STATE_EARLY:
                                case STATE_RESET:
                                case STATE_NULL:
                                    state =  getString(R.string.tEmptyString);
                                    break;
                                case STATE_CONFIRMED:
                                    state = getString(R.string.tInCall);
                                    break;
                                case STATE_INCOMING:
                                    state = getString(R.string.tIncomingCallFrom);
                                    break;
                                case STATE_ON_HOLD:
                                    state = getString(R.string.tOnHold);
                                    break;
                                default:
                                    state = getString(R.string.tInCall);
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
        return state;
    }

	/**
	 * Call timers are compared against SystemClock.uptimeMillis, so they are uptime start times in
	 * milliseconds. A conference uses the later of its first two start times, and adding 500
	 * rounds to the nearest second. For example, timer 10000 and uptime 75400 give
	 * (65400+500)/1000 = 65, shown as 01:05.
	 */
	protected String getCallTime() {
        long lastCallTime = 0;
        String result = "";

        if(mIsConference && mCallsInConference.size() > 1) {
            lastCallTime = mCallsInConference.get(0).getCallTimer() > mCallsInConference.get(1).getCallTimer() ? 
                    mCallsInConference.get(0).getCallTimer() : mCallsInConference.get(1).getCallTimer();
            result = getTimeString((SystemClock.uptimeMillis() - lastCallTime + 500) / 1000);
        } else {
            if(mActiveCall != null) {
                // Calls that are still being set up or are already disconnected show no time.
                // Confirmed, held and any other states show the elapsed time.
                switch(mActiveCall.getCallState()) {
                    case STATE_NULL:
                    case STATE_RESET:
                    case STATE_INCOMING:
                    case STATE_EARLY:
                    case STATE_CONNECTING:
                    case STATE_CALLING:
                    case STATE_ATTEMPT_OUTCALL:
                    case STATE_DISCONNECTED:
                        result = "";
                        break;
                    default:
                        result = getTimeString((SystemClock.uptimeMillis() - mActiveCall.getCallTimer() + 500) / 1000);
                }
            }
        }	
		return result;
	}

	/**
	 * Formats seconds as mm:ss below one hour and as hh:mm:ss from one hour on, padding each part
	 * to two digits. For example, 3725 gives 01:02:05 and 59 gives 00:59. Hours above 99 print all
	 * their digits.
	 */
	private String getTimeString(long time) {
		
		StringBuilder res = new StringBuilder();
				
		if (time < 3600) {
			res.append((time /	60) < 10 ? "0" + time /	60 : time /	60);	
			res.append(":");
			res.append((time % 60) < 10 ? "0" + time % 60 : time % 60);
		} else {
			res.append((time / 3600) < 10 ? "0" + time / 3600 : time / 3600);
			res.append(":");
			res.append((time / 60 % 60) < 10 ? "0" + time / 60 % 60 : time / 60 % 60);
			res.append(":");
			res.append((time % 60) < 10 ? "0" + time % 60 : time % 60);
		}
		return res.toString();
	}
	
	@Override
	public void OnCallDataUpdated(CallData callData) {
		Log.d(TAG, "Call data is updated for call: " + (callData == null ? "NULL" : callData.getRemoteUri()));
		loadPhoneData();
	}

	@Override
    public void OnNativeCallTerminated() {
    }

	public void OnVQmonAlert(int colorVQ, int partLeave, int ppm, String descColor){

	}

	@Override
	public void OnGoodQualityProven()
	{

	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e)
	{

	}

	@Override
	public void onMicrophoneMuteChanged() {

	}

	@Override
	public void onForceCallUi() {
		//no need
	}

	@Override
	public void onVideoStateChanged(EVideoState iState, VideoData iVideoData) {
    	// A toast appears only when video stopped because it was rejected. The reload then clears
    	// the video flag.
    	if (iState == EVideoState.Stopped && iVideoData.getVideoRejected())
    	{
    		CustomToast t = CustomToast.makeCustText(this, getString(R.string.tVideoNotAvailable), Toast.LENGTH_LONG);
    		t.show();
    	}
		loadPhoneData();
	}

	@Override
	public void OnDisplayMessage(String nMessageId) {

	}

	@Override
	public void onPhoneStateChanged(EPhoneState phoneState) {
		Log.e(TAG, "Phone state change to: " + phoneState.name());

		loadPhoneData();

		updateVolumeControlStream();

		if(getPhoneState() == EPhoneState.eIdle) {
			Log.d(TAG, "onPhoneStateChanged: phoneState = " + getPhoneState() + " - lockScreen");
			lockScreen();
			finish();
		}
	}
	
	/**
	 * These three flags let the window show over the keyguard, turn the screen on and dismiss the
	 * keyguard. lockScreen clears the same three.
	 */
	private void unlockScreen()
	{
        Log.d(TAG, "unlockScreen()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	protected void lockScreen()
	{
        Log.d(TAG, "lockScreen()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * This sets or clears FLAG_KEEP_SCREEN_ON. onStart sets it and onStop clears it.
	 */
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
	public void OnUIEventCallback(int eventType, Object[] parameters) {
		//not used
	}

    @Override
    public void OnPktLossInfo(int packetLossInPercents) {
        
    }

    @Override
    public void OnNewCommLog(ICommLog iCommLog) {

    }

	@Override
	public void OnMissedCall() {

	}

	public void onCallScreenChanged(int currentScreen, boolean changingFromSwipe) {
        Log.d(TAG, "Swipe screen changed to: " + ((currentScreen == 0) ? "CALL" : "VIDEO"));
    }

    public void onCallScreenCreated(int callScreen) {
        Log.d(TAG, "Swipe screen created: " + ((callScreen == 0) ? "CALL" : "VIDEO"));
    }


    /**
     * The base version only logs a summary of the loaded fields. It runs on the handler after
     * every loadPhoneData.
     */
    protected void onPhoneDataLoaded() {
        Log.d(TAG, "========== Phone Data Loaded START ==========");
        if(mIsConference) {
            Log.d(TAG, "Phone is in conference");
            if (mCallsInConference != null) {
                Log.d(TAG, "Conference calls: " + mCallsInConference.size());
            } else {
                Log.w(TAG, "Conference calls do not exist!");
            }
        } else {
            if(getActiveCall() == null) {
                Log.d(TAG, "Phone has no active calls");
            } else if(mIncomingCall != null) {
                Log.d(TAG, "Phone has an incoming call from: " + getActiveCall().getRemoteUri());
            } else {
                Log.d(TAG, "Phone is active with call: " + getActiveCall().getRemoteUri());
                Log.d(TAG, "Active call is in state: " + getCallState());
            }
        }
		if (getOtherCall() == null) {
			Log.d(TAG, "Phone does not have the other call");
		} else {
			Log.d(TAG, "Phone has the other call: " + getOtherCall().getRemoteUri());
		}

        Log.d(TAG, "Phone is in state: " + getPhoneState().name());
        Log.d(TAG, "Phone has " + (mHeldCalls == null ? 0 : mHeldCalls.size()) + " locally held calls.");
        Log.d(TAG, "========== Phone Data Loaded END ==========");
    }

    private void setVolumeControlStreamForVoiceCall() {
        // Saving only while nothing is saved means repeated in-call updates do not overwrite the
        // original stream with STREAM_VOICE_CALL.
        if (mSavedVolumeStreamControl == -1) {
            mSavedVolumeStreamControl = getVolumeControlStream();
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    private void restoreVolumeControlStream() {
        if (mSavedVolumeStreamControl != -1) {
            setVolumeControlStream(mSavedVolumeStreamControl);
            mSavedVolumeStreamControl = -1;
        }
    }

    /**
     * Volume keys control the voice call stream while in a call. Outside a call, the saved stream
     * is restored only when no calls remain, so a held or ringing call keeps the voice stream.
     */
    private void updateVolumeControlStream() {
        if (Controllers.get().phone.getPhoneState() == EPhoneState.eInCall) {
            setVolumeControlStreamForVoiceCall();
        } else {
            if (Controllers.get().phone.getCallCount() == 0) {
                restoreVolumeControlStream();
            }
        }
    }

    @Override
    public void onAccountStatusChanged(Account account) {        
    }
    
    @Override
    public void onPrimaryAccountChanged(Account newPrimaryAccount) {     
    }
    
    @Override
    public void onAccountsChanged(AccountsChangeInfo newAccountsInfo) {      
    }
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail vmData) {       
    }

	public void onVpnConnectionFailed(int error, String description)
	{

	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType)
	{

	}

	@Override
	public void OnPowerManagerActivate() {

	}

	@Override
	public void OnPowerManagerDeactivate() {

	}

	@Override
	public void OnKeyguardEnable() {

	}

	@Override
	public void OnKeyguardDisable() {

	}

	@Override
	public void onIncomingCallUiNeeded() {
	}

	@Override
	public void OnManualHandoff(boolean nManualMode)
	{

	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean attached) {
		
	}
	@Override
	public void OnBluetoothStateChanged(boolean connected) {
		
	}

	@Override
	public void onPoorNetworkQuality(boolean isPoor)
	{

	}

	PowerManager.WakeLock incomingCallWakeLock = null;


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case 104:
				PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
				Controllers.get().video.cameraPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				break;
			case 113: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Controllers.get().phone.setMicrophoneMute(false);
					onMicrophoneMuteChanged();
				}
				break;
			}
			case 108:
			case 109: {
				String resMsg;

				boolean audioRecordingIsPermitted = true;
				// Recording starts only when every requested permission is granted. One denial is
				// enough to show the toast instead.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						audioRecordingIsPermitted = false;
						break;
					}
				}

				if (!audioRecordingIsPermitted) {
					CustomToast t = CustomToast.makeCustText(this, R.string.tAudioRecordPermissionMissingText, 2);
					t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					t.show();
					resMsg = "Call recording failed - no permission.\n";
				} else {
					Controllers.get().phone.turnOnCallRecording(5);
					resMsg = "Call recording started.\n";
				}
				// the remote debug request expects a response
				if (requestCode == 109) {
					// The response text is sent back for request code 109, and a
					// RemoteDebugException from sending it is ignored.
					try {
						Controllers.get().remoteDebug.sendResponse(resMsg);
					} catch (RemoteDebugException exc) {
					}
				}

				break;
			}
			case 112: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					updateContactData();
				}
				break;
			}
		}
	}

	@Override
	public void onPermissionRequest(String permission, int permissionRequestId, String permissionExplanation, boolean canRequest) {
		if (canRequest) {
			PermissionHandler.requestPermission(this, permission, permissionRequestId, permissionExplanation, this);
		} else {
			PermissionHandler.showMissingPermissionAlert(this, permission, permissionExplanation);
		}
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean userAccepted) {
		switch (requestCode) {
			case 104: {
				if (!userAccepted) {
					Controllers.get().video.cameraPermissionResult(false);
				}
				break;
			}
		}
	}

}
