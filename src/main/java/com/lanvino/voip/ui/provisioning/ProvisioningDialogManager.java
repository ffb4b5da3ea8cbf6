/*
 * Drives the provisioning dialogs of the main activity from login-state and error callbacks sent
 * by the provisioning UI controller. While logged out or logging in, a covering dialog is shown
 * with either a login dialog, a CCS onboarding dialog or a server-wait spinner on top. Once logged
 * in, it either offers a settings import from other installed apps or goes straight to
 * postProvisioning, which closes the dialogs and restores navigation. The import is run by the
 * migrate controller, and its state callbacks drive a progress dialog, an optional
 * storage-permission request, a background call-recording upgrade and a final prompt. Login-state
 * changes that arrive while the activity is stopped are kept as flags and replayed by
 * onMainActStart, and destroy detaches the observers and drops the references.
 */
package com.lanvino.voip.ui.provisioning;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.migrate.MigrateImport.EImportBlock;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.migration.MigrationDialog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Observes provisioning UI events, migration import state and permission results. It attaches to
 * the provisioning observable in the constructor, but to the migrate observable only once the user
 * picks an app to import from.
 */
public class ProvisioningDialogManager implements IMigrateCtrlObserver, IPermissionCallback, IProvisioningUiCtrlObserver
{
	private static final String LOG_TAG = ProvisioningDialogManager.class.getSimpleName();
	private MainActivity mMainActivity;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IPhoneUIEvents mPhoneUiCtrl;
	private IProvisioningUiCtrlActions mProvUiCtrl;
	/**
	 * Last state handled by showDialogAccordingToLoginState. It starts as LoggedOut, and
	 * getLoginDialog uses it to tell a fresh start from a logout after a login.
	 */
	private EProvisioningLoginState mPrevLoginState;
	/**
	 * Holds either a ProvisDialog or a CcsOnboardingProvisDialog. dismissLoginDialog sets it to
	 * null only when the dialog was showing.
	 */
	private ProvisDialogBase mLoginDialog;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mProgressDialogOnboarding;
	/**
	 * Cover dialog shown while logged out or logging in. It is built lazily once and reused.
	 */
	private HideMainActDlg mHideMainActDlg;
	/**
	 * Set when a login state change arrives while the main activity is Stopped. onMainActStart
	 * clears it after replaying the current state.
	 */
	private boolean mProvisLoginStateChangedWhenMainActWasStopped;
	private AlertDialog mProvisioningLoginOptionsDialog;
	private Dialog mRegEventPopup;
	/**
	 * Pending logged-on-elsewhere popup, replayed by onMainActStart.
	 */
	private boolean mShowRegEventDialog;
	private MigrationDialog mMigrateDialog;
	private ProgressDialog mImportProgressDialog;
	/**
	 * App chosen in performImport. The call-recording import reuses it after the permission round
	 * trip.
	 */
	private EMigrateApp mMigrateFrom;
	private AsyncTask<Void, Void, Boolean> mCallRecordingTask;
	/**
	 * Gates the emergency or web popup in postProvisioning. Every LoggedOut resets it to true.
	 */
	private boolean mShowEmergencyPopUp = true;

	/**
	 * Caches the settings, phone and provisioning UI controller facades and registers for
	 * provisioning events, so the activity's UI controller must already exist.
	 */
	public ProvisioningDialogManager(MainActivity aMainActivity)
	{
		mMainActivity = aMainActivity;
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mPhoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		mProvUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
		// Starting as LoggedOut lets the first getLoginDialog call treat the launch as a fresh
		// start (isStartMidUp).
		mPrevLoginState = EProvisioningLoginState.LoggedOut;
		attachToProvUiCtrl();
		Log.d(LOG_TAG, "ProvisioningDialogManager created");
	}

	/**
	 * Returns the current login dialog, and builds a new one when there is none or aRefreshDlg is
	 * set. Building may start onboarding instead, and doOnboarding assigns mLoginDialog itself.
	 * The return value is whatever sits in the field afterwards.
	 */
	private ProvisDialogBase getLoginDialog(boolean aRefreshDlg)
	{
		if (mLoginDialog == null || aRefreshDlg)
		{
			// True only on the very first build (no dialog yet, never handled a login) with
			// external onboarding on.
			boolean isStartMidUp = mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)
					&& mPrevLoginState == EProvisioningLoginState.LoggedOut && mLoginDialog == null;
			boolean isExistingTCcsOnboardingDlgToRefresh = mLoginDialog != null
					&& mLoginDialog instanceof CcsOnboardingProvisDialog
					&& ((CcsOnboardingProvisDialog) mLoginDialog).isTruncated();//if there is truncated CCS onboarding dialog - not to allow to ignore that dialog to show possibly "old" dialog (non-truncated) which is not in use atm
			// A truncated onboarding dialog wins even over an explicit refresh request.
			if (isExistingTCcsOnboardingDlgToRefresh)
				return mLoginDialog;//to avoid to disturb truncated CCS-based onboarding

			// Any spinner and login dialog are closed before a replacement is chosen. When an
			// onboarding dialog is closed this way, OnboardingInProgress is cleared, but it was
			// already read just below.
			dismissProgressDialog();// if some is present
			dismissLoginDialog(false);// if mLoginDialog is present

			boolean onboardingForce = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
			boolean onboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);
			boolean rememberPassword = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
			String ccsUN = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
			String ccsPwd = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

			// With device registration on, the stored credentials decide. If both are empty,
			// onboarding is forced. Otherwise, when the current username and password are both
			// non-empty, onboarding is neither forced nor treated as in progress. Any other mix
			// leaves both flags as read.
			if (mSettingsUiCtrl.getBool(ESetting.FeatureDeviceRegistration))
			{//there is no CCS UN and PWD stored, force onboarding
				if (mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).isEmpty() && mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).isEmpty())
				{
					onboardingForce = true;
				}
				else if (!ccsUN.isEmpty() && !ccsPwd.isEmpty())//check if credentials are set for ccs onboarding, don't force it
				{
					onboardingForce = false;
					onboardingInProgress = false;
				}
			}

			boolean isLogoutHidden = ClientConfig.get().getGuiVisibility("ProvisionLogout") == EGuiVisibility.Hidden 
					&& mSettingsUiCtrl.getBool(ESetting.FeatureDeviceRegistration);
			String onboardingURLAfterLogout = mSettingsUiCtrl.getStr(ESetting.OnboardingUrlAfterLogout);
			// A logout after LoggedIn with an after-logout onboarding URL configured takes
			// precedence. Onboarding starts with that URL passed under ONBOARDINGURLTAG.
			if (mPrevLoginState == EProvisioningLoginState.LoggedIn && !TextUtils.isEmpty(onboardingURLAfterLogout))
			{
				Map<String, String> params = new HashMap<>();
				params.put(ProvisioningCtrl.ONBOARDINGURLTAG, onboardingURLAfterLogout);
				doOnboarding(false, params);
			}
			else if (isLogoutHidden || onboardingForce || onboardingInProgress || (isStartMidUp && (!rememberPassword || (ccsUN.isEmpty() && ccsPwd.isEmpty()))))
			{ //do not show login dialog if :
			  //- Always Force Onboarding configured
			  //- Onboarding process is in progress
			  //- (start mid-up) in case we start from scratch (install then run) and Remember Me flag is absent or no CCS-credentials are given
			  //- logout functionality is hidden with device registration enabled
				doOnboarding(false, null);
			}
			else
			{
					// Plain credential login dialog, used when no onboarding condition holds.
					mLoginDialog = new ProvisDialog(mMainActivity, this);
			}
		}
		return mLoginDialog;
	}

	/**
	 * start OnBoarding Wizard - show onboarding login dialog
	 */
	public void doOnboarding(boolean truncated, Map<String, String> _rcpDeviceUserDetailsMap)
	{
		// Only an existing truncated onboarding dialog makes this call a no-op. Any other existing
		// dialog has its error cleared and is then replaced.
		if (mLoginDialog != null){
			mLoginDialog.setError("");//avoid an existing error to be preserved when onboarding starts
			if (mLoginDialog instanceof CcsOnboardingProvisDialog
					&& ((CcsOnboardingProvisDialog) mLoginDialog).isTruncated()) //avoid to terminate already existing truncated CCS-onboarding
				return;
		}
		// A null map becomes an empty one, so the onboarding dialog always receives a map.
		Map<String,String> rcpDeviceUserDetailsMap = (_rcpDeviceUserDetailsMap == null)? new HashMap<String, String>(): _rcpDeviceUserDetailsMap;
		
		// All three dialogs are closed first. dismissLoginDialog clears OnboardingInProgress when
		// it closes an onboarding dialog, and the flag is set again below once the new one is
		// shown.
		dismissProgressDialog();
		dismissLoginDialog(false);
		_dismissProgressDialogForOnboarding();
		
		// When the activity is finishing, nothing is built and no flag is set.
		if (mMainActivity.isFinishing())
		{
			Log.w(LOG_TAG, "a try to avoid the crash due to destroying activity");
		}
		else
		{
			// The truncated flag and the device or user details map are passed through.
			// onProvisioningError supplies a map with a CTN entry for truncated onboarding.
			mLoginDialog = new CcsOnboardingProvisDialog(mMainActivity, this, truncated, rcpDeviceUserDetailsMap);
			showDlg(mLoginDialog);
			mSettingsUiCtrl.set(ESetting.OnboardingInProgress, true);//check for such setting in logging in to avoid to disturb it
	       ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
	}
	
	/**
	 * Re-runs dialog selection for the controller's current state. onMainActStart uses this to
	 * replay a change that happened while the activity was stopped.
	 */
	public void doProvisioningLogin()
	{
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::doProvisioningLogin()");
		showDialogAccordingToLoginState(mProvUiCtrl.getLoginState());
	}

	public void setIsShowEmergencyPopUp(boolean showEmergencyPopUp) {
		mShowEmergencyPopUp = showEmergencyPopUp;
	}

	/**
	 * Removes the cover and records the skip in the controller. After that, a LoggedOut state only
	 * closes the login dialog instead of showing one.
	 */
	public void loginSkipped()
	{
		dismissHideMainActDlg();
		mProvUiCtrl.setSkippedLogin(true);
	}

	/**
	 * check login state and show the matching dialogs
	 * 
	 * EProvisioningLoginState.LoggedIn login succeeded, import or post-provisioning steps follow
	 * EProvisioningLoginState.LoggedOut login needed, login dialog is shown
	 * EProvisioningLoginState.TryingToLogin in middle, showing progress bar
	 * 
	 * @param aLoginState
	 *            EProvisioningLoginState.LoggedIn , EProvisioningLoginState.LoggedOut, EProvisioningLoginState.TryingToLogin
	 */
	private void showDialogAccordingToLoginState(EProvisioningLoginState aLoginState)
	{
		Log.d(LOG_TAG, "ProvisDialogMgr::_showDialogAccordingToLoginState() aLoginState=" + aLoginState + " mainActState=" + mMainActivity.getUIController().getMainActivityState());
		// LoggedIn goes to the import offer when isImportEligible holds, and to postProvisioning
		// otherwise.
		if (aLoginState == EProvisioningLoginState.LoggedIn)
		{
			// Clears any leftover failure text on a dialog that may be reused later.
			if (mLoginDialog != null)
				mLoginDialog.setError("");

			if (isImportEligible())
				displaySettingsImportDialog();
			else
				postProvisioning();
		}
		else if (aLoginState == EProvisioningLoginState.LoggedOut)
		{
			//reset the flag so that the emergencyPopUp will appear when we log in again
			mShowEmergencyPopUp = true;
			// A skipped login closes the dialog and returns early, so mPrevLoginState is not
			// updated in this case.
			if (mProvUiCtrl.getSkippedLogin())
			{
				dismissLoginDialog(false);
				return;
			}

			// The order matters: cover first, then the spinner is closed, then the login dialog is
			// force-rebuilt. The rebuild may start onboarding rather than return a ProvisDialog.
			showDlg(getHideMainActDlg());
			dismissProgressDialog();
			ProvisDialogBase loginDialog = getLoginDialog(true);
			loginDialog.refresh();
			showDlg(loginDialog);
            ((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
            // Set the dialer screen
            ScreenStateStorage.ScreenKey dialerScreenKey = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
            // The dialer is placed as the details screen behind the login dialog.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, dialerScreenKey, false);

			//save cookie for onboarding url
			((IProvisioningCtrlActions)BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).saveAllCookies
					(((IProvisioningCtrlActions)BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getCcsOnboardingURL(), mMainActivity.getApplicationContext());
			//remove all cookies
			CookieUtils.removeAllCookies();
			//add back required cookies
			((IProvisioningCtrlActions)BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).revertCookies
					(((IProvisioningCtrlActions)BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()).getCcsOnboardingURL(), mMainActivity.getApplicationContext());
		}
		else if (aLoginState == EProvisioningLoginState.TryingToLogin)
		{
			// TryingToLogin swaps the login dialog for the server-wait spinner under the same
			// cover.
			showDlg(getHideMainActDlg());
			dismissLoginDialog(false);
			showDlg(getProgressDialog());
			((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
		// Recorded after the branches, so getLoginDialog above still sees the previous state. That
		// is how a LoggedIn-to-LoggedOut transition is detected.
		mPrevLoginState = aLoginState;
	}
	
	/**
	 * All five conditions must hold: import setting on, user type SOLO or MANAGED, decision still
	 * UNDECIDED, at least one installed app, and not the excluded single-app SOLO case. Example: a
	 * SOLO user whose only installed app is one of the two values tested below gets false. With a
	 * second app installed, the same user gets true if the rest hold.
	 */
	private boolean isImportEligible(){
		List<EMigrateApp> installedApps = Controllers.get().migrate.getInstalledApps();
        EUserType userType = Controllers.get().provisioning.getUserType();
		boolean enabledImport = Controllers.get().settings.getBool(ESetting.SettingsImportEnabled);
		boolean importEnabledForUserType = userType == EUserType.SOLO || userType == EUserType.MANAGED;
		boolean isImportUndecided = Controllers.get().settings.getEnum(ESetting.ImportDecision, EImportDecision.class) ==
				EImportDecision.UNDECIDED;
		boolean hasAppsToImportFrom = !installedApps.isEmpty();
		// get(0) runs only after size()==1 has passed, because the && short-circuits.
		boolean accountIsStrettoAccount = userType == EUserType.SOLO && installedApps.size() == 1 &&
				(installedApps.get(0) == EMigrateApp.BriaStretto ||
						installedApps.get(0) == EMigrateApp.BriaStrettoTablet);

		return enabledImport && importEnabledForUserType && isImportUndecided && hasAppsToImportFrom
				&& !accountIsStrettoAccount;
	}
	
	/**
	 * Common end point for the LoggedIn path without import, for final import states, for the
	 * success prompt and for the nag dialog's cancel. It closes every dialog this manager shows
	 * and brings the navigation back.
	 */
	private void postProvisioning(){
		dismissLoginDialog(false);
		dismissProgressDialog();
		dismissHideMainActDlg();
		dismissImportProgressDialog();
		dismissSettingsImportDialog();
		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

        // The popup needs either feature flag plus mShowEmergencyPopUp.
        if ((((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureEmergencyPopUp) ||
             ((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureWebPopUp)) &&
                mShowEmergencyPopUp) {
			
			mMainActivity.showEmergencyPopUp();
        }
		//If no provisioning and no accounts, show the settings screen
        if (!((ISettingsUiCtrlActions) mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.FeatureProvisioning) && 
            (mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize()) < 1) {
            // Reached only with provisioning off and zero accounts, so the user lands on settings
            // to create one.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
        }

		// Once-only provisioning turns the provisioning feature off after its first completion.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce))
        {
        	mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
        }
	}

	/**
	 * Acts only on a showing dialog. A dialog that exists but is not showing keeps its reference.
	 * When aIsMainActDestroy is true, OnboardingInProgress stays set, so a later getLoginDialog
	 * can see it and start onboarding again.
	 */
	private void dismissLoginDialog(boolean aIsMainActDestroy)
	{
		if (mLoginDialog != null && mLoginDialog.isShowing())
		{
			if (!aIsMainActDestroy && mLoginDialog instanceof CcsOnboardingProvisDialog)
			{
				mSettingsUiCtrl.set(ESetting.OnboardingInProgress, false);
			}
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
	}

	/**
	 * The instance is kept so getProgressDialog can reuse it.
	 */
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Public entry point that logs and shows the onboarding wait dialog.
	 */
	public void showProgressDialogForOnboarding()
	{
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::showProgressDialogForOnboarding()");
		showDlg(getProgressDialogForOnboarding());
	}

	/**
	 * Public entry point that logs and delegates to the private dismiss below.
	 */
	public void dismissProgressDialogForOnboarding()
	{
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::dismissProgressDialogForOnboarding()");
		_dismissProgressDialogForOnboarding();
	}

	/**
	 * Tears down in order. The login dialog is closed with the destroy flag, and the observers are
	 * detached before mMainActivity is nulled, because detachFromProvUiCtrl needs the activity.
	 * The migrate detach is skipped once the observables are already destroyed.
	 */
	public void destroy()
	{
		dismissLoginDialog(true);
		dismissProgressDialog();
		dismissHideMainActDlg();
		detachFromProvUiCtrl();
		if (!Observables.isDestroyed())
			Observables.get().migrate.detachObserver(this);
		//clean the pointers
		mMainActivity = null;
		mSettingsUiCtrl = null;
		mProvUiCtrl = null;
		mLoginDialog = null;
		mProgressDialog = null;
	}

	/**
	 * hides the main activity while logged out or logging in
	 */
	private Dialog getHideMainActDlg()
	{
		// Built lazily and reused across every logged-out or logging-in cycle.
		if (mHideMainActDlg == null)
		{
			mHideMainActDlg = new HideMainActDlg(mMainActivity);
		}
		return mHideMainActDlg;
	}

	private void dismissHideMainActDlg()
	{
		if (mHideMainActDlg != null && mHideMainActDlg.isShowing())
		{
			mHideMainActDlg.dismiss();
		}
	}

	/**
	 * The dialog instance is created once, but its title and message are reset on each call. A
	 * truncated onboarding dialog gets the seconds-based wait text, and anything else gets the
	 * full-onboarding text.
	 */
	private Dialog getProgressDialogForOnboarding()
	{
		if (mProgressDialogOnboarding == null)
		{
			mProgressDialogOnboarding =
				new ProgressDialog(mMainActivity)
				{
					@Override
					public boolean onSearchRequested()
					{
						// Returning false means a search request raised from this dialog is not
						// started.
						return false;
					};
				};
		}
		boolean isTruncated = (mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog
				&& ((CcsOnboardingProvisDialog) mLoginDialog).isTruncated());
		if (isTruncated)
		{
			mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tTruncatedOnboardingDelayMsg));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tPleaseWaitInSeconds));
		}
		else
		{
			mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tFullOnboardingDelayMsg));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tThankYou));
		}
		
		// Non-cancelable, so only _dismissProgressDialogForOnboarding (also reached through
		// doOnboarding) closes it.
		mProgressDialogOnboarding.setIndeterminate(true);
		mProgressDialogOnboarding.setCancelable(false);

		return mProgressDialogOnboarding;
	}
	
	private void _dismissProgressDialogForOnboarding()
	{
		if (mProgressDialogOnboarding != null && mProgressDialogOnboarding.isShowing())
		{
			mProgressDialogOnboarding.dismiss();
		}
	}
	

	/**
	 * Server-wait spinner used during TryingToLogin. It is configured only when first created.
	 */
	private Dialog getProgressDialog()
	{
		if (mProgressDialog == null)
		{
			mProgressDialog =
				new ProgressDialog(mMainActivity)
				{
					@Override
					public boolean onSearchRequested()
					{
						return false;
					};
				};
			mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		return mProgressDialog;
	}

	/**
	 * Central show helper: a null dialog or a finishing activity is logged and skipped rather than
	 * shown.
	 */
	private void showDlg(Dialog aDlgToShow)
	{
		if (aDlgToShow == null)
		{
			Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called with specified null argument");
		}
		else if (mMainActivity.isFinishing())
		{
			Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true" + " dlgToShow=" + aDlgToShow);
		}
		else
		{
			aDlgToShow.show();
		}
	}

	/**
	 * LoggedIn always records a successful attempt and resets the default screens, even while
	 * stopped. While stopped, only the flag is set, and the state itself is re-read later. With
	 * FeatureX on, dialogs are not driven from here.
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState)
	{
		Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningLoginStateChanged() loginState==" + aLoginState
					   + " MainActivityState=" + mMainActivity.getUIController().getMainActivityState());
		if (aLoginState == EProvisioningLoginState.LoggedIn)
		{
			mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Successful);
			mMainActivity.setDefaultScreens();
		}
		if (mMainActivity.getUIController().getMainActivityState() == EActivityState.Stopped)
		{
			mProvisLoginStateChangedWhenMainActWasStopped = true;
		}
		// X-branding custom flow support
		else if (!mSettingsUiCtrl.getBool(ESetting.FeatureX))
		{
			showDialogAccordingToLoginState(aLoginState);
		}
	}

	/**
	 * WipeData errors are ignored completely. Every other error counts as a failed attempt and
	 * ends with either truncated onboarding, the skip-relogin handling or the login dialog showing
	 * the message.
	 */
	@Override
	public void onProvisioningError(ProvisioningError aError)
	{
		Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningError() error=" + aError.getError());
		if (aError.getError() != EProvisioningError.WipeData)
		{
			mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed);
			// Dismissed whether or not it is showing, so the error dialog is not hidden behind the
			// spinner.
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			// handle onboarding truncated errors if need
			if  (    aError.getError() == EProvisioningError.ProvLoginError 
					 && aError.getErrorMsg().startsWith(mMainActivity.getString(R.string.tTruncatedOnboardingProvisioningError)) ) 
			{
				// Example: a message that starts with the truncated-onboarding prefix and contains
				// CTN='123' gives a map of CTN to "123" and starts truncated onboarding. Without a
				// CTN match, the error falls through to the handling below.
				Pattern ctnValPattern= Pattern.compile("CTN=\\'([^\\']*)\\'");
				Matcher m = ctnValPattern.matcher(aError.getErrorMsg());
				if (m.find()) 
				{
					Map<String, String> devUserDetailHash = new HashMap<String,String>();
					devUserDetailHash.put("CTN",		m.group(1));
					doOnboarding(true, devUserDetailHash );
					return;
				}
			}

			/*In case of failure to re-register after SKIP button push,
			 * warn user about this issue and enable all existing accounts.
			 */
			if (aError.getError() == EProvisioningError.SikpReLoginError
					&& mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).
					equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername))
					&& mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).
					equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword))){
				
				// Applies only when the stored and current credentials match exactly. The user is
				// warned, navigation returns and every account is re-enabled so calls can continue
				// without provisioning.
				Utils.alert(mMainActivity, mMainActivity.getString(R.string.tSkipProvisionReloginFailureMsg));
				((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
				IAccountsUiCtrlActions uiControllerEvents = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
				List<Account> accounts = uiControllerEvents.getAccounts();
				for (int i = 0; i < accounts.size(); i++)
				{	
					uiControllerEvents.enableAccount(accounts.get(i));
				}
				
				
			}else{
				// Reuses the current dialog, or builds one if none exists, which may start
				// onboarding instead. The server's error text is then shown in it.
				ProvisDialogBase loginDialog = getLoginDialog(false);
				loginDialog.setError(aError.getErrorMsg());
				loginDialog.refresh();
				showDlg(loginDialog);
			}
		}
	}

	private void attachToProvUiCtrl()
	{
		Log.d(LOG_TAG, "ProvisDlgMgr attached to listen ProvisUiCtrl events");
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
	}

	private void detachFromProvUiCtrl()
	{
		// Needs the activity to reach the observable. After destroy has nulled it, a repeated
		// detach only logs.
		if (mMainActivity != null)
		{
			Log.d(LOG_TAG, "ProvisDlgMgr detached from ProvisUiCtrl");
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		else
		{
			Log.e(LOG_TAG, "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached");
		}
	}

	/**
	 * Deferred when the activity is finishing or a stopped-time login change is pending. Otherwise
	 * any popup already showing is replaced by a new non-cancelable one that only OK closes.
	 */
	@Override
	public void showRegEventDialog()
	{
		Log.d(LOG_TAG, "ProvisDlgMgr::showRegeventDialog() called");
		if (mMainActivity.isFinishing() || mProvisLoginStateChangedWhenMainActWasStopped)
		{
			mShowRegEventDialog = true;
		}
		else
		{
			mShowRegEventDialog = false;
			if (mRegEventPopup != null && mRegEventPopup.isShowing())
			{
				mRegEventPopup.dismiss();
			}
			mRegEventPopup = new AlertDialog.Builder(mMainActivity)
					.setTitle(mMainActivity.getString(R.string.tLoggedOnElsewhere))
					.setMessage(R.string.tLoggedOnElsewhereMessage)
					.setCancelable(false)
					.setPositiveButton(mMainActivity.getString(R.string.tOk), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.setIcon(R.drawable.icon)
					.show();
		}
	}

	/**
	 * to be called from onStart of Main activity - handles actions accumulated when activity was in onStop
	 */
	public void onMainActStart()
	{
		if (mProvisLoginStateChangedWhenMainActWasStopped)
		{
			doProvisioningLogin();
			// The flag is cleared before the replay so that showRegEventDialog does not defer the
			// popup again. A deferral recorded without this flag set is not replayed here.
			mProvisLoginStateChangedWhenMainActWasStopped = false;
			if (mShowRegEventDialog)
			{
				showRegEventDialog();
			}
		}
	}

	/**
	 * Either answer clears ShowProvisioningLoginOptionsDialog. Only "No" closes the login dialog
	 * and its cover, shows the navigation again and undarkens the screen.
	 */
	public void showProvisioningLoginOptionsDialog()
	{
		if (!mMainActivity.isFinishing())
		{
			// Skipped when finishing. The reference is kept so getProvisioningLoginOptionsDialog
			// can return it to callers.
			mProvisioningLoginOptionsDialog = new AlertDialog.Builder(mMainActivity).setTitle(mMainActivity.getString(R.string.app_name))
					.setMessage(R.string.tPhytterLoginOptionsMsg)
					.setCancelable(false)
					.setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Yes keeps the login flow as it is and only turns provisioning on.
							mSettingsUiCtrl.set(ESetting.FeatureProvisioning, true);
							mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
							dialog.dismiss();
						}
					})
					.setNegativeButton(mMainActivity.getString(R.string.tNo), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
							mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
							dialog.dismiss();
							// No also removes the login dialog and the cover, since provisioning
							// is now off.
							dismissLoginDialog(false);
							dismissHideMainActDlg();
							((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
							mMainActivity.darkenWholeScreen(false);
						}
					})
					.setIcon(R.drawable.icon)
					.create();
			mProvisioningLoginOptionsDialog.show();
			
		}
	}

	public AlertDialog getProvisioningLoginOptionsDialog()
	{
		return mProvisioningLoginOptionsDialog;
	}

	/**
	 * Every state, final or not, makes sure the import spinner is visible. Final states other than
	 * ImportSuccess fall out of the switch to postProvisioning. ImportSuccess returns early, and
	 * its path ends in showImportSuccessPrompt instead.
	 */
	@Override
	public void onImportStateChanged(MigrateImport.EMigrateImportState state)
	{
		Log.d(LOG_TAG, "onImportStateChanged(). New state: " + state.name());
		showImportProgressDialog();
		if (state.isFinalState())
		{
			switch (state)
			{
				default:
					break;
				case RequestTimeout:
					Log.d(LOG_TAG, "Import request timed out");
					break;
				case RequestDenied:
					Log.d(LOG_TAG, "Import request denied");
					break;
				case ImportSuccess: {
					Log.d(LOG_TAG, "Import successfully accomplished.");
					String[] permissions = new String[]{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					};
					// Call recordings are copied only with both storage permissions. If either is
					// missing, the spinner is hidden and the permissions are requested.
					List<String> missingPermissions = PermissionHandler.checkMultiplePermissions(mMainActivity, permissions);
					if (missingPermissions.isEmpty()) {
						mCallRecordingTask = new CallRecordingImportTask(mMigrateFrom);
						mCallRecordingTask.execute();
					} else {
						dismissImportProgressDialog();
						// Request code 122 must match the check in onRequestPermissionsResult.
						PermissionHandler.requestMultiplePermissions(mMainActivity, permissions,
								122,
								mMainActivity.getString(R.string.tImportStoragePermissionExplanation),
								this);
					}
					return;
				}
			}
			postProvisioning();
		}
	}

	/**
	 * No action is needed for the explanation dialog's answer.
	 */
	@Override
	public void onExplanationDialogResult(int aRequestCode, boolean aIsPositive) {
	}

	/**
	 * Handles only request 122 with exactly two results, one for each permission asked. If both
	 * are granted, the spinner returns and the task runs. Otherwise the call list is refreshed and
	 * the success prompt is shown without recordings. Other codes or lengths are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int aRequestCode,
										   String[] aPermissions, int[] aGrantResults) {
		if (aRequestCode == 122
				&& aGrantResults.length == 2) {
			if (aGrantResults[0] == PackageManager.PERMISSION_GRANTED &&
					aGrantResults[1] == PackageManager.PERMISSION_GRANTED) {
				showImportProgressDialog();
				mCallRecordingTask = new CallRecordingImportTask(mMigrateFrom);
				mCallRecordingTask.execute();
			} else {
				Log.d(LOG_TAG, "Permissions not granted for the migration of call recordings. " +
						"Call recordings will not be migrated.");
				Controllers.get().localCommLog.refreshCallList();
				showImportSuccessPrompt();
			}
		}
	}

	/**
	 * Copies call recordings from the chosen source app off the UI thread. The result reaches
	 * onPostExecute on the UI thread.
	 */
	private class CallRecordingImportTask extends AsyncTask<Void, Void, Boolean>{

		private EMigrateApp mImportApp;

		public CallRecordingImportTask(EMigrateApp importApp) {
			mImportApp = importApp;
		}

		@Override
		protected Boolean doInBackground(Void... aParams) {
			// The source app's name selects what the recording upgrade reads from.
			return RecordingUtils.upgradeFromBria(mImportApp.getAppName());
		}

		/**
		 * The boolean result is not used. The call list is refreshed either way, and the prompt is
		 * shown only if destroy has not yet nulled the activity.
		 */
		@Override
		protected void onPostExecute(Boolean aUseBriaCallRecordings) {
			super.onPostExecute(aUseBriaCallRecordings);
			Controllers.get().localCommLog.refreshCallList();
			if (mMainActivity != null) {
				showImportSuccessPrompt();
			}
		}

	}
	
	/**
	 * First import offer. Picking an app starts performImport, and cancelling opens the nag dialog
	 * instead of finishing.
	 */
	private void displaySettingsImportDialog(){
		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);
		// Eligibility already limits users to SOLO or MANAGED, so the non-SOLO message is the
		// managed one.
		int message = Controllers.get().provisioning.getUserType() == EUserType.SOLO ? 
				R.string.tImportDialogMessageForSolo : R.string.tImportDialogMessageForManaged;
		
		
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
		builder
			.setAccentColor(accentColor)
			.setMainColor(mainColor)
			.setTitle(R.string.tImportDialogTitle)
			.setMessage(message)
			.setTheme(R.style.MigrateDialog)
			.setButtonsGravity(Gravity.END)
			.setCancelButtonText(LocalString.getStr(R.string.tImportDialogCancelButtonText));
		builder.setListener(new MigrationDialog.OnClickListener(){
			@Override
			public void onPerformImport(EMigrateApp app){
				performImport(app);
			}
			
			@Override
			public void onCanceled(){
				showNagDialog();
			}
		});
		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}
	
	/**
	 * Second-chance dialog. Cancelling here records NOT_IMPORTED, so isImportEligible is false
	 * from then on, and finishes with postProvisioning.
	 */
	private void showNagDialog(){
		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);
		
		
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
		builder
			.setAccentColor(accentColor)
			.setMainColor(mainColor)
			.setTitle(R.string.tImportAreYouSureTitle)
			.setMessage(R.string.tImportAreYouSureMessage)
			.setTheme(R.style.MigrateDialog)
			.setButtonsGravity(Gravity.END)
			.setCancelButtonText(LocalString.getStr(R.string.tImportAreYouSureCancelButtonText));
		builder.setListener(new MigrationDialog.OnClickListener(){
			@Override
			public void onPerformImport(EMigrateApp app){
				performImport(app);
			}
			
			@Override
			public void onCanceled(){
				Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
				postProvisioning();
			}
		});
		// Replaces the reference to the first dialog, so dismissSettingsImportDialog targets the
		// latest one.
		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}
	
	/**
	 * Records IMPORTED first so the offer is not repeated. The observer attaches before
	 * migrateImport so the state callbacks arrive here.
	 */
	private void performImport(EMigrateApp selectedApp){
		Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.IMPORTED);
		Observables.get().migrate.attachObserver(this);
		mMigrateFrom = selectedApp;
		if(mMigrateFrom == null){
			Log.e(LOG_TAG, "No app to import from chosen! Bad state!");
		}
		else{
			Log.d(LOG_TAG, "Migrating from: " + mMigrateFrom.name());
	
			EUserType userType = Controllers.get().provisioning.getUserType();
			// The two apps tested here and MANAGED users get only call log, contacts and IM.
			// Everyone else gets a full import.
			if(mMigrateFrom == EMigrateApp.BriaStretto || mMigrateFrom == EMigrateApp.BriaStrettoTablet || userType == EUserType.MANAGED){
				Log.d(LOG_TAG, "Start limited import because of Bria Stretto or MANAGED user");
				Controllers.get().migrate.migrateImport(mMigrateFrom, EImportBlock.CallLog, EImportBlock.Contacts, EImportBlock.Im);
			}
			else{
				Log.d(LOG_TAG, "Start full import");
				Controllers.get().migrate.migrateImport(mMigrateFrom);
			}
		}
	}
	
	/**
	 * Only the most recently built migration dialog is tracked, because each builder reassigns
	 * mMigrateDialog.
	 */
	private void dismissSettingsImportDialog(){
		if(mMigrateDialog != null){
			mMigrateDialog.dismiss();
		}
	}

	/**
	 * Falls back to the application context when the activity has been nulled. A new dialog is
	 * made only when none is showing, so repeated state callbacks do not stack spinners.
	 */
	private void showImportProgressDialog(){
		Context context = mMainActivity;
		if(context == null){
			context = Utils.getContext();
		}
		if(mImportProgressDialog == null || !mImportProgressDialog.isShowing()){
			mImportProgressDialog = new ProgressDialog(context);
			mImportProgressDialog.setMessage(context.getString(R.string.tImportProgressDialogMessage));
			mImportProgressDialog.setIndeterminate(true);
			mImportProgressDialog.show();
		}
	}
	
	private void dismissImportProgressDialog(){
		if(mImportProgressDialog != null){
			mImportProgressDialog.dismiss();
		}
	}

	/**
	 * Final step of a successful import. The option buttons are hidden, so only the OK button
	 * acts, and it leads to postProvisioning.
	 */
	private void showImportSuccessPrompt(){
		dismissImportProgressDialog();
		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
		
		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		int mainColor = mMainActivity.getResources().getColor(R.color.gray_dark);
		
		
		builder
			.setAccentColor(accentColor)
			.setMainColor(mainColor)
			.setTitle(R.string.tImportDuplicateAccountsPromptTitle)
			.setMessage(R.string.tImportDuplicateAccountsPromptMessage)
			.setTheme(R.style.MigrateDialog)
			.setButtonsGravity(Gravity.END)
			.setCancelButtonText(LocalString.getStr(R.string.tOk))
			.hideOptionButtons();
		builder.setListener(new MigrationDialog.OnClickListener(){
			@Override
			public void onPerformImport(EMigrateApp app){
			}
			
			@Override
			public void onCanceled(){
				postProvisioning();
			}
		});
		mMigrateDialog = builder.build();
		mMigrateDialog.show();
	}
}
