/*
 * Builds and runs the application's controllers. The constructor initialises the SIP stack,
 * constructs every sub-controller and records it in mControllers, and publishes itself through
 * Controllers and Observables. It then hands itself to the stack and initialises media, calls
 * onStartCtrl on each controller in list order, starts the stack, and calls onReadyCtrl in the
 * same order. shutDown() destroys the controllers in reverse order, stops the stack, releases the
 * local tone generator and empties the registries. Besides the typed getters, it handles key
 * tones, intercepted calls and in-call volume.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.AirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.AnalyticsCtrl;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementCtrl;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.CallMonitorController;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.BusyLampFieldController;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.SharedCallAppearanceController;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCallLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactCtrl;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogCtrl;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.E911AddressManagementCtrl;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.featurex.FeatureXController;
import com.lanvino.common.controller.featurex.IFeatureXCtrlActions;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.gooddynamics.GoodController;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseCtrl;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.notifications.NotificationsController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.RcsCapabilityController;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferController;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.RcsProvisioningController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.StackInitException;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The root controller, built once by the service. It brings up the SIP stack, builds every
 * sub-controller, publishes itself through Controllers and Observables, then starts the
 * controllers (onStartCtrl, all of them constructed by then), the stack's managers, and tells the
 * controllers they are ready (onReadyCtrl). shutDown() undoes it in reverse order.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController {
    private static final String TAG = Controller.class.getSimpleName();

    private final Context mContext;

    /**
     * Every controller field is final and assigned in the constructor, so each getter returns one
     * instance for the controller's life; the same objects are also held in mControllers.
     */
    private final SettingsCtrl mSettingsCtrl;
    private final LicenseCtrl mLicenseCtrl;
    private final BillingCtrl mBillingCtrl;
    private final AccountsCtrl mAccountsCtrl;
    private final NetworkController mNetworkCtrl;
    private final ProvisioningCtrl mProvisioningCtrl;
    private final ContactsController_new mContactsCtrl;
    private final PresenceController mPresenceCtrl;
    private final BuddyController mBuddyCtrl;
    private final SmsSyncController mSmsSyncCtrl;
    private final ImController mImCtrl;
    private final PhoneController mPhoneCtrl;
    private final VideoController mVideoCtrl;
    private final CallHeadController mCallHeadCtrl;
    private final LocalCallLogController mLocalCommLogCtrl;
    private final BroadWorksCallLogController mBroadWorksCommLogCtrl;
    private final BWServiceMgtController mBWServiceMgtCtrl;
    private final BWContactController mBWContactCtrl;
    private final GenbandContactCtrl mGenbandContactCtrl;
    private final LdapContactController mLdapContactCtrl;
    private final CallManagementCtrl mCallManagementCtrl;
    private final E911AddressManagementCtrl mE911AddressCtrl;
    private final DialogCtrl mDialogCtrl;
    private final ImageController mImageCtrl;
    private final RcsCapabilityController mRcsCapabilityCtrl;
    private final RcsProvisioningController mRcsProvisioningCtrl;
    private final FileTransferController mFileTransferCtrl;
    private final NabSyncController mNabSyncCtrl;
    private final PushController mPushCtrl;
    private final ContactDiscoveryController mContactDiscoveryCtrl;
    private final RemoteDebugController mRemoteDebugCtrl;
    private final BusyLampFieldController mBusyLampFieldCtrl;
    private final SharedCallAppearanceController mSharedCallAppearanceCtrl;
    private final CallMonitorController mCallMonitorCtrl;
    private final RemoteSyncController mRemoteSyncCtrl;
    private final GoodController mGoodCtrl;
    private final AirWatchController mAirWatchCtrl;
    private final FeatureXController mFeatureXCtrl;
    private final NotificationsController mNotificationsCtrl;
    private final CollaborationController mCollaborationCtrl;
    private final MigrateCtrl mMigrateCtrl;
    private final SsmController mSsmCtrl;
    private final AnalyticsCtrl mAnalyticsCtrl;

    /** Every sub-controller, in the order they are started; destroyed in the reverse order. */
    private final List<RCtrlBase<?, ?>> mControllers = new ArrayList<RCtrlBase<?, ?>>();

    /**
     * Created lazily by playDTMF(int, int) and released by shutDown(); both touch it under this
     * object's monitor.
     */
    private ToneGenerator mToneGenerator;
    /**
     * Set once by shutDown() so that a later tone request cannot create a new generator after the
     * release.
     */
    private boolean mToneShutDown;

    public Controller(Context context) throws StackInitException {
        Log.d(TAG, "Creating " + TAG);
        mContext = context;

        // The stack's managers exist before any controller starts: the phone, video, presence,
        // buddy and IM controllers take them in onStartCtrl.
        SipStackManager.getInstance().init();

        // The order of add() calls is the order of onStartCtrl and onReadyCtrl and the reverse of
        // onDestroyCtrl: settings is started first and destroyed last, analytics started last and
        // destroyed first. Moving a line changes which controllers have already started when
        // another's onStartCtrl runs.
        mSettingsCtrl = add(new SettingsCtrl(context));
        mLicenseCtrl = add(new LicenseCtrl());
        mBillingCtrl = add(new BillingCtrl());
        mAccountsCtrl = add(new AccountsCtrl());
        mNetworkCtrl = add(new NetworkController());
        mProvisioningCtrl = add(new ProvisioningCtrl());
        mContactsCtrl = add(new ContactsController_new());
        mPresenceCtrl = add(new PresenceController());
        mBuddyCtrl = add(new BuddyController());
        mSmsSyncCtrl = add(new SmsSyncController());
        mImCtrl = add(new ImController());
        mPhoneCtrl = add(new PhoneController());
        mVideoCtrl = add(new VideoController());
        mCallHeadCtrl = add(new CallHeadController());
        mLocalCommLogCtrl = add(new LocalCallLogController());
        mBroadWorksCommLogCtrl = add(new BroadWorksCallLogController());
        mBWServiceMgtCtrl = add(new BWServiceMgtController());
        mBWContactCtrl = add(new BWContactController());
        mGenbandContactCtrl = add(new GenbandContactCtrl());
        mLdapContactCtrl = add(new LdapContactController());
        mCallManagementCtrl = add(new CallManagementCtrl());
        mE911AddressCtrl = add(new E911AddressManagementCtrl());
        mDialogCtrl = add(new DialogCtrl());
        mImageCtrl = add(new ImageController());
        mRcsCapabilityCtrl = add(new RcsCapabilityController());
        mRcsProvisioningCtrl = add(new RcsProvisioningController());
        mFileTransferCtrl = add(new FileTransferController());
        mNabSyncCtrl = add(new NabSyncController());
        mPushCtrl = add(new PushController());
        mContactDiscoveryCtrl = add(new ContactDiscoveryController());
        mRemoteDebugCtrl = add(new RemoteDebugController());
        mBusyLampFieldCtrl = add(new BusyLampFieldController());
        mSharedCallAppearanceCtrl = add(new SharedCallAppearanceController());
        mCallMonitorCtrl = add(new CallMonitorController());
        mRemoteSyncCtrl = add(new RemoteSyncController());
        mGoodCtrl = add(new GoodController());
        mAirWatchCtrl = add(new AirWatchController());
        mFeatureXCtrl = add(new FeatureXController());
        mNotificationsCtrl = add(new NotificationsController());
        mCollaborationCtrl = add(new CollaborationController());
        // Only SettingsCtrl and MigrateCtrl receive the context at construction; the others get it
        // with onStartCtrl.
        mMigrateCtrl = add(new MigrateCtrl(context));
        mSsmCtrl = add(new SsmController());
        mAnalyticsCtrl = add(new AnalyticsCtrl());

        // Every getter answers from here on: the registries may be built (the SSM controller
        // and the service read Controllers.get() before this constructor returns).
        Controllers.create(this);
        // Published before any onStartCtrl, so a starting controller may look others up through
        // the registries; those later in mControllers are constructed but not yet started.
        Observables.create(this);
        // built now, so that screens that check Observables.isDestroyed() (LoginActivity) find it live
        Observables.get();

        // The stack gets this controller and initialises media before the start loop, and is
        // started only after that loop.
        SipStackManager.getInstance().setControllers(this);
        SipStackManager.getInstance().initMediaStack();

        // Each controller gets this root controller and the context; through the getters it can
        // reach every other controller.
        for (RCtrlBase<?, ?> controller : mControllers) {
            controller.onStartCtrl(this, context);
        }

        // Registration starts once the accounts are loaded and every observer is attached.
        SipStackManager.getInstance().start();

        // Runs after SipStackManager.start(), so every controller is started and the stack is
        // running when onReadyCtrl is called.
        for (RCtrlBase<?, ?> controller : mControllers) {
            controller.onReadyCtrl();
        }
        Log.d(TAG, "Created " + TAG);
    }

    /**
     * Returns its argument with its own type, so each field is assigned and listed in one
     * expression; a controller built without add() would never be started, readied or destroyed by
     * the loops here.
     */
    private <T extends RCtrlBase<?, ?>> T add(T controller) {
        mControllers.add(controller);
        return controller;
    }

    /**
     * Destroys the controllers in the reverse order of their start, stops the SIP stack and
     * empties the registries. The service stops itself afterwards.
     */
    public void shutDown() {
        Log.d(TAG, "shutDown()");
        // Walks backwards from the last controller added. A RuntimeException from one controller
        // is logged and the loop goes on, so the rest are still destroyed; other throwables are
        // not caught and end the shutdown there.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            try {
                mControllers.get(i).onDestroyCtrl();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to destroy " + mControllers.get(i).getClass().getSimpleName(), e);
            }
        }
        // The stack stops only after every controller's onDestroyCtrl has run.
        SipStackManager.getInstance().stop();
        // Same monitor as playDTMF(int, int): a tone call either finishes before the release or
        // sees mToneShutDown and returns, so no generator is created after this point.
        synchronized (this) {
            mToneShutDown = true;
            // Null when no two-argument tone was ever played, or when shutDown() runs a second
            // time.
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
        // The registries are emptied last, after every onDestroyCtrl and the stack stop.
        Controllers.destroy();
        Observables.destroy();
    }

    /** The observable that follows this controller's life, for the UI controller. */
    public IRealCtrlBase<IControllerObserver, IController> getLifeTimeObservable() {
        // This object is both the observable and the controller, so it is returned as is.
        return this;
    }

    @Override
    public IController getEvents() {
        // The root controller is its own events interface; callers receive the same object.
        return this;
    }

    /**
     * Controller is not in mControllers, so its own loops never call these three hooks; its start
     * and stop happen in the constructor and shutDown().
     */
    @Override
    public void onStartCtrl(IController controller, Context context) {
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Each getter hands out a controller as its observable and events pair, typed by that
     * controller's observer and events interfaces.
     */
    @Override
    public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
        return mSettingsCtrl;
    }

    @Override
    public IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl() {
        return mRcsProvisioningCtrl;
    }

    @Override
    public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl() {
        return mNetworkCtrl;
    }

    @Override
    public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
        return mAccountsCtrl;
    }

    @Override
    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
        return mLicenseCtrl;
    }

    @Override
    public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
        return mProvisioningCtrl;
    }

    @Override
    public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
        return mBillingCtrl;
    }

    @Override
    public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
        return mImCtrl;
    }

    @Override
    public IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl() {
        return mCollaborationCtrl;
    }

    @Override
    public IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl() {
        return mCallHeadCtrl;
    }

    @Override
    public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
        return mVideoCtrl;
    }

    @Override
    public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
        return mBuddyCtrl;
    }

    @Override
    public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl() {
        return mContactsCtrl;
    }

    @Override
    public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl() {
        return mBWContactCtrl;
    }

    @Override
    public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
        return mBWServiceMgtCtrl;
    }

    @Override
    public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl() {
        return mGenbandContactCtrl;
    }

    @Override
    public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl() {
        return mLdapContactCtrl;
    }

    /**
     * The BroadWorks and local call logs share one observer and events type and differ only in the
     * instance returned.
     */
    @Override
    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl() {
        return mBroadWorksCommLogCtrl;
    }

    @Override
    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl() {
        return mLocalCommLogCtrl;
    }

    @Override
    public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
        return mPhoneCtrl;
    }

    @Override
    public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
        return mPresenceCtrl;
    }

    @Override
    public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl() {
        return mCallManagementCtrl;
    }

    @Override
    public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl() {
        return mE911AddressCtrl;
    }

    @Override
    public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl() {
        return mDialogCtrl;
    }

    @Override
    public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl() {
        return mImageCtrl;
    }

    @Override
    public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl() {
        return mSmsSyncCtrl;
    }

    @Override
    public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl() {
        return mAnalyticsCtrl;
    }

    @Override
    public IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl() {
        return mRcsCapabilityCtrl;
    }

    @Override
    public IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl() {
        return mFileTransferCtrl;
    }

    @Override
    public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl() {
        return mNabSyncCtrl;
    }

    @Override
    public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl() {
        return mPushCtrl;
    }

    @Override
    public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl() {
        return mContactDiscoveryCtrl;
    }

    @Override
    public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl() {
        return mRemoteDebugCtrl;
    }

    @Override
    public IRealCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions> getBusyLampFieldCtrl() {
        return mBusyLampFieldCtrl;
    }

    @Override
    public IRealCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> getSharedCallAppearenceCtrl() {
        return mSharedCallAppearanceCtrl;
    }

    @Override
    public IRealCtrlBase<ICallMonitorObserver, ICallMonitorActions> getCallMonitorCtrl() {
        return mCallMonitorCtrl;
    }

    @Override
    public IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl() {
        return mRemoteSyncCtrl;
    }

    @Override
    public IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController() {
        return mGoodCtrl;
    }

    @Override
    public IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl() {
        return mAirWatchCtrl;
    }

    @Override
    public IRealCtrlBase<IFeatureXCtrlObserver, IFeatureXCtrlActions> getFeatureXController() {
        return mFeatureXCtrl;
    }

    @Override
    public IRealCtrlBase<INotificationsControllerObserver, INotificationsController> getNotificationController() {
        return mNotificationsCtrl;
    }

    @Override
    public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl() {
        return mMigrateCtrl;
    }

    @Override
    public IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController() {
        return mSsmCtrl;
    }

    /**
     * Plays the key tone locally through the phone controller when keypad tones are on; the
     * dialer passes ToneGenerator tones (0..9 digits, 10 star, 11 pound, 24 other keys).
     */
    @Override
    public void playDTMF(int digit) {
        // The setting is read on every key press, so turning keypad tones on or off takes effect
        // at once; when it is off, no tone is played at all.
        if (mSettingsCtrl.getBool(ESetting.PlayKeypadTone)) {
            // The tone goes through the phone controller's events, not through the local
            // ToneGenerator that the two-argument overload uses.
            mPhoneCtrl.getEvents().playDtmf(digit);
        }
    }

    @Override
    public synchronized void playDTMF(int digit, int duration) {
        // After shutDown() the call returns at once, including a call that was waiting for the
        // monitor while shutDown() held it.
        if (mToneShutDown) {
            return;
        }
        // The generator plays on STREAM_DTMF at full volume; it is built on the first call and
        // reused afterwards.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        }
        // Stopping first makes a new key cut off the tone still sounding from the previous one.
        mToneGenerator.stopTone();
        // A duration of 0 becomes -1, which ToneGenerator plays until stopped; e.g. playDTMF(5, 0)
        // sounds until the next call's stopTone() or until shutDown() releases the generator.
        mToneGenerator.startTone(digit, duration == 0 ? -1 : duration);
    }

    /**
     * A number dialled in the native dialer and intercepted (call intercept "Always") is placed
     * through the primary account.
     */
    @Override
    public void callIntercepted(String lastPhoneNumber) {
        Log.d(TAG, "callIntercepted " + lastPhoneNumber);
        // The two empty strings and ECallType.Generic are passed as they stand; only the number
        // comes from the intercept.
        mPhoneCtrl.getEvents().call(lastPhoneNumber, "", "", CallData.ECallType.Generic);
    }

    /**
     * During a call the volume keys change the in-call volume. The service passes on the volume
     * that the system reports for a stream (-1 when missing); a change of another stream, which
     * the keys changed, is set on the in-call stream at the same share of its range.
     * @return 1 when the in-call volume was set, 0 otherwise.
     */
    @Override
    public int handleVolumeChange(int streamType, int volume) {
        SoundManager soundManager = SipStackManager.getInstance().getSoundManager();
        // Nothing is done when the sound manager is missing, no call is active (phone state
        // eIdle), either value is negative, or the change was already on the in-call stream, which
        // needs no copying.
        if (soundManager == null || mPhoneCtrl.getEvents().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle
                || streamType < 0 || volume < 0 || streamType == soundManager.getInCallStream()) {
            return 0;
        }
        AudioManager audioManager = soundManager.getAudioManager();
        int inCallStream = soundManager.getInCallStream();
        // The volume keeps its share of the range: a changed stream with maximum 15 at volume 9
        // and an in-call maximum of 5 give 9 * 5 / 15 = 3. Multiplying before dividing keeps that
        // precision, since 9 / 15 alone would be 0. Integer division still rounds down, so volume
        // 2 gives 0. The flag 0 asks for no volume UI.
        audioManager.setStreamVolume(inCallStream,
                volume * audioManager.getStreamMaxVolume(inCallStream) / audioManager.getStreamMaxVolume(streamType), 0);
        return 1;
    }

    @Override
    public int getDtmfCode(int key) {
        // Keys 0 to 9 pass through unchanged, since ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9
        // have those same values.
        if (key >= 0 && key <= 9) {
            return key;
        }
        // -1 maps to ToneGenerator's star tone and -2 to its pound tone.
        if (key == -1) {
            return ToneGenerator.TONE_DTMF_S;
        }
        if (key == -2) {
            return ToneGenerator.TONE_DTMF_P;
        }
        // Any other key, e.g. 12 or -3, has no DTMF tone and gets -1; by contrast, key 7 gives 7
        // and key -2 gives TONE_DTMF_P.
        return -1;
    }
}
