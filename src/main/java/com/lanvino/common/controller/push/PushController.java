/*
 * Registers push-enabled SIP accounts with a push server when the app is in the background, then
 * disables those accounts, and enables them again later. A one-shot timer, started 10 s after
 * startup or 3 s after the phone goes idle, calls activatePush, which calls registerToPushServer.
 * For each account whose call list is empty, an AsyncTask POSTs a JSON body with Basic auth,
 * trying up to five times. On the main thread, onPostExecute then either disables the account
 * (background or shutdown) or re-enables every account with active push. During shutdown,
 * mNumOfAccounts counts down per account, and observers get onPushInitiatedShutdown at zero;
 * enabling waits for provisioning login when that feature is on.
 */
package com.lanvino.common.controller.push;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions>
        implements IPhoneCtrlObserver, IProvisioningCtrlObserver, IPushCtrlActions {
    /**
     * Shared source of jitter for the first retry delay in doRegistration.
     */
    private static final Random random = new Random();

    public static int PUSH_METHOD = -1;
    /**
     * Loaded from settings at start and replaced by saveGcmRegistrationId; it is read on AsyncTask
     * worker threads both as the gate for sending and as the JSON "token".
     */
    private String gcmRegistrationId;
    private int gcmRegisteredVersion;
    /**
     * Sent as "applicationId" in every registration body.
     */
    private String mApiKey = "";

    /**
     * Overwritten by both registerToPushServer and enableAccounts, so it only holds the list from
     * the most recent of those calls.
     */
    private List<Account> mSipAccounts;

    private IAccountsCtrlActions mAccountsCtrl;
    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private IProvisioningCtrlActions mProvisioningCtrl;
    /**
     * At most one pending timer: startPushTimer cancels the previous one before scheduling.
     */
    private Timer mPushTimer;

    /**
     * Starts as true and is changed only through setIsBackground; activatePush and onPostExecute
     * read it.
     */
    private boolean mIsBackground = true;

    /**
     * Shutdown countdown, set in prepareAppShutdown and decremented once per account result or per
     * account skipped for active calls; only the shutdown path checks it for zero.
     */
    private int mNumOfAccounts;
    /**
     * Raised on each successful subscribe and lowered on each successful unsubscribe, never below
     * zero; prepareAppShutdown resets it.
     */
    private int mNumOfRegisteredAccounts;
    private boolean mDoShutdown = false;

    /**
     * A deferred enableAccounts request, kept while provisioning login is pending and replayed by
     * onProvisioningLoginStateChanged; only the latest requestType is kept.
     */
    private boolean needToEnableAccounts = false;
    private String requestType = null;

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        // The settings controller must be set before the reads below, which all go through it.
        mController = aController;
        mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
        mAccountsCtrl = (IAccountsCtrlActions) aController.getAccountsCtrl().getEvents();
        mProvisioningCtrl = (IProvisioningCtrlActions) aController.getProvisioningCtrl().getEvents();
        gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);

        mSipAccounts = new ArrayList<Account>();
        mApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);

        // With push enabled, the first registration attempt happens 10 s after the controller
        // starts.
        if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
            startPushTimer(10 * 1000);
        }
        // Phone-state events restart the timer, and provisioning-login events replay deferred
        // enables; onDestroyCtrl detaches both.
        mController.getPhoneCtrl().getObservable().attachObserver(this);
        mController.getProvisioningCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
        cancelPushTimer();
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mController.getProvisioningCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IPushCtrlActions getEvents() {
        return this;
    }

    /**
     * Runs on the timer thread. Registration is skipped only when both ApplicationState and
     * mIsBackground report foreground; either one reporting background is enough.
     */
    private void activatePush() {
        if (!ApplicationState.get().isBackground() && !mIsBackground) {
            Log.d("PushController", "Not activating push since the app is not in the background");
        } else {
            registerToPushServer(true);
        }
    }

    /**
     * Both values are also persisted, so getGcmRegistrationId can later compare the stored version
     * code with the running one.
     */
    @Override
    public void saveGcmRegistrationId(String regId, int versionCode) {
        Log.i("PushController", "Saving GCM registration ID: " + "regId: " + regId + " ,versionCode: " + versionCode);
        gcmRegistrationId = regId;
        gcmRegisteredVersion = versionCode;
        mSettingsCtrl.set(ESetting.GcmRegistrationId, gcmRegistrationId);
        mSettingsCtrl.set(ESetting.GcmAppVersion, gcmRegisteredVersion);
    }

    /**
     * Returns GCM registration ID or an empty string, should app be required to register.
     *
     * @param currAppVersion application's current VERSION_CODE.
     */
    @Override
    public String getGcmRegistrationId(int currAppVersion) {
        // Reads the persisted value rather than the field, and assumes getStr gives a non-null
        // string.
        String regId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        if (regId.isEmpty()) {
            regId = "";
        } else {
            int registeredVersion = mSettingsCtrl.getInt(ESetting.GcmAppVersion);
            // Example: stored version 41 and current version 42 return "", which signals that the
            // app must register again.
            if (registeredVersion != currAppVersion) {
                Log.i("PushController", "App version changed.");
                regId = "";
            }
        }
        return regId;
    }

    @Override
    public void registerToPushServer(boolean register) {
        Log.d("PushController", "RegisterToPushServer called");
        // Each call re-reads the push-enabled SIP accounts, so accounts added since the last call
        // are included.
        mSipAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);
        if (mSipAccounts == null || mSipAccounts.isEmpty()) {
            Log.d("PushController", "There are no Push enabled accounts.");
        } else {
            for (Account account : mSipAccounts) {
                List<CallData> activeCalls = ((IPhoneCtrlEvents) mController.getPhoneCtrl()
                        .getEvents()).getCallsForAccount(account.getStr(EAccSetting.Nickname));
                // Only accounts with a non-null, empty call list are registered (and possibly
                // disabled later); an account in a call is left as it is.
                if (activeCalls != null && activeCalls.isEmpty()) {
                    String data = buildJsonRegistrationObject(account.getStr(EAccSetting.UserName),
                            register);
                    // The Basic credential is Base64 of "username:password", taken from the
                    // account's own settings.
                    String encAuth = Base64
                            .encodeBytes((account.getStr(EAccSetting.UserName) + ":" + account
                                    .getStr(EAccSetting.Password)).getBytes());
                    doRegistration(account.getStr(EAccSetting.Nickname), encAuth, data, register);
                } else {
                    Log.d("PushController",
                            "There are active calls on account: " + account.getStr(EAccSetting.Nickname));
                    // A skipped account still counts toward the shutdown countdown, so shutdown
                    // can finish even when every account has calls.
                    if (mDoShutdown) {
                        mNumOfAccounts--;
                        if (mNumOfAccounts == 0) {
                            fireOnPushInitiatedShutdown();
                        }
                    }
                }
            }
        }
    }

    /**
     * doInBackground does the network work on a worker thread; onPostExecute runs on the main
     * thread, where counters and account state change.
     */
    private void doRegistration(final String accNickname,
                                final String encAuth,
                                final String data,
                                final boolean register) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without a token, nothing is sent and the result is reported as a failure.
                if (gcmRegistrationId != null && !gcmRegistrationId.isEmpty()) {
                    Log.d("PushController", "Push "
                            + (register ? "registering" : "un-registering") + " device (regId = "
                            + gcmRegistrationId + ")");

                    String url = mSettingsCtrl.getStr(ESetting.PushServerUrl);

                    boolean registeredToBackend = false;
                    int count = 1;
                    // Trace: a start of 2500 ms gives sleeps of 2500, 5000, 10000 and 20000 ms
                    // before attempts 2 to 5, so at most 37.5 s of waiting.
                    long backoff = 2000 + random.nextInt(1000); // 2-3s before the 2nd try, doubled after each failure
                    while (count <= 5) {
                        Log.d("PushController", "Attempt #" + count + " to register account: " + accNickname);
                        try {
                            post(url, encAuth, data);
                            registeredToBackend = true;
                            break;
                        } catch (Exception e) {
                            Log.i("PushController", "Failed to register account: " + accNickname + " , on attempt "
                                    + count + "/5", e);
                            // No sleep follows the fifth failure; the loop ends and returns false.
                            if (count == 5) {
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                // The interrupt flag is restored, and the interruption is reported
                                // as a failed registration.
                                Thread.currentThread().interrupt();
                                return false;
                            }
                        }
                        count++;
                    }
                    if (registeredToBackend) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Log.i("PushController", "Register to backend failed, regId is NULL.");
                    return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean registered) {
                // The flag is read once so that the account decision and the enable decision below
                // see the same value.
                boolean isBackgroundLocal = getIsBackground();
                if (registered) {
                    Log.i("PushController", "Registered to push server: " + register
                            + ",  account: " + accNickname);
                    // A single setting for all accounts, holding the direction of the latest
                    // successful request.
                    mSettingsCtrl.set(ESetting.PushRegistered, Boolean.valueOf(register));
                    if (register) {
                        mNumOfRegisteredAccounts++;
                        // After a successful subscribe, the account is disabled if the app is
                        // still in the background or shutting down; otherwise it stays enabled.
                        if (isBackgroundLocal || mDoShutdown) {
                            if (isBackgroundLocal) {
                                Log.i("PushController", "App still in background, disabling account");
                            } else {
                                Log.i("PushController", "App not in background anymore but" +
                                        " being shutdown, disabling account");
                            }
                            disableAccount(accNickname);
                        } else {
                            Log.i("PushController", "App not in background anymore, leaving the account in enabled state");
                        }
                    } else {
                        if (mNumOfRegisteredAccounts > 0) {
                            mNumOfRegisteredAccounts--;
                        }
                    }
                } else {
                    Log.e("PushController", "Registration to push server failed.");
                }
                // This runs on both success and failure: in the foreground without shutdown, all
                // accounts with active push are re-enabled.
                if (isBackgroundLocal || mDoShutdown) {
                    //do nothing
                } else {
                    enableAccounts(null);
                }
                // Decremented for every result, including outside shutdown;
                // fireOnPushInitiatedShutdown is reached only while mDoShutdown is set.
                mNumOfAccounts--;
                if (mDoShutdown && mNumOfAccounts == 0) {
                    fireOnPushInitiatedShutdown();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Any error and any non-200 status comes back to the caller as a wrapped Exception, which the
     * retry loop in doRegistration counts as a failed attempt.
     */
    private void post(final String urlString, final String encAuth, final String data) throws Exception {
        HttpURLConnection urlConnection = null;
        try {
            final String urlStr = urlString;
            Log.d("PushController", "Sending push request to: " + urlStr);

            final URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();

            // The certificate-ignore flag follows the VerifyHttpsCert setting and is applied to
            // this connection before the request is sent.
            BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl
                    .getBool(ESetting.VerifyHttpsCert));
            BriaSslCertValidationManager.setVerifyHttpsCert(urlConnection);
            BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl
                    .getBool(ESetting.VerifyHttpsCert));

            // Redirects are not followed, so a 3xx reply fails the status check below.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Basic " + encAuth);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Fixed-length mode is used only for a non-empty body; both the length and the bytes
            // written use the platform default charset, so they match.
            if (data != null && data.length() > 0) {
                Log.d("PushController", "Adding body to server registration request, length: " + data.length());
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
            }


            final BufferedOutputStream outputPost = new BufferedOutputStream(urlConnection.getOutputStream());
            // A null body is sent as "{}".
            outputPost.write(data == null ? "{}".getBytes() : data.getBytes());
            outputPost.flush();
            outputPost.close();

            // Reading the status code sends the request and waits for the reply.
            final int response = urlConnection.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                Log.i("PushController", "Registration to push server failed. Response code: " + response);
                Log.i("PushController", "Registration to push server failed: " + urlConnection.getResponseMessage());
                throw new Exception();
            } else {
                Log.d("PushController", "Push request - Closing connection.");
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            Log.d("PushController", "Push request - Closing connection.");
            // The connection may still be null if the URL or openConnection failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw new Exception(e);
        }
    }

    /**
     * Builds the body
     * {"pushRequest":{"type":"gcm","applicationId","token","sipUser","sip.instance":"<urn:uuid:ID>","subscribe"}},
     * with subscribe true when registering and false when unregistering. On a JSONException,
     * whatever was already added is returned.
     */
    private String buildJsonRegistrationObject(String username, boolean subscribe) {
        final String sipInstanceId = "<urn:uuid:" + PhoneHolder.get().getInstanceId() + ">";

        JSONObject registrationJsonObject = new JSONObject();
        try {
            JSONObject pushRequestJsonObject = new JSONObject();
            registrationJsonObject.put("pushRequest", pushRequestJsonObject);

            pushRequestJsonObject.put("type", "gcm");
            pushRequestJsonObject.put("applicationId", mApiKey);
            pushRequestJsonObject.put("token", gcmRegistrationId);
            pushRequestJsonObject.put("sipUser", username);
            pushRequestJsonObject.put("sip.instance", sipInstanceId);

            pushRequestJsonObject.put("subscribe", subscribe);

        } catch (JSONException e) {
            Log.e("PushController", "Error parsing JSON request: " + e.getMessage());
        }

        return registrationJsonObject.toString();
    }

    @Override
    public void startPushTimer(int timeoutInMs) {
        // Any pending push timer is dropped, so only the latest schedule fires.
        cancelPushTimer();
        // A daemon timer thread, so a pending push attempt does not keep the process alive.
        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(), timeoutInMs);
        Log.i("PushController", "Starting push timer with delay " + timeoutInMs);
    }

    @Override
    public void cancelPushTimer() {
        if (mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            Log.i("PushController", "Canceling push timer.");
        }
    }

    @Override
    public void enableAccounts(String requestType) {
        boolean doEnable = true;
        // With provisioning enabled, enabling waits until login is LoggedIn; otherwise the request
        // is stored below for onProvisioningLoginStateChanged.
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
            if (mProvisioningCtrl.getLoginState() != EProvisioningLoginState.LoggedIn) {
                doEnable = false;
                Log.d("PushController", "enableAccounts, prov login not in valid state");
            }
        }
        if (doEnable) {
            mSipAccounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);

            if (mSipAccounts != null) {
                for (Account acc : mSipAccounts) {
                    // The account is fetched again by nickname to get the controller's current
                    // copy; the lookup is assumed to succeed.
                    Account account = mAccountsCtrl.getAccount(acc.getStr(EAccSetting.Nickname));
                    // For a "Call" request, accounts that do not allow incoming calls are skipped
                    // and keep their push state.
                    if (requestType != null && requestType.equals("Call")
                            && !account.getBool(EAccSetting.AllowIncomingCalls)) {
                        continue;
                    }

                    mAccountsCtrl.enableAccount(account);
                    // Clears the push-active mark that disableAccount sets to true.
                    mAccountsCtrl.updateAccountPushState(account, false);
                    Log.d("PushController", "Enabling account: " + acc.getStr(EAccSetting.Nickname));
                }
            } else {
                Log.d("PushController", "No accounts with active push available");
            }
            Log.d("PushController", "Accounts are enabled.");
        } else {
            needToEnableAccounts = true;
            this.requestType = requestType;
        }
    }

    /**
     * Runs activatePush on the Timer's own thread.
     */
    private class PushTimerTask extends TimerTask {
        @Override
        public void run() {
            activatePush();
        }
    }

    /**
     * Marks push as active on the account, then disables it with false as the second argument.
     * Clearing the deferred request means a later login does not re-enable accounts that were just
     * disabled.
     */
    public void disableAccount(String accNickname) {
        Account account = mAccountsCtrl.getAccount(accNickname);
        mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();
        if (account != null) {
            Log.d("PushController", "Disabling account: " + account.getStr(EAccSetting.Nickname));
            mAccountsCtrl.updateAccountPushState(account, true);
            mAccountsCtrl.disableAccount(account, false);
        }

        List<Account> accounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
        for (Account accountL : accounts) {
            if (accountL.getBool(EAccSetting.UsePushNotifications)) {
                break;
            }
        }

        needToEnableAccounts = false;
        requestType = null;
        Log.d("PushController", "Accounts are disabled.");
    }

    public boolean getIsBackground() {
        return mIsBackground;
    }

    /**
     * The host updates this as the app moves between foreground and background; it decides whether
     * accounts are disabled after registration.
     */
    @Override
    public void setIsBackground(boolean background) {
        mIsBackground = background;
    }

    /**
     * Example: 3 push-enabled accounts set the countdown to 3, and each result or skipped account
     * lowers it; at 0, observers are told. With none, the notice is sent at once. mDoShutdown is
     * not cleared in this class.
     */
    @Override
    public void prepareAppShutdown() {
        mNumOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();
        if (mNumOfAccounts > 0) {
            mNumOfRegisteredAccounts = 0;
            mDoShutdown = true;
            registerToPushServer(true);
        } else {
            fireOnPushInitiatedShutdown();
        }
    }

    /**
     * Delivers onPushInitiatedShutdown to each attached observer through the base class.
     */
    private void fireOnPushInitiatedShutdown() {
        notifyObserver(new INotificationAction<IPushCtrlObserver>() {
            @Override
            public void execute(IPushCtrlObserver aObserver) {
                aObserver.onPushInitiatedShutdown();
            }
        });
    }

    // ------------------------------------------------------------------------
    // --  IPhoneCtrlObserver
    // ------------------------------------------------------------------------
    @Override
    public void OnDisplayMessage(String sMessage) {
    }

    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState ePhoneState) {
        // Each return to idle with push enabled schedules an attempt 3 s later, replacing any
        // pending one.
        if (mSettingsCtrl.getBool(ESetting.FeaturePush) && ePhoneState
                .equals(IPhoneCtrlEvents.EPhoneState.eIdle)) {
            Log.d("PushController", "Phone state changed to idle, starting the push timer.");
            startPushTimer(3000);
        }
    }

    @Override
    public void OnUIEventCallback(int iEventId, Object[] aoData) {
    }

    @Override
    public void OnPktLossInfo(int lossPct) {
    }

    @Override
    public void OnNewCommLog(ICommLog aLog) {
    }

    @Override
    public void OnMissedCall() {
    }

    @Override
    public void OnGoodQualityProven() {
    }

    @Override
    public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {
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
    public void OnManualHandoff(boolean aIsInProgress) {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean isPlugged) {
    }

    @Override
    public void OnBluetoothStateChanged(boolean isConnected) {
    }

    @Override
    public void onPoorNetworkQuality(boolean enable) {
    }

    @Override
    public void onCallQualityChanged(int callQuality) {
    }

    @Override
    public void OnCallDataUpdated(CallData mCallData) {
    }

    @Override
    public void OnNativeCallTerminated() {
    }

    @Override
    public void OnVQmonServerPostFinished(boolean isOK, Exception vqMonError) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }

    @Override
    public void onForceCallUi() {
    }


    // ------------------------------------------------------------------------
    // --  IProvisioningCtrlObserver
    // ------------------------------------------------------------------------
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
        // Replays the stored request once login succeeds; both fields are cleared after the call
        // so the stored request is used only once.
        if (needToEnableAccounts && newState == EProvisioningLoginState.LoggedIn) {
            Log.d("PushController", "Provisioning login state is now logged in, enabling accounts");
            enableAccounts(requestType);
            requestType = null;
            needToEnableAccounts = false;
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
    }

}
