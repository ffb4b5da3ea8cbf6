/*
 * Process-wide registry that exposes each sub-controller's events or actions interface as a public
 * field. The required order is create(baseController), then get(). The first get() constructs the
 * instance, whose init pulls every interface from the stored base controller, and then compiles
 * the Validator scheme patterns with the base context. destroy() detaches the instance and nulls
 * all its fields; the stored base controller is kept, so the next get() builds a fresh instance
 * from it. Calling get() before any create() throws a RuntimeException from the constructor.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.featurex.IFeatureXCtrlActions;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;

/**
 * The main real-time repository for controllers (sub-units of application
 * responsible for different things). Here accessors for controllers and their command lists
 * are stored. Here you can get an access to all possible actions for all controllers.
 * See {@link IController} docs for details.
 */
public class Controllers 
{
    private static final String TAG = Controllers.class.getSimpleName();
    
    /**
     * Volatile so that the unlocked read in get() sees a fully constructed instance once it is
     * published.
     */
    private static volatile Controllers mInstance;
    /**
     * Shared by get() and destroy(), so construction and teardown never overlap.
     */
    private static final Object mInitializerLock = new Object();

    /** Base controller from which all controller interfaces are obtained. */
    private static RCtrlBase<IControllerObserver, IController> mBaseController;
    
    /**
     * Root controller. Its getContext() is used by Validator in get() and by
     * ClientConfig.getString().
     */
    public IController base;
    /**
     * These fields hold whatever init() last assigned and are null after destroy(), so callers
     * that keep a Controllers reference across destroy() must fetch a new one through get().
     */
    public ISettingsCtrlActions settings;
    public INetworkCtrlEvents network;
    public IAccountsCtrlActions accounts;
    public IProvisioningCtrlActions provisioning;
    public ILicenseCtrlActions license;
    public IBillingCtrlActions billing;
    public IImCtrlEvents im;
    public IContactsCtrlEvents contacts;
    public IPresenceCtrlEvents presence;
    public IBuddyCtrlEvents buddy;
    public IPhoneCtrlEvents phone;
    public ILdapContactCtrlEvents ldapContact;
    public IGenbandContactCtrlEvents genbandContact;
    /**
     * broadWorksCommLog and localCommLog share a type but come from different sub-controllers in
     * init.
     */
    public ICommLogCtrlEvents broadWorksCommLog;
    public ICommLogCtrlEvents localCommLog;
    public IFeatureXCtrlActions featureX;
    public IVideoCtrlEvents video;
    public ICallManagementCtrlEvents callManagement;
    public IE911AddressManagementCtrlEvents e911Address;
    public IDialogCtrlActions dialog;
    public IImageCtrlActions image;
    public ISmsSyncCtrlActions smsSync;
    public IAnalyticsCtrlActions analytics;
    public IRcsCapabilityCtrlActions rcsCapability;
    public IRcsProvisioningCtrlActions rcsProvisioning;
    public IFileTransferCtrlActions fileTransfer;
    public INabSyncCtrlActions nabSync;
    public IPushCtrlActions push;
    public IContactDiscoveryCtrlActions contactDiscovery;
    public IRemoteDebugCtrlActions remoteDebug;
    public ICallHeadCtrlActions callHead;
    public IBusyLampFieldCtrlActions blf;
    public ISharedCallAppearanceCtrlActions sca;
    public ICallMonitorActions callMonitor; 
    public IRemoteSyncCtrlActions remoteSync;
    public IGoodController goodDynamics;
    public INotificationsController notifications;
    public ICollaborationActions collaboration;
    public IBWServiceMgtCtrlActions bwServiceMgt;
    /**
     * bwContact and broadworksContacts are both assigned from getBWContactCtrl().getEvents() in
     * init.
     */
    public IBWContactCtrlEvents bwContact;
    public IBWContactCtrlEvents broadworksContacts;
    public IMigrateCtrlActions migrate;
    public ISsmController ssm;

    
    /**
     * Stores the base controller; the singleton itself is built on the first #get().
     */
    public static void create(RCtrlBase<IControllerObserver, IController> baseController) {
        // Logging happens before storing, so create(null) still logs, and the next get() then
        // throws.
        Log.d(TAG, "Creating " + TAG);
        // Only stores the base. An instance already built keeps the interfaces it took from the
        // previous base until destroy() and the next get().
        mBaseController = baseController;
    }
    
    
    /**
     * Drops the current instance and nulls every field of it, so the stale object no longer
     * holds controller references. isDestroyed() returns true afterwards until the next get().
     */
    public static void destroy() {
        Log.d(TAG, "Destroying " + TAG);
        synchronized (mInitializerLock) {
            // Taken into a local so the fields can be cleared after the shared reference is gone.
            Controllers instance = mInstance;
            // Cleared first, so any get() after this point builds a new instance instead of
            // returning the one being emptied.
            mInstance = null;
            // When no instance exists, as after a second destroy() or a destroy() before any
            // get(), nothing is cleared; mBaseController stays set either way.
            if (instance != null) instance.init(true);
        }
    }

    
    /**
     * Returns Controllers, building it on first call; create() must be invoked first.
     * @return Controllers singleton instance.
     */
    public static Controllers get() {
        // Fast path: one volatile read into a local, so the lock is taken only while no instance
        // exists.
        Controllers instance = mInstance;
        if (instance == null) {
            synchronized (mInitializerLock) {
                // Re-read under the lock, because another thread may have built the instance since
                // the first check.
                instance = mInstance;
                if (instance == null) {
                    // The constructor runs init(false), which calls every sub-controller getter on
                    // the base controller.
                    instance = new Controllers();
                    // Published before the scheme patterns are compiled, so if compiling throws,
                    // the instance stays in place.
                    mInstance = instance;
                    // Needs base, which init() filled during construction.
                    Validator.compileSchemesPattern(instance.base.getContext());
                }
            }
        }
        // Either the existing instance or the one just built; if construction threw, nothing is
        // returned.
        return instance;
    }
    
    
    /**
     * Checks if object was destroyed.
     */
    public static boolean isDestroyed() {
            // Unlocked read: true before the first get() and after destroy(), false while an
            // instance exists.
            return mInstance == null;
    }
    

    /**
     * Requires the base controller to be set via #create() first.
     */
    private Controllers() {
        Log.d(TAG, "Constructing " + TAG);
        // Guards against get() before create(); no instance is published when this throws.
        if (mBaseController == null) {
          throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
        }
        // Fills every field from the base controller.
        init(false);
        Log.d(TAG, "Constructed " + TAG);
    }
    
    
    /**
     * Initializes actions interfaces. Also destroys links, if 'destroy' is True
     * @param destroy set it True to clear all events interfaces.
     */
    private void init(boolean destroy) {
        // Each field takes the base controller's sub-controller for its area and casts that
        // sub-controller's getEvents() result to the field's interface. If an events object has
        // another type, the cast throws ClassCastException and construction fails. With destroy
        // true every field becomes null and mBaseController is not touched.
        base = destroy ? null: mBaseController.getEvents();
        // ClientConfig reads settings for GUI keys and visibilities, so it must resolve for those
        // calls to work.
        settings = destroy ? null : (ISettingsCtrlActions)mBaseController.getEvents().getSettingsCtrl().getEvents();
        network = destroy ? null : (INetworkCtrlEvents)mBaseController.getEvents().getNetworkCtrl().getEvents();
        accounts = destroy ? null : (IAccountsCtrlActions)mBaseController.getEvents().getAccountsCtrl().getEvents();
        license = destroy ? null : (ILicenseCtrlActions)mBaseController.getEvents().getLicenseCtrl().getEvents();
        provisioning = destroy ? null : (IProvisioningCtrlActions)mBaseController.getEvents().getProvisioningCtrl().getEvents();
        billing = destroy ? null : (IBillingCtrlActions)mBaseController.getEvents().getBillingCtrl().getEvents();
        im = destroy ? null : (IImCtrlEvents)mBaseController.getEvents().getImCtrl().getEvents();
        contacts = destroy ? null : (IContactsCtrlEvents)mBaseController.getEvents().getContactsCtrl().getEvents();
        buddy = destroy ? null : (IBuddyCtrlEvents)mBaseController.getEvents().getBuddyCtrl().getEvents();
        bwContact = destroy ? null : (IBWContactCtrlEvents)mBaseController.getEvents().getBWContactCtrl().getEvents();
        bwServiceMgt = destroy ? null : (IBWServiceMgtCtrlActions)mBaseController.getEvents().getBWServiceMgtCtrl().getEvents();
        genbandContact = destroy ? null : (IGenbandContactCtrlEvents)mBaseController.getEvents().getGenbandContactCtrl().getEvents();
        ldapContact = destroy ? null : (ILdapContactCtrlEvents)mBaseController.getEvents().getLdapContactCtrl().getEvents();
        broadWorksCommLog = destroy ? null : (ICommLogCtrlEvents)mBaseController.getEvents().getBroadWorksCommLogCtrl().getEvents();
        broadworksContacts = destroy ? null : (IBWContactCtrlEvents)mBaseController.getEvents().getBWContactCtrl().getEvents();
        localCommLog = destroy ? null : (ICommLogCtrlEvents)mBaseController.getEvents().getLocalCommLogCtrl().getEvents();
        phone = destroy ? null : (IPhoneCtrlEvents)mBaseController.getEvents().getPhoneCtrl().getEvents();
        presence = destroy ? null : (IPresenceCtrlEvents)mBaseController.getEvents().getPresenceCtrl().getEvents();
        video = destroy ? null : (IVideoCtrlEvents)mBaseController.getEvents().getVideoCtrl().getEvents();
        callManagement = destroy ? null : (ICallManagementCtrlEvents)mBaseController.getEvents().getCallManagementCtrl().getEvents();
        e911Address = destroy ? null : (IE911AddressManagementCtrlEvents)mBaseController.getEvents().getE911AddressCtrl().getEvents();
        dialog = destroy ? null : (IDialogCtrlActions)mBaseController.getEvents().getDialogCtrl().getEvents();
        image = destroy ? null : (IImageCtrlActions)mBaseController.getEvents().getImageCtrl().getEvents();
        smsSync = destroy ? null : (ISmsSyncCtrlActions)mBaseController.getEvents().getSmsSyncCtrl().getEvents();
        analytics = destroy ? null : (IAnalyticsCtrlActions)mBaseController.getEvents().getAnalyticsCtrl().getEvents();
        rcsCapability= destroy ? null : (IRcsCapabilityCtrlActions)mBaseController.getEvents().getRcsCapabilityCtrl().getEvents();
        fileTransfer= destroy ? null : (IFileTransferCtrlActions)mBaseController.getEvents().getFileTransferCtrl().getEvents();
        rcsProvisioning= destroy ? null : (IRcsProvisioningCtrlActions)mBaseController.getEvents().getRcsProvisioningCtrl().getEvents();
        nabSync = destroy ? null : (INabSyncCtrlActions)mBaseController.getEvents().getNabSyncCtrl().getEvents();
        push = destroy ? null : (IPushCtrlActions)mBaseController.getEvents().getPushCtrl().getEvents();
        contactDiscovery = destroy ? null : (IContactDiscoveryCtrlActions)mBaseController.getEvents().getContactDiscoveryCtrl().getEvents();
        remoteDebug = destroy ? null : (IRemoteDebugCtrlActions)mBaseController.getEvents().getRemoteDebugCtrl().getEvents();
        callHead = destroy ? null : (ICallHeadCtrlActions)mBaseController.getEvents().getCallHeadCtrl().getEvents();
        blf = destroy ? null : (IBusyLampFieldCtrlActions)mBaseController.getEvents().getBusyLampFieldCtrl().getEvents();
        sca = destroy ? null : (ISharedCallAppearanceCtrlActions)mBaseController.getEvents().getSharedCallAppearenceCtrl().getEvents();
        callMonitor = destroy ? null : (ICallMonitorActions)mBaseController.getEvents().getCallMonitorCtrl().getEvents();
        remoteSync = destroy ? null : (IRemoteSyncCtrlActions)mBaseController.getEvents().getRemoteSyncCtrl().getEvents();
        goodDynamics = destroy ? null : (IGoodController)mBaseController.getEvents().getGoodController().getEvents();
        featureX = destroy ? null : (IFeatureXCtrlActions)mBaseController.getEvents().getFeatureXController().getEvents();
        notifications = destroy ? null : (INotificationsController) mBaseController.getEvents().getNotificationController().getEvents();
        collaboration = destroy ? null : (ICollaborationActions)mBaseController.getEvents().getCollaborationCtrl().getEvents();
        migrate = destroy ? null : (IMigrateCtrlActions)mBaseController.getEvents().getMigrateCtrl().getEvents();
        // ssm is the last field assigned. A field added to this class also needs its own line
        // here, or it stays null after construction.
        ssm = destroy ? null : (ISsmController)mBaseController.getEvents().getSsmController().getEvents();
    }

}
