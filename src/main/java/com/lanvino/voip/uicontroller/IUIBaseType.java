/*
 * Declares one nested interface per feature. Each gives a specific UI controller's actions through
 * getUICtrlEvents and, for most, an observer registry through getObservable. A caller fetches a
 * feature's type, calls getUICtrlEvents to query or command, and attaches an observer to
 * getObservable to hear of changes. AccountsUiCtrl, AirWatchUiController, AnalyticsUICtrl and
 * BillingUiCtrl each implement one of these types and return themselves from getUICtrlEvents. The
 * types hold no state, and three of them declare no method.
 */
package com.lanvino.voip.uicontroller;

import com.lanvino.common.util.IObservable;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlEvents;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiController;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.push.IPushUICtrlEvents;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlEvents;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;

/**
 * The types under which UIController hands out its specific UI controllers: each gives the
 * controller's events (actions) interface and, where screens observe it, its observable. A
 * specific UI controller (a SpecUICtrl) implements the one type of its feature.
 */
public interface IUIBaseType {

	/**
	 * Implemented by AccountsUiCtrl. Its observable carries the account status, primary account,
	 * account list and voice mail number changes that AccountsUiCtrl relays from the accounts
	 * controller.
	 */
	public interface Accounts {
		public IAccountsUiCtrlActions getUICtrlEvents();

		public IObservable<IAccountsUiCtrlObserver> getObservable();
	}

	public interface Contacts {
		public IContactsUICtrlEvents getUICtrlEvents();

		public IObservable<IContactsUICtrlObserver> getObservable();
	}

	public interface CommLog {
		public ICallLogUiCtrlEvents getUICtrlEvents();

		public IObservable<ICallLogUiCtrlObserver> getObservable();
	}

	/**
	 * Actions only: there is no observable here, so through this type a caller can query or
	 * command the feature but cannot subscribe to it.
	 */
	public interface GenbandContact {
		public IGenbandContactUICtrlEvents getUICtrlEvents();
	}

	/**
	 * Declares no method, so a holder of this type can reach nothing of the controller through it.
	 */
	public interface BWContact {
	}

	/**
	 * Declares no method, like BWContact.
	 */
	public interface BWServiceMgt {
	}

	/**
	 * Actions only, with no observable, like GenbandContact.
	 */
	public interface LdapContact {
		public ILdapContactUICtrlEvents getUICtrlEvents();
	}

	/**
	 * The only type with a third method: getState returns the phone UI state directly, beside the
	 * events and the observable.
	 */
	public interface Phone {
		public IPhoneUIEvents getUICtrlEvents();

		public IObservable<IPhoneUIObserver> getObservable();

		public IPhoneUIEvents.EPhoneUIState getState();
	}

	/**
	 * Declares no method, like BWContact.
	 */
	public interface VideoInterface {
	}

	public interface ImageInterface {
		public IImageUICtrlActions getUICtrlEvents();

		public IObservable<IImageUICtrlObserver> getObservable();
	}

	/**
	 * Implemented by BillingUiCtrl, which relays purchase state changes and pending-notification
	 * events to this observable.
	 */
	public interface Billing {
		public IBillingUiCtrlActions getUICtrlEvents();

		public IObservable<IBillingUiCtrlObserver> getObservable();
	}

	public interface License {
		public ILicenseUiCtrlActions getUICtrlEvents();

		public IObservable<ILicenseUiCtrlObserver> getObservable();
	}

	public interface Provisioning {
		public IProvisioningUiCtrlActions getUICtrlEvents();

		public IObservable<IProvisioningUiCtrlObserver> getObservable();
	}

	public interface RemoteDebug {
		public IRemoteDebugUICtrlActions getUICtrlEvents();

		public IObservable<IRemoteDebugUICtrlObserver> getObservable();
	}

	public interface PresenceInterface {
		public IPresenceUIActions getUICtrlEvents();

		public IObservable<IPresenceUIObserver> getObservable();
	}

	public interface NabSyncInterface {
		public INabSyncUICtrlActions getUICtrlEvents();

		public IObservable<INabSyncUICtrlObserver> getObservable();
	}

	/**
	 * Actions only, with no observable.
	 */
	public interface SmsSyncInterface {
		public ISmsSyncUICtrlEvents getUICtrlEvents();
	}

	/**
	 * The events type here is INotificationsUiController, paired with an observer interface of the
	 * matching name.
	 */
	public interface StatusBar {
		public INotificationsUiController getUICtrlEvents();

		public IObservable<INotificationsUiControllerObserver> getObservable();
	}

	public interface BuddyInterface {
		public IBuddyUICtrlEvents getUICtrlEvents();

		public IObservable<IBuddyUICtrlObserver> getObservable();
	}

	/**
	 * Actions only, with no observable.
	 */
	public interface PushInterface {
		public IPushUICtrlEvents getUICtrlEvents();
	}

	/**
	 * Actions only; its events type is IMoreTabUiController.
	 */
	public interface MoreTab {
		public IMoreTabUiController getUICtrlEvents();
	}

	public interface Settings {
		public ISettingsUiCtrlActions getUICtrlEvents();

		public IObservable<ISettingsUiObserver> getObservable();
	}

	/**
	 * Actions only, with no observable.
	 */
	public interface WebViewUI {
		public IWebViewUICtrlEvents getUICtrlEvents();
	}

	public interface Im {
		public IImUICtrlEvents getUICtrlEvents();

		public IObservable<IImUICtrlObserver> getObservable();
	}

	public interface E911AddressManagement {
		public IE911AddressManagementUICtrlActions getUICtrlEvents();

		public IObservable<IE911AddressManagementUICtrlObserver> getObservable();
	}

	/**
	 * Implemented by AirWatchUiController, whose events interface declares no methods, so holders
	 * get no operation through it.
	 */
	public interface AirWatchInterface {
		public IAirWatchUiController getUICtrlEvents();
	}

	/**
	 * Offers both the call management actions and an observable for their changes.
	 */
	public interface CallManagementinterface {
		public ICallManagementUICtrlActions getUICtrlEvents();

		public IObservable<ICallManagementUICtrlObserver> getObservable();
	}

	public interface RcsProvisionInterface {
		public IRcsProvisioningUICtrlEvents getUICtrlEvents();

		public IObservable<IRcsProvisioningUICtrlObserver> getObservable();
	}

	/**
	 * Actions only, with no observable.
	 */
	public interface DialogInterface {
		public IDialogUiCtrlActions getUICtrlEvents();
	}

	/**
	 * Implemented by AnalyticsUICtrl, which forwards each collected event to the analytics
	 * controller; there is nothing to observe.
	 */
	public interface AnalyticsInterface {
		public IAnalyticsUICtrlEvents getUICtrlEvents();
	}
}
