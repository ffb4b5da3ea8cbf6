/*
 * Drives RCS auto-provisioning by watching account, RCS capability and settings changes, and
 * asking the SDK for a provisioning run when the RCS account is registered. onStartCtrl must run
 * first: it stores the controller and settings actions that every callback uses, and it attaches
 * this object as an observer. onDestroyCtrl detaches it again. The mAnswered flag is set by
 * respondToConditions and cleared on RCS account changes and on relevant settings changes; while
 * it is set, account status updates do not start a new request. SDK user-message events are passed
 * on to observers.
 */
package com.lanvino.common.controller.rcomm.provisioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.RcsProvisionApi;
import com.rendator.sdk.handler.RcsProvisionHandler;
import com.rendator.sdk.pb.Provision;

import java.util.Locale;
import java.util.Set;

public class RcsProvisioningController extends RCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> implements IAccountsCtrlObserver, IRcsCapabilityCtrlObserver, IRcsProvisioningCtrlActions, ISettingsObserver, RcsProvisionHandler {

    /**
     * True once the user has responded to the provisioning conditions; only onAccountStatusChanged
     * checks it.
     */
    private boolean mAnswered = false;

    private IController mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * The SDK provision object of the latest request, or null before the first one.
     */
    private RcsProvision manager;

    // ////////////////////////////////////
    // RCtrlBase implementation
    // ////////////////////////////////////

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        mCtrl = aController;
        // Cached because onSettingsChanged and requestForProvisionTest read settings through it.
        mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();

        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().attachObserver(this);

        mCtrl.getRcsCapabilityCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
        // manager is null until the first request, so there may be no handler to remove.
        if( manager!=null ) {
            manager.removeHandler( this );
        }
        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
        mCtrl.getRcsCapabilityCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IRcsProvisioningCtrlActions getEvents() {
        return this;
    }

    // ////////////////////////////////////
    // IRcsProvisioningCtrlActions implementation
    // ////////////////////////////////////

    @Override
    public void respondToConditions(boolean yesNoAnswer, int handle) {
        // The answer and the handle are not used; any response, yes or no, only stops account
        // status changes from starting requests.
        mAnswered = true;
    }

    // ////////////////////////////////////
    // RcsProvisionHandler implementation
    // ////////////////////////////////////

    @Override
    public void onRcsProvisionStatusChangedEvent(RcsProvision manager, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent event) {
        AndroidLog.d("RcsProvisioningCtrl", "onRcsProvisionStatusChangedEvent handle:" + manager.handle());
    }

    @Override
    public void onRcsProvisionUserMessageEvent(RcsProvision manager, Provision.ProvisionEvents.RcsProvisionUserMessageEvent event) {
        AndroidLog.d("RcsProvisioningCtrl", "onRcsProvisionUserMessageEvent handle:" + manager.handle()
                + " Title:" + event.getTitle());
        // Observers receive the provision handle with the title, the text and which of the accept
        // and reject buttons to show.
        fireOnUserMessageReceived(manager.handle(), event.getTitle(),
                event.getMessage(), event.getShowAcceptButton(), event.getShowRejectButton());
    }

    // ////////////////////////////////////
    // IRcsCapabilityCtrlObserver implementation
    // ////////////////////////////////////

    @Override
    public void onRcsAccountChanged(Account aAccount) {
        // A new RCS account clears any earlier answer, so it is provisioned again once registered.
        mAnswered = false;
        if (aAccount != null && aAccount.isRegistered()) {
            requestForProvisionTest();
        }
    }

    @Override
    public void onRcsCapabilitiesChanged() {
    }

    // ////////////////////////////////////
    // IAccountsCtrlObserver implementation
    // ////////////////////////////////////

    @Override
    public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
    }

    @Override
    public void onAccountStatusChanged(Account aDirtyAccount) {
        // Only an RCS account that has become Registered starts a request, and only while no
        // answer was given.
        if (!mAnswered) {
            if (((IRcsCapabilityCtrlActions) mCtrl.getRcsCapabilityCtrl().getEvents()).isRcsAccount(aDirtyAccount)) {
                if (aDirtyAccount.getAccountStatus() == EAccountStatus.Registered) {
                    requestForProvisionTest();
                }
            }
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account aAccount) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoicemail) {
    }

    // ////////////////////////////////////
    // ISettingsObserver implementation
    // ////////////////////////////////////

    @Override
    public void onSettingsChanged(Set<ESetting> aChangeList) {
        // && binds tighter than ||, so this reads: the use-default flag itself changed, or
        // use-default is off and a server URL or credential setting changed. For example, changing
        // only the username while use-default is on starts nothing.
        if (aChangeList.contains(ESetting.RcsProvisionUseDefault) ||
                !mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault) &&
                        (aChangeList.contains(ESetting.RcsProvisionHttp) || aChangeList.contains(ESetting.RcsProvisionHttps) ||
                                aChangeList.contains(ESetting.RcsProvisionUsername) || aChangeList.contains(ESetting.RcsProvisionPassword))) {
            mAnswered = false;
            // The answer is reset in every case, but a request is made only if the RCS account is
            // currently registered.
            if (((IRcsCapabilityCtrlActions) mCtrl.getRcsCapabilityCtrl().getEvents()).getRcsAccount().isRegistered()) {
                requestForProvisionTest();
            }
        }
    }

    // ////////////////////////////////////
    // Private implementation
    // ////////////////////////////////////

    private void fireOnUserMessageReceived(final int handle, final String title, final String message, final boolean showAcceptBtn, final boolean showRejectBtn) {
        notifyObserver(new INotificationAction<IRcsProvisioningCtrlObserver>() {

            @Override
            public void execute(IRcsProvisioningCtrlObserver aObserver) {
                aObserver.onUserMessageReceived(handle, title, message, showAcceptBtn, showRejectBtn);
            }
        });
    }

    // ////////////////////////////////////
    // Provision test implementation
    // ////////////////////////////////////

    @SuppressLint("DefaultLocale")
    private void requestForProvisionTest() {
        // The servers from settings are used only when use-default is off and both URLs are set;
        // otherwise the server comes from the network operator. Username and password come from
        // settings in both cases.
        TelephonyManager tm = (TelephonyManager) mCtrl.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String httpServer = mSettingsCtrl.getStr(ESetting.RcsProvisionHttp);
        String httpsServer = mSettingsCtrl.getStr(ESetting.RcsProvisionHttps);
        String username = mSettingsCtrl.getStr(ESetting.RcsProvisionUsername);
        String password = mSettingsCtrl.getStr(ESetting.RcsProvisionPassword);

        if (!mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault) && !TextUtils.isEmpty(httpServer) && !TextUtils.isEmpty(httpsServer)) {
            AndroidLog.d("RcsProvisioningCtrl", "requestForProvisionTest - using server from settings for RCS Provision");
        } else {
            AndroidLog.d("RcsProvisioningCtrl", "requestForProvisionTest - using default server for RCS Provision");

            // The operator string is empty when it is unavailable, for example with no network;
            // the request is then dropped, not retried.
            String networkOperator = tm.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                AndroidLog.d("RcsProvisioningCtrl", "requestForProvisionTest - could not retreive MNC and MMC, aborting request");
                return;
            }

            // network operator is MCC (first 3 digits) followed by MNC
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));
            // The MNC is the remainder after the three MCC digits, so it may have two or three
            // digits.
            int mnc = Integer.parseInt(networkOperator.substring(3));
            // Both URLs get the same plain-http value, and %03d pads the MNC. For example,
            // operator "26201" gives mcc 262 and mnc 1, so the host becomes
            // config.rcs.mnc001.mcc262.pub.3gppnetwork.org. Locale.ROOT keeps the digits ASCII.
            httpServer = httpsServer = String.format(Locale.ROOT, "http://config.rcs.mnc%03d.mcc%03d.pub.3gppnetwork.org", mnc, mcc);
        }

        AndroidLog.d("RcsProvisioningCtrl", "requestForProvisionTest - server for RCS Provision: " + httpServer);

        Provision.RcsProvisionSettings provisionSettings = new Provision.RcsProvisionSettings();
        provisionSettings.setHttpUrl(httpServer);
        provisionSettings.setHttpsUrl(httpsServer);
        provisionSettings.setUsername(username);
        provisionSettings.setPassword(password);

        provisionSettings.setIMSI("test_IMSI");
        provisionSettings.setRcsVersion("1");

        provisionSettings.setIMEI(Utils.getDeviceId());

        provisionSettings.setFriendlyDeviceName(Utils.getDeviceManufacturer() + " " + Utils.getDeviceModel());
        provisionSettings.setTerminalModel(Utils.getDeviceModel());
        provisionSettings.setTerminalVendor(Utils.getDeviceManufacturer());
        provisionSettings.setTerminalSwVersion("Android API " + Utils.getApiLevel());

        provisionSettings.setClientVendor(Utils.getVendorName());
        provisionSettings.setClientVersion(Utils.getVersion());

        // Detaching from the previous provision first means events from a superseded run no longer
        // reach this controller.
        if( manager!=null ) {
            manager.removeHandler( this );
        }
        // A new provision object is created for every request. This controller registers as its
        // handler before requesting, so events raised by the request are delivered here.
        manager = com.rendator.sdk.RcsProvisionApi.get( PhoneHolder.get() ).newProvision( provisionSettings );
        manager.addHandler( this );

        // The request is keyed by the new object's own handle, which is also the handle later
        // passed to observers.
        manager.requestForProvision( manager.handle() );
    }
}
