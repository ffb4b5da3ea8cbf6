package com.lanvino.common.controller.phone;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
    implements INetworkCtrlObserver,  IPhoneCtrlCallStat, IPhoneCtrlEvents, 
        ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver,
        ITAPISessionObserver{
	
	private final String LOG_TAG = PhoneController.class.getSimpleName();

	private IAccountsCtrlActions mAccounts;
	private BriaError mBriaError;
	private Context mContext;
	private IController mController;
	private ISettingsCtrlActions mSettings;

	private int mGenbandSpecificCall;
	private Timer mGenbandSpecificCallTimer;
	
	private Thread mStartTimerForPriDialerThread;
	private ArrayList<DialingPauseBean>dialingPauseBeans;
	private String pausesString;
	    
	/**
	 * Posts the body to the VQmon feedback URL on a background thread and reports success or the
	 * exception through fireOnVQmonServerPostFinished on the UI thread.
	 */
	private void asyncPostToServer(final String body) {
		new AsyncTask<String, Void, Pair<Boolean, Exception>>() {

			@Override
			protected Pair<Boolean, Exception> doInBackground(final String... params) {

				Pair<Boolean, Exception> result;
				try {
					final URL url = new URL(mSettings.getStr(ESetting.VQmonFeedbackPostUrl));
					// A URL without a port gives -1. HttpHost then uses the scheme default, and
					// AuthScope matches any port.
					HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
					HttpClient client = Factories.getHttpClientFactory().newHttpClient();

					// Setup authentication
					AuthScope scope = new AuthScope(target.getHostName(), target.getPort());
					Credentials credentials = new UsernamePasswordCredentials(mSettings.getStr(ESetting.VQmonFeedbackUsername),
							mSettings.getStr(ESetting.VQmonFeedbackPassword));
					((DefaultHttpClient) client).getCredentialsProvider().setCredentials(scope, credentials);

					// Append URL params.
					String user = URLEncoder.encode(mSettings.getStr(ESetting.ProvisioningUsername), "utf-8");
					String device = Utils.getDeviceId();
					String urlString = url.toExternalForm() + "?user=" + user + "&device=" + device;

					HttpPost request = new HttpPost(urlString);

					// Add the post param
					if (params != null && params.length > 0) {
						Log.d("VQmon-final", "Adding report to POST element");
						StringEntity postBody = new StringEntity(params[0], "utf-8");
						request.setEntity(postBody);
					}

					// Execute!
					HttpResponse response = client.execute(target, request);

					String result_response;
					HttpEntity entity = response.getEntity();
					// The response body is read only for the log; any response that arrives counts
					// as success, whatever its status.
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
				// result is never null, because every path in doInBackground assigns a Pair.
				fireOnVQmonServerPostFinished(result.first, result.second);
			}
		}.execute(body);

	}
		
	@Override
	public void OnTransferStatus(int nCallId, int nTransferStatus) {
		
		final CallData callData = getCall(nCallId);
		if (callData != null) {
			callData.setTransferStatus(nTransferStatus);
		} else {
			Log.e(LOG_TAG, "unexpected: callData == null");
		}

		// The call UI is forced on 404 even when no call matches the id.
		if (404 == nTransferStatus) {
			// force the call UI on a 404 transfer status
			fireOnForceCallUi();
		}
	}
	
	@Override
	public void displayMessage(final String aMessage){
		fireOnDisplayMessage(aMessage);
	}

    @Override
    public int call(final String aCallNumber, final String aCallSipUri, final String aCleanNumber, final CallData.ECallType aCallType) {
        return call(aCallNumber, aCallSipUri, aCleanNumber, false, false, CallData.ECallType.Generic, aCallType, false, -1);
    }
    
    @Override
	public boolean call7Params(String aCallNumber, String aCallSipUri, String aCleanNumber,
            boolean aMute, boolean aVideoCall, boolean usePrefix, int accountId) {
        return call(aCallNumber, aCallSipUri, aCleanNumber, aMute, aVideoCall, CallData.ECallType.Generic, CallData.ECallType.Generic, usePrefix, accountId) != 0;
	}

    @Override
    public boolean grabCall(String aCallNumber, String aCleanNumber) {
        return call(aCallNumber, aCleanNumber, null, false, true, CallData.ECallType.Generic, false) != 0;
    }

    @Override
	public boolean callVideo(final String aCallNumber, final String aCallSipUri) { 
        return call(aCallNumber, aCallSipUri, null, true, false, CallData.ECallType.Generic, false) != 0;
    }
    
    @Override
    public boolean callVideo(final String aCallNumber, final String aCleanNumber, final String aCallSipUri) {
        return call(aCallNumber, aCleanNumber, aCallSipUri, true, false, CallData.ECallType.Generic, false) != 0;
    }

    @Override
    public int prefixCall(final String aCallNumber, final String aCallSipUri, final String aCleanNumber) {       
        return call(aCallNumber, aCallSipUri, aCleanNumber, false, false, CallData.ECallType.Generic, true);
    }

    /**
     * Restarts a one-minute thread that then resets the main launcher alias to its default enabled
     * state without killing the app.
     */
    @Override
    public void startTimerForPriDialer() {
    	Log.d(LOG_TAG, "startTimerForPriDialer");
    	if(null != mStartTimerForPriDialerThread){
    		
    		if(mStartTimerForPriDialerThread.isAlive()){
    			Log.d(LOG_TAG, "startTimerForPriDialer clear previous one");
    			try {
    				mStartTimerForPriDialerThread.interrupt();
    				// Waits at most 3 ms for the old thread; the reference is dropped whether or
    				// not it has ended.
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
     * Splits a dial string at commas and rebuilds dialingPauseBeans; returns the part before the
     * first comma. Each empty segment adds one second to the next pause. For "123,,456,7" it
     * returns "123" and queues "456" after 2 s, then "7" after 1 s. Trailing commas give no entry
     * because split drops trailing empty strings, and a leading comma makes the result "". A null
     * number throws.
     */
    private String arrangePauses(String aCallNumber){

    	int firstIndex = aCallNumber.indexOf(",");
    	if(firstIndex < 0){
    		// pausesString keeps everything from the first comma on, the commas included, or ""
    		// when there is none.
    		this.pausesString = "";
    	}else{
    		this.pausesString = aCallNumber.substring(firstIndex);
    	}

		dialingPauseBeans = new ArrayList<DialingPauseBean>();
		DialingPauseBean dialingPauseBean;

		int delay = 1;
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

		return (splitedPauses == null || splitedPauses.length == 0) ? aCallNumber : splitedPauses[0];
    }
    
    /**
     * Sends the queued digits on a new thread, sleeping each entry's seconds before it. The list
     * is read from the field when the thread runs, not when this is called.
     */
    private void executePauses(final int callId){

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
	 * Returns true when the URI matches the call grabber URI, the Meet Me URI, that URI followed
	 * by exactly "QS", or the grabber CS number, each only if enabled. With Genband off or the
	 * primary account unregistered it returns false. A null URI falls back to the active call's
	 * remote user, and to false when no call is active.
	 */
	@Override
	public boolean genbandQSfeature(String aCallSipUri)
	{
		boolean addToList = false;
		if(aCallSipUri == null)
		{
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
							// With Meet Me URI "8000", "8000QS" matches but "8000QSX" and "8000"
							// plus nothing do not.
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
     * Returns 0 when this path does not take the call, 1 when it was handled here or shown as
     * failed by a toast, and -1 when it failed. Most -1 paths leave the message in mBriaError.
     */
    private int genbandSpecificCall(Account acc, String aCallNumber, String aGenbandCallAdditional, String aCallSipUri, final boolean aMute, final boolean aVideoCall, final boolean usePrefix, int accountId) {
        // A null account only records the error here; with Genband off the method still returns 0
        // with mBriaError set.
        if(acc == null)
        {
        	mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
        }
        
		if (mSettings.genbandEnabled()) {
			INetworkCtrlObserver.EConnType connType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
			// Any connection that is not cellular, including none, is treated as Wi-Fi.
			if (connType != INetworkCtrlObserver.EConnType.CellLowSpeed && connType != INetworkCtrlObserver.EConnType.CellHighSpeed) {
				Log.d(LOG_TAG, "This is wifi.");    
				if (acc != null && !acc.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
					Log.d(LOG_TAG, "wifi calling mode not enabled");
					return 0;
				}
			}

			if(acc != null && acc.getAccountStatus().isRegistered())
			{
				// An accountId other than -1 is used as the calling mode in place of the mode
				// stored in the account.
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
				// The Toast must be made on a thread with a Looper, so this mode needs the caller
				// to run on one.
				case 0:// none
					String tCallFailed = Utils.getResourceString("tPhoneTabCallFailed");
					tCallFailed += " (" + Utils.getResourceString("tMobileDataCallingMode") + " - " + Utils.getResourceString("tNone") + ")";
					Toast.makeText(mContext, tCallFailed, Toast.LENGTH_LONG).show();
					return 1;
				// Mode 1 sets no marker, so the result depends on the marker left by an earlier
				// call. After a cancel it is -1 and 0 is returned.
				case 1:
					break;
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
				// Receivers read the array by position: number, additional, SIP URI, mute, video,
				// prefix.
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

			// Only one 10 s timer exists at a time. When it fires, the marker drops to -1 and the
			// timer is cleared, so the next specific call can arm a new one.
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
     * Builds "<conference>@<domain>;accesscode=<code>;chairpin=<pin>". The PIN is added only after
     * an access code, and ";chairpin" appears with no value when the PIN is empty. Returns "" when
     * the account or conference URI is missing.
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
		if (0 < mGenbandSpecificCall) {
			mGenbandSpecificCall = -1;
		}

		if (null != mGenbandSpecificCallTimer) {
			mGenbandSpecificCallTimer.cancel();
			mGenbandSpecificCallTimer.purge();
			mGenbandSpecificCallTimer = null;
		}
	}
    
    /**
     * Static, so one pending number is shared by every instance; the one-argument overload fails
     * if it was never set.
     */
    private static String mCleanNumberToBeCalledWithNativeDialer;
    public static void setmNumberToBeCalledWithNativeDialer(String aNumberToBeCalledWithNativeDialer){
        PhoneController.mCleanNumberToBeCalledWithNativeDialer = aNumberToBeCalledWithNativeDialer;
    }
    
    public static void directCallToNativeDialer(Context context){
        directCallToNativeDialer(context, mCleanNumberToBeCalledWithNativeDialer);
    }
    
    /**
     * Lower-cases the number and drops the letters a to z, keeping digits and all other
     * characters, so "Ext555b" dials "555". ACTION_CALL needs the CALL_PHONE permission. NEW_TASK
     * lets a non-Activity context start the dialer.
     */
    public static void directCallToNativeDialer(Context context, String aNumberToBeCalledWithNativeDialer){
	    String number = aNumberToBeCalledWithNativeDialer.toLowerCase(Locale.getDefault());
		String dialThis = ""; 
        for (int i=0; i<number.length(); i++){
            if ((int)number.charAt(i) < (int)'a' || (int)number.charAt(i) > (int)'z')
                dialThis += number.charAt(i);
        }
    
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + dialThis)); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        context.startActivity(intent);
	}

    private int call(final String aCallNumber, final String aCleanNumber, final String aCallSipUri, final boolean aMute,
            final boolean aVideoCall, CallData.ECallType intercomCallType, final boolean usePrefix) {
        return call(aCallNumber, aCleanNumber, aCallSipUri, aMute, aVideoCall, intercomCallType, CallData.ECallType.Generic, usePrefix, -1);
    }
	
}
