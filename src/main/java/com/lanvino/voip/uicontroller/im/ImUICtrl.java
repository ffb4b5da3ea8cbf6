/*
 * Stands between the screens and the IM controller: queries and actions are forwarded to the IM
 * controller, while a few pieces of screen state (the last session, the voice input result, the
 * SMS restore flag) are held in fields here. The constructor attaches this object as observer of
 * both the IM controller and the accounts UI controller. IM events are relayed to the UI
 * observers, and unread counts also go to the status bar. Shutdown detaches both sources before
 * telling observers. The last session set by the screens also decides where files and typing
 * notices go and whether an incoming message is counted unread.
 */
package com.lanvino.voip.uicontroller.im;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.ArrayList;

/**
 * IM and SMS sessions as the screens see them: forwards to the IM controller, relays its events
 * to the UI observers and the unread counts to the status bar, and keeps the session that the
 * conversation screen shows.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, Void>
		implements IImCtrlObserver, IAccountsUiCtrlObserver, IUIBaseType.Im, IImUICtrlEvents {

	/**
	 * Supplies the accounts UI controller, the status bar controller, the context and the main
	 * activity used below.
	 */
	private UIController mUIController;
	private IController mCtrl;
	/**
	 * Cast once from the IM controller's events; every forwarding method and the unread handling
	 * go through it.
	 */
	private IImCtrlEvents mImCtrl;
	/**
	 * Null until setLastIMSession is called; isShown treats null as no session shown, while
	 * sendFile and sendTypingNotification pass it on as is.
	 */
	private ImSession mLastIMSession;
	/**
	 * The list handed to setVoiceInputResult, stored by reference rather than copied; only its
	 * first element is ever read.
	 */
	private ArrayList<String> mVoiceInputResult;
	/**
	 * Held only here and false until set; nothing in this class reads it besides its getter.
	 */
	private boolean mRestoreSmsScreen;

	/**
	 * Attaches to both observables at construction, so events can arrive before any screen
	 * registers; onUiCtrlShutDown has to detach both again.
	 */
	public ImUICtrl(UIController uiCtrl, IController ctrl) {
		mUIController = uiCtrl;
		mCtrl = ctrl;
		mImCtrl = (IImCtrlEvents) mCtrl.getImCtrl().getEvents();
		mCtrl.getImCtrl().getObservable().attachObserver(this);
		mUIController.getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaching before the shutdown notice stops IM and account events from reaching this
		// object before observers hear onImUIShutdown.
		mCtrl.getImCtrl().getObservable().detachObserver(this);
		mUIController.getAccountsUICBase().getObservable().detachObserver(this);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onImUIShutdown();
			}
		});
	}

	@Override
	public ImSession startImSession(String accountNickname, String remoteAddress, ImSession.ESessionType type) {
		// Forwarded as is; whether an existing session is reused is decided by the IM controller.
		return mImCtrl.startImSession(accountNickname, remoteAddress, type);
	}

	@Override
	public void setLastIMSession(ImSession session) {
		// Only stored; file sending, typing notices and the unread check in onMessageReceived all
		// read it.
		mLastIMSession = session;
	}

	@Override
	public ImSession getLastIMSession() {
		return mLastIMSession;
	}

	@Override
	public void setSessionType(ImSession.ESessionType type) {
		// The type is kept by the IM controller, not here, so getSessionType reads it back from
		// there.
		mImCtrl.setSessionType(type);
	}

	@Override
	public ImSession.ESessionType getSessionType() {
		return mImCtrl.getSessionType();
	}

	@Override
	public boolean deleteImSession(ImSession session) {
		return mImCtrl.deleteImSession(session);
	}

	@Override
	public void markImSessionAsRead(ImSession session) {
		mImCtrl.markImSessionAsRead(session);
	}

	@Override
	public int getNoOfUnreadMsgs(ImSession.ESessionType type) {
		return mImCtrl.getNoOfUnreadMsgs(type);
	}

	@Override
	public int getNoOfUnreadSessions(ImSession.ESessionType type) {
		return mImCtrl.getNoOfUnreadSessions(type);
	}

	@Override
	public ImSession getLastUnreadMessageSession(ImSession.ESessionType type) {
		return mImCtrl.getLastUnreadMessageSession(type);
	}

	@Override
	public String getLastUnreadMessageDisplayName(ImSession.ESessionType type) {
		return mImCtrl.getLastUnreadMessageDisplayName(type);
	}

	@Override
	public String getLastUnreadMessageBodyText(ImSession.ESessionType type) {
		return mImCtrl.getLastUnreadMessageBodyText(type);
	}

	/**
	 * Sends the file to the remote party of the last session through the file transfer controller.
	 */
	@Override
	public void sendFile(Uri fileUri) {
		((IFileTransferCtrlActions) mCtrl.getFileTransferCtrl().getEvents()).sendFile(mLastIMSession, fileUri);
	}

	@Override
	public void setVoiceInputResult(ArrayList<String> matches) {
		mVoiceInputResult = matches;
	}

	@Override
	public String getVoiceInputResult(boolean clear) {
		// Takes the first match, or null when nothing was stored or the list is empty; for
		// example, ["call home", "call Rome"] gives "call home".
		String result = mVoiceInputResult == null || mVoiceInputResult.isEmpty() ? null : mVoiceInputResult.get(0);
		// With clear true, a second call returns null until new matches are set.
		if (clear)
			mVoiceInputResult = null;
		return result;
	}

	/**
	 * Plays the IM alert tone when IM alert sounds are on.
	 */
	@Override
	public void playNotificationSound() {
		ISettingsCtrlActions settings = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
		// The tone setting holds a URI string, which is parsed below.
		String tone = settings.getStr(ESetting.ImAlertTextTone);
		// With the sound switched off or no tone chosen, nothing is played.
		if (!settings.getBool(ESetting.ImAlertSound) || TextUtils.isEmpty(tone))
			return;

		// The tone is resolved with the UI controller's context; getRingtone gives null when the
		// URI cannot be resolved, and the check below then skips playing.
		Ringtone ringtone = RingtoneManager.getRingtone(mUIController.getContext(), Uri.parse(tone));
		if (ringtone != null)
			ringtone.play();
	}

	@Override
	public boolean sendMessage(InstantMessage message) {
		return mImCtrl.sendMessage(message);
	}

	/**
	 * Tells the remote party of the last session whether the user is typing.
	 */
	@Override
	public void sendTypingNotification(boolean typing) {
		// Goes to the last session; with none set, null is passed on to the IM controller.
		mImCtrl.sendTypingNotification(mLastIMSession, typing);
	}

	@Override
	public void getMessages4Session(ImSession session) {
		mImCtrl.getMessages4Session(session);
	}

	@Override
	public ImSession startGroupChatSession(String myName, String contactName, String contactAddress, ImSession.ESessionType type) {
		return mImCtrl.startGroupChatSession(myName, contactName, contactAddress, type);
	}

	@Override
	public boolean createMUCRoom(ImSession session) {
		return mImCtrl.createMUCRoom(session);
	}

	@Override
	public boolean sendGcInvite(ImSession session, String memberAddress) {
		return mImCtrl.sendGcInvite(session, memberAddress);
	}

	@Override
	public void setRestoreSmsScreen(boolean restore) {
		mRestoreSmsScreen = restore;
	}

	@Override
	public boolean isRestoreSmsScreen() {
		return mRestoreSmsScreen;
	}

	// IM controller events

	@Override
	public void onImSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onImSessionListChanged();
			}
		});
	}

	@Override
	public void onUserTyping(final ImSession session) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onUserTyping(session);
			}
		});
	}

	/**
	 * Ignored; UI observers are not told of this event.
	 */
	@Override
	public void onImSessionRead(ImSession session, int unreadNotificationNo) {
	}

	@Override
	public void onImSessionDeleted(ImSession session) {
	}

	/**
	 * The status bar shows the unread count of the session type; the observers get the total.
	 */
	@Override
	public void onUnreadMessageNumberUpdated(int unreadMessages, int unreadSessions, ImSession.ESessionType sessionType, boolean soundVibration) {
		// The status bar UI controller may be absent, so it is checked first; it gets the per-type
		// counts and the sound/vibration flag unchanged.
		if (mUIController.getStatusBarUICBase() != null)
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(unreadMessages, unreadSessions, sessionType, soundVibration);

		// Observers get the IM controller's no-argument unread count rather than the
		// unreadMessages argument; it is made final so the anonymous action can capture it.
		final int total = mImCtrl.getNoOfUnreadMsgs();
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onUnreadMessageNumberUpdated(total);
			}
		});
	}

	/**
	 * A received message that the conversation on screen does not show is counted unread, which
	 * notifies it.
	 */
	@Override
	public void onMessageReceived(final InstantMessage message) {
		// Marks the message unread only when all three conditions hold: it is incoming, not yet
		// read, and its session is not on screen. For example, an incoming message for the session
		// open in the conversation screen is left as it is, while the same message for another
		// session is marked. Observers are notified in every case afterwards.
		if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming && !message.isRead() && !isShown(message.getImSession()))
			mImCtrl.markInstantMessageAsUnread(message);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessageReceived(message);
			}
		});
	}

	/** Whether the running main activity's conversation screen shows the session. */
	private boolean isShown(ImSession session) {
		MainActivity main = mUIController.getMainActivity();
		// Any missing link (no activity, no screen manager, no details screen) yields null, and
		// the session then counts as not shown.
		BaseScreen details = main == null || main.getScreenManager() == null ? null : main.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
		// The session is compared by equals against the last session, so the check depends on the
		// screens keeping setLastIMSession current.
		return details != null && details.getScreen() == EScreen.ImConversationScreen && mLastIMSession != null && mLastIMSession.equals(session);
	}

	/**
	 * Ignored like the other empty handlers; UI observers are not told.
	 */
	@Override
	public void onMessageRead(InstantMessage message) {
	}

	@Override
	public void onMessageDeleted(InstantMessage message) {
	}

	@Override
	public void onMessageDeliveryFailed(final InstantMessage message) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessageDeliveryFailed(message);
			}
		});
	}

	@Override
	public void onMessageQueued(final InstantMessage message) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMessageQueued(message);
			}
		});
	}

	@Override
	public void OnRemoteMessageDisplayed(InstantMessage message) {
	}

	@Override
	public void OnMessageDelivered(InstantMessage message) {
	}

	@Override
	public void onImSyncLoadingComplete() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onImSyncLoadingComplete();
			}
		});
	}

	@Override
	public void onMUCRoomActivated(final ImSession session) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onMUCRoomActivated(session);
			}
		});
	}

	// account events

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {
		// Every accounts change is forwarded the same way; changeInfo is not inspected.
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver observer) {
				observer.onAccountChangedDeletedOrAdded();
			}
		});
	}

	/**
	 * Status, primary-account and voicemail changes are ignored here.
	 */
	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
}
