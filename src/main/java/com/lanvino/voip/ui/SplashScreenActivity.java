/*
 * Launch screen that brings up the VoIP service and walks the user through start-up prompts before
 * handing off to the login or main screen. In Good Dynamics builds the work waits for
 * onAuthorized; other builds call startService straight from onCreate. startService posts
 * LateBind, which starts and binds BriaVoipService, and onServiceConnected then leads through
 * onConnected to the EULA dialog. Accepting or skipping the EULA runs doAfterEula, then phone
 * permissions, the battery-optimization prompt, the overlay ("call heads") prompt, and finally
 * propagateIntentToMainActivity and finish. Declining the EULA sets mKillServiceOnDestroy so that
 * onDestroy kills the service; mUnbind records whether doOnDestroyOperation must unbind mConn.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.good.gd.R;

import java.util.List;
import java.util.Map;

/**
 * Acts on only two Good Dynamics callbacks, onAuthorized and onWiped; the others just log or do
 * nothing. It also receives the result of the permission explanation dialog.
 */
public class SplashScreenActivity extends AbstractLifecycleActivity implements IGoodStateListenerWrapper,
		IPermissionCallback {

    /**
     * Request codes that onActivityResult uses to tell the battery-optimization settings screen
     * apart from the overlay-permission screen.
     */
    private static final int REQ_CODE_DOZE_PERMISSION = 1;
	private static final int REQ_CODE_DRAW_OVERLAYS = 2;
	/**
	 * Created in a field initializer, so it posts to the thread that builds the Activity. It holds
	 * the delayed LateBind, which doOnDestroyOperation cancels with removeCallbacks.
	 */
	private Handler mHandler = new Handler();
	private LateBind mLateBind;
	/**
	 * Set only by killActivityAndService, right before finish, and read in onDestroy to decide
	 * whether the service is killed too.
	 */
	private boolean mKillServiceOnDestroy;
	/**
	 * This becomes true once bindService succeeds, and doOnDestroyOperation unbinds only then.
	 */
	private boolean mUnbind;
	/**
	 * Set from the bound service in onServiceConnected and cleared when the service disconnects.
	 */
	private IUIController mUIController;
	/**
	 * Guards onAuthorized so that file logging and startService run only once, even if the library
	 * reports authorization again.
	 */
	private boolean mAlreadyAuthorized;
	/**
	 * Delay before LateBind runs. It is 1000 ms when no service instance exists yet, so the splash
	 * image is shown first. Otherwise it keeps the int default of 0, and the bind is posted at
	 * once.
	 */
	private int mBindTimeInMilSec;
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d(TAG, "onServiceConnected()");

			// Proceeds only when the service's static instance exists and reports a valid
			// installation. In every other case a blocking error dialog ends the app.
			if (BriaVoipService.Instance() != null && BriaVoipService.Instance().isValidInstallation()) {
				BriaService service = ((BriaService.ServiceBinder) binder).getService();
				mUIController = (IUIController) service.getUiController();

				if (mUIController != null) {
					// Tells the service's UI controller that the splash activity started and for
					// which intent action, then registers its call-intercept receiver.
					mUIController.setStartedActivity(IUIController.EBriaActivity.SPLASH, getIntent().getAction());
					mUIController.registerCallInterceptReceiver();
				}

				onConnected();
			} else {
				String dialogTitle = LocalString.getStr(R.string.tInstallationError);
				String dialogMessage = LocalString.getExtStr(R.string.msgInstallationOrUpgradeNotSuccessful);

				// The dialog cannot be cancelled, so OK is the only way out. OK finishes this
				// Activity, stops the service if it exists, and exits the process with status 1.
				new AlertDialog.Builder(SplashScreenActivity.this).setTitle(dialogTitle).setMessage(dialogMessage).setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i(TAG, "Terminating the application");
								finish();
								if (BriaVoipService.Instance() != null) {
									BriaVoipService.Instance().stopSelf();
								}
								System.exit(1);
							}
						}).setIcon(R.drawable.icon).show();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the controller reference is dropped here. mUnbind stays as it is, so
			// doOnDestroyOperation still unbinds.
			mUIController = null;
		}
	};
    /**
     * Overlay-permission prompt built in askForCallHeadsPermission; it is dismissed and cleared in
     * doOnDestroyOperation.
     */
    private AlertDialog mCallHeadsDialog;
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
	/**
	 * Current EULA dialog. onPause dismisses it and onResume shows it again, until doAfterEula
	 * sets it to null.
	 */
	private AlertDialog mEulaDialog;
	/**
	 * Blocking dialog shown while active calls are hung up before shutdown; it is dismissed by the
	 * delayed runnable in killActivityAndService.
	 */
	private AppCompatDialog mShuttingDownDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested first because requestWindowFeature must come before any
		// content view is set. Utilities and localized strings are initialized before
		// super.onCreate.
		AndroidLog.d(TAG, "onCreate(), this=" + this);
		// Initialize and Activity attributes
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		UtilsController.init(this, false);
		LocalString.setContext(this);

		super.onCreate(savedInstanceState);
		// Full screen with the navigation bar hidden, so the splash image covers the whole
		// display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// In Good Dynamics builds the service is not started here; startService waits for
		// onAuthorized.
		if (Utils.isGoodDynamicsBuild()) {
			// Use customized Good Dynamics branding instead standard one
			MdmUtils.applyGoodBranding(this, Utils.getResources().getDrawable(R.drawable.brand_logo));
			mAlreadyAuthorized = false;
			
			GoodLibraryWrapper.startGdFragment(this);  			
			// File logging is added again in onAuthorized after authorization succeeds.
			if (BriaVoipService.Instance() == null) { //if this is the first activity/this is the first login, remove the LOGFILE destination
				Log.removeDestination(2);
				Log.d(TAG, "Removed the LOGFILE from the write destinations set.");
			}
		} else { // Non-GD build 
			// Non-GD builds enable remote bitmap downloads and file logging before starting the
			// service straight away.
			initializeRemoteDownloadUtils();
			Log.addDestination(2);
			startService();
		}
		// Registers the window with the view-debugging server; onDestroy removes it again.
		ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BriaApplication.setCurrentActivity(this);
		
		// Shows the EULA dialog again after onPause dismissed it. This happens only while
		// controllers exist and no EULA is flagged as showing.
		if (!Controllers.isDestroyed()) {
			if (!Controllers.get().dialog.isEulaShowing() && mEulaDialog != null && !mEulaDialog.isShowing()) {
				mEulaDialog.show();
			}
		}
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	protected void onPause() {
		// Clears the showing flag and dismisses the dialog, so a dialog is never left attached to
		// a paused window. mEulaDialog is kept so that onResume can show it again.
		if (!Controllers.isDestroyed()) {
			Controllers.get().dialog.setIsEulaShowing(false);
		}
		if (mEulaDialog != null){
			mEulaDialog.dismiss();
		}
		deleteActivityInApplication();
		
		super.onPause();
	}

	private void initializeRemoteDownloadUtils() {
		RemoteBitmapUtils.setContext(getApplicationContext());
		RemoteBitmapUtils.allowDownload();
	}

	/**
	 * The intent-source extra is read only for logging.
	 */
	private void startService() {
		String intSrc = getIntent().getStringExtra("EXTRA_INTENT_SOURCE");
		Log.d(TAG, "startService(), intent=" + getIntent() + " intentSource=" + intSrc);

		// A fresh LateBind for each call. mUnbind is reset so nothing is unbound until a bind
		// succeeds.
		mLateBind = new LateBind(this);
		mUnbind = false;

		// First launch with no service yet: builds the splash view in code and waits 1000 ms
		// before binding.
		if (BriaVoipService.Instance() == null) {
			FrameLayout fWidget = new FrameLayout(this);
	        ViewGroup.LayoutParams params;
	        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        fWidget.setLayoutParams(params);
	        
	        ImageView mWelcome = new ImageView(this);
	        // Uses a runtime-branded splash background when the setting provides one, otherwise
	        // the bundled splash drawable.
	        RemoteBitmapUtils.insertRuntimeBranded(mWelcome, ESetting.RuntimeBrandingSplashBackground, R.drawable.splash);
	        mWelcome.setAdjustViewBounds(false);
	        mWelcome.setScaleType(ImageView.ScaleType.FIT_XY);
	        fWidget.addView(mWelcome);
			setContentView(fWidget);
			mBindTimeInMilSec = 1000;
		} else {
			// The service already runs, so its UI controller is told at once that the splash
			// activity started.
			BriaVoipService.Instance().getUiController().setStartedActivity(IUIController.EBriaActivity.SPLASH, getIntent().getAction());
		}

		mHandler.postDelayed(mLateBind, mBindTimeInMilSec);
	}

	public void doOnStopOperation() {}

	/**
	 * Tears down in order: dismisses the call-heads dialog, clears the global current-activity
	 * reference, and cancels a LateBind that has not run yet. It unbinds only if a bind succeeded,
	 * then drops mConn so later code cannot use it.
	 */
	public void doOnDestroyOperation() {
		Log.d(TAG, "doOnDestroyOperation(), this=" + this);

        if (mCallHeadsDialog != null && mCallHeadsDialog.isShowing()) {
            mCallHeadsDialog.dismiss();
            mCallHeadsDialog = null;
        }
        deleteActivityInApplication();
		if (mHandler != null) {
			mHandler.removeCallbacks(mLateBind);
		}

		if (mConn != null && mUnbind) {
			unbindService(mConn);
		}

		mConn = null;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy(), this=" + this);

		// Kills the service only after the user declined the EULA, as recorded by
		// killActivityAndService.
		if (mKillServiceOnDestroy) {
			Log.d(TAG, "onDestroy() - killing service!");

			if (BriaVoipService.Instance() != null) {
				BriaVoipService.Instance().killService();
			}
		}
		
		super.onDestroy();

			
		ViewServer.get(this).removeWindow(this);
	}

	/**
	 * Marks the connection as bound for teardown, then starts the EULA step unless another EULA
	 * dialog is already flagged as showing.
	 */
	private void onConnected() {
		Log.d(TAG, "onConnected()");

		Log.i(TAG, "intent == " + getIntent());
		mUnbind = true;

		if (!Controllers.get().dialog.isEulaShowing()) {
			showEulaDialog();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Whatever the battery-optimization screen returns, the flow moves on to the overlay
        // prompt. After the overlay screen, the setting is updated with a toast and the main
        // screen is launched.
        if (requestCode == REQ_CODE_DOZE_PERMISSION) {
            Log.i(TAG, "Returned from DozeMode prompt" + ", data is " + data + ", result code is " + resultCode);
            askForCallHeadsPermission();
        } else if (requestCode == REQ_CODE_DRAW_OVERLAYS) {
			Log.i(TAG, "Returned from CallHeads prompt" + ", data is " + data + ", result code is " + resultCode);
			if (!Controllers.isDestroyed()) {
				Controllers.get().callHead.setShowingPermissionScreen(false);
			}
			updateCallHeadsSetting(true);

			//Continue to main activity
			continueToMainActivity();

		}
	}

	/**
	 * Stores whether overlays may be drawn as the UseCallHeads setting. Optionally it shows an on
	 * or off toast.
	 */
	private void updateCallHeadsSetting(boolean showToast) {
		boolean canDrawOverlays = checkCallHeadsPermission();
		Controllers.get().settings.set(ESetting.UseCallHeads, canDrawOverlays);
		if (showToast) {
			CustomToast.makeCustText(this, canDrawOverlays ? R.string.tCallHeadsTurnedOn : R.string.tCallHeadsTurnedOff,
					Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Below API 23 the whitelist check returns true, so the first branch is taken. On newer
     * devices the number of activities that can handle the intent decides the path: 0 skips to the
     * overlay prompt, 1 opens it directly, and 2 or more opens a chooser. While the Activity is
     * finishing and handlers exist, nothing is launched, and the flow stops here.
     */
    private void askForDozeModePermission() {
        if (checkDozeModeWhitelist()) {
            Log.i(TAG, "Already white-listed, i.e. ignored");
            askForCallHeadsPermission();
        } else if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + Utils.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (list.size() == 0) {
                Log.i(TAG, "Not white-listed, but can't request");
                askForCallHeadsPermission();
            } else if (list.size() == 1 && !isFinishing()) {
                Log.i(TAG, "Not white-listed, requesting activity directly");
                startActivityForResult(intent, REQ_CODE_DOZE_PERMISSION);
            } else if (!isFinishing()) {
                Log.i(TAG, "Not white-listed, requesting using chooser");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.tIntentAppChooserTitle)), REQ_CODE_DOZE_PERMISSION);
            }
        }
    }

    /**
     * Launches the next screen before finishing, so the original intent is still available to
     * copy.
     */
    private void continueToMainActivity() {
        propagateIntentToMainActivity();
        finish();
    }

    /**
     * Skips the prompt when overlays are already allowed or a call is active. Because
     * checkCallHeadsPermission is true below API M, the dialog only appears on API M and higher.
     * Cancel still launches the main screen and records the setting as off.
     */
    private void askForCallHeadsPermission() {
        boolean inCall = Controllers.get().phone.getCallCount() > 0;

        if (checkCallHeadsPermission() || inCall) {
            continueToMainActivity();
        } else {
            String details = getString(R.string.tCallHeadsDetails);
            String info = getString(R.string.tCallHeadsPermissionInfo);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name) + " " + getString(R.string.tCallHeadsTitle));
            builder.setMessage(details + " " + info);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + Utils.getPackageName()));
                        // The showing flag is set so that a second prompt is suppressed while the
                        // settings screen is open. onActivityResult clears it.
                        startActivityForResult(intent, REQ_CODE_DRAW_OVERLAYS);
                        if (!Controllers.isDestroyed()) {
                            Controllers.get().callHead.setShowingPermissionScreen(true);
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    continueToMainActivity();
                    updateCallHeadsSetting(true);
                }
            });
            // The dialog is shown only while controllers exist, no permission screen is open, and
            // the Activity is not finishing.
            if (!Controllers.isDestroyed()){
                if (!Controllers.get().callHead.isShowingPermissionScreen()){
                    if (!isFinishing()) {
                        mCallHeadsDialog = builder.create();
                        mCallHeadsDialog.show();
                    }
                }
            }
        }
    }

	private boolean checkCallHeadsPermission() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(this);
	}

    /**
     * Below API M there is no battery optimization, so the app counts as whitelisted.
     */
    private boolean checkDozeModeWhitelist() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(Utils.getPackageName());
    }

    /**
     * Picks the login screen when FeatureX is on and provisioning is not LoggedIn, and the main
     * screen otherwise. Call, dial and view intents replace that choice with a copy of the
     * incoming intent aimed at MainActivity, with the "splash" extra set. Widget actions keep the
     * chosen target but carry the widget action.
     */
    private void propagateIntentToMainActivity() {
        // Used to propagate intents (e.g. "tel:" clicked)
		Intent intentToLaunchActivity;
		String action = getIntent().getAction();

		// Depending if Feature X and login was successful...
		if (Controllers.get().settings.getBool(ESetting.FeatureX) && Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn) {
			// ...launch login screen.
			intentToLaunchActivity = new Intent(SplashScreenActivity.this, LoginActivity.class);
		} else {
			intentToLaunchActivity = new Intent(SplashScreenActivity.this, MainActivity.class);
		}
		
		intentToLaunchActivity.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);

		intentToLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentToLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		if (Intent.ACTION_CALL.equals(action) || "android.intent.action.CALL_PRIVILEGED".equals(action) || Intent.ACTION_DIAL.equals(action)
				|| Intent.ACTION_VIEW.equals(action)) {
			// Intent.ACTION_VIEW equals to clicking a link "sip:...com"
			Log.i(TAG, "SplashScreenAct started with Intent." + action);

			// Copying the incoming intent keeps its data URI, such as the number or SIP address,
			// and its extras.
			intentToLaunchActivity = new Intent(getIntent());
			intentToLaunchActivity.setClass(SplashScreenActivity.this, MainActivity.class);
			intentToLaunchActivity.putExtra("splash", true);
			
			intentToLaunchActivity.putExtra("EXTRA_INTENT_SOURCE", TAG + "#2 intSrcThis=" + this);
		} else if ("ACTION_WIDGET_SMP_PHONE".equals(action) || "ACTION_WIDGET_SMP_CONTACTS".equals(action)
				|| "ACTION_WIDGET_SMP_CALL_LOG".equals(action) || "ACTION_WIDGET_SMP_IM".equals(action)
				|| "ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
            // Widget intents
            intentToLaunchActivity.setAction(action);
        }
        startActivity(intentToLaunchActivity);
    }

	// Implementation of the GDStateListener methods
	public void onAuthorized() {
		// The first call switches on file logging, enables remote downloads and starts the
		// service. Later calls do nothing.
		if (!mAlreadyAuthorized) {
			mAlreadyAuthorized = true;
			// Start logging to file now
			Log.addDestination(2);
			initializeRemoteDownloadUtils();
			Log.d(TAG, "GD: SplashScreenActivity.onAuthorized() called. Starting service.");
			
			startService();

		}

	}

	/**
	 * These callbacks only log and change no state.
	 */
	public void onLocked() {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}

	public void onUpdateConfig(Map<String, Object> appConfig) {
		Log.d(TAG, "GD: SplashScreenActivity.onUpdateConfig() called. Parameter: " + appConfig);
	}

	public void onUpdatePolicy(Map<String, Object> appPolicy) {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called. Parameter: " + appPolicy);
	}

	public void onUpdateServices() {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}

	public void onUpdateEntitlements() {
	}

	public void onUpdateDataPlan() {
	}

	public void onWiped() {
		// All user information stored inside application sandbox should be wiped here to prevent any leaks of user/corporation information
		Log.d(TAG, "GD: SplashScreenActivity.onWiped() called.");
		// Clears all stored application data when the management library reports a wipe.
		MdmUtils.wipeAllData();
		Log.d(TAG, "GD: SplashScreenActivity.onWiped() finished.");
	}

	/**
	 * Clears the global current activity only if it still points to this instance, so a newer
	 * Activity that registered itself is not cleared.
	 */
	private void deleteActivityInApplication() {
		Activity currentActivityHere = (Activity)this;
		Activity currentAppActivity = BriaApplication.getCurrentActivity();
		if(currentActivityHere.equals(currentAppActivity)) {
			BriaApplication.setCurrentActivity(null);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 matches the request made in doAfterEula. The flow continues whether or not the
        // permissions were granted.
        switch (requestCode) {
            case 100: {
				LogUtils.logGeneralInfo();
				LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
                askForDozeModePermission();
                break;
            }
        }
    }

	@Override
	public void onExplanationDialogResult(int permissionId, boolean isYesSelected) {
		// Declining the explanation continues the start-up flow without the permissions. A Yes
		// answer is not acted on here.
		if(!isYesSelected) {
			// on NO selected
			LogUtils.logGeneralInfo();
			LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
			askForDozeModePermission();
		}
	}

	// EULA handling

	/**
	 * Shows a license agreement dialog. Uses the R.raw.eula resource to fetch the text.
	 * Depending on settings the text is shown in a WebView, as html in a TextView, or as plain text
	 * in a TextView. An empty text is accepted silently.
	 */
	public void showEulaDialog() {
		// Dismisses a dialog that is already showing, so that repeated calls never stack two EULA
		// dialogs.
		if (mEulaDialog != null && mEulaDialog.isShowing()) {
			mEulaDialog.dismiss();
			mEulaDialog = null;
		}

		// The dialog is skipped when EulaDontShow is set or the EULA was already accepted;
		// doAfterEula then runs directly.
		if (!Controllers.get().settings.getBool(ESetting.EulaDontShow)
				&& !Controllers.get().settings.getBool("", ESetting.EulaAccepted)) {

			// Reading the EULA info and removing leading/trailing spaces/newlines to check if it is empty at all.
			String eulaInfoPlainString = Utils.readRawTextFile(this, R.raw.eula).trim();
			// A file that is empty after trimming is accepted without a dialog.
			if (eulaInfoPlainString.isEmpty()) {
				// No text really exists, accept and continue. Makes no sense popping up an empty dialog.
				// Accept the dialog and continue with the initialization.
				Log.i(TAG, "Silently accepted EULA Dialog");
				Controllers.get().settings.set(ESetting.EulaAccepted, true);
				doAfterEula();
			} else {
				String title = getString(R.string.tEulaHeader);
				// Inflated against the content view for layout parameters but not attached,
				// because the dialog hosts the view.
				View messageView = getLayoutInflater().inflate(R.layout.eula, (ViewGroup) findViewById(android.R.id.content), false);

				WebView eulaWebMessage = (WebView)messageView.findViewById(R.id.eula_web_message);
				TextView eulaMessage = (TextView)messageView.findViewById(R.id.eula_message);

				// If use web view then use it, otherwise check if html string or plain
				if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
					eulaMessage.setVisibility(View.GONE);
					eulaWebMessage.setLongClickable(false);
					eulaWebMessage.loadData(eulaInfoPlainString, "text/html;charset=utf-8", "UTF-8");
				} else {
					eulaWebMessage.setVisibility(View.GONE);
					eulaMessage.setTextColor(eulaMessage.getTextColors().getDefaultColor());
					eulaMessage.setAutoLinkMask(Linkify.WEB_URLS);	// to recognize web addresses

					if (Controllers.get().settings.getBool(ESetting.HtmlEula)) {
						// Eula is in html format - clear the tags and show the text
						eulaMessage.setText(Html.fromHtml(eulaInfoPlainString));
					} else {
						eulaMessage.setText(eulaInfoPlainString);
					}
				}

				mEulaDialog = new AlertDialog.Builder(this)
						.setTitle(title)
						.setView(messageView)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.tAccept), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								Log.i(TAG, "Accepted EULA");
								Controllers.get().settings.set(ESetting.EulaAccepted, true);
								// Acceptance is stored before doAfterEula runs, so a later
								// showEulaDialog skips the dialog.
								doAfterEula();
								Controllers.get().dialog.setIsEulaShowing(false);
							}
						}).setNegativeButton(getString(R.string.tDecline), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								Log.i(TAG, "Declined EULA");
								killActivityAndService();
								Controllers.get().dialog.setIsEulaShowing(false);
							}
						}).show();

				// The flag lets onResume and onConnected avoid showing a second EULA dialog.
				Controllers.get().dialog.setIsEulaShowing(true);
				// A WebView EULA gets a full-screen dialog window.
				if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
					mEulaDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			}
		} else {
			Log.d(TAG, "Not showing EULA because of settings configuration");
			doAfterEula();
		}
	}

	/** 
	 * Kills Activity & Service.
	 * If any VoIP accounts & calls are currently active, then shows a waiting dialog.
	 */
	public void killActivityAndService() {
		// Waits only when there are active SIP accounts and also calls. In that case it shows the
		// shutting-down dialog, hangs up every call, and finishes 2500 ms later. Otherwise the
		// shutdown event is sent and the Activity finishes at once.
		List<Account> accounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
		final List<CallData> calls = Controllers.get().phone.getCallListCopy();

		final int finishDelay = 2500; // milliseconds
		Handler handler = new Handler();

		if ((!accounts.isEmpty()) && (!calls.isEmpty())) {
			// Show waiting dialog
			showShuttingDownDialog();

			for (CallData call : calls) {
				Controllers.get().phone.hangup(call.getCallId());
			}

			// Finish after a delay so the hangups can be processed
			handler.postDelayed(new Runnable() {
				public void run() {
					Observables.get().appShutdown.sendShutdownEvent();
					// Set before finish so that onDestroy sees it and kills the service.
					mKillServiceOnDestroy = true;
					if (mShuttingDownDialog != null) {
						mShuttingDownDialog.dismiss();
					}
					finish();
				}
			}, finishDelay);
		} else {
			// Finish immediately
			Observables.get().appShutdown.sendShutdownEvent();
			mKillServiceOnDestroy = true;
			finish();
		}
	}
	
	/**
	 * Neither touch outside nor the back key can close this dialog; only the delayed shutdown
	 * runnable dismisses it.
	 */
	private void showShuttingDownDialog() {
		AppCompatDialog dialog = new AppCompatDialog(this);
		dialog.setOwnerActivity(SplashScreenActivity.this);
		dialog.setContentView(R.layout.dialog_shutting_down);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		dialog.show();
		mShuttingDownDialog = dialog;
	}

	
	/**
	 * Deferred start-and-bind posted by startService. It starts the service only if no instance
	 * exists, then binds with BIND_AUTO_CREATE.
	 */
	private class LateBind implements Runnable {
		
		private Context mContext;

		LateBind(Context context) {
			mContext = context;
		}

		public void run() {
			Intent serviceIntent = new Intent(mContext, BriaVoipService.class);
			serviceIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + " intSrcThis=" + this);

			if (BriaVoipService.Instance() == null) {
				startService(serviceIntent);
			}

			// The bind result goes into mUnbind, so a failed bind is never unbound in
			// doOnDestroyOperation.
			mUnbind = bindService(serviceIntent, mConn, Context.BIND_AUTO_CREATE);
			if (!mUnbind) {
				Log.e(TAG, "Unable to bind to service BriaVoipService");
			}
		}
	}


	/**
	 * Clearing mEulaDialog stops onResume from showing it again. With no SIM card, or an empty
	 * result from the permission check, the flow goes straight to the battery prompt. Otherwise
	 * phone permissions are requested with code 100, which onRequestPermissionsResult handles.
	 */
	private void doAfterEula() {
		mEulaDialog = null;
		String[] PERMISSIONS = new String[] {
				android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.PROCESS_OUTGOING_CALLS };
		if (!Utils.isSIMcardAvailable() || PermissionHandler.checkMultiplePermissions(this, PERMISSIONS).isEmpty() ) {
			LogUtils.logGeneralInfo();
			LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
			askForDozeModePermission();
		} else {
			PermissionHandler.requestMultiplePermissions(this, PERMISSIONS,
					100, getString(R.string.tPhonePermissionsExplanation), this);
		}
	}
}
