/*
 * Builds the UI-side controller layer and acts as the single entry point for it. The constructor
 * registers one specialised UI controller per feature, adding some only when a settings flag is on
 * at that moment. The typed getters then look each one up by its class. The rest of the class
 * tracks shared UI state: whether the app is in the background, the main activity's lifecycle
 * state and instance, the last started activity, and a notification buffered while no activity is
 * attached. The foreground and background transitions also fan out to accounts, sound, sync and
 * push controllers. A broadcast receiver for outgoing calls is registered on request and
 * unregistered by close().
 */
package com.lanvino.voip.uicontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.UIControllerBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.dialogs.BriaAlertDialog;
import com.lanvino.voip.ui.helpers.CallInterceptBroadcastReceiver;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.airwatch.AirWatchUiController;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUICtrl;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.callhead.CallHeadUiCtrl;
import com.lanvino.voip.uicontroller.calllog.CallLogUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.bw.BWContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.PushUICtrl;
import com.lanvino.voip.uicontroller.rcomm.provisioning.RcsProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUICtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.settings.bw.BWServiceMgtUICtrl;
import com.lanvino.voip.uicontroller.statusbar.NotificationsUiController;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.video.VideoUICtrl;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;
import com.lanvino.voip.uicontroller.widget.WidgetUICtrl;
import com.good.gd.R;

/**
 * Implements IUIController on top of UIControllerBase, whose addSpecificController and
 * getSpecUICtrl provide the registry of sub-controllers used throughout.
 */
public class UIController extends UIControllerBase implements IUIController {
    private static final String LOG_TAG = UIController.class.getSimpleName();

    /**
     * The high-level controller handed in at construction; sub-controllers receive it, sometimes
     * cast to IController.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    /**
     * Cached result of mCtrl.getEvents(); getContext() reads through it, so it must be set before
     * anything that needs a Context.
     */
    private IController mController;
    /**
     * Starts as Destroyed, so showMainActivity launches the activity even before any lifecycle
     * state has been reported.
     */
    private EActivityState mMainActivityState = EActivityState.Destroyed;
    /**
     * Starts true, so the first apkGoesToForeground call takes the restore branch and clears it.
     */
    private boolean mAppIsInBackground = true;
    private MainActivity mMainActivity = null; // holds a reference to the MainActivity object, set via setMainActivity
    /**
     * Set and read under the instance lock by the synchronized accessors; cleared whenever the app
     * is moved to the background.
     */
    private Pair<EBriaActivity, String> mLastActivity = null;
    /**
     * The notification dialog currently shown, kept so the next notification can dismiss it first.
     */
    private BriaAlertDialog mAlertDialog = null;
    /**
     * The latest notification that arrived while no MainActivity was attached; a newer one
     * overwrites it, and it is cleared once a dialog is shown.
     */
    private SimpleNotification mNotificationsToShow = null;
    private CallInterceptBroadcastReceiver mBrodcastRecCallIntercept;
    private int mScreenClassId;

    public UIController(IRealCtrlBase<IControllerObserver, IController> aHighCtrl) {
        mCtrl = aHighCtrl;
        // Assigned before any sub-controller is built, because RemoteDebugUICtrl's construction
        // calls getContext(), which dereferences this field.
        mController = mCtrl.getEvents();

        // Settings comes first; later code fetches it through getSettingsUICBase() to read feature
        // flags.
        addSpecificController(new SettingsUiCtrl(this, mCtrl));
        addSpecificController(new AccountsUiCtrl(this, mCtrl));
        addSpecificController(new PresenceUICtrl(this, mCtrl));
        addSpecificController(new BuddyUICtrl(this, mCtrl));
        addSpecificController(new VideoUICtrl(this, mCtrl));

        addSpecificController(new ImUICtrl(this, (IController) mCtrl));
        addSpecificController(new ContactsUICtrl((IController) mCtrl, "Sip"));
        addSpecificController(new BWContactUICtrl(this, mCtrl));
        addSpecificController(new BWServiceMgtUICtrl(this, mCtrl));

        // Genband contacts are registered only if the settings controller reports Genband enabled
        // at construction; the flags are not re-read later, so toggling them needs a new
        // UIController.
        if (((ISettingsCtrlActions)mCtrl.getEvents().getSettingsCtrl().getEvents()).genbandEnabled()) {
            addSpecificController(new GenbandContactUICtrl(this, mCtrl));
        }

        addSpecificController(new LdapContactUICtrl(this, mCtrl));

        addSpecificController(new PhoneUICtrl(this, (IController) mCtrl));

        addSpecificController(new CallLogUiCtrl(this, mCtrl));

        // The flag-gated controllers here and below (NabSync, Push, E911, SmsSync, CallManagement,
        // RCS, RemoteDebug) exist only when their setting is true now.
        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRogersNabSync)){
            addSpecificController(new NabSyncUICtrl((IController) mCtrl, this));
        }

        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeaturePush)) {
            addSpecificController(new PushUICtrl((IController) mCtrl, this));
        }

        addSpecificController(new LicenseUiCtrl(this, mCtrl));
        addSpecificController(new MoreTabUiController());
        addSpecificController(new BillingUiCtrl(this, mCtrl));

        addSpecificController(new ProvisioningUiCtrl(this, mCtrl));

        addSpecificController(new NotificationsUiController(this, mCtrl));

        addSpecificController(new ImageUICtrl(this, mCtrl));
        addSpecificController(new DialogUiCtrl(this, mCtrl));
        addSpecificController(new WidgetUICtrl(this, mCtrl));
        addSpecificController(new WebViewUICtrl(this, mCtrl));

        addSpecificController(new CallHeadUiCtrl(this, mCtrl));

        addSpecificController(new AirWatchUiController(this, mCtrl));

        // E911
        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRogersE911Address)) {
            addSpecificController(new E911AddressManagementUICtrl(mController,this));
        }
        // SMS sync
        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRogersSmsSync)) {
            addSpecificController(new SmsSyncUICtrl(this, (IController) mCtrl));
        }

        // call management && remote debug
        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRogersCallManagement)||
            ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRemoteDebug)){
            addSpecificController(new CallManagementUICtrl((IController) mCtrl, this));
        }
        // Analytics
        addSpecificController(new AnalyticsUICtrl((IController) mCtrl, this));
        // FeatureRCS
        if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRCS)){
            addSpecificController(new RcsProvisioningUiCtrl((IController) mCtrl, this));
        }
        // Remote_Debug
        if (((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureRemoteDebug)){
            addSpecificController(new RemoteDebugUICtrl(this, (IController) mCtrl,getContext()));
        }

        // -1 marks that no screen class has been set yet through setScreenClassId.
        mScreenClassId = -1;
    }

    /**
     * Delegates to the high-level controller, so every Context use in this class, such as starting
     * activities and receivers, goes through it.
     */
    @Override
    public Context getContext() {
        return mController.getContext();
    }

    @Override
    public void playDTMF(int aDigitOnKeypad) {
        mController.playDTMF(aDigitOnKeypad);
    }

    /**
     * Each getter casts getSpecUICtrl's result for the given class to its typed interface. For
     * flag-gated controllers, callers check the same setting first, as the background and
     * foreground handlers do.
     */
    @Override
    public IUIBaseType.Settings getSettingsUICBase() {
        return (IUIBaseType.Settings) getSpecUICtrl(SettingsUiCtrl.class);
    }

    @Override
    public IUIBaseType.Accounts getAccountsUICBase() {
        return (IUIBaseType.Accounts) getSpecUICtrl(AccountsUiCtrl.class);
    }

    @Override
    public IUIBaseType.Phone getPhoneUICBase() {
        return (IUIBaseType.Phone) getSpecUICtrl(PhoneUICtrl.class);
    }

    @Override
    public IUIBaseType.StatusBar getStatusBarUICBase() {
        return (IUIBaseType.StatusBar) getSpecUICtrl(NotificationsUiController.class);
    }

    @Override
    public IUIBaseType.CommLog getLogUICBase() {
        return (IUIBaseType.CommLog) getSpecUICtrl(CallLogUiCtrl.class);
    }

    @Override
    public IUIBaseType.License getLicenseUICBase() {
        return (IUIBaseType.License) getSpecUICtrl(LicenseUiCtrl.class);
    }

    @Override
    public IUIBaseType.MoreTab getMoreTabUICBase() {
        return (IUIBaseType.MoreTab) getSpecUICtrl(MoreTabUiController.class);
    }

    @Override
    public IUIBaseType.Billing getBillingUICBase() {
        return (IUIBaseType.Billing) getSpecUICtrl(BillingUiCtrl.class);
    }

    @Override
    public IUIBaseType.Im getImUICBase(){
        return (IUIBaseType.Im) getSpecUICtrl(ImUICtrl.class);
    }

    @Override
    public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase(){
        return (IUIBaseType.E911AddressManagement) getSpecUICtrl(E911AddressManagementUICtrl.class);
    }

    @Override
    public IUIBaseType.Contacts getContactsUICBase() {
        return (IUIBaseType.Contacts) getSpecUICtrl(ContactsUICtrl.class);
    }

    @Override
    public IUIBaseType.BWContact getBWContactUICBase() {
        return (IUIBaseType.BWContact) getSpecUICtrl(BWContactUICtrl.class);
    }

    @Override
    public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase() {
        return (IUIBaseType.BWServiceMgt) getSpecUICtrl(BWServiceMgtUICtrl.class);
    }

    @Override
    public IUIBaseType.GenbandContact getGenbandContactUICBase() {
        return (IUIBaseType.GenbandContact) getSpecUICtrl(GenbandContactUICtrl.class);
    }

    @Override
    public IUIBaseType.LdapContact getLdapContactUICBase() {
        return (IUIBaseType.LdapContact) getSpecUICtrl(LdapContactUICtrl.class);
    }

    @Override
    public IUIBaseType.BuddyInterface getBuddyUICBase() {
        return (IUIBaseType.BuddyInterface) getSpecUICtrl(BuddyUICtrl.class);
    }

    @Override
    public IUIBaseType.Provisioning getProvisioningUICBase() {
        return (IUIBaseType.Provisioning) getSpecUICtrl(ProvisioningUiCtrl.class);
    }

    @Override
    public IUIBaseType.PresenceInterface getPresenceUICBase() {
        return (IUIBaseType.PresenceInterface) getSpecUICtrl(PresenceUICtrl.class);
    }

    @Override
    public IUIBaseType.ImageInterface getImageUICBase() {
        return (IUIBaseType.ImageInterface) getSpecUICtrl(ImageUICtrl.class);
    }
    
    @Override
    public IUIBaseType.DialogInterface getDialogUICBase() {
        return (IUIBaseType.DialogInterface) getSpecUICtrl(DialogUiCtrl.class);
    }

    @Override
    public IUIBaseType.SmsSyncInterface getSmsSyncUICBase(){
        return (IUIBaseType.SmsSyncInterface) getSpecUICtrl(SmsSyncUICtrl.class);
    }

    @Override
    public IUIBaseType.CallManagementinterface getCallManagementUICBase(){
        return (IUIBaseType.CallManagementinterface) getSpecUICtrl(CallManagementUICtrl.class);
    }

    @Override
    public IUIBaseType.NabSyncInterface getNabSyncUICBase(){
        return (IUIBaseType.NabSyncInterface) getSpecUICtrl(NabSyncUICtrl.class);
    }
    @Override
    public IUIBaseType.AnalyticsInterface getAnalyticsUICBase(){
        return (IUIBaseType.AnalyticsInterface) getSpecUICtrl(AnalyticsUICtrl.class);
    }

    @Override
    public IUIBaseType.WebViewUI getWebViewUICBase() {
        return (IUIBaseType.WebViewUI) getSpecUICtrl(WebViewUICtrl.class);
    }

    @Override
    public IUIBaseType.RcsProvisionInterface getRcsProvisioningUICBase() {
        return (IUIBaseType.RcsProvisionInterface) getSpecUICtrl(RcsProvisioningUiCtrl.class);
    }

    @Override
    public IUIBaseType.PushInterface getPushUICBase() {
        return (IUIBaseType.PushInterface) getSpecUICtrl(PushUICtrl.class);
    }

    @Override
    public IUIBaseType.RemoteDebug getRemoteDebugUICBase() {
        return (IUIBaseType.RemoteDebug) getSpecUICtrl(RemoteDebugUICtrl.class);
    }

    /**
     * Unregisters the outgoing-call receiver before shutting down all sub-controllers.
     */
    public void close() {
        unregisterCallInterceptReceiver();
        shutDownAll();
    }

    /**
     * Public entry always allows one delayed retry.
     */
    @Override
    public void apkGoesToBackground(final boolean aAccAuthorizedOperation) {
        apkGoesToBackground(aAccAuthorizedOperation, true);
    }

    /**
     * Treats the request as premature when the app still reports foreground, the move was not
     * authorised and the screen is on. For example, an unauthorised call while visible waits 1000
     * ms and checks once more with aRetry false, so there are at most two checks. If the app is
     * still visible on the second check, nothing is done.
     */
    private void apkGoesToBackground(final boolean aAuthorized, boolean aRetry) {
        Log.d(LOG_TAG, "apkGoesToBackground: force:" + aAuthorized);
        if (ApplicationState.get().isForeground() && !aAuthorized && Utils.isScreenOn()) {
            Log.v(LOG_TAG, "App not currently in background. retry: " + aRetry);
            if (aRetry) {
                // new Handler() binds to the calling thread's Looper, so this path must run on a
                // thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        apkGoesToBackground(aAuthorized, false);
                    }
                }, 1000);
            }
        } else {
            // The state is recorded before the side effects, so apkGoesToForeground will run its
            // restore branch afterwards.
            mAppIsInBackground = true;
            setStartedActivity(null, null);

            ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).enterBatterySaver(aAuthorized);
            // The speaker and phone state saved here is paired with changeSpkPhState(true, true)
            // on return to the foreground.
            SipStackManager.getInstance().getSoundManager().saveSpkPhState();

            // Perform other hibernating / saving operations
            ISettingsUiCtrlActions settings = getSettingsUICBase().getUICtrlEvents();
            // The NabSync controller is asked for only after this check, since it is registered
            // only when the flag was on at construction.
            if (settings.getBool(ESetting.FeatureRogersNabSync))
                getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.BACKGROUND);

            // SMS sync is paused in the background and started again in the foreground
            if (settings.getBool(ESetting.FeatureRogersSmsSync))
                getSmsSyncUICBase().getUICtrlEvents().pauseSmsSync();

            // Starts the push timer with 3000 and marks push as backgrounded; the foreground path
            // clears the flag and may cancel the timer.
            if (settings.getBool(ESetting.FeaturePush)) {
                // Some accounts do not have push, but when other accounts that allow push become inactive,
                // we would still like to stay online for those accounts
                ((IPushCtrlActions) mController.getPushCtrl().getEvents()).startPushTimer(3000);
                ((IPushCtrlActions) mController.getPushCtrl().getEvents()).setIsBackground(true);
            }
        }
    }

    /**
     * Leaves battery saver first, then restores the rest only on a real background-to-foreground
     * transition.
     */
    @Override
    public void apkGoesToForeground() {
        Log.d(LOG_TAG, "apkGoesToForeground");

        // this part makes sure we exit the persistence state as soon as we
        // re-enter the foreground application and not wait for the accounts controller
        // to unload and reload its accounts again
        if (mAppIsInBackground || ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getInBatterySaver()) {
            ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).exitBatterySaver();
        }

        // A repeated foreground call is a no-op past this point, because the flag was cleared the
        // first time.
        if (!mAppIsInBackground) {
            Log.v(LOG_TAG, "App not in background");
        } else {
            mAppIsInBackground = false;

            SipStackManager.getInstance().getSoundManager().changeSpkPhState(true, true);

            // Perform other un-hibernating / loading operations
            ISettingsUiCtrlActions settings = getSettingsUICBase().getUICtrlEvents();
            if (settings.getBool(ESetting.FeatureRogersNabSync))
                getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.FOREGROUND);

            // SMS sync is paused in the background and started again in the foreground
            if (getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersSmsSync)
                    && EProvisioningLoginState.LoggedIn == getProvisioningUICBase().getUICtrlEvents().getLoginState())
                getSmsSyncUICBase().getUICtrlEvents().startSmsSync();

            if (settings.getBool(ESetting.FeaturePush)) {
                ((IPushCtrlActions) mController.getPushCtrl().getEvents()).setIsBackground(false);

                // The timer started when going to the background is cancelled only if push is not
                // registered; otherwise it is left running.
                if (!settings.getBool(ESetting.PushRegistered)) {
                    ((IPushCtrlActions) mController.getPushCtrl().getEvents()).cancelPushTimer();
                }

                // Some accounts do not have push, bring back any accounts that support push
                // and have been deactivated
                ((IPushCtrlActions) mController.getPushCtrl().getEvents()).enableAccounts(null);
            }
        }
    }

    /**
     * Goes through showMainActivity without extras, so it does nothing unless the activity is
     * Stopped or Destroyed.
     */
    @Override
    public void bringMainActivityToForeground(String aAction) {
        Log.d(LOG_TAG, "bringMainActivityToForeground: mMainActivityState = " + mMainActivityState);

        showMainActivity(aAction, null);
    }

    /**
     * A null activity clears the record whatever aData is; otherwise the pair stores both values.
     */
    @Override
    public synchronized void setStartedActivity(EBriaActivity aBriaActivity, String aData) {
        if (aBriaActivity == null) {
            mLastActivity = null;
        } else {
            mLastActivity = new Pair<EBriaActivity, String>(aBriaActivity, aData);
        }
    }

    @Override
    public synchronized Pair<EBriaActivity, String> getLastActivity() {
        return mLastActivity;
    }

    /**
     * Launches MainActivity only when its reported state is Stopped or Destroyed; in any other
     * state the call is ignored, including its action and extras.
     */
    @Override
    public void showMainActivity(String aAction, Bundle aData) {
        if ((mMainActivityState == EActivityState.Stopped) || (mMainActivityState == EActivityState.Destroyed)) {
            final ComponentName comp = new ComponentName(getContext(), MainActivity.class.getName());
            final Intent intent = new Intent().setComponent(comp);

            // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, hence the version check.
            if (Utils.getApiLevel() >= 11)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (aAction != null)
                intent.setAction(aAction);
            if (aData != null)
                intent.putExtras(aData);

            // A failed launch is logged and swallowed, so callers get no signal that the activity
            // did not start.
            try {
                getContext().startActivity(intent);
            } catch (Exception ex) {
                Log.fail(LOG_TAG, "showMainActivity: Unable to find explicit activity class!", ex);
            }
        }
    }

    @Override
    public EActivityState getMainActivityState() {
        return mMainActivityState;
    }

    /**
     * Besides storing the state, a transition to Running notifies the billing implementation when
     * it is the Amazon one; other billing implementations get no call.
     */
    @Override
    public void setMainActivityState(EActivityState aMainActivityState) {
        Log.d(LOG_TAG, "setMainActivityState: new state = " + aMainActivityState);

        mMainActivityState = aMainActivityState;

        if (mMainActivityState == EActivityState.Running){
            // Casts the billing controller to BillingCtrl, so that controller must be a
            // BillingCtrl.
            IBillingImpl billingImpl = ((BillingCtrl) mController.getBillingCtrl()).getBillingImpl();
            if (billingImpl instanceof AmazonBillingImpl)
                ((AmazonBillingImpl)billingImpl).onActivityResumed();
        }
    }

    @Override
    public int getScreenClassId() {
        return mScreenClassId;
    }

    @Override
    public void setScreenClassId(int aScreenClassId) {
        mScreenClassId = aScreenClassId;
    }


    @Override
    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    @Override
    public void setMainActivity(MainActivity mainActivity) { mMainActivity = mainActivity;};

    /**
     * With no MainActivity the notification is held in mNotificationsToShow for later pickup
     * through getNotificationsToShow. dlgId matters only there: for dlgIdRegisterStateChange the
     * notification is flagged as a background alert before being stored. With an activity
     * attached, any showing dialog is dismissed, the buffer is cleared and a new dialog is built
     * and shown through the dialog UI controller.
     */
    @Override
    public void showNotification(int dlgId, SimpleNotification simpleNotification) {

        if (mMainActivity == null){

            if (dlgId == R.id.dlgIdRegisterStateChange){
                simpleNotification.mForBGAlert = true;
            }

            mNotificationsToShow = simpleNotification;

        }else {
            // Errors while dismissing the old dialog are only logged, so the new notification is
            // still shown.
            try {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "showNotification: exception while trying to dismiss previous notification - " + e);
            }

            mNotificationsToShow = null;
            // Passes the mForBGAlert flag through, so a buffered notification marked earlier keeps
            // its background-alert form when replayed.
            mAlertDialog = mMainActivity.createNotificationDialog(simpleNotification.mNotificationTitle, simpleNotification.mNotificationMessage, simpleNotification.mForBGAlert);
            getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
        }
    }

    @Override
    public SimpleNotification getNotificationsToShow() {
        return mNotificationsToShow;
    }

    @Override
    public IUIBaseType.AirWatchInterface getAirWatchUICBase() {
        return (IUIBaseType.AirWatchInterface) getSpecUICtrl(AirWatchUiController.class);
    }

    /**
     * Listens for ACTION_NEW_OUTGOING_CALL. Each call creates and registers a new receiver, and
     * the field keeps only the latest one, which is the one close() unregisters.
     */
    @Override
    public void registerCallInterceptReceiver() {
        Log.d(LOG_TAG, "registerCallInterceptReceiver");
        mBrodcastRecCallIntercept = new CallInterceptBroadcastReceiver(this);
        IntentFilter callIntercept = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        getContext().registerReceiver(mBrodcastRecCallIntercept, callIntercept);
    }

    private void unregisterCallInterceptReceiver() {
        Log.d(LOG_TAG, "unregisterCallInterceptReceiver");
        // The null check makes close() valid when registerCallInterceptReceiver was never called.
        if (mBrodcastRecCallIntercept != null) getContext().unregisterReceiver(mBrodcastRecCallIntercept);
    }

}
