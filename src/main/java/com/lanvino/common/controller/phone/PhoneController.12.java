package com.lanvino.common.controller.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.rendator.sdk.pb.Conversation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

//  allows for operations on the phone level, such as accessing active calls, DTMF sending
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver,
                                                                                          ICallStateObserver, ILogObserver, ICallManagerObserver, ITAPISessionObserver
{
	private final String LOG_TAG = PhoneController.class.getSimpleName();

	private CallManager mCallManager;
	private Context mContext;
	private ISettingsCtrlActions mSettings;
	private SoundManager mSoundManager;

	private List<CallData> mCalls; // synchronized list of all current calls (call data)
	private EPhoneAudioOutput mPhoneAudioOutput;

	private boolean mFeaturePhoneNumberFormatting;
	private PhoneNumberUtils mPhoneNumberUtilsInstance; // lib that provides phone number support functions specific to country
	private boolean mShowUriDomain;

	private int mCallQuality;
	private Thread mStartTimerForDtmfThread;

	private int mRequestedCallId;
	private IController mController; 

    private INetworkCtrlObserver.EConnType mLastGoodConnType;
    private SparseBooleanArray mAutoRefreshCallStatisticsMap;

	
	private class NumberPrefix
	{
		public String mStrMatchNumber;
		public String mStrRemovePrefix;
		public String mStrAddPrefix;
	}
	
	/**
	 * Builds the final VQmon report and posts it only when VQmon is on and analytics is off. The
	 * report is still returned when analytics is on. Returns null when provisioning is off or
	 * neither feature is enabled.
	 */
	private String sendVqMonReport(CallData callData)
	{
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
				// With analytics enabled, the report is not posted here; it is only returned.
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
	
	/**
	 * A conference yields null. A single call is returned even if held; only a disconnected state
	 * excludes it. With several calls, the first one that is not disconnected and not held
	 * locally, about to be held or held remotely wins.
	 */
	@Override
	public CallData getActiveCall()
	{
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
	
	/**
	 * A conference yields null even if a new call is ringing. A call in the early state counts as
	 * incoming only with direction 1.
	 */
	@Override
	public CallData getIncomingCall()
	{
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
	
	/**
	 * The active call is excluded by call id. The result is never null; with no held calls a fresh
	 * empty list is returned.
	 */
	@Override
	public List<CallData> getHeldCalls()
	{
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
	    if (mSettings.getBool(ESetting.FeatureAnalytics))
	    {
	    	IAnalyticsCtrlActions analytics = (IAnalyticsCtrlActions) mController.getAnalyticsCtrl().getEvents();
	    	analytics.collectAnalyticsData(ev);
	    }
	}
	
	private void collectAnalyticsData(CallData callData)
	{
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
	 * Expects its arguments in the order CallData, number, caller id. The contact lookup runs off
	 * the main thread, and the result is applied on the main thread.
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
	
	/**
	 * Contact method and photo id are cleared before the lookup so values from an earlier lookup
	 * are not shown meanwhile. A non-empty caller id serves as the display name until the lookup
	 * finishes.
	 */
	private void updateCallDataAsync(String aNumber, CallData aCallData, String aCallerId)
	{
		Log.d(LOG_TAG, "updateCallDataAsync called");
		aCallData.setContactMethod("");
		if (!TextUtils.isEmpty(aCallerId))
            aCallData.setContactDisplayName(aCallerId);
        aCallData.setRemotePhotoId(null);
	      
        new PhoneAsyncTask().execute(aCallData, aNumber, aCallerId);	        
	}
	    
    /**
     * Matches by remote URI, not call id, so the first call with the same URI receives the update.
     * If no call matches, the call ended during the lookup and nothing is fired.
     */
    private void handleCallDataUpdated(CallData aCallData)
    {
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
                    
                    // The photo is copied only when a photo id was found; otherwise the existing
                    // photo is kept.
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
            	// Rejected calls are updated silently, without notifying observers.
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

	/**
	 * Every change other than Add is handled as the call ending.
	 */
	@Override
	public void onCallListChanged(int callID, ECallListChangeType type) {			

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

	/**
	 * A null list means mCalls. All scanning and removal happen under that list's lock.
	 */
	private void removeCall(final int callId, List<CallData> list)
	{
		if (list == null) list = mCalls;
		synchronized (list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getCallId() == callId)
				{
                    // The observer is detached around removeCall so that any call-list callback
                    // raised by the removal does not reach this controller while it is editing the
                    // list under its lock.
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
		// All access to the phone number utilities is serialized on that instance.
		synchronized(mPhoneNumberUtilsInstance){
			if(!mShowUriDomain && null != aNumber && aNumber.indexOf("@")>-1){
				aNumber = Utils.getPartBeforeAtSign(aNumber);
			}
			
			return mPhoneNumberUtilsInstance.getPhoneNumber(aNumber);
		}
	}
	
	@Override
	public String getFormattedNumber(String phoneNumber, boolean forceformat) {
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
		// Only ShowUriDomain is refreshed, whatever setting changed.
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

		// -1 means no tone is played and the microphone is left alone.
		if (Dtmf != -1) {
			boolean isMicMuted = isMicrophoneMuted();

			// If the mic is already muted and the previous timer has finished, the tone plays with
			// no mute handling.
			if(isMicMuted && mStartTimerForDtmfThread != null && !mStartTimerForDtmfThread.isAlive()) {
				playToneRelativeVolume(Dtmf);
			} else {
			
				if(mStartTimerForDtmfThread != null && mStartTimerForDtmfThread.isAlive()) {
					// stop previous thread if it's still alive really fast
					Log.d(LOG_TAG, "mStartTimerForDtmfThread clear previous one");
					try
					{
						// Interrupting the old timer runs its finally block, so it unmutes right
						// away if it had muted. The join waits at most 3 ms.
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
								// Unmutes only if this tone did the muting. An interrupted sleep
								// still reaches this point, so the mic is never left muted by the
								// timer.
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
		// Runs on its own thread because it does a blocking HTTP request.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				String callBackUrl = mSettings.getStr(ESetting.CallBackUrl);
				String serviceId = mSettings.getStr(ESetting.CallBackServiceId);
				String localNumber = mSettings.getStr(ESetting.CallBackLocalNumber);
				String userId = mSettings.getStr(ESetting.CallBackUserId);
				String userPwd = mSettings.getStr(ESetting.CallBackPassword);

				// Each %...% placeholder in the configured URL is replaced with its setting value,
				// and the remote number is substituted last. Placeholders that are absent are
				// skipped.
				if(callBackUrl.contains("%callbackserviceid%")) {
					callBackUrl = callBackUrl.replace("%callbackserviceid%", serviceId);
				}
				
				if(callBackUrl.contains("%callbacklocalnumber%")) {
					callBackUrl = callBackUrl.replace("%callbacklocalnumber%", localNumber);
				}

				if(callBackUrl.contains("%callbackuserid%")) {
					callBackUrl = callBackUrl.replace("%callbackuserid%", userId);
				}
				
				if(callBackUrl.contains("%callbackpassword%")) {
					callBackUrl = callBackUrl.replace("%callbackpassword%", userPwd);
				}
				
				if(callBackUrl.contains("%callbackremotenumber%")) {
					callBackUrl = callBackUrl.replace("%callbackremotenumber%", remotePhoneNumber);
				}
				
				// the password is masked so that it does not end up in the log
				Log.d(LOG_TAG, "callBackUrl: " + (TextUtils.isEmpty(userPwd) ? callBackUrl : callBackUrl.replace(userPwd, "****")));
				HttpClient client = Factories.getHttpClientFactory().newHttpClient();
				HttpGet req = new HttpGet(callBackUrl);
				
				try  {
					HttpResponse response = client.execute(req);
					InputStream is = response.getEntity().getContent();
					
					String result="";
					BufferedReader reader = new BufferedReader(new InputStreamReader(is),1024);
					String line = reader.readLine();
					while (line!=null){
						result+=line;
						line = reader.readLine();
					}
					// The response body is read fully but only logged; the result does not affect
					// the caller.
					Log.d(LOG_TAG, "response: " + result);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		Thread goCallback = new Thread(action);
		goCallback.start();
	}


	@Override
	public void onAudioStreamChanged(int audioStreamId)
	{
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
	
    /**
     * Returns true only when output was switched to the speaker. Leaving the speaker picks
     * Bluetooth first, then a wired headset, then the earpiece.
     */
    @Override
    public boolean toggleSpeakerphone()
    {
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
		switch(aEvent){
		case PACKET_LOSS:
			firePktLossInfo(aLoss);
			break;
		case NETWORK_ISSUE:
			fireNetworkLowQuality(aLowQuality);
			break;
		// Quality changes fire only when the value differs from the last one reported.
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
		// Items are copied while holding the source list's lock, so the copy is not taken during a
		// concurrent change. The copy is synchronized too.
		List<CallData> clone = (List<CallData>)Collections.<CallData>synchronizedList(new ArrayList<CallData>());
		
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
	
	/**
	 * Requires mLastGoodConnType to be set before the first call. A switch between cellular and
	 * WiFi marks the network address as changed in every call's analytics data. The last type is
	 * always stored afterwards.
	 */
	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType aConnType)
	{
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
        // An id with no entry reads as false.
        return mAutoRefreshCallStatisticsMap.get(aCallId);
    }

    @Override
    public void setAutoRefreshCallStatistics(int aCallId, boolean aAuto)
    {
    	// -1 is ignored. Turning auto-refresh off deletes the entry, so the map only ever holds
    	// true values.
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
	 	Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + number);

		try {
			PackageManager pm = mContext.getPackageManager();
		 	String strClassName;
		 	if(Utils.isTabletApp()){
				strClassName = "com.cpc.tablet.ui.MainActAlias";
		 	}else{
		 		strClassName = "com.lanvino.voip.ui.MainActAlias";
		 	}
			// Disables the tablet or phone activity alias. DONT_KILL_APP keeps the running process
			// alive through the component change.
			pm.setComponentEnabledSetting(new ComponentName(Utils.getPackageName(), strClassName ), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			startTimerForPriDialer();
		} catch ( Exception e ) {
			// A failure here is only logged; the native dial below still goes ahead.
			Log.d(LOG_TAG, "pm failed (1) - " + e);
		}

		PhoneController.directCallToNativeDialer(mContext, number);
		// Turn off battery saver
		if((EBatterySaverMode)mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class)!=EBatterySaverMode.Never )
		{
			// Battery saver is forced to Never both directly and through a committed update
			// transaction.
			mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			SettingsCtrl.SettingsUpdateTransaction tx = mSettings.startUpdateTransaction();
			tx.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			tx.commitUpdates();
		}
	}


}
