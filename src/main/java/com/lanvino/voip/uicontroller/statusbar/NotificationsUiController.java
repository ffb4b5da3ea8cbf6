package com.lanvino.voip.uicontroller.statusbar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NotificationsUiController extends SpecUICtrl<INotificationsUiControllerObserver, INotificationsUiController, INotificationsUiController.EStBarUIState> implements IUIBaseType.StatusBar, IAccountsUiCtrlObserver, ICallLogUiCtrlObserver,
INabSyncUICtrlObserver, IPhoneUIObserver, IProvisioningUiCtrlObserver, ISettingsUiObserver, INotificationsUiController {

	private static final String 			LOG_TAG							= NotificationsUiController.class.getSimpleName();

	private IUIController					mUICtrl;
	private Context 						mAppContext;
	private NotificationManager 			mNotificationManager;
	private IPhoneUIEvents 					mPhoneUiCtrl;
	private IAccountsUiCtrlActions 			mAccountsUICtrl;
	private ISettingsUiCtrlActions			mSettingsUICtrl;
	private final NotificationParams 		mNotificationParams				= new NotificationParams();
	private BriaSendLog mLogSenderUtility;

	private Notification mNotification;

	private boolean mNotificationsEnabled = true; 		// Global notification setting.
	private boolean mNotificationsActiveCallEnabled = true;
	private boolean mNotificationsMissedCallEnabled = true;
	private boolean mNotificationsVoicemailEnabled = true;
	private boolean mNotificationsIMEnabled = true;
	private boolean mNotificationsSMSEnabled = true;
	private boolean mNotificationsFirstTimeLoggedOut = true;

	public NotificationsUiController(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> realCtrl) {
		mUICtrl = uiCtrl;
		mAppContext = mUICtrl.getContext().getApplicationContext();
		mDependentUics = new Class[] {AccountsUiCtrl.class, PhoneUICtrl.class };
		mNotificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
		mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();

		// mSettingsUICtrl and mPhoneUiCtrl must already be assigned, because
		// checkNotificationsEnabled reads both.
		mNotificationsEnabled = checkNotificationsEnabled();
		mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
		mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
		mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
		mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
		mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);

		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
		mUICtrl.getLogUICBase().getObservable().attachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);	
		}

		// This runs last, after all observers are attached, so the initial account, missed-call
		// and unread states are posted once the sources are wired.
		setupNotifications();
	}

	@Override
	public INotificationsUiController getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// A failing cancelAll is only logged, so observers are still detached below.
		try {
			mNotificationManager.cancelAll();
		} catch (Exception exc) {
			Log.fail(LOG_TAG, "onUiCtrlShutDown: Permission denied for notification controller!", exc);
		}

		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
		mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
		mUICtrl.getLogUICBase().getObservable().detachObserver(this);
		mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		// Detach uses the same setting check as attach so the NabSync observer pairs up; the
		// setting changing in between would break that pairing.
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);	
		}
		mPhoneUiCtrl = null;
		mAccountsUICtrl = null;
		mSettingsUICtrl = null;
		mNotificationManager = null;
		mAppContext = null;
		mUICtrl = null;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// A change to the master or battery-saver setting cancels every per-type notification.
		// Re-enabling does not repost them; they return on the next event of each type.
		if (changedSettings.contains(ESetting.NotificationsEnabled)
				|| changedSettings.contains(ESetting.BatterySaver)) {
			mNotificationsEnabled = checkNotificationsEnabled();
			cancelNotifications();
		}
		if (changedSettings.contains(ESetting.NotificationsActiveCallEnabled)) {
			mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
			// Each toggle cancels its type whether turned on or off, so a disabled type disappears
			// at once.
			mNotificationManager.cancel(ENotificationType.Call.ordinal());
		}
		if (changedSettings.contains(ESetting.NotificationsMissedCallEnabled)) {
			mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
			mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
		}
		if (changedSettings.contains(ESetting.NotificationsVoicemailEnabled)) {
			mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
			mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
		}
		if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
			mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
			mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
		}
		if (changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
			mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
			mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
		}
	}

	private void setupNotifications() {
		// Only the global and battery-saver check gates this; the per-type enabled flags are not
		// consulted on this path.
		if (checkNotificationsEnabled()) {
			updateAccountNotification();
			final int missedCallCount = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
			if (missedCallCount > 0) {
				updateMissedCallNotification(missedCallCount);
			}
			if (mSettingsUICtrl.getBool(ESetting.FeatureImps)) {
				final IImUICtrlEvents imUICtrl = mUICtrl.getImUICBase().getUICtrlEvents();
				final int unreadMsgCount = imUICtrl.getNoOfUnreadMsgs(ImSession.ESessionType.eIM);
				if (unreadMsgCount > 0) {
					updateUnreadMessageNotification(unreadMsgCount, imUICtrl.getNoOfUnreadSessions(ImSession.ESessionType.eIM), ImSession.ESessionType.eIM, false);
				}
				final int unreadSmsCount = imUICtrl.getNoOfUnreadMsgs(ImSession.ESessionType.eSMS);
				if (unreadSmsCount > 0) {
					updateUnreadMessageNotification(unreadSmsCount, imUICtrl.getNoOfUnreadSessions(ImSession.ESessionType.eSMS), ImSession.ESessionType.eSMS, false);
				}
			}
		}
	}

	/**
	 * The account notification under R.id.notificaitonId and the RemoteDebug notification are not
	 * cancelled here.
	 */
	private void cancelNotifications() {
		mNotificationManager.cancel(ENotificationType.Call.ordinal());
		mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
		mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
		mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
		mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
		mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
	}

	private void updateAccountNotification() {
		Log.d(LOG_TAG, "Account registration status changed");

		String tickerText = null;
		final String notificationTitle = LocalString.getStr(R.string.tStatusBarNotification);
		String notificationText = null;
		int iconResId = 0;
		int prio = Notification.PRIORITY_MIN;
		String action = null;
		final Account primaryAcc = mAccountsUICtrl.getPrimaryAccount();
		final int allAccCount = mAccountsUICtrl.getAccountsSize();
		final int activeCount = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip)
				+ mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);

		final List<Account> pushAccs = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip);
		final int pushCount = pushAccs.size();

		boolean someAccountsNotLoggedIn = false;
		if (activeCount < allAccCount) {
			someAccountsNotLoggedIn = true;
		}
		boolean xmppRegFailed = false;
		// XMPP failure is looked for only when no XMPP account is active; one active XMPP account
		// means failure is never reported here.
		if (mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp) == 0) {
			for (Account acc : mAccountsUICtrl.getAccounts(EAccountType.Xmpp)) {
				if (acc.getAccountStatus() == EAccountStatus.RegistrationFailed) {
					xmppRegFailed = true;
					break;
				}
			}
		}

		// Sum of active SIP and XMPP accounts. With none active and the primary account missing or
		// not registered, the push state decides between "reachable by push" and "logged
		// out/failed".
		if (activeCount == 0 && (primaryAcc == null
				|| primaryAcc.getAccountStatus() == EAccountStatus.Disabled
				|| primaryAcc.getAccountStatus() == EAccountStatus.Deregistered
				|| primaryAcc.getAccountStatus() == EAccountStatus.Unregistered
				|| primaryAcc.getAccountStatus() == EAccountStatus.RegistrationFailed 
				|| primaryAcc.getAccountStatus() == EAccountStatus.TryingToRegister)) {
			// The push text is used only when the push feature is on, push registration has
			// succeeded, and at least one SIP account has active push.
			if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && mSettingsUICtrl.getBool(ESetting.PushRegistered) && pushCount > 0) {
				if (pushCount == 1) {
					notificationText = LocalString.getStr(R.string.tSingleLoggedInPush);
				} else {
					notificationText = String.format(LocalString.getStr(R.string.tMultipleLoggedInPush), pushCount);
				}

				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				iconResId = R.drawable.ic_stat_notify_push;

			} else {
				iconResId = R.drawable.ic_stat_notify_notregistered;
				action = "NOTIFICATION_UNREGISTERED_ACCOUNT";

				// && binds tighter than ||, so a failed XMPP registration alone selects the
				// failure text even when the primary account has not failed. The failure text is
				// raised from PRIORITY_MIN to PRIORITY_DEFAULT.
				if (primaryAcc != null 
						&& primaryAcc.getAccountStatus() == EAccountStatus.RegistrationFailed
						|| xmppRegFailed) {
					notificationText = LocalString.getStr(R.string.tAccountRegistrationFailed);
					prio = Notification.PRIORITY_DEFAULT;
				} else {
					notificationText = LocalString.getStr(R.string.tLoggedOut);
				}
			}

		} else if (primaryAcc != null
				&& (primaryAcc.getAccountStatus() == EAccountStatus.Unregistered
				|| primaryAcc.getAccountStatus() == EAccountStatus.Deregistered
				|| primaryAcc.getAccountStatus() == EAccountStatus.RegistrationFailed)
				&& someAccountsNotLoggedIn) {
			notificationText = LocalString.getStr(R.string.tPartialLoggedIn);
			action = "NOTIFICATION_REGISTERED_ACCOUNT";
			iconResId = R.drawable.ic_stat_notify_registered;

		} else if (activeCount == 1) {
			if (pushCount > 0) {
				notificationText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), activeCount, pushCount);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				iconResId = R.drawable.ic_stat_notify_push;
			} else {
				notificationText = LocalString.getStr(R.string.tSingleLoggedIn);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				iconResId = R.drawable.ic_stat_notify_registered;
			}

		} else if (activeCount > 1) {
			if (pushCount > 0) {
				notificationText = String.format(LocalString.getStr(R.string.tMultipleLoggedInWithPush), activeCount, pushCount);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				iconResId = R.drawable.ic_stat_notify_push;
			} else {
				notificationText = String.format(LocalString.getStr(R.string.tMultipleLoggedIn), activeCount);
				action = "NOTIFICATION_REGISTERED_ACCOUNT";
				iconResId = R.drawable.ic_stat_notify_registered;
			}
		}

		updateNotificationParams(iconResId, tickerText, notificationTitle, notificationText, null, -1, action, ENotificationType.Ongoing, false, prio);
	}

	private void updatePhoneNotification(IPhoneUIEvents.EPhoneUIState state) {
		Log.d(LOG_TAG, "Phone status changed");
		final IPhoneUIEvents phoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();

		String tickerText = null;
		String subtitle = null;
		String secondaryText = null;
		final int iconResId = R.drawable.ic_stat_notify_incall;
		int callCount = phoneUiCtrl.getCallCount();
		IPhoneUIEvents.EPhoneUIState phoneState = mUICtrl.getPhoneUICBase().getState();

		// The notification is kept only while calls exist and the phone UI is not idle; otherwise
		// it is cancelled.
		if (callCount > 0 && IPhoneUIEvents.EPhoneUIState.eIdle != phoneState) {
			if (callCount > 1) {
				final ArrayList<CallData> arrCopy = phoneUiCtrl.getCallListCopy();
				// Only the first two calls are checked; if both are in a conference the conference
				// text is used instead of a call count.
				if (arrCopy.get(0).getInConference() && arrCopy.get(1).getInConference()) {
					subtitle = LocalString.getStr(R.string.tConferenceCallInProgress);
				} else {
					subtitle = String.format(LocalString.getStr(R.string.tMultipleCallsInProgress), callCount);
				}
				// An empty string keeps BigTextStyle off, since multiple calls have no single
				// remote party to show.
				secondaryText = "";
			} else {
				subtitle = LocalString.getStr(R.string.tCallInProgress);
				// getCallListCopy is fetched again for each use; the size check guards get(0) when
				// the list is empty although callCount was 1.
				if (phoneUiCtrl.getCallListCopy().size() > 0) {
					secondaryText = phoneUiCtrl.getCallListCopy().get(0).getContactDisplayName();
					// If there isn't a name set, just set the number
					if (TextUtils.isEmpty(secondaryText)) {
						secondaryText = phoneUiCtrl.getCallListCopy().get(0).getRemoteUser();
					}
				}
			}
			updateNotificationParams(iconResId, tickerText, subtitle, secondaryText, null, -1, "com.lanvino.voip.action.ACTIVE_CALL", ENotificationType.Call, false, Notification.PRIORITY_HIGH);

		} else {
			mNotificationManager.cancel(ENotificationType.Call.ordinal());
		}
	}

	private void updateUnreadMessageNotification(int unreadCount, int unreadSessionCount,
			ImSession.ESessionType type, boolean soundVibration) {
		Log.d(LOG_TAG, "Unread message notification - "  + unreadCount + ", " + unreadSessionCount + ", " + type);
		final boolean isIm = type == ImSession.ESessionType.eIM;
		String tickerText = null;
		String notificationTitle = null;
		String notificationText = null;
		String secondaryText = null;
		String action = null;
		int iconResId = 0;
		final ENotificationType notificationType = isIm ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS;
		// A zero count, or no IM controller available, removes the notification instead of posting
		// one.
		if (unreadCount == 0 || mUICtrl.getImUICBase() == null) {
			mNotificationManager.cancel(notificationType.ordinal());
			return;
		}
		final IImUICtrlEvents imUIControllerEvents = mUICtrl.getImUICBase().getUICtrlEvents();

		action = isIm ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";
		iconResId = isIm ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
		final String singleUnreadStringResource = isIm ? LocalString.getStr(R.string.tSingleUnreadIm) : LocalString.getStr(R.string.tSingleUnreadSms);
		final String multipleUnreadStringResource = isIm ? LocalString.getStr(R.string.tMultipleUnreadIm) : LocalString.getStr(R.string.tMultipleUnreadSms);

		// One unread message shows sender and body. Several messages in one session show the
		// sender only. Several sessions show only the total count.
		if (unreadCount == 1) {
			notificationTitle = singleUnreadStringResource;
			notificationText = imUIControllerEvents.getLastUnreadMessageDisplayName(type);
			secondaryText = imUIControllerEvents.getLastUnreadMessageBodyText(type);
		} else if (unreadSessionCount == 1) {
			notificationTitle = String.format(multipleUnreadStringResource, unreadCount);
			notificationText = imUIControllerEvents.getLastUnreadMessageDisplayName(type);
		} else {
			notificationTitle = String.format(multipleUnreadStringResource, unreadCount);
		}

		updateNotificationParams(iconResId, tickerText, notificationTitle, notificationText, secondaryText, unreadCount, action, notificationType, soundVibration);
	}

	private void updateNewVoicemailNotification(int vmCount) {
		Log.d(LOG_TAG, "VM status changed");
		final int vmAccCount = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();
		final boolean thereVMForActiveAccounts = mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts();

		final boolean isBwaVMFound = Controllers.get().accounts.isThereUnsolicitedVMForActiveAccounts();
		final int bwaVMCount = Controllers.get().accounts.getUnsolicitedVMCountForAllActiveAccounts();
		String notificationTitle = null;

		if (thereVMForActiveAccounts || isBwaVMFound) {
			// -1 means the server gave no message count, so a count-less text is shown. Both count
			// sources are added when both are positive; for example 2 MWI plus 3 unsolicited gives
			// 5.
			if (vmCount == -1) {
				notificationTitle = LocalString.getStr(R.string.tUndefinedNumberOfVoiceMessage);

			} else if (vmAccCount > 0 && bwaVMCount > 0) {
				notificationTitle = String.format(LocalString.getStr(R.string.tMultipleVoiceMessages), vmAccCount + bwaVMCount);

			} else if (vmAccCount > 0) {
				if (vmAccCount == 1) {
					notificationTitle = LocalString.getStr(R.string.tSingleVoiceMessage);
				} else {
					notificationTitle = String.format(LocalString.getStr(R.string.tMultipleVoiceMessages), vmAccCount);
				}

			} else if (bwaVMCount > 0) {
				if (bwaVMCount == 1) {
					notificationTitle = LocalString.getStr(R.string.tSingleVoiceMessage);
				} else {
					notificationTitle = String.format(LocalString.getStr(R.string.tMultipleVoiceMessages), bwaVMCount);
				}

			} else {
				// Reached when a voicemail flag is set but both counts are 0; a single-message
				// text is shown.
				notificationTitle = LocalString.getStr(R.string.tSingleVoiceMessage);
			}

			updateNotificationParams(R.drawable.ic_stat_notify_vm,
					null,
					LocalString.getStr(R.string.tStatusBarNotification),
					notificationTitle,
					null,
					vmAccCount,
					"NOTIFICATION_VOIP_VOICE_MAIL",
					ENotificationType.VoiceMail);

		} else {
			mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
		}
	}

	private void updateMissedCallNotification(int missedCallCount) {
		Log.d(LOG_TAG,"missed call status changed - " + missedCallCount + " " + mUICtrl.getMainActivityState());
		String tickerText = null;
		String notificationTitle = null;
		String notificationText = null;
		String secondaryText = null;
		final String action = "NOTIFICATION_VOIP_MISSED_CALL";
		final int iconResId = R.drawable.ic_stat_notify_call_missed;

		// While provisioning is enabled but not logged in, the count is forced to 0, so any
		// missed-call notification is cancelled rather than shown.
		if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && mUICtrl.getProvisioningUICBase().getUICtrlEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
			missedCallCount = 0;
		}

		// Only counts above 0 post and exactly 0 cancels; a negative count leaves any existing
		// notification untouched.
		if (missedCallCount > 0) {
			if (missedCallCount > 1) {
				notificationText = String.format(LocalString.getStr(R.string.tMultipleMissedCalls), missedCallCount);
				notificationTitle = "";
			} else {
				notificationText = LocalString.getStr(R.string.tSingleMissedCall);
				final CallLogDataObject mcd = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCall();
				if (!TextUtils.isEmpty(mcd.getName())) {
					notificationTitle = mcd.getName();
				} else if (!TextUtils.isEmpty(mcd.getRemoteName())) {
					notificationTitle = mcd.getRemoteName();
				} else { 
					// Display fallback order is contact name, then remote name, then number.
					notificationTitle = mcd.getNumber();
				}

				if (mSettingsUICtrl.broadWorksEnabled()) {
					try {
						// The order "number, space, account" matters because addActionButtons
						// splits this string on spaces to recover both values. A
						// BroadWorksException here propagates as an unchecked RuntimeException.
						secondaryText = mcd.getNumber() + " " + mSettingsUICtrl.getBroadWorksAccount().getStr(EAccSetting.Nickname);
					} catch (BroadWorksException e) {
						throw new RuntimeException("bw");
					}
				} else {
					secondaryText = mcd.getNumber() + " " + mcd.getAccount();
				}
			}

			// The "missed call(s)" line goes in as the title and the caller name as the content
			// text, the reverse of the local variable names.
			updateNotificationParams(iconResId,
					tickerText,
					notificationText,
					notificationTitle,
					secondaryText,
					missedCallCount,
					action,
					ENotificationType.MissedCall);

		} else if (missedCallCount == 0) {
			mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
		}
	}

	@Override
	public void updateRemoteDebugNotification(boolean isActive) {
		if (isActive) {
			// Posted as ongoing under the RemoteDebug id; it stays until a call with isActive
			// false cancels it.
			updateNotificationParams(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging, 
					null,
					LocalString.getStr(R.string.tRemoteDebug),
					LocalString.getStr(R.string.tRemoteDebugIsConnected), 
					null,
					0,
					"NOTIFICATION_HDA",
					ENotificationType.RemoteDebug);
		} else {
			mNotificationManager.cancel(ENotificationType.RemoteDebug.ordinal());
		}
	}

	private void updateNotificationParams(int iconResId, String tickerText, String notificationTitle, String notificationText, String secondaryText, int count, String action, ENotificationType type) {
		updateNotificationParams(iconResId, tickerText, notificationTitle, notificationText, secondaryText, count, action, type, false);
	}

	private void updateNotificationParams(int iconResId, String tickerText, String notificationTitle, String notificationText, String secondaryText, int count, String action, ENotificationType type, boolean soundVibration) {
		updateNotificationParams(iconResId, tickerText, notificationTitle, notificationText, secondaryText, count, action, type, soundVibration, Notification.PRIORITY_DEFAULT);
	}

	/**
	 * A single shared NotificationParams instance is overwritten in full on every call, so the
	 * builder only ever sees the values from the latest call. The timestamp is refreshed on every
	 * update except repeated "logged out" texts. The first logged-out update, or one with null
	 * text, stamps the time and clears mNotificationsFirstTimeLoggedOut. Later identical updates
	 * keep that first time until a different text resets the flag. Only the Ongoing branch uses
	 * this time, through setWhen.
	 */
	private void updateNotificationParams(int iconResId, String tickerText, String notificationTitle, String notificationText, String secondaryText, int count, String action, ENotificationType type, boolean soundVibration, int priority) {
		// let it shown once if we are loggedOut, othervise do not show it again
		if (notificationText != null && !notificationText.equals(LocalString.getStr(R.string.tLoggedOut))) {
			mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = true;
		} else if (mNotificationsFirstTimeLoggedOut) {
			mNotificationParams.now = System.currentTimeMillis();
			mNotificationsFirstTimeLoggedOut = false;
		}

		mNotificationParams.iconResId = iconResId;
		mNotificationParams.tickerText = tickerText;
		mNotificationParams.contentTitle = notificationTitle;
		mNotificationParams.contentText = notificationText;
		mNotificationParams.secondaryText = secondaryText;
		mNotificationParams.action = action;
		mNotificationParams.type = type;
		mNotificationParams.count = count;
		mNotificationParams.soundVibration = soundVibration;
		mNotificationParams.priority = priority;

		switch (type) {
		case Ongoing:
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case Call:
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case MissedCall:
			mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			break;
		case VoiceMail:
			mNotificationParams.flags = Notification.FLAG_NO_CLEAR;
			break;
		case UnreadIM:
			mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			break;
		case UnreadSMS:
			mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			break;
		case ContactSync:
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case RemoteDebug:
			mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case XmppSubscRequest:
			mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			break;
		default:
			Log.e(LOG_TAG, "Notification type is unknown.");
			break;
		}
		updateStatusBarNotification();
	}

	@SuppressLint("InlinedApi")
	private void updateStatusBarNotification() {
		final NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(mAppContext);
		if (mNotificationParams.type == ENotificationType.Ongoing) {
			final Intent intent = new Intent(mAppContext, SplashScreenActivity.class);
			intent.setAction(mNotificationParams.action);

			final PendingIntent contentIntent = PendingIntent.getActivity(mAppContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationCompatBuilder.setContentIntent(contentIntent);
			notificationCompatBuilder.setSmallIcon(mNotificationParams.iconResId);
			notificationCompatBuilder.setTicker(mNotificationParams.tickerText);
			notificationCompatBuilder.setWhen(mNotificationParams.now);
			notificationCompatBuilder.setContentTitle(mNotificationParams.contentTitle);
			notificationCompatBuilder.setContentText(mNotificationParams.contentText);
			notificationCompatBuilder.setPriority(mNotificationParams.priority);
			// On the Ongoing path either FLAG_ONGOING_EVENT or FLAG_NO_CLEAR makes it ongoing.
			notificationCompatBuilder.setOngoing((mNotificationParams.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR)) > 0);

			try {
				mNotification = notificationCompatBuilder.build();
				// The built account notification is also kept in mNotification and returned by
				// getAccountNotification, replacing any value set through setAccountNotification.
				mNotificationManager.notify(R.id.notificaitonId, mNotification);
			} catch (final Exception exc) {
				Log.fail(LOG_TAG, "Notification build exception, catching OS bug, where mAppContext: " + mAppContext 
						+ ", NotificationParams.action: " + mNotificationParams.action
						+ ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString())
						+ ", iconResId: " + mNotificationParams.iconResId
						+ ", tickerText: " + mNotificationParams.tickerText
						+ ", now: " + mNotificationParams.now
						+ ", contentTitle: " + mNotificationParams.contentTitle
						+ ", contentText: " + mNotificationParams.contentText
						+ ", stacktrace: " + exc);
			}
		} else {
			if (mNotificationParams.type == ENotificationType.XmppSubscRequest) {
				// Subscription requests always carry the current time and are removed on tap.
				notificationCompatBuilder
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
			}

			notificationCompatBuilder.setSmallIcon(mNotificationParams.iconResId);
			notificationCompatBuilder.setContentTitle(mNotificationParams.contentTitle);
			notificationCompatBuilder.setContentText(mNotificationParams.contentText);

			// BigTextStyle is skipped for MissedCall because its secondaryText carries the "number
			// account" pair for the action buttons, not text meant for display. An empty
			// secondaryText, as for multiple calls, also adds no expanded style.
			if (!TextUtils.isEmpty(mNotificationParams.secondaryText) && mNotificationParams.type != ENotificationType.MissedCall) {
				notificationCompatBuilder
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(mNotificationParams.secondaryText).setSummaryText(mNotificationParams.contentText));
			}

			// Flags from updateNotificationParams are turned into builder calls here. On this path
			// only FLAG_ONGOING_EVENT makes a notification ongoing, so VoiceMail with
			// FLAG_NO_CLEAR is not set ongoing.
			notificationCompatBuilder.setAutoCancel((mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL) > 0);
			notificationCompatBuilder.setOngoing((mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT) > 0);
			notificationCompatBuilder.setPriority(mNotificationParams.priority);

			final int ledEnabled = (mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS);
			final String brandColorStr = mSettingsUICtrl.getStr(ESetting.ColorBrandDefault);
			// Long.parseLong followed by an int cast accepts 8-digit ARGB hex values above
			// Integer.MAX_VALUE. For example "FF336699" is 4281558681 as a long and becomes
			// -13408615, the ARGB int for that colour, whereas Integer.parseInt would throw.
			final int ledColor = brandColorStr != null ? (int)Long.parseLong(brandColorStr, 16) : Utils.getResources().getColor(R.color.primaryColor);
			if (mSettingsUICtrl.getBool(ESetting.UseLEDNotifications) && (ledEnabled > 0)) {
				notificationCompatBuilder.setLights(ledColor, 300, 1000);
			}
			// Sound and vibration apply only when the caller asked for them and presence is not Do
			// Not Disturb.
			if (mNotificationParams.soundVibration
					&& mUICtrl.getPresenceUICBase().getUICtrlEvents().getPresence().getStatus() != Presence.EPresenceStatus.eDoNotDisturb) {
				boolean doPlaySound = mSettingsUICtrl.getBool(ESetting.ImAlertSound);
				boolean doVibration = mSettingsUICtrl.getBool(ESetting.ImAlertVibration);

				// With NoImAlertWhileOnCall set, any call in progress silences both sound and
				// vibration.
				if (mSettingsUICtrl.getBool(ESetting.NoImAlertWhileOnCall) && mPhoneUiCtrl.getCallCount() > 0) {
					doPlaySound = doVibration = false;
				}

				if (doPlaySound) {
					String ringtoneUri = mSettingsUICtrl.getStr(ESetting.ImAlertTextTone);
					// A tone on external storage cannot be played without READ_EXTERNAL_STORAGE,
					// so the silent-ringtone value is used instead. An empty URI adds no sound at
					// all.
					if (ringtoneUri.contains("/external/") && !PermissionHandler.checkPermission(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						ringtoneUri = LocalString.getStr(R.string.tSilentRingtone);
					}
					if (!TextUtils.isEmpty(ringtoneUri)) {
						notificationCompatBuilder.setSound(Uri.parse(ringtoneUri));
					}
				}

				if (doVibration) {
					// setDefaults replaces the builder's defaults with vibration only.
					notificationCompatBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				}
			}

			final Intent intent = new Intent(mAppContext, MainActivity.class);
			intent.setAction(mNotificationParams.action);
			// All MainActivity content intents share request code 0. PendingIntents therefore
			// differ only by the Intent action, and FLAG_UPDATE_CURRENT refreshes the extras of a
			// matching one.
			final PendingIntent contentIntent = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationCompatBuilder.setContentIntent(contentIntent);

			if (mNotificationParams.type == ENotificationType.MissedCall) {
				addActionButtons(notificationCompatBuilder, mNotificationParams);
			}

			try {
				mNotificationManager.notify(mNotificationParams.type.ordinal(), notificationCompatBuilder.build());	
			} catch (final Exception exc) {
				Log.fail(LOG_TAG, "Notification build exception, catching OS bug, where mAppContext: " + mAppContext 
						+ ", NotificationParams.action: " + mNotificationParams.action
						+ ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString())
						+ ", mNotificationParams.type: " + mNotificationParams.type
						+ ", iconResId: " + mNotificationParams.iconResId
						+ ", contentTitle: " + mNotificationParams.contentTitle
						+ ", contentText: " + mNotificationParams.contentText
						+ ", stacktrace: " + exc);
			}
		}
	}

	@Override
	public void sendNewMsg(final StatusMessage msg) {
		fireOnNewStatusMessage(msg);
	}

	@Override
	public void sendNewErrorMsg(String message, StatusMessage.EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(message, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
	}

	@Override
	public void sendNewStatusMsg(String message, StatusMessage.EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(message, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
	}

	@Override
	public void sendNewErrorMsg(final String subHeader, final String details, StatusMessage.EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(details, subHeader, category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));		
	}

	@Override
	public void sendNewUrgentMsg(final String subHeader, final String details, StatusMessage.EStatusMsgCategory category) {
		sendNewMsg(new StatusMessage(details, subHeader, category, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
	}

	void fireOnNewStatusMessage(final StatusMessage msg) {
		notifyObserver(new INotificationAction<INotificationsUiControllerObserver>() {
			@Override
			public void execute(INotificationsUiControllerObserver observer) {
				observer.onNewStatusMessage(msg);
			}
		});
	}

	/**
	 * Notifications are enabled only when the master setting is on and either battery saver is
	 * Never, or it is MobileNetwork while on Wi-Fi with no cell service. Every other battery-saver
	 * mode disables them. If the cell-service query throws, service is assumed available, so
	 * MobileNetwork mode then disables notifications.
	 */
	private boolean checkNotificationsEnabled() {
		final EBatterySaverMode batterySaverMode = (EBatterySaverMode)mSettingsUICtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		boolean isCellServiceAvailable = true;
		try {
			isCellServiceAvailable = mPhoneUiCtrl.isCellServiceAvailable();
		} catch (Exception exc) {
			Log.e(LOG_TAG, "Error while trying to obtain cell service status.", exc);
		}

		boolean notificationsEnabled = true;

		// Check enabled setting.
		if (!mSettingsUICtrl.getBool(ESetting.NotificationsEnabled)) {
			notificationsEnabled = false;

		} else if (batterySaverMode != EBatterySaverMode.Never
				&& (batterySaverMode != EBatterySaverMode.MobileNetwork
				|| !Utils.isConnectedToWiFi()
				|| isCellServiceAvailable)) {
			notificationsEnabled = false;
		}

		return notificationsEnabled;
	}

	@Override
	public void updateUnreadMessagesNotification(int noOfUnreadMsgs, int noOfUnreadSessions,
			ImSession.ESessionType sessionType, boolean vibrateSound) {
		if (mNotificationsEnabled) {
			final boolean isIm = sessionType == ImSession.ESessionType.eIM;
			if ((mNotificationsIMEnabled && isIm) || (mNotificationsSMSEnabled && !isIm)) {
				updateUnreadMessageNotification(noOfUnreadMsgs, noOfUnreadSessions, sessionType, vibrateSound);
			} else {
				Log.d(LOG_TAG, (isIm ? "IM" : "SMS") + " notification suppressed due to disabled setting");
			}
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo data) {
		updateAccountNotification();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
		if (mNotificationsEnabled && mNotificationsVoicemailEnabled) {
			updateNewVoicemailNotification(vm.getNewMessageCount());
		} else {
			Log.d(LOG_TAG, "Voicemail notification suppressed due to disabled setting");
		}
	}

	@Override
	public void setAccountNotification(Notification notification) {
		mNotification = notification;
	}

	@Override
	public Notification getAccountNotification() {
		return mNotification;
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		// TryingToRegister does not rebuild the account notification; the next settled status
		// does.
		if (account.getAccountStatus() != EAccountStatus.TryingToRegister) {
			updateAccountNotification();
		}
		// A SIP account leaving registration recalculates voicemail so its messages stop counting.
		// This path does not consult the voicemail enabled flags.
		if (!account.isRegistered() && account.getType() == EAccountType.Sip) {
			updateNewVoicemailNotification(mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts());	
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		updateAccountNotification();
	}

	@Override
	public void onPhoneStatusChanged(final IPhoneUIEvents.EPhoneUIState state, final Object[] phoneUICtrlMforParams) {
		if (mNotificationsActiveCallEnabled) {
			updatePhoneNotification(state);
		} else {
			Log.d(LOG_TAG, "Active call notification suppressed due to disabled setting");
		}
	}

	@Override
	public void onUIEventCallback(int what, Object[] params) { }

	@Override
	public void onGoodQualityProven() { }

	@Override
	public void onNewCommLog(ICommLog commLog) { }

	@Override
	public void onPhoneUIShutdown() { }

	@Override
	public void onPktLossInfo(int currentValue) { }

	@Override
	public void onPoorNetworkQuality(boolean isNetworkQualityPoor) { }

	@Override
	public void onCallQualityChanged(int callQuality) { }

	@Override
	public void onNoAudioFix(CallData cd, INetworkCtrlObserver.EConnType event) { }

	@Override
	public void onSetPhoneNumber(String number) { }

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
		// Battery-saver MobileNetwork mode depends on Wi-Fi and cell service, so the flag is
		// recomputed here. Notifications already shown are not cancelled.
		mNotificationsEnabled = checkNotificationsEnabled();
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) { }

	@Override
	public void onWiredHeadsetStateChanged(boolean connected) { }

	@Override
	public void onMicrophoneMuteStateChanged() { }

	@Override
	public void onMissedCall() { }

	@Override
	public void OnCallDataUpdated(CallData cd) { }

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceStatus) {
		mNotificationsEnabled = checkNotificationsEnabled();
	}

	@Override
	public void onNativeCallTerminated() { }

	@Override
	public void onForceCallUi() { }

	@Override
	public void onBlueToothStateChanged(boolean enabled) { }

	@Override
	public void onLogListUpdated() { }

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType) { }

	@Override
	public void onMissedCallListUpdated(final int missedCallCount) {
		if (mNotificationsEnabled && mNotificationsMissedCallEnabled) {
			updateMissedCallNotification(missedCallCount);
		} else {
			Log.d(LOG_TAG, "Missed call notification suppressed due to disabled setting");
		}
	}

	@Override
	public void onProvisioningLoginStateChanged(final EProvisioningLoginState state) {
		// Only LoggedOut and LoggedIn act; other provisioning states leave notifications as they
		// are.
		if (state == EProvisioningLoginState.LoggedOut) {
			cancelNotifications();
		} else if (state == EProvisioningLoginState.LoggedIn) {
			setupNotifications();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) { }

	@Override
	public void showRegEventDialog() { }

	@Override
	public void setBriaSendLog(BriaSendLog briaSendLog) {
		mLogSenderUtility = briaSendLog;
	}

	@Override
	public BriaSendLog getBriaSendLog() {
		return mLogSenderUtility;
	}

	/**
	 * Holds the values for the next notification build; see updateNotificationParams for how each
	 * field is filled.
	 */
	private class NotificationParams {
		int id = -1;
		String action = null;
		int iconResId = R.drawable.ic_stat_notify_notregistered;
		String tickerText = null;
		String contentTitle = null;
		String contentText = null;
		String secondaryText = null;
		long now = 0;
		ENotificationType type = null;
		int count = 0;
		int flags = 0;
		boolean soundVibration = false;
		int priority = Notification.PRIORITY_DEFAULT;
	}

	/**
	 * Each constant's ordinal is used as the NotificationManager id for its type, so reordering or
	 * inserting constants changes the ids. Cancel calls would then miss notifications already
	 * posted under the old numbers. Add new types at the end. Ongoing is posted under
	 * R.id.notificaitonId, not its ordinal.
	 */
	public enum ENotificationType {
		Ongoing,        // Ongoing notifications
		Call,           // Ongoing call notification
		MissedCall,     // Transient notification for new missed calls
		VoiceMail,      // Notification for new voicemails
		UnreadIM,
		UnreadSMS,
		ContactSync,
		RemoteDebug,
		XmppSubscRequest,
	}

	@Override
	public void onLocaleChanged() {
		// Reposting rebuilds all texts from the new locale's strings.
		setupNotifications();
	}

	@Override
	public void updateBuddySubscReqNotification(boolean isActive) {
		final int newReqCount = mUICtrl.getPresenceUICBase().getUICtrlEvents().getNewRequestsCount();
		// Posts only when requested and at least one request is pending; otherwise the request
		// notification is cancelled.
		if (isActive && newReqCount > 0) {
			final String title = newReqCount > 1 ? LocalString.getStr(R.string.tNewBuddyRequestMultiple, newReqCount)
			: LocalString.getStr(R.string.tNewBuddyRequest);
			updateNotificationParams(R.drawable.ic_stat_notify_new_buddy,
					null,
					title,
					null,
					null,
					0,
					"NOTIFICATION_NEW_BUDDY_REQUEST",
					ENotificationType.XmppSubscRequest,
					true);
		} else {
			mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
		}
	}

	@Override
	public void onCallLogCursorRefreshed() { }

	private void addActionButtons(NotificationCompat.Builder notificationCompatBuilder,
			NotificationParams notificationParams) {
		if (notificationCompatBuilder == null || notificationParams == null || notificationParams.secondaryText == null) return;

		// This parses the "number account" string built in updateMissedCallNotification. The first
		// token is dialled or texted and the second is looked up as the account, so that builder
		// must keep the number first and a single space before the account.
		final String[] splitData = notificationParams.secondaryText.split(" ");
		final String number = splitData[0];
		final String sipAcc = splitData[1];

		if (number == null)	return;

		// Call and SMS buttons are added only for a single missed call, since several calls have
		// no one number.
		if (mNotificationParams.count == 1) {
			// Call button
			final Intent dialIntent = new Intent(mAppContext, MainActivity.class);
			dialIntent.setAction(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse("cpctel:"+ number + "?dial"));
			dialIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
			// FLAG_ONE_SHOT lets this intent fire once. The extra asks MainActivity to clear the
			// missed-call notification after dialling.
			final PendingIntent intent = PendingIntent.getActivity(mAppContext, 0, dialIntent, PendingIntent.FLAG_ONE_SHOT);
			notificationCompatBuilder.addAction(new NotificationCompat.Action(
					R.drawable.btn_call__comm_log_details,
					LocalString.getStr(R.string.callLog),
					intent));

			// SMS button
			final Account sipAccount = mAccountsUICtrl.getAccount(sipAcc);
			// The SMS button needs the account to exist, to have IsSMS set, and the global Sms
			// setting to be on.
			if (sipAccount != null && sipAccount.getBool(EAccSetting.IsSMS) && mSettingsUICtrl.getBool(ESetting.Sms)) {
				final Intent smsIntent = new Intent(mAppContext, MainActivity.class);
				smsIntent.setAction("ACTION_SEND_SMS");
				smsIntent.putExtra("SEND_SMS_TO", number);
				smsIntent.putExtra("SEND_SMS_FROM", sipAcc);
				smsIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
				final PendingIntent smsIntentPE = PendingIntent.getActivity(mAppContext, 0, smsIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				notificationCompatBuilder.addAction(new NotificationCompat.Action(
						R.drawable.btn_sms_comm_log_details,
						LocalString.getStr(R.string.tSendSms),
						smsIntentPE));
			}
		}
	}
}
