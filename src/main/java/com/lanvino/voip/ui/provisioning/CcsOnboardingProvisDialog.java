/*
 * Shows a full-screen dialog whose web view runs device onboarding, then passes the resulting
 * credentials to provisioning login. make picks the page URL: a parameter override or the setting,
 * passed through branding. With external onboarding that URL is loaded, otherwise a local
 * connecting page is shown. When device registration is on and the URL needs a ${password} that is
 * not yet stored, refreshWebView polls every two seconds, showing connecting or failed pages,
 * until the password appears and the real page loads. onPageFinished injects a JavaScript login
 * and schedules a two-minute rebuild, and shouldOverrideUrlLoading captures the credentials. The
 * ONBOARDING_INPROGRESS flag, cleared on dismiss, on back or after a page load, ends the pending
 * delayed runnables.
 */
package com.lanvino.voip.ui.provisioning;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.helpers.JavaScriptInterface;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.Map;

/**
 * Acts as its own dismiss listener and web view listener, so page events and dismissal update the
 * same shared flags.
 */
public class CcsOnboardingProvisDialog extends ProvisDialogBase implements DialogInterface.OnDismissListener, IWebViewListener {
    private static final String LOG_TAG = CcsOnboardingProvisDialog.class.getSimpleName();
    private WebView mWebView;
    private TextView mTvProvisLoginErr;
    /**
     * Poll counter for refreshWebView: it starts at 1, each two-second poll adds one, and it drops
     * back to 1 while there is no network.
     */
    private int retryCount = 1;
    /**
     * URL actually loaded as the onboarding page; onPageError also uses it as the target of its
     * "Try again" link.
     */
    private String mStrUrlToOnboardingWebPage = null;
    /**
     * Branded onboarding URL; shouldOverrideUrlLoading compares navigations against it to decide
     * what to intercept.
     */
    private String mOnboardingUrl;
    /**
     * Guard read by both delayed runnables; once false, no further poll or two-minute rebuild
     * runs.
     */
    private boolean ONBOARDING_INPROGRESS = false;
    /**
     * When true, onPageFinished injects the login call with the stored credentials; the back key
     * clears it.
     */
    private boolean mTruncated;

    /**
     * Tracks which page is in the web view, so repeated polls do not reload the same placeholder
     * page every two seconds.
     */
    public enum EWebviewContent {
        NONE,
        NO_NETWORK,
        IN_PROGRESS,
        WAIT_FOR_PWD,
        ONBOARDING
    }

    private EWebviewContent mWebViewState = EWebviewContent.NONE;
    /**
     * Keeps at most one two-minute rebuild pending; the runnable clears it when it runs.
     */
    boolean mRetryScheduled = false;


    private ProvisioningDialogManager mProvDlgMgr;
    private Map<String, String> mParameters;
    /**
     * Limits the injected login to once per page cycle; the constructor, onPageError, the back key
     * and the two-minute rebuild reset it.
     */
    private boolean mJSLoginCalledAlready;

    /**
     * Fields are assigned before make(true) because make reads mParameters to choose the URL.
     */
    public CcsOnboardingProvisDialog(MainActivity context, ProvisioningDialogManager provDlgMgr,
                                     boolean truncated, Map<String, String> parameters) {
        super(context, R.style.ThemeBorderLessDialog);
        mProvDlgMgr = provDlgMgr;
        mTruncated = truncated;
        mParameters = parameters;
        Log.i(LOG_TAG, "javascript:login function call limiter flag set to false");
        mJSLoginCalledAlready = false;
        ONBOARDING_INPROGRESS = true;
        setOnDismissListener(this);
        make(true);
    }

    /**
     * The title flag is true only from the constructor: requestWindowFeature must come before the
     * first setContentView, so the two-minute rebuild calls make(false).
     */
    @SuppressLint("AddJavascriptInterface") private void make(boolean title) {
        if (title) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View v = View.inflate(mMainActivity, R.layout.ccs_onboarding_provis_dlg, null);
        // set to actual height and width of the dialog screen
        int HEIGHT = mMainActivity.getResources().getDisplayMetrics().heightPixels;
        int WIDTH = mMainActivity.getResources().getDisplayMetrics().widthPixels;
        // Minimum size equals the display size, so the borderless dialog covers the whole screen.
        v.setMinimumHeight(HEIGHT);
        v.setMinimumWidth(WIDTH);
        setContentView(v);
        // Not cancelable, so back presses reach onKeyDown instead of closing the dialog directly.
        setCancelable(false);

        mOnboardingUrl = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents())
                .getStr(ESetting.UrlToOnboardingWebPage);
        // A non-empty onboarding URL in the parameters takes precedence over the stored setting.
        if (mParameters != null && !TextUtils.isEmpty(mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG))) {
            mOnboardingUrl = mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG);
        }
        // Branding runs after the override, so an override URL is branded too.
        mOnboardingUrl = LocalString.getBrandedString(mOnboardingUrl);
        JavaScriptInterface jsInterface = new JavaScriptInterface(mMainActivity.getApplicationContext(), mOnboardingUrl);

        mWebView = (WebView) findViewById(R.id.webView_ccsOnboarding);
        mTvProvisLoginErr = (TextView) findViewById(R.id.tvProvisLoginError_ccsOnboarding);

        if (TextUtils.isEmpty(mLoginError))
            mTvProvisLoginErr.setVisibility(View.GONE);
        else {
            mTvProvisLoginErr.setText(mLoginError);
            mTvProvisLoginErr.setVisibility(View.VISIBLE);
        }

        mWebView.setController(BriaVoipService.Instance().GetController());
        mWebView.setWebViewListener(this);
        // Clearing the cache makes each load, including the rebuild, fetch the page again.
        mWebView.clearCache(true);
        // Exposes the interface object to page scripts under the name AndroidLink.
        mWebView.addJavascriptInterface(jsInterface, "AndroidLink");

        // With external onboarding off, only the local connecting page is shown, and the flow
        // continues through intercepted links.
        mStrUrlToOnboardingWebPage = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.ExternalOnboarding) ?
                mOnboardingUrl : mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);

        Log.i(LOG_TAG, "UrlToOnboardingWebPage=" + mStrUrlToOnboardingWebPage);
        if (((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureDeviceRegistration)) {
            String url = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.UrlToOnboardingWebPage);
            if (mParameters != null && !TextUtils.isEmpty(mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG))) {
                url = mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG);
            }
            // The raw, unbranded URL is checked; if it needs a password placeholder and none is
            // stored, the page cannot be built yet, so polling starts instead.
            if (url.contains("${password}") && TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningPassword))) {
                Log.i(LOG_TAG, "Waiting for device registration ...");
                mWebView.loadUrl(mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage));
                mWebViewState = EWebviewContent.IN_PROGRESS;
                refreshWebView();
                return;
            }
        }

        // Normal path: load the chosen page at once and mark the state ONBOARDING, which lets
        // onPageFinished schedule the rebuild.
        mWebView.loadUrl(mStrUrlToOnboardingWebPage);
        mWebViewState = EWebviewContent.ONBOARDING;

    }

    /**
     * Each call first shows a placeholder that fits the network state and retry count. It then
     * loads the onboarding page if a password now exists, or schedules itself again in two
     * seconds.
     */
    private void refreshWebView() {
        Log.d(LOG_TAG, "CcsOnbardProvisDlg::refreshWebView - " + retryCount);
        IController c = BriaVoipService.Instance().GetController();
        // Both None and Initial connection types count as offline.
        if ((c.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None)||
                (c.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.Initial)) {
            Log.d(LOG_TAG, "CcsOnbardProvisDlg::refreshWebView 1.15 - " + retryCount);
            if (mWebViewState != EWebviewContent.NO_NETWORK) {
                mWebView.loadUrl(mMainActivity.getResources().getString(R.string.LocalFailedToConnectHtmlPage));
                CustomToast.makeCustText(mMainActivity, mMainActivity.getResources().getString(R.string.tNoDataNetworkAvailable),
                    Toast.LENGTH_LONG).show();
                mWebViewState = EWebviewContent.NO_NETWORK;
            }
            // After the network returns, the connecting/failed cycle starts over from its
            // connecting phase.
            retryCount = 1;
        }
        else if (retryCount % 40 > 20) {
            Log.d(LOG_TAG, "CcsOnbardProvisDlg::refreshWebView 1.40 - " + retryCount);
            String failedmsg = mMainActivity.getResources().getString(R.string.LocalFailedToConnectHtmlPage);
            // WAIT_FOR_PWD marks that the failed page is already shown, so it is not reloaded on
            // each poll in this phase.
            if (mWebViewState != EWebviewContent.WAIT_FOR_PWD) {
                // The resource may hold a URL, which is loaded as is, or plain text, which is
                // shown inline with a retry note; an empty resource falls back to another message.
                if (failedmsg.startsWith("file:") || failedmsg.startsWith("http:") || failedmsg.startsWith("https:")){
                    mWebView.loadUrl(failedmsg);
                }
                else if (!TextUtils.isEmpty(failedmsg)) {
                    mWebView.loadData(failedmsg + ". " + "Will retry ...", "text/html", "UTF-8");
                } else {
                    mWebView.loadData(mMainActivity.getResources().getString(R.string.OnboardingFailedToConnectFailed) + ". " + "Will retry ...", "text/html", "UTF-8");
                }
                mWebViewState = EWebviewContent.WAIT_FOR_PWD;
            }
        }else {
            Log.d(LOG_TAG, "CcsOnbardProvisDlg::refreshWebView 1.20 - " + retryCount);
            if (mWebViewState != EWebviewContent.IN_PROGRESS){
                mWebView.loadUrl(mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage));
                mWebViewState = EWebviewContent.IN_PROGRESS;
            }
        }
        // Once a password exists, the URL is rebuilt as in make and loaded. No new poll is
        // scheduled here, so the loop ends.
        if (!TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningPassword))) {
            mOnboardingUrl = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents())
                    .getStr(ESetting.UrlToOnboardingWebPage);
            if (mParameters != null && !TextUtils.isEmpty(mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG))) {
                mOnboardingUrl = mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG);
            }
            mOnboardingUrl = LocalString.getBrandedString(mOnboardingUrl);
            mStrUrlToOnboardingWebPage = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.ExternalOnboarding) ?
                    mOnboardingUrl : mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);
            Log.i(LOG_TAG, "UrlToOnboardingWebPage=" + mStrUrlToOnboardingWebPage);
            mWebView.loadUrl(mStrUrlToOnboardingWebPage);
            mWebViewState = EWebviewContent.ONBOARDING;
        }
        else {
            Log.d(LOG_TAG, "CcsOnbardProvisDlg::refreshWebView 3 - " + retryCount);
            // The runnable checks ONBOARDING_INPROGRESS first, so dismissing the dialog stops the
            // loop at its next tick.
            Threading.executeOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ONBOARDING_INPROGRESS) {
                        retryCount++;
                        refreshWebView();
                    }
                }
            }, 2000);
        }

    }

    /**
     * Refreshes the error label from mLoginError and reloads whatever page is showing, returning
     * this for chaining.
     */
    @Override ProvisDialogBase refresh() {
        Log.d(LOG_TAG, "CcsOnbardProvisDlg::refresh() called");

        if (TextUtils.isEmpty(mLoginError))
            mTvProvisLoginErr.setVisibility(View.GONE);
        else {
            mTvProvisLoginErr.setText(mLoginError);
            mTvProvisLoginErr.setVisibility(View.VISIBLE);
        }

        mWebView.reload();
        return this;
    }

    /**
     * Only the first BACK event counts (repeat count 0). Forced onboarding, or onboarding no
     * longer in progress, exits the app. External onboarding with the in-progress setting on
     * ignores the key. Otherwise the dialog closes and falls back to the manager's provisioning
     * login.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Log.d(LOG_TAG, "CcsOnbardProvisDlg::onKeyDown() pressed BACK key");
            boolean onbardForced = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents())
                    .getBool(ESetting.OnboardingForce);
            boolean externalOnboarding = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents())
                    .getBool(ESetting.ExternalOnboarding);
            boolean onboardingInProgress = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents())
                    .getBool(ESetting.OnboardingInProgress);

            if ((onbardForced) || (!ONBOARDING_INPROGRESS)) {
                Log.i(LOG_TAG, "onKeyDown. exitApp");
                exitApp();
            } else {
                if (onboardingInProgress && externalOnboarding) {
                    Log.i(LOG_TAG, "onKeyDown. Ignore");
                } else {
                    ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).
                            set(ESetting.OnboardingInProgress, false);
                    this.dismiss();
                    // dismiss also clears this flag through onDismiss; setting it here as well
                    // ends the pending runnables whatever order the callbacks run in.
                    ONBOARDING_INPROGRESS = false;
                    mTruncated = false;
                    Log.i(LOG_TAG, "javascript:login function call limiter flag set to false");
                    mJSLoginCalledAlready = false;
                    mProvDlgMgr.doProvisioningLogin();
                }
            }
            handled = true;
        }

        // Keys other than an initial BACK go to the base dialog.
        if (handled)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageLoadProgress(int)
     */
    @Override public void onPageLoadProgress(int progress) {
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageStarted(java.lang.String)
     */
    @Override public void onPageStarted(String url) {
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first, so the backslashes the later replacements add are not
        // doubled again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageFinished(java.lang.String, java.lang.String)
     */
    @Override public void onPageFinished(String url, String title) {
        ISettingsUiCtrlActions settCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        String onbUrl = settCtrl.getStr(ESetting.UrlToOnboardingWebPage);

        // The finished URL is compared with the same branded URL make derives. Only the onboarding
        // page, not placeholders or error pages, gets the login call.
        if (url.equals(LocalString.getBrandedString((mParameters != null && !TextUtils.isEmpty(mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG)))
                ? mParameters.get(ProvisioningCtrl.ONBOARDINGURLTAG) : onbUrl))) {
            if (mTruncated && (!mJSLoginCalledAlready)) {
                String username = settCtrl.getStr(ESetting.ProvisioningUsername);
                String password= settCtrl.getStr(ESetting.ProvisioningPassword);
                // CTN comes only from the parameters and becomes an empty string when absent, so
                // login always receives three arguments.
                String ctn = mParameters != null ? mParameters.get("CTN") : null;
                if (ctn == null) ctn = "";
                Log.i(LOG_TAG, "javascript:login was called with ctn= " + ctn);
                // A javascript: URL runs the page's login function with the escaped, single-quoted
                // username, password and CTN.
                mWebView.loadUrl("javascript:login('" + escapeJsString(username) + "','" + escapeJsString(password) + "','"
                        + escapeJsString(ctn) + "')");
                Log.i(LOG_TAG, "javascript:login function call limiter flag set to true");
                mJSLoginCalledAlready = true;
            }
        }
        // Without device registration, any finished page ends the in-progress state, so no timers
        // keep running.
        if (!((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureDeviceRegistration))
            ONBOARDING_INPROGRESS = false;
        else {
            Log.d(LOG_TAG, "Check state: " + ONBOARDING_INPROGRESS + " " + mRetryScheduled + " mWebViewState=" + mWebViewState);
            // With device registration, each finished onboarding page schedules one rebuild after
            // 2*60*1000 = 120000 ms, unless one is pending. The rebuild reruns make(false) and
            // allows login injection again.
            if ((mWebViewState == EWebviewContent.ONBOARDING) && ONBOARDING_INPROGRESS && !mRetryScheduled) {
                Threading.executeOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ONBOARDING_INPROGRESS) {
                            mJSLoginCalledAlready = false;
                            ONBOARDING_INPROGRESS= true;
                            make(false);
                            mRetryScheduled = false;
                        }
                    }
                }, 2 * 60 * 1000);
                // Set after scheduling; the runnable clears it, so the next finished page can
                // schedule another rebuild.
                mRetryScheduled = true;
            }
        }
    }


    /* (non-Javadoc)
 * @see com.lanvino.common.ui.webview.IWebViewListener#onPageError()
 */
    @Override public boolean onPageError() {
        // Shows a failed page built like the one in refreshWebView, but the inline text carries a
        // "Try again" link to the onboarding URL rather than a retry note.
        String failedmsg = mMainActivity.getResources().getString(R.string.LocalFailedToConnectHtmlPage);
        if (failedmsg.startsWith("file:") || failedmsg.startsWith("http:") || failedmsg.startsWith("https:")){
            mWebView.loadUrl(failedmsg);
        }
        else if (!TextUtils.isEmpty(failedmsg)) {
            mWebView.loadData(failedmsg + ". " + "<a href='" + mStrUrlToOnboardingWebPage + "'>Try again</a>", "text/html", "UTF-8");
        } else {
            mWebView.loadData(mMainActivity.getResources().getString(R.string.OnboardingFailedToConnectFailed) + ". "
                + "<a href='" + mStrUrlToOnboardingWebPage + "'>Try again</a>", "text/html", "UTF-8");
        }
        Log.i(LOG_TAG, "javascript:login function call limiter flag set to false");
        // Resetting the limiter lets the login be injected again when the page later loads through
        // the retry link.
        mJSLoginCalledAlready = false;
        return true;
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#handleHTTPAuth(java.lang.String)
     */
    @Override
    public HttpRequestParams handleHTTPAuth(String url) {
        return null;
    }

    /**
     * Returning true consumes the navigation and hands the flow to provisioning; false lets the
     * web view load the URL.
     */
    @Override public boolean shouldOverrideUrlLoading(String url) {
        Uri interceptedScheme = null;
        String scheme = null;
        try {
            interceptedScheme = Uri.parse(url);
            scheme = interceptedScheme.getScheme();
        } catch (Exception e) {
            Log.w(LOG_TAG, "WebViewClient - not a link: " + url);
        }

        // A URL that does not parse or has no scheme is left to the web view.
        if ((interceptedScheme == null) || (scheme == null))
            return false;

        boolean requestedScheme =
                mMainActivity.getResources().getString(R.string.UrlSchemeToIntercept).equalsIgnoreCase(scheme);
        boolean externalOnboarding = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.ExternalOnboarding);

        // The configured scheme matches case-insensitively. With external onboarding, any
        // navigation away from the onboarding URL is also treated as the end of onboarding, for
        // example a redirect to a completion page.
        if (requestedScheme || (externalOnboarding && !url.equalsIgnoreCase(mOnboardingUrl))) {
            Log.i("TAG", "intercepted scheme uri is " + interceptedScheme.buildUpon().clearQuery().build().toString());
            String username = interceptedScheme.getQueryParameter("username");
            String password = interceptedScheme.getQueryParameter("password");
            // With no username in the query, both username and password come from settings, and
            // any password in the query is dropped.
            if (TextUtils.isEmpty(username)) {
                username = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).
                        getStr(ESetting.ProvisioningUsername);
                password = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).
                        getStr(ESetting.ProvisioningPassword);
            }
            String provisioningServerUrl = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).
                    getStr(ESetting.ProvisioningServerUrl);
            Log.i("TAG", "username = " + username + " url = " + provisioningServerUrl);
            // Without both values, no login is attempted; the manager's provisioning login runs on
            // its own.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                final IProvisioningUiCtrlActions mProvisioningUICtrl =
                        mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
                int onboardingDelay = ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).
                    getInt(ESetting.OnboardingDelaySeconds);
                // The setting is in seconds: a value of 5 shows the progress dialog, then logs in
                // after 5 * 1000 = 5000 ms. Zero or a negative value logs in at once.
                if (onboardingDelay > 0) {
                    mProvDlgMgr.showProgressDialogForOnboarding();
                    final String usrName = username;
                    final String pswd = password;
                    Threading.executeOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProvDlgMgr.dismissProgressDialogForOnboarding();
                            mProvisioningUICtrl.logIn(usrName, pswd, provisioningServerUrl, true);
                            mProvDlgMgr.doProvisioningLogin();
                        }
                    }, onboardingDelay * 1000);
                }
                else {
                    mProvisioningUICtrl.logIn(username, password, provisioningServerUrl, true);
                    mProvDlgMgr.doProvisioningLogin();
                }
            }
            else
                mProvDlgMgr.doProvisioningLogin();

            // Intercepted URLs are never loaded in the web view.
            return true;
        }

        return false;

    }

    /* (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#onRedirect(java.lang.String)
     */
    @Override public void onRedirect(String url) {
    }

    /**
     * Cancelling the handler stops any page with a certificate error from loading, and no error
     * page is shown here.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    /**
     * Reports the current flag, which is false after a back press dismissed the dialog.
     */
    public boolean isTruncated() {
        return mTruncated;
    }

    /**
     * Clearing the flag here makes every pending poll or rebuild runnable do nothing once the
     * dialog is gone.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        ONBOARDING_INPROGRESS = false;
    }
}
