/*
 * Hosts the app's main window: it routes incoming intents (calls, dials, notifications, widget
 * shortcuts, onboarding links) to tabs and screens, reacts to phone, account, settings, licence
 * and status-bar events, and owns the dialogs tied to them. onCreate either sends the user back
 * through SplashScreenActivity when BriaVoipService is missing or dying, or caches the service's
 * UI controllers and builds one of two layouts: a CoordinatorScreen driven by UiManager, or the
 * older tab layout driven by ScreenManager. Many methods branch on mScreenManager being null to
 * tell those paths apart. initialize() then attaches the observers that doOnDestroyOperation
 * detaches and routes the launch intent, and onNewIntent repeats that routing for later intents.
 * Exit runs through killActivityAndService, which sets mKillServiceOnDestroy and finishes, so the
 * service is stopped only when doOnDestroyOperation later sees that flag.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.DialingPauseBean;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.customelements.internal.views.undo.UndoAction;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.internal.Tracer;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.mdm.AirWatchUiFlowHelper;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.dialogs.BriaAlertDialog;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.sms.ImSmsScreen;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.core.CallEndHandler;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.provisioning.ProvisioningDialogManager;
import com.lanvino.voip.ui.v2.call.ProximityHandler;
import com.lanvino.voip.ui.v2.screens.coordinator.CoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.good.gd.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LocaleManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Most of the observer callbacks below have empty bodies. The ones with bodies react to phone
 * state, account registration, status messages, settings changes, licence failures and
 * provisioning messages, and they only fire between the attach calls in initialize() and the
 * detach calls in doOnDestroyOperation.
 */
public class MainActivity extends AbstractLifecycleActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        IPermissionObserver, IPermissionCallback, IAccountsUiCtrlObserver,
        IBuddyUICtrlObserver, ILicenseUiCtrlObserver, IPhoneUIObserver,
        IRcsProvisioningUICtrlObserver, IRemoteDebugUICtrlObserver, View.OnTouchListener, ISettingsUiObserver,
        INotificationsUiControllerObserver {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Guards mActionCall and mClearCallIntentHandler. Those are touched by proceedToCall, by the
     * delayed ClearCallIntentHandler and by onAccountStatusChanged, so parking, expiring and
     * placing a deferred call never interleave.
     */
    private final Object mActionCallLock = new Object();

    private Menu mLastOptionsMenu = null;

    /**
     * A call intent parked by proceedToCall when no registered primary account exists. Within five
     * seconds it is either placed by onAccountStatusChanged once an account registers, or turned
     * into a dialer prefill by ClearCallIntentHandler.
     */
    private Intent mActionCall = null;
    /**
     * Created as a field initializer, so it is bound to the thread that constructs the activity.
     * It runs the five-second call-intent timeout and the delayed onboarding login.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept so that parking a newer call intent can cancel the previous five-second timeout before
     * posting a new one.
     */
    private ClearCallIntentHandler mClearCallIntentHandler = null;

    /**
     * Set when the user really exits the app; the service is then killed when this activity is destroyed.
     * In other cases (e.g. destruction due to low memory conditions) the service stays alive.
     */
    private boolean mKillServiceOnDestroy = false;

    /**
     * Non-null while the grab-call prompt exists. displayGrabCallPrompt refuses to build a second
     * one while this is set, and both button handlers reset it to null.
     */
    private Dialog mGrabCallPromptDialog;
    /**
     * Arguments received through onUIEventCallback. Indices 0 to 2 are cast to String and 3 to 5
     * to Boolean when handed to callWithCallingMode. onClick resets this to null after any choice.
     */
    Object[] mCallingModeParams = null;
    /**
     * The calling-mode chooser built by showRequestDialogGenband. onClick dismisses it through
     * mDialogUICtrl and then drops the reference.
     */
    Dialog mRequestDialog;

    /**
     * Shared by the status-message notification dialog and the URL-handler choice dialog. Each
     * creator dismisses the previous instance before replacing it, and onResume re-raises it
     * through alertDialogBringToFront.
     */
    private Dialog mAlertDialog;
    /**
     * The "call in progress, please wait" dialog that onClick shows after calling modes 100 or
     * 101. onNewStatusMessage dismisses it when the next status message arrives.
     */
    private AlertDialog mGBAlertDialog = null;

    /**
     * Confirmation shown by doExitOperation when push notifications could keep the user reachable
     * after exit.
     */
    private Dialog mPushDialog;
    /**
     * Dialog for a provisioning user message; with buttons shown, declining it shuts the app down.
     */
    private Dialog mRcsProvisionUsrMsgDialog;

    /**
     * Action of the last intent routed by _onIntent. _onIntent clears the intent's own action
     * afterwards, so onStart falls back to this value and then resets it.
     */
    private String mLastAction;

    /**
     * Handle for the older push path, created in onCreate or lazily inside the background
     * registration task.
     */
    private GoogleCloudMessaging mGcm;
    /**
     * Current push registration id. It is read in onCreate and written by the background task
     * before saveGcmRegistrationId persists it.
     */
    private String mRegId;

    /**
     * Base wait before the second registration attempt. The task adds 0 to 999 ms of jitter and
     * doubles the wait after each IOException, so a jitter of 400 gives waits of 2400, 4800, 9600
     * and 19200 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * The registration loop stops after this many attempts; the last failed attempt does not
     * sleep.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Shared source of the backoff jitter used by registerGcmInBackground.
     */
    private static final Random RANDOM = new Random();

    private IUIController mUiController;
    private IUIBaseType.StatusBar mStatusBarUICBase;
    private BillingUiNotificationObserver mBillingUiNotificationObserver;
    private Context mContext;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    private IAccountsUiCtrlActions mAccountsUICtrl;
    /**
     * Phone state from the previous onPhoneStatusChanged call, seeded in onCreate. It lets the
     * handler tell an idle-to-idle repeat from a real return to idle, and lets ScreenOffReceiver
     * know whether a call is ringing.
     */
    private IPhoneUIEvents.EPhoneUIState mOldPhoneState;

    /**
     * Set only by darkenWholeScreen. While true, onKeyDown consumes every key and only acts on
     * volume keys.
     */
    private boolean mIsScreenDarkened;
    /**
     * Full-screen overlay that exists only in the older layout. It is made clickable in onCreate
     * so it absorbs touches while it is visible.
     */
    private View mDarkeningView;

    /**
     * Log sender created after a crash or for a send-log status message. The activity's pause and
     * stop callbacks are forwarded to it.
     */
    private BriaSendLog mBSL;

    private IController mController;

    /**
     * Null on the CoordinatorScreen path and also when onCreate bailed out. Most tab and screen
     * operations check it before use.
     */
    private ScreenManager mScreenManager;
    private ViewGroup mMainLayout;
    /**
     * A screen registered through setBaseScreenInCall. When the phone returns to idle,
     * setScreenInIdleState restores it before anything else.
     */
    private BaseScreen mBaseScreenInCall;
    /**
     * The details screen that was showing when an incoming call or ringing began. It is restored
     * on return to idle unless a widget action cleared it first.
     */
    private BaseScreen mDetailsScreenBeforeCall;

    private ProvisioningDialogManager mProvisioningDialogMgr;

    private IAirWatchUiController mAirWatchUiController;

    private ViewGroup mActivityLayoutWrapper;
    /**
     * Root screen of the newer window path. Once set it receives launch and new intents and key
     * events instead of ScreenManager.
     */
    private CoordinatorScreen mCoordinator;

    private AirWatchUiFlowHelper mAirWatchUiFlowHelper;

    /**
     * Wraps the undo bar from the activity layout. getUndoAction brings it to the front before
     * returning it.
     */
    private UndoActionHandler mUndoHandler;
    private IImageUICtrlActions mImageUiCtrl;

    /**
     * Screen-off receiver registered in onCreate. doOnDestroyOperation unregisters it, and an
     * IllegalArgumentException from a second unregister is logged and ignored.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Request code passed to the Play Services error dialog, so the dialog's result reaches
     * onActivityResult under that code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Marks a CALL_PHONE request raised from proceedToCall, so the permission result for code 107
     * knows to finish this activity after dialling natively.
     */
    private boolean mNativeDialCalledFromMainActivity;

    /**
     * Cached lazily by showRequestDialogGenband and later used by onClick to dismiss the chooser.
     */
    IDialogUiCtrlActions mDialogUICtrl;

    /**
     * Provisioning controller used for login state, logIn, logOut and the skipped-login flag.
     */
    private IProvisioningUiCtrlActions mProvisioningUICtrl;

    /**
     * Four exits are possible here. With no service it relaunches through the splash screen; while
     * the service is being killed it schedules a restart; on a doze-exit intent it shuts
     * everything down. Only the last branch fills mUiController and the other controller fields,
     * and only there are observers, layout and receiver set up. The first three branches call
     * finish() during onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is installed, so this precedes
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        UtilsController.init(getApplicationContext(), false);//must be very 1st thing to call

        LocalString.setContext(getApplicationContext());
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onCreate()");
        Log.d(TAG, "Reference == " + this);

        if (Utils.isGoodDynamicsBuild()) {
            GoodLibraryWrapper.startGdFragment(this);
        }

        final Intent intent = getIntent();

        String intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
        final StringBuilder sb = new StringBuilder("MainActivity::onCreate(), intent=" + intent + " intentSource=" + intentSource + " intentFlags=");
        final String intentFlagsSB = Integer.toHexString(getIntent().getFlags()) + " ; intentAction==" + intent.getAction();
        sb.append(intentFlagsSB);
        Log.d(TAG, sb.toString());

        // A launch intent carrying DOZE_MODE_EXIT shuts down the activity and the service at once,
        // in the third branch below.
        final boolean isDozeModeExitCall = intent.getBooleanExtra("DOZE_MODE_EXIT", false);
        final String dozeModeSettingsPackage = intent.getStringExtra("DOZE_MODE_SETTINGS");
        if (dozeModeSettingsPackage != null) {
        }

        // With no service instance, the launch intent is translated by
        // propagateIntentToSplashActivity, so call, dial and widget actions survive the detour
        // through the splash screen.
        BriaVoipService briaService = BriaVoipService.Instance();
        if (briaService == null) {
            Log.e(TAG, "MainActivity::onCreate() called when BriaVoipService is not initialized !");
            final Intent splashActIntent = propagateIntentToSplashActivity(intent);
            Log.d(TAG, "intent to be propagated=" + splashActIntent);
            startActivity(splashActIntent);
            finish();
        } else if (briaService.getServiceState() == BriaVoipService.EServiceState.GETTING_KILLED) {
            briaService.scheduleAppForRestart();
            finish();
        } else if (isDozeModeExitCall) {
            killActivityAndService();
            finish();
        } else { // INVARIANT: briaService != null
            // Before API 21, CookieSyncManager has to be created before the cookie manager is
            // used.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(getApplicationContext());
                CookieUtils.createCookieManager(getApplicationContext());
            }
            // Every later method reaches controllers through these cached references, which stay
            // null if an earlier branch was taken.
            mUiController = briaService.getUiController();
            mController = briaService.GetController();
            mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
            mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
            mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
            mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();

            // Seeding the previous phone state with the live state means the first
            // onPhoneStatusChanged compares against reality rather than against null.
            mOldPhoneState = mUiController.getPhoneUICBase().getState();

            if (Utils.isAirWatchBuild()) {
                mAirWatchUiFlowHelper = new AirWatchUiFlowHelper(this, mUiController);
                mAirWatchUiController = mUiController.getAirWatchUICBase().getUICtrlEvents();
            }

            // The state becomes Created, but the activity reference is withheld. Only onStart,
            // onResume and onRestart publish this instance; pause, stop and destroy clear it
            // again.
            mUiController.setMainActivityState(EActivityState.Created);
            mUiController.setMainActivity(null);

            // mContext must be set before the push block below, because getGcmRegistrationId and
            // the background task read it.
            mContext = getApplicationContext();

            if (mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp) && mSettingsUICtrl.getBool(ESetting.FeatureCrashDialog)) {
                LocaleManager.initialize(mContext);
            }

            Log.d(TAG, "Do the following only for OLD push implementation - " + PushController.PUSH_METHOD);
            // Runs only for push method 1 with push enabled and Play Services usable.
            // checkPlayServices may already have shown a resolution dialog when it returns false.
            // An empty stored id starts background registration.
            if (PushController.PUSH_METHOD == 1 && mSettingsUICtrl.getBool(ESetting.FeaturePush) && checkPlayServices()) {
                mGcm = GoogleCloudMessaging.getInstance(this);
                mRegId = getGcmRegistrationId();

                if (mRegId.isEmpty()) {
                    registerGcmInBackground();
                } else {
                    Log.d(TAG, "GCM registration ID already available");
                }
            }

            // Contact ordering is initialised only when contacts may be read; onResume repeats the
            // check with false as the argument.
            if (PermissionHandler.checkPermission(this, "android.permission.READ_CONTACTS")) {
                Controllers.get().contacts.initDeviceContactOrder(true);
            }


            // The wrapper becomes the content view, and UiManager is handed the platform content
            // frame that contains it.
            mActivityLayoutWrapper = (ViewGroup) View.inflate(this, R.layout.activity_layout_wrapper, null);

            setContentView(mActivityLayoutWrapper);

            UiManager.get().setContentView((ViewGroup) findViewById(android.R.id.content));

            UiManager.get().onActivityCreate(this, new Handler());

            // UseNewWindowManager selects the layout path. A CoordinatorScreen is shown inside the
            // wrapper and mScreenManager stays null; otherwise the tab layout is inflated and
            // managed by ScreenManager.
            if (mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
                mCoordinator = (CoordinatorScreen) UiManager.get().create(EScreenList.CoordinatorScreen);
                UiManager.get().setCoordinator(mCoordinator);
                Bundle coordinatorBundle = new Bundle(1);
                coordinatorBundle.putString("ORIGIN", "MainActivity#onCreate()-coordinator");
                // show() returns the instance actually displayed, so the field and UiManager's
                // earlier reference are reassigned from its result.
                mCoordinator = (CoordinatorScreen) UiManager.get().useBundle(coordinatorBundle).show(mCoordinator, mActivityLayoutWrapper);
            } else {
                // FeatureTabsOnBottom chooses between the bottom-tab and top-tab variants of the
                // main layout.
                mMainLayout = (ViewGroup) View.inflate(this, mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom) ? R.layout.main_activity_new : R.layout.main_activity_new_tabs_top, null);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mActivityLayoutWrapper.addView(mMainLayout, params);

                mScreenManager = new ScreenManager(this);
                mScreenManager.onActivityCreated();

                // The darkening overlay exists only in this layout, so darkenWholeScreen depends
                // on this branch having run.
                mDarkeningView = findViewById(R.id.main_dark_overlay);
                mDarkeningView.setClickable(true);
            }

            // The undo bar is looked up inside the content frame, which holds both layout
            // variants.
            mUndoHandler = new UndoActionHandler((UndoAction) findViewById(android.R.id.content).findViewById(R.id.activity_undo_action));

            boolean isIntentProcessed = false;

            // On the coordinator path the launch intent goes to the coordinator's intent handler
            // here. On the tab path _onIntent handles it inside initialize().
            if (mScreenManager == null) {
                isIntentProcessed = mCoordinator.getIntentHandler() != null ? mCoordinator.getIntentHandler().handle(intent) : false;

                Log.i(TAG, "Intent " + (isIntentProcessed ? "" : "not ") + "handled");
            }

            // initialize() may stop early when a trial licence has expired, leaving observers
            // unattached and the launch intent unrouted.
            initialize(mUiController);

            // When data-leakage policy is enforced, social sharing is switched off in settings.
            if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
                mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, false);
            }

            // Only ACTION_SCREEN_OFF is registered, so ScreenOffReceiver sees only that broadcast.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            mReceiver = new ScreenOffReceiver();
            registerReceiver(mReceiver, filter);

            // Registers the window with the view-hierarchy debug server; onDestroy removes it.
            ViewServer.get(this).addWindow(MainActivity.this);
        }
    }

    /**
     * Publishes this activity to the UI controller and, on the tab path only, decides which
     * activity to record as last started, tints the task and status bar, and opens a pending
     * dialer or contact screen. This assumes onCreate reached its last branch, since mUiController
     * is used without a null check.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onStart()");
        Log.d(TAG, "Reference == " + this);

        mUiController.setMainActivityState(EActivityState.Started);
        mUiController.setMainActivity(this);

        // mProvisioningDialogMgr is created at the first line of initialize(), so on this path it
        // exists even when initialize returned early.
        if (mScreenManager != null) {
            mScreenManager.onActivityStarted();

            // set up callbacks
            mProvisioningDialogMgr.onMainActStart();

            // onNewIntent does not replace getIntent(), and _onIntent clears the action of the
            // intents it routes, so the action read here is often null. In that case the action
            // remembered by _onIntent is used.
            String action;
            if (getIntent().getAction() != null) {
                action = getIntent().getAction();
            } else {
                action = mLastAction;
            }
            Log.d(TAG, "Real intent action while creating is: " + action);

            // True when no activity was recorded yet or the last one was the splash screen. MAIN
            // is then recorded unconditionally.
            boolean lastSplashAct =
                    mUiController.getLastActivity() == null ||
                            mUiController.getLastActivity().first == IUIController.EBriaActivity.SPLASH;

            boolean incomingCall = "INTENT_ACTION_INCOMING_CALL".equals(action);

            // Coming back from another activity records MAIN unless the action is an incoming
            // call. For example, last activity CALL with action null records MAIN, while last
            // activity CALL with INTENT_ACTION_INCOMING_CALL leaves the record alone.
            boolean lastNotMainAct =
                    mUiController.getLastActivity() != null &&
                            mUiController.getLastActivity().first != IUIController.EBriaActivity.MAIN;

            if (lastSplashAct) {
                mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction()); // be sure that this is the first time that we set Lastact to Main
            } else if (lastNotMainAct && !incomingCall) { //if we are coming from an intent in status bar notification
                mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction());
            }

            Log.d(TAG, "onStart: incomingCall = " + incomingCall);

            mLastAction = null;

            // From API 21 the status bar takes a darkened ColorNavBar. The recent-apps entry uses
            // the app name, ColorNavBar as its colour and the alert icon tinted with that colour's
            // contrast colour.
            if (Build.VERSION.SDK_INT >= 21) {
                int darkenedStatusBarColor = Coloring.get()
                        .darkenColor(Coloring.get()
                                .decodeColor(mSettingsUICtrl
                                        .getStr(ESetting.ColorNavBar)));
                getWindow().setStatusBarColor(darkenedStatusBarColor);

                String label = getString(R.string.app_name);
                int primaryColor = Coloring.get().decodeColor(mSettingsUICtrl
                        .getStr(ESetting.ColorNavBar));
                int contrastColor = Coloring.get().getContrastColor(primaryColor);
                Bitmap icon = ((BitmapDrawable) Coloring.get()
                        .colorDrawable((getResources()
                                .getDrawable(R.drawable.icon_alert_dialog)), contrastColor))
                        .getBitmap();
                setTaskDescription(new ActivityManager.TaskDescription(label, icon, primaryColor));
            }

            // When the dialer is about to add a call or transfer, show it
            if (Controllers.get().phone.isAboutToAddCall() || Controllers.get().phone.isAboutToTransfer()) {
                setSelectedTab(ENavigation.Phone);
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
            } else  // When a contact is about to be viewed, show it
                if (Controllers.get().contacts.getAboutToViewContact() != null) {
                    setSelectedTab(ENavigation.Contacts);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
                }
        }

        // UiManager is notified on both layout paths, unlike the block above.
        UiManager.get().onActivityStart(this);

        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onStart(this);
        }

        // Schedules a check that doOnStopOperation cancels with cancelAllOperations.
        Controllers.get().ssm.scheduleCheck();
    }

    /**
     * Marks the activity running and current, refreshes dialogs and contact order, handles crash
     * reports and provisioning prompts, and on the tab path marks the open IM conversation as
     * read.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onResume()");
        Log.d(TAG, "Reference == " + this);

        // Paired with deleteActivityInApplication, which clears this global only if it still
        // points to this instance.
        BriaApplication.setCurrentActivity(this);

        // Attached here and detached at the start of onPause, so permission events reach the
        // activity only while it is in the foreground.
        PermissionHandler.attachObserver(this);

        // The controller learns about the activity again here because onPause set it to null.
        mUiController.setMainActivityState(EActivityState.Running);
        mUiController.setMainActivity(this);

        if (PermissionHandler.checkPermission(this, "android.permission.READ_CONTACTS")) {
            Controllers.get().contacts.initDeviceContactOrder(false);
        }

        // Both calls act only if their dialog conditions hold; alertDialogBringToFront hides and
        // re-shows mAlertDialog so it returns above other windows.
        displayGrabCallPrompt();
        alertDialogBringToFront();

        mUiController.apkGoesToForeground();

        getUIController().getPhoneUICBase().getUICtrlEvents().regEventLogout(); // refreshes the time to last logout to the current time

        // Stored crash traces are sent through CrashManager. They upload automatically only when
        // the crash dialog feature is off and this is not a debug build; otherwise the library's
        // own prompt flow applies. Native dump files are handled in either case.
        if (mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp)) {
            if (CrashManager.hasStackTraces(new WeakReference<Context>(getApplicationContext())) > 0) {
                CrashManager.execute(this, new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        Log.d(TAG, "shouldAutoUploadCrashes() called");
                        return !mSettingsUICtrl.getBool(ESetting.FeatureCrashDialog) && !Utils.isDebug(); //original crash message flow
                    }

                });
            }
            NativeCrashManager.handleDumpFiles(mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId));
        }

        // if skip and provisioning is enabled then make sure user logs in
        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            if (mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)) {
                // The prompt applies only after the EULA was accepted or on a trial licence. The
                // login flow is forced only when provisioning itself is off, and the login-options
                // dialog is skipped when FeatureX is set.
                if (Controllers.get().settings.getBool("", ESetting.EulaAccepted) || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
                    if (mProvisioningDialogMgr != null) {
                        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) == false) {
                            mProvisioningDialogMgr.doProvisioningLogin();
                        }
                        if (!(Controllers.get().settings.getBool(ESetting.FeatureX))) {
                            mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
                        }
                    }
                }
            }
        }

        // A notification queued while no activity was available is shown now, under id 0.
        SimpleNotification dialogToShow = mUiController.getNotificationsToShow();
        if (dialogToShow != null) {
            mUiController.showNotification(0, dialogToShow);
        }

        // Repeats the Play Services check on every resume when push is enabled, so its resolution
        // dialog can reappear until the problem is solved.
        if (mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
            checkPlayServices();
        }

        if (mScreenManager != null) {
            // After 300 ms, if the details screen is an IM conversation, its session is marked
            // read. Any exception, such as a missing details screen, is logged and ignored.
            Threading.executeOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.ImConversationScreen) {
                            ImSession lastSession = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();
                            mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead(lastSession);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onResume error - mark im session as read error");
                    }
                }
            }, 300);
        }

        // Both layout paths forward resume to UiManager and the debug view server.
        UiManager.get().onActivityResume(this);

        ViewServer.get(this).setFocusedWindow(this);

    }

    /**
     * Records the Restarted state and republishes this instance before onStart runs.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onRestart()");
        Log.d(TAG, "Reference == " + this);

        mUiController.setMainActivityState(EActivityState.Restarted);
        mUiController.setMainActivity(this);

        UiManager.get().onActivityRestart(this);
    }

    /**
     * The order matters. Permission observation and the global current-activity reference are
     * dropped first, the controller is told the app is going to the background, and only then is
     * the activity withdrawn from the controller. UiManager hears about the pause only on the
     * coordinator path.
     */
    @Override
    protected void onPause() {
        boolean licensed = false;

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onPause()");
        Log.d(TAG, "Reference == " + this);

        PermissionHandler.detachObserver(this);

        deleteActivityInApplication();

        mUiController.apkGoesToBackground(false);

        mUiController.setMainActivityState(EActivityState.Paused);
        mUiController.setMainActivity(null);

        if (mBSL != null) {
            mBSL.activityPaused();
        }

        // isFinishing() lets UiManager treat a pause before destruction differently from an
        // ordinary pause.
        if (mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
            UiManager.get().onActivityPause(this, isFinishing());
        }

        super.onPause();

        // Mirrors the registration condition in initialize(), apart from the build-type check:
        // update checks are unregistered for trial licences with the crash-reporting feature on.
        if (mSettingsUICtrl != null) {
            boolean isEnabledOnSettings = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
            boolean isLicenseTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;

            licensed = isEnabledOnSettings && isLicenseTrial;
            if (licensed) {
                UpdateManager.unregister();
            }
        }

        // The provisioning login-options dialog is dismissed so that onResume can show it afresh.
        if (mProvisioningDialogMgr != null && mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() != null) {
            mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
        }

        // The build-specific UI helper is paused only for builds where onCreate created it.
        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onPause();
        }
    }

    /**
     * Stop-time work, separate from onStop, which only logs and delegates. It tolerates an
     * activity whose onCreate bailed out, because every controller use here is null-checked.
     */
    @Override
    public void doOnStopOperation() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " doOnStopOperation()");

        // A permission explanation left open would outlive the visible activity, so it is
        // dismissed here.
        if (PermissionHandler.isExplanationShown()) {
            PermissionHandler.dismissExplanation(this);
        }

        deleteActivityInApplication();

        if (mLastOptionsMenu != null) // forget this option menu if we backkey out of the main
        {
            mLastOptionsMenu.close();
        }

        // mUiController is null when onCreate redirected or finished early, and the whole block is
        // then skipped.
        if (mUiController != null) {
            mUiController.setMainActivityState(EActivityState.Stopped);
            mUiController.setMainActivity(null);

            if (mScreenManager != null) {
                mScreenManager.onActivityStopped();
            }

            if (mUiController.getSmsSyncUICBase() != null) {
                mUiController.getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();
            }

            // When the skip-template flag is set, the open details screen is removed and the flag
            // reset, so the next start does not reopen it.
            if (mScreenManager != null && mUiController.getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen()) {
                mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false);
                mUiController.getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
            }
        }

        if (mBSL != null) {
            mBSL.activityStopped();
        }

        // Controllers may already be torn down during shutdown, so both the UiManager stop and the
        // cancellation of scheduled checks depend on them still existing.
        if (!Controllers.isDestroyed()) {
            if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                UiManager.get().onActivityStop(this, isFinishing());
            }

            Controllers.get().ssm.cancelAllOperations();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onStop()");
        Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);

        super.onStop();
    }

    /**
     * Tears down in roughly the reverse order of onCreate and initialize. It hides and releases
     * the coordinator, detaches every observer that initialize attached, destroys the screen and
     * provisioning managers, optionally kills the service and unregisters the screen-off receiver.
     */
    @Override
    public void doOnDestroyOperation() {

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " doOnDestroyOperation()");
        Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);

        deleteActivityInApplication();

        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onDestroy();
        }

        if (mUndoHandler != null) {
            mUndoHandler.onDestroy();
        }

        // On the coordinator path the coordinator is hidden synchronously before its references
        // are cleared, so nothing still points at it once UiManager forgets it.
        if (!UiManager.isDestroyed() && (mSettingsUICtrl != null) && mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {
            UiManager.get().onActivityDestroy(this, isFinishing());

            if (mActivityLayoutWrapper != null) {
                if (ClientConfig.get().isDebugMode()) {
                    AndroidLog.d(TAG, "Screen hiding");
                }

                if (mCoordinator != null) {
                    UiManager.get().synchronousHide(mCoordinator, mActivityLayoutWrapper);
                }
            }

            mActivityLayoutWrapper = null;
            UiManager.get().setCoordinator(null);
            mCoordinator = null;
        }

        // Only set up when onCreate reached its last branch. The detach calls mirror the attach
        // calls in initialize(), including the billing, RCS and remote-debug observers that were
        // attached conditionally.
        if (mUiController != null) {
            mUiController.apkGoesToBackground(false);

            mUiController.setMainActivityState(EActivityState.Destroyed);
            mUiController.setMainActivity(null);

            mUiController.getPhoneUICBase().getObservable().detachObserver(MainActivity.this);
            mUiController.getBuddyUICBase().getObservable().detachObserver(MainActivity.this);
            mSettingsUICtrl.detachObserver(this);

            if (BillingUtils.isBillingAvailable()) {
                mUiController.getBillingUICBase().getObservable().detachObserver(mBillingUiNotificationObserver);
                mBillingUiNotificationObserver.destroy();
            }

            if (mStatusBarUICBase != null) {
                mStatusBarUICBase.getObservable().detachObserver(this);
            }

            if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
                mUiController.getRcsProvisioningUICBase().getObservable().detachObserver(this);
            }

            mUiController.getLicenseUICBase().getObservable().detachObserver(MainActivity.this);

            if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug) && mUiController.getRemoteDebugUICBase() != null) {
                mUiController.getRemoteDebugUICBase().getObservable().detachObserver(this);
            }

            if (mScreenManager != null) {
                mScreenManager.onActivityDestroyed();
            }

            if (mProvisioningDialogMgr != null) {
                mProvisioningDialogMgr.destroy();
            }
        }

        // Only killActivityAndService sets this flag, so destruction for other reasons, such as a
        // configuration change or memory pressure, leaves the service running.
        if (mKillServiceOnDestroy) {

            Log.d(TAG, "onDestroy() - killing service!");

            BriaVoipService briaService = BriaVoipService.Instance();
            if (briaService != null) {
                briaService.killService();
            }
        }

        // mReceiver stays null when onCreate redirected, which skips this step.
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Failed to unregister broadcast receiver: " + mReceiver);
            }
        }
    }

    /**
     * Besides logging, only unregisters the window from the debug view server; the teardown itself
     * is in doOnDestroyOperation.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onDestroy()");
        Log.d(TAG, "Reference == " + this + " destroyInvoked == " + destroyInvoked);

        super.onDestroy();

        ViewServer.get(this).removeWindow(this);

    }

    /**
     * Asks ScreenManager to remove the screens of the call log, IM and contact groups. It uses
     * mScreenManager without a check, so it belongs to the tab-layout path.
     */
    public void setDefaultScreens() {
        mScreenManager.removeScreenPerGroup(EScreenGroup.CallLog);
        mScreenManager.removeScreenPerGroup(EScreenGroup.Im);
        mScreenManager.removeScreenPerGroup(EScreenGroup.Contact);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For a user-recoverable error it also
     * tries to show the platform's resolution dialog and logs any failure to show it, for example
     * when the activity is going away. Unrecoverable errors are only logged.
     */
    private boolean checkPlayServices() {
        boolean supported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch (Exception e) {
                    // Check if activity was disappeared
                    Log.e(TAG, "Failed to show Play Services error resolution dialog: ", e);
                }
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            supported = false;
        }
        return supported;
    }

    /**
     * Reads the app's own versionCode and asks the push controller for the id stored for that
     * version. onCreate treats an empty result as unregistered. The app's own package is not
     * expected to be missing, so that case is rethrown unchecked.
     */
    private String getGcmRegistrationId() {
        int appVersion;
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return mUiController.getPushUICBase().getUICtrlEvents().getGcmRegistrationId(appVersion);
    }

    /**
     * Stores mRegId against the current versionCode. It is called from the background registration
     * thread right after a non-empty id arrives.
     */
    private void saveGcmRegistrationId() {
        int appVersion;
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        mUiController.getPushUICBase().getUICtrlEvents().saveGcmRegistrationId(mRegId, appVersion);
    }

    /**
     * Registers with the push service on an AsyncTask, up to MAX_ATTEMPTS times. Only an
     * IOException leads to a wait, and the wait doubles each time. An empty project id stops at
     * once and leaves the message empty. A non-empty id is saved and ends the loop. The final
     * message is logged on the main thread.
     */
    private void registerGcmInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The jitter is drawn once per task, so all waits are multiples of the same value.
                // For example, 2000 plus 731 gives 2731, 5462, 10924 and so on.
                long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

                String msg = "";
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d(TAG, "Attempt #" + i + " to register to GCM");

                    try {
                        if (mGcm == null) {
                            mGcm = GoogleCloudMessaging.getInstance(mContext);
                        }

                        // The project id is read again on each attempt, so a value that appears in
                        // settings can be picked up by a later attempt.
                        String projectId = mSettingsUICtrl.getStr(ESetting.PushGcmProjectId);
                        if (TextUtils.isEmpty(projectId)) {
                            Log.e(TAG, "PushGcmProjectId is empty!");
                            break;
                        }

                        mRegId = mGcm.register(projectId);
                        msg = "Device registered to GCM";

                        if (!mRegId.isEmpty()) {
                            saveGcmRegistrationId();
                            break;
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "Failed to register to GCM on attempt " + i, ex);
                        msg = "Error :" + ex.getMessage();
                        // The wait after the last failed attempt would be useless, so the loop
                        // leaves at once.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        // An interrupted sleep restores the thread's interrupt flag and moves on
                        // to the next attempt without waiting out the rest.
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                        }
                        backoff *= 2;
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        LogUtils.logMemoryInfo();
        Log.d(TAG, "Low memory - clearing overhead");
    }

    //             ****STUFF FOR OPTIONS MENU ****

    public Menu getLastOptionsMenu() {
        return mLastOptionsMenu;
    }

    /**
     * Schedules MainActivity to launch after delay milliseconds through an RTC alarm, then runs
     * the normal exit. The request code is the hash of the class's simple name and
     * FLAG_CANCEL_CURRENT is set, so a newer restart replaces an older pending one. If
     * doExitOperation shows the push dialog instead of exiting, the alarm is still set.
     */
    private void restartApp(int delay) {
        final AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        final Intent appIntent;

        appIntent = new Intent(MainActivity.this, MainActivity.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(
                MainActivity.this,
                MainActivity.class.getSimpleName().hashCode(),
                appIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, contentIntent);
        doExitOperation();
    }

    // This method is called once each time the menu is accessed
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the whole menu every time it is opened. If Controllers or ClientConfig cannot
        // be reached, the failure is reported and false returned, which keeps the menu from
        // showing.
        try {
            Controllers.get();
            ClientConfig.get();
        } catch (final Exception e) {
            Log.fail(TAG, "Strange case, Controllers or ClientConfig are null..", e);
            return false;
        }

        mLastOptionsMenu = menu;
        menu.clear();

        boolean showLogout = false;

        // Starts from the GUI visibility of the ProvisionLogout key, Enabled or Readonly meaning
        // show. The provisioning flags then override it: login options with provisioning on forces
        // true, and login options with provisioning off forces false.
        // ShowLogOutOnSettingsAndSystemMenu still adds the item in every case.
        EGuiVisibility visibility = ClientConfig.get().getGuiVisibility("ProvisionLogout");

        if (visibility == EGuiVisibility.Enabled || visibility == EGuiVisibility.Readonly) {
            showLogout = true;
        }

        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            showLogout = true;
        } else if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            showLogout = false;
        }

        if (mSettingsUICtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu) || showLogout) {
            menu.add(0, R.id.miSignOut, Menu.CATEGORY_SYSTEM, getString(R.string.tLogoutButton)).setShowAsAction(0);
        } else {
            menu.removeItem(R.id.miSignOut);
        }

        // Exit is always present, placed after sign-out through its CATEGORY_SYSTEM + 1 order.
        MenuItem item = menu.add(0, R.id.miExit, Menu.CATEGORY_SYSTEM + 1, getString(R.string.tExitMenuItem));
        item.setIcon(R.drawable.menu_close_clear_cancel).setShowAsAction(0);

        // For debug we always provide the option to turn on strict mode
        if (ClientConfig.get().isDebugMode()) {
            if (ClientConfig.get().isStrictMode()) {
                menu.add(1, R.id.miStrictMode, 9, R.string.tStrictModeOff).setShowAsAction(0);
            } else {
                menu.add(1, R.id.miStrictMode, 9, R.string.tStrictModeOn).setShowAsAction(0);
            }
        } else {
            menu.removeItem(R.id.miStrictMode);
        }

        // Restart is offered only in debug builds without push.
        boolean isPushFeatureOn = mSettingsUICtrl.getBool(ESetting.FeaturePush);
        if (ClientConfig.get().isDebugMode() && !isPushFeatureOn) {
            menu.add(1, R.id.miRestartApp, 10, R.string.tRestartApp).setShowAsAction(0);
        } else {
            menu.removeItem(R.id.miRestartApp);
        }

        // Clear-and-restart appears for debug builds, or when runtime branding is on and the user
        // is logged in through provisioning.
        boolean runtimeBrandingEnabled = mSettingsUICtrl.getBool(ESetting.FeatureRuntimeBranding);
        boolean logged = (mProvisioningUICtrl.getLoginState() == EProvisioningLoginState.LoggedIn);
        boolean logginAfterProvisioning = runtimeBrandingEnabled && logged;

        // Clear Login Info + Exit (for dev, and Provisioning-logged-in users)
        if (logginAfterProvisioning || ClientConfig.get().isDebugMode()) {
            menu.add(1, R.id.miClearLogin, 15, R.string.tRestartAndClear).setShowAsAction(0);
        } else {
            menu.removeItem(R.id.miClearLogin);
        }

        // uninstall app for all users
        if (ClientConfig.get().isDebugMode()) {
            menu.add(1, R.id.miUninstallApp, 20, R.string.tUninstallForAllUsers).setShowAsAction(0);
        } else {
            menu.removeItem(R.id.miUninstallApp);
        }

        // On the tab path the current screens may add their own items after the activity's.
        if (mScreenManager != null) {
            mScreenManager.onPrepareOptionsMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Popup menu clicks go through the same handling as options-menu items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Returns true for the items handled here. Unknown ids go to ScreenManager on the tab path and
     * give false on the coordinator path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The restart alarm is armed for three seconds before all app data is wiped through the
        // package manager, so the app comes back empty.
        if (item.getItemId() == R.id.miClearLogin) {
            Log.i(TAG, "Clearing login and restarting!");
            restartApp(3000);
            MdmUtils.wipeAllDataWithPackageManager();
            handled = true;
        } else if (item.getItemId() == R.id.miRestartApp) {
            Log.i(TAG, "Restarting app!");
            restartApp(3000);
            handled = true;
        } else if (item.getItemId() == R.id.miStrictMode) {
            // The listed activity classes are passed to enableStrictMode. invalidateOptionsMenu
            // makes the next onPrepareOptionsMenu show the opposite label.
            if (ClientConfig.get().isDebugMode()) {
                if (!ClientConfig.get().isStrictMode()) {
                    Log.i(TAG, "Strict mode turning on");
                    ClientConfig.get().enableStrictMode(new Class[]{
                            MainActivity.class, SplashScreenActivity.class,
                            CallSelectActivity.class, WebViewActivity.getIntentClass()
                    });

                } else {
                    Log.i(TAG, "Strict mode turning off");
                    ClientConfig.get().disableStrictMode();
                }
            }
            invalidateOptionsMenu();
            handled = true;
        } else if (item.getItemId() == R.id.miExit) {
            Log.i(TAG, "Exiting from #onOptionsItemSelected()");

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tExitMenuItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doExitOperation();
                        }
                    })
                    .setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.tExitWarningMessage)
                    .setTitle(R.string.tWarning)
                    .create();

            // Exit asks for confirmation only while at least one call exists; otherwise it exits
            // at once.
            if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
                getUIController().getDialogUICBase().getUICtrlEvents().show(alert, true);
            } else {
                doExitOperation();
            }
            handled = true;
        } else if (item.getItemId() == R.id.miSignOut) {
            Log.i(TAG, "Signing out...");

            // let the user provision again after sign out.
            if (!(Controllers.get().settings.getBool(ESetting.FeatureX))) {
                // If provisioning is allowed once, sign-out switches provisioning back on so the
                // user can provision again, unless FeatureX is set.
                ISettingsUiCtrlActions settingsUiCtrl = getUIController().getSettingsUICBase().getUICtrlEvents();
                if (settingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce) == true) {
                    settingsUiCtrl.set(ESetting.FeatureProvisioning, true);
                }
            }
            // The copied call list is captured by the confirm button, so exactly the calls that
            // existed when the menu item was chosen are hung up.
            final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
            final Handler mainHandler = new Handler();
            // check for active calls
            if (activeCalls.size() > 0) {
                // Confirming hangs up every captured call and runs the sign-out 2000 ms later on
                // the main thread. Cancelling only closes the dialog.
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setPositiveButton(R.string.tLogoutButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // hangup all calls
                                for (CallData activeCall : activeCalls) {
                                    Controllers.get().phone.hangup(activeCall.getCallId());
                                }

                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        doSignOutOperation();
                                    }
                                }, 2000);
                            }
                        })
                        .setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.tLogoutWarningMessage)
                        .setTitle(R.string.tWarning)
                        .create();

                getUIController().getDialogUICBase().getUICtrlEvents().show(alert, true);
            } else {
                // Without calls the sign-out still runs 2000 ms later. This branch leaves handled
                // false.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSignOutOperation();
                    }
                }, 2000);
            }
        } else if (item.getItemId() == R.id.miUninstallApp) {
            // Asks the platform installer to remove this package; the extra requests removal for
            // all users.
            Uri packageURI = Uri.parse("package:" + Utils.getPackageName());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
            uninstallIntent.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
            startActivity(uninstallIntent);
            handled = true;
        } else {
            handled = (mScreenManager != null && mScreenManager.onOptionsItemSelected(item));
        }

        return handled;
    }

    /**
     * Does anything only when provisioning is on. It clears the skipped-login flag so the next
     * start requires a login, logs out, and with FeatureX set replaces this activity with
     * LoginActivity.
     */
    private void doSignOutOperation() {
        if (Controllers.get().settings.getBool(ESetting.FeatureProvisioning)) {
            mProvisioningUICtrl.setSkippedLogin(false); // if we're signing out then the user must login again
            Controllers.get().provisioning.logOut();
            if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * Offers the push dialog only when all four hold: a network connection, push enabled, a
     * non-empty push server URL and at least one enabled SIP push account. Otherwise the app shuts
     * down straight away.
     */
    public void doExitOperation() {
        INetworkCtrlObserver.EConnType connError = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
        if (connError != INetworkCtrlObserver.EConnType.None &&
                Controllers.get().settings.getBool(ESetting.FeaturePush) &&
                !TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.PushServerUrl)) &&
                Controllers.get().accounts.getEnabledPushAccounts(EAccountType.Sip).size() > 0) {
            showPushDialog();
        } else {
            killActivityAndService();
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Closes the remembered options menu as well as the platform one.
     */
    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
        if (mLastOptionsMenu != null) {
            mLastOptionsMenu.close();
        }
    }

    /**
     *
     * Don't use it except of Base Controllers - use it only if you sure there is UICtrlBase doesn't contain things you want to access
     * You've been warned.
     *
     */
    @Deprecated
    public IUIController getUIController() {
        return mUiController;
    }

    /**
     * Main controller taken from the service in onCreate.
     */
    public IController getController() {
        return mController;
    }

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    /**
     * Brings the undo bar to the front and returns what bringToFront returns.
     */
    public UndoActionHandler getUndoAction() {
        return mUndoHandler.bringToFront();
    }

    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    /**
     * Builds the provisioning dialog manager first, then checks trial expiry. Only when the trial
     * is still valid does it attach observers, choose a first screen, handle a previous crash,
     * start provisioning or pop-ups, set up billing, route the launch intent and register update
     * checks.
     */
    private void initialize(final IUIController uiController) {
        Log.i(TAG, "entering MainAct::initialize(), this = " + this);

        mProvisioningDialogMgr = new ProvisioningDialogManager(this);

        boolean licExpired = false;

        // only relevant for trial versions
        if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
                && !(Utils.getBrandName().equalsIgnoreCase("USArmy"))
                && !(Utils.getBrandName().equalsIgnoreCase("Cricket"))) {
            // if the build date is older than the configured trial days then we will inform that
            // this trial has expired
            try {
                // The build date is read at fixed positions: year from 0 to 4, month from 5 to 7
                // and day from 8 to 10. Any parse or format failure lands in the catch, is logged
                // and leaves the licence treated as valid.
                String buildDate = Utils.getBuildDate();
                int year = Integer.parseInt(buildDate.substring(0, 4));
                int month = Integer.parseInt(buildDate.substring(5, 7));
                int day = Integer.parseInt(buildDate.substring(8, 10));

                GregorianCalendar gcal = new GregorianCalendar();
                Date currentDate = gcal.getTime();

                // Calendar months are zero-based, hence month - 1. With TrialDays of 30 the
                // deadline is midnight of the build day plus 30 days, and the trial expires once
                // the current time passes it.
                gcal.set(year, month - 1, day, 0, 0, 0);
                gcal.add(Calendar.DATE, Integer.parseInt(mSettingsUICtrl.getStr(ESetting.TrialDays)));

                if (currentDate.after(gcal.getTime()))// if current date is after build date + configurable amount of days
                {
                    licExpired = true;
                    String msg = getString(R.string.tMainActivityLicenceExpired);
                    String msg2 = String.format(
                            getString(R.string.tMainActivityTrialExpired),
                            Utils.getVendorName());

                    // The expiry dialog cannot be cancelled, and its only button shuts down the
                    // activity and the service.
                    new AlertDialog.Builder(this)
                            .setTitle(msg)
                            .setMessage(msg2)
                            .setCancelable(false)
                            .setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Log.i(TAG, "Exiting");
                                            killActivityAndService();
                                        }
                                    }).setIcon(R.drawable.icon).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        if (licExpired) {
            Log.d(TAG,
                    "MainAct::initialize() f-on is left because license is expired");
            return;
        }

        // Only the messaging, colour and other setting groups trigger onSettingsChanged.
        mSettingsUICtrl.attachObserver(this, new ESettingGroup[]{
                ESettingGroup.MessagingSettings,
                ESettingGroup.ColorSettings,
                ESettingGroup.OtherSettings});

        // The status-bar, phone, buddy and licence observers are attached unconditionally here,
        // and doOnDestroyOperation detaches them.
        mStatusBarUICBase = uiController.getStatusBarUICBase();
        mStatusBarUICBase.getObservable().attachObserver(this);
        getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        getUIController().getBuddyUICBase().getObservable().attachObserver(this);
        getUIController().getLicenseUICBase().getObservable().attachObserver(this);

        if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug) && getUIController().getRemoteDebugUICBase() != null) { // if remote debug enabled
            getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
        }

        // because we can have a trial version we may want to skip the
        // provisioning login if we're licensed
        boolean bProvisioning = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);

        // Without provisioning and without a base licence, the settings screen opens. Without
        // provisioning but licensed, the account list opens only when there are no accounts. Both
        // need the tab layout.
        if (bProvisioning == false && uiController.getLicenseUICBase().getUICtrlEvents()
                .isLicensed(ELicenseType.eBaseLicense) == false) // if we're not licensed and provisioning is not active
        {
            if (mScreenManager != null) {
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
            }
        } else {
            if (bProvisioning == false) {
                if (mAccountsUICtrl.getAccountsSize() == 0 && mScreenManager != null) {
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
                }
            }

            // Reading the crash flag also resets it, so a crash is acted on only once. With crash
            // reporting on, nothing is uploaded here because onResume reports through
            // CrashManager. Otherwise a BriaSendLog upload starts, and the analytics event is sent
            // in both cases.
            boolean appCrashed = CpcExceptionHandler.checkIfCrashedAndResetStatus();
            if (appCrashed && mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp)) {
                // do nothing
            } else {
                if (appCrashed) {
                    mBSL = new BriaSendLog(this, getUIController(), mStatusBarUICBase.getUICtrlEvents(), true);
                    mBSL.uploadFile();
                }
            }

            if (appCrashed) {
                mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
            }
        }

        // Either starts the provisioning login or shows the emergency or web pop-up; see
        // doProvisioningLogin.
        doProvisioningLogin();

        if (BillingUtils.isBillingAvailable()) {
            IBillingUiCtrlActions billingUICtrl = getUIController().getBillingUICBase().getUICtrlEvents();
            mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingUICtrl, this);
            getUIController().getBillingUICBase().getObservable().attachObserver(mBillingUiNotificationObserver);
            mBillingUiNotificationObserver.showNotification();
        }

        if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
            getUIController().getRcsProvisioningUICBase().getObservable().attachObserver(this);
        }

        // On the coordinator path both conditions in _onIntent fail, so this call does nothing
        // there and the coordinator's handler in onCreate remains the only router of the launch
        // intent.
        _onIntent(getIntent());

        boolean isEnabledOnSettings = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
        String hockeyAppId = mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId);
        boolean isLicenseTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;

        boolean isEclipseBuild = Utils.isEclipse();

        // Update checks register only for trial licences with the crash-reporting feature on when
        // Utils.isEclipse() is false; onPause unregisters them.
        boolean show = isEnabledOnSettings && isLicenseTrial && !isEclipseBuild;
        if (show) // HOCKEYAPP
        {
            UpdateManager.register(this, hockeyAppId);
        }

        Log.i(TAG, "exiting MainAct::initialize(), this = " + this);

    }

    /**
     * Builds the intent for SplashScreenActivity. Call, dial and view intents keep their action
     * and data, and CALL_PRIVILEGED becomes ACTION_CALL. Widget shortcut actions keep only their
     * action. Anything else becomes a plain splash launch, so for example ACTION_SEND arrives
     * without its action.
     */
    private Intent propagateIntentToSplashActivity(Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, "propagateIntentToSplashActivity called; intent=" + intent);
        //force users to go inside the app
        Intent aIntent = new Intent(this, com.lanvino.voip.ui.SplashScreenActivity.class);


        if (Intent.ACTION_CALL.equals(action) ||
                "android.intent.action.CALL_PRIVILEGED".equals(action) ||
                Intent.ACTION_DIAL.equals(action) ||
                Intent.ACTION_VIEW.equals(action)) {
            aIntent.setAction(action);
            aIntent.setData(intent.getData());
            if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
                aIntent.setAction(Intent.ACTION_CALL);
            }
            aIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + MainActivity.this);
        } else if ("ACTION_WIDGET_SMP_PHONE".equals(action) ||
                "ACTION_WIDGET_SMP_CONTACTS".equals(action) ||
                "ACTION_WIDGET_SMP_CALL_LOG".equals(action) ||
                "ACTION_WIDGET_SMP_IM".equals(action) ||
                "ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
            // Widget shortcuts keep only the action, because _onIntent needs just the action to
            // pick a tab.
            aIntent.setAction(action);
        }

        Log.i(TAG, "leaving propagateIntentToSplashActivity method intent=" + aIntent);
        return aIntent;
    }

    /**
     * Darkens or restores the screen during a call when the proximity wake lock is not in use. It
     * should run on the main thread; a call from another thread is logged but still carried out.
     * It depends on the overlay view of the tab layout.
     */
    public void darkenWholeScreen(boolean isScreenDarkened) {
        if (!Threading.isOnMainThread()) {
            Log.e(TAG, "f-on called from wrong thread, it could cause BRIAN-4253");
        }
        if (ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
            Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
        } else {

            mIsScreenDarkened = isScreenDarkened;

            Log.i(TAG, "Proximity - screen " + ((isWholeScreenDarkened()) ? "disabling" : "enabling"));

            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // Darkening keeps the window turned on and full screen, drops brightness to 0 (0.01 on
            // API 16) and shows the clickable overlay that swallows touches.
            if (isWholeScreenDarkened()) {
                lp.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

                lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

                lp.screenBrightness = (Utils.getApiLevel() == 16) ? 0.01f : 0f;

                mDarkeningView.setVisibility(View.VISIBLE);
            } else {
                lp.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

                lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

                // A brightness of -1 hands brightness back to the user's system setting.
                lp.screenBrightness = -1.0f;

                mDarkeningView.setVisibility(View.GONE);
            }

            // The changed attributes take effect only when written back to the window.
            getWindow().setAttributes(lp);
        }
    }

    public boolean isWholeScreenDarkened() {
        return this.mIsScreenDarkened;
    }

    /**
     * Only the tab layout has a navigation screen, so this does nothing on the coordinator path.
     */
    public void setSelectedTab(ENavigation tab) {
        if (mScreenManager != null) {
            BaseScreen baseScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);

            if (baseScreen != null) {
                ((NavigationScreen) baseScreen).setSelectedTab(tab);
            }
        }
    }

    /**
     * Returns null on the coordinator path or when no navigation screen exists.
     */
    public ENavigation getSelectedTab() {
        ENavigation res = null;

        if (mScreenManager == null) {
            res = null;
        } else {
            BaseScreen baseScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);

            if (baseScreen != null) {
                res = ((NavigationScreen) baseScreen).getSelectedTab();
            }
        }
        return res;
    }

    /**
     * Compares through getSelectedTab, which can return null.
     */
    public boolean isActiveTab(ENavigation navigationTab) {
        return getSelectedTab().equals(navigationTab);
    }

    /**
     * super.onNewIntent does not replace getIntent(), so the new intent is routed only here: by
     * the coordinator's handler on that path, otherwise by _onIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "MainActivity::onNewIntent() called; intent=" + intent);
        super.onNewIntent(intent);

        boolean isIntentProcessed = false;

        if (mScreenManager == null) {
            isIntentProcessed = mCoordinator.getIntentHandler() != null ? mCoordinator.getIntentHandler().handle(intent) : false;

            Log.i(TAG, "Intent " + (isIntentProcessed ? "" : "not ") + "handled");
        } else {
            _onIntent(intent);
        }
    }

    /**
     * Handles a dial or call intent. It parses the number, then sends emergency numbers, or every
     * number when forceNative is set, to the device dialer. Otherwise it calls through the primary
     * account, parks the intent until an account registers, or just fills the dialer.
     */
    private void proceedToCall(Intent intent, boolean forceNative) {
        Log.i(TAG, "MainAct::proceedToCall(): Got a native directed call");
        setSelectedTab(ENavigation.Phone);

        BriaCallUriBundle briaCallUriBundle;

        try {
            // A failed parse or an empty clean number returns without any user feedback beyond the
            // log.
            briaCallUriBundle = new BriaCallUriBundle(intent);
            if (TextUtils.isEmpty(briaCallUriBundle.getCleanNumber())) {
                throw new Exception("Number missing!");
            }
        } catch (Exception e) {
            Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
            return;
        }

        String action = intent.getAction();
        String number = briaCallUriBundle.getCleanNumber();
        String accNick = briaCallUriBundle.getAccount();
        String dispName = briaCallUriBundle.getDisplayName();
        boolean dial = briaCallUriBundle.getDial();
        boolean video = briaCallUriBundle.getVideo();

        Log.i(TAG, "proceedToCall() : Number is " + number);

        // With settings available, emergency matching happens only when EmergencyNumbersFiltering
        // is on. Without settings the list stays null and Validator.isEmergencyNumber decides on
        // defaults.
        List<String> emerNumsList = null;
        if (mSettingsUICtrl != null) {
            emerNumsList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
        }

        final boolean isEmergencyNumber;
        if (mSettingsUICtrl != null) {
            if (mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering)) {
                isEmergencyNumber = Validator.isEmergencyNumber(emerNumsList, number);
            } else {
                isEmergencyNumber = false;
            }
        } else {
            // if settings ctrl is not available, we use default values
            isEmergencyNumber = Validator.isEmergencyNumber(emerNumsList, number);
        }

        if ((isEmergencyNumber) || (forceNative)) {
            Log.i(TAG, "It is an emergency number: " + number);

            try {
                // Disables the MainActAlias component without killing the app, then starts the
                // primary-dialer timer. Failures in either step are logged and the native call
                // goes ahead.
                final ComponentName aliasName = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
                getPackageManager().setComponentEnabledSetting(aliasName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
            } catch (Exception e) {
                Log.i(TAG, "pm failed (10) - " + e);
            }

            if (Utils.hasTelephony()) {
                // Without CALL_PHONE, the number is stored on PhoneController and request code 107
                // is raised. onRequestPermissionsResult completes the call and finishes this
                // activity.
                if (!PermissionHandler.checkPermission(this, "android.permission.CALL_PHONE")) {
                    PhoneController.setmNumberToBeCalledWithNativeDialer(number);
                    mNativeDialCalledFromMainActivity = true;
                    PermissionHandler.requestPermission(this, "android.permission.CALL_PHONE", 107, Utils.getResourceString("tCallPhonePermMissingExpl"), this);
                    return;
                }
            }

            // With permission, or without telephony, the call goes straight to the native dialer
            // and this activity finishes.
            PhoneController.directCallToNativeDialer(this, number);
            finish();

        } else { // not an emergency number
            Account primAccount = mAccountsUICtrl.getPrimaryAccount();
            // With dial requested and a registered primary account, a video or voice call is
            // placed. An empty nickname is passed when the URI named no account.
            if (dial && primAccount != null && primAccount.getAccountStatus().isRegistered()) { // go to call screen
                String accountNickname = (accNick != null) ? accNick : "";
                boolean isCallSuccess = (video
                        ? getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, accountNickname, dispName)
                        : getUIController().getPhoneUICBase().getUICtrlEvents().call(number, accountNickname, dispName));

                // A failed call is reported twice: as a phone-category status message and as a
                // long toast with the error description.
                if (!isCallSuccess) {
                    BriaError err = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                    StatusMessage msg = new StatusMessage(err, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);

                    getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);

                    CustomToast.makeCustText(this, err.getDescription(), Toast.LENGTH_LONG).show();
                }
            } else if ((dial && (primAccount != null) && (!primAccount.getAccountStatus().isRegistered()))
                    || (dial && (primAccount == null))) {
                // do not allow call now, save the call attempt until an account registers
                if (primAccount == null) {
                    Log.w(TAG, "proceedToCall,  " + action + ", primAccount is null");
                } else {
                    Log.w(TAG, "proceedToCall,  " + action + ", primAccount state: " + primAccount.getAccountStatus());
                }
                CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();

                // The intent is parked for five seconds and account changes are observed. Any
                // earlier timeout is cancelled, so a second parked call restarts the wait rather
                // than adding a second timer.
                synchronized (mActionCallLock) {
                    if (mClearCallIntentHandler != null) {
                        mHandler.removeCallbacks(mClearCallIntentHandler);
                    }
                    mClearCallIntentHandler = new ClearCallIntentHandler();
                    mHandler.postDelayed(mClearCallIntentHandler, 5000); // destroy the call intent in 5 seconds if no action
                    mActionCall = intent;

                    Log.d(TAG, "Subscribing to listen the account status change");
                    getUIController().getAccountsUICBase().getObservable().attachObserver(this);
                }
            } else { // not going to call screen, just show the dialer
                // The no-dial case switches to the Phone tab, saves the number for the dialer and
                // opens it in Dial mode. It warns when no registered primary account exists.
                setSelectedTab(ENavigation.Phone);

                Controllers.get().phone.setSavedDialerNumber(number);

                if (mScreenManager != null) {
                    ScreenStateStorage.ScreenKey screenToShow = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
                            DialerScreen.EDialerMode.Dial);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, screenToShow, false);
                }

                if ((primAccount == null) || (!primAccount.getAccountStatus().isRegistered())) {
                    CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs five seconds after a call was parked. If the intent is still parked and has data, its
     * number moves into the dialer instead of being called. The accounts observer stays attached
     * until onAccountStatusChanged sees a registered account.
     */
    class ClearCallIntentHandler implements Runnable {
        @Override
        public void run() {
            synchronized (mActionCallLock) {
                if ((mActionCall != null) && (mActionCall.getData() != null)) {
                    String number = getCleanNumber(mActionCall);
                    mActionCall = null;

                    setSelectedTab(ENavigation.Phone);
                    Controllers.get().phone.setSavedDialerNumber(number);

                    if (mScreenManager != null) {
                        ScreenStateStorage.ScreenKey screenToShow = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
                                DialerScreen.EDialerMode.Dial);
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, screenToShow, false);
                    }
                }
            }
        }
    }

    /** The number of a call URI as proceedToCall reads it, without the URI's parameters. */
    private static String getCleanNumber(Intent aCallIntent) {
        // Any parse failure is logged and yields an empty string instead of an exception.
        try {
            return new BriaCallUriBundle(aCallIntent).getCleanNumber();
        } catch (Exception e) {
            Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
            return "";
        }
    }

    // asks whether the call should be made natively (No) or by this app (Yes)
    private void showUrlHandlerOptionsDialog(final Intent intent) {
        // Only one such dialog exists at a time; an earlier one, or a status dialog sharing the
        // field, is dismissed first.
        if (mAlertDialog != null) {
            getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
            mAlertDialog = null;
        }

        final String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
        final String body = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled. No forces the native dialer through
        // proceedToCall(intent, true); Yes lets the app place the call.
        dlgBuilder.setTitle(title).setMessage(body)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.tNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        proceedToCall(intent, true);
                        mAlertDialog = null;
                    }
                }).setPositiveButton(getString(R.string.tYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        proceedToCall(intent, false);
                        mAlertDialog = null;
                    }
                });

        mAlertDialog = dlgBuilder.create();
        getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
    }

    /**
     * Central intent router. It first checks the layout path and whether a permission screen is
     * showing, then dispatches on the action to tabs, screens, calls, provisioning or SMS. Finally
     * it records the action as last started and clears it from the intent.
     */
    private void _onIntent(Intent intent) {
        Log.i(TAG, "MainActivity::_onIntent(): intent==" + intent + " ; intentAction==" + intent.getAction()
                + "; intentFlags=" + Integer.toHexString(intent.getFlags()));

        boolean useNewWindowManager = false;

        if (getUIController() != null) {
            ISettingsUiCtrlActions settingsUICtrl = (ISettingsUiCtrlActions) getUIController().getSettingsUICBase().getUICtrlEvents();

            useNewWindowManager = settingsUICtrl.getBool(ESetting.UseNewWindowManager);
        }

        // On the tab path a missing ScreenManager ends the activity. On the coordinator path
        // neither branch matches and nothing happens.
        if (!useNewWindowManager && mScreenManager == null) {
            Log.e(TAG, "mScreenManager is null");
            finish();
        } else if (!useNewWindowManager || mScreenManager != null) {
            // While the overlay permission screen is active, the user is sent back to the splash
            // screen on top of the task, and this activity finishes without routing.
            if (!Controllers.isDestroyed() && Controllers.get().callHead.isShowingPermissionScreen()) {
                Intent aIntent = new Intent(this, SplashScreenActivity.class);
                aIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(aIntent);

                finish();
            } else {
                String action = intent.getAction();

                // Lets a package-specific ACTION_CALL, formed from this package name plus
                // ".action.CALL", be treated like the other call actions below.
                String expectedIntent = getApplicationContext().getPackageName() + ".action.CALL";
                if ("com.lanvino.voip.action.PHONE_TAB".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if ("com.lanvino.voip.action.ACTIVE_CALL".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                    // The call screen is shown only if a call actually exists; otherwise only the
                    // Phone tab is selected.
                    if (Controllers.get().phone.getCallCount() > 0) {
                        BriaVoipService.Instance().showCallUi("com.lanvino.voip.action.ACTIVE_CALL", null);
                    }
                } else if ("NOTIFICATION_VOIP_MISSED_CALL".equals(action)) {
                    // Missed-call notifications open the call log filtered to missed calls.
                    setSelectedTab(ENavigation.CallLog);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen);
                    mUiController.getLogUICBase().getUICtrlEvents().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
                } else if ("NOTIFICATION_UNREAD_IM".equals(action)) {
                    // IM notifications switch screens only when ImFocusTab is set; SMS
                    // notifications always do.
                    if (mSettingsUICtrl.getBool(ESetting.ImFocusTab)) {
                        showCorrectSessionScreen(ImSession.ESessionType.eIM);
                    }
                } else if ("NOTIFICATION_UNREAD_SMS".equals(action)) {
                    showCorrectSessionScreen(ImSession.ESessionType.eSMS);
                } else if ("NOTIFICATION_VOIP_VOICE_MAIL".equals(action)) {
                    // Voicemail target: the first account with a non-blank voicemail number, else
                    // the primary account. For example, with accounts A (no voicemail number) and
                    // B (voicemail number set), B is used.
                    Account currentAcc = null;

                    for (Account acc : mAccountsUICtrl.getAccounts()) {
                        if ((acc.getStr(EAccSetting.VMNumber) != null)
                                && (!acc.getStr(EAccSetting.VMNumber).trim().isEmpty())) {
                            currentAcc = acc;
                            break;
                        }
                    }

                    if (currentAcc == null) {
                        currentAcc = mAccountsUICtrl.getPrimaryAccount();
                    }

                    if (currentAcc != null) {
                        String number = currentAcc.getStr(EAccSetting.VMNumber);

                        if (!TextUtils.isEmpty(number)) {
                            boolean alreadySwitched = false;

                            // Switching tabs is treated as enough to bring up the dialer, so the
                            // explicit showScreen below runs only when the Phone tab was already
                            // selected.
                            if (getSelectedTab() != ENavigation.Phone) {
                                setSelectedTab(ENavigation.Phone);
                                alreadySwitched = true;
                            } else {
                                Log.d(TAG, "Phone tab is already shown");
                            }

                            // The number is saved before any screen change so the dialer can pick
                            // it up when it opens.
                            Controllers.get().phone.setSavedDialerNumber(number);
                            EScreen currentScreen = null;

                            if ((mScreenManager != null) && (mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null)) {
                                currentScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen();
                            }

                            if ((currentScreen != null) && (currentScreen != EScreen.DialerScreen)) {
                                ScreenStateStorage.ScreenKey screenToShow = new ScreenStateStorage.ScreenKey(
                                        EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);

                                if (!alreadySwitched) {
                                    mScreenManager.showScreen(EScreenContainer.DetailsScreen,
                                            screenToShow, false);
                                }
                            } else if (currentScreen != null) {
                                Log.d(TAG, "DialerScreen is already shown");
                                // If the dialer is already on screen, the number is written into
                                // it directly.
                                DialerScreen dialerScreen = (DialerScreen) mScreenManager.getScreen(EScreenContainer.DetailsScreen);
                                dialerScreen.setPhoneNumber(number);
                            } else {
                                Log.d(TAG, "Current screen is null");
                            }
                        }
                    }
                } else if (Intent.ACTION_CALL_BUTTON.equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if ((!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_DIAL.equals(action))
                        || expectedIntent.equals(action)
                        || "android.intent.action.CALL_PRIVILEGED".equals(action)
                        || "com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals(action)
                        || Intent.ACTION_DIAL.equals(action)
                        || Validator.isValidCallUriScheme(action, intent)) {
                    // All call-like actions land on the Phone tab before any call logic runs.
                    setSelectedTab(ENavigation.Phone);

                    // The Yes/No handler dialog appears only with the option on, telephony
                    // present, and either no provisioning or a provisioning login. Otherwise the
                    // call goes through proceedToCall without forcing native dialling.
                    if (mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && Utils.hasTelephony() &&
                            (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) ||
                                    EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState())) { // only show the url handler dialog when a phone can make calls
                        showUrlHandlerOptionsDialog(intent);
                    } else {
                        proceedToCall(intent, false);
                    }
                    // CLEAR_MISSED_CALL_NOTIFICATION marks the whole call log as read.
                    if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
                        mUiController.getLogUICBase().getUICtrlEvents().markAllRead();
                    }

                } else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(action)) {
                    // The request filter is set on whichever contact controller is active before
                    // the Contacts tab opens.
                    if (mSettingsUICtrl.genbandEnabled()) {
                        getUIController().getGenbandContactUICBase().getUICtrlEvents().setFriendFilterType(
                                IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
                    } else {
                        getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyFilterType(
                                IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);
                    }
                    setSelectedTab(ENavigation.Contacts);
                } else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(action)) {
                    boolean isProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
                    boolean provNotLoggedIn = Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn;

                    // With provisioning on and not logged in, only FeatureX sends the user to
                    // LoginActivity. Otherwise the More tab opens unless the Accounts GUI key is
                    // Hidden.
                    if (isProvisioning && provNotLoggedIn) {
                        if ((Controllers.get().settings.getBool(ESetting.FeatureX))) {
                            startActivity(new Intent(this, LoginActivity.class));
                            finish();
                        }
                    } else {
                        EGuiVisibility visibility = mSettingsUICtrl.getGuiVisibilities()
                                .get(mSettingsUICtrl.getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey));
                        if (visibility != EGuiVisibility.Hidden) {
                            setSelectedTab(ENavigation.More);
                        }
                    }
                } else if (action != null && action.equals(Intent.ACTION_VIEW)) {
                    String uriPrefix = intent.getScheme();
                    // Only VIEW intents whose scheme equals the UrlSchemeToIntercept string are
                    // handled; other VIEW intents change nothing.
                    if (getString(R.string.UrlSchemeToIntercept).equals(uriPrefix)) {
                        Log.i(TAG, "intercepted scheme [" + getString(R.string.UrlSchemeToIntercept) + "]");
                        if (mUiController != null) {
                            if (mProvisioningDialogMgr != null) {
                                final String serverUrl = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);
                                final Uri data = intent.getData();
                                // username and password come from the link's query. When username
                                // is present, the login runs without the provisioning screen;
                                // without it, the provisioning login screen opens.
                                final String usrName = data.getQueryParameter("username");
                                final String pswd = data.getQueryParameter("password");
                                if (usrName != null) { //autologin but without the ActProvisioning screen
                                    final int delaySeconds = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
                                    // A positive OnboardingDelaySeconds shows a progress dialog
                                    // and logs in after that many seconds; a value of 3 posts the
                                    // login 3000 ms later on mHandler.
                                    if (delaySeconds > 0) {
                                        mProvisioningDialogMgr.showProgressDialogForOnboarding();
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
                                                mProvisioningUICtrl.logIn(usrName, pswd, serverUrl, true);
                                                mProvisioningDialogMgr.doProvisioningLogin();
                                            }
                                        }, delaySeconds * 1000);
                                    } else {
                                        mProvisioningUICtrl.logIn(usrName, pswd, serverUrl, true);
                                        mProvisioningDialogMgr.doProvisioningLogin();
                                    }
                                } else {// will start the provisioning screen to login with username and password
                                    mProvisioningDialogMgr.doProvisioningLogin();
                                }

                                // With EulaAcceptedDuringOnboarding set, following the link also
                                // counts as accepting the EULA.
                                if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding)) {
                                    mSettingsUICtrl.set(ESetting.EulaAccepted, true);
                                }
                            } else { // unexpected case
                                Log.e(TAG, "unexpected case: mProvisioningDialogMgr==null");
                            }
                        } else { // unexpected case
                            Log.e(TAG, "unexpected case: mUiController is not initialized when '"
                                    + getString(R.string.UrlSchemeToIntercept) + "' scheme detected");
                        }
                    }
                } else if ("ACTION_WIDGET_SMP_PHONE".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
                    setSelectedTab(ENavigation.Contacts);
                    // Widget shortcuts forget the pre-call details screen so a later return to
                    // idle does not restore it over the chosen tab.
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) {
                    setSelectedTab(ENavigation.CallLog);
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_IM".equals(action)) {
                    setSelectedTab(ENavigation.Im);
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
                    setSelectedTab(ENavigation.More);
                    mDetailsScreenBeforeCall = null;
                } else if ("INTENT_ACTION_INCOMING_CALL".equals(action)) {
                    // Incoming-call intents always go to the service's call UI.
                    BriaVoipService.Instance().showCallUi("INTENT_ACTION_INCOMING_CALL", null);
                } else if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action)) {
                    setSelectedTab(ENavigation.More);
                } else if ("NOTIFICATION_HDA".equals(action)) {
                    // The HdaScreen is shown only if it is not already showing, so repeated
                    // notifications do not stack it.
                    if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, EScreen.HdaScreen)) {
                        setSelectedTab(ENavigation.More);
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
                    }
                } else if ("ACTION_SEND_SMS".equals(action)) {
                    handleSendingSms(intent);
                }

                // The last started activity keeps its type but takes this intent's action. Without
                // a previous record both values are set to null.
                if (getUIController() != null) {
                    if (getUIController().getLastActivity() == null) {
                        getUIController().setStartedActivity(null, null);
                    } else {
                        getUIController().setStartedActivity(getUIController().getLastActivity().first, action);
                    }
                }

                // Keeping the action and clearing it from the intent stops the same Intent object,
                // still returned by getIntent(), from being routed again; onStart reads
                // mLastAction instead.
                mLastAction = action;
                intent.setAction(null);
            }
        }
    }

    /**
     * The session type is set before looking for the last unread session of that type. Such a
     * session opens its conversation; otherwise the sessions list opens. Nothing opens on the
     * coordinator path.
     */
    private void showCorrectSessionScreen(ImSession.ESessionType ImOrSms) {
        IImUICtrlEvents imUICtrl = getUIController().getImUICBase().getUICtrlEvents();

        imUICtrl.setSessionType(ImOrSms);

        ImSession lastImSession = imUICtrl.getLastUnreadMessageSession(ImOrSms);
        if ((lastImSession != null) && (mScreenManager != null))// if there is a last IM session, go to that screen
        {
            imUICtrl.setLastIMSession(lastImSession);

            mScreenManager.showScreen(EScreenContainer.DetailsScreen,
                    EScreen.ImConversationScreen, false);
        } else if (mScreenManager != null) { // otherwise go to the sessions screen
            mScreenManager.showScreen(EScreenContainer.DetailsScreen,
                    EScreen.ImSessionScreen, false);
        }
    }

    /**
     * Provisioning runs when it is enabled, or when provisioning-once is enabled and no accounts
     * exist. A user already logged in does not see the emergency pop-up again. Without
     * provisioning, the emergency pop-up shows if either the emergency or the web pop-up feature
     * is on.
     */
    private void doProvisioningLogin() {
        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
                || (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce)
                && mAccountsUICtrl.getAccounts().size() == 0)) {
            if (getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn) {
                // skip emergency pop up after provisioning login
                mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
            }

            mProvisioningDialogMgr.doProvisioningLogin();
        } else {
            if (mSettingsUICtrl.getBool(ESetting.FeatureEmergencyPopUp) || mSettingsUICtrl.getBool(ESetting.FeatureWebPopUp)) {
                showEmergencyPopUp();
            }
        }
    }

    /**
     * Hiding and then showing the dialog through the dialog controller raises it above windows
     * shown since; a dialog that is not showing is left alone.
     */
    private void alertDialogBringToFront() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mUiController.getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
            mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
        }
    }

    /**
     * Handles two native-dialling request codes itself, then forwards every result to UiManager,
     * PresenterManager and PermissionHandler. An empty grantResults array, for a cancelled
     * request, triggers nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 106:
                // Code 106 dials natively through the phone controller once permission is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Controllers.get().phone.dialNative();
                }
                break;
            case 107:
                // Code 107 dials the number that proceedToCall stored. When proceedToCall raised
                // the request, the flag is cleared and this activity finishes, as it would have
                // without the permission detour.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mNativeDialCalledFromMainActivity) {
                        mNativeDialCalledFromMainActivity = false;
                        PhoneController.directCallToNativeDialer(this);
                        finish();
                    } else {
                        PhoneController.directCallToNativeDialer(this);
                    }
                }
                break;
        }

        UiManager.get().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        PresenterManager.get().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        PermissionHandler.permissionResultCallback(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionRequest(String permission, int requestCode, String explanation, boolean canRequest) {
        // canRequest decides between asking the system again and showing an alert that explains
        // the missing permission.
        if (canRequest) {
            PermissionHandler.requestPermission(this, permission, requestCode, explanation, this);
        } else {
            PermissionHandler.showMissingPermissionAlert(this, permission, explanation);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean agreedToRequest) {
        Log.d(TAG, "onExplanationDialogResult - requestCode: " + requestCode + " accepted:" + agreedToRequest);
    }

    @Override
    public void onConnected(String connectionId, EHdaConnectionStatus status) {
    }

    @Override
    public void onDisconnected(String connectionId) {
    }

    /**
     * Shuts down the activity and the service in the same way as the exit menu item.
     */
    @Override
    public void onAppExit() {
        killActivityAndService();
    }

    /**
     * Reacts only to a registered account with a nickname. Under the lock it places a parked call
     * through that account and then stops observing accounts, whether or not a call was pending. A
     * failed call becomes a phone status message.
     */
    @Override
    public void onAccountStatusChanged(Account account) {
        if (!TextUtils.isEmpty(account.getStr(EAccSetting.Nickname))
                && (account.getAccountStatus() == EAccountStatus.Registered)) {
            synchronized (mActionCallLock) {
                if (mActionCall != null) {
                    Log.i(TAG, "onAccountStatusChanged, initiating call from old intent!");
                    setSelectedTab(ENavigation.Phone);

                    // The display extra is read before mActionCall is cleared, because both come
                    // from the same parked intent.
                    String displayName = mActionCall.getStringExtra("display");
                    String number = getCleanNumber(mActionCall);
                    mActionCall = null;

                    if (!getUIController().getPhoneUICBase().getUICtrlEvents().
                            call(number, account.getStr(EAccSetting.Nickname), displayName)) {
                        BriaError err = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                        StatusMessage msg = new StatusMessage(err, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);

                        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
                    }
                }
                getUIController().getAccountsUICBase().getObservable().detachObserver(this);
            }
        }
    }

    /**
     * Offers to move a native call into the app. It needs a primary account, grab-call enabled in
     * the relevant setting, the prompt setting on, no prompt already open, an account able to
     * call, an idle app phone state and a native call in progress.
     */
    public void displayGrabCallPrompt() {
        final Account primAccount = mAccountsUICtrl.getPrimaryAccount();
        if (primAccount == null) {
            Log.e(TAG, "No valid primary account!");
            return;
        }

        // Which setting enables grab-call depends on genbandEnabled(): a per-account flag on the
        // primary account, or the global GrabCallEnabled.
        boolean grabCallEnabled = mSettingsUICtrl.genbandEnabled()
                ? primAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled)
                : mSettingsUICtrl.getBool(ESetting.GrabCallEnabled);

        if (grabCallEnabled && mSettingsUICtrl.getBool(ESetting.GrabCallPrompt)
                && mGrabCallPromptDialog == null && mAccountsUICtrl.accountCanMakeCall(primAccount)
                && getUIController().getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eIdle
                && getUIController().getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            String expectedOperator = mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName);

            // only offer to grab the native call when on the configured network operator
            if (!TextUtils.isEmpty(networkOperator) && !TextUtils.isEmpty(expectedOperator) && networkOperator.equals(expectedOperator)) {
                // The operator strings must match exactly and neither may be empty; for example
                // "31000" matches only "31000". The prompt cannot be cancelled, and Yes pushes the
                // call to VoIP using the primary account's nickname.
                mGrabCallPromptDialog = new AlertDialog.Builder(this)
                        .setMessage(LocalString.getBrandedString(getString(R.string.tGrabNativeCallPrompt)))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mGrabCallPromptDialog != null) {
                                    mGrabCallPromptDialog.dismiss();
                                }
                                mGrabCallPromptDialog = null;
                                getUIController().getPhoneUICBase().getUICtrlEvents()
                                        .pushToVoIP(primAccount.getStr(EAccSetting.Nickname));
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mGrabCallPromptDialog = null;
                            }
                        })
                        .create();
                mGrabCallPromptDialog.show();
            }
        }
    }

    /**
     * Only a showing prompt is dismissed and forgotten; a created but hidden prompt keeps its
     * reference.
     */
    public void dismissGrabCallPrompt() {
        if (isGrabCallPromptDisplayed()) {
            mGrabCallPromptDialog.dismiss();
            mGrabCallPromptDialog = null;
        }
    }

    public boolean isGrabCallPromptDisplayed() {
        return mGrabCallPromptDialog != null && mGrabCallPromptDialog.isShowing();
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeInfo) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vmNum) {
    }

    @Override
    public void onRequestedLicenseVerified2(ELicenseType licType, boolean found,
                                            String errorStr, ELicenseVerificationError errorCode) {
    }

    /**
     * Licence validation failures are shown as error-type status messages, so onNewStatusMessage
     * turns them into a dialog.
     */
    @Override
    public void onSdkLicenseValidateFailure(String title, String errorStr) {
        StatusMessage msg = new StatusMessage(errorStr, title, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR);

        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
    }

    public void onBarStatusMessageChanged(String statusMsg) {
    }

    public void onBarStatusIconChanged(int statusIcon) {
    }

    public void onBarStatusPresenceChanged(String presence) {
    }

    /**
     * Stops any platform search and keeps the soft keyboard hidden for this window.
     */
    public void closeSearchBox() {
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchManager.stopSearch();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Uses the tab layout's window token, so it relies on mMainLayout existing.
     */
    public void forceHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);
    }

    /**
     * On ACTION_UP over the unified contacts screen, the search text is cleared. Returning false
     * leaves the event to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch - " + event.getAction());
        if (event.getAction() != MotionEvent.ACTION_UP) {
            Log.d(TAG, "onTouch - UP");
        } else if (mScreenManager != null) {
            BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

            if (screen.getScreen() == EScreen.UnifiedContactsScreen && ((ContactBaseScreen) screen).getSearchBox() != null) {
                ((ContactBaseScreen) screen).getSearchBox().setText("");
            }
        }
        return false;
    }

    @Override
    public void onNewStatusMessage(StatusMessage message) {
        Log.d("onNewStatusMessage() ActState " + getUIController().getMainActivityState());

        // A pending "please wait" dialog from a calling-mode call is dismissed whenever any status
        // message arrives; failures are ignored.
        try {
            if (mGBAlertDialog != null) {
                if (mGBAlertDialog.isShowing()) {
                    mUiController.getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                    mGBAlertDialog = null;
                }
            }
        } catch (Exception e) {
        }

        // Blank messages only log. Status-type messages become a centred long toast. Every other
        // type replaces mAlertDialog, apart from the cancelled-log message and login-category
        // messages.
        if (message.Message != null && !message.Message.trim().isEmpty()) {

            if (message.Type == StatusMessage.EStatusMsgType.MSG_TYPE_STATUS) {
                CustomToast customToast = CustomToast.makeCustText(this, message.Message, Toast.LENGTH_LONG);
                customToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                customToast.show();
            } else {
                // Any existing notification dialog is dismissed first, so every non-status message
                // starts from no dialog.
                if (mAlertDialog != null) {
                    Log.d(TAG, "mAlertDialog dismiss!");
                    try {
                        mUiController.getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
                        mAlertDialog = null;
                    } catch (Exception e) {
                    }
                }

                Log.d(TAG, "onNewStatusMessage() - called - " + message.Message);

                final StatusMessage fMessage = message;

                if (fMessage.Message == null) // if there is no message to display, erase the attached dialog
                {
                    Log.d(TAG, "onNewStatusMessage() - clear alert");

                    if (mAlertDialog != null) {
                        try {
                            mUiController.getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
                            mAlertDialog = null;
                        } catch (Exception e) {
                        }
                    }
                } else if (fMessage.Message.compareTo(getString(R.string.msgSendingLogCancelled)) == 0) {
                    // do nothing for cancelled log sending
                } else {
                    // if cannot find an alert opened, create and show it
                    if (mAlertDialog == null) {
                        // Login messages produce no dialog and return at once.
                        if (fMessage.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY) {
                            // no dialog for login messages
                            return;
                        } else if (fMessage.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY) {
                            // Check to see if there is already a BriaSendLog class running
                            if (this.getUIController().getStatusBarUICBase().getUICtrlEvents().getBriaSendLog() != null
                                    && !isFinishing()) {
                                // When the status-bar controller still holds a log sender and the
                                // activity is not finishing, that sender is released and a fresh
                                // one shows this message as its dialog. Otherwise the current
                                // sender only reports success.
                                this.getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(null);

                                final BriaSendLog finalBSL = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents(), true);
                                finalBSL.setActivityContext(this);
                                finalBSL.createNotificationDialog(fMessage.Title, fMessage.Message);
                                mBSL = finalBSL;
                                return;
                            }
                            if (mBSL != null) {
                                mBSL.showLogSuccess();
                            }
                            return;
                        } else {
                            // Other categories get a non-cancelable notification dialog built by
                            // createNotificationDialog.
                            mAlertDialog = createNotificationDialog(fMessage.Title, fMessage.Message);
                        }
                    } else // even if dialog is already opened, dismiss it and create a new one to use the new state of the application
                    {
                        mUiController.getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
                        mAlertDialog = null;

                        mAlertDialog = createNotificationDialog(fMessage.Title, fMessage.Message);
                    }

                    Log.d(TAG, "onNewStatusMessage - before show()");

                    // run on main thread and only present the dialog after 300ms;
                    new Handler().postDelayed(new Runnable() {
                        // The dialog is shown 300 ms later on the current thread's looper. The
                        // runnable reads mAlertDialog when it runs, so a newer message within that
                        // window shows its own dialog, and a finishing activity shows nothing.
                        @Override
                        public void run() {
                            try {
                                if (!isFinishing()) {
                                    mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to show AlertDialog!", e);
                            }
                        }
                    }, 300);

                    Log.d(TAG, "onNewStatusMessage - after show()");
                }
            }
        } else {
            Log.d("onNewStatusMessage() blank");
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changed) {
        Log.d(TAG, "Settings Changed ");

        // Every settings change recolours the undo bar and brings it to the front, since the
        // colour settings group is observed.
        getUndoAction().recolor().bringToFront();

        // A change to contact sort or display order re-initialises both orders and re-sorts the
        // contact list; a phonetic-sorting change only re-sorts.
        if (changed.contains(ESetting.ContactSortOrder)
                || changed.contains(ESetting.ContactDisplayOrder)) {
            int displayOrder = mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
            int sortOrder = mSettingsUICtrl.getInt(ESetting.ContactSortOrder);
            Utils.initContactOrder(displayOrder, sortOrder);
            mUiController.getContactsUICBase().getUICtrlEvents().resortList();
        }

        if (changed.contains(ESetting.UsePhoneticSorting)) {
            mUiController.getContactsUICBase().getUICtrlEvents().resortList();
        }

        // The completion callback toasts through this Handler, bound to the thread that ran
        // onSettingsChanged, whichever thread finishes the choreography.
        final Handler toastHandler = new Handler();

        ISettingsUiCtrlActions settingsUICtrl = (ISettingsUiCtrlActions) mUiController.getSettingsUICBase().getUICtrlEvents();
        // With runtime branding on, the first changed setting that appears among the branded
        // resources starts one choreography run, followed by a completion toast.
        if (settingsUICtrl.getBool(ESetting.FeatureRuntimeBranding)) { // if runtime branding is enabled
            Iterator<ESetting> brandedSettings = RemoteBitmapUtils.getBrandedResources().iterator();
            boolean settingsChanged = false;

            while (brandedSettings.hasNext()) {
                if (changed.contains(brandedSettings.next())) {
                    settingsChanged = true;
                    break;
                }
            }

            if (settingsChanged) {
                RemoteBitmapUtils.startChoreographer(new RemoteBitmapUtils.IChoreographerListener() {

                    @Override
                    public void onChoreographyCompleted() {
                        toastHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                CustomToast.makeCustText(MainActivity.this, R.string.tBrandingComplete, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        }
    }

    //  ****************** KEYDOWN PART ************************** //
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the screen is darkened every key is consumed, and only the first press of volume
        // up or down acts. Otherwise search and long-press menu are swallowed, the active screen
        // system gets the key, and an unused BACK on the tab path closes the top details screen
        // before falling back to the platform.
        boolean bUsed = false;

        if (isWholeScreenDarkened()) {
            Log.d(TAG, "Screen disabled because of Proximity Sensor");

            // Repeats are ignored, so holding a volume key changes the volume by one step.
            if (event.getRepeatCount() == 0) {
                int nDirection = AudioManager.ADJUST_SAME;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        nDirection = AudioManager.ADJUST_RAISE;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        nDirection = AudioManager.ADJUST_LOWER;
                        break;
                }

                if (nDirection != AudioManager.ADJUST_SAME) {
                    Log.d(TAG, "Handling the volume key event when the screen is disabled");
                    AudioManager manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    SoundManager soundManager = SipStackManager.getInstance().getSoundManager();
                    // Volume follows the SIP sound manager's playback stream when one exists, else
                    // the voice-call stream.
                    manager.adjustStreamVolume((soundManager != null) ? soundManager.getPlaybackStream() : AudioManager.STREAM_VOICE_CALL, nDirection, 0);
                }
            }
            bUsed = true;
        } else {
            boolean isSearchKey = keyCode == KeyEvent.KEYCODE_SEARCH;
            // A menu key that repeats counts as a long press and is consumed, so no menu opens.
            boolean isLongMenuKey = (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() >= 1);

            if (isSearchKey || isLongMenuKey) {
                bUsed = true;
            } else {
                // On the tab path ScreenManager's answer stands; on the coordinator path only a
                // true result counts.
                if (mScreenManager != null) {
                    bUsed = mScreenManager.onKeyDown(keyCode, event);
                } else if (mCoordinator.onKeyDown(keyCode, event)) {
                    bUsed = true;
                }

                // An unused BACK on the LDAP contacts screen clears its search box first, and the
                // next step still closes the screen.
                if (mScreenManager != null && keyCode == KeyEvent.KEYCODE_BACK && !bUsed) {
                    BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

                    if (screen != null && screen.getScreen() == EScreen.LdapContactsScreen && ((ContactBaseScreen) screen).getSearchBox() != null) {
                        ((ContactBaseScreen) screen).getSearchBox().setText("");
                    }
                }

                // BACK counts as used only if ScreenManager actually removed a details screen;
                // otherwise the platform default, such as leaving the activity, applies.
                if (mScreenManager != null && keyCode == KeyEvent.KEYCODE_BACK && !bUsed
                        && mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false) != null) {
                    bUsed = true;
                } else if (!bUsed) {
                    bUsed = super.onKeyDown(keyCode, event);
                }
            }
        }

        return bUsed;
    }

    /**
     * MENU key releases are reported as handled without reaching the platform. Other keys go to
     * super, and if super throws, the result stays true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode != KeyEvent.KEYCODE_MENU) {
            try {
                result = super.onKeyUp(keyCode, event);
            } catch (Exception e) {
                Log.e(TAG, "Cannot open up the menu, reason: ", e);
            }
        }

        return result;
    }

    /**
     * Lets billing consume the result first and then routes the rest by request code. Results that
     * billing consumes never reach UiManager or PresenterManager.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (BillingUtils.isBillingAvailable() && getUIController().getBillingUICBase().getUICtrlEvents().handleActivityResult(requestCode, resultCode, data)) {
            // do nothing
        } else {
            switch (requestCode) {
                // Codes 210 to 212 go to the image controller together with this activity.
                case 210:
                case 211:
                case 212: {
                    mImageUiCtrl.respondToIntent(this, requestCode, resultCode, data);
                }
                break;
                // A picked file is sent over IM. On KitKat and later, read and write access is
                // made persistent so the app keeps it after this result.
                case 221: {
                    if (resultCode == RESULT_OK) {
                        Uri fileUri = data.getData();

                        if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
                            getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        mUiController.getImUICBase().getUICtrlEvents().sendFile(fileUri);
                    }
                }
                break;
                case 523:
                // Voice recognition matches are stored on the IM controller. Code 524 delivers
                // them to an open ImConversationScreen and 523 to an open ImSmsScreen; a cancelled
                // result still notifies the screen.
                case 524: {
                    if (resultCode == RESULT_OK) {
                        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                        ((IImUICtrlEvents) getUIController().getImUICBase().getUICtrlEvents()).setVoiceInputResult(matches);

                        String text = getUIController().getImUICBase().getUICtrlEvents().getVoiceInputResult(false);

                        Log.d(TAG, "Voice Input got this: " + text);

                    }

                    if (mScreenManager != null) {
                        BaseScreen imConversationScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
                        if (requestCode == 524) {
                            if (imConversationScreen instanceof ImConversationScreen) {
                                ((ImConversationScreen) imConversationScreen).processVoiceInput();
                            }
                        } else {
                            if (imConversationScreen instanceof ImSmsScreen) {
                                ((ImSmsScreen) imConversationScreen).processVoiceInput();
                            }
                        }
                    }

                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
                default:
                    // Unlisted codes, including the Play Services resolution code, go to the
                    // build-specific UI helper when present and are logged as unexpected.
                    if (Utils.isAirWatchBuild()) {
                        mAirWatchUiFlowHelper.onActivityResult(requestCode, resultCode);
                    }

                    Log.e(TAG, "Incorrect request code: " + requestCode + " received!");
                    break;
            }

            // Every non-billing result also reaches UiManager and PresenterManager, whatever the
            // switch did.
            UiManager.get().onActivityResult(this, requestCode, resultCode, data);
            PresenterManager.get().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    // Emergency pop-up dialog
    public void showEmergencyPopUp() {
        // Shows the post-login notice unless the activity is finishing or ShowDlgPopUp is off. A
        // tablet-specific text is used when CheckDeviceType is set and the device is not a
        // smartphone. The dialog cannot be cancelled; OK can turn the notice off for good and
        // tells the provisioning manager not to show it again.
        if (isFinishing()) { // don't show dialog if the activity is finishing
            return;
        }

        if (mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp)) { // we can decide here to always or never display the dialog

            String msg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
            if (mSettingsUICtrl.getBool(ESetting.CheckDeviceType) && !(Utils.isSmartPhoneDevice()))
                msg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String title = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            builder.setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.tOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // With ShowDlgOnceAfterProvLoggedin set, pressing OK clears ShowDlgPopUp, so
                    // the notice appears only once.
                    if (mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin)) { // make sure this is only shown once
                        mSettingsUICtrl.set(ESetting.ShowDlgPopUp, false);
                    }
                    mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
                    dialog.cancel();
                }
            }).show();
        }
    }

    //force set screen in idle state
    private void setScreenInIdleState() {
    	// Picks the details screen to restore when calls end: first the registered in-call screen,
    	// then the screen from before the call, otherwise the dialer in Dial mode. It shows it
    	// only if it is not already showing, clears the remembered screens, then empties the phone
    	// group's back stack so BACK cannot return to call screens.
    	if (mScreenManager != null) {
	        if (mBaseScreenInCall != null) {
	            if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen())) {
	                mScreenManager.showScreen(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen(), false);
	            }
	
	            mBaseScreenInCall = null;
	            mDetailsScreenBeforeCall = null;
	        }
	        else if (mDetailsScreenBeforeCall != null) {
	            if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, mDetailsScreenBeforeCall.getScreen())) {
	                mScreenManager.showScreen(EScreenContainer.DetailsScreen, mDetailsScreenBeforeCall.getScreen(), false);
	            }
	
	            mDetailsScreenBeforeCall = null;
	        }
	        else {//Try to return to dialer
	            if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, EScreen.DialerScreen)) {
	                ScreenStateStorage.ScreenKey screenToShow = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
	                        DialerScreen.EDialerMode.Dial);
	                mScreenManager.showScreen(EScreenContainer.DetailsScreen, screenToShow, false);
	            }
	        }
	        
	        //clean back screen stack
	        mScreenManager.getScreenBackStack(EScreenGroup.Phone).clear();
    	}
    }

    /**
     * Incoming or ringing clears menus, search and keyboard and remembers the current non-phone
     * details screen. CallEnded is handed to CallEndHandler. Moving to idle restores screens and
     * QuickStart opens its screen, while idle repeating idle does nothing.
     */
    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState ePhoneUIState, final Object[] args) {

        if (ePhoneUIState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall || ePhoneUIState == IPhoneUIEvents.EPhoneUIState.eRinging) {
            closeContextMenu(); // close anything that could be left open over the call screen
            closeSearchBox();
            forceHideKeyboard();
            mBaseScreenInCall = null;

            // A phone-group screen is never remembered, so after a call the user returns to the
            // last non-phone screen.
            if (mScreenManager != null && mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null) {
                if (!(mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreenGroup() == EScreenGroup.Phone))
                    mDetailsScreenBeforeCall = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
            }
        }

        // Returning here leaves mOldPhoneState unchanged, so the next state is compared with the
        // one before eCallEnded.
        if (ePhoneUIState == IPhoneUIEvents.EPhoneUIState.eCallEnded) {
            CallEndHandler.sHandleCallEnd(MainActivity.this);
            return;
        }

        // Skipped only when both old and new states are idle. For example, eRinging followed by
        // eIdle restores screens, and eIdle followed by eIdle does nothing.
        if (ePhoneUIState != IPhoneUIEvents.EPhoneUIState.eIdle || mOldPhoneState != IPhoneUIEvents.EPhoneUIState.eIdle) {
            Log.i(TAG, "showPhoneScreens state: " + ePhoneUIState.name());

            if (ePhoneUIState == IPhoneUIEvents.EPhoneUIState.eIdle) {
                setScreenInIdleState();
            } else if (ePhoneUIState == IPhoneUIEvents.EPhoneUIState.eQuickStart) {
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
            }
        }
        mOldPhoneState = ePhoneUIState;
    }

    /**
     * Registered only for screen-off broadcasts in onCreate. Turning the screen off while a call
     * is incoming or ringing mutes the ringtone.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall || mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging) {
                    mUiController.getPhoneUICBase().getUICtrlEvents().muteRingtone();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
        }

    }

    /**
     * Event type 1 carries a dialled number and call options. The number is copied into an open
     * dialer and the calling-mode chooser is built. Other event types are ignored.
     */
    @Override
    public void onUIEventCallback(int nEventType, Object[] oParams) {
        if (nEventType == 1) {
            final BaseScreen mainScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

            if (oParams.length > 0 && mainScreen instanceof DialerScreen) {
                final DialerScreen dScreen = ((DialerScreen) mainScreen);
                dScreen.setDialerField(oParams[0] + "");
            }
            showRequestDialogGenband(oParams);
        }
    }

    //GB call - view initializing. Handler of onUIEventCallback
    private void showRequestDialogGenband(final Object[] oParams) {
        // Builds the calling-mode chooser from the primary account's enabled modes. With no mode
        // enabled it places the call directly with mode 1; otherwise it wires, colours and shows
        // the chooser. API 10 and lower use a separate dialog style.
        if (Utils.getApiLevel() <= 10) {
            // Style does not change dialog for APIs below 11.
            mRequestDialog = new Dialog(this, R.style.CustomDialog_v10);
        } else {
            mRequestDialog = new Dialog(this);
        }

        // Stored so onClick can read the call arguments when a mode is chosen.
        mCallingModeParams = oParams;

        mRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestDialog.setContentView(R.layout.calling_mode_chooser_genband);
        mRequestDialog.setCancelable(true);
        mRequestDialog.setCanceledOnTouchOutside(true);

        // Every option and divider starts hidden; only modes enabled on the primary account are
        // made visible below.
        mRequestDialog.findViewById(R.id.calling_mode_chooser_none).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_none).setVisibility(View.GONE);

        // All calling mode buttons start hidden; the enabled ones are shown below
        mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_voip).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_cs).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_ssd).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setVisibility(View.GONE);

        boolean callModesFound = false;

        if (mSettingsUICtrl != null && mSettingsUICtrl.genbandEnabled()) {
            Account primAccount = mAccountsUICtrl.getPrimaryAccount();
            if (primAccount.getBool(EAccSetting.GenbandAccEnableCMVoIP)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_voip).setVisibility(View.VISIBLE);
                callModesFound = true;
            }
            // The circuit-switched mode counts as found even if its button stays hidden. The
            // button appears only when the first argument, after pause and host stripping, is
            // numeric.
            if (primAccount.getBool(EAccSetting.GenbandAccEnableCMCS)) {
                callModesFound = true;
                if (mCallingModeParams != null && (mCallingModeParams.length > 0) && primAccount != null) {
                    if (rearrangeCallingStringForCircuitSwitch((String) mCallingModeParams[0], primAccount)) {
                        mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setVisibility(View.VISIBLE);
                        mRequestDialog.findViewById(R.id.divider_below_calling_mode_cs).setVisibility(View.VISIBLE);
                    }
                }
            }
            if (primAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_ssd).setVisibility(View.VISIBLE);
                callModesFound = true;
            }
            if (primAccount.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);
                callModesFound = true;
            }
        }

        // Without any mode, the call is placed with mode 1, the same id onClick uses for the VoIP
        // choice. Failure is reported as a status message, and the dialer field is cleared either
        // way.
        if (!callModesFound) {//We have no calling mode menu, but we still must make a call.
            final IPhoneUIEvents eventCtrl = getUIController().getPhoneUICBase().getUICtrlEvents();
            boolean isCallSuccess = eventCtrl.callWithCallingMode((String) mCallingModeParams[0],
                    (String) mCallingModeParams[1], (String) mCallingModeParams[2], (Boolean) mCallingModeParams[3],
                    (Boolean) mCallingModeParams[4], (Boolean) mCallingModeParams[5], 1);
            if (!isCallSuccess) {
                IUIController uiController = getUIController();
                IPhoneUIEvents phoneUICtrl = uiController.getPhoneUICBase().getUICtrlEvents();
                BriaError err = phoneUICtrl.getLastError();
                StatusMessage msg = new StatusMessage(err,
                        StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
                uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
            }
            final BaseScreen mainScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

            if (mainScreen instanceof DialerScreen) {
                final DialerScreen dScreen = ((DialerScreen) mainScreen);
                dScreen.setDialerField("");
            }
        } else {
            // The divider above the cancel button and the cancel button itself are always shown
            // once a mode exists; this activity handles all option clicks.
            mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setVisibility(View.VISIBLE);

            mRequestDialog.findViewById(R.id.calling_mode_chooser_none).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setOnClickListener(this);

            // Start ui coloring for dialog
            final ViewGroup rootView = (ViewGroup) mRequestDialog.findViewById(android.R.id.content);
            // Each option gets two colouring passes: background selection colouring from
            // ColorSelection, and an icon-only tint from ColorBrandTint.
            final ArrayList<ColoringData> dynamicColoring = new ArrayList<ColoringData>();
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_none, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_voip, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_cs, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_ssd, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_c2c, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_cancel, null,
                    ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_none,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_voip,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_cs,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_ssd,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_c2c,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            dynamicColoring.add(new ColoringData(R.id.calling_mode_chooser_cancel,
                    ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            ColoringHelper.colorViews(rootView, dynamicColoring);

            // The dialog controller is cached so onClick can later dismiss the chooser.
            if (mDialogUICtrl == null) {//hold link for later use
                mDialogUICtrl = getUIController().getDialogUICBase().getUICtrlEvents();
            }

            mDialogUICtrl.show(mRequestDialog, "buddy_req_options");
        }
    }

    private boolean rearrangeCallingStringForCircuitSwitch(String extension, Account genbandAccount) {
        String sipUser;
        String arrangedExtension = arrangePauses(extension);

        if (arrangedExtension.contains("@")) {
            String data[] = arrangedExtension.split("@");
            if (data.length > 0 && data[0] != null && data[0].length() > 0) {
                sipUser = data[0];
                arrangedExtension = sipUser;
            } else {
                return false;
            }
        }

        return Validator.isNumeric(arrangedExtension);
    }

    /**
     * Returns the text before the first comma. Each later segment gets a DialingPauseBean whose
     * time is the number of commas before it. For example, "100,,5" splits into "100", "" and "5";
     * the empty segment raises the counter to 2, "5" gets time 2, and "100" is returned.
     */
    private String arrangePauses(String fullExtension) {
        int iter = fullExtension.indexOf(",");
        int counter = 1;
        String data[] = fullExtension.split(",");
        for (int i = 1; i < data.length; ++i) {
            if (TextUtils.isEmpty(data[i])) {
                counter++;
            } else {
                DialingPauseBean dialingPauseBean = new DialingPauseBean();
                dialingPauseBean.setTime(counter);
                dialingPauseBean.setDtmfDigits(data[i]);
                counter = 1;
            }
        }
        return data[0];
    }

    /**
     * Same as the three-argument form with allowChoice false.
     */
    public BriaAlertDialog createNotificationDialog(String title, String message) {
        return createNotificationDialog(title, message, false);
    }

    /**
     * Every notification dialog cannot be cancelled and carries the app icon; allowChoice is
     * passed to the BriaAlertDialog constructor.
     */
    public BriaAlertDialog createNotificationDialog(String title, String message, boolean allowChoice) {
        BriaAlertDialog alert = new BriaAlertDialog(this, allowChoice);
        alert.setMessage(message);
        alert.setTitle(title);
        alert.setCancelable(false);
        alert.setIcon(R.drawable.icon);
        return alert;
    }

    /**
     * True only when the feature flag is on, the primary account is registered, call grabbing is
     * enabled on it, and the given URI equals its configured grabber URI with neither empty. Every
     * other path returns false.
     */
    public boolean isCallGrabber(String sipUri) {
        if (mSettingsUICtrl != null && mSettingsUICtrl.genbandEnabled()) {
            Account primAccount = mAccountsUICtrl.getPrimaryAccount();
            if (primAccount != null && primAccount.getAccountStatus().equals(EAccountStatus.Registered)) {
                if (primAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
                    String callGrabberUri = primAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);

                    if (!TextUtils.isEmpty(sipUri) && !TextUtils.isEmpty(callGrabberUri)) {
                        return callGrabberUri.equals(sipUri);
                    }
                } else {
                    Log.d(TAG, "CallGrabber is not enabled for the account: " + primAccount.getStr(EAccSetting.AccountName));
                    return false;
                }
            } else {
                Log.d(TAG, "Genband account is not registered!");
                return false;
            }
        }

        return false;
    }

    @Override
    public void onPhoneUIShutdown() {

    }

    @Override
    public void onMissedCall() {

    }

    @Override
    public void onNewCommLog(ICommLog commLog) {

    }

    /**
     * Reports of proven good call quality trigger the app-rating dialog.
     */
    @Override
    public void onGoodQualityProven() {
        ApplicationRater.showRateDialog(MainActivity.this, true);
    }

    @Override
    public void onPktLossInfo(int percent) {

    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState state) {

    }

    @Override
    public void onForceCallUi() {

    }

    @Override
    public void onBlueToothStateChanged(boolean active) {

    }

    /**
     * Offers to repair audio after a call without sound. Yes either explains that a call is still
     * active or runs tryToFixAudio; when that returns false, every combination has been tried and
     * a dialog says so. Never records the refusal for this connection type and account, and Not
     * now reverts the attempt.
     */
    @Override
    public void onNoAudioFix(final CallData call, final INetworkCtrlObserver.EConnType ntkConnection) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tCallNoAudioTitle))
                .setMessage(getString(R.string.tCallNoAudioMsg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() != 0) {
                            Log.d(TAG, "Phone Call in Progress, Audio fix will not be attempted");
                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.tInCall))
                                    .setMessage(getString(R.string.tCallNoAudioInCall))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.tOk), null)
                                    .create();
                            mUiController.getDialogUICBase().getUICtrlEvents().show(alertDialog, true);
                        } else {
                            if (!getUIController().getPhoneUICBase().getUICtrlEvents().tryToFixAudio(call, ntkConnection)) {
                                // We've tried all the combinations and still no luck
                                Log.d(TAG, "No more STUN and ICE combinations to try. Reverting to their original values");
                                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getString(R.string.tCallNoAudioTriedAllTitle))
                                        .setMessage(getString(R.string.tCallNoAudioTriedAllMsg))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.tOk), null)
                                        .create();
                                mUiController.getDialogUICBase().getUICtrlEvents().show(alertDialog, true);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUIController().getPhoneUICBase().getUICtrlEvents().doNotFixAudio(ntkConnection, call.getAccountNickname());
                    }
                })
                .setNeutralButton(getString(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getUIController().getPhoneUICBase().getUICtrlEvents().revertFixAudio();
                    }
                }).create();

        // From Lollipop the button row is checked once shown, so long button labels can wrap
        // instead of overflowing.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyWorkaroundForButtonWidthsTooWide(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
                }
            });
        }

        mUiController.getDialogUICBase().getUICtrlEvents().show(alertDialog, true);
    }

    private void applyWorkaroundForButtonWidthsTooWide(Button button) {
        // If AlertDialog button should be 50% width it often happens that button text is too wide to fit in the button even with ellipsize, so force it into more lines
        if ((button != null) && (button.getParent() instanceof LinearLayout)) {
            // The check waits for a layout pass that gives the row a positive width. With a parent
            // 600 wide and children 250, 20 and 400 wide (670 in total), buttons get width 0,
            // weight 1 and up to 3 lines, Space views are removed, and the listener removes
            // itself.
            final LinearLayout linearLayout = (LinearLayout) button.getParent();
            linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if ((right - left) > 0) {
                        int parentWidth = linearLayout.getWidth();
                        int childrenWidth = 0;
                        for (int i = 0; i < linearLayout.getChildCount(); i++) {
                            childrenWidth += linearLayout.getChildAt(i).getWidth();
                        }
                        if ((linearLayout.getOrientation() == LinearLayout.HORIZONTAL) && (childrenWidth > parentWidth)) {
                            Log.d(TAG, "audioFixAlertDialog: apply workaround for button widths too wide (parentWidth = " + parentWidth + ", childrenWidth = " + childrenWidth + ")");
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                if (linearLayout.getChildAt(i) instanceof Button) {
                                    Button button = (Button) linearLayout.getChildAt(i);
                                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) button.getLayoutParams();
                                    param.width = 0;
                                    param.weight = 1f;
                                    button.setMaxLines(3);
                                    button.setLayoutParams(param);
                                } else if (linearLayout.getChildAt(i) instanceof Space) {
                                    // Removing a child shifts the later ones down, so the index
                                    // steps back to examine the view now at this position.
                                    linearLayout.removeViewAt(i);
                                    i--;
                                }
                            }
                        }
                        linearLayout.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onSetPhoneNumber(String number) {
    }

    @Override
    public void onSetAddCallPhoneNumber(String number) {
    }

    @Override
    public void onPoorNetworkQuality(boolean aboveThreshold) {
    }

    @Override
    public void onCallQualityChanged(int quality) {
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType bCurrentFilterType) {
    }

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType currentContactFilterType) {

    }

    @Override
    public void onBuddyListUpdated() {
    }

    /**
     * Shows a provisioning message with title and text. With buttons, Accept answers the
     * conditions with true for this handle and Decline shuts down the app and the service. Without
     * buttons it is a plain informational dialog.
     */
    @Override
    public void onUserMessageReceived(final int handle, final String title, final String text, boolean showButtons, boolean showGoButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text);
        if (showButtons) {
            builder.setPositiveButton(getString(R.string.tAccept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getUIController().getRcsProvisioningUICBase().getUICtrlEvents().respondToConditions(true, handle);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.tDecline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            killActivityAndService();
                        }
                    });
        }

        mRcsProvisionUsrMsgDialog = builder.create();

        getUIController().getDialogUICBase().getUICtrlEvents().show(mRcsProvisionUsrMsgDialog);
    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType newEConnType) {
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean connected) {
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onNativeCallTerminated() {
    }

    /**
     * Screen restored first by setScreenInIdleState after calls end.
     */
    public BaseScreen getBaseScreenInCall() {
        return mBaseScreenInCall;
    }

    /**
     * Registers the screen to return to when the phone becomes idle again; setScreenInIdleState
     * clears it afterwards.
     */
    public void setBaseScreenInCall(BaseScreen baseScreenInCall) {
        this.mBaseScreenInCall = baseScreenInCall;
    }

    /**
     * Exit confirmation for users reachable by push. Confirming shuts down through
     * killActivityAndServiceWithPush; Cancel keeps the app running.
     */
    private void showPushDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tUsePushNotifications)
                .setMessage(R.string.tUsePushOnExit)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tExitMenuItem), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        killActivityAndServiceWithPush();
                    }
                })
                .setNegativeButton(getString(R.string.tCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        mPushDialog = builder.create();

        getUIController().getDialogUICBase().getUICtrlEvents().show(mPushDialog);
    }

    /**
     * Closes the app while leaving the service alive for push: it never sets mKillServiceOnDestroy
     * and calls prepareAppShutdown instead. With no active SIP account or no call it finishes at
     * once. Otherwise it shows the shutting-down dialog, hangs up every call and finishes 2500 ms
     * later.
     */
    private void killActivityAndServiceWithPush() {
        List<Account> registAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
        final Handler handler = new Handler();

        if (registAccounts.isEmpty() || activeCalls.isEmpty()) {
            // send shutdown event
            Observables.get().appShutdown.sendShutdownEvent();
            // then send it to be logged
            Tracer.flush(MainActivity.this);
            mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
            // kill the activity
            finish();
        } else {
            showShuttingDownDialog();

            // hangup all calls
            for (CallData activeCall : activeCalls) {
                Controllers.get().phone.hangup(activeCall.getCallId());
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // send shutdown event
                    Observables.get().appShutdown.sendShutdownEvent();

                    // then send it to be logged
                    Tracer.flush(MainActivity.this);

                    mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();

                    // kill the activity
                    finish();
                }
            }, 2500);
        }
    }

    /**
     * Full shutdown. The shutdown event is sent, mKillServiceOnDestroy is set so
     * doOnDestroyOperation kills the service, and the trace is flushed before finish(). For
     * example, with one active SIP account and two calls, both calls are hung up and all of this
     * happens 2500 ms later.
     */
    public void killActivityAndService() {
        List<Account> registAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
        final Handler handler = new Handler();

        if (registAccounts.isEmpty() || activeCalls.isEmpty()) {
            // send shutdown event
            Observables.get().appShutdown.sendShutdownEvent();
            // this will cause BriaService to be killed
            mKillServiceOnDestroy = true;
            // then send it to be logged
            Tracer.flush(MainActivity.this);

            // finish the activity
            finish();
        } else {
            showShuttingDownDialog();

            // hangup all calls
            for (CallData activeCall : activeCalls) {
                Controllers.get().phone.hangup(activeCall.getCallId());
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // send shutdown event
                    Observables.get().appShutdown.sendShutdownEvent();
                    // this will cause BriaService to be killed
                    mKillServiceOnDestroy = true;
                    // then send it to be logged
                    Tracer.flush(MainActivity.this);

                    // finish the activity
                    finish();
                }
            }, 2500);
        }
    }

    /**
     * The dialog cannot be cancelled and is owned by this activity; no reference is kept to it.
     */
    private void showShuttingDownDialog() {
        final AppCompatDialog shuttingDownDialog = new AppCompatDialog(this);
        shuttingDownDialog.setOwnerActivity(this);
        shuttingDownDialog.setContentView(R.layout.dialog_shutting_down);
        shuttingDownDialog.setCanceledOnTouchOutside(false);
        shuttingDownDialog.setCancelable(false);
        shuttingDownDialog.show();
    }

    /**
     * Maps the chooser button to a calling-mode id: none 0, VoIP 1, circuit-switched 2,
     * single-stage 100, click-to-call 101, cancel or unknown -1. The chooser is dismissed, and for
     * any id other than -1 the call is placed with the stored arguments. The arguments are dropped
     * either way.
     */
    @Override
    public void onClick(View view) {
        int id = -1;

        // Without stored arguments every click maps to -1, so a stale chooser cannot start a call.
        if (mCallingModeParams != null) {
            if (view.getId() == R.id.calling_mode_chooser_none) {
                Log.d(TAG, "Calling mode: None. Do nothing");
                id = 0;
            } else if (view.getId() == R.id.calling_mode_chooser_voip) {
                Log.d(TAG, "Calling mode: VOIP.");
                id = 1;
            } else if (view.getId() == R.id.calling_mode_chooser_cs) {
                Log.d(TAG, "Calling mode: CS.");
                id = 2;
            } else if (view.getId() == R.id.calling_mode_chooser_ssd) {
                Log.d(TAG, "Calling mode: SSD.");
                id = 100;
            } else if (view.getId() == R.id.calling_mode_chooser_c2c) {
                Log.d(TAG, "Calling mode: C2C.");
                id = 101;
            } else if (view.getId() == R.id.calling_mode_chooser_cancel) {
                Log.d(TAG, "Calling mode: Cancelled. Do nothing");
                id = -1;
            }
        }

        if (mDialogUICtrl != null && mRequestDialog != null && mRequestDialog.isShowing()) {
            mDialogUICtrl.dismiss(mRequestDialog);
        }

        // Id 0 is not -1, so the none option still goes through callWithCallingMode.
        if (id != -1) {
            final IPhoneUIEvents eventCtrl = getUIController().getPhoneUICBase().getUICtrlEvents();
            boolean isCallSuccess = eventCtrl.callWithCallingMode((String) mCallingModeParams[0],
                    (String) mCallingModeParams[1], (String) mCallingModeParams[2], (Boolean) mCallingModeParams[3],
                    (Boolean) mCallingModeParams[4], (Boolean) mCallingModeParams[5], id);
            final BaseScreen mainScreen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

            if (mainScreen instanceof DialerScreen) {
                final DialerScreen dScreen = ((DialerScreen) mainScreen);
                dScreen.setDialerField("");
            }

            // The arguments are cleared only after the call and the dialer reset have used them.
            mCallingModeParams = null;
            mRequestDialog = null;

            if (!isCallSuccess) {
                IUIController uiController = getUIController();
                BriaError err = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
                StatusMessage msg = new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
                uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
            } else {
                switch (id) {
                    // single stage dialing and click to call need the user to wait for the call
                    case 100:
                    // After a successful single-stage or click-to-call request, a "please wait"
                    // dialog replaces any previous one. onNewStatusMessage or its OK button clears
                    // it.
                    case 101:
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.tCallInProgressWait)
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.tOk), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mGBAlertDialog = null;
                                    }
                                });

                        if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
                            getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                        }

                        mGBAlertDialog = builder.create();
                        getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
                        break;
                }
            }
        } else {
            mCallingModeParams = null;
            mRequestDialog = null;
        }
    }

    /**
     * Opens an SMS conversation for the number and sending account named in the intent extras. It
     * warns with a toast when the account is unknown or cannot send SMS. The conversation opens
     * only on the tab path and only for a registered account with SMS enabled.
     */
    private void handleSendingSms(Intent intent) {
        //get the parameters
        if( intent == null) {
            Log.e(TAG, "Intent sent to this method is null. This should not even be possible.");
            return;
        }
        String number = intent.getStringExtra("SEND_SMS_TO");
        ContactData sendTo = getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(number);
        String accountName = intent.getStringExtra("SEND_SMS_FROM");
        // The account is looked up by the name in SEND_SMS_FROM; a missing or unknown name gives
        // the no-accounts toast.
        Account fromAccount = mAccountsUICtrl.getAccount(accountName);

        if (fromAccount == null) {
            //No Accounts
            CustomToast.makeCustText(this, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();

        } else {
            //get an IMSession and then ask to open the screen.
            IImUICtrlEvents imCtrl = getUIController().getImUICBase().getUICtrlEvents();
            // A session is requested before the account checks, so it may be created even when the
            // send-unable toast follows.
            ImSession smsSession = imCtrl.startImSession(accountName, number, ImSession.ESessionType.eSMS);

            //then show the DetailsScreen with type of ImConversationScreen
            if(smsSession != null && fromAccount.isRegistered() && fromAccount.getBool(EAccSetting.IsSMS)){
                // A number matched to a contact takes that contact's id and display name; an
                // unmatched number is marked with contact id -1.
                if(sendTo != null){
                    smsSession.setContactId(sendTo.getId());
                    smsSession.setNickname(sendTo.getDisplayName());
                } else {
                    smsSession.setContactId(-1);
                }
                if(mScreenManager != null){
                    setSelectedTab(ENavigation.Im);
                    imCtrl.setLastIMSession(smsSession);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                }
            } else {
                CustomToast.makeCustText(this, R.string.tUnableToSendSms, Toast.LENGTH_SHORT).show();
            }

            // As with call intents, CLEAR_MISSED_CALL_NOTIFICATION marks the call log as read, but
            // only when the sending account was found.
            if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
                mUiController.getLogUICBase().getUICtrlEvents().markAllRead();
            }
        }
    }

    private void deleteActivityInApplication() {
        // The global is cleared only while it still points to this instance, so a newer activity
        // that registered itself in its own onResume is not wiped when this one pauses or stops
        // later.
        if (this.equals(BriaApplication.getCurrentActivity())) {
            BriaApplication.setCurrentActivity(null);
        }
    }
}
