/*
 * Declares the one access point through which the app reaches each feature controller, plus a few
 * phone-wide operations for DTMF tones, intercepted calls and volume keys. Each getter returns an
 * IRealCtrlBase typed by an observer interface and a second interface, so one object carries both
 * the listener side and the command side of a feature. Observables walks these getters once,
 * through its base controller's getEvents(), and keeps the getObservable() result of each as a
 * public field. Every getter it calls must therefore return a non-null controller before
 * Observables is first built, or its construction fails.
 */
package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorObserver;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.featurex.IFeatureXCtrlActions;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.notifications.INotificationsController;
import com.lanvino.common.controller.notifications.INotificationsControllerObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * The first type argument of each getter is the observer type whose IObservable Observables
 * exposes through getObservable(). The second is named in three ways: Actions, Events, or the
 * feature's own controller interface (IGoodController, IAirWatchController,
 * INotificationsController, ISsmController). Nothing in this interface treats those three kinds
 * differently.
 */
public interface IController {
    /**
     * Returns the Android Context held by the implementation; nothing here fixes whether it is an
     * application or an activity context.
     */
    public Context getContext();

    /**
     * Observables.init stores getObservable() of this result in its settings field, right after
     * the base controller's own observable.
     */
    public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();

    /**
     * Observables keeps the observable of this controller in its rcsProvisioning field.
     */
    public IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl();

    /**
     * Its second type argument is an Events interface, not Actions; Observables keeps the
     * observable in its network field.
     */
    public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl();

    /**
     * Observables keeps the observable of this controller in its accounts field.
     */
    public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();

    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();

    /**
     * Observables keeps this observable in provisioning, which is separate from rcsProvisioning
     * even though both names mention provisioning.
     */
    public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();

    public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl();

    /**
     * Observables keeps the observable of this controller in its im field; the SMS sync controller
     * below is reached separately.
     */
    public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();

    public IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl();

    /**
     * Observables keeps the observable of this controller in its callHead field.
     */
    public IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl();

    public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();

    /**
     * Observables keeps the observable of this controller in its buddy field, separate from the
     * local contacts field.
     */
    public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();

    public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl();

    /**
     * Observables keeps this observable in bwContact, while the service-management controller
     * below goes to bwServiceMgt.
     */
    public IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl();

    public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();

    public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl();

    /**
     * Observables keeps the observable of this controller in its ldapContact field.
     */
    public IRealCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents> getLdapContactCtrl();

    /**
     * This getter and getLocalCommLogCtrl share the same type arguments, so the types alone cannot
     * tell them apart. The comm log a caller reaches depends only on which getter it calls, and
     * Observables stores the two results in broadWorksCommLog and localCommLog.
     */
    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl();

    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl();

    /**
     * Observables keeps the observable of this controller in its phone field.
     */
    public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();

    public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();

    public IRealCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> getCallManagementCtrl();

    /**
     * Observables keeps the observable of this controller in its e911Address field.
     */
    public IRealCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> getE911AddressCtrl();

    public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl();

    public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl();

    /**
     * Observables keeps the observable of this controller in its smsSync field.
     */
    public IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> getSmsSyncCtrl();

    public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl();

    public IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl();

    /**
     * Observables keeps the observable of this controller in its fileTransfer field.
     */
    public IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl();

    public IRealCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> getNabSyncCtrl();

    public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl();

    public IRealCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl();

    public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl();

    /**
     * Observables keeps this observable in its blf field, and the shared call appearance
     * controller below goes to sca. Both sit beside the broader call monitor controller.
     */
    public IRealCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions> getBusyLampFieldCtrl();

    /**
     * The getter name is spelled as shown, and callers and Observables.init use that exact
     * spelling.
     */
    public IRealCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions> getSharedCallAppearenceCtrl();

    public IRealCtrlBase<ICallMonitorObserver, ICallMonitorActions> getCallMonitorCtrl();

    public IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl();

    /**
     * Its second type argument is the controller interface itself rather than an Actions type;
     * Observables keeps the observable in goodDynamics.
     */
    public IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController();

    public IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl();

    public IRealCtrlBase<IFeatureXCtrlObserver, IFeatureXCtrlActions> getFeatureXController();

    /**
     * Its second type argument is the controller interface itself; Observables keeps the
     * observable in its notifications field.
     */
    public IRealCtrlBase<INotificationsControllerObserver, INotificationsController> getNotificationController();

    public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl();

    /**
     * Its second type argument is the controller interface itself; Observables keeps the
     * observable in its ssm field.
     */
    public IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController();

    /**
     * @param digit The DTMF digit to play, where 0..9 for dialpad keys, * as digit=-1, # as digit=-2.
     */
    void playDTMF(int digit);

    /**
     * @param digit    The DTMF digit to play, where 0..9 for dialpad keys, * as digit=-1, # as digit=-2.
     * @param duration Sounds a beep tone for duration ms, 0 for unlimited
     */
    void playDTMF(int digit, int duration);

    /**
     * Takes the last phone number as a String; this interface sets no rule on its format or on
     * null.
     */
    public void callIntercepted(String lastPhoneNumber);

    /**
     * Takes a key code and a focus-gain value and returns an int. The meaning of all three values
     * is left to the implementation.
     */
    public int handleVolumeChange(int keyCode, int focusGain);

    /**
     * Common DTMF code checking
     *
     * @param key The DTMF digit to play, where 0..9 for dialpad keys, * as digit=-1, # as digit=-2.
     * @return checked DTMF digit code
     */
    public int getDtmfCode(int key);
}
