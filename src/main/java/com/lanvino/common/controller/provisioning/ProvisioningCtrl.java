/*
 * Runs the client's remote provisioning: it logs a user in against a provisioning server,
 * downloads an XML configuration and writes it into settings, GUI visibilities and SIP account
 * slots. Each login, refresh or device registration becomes a ProvRequest that
 * startProvisioningRequest hands to ProvAsyncTask. The background step sends the HTTP request,
 * following a limited number of redirects, and parses the reply. handleProvisioningResponse then
 * runs on the main thread and decides whether to apply the data, wait, retry or log out. While a
 * request waits for a network connection or for calls to end it is held in mCurrentProvRequest,
 * and the network and phone observer callbacks resume it.
 */
package com.lanvino.common.controller.provisioning;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.CustomSipHeader;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.DnsServer;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.Rule;
import com.lanvino.common.controller.provisioning.ProvisioningData.Codec;
import com.lanvino.common.controller.provisioning.ProvisioningData.Data;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiElement;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ENatTravStrategyElem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.mdm.gd.GoodProvisioningHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.https.BriaSslCertValidationManager;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Serves as the provisioning controller returned by getEvents and also observes the license,
 * network and phone controllers. It attaches to the network and phone controllers only while a
 * request waits on them, and detaches once the awaited event arrives.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> implements ILicenseCtrlObserver, INetworkCtrlObserver, IPhoneCtrlObserver, IProvisioningCtrlActions {
	
	public static String ONBOARDINGURLTAG = "ONBOARDINGURL";
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the controller. Refresh and registration-retry runnables run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private IController mController;
	
	/**
	 * Maps provisioning XML names to settings and GUI keys. It is null until initializeGuiKeyMap
	 * runs, and both parsing and every apply step look names up through it.
	 */
	private ProvisioningMap mProvMap;
	
	/**
	 * Starts as LoggedOut. logIn moves it to TryingToLogin. It becomes LoggedIn after a
	 * non-refresh login is applied, or when a failure falls inside the login grace period. logOut
	 * moves it back to LoggedOut.
	 */
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	private ProvRequest mLastLoginProvRequest;              //keeps last request that was a result of login action
	private ProvRequest mLastFinishedProvRequest;                  //keeps last request whose provisioning data was applied
	/**
	 * Overwritten by every startProvisioningRequest, so only one request is tracked at a time. The
	 * network, phone and license callbacks all resume this one.
	 */
	private ProvRequest mCurrentProvRequest;                    //keeps current provisioning request that is in progress
	
	private ISettingsCtrlActions mSettingsCtrl;
	private IPhoneCtrlEvents mPhoneCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private ICallHeadCtrlActions mCallHeadCtrl;
	/**
	 * Set when initializeGuiKeyMap starts an automatic login and cleared again by logOut.
	 */
	private boolean mAutologinStarted = false;
	/**
	 * Set by logOut so that a later initializeGuiKeyMap does not log in automatically. The next
	 * logIn with a non-empty password clears it.
	 */
	private boolean mAutologinDisabled = false;
	private boolean mSkippedLogin = false;
	/**
	 * Created lazily by saveCcsOnboardingData, so reads made before the first save return null.
	 */
	private Map<String, String> mCcsOnboardingData;

	/**
	 * Keyed by the userProfile value of the login response, and null until
	 * initializeUserProfileVisibilities is called.
	 */
	private Map<String,Map<IGuiKey, EGuiVisibility>> mUserProfileVisibilities;

	/**
	 * State for device registration retries: how many retries have started, and the delay in
	 * milliseconds for the next one. The delay starts at 2000 and doubles after each scheduled
	 * retry.
	 */
	private int mRetryTimes = 0;
	private long mRetryBackoff = 2000;
	
	/**
	 * Caches the peer controllers' interfaces. It must run before initializeGuiKeyMap or any
	 * login, because those read settings through mSettingsCtrl. The parameter has the same name as
	 * the field, so the field is assigned through this.
	 */
	@Override
	public void onStartCtrl(IController mController, Context context) {
		this.mController = mController;
		mPhoneCtrl = (IPhoneCtrlEvents)(this.mController.getPhoneCtrl().getEvents());
		mSettingsCtrl = (ISettingsCtrlActions)(this.mController.getSettingsCtrl().getEvents());
		mCallHeadCtrl = (ICallHeadCtrlActions)(this.mController.getCallHeadCtrl().getEvents());
		mAccountsCtrl = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}
	
	/**
	 * Builds the XML name map first, because parsing needs it. It then logs in with the stored
	 * credentials, but only if auto-login is enabled and no earlier logOut has disabled it.
	 */
	@Override
	public void initializeGuiKeyMap(Map<String, IGuiKey> guiMap){
		mProvMap =  new ProvisioningCcsMap(guiMap);
		
		if (mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin) && !mAutologinDisabled) {
			
			final String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);			
			final String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);			
			
			// Both URLs are read in the scope of the stored username. A refresh URL that is not
			// blank replaces the server URL for this automatic login only.
			String servUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningServerUrl);
			String refreshUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningRefreshUrl);
			if (refreshUrl != null && ! refreshUrl.trim().isEmpty()) {
				Log.d("ProvisioningCtrl", "Using RefreshUrl for login: " + refreshUrl);
				servUrl = refreshUrl;
			} else {
				Log.d("ProvisioningCtrl", "RefreshURL is empty!");
			}
			
			final String serverUrl = servUrl;
			
			boolean rememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
			
			// Auto-login needs all three values to be non-empty and the remember-password flag to
			// be set. Otherwise nothing happens and the login state stays LoggedOut.
			if (username != null && username.length() > 0 && 
					password != null && password.length() > 0 && 
					serverUrl != null && serverUrl.length() > 0 && rememberPassword)
			{
				mAutologinStarted = true;
				logIn(username, password, serverUrl);
			}
		}
	}

	/**
	 * Keeps a reference to the caller's map; applyUserProfileSettings later reads it per profile.
	 */
	@Override
	public void initializeUserProfileVisibilities(Map<String,Map<IGuiKey, EGuiVisibility>> visibilities) {
		this.mUserProfileVisibilities = visibilities;
	};
	
	/**
	 * Starts a new non-refresh request. If the password is null or empty the call does nothing: no
	 * state change, no notification and no request.
	 */
	public void logIn(final String username, final String password, final String serverUrl) {
		if (password != null && password.length() != 0) {
        	// Observers see TryingToLogin before the request is queued, so the UI can show
        	// progress before the asynchronous result arrives.
        	mLoginState = EProvisioningLoginState.TryingToLogin;
			fireOnLoginStateChanged(mLoginState);
			
			ProvRequest loginRequest = new ProvRequest();			
			loginRequest.isRefresh = false;
			loginRequest.username = username;
			loginRequest.password = password;
			loginRequest.serverUrl = serverUrl;
			startProvisioningRequest(loginRequest);
			
			// Clearing the flag lets initializeGuiKeyMap log in automatically again after this
			// explicit login.
			mAutologinDisabled = false;
		}
	}

	/**
	 * Saves the credentials in one settings transaction and then logs in. Both branches store the
	 * username and password. They differ in the remember flag and in whether the given server URL
	 * or the default one is stored. The login itself always uses the given URL.
	 */
	@Override
	public void logIn(final String username, final String password, final String serverUrl, boolean rememberPassword) {
		final SettingsCtrl.SettingsUpdateTransaction update = mSettingsCtrl.startUpdateTransaction();
		if (rememberPassword) {
			update.set(ESetting.ProvisioningUsername, username);
			update.set(ESetting.ProvisioningPassword, password);
			update.set(ESetting.ProvisioningRememberPassword, true);
			update.set(ESetting.ProvisioningServerUrl, serverUrl);
			
		} else {
			//Do not remember the server URL, restore the default one
			update.set(ESetting.ProvisioningUsername, username);
			update.set(ESetting.ProvisioningPassword, password);
			update.set(ESetting.ProvisioningRememberPassword, false);
			update.set(ESetting.ProvisioningServerUrl, mSettingsCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
		}
		
		// Committed before logIn, so later reads from settings, such as those in
		// applyProvisioningData, see the new credentials.
		update.commitUpdates();
		
		logIn(username, password, serverUrl);
	}

	/**
	 * Logs in again with the stored credentials, reading the server URL in the stored user's
	 * scope. Unlike auto-login, it does not require the remember-password flag.
	 */
	@Override
	public void logInPush() {
		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);			
		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);			
		String serverUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningServerUrl);
		
		if (username != null && username.length() > 0 && 
				password != null && password.length() > 0 && 
				serverUrl != null && serverUrl.length() > 0) {
			logIn(username, password, serverUrl);
		}
	}
	
	/**
	 * Ends the session in this order: push unregistration, call teardown, refresh cancellation,
	 * account unregistration, cookie and cache clearing, and settings-user reset, then it notifies
	 * LoggedOut. The failure paths of handleProvisioningResponse and the license callback also
	 * call it.
	 */
	@Override
	public void logOut() {
		// Unregisters from push only when the push feature is on and at least one enabled SIP push
		// account exists.
		if (mSettingsCtrl.getBool(ESetting.FeaturePush) && !mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).isEmpty()) {
			((IPushCtrlActions)mController.getPushCtrl().getEvents()).registerToPushServer(false);
		}
		// With one-time provisioning enabled, logging out switches FeatureProvisioning back on.
		if (Controllers.get().settings.getBool(ESetting.FeatureProvisioningOnce)) {
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
		}
		
		if(mSettingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
			// When the clear-password feature is on, the stored provisioning password is blanked.
			// Auto-login and logInPush both require a non-empty password, so they will then not
			// start.
			SettingsCtrl.SettingsUpdateTransaction unlid = mSettingsCtrl.startUpdateTransaction();
			unlid.set(ESetting.ProvisioningPassword, "");
			unlid.commitUpdates();
		}
		
		//Ensure all calls are terminated
		List<CallData> calls = mPhoneCtrl.getCallListCopy();
		// Hangs up every call in the list returned by getCallListCopy before the accounts are
		// unregistered.
		for (Iterator<CallData> iterator = calls.iterator(); iterator.hasNext();) {
			CallData call = iterator.next();
			mPhoneCtrl.hangup(call.getCallId());
		}
		mCallHeadCtrl.hideCallHeads();
		
		mAutologinStarted = false;
		
		// Removes the pending refresh runnable so that no refresh request starts after logout.
		if (mProvRefreshTask != null) {
			mHandler.removeCallbacks(mProvRefreshTask);
		}
		
		mAccountsCtrl.unregisterAllAccounts();
		// Cookies and the HTTP cache are cleared only when the state was LoggedIn. A logout during
		// TryingToLogin leaves them in place.
		if (EProvisioningLoginState.LoggedIn == mLoginState) {
			CookieUtils.removeAllCookies();
			HttpRequestManager.getInstance(mController).clearCache();
		}
		mLoginState = EProvisioningLoginState.LoggedOut;
		// clear the current settings user
		mSettingsCtrl.setUser("");
		
		fireOnLoginStateChanged(mLoginState);
		// Set last, after observers are notified. initializeGuiKeyMap will not log in
		// automatically again until logIn clears it.
		mAutologinDisabled = true;
	}
	
	@Override
	public EProvisioningLoginState getLoginState() {
		return mLoginState;
	}
	
	/**
	 * Records the request as the current one and runs it on a new ProvAsyncTask. A refresh with no
	 * data connection is not sent: it waits in WaitingNetworkConnection with the time the wait
	 * began, and onDataConnected resumes it. Only refreshes wait for the network; logins are sent
	 * regardless.
	 */
	private void startProvisioningRequest(ProvRequest provRequest) {
		mCurrentProvRequest = provRequest;
		
		//Ensure the data connection is present for the refresh request
		if (mCurrentProvRequest.isRefresh && ((INetworkCtrlEvents)(mController.getNetworkCtrl().getEvents())).getConnectionStatus() == EConnType.None) {
			mCurrentProvRequest.state = EProvRequestState.WaitingNetworkConnection;
			// This time lets onDataConnected extend the login expiration by however long the
			// refresh was delayed.
			mCurrentProvRequest.refreshDelayedTime = System.currentTimeMillis();
			mController.getNetworkCtrl().getObservable().attachObserver(this);
		} else {
			new ProvAsyncTask().execute(provRequest);
		}
	}
	
	/**
	 * Runs on the AsyncTask background thread. It resets the state and the response text. In the
	 * special build variant detected by Utils it delegates to a separate handler and parses the
	 * result only if one is returned; otherwise doQuery performs the HTTP exchange.
	 */
	private void queryProvisioningServer(ProvRequest request) {
		Log.d("ProvisioningCtrl", "queryProvisioningServer() called - " + request.serverUrl);
		request.state = EProvRequestState.ContactingProvServer;
		request.responseData = "";
		
		if (Utils.isGoodDynamicsBuild()){
			GoodProvisioningHandler goodH = new GoodProvisioningHandler(mController, request);
			ProvRequest response = goodH.queryProvisioningServer();
			if (response!= null) {
				parseProvisioningResponse(response);
			}
			
		} else {
			doQuery(request);
		}

	}

	/**
	 * Makes up to five HTTP attempts in one loop that handles both redirects and retries. A 200
	 * reply ends the loop after the body is read. A followed 3xx switches serverUrl. Codes of 400
	 * and above, except 404, 408 and 503, end the loop as final errors. Any other code, and EOF or
	 * SSL exceptions, use up an attempt and try again. Other exceptions set httpException and
	 * return without parsing.
	 */
	private void doQuery(ProvRequest request){

		String serverUrl = request.serverUrl;
		
		boolean done = false;
		int iterationCount = 0;
		int maxIterations = 5;  // limit num of iterations in case of any bug in the redirection loop
		while (! done && (iterationCount < maxIterations)) {
			
			iterationCount ++;
			HttpURLConnection connection = null;
            try {
				//Request is a POST with LoginRequest as a body, or an authenticated GET for server type 1
				Log.d("ProvisioningCtrl", "queryProvisioningServer - Sending provisioning request to: " + serverUrl);
				URL url = new URL(serverUrl);
				
				connection = (HttpURLConnection) url.openConnection();
				BriaSslCertValidationManager.setGeneralCertValidation(connection);
				// The setting is in seconds. For example, 30 becomes 30000 ms, used for both
				// connect and read timeouts in the POST branch and passed to the authentication
				// helper in the GET branch.
				int connTimeout = mSettingsCtrl.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
				// Redirects are handled by this loop rather than by HttpURLConnection, so the
				// check that refuses a move away from https below can apply.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("User-Agent", LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
				Log.d("ProvisioningCtrl", "follow redirects " +	connection.getInstanceFollowRedirects());

				if(mSettingsCtrl.getInt(ESetting.ProvisioningServerType) == 1)
				{
					// The helper returns the connection that the response is read from, and it
					// replaces the one opened above.
					connection = HttpBasicUtility.handleHttpAuthentication(
							connection, request.username, request.password,
							"GET", connTimeout, LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)), true, false, null);
				}
				else
				{
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(connTimeout);
					connection.setReadTimeout(connTimeout);
					if (mSettingsCtrl.getBool(ESetting.ProvisioningServHttpAuth))
					{
						// HTTP basic authorisation for provisioning
						connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
						// The credentials are username:password in Base64 without line wrapping.
						// They are sent up front with the cookie header instead of waiting for a
						// challenge.
						String authStr = request.username + ":" + request.password;
						String encoded = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
						connection.setRequestProperty("Authorization", "Basic " + encoded);
					}
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml");
					// The XML is generated again on every attempt and stored on the request. The
					// password attribute is masked only in the logged copy.
					request.requestXml = ProvisioningUtils.generateProvRequestXml(mController, request.username, request.password, request.pushToken, request.reqType);
					Log.d("ProvisioningCtrl", "Provisioning Request:\n" + request.requestXml.replaceAll("password=\"(.*?)\"","password=\"**********\""));

					// Fixed-length streaming needs the exact byte count. It is taken from
					// getBytes() on the same string, with the same default charset used for the
					// write.
					connection.setFixedLengthStreamingMode(request.requestXml.getBytes().length);
					OutputStream os = new BufferedOutputStream(connection.getOutputStream());
					os.write(request.requestXml.getBytes());

					os.flush();
					os.close();
				}

				//Read response from server
				request.httpResponseCode = connection.getResponseCode();
				// Set for every reply, not only successful ones, so after several attempts it
				// holds the time of the last one.
				request.provisioningResponseTime = System.currentTimeMillis();
				if (request.httpResponseCode == HttpURLConnection.HTTP_OK) {
					/*
                     * read request result
					 */
					done = true;
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String data;
					// use two string buffers to ensure that the sensitive data do not get into the log
					StringBuilder sb = new StringBuilder(4000);
					StringBuilder log = new StringBuilder(4000);

					Log.d("ProvisioningCtrl", "[Provisioning Response]: " + request.serverUrl);
					// Each line goes into the parse buffer unchanged, except that runs of four
					// spaces become tabs. It also goes, with passwords hidden, into the log
					// buffer. A log chunk is flushed before any line that would push it past 4000
					// characters, unless the chunk is empty, so one very long line still forms a
					// single oversized chunk.
					while ((data = in.readLine()) != null) {
						data = data.replaceAll("    ", "\t");
						sb.append(data);
						sb.append("\n");

						data = ProvisioningUtils.hidePasswordsForLogs(data);
						if (log.length() > 0 && log.length() + data.length() > 4000) {
							String logString = log.toString();
							// Chunks are kept on the request so that logLastProvisioningResponse
							// can replay them later.
							request.responseDataLog.add(logString);
							Log.d("ProvisioningCtrl", logString);
							log = new StringBuilder(4000);
						}

						log.append(data);
						log.append("\n");
					}
					in.close();

					if (log.length() > 0) {
						String logString = log.toString();
						request.responseDataLog.add(logString);
						Log.d("ProvisioningCtrl", logString);
					}

					request.responseData = sb.toString();

				} else if (request.httpResponseCode >= 300 && request.httpResponseCode < 400) {
					done = false;  // request is redirected

					//get the new location and try to resend the request
					String location = connection.getHeaderField("Location");
					// Location may be relative, so it is resolved against the current URL. If the
					// header is missing, or the redirect leaves https for another scheme, the loop
					// stops with the 3xx code kept, and no parse happens.
					URL redirectUrl = location == null ? null : new URL(url, location);
					if (redirectUrl == null || ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(redirectUrl.getProtocol()))) {
						Log.e("ProvisioningCtrl", "Not following redirection to " + location);
						done = true;
					} else {
						// Following the redirect uses up one of the five attempts. The next
						// iteration opens a new connection to this URL.
						serverUrl = redirectUrl.toString();
						Log.d("ProvisioningCtrl", "Got redirection to " + serverUrl);
					}
				} else if (request.httpResponseCode >= 400 && request.httpResponseCode != 404
						&& request.httpResponseCode != 408 && request.httpResponseCode != 503) {
					// error reply codes that are not worth retrying
					done = true;
				}
				// any other reply code is retried

				Log.d("ProvisioningCtrl", "queryProvisioningServer - Closing connection.");
				connection.disconnect();
			}
			catch(Exception e)	{
				Log.d("ProvisioningCtrl", e.getClass().toString());
				// EOF and SSL failures are detected by matching the exception text and are
				// retried. If all five attempts fail this way, the loop ends with httpResponseCode
				// still 0 and httpException false, which handleProvisioningResponse reports as a
				// generic retrieval error.
				if(e.toString().contains("EOFException") || e.toString().contains("SSLException"))
				{
					Log.d("ProvisioningCtrl", "queryProvisioningServer - Closing connection.");
					connection.disconnect();
					continue;
				}
				Log.e("ProvisioningCtrl", "queryProvisioningServer - Error performing HTTP post request: " + e);
				if (connection != null) {
					connection.disconnect();
				}
				// Marks a transport failure. handleProvisioningResponse later reports it as either
				// no network or a server contact error, depending on connectivity at that moment.
				request.httpException = true;
				return;
			}
		}

		// When the loop ends without a 200, nothing is parsed and provisioningData is left as it
		// was. For a new request that means null, and the response handler decides only from the
		// code and the flags.
		if (request.httpResponseCode != HttpURLConnection.HTTP_OK) {
			Log.e("ProvisioningCtrl", "queryProvisioningServer - Unable to retrieve provisioning data, server status code = " + request.httpResponseCode);
		}
		else {
			parseProvisioningResponse(request);
		}

		
	}
	
	/**
	 * Fills a new ProvisioningData on the request through the SAX handler, which resolves element
	 * names via mProvMap. When decryption is enabled, the body is first decrypted with the
	 * username, outside the try. Any failure inside the try sets xmlParsingException and leaves
	 * the partly filled data on the request.
	 */
	private void parseProvisioningResponse(ProvRequest request) {
		String responseData = request.responseData;
		
		//decrypt the response data
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningDecryption))
		{
			responseData = ProvisioningDecrypter.decrypt(responseData, request.username);
		}
		
		try {
			request.state = EProvRequestState.ParsingProvResponse;
			// A new object for each parse, so data from an earlier attempt with a reused request
			// is not mixed in.
			request.provisioningData = new ProvisioningData();
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
			// the handler matches elements by local name, which only a namespace-aware parser reports
			factory.setNamespaceAware(true);
			// do not resolve external entities of the server response
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser parser = factory.newSAXParser(); 
			XMLReader reader = parser.getXMLReader(); 
			// The handler writes parsed values into request.provisioningData and may consult
			// mSettingsCtrl while doing so.
			ProvisioningCcsXmlHandler handler = new ProvisioningCcsXmlHandler(mProvMap, request.provisioningData, mSettingsCtrl);
			reader.setContentHandler(handler); 
			// The response string is parsed from its UTF-8 bytes.
			parser.parse(new ByteArrayInputStream(responseData.getBytes("UTF-8")), handler);
		} catch (Exception ex) {
			Log.e("ProvisioningCtrl", "parseProvisioningResponse - XML Parsing Exception.", ex);
			request.xmlParsingException = true;
		}
	}
	
	/**
	 * Runs on the main thread after each attempt, and again from onPhoneStateChanged when a
	 * request was waiting for calls to end. It checks for a wipe request first, then the device
	 * registration path, then the normal login and refresh path.
	 */
	private void handleProvisioningResponse(final ProvRequest provRequest) {

		Log.d("ProvisioningCtrl", "handleProvisioningResponse called");

		// A wipe flag in the login response takes precedence over everything else. Only the
		// WipeData error is fired; nothing is applied and no logout happens here.
		if (provRequest != null && provRequest.provisioningData != null
				&& provRequest.provisioningData.getLoginResponse() != null
				&& provRequest.provisioningData.getLoginResponse().wipeData)
		{
			// request to wipe application data
			ActivityManager am = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			Log.d("ProvisioningCtrl", "handleProvisioningResponse request to clear data");
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.WipeData));
		}
		else if(mSettingsCtrl.getBool(ESetting.FeatureDeviceRegistration) && provRequest.reqType == ProvisioningUtils.EProvType.REGISTER)
		{
			// Registration succeeds only with a 200 reply, no transport or parse error, and a
			// non-empty userProfile. The userProfile value is then stored as the provisioning
			// password, and the retry state is reset.
			if (provRequest.httpResponseCode == 200 && !provRequest.httpException
					&& !provRequest.xmlParsingException
					&& provRequest.provisioningData != null
					&& provRequest.provisioningData.getLoginResponse() != null
					&& !TextUtils.isEmpty(provRequest.provisioningData.getLoginResponse().userProfile))
			{
				final String phoneId = provRequest.provisioningData.getLoginResponse().userProfile;
				Log.d("ProvisioningCtrl", "Device registration succeeded phoneid - " + phoneId);
				SettingsCtrl.SettingsUpdateTransaction update = mSettingsCtrl.startUpdateTransaction();
				update.set(ESetting.ProvisioningPassword, phoneId);
				update.commitUpdates();
				mRetryTimes = 0;
				mRetryBackoff = 2000;
			}
			else if ( mRetryTimes > 5 )
			{
				// Once more than five retries have started, the state is reset and no further
				// retry is scheduled.
				mRetryTimes = 0;
				mRetryBackoff = 2000;
			}
			else // retry device registration
			{
				// Each retry reuses the same request object. The count rises when a retry starts,
				// which is before its reply is handled. Repeated failures therefore give retries
				// after 2, 4, 8, 16, 32 and 64 seconds; when the sixth fails, the count of 6
				// passes the limit.
				Runnable retry = new Runnable() {
					@Override
					public void run() {
						Log.d("ProvisioningCtrl", "Retry device reg");
						startProvisioningRequest(provRequest);
						mRetryTimes++;
					}
				};
				mHandler.postDelayed(retry, mRetryBackoff);
				mRetryBackoff *= 2;
			}
		}
		else {
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
			SettingsCtrl.SettingsUpdateTransaction update = mSettingsCtrl.startUpdateTransaction();

			
			//Check if there is ongoing call.
			if (phoneCtrl.getEvents().getCallCount() > 0) {
				// Settings are never applied while a call is active. The request waits in
				// WaitingCallEnd, and onPhoneStateChanged calls this method again.
				phoneCtrl.getObservable().attachObserver(this);
				provRequest.state = EProvRequestState.WaitingCallEnd;
			} else {				
				if (provRequest.httpResponseCode == 200 && !provRequest.httpException
						&& !provRequest.xmlParsingException) {
					// A 200 reply whose parsed login response reports failure fires ProvLoginError
					// with the server's error text and then logs out.
					if (!provRequest.provisioningData.getLoginResponse().success) {					
						ProvisioningError error = new ProvisioningError(EProvisioningError.ProvLoginError);
						error.setErrorMsg(provRequest.provisioningData.getLoginResponse().errorText);
						
						fireOnProvisioningError(error);
						logOut();
					}
					else {
						String licenseKey = provRequest.provisioningData.getLoginResponse().licenseKey;
						
						// With one-time provisioning, the current credentials are saved as the
						// stored pair. The failure branch below compares against this pair to
						// decide whether to skip the re-login error.
						if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
							SettingsCtrl.SettingsUpdateTransaction settingsUpdate = mSettingsCtrl.startUpdateTransaction();
							settingsUpdate.set(ESetting.StoredProvisioningUsername, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
							settingsUpdate.set(ESetting.StoredProvisioningPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
							settingsUpdate.commitUpdates();
						}
						// Applying may itself end with a RequiredFieldMissing error; the login
						// state is changed only inside applyProvisioningData.
						applyProvisioningData(provRequest);			
					}
					
				} 
				else { //there was a problem with provisioning response
					// A failed request with one-time provisioning, at least one account, and
					// stored credentials equal to the current ones only fires SikpReLoginError.
					// The session and accounts are kept.
					if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsCtrl.getAccounts().size() > 0 
							&& mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))
							&& mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))){
						fireOnProvisioningError(new ProvisioningError(EProvisioningError.SikpReLoginError));
					}
					else {
						//check if user is logged in (grace period > current_time)
						Date now = new Date ();
						// Within the grace period, a failure keeps or restores LoggedIn and
						// schedules the next refresh. For example, if the expiration is one hour
						// ahead, failures during that hour do not log out. Outside it, a failed
						// refresh is rescheduled unless LogoutOnRefreshFailure is set, and a
						// failed login always falls through to an error and logout.
						long nowTimeMs = now.getTime();
						long loginExpiration = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
						if (loginExpiration > 0 && loginExpiration > nowTimeMs) {
							if (mLoginState != EProvisioningLoginState.LoggedIn) {
								mLoginState = EProvisioningLoginState.LoggedIn;
								// Restoring LoggedIn after a failure reinitialises the accounts
								// from settings that were written by the last successful apply.
								mAccountsCtrl.reInit();	
								fireOnLoginStateChanged(mLoginState);	
							}					
							
							//schedule next refresh
							scheduleRefresh(mSettingsCtrl, null);
						} else {
							//check if LogoutOnRefreshFailure is set to 1 (true)
							if (provRequest.isRefresh && !mSettingsCtrl.getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {
								//schedule next refresh
								scheduleRefresh(mSettingsCtrl, null);
							}
							else
							{						
								// The reported error is chosen in this order: parse failure; then
								// a transport failure or negative code, split by current
								// connectivity; then 401; then any other code.
								if (provRequest.xmlParsingException) {
									fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorParsingProvResponse));
								} else {
									if (provRequest.httpException || provRequest.httpResponseCode < 0) {
										if (((INetworkCtrlEvents)(mController.getNetworkCtrl().getEvents())).getConnectionStatus() == EConnType.None) {
											fireOnProvisioningError(new ProvisioningError(EProvisioningError.NoNetworkConnectivity)); 
										} else {
											fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorContactingProvServer));									
										}
									} else if (provRequest.httpResponseCode == 401) {
										fireOnProvisioningError(new ProvisioningError(EProvisioningError.Unauthorized));
									}
									else {
										fireOnProvisioningError(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData));	
									}
								}
								// Every error in this branch ends in logout, which also cancels
								// any scheduled refresh.
								logOut();
							}
						}										
					}
				}				
			}
		}
	}
	
	/**
	 * Writes one parsed response into a single settings transaction: login-response values,
	 * profile overlays, core data, codecs, monitored lines, app, GUI and LDAP data, visibilities,
	 * SIP timer defaults and the refresh schedule, followed by the account slots. The transaction
	 * is committed only when provisionAccounts returns Success. Template visibility changes made
	 * through applyGuiViewToAccTemplate go directly to the templates returned by the settings
	 * controller.
	 */
	private void applyProvisioningData(ProvRequest provRequest) {
		Log.d("ProvisioningCtrl", "applyProvisioningData called.");
		
		provRequest.state = EProvRequestState.ApplyingProvData;
		
		ProvisioningData data = provRequest.provisioningData;
		// These values are read before setUser is called and set again in the transaction opened
		// after it.
		String userName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		boolean rememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
		String provServerUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
		//for single login
		String storedProvisioningUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
		//for single logins
		String storedProvisioningPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
		
		mSettingsCtrl.setUser(userName);
		
		SettingsCtrl.SettingsUpdateTransaction update = mSettingsCtrl.startUpdateTransaction();
		
		update.set(ESetting.ProvisioningUsername, userName);
		update.set(ESetting.ProvisioningPassword, password);
		//true because we use provisioning user and password to perform refresh request
		update.set(ESetting.ProvisioningRememberPassword, true);
		update.set(ESetting.ProvisioningServerUrl, provServerUrl);
		//for single login
		update.set(ESetting.StoredProvisioningUsername, storedProvisioningUsername);
		//for single login
		update.set(ESetting.StoredProvisioningPassword, storedProvisioningPassword);
				
		// Optional login-response values are written only when present, so an absent value keeps
		// the setting's current value.
		if (data.getLoginResponse().logoutOnRefreshFailure != null){
			update.set(ESetting.ProvisioningLogoutOnRefreshFailure, data.getLoginResponse().logoutOnRefreshFailure);
		}
		if (data.getLoginResponse().refreshTimeValue != null){
			update.set(ESetting.ProvisioningRefreshTimeValue, data.getLoginResponse().refreshTimeValue);
		}
		if (data.getLoginResponse().refreshUrl != null){
			update.set(ESetting.ProvisioningRefreshUrl, data.getLoginResponse().refreshUrl);
		}
		
		// A non-numeric grace period is logged and ignored, so the value already in settings is
		// used below.
		if (data.getLoginResponse().loginExpirationGracePeriod != null){
			try {
				int expireGracePeriodSeconds = Integer.parseInt(data.getLoginResponse().loginExpirationGracePeriod);
				update.set(ESetting.ProvisioningLoginExpireGracePeriod, expireGracePeriodSeconds);
			} catch (Exception ex) {
				Log.e("ProvisioningCtrl", "Invalid loginExpiratonGracePeriod: " + data.getLoginResponse().loginExpirationGracePeriod);			
			}
		}
		
		int expireGracePeriodSeconds = update.getInt(ESetting.ProvisioningLoginExpireGracePeriod);
		
		if (expireGracePeriodSeconds > 0) {
			Date now = new Date ();
			// The expiration is an absolute time in milliseconds. A grace period of 3600 s gives
			// now plus 3,600,000. A value of zero or less stores 0, and the failure path treats 0
			// as no grace.
			Date expiration = new Date (expireGracePeriodSeconds * 1000L + now.getTime()) ;
			update.set(ESetting.ProvisioningLoginExpiration, expiration.getTime());
		} else {
			update.set(ESetting.ProvisioningLoginExpiration, 0);
		}
		
		// applying the data for Broadworks
		if(data.getLoginResponse().additionalFromParam.length() != 0){			
			// The parameter has the form name=value and is split on '='. For example, x=y stores x
			// as the name and y as the value.
			StringTokenizer st = new StringTokenizer(data.getLoginResponse().additionalFromParam, "=");
			
			update.set(ESetting.SipAditionalFromName, st.nextToken());
			update.set(ESetting.SipAditionalFromValue, st.nextToken());
		}

		applyUserProfileSettings(data, update);

		/*
		 * SIP Custom headers
		 */
		
        for (AccountData accData : data.getAccounts()){
			// Every account writes the same setting, so the list left in the transaction comes
			// from the last account in the data.
			List<Map<ESipHeaderElem, String>> customSipHeadersList = new ArrayList<Map<ESipHeaderElem, String>>();
			for(CustomSipHeader header : accData.customSipHeaderList ){ 
				customSipHeadersList.add(header.getMap());
			}
			update.set(ESetting.SipCustomHeaders, customSipHeadersList);
        }
		
		ProvisioningData.CoreData coreData = data.getCoreData();
		// travSettings holds the strategy element settings. travSettingsSet also includes
		// UseRport, StunSrv and the strategy itself. Values for the wider set are kept in
		// travSettingsVals for mapping onto accounts, while only the narrower set triggers
		// recomputing the strategy.
		Set<ESetting> travSettings = ETravStrategyElem.getAllSettingsSet();
		Set<ESetting> travSettingsSet = EnumSet.noneOf(ESetting.class); 
		travSettingsSet.addAll(travSettings);
		travSettingsSet.add(ESetting.UseRport);
		travSettingsSet.add(ESetting.StunSrv);
		travSettingsSet.add(ESetting.NetworkTravStrategy);
		EnumMap<ESetting, SimpleSettingValue> travSettingsVals = new EnumMap<ESetting, SimpleSettingValue>(ESetting.class);
		boolean setStrategy = false;
		for (Data setting : coreData.data) {
			ESetting settingEnum = mProvMap.getSetting(setting.name);
			if (settingEnum != null) {
				// Names that mProvMap does not know are skipped.
				update.set(settingEnum, setting.value);
				if (travSettings.contains(settingEnum)) {
					setStrategy = true;
				}
				if (travSettingsSet.contains(settingEnum)) {
					travSettingsVals.put(settingEnum, setting.value);
				}
				// The provisioned TLS and HTTPS verification flags have the opposite sense to the
				// stored settings, so each value is stored and then negated. Accounts get the same
				// treatment in applyProvDataToAccTemplate.
				if (settingEnum.getName().equals(ESetting.VerifyTlsCert.getName())) {
					update.set(ESetting.VerifyTlsCert, !update.getBool(ESetting.VerifyTlsCert));
				} 
				if (settingEnum.getName().equals(ESetting.VerifyHttpsCert.getName())) {
					update.set(ESetting.VerifyHttpsCert, !update.getBool(ESetting.VerifyHttpsCert));
				}
			}
		}
		
		//Network strategy
		if (setStrategy) {
			// When any strategy element was provisioned, the overall strategy is recomputed from
			// the pending values. The first matching strategy is used; if none match, the strategy
			// becomes Custom.
			Set<ETravStrategy> determineStrategy = ETravStrategy.determineStrategy(update);
			if (determineStrategy.size() > 0) {
				update.set(ESetting.NetworkTravStrategy, determineStrategy.iterator().next());
			} else {
				//Make it custom
				update.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}
		
		// The four maps are read from the transaction and changed in place. Entries for codecs
		// absent from the response keep their current values, and the maps are written back after
		// the loop.
		Map<ECodecType, Integer> csf = update.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wsf = update.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> vsf = update.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> tcst = update.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
		
		// Codecs are walked in reverse natural order. Codecs without a priority get descending
		// values from one counter starting at 300, shared by all three maps. Codecs with a
		// priority get that priority plus 300. For example, two unprioritised codecs followed by
		// one with priority 5 get 300, 299 and 305.
		Collections.sort(coreData.codecs, Collections.reverseOrder());
		
		int i = 300;
		for (Codec codec : coreData.codecs) {
			
			ESetting codecSetting = mProvMap.getSetting(codec.name);
			if (codecSetting != null) {
				
				ECodecType codecType = ECodecType.getCodecType(codecSetting);
				
				//disable the codec if user does not have licence for it.				
				ILicenseCtrlActions license = (ILicenseCtrlActions)mController.getLicenseCtrl().getEvents();
				
				// Without a G.729 license the codec is forced off whatever the provisioned flag
				// says. Its priority and payload type are still written.
				if (codecType == ECodecType.G729 && !license.isLicensed(ELicenseType.eG729License)) {
					update.set(codecSetting, false);
					Log.d("ProvisioningCtrl","applyProvisioningData - codec " + codecSetting.getName() + " - licence failed, forcing disable.");
				}
				else {
					update.set(codecSetting, codec.enabled);
					Log.d("ProvisioningCtrl","applyProvisioningData - codec " + codecSetting.getName() + " = " + codec.enabled);
				}
				
				//parse priority
				int priority = codec.priority == 0 ? 0 : codec.priority + 300;
								
				if (codecType.getMediaType() == EMediaType.Audio) {
					// Audio codecs go to the Wi-Fi or the cellular map, depending on which setting
					// the codec name maps to. Video codecs share one map. Other media types get no
					// priority.
					if (ECodecType.isWifi(codecSetting)) {
						if (priority == 0) {
							wsf.put(codecType, i--);
						} else {
							wsf.put(codecType, priority);
						}
					} else {
						if (priority == 0) {
							csf.put(codecType, i--);
						} else {
							csf.put(codecType, priority);
						}
					}
				}
				else if (codecType.getMediaType() == EMediaType.Video) {
					if (priority == 0) {
						vsf.put(codecType, i--);
					} else {
						vsf.put(codecType, priority);
					}					
				}
				
				// A payload type is written only when one was provisioned; entries for other
				// codecs remain.
				if (codec.plType != null) {
					tcst.put(codecType, codec.plType);
				}
			}
		}
		update.set(ESetting.CodecPrioritiesCell, csf);
		update.set(ESetting.CodecPrioritiesWifi, wsf);
		update.set(ESetting.VideoCodecPriorities, vsf);
		update.set(ESetting.CodecPayloadType, tcst);
				
		//Handle BLF/SCA
		List<String> settingMonitoredLines = update.getList(ESetting.BlfMonitoredLines, String.class);
		if (settingMonitoredLines == null) {
			settingMonitoredLines = new ArrayList<String>();
		}
		List<String> linesToRemove = new ArrayList<String>();
		linesToRemove.addAll(settingMonitoredLines);
		//Remove old monitored lines
		for (String line : linesToRemove) {
			if (!coreData.blfLines.contains(line)) {
				settingMonitoredLines.remove(line);
			}
		}
		//Add new monitored lines
		for (String line : coreData.blfLines) {
			if (!settingMonitoredLines.contains(line)) {
				settingMonitoredLines.add(line);
			}
		}
		update.set(ESetting.BlfMonitoredLines, settingMonitoredLines);
		
		//SCA
		settingMonitoredLines = update.getList(ESetting.ScaMonitoredLines, String.class);
		if (settingMonitoredLines == null) {
			settingMonitoredLines = new ArrayList<String>();
		}
		// SCA lines are synchronised the same way, reusing the snapshot list after clearing it.
		linesToRemove.clear();
		linesToRemove.addAll(settingMonitoredLines);
		//Remove old monitored lines
		for (String line : linesToRemove) {
			if (!coreData.scaLines.contains(line)) {
				settingMonitoredLines.remove(line);
			}
		}
		//Add new monitored lines
		for (String line : coreData.scaLines) {
			if (!settingMonitoredLines.contains(line)) {
				settingMonitoredLines.add(line);
			}
		}
		update.set(ESetting.ScaMonitoredLines, settingMonitoredLines);
				
		// App data entries are matched to settings by their Data name, not by the map key. Keys
		// that do not map are used only by the per-account app-data step.
		Map<String, Data> appData = provRequest.provisioningData.getAppData();
		for (Entry<String, Data> entry : appData.entrySet()) {
			Data appDataSetting = entry.getValue();
			ESetting appSetting = mProvMap.getSetting(appDataSetting.name);
			if (appSetting != null) {
				update.set(appSetting, appDataSetting.value);
				// Call recording is stored and then negated, like the certificate flags above.
				if (appSetting.getName().equals(ESetting.CallRecordingEnabled.getName())) {
					update.set(ESetting.CallRecordingEnabled, !update.getBool(ESetting.CallRecordingEnabled));
								}
			}
		}
		
		for (Data behaviour : provRequest.provisioningData.getGuiBehaviours()) {
			ESetting behaviourSetting = mProvMap.getSetting(behaviour.name);
			// The hide-add-account behaviour is never taken from provisioning.
			if (behaviourSetting != null && behaviourSetting != ESetting.FeatureHideAddAccountButton) {
				update.set(behaviourSetting, behaviour.value);
			}
		}
		
		for (Data guiData : provRequest.provisioningData.getGuiData()) {
			ESetting guiDataSetting = mProvMap.getSetting(guiData.name);
			if (guiDataSetting != null) {
				update.set(guiDataSetting, guiData.value);
			}
		}
		
		for (Data ldapData : provRequest.provisioningData.getLdapData()) {
			ESetting ldapDataSetting = mProvMap.getSetting(ldapData.name);
			if (ldapDataSetting != null) {
				update.set(ldapDataSetting, ldapData.value);
			}
		}
		// Element visibilities from the four named views are merged into the global map. A
		// provisioned hidden or readonly flag takes precedence; a missing flag falls back to the
		// branding visibility for that key.
		Map<String, EGuiVisibility> guiVis = update.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		ArrayList<GuiElement> elementData = new ArrayList<GuiElement>();
		ProvisioningData.GuiView guiViewPrefs = provRequest.provisioningData.getGuiView("GuiViewPreferences");
		ProvisioningData.GuiView guiViewAdvanced = provRequest.provisioningData.getGuiView("GuiViewAdvanced");
		ProvisioningData.GuiView guiViewLdap = provRequest.provisioningData.getGuiView("GuiViewLdapSettings");
		ProvisioningData.GuiView guiViewVoiceMail = provRequest.provisioningData.getGuiView("GuiViewVoiceMail");
		
		if (guiViewPrefs != null) {
			elementData.addAll(guiViewPrefs.elements);
		}
		if (guiViewAdvanced != null) {
			elementData.addAll(guiViewAdvanced.elements);
		}
		if (guiViewLdap != null) {
			elementData.addAll(guiViewLdap.elements);
		}
		if (guiViewVoiceMail != null) {
			elementData.addAll(guiViewVoiceMail.elements);
		}
		
		for (ProvisioningData.GuiElement element : elementData) {	
			IGuiKey guiKey = mProvMap.getGuiKey(element.name);
			if (guiKey != null) {
				// the default visibility must be present
				EGuiVisibility provElementVis = determineVisibility(guiVis.get(guiKey.getName()), mSettingsCtrl.getBranding().getGuiVisibility(guiKey), element.hidden, element.readonly);
				if (provElementVis != null) {
					guiVis.put(guiKey.getName(), provElementVis);
				}
			}
		}
		
		ArrayList<ProvisioningData.GuiView> groupData = new ArrayList<ProvisioningData.GuiView>();
		groupData.addAll(provRequest.provisioningData.getGuiViews());
				
		// Group visibilities here apply only to keys that are not account-related; account-related
		// groups are handled by applyGuiViewToAccTemplate. A view with no hidden flag resets the
		// group to the branding default, or to Enabled when the branding has none.
		for (ProvisioningData.GuiView view : groupData) {
			IGuiKey guiGroupKey = mProvMap.getGuiKey(view.mapName);
			if (guiGroupKey != null && 
				guiGroupKey.getType() != EGuiKeyType.AccountRelatedGroupKey && 
				guiGroupKey.getType() != EGuiKeyType.AccountRelatedPrefKey ) {
				if (view.hidden != null) {
					if (view.hidden) {
						guiVis.put(guiGroupKey.getName(), EGuiVisibility.Hidden);
					} else {
						guiVis.put(guiGroupKey.getName(), EGuiVisibility.Enabled);
					}
				} else {
					//choose the default value
					EGuiVisibility defVis = mSettingsCtrl.getBranding().getGuiVisibilities().get(guiGroupKey.getName());
					if (defVis == null) {
						defVis = EGuiVisibility.Enabled;
					}
					guiVis.put(guiGroupKey.getName(), defVis);
				}					
			}
		}
		update.set(ESetting.GuiVisibilities, guiVis);
		// Generic SIP views update the generic template and provisioned views update the
		// provisioned template. Each branded template gets the provider view for both add and
		// edit, and the edit views for edit only.
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccount"),  mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountAdvanced"),  mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountFeatures"),  mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountProvisioned"),  mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountAdvancedProvisioned"),  mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountFeaturesProvisioned"),  mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip), false);
		List<AccTemplate> brandTemplates = mSettingsCtrl.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Branded);
		for (AccTemplate template : brandTemplates) {
			applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountProvider"), template, false);
			applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountProviderEdit"), template, true);
			applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountAdvancedPrviderEdit"), template, true);
			applyGuiViewToAccTemplate(provRequest.provisioningData.getGuiView("GuiViewAccountFeaturesPrviderEdit"), template, true);
		}
		
		// Set on every apply, so a response that does not enable the feature turns it off.
		update.set(ESetting.BroadWorksEnabled, provRequest.provisioningData.isBroadworksEnabled());
		
		// Zero SIP timers are replaced first. The refresh is then scheduled from this uncommitted
		// transaction, so the refresh time just provisioned is the one used.
		checkSipTimers(update);
		scheduleRefresh(update, null);
		
		// Recorded before account provisioning and the commit. From here on,
		// logLastProvisioningResponse and getUserType use this response.
		provRequest.state = EProvRequestState.Finished;
		mLastFinishedProvRequest = provRequest;
		
		// globalNts carries the global traversal values collected above, so accounts without their
		// own values inherit them.
		EAccountResult result = provisionAccounts(provRequest.provisioningData, update, travSettingsVals);
		
		if (result == EAccountResult.Success) {
			//login succeeded			
			String newProvServerUrl = provRequest.provisioningData.getLoginResponse().loginUrl;
			// A login URL in the response replaces the stored server URL for later logins.
			if (!TextUtils.isEmpty(newProvServerUrl)) {
				update.set(ESetting.ProvisioningServerUrl, newProvServerUrl);
			}
			
			// The log customer domain is the part of the username after the first '@'. Without an
			// '@' it is empty.
			if (mSettingsCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
				String logCustomerMailAddress = mSettingsCtrl.getStr("", ESetting.ProvisioningUsername);
				String[] parts = logCustomerMailAddress.split("@");
				String logCustomerDomain = "";
				if (parts.length >= 2) {
					logCustomerDomain = parts[1];
				}

				update.set(ESetting.LogCustomerUser, logCustomerMailAddress);
				update.set(ESetting.LogCustomerDomain, logCustomerDomain);
			}

			// The values set above become visible in settings only at this commit.
			update.commitUpdates();
								
			// A refresh leaves the login state unchanged. Only a login records itself as the last
			// login request, moves to LoggedIn, reinitialises accounts and notifies observers.
			if (!provRequest.isRefresh) {
				setLastLoginProvRequest(provRequest);
				mLoginState = EProvisioningLoginState.LoggedIn;
				mAccountsCtrl.reInit();
				fireOnLoginStateChanged(mLoginState);	
			}
		} else {
			Log.e("ProvisioningCtrl", "Error while creating provisioned accounts: " + result.toString());
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.RequiredFieldMissing));
		}
		
	}

	/**
	 * Applies per-profile overlays when the login response names a user profile. The matching
	 * entry of mUserProfileVisibilities is merged over the pending GUI visibilities. The IM and
	 * presence group of the provisioned template is hidden for the managed profile and enabled for
	 * any other. Errors in that second step are logged and skipped.
	 */
	private void applyUserProfileSettings(ProvisioningData data, SettingsCtrl.SettingsUpdateTransaction transaction)
	{
		String provProfile = data.getLoginResponse().userProfile;
		if(TextUtils.isEmpty(provProfile)) {
			Log.d("ProvisioningCtrl", "No user profile provisioned. Not applying profile-specific settings.");
			return;
		}

		if(mUserProfileVisibilities != null) {
			Log.d("ProvisioningCtrl", "Applying GUI visibilities per user profile.");
			Map<IGuiKey,EGuiVisibility> userGuiVis = mUserProfileVisibilities.get(data.getLoginResponse().userProfile);
			if(userGuiVis != null) {
				// Profile visibilities are written before the core and GUI data are processed, so
				// later view flags in the same response take precedence over them.
				Map<String,EGuiVisibility> allGuiVis = transaction.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
				for (Map.Entry<IGuiKey, EGuiVisibility> e: userGuiVis.entrySet()) {
					allGuiVis.put(e.getKey().getName(), e.getValue());
				}
				transaction.set(ESetting.GuiVisibilities, allGuiVis);
			}
		}

		try {
			// hide the IM and Presence group of the provisioned account for managed users
			EGuiVisibility imGroupVis = EGuiVisibility.Enabled;
			if(provProfile.equals(EUserType.MANAGED.getXmlValue()))
				imGroupVis = EGuiVisibility.Hidden;
			mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip).setVisibilityForEdit(
					ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ImAndPresenceCateg"), imGroupVis);
		} catch(Exception e) {
			Log.e("ProvisioningCtrl", "IM and Presence visibilities per account could not have been applied because of an error. Skipping.", e);
		}
	}

	/**
	 * Copies one provisioned view into an account template. A group hidden flag is applied only
	 * for account-related group keys. An element is applied when its setting tag is absent or
	 * names a setting valid for the template's account type. Its visibility is computed from the
	 * template's add or edit value and written to both maps. With edit set only the edit map is
	 * merged back; otherwise both are. A null view does nothing.
	 */
	@SuppressWarnings("unused")
	private void applyGuiViewToAccTemplate(ProvisioningData.GuiView view, AccTemplate accTemplate, boolean edit) {
		if (view != null) {
			// take the values if any that have been already provisioned; if not then either original ones or automatically initialized default ones
			Map<IGuiKey, EGuiVisibility> addViewGroup = accTemplate.getVisibilitiesForAdd();
			Map<IGuiKey, EGuiVisibility> editViewGroup = accTemplate.getVisibilitiesForEdit();

			// Group keys of other types are left to the global visibility step in
			// applyProvisioningData.
			IGuiKey guiGroupKey = mProvMap.getGuiKey(view.mapName);
			
			if (guiGroupKey != null && 
					(guiGroupKey.getType() == EGuiKeyType.AccountRelatedGroupKey || guiGroupKey.getType() == EGuiKeyType.AccountRelatedPrefKey)) {
				if (view.hidden != null) {
					if (view.hidden) {
						addViewGroup.put(guiGroupKey, EGuiVisibility.Hidden);
						editViewGroup.put(guiGroupKey, EGuiVisibility.Hidden);
					} else {
						addViewGroup.put(guiGroupKey, EGuiVisibility.Enabled);
						editViewGroup.put(guiGroupKey, EGuiVisibility.Enabled);
					}	
				} 
			}
			
			for (ProvisioningData.GuiElement elem : view.elements) {
				IGuiKey guiKey = mProvMap.getGuiKey(elem.name);
				if (guiKey != null) {
					Log.d("ProvisioningCtrl", "guiKey.getName(): " + guiKey.getName());
					Enum<EAccSetting> accSetting = (Enum<EAccSetting>) guiKey.getTag();
					if (guiKey != null && (accSetting == null || ((EAccSetting)accSetting).getAccountTypes().contains(accTemplate.getAccountType()))) {
						// the default visibility must be present
						EGuiVisibility provElementVis = edit ? determineVisibility(null, accTemplate.getVisibilityForEdit(guiKey.getName()), elem.hidden, elem.readonly) :
																					  determineVisibility(null, accTemplate.getVisibilityForAdd(guiKey.getName()), elem.hidden, elem.readonly);
						if (provElementVis != null) {
							addViewGroup.put(guiKey, provElementVis);
							editViewGroup.put(guiKey, provElementVis);
						}
					}	
				}
			}
			
			// The maps are merged back through the template's add methods rather than replacing
			// them.
			if (edit) {
				accTemplate.addVisibilitiesForEdit(editViewGroup);
			} else {
				accTemplate.addVisibilitiesForAdd(addViewGroup);
				accTemplate.addVisibilitiesForEdit(editViewGroup);
			}
		}
	}
	
	/**
	 * Builds a visibility from hidden and readonly flags. Each provisioned flag is used when
	 * present; otherwise the flag from accVis is used, or false when accVis is null. For example,
	 * hidden null and readonly true, with an accVis that is hidden only, gives hidden and
	 * readonly.
	 */
	private EGuiVisibility determineVisibility(EGuiVisibility genericVis, EGuiVisibility accVis, Boolean hidden, Boolean readonly) {		
		boolean isHidden = false;
		boolean isReadonly = false;
		if (accVis != null) {
			isHidden = accVis.getHidden();
			isReadonly = accVis.getReadonly();
		}
		
		EGuiVisibility visibility = EGuiVisibility.get(
				hidden != null ? hidden : isHidden, 
				readonly != null ? readonly : isReadonly);		
		return visibility;
	}
	
	/**
	 * Copies the first Provisioned branding template for the account type, or the generic template
	 * when there is none. It initialises the copy's GUI key map from the branding and marks the
	 * copy as Provisioned.
	 */
	private AccTemplate createProvAccTemplate(EAccountType accountType) {
		
		AccTemplate template = null;
		List<AccTemplate> provTemplates = mSettingsCtrl.getBranding().getAccountTemplates(accountType, EAccTemplateType.Provisioned);
		if (provTemplates.size() > 0) {
			 template = new AccTemplate(provTemplates.get(0)); 
		} else {
			template = new AccTemplate(mSettingsCtrl.getBranding().getGenericTemplate(accountType));			
		}
		template.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());
		template.setTemplateType(EAccTemplateType.Provisioned);
		
		return template;
	}
	
	/**
	 * Applies one account's data to a template in this order: collect its traversal values; add
	 * entries mapped from deprecated global settings; write all account and global values; adjust
	 * the TLS flag and NAT strategy; then the app-data fields, rules, DNS servers, pinned keys and
	 * provisioned GUI views.
	 */
	private void applyProvDataToAccTemplate(AccTemplate template, AccountData data, ProvisioningData provData, 
			ISettings<ESetting> settings, EnumMap<ESetting, SimpleSettingValue> globalNts) {
		
		EnumSet<EAccSetting> travSettings = EnumSet.noneOf(EAccSetting.class);
		travSettings.add(EAccSetting.MediaIce);
		travSettings.add(EAccSetting.MediaIce3G);
		travSettings.add(EAccSetting.MediaPrivateIP);
		travSettings.add(EAccSetting.MediaPrivateIP3G);
		travSettings.add(EAccSetting.SingleReg);
		travSettings.add(EAccSetting.ConnReuse);
		
		EnumMap<EAccSetting, SimpleSettingValue> accTravSet = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		
		// The first pass only collects the older per-account traversal values that
		// mapDeprecatedGlobalNtsToAccount needs.
		for (Data setting : data.data) {
			Object sett = mProvMap.get(setting.name);
			
			if (sett == null) {
				continue;
			}
			
			if (sett instanceof EAccSetting  && travSettings.contains(sett)) {
				accTravSet.put((EAccSetting)sett, setting.value);
			}
		}
		
		// The mapping appends Data entries to data.data, so it must run before the loop below for
		// the inherited values to be written.
		if (globalNts.size() > 0 || accTravSet.size() > 0) {
			mapDeprecatedGlobalNtsToAccount(provData, data, globalNts, accTravSet);
		}
		
		ENatTravStrategy natTravStrategy = null;
		
		boolean verifyTlsOverriden = false;
		for (Data setting : data.data) {
			Object sett = mProvMap.get(setting.name);
			
			if (sett == null) {
				continue;
			}
			
			if (sett instanceof EAccSetting) {
				EAccSetting accSetting = (EAccSetting)sett;
				template.set(accSetting, setting.value);
				
				if (accSetting == EAccSetting.NatTraversalStrategy) {
					// The last convertible strategy value wins. It is applied after the loop so
					// that it can be reconciled with the other values.
					ENatTravStrategy tmpStrtg = (ENatTravStrategy)setting.value.convert(null, ENatTravStrategy.class);
					if (tmpStrtg != null) {
						natTravStrategy = tmpStrtg;
					}
				}
				
				if (accSetting == EAccSetting.VerifyTlsCert) {
					verifyTlsOverriden = true;
					// Stored and then negated, matching the inverted sense used for the global
					// flags.
					template.set(accSetting, !template.getBool(EAccSetting.VerifyTlsCert));
				}
			} else if (sett instanceof ESetting) {
				template.setGlobal((ESetting)sett, setting.value);
			}	
		}
		
		// Without an account-level flag, the core ignore flag is used, inverted in the same way.
		if (!verifyTlsOverriden) {
			Data ignoreTlsCertValidation = provData.getCoreData().getData("CoreData/ignoreTlsCertVerify");
			if (ignoreTlsCertValidation != null) {
				template.set(EAccSetting.VerifyTlsCert, ignoreTlsCertValidation.value);				
				template.set(EAccSetting.VerifyTlsCert, !template.getBool(EAccSetting.VerifyTlsCert));
			}
		}
		
		// An explicit strategy is set through the template. Otherwise the template's traversal
		// values are made consistent with the settings.
		if (natTravStrategy != null) {
			template.setNatTraversalStrategy(natTravStrategy, settings);
		} else {
			template.ensureNatTraversalStrategyIsConsistent(settings);
		}

		/*
		 * Apply SopiClient app data settings
		 */	
		ProvisioningData.Data tempData = null;
		
		// These app-data keys are copied into every provisioned account when they are present.
		tempData = provData.getAppData().get("AppData/SopiClient_mobileDN");
		if(null != tempData)
			template.set(EAccSetting.GenbandMobileDn, tempData.value);
		
		tempData = provData.getAppData().get("AppData/SopiClient_mobileDataCallingMode");
		if(null != tempData)
			template.set(EAccSetting.GenbandMobileDataCallingMode, tempData.value);
		
		tempData = provData.getAppData().get("AppData/SopiClient_presenceMode");
		if(null != tempData)
			template.set(EAccSetting.GenbandPresenceMode, tempData.value);
		
		tempData = provData.getAppData().get("AppData/SopiClient_presenceListUri");
		if(null != tempData)
			template.set(EAccSetting.GenbandPresenceListUri, tempData.value);
		
		tempData = provData.getAppData().get("AppData/SopiClient_imMessageMode");
		if(null != tempData)
			template.set(EAccSetting.GenbandIMMessageMode, tempData.value);
		
		tempData = provData.getAppData().get("AppData/SopiClient_imMessageKey");
		if(null != tempData)
			template.set(EAccSetting.GenbandImMessageKey, tempData.value);		
		
		// Rules and DNS servers are resolved through the account-setting lookup; names that do not
		// map are skipped.
		for (Rule rule : data.rules) {
			EAccSetting accSetting = mProvMap.getAccSetting(rule.name);
			if (accSetting != null) {
				template.set(accSetting, rule.value);
			}
		}
		
		for (DnsServer dnsServer : data.dnsServers) {
			EAccSetting accSetting = mProvMap.getAccSetting(dnsServer.name);
			if (accSetting != null) {
				template.set(accSetting, dnsServer.value);
			}
		}
		
		//Handle TLS public keys
		ArrayList<String> pubKeys = new ArrayList<String>();
		
		// Pinned keys are replaced on each run, so an empty list in the response clears them.
		for (String pubKey : data.certPublicKeysRequired){
			pubKeys.add(pubKey);			
		}
		
		template.set(EAccSetting.CertPublicKeysRequired, pubKeys);
		
		pubKeys = new ArrayList<String>();
		
		for (String pubKey : data.certPublicKeysAccepted){
			pubKeys.add(pubKey);			
		}
		
		template.set(EAccSetting.CertPublicKeysAccepted, pubKeys);
		
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountProvisioned"),  template, false);
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountAdvancedProvisioned"),  template, false);
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountFeaturesProvisioned"),  template, false);
	}

	/**
	 * Reconciles the account slots with the provisioned list. Existing provisioned accounts that
	 * match by type, domain and username are rebuilt from a fresh template with their current
	 * values copied in and the new data applied. Unmatched provisioned accounts are dropped, and
	 * non-provisioned ones are dropped only when the response asks for it. Remaining entries fill
	 * the first free slots; entries with empty names are skipped, and entries beyond MaxAccounts
	 * stop the loop.
	 */
	private EAccountResult provisionAccounts (ProvisioningData provData, 
			SettingsCtrl.SettingsUpdateTransaction update, EnumMap<ESetting, SimpleSettingValue> globalNts) {
		Log.d("ProvisioningCtrl", "provisionAccounts called.");
		Account[] accounts = readAccounts(update);
		int maxAccounts = update.getInt(ESetting.MaxAccounts);
		
		// A copy, so removing matched entries does not change provData's own list.
		List<AccountData> accountsToProvision = new ArrayList<AccountData>(provData.getAccounts());
		
		boolean removeAll = provData.getRemoveNonProvisionedAccounts();
		
		//First remove all accounts that are on device but are not on provisioned list
		for (int i = 0; i < maxAccounts; i++) {
			if (accounts[i] != null) {
				
				if (accounts[i].getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned) {
					
					AccountData toRemove = null;
					
					for (AccountData acc : accountsToProvision) {
						// A list entry matches at most one slot, because it is removed once
						// matched. A second slot matching the same entry is then dropped.
						if (accounts [i].isMatching(acc.getAccountType(), acc.getDomain(), acc.getUsername())) {
							//found match -> Stop searching
							toRemove = acc;
							break;
						}
					}
					
					if (toRemove != null) {
						//Remove account from list, it is found on client (it will be updated with new values)
						accountsToProvision.remove(toRemove);					
						
						//Update account						
						AccTemplate accTemplate = createProvAccTemplate(toRemove.getAccountType());
						// Copying the current values before applying the new data keeps any
						// account values that the response does not set.
						accounts[i].copyValuesToTemplate(accTemplate);
						applyProvDataToAccTemplate(accTemplate, toRemove, provData, update, globalNts);
						accounts[i] = new Account(accTemplate);
					} else {
						//Account is not found in provisioned accounts list. Remove it.
						accounts[i] = null;
					}
				} else {				
					//Remove non-provisioned accounts - in case provRequest.provisioningData.removeNonProvisionedAccounts
					if (removeAll) {
						accounts[i] = null;
					}
				}
			}			
		}
		
		//Remaining Accounts needs to be provisioned
		int accIdx = 0;
		for (AccountData accountData : accountsToProvision) {
			String userName = accountData.getAccountName();
			if (TextUtils.isEmpty(userName)) {
				Log.d("ProvisioningCtrl", "provisionAccounts - skipping account with empty name");
				continue;
			}
			
			// accIdx is not reset between entries, so each search for a free slot continues from
			// the last filled one.
			while (accIdx < maxAccounts) {
				if (accounts[accIdx] == null) {
					break;
				}
				accIdx++;
			}
			
			if (accIdx >= maxAccounts) {
				//Problem, we have more provisioned accounts than we can process
				Log.e("ProvisioningCtrl", "provisionAccounts - max accounts reached.");
				// When there are more entries than free slots, the rest are not provisioned, but
				// the slots already filled are still written.
				break;
			}
			
			AccTemplate accTemplate = createProvAccTemplate(accountData.getAccountType());		
			applyProvDataToAccTemplate(accTemplate, accountData, provData, update, globalNts);
			accounts[accIdx] =  new Account(accTemplate);
		}		
		
		// Slots are written to the transaction only, and the caller commits them.
		writeAccounts(accounts, update);
		return EAccountResult.Success;
	}
	
	/**
	 * Reads slots Account0 through Account(MaxAccounts-1). Enum valueOf throws for a name that
	 * does not exist, so MaxAccounts must not exceed the defined slot settings.
	 */
	private Account[] readAccounts(ISettings<ESetting> data) {
		int maxAccounts = data.getInt(ESetting.MaxAccounts);
		Account[] accounts = new Account[maxAccounts];
		
		for (int i = 0; i < maxAccounts; ++i) {
			accounts[i] = (Account)data.getSettingValue(ESetting.valueOf("Account" + i)).convert(null, Account.class);
		}
		return accounts;
	}
	
	/**
	 * Writes every slot back, with an empty slot written as null. MaxAccounts is read again, so
	 * the array must be at least that long.
	 */
	private void writeAccounts (Account[] accounts, ISettings<ESetting> settings) {
		int maxAccounts = settings.getInt(ESetting.MaxAccounts);
		for (int i = 0; i < maxAccounts; i++) {
			ESetting acc = ESetting.valueOf("Account" + i);
			if (accounts[i] != null) {
				settings.set(acc, accounts[i].getAccountSettings());
			} else {
				settings.set(acc, (Map<EAccSetting, SimpleSettingValue>)null);
			}
		}
	}
	
	/**
	 * Adds per-account entries derived from older global settings, each only when the account
	 * provides no value of its own. The NAT strategy comes from the global strategy. STUN server
	 * and STUN use flags come from global values. ICE flags come from the account's older ICE
	 * values. Connection reuse and rport are copied to both networks.
	 */
	private void mapDeprecatedGlobalNtsToAccount(ProvisioningData provData, AccountData data, 
			Map<ESetting, SimpleSettingValue> settings,
			Map<EAccSetting, SimpleSettingValue> accDataTrav
			) {
		
		Set<EAccSetting> deprecNtsSet = ENatTravStrategyElem.getAllSettingsSet();
		deprecNtsSet.add(EAccSetting.StunTurnSrv);
		deprecNtsSet.add(EAccSetting.NatTraversalStrategy);
		
		Set<EAccSetting> accDataSet = EnumSet.noneOf(EAccSetting.class);
		for (Data dataSett : data.data) {
			Object sett = mProvMap.get(dataSett.name);			
			if (sett != null && sett instanceof EAccSetting && deprecNtsSet.contains(sett)) {
				accDataSet.add((EAccSetting)sett);				
			}
		}		
		
		//Map NatTravStra
		if (!accDataSet.contains(EAccSetting.NatTraversalStrategy) && settings.containsKey(ESetting.NetworkTravStrategy)) {
			// Application and Server map to their account equivalents; every other global strategy
			// becomes Custom.
			ETravStrategy travStrategy = (ETravStrategy)settings.get(ESetting.NetworkTravStrategy).convert(null, ETravStrategy.class);
			ENatTravStrategy natTravelStrategy = ENatTravStrategy.Custom;
			if (travStrategy == ETravStrategy.Application) {
				natTravelStrategy = ENatTravStrategy.Application;
			} else if (travStrategy == ETravStrategy.Server) {
				natTravelStrategy = ENatTravStrategy.Server;
			}			
			SimpleSettingValue natStrategyValue = (SimpleSettingValue)EAccSetting.NatTraversalStrategy.getType().getInstance();
			natStrategyValue.assign(natTravelStrategy);
			// The new entries are appended to the account's own data list, which
			// applyProvDataToAccTemplate then reads.
			data.data.add(provData.new Data("Account/natTraversalStrategy", natStrategyValue));
		}
		
		//Map StunTurnSrv
		if (!accDataSet.contains(EAccSetting.StunTurnSrv) && settings.containsKey(ESetting.StunSrv)) {
			data.data.add(provData.new Data("Account/stunTurnSrv", settings.get(ESetting.StunSrv)));
		}
		
		//Map UseStunMobile
		if (!accDataSet.contains(EAccSetting.UseStunMobile) && settings.containsKey(ESetting.UseStun3G)) {
			data.data.add(provData.new Data("Account/useStunMobile", settings.get(ESetting.UseStun3G)));
		}
		
		//Map UseStunWifi
		if (!accDataSet.contains(EAccSetting.UseStunWifi) && settings.containsKey(ESetting.UseStun)) {
			data.data.add(provData.new Data("Account/useStunWifi", settings.get(ESetting.UseStun)));
		}
		
		//Map UseIceMobile
		if (! accDataSet.contains(EAccSetting.UseIceMobile) && accDataTrav.containsKey(EAccSetting.MediaIce3G)) {
			data.data.add(provData.new Data("Account/useIceMobile", accDataTrav.get(EAccSetting.MediaIce3G)));
		}
		
		//Map UseIceWifi
		if (! accDataSet.contains(EAccSetting.UseIceWifi) && accDataTrav.containsKey(EAccSetting.MediaIce)) {
			data.data.add(provData.new Data("Account/useIceWifi", accDataTrav.get(EAccSetting.MediaIce)));
		}
		
		//Map Conn Reuse Mob and Wifi
		if (! accDataSet.contains(EAccSetting.ConnectionReuseMobile) &&
				!accDataSet.contains(EAccSetting.ConnectionReuseWifi) &&
				accDataTrav.containsKey(EAccSetting.ConnReuse)) {
			// Connection reuse is copied to both networks only when neither network's value is
			// provisioned. Rport below follows the same rule.
			data.data.add(provData.new Data("Account/connectionReuseMobile", accDataTrav.get(EAccSetting.ConnReuse)));
			data.data.add(provData.new Data("Account/connectionReuseWiFi", accDataTrav.get(EAccSetting.ConnReuse)));
		}
		
		//Map Rport Mob and Wifi
		if (! accDataSet.contains(EAccSetting.RPortMobile) &&
				!accDataSet.contains(EAccSetting.RPortWifi) &&
				settings.containsKey(ESetting.UseRport)) {
			data.data.add(provData.new Data("Account/rportMobile", settings.get(ESetting.UseRport)));
			data.data.add(provData.new Data("Account/rportWifi", settings.get(ESetting.UseRport)));
		}
	}
	
	/**
	 * Holds the most recently scheduled refresh runnable so that logOut can remove it.
	 */
	private Runnable mProvRefreshTask;
	
	/**
	 * Posts a refresh request after a delay derived from the refresh time value, which is read
	 * from settings when null. A value containing ':' is a daily local time HH:mm:ss, and the
	 * delay runs to its next occurrence. Any other value is a number of seconds. Empty, unparsable
	 * or non-positive values schedule nothing. The request's credentials and URL are read now from
	 * the given settings, with the refresh URL preferred.
	 */
	@Override
	public void scheduleRefresh(ISettings<ESetting> settings, String provRefreshTimeValue) {
		if (settings == null) {
			settings = mSettingsCtrl;
		}
		
		if (provRefreshTimeValue == null) {
			provRefreshTimeValue = settings.getStr(ESetting.ProvisioningRefreshTimeValue);
		}
		
		if (provRefreshTimeValue == null || provRefreshTimeValue.length() == 0) {
			return;
		}
		
		// -1 means nothing is scheduled. Any parse failure leaves this value, and the check below
		// then logs the bad input.
		long refreshTime = -1L;
		// The delay is computed by subtracting fields with borrows. For example, with now 10:20:30
		// and target 12:15:10: seconds 60-30+10 = 40 with a borrow; minutes 60-20+15-1 = 54 with a
		// borrow, for 3280 s so far; hours (12-10-1)*3600 = 3600, for a total of 6880 s, which is
		// 1 h 54 m 40 s.
		if (provRefreshTimeValue.contains(":")) {
            // repeats daily at hh:mm:ss
			Date now = new Date();
			Log.d("ProvisioningCtrl", "now " + now);
			try {
				String dateFormat = "HH:mm:ss";
				// The current time is formatted in the default time zone, so the target is
				// compared as local time.
				SimpleDateFormat df = new SimpleDateFormat(dateFormat);		        
		        //get current time String
		        String currentTimeString = df.format(now);
		        Log.d("ProvisioningCtrl", "currentTimeString " + currentTimeString);
		        // split date and time;
		        String[] tokensCurrent = currentTimeString.split(":"); 		        
		        //parse the components of the current time
		        Integer currentHour = Integer.parseInt(tokensCurrent[0]);
		        Integer currentMinute = Integer.parseInt(tokensCurrent[1]);		        
		        Integer currentSecond = Integer.parseInt(tokensCurrent[2]);
		        
		        // split date and time;
		        String[] tokensProv = provRefreshTimeValue.split(":"); 		        
		        //parse the components of the provisioned time
		        Integer provHour = Integer.parseInt(tokensProv[0]);
		        Integer provMinute = Integer.parseInt(tokensProv[1]);		        
		        Integer provSecond = Integer.parseInt(tokensProv[2]);
		        
		        //whether we had to go back in the units
		        boolean borrowed = false;
		        long diffSecond = 0;
		        //start conversion
		        if (currentSecond.intValue() < provSecond.intValue()) {
		        	diffSecond = provSecond.intValue() - currentSecond.intValue();
		        } else {
		        	// An equal second counts as a full minute ahead and sets the borrow. That is
		        	// why a target equal to now gives 86400 s, a full day, rather than zero.
		        	diffSecond = 60 - currentSecond.intValue() + provSecond.intValue();
		        	borrowed = true;
		        }	
		        
		        //offest by minutes
		        long diffMinute = 0;
		        // Equal minutes add nothing unless a borrow is pending, in which case they wrap to
		        // 59 minutes.
		        if (currentMinute.equals(provMinute)) { //they are either the same, or borrow a minute form hour
			        // borrow minutes form hours
			        if (borrowed) {
			        	diffMinute = 60 - currentMinute.intValue() + provMinute.intValue() - 1;
			        	diffSecond = diffSecond + diffMinute * 60;
			        }
		        } else {
		        	if (currentMinute.intValue() < provMinute.intValue()) { //we do not have to borrow from hours
			        	diffMinute = provMinute.intValue() - currentMinute.intValue() - (borrowed ? 1 : 0);
			        	diffSecond = diffSecond + diffMinute * 60;
			        	borrowed = false;
			        } else {
			        	diffMinute = 60 - currentMinute.intValue() + provMinute.intValue() - (borrowed ? 1 : 0);
			        	borrowed = true;
			        	diffSecond = diffSecond + diffMinute * 60;
			        }
		        }
		        
		        long offset = 0;
		        // Equal hours likewise add 23 hours only when a borrow is pending.
		        if (currentHour.equals(provHour)) {
		        	if (borrowed) {
		        		offset = 24 - currentHour.intValue() + provHour.intValue() - 1; //subtract 1 for the borrow
		        		offset = offset * 60 * 60;
		        		diffSecond = diffSecond + offset;
		        	}
		        } else {
		        	if (currentHour.intValue() < provHour.intValue()) { //we do not have to borrow from days
			        	offset = (provHour.intValue() - currentHour.intValue() - (borrowed ? 1 : 0)) * 60 * 60;		        		
			        	diffSecond = diffSecond + offset;
			        } else {
			        	offset = (24 - currentHour.intValue() + provHour.intValue() - (borrowed ? 1 : 0)) * 60 * 60;		
			        	diffSecond = diffSecond + offset;
			        }
		        }
						        
		        refreshTime = diffSecond * 1000;
			} catch (Exception ex) {
				//parsing error
			}						
		} else {
            // repeats in seconds
			try {
		        // A plain value is in seconds. For example, 3600 gives a delay of 3,600,000 ms,
		        // and zero or negative values are rejected below.
		        long refreshSeconds = Integer.parseInt(provRefreshTimeValue);
		        refreshTime = refreshSeconds * 1000;
			}
			catch (NumberFormatException e) {
				// Ignore
			}
		}
		
		if (refreshTime > 0) {
			final ProvRequest refreshRequest = new ProvRequest();
			refreshRequest.isRefresh = true;
			
			refreshRequest.username = settings.getStr(ESetting.ProvisioningUsername);
			refreshRequest.password = settings.getStr(ESetting.ProvisioningPassword);
			refreshRequest.serverUrl = settings.getStr(ESetting.ProvisioningRefreshUrl);			
			if (refreshRequest.serverUrl == null || refreshRequest.serverUrl.equals("")) {
				refreshRequest.serverUrl = settings.getStr(ESetting.ProvisioningServerUrl);
			}
			
			// The runnable goes through startProvisioningRequest, so a refresh that fires with no
			// network waits for a connection instead of failing.
			mProvRefreshTask = new Runnable() {
				@Override
				public void run() {
					startProvisioningRequest(refreshRequest);
				}
			};
			
			mHandler.postDelayed(mProvRefreshTask, refreshTime);
			Log.d("ProvisioningCtrl", "Next provisioning refresh in " + (refreshTime / 1000) + " seconds");
		} else {
			Log.e("ProvisioningCtrl", "Invalid refresh time: " + provRefreshTimeValue);			
		}
	}
	
	/**
	 * Starts an immediate request of the given type and resets the retry state. A LOGIN request is
	 * sent as a refresh with the stored credentials and the refresh URL, falling back to the
	 * server URL, so success does not change the login state. A REGISTER request sends the push
	 * token to the device registration URL, with the username and an empty password.
	 */
	@Override
	public void triggerProvisioningRequest(ProvisioningUtils.EProvType reqType)
	{
		// reset this in case any retry was scheduled or in progress to start over
		mRetryBackoff = 2000;
		mRetryTimes = 0;

		final ProvRequest request = new ProvRequest();
		request.reqType = reqType;
		if(reqType == ProvisioningUtils.EProvType.LOGIN) {
			request.isRefresh = true;

			request.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			request.password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			request.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);
			if (request.serverUrl == null || request.serverUrl.equals("")) {
				request.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
			}
		} else if(reqType == ProvisioningUtils.EProvType.REGISTER) {
			request.pushToken = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
			request.serverUrl = mSettingsCtrl.getStr(ESetting.DeviceRegistrationUrl);
			request.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		}
		startProvisioningRequest(request);
	}
	
	/**
	 * Replays the masked log chunks of the last applied response, and only when provisioning is
	 * enabled.
	 */
	@Override
	public void logLastProvisioningResponse() {
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && mLastFinishedProvRequest != null && mLastFinishedProvRequest.responseDataLog != null) {
			Log.d("ProvisioningCtrl", "[Last Acknowledged Provisioning Response]:\n");
			for (String log : mLastFinishedProvRequest.responseDataLog) {
				Log.d("ProvisioningCtrl", log);
			}
		}
	}
	
	/**
	 * A zero value in the pending transaction for any of these timers is replaced by that timer's
	 * default value.
	 */
	private void checkSipTimers(SettingsCtrl.SettingsUpdateTransaction update) {	
		if (update.getInt(ESetting.SipT1Timeout) == 0) {
			update.set(ESetting.SipT1Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT1Timeout));
		}			
		if (update.getInt(ESetting.SipT2Timeout) == 0) {
			update.set(ESetting.SipT2Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT2Timeout));
		}			
		if (update.getInt(ESetting.SipT4Timeout) == 0) {
			update.set(ESetting.SipT4Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT4Timeout));
		}			
		if (update.getInt(ESetting.SipTDTimeout) == 0) {
			update.set(ESetting.SipTDTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTDTimeout));
		}			
		if (update.getInt(ESetting.SipTCPConnectTimeout) == 0) {
			update.set(ESetting.SipTCPConnectTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTCPConnectTimeout));
		}			
		if (update.getInt(ESetting.SipTransactionTimeout) == 0) {
			update.set(ESetting.SipTransactionTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTransactionTimeout));
		}
		if (update.getInt(ESetting.SipFailoverMinDelay) == 0) {
			update.set(ESetting.SipFailoverMinDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverMinDelay));
		}			
		if (update.getInt(ESetting.SipFailoverAdditionalRandomDelay) == 0) {
			update.set(ESetting.SipFailoverAdditionalRandomDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverAdditionalRandomDelay));
		}	
	}
	
	/**
	 * Sends the new state to observers through the base class's notifyObserver.
	 */
	private void fireOnLoginStateChanged(final EProvisioningLoginState loginState) {
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer)	{
				observer.onProvisioningLoginStateChanged(loginState);
			}
		});
	}
	
	private void fireOnProvisioningError(final ProvisioningError provError) {
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {		
			@Override
			public void execute(IProvisioningCtrlObserver observer)	{
				observer.onProvisioningError(provError);
			}
		});
	}
	
	/**
	 * Called when license was verified.
	 * 
	 * @param licenseType - type of specific license
	 * @param statusOK - true if license status is ok, false otherwise
	 * @param msg - message with license status description
	 * @param verificationErr - license verification error, eNone if none
	 */
	@Override
	public void onRequestedLicenseVerified1(ELicenseType licenseType, boolean statusOK,
			String msg, ELicenseVerificationError verificationErr) {
		
		//Handle base license verification
		if (licenseType == ELicenseType.eBaseLicense && 
				mCurrentProvRequest.state == EProvRequestState.WaitingLiceseVerification)	{
						
			// Acts only for the base license while the current request waits on license
			// verification. The observer is detached first, so later license events are ignored.
			mController.getLicenseCtrl().getObservable().detachObserver(this);		
			
			// On success the data is applied, unless a call is active, in which case the request
			// waits as it does in handleProvisioningResponse. Any verification error is reported
			// with details and ends in logout.
			if (verificationErr == ELicenseVerificationError.eNone) {
				IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
				if (phoneCtrl.getEvents().getCallCount() > 0) {
					phoneCtrl.getObservable().attachObserver(this);
					mCurrentProvRequest.state = EProvRequestState.WaitingCallEnd;
				} else {
					applyProvisioningData(mCurrentProvRequest);
				}				
			} else {
				Log.e("ProvisioningCtrl", "License verification error: " + verificationErr);
				mCurrentProvRequest.licenseVerificationError = true;
				ProvisioningError provError = new ProvisioningError(EProvisioningError.LicenseVerificationError);
				provError.setMoreDetails(verificationErr);
				fireOnProvisioningError(provError);
				logOut();
			}
		}
	}

	@Override
	public void onLicenseNotAllowed() {
	}

	@Override
	public void onSdkLicenseValidateFailure(String reason, String details) {
	}

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newState) {
		// Detaches on any phone state change and runs handleProvisioningResponse again for a
		// request waiting on calls. If calls remain, that method attaches again and the request
		// keeps waiting.
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		if (mCurrentProvRequest.state == EProvRequestState.WaitingCallEnd) {
			handleProvisioningResponse(mCurrentProvRequest);			
		}		
	}

	@Override
	public void OnUIEventCallback(int action, Object[] value) {
	}

	@Override
	public void OnNewCommLog(ICommLog call) {
	}

	@Override
	public void OnDisplayMessage(String msg) {
	}

	@Override
	public void OnGoodQualityProven() {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	@Override
	public void OnPktLossInfo(int status) {
	}

	@Override
	public void onIncomingCallUiNeeded() {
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
	public void onPoorNetworkQuality(boolean poorQuality) {
	}

	@Override
	public void onCallQualityChanged(int callMos) {
	}

	@Override
	public void OnNativeCallTerminated() {		
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception error) {		
	}

	@Override
	public void OnManualHandoff(boolean manual) {
	}

	/**
	 * The controller acts as its own action interface.
	 */
	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean connected) {		
	}

	@Override
	public void onMicrophoneMuteChanged() {
	}

	@Override
	public void OnMissedCall() {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void OnBluetoothStateChanged(boolean connected) {		
	}

	@Override
	public void onNoAudioFix(CallData callData, EConnType mConnType) {		
	}

	//========================================================================
	//	METHODS FOR CCS ONBOARDING (START)
	//========================================================================
	
	@Override
	public void saveCcsOnboardingData(String key, String value) {
		// The map is created on the first save, and saving an existing key replaces its value.
		if (mCcsOnboardingData == null) {
			mCcsOnboardingData = new HashMap<String, String>();
		}
		mCcsOnboardingData.put(key, value);
	}

	@Override
	public String getCcsOnboardingData(String key) {
		return  (mCcsOnboardingData == null) ? null : mCcsOnboardingData.get(key);
	}

	@Override
	public String getCcsOnboardingURL() {
		// The configured onboarding URL is passed through the branded string lookup before it is
		// returned.
		return LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.UrlToOnboardingWebPage));
	}

	@Override
	public String getLocalConnectingPageName() {
		return Utils.getResourceString("LocalConnectingHtmlPage");
	}

	@Override
	public String getLocalFailedToConnectPageName() {
		return Utils.getResourceString("LocalFailedToConnectHtmlPage");
	}

	@Override
	public String getSavedCookies() {
		return mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies);
	}

	@Override
	public void saveAllCookies(String theCurrentUrl, Context context) {
		// Cookies are read for the URL. If none are returned, the cookie manager is created and
		// the read is tried once more. Only a non-null result overwrites the saved cookies, and an
		// empty URL changes nothing.
		if (theCurrentUrl != null && theCurrentUrl.trim().length() != 0) {
			String allCookies = CookieUtils.getCookies(theCurrentUrl);
			if (allCookies == null) {
				CookieUtils.createCookieManager(context);
				allCookies = CookieUtils.getCookies(theCurrentUrl);
			}

			if (allCookies != null) {
				mSettingsCtrl.set(ESetting.CcsOnboardingCookies, allCookies);
			}
		}
		else {
			Log.d(ProvisioningCtrl.class.getSimpleName(), "saveAllCookies - empty URL");
		}
	}

	@Override
	public void removeAllCookies() {
		CookieUtils.removeAllCookies();
	}

	@Override
	public void setSkippedLogin(boolean skipped) {
		// Skipping login reinitialises the accounts; clearing the flag does not.
		if (skipped) {
			mAccountsCtrl.reInit();
		}
		this.mSkippedLogin = skipped;
	}

	@Override
	public boolean getSkippedLogin() {
		return mSkippedLogin;
	}

	@Override
	public EUserType getUserType() {
		// this assumes the user profiles DO have distinct XML values and change that if e.g. the same values should apply to all profiles
		EUserType userType = EUserType.NONE;
		// The type comes from the userProfile of the last applied response: the SOLO or MANAGED
		// value maps to that type and anything else to NONE. Any exception, such as there being no
		// applied response yet, also gives NONE.
		try {
			String provProfile = getLastFinishedProvRequest().provisioningData.getLoginResponse().userProfile;
			userType = EUserType.SOLO.getXmlValue().equals(provProfile) ? EUserType.SOLO : (EUserType.MANAGED.getXmlValue().equals(provProfile) ? EUserType.MANAGED : EUserType.NONE);
		} catch(Exception e) {
			userType = EUserType.NONE;
			Log.e("ProvisioningCtrl", "User profile could not be obtained because of an error.", e);
		}
		return userType;
	}

	/**
	 * 
	 * Note: the caller of this method must ensure that the WebView has been cleared because the cookies are set globally per browser
	 * 
     * @param theCurrentUrl is the URL where the cookies can be set for
     * @return true if the cookies were reverted, false otherwise
     */
	@Override
	public boolean revertCookies(String theCurrentUrl, Context context) {
		// Writes the saved cookie string to the URL. If the first attempt fails, the cookie
		// manager is created and one more attempt is made. An empty saved string returns false
		// without touching cookies.
		boolean cookiesRestored = false;
		
		String allCookies = mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies).trim();
		
		if (allCookies.length() > 0) {
			if (CookieUtils.setCookie(theCurrentUrl, allCookies)) {
				cookiesRestored = true;
			}
			else {
				CookieUtils.createCookieManager(context);
				
				if (CookieUtils.setCookie(theCurrentUrl, allCookies)) {
					cookiesRestored = true;
				}
			}
		}
		
		return cookiesRestored;
	}

	//========================================================================
	//	METHODS FOR CCS ONBOARDING (END)
	//========================================================================

	@Override
	public ProvRequest getLastLoginProvRequest() {
		return mLastLoginProvRequest;
	}

	/**
	 * In the shown code it is set only for non-refresh logins, in applyProvisioningData.
	 */
	public void setLastLoginProvRequest(ProvRequest lastLoginProvRequest) {
		this.mLastLoginProvRequest = lastLoginProvRequest;
	}

	@Override
	public ProvRequest getLastFinishedProvRequest() {
		return mLastFinishedProvRequest;
	}
	
	@Override
	public ProvisioningMap getProvMap() {
		return mProvMap;
	}
	
	/**
	 * Runs the query and parse off the main thread, then hands the same request to
	 * handleProvisioningResponse on the main thread. The handler therefore sees every flag the
	 * background step set.
	 */
	private class ProvAsyncTask extends AsyncTask<ProvRequest, Void, ProvRequest> {

		@Override
		protected ProvRequest doInBackground(ProvRequest... params) {
			queryProvisioningServer(params[0]);
			return params[0];			
		}
		
		//Update the UI on the UI thread
		@Override
		protected void onPostExecute(ProvRequest provRequest) {
			handleProvisioningResponse(provRequest);
		}
      
	}

	/**
	 * Resumes a refresh that was held in WaitingNetworkConnection. With a grace period configured,
	 * the expiration is pushed back by the time spent waiting; for example, a five-minute wait
	 * adds 300,000 ms. Without one, the expiration is cleared to 0.
	 */
	@Override
	public void onDataConnected(EConnType mConnType) {		
		if (mCurrentProvRequest != null && 
			mCurrentProvRequest.state == EProvRequestState.WaitingNetworkConnection &&
			mConnType != EConnType.None) {
			mController.getNetworkCtrl().getObservable().detachObserver(this);
			if (mSettingsCtrl.getInt(ESetting.ProvisioningLoginExpireGracePeriod) > 0) {
				//extend login expiration with the refresh delay time
				long timeSinceLastRefresh = System.currentTimeMillis() - mCurrentProvRequest.refreshDelayedTime;
				long currentExpTime = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);				
				mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, currentExpTime + timeSinceLastRefresh);				
			} else {
				mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
			}
			
			// Runs the waiting request directly rather than through startProvisioningRequest, so
			// the connection check is not repeated.
			new ProvAsyncTask().execute(mCurrentProvRequest);
		}		
	}

	@Override
	public void onDataDisconnected() {		
	}

	@Override
	public void onConnectionLost(String reason) {
	}
	
	/**
	 * Progress of a ProvRequest. The Waiting states tell the observer callbacks which request to
	 * resume.
	 */
	public enum EProvRequestState
	{
		Pending,
		ContactingProvServer,
		ParsingProvResponse,
		WaitingLiceseVerification,
		WaitingCallEnd,
		WaitingNetworkConnection,
		ApplyingProvData,
		Finished
	}
	
	/**
	 * Mutable record of one provisioning exchange, shared between the background task and the main
	 * thread. The same object is reused for device registration retries and for resumed requests.
	 */
	public class ProvRequest {
		public EProvRequestState state = EProvRequestState.Pending;
		/**
		 * LOGIN by default, so requests built by logIn and scheduleRefresh generate login XML.
		 */
		public ProvisioningUtils.EProvType reqType = ProvisioningUtils.EProvType.LOGIN;
		public boolean isRefresh = false;
		public String serverUrl = "";
		public String username = "";
		public String password = "";
		public String pushToken = "";
		public String requestXml = "";
		public String responseData = "";
		public ArrayList<String> responseDataLog = new ArrayList<String>();
		/**
		 * Stays 0 until a reply arrives, and remains 0 when every attempt failed with a retried
		 * exception.
		 */
		public int httpResponseCode = 0;
		public long provisioningResponseTime = 0;
		public long refreshDelayedTime = 0;  //used to calculate how much time has elapsed from when refresh should have happen until data connection was restored
		public boolean httpException = false;
		public boolean xmlParsingException = false;
		public boolean licenseVerificationError = false;
		public boolean refreshScheduled = false;
		public ProvisioningData provisioningData = null;
	}
	
}
