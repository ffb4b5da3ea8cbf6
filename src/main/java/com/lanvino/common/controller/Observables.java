/*
 * Holds one process-wide registry of the observables of the feature controllers, so that listeners
 * can be registered without holding the controllers themselves. The order of calls is fixed:
 * create() stores the base controller, the first get() builds the instance under a lock and fills
 * the public fields by walking the IController getters, and destroy() clears the controller, nulls
 * every field of the live instance and drops it. After destroy(), get() builds a fresh instance
 * only if create() has been called again. Otherwise construction throws, the exception is printed,
 * and get() returns null.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AppShutdownSubject;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;

/**
 * Instances come only from get(), because the constructor is private. Fields are public and
 * non-final so that destroy() can null them on an instance that callers may still hold.
 */
public class Observables 
{
	/**
	 * Log tag taken from the class name, used in the create, destroy and constructor messages.
	 */
	private final static String TAG = Observables.class.getSimpleName();
	
	
	/**
	 * Written by create() outside the lock and by destroy() inside it. The constructor refuses to
	 * run while this is null, and init(false) reads every controller from it.
	 */
	private static RCtrlBase<IControllerObserver, IController> mBaseController;
	/**
	 * volatile is what makes the double-checked locking in get() sound: without it, a thread could
	 * see a non-null reference before the constructor's field writes became visible to it.
	 */
	private static volatile Observables mInstance;
	/**
	 * Guards both construction in get() and teardown in destroy(), so an instance cannot be built
	 * while another is being torn down.
	 */
	private static final Object mInitializerLock = new Object();

	
	/**
	 * Each field is the IObservable of one controller, typed by that controller's observer
	 * interface, and listeners register on it to hear that controller. All of them become null
	 * after destroy().
	 */
	public 	IObservable<ISettingsCtrlObserver> 			settings; 
	public 	IObservable<IControllerObserver> 			controller; 
	public 	IObservable<INetworkCtrlObserver> 			network;
	public 	IObservable<IAccountsCtrlObserver> 			accounts;
	public 	IObservable<ILicenseCtrlObserver> 			license;
	public 	IObservable<IProvisioningCtrlObserver> 		provisioning;
	public 	IObservable<IBillingCtrlObserver> 			billing;
	public 	IObservable<IImCtrlObserver> 				im;
	public 	IObservable<IContactsCtrlObserver> 			contacts;
	public 	IObservable<IBuddyCtrlObserver> 			buddy;
	/**
	 * broadWorksCommLog and localCommLog share one observer type, so the field chosen decides
	 * which comm log a listener hears.
	 */
	public 	IObservable<ICommLogCtrlObserver> 			broadWorksCommLog;
	public 	IObservable<ICommLogCtrlObserver> 			localCommLog;
	public 	IObservable<IPresenceCtrlObserver> 			presence;
	public 	IObservable<IPhoneCtrlObserver> 			phone;
	public 	IObservable<ICallManagementCtrlObserver> 	callManagement;
	public 	IObservable<IE911AddressManagementCtrlObserver> 	e911Address;
	public 	IObservable<IDialogCtrlObserver> 			dialog;
	public 	IObservable<IBWContactCtrlObserver> 			bwContact;
	public 	IObservable<IBWServiceMgtCtrlObserver>		bwServiceMgt; 
	public 	IObservable<IImageCtrlObserver>				image;
	public 	IObservable<ISmsSyncCtrlObserver>			smsSync;
	public 	IObservable<IAnalyticsCtrlObserver> 		analytics;
	public 	IObservable<IRcsCapabilityCtrlObserver> 	rcsCapability;
	public 	IObservable<IFileTransferCtrlObserver>  	fileTransfer;
	public 	IObservable<IRcsProvisioningCtrlObserver> 	rcsProvisioning;
	public 	IObservable<IGenbandContactCtrlObserver>	genbandContact;
	public 	IObservable<ILdapContactCtrlObserver>		ldapContact;
	public 	IObservable<INabSyncCtrlObserver>			nabSync;
	public 	IObservable<IPushCtrlObserver>				push;
	public 	IObservable<IContactDiscoveryCtrlObserver>	contactDiscovery;
	public 	IObservable<IRemoteDebugCtrlObserver>		remoteDebug;
	public 	IObservable<ICallHeadCtrlObserver> 			callHead;
	public 	IObservable<IBusyLampFieldCtrlObserver> 	blf;
	public 	IObservable<ISharedCallAppearanceCtrlObserver> sca;
	public 	IObservable<IRemoteSyncCtrlObserver>		remoteSync;
	public 	IObservable<ICallMonitorObserver>			callMonitor;
	public 	IObservable<IVideoCtrlObserver>				video;
	public 	IObservable<IGoodControllerObserver>		goodDynamics;
	public 	IObservable<IFeatureXCtrlObserver> 			featureX;
	public  IObservable<INotificationsControllerObserver> notifications;
	public  IObservable<ICollaborationObserver> 		collaboration;
	public  IObservable<IMigrateCtrlObserver> 			migrate;
	public  IObservable<ISsmControllerObserver> 			ssm;
	
	/**
	 * Unlike the other fields, this one is created in init rather than taken from a controller.
	 * Each new instance gets its own, so an instance built after destroy() does not share it with
	 * the old one.
	 */
	public AppShutdownSubject appShutdown;
	
	
	/**
	 * Must run before the first get(). It only replaces the static reference: an instance that
	 * already exists keeps the observables it took from the previous controller until destroy()
	 * runs.
	 */
	public static void create(RCtrlBase<IControllerObserver, IController> base)
	{
		Log.d(TAG, "Created ");
		mBaseController = base;
	}

	
	/**
	 * Clears the controller, nulls the fields and drops the instance, all under the same lock that
	 * get() uses to construct.
	 */
	public static void destroy()
	{		
		Log.d(TAG, "Destroying "+TAG);
		synchronized (mInitializerLock)
		{
			// Clearing this before init(true) is safe because, with destroying true, every ternary
			// in init picks null without evaluating any mBaseController call.
			mBaseController = null;
			if (mInstance != null) {
				// Nulls the fields on the outgoing instance, so code still holding that reference
				// sees nulls rather than observables of a torn-down controller.
				mInstance.init(true);
			}
			mInstance = null;
		}
	}

	/** Instantiate safely upon request */
	public static Observables get() 
	{
	// Covers construction. The RuntimeException thrown when create() was not called is printed and
	// swallowed here. So is a NullPointerException from init when any controller getter returns
	// null.
	try{
		
		// Fast path: once an instance exists, get() reads the volatile field and returns without
		// taking the lock.
		if (mInstance == null)
		{
			synchronized (mInitializerLock)
			{
				// The second check inside the lock means that two threads which both passed the
				// outer check still build only one instance.
				if (mInstance == null) mInstance = new Observables();
				
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns null when construction failed, because the assignment to mInstance never
		// completed. A later get() tries again.
		return mInstance;
	}	
	
	/**
	 * Returns true both before the first get() and after destroy(), since it only tests the
	 * reference and takes no lock.
	 */
	public static boolean isDestroyed()
	{
		return mInstance == null;		
	}
	
	private Observables() 
	{
		Log.d(TAG, "Constructing "+TAG);
		// The explicit check gives a clear message instead of a NullPointerException inside init;
		// get() catches it either way.
		if (mBaseController == null)
		{
			throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
		}
		
		// connect Observables to the controller
		init(false);

		Log.d(TAG, "Constructed "+TAG);
	}

	/**
	 * With destroying false, reads each controller's observable from mBaseController. With
	 * destroying true, assigns null to every field and never touches mBaseController, which
	 * destroy() has already cleared.
	 */
	private void init(boolean destroying) 
	{
		// The base controller's own observable comes from mBaseController directly. The others
		// come through getEvents(), which exposes the IController getters used below.
		controller = 			destroying ? null : 	mBaseController.getObservable();
		// The fields do not depend on one another's order. If any getter returns null, the chained
		// getObservable() call throws here and construction is abandoned.
		settings = 				destroying ? null : 	mBaseController.getEvents().getSettingsCtrl().getObservable();
		network =				destroying ? null :   	mBaseController.getEvents().getNetworkCtrl().getObservable();
		accounts =				destroying ? null :   	mBaseController.getEvents().getAccountsCtrl().getObservable();
		license =				destroying ? null : 	mBaseController.getEvents().getLicenseCtrl().getObservable();
		provisioning =			destroying ? null : 	mBaseController.getEvents().getProvisioningCtrl().getObservable();
		billing =				destroying ? null : 	mBaseController.getEvents().getBillingCtrl().getObservable();
		im =					destroying ? null : 	mBaseController.getEvents().getImCtrl().getObservable();
		contacts =				destroying ? null : 	mBaseController.getEvents().getContactsCtrl().getObservable();
		buddy =					destroying ? null : 	mBaseController.getEvents().getBuddyCtrl().getObservable();
		bwContact =				destroying ? null : 	mBaseController.getEvents().getBWContactCtrl().getObservable();
		bwServiceMgt =			destroying ? null : 	mBaseController.getEvents().getBWServiceMgtCtrl().getObservable();
		genbandContact =		destroying ? null : 	mBaseController.getEvents().getGenbandContactCtrl().getObservable();
		ldapContact =			destroying ? null : 	mBaseController.getEvents().getLdapContactCtrl().getObservable();
		// The two comm log observables come from separate getters that share one type, so swapping
		// these two lines would go unnoticed by the compiler.
		broadWorksCommLog = 	destroying ? null : 	mBaseController.getEvents().getBroadWorksCommLogCtrl().getObservable();
		localCommLog = 			destroying ? null : 	mBaseController.getEvents().getLocalCommLogCtrl().getObservable();
		phone =					destroying ? null : 	mBaseController.getEvents().getPhoneCtrl().getObservable();
		presence =				destroying ? null : 	mBaseController.getEvents().getPresenceCtrl().getObservable();
		video =					destroying ? null : 	mBaseController.getEvents().getVideoCtrl().getObservable();
		callManagement =		destroying ? null : 	mBaseController.getEvents().getCallManagementCtrl().getObservable();
		e911Address =			destroying ? null : 	mBaseController.getEvents().getE911AddressCtrl().getObservable();
		dialog =				destroying ? null : 	mBaseController.getEvents().getDialogCtrl().getObservable();
		image =					destroying ? null : 	mBaseController.getEvents().getImageCtrl().getObservable();
		smsSync =				destroying ? null : 	mBaseController.getEvents().getSmsSyncCtrl().getObservable();
		analytics =				destroying ? null : 	mBaseController.getEvents().getAnalyticsCtrl().getObservable();
		rcsCapability =			destroying ? null : 	mBaseController.getEvents().getRcsCapabilityCtrl().getObservable();
		fileTransfer =			destroying ? null : 	mBaseController.getEvents().getFileTransferCtrl().getObservable();		
		rcsProvisioning =		destroying ? null : 	mBaseController.getEvents().getRcsProvisioningCtrl().getObservable();
		nabSync =				destroying ? null : 	mBaseController.getEvents().getNabSyncCtrl().getObservable();
		push =					destroying ? null : 	mBaseController.getEvents().getPushCtrl().getObservable();
		contactDiscovery =		destroying ? null : 	mBaseController.getEvents().getContactDiscoveryCtrl().getObservable();
		remoteDebug =			destroying ? null : 	mBaseController.getEvents().getRemoteDebugCtrl().getObservable();
		callHead =				destroying ? null : 	mBaseController.getEvents().getCallHeadCtrl().getObservable();
		blf =					destroying ? null : 	mBaseController.getEvents().getBusyLampFieldCtrl().getObservable();
		// Uses the getter name exactly as IController spells it.
		sca =					destroying ? null : 	mBaseController.getEvents().getSharedCallAppearenceCtrl().getObservable();
		callMonitor =			destroying ? null : 	mBaseController.getEvents().getCallMonitorCtrl().getObservable();
		remoteSync =			destroying ? null :		mBaseController.getEvents().getRemoteSyncCtrl().getObservable();
		goodDynamics =			destroying ? null :		mBaseController.getEvents().getGoodController().getObservable();
		featureX =				destroying ? null :		mBaseController.getEvents().getFeatureXController().getObservable();
		notifications =			destroying ? null :		mBaseController.getEvents().getNotificationController().getObservable();
		collaboration =			destroying ? null :		mBaseController.getEvents().getCollaborationCtrl().getObservable();
		migrate =				destroying ? null :		mBaseController.getEvents().getMigrateCtrl().getObservable();
		ssm =					destroying ? null :		mBaseController.getEvents().getSsmController().getObservable();
		// Built fresh rather than fetched, so an instance's shutdown subject exists only as long
		// as that instance.
		appShutdown = 			destroying ? null : 	new AppShutdownSubject();
	}

}
