/*
 * Android service that owns the app's Controller and UIController for the life of the process and
 * routes system events into them. onCreate builds both controllers when the installation check
 * passes, sets the push method and crash reporting, may start GCM registration on a background
 * thread, and attaches observers for controller, connectivity, phone and call-head events.
 * onStartCommand puts the service in the foreground once and sends each known intent action to the
 * matching controller. Phone-state callbacks and call-head clicks go through showCallUi, which
 * uses shouldShowCall and mPreviousState to decide whether to open a call screen. onDestroy
 * detaches everything, cancels notifications and ends the process, optionally after scheduling a
 * relaunch.
 */
package com.lanvino.voip.controller.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.call.CallActivity;
import com.lanvino.voip.ui.v2.call.PermissionCallActivity;
import com.lanvino.voip.ui.v2.call.stripped.DeadCallActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.GuiKeyMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Random;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.LocaleManager;

/**
 * Observes connectivity changes, to restart GCM back-off early, and controller-level events; the
 * generic parameter fixes getUiController's return type to IUIController.
 */
public class BriaVoipService extends BriaService<IUIController> 
                              implements IConnectivityCtrlObserver,
                                         IControllerObserver
{
	/**
	 * Set to the not-registered notification icon resource the first time onStartCommand puts the
	 * service in the foreground.
	 */
	private static int ID;
	/**
	 * Besides logging, TAG is built into the EXTRA_INTENT_SOURCE strings of the intents this
	 * service launches, so each launch site can be told apart.
	 */
	private static final String TAG = BriaVoipService.class.getSimpleName();

	/**
	 * Lifecycle marker read through getServiceState: INITIALIZING until onCreate finishes, RUNNING
	 * after it, GETTING_KILLED once killService starts tearing down.
	 */
	public enum EServiceState
	{
		RUNNING,
		GETTING_KILLED,
		INITIALIZING;
	}
	
	private Controller mController;
	private     UIController 	mUiController;
	
	/**
	 * Assigned only at the very end of onCreate and cleared in onDestroy, so Instance() returns
	 * null while onCreate is still running, if it threw, and after destruction.
	 */
	private static BriaVoipService smInstance = null;
	private EServiceState mServiceState = EServiceState.INITIALIZING;
	
    private Context mContext;
	
	/**
	 * When false, onCreate builds no controllers, leaving mController and mUiController null;
	 * onStartCommand then neither goes foreground nor dispatches actions.
	 */
	private boolean mIsValidInstallation = true;
	
	/**
	 * Guards showNotification so the service goes foreground once per lifetime; onDestroy resets
	 * it to false.
	 */
	private static boolean mbStartForeGround = false;
    
	/**
	 * Only clicks act: the clicked head's hashCode travels under HASH_CODE with a call-head
	 * origin, and because that origin is not the state-changed one, shouldShowCall lets it through
	 * whatever the phone state is.
	 */
	private ICallHeadCtrlObserver mCallHeadObserver = new ICallHeadCtrlObserver(){

		@Override
		public void onHeadCreated(CallHeadData head) {}

		@Override
		public void onHeadClicked(CallHeadData head) {
			// Show call activity.
			Bundle bundle = new Bundle();
			bundle.putInt("HASH_CODE", head.hashCode());
			showCallUi("INTENT_ACTION_CALL_HEAD_CLICKED", bundle);
		}
	};
	/**
	 * Last phone state seen by shouldShowCall, with eCallEnded stored as eIdle; it starts null, so
	 * the first ringing or incoming state always counts as new.
	 */
	private IPhoneCtrlEvents.EPhoneState mPreviousState;

	/**
	 * Returns null whenever smInstance is unset; see the field for when that holds.
	 */
	public static BriaVoipService Instance()
	{
		return smInstance;
	}
	

    
    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate(), this=" + this);
        super.onCreate();
        try {
        	// These utilities are set up before the installation check, so they exist even when no
        	// controllers are created.
        	Threading.Initialize(this);
        	UtilsController.init(this, true);
        	LocalString.setContext(this);
        	
    		// This single check decides whether any controller, observer or push setup below
    		// happens.
    		mIsValidInstallation = Utils.isValidInstallation();
            
            if(mIsValidInstallation)
            {
	            Log.i(TAG, "creating Controler");
	            mController = new Controller(this);
	        	CallManager.setController(mController);
	            
	            // Attaching here lets controller-level events reach this service as soon as the
	            // controller exists, before the UI controller is built.
	            mController.getObservable().attachObserver(this);
	            ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getObservable().attachObserver(this);
	            
	            // if android push is enabled in settings, enable Android push functionality
	            if (((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeaturePush))
	            {
	            	// PUSH_METHOD becomes 1 when push is enabled and 2 when device registration is
	            	// also enabled; only the value 2 triggers the GCM registration block further
	            	// down.
	            	PushController.PUSH_METHOD = 1;
	              	    
	              	if(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureDeviceRegistration))
	              	{
	              		// if device registration is enabled and combined with Push Service - use it
	              		PushController.PUSH_METHOD = 2;
	              	}
	            }	                
	            
                // HockeyApp crash reporting is opt-in by setting, with the public id also read
                // from settings; the description callback attaches app-specific details to each
                // crash report.
                if(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureHockeyApp))
                {
                	//init hockey crash handler
                	String hockeyAppPublicIdentifier = ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getStr(ESetting.HockeyAppPublicId);
                	CrashManager.initialize(getApplicationContext(), hockeyAppPublicIdentifier, new CrashManagerListener() {
                	    @Override
                	    public String getDescription() {
                	        return Utils.getHockeyAppCrashDescription();
                	    }
                	});
                	// loadFromContext runs before getHockeyAppStorageDir is read, and native crash
                	// dumps are then directed into that storage directory.
                	Constants.loadFromContext(getApplicationContext());
                	NativeCrashHandler.setUpBreakpad(Constants.getHockeyAppStorageDir(getApplicationContext()).getAbsolutePath());
                	
                	// The crash dialog is only possible when HockeyApp itself is enabled, since
                	// the check sits inside that branch.
                	if(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureCrashDialog))
                	{
                		//init crash dialog
                        LocaleManager.initialize(getApplicationContext());
                	}
                }	
	            // Registered for every valid installation, independent of the HockeyApp setting.
	            CpcExceptionHandler.register();
	            
	            // mContext must be set before getGcmRegistrationId, registerGcmInBackground and
	            // the package-manager call below, which all use it; for an invalid installation it
	            // stays null.
	            this.mContext = this;
	            initializeGuiKeyMap();
	            // attempt to register device to GCM if it isn't already registered
                if(PushController.PUSH_METHOD == 2)
                {
                    // Updates go through a transaction and take effect on commitUpdates.
                    SettingsCtrl.SettingsUpdateTransaction transaction;
                	
                	
                	// user name under which the device is registered is sha1 of device id - here we set it	    
                	if (TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningUsername)))
                	{
	        			// The username is the SHA-1 of the device id and is written only when none
	        			// is stored, so an existing username is never replaced.
	        			String newUsername = Utils.sha1hash(Utils.getDeviceId());
	        			transaction = Controllers.get().settings.startUpdateTransaction();
	        			transaction.set(ESetting.ProvisioningUsername, newUsername);
	        			transaction.commitUpdates();
                	}
                	
	            	// With no stored id, background registration runs and itself triggers the
	            	// provisioning REGISTER request once a token arrives; with an id, REGISTER is
	            	// requested here only while no provisioning password is stored.
	            	String regId = getGcmRegistrationId();
	            	if (TextUtils.isEmpty(regId))
	            	{
	            		// device not already registered to GCM 
	            		registerGcmInBackground();
	            	}
	            	else
	            	{
	            		Log.d(TAG, "GCM registration ID: " + regId);
	            		
	            		// request provisioning registration if there is no password yet
	            		if (TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningPassword)))
	            			((IProvisioningCtrlActions)mController.getProvisioningCtrl().getEvents()).triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
	            	}
                }
	            
	            Log.i(TAG, "creating UiControler");
	            
	        	// The UI controller is created after push setup and hooked to the controller's
	        	// lifetime observable; the ContactObserver watches the contacts URI including
	        	// descendant URIs, so any contact change reaches it.
	        	mUiController = new UIController(mController);
	        	mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());
	        	getContentResolver().registerContentObserver(
	        			ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));

	        	
	        	// Enable the main activity alias so Bria is offered in the private call list
	        	Log.i(TAG, "Make sure Bria is in priv call list");
	        	// A failure to enable the alias is only logged; service creation continues.
	        	try
	        	{
					mContext.getPackageManager().setComponentEnabledSetting(new ComponentName(Utils.getPackageName(),
		        		"com.lanvino.voip.ui.MainActAlias"), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
		        		PackageManager.DONT_KILL_APP);
	        	}
	        	catch(Exception e)
	        	{
	        		Log.i(TAG, "pm failed (11) - " + e);
	        	}
	        		
	        	
	        	// Phone and call-head observers are attached last, once the UI controller exists,
	        	// because their callbacks launch UI.
	        	mController.getPhoneCtrl().getObservable().attachObserver(mPhoneObserver);
	        	mController.getCallHeadCtrl().getObservable().attachObserver(mCallHeadObserver);
            } 
            else
            {
            	Log.e(TAG, "Fatal error, not creating controllers");
            }
        } catch (Throwable t)
        {
        	// RuntimeExceptions and Errors are rethrown unchanged and checked throwables are
        	// wrapped; in every case onCreate stops here, so the screen receiver, smInstance and
        	// the RUNNING state are never set.
        	if (t instanceof RuntimeException)
        	{
        		Log.e(TAG, "Unable to create UI controller #1", t);
        		throw (RuntimeException)t;
        	}
        	if (t instanceof Error)
        	{
        		Log.e(TAG, "Unable to create UI controller #2", t);
        		throw (Error)t;
        	}
        	throw new RuntimeException(t);
        }
        
        // The screen on/off receiver is registered even for an invalid installation.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenOnOffReceiver = new ScreenOnOffReceiver();
        registerReceiver(mScreenOnOffReceiver, filter);
        
        // Publishing the instance last means Instance() never hands out a half-built service.
        smInstance = this;
        Log.i(TAG, "Service created");
        // From here getServiceState reports RUNNING.
        mServiceState = EServiceState.RUNNING;
    }

	private ScreenOnOffReceiver mScreenOnOffReceiver;

	
	@Override
	public void onDestroy()
	{
        Log.d(TAG, "onDestroy()");
        // Controller observers are detached only when a controller was built, which an invalid
        // installation skips.
        if (mController != null)
        {
        // Both observer fields are null-checked because killService detaches them and sets them to
        // null before stopSelf leads here.
        if (mPhoneObserver != null)
        	mController.getPhoneCtrl().getObservable().detachObserver(mPhoneObserver);
        if (mCallHeadObserver != null)
        	mController.getCallHeadCtrl().getObservable().detachObserver(mCallHeadObserver);
        ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getObservable().detachObserver(this);
        mController.getObservable().detachObserver(this);
        }
        // Unregisters the receiver registered near the end of onCreate.
        unregisterReceiver(mScreenOnOffReceiver);
        if (mUiController != null)
        	mUiController.close();
        smInstance = null;
		NotificationManager notifManager 
			= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();
		// The reference is dropped because the process exits below; a fresh controller is built
		// when the service is next created.
		mController = null; // Will be recreated when service restarts.
        Log.d(TAG, "Service destroyed");
 
        stopForeground(true);
        mbStartForeGround = false;
		super.onDestroy();
	
		// The restart alarm must be set before System.exit, since nothing in this process runs
		// afterwards.
		if (mRestartAppAfterDeath)
		{
			// Schedule a relaunch of the app shortly after this process exits.
			setAlarmToRestartApp(1000);
		}
		// Ends the whole process rather than only this service.
		System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent may be null when Android restarts a sticky service, so every use of it below
		// is null-guarded.
		super.onStartCommand(intent, flags, startId);

		String mIntentSource = (intent != null) ? intent.getStringExtra("EXTRA_INTENT_SOURCE") : null;
		Log.d(TAG, "onStartCommand(), this=" + this);
		Log.d(TAG, "intent=" + intent + " flags=" + flags + " intentSource=" + mIntentSource);

        // Diagnostic only; processing continues whichever case is logged.
        if (BriaVoipService.Instance() == null)
    			Log.e(TAG, "Service start called without being created");
        else
        	if (mController == null)
        		Log.e(TAG, "Service was created, but Controller is null");
		
		// Goes foreground once, and only when both controllers exist.
		if (!mbStartForeGround && mController != null && mUiController != null)
		{
			showNotification();
	        ID = R.drawable.ic_stat_notify_notregistered;
			mbStartForeGround = true;
		}
		
		// Built from the runtime package name, so the call action follows the installed package.
		final String PHONECALL_ACTION = getPackageName() + ".action.CALL";

		// Actions are dispatched only with a live controller; unknown actions fall through to the
		// return below unchanged.
		if((intent != null)
		&& (intent.getAction() != null)
		&& (mController != null))
		{
			if(intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT"))
			{
				Log.d(TAG, "call intercepted");
				Bundle extras = intent.getExtras();

				if(extras == null)
				{
					// Restart policy: START_NOT_STICKY for Good Dynamics builds, START_STICKY
					// otherwise; the same rule applies at the end of the method.
					return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
				}

				// The splash screen opens first and brought to front, whether or not a number
				// follows.
				Intent splashIntent = new Intent(Utils.getContext(), SplashScreenActivity.class);
				splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				splashIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				splashIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#2 intSrcThis=" + this);
				splashIntent.putExtra("ExtrasBroadcastKey", true);
				startActivity(splashIntent);
				// The number reaches the controller 2000 ms after launching the splash screen,
				// without blocking the main thread meanwhile.
				final String number = (String)(extras.get("number"));
				// Without a number only the splash screen opens; with one, the controller gets it
				// 2000 ms later on the main looper.
				if(number != null)
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mController.callIntercepted(number);
						}
					}, 2000);
			}
			else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN) 
				 || intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWEROFF"))
			{
				// Attempt to unregister all accounts quickly when shutting down
				((IPhoneCtrlEvents)(mController.getPhoneCtrl().getEvents())).hangupAll();
				((IAccountsCtrlActions) (mController.getAccountsCtrl().getEvents())).unregisterAllAccounts();
			}
			else if (intent.getAction().equals("com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION") 
				|| intent.getAction().equals("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION")
				|| intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				|| intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE"))
			{
				// Billing actions are handled only by the Google implementation; any other billing
				// implementation ignores them.
				IBillingImpl impl = ((BillingCtrl) mController.getBillingCtrl()).getBillingImpl();
				if(impl instanceof GoogleBillingImpl)
				{
					((GoogleBillingImpl)impl).handleBillingReceiverCommand(intent, startId);
				}
			
			}
			else if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION"))
			{
				// Missing extras arrive as -1 for both stream type and value, and
				// handleVolumeChange receives them as is.
				int eStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);

				mController.handleVolumeChange(eStream, value);
			}
			else if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
			{
				Log.d(TAG, "ringer mode changed");
			}
			else if(intent.getAction().equals(PHONECALL_ACTION))
			{
				// Forwards the call request to MainActivity with the same action, data and extras,
				// plus ExtrasBroadcastKey and a source marker.
				Intent callIntent = new Intent(mController.getContext(), MainActivity.class);
				callIntent.putExtra("ExtrasBroadcastKey", true);
				callIntent.setAction(PHONECALL_ACTION);
				callIntent.setData(intent.getData());
				
				Bundle extras = intent.getExtras();

				if(extras != null)
					callIntent.putExtras(extras);
				
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				callIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#3 intSrcThis=" + this);
				startActivity(callIntent);
			}
			else if(intent.getAction().equals("migrate"))
			{
				Log.d(MigrateImport.TAG, "Received migrate request");
				((MigrateCtrl) mController.getMigrateCtrl()).migrateExport(intent);
			}
			else if(intent.getAction().equals("device_interactive_state_change") && intent.hasExtra("device_interactive_state"))
			{
				// A missing flag cannot occur here because hasExtra was checked; false is only the
				// required default.
				boolean state = intent.getBooleanExtra("device_interactive_state", false);
				((IVideoCtrlEvents)mController.getVideoCtrl().getEvents()).setDeviceInteractiveState(state);	
			}
		}
		return Utils.isGoodDynamicsBuild() ? START_NOT_STICKY : START_STICKY;
	}

	/**
	 * Reuses the account notification kept by the status-bar UI controller; only when none exists
	 * is a placeholder built, stored back for later reuse, and used to go foreground.
	 */
	private void showNotification()
	{
        Notification n = mUiController.getStatusBarUICBase().getUICtrlEvents().getAccountNotification();

        if(n == null)
        {
    		long when = System.currentTimeMillis();
            
    		Intent notificationIntent;
    		// The tap target depends on EULA acceptance: MainActivity once accepted, otherwise the
    		// splash screen.
    		boolean acceptEula = ((ISettingsUiCtrlActions) mUiController.getSettingsUICBase().getUICtrlEvents())
                    .getBool(ESetting.EulaAccepted);
    		if(acceptEula)
        	    notificationIntent = new Intent(mController.getContext(), MainActivity.class);
    		else
        	    notificationIntent = new Intent(mController.getContext(), SplashScreenActivity.class);

    		notificationIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);
    		notificationIntent.setAction("com.lanvino.voip.action.PHONE_TAB");
    		// Request code 0 and no flags for this pending intent.
    		PendingIntent contentIntent = PendingIntent.getActivity(mController.getContext(), 0, notificationIntent, 0);
    		
			String contentTitle = LocalString.getExtStr(R.string.tTitleLogout);
        
			Notification.Builder builder = new Notification.Builder(mContext);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.drawable.ic_stat_notify_notregistered);
			builder.setWhen(when);
			builder.setContentTitle(contentTitle);
			builder.setOngoing(true);
	
			try
			{
				// A build failure is only logged, and startForeground below is then skipped.
				n = builder.build();
				mUiController.getStatusBarUICBase().getUICtrlEvents().setAccountNotification(n);
			}
			catch(Exception e)
			{
				Log.fail(TAG, "Notification build exception, catching OS bug,"
		    	+ " where mAppContext: " + mContext
		    	+ ", contentIntent: " + contentIntent.toString()
		     	+ ", now: " + when
		     	+ ", contentTitle: " + contentTitle
		     	+ ", stacktrace: " + e);				
			}
        }

		// The service goes foreground only with a notification, under the fixed id
		// R.id.notificaitonId.
		if (n != null)
			startForeground(R.id.notificaitonId, n);		
	}

    /**
     * Null for an invalid installation and after onDestroy.
     */
    public IController GetController()
    {
    	return mController;
    	
    }

    @Override
    @Deprecated
    public IUIController getUiController()
    {
    	return mUiController;
    	
    }

    /**
     * Only the force-UI, incoming-UI and state-changed callbacks act; every other callback is
     * empty.
     */
    private IPhoneCtrlObserver mPhoneObserver = new IPhoneCtrlObserver() 
	{
		@Override
		public void onForceCallUi()
		{
			IPhoneCtrlEvents pce = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
			// Forced call UI is skipped while the phone is idle.
			if(pce.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle)
				showCallUi("CALL_ACT_ORIGIN_FORCE_CALL_UI", null);
		}

		@Override
		public void onIncomingCallUiNeeded()
		{
			IPhoneCtrlEvents pce = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
			if(pce.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle)
				showCallUi("CALL_ACT_ORIGIN_INCOMING_NEED", null);
		}

		// A non-idle state asks for the call screen, which shouldShowCall filters further;
		// returning to idle clears the pending transfer, add-call and view-contact flags.
		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState)
		{
			// Let call activity know the state changed, so it can respond.
			if(newPhoneState != IPhoneCtrlEvents.EPhoneState.eIdle)
				showCallUi("CALL_ACT_ORIGIN_STATE_CHANGED", null);
			else
			{
				Controllers.get().phone.setAboutToTransfer(false);
				Controllers.get().phone.setAboutToAddCall(false);
				Controllers.get().contacts.setAboutToViewContact(null);
			}
		}

		@Override
		public void OnDisplayMessage(String message) {}

		@Override
		public void OnUIEventCallback(int event, Object[] params) {}

		@Override
		public void OnPktLossInfo(int loss) {}

		@Override
		public void OnNewCommLog(ICommLog log) {}

		@Override
		public void OnMissedCall() {}

		@Override
		public void OnGoodQualityProven() {}

		@Override
		public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {}

		@Override
		public void OnPowerManagerActivate() {}

		@Override
		public void OnPowerManagerDeactivate() {}

		@Override
		public void OnKeyguardEnable() {}

		@Override
		public void OnKeyguardDisable() {}

		@Override
		public void OnManualHandoff(boolean enabled) {}

		@Override
		public void OnWiredHeadsetStateChanged(boolean plugged) {}

		@Override
		public void OnBluetoothStateChanged(boolean connected) {}

		@Override
		public void onPoorNetworkQuality(boolean poor) {}

		@Override
		public void onCallQualityChanged(int quality) {}

		@Override
		public void OnCallDataUpdated(CallData callData) {}

		@Override
		public void OnNativeCallTerminated() {}

		@Override
		public void OnVQmonServerPostFinished(boolean success, Exception e) {}

		@Override
		public void onMicrophoneMuteChanged() {}
	};

	/**
	 * Non-state-changed origins always pass. A state-changed origin passes only when the phone is
	 * ringing or has an incoming VoIP call that differs from the last state. Example: previous
	 * eIdle, now eRinging gives true and stores eRinging; a second state-changed event while still
	 * eRinging gives false. mPreviousState is updated on every call, whatever the origin, and
	 * mController must be non-null.
	 */
	private boolean shouldShowCall(String origin)
	{
		boolean shouldShow = false;

		IPhoneCtrlEvents.EPhoneState phoneState =
				((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents()).getPhoneState();
		
		boolean otherCallShouldShow = (phoneState != mPreviousState 
				&& (phoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall ||
				    phoneState == IPhoneCtrlEvents.EPhoneState.eRinging  ));
		
		boolean otherCallZone2 = !("CALL_ACT_ORIGIN_STATE_CHANGED".equals(origin));
		if(phoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded || phoneState == IPhoneCtrlEvents.EPhoneState.eIdle)
		{
			mPreviousState = IPhoneCtrlEvents.EPhoneState.eIdle;
		}
		else
		{
			mPreviousState = phoneState;
		}
		shouldShow = (otherCallShouldShow || otherCallZone2);
		
		return shouldShow;
	}

	public void showCallUi(String origin, Bundle bundle)
	{
    	Observables.get();
		// Returns early when either the controller or observable registry reports destroyed.
		if(Controllers.isDestroyed() || Observables.isDestroyed())
		{
			Log.e(TAG, "Cannot show call UI, controllers/observables not ready");
			return;
		}

        // A bundle is always present so the origin can be added to it.
        if (bundle == null)
        {
            bundle = new Bundle();
        }

		if(shouldShowCall(origin))
		{
			try
			{
				bundle.putString("CALL_ACTIVITY_ORIGIN", origin);
				int flags;
				Intent pi = null;
				// RECORD_AUDIO decides the screen: granted opens CallActivity, or DeadCallActivity
				// for the fake-call origin, with REORDER_TO_FRONT; not granted opens
				// PermissionCallActivity without reordering.
				if(PermissionHandler.checkPermission(mContext, "android.permission.RECORD_AUDIO"))
				{
					pi = new Intent(mContext, CallActivity.class);
					if("CALL_ACT_ORIGIN_FAKE_CALL".equals(origin))
					{
						pi = new Intent(mContext, DeadCallActivity.class);
					}
					flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT; 
				}
				else
				{
					pi = new Intent(mContext, PermissionCallActivity.class);
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
				}
				pi.setFlags(flags);
				pi.setAction(Intent.ACTION_VIEW);
				pi.putExtras(bundle);
				// Launched through a PendingIntent with request code -1 and FLAG_UPDATE_CURRENT,
				// so a matching pending intent has its extras replaced by this bundle; a cancelled
				// intent is only logged.
				PendingIntent.getActivity(mContext, -1 /* requestCode */, pi,
					PendingIntent.FLAG_UPDATE_CURRENT, bundle).send(mContext,
					-1, pi);
				Log.i(TAG, "Starting call activity, origin is " + origin);
			}
			catch (PendingIntent.CanceledException e)
			{
				Log.e(TAG, "Canceled pending intent!");
			}

		}
		else
		{
			Log.w(TAG, "State is idle, not showing call activity.");
		}
	}
	
	/**
	 * False means onCreate created no controllers.
	 */
	public boolean isValidInstallation()
	{
		return mIsValidInstallation;
	}
	
	/**
	 * Needs a non-null mController. It marks the state, detaches all four observers, drops the
	 * phone and call-head observers so onDestroy skips them, shuts the controller down with any
	 * failure only logged, then stops the service, which leads to onDestroy.
	 */
	public void killService()
	{
		Log.d(TAG, "Stopping the Service");

		mServiceState = EServiceState.GETTING_KILLED;
		mController.getPhoneCtrl().getObservable().detachObserver(mPhoneObserver);
		mController.getCallHeadCtrl().getObservable().detachObserver(mCallHeadObserver);
		((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getObservable().detachObserver(this);
		mController.getObservable().detachObserver(this);	
		
		mPhoneObserver = null;
		mCallHeadObserver = null;
		
		Controller l_controller = mController;

		try{
			l_controller.shutDown();
		} catch (Throwable t){
			Log.e(TAG, "Unable to stop controller ", t);
		}
			

		suicide();
	}
	

	private void suicide()
	{
        Log.i(TAG, "Exiting");
        stopSelf();
	}

    /**
     * Publishes a GuiKeyMap built on this service through ClientConfig; onCreate calls it once
     * mContext is set.
     */
    private void initializeGuiKeyMap()
    {
        GuiKeyMap mapKeys = new GuiKeyMap(this);
        ClientConfig.get().setGuiKeyMap(mapKeys);
    }
    
    public EServiceState getServiceState()
    {
    	return mServiceState;
    }
    
	/**
	 * Set only by scheduleAppForRestart and read only in onDestroy, where it schedules the splash
	 * relaunch before exit.
	 */
	private boolean mRestartAppAfterDeath;
	public void scheduleAppForRestart()
	{
		mRestartAppAfterDeath = true;
	}
    
	/**
	 * Sets an RTC alarm at now plus timeTillLaunch ms; onDestroy passes 1000, so the splash screen
	 * opens about one second after exit. The request code is the class name's hashCode, so
	 * repeated calls target the same pending intent.
	 */
	public void setAlarmToRestartApp(int timeTillLaunch)
	{
		Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, BriaVoipService.class.getSimpleName().hashCode(),
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        AlarmManager m =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        m.set(AlarmManager.RTC, System.currentTimeMillis() + timeTillLaunch, pIntent);
	}
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getGcmRegistrationId() {
        // The current app version code goes to the push controller with the lookup; a missing
        // package info becomes a RuntimeException.
        int versionCode;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

    	return ((IPushCtrlActions) mController.getPushCtrl().getEvents()).getGcmRegistrationId(versionCode);
    }

    /**
     * Stores the registration ID.
     */
    private void saveGcmRegistrationId(String regId) {
    	
        // Same version-code lookup as getGcmRegistrationId, here passed along with the id to be
        // stored.
        int versionCode;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

    	((IPushCtrlActions) mController.getPushCtrl().getEvents()).saveGcmRegistrationId(regId, versionCode);
    }

    /**
     * Registers the application with GCM servers asynchronously,
     * retrying with an exponentially growing delay on failure.
     */
    private void registerGcmInBackground() {
        // Up to 5000 attempts. The first back-off is 2000 to 2999 ms and doubles after each
        // IOException: a start of 2500 ms sleeps 2500, then 5000, then 10000 ms.
        Runnable job = new Runnable() {
			@Override
			public void run(){

                long delay = 2000 + RANDOM.nextInt(1000);

                loop:
                for(int i = 1; i <= 5000; i ++)
                {
                	Log.d(TAG, "Attempt #" + i + " to register to GCM");
                	try
                    {
    			        InstanceID instanceID = InstanceID.getInstance(mContext);
    			        String projNumber = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                                .getEvents()).getStr(ESetting.PushGcmProjectId);
    	                // An empty token without an exception moves straight to the next attempt,
    	                // with no sleep and no growth of the delay.
    	                final String regid = instanceID.getToken(projNumber, "GCM");
    							
    					if(!TextUtils.isEmpty(regid))
    					{
        	                // Persist the regID - no need to register again.
        	                saveGcmRegistrationId(regid);
        	                Log.d(TAG, "GCM registration ID: just obtained " + regid);

        	                // now that a token is available, request provisioning registration
        	                ((IProvisioningCtrlActions)mController.getProvisioningCtrl().getEvents()).triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
        	                // On success the id is saved and provisioning registration is
        	                // requested before the loop ends.
        	                break loop;
    					}
                    }
                    catch (IOException ex)
                    {
                        Log.e(TAG, "Failed to register to GCM on attempt " + i, ex);
                        // The last attempt ends without sleeping.
                        if(i == 5000)
                            break loop;

                        try
                        {
                        	// onDataConnected interrupts this sleep so registration retries as
                        	// soon as data returns. The interrupt is consumed here.
                        	Thread.sleep(delay);
                        }
                        catch (InterruptedException e1)
                        {
                			Log.d(TAG, "GCM back-off sleep interrupted, retrying now");
                        }
                        // The delay doubles even after an interrupted sleep, so an early retry
                        // does not reset the back-off.
                        delay *= 2;
                    }
                }
			}
        };

		// The thread is kept in a field so onDataConnected can interrupt its back-off sleep.
		mRegisterGCMThread = new Thread(job);
		mRegisterGCMThread.start();
    }
    
    /**
     * Null until registration starts and never cleared; interrupting a thread that has already
     * finished has no effect.
     */
    Thread mRegisterGCMThread = null;
    
    /**
     * Supplies the random 0 to 999 ms added to the first back-off delay.
     */
    private static final Random RANDOM = new Random();

	@Override
	public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean bIsRoaming) {
		
		// Wake the GCM registration thread from its back-off sleep so it retries now.
		if (mRegisterGCMThread != null) mRegisterGCMThread.interrupt();		
	}

	/**
	 * This and the remaining connectivity callbacks do nothing here.
	 */
	@Override
	public void onDataDisconnected_() {
	}


	@Override
	public void onDataSuspended(boolean bIsSuspended)
	{
	}

	@Override
	public void onCellModeChanged(boolean bIsEnabled)
	{
	}


	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState evt) {
	}

}
